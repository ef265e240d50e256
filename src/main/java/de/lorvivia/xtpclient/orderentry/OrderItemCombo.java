/*
 * Combo box whose entries are rebuilt from up to three item collections: a master list that fixes
 * the order, and available and item lists that filter it. Every selection change and every
 * collection change runs through updateCurrentList. That method builds the model, then either
 * appends a selection missing from the list or shows it as a null placeholder. It swaps in the new
 * model only when the elements differ. Entries are drawn through the stringifier, optionally under
 * group headings, and typing a prefix jumps to the first matching label.
 */
package de.lorvivia.xtpclient.orderentry;

import de.lorvivia.clienttoolkit.GeneralDefaultComboBoxModel;
import de.lorvivia.clienttoolkit.GeneralListCellRenderer;
import de.lorvivia.clienttoolkit.plaf.sion.SionComboBoxRenderer;
import de.lorvivia.clienttoolkit.plaf.sion.SionComboBoxUI;
import de.lorvivia.xtpclient.stringifier.Stringifier;

import java.awt.Component;
import java.awt.Dimension;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.swing.ComboBoxModel;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JSeparator;

import net.miginfocom.swing.MigLayout;

@SuppressWarnings("serial")
public class OrderItemCombo<T> extends OrderCombo<T> {

    /**
     * Null-tolerant equality: two nulls are equal, and a null first argument against a non-null
     * second is not.
     */
    private static boolean equal(Object o1, Object o2) {
        if (o1 == o2) return true;
        if (o1 == null) return false;
        return o1.equals(o2);
    }

    /**
     * Compares only the elements in order, never the selected item, so updateCurrentList can keep
     * the existing model when just the selection changed.
     */
    private static boolean equalIgnoreSelected(ComboBoxModel model1,
            ComboBoxModel model2)
    {
        if (model1 == model2) return true;
        if (model1 == null || model2 == null) return false;
        if (model1.getSize() != model2.getSize()) return false;
        for (int i = 0; i < model1.getSize(); i++) if (!equal(
                model1.getElementAt(i), model2.getElementAt(i))) return false;
        return true;
    }

    /**
     * Maps an item to the heading of its group; a null heading means the item is drawn without
     * one.
     */
    public static interface Groupifier<T> {
        String groupify(T obj);
    }

    /**
     * When non-null, fixes the order of entries; availItems and items then only remove entries
     * from it.
     */
    private Collection<T> masterItems = null;
    /**
     * Starts empty rather than null, so until it is filled or set to null the built list has no
     * entries, whatever items holds.
     */
    private Collection<T> availItems = new ArrayList<T>();
    private Collection<T> items = null;

    /**
     * When true, the null entry stays at the top of the list even while the selection is valid.
     */
    private final boolean invalidItemAlwaysShown;
    /**
     * Set by updateCurrentList when the selection is neither listed nor allowed; that selection is
     * then replaced by the null entry.
     */
    private boolean showInvalidItem = false;

    protected final Stringifier<T> stringifier;
    protected final Groupifier<T> groupifier;

    public OrderItemCombo(final Stringifier<T> stringifier) {
        this(stringifier, false);
    }

    public OrderItemCombo(final Stringifier<T> stringifier,
            boolean invalidItemAlwaysShown)
    {
        this(stringifier, null, invalidItemAlwaysShown);
    }

    public OrderItemCombo(final Stringifier<T> stringifier,
            final Groupifier<T> groupifier,
            boolean invalidItemAlwaysShown)
    {
        this.stringifier = stringifier;
        this.groupifier = groupifier;
        this.invalidItemAlwaysShown = invalidItemAlwaysShown;

        // Each cell draws the stringified value with the look's combo renderer; the closed box
        // (index -1) never gets a heading.
        setSafeRenderer(new GeneralListCellRenderer<T>() {
            private final GeneralListCellRenderer<? super String> delegate =
                    new SionComboBoxRenderer();

            @Override
            public Component getSafeListCellRendererComponent(
                    @SuppressWarnings("rawtypes") JList list,
                    T value, int index,
                    boolean isSelected, boolean cellHasFocus)
            {
                Component comp = delegate.getSafeListCellRendererComponent(list,
                        stringifier.stringify(value), index, isSelected,
                        cellHasFocus);
                if (groupifier != null && index != -1) {
                    String group = groupifier.groupify(value);
                    if (group != null) {
                        boolean firstInGroup;
                        // A heading goes above row 0 and above any row whose group differs from
                        // the row before, so a group split across the list gets a heading at each
                        // run. Example: groups X, X, Y, X give headings at rows 0, 2 and 3.
                        firstInGroup = index == 0;
                        if (!firstInGroup) {
                            String prevGroup = groupifier.groupify(
                                    (T) list.getModel().getElementAt(index - 1));
                            firstInGroup = !group.equals(prevGroup);
                        }
                        if (firstInGroup) {
                            // Heading row is separator, label, separator, and the original cell
                            // spans all three columns on the next row.
                            JPanel panel = new JPanel(new MigLayout(
                                    "gap 0,ins 0,novisualpadding"));
                            panel.add(new JSeparator(), "push,growx");
                            panel.add(new JLabel(group), "gapy 5lp");
                            panel.add(new JSeparator(), "push,growx");
                            panel.add(comp, "newline 5lp,span 3,growx");
                            comp = panel;
                        }
                    }
                }
                return comp;
            }
        });

        // Typed-prefix lookup used by the combo UI; matching is case-insensitive on the
        // stringified labels, the null entry's label included.
        putClientProperty(SionComboBoxUI.PREFIX_FINDER_CLIENT_PROPERTY,
                new SionComboBoxUI.PrefixFinder() {
            private int findPrefix(String prefix, int startIx, int endIx) {
                prefix = prefix.toUpperCase();
                for (int i = startIx; i < endIx; i++) {
                    String label = stringifier.stringify(getItemAt(i));
                    if (label.toUpperCase().startsWith(prefix)) return i;
                }
                return -1;
            }

            @Override
            public int findPrefix(String prefix, int startIx) {
                int found = findPrefix(prefix, startIx, getItemCount());
                if (found < 0 && startIx > 0) {
                    found = findPrefix(prefix, 0, startIx);
                }
                return found;
            }
        });
    }

