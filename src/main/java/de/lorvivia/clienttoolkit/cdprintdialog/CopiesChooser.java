/*
 * Chooser panel for the copy count and for collation. When the user edits a control, the panel
 * fires an attribute change whose old value is the attribute last seen in update, so the dialog
 * replaces it. update syncs both controls with the printer and the attribute set and enables each
 * only if the printer supports its category. When the set has no Copies value yet, it is seeded
 * from the printer's default.
 */
package de.lorvivia.clienttoolkit.cdprintdialog;

import de.lorvivia.clienttoolkit.CTMessages;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.print.Paper;

import javax.print.PrintService;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.print.attribute.standard.Copies;
import javax.print.attribute.standard.MultipleDocumentHandling;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import net.miginfocom.swing.MigLayout;

class CopiesChooser extends CDPrintDialog.PrintDialogPanel
{
	/**
	 * Upper bound of the spinner; its range is 1 to 999 in steps of 1.
	 */
	private static final int MAX_COPIES = 999;

	private final JSpinner copiesSpinner;
	private final JLabel copiesLabel;
	private final JCheckBox collateCheckBox;

	/**
	 * The attributes seen in the last update, passed as old values so the dialog removes them
	 * before adding a new choice.
	 */
	private Copies currentCopies;
	private MultipleDocumentHandling currentCollate;

	public CopiesChooser ()
	{
		setLayout (new MigLayout ());

		copiesLabel = new JLabel (CTMessages.getString ("CopiesChooser.copiesLabelText"));
		add (copiesLabel, "gapright 16");
		copiesSpinner = new JSpinner (new SpinnerNumberModel (1, 1, MAX_COPIES, 1));
		copiesSpinner.addChangeListener (new ChangeListener ()
		{
			@Override public void stateChanged (ChangeEvent e)
			{
				// Only an enabled spinner reports changes, so values set by update while the
				// printer lacks copies support produce no event.
				if (copiesSpinner.isEnabled ())
				{
					// For example, moving the spinner from 2 to 3 while currentCopies is Copies(2)
					// sends Copies(2) as old and Copies(3) as new.
					fireAttributeChange (currentCopies, new Copies (((Number) copiesSpinner.getValue ()).intValue ()));
				}
			}
		});
		add (copiesSpinner, "height :pref + 4:");

		collateCheckBox = new JCheckBox (CTMessages.getString ("CopiesChooser.collateCheckBoxText"));
		collateCheckBox.addActionListener (new ActionListener ()
		{
			@Override public void actionPerformed (ActionEvent e)
			{
				MultipleDocumentHandling newCollate;
				// Only the two separate-document values can result from the checkbox.
				if (collateCheckBox.isSelected ())
				{
					newCollate = MultipleDocumentHandling.SEPARATE_DOCUMENTS_COLLATED_COPIES;
				}
				else
				{
					newCollate = MultipleDocumentHandling.SEPARATE_DOCUMENTS_UNCOLLATED_COPIES;
				}
				fireAttributeChange (currentCollate, newCollate);
			}
		});

		add (collateCheckBox, "gapleft 8");
	}

	@Override public void update (PrintService printer, PrintRequestAttributeSet attributes, Paper paper)
	{
		boolean copiesEnabled = (printer != null) && printer.isAttributeCategorySupported (Copies.class);
		copiesSpinner.setEnabled (copiesEnabled);
		copiesLabel.setEnabled (copiesEnabled);
		currentCopies = (Copies) attributes.get (Copies.class);
		if (currentCopies != null)
		{
			copiesSpinner.setValue (currentCopies.getValue ());
		}
		else
		{
			if ((printer != null) && (printer.getDefaultAttributeValue (Copies.class) != null))
			{
				// Firing here re-enters the dialog, which adds the default and calls update again;
				// that second pass finds the value and sets the spinner from it.
				fireAttributeChange (null, (Copies) printer.getDefaultAttributeValue (Copies.class));
			}
			else
			{
				// With no printer or no default, the spinner shows 1 but no Copies attribute is
				// added.
				copiesSpinner.setValue (1);
			}
		}

		boolean collateEnabled = (printer != null) && printer.isAttributeCategorySupported (MultipleDocumentHandling.class);
		collateCheckBox.setEnabled (collateEnabled);
		currentCollate = (MultipleDocumentHandling) attributes.get (MultipleDocumentHandling.class);
		// The box is ticked only for the collated value; an absent attribute or any other value
		// shows it unticked.
		collateCheckBox.setSelected (currentCollate == MultipleDocumentHandling.SEPARATE_DOCUMENTS_COLLATED_COPIES);
	}
}
