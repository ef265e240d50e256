/*
 * Shows live quote rows for one instrument on all its exchanges and keeps the selected row in step
 * with the instrument exchange lookup shared with linked views. An incoming lookup for a new
 * instrument clears the quote sheet and requests that instrument on all exchanges; a lookup for
 * another exchange of the same instrument only moves the selection. Selecting a row publishes that
 * row's instrument exchange as the view's new lookup. The quote sheet, filtered model, sorted
 * table and its selection model are shared by these paths. Customer-specific mouse handling can
 * prefill an order entry view from a clicked bid or ask cell.
 */
package de.lorvivia.xtpclient;

import de.lorvivia.clienttoolkit.table.GeneralTable;
import de.lorvivia.clienttoolkit.table.GeneralTableScrollPane;
import de.lorvivia.toolkit.UElement;
import de.lorvivia.xtpclient.cdorderentry.BuySell;
import de.lorvivia.xtpclient.cdorderentry.CDOrderEntryView;
import de.lorvivia.xtpclient.groupingtable.GroupingListSelectionModel;
import de.lorvivia.xtpclient.lookup.SwingInstrumentExchangeLookup;
import de.lorvivia.xtpclient.marketdata.Ticker;
import de.lorvivia.xtpclient.table.ColumnDef;

import java.util.EnumSet;

import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 *
 * displays all exchanges to the Instrument/InstrumentExchange selected in another view
 *
 */
public class AllExchangesView extends XTPView {
    public static final Description<AllExchangesView> VIEW_DESCRIPTION = new Description<AllExchangesView>(
            "allExchanges",
            "AllExchangesView.viewName",
            AllExchangesView.class,
            EnumSet.of(Description.Flag.HAS_INSTRUMENTEXCHANGE,
                    Description.Flag.HAS_COLOUR_GROUP,
                    Description.Flag.HAS_ACCOUNT),
            "allExchanges",
            "allExchanges");

    private FilteredQuoteSheetModel         model;
    private QuoteTable                      table;


