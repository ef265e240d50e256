/*
 * Modal dialog for choosing CSV export settings: field delimiter, text delimiter and whether to
 * include table headers. The static show method builds the dialog, blocks while it is visible, and
 * returns getCSVConfig only if the accept button closed it. The constructor builds the radio
 * groups in createPage and then seeds them from DEFAULT through setCSVConfig. getCSVConfig reads
 * the selection back and falls back to DEFAULT's characters. The accepted flag is the only state
 * that the button listeners and the caller share.
 */
package de.lorvivia.clienttoolkit;

import de.lorvivia.clienttoolkit.paintsource.CSSLinearGradient;
import de.lorvivia.clienttoolkit.paintsource.PaintSource;
import de.lorvivia.niftywindow.NiftyDialog;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSeparator;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.UIManager;

import net.miginfocom.swing.MigLayout;

public class CDCSVConfigurationDialog extends NiftyDialog {
  /**
   * Semicolon between fields, double quote around text, headers included; these are also the
   * fallback characters in getCSVConfig.
   */
  private static final CSVConfigurationDialog.CSVConfig DEFAULT = new CSVConfigurationDialog.CSVConfig(';', '"', true);

  /**
   * Show CSV configuration dialog.
   *
   * @param parent the parent component, used to compute frame and for dialog location
   * @return the config, or null if canceled
   */
  public static CSVConfigurationDialog.CSVConfig show(Component parent) {
    String title = CTMessages.getString("CDCSVConfigurationDialog.dialogTitle");
    // The frame owns the dialog, while the component itself only sets the position on screen.
    Frame frame = JOptionPane.getFrameForComponent(parent);
    CDCSVConfigurationDialog dialog = new CDCSVConfigurationDialog(frame, title, true);
    dialog.setLocationRelativeTo(parent);
    // Because the dialog is modal, this call returns only after it has been closed, so accepted is
    // settled by the next line.
    dialog.setVisible(true);

    // Any close that does not go through the accept button leaves accepted false, which makes the
    // result null.
    if (!dialog.isAccepted()) {
      return null;
    }

    return dialog.getCSVConfig();
  }

  /**
   * These controls are created by the create*Panel methods during the constructor's createPage
   * call and are null until then.
   */
  private JRadioButton commaButton;
  private JRadioButton semicolonButton;
  private JRadioButton tabButton;
  private JRadioButton fieldDelimiterButton;
  private JTextField fieldDelimiterTextField;
  private JRadioButton quoteButton;
  private JRadioButton apostropheButton;
  private JRadioButton textDelimiterButton;
  private JTextField textDelimiterTextField;
  private JCheckBox includeHeaderCheckBox;

  /**
   * Set by the accept and cancel listeners just before dispose, then read by show after the modal
   * dialog returns.
   */
  private boolean accepted;

  public CDCSVConfigurationDialog(Frame owner, String title, boolean modal) {
    super(owner, title, modal);
    XTPSkin.getInstance().setIcons(this, "csv_export");

    // create ui
    setLayout(new BorderLayout());
    setMinimumSize(new Dimension(500, 375));

    JPanel contentPane = new JPanel();
    contentPane.setName("contentPane");
    contentPane.setBorder(BorderFactory.createEmptyBorder(0, 8, 0, 0));
    contentPane.setLayout(new BoxLayout(contentPane, BoxLayout.Y_AXIS));
    // The background paint is looked up in UIManager and handed to the look and feel as a client
    // property; it is null if the key is not set.
    PaintSource background = (PaintSource) UIManager.get("tbmx.view.backgroundPaintSource");
    contentPane.putClientProperty("backgroundPaintSource", background);

    JTabbedPane tabs = new JTabbedPane(JTabbedPane.LEFT);
    tabs.setName("tabs");
    tabs.putClientProperty("tabBorderTopEdgeOnly", Boolean.TRUE);
    // The page is the only tab, so index 0 below refers to it.
    tabs.add(createPage());

    // customize page tab to be bold
    JLabel pageLabel = new JLabel(CTMessages.getString("CDCSVConfigurationDialog.pageLabelText"));
    pageLabel.setName("pageLabel");
    pageLabel.setBorder(BorderFactory.createEmptyBorder(2, 10, 2, 50));
    pageLabel.setFont(pageLabel.getFont().deriveFont(Font.BOLD, 13f));
    // A label as the tab component lets the tab title use its own bold 13-point font and padding.
    tabs.setTabComponentAt(0, pageLabel);

    contentPane.add(tabs);

    // createPage above has already built every radio button and the check box; the setCSVConfig
    // call that follows dereferences them, so it must stay after createPage.
    add(contentPane, BorderLayout.CENTER);
    add(createButtons(), BorderLayout.SOUTH);

    // set default CSV config
    setCSVConfig(DEFAULT);

    // init dialog
    pack();
    // Resizing is turned off only after pack, so the dialog keeps the size that pack computed.
    setResizable(false);
  }

  public boolean isAccepted() {
    return accepted;
  }

