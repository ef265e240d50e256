/*
 * Builds a Swing panel for picking an order size: a numeric size field, divide and multiply
 * buttons, and a 4×3 grid of editable preset size buttons, optionally followed or preceded by
 * close, stop and OCO-stop price spinners, an order-restriction combo and a validity date spinner.
 * A global key dispatcher tracks Shift and Ctrl, so a preset click can set, add to or subtract
 * from the size field. Presets can be edited in place, bound to hotkeys, or replaced by whole size
 * sets from the shared SizePickerHistory, the instrument's size group, or other registered
 * pickers. A temporary size overrides the field until the field's text changes. The constructor
 * registers with the keyboard focus manager, the hotkey manager and the history, and cleanup
 * undoes all three, so cleanup must be called when a picker is discarded.
 */
package de.lorvivia.xtpclient;

import de.lorvivia.clienttoolkit.MousePopupAdapter;
import de.lorvivia.clienttoolkit.NumericTextField;
import de.lorvivia.clienttoolkit.Util;
import de.lorvivia.clienttoolkit.layout.GBCHelper;
import de.lorvivia.clienttoolkit.layout.Lameout;
import de.lorvivia.toolkit.UElement;
import de.lorvivia.xtpclient.hotkey.HotkeyDefinition;
import de.lorvivia.xtpclient.hotkey.HotkeyEditDialog;
import de.lorvivia.xtpclient.hotkey.HotkeyListener;
import de.lorvivia.xtpclient.hotkey.HotkeyManager;
import de.lorvivia.xtpclient.orderentry.OrderDateSpinner;
import de.lorvivia.xtpclient.orderentry.OrderDualPriceSpinner;
import de.lorvivia.xtpclient.orderentry.OrderRestrictionsCombo;
import de.lorvivia.xtpclient.orders.OrderExpiry;
import de.lorvivia.xtpclient.settings.SizeGroup;

