/*
 * Builds a Swing settings panel that lists the hotkey manager's definitions in a sortable
 * single-selection table, with an editor row below for the selected definition's key binding and,
 * for order-function definitions, its action, size, price offset and confirmation. Selecting a row
 * runs configureEntry, which copies the definition into the controls. Edits in any control go
 * through shared handlers to updateEntry, which writes the controls back into the definition and
 * the manager's keystroke unless the keystroke is already used elsewhere. The public configuring
 * flag blocks both directions while either is running, so events fired by programmatic control
 * changes do not re-enter. The table model listens to the hotkey manager, so the add and remove
 * buttons only call the manager and then select rows.
 */
package de.lorvivia.xtpclient.settings;

import com.ibm.icu.text.MessageFormat;

import de.lorvivia.clienttoolkit.FocusLabelGroup;
import de.lorvivia.clienttoolkit.GeneralComboBox;
import de.lorvivia.clienttoolkit.NumericDocumentFilter;
import de.lorvivia.clienttoolkit.NumericTextField;
import de.lorvivia.clienttoolkit.XTPComboBox;
import de.lorvivia.clienttoolkit.layout.GBCHelper;
import de.lorvivia.clienttoolkit.layout.Lameout;
import de.lorvivia.clienttoolkit.table.GeneralTable;
import de.lorvivia.clienttoolkit.table.GeneralTableScrollPane;
import de.lorvivia.clienttoolkit.table.rowsorter.GeneralSortOrder;
import de.lorvivia.toolkit.NaturalOrderComparator;
import de.lorvivia.xtpclient.Messages;
import de.lorvivia.xtpclient.XTPEnvironment;
import de.lorvivia.xtpclient.XTPMain;
import de.lorvivia.xtpclient.hotkey.ConflictHotkeyDefinition;
import de.lorvivia.xtpclient.hotkey.HotkeyDefinition;
import de.lorvivia.xtpclient.hotkey.HotkeyManager;
import de.lorvivia.xtpclient.hotkey.OrderFunctionHotkeyDefinition;
import de.lorvivia.xtpclient.table.ColumnDef;
import de.lorvivia.xtpclient.table.XTPTableModel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.text.PlainDocument;

public class HotkeySettingsEditor extends JPanel implements SettingsEditor {

    public static final SettingsEditorDescriptor<HotkeySettingsEditor> DESCRIPTOR =
            new SettingsEditorDescriptor<>("hotkeys", HotkeySettingsEditor.class, true);
    
    /**
     * The numeric id, not the entry object, is what updateEntry writes into the order function and
     * what configureEntry looks up again through setCBID; action ids 0 to 5 match their index in
     * actionEntries.
     */
    public static final EnumEntry actionBuy = new EnumEntry(0, "HotkeySettingsEditor.buyActionName");
    public static final EnumEntry actionSell = new EnumEntry(1, "HotkeySettingsEditor.sellActionName");
    public static final EnumEntry actionChange = new EnumEntry(2, "HotkeySettingsEditor.changeActionName");
    public static final EnumEntry actionCancel = new EnumEntry(3, "HotkeySettingsEditor.cancelActionName");
    public static final EnumEntry actionActivate = new EnumEntry(4, "HotkeySettingsEditor.activateActionName");
    public static final EnumEntry actionDeactivate = new EnumEntry(5, "HotkeySettingsEditor.deactivateActionName");
    
    /**
     * Size ids: groups A to D are 0 to 3, "unchanged" is 4 and "other" is 5; only sizeOther
     * enables the free size field in setupSizePrice.
     */
    public static final EnumEntry sizeGroupA = new EnumEntry(0, "HotkeySettingsEditor.groupASizeGroupName");
    public static final EnumEntry sizeGroupB = new EnumEntry(1, "HotkeySettingsEditor.groupBSizeGroupName");
    public static final EnumEntry sizeGroupC = new EnumEntry(2, "HotkeySettingsEditor.groupCSizeGroupName");
    public static final EnumEntry sizeGroupD = new EnumEntry(3, "HotkeySettingsEditor.groupDSizeGroupName");
    public static final EnumEntry sizeUnchanged = new EnumEntry(4, "HotkeySettingsEditor.unchangedSizeType");
    public static final EnumEntry sizeOther = new EnumEntry(5, "HotkeySettingsEditor.otherSizeType");
    
    /**
     * Price ids 0 to 5; priceMarket is the one choice that disables the offset field in
     * setupSizePrice, and priceLimit is offered only for the change action.
     */
    public static final EnumEntry priceLast = new EnumEntry(0, "HotkeySettingsEditor.lastPriceType");
    public static final EnumEntry priceBid = new EnumEntry(1, "HotkeySettingsEditor.bidPriceType");
    public static final EnumEntry priceAsk = new EnumEntry(2, "HotkeySettingsEditor.askPriceType");
    public static final EnumEntry priceLimit = new EnumEntry(3, "HotkeySettingsEditor.limitPriceType");
    public static final EnumEntry priceOther = new EnumEntry(4, "HotkeySettingsEditor.otherPriceType");
    public static final EnumEntry priceMarket = new EnumEntry(5, "HotkeySettingsEditor.marketPriceType");
    
