/*
 * Shows the scored results of an instrument search in a grouped, sortable table and turns the
 * selected rows into further actions. startSearch replaces the current SwingSearchLookup, which is
 * built from the search terms plus the exchanges and instrument types accepted by the view's
 * SearchFilter. Each change of the lookup runs its scored results through the view filter into
 * SearchModel. The datastate handler stays in a changing state while a lookup is LOOKING and is
 * released when that lookup stops or is replaced. With XTPMain.customer_cd set, right-click opens
 * a CDViewPopupMenu and double-click opens an order entry view; otherwise the popup offers a new
 * quote sheet and follow-up searches, and double-click sends the selection to a new quote sheet.
 */
package de.lorvivia.xtpclient;

import com.ibm.icu.text.MessageFormat;

import de.lorvivia.clienttoolkit.MousePopupAdapter;
import de.lorvivia.clienttoolkit.XTPComboBox;
import de.lorvivia.clienttoolkit.plaf.sion.SionComboBoxUI;
import de.lorvivia.clienttoolkit.table.GeneralTable;
import de.lorvivia.clienttoolkit.table.GeneralTableScrollPane;
import de.lorvivia.clienttoolkit.table.rowsorter.GeneralRowSorter;
import de.lorvivia.clienttoolkit.table.rowsorter.GeneralSortOrder;
import de.lorvivia.toolkit.UElement;
import de.lorvivia.xtpclient.cdorderentry.CDOrderEntryView;
import de.lorvivia.xtpclient.filter.Filter;
import de.lorvivia.xtpclient.filter.FilterExchange;
import de.lorvivia.xtpclient.filter.FilterInstrumentType;
import de.lorvivia.xtpclient.filter.InstrumentExchangeFilterer;
import de.lorvivia.xtpclient.filter.SearchFilter;
import de.lorvivia.xtpclient.groupingtable.GroupingTableMargin;
import de.lorvivia.xtpclient.lookup.Lookup;
import de.lorvivia.xtpclient.lookup.SwingInstrumentExchangeLookup;
import de.lorvivia.xtpclient.lookup.SwingSearchLookup;
import de.lorvivia.xtpclient.net.QuoteNetHandler;
import de.lorvivia.xtpclient.table.ColumnDef;
import de.lorvivia.xtpclient.table.ScoreTableCellRenderer;
import de.lorvivia.xtpclient.worksheet.XTPWorksheet;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Logger;

import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.TransferHandler;
import javax.swing.border.EmptyBorder;
import javax.swing.table.TableColumn;

public class SearchView extends XTPView {

    private final static Logger logger = Logger.getLogger(SearchView.class.getName());

    /**
     * Registers the view under the id "search" with the HAS_SEARCH flag; getViewDescription hands
     * out this one shared instance.
     */
    private static final XTPView.Description<SearchView> VIEW_DESCRIPTION =
            new XTPView.Description<SearchView>("search",  // $NON-NLS-1$
                    "SearchView.viewName",  // $NON-NLS-1$
                    SearchView.class,
                    EnumSet.of(XTPView.Description.Flag.HAS_SEARCH),
                    "search", "search");  // $NON-NLS-1$ // $NON-NLS-2$

    public static XTPView.Description<SearchView> getViewDescription() {
        return VIEW_DESCRIPTION;
    }

    /**
     * Empty terms create no view; otherwise the view is created through the environment, and its
     * search is started before the view is opened.
     */
    public static void createSearchWin(XTPWorksheet worksheet, String searchterms) {
        if (searchterms.length() < 1)
            return;
        final SearchView searchView = worksheet.getEnvironment().createView(worksheet, getViewDescription(), null);
        searchView.startSearch(searchterms);
        searchView.open();
    }

    private final SearchModel      model;
    private final SearchResultTable table;

    /**
     * Current lookup, null until the first non-empty search; startSearch replaces it, and
     * filterChanged and updateSearchResults read it.
     */
    private SwingSearchLookup  searchLookup;

