/*
 * Shows positions in a table backed by a `PositionsModel`, with a control bar above it holding a
 * checkbox that toggles closed positions and a combo box that chooses how positions are split.
 * Both controls call `checkFilters`, which pushes the current state of both controls into the
 * model. The constructor creates the model, then the components, then loads saved settings,
 * because `loadSettings` uses the table's row sorter and the controls. `saveSettings` writes the
 * checkbox state and the combo index into a child element, and range and filter changes from the
 * view framework are forwarded to the model.
 */
package de.lorvivia.xtpclient;

import de.lorvivia.clienttoolkit.GeneralComboBox;
import de.lorvivia.clienttoolkit.table.GeneralTable;
import de.lorvivia.clienttoolkit.table.GeneralTableCellRenderer;
import de.lorvivia.clienttoolkit.table.GeneralTableScrollPane;
import de.lorvivia.clienttoolkit.table.rowsorter.GeneralRowSorter;
import de.lorvivia.clienttoolkit.table.rowsorter.GeneralSortOrder;
import de.lorvivia.toolkit.UElement;
import de.lorvivia.toolkit.history.HistoryRange;
import de.lorvivia.xtpclient.filter.CompositeOrderFilterer;
import de.lorvivia.xtpclient.filter.Filter;
import de.lorvivia.xtpclient.table.ColumnDef;
import de.lorvivia.xtpclient.table.ExchangeTableCellEditor;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Arrays;
import java.util.EnumSet;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;

public final class PositionsView extends XTPView {

    private static final String POSITION_FILTER_EL = "positionFilter"; //$NON-NLS-1$
    private static final String POSITION_FILTER_SHOW_CLOSED_ATTR = "showClosed"; //$NON-NLS-1$
    private static final String POSITION_FILTER_SPLIT_BY_ATTR = "splitBy"; //$NON-NLS-1$

    private static final XTPView.Description<PositionsView> VIEW_DESCRIPTION =
            new XTPView.Description<>("positions", "PositionsView.viewName", PositionsView.class, //$NON-NLS-1$ //$NON-NLS-2$
                    EnumSet.of(XTPView.Description.Flag.HAS_RANGE, XTPView.Description.Flag.REQUIRES_ACCOUNT),
                    "positions", "positions"); //$NON-NLS-1$ //$NON-NLS-2$

    public static XTPView.Description<PositionsView> getViewDescription() {
        return VIEW_DESCRIPTION;
    }

    /**
     * Combo box item that pairs a split mode with its localized label; `toString` returns the
     * label, which is the text a Swing combo box shows by default.
     */
    private static class SplitByEntry {

        public final PositionsModel.SplitBy splitBy;
        public final String displayName;

        public SplitByEntry(PositionsModel.SplitBy splitBy, String displayName) {
            this.splitBy = splitBy;
            this.displayName = displayName;
        }

        @Override
        public String toString() {
            return displayName;
        }
    }

    private PositionsModel model;
    private GeneralTable tab;
    private GeneralTableScrollPane sp_tab;

    private JPanel panel_control;
    private JCheckBox showClosedPositionsCB;
    private GeneralComboBox<SplitByEntry> comb_splitby;

    public PositionsView(XTPEnvironment environment, UElement viewEl) {
        super(environment, VIEW_DESCRIPTION);
        model = new PositionsModel(environment);
        // The sum flags are copied from `XTPMain` into the model before the table is created on
        // it.
        model.setInstrumentSumsShown(XTPMain.tradeStats_showInstrumentSums);
        model.setTotalSumShown(XTPMain.tradeStats_showTotalSum);

        initComponents();

        loadSettings(viewEl);
    }