    /**
     * Size choices for placing orders leave out sizeUnchanged, so sizeOther sits at index 4 while
     * its id is 5; index and id differ, which is why setCBID searches by id instead of selecting
     * by index.
     */
    public static final EnumEntry[] placeSizeEntries = new EnumEntry[] {
            sizeGroupA, sizeGroupB, sizeGroupC, sizeGroupD, sizeOther
    };
    public static final EnumEntry[] changeSizeEntries = new EnumEntry[] {
            sizeGroupA, sizeGroupB, sizeGroupC, sizeGroupD, sizeUnchanged, sizeOther
    };
    /**
     * Price choices for placing orders leave out priceLimit, so priceOther (id 4) is at index 3
     * and priceMarket (id 5) at index 4.
     */
    public static final EnumEntry[] placePriceEntries = new EnumEntry[] {
            priceLast, priceBid, priceAsk, priceOther, priceMarket
    };
    public static final EnumEntry[] changePriceEntries = new EnumEntry[] {
            priceLast, priceBid, priceAsk, priceLimit, priceOther, priceMarket
    };
    public static final EnumEntry[] actionEntries = new EnumEntry[] {
            actionBuy, actionSell, actionChange, actionCancel, actionActivate, actionDeactivate
    };
    
    /**
     * Supplies the hotkey manager used for every read and write of definitions and keystrokes,
     * plus the keep-selection preference.
     */
    private final XTPEnvironment environment;
    
    private GeneralTable table;
    
    private HotkeyTableModel model;
    
    /**
     * Holds the action, size, price and confirmation controls; it is shown only while an
     * order-function definition is being edited, whereas the binding picker lives in bindingPanel
     * outside it.
     */
    private Box entryBox;
    
    private JButton removeBut;
    
    private JLabel warningLabel;
    
    private KeyStrokePicker bindingTF;
    
    private GeneralComboBox<EnumEntry> actionCB;
    
    private GeneralComboBox<EnumEntry> sizeCB;
    
    private NumericTextField sizeTF;
    
    private GeneralComboBox<EnumEntry> priceCB;
    
    private PriceOffsetTextField priceTF;
    
    private GeneralComboBox<EnumEntry> confirmCB;
    
    /**
     * Definition last picked in the table; all three shared handlers pass it to updateEntry. An
     * empty table selection only disables the controls and leaves this field unchanged.
     */
    private HotkeyDefinition selection;
    
    /**
     * Text field that shows a captured keystroke instead of typed text; every recorded change
     * fires an action event, which actionHandler turns into updateEntry.
     */
    public static class KeyStrokePicker
            extends JTextField {
        
        private KeyStroke keyStroke;
        
        /**
         * While this field has focus the hotkey manager's dispatching is switched off, and it is
         * switched back on when focus leaves.
         */
        public KeyStrokePicker(final XTPEnvironment environment) {
            addFocusListener(new java.awt.event.FocusListener() {
                
                @Override
                public void focusLost(FocusEvent e) {
                    environment.getHotkeyManager().setDisableDispatching(false);
                }
                
                @Override
                public void focusGained(FocusEvent e) {
                    environment.getHotkeyManager().setDisableDispatching(true);
                }
            });
        }
        
        /**
         * No branch calls the superclass, so pressed, released and typed events never reach the
         * document; the text changes only through setKeyStroke.
         */
        protected void processKeyEvent(KeyEvent e) {
            switch (e.getID()) {
                // Modifier keys alone, navigation keys, Tab, Enter, Escape and Space are ignored,
                // so pressing Shift on its way to Shift+Alt+X does not record Shift by itself.
                case KeyEvent.KEY_PRESSED:
                    switch (e.getKeyCode()) {
                        case KeyEvent.VK_TAB:
                        case KeyEvent.VK_ENTER:
                        case KeyEvent.VK_SHIFT:
                        case KeyEvent.VK_CONTROL:
                        case KeyEvent.VK_ALT:
                        case KeyEvent.VK_CAPS_LOCK:
                        case KeyEvent.VK_ESCAPE:
                        case KeyEvent.VK_SPACE:
                        case KeyEvent.VK_PAGE_UP:
                        case KeyEvent.VK_PAGE_DOWN:
                        case KeyEvent.VK_END:
                        case KeyEvent.VK_LEFT:
                        case KeyEvent.VK_UP:
                        case KeyEvent.VK_RIGHT:
                        case KeyEvent.VK_DOWN:
                        case KeyEvent.VK_NUM_LOCK:
                        case KeyEvent.VK_INSERT:
                        case KeyEvent.VK_META:
                        case KeyEvent.VK_WINDOWS:
                        case KeyEvent.VK_CONTEXT_MENU:
                        case KeyEvent.VK_BEGIN:
                        case KeyEvent.VK_ALT_GRAPH:
                            // ignore
                            return;
                        // Backspace and Delete clear the binding; the action event from
                        // setKeyStroke lets updateEntry store the null keystroke in the manager.
                        case KeyEvent.VK_BACK_SPACE:
                        case KeyEvent.VK_DELETE:
                            // reset to no binding
                            setKeyStroke(null);
                            return;
                        default:
                            break;
                    }
                    
                    // Action keys are recorded with any modifiers; other keys need Ctrl, or both
                    // Shift and Alt. For example Ctrl+A and Shift+Alt+A are recorded, while A,
                    // Shift+A and Alt+A are not.
                    if (e.isActionKey()) {
                        updateKeyStroke(e);
                    } else if (((e.getModifiers() & KeyEvent.CTRL_MASK) != 0) ||
                            ((e.getModifiers() & (KeyEvent.SHIFT_MASK | KeyEvent.ALT_MASK)) ==
                                    (KeyEvent.SHIFT_MASK | KeyEvent.ALT_MASK))) {
                        updateKeyStroke(e);
                    }
                    break;
                case KeyEvent.KEY_RELEASED:
                    break;
                case KeyEvent.KEY_TYPED:
                    break;
            }
        }
        
        /**
         * Builds a keystroke that triggers on key release from the pressed key's code and
         * modifiers, then consumes the event so nothing else handles it.
         */
        private void updateKeyStroke(KeyEvent e) {
            setKeyStroke(KeyStroke.getKeyStroke(
                    e.getKeyCode(),
                    e.getModifiers(), true));
            e.consume();
        }
        
        /**
         * A null keystroke is displayed as an empty string. The action event fires even when
         * configureEntry calls this, but updateEntry then returns at once because configuring is
         * set.
         */
        public void setKeyStroke(KeyStroke keyStroke) {
            this.keyStroke = keyStroke;
            String text = HotkeyManager.keyStrokeToString(keyStroke);
            setText((text == null) ? "" : text);
            fireActionPerformed();
        }
        
        public KeyStroke getKeyStroke() {
            return keyStroke;
        }
        
    }
    
