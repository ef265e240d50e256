/*
 * Builds a small form of checkboxes and text fields whose choices a print preview reads when
 * printing. The constructor runs initComponents, which creates the widgets, lays them out in five
 * rows, wires the listeners and then applies defaults. Every option row starts hidden, and a
 * caller shows the rows it supports through the setVisibility methods. The getters turn checkbox
 * state and field text into the values for a print call.
 */
package de.lorvivia.clienttoolkit.print;

import de.lorvivia.clienttoolkit.CTMessages;
import de.lorvivia.clienttoolkit.layout.GBCHelper;
import de.lorvivia.clienttoolkit.layout.Lameout;

import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class SettingsPanel extends JPanel {
	private JCheckBox showHeaderCB;
    private JTextField headerTF = new JTextField();
    private JCheckBox showFooterCB;
    private JTextField footerTF = new JTextField();
    private JCheckBox showPrintDialogCB;
    private JCheckBox showPageDialogCB;
    private JCheckBox fitToWidthCB;
    
    /**
     * Constructor.
     */
    public SettingsPanel() {
    	initComponents();
    }
    
    private void initComponents() {
  	    setLayout(new Lameout());
  	    GBCHelper gbc = new GBCHelper();
  	    // initialize the Components
    
  	    showHeaderCB = new JCheckBox(CTMessages.getString("SettingsPanel.showHeaderCheckBoxText")); //$NON-NLS-1$
  	    headerTF = new JTextField();
	    showFooterCB = new JCheckBox(CTMessages.getString("SettingsPanel.showFooterCheckBoxText")); //$NON-NLS-1$
	    footerTF = new JTextField();
	    showPrintDialogCB = new JCheckBox(CTMessages.getString("SettingsPanel.showPrintDialogCheckBoxText")); //$NON-NLS-1$
	    showPageDialogCB = new JCheckBox(CTMessages.getString("SettingsPanel.showPageDialogCheckBoxText")); //$NON-NLS-1$
	    fitToWidthCB = new JCheckBox(CTMessages.getString("SettingsPanel.fitToWidthCheckBoxText")); //$NON-NLS-1$
	    
	    // Create Layout
	    add(showHeaderCB, gbc.xy(0, 0).weightxy(0.0, 0.0).fillNone().west());
	    add(headerTF, gbc.xy(1, 0).weightxy(1.0, 0.0).fillH());
	    add(showFooterCB, gbc.xy(0, 1).weightxy(0.0, 0.0).fillNone().west());
	    add(footerTF, gbc.xy(1, 1).weightxy(1.0, 0.0).fillH());
	    // The last three rows hold a single checkbox each, spanning both grid columns.
	    add(showPageDialogCB, gbc.xy(0, 2).w(2).weightxy(0.0, 0.0).fillH());
	    add(showPrintDialogCB, gbc.xy(0, 3).w(2).weightxy(0.0, 0.0).fillH());
	    add(fitToWidthCB, gbc.xy(0, 4).w(2).weightxy(0.0, 0.0).fillH());
	    
	    // Listeners are attached before the defaults below, so selecting the footer box runs its
	    // listener.
	    initComponentListener();
	    
	    // Default Values
	    showHeaderCB.setSelected(false);
	    // Calling setSelected(false) on a box that is already unselected does not change its
	    // state, so no change event fires; the header field is disabled directly instead.
	    headerTF.setEnabled(false);
	    headerTF.setText("Headertext here"); //$NON-NLS-1$
	    showFooterCB.setSelected(true);
	    footerTF.setText("Page {0}"); //$NON-NLS-1$
	    showPrintDialogCB.setSelected(false);
	    showPageDialogCB.setSelected(false);
	    fitToWidthCB.setSelected(true);
	    
	    // not implemented -> change it, please
	    setVisibilityHeaderAndFooter(false);
	    setVisibilityPrintDialog(false);
	    setVisibilityPageDialog(false);
	    setVisibilityFitToPageWitdh(false);
    }
  
    private void initComponentListener() {
  	    // Keeps each text field's enabled state in step with its checkbox.
  	    showHeaderCB.addChangeListener(new ChangeListener() {
  	    	public void stateChanged(ChangeEvent e) {
  	    		headerTF.setEnabled(showHeaderCB.isSelected()); 
  	    	}
		});
  	  showFooterCB.addChangeListener(new ChangeListener() {
	    	public void stateChanged(ChangeEvent e) {
	    		footerTF.setEnabled(showFooterCB.isSelected()); 
	    	}
  	  });
  	    
    }
    
    /**
     * Changes the visibility of all Headers and footers.
     * 
     * @param vis true = header + footer fields are visible 
     */
    public void setVisibilityHeaderAndFooter(boolean vis) {
    	headerTF.setVisible(vis);
    	footerTF.setVisible(vis);
    	showFooterCB.setVisible(vis);
    	showHeaderCB.setVisible(vis);
    }
    
    public void setVisibilityPrintDialog(boolean vis) {
    	showPrintDialogCB.setVisible(vis);
    }
    
    public void setVisibilityPageDialog(boolean vis) {
    	showPageDialogCB.setVisible(vis);
    }
    
    public void setVisibilityFitToPageWitdh(boolean vis) {
    	fitToWidthCB.setVisible(vis);
    }
    
    /**
     * Returns the typed text only while the footer box is selected, otherwise an empty string,
     * never null. With the defaults, the row is hidden but still selected, so this returns "Page
     * {0}".
     */
    public String getFooter() { 
    	if (showFooterCB.isSelected()) {
    		return footerTF.getText();
    	}
    	return "";
    }
    
    /**
     * Defaults to an empty string, because the header box starts unselected.
     */
    public String getHeader() {
    	if (showHeaderCB.isSelected()) {
    		return headerTF.getText();
    	}
    	return "";
    }
    
    public boolean isShowPageDialog() {
    	return showPageDialogCB.isSelected();
    }
    
    public boolean isShowPrintDialog() {
    	return showPrintDialogCB.isSelected();
    }
    
    public JTable.PrintMode getPrintMode() {
    	// Both the visible and the selected check must pass. With the defaults, the box is
    	// selected but hidden, so this returns NORMAL.
    	if (fitToWidthCB.isVisible() && fitToWidthCB.isSelected()) {
    		return JTable.PrintMode.FIT_WIDTH;
    	} 
    	return JTable.PrintMode.NORMAL;
    }
}