  /**
   * Comma, semicolon and tab select their own radio buttons; any other field delimiter selects the
   * custom option and writes that character into its text field. The text delimiter works the same
   * way with apostrophe and double quote. For example, a '|' field delimiter selects
   * fieldDelimiterButton with the text "|".
   */
  public void setCSVConfig(CSVConfigurationDialog.CSVConfig csvConfig) {
    if (csvConfig.fieldDelimiter == ',')
      commaButton.setSelected(true);
    else if (csvConfig.fieldDelimiter == ';')
      semicolonButton.setSelected(true);
    else if (csvConfig.fieldDelimiter == '\t')
      tabButton.setSelected(true);
    else {
      fieldDelimiterButton.setSelected(true);
      fieldDelimiterTextField.setText(String.valueOf(csvConfig.fieldDelimiter));
    }

    if (csvConfig.textDelimiter == '\'')
      apostropheButton.setSelected(true);
    else if (csvConfig.textDelimiter == '"')
      quoteButton.setSelected(true);
    else {
      textDelimiterButton.setSelected(true);
      textDelimiterTextField.setText(String.valueOf(csvConfig.textDelimiter));
    }

    includeHeaderCheckBox.setSelected(csvConfig.exportTableHeaders);
  }

  /**
   * Starts from DEFAULT and overrides only when another choice is selected, so semicolon and
   * double quote need no branch of their own. A custom option with an empty text field also falls
   * back, so custom with an empty field gives ';'. Only the first character of a text field is
   * read.
   */
  public CSVConfigurationDialog.CSVConfig getCSVConfig() {
    char fieldDelimiter = DEFAULT.fieldDelimiter;
    if (commaButton.isSelected())
      fieldDelimiter = ',';
    else if (tabButton.isSelected())
      fieldDelimiter = '\t';
    else if (fieldDelimiterButton.isSelected() && fieldDelimiterTextField.getText().length() > 0)
      fieldDelimiter = fieldDelimiterTextField.getText().charAt(0);

    char textDelimiter = DEFAULT.textDelimiter;
    if (apostropheButton.isSelected())
      textDelimiter = '\'';
    else if (textDelimiterButton.isSelected() && textDelimiterTextField.getText().length() > 0)
      textDelimiter = textDelimiterTextField.getText().charAt(0);

    return new CSVConfigurationDialog.CSVConfig(fieldDelimiter, textDelimiter, includeHeaderCheckBox.isSelected());
  }

  /**
   * Stacks a bold heading, a separator and an indented radio panel for each delimiter, then the
   * header check box. Because it also creates includeHeaderCheckBox, it must run before
   * setCSVConfig or getCSVConfig.
   */
  private Component createPage() {
    JPanel page = new JPanel(new MigLayout());
    page.setName("page");
    page.setBorder(BorderFactory.createEmptyBorder(8, 4, 0, 0));

    JLabel fieldDelimiterLabel = new JLabel(CTMessages.getString("CDCSVConfigurationDialog.fieldDelimiterLabelText"));
    fieldDelimiterLabel.setName("fieldDelimiterLabel");
    fieldDelimiterLabel.setFont(fieldDelimiterLabel.getFont().deriveFont(Font.BOLD, 13f));
    page.add(fieldDelimiterLabel, "gapleft 6, wrap");
    page.add(new JSeparator(), "grow, span, wrap");
    page.add(createFieldDelimiterPanel(), "gapleft 60, wrap 12");

    JLabel textDelimiterLabel = new JLabel(CTMessages.getString("CDCSVConfigurationDialog.textDelimiterLabelText"));
    textDelimiterLabel.setName("textDelimiterLabel");
    textDelimiterLabel.setFont(textDelimiterLabel.getFont().deriveFont(Font.BOLD, 13f));
    page.add(textDelimiterLabel, "gapleft 6, wrap");
    page.add(new JSeparator(), "grow, span, wrap");
    page.add(createTextDelimiterPanel(), "gapleft 60, wrap 10");

    includeHeaderCheckBox = new JCheckBox(CTMessages.getString("CDCSVConfigurationDialog.includeHeaderCheckBoxText"));
    includeHeaderCheckBox.setName("includeHeaderCheckBox");
    page.add(includeHeaderCheckBox, "gapleft 66, push");

    return page;
  }