    private void initComponents() {
        tab = new GeneralTable(model);
        // The sorter is built from the model's column definitions; its sort keys are set later in
        // `loadSettings`, which therefore must run after this method.
        tab.setRowSorter(ColumnDef.createRowSorter(model, PositionsModel.COLUMN_DEFS));
        tab.setName("tab"); //$NON-NLS-1$
        tab.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        tab.setDefaultRenderer(PositionsModel.RefExchangeNameValue.class, new GeneralTableCellRenderer());
        // The two reference-exchange value classes get the same setup: a default renderer for
        // display and an `ExchangeTableCellEditor` for editing.
        tab.setDefaultEditor(PositionsModel.RefExchangeNameValue.class,
                new ExchangeTableCellEditor(new GeneralTableCellRenderer(false, true), true));
        tab.setDefaultRenderer(PositionsModel.RefExchangeSymbolValue.class, new GeneralTableCellRenderer());
        tab.setDefaultEditor(PositionsModel.RefExchangeSymbolValue.class,
                new ExchangeTableCellEditor(new GeneralTableCellRenderer(false, true), true));

        // disable drag&drop of rows
        tab.setDropTarget(null);

        sp_tab = new GeneralTableScrollPane(tab);

        panel_control = new JPanel();
        panel_control.setOpaque(isChildrenOpaque());

        showClosedPositionsCB = new JCheckBox();
        showClosedPositionsCB.setName("cb_showzeropos"); //$NON-NLS-1$
        showClosedPositionsCB.setOpaque(isChildrenOpaque());
        if (!showClosedPositionsCB.isOpaque()) {
            showClosedPositionsCB.putClientProperty("paintBackgroundEnabled", Boolean.FALSE); //$NON-NLS-1$
        }

        comb_splitby = new GeneralComboBox<>();
        comb_splitby.setName("comb_splitby"); //$NON-NLS-1$

        // The order of these four entries fixes the index saved under `splitBy`: 0 is NONE, 1
        // CURRENCY, 2 COUNTRY, 3 EXCHANGE. Reordering or inserting entries changes what existing
        // saved settings select.
        comb_splitby.addSafeItem(new SplitByEntry(PositionsModel.SplitBy.NONE, Messages.getString("PositionsView.noSplitText"))); //$NON-NLS-1$
        comb_splitby.addSafeItem(new SplitByEntry(PositionsModel.SplitBy.CURRENCY, Messages.getString("PositionsView.splitByCurrencyText"))); //$NON-NLS-1$
        comb_splitby.addSafeItem(new SplitByEntry(PositionsModel.SplitBy.COUNTRY, Messages.getString("PositionsView.splitByCountryText"))); //$NON-NLS-1$
        comb_splitby.addSafeItem(new SplitByEntry(PositionsModel.SplitBy.EXCHANGE, Messages.getString("PositionsView.splitByExchangeText"))); //$NON-NLS-1$

        Dimension prefSize = sp_tab.getPreferredSize();
        // The preferred height becomes the minimum height plus 150 px (for example, a minimum of
        // 40 gives 190); the width keeps the pane's own preference.
        prefSize.height = sp_tab.getMinimumSize().height + 150;
        sp_tab.setPreferredSize(prefSize);

        add(sp_tab, BorderLayout.CENTER);

        showClosedPositionsCB.setText(Messages.getString("PositionsView.showClosedPositionsCheckBoxText")); //$NON-NLS-1$
        // Starts selected, but `loadSettings` falls back to `false` when a filter element exists
        // without the `showClosed` attribute.
        showClosedPositionsCB.setSelected(true);
        showClosedPositionsCB.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                checkFilters();
            }
        });
        panel_control.add(showClosedPositionsCB);
        panel_control.add(new JLabel(Messages.getString("PositionsView.splitPositionsLabel"))); //$NON-NLS-1$
        panel_control.add(comb_splitby);
        comb_splitby.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                checkFilters();
            }
        });
        add(panel_control, BorderLayout.NORTH);

        model.addDatastateListener(new DatastateHandler());
        addPrintTableToPopupMenu(tab, null, false);
    }

    @Override
    public void cleanup() {
        // Disposes the model; the view should not use the model after this.
        model.dispose();
    }

    private void checkFilters() {
        // Both controls are read every time, so a change in either one resends both states; hiding
        // zero positions is the inverse of "show closed".
        model.setHideZeroPositions(!showClosedPositionsCB.isSelected());
        model.setSplitBy(comb_splitby.getSelectedItem().splitBy);
    }

    @Override
    public void loadSettings(UElement viewEl) {
        // set default sort order first - may get overwritten below
        tab.getGeneralRowSorter().setSortKeys(Arrays.asList(new GeneralRowSorter.SortKey(1, GeneralSortOrder.DESCENDING)));

        super.loadSettings(viewEl);

        // With no saved element, the defaults stay: checkbox selected, first split entry, and the
        // sort order above.
        if (viewEl != null) {
            UElement filterEl = viewEl.getUElementByTagNameIndex(POSITION_FILTER_EL, 0);
            if (filterEl != null) {
                showClosedPositionsCB.setSelected(filterEl.getBooleanAttribute(POSITION_FILTER_SHOW_CLOSED_ATTR, false));
                // The stored index goes straight to `setSelectedIndex`; it must lie within 0 to 3
                // to match an entry.
                comb_splitby.setSelectedIndex(filterEl.getIntegerAttribute(POSITION_FILTER_SPLIT_BY_ATTR, 0));
            }

            PortfolioView.loadReferenceExchanges(viewEl, model);
        }
    }

    @Override
    public UElement saveSettings(UElement parentEl) {
        UElement viewEl = super.saveSettings(parentEl);

        if (viewEl != null) {
            // Writes exactly the two attributes that `loadSettings` reads back; when the
            // superclass returns null, nothing is written.
            UElement filterEl = viewEl.createChildElement(POSITION_FILTER_EL);
            filterEl.setAttribute(POSITION_FILTER_SHOW_CLOSED_ATTR, Boolean.toString(showClosedPositionsCB.isSelected()));
            filterEl.setAttribute(POSITION_FILTER_SPLIT_BY_ATTR, comb_splitby.getSelectedIndex());

            PortfolioView.saveReferenceExchanges(viewEl, model);
        }

        return viewEl;
    }

    @Override
    public HistoryRange getDefaultRange() {
        // A newly opened view starts on today's range unless a range is restored.
        return HistoryRange.TODAY;
    }

    @Override
    public void rangeChanged(HistoryRange range) {
        model.setRange(range);
    }

    @Override
    public void filterChanged(Filter filter, int changeType) {
        // CHANGETYPE_EXPANSION and CHANGETYPE_REPLACEMENT only swap the filter on the model; any
        // other type restarts the model's update.
        if ((changeType != Filter.CHANGETYPE_REPLACEMENT) && (changeType != Filter.CHANGETYPE_EXPANSION)) {
            model.startUpdate();
        } else {
            // The cast requires that filters passed with a replacement or expansion change are
            // `CompositeOrderFilterer` instances.
            model.setFilter((CompositeOrderFilterer)filter);
        }
    }

    @Override
    public GeneralTable getStyledTable() {
        return tab;
    }

    public void datastateBeginChange() {
        // Job duration is 0 while the model's data changes and -1 once the change ends;
        // `datastateChanged` does nothing in between.
        setJobDuration(0);
    }

    public void datastateChanged() {
    }

    public void datastateEndChange() {
        setJobDuration(-1);
    }

}
