/*
 * A print dialog with three tabs of chooser panels that together build one print request attribute
 * set and then print a Printable through a single PrinterJob. Each panel fires "printer" or
 * "attribute" property changes. The dialog's listeners route these to handlePrinterChanged and
 * handleAttributeChanged, which change the job's service and the shared attribute set. update then
 * pushes the current printer, a read-only view of the attributes and the resulting paper back into
 * every panel. The print action prints with the collected attributes and closes the dialog, while
 * cancel only closes it.
 */
package de.lorvivia.clienttoolkit.cdprintdialog;

import de.lorvivia.clienttoolkit.CDTabbedPaneTabRenderer;
import de.lorvivia.clienttoolkit.CTMessages;
import de.lorvivia.clienttoolkit.XTPSkin;
import de.lorvivia.clienttoolkit.paintsource.CSSLinearGradient;
import de.lorvivia.clienttoolkit.plaf.sion.SionUtilities;
import de.lorvivia.niftywindow.NiftyDialog;
import de.lorvivia.niftywindow.NiftyUtilities;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.print.Paper;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.print.PrintService;
import javax.print.attribute.Attribute;
import javax.print.attribute.AttributeSetUtilities;
import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.PrintRequestAttribute;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.print.attribute.standard.PrinterIsAcceptingJobs;
import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JTabbedPane;
import javax.swing.SwingConstants;
import javax.swing.UIManager;

import net.miginfocom.swing.MigLayout;

public class CDPrintDialog extends NiftyDialog
{
	private static final Logger L = Logger.getLogger (CDPrintDialog.class.getName ());

	/**
	 * Creates a dialog that is modal to its parent, attaches the Printable and shows it; because
	 * it is modal, setVisible returns only after the dialog is disposed.
	 */
	public static void show (Component parent, Printable printable)
	{
		CDPrintDialog dialog = new CDPrintDialog (parent, CTMessages.getString ("CDPrintDialog.dialogTitle"), true);
		dialog.setPrintable (printable);
		dialog.setLocationRelativeTo (parent);
		dialog.setVisible (true);
	}

	/**
	 * A panel announcing a different printer sends the new PrintService as the event's new value.
	 */
	private final PropertyChangeListener printerListener = new PropertyChangeListener ()
	{
		@Override public void propertyChange (PropertyChangeEvent event)
		{
			handlePrinterChanged ((PrintService) event.getNewValue ());
		}
	};

	/**
	 * Both the old and new attribute are forwarded so the panel's previous value can be removed
	 * before its replacement is added.
	 */
	private final PropertyChangeListener attributeListener = new PropertyChangeListener ()
	{
		@Override public void propertyChange (PropertyChangeEvent event)
		{
			handleAttributeChanged ((PrintRequestAttribute) event.getOldValue (), (PrintRequestAttribute) event.getNewValue ());
		}
	};

	/**
	 * Every panel added through addComponentToTab, in tab order; update refreshes them in this
	 * order.
	 */
	private final List<PrintDialogPanel> components = new ArrayList<PrintDialogPanel> ();
	/**
	 * Field initialisers run before the constructor body, so the job already exists when init ends
	 * by calling update.
	 */
	private final PrinterJob printerJob = PrinterJob.getPrinterJob ();

	/**
	 * The one mutable attribute set; panels only ever see an unmodifiable view of it and change it
	 * by firing events.
	 */
	private final HashPrintRequestAttributeSet attributes = new HashPrintRequestAttributeSet ();
	private Action printAction;
	private Action cancelAction;

	private JTabbedPane tabs;

	public CDPrintDialog (Component parent, String title, boolean modal)
	{
		// The window found for the parent is a Frame or a Dialog; either becomes the owner.
		super (NiftyUtilities.getFrameOrDialogForComponent (parent), title, modal ? Dialog.DEFAULT_MODALITY_TYPE : Dialog.ModalityType.MODELESS);
		init ();
	}

	public CDPrintDialog (Dialog parent, String title, boolean modal)
	{
		super (parent, title, modal);
		init ();
	}

	public void setPrintable (Printable printable)
	{
		printerJob.setPrintable (printable);
	}

	/**
	 * Each collected attribute is logged at INFO before printing; a PrinterException is logged
	 * rather than thrown, so the print action still disposes the dialog afterwards.
	 */
	public void startPrinting ()
	{
		for (Attribute attribute : attributes.toArray ())
		{
			L.log (Level.INFO, attribute.getName () + " " + attribute.toString ());
		}
		try
		{
			printerJob.print (attributes);
		}
		catch (PrinterException exception)
		{
			L.log (Level.WARNING, "THROW", exception);
		}
	}