    /**
     * Keeps its own list of definitions, filled from the hotkey manager and kept in step through
     * the manager's add, remove and change callbacks; it registers itself as listener in the
     * constructor.
     */
    private static class HotkeyTableModel
            extends XTPTableModel
            implements HotkeyManager.DefinitionListChangeListener {
        
        /**
         * Column indices must follow the order of COLUMN_DEFS.
         */
        private static final int IX_BINDING = 0;
        private static final int IX_TARGET = IX_BINDING + 1;
        private static final int IX_ACTION = IX_TARGET + 1;
        private static final int IX_DESCRIPTION = IX_ACTION + 1;
        
        /**
         * Only the description column is given a NaturalOrderComparator; the other columns use
         * whatever ColumnDef does when no comparator is passed.
         */
        public static final ColumnDef<?>[] COLUMN_DEFS = new ColumnDef[] {
                new ColumnDef<String>("binding",
                        "HotkeySettingsEditor.bindingColumnName",
                        "HotkeySettingsEditor.bindingColumnDescription", String.class),
                new ColumnDef<String>("target",
                        "HotkeySettingsEditor.targetColumnName",
                        "HotkeySettingsEditor.targetColumnDescription", String.class),
                new ColumnDef<String>("action",
                        "HotkeySettingsEditor.actionColumnName",
                        "HotkeySettingsEditor.actionColumnDescription", String.class),
                new ColumnDef<String>("description",
                        "HotkeySettingsEditor.descriptionColumnName",
                        "HotkeySettingsEditor.descriptionColumnDescription",
                        String.class, new NaturalOrderComparator())
        };
        
        private final XTPEnvironment environment;
        
        /**
         * The list index is the model row; view rows differ once the sorter reorders them and must
         * be converted with the table.
         */
        private List<HotkeyDefinition> data;
        
        public HotkeyTableModel(XTPEnvironment environment) {
            super(COLUMN_DEFS);
            this.environment = environment;
            data = new ArrayList<HotkeyDefinition>();
            loadHotkeys();
            environment.getHotkeyManager().addDefinitionListChangeListener(this);
        }
        
        /**
         * Replaces the whole list with the manager's current definitions and signals a full
         * refresh; the constructor is its only caller.
         */
        private void loadHotkeys() {
            data.clear();
            data.addAll(environment.getHotkeyManager().getHotkeyDefinitions());
            fireTableDataChanged();
        }
        
        public HotkeyDefinition getObjectForRow(int row) {
            return data.get(row);
        }
        
        public int getRowCount() {
            return data.size();
        }
        
        /**
         * Returns -1 when the definition is not in the list, since it relies on List.indexOf.
         */
        public int getRowForObject(HotkeyDefinition object) {
            return data.indexOf(object);
        }
        
        /**
         * The binding column asks the manager on each call, because the keystroke is held by the
         * manager, not by the definition.
         */
        public Object getValueAt(int rowIndex, int columnIndex) {
            HotkeyDefinition def = data.get(rowIndex);
            switch (columnIndex) {
                case IX_BINDING:
                    return HotkeyManager.keyStrokeToString(
                            environment.getHotkeyManager().getKeyStroke(def));
                case IX_TARGET:
                    return def.getTarget();
                case IX_ACTION:
                    return def.getAction();
                case IX_DESCRIPTION:
                    return def.getDescription();
                default:
                    return null;
            }
        }
        
        /**
         * Repaints only the row of the changed definition, found by its position in the local
         * list.
         */
        @Override
        public void hotkeyDefinitionChanged(HotkeyDefinition changedHotkey) {
            int row = data.indexOf(changedHotkey);
            fireTableRowsUpdated(row, row);
        }
        
        /**
         * New definitions are appended at the end, so the add button can look up the new row
         * straight after handing the definition to the manager.
         */
        @Override
        public void hotkeyDefinitionAdded(HotkeyDefinition addedDefinition) {
            data.add(addedDefinition);
            fireTableRowsInserted(data.size() - 1, data.size() - 1);
        }
        
        /**
         * The index is looked up before removal so that the delete event reports the row the
         * definition used to occupy.
         */
        @Override
        public void hotkeyDefinitionRemoved(HotkeyDefinition removedDefinition) {
            int row = data.indexOf(removedDefinition);
            data.remove(row);
            fireTableRowsDeleted(row, row);
        }
        
    }
    
