/*
 * Radio-button panel for the Sides attribute offering one-sided, tumble and duplex, each with its
 * own skin icon; one-sided starts selected, and the inherited update() later selects whichever
 * entry equals the attribute set's Sides value.
 */
package de.lorvivia.clienttoolkit.cdprintdialog;

import de.lorvivia.clienttoolkit.CTMessages;

import javax.print.attribute.standard.Sides;
import javax.swing.AbstractButton;

class SidesChooser extends PrintDialogRadioButtonPanel {
    /**
     * Create a new <code>SidesChooser</code> instance.
     */
    public SidesChooser() {
        super(Sides.class);
        AbstractButton defaultButton = createButton(
                CTMessages.getString("SidesChooser.oneSidedButtonText"),
                Sides.ONE_SIDED, "oneside");
        createButton(
                CTMessages.getString("SidesChooser.tumbleButtonText"),
                Sides.TUMBLE, "tumble");
        createButton(
                CTMessages.getString("SidesChooser.duplexButtonText"),
                Sides.DUPLEX, "duplex");
        defaultButton.setSelected(true);
    }
}
