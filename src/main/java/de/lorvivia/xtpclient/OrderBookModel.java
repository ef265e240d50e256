/*
 * Swing table model for an order book: it turns the orders delivered by a BookRequestManager
 * request into a flat list of rows, where each order owns one block made of a main row, an
 * optional open-remainder row and optional execution rows. Book, ticker and lookup callbacks may
 * arrive on other threads; they only record changes in the shared Updates object under its lock
 * and then wake the refresh thread manager. Its handleThreadOutput applies those changes on the
 * event thread, either through remakeList or through targeted repaint events. A request is only
 * issued once both a range and a filter are set, and dispose cancels it and drops every ticker and
 * lookup listener. Column definitions, comparators, cell formatters and style descriptors are
 * static tables indexed by running counters, so their declaration order matters.
 */
package de.lorvivia.xtpclient;

import de.lorvivia.clienttoolkit.Util;
import de.lorvivia.clienttoolkit.XTPSkin;
import de.lorvivia.clienttoolkit.table.GeneralTable;
import de.lorvivia.clienttoolkit.table.GeneralTableCellFormatting;
import de.lorvivia.toolkit.NaturalOrderComparator;
import de.lorvivia.toolkit.history.HistTick;
import de.lorvivia.toolkit.history.HistoryRange;
import de.lorvivia.xtpclient.filter.CompositeOrderFilterer;
import de.lorvivia.xtpclient.filter.OrderFilterer;
import de.lorvivia.xtpclient.groupingtable.GroupingListSelectionModel;
import de.lorvivia.xtpclient.groupingtable.GroupingTableModel;
import de.lorvivia.xtpclient.lookup.InstrumentExchangeLookup;
import de.lorvivia.xtpclient.lookup.Lookup;
import de.lorvivia.xtpclient.lookup.SwingInstrumentLookup;
import de.lorvivia.xtpclient.marketdata.Ticker;
import de.lorvivia.xtpclient.marketdata.TickerListener;
import de.lorvivia.xtpclient.orders.Order;
import de.lorvivia.xtpclient.orders.OrderExec;
import de.lorvivia.xtpclient.orders.OrderGroup;
import de.lorvivia.xtpclient.orders.OrderSnapshot;
import de.lorvivia.xtpclient.table.CellStyleDescriptor;
import de.lorvivia.xtpclient.table.ColumnDef;
import de.lorvivia.xtpclient.table.DoubleCellFormatting;
import de.lorvivia.xtpclient.table.ExtendedNumber;
import de.lorvivia.xtpclient.table.LongCellFormatting;
import de.lorvivia.xtpclient.table.XTPTableModel;

import java.awt.Color;
import java.awt.EventQueue;
import java.awt.Rectangle;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

import javax.swing.JViewport;
import javax.swing.ListSelectionModel;

/**
 * Rows are OrderEntry objects held in entries. The row-object mapping resolves an order to its
 * first row, and the grouping interface exposes two levels: the rows of one order, and the orders
 * that share an OrderGroup.
 */
