/*
 * Offers portrait and landscape as buttons for the OrientationRequested category, built through
 * the superclass's createButton, with portrait selected when the panel is built.
 */
package de.lorvivia.clienttoolkit.cdprintdialog;

import de.lorvivia.clienttoolkit.CTMessages;

import javax.print.attribute.standard.OrientationRequested;
import javax.swing.AbstractButton;

/**
 * A panel that allows the selection of orientation of the printed page.
 * 
 */
class OrientationChooser extends PrintDialogRadioButtonPanel {

    public OrientationChooser() {
        super(OrientationRequested.class);
        
        // Only the portrait button is kept in a variable, so that it can be marked selected once
        // both buttons exist.
        AbstractButton defaultButton = createButton(CTMessages.getString("OrientationChooser.portraitButtonText"), OrientationRequested.PORTRAIT, "orientPortrait");
        createButton(CTMessages.getString("OrientationChooser.landscapeButtonText"), OrientationRequested.LANDSCAPE, "orientLandscape");
        defaultButton.setSelected(true);
	}
}
