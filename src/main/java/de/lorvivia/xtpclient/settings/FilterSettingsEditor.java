/*
 * Filter settings page with the environment's filter tree on the left and the selected filter's
 * editor in the center. Tree selection drives setFilter and turns the add, rename and remove
 * actions on or off. Add clones the selected filter under a unique name. Add, rename and remove
 * all go through the environment, and add and rename then select the resulting filter in the tree.
 * The static FilterTextEditor and wrapElement helpers build a text field bound both ways to a
 * filter, and a titled panel that stacks it with the filter's own editor.
 */
package de.lorvivia.xtpclient.settings;

import com.ibm.icu.text.MessageFormat;

import de.lorvivia.clienttoolkit.layout.GBCHelper;
import de.lorvivia.clienttoolkit.layout.Lameout;
import de.lorvivia.niftywindow.NiftyOptionPane;
import de.lorvivia.xtpclient.FilterTreeModel;
import de.lorvivia.xtpclient.Messages;
import de.lorvivia.xtpclient.UniqueNameUtil;
import de.lorvivia.xtpclient.XTPEnvironment;
import de.lorvivia.xtpclient.filter.Filter;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.util.Collection;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.FocusManager;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.border.LineBorder;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

public class FilterSettingsEditor extends JPanel implements SettingsEditor {

    public static final SettingsEditorDescriptor<FilterSettingsEditor> DESCRIPTOR =
            new SettingsEditorDescriptor<>("filters",
                    FilterSettingsEditor.class, false);

    /**
     * Listens for filter changes only while it is on screen, and writes edits back to the filter
     * when focus is lost or Enter is pressed.
     */
    public static class FilterTextEditor extends JTextField implements Filter.FilterListener, FocusListener, ActionListener {
        private Filter filter;
        /**
         * True while this field is writing into the filter, so a change() that re-enters during
         * that write returns early.
         */
        private boolean setting;

        public FilterTextEditor(Filter filter) {
            super();

            this.filter = filter;
            this.setName(filter.getFilterTypeName() + "TextEditor");
            setText(filter.getFilterText());
            setToolTipText(filter.getFilterLongText());

            addFocusListener(this);
            addActionListener(this);
        }

        @Override public void addNotify() {
            super.addNotify();
            // Refreshes the text because the filter may have changed while the field was off
            // screen and not listening.
            setText(filter.getFilterText());
            filter.addFilterListener(this);
        }

        @Override public void removeNotify() {
            super.removeNotify();
            filter.removeFilterListener(this);
        }

        @Override public void filterChanged(Filter filter, int changeType) {
            setText(filter.getFilterText());
            setToolTipText(filter.getFilterLongText());
        }

        @Override public void focusGained(FocusEvent e) {
            this.selectAll();
        }

        private void change() {
            if (setting) return;
            // Writes only when the text differs, so a plain focus change fires no filter change.
            if (!getText().equals(filter.getFilterText())) {
                setting = true;
                filter.setFilterText(getText());
                setting = false;
            }
        }

        @Override public void focusLost(FocusEvent e) {
            change();
        }

        @Override public void actionPerformed(ActionEvent e) {
            change();
            // Enter commits the text and moves focus on, as Tab would.
            FocusManager.getCurrentManager().focusNextComponent();
        }
    }

    public static Component wrapElement(Filter filter, boolean forPopup) {
        // Filters the user cannot edit get glue, so callers still receive a component to lay out.
        if (!filter.isUserEditable()) return Box.createGlue();
        return wrapElement(filter, null, forPopup);
    }

    public static JComponent wrapElement(Filter filter,
        JComponent southComponent, boolean forPopup) {

        JPanel wrapPanel = new JPanel(new Lameout());
        wrapPanel.setBorder(
            BorderFactory.createTitledBorder(new LineBorder(Color.GRAY),
            filter.getFilterTypeName()));

        GBCHelper gbc = new GBCHelper().fillBoth();

        // Rows are stacked as text field, filter editor, then the optional south component. When a
        // filter editor exists, the text field gets no horizontal weight and the editor takes the
        // extra space.
        if (filter.supportsSetFilterText()) {
            FilterTextEditor filterTextEditor = new FilterTextEditor(filter) {
                @Override public Dimension getPreferredSize() {
                    // Using the minimum as the preferred size stops the field from asking for the
                    // width of its whole text.
                    return getMinimumSize();
                }
            };
            wrapPanel.add(filterTextEditor,
                gbc.xy(0, 0).weightx(filter.supportsCreateFilterEditor()
                    ? 0 : 1));
        }
        if (filter.supportsCreateFilterEditor()) {
            wrapPanel.add(filter.createFilterEditor(forPopup), gbc.xy(0, 1)
                .weightxy(1, 1));
        }
        if (southComponent != null) {
            wrapPanel.add(southComponent, gbc.xy(0, 2).weightx(0));
        }
        return wrapPanel;
    }

    private final XTPEnvironment environment;
    private Component filterComponent;

