package de.lorvivia.clienttoolkit.plaf.sion;

import de.lorvivia.clienttoolkit.GeneralListCellRenderer;

import java.awt.Component;

import javax.swing.JList;
import javax.swing.plaf.basic.BasicComboBoxRenderer;

/**
 * Combo box renderer of the Sion look and feel. It can be used as a plain Swing renderer and, via
 * the typed interface, by general combo boxes; subclasses usually override
 * getListCellRendererComponent, which the typed method goes through.
 */
public class SionComboBoxRenderer extends BasicComboBoxRenderer implements GeneralListCellRenderer<Object> {

    /**
     * The renderer the Sion combo box UI installs; being a UIResource, it is replaced when the
     * look and feel changes, while renderers set by the application are kept.
     */
    public static class SionComboBoxRendererUIResource extends SionComboBoxRenderer implements javax.swing.plaf.UIResource {
    }

    @Override
    public Component getSafeListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
        // Both entry points go through the same method, so an override of
        // getListCellRendererComponent serves plain Swing lists and general combo boxes alike.
        return getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
    }
}
