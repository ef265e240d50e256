/*
 * Base for typed combo box renderers; each instance holds its own SionComboBoxRenderer in
 * objectRenderer.
 */
package de.lorvivia.clienttoolkit;

import de.lorvivia.clienttoolkit.plaf.sion.SionComboBoxRenderer;

public abstract class GeneralAbstractComboBoxRenderer<T> implements GeneralListCellRenderer<T> {

    protected final GeneralListCellRenderer<Object> objectRenderer = new SionComboBoxRenderer();
}
