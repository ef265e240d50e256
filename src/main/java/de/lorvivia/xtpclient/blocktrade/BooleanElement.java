/*
 * Checkbox field of a block trade template, labelled by its text tag and starting from its default
 * tag (false when absent), which is also the value it returns to when cleared.
 */
package de.lorvivia.xtpclient.blocktrade;

import de.lorvivia.toolkit.TMsgParser;
import de.lorvivia.xtpclient.net.APIHandler;
import de.lorvivia.xtpclient.orders.OrderSnapshot;

import java.awt.Component;

import javax.swing.JCheckBox;

public class BooleanElement extends AbstractElement {
    /**
     * The template matches element specs of type "B" against this constant.
     */
    public static final String ELEMENT_TYPE = "B";

    private static final String TEXT = "text";
    private static final String DEFAULT = "default";

    private JCheckBox checkBox;

    private boolean defaultValue = false;

    public BooleanElement(TMsgParser tm) {
        super(tm);
        final String text = tm.getTag(TEXT);
        defaultValue = tm.getTagAsBoolean(DEFAULT, false);
        checkBox = new JCheckBox(text, defaultValue);
    }

    @Override
    protected void addResponseFlags(FlagBuilder flags, FlagBuilder tags) {
        // Without an id the field adds no flag, so its state is not sent.
        if (id != null) {
            flags.addFlag(id, checkBox.isSelected());
        }
    }

    @Override
    public void setValue(OrderSnapshot orderSnapshot) {
        final String s = orderSnapshot.getFlag(id, false);
        // A missing flag leaves the checkbox as it is; otherwise isTrueLike decides the state.
        if (s != null) {
            checkBox.setSelected(APIHandler.isTrueLike(s));
        }
    }

    @Override
    protected void clearField() {
        checkBox.setSelected(defaultValue);
    }

    @Override
    protected void setEnabled(boolean enabled) {
        checkBox.setEnabled(enabled);
    }

    @Override
    protected Component getComponent() {
        return checkBox;
    }
}
