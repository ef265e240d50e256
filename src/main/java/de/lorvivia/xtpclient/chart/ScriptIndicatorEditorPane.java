/*
 * Swing pane for writing a script indicator: long name, short name, description and JavaScript
 * source. open fills the fields from the indicator given to setIndicator. Update applies the
 * fields, Ok applies them and closes, Cancel closes without applying. Applying with no indicator
 * asks the IndicatorManager to create and register a new one and keeps it, so later presses update
 * that indicator instead of creating another.
 */
package de.lorvivia.xtpclient.chart;

import de.lorvivia.clienttoolkit.Util;
import de.lorvivia.clienttoolkit.layout.GBCHelper;
import de.lorvivia.clienttoolkit.layout.Lameout;
import de.lorvivia.niftywindow.NiftyWindowPane;
import de.lorvivia.xtpclient.chart.parameters.ParameterDescriptor;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.fife.ui.rsyntaxtextarea.RSyntaxTextArea;
import org.fife.ui.rsyntaxtextarea.SyntaxConstants;
import org.fife.ui.rtextarea.RTextScrollPane;

public class ScriptIndicatorEditorPane extends NiftyWindowPane {
    private IndicatorManager indicatorManager;
    private RSyntaxTextArea editTextArea;
    private ScriptIndicator indicator;
    private JTextField longNameTextField;
    private JTextField descriptionTextField;
    private JTextField shortNameTextField;

    public ScriptIndicatorEditorPane(IndicatorManager indicatorManager) {
        this.indicatorManager = indicatorManager;

        setName("ScriptIndicatorEditorPane");
        setTitle(Util.makeTitleString("Script Indicator Editor"));

        initComponents();
    }

    /**
     * Must be called before open for the fields to show this indicator; null means the next apply
     * creates a new one.
     */
    public void setIndicator(ScriptIndicator indicator) {
        this.indicator = indicator;
    }

    @Override
    public void open() {
        super.open();

        // Without an indicator the fields are not cleared and keep whatever they last held.
        if (indicator != null) {
            editTextArea.setText(indicator.sourceCode);
            // Moves the caret to the start so the editor shows the top of the script rather than
            // its end.
            editTextArea.setCaretPosition(0);

            longNameTextField.setText(indicator.getLongName());
            shortNameTextField.setText(indicator.getShortName());
            descriptionTextField.setText(indicator.getDescription());
        }

        longNameTextField.requestFocusInWindow();
    }

    private void initComponents() {
        setLayout(new Lameout());
        GBCHelper gbc = new GBCHelper();
        gbc.insets(2,4,2,4).weighty(0.0).fillH();

        gbc.xy(0,0).west().weightx(1.0);
        JLabel nameLabel = new JLabel("Name");
        nameLabel.setName("namelabel");
        add(nameLabel, gbc);

        gbc.xy(1,0).weightx(0.0);
        JLabel shortNameLabel = new JLabel("Short Name:");
        shortNameLabel.setName("shortnamelabel");
        add(shortNameLabel, gbc);

        gbc.xy(0,1).weightx(1.0);
        longNameTextField = new JTextField();
        longNameTextField.setName("nametextfield");
        add(longNameTextField, gbc);

        gbc.xy(1,1).weightx(0.1);
        shortNameTextField = new JTextField(5);
        // Minimum and maximum sizes hold the short name field at 100 pixels wide, with height
        // capped at 20.
        shortNameTextField.setMaximumSize(new Dimension(100, 20));
        shortNameTextField.setMinimumSize(new Dimension(100, 0));
        shortNameTextField.setName("shortnametextfield");
        add(shortNameTextField, gbc);

        gbc.xy(0,2).w(2);
        gbc.fill = GridBagConstraints.HORIZONTAL;
        JLabel descrLabel = new JLabel("Description:");
        descrLabel.setName("descriptionlabtel");
        add(descrLabel, gbc);

        gbc.xy(0,3);
        descriptionTextField = new JTextField();
        descriptionTextField.setName("descrtextfield");
        add(descriptionTextField, gbc);

        // The script editor gets vertical weight 2.0 where the rows above have 0.0, so extra
        // height goes to it.
        gbc.xy(0,4).weighty(2.0).fillBoth();
        editTextArea = new RSyntaxTextArea();
        // JavaScript highlighting matches the language ScriptIndicator evaluates with Rhino.
        editTextArea.setSyntaxEditingStyle(SyntaxConstants.SYNTAX_STYLE_JAVASCRIPT);
        editTextArea.setName("edittextarea");
        add(new RTextScrollPane(editTextArea), gbc);

        gbc.xy(0,5).east().fillH();
        JPanel buttonPanel = new JPanel();
        JButton okButton = new JButton("Ok");
        okButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                onOkButtonPress();
            }
        });
        buttonPanel.add(okButton);

        JButton updateButton = new JButton("Update");
        updateButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                onUpdateButtonPress();
            }
        });
        buttonPanel.add(updateButton);

        JButton cancelButton = new JButton("Cancel");
        cancelButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                onCancelButtonPress();
            }
        });
        buttonPanel.add(cancelButton);

        add(buttonPanel, gbc);
    }

    /**
     * update's boolean result is not used here, so the pane closes even when the script fails and
     * the error is only logged.
     */
    private void onOkButtonPress() {
        onUpdateButtonPress();
        close();
    }

    private void onUpdateButtonPress() {
        String shortName = shortNameTextField.getText();
        String longName = longNameTextField.getText();
        String description = descriptionTextField.getText();
        String code = editTextArea.getText();

        // A new indicator gets an empty parameter descriptor array; createScriptIndicator
        // evaluates its code once before registration.
        if (indicator == null) {
            indicator = indicatorManager.createScriptIndicator(shortName, longName, description, code, new ParameterDescriptor[0]);
            indicatorManager.registerIndicator(indicator);
        } else {
            indicator.update(shortName, longName, description, code);
        }
    }

    private void onCancelButtonPress() {
        close();
    }
}