	private void init ()
	{
		// The actions must exist before update runs at the end of init, since update sets the
		// print action's enabled state.
		printAction = new AbstractAction (CTMessages.getString ("CDPrintDialog.printActionText"))
		{
			@Override public void actionPerformed (ActionEvent e)
			{
				startPrinting ();
				dispose ();
			}
		};
		// The cancel caption comes from the look-and-feel defaults rather than the toolkit's
		// messages.
		cancelAction = new AbstractAction (UIManager.getString ("OptionPane.cancelButtonText"))
		{
			@Override public void actionPerformed (ActionEvent e)
			{
				dispose ();
			}
		};

		XTPSkin.getInstance ().setIcons (this, "printer");
		setMinimumSize (new Dimension (500, 450));

		JPanel contentPane = new JPanel (new BorderLayout ());
		contentPane.setBorder (BorderFactory.createEmptyBorder (0, 12, 0, 0));
		contentPane.putClientProperty ("backgroundPaintSource", SionUtilities.getPaintSource ("tbmx.view.backgroundPaintSource"));

		tabs = new JTabbedPane (SwingConstants.LEFT);
		tabs.putClientProperty ("tabBorderTopEdgeOnly", Boolean.TRUE);
		tabs.setName ("tabs");
		tabs.setOpaque (false);
		contentPane.add (tabs);

		// first page (general print options)

		JPanel tab = createNewTab (0, CTMessages.getString ("CDPrintDialog.firstPageTitle"));
		addComponentToTab (tab, CTMessages.getString ("CDPrintDialog.printerChooserCaption"), new PrintServiceChooser (), "gapleft 6, grow, span, wrap 10");
		addComponentToTab (tab, CTMessages.getString ("CDPrintDialog.pageRangeChooserCaption"), new PageRangeChooser (), "align center, wrap 10");
		addComponentToTab (tab, CTMessages.getString ("CDPrintDialog.copiesChooserCaption"), new CopiesChooser (), "gapleft 6, wrap");
		addButtonsToTab (tab);

		// second page (page setup options)

		tab = createNewTab (1, CTMessages.getString ("CDPrintDialog.secondPageTitle"));
		addComponentToTab (tab, CTMessages.getString ("CDPrintDialog.mediaChooserCaption"), new MediaChooser (), "gapleft 6, grow, span, wrap 10");
		addComponentToTab (tab, CTMessages.getString ("CDPrintDialog.orientationChooserCaption"), new OrientationChooser (), "align center, wrap 10");
		addComponentToTab (tab, CTMessages.getString ("CDPrintDialog.marginsChooserCaption"), new MarginsChooser (), "align right, wrap");
		addButtonsToTab (tab);

		// third page (output options)

		tab = createNewTab (2, CTMessages.getString ("CDPrintDialog.thirdPageTitle"));
		addComponentToTab (tab, CTMessages.getString ("CDPrintDialog.chromaticityChooserCaption"), new ChromaticityChooser (), "gapleft 90, wrap");
		addComponentToTab (tab, CTMessages.getString ("CDPrintDialog.printQualityChooserCaption"), new PrintQualityChooser (), "gapleft 90, wrap");
		addComponentToTab (tab, CTMessages.getString ("CDPrintDialog.sidesChooserCaption"), new SidesChooser (), "gapleft 90, wrap");
		addButtonsToTab (tab);

		// assembly

		setContentPane (contentPane);
		setResizable (false);
		// Runs once every panel is registered, so all controls and the print button start from the
		// initial printer and attribute state.
		update ();
	}

	/**
	 * The index must equal the number of tabs already added, because tabs.add appends and
	 * setTabComponentAt addresses the tab by position; init passes 0, 1 and 2 in order.
	 */
	private JPanel createNewTab (int index, String title)
	{
		JPanel tab = new JPanel (new MigLayout ());
		tab.setBorder (BorderFactory.createEmptyBorder (8, 8, 8, 8));
		tabs.add (title, tab);
		tabs.setTabComponentAt (index, new CDTabbedPaneTabRenderer (tabs, index));
		return (tab);
	}

	private void addComponentToTab (JPanel tab, String captionText, PrintDialogPanel component, String constraints)
	{
		JLabel caption = new JLabel (captionText);
		caption.setFont (caption.getFont ().deriveFont (Font.BOLD, 13));
		tab.add (caption, "gapleft 10, wrap");
		tab.add (new JSeparator (), "grow, span, wrap");
		// The panel is wired to both dialog listeners and recorded in components, so it both
		// reports changes and receives updates.
		component.addPropertyChangeListener (PrintDialogPanel.PRINTER_PROPERTY, printerListener);
		component.addPropertyChangeListener (PrintDialogPanel.ATTRIBUTE_PROPERTY, attributeListener);
		components.add (component);
		tab.add (component, constraints);
	}