    @Override
    public void setSelectedItem(Object newItem) {
        // Every selection, including one made through the UI, goes through updateCurrentList, so
        // the list is rebuilt on each selection change.
        @SuppressWarnings("unchecked") T unsafeNewItem = (T) newItem;
        updateCurrentList(unsafeNewItem);
    }

    @Override
    public Dimension getMinimumSize() {
        // Keeps the box wide enough for the null entry's label plus 20 pixels, even if the
        // superclass would size it narrower.
        final int invalidWidth =
                getFontMetrics(getFont()).stringWidth(stringifier.stringify(
                        null)) + 20;
        Dimension d = super.getMinimumSize();
        d.width = Math.max(invalidWidth, d.width);
        return d;
    }

    /**
     * With masterItems, keeps its order filtered by availItems and items; without it, availItems
     * filtered by items; without both, items as given. Example: master [A,B,C], avail [A,C], items
     * null gives [A,C].
     */
    private void updateCurrentList(T selection) {
        GeneralDefaultComboBoxModel<T> model =
                new GeneralDefaultComboBoxModel<T>();

        if (masterItems == null) {
            if (availItems == null) {
                if (items != null) {
                    for (T item: items) {
                        model.addSafeElement(item);
                    }
                }
            } else {
                for (T item: availItems)
                {
                    if (items != null && !items.contains(item)) continue;
                    model.addSafeElement(item);
                }
            }
        } else {
            for (T item: masterItems)
            {
                if (availItems != null && !availItems.contains(item)
                        || items != null && !items.contains(item)) {
                    continue;
                }
                model.addSafeElement(item);
            }
        }

        showInvalidItem = false;
        // A selection missing from the filtered list is appended if availItems holds it (or
        // masterItems, when availItems is null); otherwise it counts as invalid. Example: avail
        // [A,B], items [A], selecting B gives [A,B].
        if (model.getIndexOf(selection) < 0)
        {
            if (availItems != null ?
                    availItems.contains(selection) :
                    masterItems != null && masterItems.contains(selection))
            {
                model.addSafeElement(selection);
            } else {
                showInvalidItem = true;
            }
        }

        if (invalidItemAlwaysShown || showInvalidItem)
        {
            // The null entry always goes first, and an invalid selection is shown as that null
            // entry.
            model.insertSafeElementAt(null, 0);
            if (showInvalidItem) selection = null;
        }

        // The new model starts out showing the current item; the requested selection is applied
        // last, after any model swap.
        model.setSelectedSafeItem(super.getSelectedItem());

        // When the elements match, the existing model is kept and only the selection below
        // changes.
        if (!equalIgnoreSelected(getModel(), model))
        {
            setModel(model);
        }
        super.setSelectedItem(selection);
    }

    public List<T> getMasterItems() {
        // Getters return copies, so changing the returned list does not change the combo.
        return masterItems == null ? null : new ArrayList<T>(masterItems);
    }

    public void setMasterItems(Collection<T> masterItems) {
        // An equal collection returns early without a rebuild; otherwise a copy is stored and the
        // current selection is re-checked against the new lists, which may turn it into the null
        // entry.
        if (equal(this.masterItems, masterItems)) return;

        this.masterItems =
                masterItems == null ? null : new ArrayList<T>(masterItems);
        updateCurrentList(getSelectedItem());
    }

    public List<T> getAvailableItems() {
        return availItems == null ? null : new ArrayList<T>(availItems);
    }

    public void setAvailableItems(Collection<T> availableItems) {
        if (equal(availItems, availableItems)) return;

        availItems =
                availableItems == null ? null : new ArrayList<T>(availableItems);
        updateCurrentList(getSelectedItem());
    }

    public List<T> getItems() {
        return items == null ? null : new ArrayList<T>(items);
    }

    public void setItems(Collection<T> items) {
        if (equal(this.items, items)) return;

        this.items = items == null ? null : new ArrayList<T>(items);
        updateCurrentList(getSelectedItem());
    }

}
