/*
 * Shows a dialog where the user picks the CSV field delimiter, the text delimiter and whether a
 * header line is exported, and returns the choice as an immutable CSVConfig. getCSVConfig builds
 * the dialog from the last confirmed config, shows it, and reads the result once setVisible
 * returns. It then reads the getters before calling dispose. Only a confirmed export replaces the
 * shared static config, so the next dialog opens with that choice. A cancel returns null and
 * leaves the stored config as it was.
 */
package de.lorvivia.clienttoolkit;

import de.lorvivia.clienttoolkit.layout.GBCHelper;
import de.lorvivia.niftywindow.NiftyDialog;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.DecimalFormatSymbols;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.UIManager;
import javax.swing.border.Border;

@SuppressWarnings("serial")
public class CSVConfigurationDialog extends NiftyDialog {
	
	public static class CSVConfig {
		public final char textDelimiter;
		public final char fieldDelimiter;
		public final boolean exportTableHeaders;
		
		/**
		 * create CSVConfig with defaults from the locale's decimal separator
		 */
		public CSVConfig() {
			// The field delimiter avoids the locale's decimal separator: a locale that writes 3,5
			// gets ';' and any other locale gets ','. The text delimiter is '"' and headers are
			// on; the first argument is the field delimiter.
			this((DecimalFormatSymbols.getInstance().getDecimalSeparator() != ',') ? ',' : ';', '"', true);
		}
		
		/**
		 * create CSVConfig form initial param values
		 * @param fieldDelimiter - field delimiter char
		 * @param textDelimiter - text delimiter char
		 * @param exportTableHeaders - if the export table header line is enabled
		 */
		public CSVConfig(char fieldDelimiter, char textDelimiter, boolean exportTableHeaders) {
			this.fieldDelimiter = fieldDelimiter;
			this.textDelimiter = textDelimiter;
			this.exportTableHeaders = exportTableHeaders;
		}
	}
	
	/**
	 * Last confirmed choice, shared by every dialog opened through getCSVConfig; it is null until
	 * the first confirmed export, so the constructor falls back to the locale defaults.
	 */
	private static CSVConfig config = null;

	public static CSVConfig getCSVConfig(Component invoker) {
		CSVConfig config = null;
		
		CSVConfigurationDialog configWin = new CSVConfigurationDialog(JOptionPane.getFrameForComponent(invoker), CSVConfigurationDialog.config);
		configWin.setVisible(true);
		// Only the export button sets confirmedExport, and only after its checks pass; Escape and
		// Cancel leave it false, so the method returns null.
		if (configWin.confirmedExport) {
			config = new CSVConfig(configWin.getFieldDelimiter(), configWin.getTextDelimiter(), configWin.isExportTableHeadersEnabled());
			CSVConfigurationDialog.config = config;
		}
		// Disposal comes after the getters because they read the selection state of the dialog's
		// own components.
		configWin.dispose();
		
		return config;
	}
    
    private boolean confirmedExport = false;
	private JTextField tfFieldOther;
	private JTextField tfTextOther;
	private JRadioButton rbFieldComma;
	private JRadioButton rbFieldSemicolon;
	private JRadioButton rbFieldTabulator;
	private JRadioButton rbFieldOther;
	private JRadioButton rbTextQuotionMark;
	private JRadioButton rbTextApostrophe;
	private JRadioButton rbTextOther;
	private JCheckBox cbExportTabHeaders = new JCheckBox(CTMessages.getString("CSVConfigurationDialog.prependHeaderCheckBoxText")); //$NON-NLS-1$

    // ##################################################################
    // Fields Used - action listener: cancelAction ######################
    // ##################################################################
    
    private ActionListener cancelActionListener = new ActionListener() {
        public void actionPerformed(ActionEvent e) {
            // Hiding alone ends the dialog; confirmedExport stays false, so the caller treats this
            // as a cancel.
            setVisible(false);
        }
    };
    