    private JTree tree;

    public boolean editFilter(Filter filter) {
        // Returns false and leaves the selection unchanged when the model has no path for the
        // filter.
        TreePath treePath = ((FilterTreeModel) tree.getModel()).getTreePath(filter);
        if (treePath != null) {
            tree.setSelectionPath(treePath);
            return true;
        }
        return false;
    }

    public FilterSettingsEditor(XTPEnvironment environment) {
        this.environment = environment;
        setLayout(new BorderLayout());

        FilterTreePanel treePanel = new FilterTreePanel(environment.getFilterTreeModel());
        // Single selection means each handler below gets at most one filter.
        treePanel.setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
        tree = treePanel.tree;
        add(treePanel, BorderLayout.WEST);
    }

    public void setFilter(Filter filter) {
        // Replaces the center editor, and null just clears it. revalidate and repaint are needed
        // because the children of a shown container changed.
        if (filterComponent != null) remove(filterComponent);
        if (filter != null) {
            add(filterComponent =
                    filter.createFilterEditor(false), BorderLayout.CENTER);
        } else {
            filterComponent = null;
        }
        revalidate();
        repaint();
    }

    private class FilterTreePanel extends TreePanel {

        public FilterTreePanel(TreeModel treeModel) {
            super(treeModel);
            tree.setRootVisible(false);
            tree.setCellRenderer(new DefaultTreeCellRenderer() {
                @Override public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded, boolean leaf, int row, boolean hasFocus) {
                    // Filter nodes show their filter name, or their type name when the filter has
                    // no name.
                    if (value instanceof Filter) {
                        Filter filter = (Filter)value;
                        value = filter.getFilterName();
                        if (value == null)
                            value = filter.getFilterTypeName();
                    }
                    return super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
                }
            });
        }

        private String getUniqueFilterName(Filter filter, String baseName,
                boolean initWithUniqueName) {
            // Uniqueness is checked only against filters of the same type. Callers treat a null
            // result as a cancel.
            Collection<String> currentNames =
                FilterSettingsEditor.this.environment.getFilterTreeModel()
                    .getNames(filter.getFilterType());
            return UniqueNameUtil.createUniqueName(baseName, currentNames,
                initWithUniqueName, false,
                Messages.getString("FilterSettingsEditor.thingType"), this);
        }

        @Override
        public void handleAdd(Object selection) {
            Filter filter = (Filter)selection;
            if (filter != null) {
                // The base name is built from the localized format and the selected filter's type
                // name. The clone gets the unique name and is then selected.
                String name = getUniqueFilterName(filter, MessageFormat.format(
                    Messages.getString("FilterSettingsEditor.newFilterNameFormat"),
                    filter.getFilterTypeName()), true);
                if (name != null) {
                    Filter newFilter = filter.clone();
                    newFilter.setFilterName(name);
                    FilterSettingsEditor.this.environment.addFilter(newFilter);
                    selectFilter(newFilter);
                }
            }
        }

        @Override
        public void handleRemove(Object selection) {
            Filter filter = (Filter)selection;
            if (filter != null) {
                int response = NiftyOptionPane.showConfirmDialog(this,
                    Messages.getString(
                    "FilterSettingsEditor.filterRemoveDialogText"),
                    Messages.getString(
                    "FilterSettingsEditor.filterRemoveDialogTitle"),
                    JOptionPane.YES_NO_OPTION,
                    "FilterRemoveDialog");
                // Any answer other than Yes leaves the filter in place.
                if (response == JOptionPane.YES_OPTION) {
                    FilterSettingsEditor
                        .this.environment.removeFilter(filter);
                }
            }
        }

        @Override
        public void handleRename(Object selection) {
            Filter filter = (Filter)selection;
            if (filter != null) {
                String name =
                    getUniqueFilterName(filter, filter.getFilterName(), false);
                if (name != null) {
                    FilterSettingsEditor
                        .this.environment.renameFilter(filter, name);
                    selectFilter(filter);
                }
            }
        }

        @Override
        public void handleSelection(Object selection) {
            Filter filter = (Filter)selection;
            setFilter(filter);
            if (filter != null) {
                // Only named filters count as entries that can be renamed or removed. For an
                // unnamed one, add stays on with its plain label; for a named one, add is switched
                // to its copy label.
                boolean isLeaf = filter.getFilterName() != null;
                setAddEnabled(true);
                setAddTextToCopy(isLeaf);
                setRenameEnabled(isLeaf);
                setRemoveEnabled(isLeaf);
            } else {
                setAddEnabled(false);
                setAddTextToCopy(false);
                setRenameEnabled(false);
                setRemoveEnabled(false);
            }
        }

        private void selectFilter(final Filter f) {
            TreePath path = FilterSettingsEditor.this.environment
                    .getFilterTreeModel().getTreePath(f);
            // Does nothing when the model has no path for the filter.
            if (path != null) tree.setSelectionPath(path);
        }

    }
}