public final class OrderBookModel extends XTPTableModel.RowObjectTableModel<Order>
    implements BookRequestManager.Listener, TickerListener.HighPriorityTickerListener, GroupingTableModel {
  private static final Logger L = Logger.getLogger(OrderBookModel.class.getName());
  
  /**
   * Style IDs of the three descriptors built near the end of the class; ORDER_BOOK_STYLE_ID also
   * tags every column formatter created in the descriptor's static block.
   */
  public static final String ORDER_BOOK_STYLE_ID = "orderbook";
  public static final String TERMINATED_ORDERS_STYLE_ID = "terminatedOrders";
  public static final String POSITION_ADJUSTMENT_STYLE_ID = "positionAdjustment";
  
  /**
   * Counter used only during static initialisation. Static fields initialise in textual order, so
   * the constants below receive 0, 1, 2 and so on in declaration order.
   */
  private static int styleIx = 0;
  
  /**
   * Special style indexes passed to getSpecialCellStyleIndex. They are declared in the same order
   * as the entries of SPECIAL_ORDER_BOOK_STYLE_DESCRIPTORS, from the modifiable style down to the
   * two flash styles, so a new style must be added at the same position in both lists.
   */
  public static final int STYLE_ACTIVE_MODIFIABLE = styleIx++;
  public static final int STYLE_INACTIVE_MODIFIABLE = styleIx++;
  public static final int STYLE_CHANGING = styleIx++;
  public static final int STYLE_FILLED_BUY = styleIx++;
  public static final int STYLE_FILLED_SELL = styleIx++;
  public static final int STYLE_ACTIVE_BUY = styleIx++;
  public static final int STYLE_ACTIVE_SELL = styleIx++;
  public static final int STYLE_INACTIVE_BUY = styleIx++;
  public static final int STYLE_INACTIVE_SELL = styleIx++;
  public static final int STYLE_UNKNOWN = styleIx++;
  public static final int STYLE_FLASH_UPCHANGE = styleIx++;
  public static final int STYLE_FLASH_DOWNCHANGE = styleIx++;
  

  /**
   * One table row: the order plus its position inside that order's block, where 0 is the main row
   * and higher numbers are open or execution rows. Rows of one order are kept contiguous and
   * numbered 0, 1, 2 and so on, so code can jump from any row to the start of its block by
   * subtracting orderRow.
   */
  public static class OrderEntry implements Comparable<OrderEntry> {
    private final Order order;
    private final int orderRow;
    
    public OrderEntry(Order order, int orderRow) {
      this.order = order;
      this.orderRow = orderRow;
    }
    
    public OrderSnapshot getOrderSnapshot() {
      return order.getSnapshot();
    }

    /**
     * Combines the order's hash with orderRow. Entries that are equal share the very same order
     * instance, so they always hash alike.
     */
    @Override
    public int hashCode() {
      final int prime = 31;
      int result = 1;
      result = prime * result + ((order == null) ? 0 : order.hashCode());
      result = prime * result + orderRow;
      return result;
    }

    @Override
    public boolean equals(Object obj) {
      if (this == obj) return true;
      if (obj == null) return false;
      if (getClass() != obj.getClass()) return false;
      OrderEntry other = (OrderEntry) obj;
      // Orders are compared by identity, so an entry only matches rows of the same Order object.
      // getFirstRowForOrder relies on this by searching with a probe entry at orderRow 0.
      if (order != other.order) return false;
      if (orderRow != other.orderRow) return false;
      return true;
    }

    /**
     * Sort key used by full rebuilds. Entries without a group come first, groups are ordered by
     * group id, members of one group by their member index, ungrouped orders by order ID, and the
     * rows of one order by orderRow.
     */
    @Override
    public int compareTo(OrderEntry o) {
      OrderGroup group = order.getGroup();
      OrderGroup oGroup = o.order.getGroup();

      if (group != oGroup) {
        // A null group sorts before any real group, so an ungrouped order precedes every grouped
        // one.
        if (group == null) return -1;
        if (oGroup == null) return 1;
        
        return group.id.compareTo(oGroup.id);
      }
      
      if (order != o.order) {
        // Both orders are in the same group here, so both member indexes come from that group's
        // member list.
        if (group != null) {
          int groupMemberIndex = group.getMemberIndex(order);
          int oGroupMemberIndex = group.getMemberIndex(o.order);
          
          return groupMemberIndex < oGroupMemberIndex ? -1 : groupMemberIndex > oGroupMemberIndex ? 1 : 0;
        }

        return order.getID().compareTo(o.order.getID());
      }
      
      // Same order: its rows keep their block order 0, 1, 2 and so on.
      return orderRow < o.orderRow ? -1 : orderRow > o.orderRow ? 1 : 0;
    }
  }
  
  /**
   * Batches queued changes and calls back into handleThreadOutput.
   */
  private final OrderBookRefreshThreadManager refreshThreadManager = new OrderBookRefreshThreadManager();
  /**
   * Pending changes from listener callbacks. Every access synchronizes on this object, because
   * those callbacks may run on other threads than the one that takes the batch.
   */
  private final Updates threadInput = new Updates();
  /**
   * Current rows. They are rebuilt or edited only in remakeList and toggleGroupExpanded, and each
   * order appears as one contiguous block whose first entry has orderRow 0.
   */
  private List<OrderEntry> entries = new ArrayList<OrderEntry>();
  /**
   * Tickers this model is registered on as an L1 listener. findTickerForOrder adds to the set,
   * while checkSubscribedTickers and dispose remove from it.
   */
  private final Set<Ticker> tickerForOrders = new HashSet<Ticker>();

  private final XTPEnvironment environment;
  private HistoryRange range;
  private CompositeOrderFilterer filter;
  /**
   * Request currently feeding the table. Queued updates tagged with any other request are ignored
   * by handleThreadOutput.
   */
  private BookRequestManager.Request bookRequest;
  private final BookRequestManager.PartialGroupMatchMode partialGroupMatchMode;
  /**
   * True from the moment a request is issued or reset until its completion update arrives. While
   * it is set, remakeList keeps the table empty and incremental updates are skipped.
   */
  private boolean waitingForBook;
  /**
   * Passed to the snapshot getters that take a pending-properties flag, so those columns show
   * pending values only when XTPMain.customer_cd is set.
   */
  private final boolean showPendingOrderProperties = XTPMain.customer_cd;
  /**
   * Orders the user collapsed through toggleGroupExpanded; such orders get a single row whatever
   * executions they have.
   */
  private final Set<Order> ordersWithExecutionsHidden = new HashSet<Order>();
  private Account account;
  
  /**
   * Table showing this model, used for scrolling and for selection handling. It stays null until
   * setTable is called.
   */
  private GeneralTable tab;
  /**
   * Set by the quote column getters once they render a value. tickerChanged drops changes of any
   * quote kind whose flag is still false, and nothing here clears the flags again.
   */
  private boolean askVisible;
  private boolean bidVisible;
  private boolean lastVisible;

  /**
   * Only stores its arguments; no request is made until both setRange and setFilter have supplied
   * values.
   */
  public OrderBookModel(XTPEnvironment environment, BookRequestManager.PartialGroupMatchMode partialGroupMatchMode) {
    super(COLUMN_DEFS);
    this.environment = environment;
    this.partialGroupMatchMode = partialGroupMatchMode;
  }
  
  /**
   * Each call goes through updateRequest. That does nothing until a filter is also set, and once
   * both are present every later call issues a fresh request.
   */
  public void setRange(HistoryRange range) {
    this.range = range;
    updateRequest();
  }

  public void setFilter(CompositeOrderFilterer filter) {
    this.filter = filter;
    updateRequest();
  }

  /**
   * Bid and ask ticks are fetched for the current account, so both price columns are repainted
   * when it changes.
   */
  public void setAccount(Account account) {
    this.account = account;

    fireTableColumnUpdated(COLDEF_BID_PRICE.columnIx);
    fireTableColumnUpdated(COLDEF_ASK_PRICE.columnIx);
  }
  
  /**
   * Create a new order book request to match the current range and filter,
   * replacing any old request, and clear the current list of orders
   */
  private void updateRequest() {
    // Nothing happens until both range and filter are set.
    if (range != null && filter != null) {
      BookRequestManager.Request oldBookRequest = bookRequest;

      // The request receives a clone of the filter rather than the filter object this model keeps.
      bookRequest = new BookRequestManager.Request(this,
                                                   null,
                                                   partialGroupMatchMode,
                                                   range,
                                                   filter.clone());
      // Rows are cleared immediately. The table stays empty until the completion update for the
      // new request rebuilds it.
      entries = new ArrayList<OrderEntry>();
      fireTableDataChanged();
      // Keeps begin and end datastate events paired: if a previous request was still loading, its
      // change is ended before a new one begins.
      if (waitingForBook) {
        fireDatastateEndChange();
      }
      else {
        waitingForBook = true;
      }
      fireDatastateBeginChange();
      // The new request is started before the old one is cancelled.
      environment.getOrderManager().getBookRequestManager().requestOrderBook(bookRequest);

      if (oldBookRequest != null) {
        environment.getOrderManager().getBookRequestManager().cancelRequest(oldBookRequest);
      }
    }
  }

  /**
   * Takes the execution array with busts already applied. An order without executions never counts
   * as partially executed; with show-open-rows on, an order with open size 50 returns false with
   * no executions and true with one.
   */
  private boolean isDisplayedAsPartiallyExecuted(OrderSnapshot orderSnapshot, OrderExec[] bustedExecs) {
    if (bustedExecs == null || bustedExecs.length == 0)
      return false;

    //display as partially executed only if it has open size and "show open rows" is enabled
    return XTPMain.orderBook_showOpenRows && orderSnapshot.getOpenSize(showPendingOrderProperties) > 0;
  }

  /**
   * Discards any pending updates and rebuilds the list of orders.
   */
  public void startUpdate() {
    // Locks because callbacks fill threadInput from other threads. The changes dropped here are
    // covered by the full rebuild that follows.
    synchronized (threadInput) {
      threadInput.reset();
    }
    
    remakeList(null, BookRequestManager.OrderEvent.NONE);
  }
  
  /**
   * Returns the order at the given row, or the parent order at the given row
   * 
   * @param row the row which is to be returned
   * 
   * @return the order at the given row
   */
  public Order getOrderAtRow(int row) {
    return getObjectForRow(row);
  }
  
  /**
   * Like getObjectForRow, this fails for a row index outside the list.
   */
  public OrderSnapshot getOrderSnapshotAtRow(int row) {
    return getOrderAtRow(row).getSnapshot();
  }

  /**
   * Gets the order at the given row, or the parent order at the given row
   * 
   * @param row the row which is to be searched for an order
   * 
   * @return the order at the given row
   */
  @Override
  public Order getObjectForRow(int row) {
    // Every row of a block maps to its order, so open and execution rows resolve to their parent
    // order.
    return entries.get(row).order;
  }

  /**
   * Gets the row corresponding to the given order
   * 
   * @param order the order which is to be searched for a row
   * 
   * @return the row corresponding to the given order
   */
  @Override
  public int getRowForObject(Order order) {
    return getFirstRowForOrder(order);
  }

  /**
   * Gets the (first) row corresponding to the given order, or -1 if order could not be found.
   * 
   * @param o the order
   */
  public int getFirstRowForOrder(Order o) {
    // Linear scan with a probe entry at orderRow 0. Because equals compares orders by identity, it
    // finds the first row of that exact Order object, or returns -1.
    return entries.indexOf(new OrderEntry(o, 0));
  }

  /**
   * Returns the index of the last row entry (i.e. execution) belonging to the
   * given order, or -1 if the order is not in the list.
   * 
   * @param o the order
   */
  public int getLastRowForOrder(Order o) {
    int firstRow = getFirstRowForOrder(o);
    if (firstRow < 0)
      return firstRow;

    return getLastRowForOrderAt(firstRow);
  }

  /**
   * Expects the index of an order's first row and walks forward while rows belong to the same
   * order. For example, an order occupying rows 4, 5 and 6 gives 6 for row 4.
   */
  private int getLastRowForOrderAt(int row) {
    OrderEntry entry = entries.get(row);
    assert entry.orderRow == 0;
    int endRow = row-entry.orderRow;
    while (endRow+1 < entries.size() && entries.get(endRow+1).order == entry.order) {
      endRow++;
    }
    assert endRow >= row;
    return endRow;
  }

  /**
   * Counts only rows with orderRow 0, so each order is counted once however many rows it shows. An
   * order counts when it is both modifiable and active.
   */
  public int getNumberOfActiveOrders() {
    int cnt = 0;
    for (int c = 0; c < entries.size(); c++) {
      OrderEntry entry = entries.get(c);
      if (entry.orderRow == 0) {
        OrderSnapshot orderSnapshot = entry.getOrderSnapshot();
        if (orderSnapshot.isModifiable() && orderSnapshot.isActive()) {
          cnt++;
        }
      }
    }

    return cnt;
  }

  /**
   * Same walk as getNumberOfActiveOrders, but counting modifiable orders that are not active.
   */
  public int getNumberOfInactiveOrders() {
    int cnt = 0;
    for (int c = 0; c < entries.size(); c++) {
      OrderEntry entry = entries.get(c);
      if (entry.orderRow == 0) {
        OrderSnapshot orderSnapshot = entry.getOrderSnapshot();
        if (orderSnapshot.isModifiable() && !orderSnapshot.isActive()) {
          cnt++;
        }
      }
    }

    return cnt;
  }

  /**
   * With applyBusts, the array returned by OrderExec.zeroBustedExecs is filtered to drop every
   * exec whose size is 0. If nothing is dropped, that array itself is returned; otherwise a
   * shorter copy is returned, so three execs of which one has size 0 give an array of two.
   */
  private static OrderExec[] getExecs(OrderSnapshot orderSnapshot, boolean applyBusts) {
    OrderExec[] execs = orderSnapshot.getExecs();
    if (!applyBusts)
      return execs;
    
    execs = OrderExec.zeroBustedExecs(execs);

    ArrayList<OrderExec> newExecs = new ArrayList<OrderExec>(Arrays.asList(execs));
    for (Iterator<OrderExec> it = newExecs.iterator(); it.hasNext(); ) {
      if (it.next().getSize() == 0)
        it.remove();
    }

    if (newExecs.size() == execs.length)
      return execs;
    return newExecs.toArray(new OrderExec[newExecs.size()]);
  }
  
  /**
   * Returns null for an index past the end, which leaves that cell blank.
   */
  private static OrderExec getExec(OrderSnapshot orderSnapshot, boolean applyBusts, int execIx) {
    OrderExec[] execs = getExecs(orderSnapshot, applyBusts);
    if (execs == null || execIx > (execs.length-1))
      return null;
    return execs[execIx];
  }

  /**
   * Converts the tick value from the ticker's instrument-exchange currency into the order currency
   * and wraps it with the instrument's price factor. A missing tick gives null, so the cell stays
   * blank.
   */
  private static ExtendedNumber convert(HistTick tick, Ticker ticker, OrderSnapshot orderSnapshot) {
    if (tick == null)
      return null;

    // quote prices are shown in the order's currency
    String orderCurrency = orderSnapshot.order.getCurrency();
    double value = Currencies.convertCurrency(ticker.getInstrumentExchange().getCurrency(), orderCurrency, tick.val);
    return new ExtendedNumber(value, orderCurrency, ticker.getInstrumentExchange().getInstrument().getPriceFactor());
  }
  
  /**
   * A collapsed order always keeps exactly one row.
   */
  private int getDesiredOrderRowCount(OrderSnapshot orderSnapshot) {
    if (ordersWithExecutionsHidden.contains(orderSnapshot.order))
      return 1;
    
    return getDesiredOrderRowCountWhenExpanded(orderSnapshot);
  }

  /**
   * Row count with executions shown: 1 main row, plus 1 open row when the order is displayed as
   * partially executed, plus one row per execution when execution rows are enabled and there is an
   * open row or more than one execution. With both options on, 2 execs and open size 100 give 1 +
   * 1 + 2 = 4 rows, while a single exec that filled the order gives 1 row.
   */
  private int getDesiredOrderRowCountWhenExpanded(OrderSnapshot orderSnapshot) {
    OrderExec[] orderExecs = getExecs(orderSnapshot, APPLY_BUSTS);
    int orderExecCount = orderExecs == null ? 0 : orderExecs.length;

    int orderRowCount = 1;

    if (orderExecCount > 0) {
      boolean displayedAsPartiallyExecuted = isDisplayedAsPartiallyExecuted(orderSnapshot, orderExecs);

      //if order displayed as partially executed, then display one row for the state and open size
      if (displayedAsPartiallyExecuted) {
        orderRowCount++;
      }

      //if the "show execution rows" option is enabled, add one row per execution when the order
      //is displayed as partially executed or has more than one execution
      if (XTPMain.orderBook_showExecutionRows && (displayedAsPartiallyExecuted || orderExecCount>1)) {
        orderRowCount += orderExecCount;
      }
    }

    return orderRowCount;
  }
  
  
  public CompositeOrderFilterer getFilter() {
    return filter;
  }
  
  /**
   * Applies one change to entries and must run on the event thread. REMOVE, ADD and CHANGE edit
   * only the given order's block and fire matching row events. A null order, or the NONE event,
   * rebuilds the whole list from the request's order set.
   */
  private void remakeList(Order updateOrder, BookRequestManager.OrderEvent eventType) {
    assert EventQueue.isDispatchThread();
    boolean needToScrollDown;
    int preFilterSize = entries.size();
    
    if (tab != null) {
      // Auto-scroll is wanted when the last row is visible but the first is not, that is, when the
      // view is following the end of the list.
      needToScrollDown = Util.isCellVisible(tab, preFilterSize - 1, 0) && !Util.isCellVisible(tab, 0, 0);
    }
    else {
      needToScrollDown = false;
    }

    // Without a settled request there is nothing to show. The rows are cleared, and the table is
    // only notified if it had rows before.
    if (waitingForBook || bookRequest == null || range == null || filter == null) {
      if (!entries.isEmpty()) {
        entries = new ArrayList<OrderEntry>();
        fireTableDataChanged();
      }
      return;
    }
    
    int updateOrderOldStartIx = -1;
    int updateOrderOldEndIx = -1;
    // Locates the order's current block. An ADD for an order already listed, or any other event
    // for an order not listed, is logged and ignored, leaving the list untouched.
    if (updateOrder != null) {
      updateOrderOldStartIx = getFirstRowForOrder(updateOrder);
      if (updateOrderOldStartIx == -1) {
        if (eventType != BookRequestManager.OrderEvent.ADD) {
          L.info(eventType + " for order not in list: " + updateOrder);
          return;
        }
      }
      else {
        if (eventType == BookRequestManager.OrderEvent.ADD) {
          L.info(eventType + " for order already in list: " + updateOrder);
          return;
        }
        updateOrderOldEndIx = getLastRowForOrderAt(updateOrderOldStartIx);
      }
    }
    
    if (eventType != BookRequestManager.OrderEvent.NONE && updateOrder != null) {
      // order-based update
      
      if (eventType == BookRequestManager.OrderEvent.REMOVE) {
        // order removed
        //
        
        for (int i = 0; i < updateOrderOldEndIx-updateOrderOldStartIx+1; i++) {
          // Removing at the same index repeatedly shifts the next row of the block into place, so
          // the whole block is removed.
          entries.remove(updateOrderOldStartIx);
        }

        fireTableRowsDeleted(updateOrderOldStartIx, updateOrderOldEndIx);
      } else if (eventType == BookRequestManager.OrderEvent.ADD) {
        // order added
        //        

        OrderSnapshot orderSnapshot = updateOrder.getSnapshot();
        // Builds the complete block for the new order, with orderRow running from 0 up to the
        // desired count minus one.
        int orderRowCount = getDesiredOrderRowCount(orderSnapshot);

        OrderEntry[] newEntries = new OrderEntry[orderRowCount];
        for (int i = 0; i < orderRowCount; i++)
          newEntries[i] = new OrderEntry(updateOrder, i);
        
        OrderGroup group = updateOrder.getGroup();
        // Orders without a group are appended at the end; grouped orders are placed next to the
        // other members of their group.
        int insertionPoint = entries.size();

        if (group != null) {
          int groupMemberIndex = group.getMemberIndex(updateOrder);
          // Scans backwards one block at a time: each hit lands on the last row of a block, and
          // subtracting its orderRow jumps to that block's first row. A same-group block with a
          // lower member index ends the scan with insertion right after it, while one with a
          // higher index moves the insertion point before it. For rows X, G0 (two rows), G2 when
          // adding member 1 of G: row 3 sets the point to 3, then row 2 (index 0 < 1) keeps 3 and
          // stops.
          for (int i = entries.size()-1; i >= 0; i--) {
            OrderEntry testEntry = entries.get(i);
            
            if (testEntry.order.getGroup() == group) {
              int testGroupMemberIndex = group.getMemberIndex(testEntry.order);

              if (groupMemberIndex > testGroupMemberIndex) {
                insertionPoint = i+1;
                break;
              }
              else {
                i -= testEntry.orderRow;
                insertionPoint = i;
              }
            }
            else {
              // Blocks of other orders are skipped until a group member has been met. Once the
              // insertion point has moved, a foreign block marks the start of the group and ends
              // the scan.
              if (insertionPoint == entries.size()) {
                i -= testEntry.orderRow;
              }
              else
                break;
            }
          }
        }
        
        entries.addAll(insertionPoint, Arrays.asList(newEntries));
        
        // The event covers exactly the new block; a three-row block inserted at 10 fires 10 to 12.
        fireTableRowsInserted(insertionPoint, insertionPoint+orderRowCount-1);

        // Checks the block invariant: after insertion the order spans exactly its desired row
        // count.
        assert getLastRowForOrder(updateOrder) - getFirstRowForOrder(updateOrder) + 1 == getDesiredOrderRowCount(orderSnapshot);
      } else {
        // order changed
        // update all rows representing the given order
        //

        OrderSnapshot orderSnapshot = updateOrder.getSnapshot();
        // Resizes the block to the row count the current snapshot calls for. Surplus rows are cut
        // from the end, missing rows are appended with continuing orderRow numbers, and the
        // overlapping part is repainted.
        int desiredOrderRowCount = getDesiredOrderRowCount(orderSnapshot);
        int currentOrderRowCount = updateOrderOldEndIx - updateOrderOldStartIx + 1;
        
        int updateOrderNewEndIx = updateOrderOldEndIx;
        if (currentOrderRowCount > desiredOrderRowCount) {
          // execution unexpectedly busted - remove rows
          //
          L.warning("Execution unexpectedly removed for " + updateOrder.getID());
          // A block at rows 7 to 10 (4 rows) that now needs 2 rows removes rows 10 and 9, then
          // fires deletion of 9 to 10.
          while (updateOrderNewEndIx-updateOrderOldStartIx+1 > desiredOrderRowCount) {
            entries.remove(updateOrderNewEndIx--);
          }

          fireTableRowsDeleted(updateOrderNewEndIx+1, updateOrderOldEndIx);
        }
        else if (currentOrderRowCount < desiredOrderRowCount) {
          // A block at rows 7 and 8 that now needs 4 rows adds entries with orderRow 2 and 3 at
          // rows 9 and 10, then fires insertion of 9 to 10.
          while (updateOrderNewEndIx-updateOrderOldStartIx+1 < desiredOrderRowCount) {
            entries.add(++updateOrderNewEndIx, new OrderEntry(updateOrder, currentOrderRowCount++));
          }

          fireTableRowsInserted(updateOrderOldEndIx+1, updateOrderNewEndIx);
        }

        // Repaints only the rows that existed before and still exist, that is, the shorter of the
        // old and new block.
        fireTableRowsUpdated(updateOrderOldStartIx, Math.min(updateOrderOldEndIx, updateOrderNewEndIx));

        assert getLastRowForOrder(updateOrder) - getFirstRowForOrder(updateOrder) + 1 == getDesiredOrderRowCount(orderSnapshot);
      }
    } else {
      // complete clear&refill
      //
      if (eventType != BookRequestManager.OrderEvent.NONE)
        L.warning("Got an update of type " + eventType + " with a null order - recreating whole order list");

      // Suppresses selection events from OBSelectionModel while the list is swapped, so listeners
      // see no transient selection. The selection is remembered before the swap and recalled after
      // it.
      modifyingSelection = true;
      storeSelection();

      Set<Order> requestedOrders = bookRequest.getOrders();
      // Iteration holds the order set's own lock, which keeps out any code that changes the set
      // under the same lock.
      synchronized (requestedOrders) {
        entries = new ArrayList<OrderEntry>(requestedOrders.size());
        for (Order order : requestedOrders) {
          OrderSnapshot orderSnapshot = order.getSnapshot();
          int desiredOrderRowCount = getDesiredOrderRowCount(orderSnapshot);

          for (int i = 0; i < desiredOrderRowCount; i++) {
            entries.add(new OrderEntry(order, i));
          }
        }

        // The set's iteration order is not relied on; sorting arranges the groups and keeps each
        // order's rows contiguous.
        Collections.sort(entries);
      }

      fireTableDataChanged();

      restoreSelection();
      modifyingSelection = false;
    }

    // Scrolls only when the row count changed, bringing the new last row into view through the
    // table's viewport parent.
    if (needToScrollDown) {
      int postFilterSize = entries.size();
      if (postFilterSize != preFilterSize) {
        Rectangle r = tab.getCellRect(postFilterSize-1, 0, true);
        JViewport viewport = (JViewport)tab.getParent();
        viewport.scrollRectToVisible(r);
      }
    }
  }
  
  @Override
  public Object getValueAt(int rowIndex, int columnIndex) {
    OrderEntry entry = entries.get(rowIndex);
    
    // Columns outside the definitions render as a question mark.
    if (columnIndex < 0 || columnIndex >= COLUMN_DEFS.length) {
      return "?";
    }
    
    OrderSnapshot orderSnapshot = entry.getOrderSnapshot();
    if (entry.orderRow == 0) {
      return COLUMN_DEFS[columnIndex].getVal(this, orderSnapshot);
    }
    
    // Row 0 shows order values. With show-open-rows on and open size left, row 1 is the open row
    // and execution rows start at row 2; for example, orderRow 3 with an open row maps to
    // execution index 1.
    int execIx = entry.orderRow - 1;
    if (XTPMain.orderBook_showOpenRows && orderSnapshot.getOpenSize(showPendingOrderProperties) > 0) {
      if (execIx == 0) {
        return COLUMN_DEFS[columnIndex].getOpenRowVal(this, orderSnapshot);
      }
      execIx--;
    }
    
    return COLUMN_DEFS[columnIndex].getExecRowVal(this, orderSnapshot, execIx);
  }

  /**
   * Quotes are shown for modifiable orders, or for all orders when
   * XTPMain.orderBook_showQuotesForUnmodifiable is set.
   */
  private static boolean shouldShowQuotes(OrderSnapshot orderSnapshot) {
    return XTPMain.orderBook_showQuotesForUnmodifiable || orderSnapshot.isModifiable();
  }

  /**
   * The order must be active within the cutoff range and pass the filter. The range test runs
   * first, so the filter only sees orders that are in range.
   */
  public static boolean shouldIncludeOrder(Order o, long startCutoff, long endCutoff, OrderFilterer filter) {
    if (!o.isActiveInRange(startCutoff, endCutoff))
      return false;

    return filter.filterOrder(o);
  }
  
  @Override
  public AgingValue getAgingValueAt(int rowIndex, int columnIndex) {
    // Aging values exist only for the bid and ask cells of main rows that show quotes. They are
    // the ticker's own bid or ask tick for the current account.
    if (!isFlashRow(rowIndex))
      return null;

    OrderEntry entry = entries.get(rowIndex);
    OrderSnapshot orderSnapshot = entry.getOrderSnapshot();
    if (entry.orderRow != 0 || !shouldShowQuotes(orderSnapshot))
      return null;

    if (columnIndex == COLDEF_ASK_PRICE.columnIx || columnIndex == COLDEF_BID_PRICE.columnIx) {
      Ticker t = findTickerForOrder(orderSnapshot.order);
      if (t != null) {
        return columnIndex == COLDEF_ASK_PRICE.columnIx ? t.getAsk(account) : t.getBid(account);
      }
    }

    return null;
  }

  @Override
  public int getAgingUpwardStyle(int row, int col) {
    // Both aging styles ignore row and column and map to the shared flash styles.
    return STYLE_DESCRIPTOR.getSpecialCellStyleIndex(STYLE_FLASH_UPCHANGE);
  }

  @Override
  public int getAgingDownwardStyle(int row, int col) {
    return STYLE_DESCRIPTOR.getSpecialCellStyleIndex(STYLE_FLASH_DOWNCHANGE);
  }

  @Override
  public int getRowCount() {
    return entries.size();
  }
  
  /**
   * Cancels the request, unregisters this model from every ticker, and lets the lookup manager
   * drop its lookup listeners. The ticker set is emptied through its iterator during the loop.
   */
  public void dispose() {
    if (bookRequest != null) {
      environment.getOrderManager().getBookRequestManager().cancelRequest(bookRequest);
      bookRequest = null;
    }

    for (Iterator<Ticker> it = tickerForOrders.iterator(); it.hasNext(); ) {
      Ticker t = it.next();
      t.removeListener(this);
      it.remove();
    }

    orderLookupManager.dispose();
  }
  
  /**
   * As the model is refilled, we save the selected item so if possible we can reselect the same item.
   * This is normally called at the start of refresh, before the JTable selection is changed.
   */
  private void storeSelection() {
    if (tab != null)
      rememberSelection(tab);
  }
  
  /**
   * Reselects the item saved by storeSelection() once the model has been refilled.
   * This is normally called at the end of refresh, after the JTable selection is changed.
   */
  private void restoreSelection() {
    recallSelection(tab);
  }

  /**
   * Wakes the refresh thread manager, which later calls getThreadInput and then
   * handleThreadOutput.
   */
  private void triggerUpdate() {
    refreshThreadManager.startUpdate();
  }
  
  public void setTable(GeneralTable tab) {
    this.tab = tab;
  }
  
  /**
   * Gets the ticker for the order's resolved instrument exchange, or null while that is still
   * unknown. The first time a ticker is seen it joins tickerForOrders and gets this model as its
   * L1 listener; Set.add returning false keeps later calls from registering twice.
   */
  private Ticker findTickerForOrder(Order o) {
    InstrumentExchange instrumentExchange = o.getLookup().getInstrumentExchange();
    Ticker t = instrumentExchange == null ? null : environment.createTicker(instrumentExchange);
    if (t != null && tickerForOrders.add(t))
      t.addL1Listener(this);

    return t;
  }
  
  /**
   * Collects the tickers still needed by rows that show quotes and unregisters from every other
   * ticker, so quote subscriptions follow the current rows.
   */
  private void checkSubscribedTickers() {
    Set<Ticker> activeTicker = new HashSet<Ticker>();

    for (OrderEntry entry : entries) {
      OrderSnapshot orderSnapshot = entry.getOrderSnapshot();

      if (shouldShowQuotes(orderSnapshot)) {
        Ticker t = orderSnapshot.order.findTickerForOrder(environment);

        if (t != null)
          activeTicker.add(t);
      }
    }

    Set<Ticker> notNeeded = new HashSet<Ticker>(tickerForOrders);
    notNeeded.removeAll(activeTicker);

    for (Ticker t : notNeeded) {
      t.removeListener(this);
      tickerForOrders.remove(t);
    }
  }
  
  /**
   * A change is queued only if it touches a quote kind that some rendered column uses. With only
   * bid columns rendered the mask is TICKERCHANGED_BID, so a change of only the last price returns
   * early.
   */
  @Override
  public void tickerChanged(Ticker which, int what, BitSet l2Bid, BitSet l2Ask) {
    // ignore if don't care (last, bid, ask)
    //
    int whatmask = 0;
    if (lastVisible)
      whatmask = TICKERCHANGED_LAST;
    if (bidVisible)
      whatmask |= TICKERCHANGED_BID;
    if (askVisible)
      whatmask |= TICKERCHANGED_ASK;
    if ((what&whatmask) == 0)
      return;
    
    // Queued under the lock and merged with earlier changes of the same ticker; the repaint
    // happens later on the refresh path.
    synchronized (threadInput) {
      threadInput.addTickerUpdate(which, what);
    }
    triggerUpdate();
  }

  /**
   * Active orders get the buy or sell background. Orders that are neither active nor terminated
   * get the inactive buy or sell background, and terminated orders keep the column style.
   */
  @Override
  public int getCellBackgroundStyle(int rowIndex, int columnIndex) {
    int style = getCellStyle(rowIndex, columnIndex);

    // A row index past the end of the list gets the plain column style instead of failing on the
    // lookup.
    if (rowIndex >= entries.size()) {
      return STYLE_DESCRIPTOR.getColumnCellStyleIndex(columnIndex);
    }

    OrderSnapshot orderSnapshot = getOrderSnapshotAtRow(rowIndex);
    if (orderSnapshot.isActive()) {
      // Any type other than TYPE_BUY is coloured as a sell.
      if (orderSnapshot.order.getType() == Order.TYPE_BUY) {
        style = STYLE_DESCRIPTOR.getSpecialCellStyleIndex(STYLE_ACTIVE_BUY);
      } else  {
        style = STYLE_DESCRIPTOR.getSpecialCellStyleIndex(STYLE_ACTIVE_SELL);
      }
    } else if (!orderSnapshot.isTerminated()) {
      if (orderSnapshot.order.getType() == Order.TYPE_BUY) {
        style = STYLE_DESCRIPTOR.getSpecialCellStyleIndex(STYLE_INACTIVE_BUY);
      } else {
        style = STYLE_DESCRIPTOR.getSpecialCellStyleIndex(STYLE_INACTIVE_SELL);
      }
    }
    return style;
  }

  @Override
  public int getCellForegroundStyle(int rowIndex, int columnIndex) {
    // Marks orders that are changing (created or active, modifiable and changing), terminated
    // orders that had executions, and orders of unknown status; every other state keeps the column
    // style.
    int style = getCellStyle(rowIndex, columnIndex);

    if (rowIndex >= entries.size()) {
      return style;
    }

    OrderEntry entry = entries.get(rowIndex);
    OrderSnapshot orderSnapshot = entry.getOrderSnapshot();

    switch (orderSnapshot.getSimplifiedStatus()) {
      case CREATED:
        //fall-through intended
      case ACTIVE:
        if (orderSnapshot.isModifiable() && orderSnapshot.isChanging()) {
          style = STYLE_DESCRIPTOR.getSpecialCellStyleIndex(STYLE_CHANGING);
        }
        break;
      case TERMINATED_WITH_EXECS:
        if (orderSnapshot.order.getType() == Order.TYPE_BUY) {
          style = STYLE_DESCRIPTOR.getSpecialCellStyleIndex(STYLE_FILLED_BUY);
        } else {
          style = STYLE_DESCRIPTOR.getSpecialCellStyleIndex(STYLE_FILLED_SELL);
        }
        break;
      case UNKNOWN:
        style = STYLE_DESCRIPTOR.getSpecialCellStyleIndex(STYLE_UNKNOWN);
        break;
      default:
        break;
    }

    return style;
  }

  @Override
  public int getCellFontStyle(int rowIndex, int columnIndex) {
    int style = getCellStyle(rowIndex, columnIndex);
    if (rowIndex >= entries.size()) {
      return style;
    }
    
    OrderSnapshot orderSnapshot = getOrderSnapshotAtRow(rowIndex);

    // Modifiable orders get the active or inactive modifiable font; all other orders keep the
    // column style.
    if (orderSnapshot.isModifiable()) {
      style = STYLE_DESCRIPTOR.getSpecialCellStyleIndex(orderSnapshot.isActive() ? STYLE_ACTIVE_MODIFIABLE : STYLE_INACTIVE_MODIFIABLE);
    }
    
    return style;
  }

  /**
   * Base style taken from the column; the background, foreground and font getters all start from
   * it.
   */
  @Override
  public int getCellStyle(int rowIndex, int columnIndex) {
    return STYLE_DESCRIPTOR.getColumnCellStyleIndex(columnIndex);
  }

  /**
   * True during a full rebuild, so that OBSelectionModel withholds selection events.
   */
  private boolean modifyingSelection;
  
  /**
   * Selection model that stays silent while modifyingSelection is set.
   */
  private class OBSelectionModel extends GroupingListSelectionModel {
    OBSelectionModel(GeneralTable table) {
      super(table, 0);
    }

    @Override
    protected void fireValueChanged(
        int firstIndex,
        int lastIndex,
        boolean isAdjusting) {
      if (modifyingSelection)
        return;
      
      super.fireValueChanged(firstIndex, lastIndex, isAdjusting);
    }
  }

  /**
   * The table has to use this model for the event suppression during rebuilds to apply.
   */
  public ListSelectionModel createSelectionModel(GeneralTable table) {
    return new OBSelectionModel(table);
  }

  /**
   * Completion is only queued here. handleThreadOutput later ends the wait, rebuilds the list and
   * reports the errorID or the cancellation.
   */
  @Override
  public void bookRequestFinished(BookRequestManager.Request request, Integer errorID, boolean canceled) {
    synchronized (threadInput) {
      threadInput.addAllUpdated(request, errorID, canceled);
    }
    triggerUpdate();
  }

  /**
   * A queued reset later puts the model back into waiting for the book.
   */
  @Override
  public void bookRequestReset(BookRequestManager.Request request) {
    synchronized (threadInput) {
      threadInput.addReset(request);
    }
    triggerUpdate();
  }

  @Override
  public void bookRequestUpdated(BookRequestManager.Request request, Order o, BookRequestManager.OrderEvent eventType) {
    // Progress goes straight to the datastate listeners without queueing. ADD, REMOVE and CHANGE
    // are queued per request, and any other event is logged and dropped without waking the refresh
    // thread.
    if (eventType == BookRequestManager.OrderEvent.PROGRESS) {
      fireDatastateProgress(request.getProgress());
      return;
    }
    
    synchronized (threadInput) {
      switch (eventType) {
        case ADD:
          threadInput.addOrderAdded(request, o);
          break;
        case REMOVE:
          threadInput.addOrderRemoved(request, o);
          break;
        case CHANGE:
          threadInput.addOrderUpdated(request, o);
          break;
        default:
          L.warning("Got an update for an unexpected OrderEvent: " + eventType);
          return;
      }
    }
    triggerUpdate();
  }

  @Override
  public int getGroupLevels() {
    // Level 0 groups the rows of one order; level 1 groups the orders sharing an OrderGroup.
    return 2;
  }

  /**
   * Level 0 returns the row's position in its block. Level 1 counts earlier rows in the same group
   * run, block by block: from a block start, the previous row is the last row of the previous
   * block, so its orderRow + 1 is that block's size. For rows G0 r0, G0 r1 and G1 r0, the third
   * row gives 2.
   */
  @Override
  public int getGroupMemberIndex(int groupLevel, int rowModelIndex) {
    OrderEntry entry = entries.get(rowModelIndex);

    if (groupLevel == 0) {
      return entry.orderRow;
    }
    else {
      rowModelIndex -= entry.orderRow;
      int groupMemberIndex = entry.orderRow;
      for (;;) {
        if (rowModelIndex - 1 >= 0) {
          rowModelIndex--;
          OrderEntry testEntry = entries.get(rowModelIndex);

          if (entry.order == testEntry.order || (entry.order.getGroup() != null && entry.order.getGroup() == testEntry.order.getGroup())) {
            groupMemberIndex += testEntry.orderRow + 1;
          }
          else {
            break;
          }

          rowModelIndex -= testEntry.orderRow;
        }
        else {
          break;
        }
      }

      return groupMemberIndex;
    }
  }

  /**
   * Starts from the row's orderRow and adds one for each following row of the same order, or of
   * the same group when groupLevel is not 0. For the first row of a three-row order at level 0,
   * the result is 2.
   */
  @Override
  public int getGroupSubMemberCount(int groupLevel, int rowModelIndex) {
    OrderEntry entry = entries.get(rowModelIndex);
    int groupSubMemberCount = entry.orderRow;

    for (;;) {
      rowModelIndex++;
      if (rowModelIndex < this.entries.size()) {
        OrderEntry testEntry = entries.get(rowModelIndex);

        if (entry.order == testEntry.order || (groupLevel != 0 && entry.order.getGroup() != null && entry.order.getGroup() == testEntry.order.getGroup())) {
          groupSubMemberCount++;
        }
        else {
          break;
        }
      }
      else {
        break;
      }
    }

    return groupSubMemberCount;
  }

  @Override
  public void setGroupSubMemberCount(int groupLevel, int rowModelIndex,int groupSubMemberCount) {
    // we have no such control over the order group list
  }

  /**
   * Works on the order's first row whichever row was clicked. Collapsing records the order and
   * deletes the rest of its block, so a block at rows 5 to 8 loses rows 6 to 8. Expanding clears
   * the mark and reinserts rows 1 to n-1 for the expanded count. Later rebuilds read the mark
   * through getDesiredOrderRowCount, so the order stays collapsed.
   */
  @Override
  public void toggleGroupExpanded(int groupLevel, int rowModelIndex) {
    OrderEntry entry = entries.get(rowModelIndex);
    rowModelIndex -= entry.orderRow;
    entry = entries.get(rowModelIndex);
    OrderSnapshot orderSnapshot = entry.getOrderSnapshot();

    if (!ordersWithExecutionsHidden.contains(orderSnapshot.order)) {
      ordersWithExecutionsHidden.add(orderSnapshot.order);
      
      int deleted = 0;
      while (rowModelIndex+1 < entries.size()) {
        OrderEntry nextEntry = entries.get(rowModelIndex+1);
        if (nextEntry.order != orderSnapshot.order)
          break;
        
        entries.remove(rowModelIndex+1);
        deleted++;
      }
      
      if (deleted != 0)
        fireTableRowsDeleted(rowModelIndex+1, rowModelIndex+deleted);
    }
    else {
      ordersWithExecutionsHidden.remove(orderSnapshot.order);
      
      int desiredRowCount = getDesiredOrderRowCountWhenExpanded(orderSnapshot);
      if (desiredRowCount > 1) {
        for (int i = 1; i < desiredRowCount; i++) {
          entries.add(rowModelIndex+i, new OrderEntry(orderSnapshot.order, i));
        }
        
        fireTableRowsInserted(rowModelIndex+1, rowModelIndex+desiredRowCount-1);
      }
    }
  }

  /**
   * Uses the expanded row count, so a collapsed order with executions still counts as grouped and
   * can be expanded again.
   */
  @Override
  public boolean isGrouped(int groupLevel, int rowModelIndex) {
    OrderEntry entry = entries.get(rowModelIndex);
    return getDesiredOrderRowCountWhenExpanded(entry.getOrderSnapshot()) > 1;
  }

  /**
   * Rows of the same order are related at every level. At level 1, rows of different orders are
   * related when both belong to the same non-null group.
   */
  @Override
  public boolean isRelated(int groupLevel, int rowModelIndex1, int rowModelIndex2) {
    OrderEntry entry1 = entries.get(rowModelIndex1);
    OrderEntry entry2 = entries.get(rowModelIndex2);

    if (entry1.order == entry2.order)
      return true;
    else {
      if (groupLevel == 0)
        return false;

      return entry1.order.getGroup() != null && entry1.order.getGroup() == entry2.order.getGroup();
    }
  }

  @Override
  public boolean isFlashRow(int row) {
    // Only main rows of orders that show quotes flash.
    OrderEntry entry = entries.get(row);
    return shouldShowQuotes(entry.getOrderSnapshot()) && entry.orderRow == 0;
  }

  /**
   * Built lazily, once, with the bid and ask price columns. getFlashColumns returns a clone so
   * callers cannot change the shared set.
   */
  private static BitSet flashColumns;
  @Override
  public BitSet getFlashColumns() {
    if (flashColumns == null) {
      flashColumns = new BitSet(COLUMN_DEFS.length);
      flashColumns.set(COLDEF_BID_PRICE.columnIx);
      flashColumns.set(COLDEF_ASK_PRICE.columnIx);
    }

    return (BitSet)flashColumns.clone();
  }

  /**
   * Style descriptor for order tables. It combines the standard normal and selected styles, the
   * special styles indexed by the STYLE_ constants, and per-column styles whose formatters handle
   * the composite columns. The constructor can drop columns, which is how the position-adjustment
   * variant shows fewer of them.
   */
  public static class OrderBookStyleDescriptor extends StyleDescriptor {
    /**
     * Normal style without alternating row colours, plus the shared selected style.
     */
    private static final CellStyleDescriptor[] STANDARD_ORDER_BOOK_STYLE_DESCRIPTORS = new CellStyleDescriptor[] {
      new StandardStyleDescriptor.NormalCellStyleDescriptor(23) {
        @Override
        public Boolean getDefaultAlternating(final Style style, final int cellStyle) {
          return Boolean.FALSE;
        }
      },
      StandardStyleDescriptor.selectedCellStyleDescriptor
    };

    /**
     * Positions must line up with STYLE_ACTIVE_MODIFIABLE through STYLE_FLASH_DOWNCHANGE. Theme
     * colours fall back to gray for the changing style and to XTPSkin colours for the filled, buy,
     * sell and unknown styles; the inactive buy and sell entries define no fallback here.
     */
    private static final CellStyleDescriptor[] SPECIAL_ORDER_BOOK_STYLE_DESCRIPTORS = new CellStyleDescriptor[] {
      new CellStyleDescriptor.BoldCellStyleDescriptor("modifiable", "OrderBookModel.activeModifiableCellStyleName", CellStyleDescriptor.SETTABLE_FONT),
      new CellStyleDescriptor("inactiveModifiable", "OrderBookModel.inactiveModifiableCellStyleName", CellStyleDescriptor.SETTABLE_FONT),
      new CellStyleDescriptor("changing", "OrderBookModel.changingCellStyleName", CellStyleDescriptor.SETTABLE_FOREGROUND) {
        @Override
        protected Color getThemeForeground(final Style style, final int cellStyle) {
          return getThemeForeground(style.getDescriptor().getID(), getID(), Color.gray);
        }
      },
      new CellStyleDescriptor("filledBuy", "OrderBookModel.filledBuyCellStyleName", CellStyleDescriptor.SETTABLE_FOREGROUND) {
        @Override
        protected Color getThemeForeground(final Style style, final int cellStyle) {
          return getThemeForeground(style.getDescriptor().getID(), getID(), XTPSkin.getInstance().getOrderFilledListForeground());
        }
      },
      new CellStyleDescriptor("filledSell", "OrderBookModel.filledSellCellStyleName", CellStyleDescriptor.SETTABLE_FOREGROUND) {
        @Override
        protected Color getThemeForeground(final Style style, final int cellStyle) {
          return getThemeForeground(style.getDescriptor().getID(), getID(), XTPSkin.getInstance().getOrderFilledListForeground());
        }
      },
      new CellStyleDescriptor("buy", "OrderBookModel.activeBuyCellStyleName", CellStyleDescriptor.SETTABLE_BACKGROUND) {
        @Override
        protected Color getThemeBackground(final Style style, final int cellStyle) {
          return getThemeBackground(style.getDescriptor().getID(), getID(), XTPSkin.getInstance().getGreenListBackground());
        }
      },
      new CellStyleDescriptor("sell", "OrderBookModel.activeSellCellStyleName", CellStyleDescriptor.SETTABLE_BACKGROUND) {
        @Override
        protected Color getThemeBackground(final Style style, final int cellStyle) {
          return getThemeBackground(style.getDescriptor().getID(), getID(), XTPSkin.getInstance().getRedListBackground());
        }
      },
      new CellStyleDescriptor("inactiveBuy", "OrderBookModel.inactiveBuyCellStyleName", CellStyleDescriptor.SETTABLE_BACKGROUND),
      new CellStyleDescriptor("inactiveSell", "OrderBookModel.inactiveSellCellStyleName", CellStyleDescriptor.SETTABLE_BACKGROUND),
      new CellStyleDescriptor("unknown", "OrderBookModel.unknownCellStyleName", CellStyleDescriptor.SETTABLE_FOREGROUND) {
        @Override
        protected Color getThemeForeground(final Style style, final int cellStyle) {
          return getThemeForeground(style.getDescriptor().getID(), getID(), XTPSkin.getInstance().getOrderUnknownListForeground());
        }
      },

      DEFAULT_FLASH_UPWARD_CELL_STYLE_DESCRIPTOR,
      DEFAULT_FLASH_DOWNWARD_CELL_STYLE_DESCRIPTOR
    };
    
    /**
     * One column style per column definition, indexed by columnIx. The static block below attaches
     * formatters to the columns whose getVal hands over the whole OrderSnapshot or a DualSize.
     */
    static ColumnDef.ColumnCellStyleDescriptor[] orderBookColumnStyleDescriptors = ColumnDef.createColumnCellStyleDescriptors(COLUMN_DEFS);
    
    static {
      orderBookColumnStyleDescriptors[COLDEF_STOP.columnIx].setDefaultFormatting(new DoubleCellFormatting(ORDER_BOOK_STYLE_ID, orderBookColumnStyleDescriptors[COLDEF_STOP.columnIx].getID()) {
        @Override
        public Object processValue(Object value) {
        	// The percent suffix is only reached for the three prefixed modes, because the default
        	// case returns the bare value before it.
        	if (value == null) return null;
          OrderSnapshot orderSnapshot = (OrderSnapshot)value;
          double limit2 = orderSnapshot.getLimit2(XTPMain.customer_cd);
          int stopMode = orderSnapshot.getStopMode(XTPMain.customer_cd);
          
          // Returns nothing when the second limit is not valid for the stop mode; otherwise the
          // text is prefixed for STOPMODE_DISCRETIONARY, _TRAILING_STOP and _DYNABEAT only.
          if (!Order.isLimitPrice2Valid(limit2, stopMode))
          	return null;
          
          // The second limit is passed as a plain double here, unlike the stop-limit column, which
          // wraps its values in ExtendedNumber.
          String val = (String)super.processValue(limit2);
          String stopText;
          
          switch (stopMode) {
            case Order.STOPMODE_DISCRETIONARY:
              stopText = "D:" + val;
              break;
            case Order.STOPMODE_TRAILING_STOP:
              stopText = "TS:" + val;
              break;
            case Order.STOPMODE_DYNABEAT:
              // With a second limit of 5 and a min beat size of 100, the text is DB: followed by
              // the formatted 5, a slash and 100.
              stopText = "DB:" + val + '/' + orderSnapshot.getMinBeatSize(XTPMain.customer_cd);
              break;
            default:
              return val;
          }

          if (orderSnapshot.isStopOffsetInPercent(XTPMain.customer_cd))
          	stopText += "%";
          
          return stopText;
        }
      });
      orderBookColumnStyleDescriptors[COLDEF_STOP_LIMIT.columnIx].setDefaultFormatting(new DoubleCellFormatting(ORDER_BOOK_STYLE_ID, orderBookColumnStyleDescriptors[COLDEF_STOP_LIMIT.columnIx].getID()) {
        @Override
        public Object processValue(Object value) {
        	// With XTPMain.customer_cd set, quote requests show nothing. A limit of 0 adds
        	// nothing, so a stop-mode order with both limits at 0 ends with a null text.
        	if (value == null) return null;
          OrderSnapshot orderSnapshot = (OrderSnapshot)value;

          if (XTPMain.customer_cd && orderSnapshot.order.isQuoteRequest())
            return null;
          
          boolean includeLimit = true;
          double limit2 = orderSnapshot.getLimit2(XTPMain.customer_cd);
          int stopMode = orderSnapshot.getStopMode(XTPMain.customer_cd);
          String currency = orderSnapshot.order.getCurrency();
          double priceFactor = orderSnapshot.order.getPriceFactor();
          String stopText;
          
          // STOPMODE_STOP with no second limit shows only the limit; STOPMODE_TRAILING_STOP shows
          // the current trailing stop; STOPMODE_OCO puts the limit first, separated by " | ".
          if (stopMode == Order.STOPMODE_STOP && limit2 == 0) {
            stopText = null;
          }
          else if (stopMode == Order.STOPMODE_TRAILING_STOP) {
            double currentStop = orderSnapshot.getTrailingStopCurrentStop(XTPMain.customer_cd);
            // A NaN or zero current stop leaves no stop value to show; the limit alone may still
            // follow.
            if (Double.isNaN(currentStop) || Double.compare(currentStop, 0) == 0) {
              stopText = null;
            }
            else {
              stopText = (String)super.processValue(new ExtendedNumber(currentStop, currency, priceFactor));
            }
          }
          else {
            stopText = (String)super.processValue(new ExtendedNumber(limit2, currency, priceFactor));
          }
          
          // With stop mode STOP, a second limit of 95 and a limit of 94, the text is the formatted
          // 95, a slash and the formatted 94. In OCO mode the limit comes first, giving 94 | 95.
          if (includeLimit) {
            double limit = orderSnapshot.getLimit(XTPMain.customer_cd);
            if (limit != 0) {
              String limitStr = (String)super.processValue(new ExtendedNumber(limit, currency, priceFactor));
              if (stopText != null) {
                if (stopMode == Order.STOPMODE_OCO) {
                  stopText = limitStr + " | " + stopText;
                }
                else {
                  stopText += "/" + limitStr;
                }
              }
              else {
                stopText = limitStr;
              }
            }
          }
          
          return stopText;
        }
      });
      orderBookColumnStyleDescriptors[COLDEF_UNSIGNED_TRAILING_STOP_OFFSET.columnIx].setDefaultFormatting(new DoubleCellFormatting(ORDER_BOOK_STYLE_ID, orderBookColumnStyleDescriptors[COLDEF_UNSIGNED_TRAILING_STOP_OFFSET.columnIx].getID()) {
        @Override
        public Object processValue(Object value) {
          // Shows the second limit only for trailing-stop orders, adding % for percent offsets.
          // Here the stop mode is read with false, while the limit and percent flag use
          // XTPMain.customer_cd.
          if (value == null) return null;
          
          OrderSnapshot orderSnapshot = (OrderSnapshot)value;
          
          if (orderSnapshot.getStopMode(false) != Order.STOPMODE_TRAILING_STOP)
            return null;
          
          double limit2 = orderSnapshot.getLimit2(XTPMain.customer_cd);
          String stopText = (String)super.processValue(limit2);
          
          if (orderSnapshot.isStopOffsetInPercent(XTPMain.customer_cd))
            stopText += "%";
          
          return stopText;
        }
      });
      orderBookColumnStyleDescriptors[COLDEF_LIMIT.columnIx].setDefaultFormatting(new DoubleCellFormatting(ORDER_BOOK_STYLE_ID, orderBookColumnStyleDescriptors[COLDEF_LIMIT.columnIx].getID()) {
        public Object processValue(Object value) {
        	// A null or zero limit shows a formatted 0.0 price instead of a blank.
        	if (value == null || ((Number)value).doubleValue() == 0) return Util.formatPrice(0.0, true); 
          return super.processValue(value);
        }
      });
      // Both size columns receive DualSize values and share the dual formatter.
      orderBookColumnStyleDescriptors[COLDEF_SIZE.columnIx].setDefaultFormatting(new DualSizeFormatting(orderBookColumnStyleDescriptors[COLDEF_SIZE.columnIx].getID()));
      orderBookColumnStyleDescriptors[COLDEF_ABS_SIZE.columnIx].setDefaultFormatting(new DualSizeFormatting(orderBookColumnStyleDescriptors[COLDEF_ABS_SIZE.columnIx].getID()));
      orderBookColumnStyleDescriptors[COLDEF_IFDONE_PROFIT.columnIx].setDefaultFormatting(new DoubleCellFormatting(ORDER_BOOK_STYLE_ID, orderBookColumnStyleDescriptors[COLDEF_IFDONE_PROFIT.columnIx].getID()) {
        @Override
        public Object processValue(Object value) {
          if (value==null) return null;
          OrderSnapshot orderSnapshot = (OrderSnapshot) value;
          double ifDoneProfit = orderSnapshot.getIfDoneProfit(XTPMain.customer_cd);

          // Values of 0 or below mean no if-done profit and leave the cell blank.
          if (ifDoneProfit <= 0.0)
            return null;
          
          String s = (String) super.processValue(ifDoneProfit);

          // Relative if-done values carry a sign depending on the order type: profit is "-" for
          // a sell, stop is "-" for a buy.
          if (!orderSnapshot.isIfDoneProfitAbsolute(XTPMain.customer_cd)) {
            s = (orderSnapshot.order.getType()==Order.TYPE_SELL ? "-" : "+") + s;
          }

          return s;
        }
      });
      orderBookColumnStyleDescriptors[COLDEF_IFDONE_STOP.columnIx].setDefaultFormatting(new DoubleCellFormatting(ORDER_BOOK_STYLE_ID, orderBookColumnStyleDescriptors[COLDEF_IFDONE_STOP.columnIx].getID()) {
        @Override
        public Object processValue(Object value) {
          if (value==null) return null;
          OrderSnapshot orderSnapshot = (OrderSnapshot) value;
          double ifDoneStop = orderSnapshot.getIfDoneStop(XTPMain.customer_cd);

          // Values of 0 or below mean no if-done stop and leave the cell blank.
          if (ifDoneStop <= 0.0)
            return null;
          
          String s = (String) super.processValue(ifDoneStop);

          if (!orderSnapshot.isIfDoneStopAbsolute(XTPMain.customer_cd)) {
            s = (orderSnapshot.order.getType()==Order.TYPE_BUY ? "-" : "+") + s;
          }

          return s;
        }
      });
      // Expiry text depends on XTPMain.customer_cd, while sorting uses ORDER_EXPIRY_COMPARATOR on
      // the numeric expiry.
      orderBookColumnStyleDescriptors[COLDEF_EXPIRY.columnIx].setDefaultFormatting(new GeneralTableCellFormatting() {
        public Object processValue(Object value) {
        	if (value == null) return null;
          OrderSnapshot orderSnapshot = (OrderSnapshot)value;
          return orderSnapshot.getExpiryDateText(XTPMain.customer_cd);
        }
      });
      // Validity is the expiry text, replaced by the restrictions whenever they are non-null, with
      // the phase appended in parentheses. All three are read without pending properties, so
      // restrictions R with phase P give R (P).
      orderBookColumnStyleDescriptors[COLDEF_VALIDITY.columnIx].setDefaultFormatting(new GeneralTableCellFormatting() {
        public Object processValue(Object value) {
          if (value == null) return null;
          
          OrderSnapshot orderSnapshot = (OrderSnapshot)value;
          String validityText = orderSnapshot.getExpiryDateText(false);
          String rest = orderSnapshot.getRestrictions(false);
          if (rest != null)
            validityText = rest;
          String phase = orderSnapshot.getPhase(false);
          if (phase != null)
            validityText += " (" + phase + ")";
          
          return validityText;
        }
      });
    }
    
    /**
     * keepColumns is sorted in place for the binary search, which reorders the caller's array.
     * Every column not listed is removed, then every column in nukeColumns is removed; null for
     * both keeps all columns.
     */
    public OrderBookStyleDescriptor(String id, int[] keepColumns, int[] nukeColumns) {
      super(id, STANDARD_ORDER_BOOK_STYLE_DESCRIPTORS, SPECIAL_ORDER_BOOK_STYLE_DESCRIPTORS, orderBookColumnStyleDescriptors, COLUMN_DEFS);
      
      if (keepColumns != null) {
        Arrays.sort(keepColumns);

        for (int i = 0; i < COLUMN_DEFS.length; i++) {
          if (Arrays.binarySearch(keepColumns, i) < 0) {
            nukeColumn(i);
          }
        }
      }
      if (nukeColumns != null) {
        for (int i = 0; i < nukeColumns.length; i++) {
          nukeColumn(nukeColumns[i]);
        }
      }
    }
  }

  /**
   * Main size plus a secondary size, which is shown in parentheses when it is positive.
   */
  private static class DualSize {
    public final BigDecimal size;
    public final int secondarySize;
    
    public DualSize(BigDecimal size, int secondarySize) {
      this.size = size;
      this.secondarySize = secondarySize;
    }
  }
  
  /**
   * Orders by main size, then by the difference of the secondary sizes, so 100 (20) sorts before
   * 100 (30).
   */
  public static final Comparator<DualSize> DUAL_SIZE_COMPARATOR = new Comparator<DualSize>() {
    @Override
    public int compare(DualSize o1, DualSize o2) {
      int r = o1.size.compareTo(o2.size);
      if (r == 0)
        r = o1.secondarySize - o2.secondarySize;
      return r;
    }
  };
  
  /**
   * Size 1000 with secondary 200 renders as the formatted 1000 followed by (200); a secondary of 0
   * renders only the main size.
   */
  private static class DualSizeFormatting extends LongCellFormatting {
	  public DualSizeFormatting(String columnID) {
      super(ORDER_BOOK_STYLE_ID, columnID);
    }

    @Override
    public Object processValue(Object value) {
      if (value == null)
      	return null;
      
      DualSize dualSize = (DualSize)value;

      StringBuffer fmt = new StringBuffer();
      fmt.append(super.processValue(dualSize.size));
      if (dualSize.secondarySize > 0) {
        fmt.append(" (");
        fmt.append(super.processValue(dualSize.secondarySize));
        fmt.append(')');
      }
      
      return fmt.toString();
    }
  }
  
  /**
   * Sorts by the order's stop mode, then by the second limit, and for dynabeat orders also by min
   * beat size.
   */
  private static final Comparator<OrderSnapshot> ORDER_STOP_COMPARATOR = new Comparator<OrderSnapshot>() {
    @Override
    public int compare(OrderSnapshot snapshot1, OrderSnapshot snapshot2) {
      int r = snapshot1.order.getStopMode() - snapshot2.order.getStopMode();
      if (r != 0) return r;
      r = Double.compare(snapshot1.getLimit2(XTPMain.customer_cd), snapshot2.getLimit2(XTPMain.customer_cd));
      if (r != 0) return r;
      if (snapshot1.order.getStopMode() == Order.STOPMODE_DYNABEAT)
        r = snapshot1.getMinBeatSize(XTPMain.customer_cd) - snapshot2.getMinBeatSize(XTPMain.customer_cd);
      if (r != 0) return r;
      
      return r;
    }
  };

  /**
   * Non-trailing orders sort before trailing ones and compare equal among themselves. Among
   * trailing orders, absolute offsets come before percent offsets, and ties are broken by offset
   * value.
   */
  private static final Comparator<OrderSnapshot> ORDER_UNSIGNED_TRAILING_STOP_OFFSET_COMPARATOR = new Comparator<OrderSnapshot>() {
    @Override
    public int compare(OrderSnapshot snapshot1, OrderSnapshot snapshot2) {
      int o1StopMode = snapshot1.order.getStopMode();
      int o2StopMode = snapshot2.order.getStopMode();
      
      if (o1StopMode != Order.STOPMODE_TRAILING_STOP) {
        if (o2StopMode == Order.STOPMODE_TRAILING_STOP)
          return -1;
        return 0;
      }
      else if (o2StopMode != Order.STOPMODE_TRAILING_STOP) {
        return 1;
      }
      
      boolean o1PercentOffset = snapshot1.isStopOffsetInPercent(XTPMain.customer_cd);
      boolean o2PercentOffset = snapshot2.isStopOffsetInPercent(XTPMain.customer_cd);
      
      if (o1PercentOffset != o2PercentOffset) {
        return o1PercentOffset ? 1 : -1;
      }
      
      double o1Offset = snapshot1.getLimit2(XTPMain.customer_cd);
      double o2Offset = snapshot2.getLimit2(XTPMain.customer_cd);
        
      return Double.compare(o1Offset, o2Offset);
    }
  };

  /**
   * The sort key follows the stop-limit text: stop mode first, then the stop value, then min beat
   * size for dynabeat orders, and finally the limit.
   */
  private static final Comparator<OrderSnapshot> ORDER_STOP_LIMIT_COMPARATOR = new Comparator<OrderSnapshot>() {
    @Override
    public int compare(OrderSnapshot snapshot1, OrderSnapshot snapshot2) {
    	int o1StopMode = snapshot1.order.getStopMode();
    	double o1Limit = snapshot1.getLimit(XTPMain.customer_cd);
    	double o1Limit2 = snapshot1.getLimit2(XTPMain.customer_cd);
    	// For STOPMODE_STOP with no second limit, the limit itself is used as the sort key, matching
    	// the stop-limit column text.
    	if (o1StopMode == Order.STOPMODE_STOP && o1Limit2 <= 0.0) o1Limit2 = o1Limit;
    	
    	int o2StopMode = snapshot2.order.getStopMode();
    	double o2Limit = snapshot2.getLimit(XTPMain.customer_cd);
    	double o2Limit2 = snapshot2.getLimit2(XTPMain.customer_cd);
    	if (o2StopMode == Order.STOPMODE_STOP && o2Limit2 <= 0.0) o2Limit2 = o2Limit;
    	
      int r = o1StopMode - o2StopMode;
      if (r != 0) return r;
      r = Double.compare(o1Limit2, o2Limit2);
      if (r != 0) return r;
      if (o1StopMode == Order.STOPMODE_DYNABEAT)
        r = snapshot1.getMinBeatSize(XTPMain.customer_cd) - snapshot2.getMinBeatSize(XTPMain.customer_cd);
      
      if (r != 0) return r;
      return Double.compare(o1Limit, o2Limit);
    }
  };
  
  /**
   * Orders without executions (a null time) sort first; the same Date instance or two nulls
   * compare equal.
   */
  private static final Comparator<OrderSnapshot> ORDER_LAST_EXEC_TIME_COMPARATOR = new Comparator<OrderSnapshot>() {
    @Override
    public int compare(OrderSnapshot snapshot1, OrderSnapshot snapshot2) {
      Date o1Latest = snapshot1.getLastExecTime();
      Date o2Latest = snapshot2.getLastExecTime();
      
      if (o1Latest == o2Latest)
        return 0;
      if (o1Latest == null)
        return -1;
      if (o2Latest == null)
        return 1;
      return o1Latest.compareTo(o2Latest);
    }
  };
  
  /**
   * Plain numeric comparison of the expiry values, shared by the expiry and validity columns.
   */
  private static final Comparator<OrderSnapshot> ORDER_EXPIRY_COMPARATOR = new Comparator<OrderSnapshot>() {
    @Override
    public int compare(OrderSnapshot snapshot1, OrderSnapshot snapshot2) {
      long o1Exp = snapshot1.getExpiryDateAsLong(XTPMain.customer_cd);
      long o2Exp = snapshot2.getExpiryDateAsLong(XTPMain.customer_cd);
      
      if (o1Exp == o2Exp)
        return 0;
      if (o1Exp > o2Exp)
        return 1;
      return -1;
    }
  };
  
  /**
   * Shared if-done ordering: zero values sort last, two values of the same kind (both absolute or
   * both relative) sort descending, and an absolute value sorts before a relative one. So absolute
   * 5 precedes absolute 3, and absolute 1 precedes relative 9.
   */
  private static int sortIfDone(
      double d1,
      double d2,
      boolean b1,
      boolean b2) {
    if (d1 == 0 && d2 == 0) return 0;
    if (d1 == 0) return 1;
    if (d2 == 0) return -1;
    
    if ((b1 && b2) || (!b1 && !b2)) {
      return Double.compare(d2, d1);
    }

    if (b1) return -1;
    if (b2) return 1;

    return 0;
  }
  
  private static final Comparator<OrderSnapshot> ORDER_IFDONE_PROFIT_COMPARATOR = new Comparator<OrderSnapshot>() {
    @Override
    public int compare(OrderSnapshot snapshot1, OrderSnapshot snapshot2) {
      return sortIfDone(snapshot1.getIfDoneProfit(XTPMain.customer_cd),
                        snapshot2.getIfDoneProfit(XTPMain.customer_cd),
                        snapshot1.isIfDoneProfitAbsolute(XTPMain.customer_cd),
                        snapshot2.isIfDoneProfitAbsolute(XTPMain.customer_cd));
    }
  };
  
  private static final Comparator<OrderSnapshot> ORDER_IFDONE_STOP_COMPARATOR = new Comparator<OrderSnapshot>() {
    @Override
    public int compare(OrderSnapshot snapshot1, OrderSnapshot snapshot2) {
      return sortIfDone(snapshot1.getIfDoneStop(XTPMain.customer_cd),
                        snapshot2.getIfDoneStop(XTPMain.customer_cd),
                        snapshot1.isIfDoneStopAbsolute(XTPMain.customer_cd),
                        snapshot2.isIfDoneStopAbsolute(XTPMain.customer_cd));
    }
  };
  
  /**
   * Column definition with a fixed index into COLUMN_DEFS. getVal fills the main row; open and
   * execution rows stay blank unless a column overrides getOpenRowVal or getExecRowVal.
   */
  public static abstract class OrderColumnDef extends ColumnDef<OrderBookModel> {
    public final int columnIx;
    
    private OrderColumnDef(
        int columnIx,
        String id,
        String name,
        String description,
        Class<?> columnClass,
        Comparator<?> comparator,
        Set<Flag> flags) {
      super(id, name, description, columnClass, comparator, flags);
      this.columnIx = columnIx;
    }
    
    private OrderColumnDef(
        int columnIx,
        String id,
        String name,
        String description,
        Class<?> columnClass,
        Comparator<?> comparator) {
      super(id, name, description, columnClass, comparator);
      this.columnIx = columnIx;
    }
    
    private OrderColumnDef(
        int columnIx,
        String id,
        String name,
        String description,
        Class<?> columnClass) {
      super(id, name, description, columnClass);
      this.columnIx = columnIx;
    }

    public abstract Object getVal(OrderBookModel model, OrderSnapshot orderSnapshot); 
    public Object getOpenRowVal(OrderBookModel model, OrderSnapshot orderSnapshot) {
      return null;
    }
    public Object getExecRowVal(OrderBookModel model, OrderSnapshot orderSnapshot, int execIx) {
      return null;
    }
  }
  
  /**
   * Row layout and execution-row values all use the bust-applied execution list, so row counts and
   * row values agree.
   */
  private static final boolean APPLY_BUSTS = true;
  
  /**
   * Column class of the last, bid and ask price columns.
   */
  interface QuoteValue {}
  
  /**
   * Counter for column indexes. Static fields initialise top to bottom, so each COLDEF gets its
   * declaration position, which must equal its place in COLUMN_DEFS.
   */
  private static int tmpColIx = 0;
  public static final OrderColumnDef COLDEF_ORDER_ID = new OrderColumnDef(tmpColIx++, "id", "OrderBookModel.idColumnName", "OrderBookModel.idColumnDescription", String.class, null, EnumSet.of(ColumnDef.Flag.LONG)) {
    public Object getVal(OrderBookModel model, OrderSnapshot orderSnapshot) {
      return orderSnapshot.order.getID();
    }
  };
  public static final OrderColumnDef COLDEF_IFID = new OrderColumnDef(tmpColIx++, "ifid", "OrderBookModel.ifidColumnName", "OrderBookModel.ifidColumnDescription", String.class, null, EnumSet.of(ColumnDef.Flag.LONG)) {
    public Object getVal(OrderBookModel model, OrderSnapshot orderSnapshot) {
      return orderSnapshot.order.getIFOID();
    }
    // Execution rows show the execution's ifid rather than the order's.
    public Object getExecRowVal(OrderBookModel model, OrderSnapshot orderSnapshot, int execIx) {
      OrderExec exec = OrderBookModel.getExec(orderSnapshot, APPLY_BUSTS, execIx);
      if (exec == null) return null;
      return exec.ifid;
    }
  };
  public static final OrderColumnDef COLDEF_SYMBOL = new OrderColumnDef(tmpColIx++, "symbol", "OrderBookModel.symbolColumnName", "OrderBookModel.symbolColumnDescription", String.class) {
    public Object getVal(OrderBookModel model, OrderSnapshot orderSnapshot) {
      // Instrument symbol and exchange symbol joined by a dot.
      return orderSnapshot.order.getInstrumentSymbol() + "." + orderSnapshot.order.getExchange().getSymbol();
    }
  };
  public static final OrderColumnDef COLDEF_INSTRUMENT_SYMBOL = new OrderColumnDef(tmpColIx++, "instrument", "OrderBookModel.instrumentSymbolColumnName", "OrderBookModel.instrumentSymbolColumnDescription", String.class) {
    public Object getVal(OrderBookModel model, OrderSnapshot orderSnapshot) {
      return orderSnapshot.order.getInstrumentSymbol();
    }
  };
  public static final OrderColumnDef COLDEF_MSPID = new OrderColumnDef(tmpColIx++, "mspid", "OrderBookModel.mspidColumnName", "OrderBookModel.mspidColumnDescription", String.class) {
    public Object getVal(OrderBookModel model, OrderSnapshot orderSnapshot) {
      return orderSnapshot.order.getMSPID();
    }
  };
  public static final OrderColumnDef COLDEF_WKN = new OrderColumnDef(tmpColIx++, "wkn", "OrderBookModel.wknColumnName", "OrderBookModel.wknColumnDescription", String.class) {
    public Object getVal(OrderBookModel model, OrderSnapshot orderSnapshot) {
      return orderSnapshot.order.getMSPID();
    }
  };
  public static final OrderColumnDef COLDEF_INSTRUMENT_ID = new OrderColumnDef(tmpColIx++, "instrumentID", "OrderBookModel.isinColumnName", "OrderBookModel.isinColumnDescription", String.class) {
    public Object getVal(OrderBookModel model, OrderSnapshot orderSnapshot) {
      return orderSnapshot.order.getInstrumentID();
    }
  };
  public static final OrderColumnDef COLDEF_INSTRUMENT_NAME = new OrderColumnDef(tmpColIx++, "instrumentName", "OrderBookModel.instrumentNameColumnName", "OrderBookModel.instrumentNameColumnDescription", String.class, NaturalOrderComparator.CASE_LAST_STRING_COMPARATOR) {
    public Object getVal(OrderBookModel model, OrderSnapshot orderSnapshot) {
      // The name comes from the lookup manager, which may fall back to an instrument-only lookup.
      // It is null while nothing is resolved, and the later lookup change repaints the cell.
      Instrument instrument = model.orderLookupManager.findInstrumentForOrder(orderSnapshot.order);
      if (instrument == null)
        return null;
      return instrument.getName();
    }
  };
  public static final OrderColumnDef COLDEF_INSTRUMENT_TYPE = new OrderColumnDef(tmpColIx++, "instrumentType", "OrderBookModel.instrumentTypeColumnName", "OrderBookModel.instrumentTypeColumnDescription", String.class) {
    public Object getVal(OrderBookModel model, OrderSnapshot orderSnapshot) {
      Instrument instrument = model.orderLookupManager.findInstrumentForOrder(orderSnapshot.order);
      if (instrument == null)
        return null;
      return instrument.getTypeDisplayName();
    }
  };
  public static final OrderColumnDef COLDEF_RIC = new OrderColumnDef(tmpColIx++, "ric", "OrderBookModel.ricColumnName", "OrderBookModel.ricColumnDescription", String.class) {
    public Object getVal(OrderBookModel model, OrderSnapshot orderSnapshot) {
      // Blank until the instrument-exchange lookup has resolved.
      InstrumentExchange ie = model.orderLookupManager.findInstrumentExchangeForOrder(orderSnapshot.order);
      if (ie == null)
        return null;
      return ie.getRIC();
    }
  };
  public static final OrderColumnDef COLDEF_EXCHANGE_SYMBOL = new OrderColumnDef(tmpColIx++, "market", "OrderBookModel.exchangeSymbolColumnName", "OrderBookModel.exchangeSymbolColumnDescription", String.class) {
    public Object getVal(OrderBookModel model, OrderSnapshot orderSnapshot) {
      return orderSnapshot.order.getExchange().getSymbol();
    }
  };
  public static final OrderColumnDef COLDEF_EXCHANGE_NAME = new OrderColumnDef(tmpColIx++, "exchangeName", "OrderBookModel.exchangeNameColumnName", "OrderBookModel.exchangeNameColumnDescription", String.class) {
    public Object getVal(OrderBookModel model, OrderSnapshot orderSnapshot) {
      return orderSnapshot.order.getExchange().getName();
    }
  };
  public static final OrderColumnDef COLDEF_CREATED = new OrderColumnDef(tmpColIx++, "created", "OrderBookModel.createdColumnName", "OrderBookModel.createdColumnDescription", String.class, null, ColumnDef.FLAGS_COMPACTDATE) {
    public Object getVal(OrderBookModel model, OrderSnapshot orderSnapshot) {
      // getCreated is used as epoch milliseconds for the Date.
      return new Date(orderSnapshot.order.getCreated());
    }
  };
  
  public static final OrderColumnDef COLDEF_STATUS = new OrderColumnDef(tmpColIx++, "state", "OrderBookModel.statusColumnName", "OrderBookModel.statusColumnDescription", String.class) {
    public Object getVal(OrderBookModel model, OrderSnapshot orderSnapshot) {
      // Main-row precedence: the loan manager's text for loan-only exchanges, then the partially
      // executed text, then the change-in-progress text when XTPMain.customer_cd is set, then the
      // snapshot's status text.
      if (orderSnapshot.order.getExchange().isLoanOnly())
        return model.environment.getLoanManager().getStateText(orderSnapshot.order);
      
      if (model.isDisplayedAsPartiallyExecuted(orderSnapshot, getExecs(orderSnapshot, APPLY_BUSTS))) {
        return Messages.getString("OrderBookModel.partiallyExecutedText");
      }
      if (XTPMain.customer_cd && orderSnapshot.isChanging()) {
        return OrderText.getChangeInProgressText();
      }
      return orderSnapshot.getStatusText();
    }
    @Override
    public Object getOpenRowVal(OrderBookModel model, OrderSnapshot orderSnapshot) {
      if (XTPMain.customer_cd && orderSnapshot.isChanging()) {
        return OrderText.getChangeInProgressText();
      }
      // The open row shows the status of the remaining quantity.
      return orderSnapshot.getRemainingStatus(model.showPendingOrderProperties).getDisplayText();
    }
    @Override
    public Object getExecRowVal(OrderBookModel model, OrderSnapshot orderSnapshot, int execIx) {
      // Execution rows show one of two fixed texts, depending on whether the execution is
      // calculated.
      OrderExec exec = OrderBookModel.getExec(orderSnapshot, APPLY_BUSTS, execIx);
      if (exec == null) return null;
      if (exec.isCalculated())
        return Messages.getString("OrderBookModel.executionRowCalculatedStateText");
      else
        return Messages.getString("OrderBookModel.executionRowStateText");
    }
  };
  public static final OrderColumnDef COLDEF_TYPE = new OrderColumnDef(tmpColIx++, "trend", "OrderBookModel.typeColumnName", "OrderBookModel.typeColumnDescription", String.class) {
    public Object getVal(OrderBookModel model, OrderSnapshot orderSnapshot) {
      return OrderText.getTypeText(orderSnapshot.order);
    }
  };
  public static final OrderColumnDef COLDEF_SIZE = new OrderColumnDef(tmpColIx++, "volume", "OrderBookModel.sizeColumnName", "OrderBookModel.sizeColumnDescription", String.class, DUAL_SIZE_COMPARATOR, ColumnDef.FLAGS_SIZE) {
    // Sell orders get negative sizes while every other type stays positive, and the visible size
    // rides along as the secondary value. A sell of 500 with visible size 100 yields -500 (100).
    public Object getVal(OrderBookModel model, OrderSnapshot orderSnapshot) {
      BigDecimal realSize = orderSnapshot.getRealSize(model.showPendingOrderProperties);
      if (realSize == null) return null;
      if (orderSnapshot.order.getType() == Order.TYPE_SELL) realSize = realSize.negate();
      return new DualSize(realSize, orderSnapshot.getVisibleSize(model.showPendingOrderProperties));
    }
    // Open and execution rows carry 0 as secondary size, so the formatter prints no parentheses.
    public Object getOpenRowVal(OrderBookModel model, OrderSnapshot orderSnapshot) {
      int mult = orderSnapshot.order.getType() == Order.TYPE_SELL ? -1 : 1;
      return new DualSize(new BigDecimal(orderSnapshot.getOpenSize(model.showPendingOrderProperties)*mult), 0);
    }
    public Object getExecRowVal(OrderBookModel model, OrderSnapshot orderSnapshot, int execIx) {
      OrderExec exec = OrderBookModel.getExec(orderSnapshot, APPLY_BUSTS, execIx);
      if (exec == null) return null;
      int mult = orderSnapshot.order.getType() == Order.TYPE_SELL ? -1 : 1;
      return new DualSize(new BigDecimal(exec.getSize()*mult), 0);
    }
  };
  public static final OrderColumnDef COLDEF_ABS_SIZE = new OrderColumnDef(tmpColIx++, "absSize", "OrderBookModel.absSizeColumnName", "OrderBookModel.absSizeColumnDescription", String.class, DUAL_SIZE_COMPARATOR, ColumnDef.FLAGS_SIZE) {
    // Same values as the size column, without the sign.
    public Object getVal(OrderBookModel model, OrderSnapshot orderSnapshot) {
      return new DualSize(orderSnapshot.getRealSize(model.showPendingOrderProperties), orderSnapshot.getVisibleSize(model.showPendingOrderProperties));
    }
    public Object getOpenRowVal(OrderBookModel model, OrderSnapshot orderSnapshot) {
      return new DualSize(new BigDecimal(orderSnapshot.getOpenSize(model.showPendingOrderProperties)), 0);
    }
    public Object getExecRowVal(OrderBookModel model, OrderSnapshot orderSnapshot, int execIx) {
      OrderExec exec = OrderBookModel.getExec(orderSnapshot, APPLY_BUSTS, execIx);
      if (exec == null) return null;
      return new DualSize(new BigDecimal(exec.getSize()), 0);
    }
  };
  public static final OrderColumnDef COLDEF_LIMIT_TYPE = new OrderColumnDef(tmpColIx++, "limitType", "OrderBookModel.limitTypeColumnName", "OrderBookModel.limitTypeColumnDescription", String.class) {
    public Object getVal(OrderBookModel model, OrderSnapshot orderSnapshot) {
    	return OrderText.getLimitTypeText(orderSnapshot, model.showPendingOrderProperties);
    }
  };
  public static final OrderColumnDef COLDEF_UNSIGNED_TRAILING_STOP_OFFSET = new OrderColumnDef(tmpColIx++, "unsignedTrailingStopOffset", "OrderBookModel.unsignedTrailingStopOffsetColumnName", "OrderBookModel.unsignedTrailingStopOffsetColumnDescription", String.class, ORDER_UNSIGNED_TRAILING_STOP_OFFSET_COMPARATOR) {
    // Returns the whole snapshot: the column formatter builds the text and the column comparator
    // sorts on it. The stop-limit and stop columns below work the same way.
    public Object getVal(OrderBookModel model, OrderSnapshot orderSnapshot) {
      return orderSnapshot;
    }
  };
  public static final OrderColumnDef COLDEF_STOP_LIMIT = new OrderColumnDef(tmpColIx++, "stopOrLimit", "OrderBookModel.stopOrLimitColumnName", "OrderBookModel.stopOrLimitColumnDescription", String.class, ORDER_STOP_LIMIT_COMPARATOR) {
    public Object getVal(OrderBookModel model, OrderSnapshot orderSnapshot) {
      return orderSnapshot;
    }
  };
  public static final OrderColumnDef COLDEF_STOP = new OrderColumnDef(tmpColIx++, "stop", "OrderBookModel.stopColumnName", "OrderBookModel.stopColumnDescription", String.class, ORDER_STOP_COMPARATOR) {
    public Object getVal(OrderBookModel model, OrderSnapshot orderSnapshot) {
      return orderSnapshot;
    }
  };
  public static final OrderColumnDef COLDEF_LIMIT = new OrderColumnDef(tmpColIx++, "limit", "OrderBookModel.limitColumnName", "OrderBookModel.limitColumnDescription", String.class) {
    public Object getVal(OrderBookModel model, OrderSnapshot orderSnapshot) {
      return new ExtendedNumber(orderSnapshot.getLimit(model.showPendingOrderProperties), orderSnapshot.order.getCurrency(), orderSnapshot.order.getPriceFactor());
    }
  };
  public static final OrderColumnDef COLDEF_ROUTE = new OrderColumnDef(tmpColIx++, "route", "OrderBookModel.routeColumnName", "OrderBookModel.routeColumnDescription", String.class) {
    public Object getVal(OrderBookModel model, OrderSnapshot orderSnapshot) {
      return orderSnapshot.order.getRouteID();
    }
  };
  public static final OrderColumnDef COLDEF_EXECUTED_PRICE = new OrderColumnDef(tmpColIx++, "executedPrice", "OrderBookModel.executedPriceColumnName", "OrderBookModel.executedPriceColumnDescription", String.class, null, ColumnDef.FLAGS_PRICE) {
    public Object getVal(OrderBookModel model, OrderSnapshot orderSnapshot) {
      // The average price is shown only once the order is terminated; execution rows show each
      // execution's own price.
      return orderSnapshot.isTerminated() ? new ExtendedNumber(orderSnapshot.getExecAveragePrice(), orderSnapshot.order.getCurrency(), orderSnapshot.order.getPriceFactor()) : null; 
    }
    public Object getExecRowVal(OrderBookModel model, OrderSnapshot orderSnapshot, int execIx) {
      OrderExec exec = OrderBookModel.getExec(orderSnapshot, APPLY_BUSTS, execIx);
      if (exec == null) return null;
      return new ExtendedNumber(exec.getPrice(), orderSnapshot.order.getCurrency(), orderSnapshot.order.getPriceFactor()); 
    }
  };
  public static final OrderColumnDef COLDEF_EXECUTED_SIZE = new OrderColumnDef(tmpColIx++, "executed", "OrderBookModel.executedColumnName", "OrderBookModel.executedColumnDescription", String.class, null, ColumnDef.FLAGS_SIZE) {
    public Object getVal(OrderBookModel model, OrderSnapshot orderSnapshot) {
      // A zero executed size gives a blank; buys are positive and every other type is negative.
      return orderSnapshot.getExecutedSize() == 0 ? null : orderSnapshot.order.getType() == Order.TYPE_BUY ? orderSnapshot.getExecutedSize() : -orderSnapshot.getExecutedSize();
    }
  };
  public static final OrderColumnDef COLDEF_EXECUTED_VOLUME = new OrderColumnDef(tmpColIx++, "executedVolume", "OrderBookModel.executedVolumeColumnName", "OrderBookModel.executedVolumeColumnDescription", String.class, null, ColumnDef.FLAGS_PRICE) {
    public Object getVal(OrderBookModel model, OrderSnapshot orderSnapshot) {
      double remainingVolume = 0;
      // With XTPMain.customer_cd set, the estimated open volume is added to the executed volume,
      // so the cell is blank only when both are 0.
      if (XTPMain.customer_cd) {
        remainingVolume = orderSnapshot.getEstimatedOpenVolumeWithPF(model.showPendingOrderProperties, model.findTickerForOrder(orderSnapshot.order));
      }

      if (orderSnapshot.getExecutedSize() == 0 && remainingVolume == 0)
          return null;
      
      return orderSnapshot.getExecutedVolumeWithPF() + remainingVolume;
    }
    @Override
    public Object getOpenRowVal(OrderBookModel model, OrderSnapshot orderSnapshot) {
      if (!XTPMain.customer_cd)
        return null;

      if (orderSnapshot.getOpenSize(model.showPendingOrderProperties) == 0)
        return null;
      return orderSnapshot.getEstimatedOpenVolumeWithPF(model.showPendingOrderProperties, model.findTickerForOrder(orderSnapshot.order));
    }
    @Override
    public Object getExecRowVal(OrderBookModel model, OrderSnapshot orderSnapshot, int execIx) {
      OrderExec exec = OrderBookModel.getExec(orderSnapshot, APPLY_BUSTS, execIx);
      if (exec == null) return null;
      // Size times price times price factor; 100 at 12.5 with factor 1 gives 1250.
      return exec.getSize()*exec.getPrice()*orderSnapshot.order.getPriceFactor();
    }
  };
  public static final OrderColumnDef COLDEF_AVG_PRICE = new OrderColumnDef(tmpColIx++, "avgprice", "OrderBookModel.averagePriceColumnName", "OrderBookModel.averagePriceColumnDescription", String.class, null, ColumnDef.FLAGS_PRICE) {
    public Object getVal(OrderBookModel model, OrderSnapshot orderSnapshot) {
      return orderSnapshot.getExecAveragePrice();
    }
  };
  public static final OrderColumnDef COLDEF_FEES = new OrderColumnDef(tmpColIx++, "fees", "OrderBookModel.feesColumnName", "OrderBookModel.feesColumnDescription", String.class, null, ColumnDef.FLAGS_PRICE) {
    public Object getVal(OrderBookModel model, OrderSnapshot orderSnapshot) {
      return orderSnapshot.getFees();
    }
  };
  public static final OrderColumnDef COLDEF_STATE_MESSAGE = new OrderColumnDef(tmpColIx++, "statusmsg", "OrderBookModel.stateMessageColumnName", "OrderBookModel.stateMessageColumnDescription", String.class) {
    public Object getVal(OrderBookModel model, OrderSnapshot orderSnapshot) {
      return orderSnapshot.order.getStateText(orderSnapshot.getStates(), 0);
    }
  };
  public static final OrderColumnDef COLDEF_ACCOUNT = new OrderColumnDef(tmpColIx++, "account", "OrderBookModel.accountColumnName", "OrderBookModel.accountColumnDescription", String.class, null, ColumnDef.FLAGS_ACCOUNT) {
    public Object getVal(OrderBookModel model, OrderSnapshot orderSnapshot) {
      return orderSnapshot.order.getAccount();
    }
  };
  public static final OrderColumnDef COLDEF_ACCOUNT_GROUP = new OrderColumnDef(tmpColIx++, "accountGroup", "OrderBookModel.accountGroupColumnName", "OrderBookModel.accountGroupColumnDescription", String.class) {
    public Object getVal(OrderBookModel model, OrderSnapshot orderSnapshot) {
      return orderSnapshot.order.getAccount().getParentID();
    }
  };
  public static final OrderColumnDef COLDEF_USER = new OrderColumnDef(tmpColIx++, "user", "OrderBookModel.userColumnName", "OrderBookModel.userColumnDescription", String.class) {
    public Object getVal(OrderBookModel model, OrderSnapshot orderSnapshot) {
      // Orders with an external ID are marked with a trailing " E".
      if(orderSnapshot.order.getExternID()!=null) {
        return orderSnapshot.order.getUser()+" E";
      } else {
        return orderSnapshot.order.getUser();
      }
    }
  };
  public static final OrderColumnDef COLDEF_LAST_PRICE = new OrderColumnDef(tmpColIx++, "lastprice", "OrderBookModel.lastPriceColumnName", "OrderBookModel.lastPriceColumnDescription", QuoteValue.class, null, ColumnDef.FLAGS_PRICE) {
    public Object getVal(OrderBookModel model, OrderSnapshot orderSnapshot) {
      if (shouldShowQuotes(orderSnapshot)) {
        // Setting lastVisible lets tickerChanged pass last-price changes, and the ticker is
        // subscribed lazily when this cell is first rendered.
        model.lastVisible = true;
        Ticker t = model.findTickerForOrder(orderSnapshot.order);
        if (t != null) {
          HistTick last = t.getLast();
          return convert(last, t, orderSnapshot);
        }
      }

      return null;
    }
  };
  public static final OrderColumnDef COLDEF_LAST_TIME = new OrderColumnDef(tmpColIx++, "lastTime", "OrderBookModel.lastTimeColumnName", "OrderBookModel.lastTimeColumnDescription", String.class, null, ColumnDef.FLAGS_TIME) {
    public Object getVal(OrderBookModel model, OrderSnapshot orderSnapshot) {
      if (shouldShowQuotes(orderSnapshot)) {
        model.lastVisible = true;
        Ticker t = model.findTickerForOrder(orderSnapshot.order);
        HistTick last = t == null ? null : t.getLast();
        if (last != null)
          return last.when;
      }
      return null;
    }
  };
  public static final OrderColumnDef COLDEF_BID_PRICE = new OrderColumnDef(tmpColIx++, "bidprice", "OrderBookModel.bidPriceColumnName", "OrderBookModel.bidPriceColumnDescription", QuoteValue.class, null, ColumnDef.FLAGS_PRICE) {
    public Object getVal(OrderBookModel model, OrderSnapshot orderSnapshot) {
      if (shouldShowQuotes(orderSnapshot)) {
        // Setting bidVisible lets bid changes through tickerChanged; the ticker is subscribed on
        // first render.
        model.bidVisible = true;
        Ticker t = model.findTickerForOrder(orderSnapshot.order);
        if (t != null) {
          HistTick bid = t.getBid(model.account);
          return convert(bid, t, orderSnapshot);
        }
      }

      return null;
    }
  };
  public static final OrderColumnDef COLDEF_BID_TIME = new OrderColumnDef(tmpColIx++, "bidTime", "OrderBookModel.bidTimeColumnName", "OrderBookModel.bidTimeColumnDescription", String.class, null, ColumnDef.FLAGS_TIME) {
    public Object getVal(OrderBookModel model, OrderSnapshot orderSnapshot) {
      if (shouldShowQuotes(orderSnapshot)) {
        model.bidVisible = true;
        Ticker t = model.findTickerForOrder(orderSnapshot.order);
        HistTick bid = t == null ? null : t.getBid(model.account);
        if (bid != null)
          return bid.when;
      }

      return null;
    }
  };
  public static final OrderColumnDef COLDEF_MAX_BID_ASK_TIME = new OrderColumnDef(tmpColIx++, "maxBidAskTime", "OrderBookModel.maxBidAskTimeColumnName", "OrderBookModel.maxBidAskTimeColumnDescription", String.class, null, ColumnDef.FLAGS_TIME) {
    public Object getVal(OrderBookModel model, OrderSnapshot orderSnapshot) {
      // Shows the later of the bid and ask times, with the bid time winning on equal times; if one
      // side is missing, the other side's time is used.
      if (shouldShowQuotes(orderSnapshot)) {
        model.bidVisible = true;
        model.askVisible = true;
        Ticker t = model.findTickerForOrder(orderSnapshot.order);
        if (t == null)
          return null;
        HistTick ask = t.getAsk(model.account);
        HistTick bid = t.getBid(model.account);
        if (ask == null)
          return bid == null ? null : bid.when;
        else if (bid == null)
          return ask.when;
        else if (ask.when.compareTo(bid.when) > 0)
          return ask.when;
        else
          return bid.when;
      }

      return null;
    }
  };
  public static final OrderColumnDef COLDEF_ASK_PRICE = new OrderColumnDef(tmpColIx++, "askprice", "OrderBookModel.askPriceColumnName", "OrderBookModel.askPriceColumnDescription", QuoteValue.class, null, ColumnDef.FLAGS_PRICE) {
    public Object getVal(OrderBookModel model, OrderSnapshot orderSnapshot) {
      if (shouldShowQuotes(orderSnapshot)) {
        // Setting askVisible lets ask changes through tickerChanged; the ticker is subscribed on
        // first render.
        model.askVisible = true;
        Ticker t = model.findTickerForOrder(orderSnapshot.order);
        if (t != null) {
          HistTick ask = t.getAsk(model.account);
          return convert(ask, t, orderSnapshot);
        }
      }

      return null;
    }
  };
  public static final OrderColumnDef COLDEF_ASK_TIME = new OrderColumnDef(tmpColIx++, "askTime", "OrderBookModel.askTimeColumnName", "OrderBookModel.askTimeColumnDescription", String.class, null, ColumnDef.FLAGS_TIME) {
    public Object getVal(OrderBookModel model, OrderSnapshot orderSnapshot) {
      if (shouldShowQuotes(orderSnapshot)) {
        model.askVisible = true;
        Ticker t = model.findTickerForOrder(orderSnapshot.order);
        HistTick ask = t == null ? null : t.getAsk(model.account);
        if (ask != null)
          return ask.when;
      }

      return null;
    }
  };
  public static final OrderColumnDef COLDEF_LIMIT_DELTA = new OrderColumnDef(tmpColIx++, "limitdelta", "OrderBookModel.limitDeltaColumnName", "OrderBookModel.limitDeltaColumnDescription", String.class, null, EnumSet.of(ColumnDef.Flag.DOUBLE)) {
    public Object getVal(OrderBookModel model, OrderSnapshot orderSnapshot) {
      // Absolute distance between limit and last price, so limit 101.5 and last 100 give 1.5. The
      // cell is blank when the last price is 0.
      if (shouldShowQuotes(orderSnapshot)) {
        model.lastVisible = true;
        Ticker t = model.findTickerForOrder(orderSnapshot.order);
        HistTick last = t == null ? null : t.getLast();
        if (last != null) {
          if (last.val!=0)
            return Math.abs(orderSnapshot.getLimit(model.showPendingOrderProperties)-last.val);
        }
      }
      return null;
    }
  };
  public static final OrderColumnDef COLDEF_FIRST_EXEC_TIME = new OrderColumnDef(tmpColIx++, "firstExecTime", "OrderBookModel.firstFillColumnName", "OrderBookModel.firstFillColumnDescription", String.class, null, ColumnDef.FLAGS_COMPACTDATE) {
    public Object getVal(OrderBookModel model, OrderSnapshot orderSnapshot) {
      return orderSnapshot.getFirstExecTime();
    }
  };
  public static final OrderColumnDef COLDEF_LAST_EXEC_TIME = new OrderColumnDef(tmpColIx++, "lastfill", "OrderBookModel.lastFillColumnName", "OrderBookModel.lastFillColumnDescription", String.class, null, ColumnDef.FLAGS_COMPACTDATE) {
    public Object getVal(OrderBookModel model, OrderSnapshot orderSnapshot) {
      return orderSnapshot.getLastExecTime();
    }
    public Object getExecRowVal(OrderBookModel model, OrderSnapshot orderSnapshot, int execIx) {
      OrderExec exec = OrderBookModel.getExec(orderSnapshot, APPLY_BUSTS, execIx);
      if (exec == null) return null;
      return new Date(exec.getChangedTime());
    }
  };
  public static final OrderColumnDef COLDEF_OPEN_SIZE = new OrderColumnDef(tmpColIx++, "openvol", "OrderBookModel.openVolumeColumnName", "OrderBookModel.openVolumeColumnDescription", String.class, null, ColumnDef.FLAGS_SIZE) {
    public Object getVal(OrderBookModel model, OrderSnapshot orderSnapshot) {
      int openSize = orderSnapshot.getOpenSize(model.showPendingOrderProperties);
      // Buys are positive and every other type is negative.
      return orderSnapshot.order.getType() == Order.TYPE_BUY ? openSize : -openSize;
    }
  };
  public static final OrderColumnDef COLDEF_COMMENT = new OrderColumnDef(tmpColIx++, "comment", "OrderBookModel.commentColumnName", "OrderBookModel.commentColumnDescription", String.class) {
    public Object getVal(OrderBookModel model, OrderSnapshot orderSnapshot) {
      return orderSnapshot.order.getComment();
    }
  };
  public static final OrderColumnDef COLDEF_EXPIRY = new OrderColumnDef(tmpColIx++, "expiry", "OrderBookModel.expiryColumnName", "OrderBookModel.expiryColumnDescription", String.class, ORDER_EXPIRY_COMPARATOR) {
    public Object getVal(OrderBookModel model, OrderSnapshot orderSnapshot) {
      return orderSnapshot;
    }
  };
  public static final OrderColumnDef COLDEF_VALIDITY = new OrderColumnDef(tmpColIx++, "validity", "OrderBookModel.validityColumnName", "OrderBookModel.validityColumnDescription", String.class, ORDER_EXPIRY_COMPARATOR) {
    public Object getVal(OrderBookModel model, OrderSnapshot orderSnapshot) {
      return orderSnapshot;
    }
  };
  public static final OrderColumnDef COLDEF_RESTRICTIONS = new OrderColumnDef(tmpColIx++, "restrictions", "OrderBookModel.restrictionsColumnName", "OrderBookModel.restrictionsColumnDescription", String.class) {
    public Object getVal(OrderBookModel model, OrderSnapshot orderSnapshot) {
      String restrictions = orderSnapshot.getRestrictions(model.showPendingOrderProperties);
      // With XTPMain.customer_cd set, empty strings count as absent and the phase is either joined
      // with ", " or shown alone. Without it, the raw restrictions are returned.
      if (XTPMain.customer_cd) {
        if (restrictions != null && restrictions.length() == 0)
          restrictions = null;
        
        String phase = orderSnapshot.getPhase(model.showPendingOrderProperties);
        if (phase != null && phase.length() == 0)
          phase = null;
        
        if (restrictions != null && phase != null)
          return restrictions + ", " + phase;
        else if (phase != null)
          return phase;
      }
      return restrictions;
    }
  };
  public static final OrderColumnDef COLDEF_EXTERN_ID = new OrderColumnDef(tmpColIx++, "externid", "OrderBookModel.externalIDColumnName", "OrderBookModel.externalIDColumnDescription", String.class) {
    public Object getVal(OrderBookModel model, OrderSnapshot orderSnapshot) {
      return orderSnapshot.order.getExternID();
    }
  };
  
  public static final OrderColumnDef COLDEF_CURRENCY = new OrderColumnDef(tmpColIx++, "currency", "OrderBookModel.currencyColumnName", "OrderBookModel.currencyColumnDescription", String.class) {
    public Object getVal(OrderBookModel model, OrderSnapshot orderSnapshot) {
      return OrderText.getCurrencyText(orderSnapshot.order, false);
    }
  };
  public static final OrderColumnDef COLDEF_IFDONE_STOP = new OrderColumnDef(tmpColIx++, "ifDoneStop", "OrderBookModel.ifDoneStopColumnName", "OrderBookModel.ifDoneStopColumnDescription", String.class, ORDER_IFDONE_STOP_COMPARATOR) {
    public Object getVal(OrderBookModel model, OrderSnapshot orderSnapshot) {
      return orderSnapshot;
    }
  };
  public static final OrderColumnDef COLDEF_IFDONE_PROFIT = new OrderColumnDef(tmpColIx++, "ifDoneProfit", "OrderBookModel.ifDoneProfitColumnName", "OrderBookModel.ifDoneProfitColumnDescription", String.class, ORDER_IFDONE_PROFIT_COMPARATOR) {
    public Object getVal(OrderBookModel model, OrderSnapshot orderSnapshot) {
      return orderSnapshot;
    }
  };
  
  /**
   * Must stay in declaration order so that each columnIx equals its array position; getValueAt,
   * the style descriptors and the flash columns all index into this array by columnIx.
   */
  public static final OrderColumnDef[] COLUMN_DEFS = {
      COLDEF_ORDER_ID,
      COLDEF_IFID,
      COLDEF_SYMBOL, 
      COLDEF_INSTRUMENT_SYMBOL, 
      COLDEF_MSPID,
      COLDEF_WKN,
      COLDEF_INSTRUMENT_ID, 
      COLDEF_INSTRUMENT_NAME, 
      COLDEF_INSTRUMENT_TYPE, 
      COLDEF_RIC,
      COLDEF_EXCHANGE_SYMBOL,
      COLDEF_EXCHANGE_NAME,
      COLDEF_CREATED,
      COLDEF_STATUS,
      COLDEF_TYPE, 
      COLDEF_SIZE, 
      COLDEF_ABS_SIZE,
      COLDEF_LIMIT_TYPE,
      COLDEF_UNSIGNED_TRAILING_STOP_OFFSET,
      COLDEF_STOP_LIMIT, 
      COLDEF_STOP,
      COLDEF_LIMIT,
      COLDEF_ROUTE, 
      COLDEF_EXECUTED_PRICE,
      COLDEF_EXECUTED_SIZE, 
      COLDEF_EXECUTED_VOLUME,
      COLDEF_AVG_PRICE,
      COLDEF_FEES,
      COLDEF_STATE_MESSAGE, 
      COLDEF_ACCOUNT, 
      COLDEF_ACCOUNT_GROUP, 
      COLDEF_USER, 
      COLDEF_LAST_PRICE,
      COLDEF_LAST_TIME, 
      COLDEF_BID_PRICE, 
      COLDEF_BID_TIME, 
      COLDEF_MAX_BID_ASK_TIME,
      COLDEF_ASK_PRICE, 
      COLDEF_ASK_TIME, 
      COLDEF_LIMIT_DELTA, 
      COLDEF_FIRST_EXEC_TIME,
      COLDEF_LAST_EXEC_TIME,
      COLDEF_OPEN_SIZE,
      COLDEF_COMMENT, 
      COLDEF_EXPIRY, 
      COLDEF_VALIDITY, 
      COLDEF_RESTRICTIONS, 
      COLDEF_EXTERN_ID,
      COLDEF_CURRENCY,
      COLDEF_IFDONE_STOP,
      COLDEF_IFDONE_PROFIT
    };

  /**
   * Columns kept by the position-adjustment style; the descriptor constructor sorts this array in
   * place.
   */
  public static final int[] POSITION_ADJUSTMENT_KEEP_COLUMNS = new int[] {
    COLDEF_USER.columnIx,
    COLDEF_CREATED.columnIx,
    COLDEF_INSTRUMENT_ID.columnIx,
    COLDEF_INSTRUMENT_NAME.columnIx,
    COLDEF_SIZE.columnIx,
    COLDEF_LIMIT.columnIx,
    COLDEF_CURRENCY.columnIx,
    COLDEF_COMMENT.columnIx
  };

  /**
   * These must stay below COLUMN_DEFS, which OrderBookStyleDescriptor's static block and
   * constructor read when the first descriptor is built here.
   */
  public static final StyleDescriptor STYLE_DESCRIPTOR = new OrderBookStyleDescriptor(ORDER_BOOK_STYLE_ID, null, null);
  public static final StyleDescriptor POSITION_ADJUSTMENT_STYLE_DESCRIPTOR = new OrderBookStyleDescriptor(POSITION_ADJUSTMENT_STYLE_ID, POSITION_ADJUSTMENT_KEEP_COLUMNS, null);
  public static final StyleDescriptor TERMINATED_ORDERS_STYLE_DESCRIPTOR = new OrderBookStyleDescriptor(TERMINATED_ORDERS_STYLE_ID, null, null);

  /**
   * Accumulates changes between refresh cycles: order events and completion per request, merged
   * change bits per ticker, and changed lookups. Each collection is created on first use, so a
   * null field means no change of that kind. All callers hold this instance's lock.
   */
  public static class Updates {
    private Map<BookRequestManager.Request, RequestUpdates<Order>> requestUpdates;
    private Map<Ticker, Integer> tickerUpdates;
    private Set<Lookup> lookupChanges;
    
    /**
     * Requests are keyed by identity, so two distinct request objects always get separate buckets.
     */
    private RequestUpdates<Order> getOrderUpdates(BookRequestManager.Request request) {
      if (requestUpdates == null) {
        requestUpdates = new IdentityHashMap<BookRequestManager.Request, RequestUpdates<Order>>();
      }
      
      RequestUpdates<Order> orderUpdates = requestUpdates.get(request);
      if (orderUpdates == null) {
        orderUpdates = new RequestUpdates<Order>();
        requestUpdates.put(request, orderUpdates);
      }
      
      return orderUpdates;
    }

    /**
     * A set, so repeated changes of one lookup count once per batch.
     */
    public void addLookupChanged(Lookup lookup) {
      if (lookupChanges == null)
        lookupChanges = new HashSet<Lookup>();
      lookupChanges.add(lookup);
    }

    /**
     * Bits for the same ticker are ORed together, so a bid change followed by an ask change leaves
     * BID|ASK.
     */
    public void addTickerUpdate(Ticker ticker, int what) {
      Integer update = null;
      if (tickerUpdates == null)
        tickerUpdates = new HashMap<Ticker, Integer>();
      else
        update = tickerUpdates.get(ticker);
      
      update = (update == null ? 0 : update) | what;
      tickerUpdates.put(ticker, update);
    }
    
    public void addOrderAdded(BookRequestManager.Request request, Order order) {
      RequestUpdates<Order> orderUpdates = getOrderUpdates(request);
      orderUpdates.addElementAdded(order);
    }

    public void addOrderRemoved(BookRequestManager.Request request, Order order) {
      RequestUpdates<Order> orderUpdates = getOrderUpdates(request);
      orderUpdates.addElementRemoved(order);
    }

    public void addOrderUpdated(BookRequestManager.Request request, Order order) {
      RequestUpdates<Order> orderUpdates = getOrderUpdates(request);
      orderUpdates.addElementUpdated(order);
    }

    public void addAllUpdated(BookRequestManager.Request request, Integer errorID, boolean canceled) {
      RequestUpdates<Order> orderUpdates = getOrderUpdates(request);
      orderUpdates.addAllUpdated(errorID, canceled);
    }
    
    public void addReset(BookRequestManager.Request request) {
      RequestUpdates<Order> orderUpdates = getOrderUpdates(request);
      orderUpdates.addReset();
    }

    /**
     * Hands the collected changes to a fresh Updates and empties this one. Callbacks arriving
     * afterwards start a new batch while the old batch is processed.
     */
    public Updates take() {
      Updates take = new Updates();
      take.requestUpdates = requestUpdates;
      take.tickerUpdates = tickerUpdates;
      take.lookupChanges = lookupChanges;
      reset();

      return take;
    }
    
    public void reset() {
      requestUpdates = null;
      tickerUpdates = null;
      lookupChanges = null;
    }
  }

  /**
   * Drives the batching: getThreadInput takes the pending batch under the lock, performThreadTask
   * passes it through unchanged, and handleThreadOutput applies it.
   */
  public class OrderBookRefreshThreadManager extends RefreshThreadManager<Updates, Updates> {
    public OrderBookRefreshThreadManager() {
      super("Order Book Refresh Thread", 500, 1000);
    }

    @Override
    public Updates getThreadInput() {
      synchronized (threadInput) {
        return threadInput.take();
      }
    }
    
    @Override
    public Updates performThreadTask(Updates threadInput) {
      return threadInput;
    }

    @Override
    public void handleThreadOutput(Updates threadOutput) {
      // Only changes for the current request are applied; batches belonging to a request replaced
      // in the meantime are dropped.
      RequestUpdates<Order> orderUpdates = threadOutput.requestUpdates == null ? null : threadOutput.requestUpdates.get(bookRequest);
      boolean allRefreshed = false;

      if (orderUpdates != null) {
        // Completion ends the loading phase with a full rebuild, reports the outcome from errorID
        // and the cancel flag, and closes the datastate change begun earlier.
        if (orderUpdates.completeUpdate != null) {
          waitingForBook = false;
          remakeList(null, BookRequestManager.OrderEvent.NONE);
          fireDatastateError(BookRequestManager.getError(orderUpdates.completeUpdate.errorID, orderUpdates.completeUpdate.canceled));
          fireDatastateEndChange();
          allRefreshed = true;
        }
        else {
          // A reset starts a new loading phase while keeping begin and end events paired; the
          // rebuild then clears the rows for the wait.
          if (orderUpdates.reset) {
            if (waitingForBook) {
              fireDatastateEndChange();
            }
            else {
              waitingForBook = true;
            }
            fireDatastateBeginChange();
            remakeList(null, BookRequestManager.OrderEvent.NONE);
            allRefreshed = true;
          }

          // Incremental updates apply only after the book has arrived. Removals go first, then
          // additions, then changes.
          if (!waitingForBook) {
            if (orderUpdates.elementsRemoved != null) {
              for (Order o : orderUpdates.elementsRemoved) {
                remakeList(o, BookRequestManager.OrderEvent.REMOVE);
              }
            }
            if (orderUpdates.elementsAdded != null) {
              for (Order o : orderUpdates.elementsAdded) {
                remakeList(o, BookRequestManager.OrderEvent.ADD);
              }   
            }
            if (orderUpdates.elementsUpdated != null) {
              // Without open or execution rows every order has one row, so a change only needs a
              // repaint. Above a quarter of the row count everything is repainted, for example 30
              // changed orders in 100 rows.
              if (!XTPMain.orderBook_showExecutionRows && !XTPMain.orderBook_showOpenRows) {
                if (orderUpdates.elementsUpdated.size() > entries.size()/4) {
                  //update ALL
                  fireTableRowsUpdated(0, entries.size() - 1);
                  allRefreshed = true;
                }
                else {
                  // sort the first rows of the updated orders, then emit
                  // one fireTableRowsUpdated per range of adjacent rows
                  //
                  
                  int indexes[] = new int[orderUpdates.elementsUpdated.size()];
                  int indexesIx = 0; 

                  for (Order o : orderUpdates.elementsUpdated) {
                    indexes[indexesIx++] = getFirstRowForOrder(o);
                  }
                  
                  // First-row indexes are sorted and merged into runs, so rows 3, 4, 5 and 9 fire
                  // updates for 3 to 5 and for 9 to 9.
                  Arrays.sort(indexes);
                  
                  // With endIndex starting at -2, endIndex+1 is -1, so index 0 never extends a
                  // range that does not exist. Indexes of -1 sort first and are only logged.
                  int startIndex = -2;
                  int endIndex = -2;
                  
                  for (int i = 0; i < indexes.length; i++) {
                    int index = indexes[i];
                    if (index == -1) {
                      // unexpected
                      L.warning("Got an update for an unexpected order");
                    }
                    else if (index == endIndex+1) {
                      // extend current range
                      endIndex++;
                    }
                    else {
                      // fire if we have elements
                      if (startIndex != -2)
                        fireTableRowsUpdated(startIndex, endIndex);
                      
                      // start new range
                      startIndex = index;
                      endIndex = startIndex;
                    }
                  }
                  
                  // fire final range
                  if (startIndex != -2)
                    fireTableRowsUpdated(startIndex, endIndex);
                }
              }
              else {
                // With open or execution rows a change may alter the block size, so each order
                // goes through remakeList.
                for (Order o : orderUpdates.elementsUpdated) {
                  remakeList(o, BookRequestManager.OrderEvent.CHANGE);
                }    
              }
            }
          }
        }
      }

      boolean checkSubscribedTickers = false;
      // Skipped while waiting, or when a full refresh has already repainted everything.
      if (!waitingForBook && !allRefreshed) {
        if (threadOutput.lookupChanges != null) {
          // Many lookup changes repaint the three instrument columns; fewer repaint only those
          // cells on each affected order's first row. A lookup without a listed order triggers
          // checkSubscribedTickers.
          if (threadOutput.lookupChanges.size() > entries.size()/4) {
            fireTableColumnUpdated(COLDEF_INSTRUMENT_NAME.columnIx);
            fireTableColumnUpdated(COLDEF_RIC.columnIx);
            fireTableColumnUpdated(COLDEF_INSTRUMENT_TYPE.columnIx);
          }
          else {
            for (Lookup lookup : threadOutput.lookupChanges) {
              Order o = orderLookupManager.getOrderFor(lookup);
              if (o == null) {
                checkSubscribedTickers = true;
                continue;
              }

              // update the instrument cells of the order's first row
              int orderFirstIx = getFirstRowForOrder(o);
              if (orderFirstIx == -1) {
                checkSubscribedTickers = true;
                continue;
              }
              fireTableCellUpdated(orderFirstIx, COLDEF_INSTRUMENT_NAME.columnIx);
              fireTableCellUpdated(orderFirstIx, COLDEF_RIC.columnIx);
              fireTableCellUpdated(orderFirstIx, COLDEF_INSTRUMENT_TYPE.columnIx);
            }
          }

          // This ticker handling sits inside the branch for lookup changes. Above a quarter of the
          // row count, all quote columns are repainted.
          if (threadOutput.tickerUpdates != null) {
            if (threadOutput.tickerUpdates.size() > entries.size()/4) {
              fireTableColumnUpdated(COLDEF_LAST_PRICE.columnIx);
              fireTableColumnUpdated(COLDEF_LAST_TIME.columnIx);
              fireTableColumnUpdated(COLDEF_LIMIT_DELTA.columnIx);
              fireTableColumnUpdated(COLDEF_BID_PRICE.columnIx);
              fireTableColumnUpdated(COLDEF_BID_TIME.columnIx);
              fireTableColumnUpdated(COLDEF_ASK_PRICE.columnIx);
              fireTableColumnUpdated(COLDEF_ASK_TIME.columnIx);
              fireTableColumnUpdated(COLDEF_MAX_BID_ASK_TIME.columnIx);
            }
            else {
              // For each ticker, scans main rows of orders on its instrument exchange, skips
              // orders this batch already removed, added or updated, and repaints the cells
              // matching the change bits. A ticker that matches no row triggers
              // checkSubscribedTickers.
              for (Map.Entry<Ticker, Integer> entry : threadOutput.tickerUpdates.entrySet()) {
                Ticker which = entry.getKey();
                int what = entry.getValue();
                boolean found = false;

                for (int c = 0; c < entries.size(); c++) {
                  OrderEntry rowEntry = entries.get(c);
                  if (rowEntry.orderRow != 0) continue;

                  Order o = rowEntry.order;

                  // (already updated above)
                  if (orderUpdates != null &&
                     ((orderUpdates.elementsRemoved != null && orderUpdates.elementsRemoved.contains(o)) ||
                      (orderUpdates.elementsAdded != null && orderUpdates.elementsAdded.contains(o)) ||
                      (orderUpdates.elementsUpdated != null && orderUpdates.elementsUpdated.contains(o))))
                    continue;

                  if (!o.isInstrumentExchangeForOrder(which.getInstrumentExchange()))
                    continue;

                  // TICKERCHANGED_LAST (also drives the limit delta), _BID and _ASK, as filtered
                  // in tickerChanged.
                  if ((what & TICKERCHANGED_LAST) != 0) {
                    fireTableCellUpdated(c, COLDEF_LAST_PRICE.columnIx);
                    fireTableCellUpdated(c, COLDEF_LIMIT_DELTA.columnIx);
                  }
                  if ((what & TICKERCHANGED_BID) != 0)
                    fireTableCellUpdated(c, COLDEF_BID_PRICE.columnIx);
                  if ((what & TICKERCHANGED_ASK) != 0)
                    fireTableCellUpdated(c, COLDEF_ASK_PRICE.columnIx);

                  found = true;
                }

                if (!found)
                  checkSubscribedTickers = true;
              }
            }
          }
        }
        else {
          // Batches without lookup changes repaint every row.
          fireTableRowsUpdated(0, entries.size() - 1);
        }
      }

      // Drops ticker subscriptions that the current rows no longer need.
      if (checkSubscribedTickers)
        checkSubscribedTickers();
    }
  }

  /**
   * Tracks lookups still resolving for displayed orders, mapping each one back to its order so
   * that lookupChanged, supplied by the subclass, can report which order is affected.
   */
  public static abstract class OrderLookupManager implements Lookup.ChangeListener {
    private final Map<Lookup, Order> orderForLookup = new HashMap<Lookup, Order>();
    private Map<Order, SwingInstrumentLookup> instrumentLookupForOrder = new HashMap<Order, SwingInstrumentLookup>();

    public Order getOrderFor(Lookup lookup) {
      return orderForLookup.get(lookup);
    }

    /**
     * A lookup still LOOKING is remembered and listened to; put returning null means it is new, so
     * the listener is added only once. The result is the instrument exchange, or null while
     * unresolved.
     */
    public InstrumentExchange findInstrumentExchangeForOrder(Order o) {
      InstrumentExchangeLookup l = o.getLookup();
      if (l.getState() == Lookup.State.LOOKING) {
        if (orderForLookup.put(l, o) == null) {
          l.addLookupChangeListener(this);
        }
      }
      return l.getInstrumentExchange();
    }
      
    /**
     * Falls back to an instrument-only lookup by instrument ID once the exchange lookup has
     * FAILED; while it is still pending, the result is null. The fallback lookup is created once
     * per order and cached.
     */
    public Instrument findInstrumentForOrder(Order o) {
      InstrumentExchange instrumentExchange = findInstrumentExchangeForOrder(o);
      if (instrumentExchange != null)
        return instrumentExchange.getInstrument();

      if (o.getLookup().getState() != Lookup.State.FAILED) {
        return null;
      }

      SwingInstrumentLookup instrumentLookup = instrumentLookupForOrder.get(o);
      if (instrumentLookup == null) {
        instrumentLookup = new SwingInstrumentLookup(o.getInstrumentID());
        instrumentLookupForOrder.put(o, instrumentLookup);
        if (instrumentLookup.getState() == Lookup.State.LOOKING) {
          if (orderForLookup.put(instrumentLookup, o) == null) {
            instrumentLookup.addLookupChangeListener(this);
          }
        }
      }
      return instrumentLookup.getInstrument();
    }
    
    /**
     * Unregisters from every tracked lookup and empties the map through its iterator.
     */
    public void dispose() {
      for (Iterator<Lookup> it = orderForLookup.keySet().iterator(); it.hasNext(); ) {
        Lookup l = it.next();
        l.removeLookupChangeListener(this);
        it.remove();
      }
    }
  }

  /**
   * Lookup changes are queued like the other callbacks and applied later by handleThreadOutput.
   */
  private OrderLookupManager orderLookupManager = new OrderLookupManager() {
    @Override
    public void lookupChanged(Lookup lookup) {
      synchronized (threadInput) {
        threadInput.addLookupChanged(lookup);
      }
      
      triggerUpdate();
    }
  };
}