    /**
     * Precondition: the combo has a selected item, since its id is read directly.
     */
    public static int getCBID(GeneralComboBox<EnumEntry> cb) {
        return cb.getSelectedItem().id;
    }
    
    /**
     * Selects the first item whose id matches; when none matches the selection stays as it was.
     * For example, id 5 in a size combo holding placeSizeEntries selects index 4 (sizeOther).
     */
    public static void setCBID(GeneralComboBox<EnumEntry> cb, int id) {
        for (int i = 0; i < cb.getItemCount(); i++) {
            EnumEntry entry = cb.getItemAt(i);
            if (entry.id == id) {
                cb.setSelectedIndex(i);
                break;
            }
        }
    }
    
    /**
     * An inner class so it can reach the editor's selection and updateEntry; it keeps a
     * PriceOffset that is parsed from and formatted back into the text.
     */
    private class PriceOffsetTextField
            extends JTextField {
        
        private OrderFunction.PriceOffset priceOffset;
        
        private NumericDocumentFilter ndf;
        
        public PriceOffsetTextField() {
            PlainDocument doc = new PlainDocument();
            ndf = new NumericDocumentFilter(null, true, true, false);
            ndf.setGroupingAllowed(true);
            ndf.setPercentAllowed(true);
            doc.setDocumentFilter(ndf);
            setDocument(doc);
            // Grouping is turned off while the field has focus and on when it loses focus; each
            // switch reparses the text and redraws it in the new style.
            addFocusListener(new java.awt.event.FocusListener() {
                @Override
                public void focusGained(FocusEvent e) {
                    ndf.setGroupingAllowed(false);
                    updateEntry();
                }
                
                @Override
                public void focusLost(FocusEvent e) {
                    ndf.setGroupingAllowed(true);
                    updateEntry();
                }
            });
            // Enter reparses and reformats the text, then restores the caret, one place further
            // left when the text had started with "+"; "+12" with the caret at 3 ends with the
            // caret at 2.
            addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    boolean wasSigned = getText().startsWith("+");
                    int oldPos = getCaretPosition();
                    updateEntry();
                    setCaretPosition(oldPos - (wasSigned ? 1 : 0));
                }
            });
        }
        
        /**
         * Formats with grouping exactly when the filter currently allows grouping, so the
         * unfocused field shows grouped digits.
         */
        private void updateTextfield() {
            if (priceOffset == null) {
                setText("");
            } else {
                setText(priceOffset.getText(false, ndf.isGroupingAllowed()));
            }
        }
        
        /**
         * The text is parsed before the editor's updateEntry runs so that getOffset already
         * returns the new value when it is written into the selection; the offset object is
         * created on first use.
         */
        private void updateEntry() {
            if (priceOffset == null) {
                priceOffset = new OrderFunction.PriceOffset();
            }
            priceOffset.parseText(getText());
            HotkeySettingsEditor.this.updateEntry(selection);
            updateTextfield();
        }
        
        /**
         * Keeps the given reference and redisplays it; later parseText calls write into whichever
         * object was passed here.
         */
        public void setOffset(OrderFunction.PriceOffset priceOffset) {
            this.priceOffset = priceOffset;
            updateTextfield();
        }
        
        public OrderFunction.PriceOffset getOffset() {
            return priceOffset;
        }
        
    }
    
    /**
     * Re-entrancy guard: while configureEntry or updateEntry runs, the action events raised by
     * setCBID, setCBEntries and setKeyStroke reach updateEntry, which then returns immediately
     * instead of writing half-loaded controls into the definition.
     */
    public boolean configuring = false;
    
    /**
     * Holds the binding picker; it is hidden for conflict definitions and until a row has been
     * selected.
     */
    private JPanel bindingPanel;
    
    /**
     * The three handlers do the same thing: focus loss on the binding picker, action events from
     * the picker and combos, and size value changes all write the controls into the current
     * selection.
     */
    private FocusListener focusHandler = new FocusAdapter() {
        @Override
        public void focusLost(FocusEvent e) {
            updateEntry(selection);
        }
    };
    
    private ActionListener actionHandler = new ActionListener() {
        @Override
        public void actionPerformed(ActionEvent e) {
            updateEntry(selection);
        }
    };
    
    private PropertyChangeListener propertyChangeHandler = new PropertyChangeListener() {
        @Override
        public void propertyChange(PropertyChangeEvent evt) {
            updateEntry(selection);
        }
    };
    
    /**
     * All components, including the table model, are created in initComponents.
     */
    public HotkeySettingsEditor(XTPEnvironment environment) {
        this.environment = environment;
        initComponents();
    }
    
    /**
     * Maps the editor's controls to their field names and falls back to toString for anything
     * else.
     */
    public String nameComponent(Object c) {
        if (c == bindingTF) {
            return "bindingTF";
        } else if (c == actionCB) {
            return "actionCB";
        } else if (c == sizeCB) {
            return "sizeCB";
        } else if (c == sizeTF) {
            return "sizeTF";
        } else if (c == priceCB) {
            return "priceCB";
        } else if (c == priceTF) {
            return "priceTF";
        } else if (c == confirmCB) {
            return "confirmCB";
        }
        return c.toString();
    }
    
    /**
     * Replaces the items and keeps the entry with the same id as before selected, or the first
     * entry when that id is missing. Switching a size combo from change to place entries with
     * "unchanged" (id 4) selected ends on group A, because the place list has no id 4. Its callers
     * here run it while configuring is set, so the events from removing and adding items are
     * ignored.
     */
    public void setCBEntries(XTPComboBox cb, EnumEntry[] entries) {
        EnumEntry selectedEntry = (EnumEntry) cb.getSelectedItem();
        int selectedID = 0;
        if (selectedEntry != null) {
            selectedID = selectedEntry.id;
        }
        int selectedIndex = 0;
        cb.removeAllItems();
        for (int i = 0; i < entries.length; i++) {
            cb.addItem(entries[i]);
            if (entries[i].id == selectedID) {
                selectedIndex = i;
            }
        }
        cb.setSelectedIndex(selectedIndex);
    }
    
    /**
     * Switches all editor controls and the remove button together; setupAction and setupSizePrice
     * then narrow this according to the chosen action.
     */
    public void enableEntry(boolean enable) {
        removeBut.setEnabled(enable);
        bindingTF.setEnabled(enable);
        actionCB.setEnabled(enable);
        sizeCB.setEnabled(enable);
        sizeTF.setEnabled(enable);
        priceCB.setEnabled(enable);
        priceTF.setEnabled(enable);
        confirmCB.setEnabled(enable);
    }
    
    /**
     * Change: size and price get the change lists, size is forced to "unchanged" and disabled,
     * price stays enabled. Cancel, activate and deactivate: size and price are disabled and their
     * lists left as they are. Buy and sell: place lists, both enabled. The confirmation combo is
     * touched only when XTPMain.explicitOrderCreationCosts_enabled is set; for buy and sell it is
     * then reset to its first entry and disabled.
     */
    public void setupAction() {
        if (actionCB.getSelectedItem() == actionChange) {
            setCBEntries(sizeCB, changeSizeEntries);
            setCBEntries(priceCB, changePriceEntries);
            sizeCB.setSelectedItem(sizeUnchanged);
            sizeCB.setEnabled(false);
            priceCB.setEnabled(true);
            if (XTPMain.explicitOrderCreationCosts_enabled) {
                confirmCB.setEnabled(true);
            }
        } else if ((actionCB.getSelectedItem() == actionCancel) ||
                (actionCB.getSelectedItem() == actionActivate) ||
                (actionCB.getSelectedItem() == actionDeactivate)) {
            sizeCB.setEnabled(false);
            priceCB.setEnabled(false);
            if (XTPMain.explicitOrderCreationCosts_enabled) {
                confirmCB.setEnabled(true);
            }
        } else {
            if (XTPMain.explicitOrderCreationCosts_enabled) {
                confirmCB.setSelectedIndex(0);
                confirmCB.setEnabled(false);
            }
            setCBEntries(sizeCB, placeSizeEntries);
            setCBEntries(priceCB, placePriceEntries);
            sizeCB.setEnabled(true);
            priceCB.setEnabled(true);
        }
    }
    
    /**
     * Must run after setupAction because it reads the combos' enabled state. For example, with
     * Cancel both text fields end disabled whatever is chosen; with Buy and price "market" the
     * offset field is disabled.
     */
    public void setupSizePrice() {
        if (sizeCB.isEnabled()) {
            sizeTF.setEnabled(getCBID(sizeCB) == sizeOther.id);
        } else {
            sizeTF.setEnabled(false);
        }
        if (priceCB.isEnabled()) {
            priceTF.setEnabled(getCBID(priceCB) != priceMarket.id);
        } else {
            priceTF.setEnabled(false);
        }
    }
    
    /**
     * The manager returns a description of a definition already using the picker's keystroke, or
     * null. A keystroke equal to the selection's own current binding is not flagged. A conflict
     * sets the warning text and a red border and returns true; otherwise the warning is cleared
     * and the border turns gray.
     */
    private boolean checkKeyStrokeAlreadyInUse() {
        KeyStroke keyStrokeForSelection = environment.getHotkeyManager()
                .getKeyStroke(selection);
        boolean isKeyStrokeFromSelection = ((selection != null) &&
                (keyStrokeForSelection != null) &&
                keyStrokeForSelection.equals(bindingTF.getKeyStroke()));
        String descriptionText = environment.getHotkeyManager()
                .isKeyStrokeAlreadyInUse(bindingTF.getKeyStroke());
        if ((descriptionText != null) &&
                !isKeyStrokeFromSelection) {
            warningLabel.setText(MessageFormat.format(
                    Messages.getString(
                    "HotkeySettingsEditor.bindingAlreadyInUseFormat"),
                    descriptionText));
            bindingTF.setBorder(new LineBorder(Color.RED));
            return true;
        } else {
            warningLabel.setText("");
            bindingTF.setBorder(new LineBorder(Color.GRAY));
            return false;
        }
    }
    
    /**
     * When the picker's keystroke belongs to another definition, nothing is written: neither the
     * function fields nor the keystroke, so the conflicting binding stays only in the picker.
     */
    public void updateEntry(HotkeyDefinition def) {
        if (configuring) {
            return;
        }
        configuring = true;
        
        if (!checkKeyStrokeAlreadyInUse()) {
        
            setupAction();
            setupSizePrice();
            // configuring has to be reset on this early return as well, or every later updateEntry
            // and configureEntry call would return without doing anything.
            if (def == null) {
                configuring = false;
                return;
            }
            if (def instanceof OrderFunctionHotkeyDefinition) {
                OrderFunctionHotkeyDefinition ofDefinition =
                        (OrderFunctionHotkeyDefinition) def;
                ofDefinition.getFunction().setAction(getCBID(actionCB));
                ofDefinition.getFunction().setSizeType(getCBID(sizeCB));
                // A size the field cannot parse leaves the previous size extra in place while the
                // other fields are still written.
                try {
                    ofDefinition.getFunction().setSizeExtra(sizeTF.getIntValue());
                } catch (NumberFormatException ex) {
                }
                ofDefinition.getFunction().setPriceType(getCBID(priceCB));
                ofDefinition.getFunction().setPriceOffset(priceTF.getOffset());
                ofDefinition.getFunction().setConfirmReq(getCBID(confirmCB));
            }
            // The keystroke is stored for every definition type, not only order functions.
            environment.getHotkeyManager().setKeyStroke(def, bindingTF.getKeyStroke());
        
        }
        configuring = false;
    }
    
    /**
     * Loads a definition into the controls. Everything is hidden and disabled first; a conflict
     * definition shows nothing more, other definitions show their binding, and only order-function
     * definitions show the entry box and enable the remove button.
     */
    public void configureEntry(HotkeyDefinition hotkeyDefinition) {
        if (configuring) {
            return;
        }
        configuring = true;
        entryBox.setVisible(false);
        removeBut.setEnabled(false);
        if (hotkeyDefinition instanceof ConflictHotkeyDefinition) {
            bindingPanel.setVisible(false);
        } else {
            bindingPanel.setVisible(true);
            KeyStroke currentKeyStroke = environment.getHotkeyManager()
                    .getKeyStroke(hotkeyDefinition);
            bindingTF.setKeyStroke(currentKeyStroke);
            bindingTF.setText(HotkeyManager.keyStrokeToString(currentKeyStroke));
            if (hotkeyDefinition instanceof OrderFunctionHotkeyDefinition) {
                entryBox.setVisible(true);
                removeBut.setEnabled(true);
                OrderFunctionHotkeyDefinition ofDefinition =
                        (OrderFunctionHotkeyDefinition) hotkeyDefinition;
                // The action has to be set and setupAction run before size and price, because
                // setupAction swaps the item lists and setCBID only finds ids present in the
                // current list; for instance "unchanged" (id 4) exists only in the change size
                // list.
                setCBID(actionCB, ofDefinition.getFunction().getAction());
                setupAction();
                setCBID(sizeCB, ofDefinition.getFunction().getSizeType());
                sizeTF.setIntValue(ofDefinition.getFunction().getSizeExtra());
                setCBID(priceCB, ofDefinition.getFunction().getPriceType());
                OrderFunction.PriceOffset priceOffset = 
                        ofDefinition.getFunction().getPriceOffset();
                priceTF.setOffset(priceOffset);
                setCBID(confirmCB, ofDefinition.getFunction().getConfirmReq());
                setupSizePrice();
            }
            // Shows the in-use warning straight away if the loaded keystroke clashes with another
            // definition.
            checkKeyStrokeAlreadyInUse();
        }
        configuring = false;
    }
    
    /**
     * Precondition: a row is selected. The view row is converted to a model row because the sorter
     * reorders the view.
     */
    private HotkeyDefinition getSelectedHotkeyDefinition() {
        return model.getObjectForRow(table.convertRowIndexToModel(
                table.getSelectedRow()));
    }
    
    public void initComponents() {
        final JCheckBox keepSelectionCheck = new JCheckBox(Messages.getString(
                "HotkeySettingsEditor.keepSelectionCheckBoxText"));
        // The checkbox only reads and stores the environment's keep-selection preference; this
        // class does not act on it further.
        keepSelectionCheck.setSelected(environment.isHotkeySelectionKept());
        keepSelectionCheck.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                environment.setHotkeySelectionKept(keepSelectionCheck.isSelected());
            }
        });
        
        model = new HotkeyTableModel(environment);
        table = new GeneralTable(model);
        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        
        table.setRowSorter(ColumnDef.createRowSorter(model, HotkeyTableModel.COLUMN_DEFS));
        table.setSortColumn(HotkeyTableModel.IX_DESCRIPTION,
                GeneralSortOrder.ASCENDING);
        table.setSortColumn(HotkeyTableModel.IX_ACTION,
                GeneralSortOrder.ASCENDING);
        table.setSortColumn(HotkeyTableModel.IX_TARGET,
                GeneralSortOrder.ASCENDING);
        
        table.getColumnModel().getColumn(HotkeyTableModel.IX_BINDING)
                .setPreferredWidth(90);
        table.getColumnModel().getColumn(HotkeyTableModel.IX_TARGET)
                .setPreferredWidth(90);
        table.getColumnModel().getColumn(HotkeyTableModel.IX_ACTION)
                .setPreferredWidth(90);
        table.getColumnModel().getColumn(HotkeyTableModel.IX_DESCRIPTION)
                .setPreferredWidth(230);
        
        table.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent evt) {
                // Adjusting events are skipped. On a new selection the field is set before
                // configureEntry, so handlers fired afterwards target the new definition.
                if (!evt.getValueIsAdjusting()) {
                    if (table.getSelectedRowCount() == 0) {
                        enableEntry(false);
                    } else {
                        enableEntry(true);
                        selection = getSelectedHotkeyDefinition();
                        configureEntry(selection);
                    }
                }
            }
        });
        
        table.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                // Any even click count, such as a double click, moves focus to the binding picker
                // so the next key press is captured for that row.
                if (e.getClickCount() % 2 == 0) {
                    bindingTF.requestFocusInWindow();
                }
            }
        });
        
        Box buttonBox = new Box(BoxLayout.X_AXIS);
        buttonBox.add(Box.createHorizontalStrut(2));
        JButton addBut = new JButton(Messages.getString(
                "HotkeySettingsEditor.addButtonText"));
        addBut.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent action) {
                // A new order-function definition is handed to the manager. The lookup expects the
                // model to already contain it through its manager listener; its model row is
                // converted to a view row, and selecting that row loads it through the selection
                // listener.
                HotkeyDefinition def = new OrderFunctionHotkeyDefinition(environment);
                environment.getHotkeyManager().addHotkeyDefinition(def);
                int row = table.convertRowIndexToView(model.getRowForObject(def));
                table.setRowSelectionInterval(row, row);
                table.scrollRowToVisible(row);
            }
        });
        buttonBox.add(addBut);
        buttonBox.add(Box.createHorizontalStrut(2));
        buttonBox.add(removeBut = new JButton(Messages.getString(
                "HotkeySettingsEditor.removeButtonText")));
        removeBut.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent action) {
                // The view row is read before removal; afterwards the same view position is
                // selected again, clamped to the last row. With 5 rows and row 4 removed, 4 rows
                // remain and row 3 is selected. An emptied table gets no selection.
                int selectedRowViewIx = table.getSelectedRow();
                environment.getHotkeyManager().removeHotkeyDefinition(
                        getSelectedHotkeyDefinition());
                if (model.getRowCount() > 0) {
                    // keep the selection at the same position, at most the last row
                    if (selectedRowViewIx >= model.getRowCount()) {
                        selectedRowViewIx = model.getRowCount() - 1;
                    }
                    table.setRowSelectionInterval(selectedRowViewIx, selectedRowViewIx);
                }
            }
        });
        buttonBox.add(Box.createHorizontalStrut(2));
        buttonBox.add(warningLabel = new JLabel(""));
        warningLabel.setHorizontalAlignment(SwingConstants.CENTER);
        buttonBox.add(Box.createHorizontalGlue());

        /* ==================================================================
         * KeyStroke configuration panel
         * ================================================================= */
        
        entryBox = new Box(BoxLayout.X_AXIS);
        entryBox.setBorder(new EmptyBorder(0, 0, 2, 0));
        {
            entryBox.add(Box.createHorizontalStrut(2));
            
            // The binding picker goes into bindingPanel, which is laid out separately from
            // entryBox, so it can stay visible for non-order definitions while entryBox is hidden.
            bindingPanel = new JPanel(new BorderLayout(2, 0));
            bindingPanel.add(bindingTF = new KeyStrokePicker(environment), BorderLayout.CENTER);
            bindingTF.addFocusListener(focusHandler);
            bindingTF.addActionListener(actionHandler);
            entryBox.add(Box.createHorizontalStrut(2));
            
            entryBox.add(Box.createHorizontalStrut(2));
            entryBox.add(new JSeparator(SwingConstants.VERTICAL));
            entryBox.add(Box.createHorizontalStrut(2));
        
            /* ===============================================================
             * Action
             * ============================================================ */
        
            JPanel actionPanel = new JPanel(new BorderLayout(2, 0));
            actionPanel.add(actionCB = new GeneralComboBox(actionEntries),
                    BorderLayout.CENTER);
            actionCB.addActionListener(actionHandler);
            entryBox.add(new FocusLabelGroup(Messages.getString(
                    "HotkeySettingsEditor.actionLabelText"), actionPanel, actionCB));
        
            entryBox.add(Box.createHorizontalStrut(2));
            entryBox.add(new JSeparator(SwingConstants.VERTICAL));
            entryBox.add(Box.createHorizontalStrut(2));
        
            /* ===============================================================
             * Size
             * ============================================================ */
        
            JPanel sizePanel = new JPanel(new BorderLayout(2, 0));
            sizePanel.add(sizeCB = new GeneralComboBox(placeSizeEntries),
                BorderLayout.WEST);
            sizeCB.addActionListener(actionHandler);
            // Only unsigned whole numbers are accepted; changes to its "immediateValue" property
            // are sent to updateEntry.
            sizeTF = NumericTextField.createForUnsignedInt();
            sizeTF.setGroupingShownWhenUnfocused(true);
            sizePanel.add(sizeTF, BorderLayout.CENTER);
            sizeTF.addPropertyChangeListener("immediateValue", propertyChangeHandler);
            FocusLabelGroup sizeFLG = new FocusLabelGroup(Messages.getString(
                    "HotkeySettingsEditor.sizeLabelText"), sizePanel, sizeTF);
            sizeFLG.addTarget(sizeCB);
            entryBox.add(sizeFLG);
                    
            entryBox.add(Box.createHorizontalStrut(2));
            entryBox.add(new JSeparator(SwingConstants.VERTICAL));
            entryBox.add(Box.createHorizontalStrut(2));
        
            /* ===============================================================
             * Price
             * ============================================================ */
            
            JPanel pricePanel = new JPanel(new BorderLayout(2, 0));
            JPanel priceOffsetPanel = new JPanel(new BorderLayout(2, 0));
            // The price combo and the offset label sit to the left, and the offset field fills the
            // remaining width.
            priceOffsetPanel.add(priceCB = new GeneralComboBox<EnumEntry>(placePriceEntries), 
                    BorderLayout.CENTER);
            priceCB.addActionListener(actionHandler);
            priceOffsetPanel.add(new JLabel(Messages.getString("HotkeySettingsEditor.offsetLabelText")),
                    BorderLayout.EAST);
            pricePanel.add(priceOffsetPanel, BorderLayout.WEST);
            pricePanel.add(priceTF = new PriceOffsetTextField(), BorderLayout.CENTER);
            FocusLabelGroup priceFLG = new FocusLabelGroup(Messages.getString(
                    "HotkeySettingsEditor.priceLabelText"), pricePanel, priceTF);
            priceFLG.addTarget(priceCB);
            entryBox.add(priceFLG);
        
            entryBox.add(Box.createHorizontalStrut(2));
            entryBox.add(new JSeparator(SwingConstants.VERTICAL));
            entryBox.add(Box.createHorizontalStrut(2));
        
            /* ===============================================================
             * Confirmation
             * ============================================================ */
        
            confirmCB = new GeneralComboBox<EnumEntry>(
                    OrderFunction.CONFIRM_ENTRIES);
            confirmCB.addActionListener(actionHandler);
            entryBox.add(new FocusLabelGroup(Messages.getString(
                    "HotkeySettingsEditor.confirmationLabelText"), confirmCB));
        
            entryBox.add(Box.createHorizontalStrut(2));
            
        }
        
        /* ==================================================================
         * Category lining
         * ================================================================ */
        
        setLayout(new Lameout());
        // Rows from top: keep-selection checkbox, the table (the only row given vertical weight),
        // the button row with the warning label, and finally the binding group next to entryBox.
        final GBCHelper gbc = new GBCHelper().xy(0, 0).weightx(1).fillH().w(2);
        add(keepSelectionCheck, gbc);
        add(new GeneralTableScrollPane(table), gbc.addY(1).weighty(1).fillBoth());
        add(buttonBox, gbc.addY(1).weighty(0).fillH().insets(2, 2, 2, 2));
        add(new FocusLabelGroup(Messages.getString(
                "HotkeySettingsEditor.bindingLabelText"), bindingPanel, bindingTF),
                    gbc.addY(1).w(1));
        add(entryBox, gbc.addX(1).insets(0, 0, 0, 0));
        
        // Nothing is selected at start, so the editor stays hidden and removal disabled until the
        // selection listener runs configureEntry.
        entryBox.setVisible(false);
        bindingPanel.setVisible(false);
        removeBut.setEnabled(false);
    }
    
}