    public SearchView(XTPEnvironment environment, UElement viewEl) {
        super(environment, VIEW_DESCRIPTION);
        model = new SearchModel();
        table = new SearchResultTable(model);
        table.setName("tab_result");  // $NON-NLS-1$
        table.setRowSorter(ColumnDef.createGroupingRowSorter(model, 0, SearchModel.COLUMN_DEFS));
        // keep initial table sorted by score (descending)
        table.getGeneralRowSorter().setSortKeys(Arrays.asList(new GeneralRowSorter.SortKey(0, GeneralSortOrder.DESCENDING)));
        final JMenuItem openInQuoteSheetMI = new JMenuItem();
        openInQuoteSheetMI.setName("mit_add_new");  // $NON-NLS-1$
        openInQuoteSheetMI.setText(Messages.getString("SearchView.openInNewQuoteSheetMenuText")); //$NON-NLS-1$
        // Opens the instrument exchanges of the selected rows in a new quote sheet.
        openInQuoteSheetMI.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                addTickers();
            }
        });
        final JPopupMenu pop = new JPopupMenu();
        pop.setName("pop_add");  // $NON-NLS-1$
        // The fixed popup is filled only when customer_cd is off; it then gets the quote-sheet
        // item and search-for items for model columns 1, 4, 5 and 7, each of which searches again
        // with the selected row's value in that column.
        if (!XTPMain.customer_cd) {
            pop.add(openInQuoteSheetMI);
            pop.addSeparator();
            pop.add(new SearchForMenuItem(1));
            pop.add(new SearchForMenuItem(4));
            pop.add(new SearchForMenuItem(5));
            pop.add(new SearchForMenuItem(7));
        }
        table.addMouseListener(new MousePopupAdapter() {
            @Override
            public void popupTriggered(MouseEvent e) {
                // No menu appears while no row is selected.
                if (table.getSelectedRowCount() <= 0)
                    return;
                if (XTPMain.customer_cd) {
                    // The row under the pointer is preferred, with the first selected row as
                    // fallback; that row becomes the selection if it is not already part of it, so
                    // the menu and the selection refer to the same instrument.
                    int rowViewIx = table.rowAtPoint(e.getPoint());
                    if (rowViewIx < 0)
                        rowViewIx = table.getSelectedRow();
                    final CDViewPopupMenu m;
                    if (rowViewIx < 0) {
                        m = new CDViewPopupMenu(SearchView.this);
                    } else {
                        if (!table.isRowSelected(rowViewIx))
                            table.setRowSelectionInterval(rowViewIx, rowViewIx);
                        m = new CDViewPopupMenu(SearchView.this, getInstrumentExchange(rowViewIx));
                    }
                    m.show(e.getComponent(), e.getX(), e.getY());
                } else {
                    pop.show(e.getComponent(), e.getX(), e.getY());
                }
            }
            @Override
            public void mousePressed(MouseEvent e) {
                // Selecting the pressed row before super.mousePressed means a popup triggered on
                // press already sees that row selected, while an existing multi-row selection that
                // contains it is kept.
                int row = table.rowAtPoint(e.getPoint());
                if (!table.isRowSelected(row))
                    table.getSelectionModel().setSelectionInterval(row, row);
                super.mousePressed(e);
            }
            @Override
            public void mouseClicked(MouseEvent e) {
                // In customer_cd mode, a plain double-click outside the symbol column opens a
                // CDOrderEntryView for the row's instrument exchange; rows that resolve to none
                // are ignored.
                if (XTPMain.customer_cd) {
                    if (!e.isPopupTrigger() && e.getClickCount() == 2) {
                        int rowViewIx = table.rowAtPoint(e.getPoint());
                        int colViewIx = table.columnAtPoint(e.getPoint());
                        // columnAtPoint returns -1 off the columns; that is kept as -1 so it never
                        // matches the IX_SYMBOL column excluded below.
                        int colModelIx = colViewIx == -1 ? -1 : table.convertColumnIndexToModel(colViewIx);
                        if (colModelIx != SearchModel.IX_SYMBOL) {
                            InstrumentExchange instrumentExchange = getInstrumentExchange(rowViewIx);
                            if (instrumentExchange != null) {
                                CDOrderEntryView cdoev = getEnvironment().createView(getWorksheet(), CDOrderEntryView.VIEW_DESCRIPTION, null);
                                if (cdoev != null)
                                    cdoev.setInstrumentExchangeLookup(new SwingInstrumentExchangeLookup(instrumentExchange));
                            }
                        }
                    }
                } else if (e.getClickCount() > 1) {
                    // Outside customer_cd, any click count above one copies the selection into a
                    // new quote sheet and closes this view unless Shift is held; returning here
                    // skips super.mouseClicked.
                    addTickers();
                    if ((e.getModifiers() & ActionEvent.SHIFT_MASK) == 0)
                        close();
                    return;
                }
                super.mouseClicked(e);
            }
            // Resolves one InstrumentExchange for a view row. A child row yields its own entry,
            // and a one-child group returns that child unchanged. A group with several children is
            // reduced to the instrument of its first child, listed on the home exchange or on the
            // first listed exchange when no home exchange is set. That listing is looked up by the
            // key instrumentID + "." + exchangeID.
            private InstrumentExchange getInstrumentExchange(int rowViewIx) {
                List<InstrumentExchange> selectedInstrumentExchanges = table.getInstrumentExchanges(new int[]{rowViewIx});
                if (selectedInstrumentExchanges.isEmpty())
                    return null;
                InstrumentExchange instrumentExchange = selectedInstrumentExchanges.get(0);
                if (selectedInstrumentExchanges.size() > 1) {
                    Instrument instrument = selectedInstrumentExchanges.get(0).getInstrument();
                    Exchange exchange = instrument.getHomeExchange();
                    if (exchange == null)
                        exchange = instrument.getExchanges().get(0);
                    if (exchange != null)
                        instrumentExchange = InstrumentExchange.getInstrumentExchange(instrument.getID() + "." + exchange.getID());  //$NON-NLS-1$
                }
                return instrumentExchange;
            }
        });
        // The grouping margin lives inside the scroll pane: after each layout it is moved below
        // the column header and resized by checkSize, and the empty left border reserves its width
        // so the cells do not lie under it.
        final GroupingTableMargin tableGroupingMargin = new GroupingTableMargin(table);
        final GeneralTableScrollPane tableScrollpane = new GeneralTableScrollPane(table) {
            @Override
            public void doLayout() {
                super.doLayout();
                tableGroupingMargin.setLocation(0, getColumnHeader().getHeight());
                tableGroupingMargin.checkSize();
            }
        };
        tableScrollpane.setBorder(new EmptyBorder(0, GroupingTableMargin.getMarginWidth(), 0, 0));
        tableScrollpane.add(tableGroupingMargin);
        setLayout(new BorderLayout());
        add(tableScrollpane, BorderLayout.CENTER);
        // Settings from viewEl are applied last, once the table, sorter and menus exist.
        loadSettings(viewEl);
    }

    /**
     * Table of search results with row-only selection, drag-out of tickers and no grid lines.
     */
    private static class SearchResultTable extends GeneralTable {
        public SearchResultTable(SearchModel model) {
            super(model);
            setShowGrid(false);
            setIntercellSpacing(new Dimension(0, 0));
            setColumnSelectionAllowed(false);
            // Drag export goes through SWTransferHandler, and the null drop target keeps the table
            // from accepting drops.
            setDragEnabled(true);
            setTransferHandler(new SWTransferHandler());
            setDropTarget(null);
            setDefaultRenderer(SearchModel.SearchResult.class, new ScoreTableCellRenderer());
            // With auto-resize off, each of the first five columns gets a preferred width equal to
            // the pixel width of a reference text in the table font plus 8, so the widths follow
            // the font rather than the viewport.
            setAutoResizeMode(AUTO_RESIZE_OFF);
            for (int c=0; c < 5; c++) {
                TableColumn col = getColumnModel().getColumn(c);
                String reftxt = null;
                switch (c) {
                case 0:
                    reftxt = "  Score";  // $NON-NLS-1$
                    break;
                case 1:
                    reftxt = "  Symbol";  // $NON-NLS-1$
                    break;
                case 2:
                    reftxt = "ABC, ABC, ABC";  // $NON-NLS-1$
                    break;
                case 3:
                    reftxt = "XX0000000000";  // $NON-NLS-1$
                    break;
                case 4:
                    reftxt = "000000";  // $NON-NLS-1$
                    break;
                }
                col.setPreferredWidth(SwingUtilities.computeStringWidth(getFontMetrics(getFont()), reftxt) + 8);
            }
        }
        /**
         * Exports the selection as a TickerTransferable holding one TickerEntryLookup per selected
         * instrument exchange, so a group row contributes all of its children.
         */
        private class SWTransferHandler extends TransferHandler {
            @Override
            protected Transferable createTransferable(JComponent comp) {
                TickerTransferable trans = new TickerTransferable((JTable) comp);
                List<InstrumentExchange> instrumentExchanges = getSelectedInstrumentExchanges();
                for (InstrumentExchange instrumentExchange : instrumentExchanges) {
                    trans.add(new TickerEntryLookup(instrumentExchange));
                }
                return trans;
            }
            @Override
            public int getSourceActions(JComponent comp) {
                if (((JTable)comp).getSelectedRowCount() > 0)
                    return COPY;
                else
                    return NONE;
            }
        }
        public List<InstrumentExchange> getSelectedInstrumentExchanges() {
            return getInstrumentExchanges(getSelectedRows());
        }
        /**
         * Maps view rows to model rows and collects their instrument exchanges. A
         * SearchResultChild adds its one entry; any other result is treated as a
         * SearchResultContainer and adds all of its children in order. Rows whose model index is
         * negative are skipped. For example, a selected group with three children plus one
         * separate child row yields four entries.
         */
        private List<InstrumentExchange> getInstrumentExchanges(int[] rows) {
            List<InstrumentExchange> ies = new ArrayList<InstrumentExchange>(rows.length);
            for (int r = 0; r < rows.length; ++r) {
                int rowModelIx = convertRowIndexToModel(rows[r]);
                if (rowModelIx >= 0) {
                    SearchModel.SearchResult res = ((SearchModel)getModel()).getSearchResult(rowModelIx);
                    if (res instanceof SearchModel.SearchResultChild)
                        ies.add(((SearchModel.SearchResultChild)res).instrumentExchange);
                    else {
                        SearchModel.SearchResultContainer container = (SearchModel.SearchResultContainer)res;
                        for (SearchModel.SearchResultChild sr : container.unmodifiableChildren)
                            ies.add(sr.instrumentExchange);
                    }
                }
            }
            return ies;
        }
    }

    /**
     * Exchanges accepted by the "exchange" sub-filter of the view's SearchFilter; startSearch
     * passes them to each new lookup.
     */
    private Set<Exchange> getAcceptedExchanges() {
        SearchFilter searchFilter = (SearchFilter) getFilter();
        FilterExchange filter = (FilterExchange) searchFilter.getSubFilter("exchange");  // $NON-NLS-1$
        return filter.getAcceptedExchanges();
    }

    /**
     * Returns null when QuoteNetHandler reports that search instrument filtering is unsupported,
     * so the lookup gets no type set; otherwise the types come from the "instrumentType"
     * sub-filter.
     */
    private Set<Instrument.Type> getAcceptedInstrumentTypes() {
        if (!QuoteNetHandler.isSearchInstrumentFilterSupported())
            return null;
        SearchFilter searchFilter = (SearchFilter) getFilter();
        FilterInstrumentType filter = (FilterInstrumentType) searchFilter.getSubFilter("instrumentType");  // $NON-NLS-1$
        return filter.getAcceptedInstrumentTypes();
    }

    /**
     * Empty terms are ignored and leave the current lookup and results in place.
     */
    public void startSearch(String newterms) {
        if (newterms.length() < 1)
            return;
        // The old lookup is detached first so that its later changes no longer reach the model. If
        // it was still LOOKING, its open datastate change is ended here, because its listener is
        // gone and can no longer end it; this keeps begin and end calls paired.
        if (searchLookup != null) {
            searchLookup.removeLookupChangeListener(lookupChangeListener);
            if (searchLookup.getState() == Lookup.State.LOOKING)
                datastateHandler.datastateEndChange();
        }
        searchLookup = new SwingSearchLookup(newterms, getAcceptedExchanges(), getAcceptedInstrumentTypes());
        // A lookup that is not LOOKING right after construction gets neither a listener nor a
        // datastate change; its results are read only by the refresh below.
        if (searchLookup.getState() == Lookup.State.LOOKING) {
            datastateHandler.datastateBeginChange();
            searchLookup.addLookupChangeListener(lookupChangeListener);
        }
        // Shows the new lookup's current results at once, replacing the old ones, and then adds
        // the terms to the title's search combo box through addItemNoNotify.
        updateSearchResults();
        getTBMXTitleComponent().getSearchComboBox().addItemNoNotify(newterms);
    }

    /**
     * Popup item labelled with the display name of one SearchModel column, with a component name
     * built from the column id; choosing it searches for the selected row's value in that column.
     */
    private class SearchForMenuItem extends JMenuItem {
        @SuppressWarnings("synthetic-access")
        public SearchForMenuItem(final int columnIx) {
            super(MessageFormat.format(Messages.getString("SearchView.searchForThisMenuFormat"),   // $NON-NLS-1$
                                       new Object[] { SearchModel.COLUMN_DEFS[columnIx].getDisplayName() }));
            setName("SearchFor" + SearchModel.COLUMN_DEFS[columnIx].id + "Item");  //$NON-NLS-1$ //$NON-NLS-2$
            addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent evt) {
                    searchFor(columnIx);
                }
            });
        }
    }

    /**
     * Builds a new QuoteSheetModel with one ticker per selected instrument exchange and clears its
     * changed flag. It then shows the model in a quote sheet view for this worksheet from a
     * one-shot Swing timer that fires after 333 ms, so the sheet appears only after the current
     * event has been handled.
     */
    private void addTickers() {
        final QuoteSheetModel qs = new QuoteSheetModel(environment);
        List<InstrumentExchange> instrumentExchanges = table.getSelectedInstrumentExchanges();
        for (InstrumentExchange ie : instrumentExchanges) {
            qs.addTicker(-1, new SwingInstrumentExchangeLookup(ie), 0, 9, true);
        }
        qs.resetChanged();
        Timer t = new Timer(333, new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                QuoteSheetView.showQuoteSheetView(qs, getWorksheet());
            }
        });
        t.setRepeats(false);
        t.start();
    }

    /**
     * Uses the first selected row and does nothing when none is selected. The value in model
     * column what becomes the new terms via toString; an empty string leaves the search unchanged
     * because of startSearch's length check.
     */
    private void searchFor(int what) {
        int selectedRowViewIx = table.getSelectedRow();
        if (selectedRowViewIx == -1)
            return;
        String terms = model.getValueAt(table.convertRowIndexToModel(selectedRowViewIx),
                                        what).toString();
        startSearch(terms);
    }

    @Override
    public GeneralTable getStyledTable() {
        return table;
    }

    @Override
    public void filterChanged(Filter filter, int changeType) {
        if (searchLookup != null && searchLookup.getRequest() != null) {
            startSearch(searchLookup.getRequest());
        }
    }

    /**
     * Keeps only the results the view's InstrumentExchangeFilterer accepts and renumbers each by
     * its position among the kept ones. If results 0, 1 and 2 arrive and only 0 and 2 pass, they
     * get numbers 0 and 1. setResultNum changes the lookup's own objects. A missing lookup or
     * result list hands the model null.
     */
    private void updateSearchResults() {
        logger.finest("Starting search filtering");
        List<ScoredInstrumentExchange> searchResults = searchLookup == null ? null : searchLookup.getScoredInstrumentExchanges();
        List<ScoredInstrumentExchange> filteredSearchResults = null;
        if (searchResults != null) {
            InstrumentExchangeFilterer filter = (InstrumentExchangeFilterer) getFilter();
            filteredSearchResults = new ArrayList<ScoredInstrumentExchange>();
            for (ScoredInstrumentExchange sie : searchResults) {
                if (filter.filterInstrumentExchange(sie.instrumentExchange)) {
                    sie.setResultNum(filteredSearchResults.size());
                    filteredSearchResults.add(sie);
                }
            }
        }
        model.setSearchResults(filteredSearchResults);
        logger.finest("Done search filtering");
    }

    /**
     * Runs on each lookup change: the model is refreshed every time, and the datastate change
     * begun in startSearch is ended once the lookup leaves LOOKING.
     */
    private final Lookup.ChangeListener lookupChangeListener = new Lookup.ChangeListener() {
        @Override
        public void lookupChanged(Lookup lookup) {
            updateSearchResults();
            if (lookup.getState() != Lookup.State.LOOKING)
                datastateHandler.datastateEndChange();
        }
    };

    /**
     * startSearch and lookupChangeListener pair its datastateBeginChange and datastateEndChange
     * calls around each LOOKING lookup.
     */
    private final XTPView.DatastateHandler datastateHandler = new XTPView.DatastateHandler();

    @Override
    protected XTPTitleComponent createTBMXTitleComponent() {
        XTPTitleComponent titleComponent = super.createTBMXTitleComponent();
        XTPComboBox searchComboBox = titleComponent.getSearchComboBox();
        if (searchComboBox != null)
            searchComboBox.putClientProperty(SionComboBoxUI.HIDE_ARROW_BUTTON_CLIENT_PROPERTY, !XTPMain.searchView_comboBoxArrow_enabled);
        return titleComponent;
    }
}
