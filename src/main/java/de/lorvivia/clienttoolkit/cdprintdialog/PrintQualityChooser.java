/*
 * Radio-button panel for the PrintQuality attribute with draft, normal and high entries in that
 * order; normal starts selected until the inherited update() selects the button whose value equals
 * the attribute set's PrintQuality.
 */
package de.lorvivia.clienttoolkit.cdprintdialog;

import de.lorvivia.clienttoolkit.CTMessages;

import javax.print.attribute.standard.PrintQuality;
import javax.swing.AbstractButton;

class PrintQualityChooser extends PrintDialogRadioButtonPanel {
    /**
     * Create a new <code>PrintQualityChooser</code> instance.
     */
    public PrintQualityChooser() {
        super(PrintQuality.class);
        createButton(CTMessages.getString("PrintQualityChooser.draftQualityButtonText"),
                PrintQuality.DRAFT);
        AbstractButton defaultButton = createButton(
                CTMessages.getString("PrintQualityChooser.normalQualityButtonText"),
                PrintQuality.NORMAL);
        createButton(CTMessages.getString("PrintQualityChooser.highQualityButtonText"),
                PrintQuality.HIGH);
        defaultButton.setSelected(true);
    }
}
