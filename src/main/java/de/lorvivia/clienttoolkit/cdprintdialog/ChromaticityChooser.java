/*
 * Radio-button chooser for the Chromaticity category, offering colour and monochrome with captions
 * taken from CTMessages.
 */
package de.lorvivia.clienttoolkit.cdprintdialog;

import de.lorvivia.clienttoolkit.CTMessages;

import javax.print.attribute.standard.Chromaticity;

class ChromaticityChooser extends PrintDialogRadioButtonPanel
{
	public ChromaticityChooser ()
	{
		super (Chromaticity.class);
		createButton (CTMessages.getString ("ChromaticityChooser.colorButtonText"), Chromaticity.COLOR);
		createButton (CTMessages.getString ("ChromaticityChooser.grayscaleButtonText"), Chromaticity.MONOCHROME);
	}
}