import java.awt.AlphaComposite;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Composite;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FocusTraversalPolicy;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.KeyEventDispatcher;
import java.awt.KeyboardFocusManager;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.font.FontRenderContext;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.border.Border;
import javax.swing.border.LineBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class QuickSizePicker extends JPanel {
    private static final String HAS_CLOSE_AT_ATTR = "hasCloseAt";
    private static final String HAS_STOP_AT_ATTR = "hasStopAt";
    private static final String HAS_OCO_STOP_ATTR = "hasOCOStop";
    private static final String CLOSE_VALUE_ATTR = "closeValue";
    private static final String STOP_VALUE_ATTR = "stopValue";
    private static final String OCO_STOP_VALUE_ATTR = "ocoStopValue";
    private static final String SIZE_ATTR = "size";
    /**
     * Prefix for per-button attributes, so button i is stored as "sb" followed by its index: sb0
     * to sb11 for the twelve buttons.
     */
    private static final String BUTTONPREFIX_ATTR = "sb";
    private static final String PICKER_VALUES_EL = "pickerValues";
    private static final String RESTICTION_VALUE_ATTR = "restriction";
    /**
     * Twelve presets, filling the 4×3 button grid row by row; this length also fixes the length of
     * every size array read back from history.
     */
    private static final int[] DEFAULT_SIZES = {1, 3, 5, 10, 30, 50, 100, 300, 500, 1000, 3000, 5000};

    /**
     * Shared store of saved size sets and registry of live pickers, reached through the
     * environment; it lets one picker offer the sets shown by the others.
     */
    public static class SizePickerHistory implements XTPSettings.SettingsStorable {
        private final static int MAX_HISTORY_CAPACITY = 5;
        private static final String SIZEPICKER_HISTORY_EL = "sizePickerHistory";
        private static final String SIZEPICKER_HISTORY_ENTRY_EL = "entry";

        /**
         * Newest set sits at index 0; holds at most MAX_HISTORY_CAPACITY arrays once built through
         * addToHistory.
         */
        private List<int[]> sizesHistory = new ArrayList<>();
        /**
         * Live pickers, filled by their constructors and emptied by their cleanup calls.
         */
        private List<QuickSizePicker> quickSizePickerList = new ArrayList<>();

        /**
         * Writes nothing when the history is empty, otherwise one entry element per set with one
         * sbN attribute per size, in list order, newest first.
         */
        @Override
        public void save(UElement parentEL) {
            if(sizesHistory.size() > 0) {
                UElement sizePickerHistoryEl = parentEL.createChildElement(SIZEPICKER_HISTORY_EL);
                for(int[] sizes: sizesHistory) {
                    UElement entry = sizePickerHistoryEl.createChildElement(SIZEPICKER_HISTORY_ENTRY_EL);
                    for(int i = 0; i < sizes.length; i++) entry.setAttribute(BUTTONPREFIX_ATTR+i, sizes[i]);
                }
            }
        }

        /**
         * Returns false without reading when handed an element of another name, so the caller can
         * offer it elsewhere. Each entry is read into an array of DEFAULT_SIZES.length, a missing
         * attribute becoming 0 and a non-numeric one throwing NumberFormatException. Sets are
         * appended directly, without addToHistory's duplicate check or capacity cap.
         */
        @Override
        public boolean load(UElement sizePickerHistoryEl) {
            if (!SIZEPICKER_HISTORY_EL.equals(sizePickerHistoryEl.getNodeName())) return false;
            for (UElement entryEl: sizePickerHistoryEl.getUElementsByTagName(SIZEPICKER_HISTORY_ENTRY_EL)) {
                int[] sizes = new int[DEFAULT_SIZES.length];
                for(int i = 0; i < sizes.length; i++) sizes[i] = Integer.parseInt(entryEl.getAttribute(BUTTONPREFIX_ATTR+i, "0"));
                sizesHistory.add(sizes);
            }
            return true;
        }

        public void addToHistory(int[] sizes) {
            for(int[] ia: sizesHistory) if(Arrays.equals(ia, sizes)) return;    // if sizes already in history, do nothing
            // Inserting at the front keeps the newest set first; an existing equal set is not
            // moved forward.
            sizesHistory.add(0, sizes);
            // Capacity is enforced by dropping the oldest: with five sets stored, adding a sixth
            // removes the one at index 5.
            if(sizesHistory.size() > MAX_HISTORY_CAPACITY) sizesHistory.remove(sizesHistory.size()-1);
        }

        public List<int[]> getSizesHistory() { return sizesHistory; }

        public void registerQuickSizePicker(QuickSizePicker picker) {
            if (!quickSizePickerList.contains(picker)) quickSizePickerList.add(picker);
        }

        public void deRegisterQuickSizePicker(QuickSizePicker picker) {
            quickSizePickerList.remove(picker);
        }

        /**
         * Collects the current button sizes of every registered picker except the given one,
         * compared by content, so two pickers showing {1, 3, 5, …} yield a single array.
         */
        public List<int[]> getAllPickerButtonSizes(QuickSizePicker exceptedQSP) {
            List<int[]> sizesFromOtherViews = new ArrayList<>();
            for(QuickSizePicker qsp: quickSizePickerList) {
                if(qsp.equals(exceptedQSP)) continue;
                boolean alreadyExist = false;
                int[] sizes = qsp.getButtonSizes();
                for(int[] ia: sizesFromOtherViews) if(Arrays.equals(ia, sizes)) { alreadyExist = true; break; }
                if(!alreadyExist) sizesFromOtherViews.add(sizes);
            }
            return sizesFromOtherViews;
        }
    }

    /**
     * Focus order that cycles through the size buttons in grid order, used while the button panel
     * is a focus cycle root in edit mode.
     */
    public static class MyOwnFocusTraversalPolicy extends FocusTraversalPolicy {
        private List<Component> order;

        public MyOwnFocusTraversalPolicy(List<EditableSizeButton> sizeButtons) {
            order = new ArrayList<>(sizeButtons.size());
            order.addAll(sizeButtons);
        }

        @Override
        public Component getComponentAfter(Container focusCycleRoot, Component aComponent) {
            // The focused component is the inner button or editor, so its parent is looked up to
            // find the EditableSizeButton. The modulo wraps the last index to 0, and an unknown
            // parent (index -1) also yields 0.
            int idx = (order.indexOf(aComponent.getParent()) + 1) % order.size();
            return order.get(idx);
        }

        @Override
        public Component getComponentBefore(Container focusCycleRoot, Component aComponent) {
            // Going back from index 0, or from an unknown parent (-1 becomes -2), wraps to the
            // last button.
            int idx = order.indexOf(aComponent.getParent()) - 1;
            if (idx < 0) idx = order.size() - 1;
            return order.get(idx);
        }

        @Override
        public Component getDefaultComponent(Container focusCycleRoot) {
            return order.get(0);
        }

        @Override
        public Component getLastComponent(Container focusCycleRoot) {
            return order.get(order.size()-1);
        }

        @Override
        public Component getFirstComponent(Container focusCycleRoot) {
            return order.get(0);
        }
    }

    /**
     * Button that draws a light grey outline while hovered but not focused, and makes every picker
     * button repaint on mouse enter and exit so the modifier hints and the *2 and /2 labels follow
     * the pointer.
     */
    private class HoverHighlightButton extends JButton {
        private final Border HOVERBUTTONBORDER = new LineBorder(Color.LIGHT_GRAY);

        public HoverHighlightButton() {
            super();
            setRolloverEnabled(true);
            addMouseListener(new MouseAdapter() {
                @Override
                public void mouseEntered(MouseEvent e) { repaintAllButtons(); }

                @Override
                public void mouseExited(MouseEvent e) { repaintAllButtons(); }
            });
        }

        public HoverHighlightButton(String text) {
            this();
            setText(text);
        }

        @Override
        public void paint(Graphics g) {
            super.paint(g);
            if (getModel().isRollover() && !isFocusOwner()) {
                HOVERBUTTONBORDER.paintBorder(this, g, 0, 0, getWidth(), getHeight());
            }
        }
    }

    /**
     * Right-click menu of one size button: edit its size, show and assign its hotkey, apply a size
     * set to all buttons, or save the current set to the shared history.
     */
    private class SizeButtonsContextMenu extends JPopupMenu {
        private final EditableSizeButton button;
        private JMenu historySizesSubmenu = new JMenu(Messages.getString("QuickSizePicker.historySizesMenuText"));
        private JMenuItem currentHotkeyLabel;

        public SizeButtonsContextMenu(EditableSizeButton button) {
            super();
            this.button = button;
            initComponents();
        }

        private void initComponents() {
            JMenuItem editMI = new JMenuItem(Messages.getString("QuickSizePicker.editSizeMenuText"));
            editMI.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    button.switchToEditor(true);
                }
            });
            JMenuItem assignHotkeyMI = new JMenuItem(Messages.getString("QuickSizePicker.assignHotkeyMenuText"));
            assignHotkeyMI.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    new HotkeyEditDialog(
                            environment,
                            XTPEnvironment.findActiveFrame(),
                            button.getHotkeyDefinition()
                    );
                }
            });
            JMenuItem saveToHistoryMI = new JMenuItem(Messages.getString("QuickSizePicker.saveToHistoryMenuText"));
            saveToHistoryMI.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    environment.getSizePickerHistory().addToHistory(getButtonSizes());
                }
            });
            currentHotkeyLabel = new JMenuItem();
            currentHotkeyLabel.setEnabled(false);

            add(editMI);
            add(new JSeparator());
            add(currentHotkeyLabel);
            add(assignHotkeyMI);
            add(new JSeparator());
            add(historySizesSubmenu);
            add(saveToHistoryMI);
        }

        /**
         * History and hotkey items are rebuilt just before showing, so they reflect the current
         * history, other pickers and hotkey binding rather than the state at construction.
         */
        @Override
        public void show(Component invoker, int x, int y) {
            refreshHistoryMenu();
            refreshHotkey();
            super.show(invoker, x, y);
        }

        private void refreshHotkey() {
            KeyStroke keyStroke = environment.getHotkeyManager().getKeyStroke(button.getHotkeyDefinition());
            if (keyStroke != null)
                currentHotkeyLabel.setText(Messages.getString("QuickSizePicker.currentHKMenuText")
                        + HotkeyManager.keyStrokeToString(keyStroke));
            else
                currentHotkeyLabel.setText(Messages.getString("QuickSizePicker.noCurrentHKMenuText"));
        }

        /**
         * Clears and refills the submenu on every show, so sections don't pile up. It adds
         * scale-all items, then the size-group set, manually saved sets, and sets from other
         * pickers, each as its own section.
         */
        private void refreshHistoryMenu() {
            JMenuItem multiplyAllMI = new JMenuItem(Messages.getString("QuickSizePicker.multiplyAllMenuText"));
            multiplyAllMI.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    setButtonSizesMultiplyAll(10);
                }
            });
            JMenuItem divideAllMI = new JMenuItem(Messages.getString("QuickSizePicker.divideAllMenuText"));
            divideAllMI.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    setButtonSizesDivideAll(10);
                }
            });

            historySizesSubmenu.removeAll();
            historySizesSubmenu.add(multiplyAllMI);
            historySizesSubmenu.add(divideAllMI);
            addSizesListToMenu(Messages.getString("QuickSizePicker.fromSizeGroupMenuText"),
                    getSizesFromSizeGroup(), Messages.getString("QuickSizePicker.noSizeGroupMenuText")
            );
            addSizesListToMenu(Messages.getString("QuickSizePicker.manuallySavedSizesMenuText"),
                    environment.getSizePickerHistory().getSizesHistory(), Messages.getString("QuickSizePicker.noManualSizesMenuText")
            );
            addSizesListToMenu(Messages.getString("QuickSizePicker.sizesFromOtherViewsMenuText"),
                    environment.getSizePickerHistory().getAllPickerButtonSizes(QuickSizePicker.this), Messages.getString("QuickSizePicker.noSizesFromOtherViewsMenuText")
            );
        }

        /**
         * Adds a separator and a disabled heading, then one item per set that applies it to all
         * buttons; a null or empty list gets a single disabled placeholder item instead.
         */
        private void addSizesListToMenu(String name, List<int[]> sizesList, String notAvailableText) {
            historySizesSubmenu.add(new JSeparator());
            JMenuItem descriptionMI = new JMenuItem(name);
            descriptionMI.setEnabled(false);
            historySizesSubmenu.add(descriptionMI);
            if (sizesList != null && sizesList.size() > 0) {
                for (int[] sizes: sizesList) {
                    JMenuItem sizesMI = new JMenuItem(sizeArrayToString(sizes));
                    sizesMI.addActionListener(new ActionListener() {
                        @Override
                        public void actionPerformed(ActionEvent e) { setButtonSizes(sizes); }
                    });
                    historySizesSubmenu.add(sizesMI);
                }
            } else {
                JMenuItem notAvailableMI = new JMenuItem("- " + notAvailableText + " -");
                notAvailableMI.setEnabled(false);
                historySizesSubmenu.add(notAvailableMI);
            }
        }

        /**
         * Joins the sizes with ", ", so {1, 3, 5} becomes "1, 3, 5".
         */
        private String sizeArrayToString(int[] sizes) {
            String s = "";
            for(int i = 0; i < sizes.length; i++) {
                s += sizes[i];
                if(i < sizes.length-1) s+= ", ";
            }
            return s;
        }
    }

    /**
     * One preset slot that swaps between a clickable button and an inline numeric editor inside a
     * BorderLayout, and owns a hotkey that applies its size.
     */
    private class EditableSizeButton extends JPanel {
        private int currentSize = 0;
        private final HotkeyDefinition hotkeyDefinition;
        private SizeButtonsContextMenu menu;
        private NumericTextField editor;
        /**
         * Inner button that additionally draws a "+" or "-" hint in the corner while hovered,
         * based on the Shift and Ctrl flags kept by the picker's key dispatcher.
         */
        private HoverHighlightButton button = new HoverHighlightButton() {
            @Override
            public void paint(Graphics g) {
                super.paint(g);
                if (button.getModel().isRollover()) {
                    g.setColor(Color.BLACK);
                    if(isShiftPressed) g.drawString("+", 2, 13);
                    else if(isControlPressed) g.drawString("-", 2, 12);
                }
            }
        };
        private HotkeyListener hotkeyListener = new HotkeyListener() {
            @Override
            public boolean hotkeyTriggered(HotkeyDefinition hotkeyDefinition, XTPView view,
                                           KeyStroke triggerKeyStroke) {
                // The hotkey fires for all pickers sharing this definition; only the picker inside
                // the view that triggered it reacts, setting its size field to this button's size
                // and returning true, and the others return false.
                if (view == getOwnerView()) {
                    sizeField.setIntValue(getSizeValue());
                    return true;
                }
                return false;
            }
        };

        /**
         * Registers the hotkey listener straight away, so cleanup must be called to remove it.
         * setName comes after initComponents because its override names the editor, which must
         * exist by then.
         */
        public EditableSizeButton(int size, HotkeyDefinition hotkeyDefinition) {
            super();
            currentSize = size;
            this.hotkeyDefinition = hotkeyDefinition;
            menu = new SizeButtonsContextMenu(this);
            initComponents();
            setName("QuickSizePicker_editableSizeButton_" + Integer.toString(size));
            environment.getHotkeyManager().addHotkeyListener(hotkeyDefinition, hotkeyListener);
        }

        public void cleanup() {
            environment.getHotkeyManager().removeHotkeyListener(hotkeyDefinition, hotkeyListener);
        }

        private void initComponents() {
            button.setText(Util.formatSize(currentSize));
            editor = new NumericTextField(false, false, true);
            editor.setMaxValue(999999999.0);
            editor.setHorizontalAlignment(JTextField.CENTER);
            editor.getInsets(new Insets(0, 5, 0, 0));
            editor.setBorder(null);
            editor.addKeyListener(new KeyAdapter() {
                @Override
                public void keyPressed(KeyEvent e) {
                    // Enter or F2 commits the typed value and leaves edit mode; Escape restores
                    // the button without changing the size.
                    if (e.getKeyChar() == KeyEvent.VK_ENTER || e.getKeyCode() == KeyEvent.VK_F2) {
                        switchToButton(false, true);
                    } else if (e.getKeyChar() == KeyEvent.VK_ESCAPE) {
                        switchToButton(true, true);
                    }
                    button.requestFocusInWindow();
                }
            });
            editor.addFocusListener(new FocusAdapter() {
                @Override
                public void focusLost(FocusEvent e) {
                    // The parent check skips the editor after switchToButton has already removed
                    // it, so a focus loss caused by that removal doesn't switch a second time. A
                    // plain focus loss commits the value but keeps edit mode, so moving to the
                    // next editor stays inside it.
                    if (editor.getParent() != null) switchToButton(false, false);
                }
            });
            button.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    // Shift adds this size and Ctrl subtracts it, clamped at 0. With the field at
                    // 10 and a button of 3, Shift gives 13 and Ctrl gives 7; with the field at 2,
                    // Ctrl gives 0.
                    if ((e.getModifiers() & ActionEvent.SHIFT_MASK) != 0) {
                        sizeField.setIntValue(sizeField.getIntValue() + getSizeValue());
                    } else if ((e.getModifiers() & ActionEvent.CTRL_MASK) != 0){
                        sizeField.setIntValue(Math.max(0, sizeField.getIntValue() - getSizeValue()));
                    } else {
                        sizeField.setIntValue(getSizeValue());
                    }
                    // Any click ends edit mode, dropping the focus cycle root around the button
                    // grid.
                    setEditmode(false);
                }
            });
            // A popup trigger on the button opens the context menu at the click position relative
            // to this panel.
            button.addMouseListener(new MousePopupAdapter() {
                @Override
                public void popupTriggered(MouseEvent e) {
                    menu.show(EditableSizeButton.this, e.getX(), e.getY());
                }
            });
            button.addKeyListener(new KeyAdapter() {
                @Override
                public void keyPressed(KeyEvent e) { if(e.getKeyCode() == KeyEvent.VK_F2) { switchToEditor(true); } }
            });
            setLayout(new BorderLayout());
            add(button);
        }

        public int getSizeValue() { return currentSize; }

        /**
         * Negative sizes are stored as 0, and the caption is reformatted each time.
         */
        public void setSizeValue(int size) {
            if (size < 0) size = 0;
            currentSize = size;
            button.setText(Util.formatSize(currentSize));
        }

        /**
         * The editor is added to the BorderLayout's centre while the hidden button stays;
         * changeEditmode is false when called from requestFocusInWindow, which already runs in
         * edit mode.
         */
        private void switchToEditor(boolean changeEditmode) {
            if(changeEditmode) setEditmode(true);
            editor.setIntValue(currentSize);
            button.setVisible(false);
            add(editor);
            editor.selectAll();
            editor.requestFocusInWindow();
        }

        /**
         * abort true keeps the previous size, while false stores the editor value through
         * setSizeValue, so negatives become 0.
         */
        private void switchToButton(boolean abort, boolean changeEditmode) {
            if (!abort) setSizeValue(editor.getIntValue());
            if(changeEditmode) setEditmode(false);
            remove(editor);
            button.setVisible(true);
            add(button);
        }

        /**
         * Child names follow the panel name with "_btn" and "_tf" suffixes, so each inner
         * component gets its own distinct name.
         */
        @Override
        public void setName(String name) {
            super.setName(name);
            button.setName(name + "_btn");
            editor.setName(name + "_tf");
        }

        /**
         * In edit mode a request for focus opens this slot's editor first, so the focus traversal
         * policy's target ends up editing rather than on a hidden button.
         */
        @Override
        public boolean requestFocusInWindow() {
            if(isInSizeButtonEditMode) {
                if(button.isVisible()) switchToEditor(false);
                return editor.requestFocusInWindow();
            } else {
                return button.requestFocusInWindow();
            }
        }

        public HotkeyDefinition getHotkeyDefinition() { return hotkeyDefinition; }
    }

    /**
     * A price spinner between "-" and "+" step buttons, whose non-zero value drives an attached
     * checkbox.
     */
    private class PriceSpinnerPanel extends JPanel {
        private JButton bCloseMinus = new JButton("-");
        private JButton bClosePlus = new JButton("+");
        private OrderDualPriceSpinner spinner;
        private JCheckBox attachedCheckBox;

        public PriceSpinnerPanel(OrderDualPriceSpinner spinner, JCheckBox attachedCheckBox, String name) {
            super();
            this.attachedCheckBox = attachedCheckBox;
            this.spinner = spinner;
            initComponents(name);
        }

        private void initComponents(String name) {
            setLayout(new BorderLayout());
            spinner.setName("QuickSizePicker_Spinner" + name);
            spinner.setRelativeToLimit(true);
            // Any non-zero value ticks the checkbox and zero clears it, so a value set in code
            // also changes the selection; callers that must keep a selection restore it
            // afterwards.
            spinner.addChangeListener(new ChangeListener() {
                @Override
                public void stateChanged(ChangeEvent e) {
                    if(spinner.getDoubleValue() != 0) attachedCheckBox.setSelected(true);
                    else attachedCheckBox.setSelected(false);
                    // Negative values are reset to zero, so the spinner never holds a value below
                    // 0 once this listener has run.
                    if(spinner.getDoubleValue() < 0) spinner.setValue(0d);
                }
            });
            add(spinner, BorderLayout.CENTER);
            bCloseMinus.setName("QuickSizePicker_bMinus" + name);
            bCloseMinus.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) { spinner.setValue(spinner.getPreviousValue()); }
            });
            add(bCloseMinus, BorderLayout.WEST);
            bClosePlus.setName("QuickSizePicker_bPlus" + name);
            bClosePlus.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) { spinner.setValue(spinner.getNextValue()); }
            });
            add(bClosePlus, BorderLayout.EAST);
        }

        public OrderDualPriceSpinner getSpinner() { return spinner; }

        /**
         * Fixes the minimum width at 75 pixels while keeping the height the layout computes.
         */
        @Override
        public Dimension getMinimumSize() { return new Dimension(75, super.getMinimumSize().height); }
    }


    private boolean isShiftPressed = false;
    private boolean isControlPressed = false;
    /**
     * Sees every key event in the application before normal dispatch, records whether Ctrl and
     * Shift are down, and repaints the buttons so hints appear at once. Registered in the
     * constructor and removed only by cleanup.
     */
    private KeyEventDispatcher keyEventDispatcher = new KeyEventDispatcher() {
        @Override
        public boolean dispatchKeyEvent(KeyEvent e) {
            isControlPressed = false;
            isShiftPressed = false;
            if (e.isControlDown()) isControlPressed = true;
            if (e.isShiftDown()) isShiftPressed = true;
            repaintAllButtons();
            // Returning false lets the event continue to its normal target.
            return false;
        }
    };


    /**
     * Callback for each change of the temporary size, including resets to 0.
     */
    public interface TempSizeChangeListener {
        void tempSizeChanged(int tempSize);
    }

    private XTPView ownerView;
    private final XTPEnvironment environment;
    private InstrumentExchange instrumentExchange;

    private List<TempSizeChangeListener> tempSizeChangedListener = new ArrayList<>();
    /**
     * Overrides the field value in getOrderSize while positive; any edit of the size field resets
     * it to 0.
     */
    private int tempSize;


    private JCheckBox cbCloseAt = null;
    private JCheckBox cbStopAt = null;
    private JCheckBox cbOCOStop = null;
    private OrderDateSpinner validUntilSpinner;
    private PriceSpinnerPanel closePriceSpinnerPanel;
    private PriceSpinnerPanel stopPriceSpinnerPanel;
    private PriceSpinnerPanel ocoStopPriceSpinnerPanel;
    private OrderRestrictionsCombo orderRestrictionCombo;
    /**
     * Set by greyIfDone and greyOCOStop; paint reads them to draw disabling overlays over the
     * option rows.
     */
    private boolean greyedIfDone = false;
    private boolean greyedOCOStop = false;
    private HoverHighlightButton multiplyBtn;
    private HoverHighlightButton divideBtn;
    private NumericTextField sizeField;
    private List<EditableSizeButton> sizeButtons = new ArrayList<>();
    private JPanel sizeButtonsPanel;
    /**
     * True while size buttons are being edited; read by EditableSizeButton.requestFocusInWindow.
     */
    private boolean isInSizeButtonEditMode = false;


    /**
     * The four boolean flags choose which option rows are built, and optionsOnTop places them
     * above or below the size controls.
     */
    public QuickSizePicker(XTPEnvironment environment, boolean ifDoneSpinner, boolean ocoStop,
                           boolean orderRestriction, boolean validityField, boolean optionsOnTop) {
        super();
        this.environment = environment;
        initComponents(ifDoneSpinner, ocoStop, orderRestriction, validityField, optionsOnTop);
        // Registration runs after initComponents, so another picker's menu that queries
        // getButtonSizes finds all twelve buttons already built.
        environment.getSizePickerHistory().registerQuickSizePicker(this);
        KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(keyEventDispatcher);
    }

    /**
     * Making the button panel a focus cycle root keeps Tab traversal within the size buttons under
     * MyOwnFocusTraversalPolicy during editing.
     */
    private void setEditmode(boolean isEditMode) {
        sizeButtonsPanel.setFocusCycleRoot(isEditMode);
        isInSizeButtonEditMode = isEditMode;
    }

    /**
     * Walks up the parent chain to the first XTPView and caches it; once found, the cached view is
     * returned even if the picker is later moved elsewhere. Returns null while not inside any
     * XTPView.
     */
    public XTPView getOwnerView() {
        Container cTemp = getParent();
        while (ownerView == null && cTemp != null) {
            if (cTemp instanceof XTPView) ownerView = (XTPView) cTemp;
            else cTemp = cTemp.getParent();
        }
        return ownerView;
    }

    /**
     * Fills a single column-based grid one row at a time with the helper's addY(1), so each call
     * to add continues the row count left by the previous one, including rows added by
     * initOptionControls.
     */
    private void initComponents(boolean ifDoneSpinner, boolean ocoStop, boolean orderRestriction,
                                boolean validityField, boolean optionsOnTop) {
        setLayout(new Lameout().center());
        GBCHelper gbch = new GBCHelper().xy(0, 0);

        if(optionsOnTop) {
            initOptionControls(gbch, ifDoneSpinner, ocoStop, orderRestriction, validityField);
            add(new JSeparator(), gbch.x(0).addY(1).w(2).weightx(1).fillH().insets(0, 0, 0, 0));
        }

        // Draws a light grey watermark over the field at its text baseline, after normal painting.
        sizeField = new NumericTextField(false, false, true) {
            @Override
            public void paint(Graphics g) {
                super.paint(g);
                g.setColor(Color.LIGHT_GRAY);
                int y = getBaseline(getWidth(), getHeight());
                g.drawString(Messages.getString("QuickSizePicker.sizeWatermark"), 2, y);
            }
        };
        sizeField.setName("QuickSizePicker_tf_size");
        sizeField.setHorizontalAlignment(JTextField.RIGHT);
        sizeField.setMaxValue(Integer.MAX_VALUE);
        sizeField.setIntValue(1);
        // Every insert, removal or attribute change in the field's text clears the temporary size
        // and notifies listeners.
        sizeField.getDocument().addDocumentListener(new DocumentListener() {
            private void resetTempSize() {
                tempSize = 0;
                fireTempSizeChanged();
            }

            @Override
            public void removeUpdate(DocumentEvent e) { resetTempSize(); }

            @Override
            public void insertUpdate(DocumentEvent e) { resetTempSize(); }

            @Override
            public void changedUpdate(DocumentEvent e) { resetTempSize(); }
        });
        multiplyBtn = new HoverHighlightButton("*10");
        multiplyBtn.setOpaque(false);
        multiplyBtn.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Shift doubles instead of multiplying by ten.
                if(isShiftPressed) sizeField.setIntValue(sizeField.getIntValue() * 2);
                else sizeField.setIntValue(sizeField.getIntValue() * 10);
            }
        });
        divideBtn = new HoverHighlightButton("/10");
        divideBtn.setOpaque(false);
        divideBtn.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Integer division rounds down: 7 / 10 gives 0, and with Shift 5 / 2 gives 2.
                if(isShiftPressed) sizeField.setIntValue(sizeField.getIntValue() / 2);
                else sizeField.setIntValue(sizeField.getIntValue() / 10);
            }
        });
        JPanel jp = new JPanel(new GridLayout(1, 2));
        jp.add(divideBtn);
        jp.add(multiplyBtn);

        add(jp, gbch.x(0).addY(1).w(1));
        add(sizeField, gbch.addX(1).weightx(1).fillH().insets(1, 1, 1, 1));

        // Button i gets the hotkey definition for index i, so each slot keeps its own hotkey
        // regardless of the size it shows.
        sizeButtonsPanel = new JPanel(new GridLayout(4, 3, 2, 2));
        for(int i = 0; i < DEFAULT_SIZES.length; i++) {
            EditableSizeButton esb = new EditableSizeButton(DEFAULT_SIZES[i], HotkeyManager.getEditableSizeButtonDefinition(i));
            sizeButtons.add(esb);
            sizeButtonsPanel.add(esb);
        }
        // The policy holds the list built above; it takes effect only while setEditmode has made
        // this panel a focus cycle root.
        sizeButtonsPanel.setFocusTraversalPolicy(new MyOwnFocusTraversalPolicy(sizeButtons));
        add(sizeButtonsPanel, gbch.x(0).addY(1).w(2).weightx(1).fillH().center());

        if(!optionsOnTop) {
            add(new JSeparator(), gbch.x(0).addY(1).w(2).weightxy(1, 1).fillBoth().insets(0, 0, 0, 0));
            initOptionControls(gbch, ifDoneSpinner, ocoStop, orderRestriction, validityField);
        }
    }

    /**
     * Every option row is a right-aligned label or checkbox in column 0 and a field stretching
     * across column 1; gbch.w(1) resets the width of 2 used for full-width rows.
     */
    private void initOptionControls(GBCHelper gbch, boolean ifDoneSpinner, boolean ocoStop, boolean orderRestriction,
                                    boolean validityField) {
        gbch.w(1);
        if (ifDoneSpinner) {
            cbCloseAt = new JCheckBox(Messages.getString("QuickSizePicker.closeAtCheckBoxText"));
            cbCloseAt.setName("QuickSizePicker_cbCloseAt");
            cbCloseAt.setHorizontalAlignment(JCheckBox.RIGHT);
            add(cbCloseAt, gbch.x(0).addY(1).weightxy(0, 0).fillNone().insets(0, 0, 0, 0).east());
            add(closePriceSpinnerPanel = new PriceSpinnerPanel(new OrderDualPriceSpinner(environment), cbCloseAt, "Close"),
                    gbch.addX(1).weightx(1).fillH().insets(0, 1, 0, 1)
            );

            cbStopAt = new JCheckBox(Messages.getString("QuickSizePicker.stopAtCheckBoxText"));
            cbStopAt.setName("QuickSizePicker_cbStopAt");
            cbStopAt.setHorizontalAlignment(JCheckBox.RIGHT);
            add(cbStopAt, gbch.x(0).addY(1).weightx(0).fillNone().insets(0, 0, 0, 0).east());
            add(stopPriceSpinnerPanel = new PriceSpinnerPanel(new OrderDualPriceSpinner(environment), cbStopAt, "Stop"),
                    gbch.addX(1).weightx(1).fillH().insets(0, 1, 0, 1)
            );
        }
        if (ocoStop) {
            cbOCOStop = new JCheckBox(Messages.getString("QuickSizePicker.ocoStopCheckBoxText"));
            cbOCOStop.setName("QuickSizePicker_cbOCOStop");
            cbOCOStop.setHorizontalAlignment(JCheckBox.RIGHT);
            add(cbOCOStop, gbch.x(0).addY(1).weightx(0).fillNone().insets(0, 0, 0, 0).east());
            add(ocoStopPriceSpinnerPanel = new PriceSpinnerPanel(new OrderDualPriceSpinner(environment), cbOCOStop, "ocoStop"),
                    gbch.addX(1).weightx(1).fillH().insets(0, 1, 0, 1)
            );
        }
        if (orderRestriction) {
            JLabel orderRestrictionLabel = new JLabel(Messages.getString("QuickSizePicker.orderRestrictionLabelText"));
            orderRestrictionLabel.setHorizontalAlignment(JLabel.RIGHT);
            orderRestrictionCombo = new OrderRestrictionsCombo();
            orderRestrictionCombo.setName("QuickSizePicker_restrictionCombo");
            add(orderRestrictionLabel, gbch.x(0).addY(1).insets(0, 0, 0, 4).weightx(0).fillNone().east());
            add(orderRestrictionCombo, gbch.addX(1).insets(1, 1, 1, 1).weightx(1).fillH());
        }
        if (validityField) {
            JLabel validityLabel = new JLabel(Messages.getString("QuickSizePicker.validityLabelText"));
            validityLabel.setHorizontalAlignment(JLabel.RIGHT);
            validUntilSpinner = new OrderDateSpinner();
            validUntilSpinner.setName("QuickSizePicker_odsValidUntil");
            add(validityLabel, gbch.x(0).addY(1).insets(0, 0, 0, 4).weightx(0).fillNone().east());
            add(validUntilSpinner, gbch.addX(1).insets(1, 1, 1, 1).weightx(1).fillH());
        }
    }

    /**
     * Resets both scale labels and then shows "*2" or "/2" only on the button under the pointer
     * while Shift is down.
     */
    private void repaintAllButtons() {
        for(EditableSizeButton esb: sizeButtons) esb.button.repaint();
        multiplyBtn.setText("*10");
        divideBtn.setText("/10");
        if(isShiftPressed) {
            if(multiplyBtn.getModel().isRollover()) multiplyBtn.setText("*2");
            if(divideBtn.getModel().isRollover()) divideBtn.setText("/2");
        }
    }

    /**
     * Returns a fresh array of DEFAULT_SIZES.length on each call, so callers may keep it while the
     * buttons change.
     */
    private int[] getButtonSizes() {
        int[] sizes = new int[DEFAULT_SIZES.length];
        for(int i = 0; i < sizeButtons.size(); i++)
            sizes[i] = sizeButtons.get(i).getSizeValue();
        return sizes;
    }

    /**
     * Integer division applies per button: 3 / 10 gives 0, and multiplying back by 10 later gives
     * 0, not 3.
     */
    private void setButtonSizesDivideAll(int divideBy) {
        for(EditableSizeButton esb: sizeButtons)
            esb.setSizeValue(esb.getSizeValue() / divideBy);
    }

    private void setButtonSizesMultiplyAll(int multiplyBy) {
        for(EditableSizeButton esb: sizeButtons)
            esb.setSizeValue(esb.getSizeValue() * multiplyBy);
    }

    /**
     * Builds one set from the size group of the current instrument: each group size that is 0 or
     * more fills a grid row as ×1, ×10, ×100, for example A = 2 gives 2, 20, 200 in buttons 0 to
     * 2. Rows whose group size is negative keep the current button values.
     */
    private List<int[]> getSizesFromSizeGroup() {
        if (instrumentExchange == null) return null;
        SizeGroup sg = environment.getSizeGroup(instrumentExchange);
        int sizeA = sg.getSize(SizeGroup.SIZEGROUP_A);
        int sizeB = sg.getSize(SizeGroup.SIZEGROUP_B);
        int sizeC = sg.getSize(SizeGroup.SIZEGROUP_C);
        int sizeD = sg.getSize(SizeGroup.SIZEGROUP_D);
        // Returns null with no instrument or when all four group sizes are negative, which the
        // menu shows as the "not available" placeholder.
        if(sizeA < 0 && sizeB < 0 && sizeC < 0 && sizeD < 0) return null;
        int[] factors = {1, 10, 100};
        int[] sizes = new int[sizeButtons.size()];
        for(int i = 0; i <= 2; i++) {
            sizes[i] = (sizeA >= 0) ? sizeA * factors[i] : sizeButtons.get(i).getSizeValue();
            sizes[i+3] = (sizeB >= 0) ? sizeB * factors[i] : sizeButtons.get((i+3)).getSizeValue();
            sizes[i+6] = (sizeC >= 0) ? sizeC * factors[i] : sizeButtons.get((i+6)).getSizeValue();
            sizes[i+9] = (sizeD >= 0) ? sizeD * factors[i] : sizeButtons.get((i+9)).getSizeValue();
        }
        List<int[]> list = new ArrayList<>();
        list.add(sizes);
        return list;
    }

    /**
     * Repaints only on an actual change; paint draws the overlay.
     */
    public void greyIfDone(boolean greyed) {
        if (greyedIfDone != greyed) {
            greyedIfDone = greyed;
            repaint();
        }
    }

    public void greyOCOStop(boolean greyed) {
        if (greyedOCOStop != greyed) {
            greyedOCOStop = greyed;
            repaint();
        }
    }

    /**
     * Applies sizes by index, so the array must not be longer than the twelve buttons.
     */
    private void setButtonSizes(int[] sizes) {
        for(int i = 0; i < sizes.length; i++) sizeButtons.get(i).setSizeValue(sizes[i]);
    }

    public void setCloseSelected(boolean b) {
        if (cbCloseAt != null) cbCloseAt.setSelected(b);
    }

    public boolean isCloseSelected() {
        if (cbCloseAt != null) return cbCloseAt.isSelected();
        return false;
    }

    /**
     * Returns 0 whenever the option is absent or unticked, regardless of the spinner's value; the
     * stop and OCO-stop getters below follow the same rule.
     */
    public double getCloseValue() {
        if (cbCloseAt != null && cbCloseAt.isSelected())
            return closePriceSpinnerPanel.getSpinner().getDoubleValue();
        return 0;
    }

    public void setCloseValue(double ifDone) {
        if (closePriceSpinnerPanel != null) closePriceSpinnerPanel.getSpinner().setValue(ifDone);
    }

    public void setStopSelected(boolean b) {
        if (cbStopAt != null) this.cbStopAt.setSelected(b);
    }

    public boolean isStopSelected() {
        if (cbStopAt != null) return cbStopAt.isSelected();
        return false;
    }

    public double getStopValue() {
        if (cbStopAt != null && cbStopAt.isSelected())
            return stopPriceSpinnerPanel.getSpinner().getDoubleValue();
        return 0;
    }

    public void setStopValue(double ifDone) {
        if (stopPriceSpinnerPanel != null) stopPriceSpinnerPanel.getSpinner().setValue(ifDone);
    }

    public void setOCOStopSelected(boolean b) {
        if (cbOCOStop != null) cbOCOStop.setSelected(b);
    }

    public boolean isOCOStopSelected() {
        if (cbOCOStop != null) return cbOCOStop.isSelected();
        return false;
    }

    public double getOCOStopValue() {
        if (cbOCOStop != null && cbOCOStop.isSelected())
            return ocoStopPriceSpinnerPanel.getSpinner().getDoubleValue();
        return 0;
    }

    public void setOCOStopValue(double ocoStop) {
        if (ocoStopPriceSpinnerPanel != null) ocoStopPriceSpinnerPanel.getSpinner().setValue(ocoStop);
    }

    /**
     * Carries a price offset to a new instrument as a count of price steps. With a previous
     * instrument and a value of 0.5 at step 0.05, the factor is 10, giving 10 new steps.
     */
    private void adjustPriceSpinnerValue(InstrumentExchange newIE, PriceSpinnerPanel panel, JCheckBox cb) {
        if(panel == null) return;
        // Default factor of 10 applies when there is no previous instrument or the value is 0 or
        // less.
        int oldFactor = 10;
        if(this.instrumentExchange != null) {
            double oldValue = panel.getSpinner().getDoubleValue();
            if(oldValue > 0) {
                double currentPriceStep = environment.getSizeGroup(this.instrumentExchange).getPriceStep(
                        environment.getTickerManager(), -1, true);
                oldFactor = (int) (oldValue / currentPriceStep);
            }
        }

        // The value is rescaled when exactly one holds: a previous instrument exists, or the value
        // is 0 or less. So a first instrument with an empty spinner gets 10 new steps, and a first
        // instrument with a loaded positive value keeps it. A zero value under an existing
        // instrument stays zero.
        if((this.instrumentExchange != null) ^ panel.getSpinner().getDoubleValue() <= 0) {
            double newPriceStep = environment.getSizeGroup(newIE).getPriceStep(environment.getTickerManager(), -1, true);
            // Setting the value fires the panel's change listener, which would tick the checkbox;
            // the earlier selection is restored after the set.
            boolean wasSelected = cb.isSelected();
            panel.getSpinner().setValue(newPriceStep * oldFactor);
            cb.setSelected(wasSelected);
        }

        // The instrument is set on the spinner after the value adjustment.
        panel.getSpinner().setInstrumentExchange(newIE);
    }

    /**
     * The instrumentExchange field is updated last because adjustPriceSpinnerValue needs the
     * previous instrument to compute the old step count.
     */
    public void setInstrumentExchange(InstrumentExchange ie) {
        adjustPriceSpinnerValue(ie, closePriceSpinnerPanel, cbCloseAt);
        adjustPriceSpinnerValue(ie, stopPriceSpinnerPanel, cbStopAt);
        adjustPriceSpinnerValue(ie, ocoStopPriceSpinnerPanel, cbOCOStop);
        if (orderRestrictionCombo != null) orderRestrictionCombo.setInstrumentExchange(ie);
        this.instrumentExchange = ie;
    }

    public OrderExpiry getOrderExpiry() {
        if (validUntilSpinner != null) return validUntilSpinner.getOrderExpiry();
        return null;
    }

    public void setValidUntil(Date until) {
        if (validUntilSpinner != null) validUntilSpinner.setDate(until);
    }

    public OrderRestrictionsCombo.OrderRestriction getOrderRestriction() {
        if (orderRestrictionCombo != null) return orderRestrictionCombo.getRestriction();
        return null;
    }

    public String getOrderRestrictionID() {
        OrderRestrictionsCombo.OrderRestriction or = getOrderRestriction();
        if (or != null) return or.getID();
        return null;
    }

    public void setOrderRestrictionID(String id) {
        if (orderRestrictionCombo != null) orderRestrictionCombo.setRestrictionID(id);
    }

    /**
     * Setting the field already clears the temporary size through the document listener; the
     * explicit reset also covers a value equal to the current text.
     */
    public void setOrderSize(int size) {
        sizeField.setIntValue(size);
        setTempSize(0);
    }

    /**
     * A positive temporary size wins over the field, so save stores it when set.
     */
    public int getOrderSize() {
        if (tempSize > 0) return tempSize;
        return sizeField.getIntValue();
    }

    public synchronized int getTempSize() { return tempSize; }

    /**
     * Notifies listeners on the calling thread while holding this picker's lock.
     */
    public synchronized void setTempSize(int tempSize) {
        this.tempSize = tempSize;
        fireTempSizeChanged();
    }

    public void addTempSizeChangedListener(TempSizeChangeListener l) { tempSizeChangedListener.add(l); }

    public void removeTempSizeChangedListener(TempSizeChangeListener l) {
        if (tempSizeChangedListener.contains(l)) tempSizeChangedListener.remove(l);
    }

    /**
     * Sends the current tempSize to each listener in registration order.
     */
    private void fireTempSizeChanged() {
        for (TempSizeChangeListener l: tempSizeChangedListener) l.tempSizeChanged(tempSize);
    }

    /**
     * Undoes the constructor's registrations: the global key dispatcher, each button's hotkey
     * listener and the history entry. Without it the key dispatcher stays registered with the
     * focus manager.
     */
    public void cleanup() {
        KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher(keyEventDispatcher);
        for(EditableSizeButton esb: sizeButtons) esb.cleanup();
        environment.getSizePickerHistory().deRegisterQuickSizePicker(this);
    }

    /**
     * Writes the option flags, the spinner values of built panels, the effective order size, the
     * restriction ID and a pickerValues child with sb0 to sb11.
     */
    public void save(UElement viewEl) {
        viewEl.setAttribute(HAS_CLOSE_AT_ATTR, isCloseSelected());
        viewEl.setAttribute(HAS_STOP_AT_ATTR, isStopSelected());
        viewEl.setAttribute(HAS_OCO_STOP_ATTR, isOCOStopSelected());
        if (closePriceSpinnerPanel != null)
            viewEl.setAttribute(CLOSE_VALUE_ATTR, closePriceSpinnerPanel.getSpinner().getDoubleValue());
        if (stopPriceSpinnerPanel != null)
            viewEl.setAttribute(STOP_VALUE_ATTR, stopPriceSpinnerPanel.getSpinner().getDoubleValue());
        if (ocoStopPriceSpinnerPanel != null)
            viewEl.setAttribute(OCO_STOP_VALUE_ATTR, ocoStopPriceSpinnerPanel.getSpinner().getDoubleValue());
        viewEl.setAttribute(SIZE_ATTR, getOrderSize());
        viewEl.setAttribute(RESTICTION_VALUE_ATTR, getOrderRestrictionID());
        UElement valuesEl = viewEl.createChildElement(PICKER_VALUES_EL);
        for(int i = 0; i < sizeButtons.size(); i++) valuesEl.setAttribute(BUTTONPREFIX_ATTR+i, sizeButtons.get(i).getSizeValue());
    }

    /**
     * Values are set before the checkboxes because setting a spinner value ticks or clears its
     * checkbox; restoring the stored flags afterwards keeps the saved selection.
     */
    public void load(UElement viewEl) {
        setCloseValue(viewEl.getDoubleAttribute(CLOSE_VALUE_ATTR, 0));
        setStopValue(viewEl.getDoubleAttribute(STOP_VALUE_ATTR, 0));
        setOCOStopValue(viewEl.getDoubleAttribute(OCO_STOP_VALUE_ATTR, 0));
        setCloseSelected(viewEl.getBooleanAttribute(HAS_CLOSE_AT_ATTR, false));
        setStopSelected(viewEl.getBooleanAttribute(HAS_STOP_AT_ATTR, false));
        setOCOStopSelected(viewEl.getBooleanAttribute(HAS_OCO_STOP_ATTR, false));
        setOrderSize(viewEl.getIntegerAttribute(SIZE_ATTR, 1));
        setOrderRestrictionID(viewEl.getAttribute(RESTICTION_VALUE_ATTR, null));

        // Without a pickerValues element the buttons keep their current sizes; a missing sbN
        // attribute gives 0, and a non-numeric one throws NumberFormatException.
        UElement valuesEl = viewEl.getUElementByTagNameIndex(PICKER_VALUES_EL, 0);
        if(valuesEl != null) {
            for(int i = 0; i < sizeButtons.size(); i++) {
                int size = Integer.parseInt(valuesEl.getAttribute(BUTTONPREFIX_ATTR+i, "0"));
                sizeButtons.get(i).setSizeValue(size);
            }
        }
    }

    /**
     * After normal painting, draws semi-transparent grey boxes with bold white text over the
     * close/stop rows and the OCO-stop row when those are greyed and ticked.
     */
    @Override
    public void paint(Graphics g) {
        super.paint(g);
        Graphics2D g2 = (Graphics2D) g;
        Composite oldComposite = g2.getComposite();
        AlphaComposite ac = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.7f);
        // cbCloseAt and cbStopAt are created together with their panels, so non-null panels mean
        // the checkboxes exist. The box spans from the top of the close panel to the bottom of the
        // stop panel.
        if (greyedIfDone && closePriceSpinnerPanel != null && stopPriceSpinnerPanel != null
                && (cbCloseAt.isSelected() || cbStopAt.isSelected())) {
            int x = 1;
            int y = closePriceSpinnerPanel.getY();
            int width = getWidth() - 3;
            int height = stopPriceSpinnerPanel.getY() + stopPriceSpinnerPanel.getHeight() - y;
            String s1 = Messages.getString("QuickSizePicker.ifDoneDisabled1Watermark");
            String s2 = Messages.getString("QuickSizePicker.ifDoneDisabled2Watermark");
            g2.setComposite(ac);
            g2.setColor(Color.GRAY);
            g2.fillRect(x, y, width, height);
            g2.setColor(Color.WHITE);
            g2.drawRect(x, y, width, height);
            // The old composite is restored before drawing the text, so only the box is at 0.7
            // alpha and the text is opaque.
            g2.setComposite(oldComposite);
            g2.setColor(Color.WHITE);
            g2.setFont(g2.getFont().deriveFont(Font.BOLD));
            FontRenderContext frc = g2.getFontRenderContext();
            Rectangle2D stringRect = g2.getFont().getStringBounds(s1, frc);
            // Two lines are centred horizontally on the box width and placed around its vertical
            // middle, shifted up 5 pixels.
            g2.drawString(s1, width / 2 - (int) stringRect.getWidth() / 2, y + height / 2 - 5);
            stringRect = g2.getFont().getStringBounds(s2, frc);
            g2.drawString(s2, width / 2 - (int) stringRect.getWidth() / 2,
                    y + height / 2 + (int) stringRect.getHeight() - 5);
        }
        // The OCO box covers only the OCO-stop panel; its single line is drawn 5 pixels above the
        // box's bottom edge.
        if (greyedOCOStop && ocoStopPriceSpinnerPanel != null && cbOCOStop.isSelected()) {
            int x = 1;
            int y = ocoStopPriceSpinnerPanel.getY();
            int width = getWidth() - 3;
            int height = ocoStopPriceSpinnerPanel.getY() + ocoStopPriceSpinnerPanel.getHeight() - y;
            String s = Messages.getString("QuickSizePicker.ocoDisabledWatermark");
            g2.setComposite(ac);
            g2.setColor(Color.GRAY);
            g2.fillRect(x, y, width, height);
            g2.setColor(Color.WHITE);
            g2.drawRect(x, y, width, height);
            g2.setComposite(oldComposite);
            g2.setColor(Color.WHITE);
            g2.setFont(g2.getFont().deriveFont(Font.BOLD));
            FontRenderContext frc = g2.getFontRenderContext();
            Rectangle2D stringRect = g2.getFont().getStringBounds(s, frc);
            g2.drawString(s, width / 2 - (int) stringRect.getWidth() / 2, y + height - 5);
        }
    }
}