    public AllExchangesView( XTPEnvironment environment, UElement viewEl ) {
        super( environment, VIEW_DESCRIPTION );

        // Both false flags are passed to the filtered model as they stand; the row-count override
        // below reads the underlying quote sheet's count, so an empty sheet yields 0 rows, not -1.
        model = new FilteredQuoteSheetModel( environment, false, false ) {
            @Override
            public int getRowCount() {
                // show one row less than the underlying quote sheet
                return Math.max( 0, super.getRowCount() - 1 );
            }
        };
        model.setQuoteSheet( new QuoteSheetModel( environment ));
        model.addDatastateListener( new XTPView.DatastateHandler());
        model.addTableModelListener( new QuoteTable.FlashTableModelHandler( environment, model ));

        table = new QuoteTable( environment, false, false, false );
        table.setModel( model );
        // The selection model is replaced before the mode is set, so single selection applies to
        // the grouping model.
        table.setSelectionModel( new GroupingListSelectionModel( table ));
        table.setName( "table" );
        // With a row sorter, view and model row indices differ, which is why every lookup below
        // goes through convertRowIndexToModel.
        table.setRowSorter( ColumnDef.createRowSorter( model, QuoteSheetModel.COLUMN_DEFS ));
        table.setSelectionMode(  ListSelectionModel.SINGLE_SELECTION );
        table.initialiseColumnSizes( true );
        table.addMouseListener( new QuoteTable.QuoteTableMouseHandler( this ));
        table.getSelectionModel().addListSelectionListener( new ListSelectionListener() {
            public void valueChanged( ListSelectionEvent e ) {
                // Interim events while the selection is adjusting are skipped;
                // instrumentExchangeLookupChanged sets the adjusting flag while it reloads
                // tickers, so the clearing and refilling of rows does not publish lookups.
                if (e != null && e.getValueIsAdjusting()) return;
                final InstrumentExchange selectedInstrumentExchange = getSelectedInstrumentExchange();
                final SwingInstrumentExchangeLookup lookup = getInstrumentExchangeLookup();
                final InstrumentExchange viewInstrumentExchange = lookup == null ? null : lookup.getInstrumentExchange();
                // Reference comparison: when the selected row already matches the view's lookup,
                // nothing is published, avoiding a redundant lookup change.
                if (viewInstrumentExchange == selectedInstrumentExchange) return; // same value
                if (selectedInstrumentExchange == null) {
                    // A cleared selection, for example after rows were removed, does not publish
                    // null; the row of the current lookup is reselected instead.
                    adjustSelection( viewInstrumentExchange ); // try to restore our prior selection
                } else {
                    setInstrumentExchangeLookup( new SwingInstrumentExchangeLookup( selectedInstrumentExchange ));
                }
            }
        });

        if (XTPMain.customer_cd) {
            LevelTwoView.installCDTransferHandler(this);
            table.addMouseListener(new CDTableMouseHandler(this) {
                // Maps a model column index to an order side: the bid columns give SELL,
                // the ask columns give BUY, any other column gives null.
                public BuySell getBuySellForColumn(int columnModelIx) {
                    if (columnModelIx == QuoteSheetModel.IX_BID + QuoteSheetModel.IXO_PRICE || columnModelIx == QuoteSheetModel.IX_BID + QuoteSheetModel.IXO_SIZE
                            || columnModelIx == QuoteSheetModel.IX_BID + QuoteSheetModel.IXO_TIME || columnModelIx == QuoteSheetModel.IX_OPENBID_SIZE)
                        return BuySell.SELL;
                    if (columnModelIx == QuoteSheetModel.IX_ASK + QuoteSheetModel.IXO_PRICE || columnModelIx == QuoteSheetModel.IX_ASK + QuoteSheetModel.IXO_SIZE
                            || columnModelIx == QuoteSheetModel.IX_ASK + QuoteSheetModel.IXO_TIME || columnModelIx == QuoteSheetModel.IX_OPENASK_SIZE)
                        return BuySell.BUY;
                    return null;
                }

                public void setPriceAndSize(int columnModelIx, int rowModelIx, BuySell orderType, CDOrderEntryView orderEntryView) {
                    Ticker.AgingOwnOrderTick tick = null;
                    // The row index comes straight from the mouse handler as a model index, so no
                    // view-to-model conversion happens here.
                    QuoteSheetModel.TickerEntry tv = model.getTickerEntryAtRow(rowModelIx);
                    if (orderType == BuySell.BUY) {
                        // Bid and ask ticks are read through the model's filter and the view's
                        // current account.
                        tick = tv.getAskTick(environment, null, model.getFilter(), account);
                    } else if (orderType == BuySell.SELL) {
                        tick = tv.getBidTick(environment, null, model.getFilter(), account);
                    }

                    if (tick != null) {
                        final double price = tick.val;
                        orderEntryView.setOrder1Limit(price);
                        // Only the ask and bid price columns keep the tick price as limit; for every other
                        // column the limit just set is overwritten with 0.
                        if (columnModelIx != QuoteSheetModel.IX_ASK + QuoteSheetModel.IXO_PRICE && columnModelIx != QuoteSheetModel.IX_BID + QuoteSheetModel.IXO_PRICE)
                            orderEntryView.setOrder1Limit(0);

                        // Clamps the cumulative size so that, for example, 3,000,000,000 becomes
                        // 2,147,483,647 instead of wrapping to a negative int.
                        final int size = (int) Math.min((long) Integer.MAX_VALUE, tick.getCumSize());
                        orderEntryView.setOrder1Size(size);
                    }
                }
            });
        }
        table.setDropTarget(null);

        add( new GeneralTableScrollPane( table ));
        // Settings are loaded last, after the model, table and its handlers exist.
        loadSettings( viewEl );
    }


