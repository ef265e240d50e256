/*
 * Builds a block trade form panel from a description string whose elements are separated by "~"
 * and whose tags use the '#' delimiter. A "BTT" element sets template-wide data (title, id, button
 * mask, modifiable-after-fill flag), and every other known type adds a field element, kept in
 * description order. Once all elements are parsed, buildPanel lays out the fields row by row with
 * an Info status area last. The public clear, enable, load, verify and response methods then pass
 * each call to the fields in that same order.
 */
package de.lorvivia.xtpclient.blocktrade;

import de.lorvivia.clienttoolkit.layout.GBCHelper;
import de.lorvivia.clienttoolkit.layout.Lameout;
import de.lorvivia.toolkit.TMsgParser;
import de.lorvivia.xtpclient.BlockTradesView;
import de.lorvivia.xtpclient.XTPEnvironment;
import de.lorvivia.xtpclient.orders.Order;
import de.lorvivia.xtpclient.orders.OrderSnapshot;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * a blocktrade template is a gui element representing a blocktrade template
 *
 * @see AbstractElement
 */
public class BlockTradeTemplate extends JPanel {
    private static final Logger L = Logger.getLogger(BlockTradeTemplate.class.getName());

    public static final String ELEMENT_DELIM = "~";

    private static final String ELEMENT_TYPE = "BTT";

    /**
     * id of the element
     */
    public static final String ID = "id";

    /**
     * title of blocktrade as String
     */
    private static final String TITLE = "title";

    /**
     * if this tag is set to true every modifiable element will stay that way after executing. We are not deleting the
     * order.
     */
    private static final String MODIFIABLE_AFTER_FILL = "modifiableAfterFill";

    /**
     * button mask as a string of '0'/'1' characters, one bit per position
     */
    private static final String BUTTON_MASK = "buttonMask";

    private List<AbstractElement> wrappedComponents = new ArrayList<AbstractElement>();

    private final BlockTradesView containingView;

    private String blockTradeTitle;

    private int buttonMask = 0;

    private JTextArea statusTextArea;

    private String id;

    private boolean isModifiableAfterFill = false;

    public BlockTradeTemplate(BlockTradesView containingView, String description) {
        this.containingView = containingView;
        // StringTokenizer skips empty tokens, so "~~" or a trailing "~" adds no element.
        final StringTokenizer st = new StringTokenizer(description, ELEMENT_DELIM);
        while (st.hasMoreTokens()) {
            addElement(st.nextToken());
        }
        // Layout runs after parsing because it walks the finished element list and also creates
        // the status area used by setStatusText.
        buildPanel();
    }

    private void buildPanel() {
        setLayout(new Lameout());
        final GBCHelper gbc = new GBCHelper().xy(0, 0).insets(1, 2, 1, 2);


        for (AbstractElement wc : wrappedComponents) {
            wc.addLabeledComponent(this, gbc);
        }

        statusTextArea = new JTextArea(2, 0);
        statusTextArea.setBorder(null);

        // The status area lands below the last field row, since each element advanced the grid
        // row, and it takes spare space in both directions.
        add(new JLabel("Info"), gbc.x(0).weightxy(0, 0).fillNone().northeast());
        add(new JScrollPane(statusTextArea), gbc.addX(1).weightxy(1, 1).fillBoth());
    }

    private void addElement(AbstractElement wrapper) {
        wrappedComponents.add(wrapper);
    }

    private void addElement(String element) {
        final TMsgParser tm = new TMsgParser(element, AbstractElement.TAG_DELIM);
        final String type = tm.getSCmd();

        if (ELEMENT_TYPE.equals(type)) {
            blockTradeTitle = tm.getTag(TITLE, "no Title");
            id = tm.getTag(ID);
            // Character i of the mask sets bit i when it is '1'; any other character leaves it
            // clear, so "101" gives 1 + 4 = 5 and the default "000000" gives 0.
            final String s = tm.getTag(BUTTON_MASK, "000000");
            for (int i = 0; i < s.length(); i++) {
                if (s.charAt(i) == '1') {
                    buttonMask |= 1 << i;
                }
            }
            isModifiableAfterFill = tm.getTagAsBoolean(MODIFIABLE_AFTER_FILL, false);
        } else if ("T".equals(type)) {
            addElement(new TextElement(tm, this));
        } else if ("I".equals(type)) {
            addElement(new InfoElement(tm));
        } else if ("C".equals(type)) {
            addElement(new ContractsElement(tm, containingView.getEnvironment()));
        } else if ("DT".equals(type)) {
            addElement(new TimeDateElement(tm));
        } else if ("E".equals(type)) {
            addElement(new EnumElement(tm));
        } else if (BooleanElement.ELEMENT_TYPE.equals(type)) {
            addElement(new BooleanElement(tm));
        } else if ("S".equals(type)) {
            addElement(new SeparatorElement(tm));
        } else {
            if (L.isLoggable(Level.WARNING))
                L.log(Level.WARNING, "unknown element \"" + type + "\"");
        }
    }

    public String getId() {
        return id;
    }


    public String getTitle() {
        return blockTradeTitle;
    }

    public int getButtonMask() {
        return buttonMask;
    }

    public XTPEnvironment getEnvironment() {
        return containingView.getEnvironment();
    }

    public boolean isModifiableAfterFill() {
        return isModifiableAfterFill;
    }

    /**
     * The template id goes first, then each field adds its own flags and tags in layout order.
     */
    public void createResponse(FlagBuilder flags, FlagBuilder tags) {
        flags.addFlag(ID, id);
        for (AbstractElement acw : wrappedComponents) {
            acw.addResponseFlags(flags, tags);
        }
    }

    public void setEnableFields(boolean enabled) {
        for (AbstractElement acw : wrappedComponents) {
            acw.setEnabled(enabled);
        }
    }

    public void clearFields() {
        for (AbstractElement acw : wrappedComponents) {
            acw.clearField();
        }
    }

    /**
     * Each field is reset to its default before loading, so a field the snapshot has no value for
     * shows its default rather than the earlier order's value.
     */
    public void setValues(OrderSnapshot orderSnapshot) {
        for (AbstractElement acw : wrappedComponents) {
            acw.clearField();
            acw.setValue(orderSnapshot);
        }
    }

    /**
     * Stops at the first field that fails, so later fields are not checked.
     */
    public boolean verifyFields() {
        for (AbstractElement acw : wrappedComponents) {
            if (!acw.verify()) {
                return false;
            }
        }
        return true;
    }

    public void setOrder(Order o) {
        containingView.setOrder(o);
    }

    public void setStatusText(String text) {
        statusTextArea.setText(text);
    }
}
