/*
 * Combo box whose setName also names its editor component with an "_ed" suffix.
 */
package de.lorvivia.xtpclient.orderentry;

import de.lorvivia.clienttoolkit.GeneralComboBox;

public class OrderCombo<T> extends GeneralComboBox<T> {
    public OrderCombo(T[] data) {
        super(data);
    }

    public OrderCombo() {
        super();
    }

    @Override
    public void setName(String name) {
        super.setName(name);
        getEditor().getEditorComponent().setName(name + "_ed");
    }
}