    @Override
    protected XTPTitleComponent createTBMXTitleComponent() {
        final XTPTitleComponent titleComponent = super.createTBMXTitleComponent();
        titleComponent.getInfoButton().setVisible(false);
        titleComponent.getInstrumentExchangePicker().setVisible( false );
        return titleComponent;
    }

    @Override
    public GeneralTable getStyledTable() {
        return table;
    }

    @Override
    public void cleanup() {
        // After cleanup the model has no quote sheet, so later calls to
        // instrumentExchangeLookupChanged return at the null check.
        table.cleanup();
        model.setQuoteSheet(null);
    }

    @Override
    public void instrumentExchangeLookupChanged( SwingInstrumentExchangeLookup lookup ) {
        final QuoteSheetModel qs = model.getQuoteSheet();
        if (qs == null) return;
        if (lookup == null || lookup.getInstrument() == null) {
            qs.clearTickers();
        } else {
            final InstrumentExchange oldInstrumentExchange = getSelectedInstrumentExchange();
            final Instrument oldInstrument = oldInstrumentExchange == null ? null : oldInstrumentExchange.getInstrument();
            // Instruments are compared by reference; a match means the rows already show this
            // instrument.
            if (oldInstrument != null && oldInstrument == lookup.getInstrument() ) {
                if (oldInstrumentExchange != lookup.getInstrumentExchange()) {
                    adjustSelection( lookup.getInstrumentExchange() ); // only adjust selection without changing table
                }
            } else {
                // The prior adjusting flag is saved so the deferred task can restore it rather
                // than forcing it to false.
                final boolean oldAdjusting = table.getSelectionModel().getValueIsAdjusting();
                table.getSelectionModel().setValueIsAdjusting( true );
                qs.clearTickers();
                // "*" requests the instrument on all exchanges
                qs.addTicker( new TickerEntryLookup( lookup.getInstrument().getID(), "*" ), 0, 9, false );
                // Selection and the restored adjusting flag run later on the event thread, after
                // events already queued there have been handled.
                SwingUtilities.invokeLater( new Runnable() {
                    public void run() {
                        adjustSelection( lookup.getInstrumentExchange());
                        table.getSelectionModel().setValueIsAdjusting( oldAdjusting );
                    }
                });
            }
        }
    }

    @Override
    public void accountChanged( Account account ) {
        model.setAccount( account );
    }


    /**
     * Returns null when no row is selected, the row has no model index, or the row has no ticker
     * entry or lookup.
     */
    private InstrumentExchange getSelectedInstrumentExchange() {
        final int selectedRowViewIx = table.getSelectedRow();
        if (selectedRowViewIx < 0) return null;
        final int selectedRowModelIx = table.convertRowIndexToModel( selectedRowViewIx );
        if (selectedRowModelIx < 0) return null;
        final QuoteSheetModel.TickerEntry tickerEntry = table.getQuoteSheet().getTickerEntryAtRow( selectedRowModelIx );
        if (tickerEntry == null) return null;
        SwingInstrumentExchangeLookup lookup = tickerEntry.getLookup( null );
        return lookup == null ? null : lookup.getInstrumentExchange();
    }

    /**
     * Scans rows in view order and selects the first whose instrument exchange is the same object;
     * with no match the selection is left unchanged.
     */
    private void adjustSelection( InstrumentExchange instrumentExchange ) {
        for( int i = 0; i < table.getRowCount(); ++i ) {
            final int modelIx = table.convertRowIndexToModel( i );
            if (modelIx < 0) continue;
            QuoteSheetModel.TickerEntry tickerEntry = table.getQuoteSheet().getTickerEntryAtRow( modelIx );
            if (tickerEntry == null) continue;
            SwingInstrumentExchangeLookup lookup = tickerEntry.getLookup( null );
            if (lookup == null) continue;
            if (lookup.getInstrumentExchange() == instrumentExchange) {
                // found it -> select it !
                table.getSelectionModel().setSelectionInterval( i, i );
                return;
            }
        }
    }
}