	private void addButtonsToTab (JPanel tab)
	{
		// An empty panel with push takes up the spare height, which keeps the separator and
		// buttons at the bottom of each tab.
		tab.add (new JPanel (), "push, wrap");
		tab.add (new JSeparator (), "grow, span, wrap 12");
		JButton cancelButton = new JButton (cancelAction);
		cancelButton.setFont (cancelButton.getFont ().deriveFont (Font.BOLD, 13));
		// split 2 puts cancel and print in one right-aligned cell, each at least its preferred
		// size plus 12 wide and 4 high.
		tab.add (cancelButton, "split 2, align right, width :pref + 12:, height :pref + 4:, gapright 20");
		JButton printButton = new JButton (printAction);
		printButton.setFont (printButton.getFont ().deriveFont (Font.BOLD, 13));
		printButton.putClientProperty ("backgroundPaintSource", CSSLinearGradient.parseCSSLinearGradient ("#637787, #263E4F"));
		printButton.setForeground (Color.WHITE);
		tab.add (printButton, "align right, width :pref + 12:, height :pref + 4:, gapright 6");
	}

	private void handlePrinterChanged (PrintService printer)
	{
		try
		{
			// The service a panel chose is applied to the job; if the job rejects it, the failure
			// is only logged and the pruning below uses whatever service the job still reports.
			printerJob.setPrintService (printer);
		}
		catch (PrinterException exception)
		{
			L.log (Level.WARNING, "THROW", exception);
		}

		if (printerJob.getPrintService () != null)
		{
			// Iterates over an array copy, so removing from the set inside the loop does not
			// disturb the iteration; each attribute is checked against the new printer with the
			// whole set as context.
			for (Attribute attribute : attributes.toArray ())
			{
				if (!printerJob.getPrintService ().isAttributeValueSupported (attribute, null, attributes))
				{
					attributes.remove (attribute);
				}
			}
		}

		update ();
	}

	private void handleAttributeChanged (PrintRequestAttribute oldValue, PrintRequestAttribute newValue)
	{
		if (oldValue != null)
		{
			// The previous value is removed first, which also handles a panel that clears its
			// choice by sending a null new value.
			attributes.remove (oldValue);
		}

		if (newValue != null)
		{
			// With no printer selected any value is accepted, since there is nothing to check it
			// against.
			if ((printerJob.getPrintService () == null) || printerJob.getPrintService ().isAttributeValueSupported (newValue, null, attributes))
			{
				attributes.add (newValue);

				if (printerJob.getPrintService () != null)
				{
					for (Attribute attribute : attributes.toArray ())
					{
						// After adding the new value, the other attributes are re-checked with it
						// in the set, and any the printer no longer accepts are dropped; the new
						// value itself is never removed here.
						if (!attribute.equals (newValue) && !printerJob.getPrintService ().isAttributeValueSupported (attribute, null, attributes))
						{
							attributes.remove (attribute);
						}
					}
				}
			}
			else
			{
				// An unsupported value is not added and the method returns without calling update,
				// so the panels are not refreshed.
				L.log (Level.WARNING, "Current printer does not support attribute: " + newValue);
				return;
			}
		}

		update ();
	}

	private void update ()
	{
		PrintRequestAttributeSet unmodifiableAttributes = AttributeSetUtilities.unmodifiableView (attributes);

		// The job derives the page format from the collected attributes, so its paper reflects the
		// current media and margin choices.
		Paper paper = printerJob.getPageFormat (attributes).getPaper ();
		for (PrintDialogPanel control : components)
		{
			control.update (printerJob.getPrintService (), unmodifiableAttributes, paper);
		}

		// Printing is allowed only when a printer is set and reports the ACCEPTING_JOBS constant,
		// compared by identity; a printer that reports no such attribute leaves the button
		// disabled.
		printAction.setEnabled ((printerJob.getPrintService () != null)
			&& (printerJob.getPrintService ().getAttribute (PrinterIsAcceptingJobs.class) == PrinterIsAcceptingJobs.ACCEPTING_JOBS));

		// Packing after each refresh resizes the dialog to the panels' current content.
		pack ();
	}

	/**
	 * Base for all chooser panels: update receives the dialog's state, and the fire methods report
	 * user choices back instead of changing the set directly.
	 */
	abstract static class PrintDialogPanel extends JPanel
	{
		public static final String PRINTER_PROPERTY = "printer";
		public static final String ATTRIBUTE_PROPERTY = "attribute";

		public abstract void update (PrintService printer, PrintRequestAttributeSet attributes, Paper paper);

		/**
		 * firePropertyChange sends nothing when old and new values are equal and non-null, so
		 * re-reporting an unchanged value does not reach the dialog.
		 */
		protected void firePrinterChange (PrintService oldPrinter, PrintService newPrinter)
		{
			firePropertyChange (PRINTER_PROPERTY, oldPrinter, newPrinter);
		}

		protected void fireAttributeChange (PrintRequestAttribute oldValue, PrintRequestAttribute newValue)
		{
			firePropertyChange (ATTRIBUTE_PROPERTY, oldValue, newValue);
		}
	}
}
