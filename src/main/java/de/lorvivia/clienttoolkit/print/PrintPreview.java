package de.lorvivia.clienttoolkit.print;

import de.lorvivia.clienttoolkit.CTMessages;
import de.lorvivia.clienttoolkit.layout.GBCHelper;
import de.lorvivia.clienttoolkit.layout.Lameout;
import de.lorvivia.niftywindow.NiftyDialog;

import java.awt.Dimension;
import java.awt.Frame;

import javax.swing.JButton;
import javax.swing.JScrollPane;

/**
 * This is the basic abstract component of all Preview.
 * 
 * The Preview is separated into three Main Areas:
 * 1. The main integrated scroll pane
 * 2. the settings panel
 * 3. the print button
 */
public abstract class PrintPreview extends NiftyDialog {
	protected SettingsPanel settingsPanel;
	protected JScrollPane scrollPane = null;
	protected final JButton printButton = new JButton(CTMessages.getString("PrintPreview.printButtonText")); //$NON-NLS-1$
	
	/**
	 * Constructor.
	 * 
	 * @param owner
	 * @param title
	 * @param modal
	 */
	public PrintPreview(Frame owner, String title, boolean modal) {
		super(owner, title, modal);
	}
		
	/**
	 * Inits the visible components.
	 */
	protected void initComponents() {
		// Layout is built only once a subclass has set scrollPane; a subclass that leaves it null
		// gets an empty dialog and no listeners.
		if (scrollPane != null) {
			setLayout(new Lameout());
			// The preferred size is 700x500 pixels; it takes effect when the subclass calls
			// pack().
			setPreferredSize(new Dimension(700, 500));
			GBCHelper gbc = new GBCHelper();
			// Only the scroll pane gets vertical weight, so extra height goes to the preview while
			// the settings panel and button keep their preferred height.
			add(scrollPane, gbc.xy(0,0).weightxy(1.0, 1.0).fillBoth());
			add(settingsPanel, gbc.xy(0,1).weightxy(1.0, 0.0).fillH());
			add(printButton, gbc.xy(0,2).weightxy(1.0, 0.0).fillH());
			// Listeners are attached only after printButton is added, within the same guard.
			initComponentListener();
		}
	}
	
	/**
	 * Inits the basic listener.
	 */
	protected abstract void initComponentListener();
}
