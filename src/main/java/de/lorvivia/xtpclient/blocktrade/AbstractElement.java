/*
 * Base for one block trade template field built from a parsed tag message, holding its label
 * (empty when the tag is absent) and id. Subclasses supply the component and its clear, enable,
 * load and response behaviour.
 */
package de.lorvivia.xtpclient.blocktrade;

import de.lorvivia.clienttoolkit.layout.GBCHelper;
import de.lorvivia.toolkit.TMsgParser;
import de.lorvivia.xtpclient.orders.OrderSnapshot;

import java.awt.Component;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

public abstract class AbstractElement {

    public static final byte TAG_DELIM = (byte) '#';
    private static final String ID = "id";
    private static final String LABEL = "label";


    /**
     * member set to null if no id present
     */
    public final String id;
    protected String labelText;

    public AbstractElement(TMsgParser tm) {
        labelText = tm.getTag(LABEL, "");
        id = tm.getTag(ID);
    }

    protected abstract void clearField();

    protected abstract void setEnabled(boolean enabled);

    protected abstract Component getComponent();

    protected abstract void addResponseFlags(FlagBuilder flags, FlagBuilder tags);

    public abstract void setValue(OrderSnapshot orderSnapshot);

    public boolean verify() {
        return true;
    }

    /**
     * Puts the label in column 0 and the component in column 1, then moves the helper to the next
     * row so the next element starts below; a scroll pane gets the spare vertical space and a
     * top-aligned label, while other components only stretch across.
     */
    public void addLabeledComponent(JPanel panel, GBCHelper gbc) {
        final Component comp = getComponent();
        if (comp instanceof JScrollPane) {
            panel.add(new JLabel(labelText), gbc.x(0).w(1).weightxy(0, 0).fillNone().northeast());
            panel.add(comp, gbc.addX(1).weightxy(1, 1).fillBoth());
        } else {
            panel.add(new JLabel(labelText), gbc.x(0).w(1).weightxy(0, 0).fillNone().east());
            panel.add(comp, gbc.addX(1).weightx(1).fillH());
        }
        gbc.addY(1);
    }
}