    // ##################################################################
    // Constructor #################################################
    // ##################################################################
    
    public CSVConfigurationDialog(Frame owner, CSVConfig initialInfo) {
        super(owner, CTMessages.getString("CSVConfigurationDialog.dialogTitle"), true); //$NON-NLS-1$

        // Escape goes through the same listener as the cancel button.
        setEscapeActionListener(cancelActionListener);
        
        if (initialInfo == null) {
        	initialInfo = new CSVConfig();
        }
        
        initComponents(initialInfo);

        // pack runs after initComponents so the size fits the finished content.
        pack();
        setLocationRelativeTo(owner);
    }
    
    public void initComponents(CSVConfig initialInfo) {
    	GBCHelper gbc = new GBCHelper().insets(1,1, 1,1);
    	
    	final JPanel panel = new JPanel(new GridBagLayout());
    	panel.setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));
    	
    	panel.add(new JLabel(CTMessages.getString("CSVConfigurationDialog.fieldDelimiterLabelText")), gbc.x(0).addY(1).w(1).fillH()); //$NON-NLS-1$
    	panel.add(rbFieldComma = new JRadioButton(CTMessages.getString("CSVConfigurationDialog.commaRadioButtonText")), gbc.addX(1)); //$NON-NLS-1$
    	panel.add(rbFieldSemicolon = new JRadioButton(CTMessages.getString("CSVConfigurationDialog.semicolonRadioButtonText")), gbc.addX(1)); //$NON-NLS-1$
    	panel.add(rbFieldTabulator = new JRadioButton(CTMessages.getString("CSVConfigurationDialog.tabRadioButtonText")), gbc.addX(1)); //$NON-NLS-1$
    	panel.add(rbFieldOther = new JRadioButton(CTMessages.getString("CSVConfigurationDialog.otherRadioButtonText")), gbc.addX(1)); //$NON-NLS-1$
    	panel.add(tfFieldOther = new JTextField(5), gbc.addX(1).fillH());
    	
    	panel.add(new JLabel(CTMessages.getString("CSVConfigurationDialog.textDelimiterLabelText")), gbc.x(0).addY(1).fillNone()); //$NON-NLS-1$
    	panel.add(rbTextQuotionMark = new JRadioButton(CTMessages.getString("CSVConfigurationDialog.quoteRadioButtonText")), gbc.addX(1)); //$NON-NLS-1$
    	panel.add(rbTextApostrophe = new JRadioButton(CTMessages.getString("CSVConfigurationDialog.apostropheRadioButtonText")), gbc.addX(1)); //$NON-NLS-1$
    	// addX(2) skips a column so this "other" button and its text field line up with the field
    	// row's "other" button and field; the button panel later spans all six columns.
    	panel.add(rbTextOther = new JRadioButton(CTMessages.getString("CSVConfigurationDialog.otherRadioButtonText")), gbc.addX(2)); //$NON-NLS-1$
    	panel.add(tfTextOther = new JTextField(5), gbc.addX(1).fillH());
    	
    	panel.add(cbExportTabHeaders, gbc.x(0).addY(1).wRemainder());
    	
    	// Each "other" field holds at most one character, because the getters only use charAt(0).
    	tfFieldOther.setDocument(new LengthLimitedDocument(1));
    	tfTextOther.setDocument(new LengthLimitedDocument(1));
    	
    	final JPanel btnPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 2, 0));
    	
    	btnPanel.add(new JButton(new AbstractAction(CTMessages.getString("CSVConfigurationDialog.exportButtonText")) { //$NON-NLS-1$
			public void actionPerformed(ActionEvent e) {
				// The default border restores a field that an earlier failed attempt marked red.
				Border defaultBorder = UIManager.getBorder("TextField.border"); //$NON-NLS-1$
				// Choosing "other" with an empty field marks it red, focuses it and returns, so
				// the dialog stays open until a character is entered or the user cancels.
				if (rbFieldOther.isSelected() && (tfFieldOther.getText().length() == 0)) {
					tfFieldOther.setBorder(BorderFactory.createLineBorder(Color.RED));
					tfFieldOther.requestFocusInWindow();
					return;
				}
				tfFieldOther.setBorder(defaultBorder);
				
				if (rbTextOther.isSelected() && (tfTextOther.getText().length() == 0)) {
					tfTextOther.setBorder(BorderFactory.createLineBorder(Color.RED));
					tfTextOther.requestFocusInWindow();
					return;
				}
				tfTextOther.setBorder(defaultBorder);

				// This is set before hiding so getCSVConfig sees it as soon as setVisible returns.
				confirmedExport = true;
				setVisible(false);
			}
    	}));
    	
    	final JButton cancelButton = new JButton(UIManager.getString("OptionPane.cancelButtonText")); //$NON-NLS-1$
    	cancelButton.addActionListener(cancelActionListener);
    	btnPanel.add(cancelButton);
    	
    	panel.add(btnPanel, gbc.x(0).addY(1).w(6).fillH());
    	
    	// The radio buttons are preset from the initial config; any character without its own
    	// button goes to "other", e.g. '|' selects "other" with "|" in the field.
    	switch (initialInfo.fieldDelimiter) {
    	case ',':
    		rbFieldComma.setSelected(true);
    		break;
    	case ';':
    		rbFieldSemicolon.setSelected(true);
    		break;
    	case '\t':
    		rbFieldTabulator.setSelected(true);
    		break;
    	default:
    		rbFieldOther.setSelected(true);
    		tfFieldOther.setText(String.valueOf(initialInfo.fieldDelimiter));
    		break;
    	}
    	
    	switch (initialInfo.textDelimiter) {
    	case '"':
    		rbTextQuotionMark.setSelected(true);
    		break;
    	case '\'':
    		rbTextApostrophe.setSelected(true);
    		break;
    	default:
    		rbTextOther.setSelected(true);
    		tfTextOther.setText(String.valueOf(initialInfo.textDelimiter));
    		break;
    	}
    	
    	cbExportTabHeaders.setSelected(initialInfo.exportTableHeaders);

    	// The groups are built after preselection; each switch selects exactly one button per
    	// group, so no group starts with two buttons selected.
    	ButtonGroup bg1 = new ButtonGroup();
    	bg1.add(rbFieldComma);
    	bg1.add(rbFieldSemicolon);
    	bg1.add(rbFieldTabulator);
    	bg1.add(rbFieldOther);
    	
    	ButtonGroup bg2 = new ButtonGroup();
    	bg2.add(rbTextApostrophe);
    	bg2.add(rbTextQuotionMark);
    	bg2.add(rbTextOther);
    	
        setLayout(new BorderLayout());
        add(panel, BorderLayout.CENTER);
    }
    
    /**
     * Comma is the fallback whenever no other button applies, including "other" with an empty
     * field, which the export checks already prevent.
     */
    public char getFieldDelimiter() {
    	if (rbFieldSemicolon.isSelected()) 
    		return ';';
    	if (rbFieldTabulator.isSelected()) 
    		return '\t';
    	if (rbFieldOther.isSelected() && (tfFieldOther.getText().length() > 0)) 
    		return tfFieldOther.getText().charAt(0);
    	return ',';
    }
    
    /**
     * This mirrors getFieldDelimiter, with '"' as the fallback.
     */
    public char getTextDelimiter() {
    	if (rbTextApostrophe.isSelected()) 
    		return '\'';
    	if (rbTextOther.isSelected() && (tfTextOther.getText().length() > 0)) 
    		return tfTextOther.getText().charAt(0);
    	return '"';
    }
    
    public boolean isExportTableHeadersEnabled() {
    	return cbExportTabHeaders.isSelected();
    }
}