  /**
   * Builds the field-delimiter radio group and its custom text field, storing them in the fields
   * that setCSVConfig and getCSVConfig use; the ButtonGroup lets at most one option be selected.
   */
  private Component createFieldDelimiterPanel() {
    // The row constraint leaves no gap between rows, so the radio buttons sit close together.
    JPanel panel = new JPanel(new MigLayout("", "", "[]0"));
    ButtonGroup buttonGroup = new ButtonGroup();

    commaButton = new JRadioButton(CTMessages.getString("CDCSVConfigurationDialog.commaRadioButtonText"));
    commaButton.setName("commaButton");
    buttonGroup.add(commaButton);
    panel.add(commaButton, "wrap");

    semicolonButton = new JRadioButton(CTMessages.getString("CDCSVConfigurationDialog.semicolonRadioButtonText"));
    semicolonButton.setName("semicolonButton");
    buttonGroup.add(semicolonButton);
    panel.add(semicolonButton, "wrap");

    tabButton = new JRadioButton(CTMessages.getString("CDCSVConfigurationDialog.tabRadioButtonText"));
    tabButton.setName("tabButton");
    buttonGroup.add(tabButton);
    panel.add(tabButton, "wrap");

    fieldDelimiterButton = new JRadioButton(CTMessages.getString("CDCSVConfigurationDialog.fieldDelimiterRadioButtonText"));
    fieldDelimiterButton.setName("fieldDelimiterButton");
    buttonGroup.add(fieldDelimiterButton);
    // split 2 puts the custom radio button and its text field in the same cell.
    panel.add(fieldDelimiterButton, "split 2");

    fieldDelimiterTextField = new JTextField(1);
    fieldDelimiterTextField.setName("fieldDelimiterTextField");
    fieldDelimiterTextField.setDocument(new LengthLimitedDocument(1));
    // The text field starts disabled and becomes editable only while the custom option is chosen,
    // through the listener below.
    fieldDelimiterTextField.setEnabled(false);
    panel.add(fieldDelimiterTextField, "width :pref + 20:, height :pref + 4:,wrap");

    // One listener on every button of the group recomputes the text field's enabled state on each
    // click, which covers both choosing the custom option and leaving it.
    final ActionListener listener = new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        fieldDelimiterTextField.setEnabled(fieldDelimiterButton.isSelected());
      }
    };
    commaButton.addActionListener(listener);
    semicolonButton.addActionListener(listener);
    tabButton.addActionListener(listener);
    fieldDelimiterButton.addActionListener(listener);

    return panel;
  }

  /**
   * Same structure as the field-delimiter panel, with quote, apostrophe and a custom option; its
   * text field and listener behave the same way.
   */
  private Component createTextDelimiterPanel() {
    JPanel panel = new JPanel(new MigLayout("", "", "[]0"));
    ButtonGroup buttonGroup = new ButtonGroup();

    quoteButton = new JRadioButton(CTMessages.getString("CDCSVConfigurationDialog.quoteRadioButtonText"));
    quoteButton.setName("quoteButton");
    buttonGroup.add(quoteButton);
    panel.add(quoteButton, "wrap");

    apostropheButton = new JRadioButton(CTMessages.getString("CDCSVConfigurationDialog.apostropheRadioButtonText"));
    apostropheButton.setName("apostropheButton");
    buttonGroup.add(apostropheButton);
    panel.add(apostropheButton, "wrap");

    textDelimiterButton = new JRadioButton(CTMessages.getString("CDCSVConfigurationDialog.textDelimiterRadioButtonText"));
    textDelimiterButton.setName("textDelimiterButton");
    buttonGroup.add(textDelimiterButton);
    panel.add(textDelimiterButton, "split 2");

    textDelimiterTextField = new JTextField(1);
    textDelimiterTextField.setName("textDelimiterTextField");
    textDelimiterTextField.setDocument(new LengthLimitedDocument(1));
    textDelimiterTextField.setEnabled(false);
    panel.add(textDelimiterTextField, "width :pref + 20:, height :pref + 4:, wrap");

    final ActionListener listener = new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        textDelimiterTextField.setEnabled(textDelimiterButton.isSelected());
      }
    };
    quoteButton.addActionListener(listener);
    apostropheButton.addActionListener(listener);
    textDelimiterButton.addActionListener(listener);

    return panel;
  }

  /**
   * Builds the bottom bar: a separator, then cancel and accept buttons aligned right. Both buttons
   * set accepted and dispose the dialog, which lets the blocked setVisible call in show return.
   */
  private Component createButtons() {
    JPanel panel = new JPanel(new MigLayout("", "", "[]"));
    panel.add(new JSeparator(), "grow, span, wrap 10");

    // Cancel reuses the look and feel's standard cancel text.
    JButton cancelButton = new JButton(UIManager.getString("OptionPane.cancelButtonText"));
    cancelButton.setName("cancelButton");
    cancelButton.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        accepted = false;
        dispose();
      }
    });
    cancelButton.setFont(cancelButton.getFont().deriveFont(Font.BOLD, 13f));
    panel.add(cancelButton, "push, align right, width :pref + 16:, height :pref + 4:, gapright 12");

    JButton acceptButton = new JButton(CTMessages.getString("CDCSVConfigurationDialog.acceptButtonText"));
    acceptButton.setName("acceptButton");
    acceptButton.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        accepted = true;
        dispose();
      }
    });
    acceptButton.setFont(acceptButton.getFont().deriveFont(Font.BOLD, 13f));
    acceptButton.setForeground(Color.WHITE);
    // The accept button shows white text over a linear gradient, which is parsed from a CSS-style
    // colour list and passed to the look and feel as a paint-source client property.
    PaintSource acceptButtonBackground = CSSLinearGradient.parseCSSLinearGradient("#637787, #263E4F");
    acceptButton.putClientProperty("backgroundPaintSource", acceptButtonBackground);
    panel.add(acceptButton, "width :pref + 16:, height :pref + 4, gapright 6, wrap 10");

    return panel;
  }
}
