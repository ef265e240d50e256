/*
 * Keeps a grid of open order counts with accounts as rows and exchanges as columns, plus a
 * selection state for each cell, each account and each exchange, used to pick which orders to
 * cancel in bulk. Updates come from the open order info manager through a listener registered in
 * the constructor and removed by cleanUp. Each update is applied later on the Swing event thread:
 * it rebuilds the counts, grows the state arrays and fires events. The two nested table models
 * show the same instance as a row header and a body table, and repaint on those events.
 */
package de.lorvivia.xtpclient;

import de.lorvivia.clienttoolkit.TriStateBox;
import de.lorvivia.toolkit.MultiKey2;
import de.lorvivia.toolkit.MultiKeyHashMap2;
import de.lorvivia.xtpclient.table.XTPTableModel;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.swing.SwingUtilities;
import javax.swing.event.TableModelEvent;

public final class BulkCancelModel {
    /**
     * Base for both table models: its constructor subscribes to the shared model so that each
     * model event becomes the matching Swing table event.
     */
    private abstract static class AbstractCancelOrderModel extends XTPTableModel {
        protected final BulkCancelModel model;

        public AbstractCancelOrderModel(final BulkCancelModel model) {
            super(null);
            this.model = model;
            model.addBulkCancelModelListener(new BulkCancelModelListener() {
                @Override
                public void structureChanged() {
                    fireTableStructureChanged();
                }

                @Override
                public void rowDataChanged(int row) {
                    fireTableRowsUpdated(row, row);
                }

                @Override
                public void dataChanged() {
                    fireTableDataChanged();
                }

                @Override
                public void colDataChanged(int col) {
                    // A column change spans from the header row down to the last row of that one
                    // column, because toggling an exchange or an account alters both the header
                    // state and the cells of a column.
                    fireTableChanged(new TableModelEvent(AbstractCancelOrderModel.this, TableModelEvent.HEADER_ROW, getRowCount() - 1, col, TableModelEvent.UPDATE));
                }
            });

        }
    }

    /**
     * Feeds the row header table: one column whose value in each row is the Account itself, which
     * lets the view's renderer tell these cells apart by type.
     */
    public static class RowHeaderModel extends AbstractCancelOrderModel {
        public RowHeaderModel(BulkCancelModel model) {
            super(model);
        }

        @Override
        public int getRowCount() {
            return model.accounts.size();
        }

        @Override
        public Object getValueAt(int rowIndex, int columnIndex) {
            return model.getAccountAt(rowIndex);
        }

        @Override
        public int getColumnCount() {
            return 1;
        }

        @Override
        public Class<?> getColumnClass(int column) {
            return Account.class;
        }

        @Override
        public String getColumnID(int column) {
            return null;
        }

        @Override
        public String getColumnName(int column) {
            return null;
        }

        @Override
        public String getColumnDescription(int column) {
            return null;
        }
    }

    /**
     * Feeds the body table, with one row per account and one column per exchange in first-seen
     * order. The exchange ID serves as the column name, so the header renderer shows it as the
     * checkbox text.
     */
    public static class BodyModel extends AbstractCancelOrderModel {
        public BodyModel(BulkCancelModel model) {
            super(model);
        }

        @Override
        public int getRowCount() {
            return model.accounts.size();
        }

        @Override
        public Object getValueAt(int rowIndex, int columnIndex) {
            // A zero count comes back as null, so the view draws a plain empty cell there instead
            // of a checkbox.
            return model.getValueAt(rowIndex, columnIndex);
        }

        @Override
        public int getColumnCount() {
            return model.exchanges.size();
        }

        @Override
        public Class<?> getColumnClass(int column) {
            return Integer.class;
        }

        @Override
        public String getColumnID(int column) {
            return model.exchanges.get(column).getID();
        }

        @Override
        public String getColumnName(int column) {
            return model.exchanges.get(column).getID();
        }

        @Override
        public String getColumnDescription(int column) {
            return null;
        }
    }

    private static int[] createIntArray(int length, int defaultValue) {
        int[] array = new int[length];
        for (int i=0; i<length; ++i)
            array[i] = defaultValue;
        return array;
    }

    private final XTPEnvironment environment;

    /**
     * Stays false until the first update that brings an account-exchange pair. Until then the
     * state arrays are null, and the selection getters return 0 or null.
     */
    private boolean triStateArrayInitialized = false;
    private List<BulkCancelModelListener> listener = new ArrayList<BulkCancelModelListener>();

    /**
     * orderCount[row][col] is the count for accounts.get(row) on exchanges.get(col); the state
     * arrays below use the same indices for each cell, each row and each column.
     */
    private int[][] orderCount;
    private int[][] orderCountTriStates;
    /**
     * Accounts and exchanges are only appended and never removed, so an index keeps naming the
     * same entry across updates and the state arrays can be grown instead of rebuilt.
     */
    private List<Exchange> exchanges = new ArrayList<Exchange>();
    private int[] exchangeTriStates;
    private List<Account> accounts = new ArrayList<Account>();
    private int[] accountTriStates;

    private OpenOrderInfoManager.OpenOrderInfoListener openOrderInfoListener = new OpenOrderInfoManager.OpenOrderInfoListener() {
        @Override
        public void openOrderInfoArrived(final MultiKeyHashMap2<Account, Exchange, Integer> map) {
            // The map is applied on the Swing event thread, the same thread that runs the view's
            // mouse handlers, so updates and toggles never interleave.
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    boolean changed = false;
                    // A pair that is missing from this map keeps its row and column and gets a
                    // count of 0.
                    for (MultiKey2<Account, Exchange> mk : map.keySet()) {
                        if (!accounts.contains(mk.getSubKey1())) {
                            accounts.add(mk.getSubKey1());
                            changed = true;
                        }
                        if (!exchanges.contains(mk.getSubKey2())) {
                            exchanges.add(mk.getSubKey2());
                            changed = true;
                        }
                    }
                    orderCount = new int[accounts.size()][exchanges.size()];
                    for (Map.Entry<MultiKey2<Account,Exchange>, Integer> e : map.entrySet()) {
                        // indexOf always finds its entry here, because the first pass added every
                        // sub-key in the map.
                        int row = accounts.indexOf(e.getKey().getSubKey1());
                        int col = exchanges.indexOf(e.getKey().getSubKey2());
                        orderCount[row][col] = e.getValue();
                    }

                    if (changed) {
                        // The first call sets everything to selected; later growth adds new -1
                        // cells.
                        calculateTriStatesArrays();
                    }
                    // Counts may change without growth, so the row and column states are
                    // recomputed on every update.
                    if (triStateArrayInitialized) {
                        for (int row=0; row<accountTriStates.length; ++row)
                            recalculateAccountTriState(row);
                        for (int col=0; col<exchangeTriStates.length; ++col)
                            recalculateExchangeTristate(col);
                    }
                    // The structure event is fired before the data event, so listeners already see
                    // the new row and column counts.
                    if (changed) {
                        fireStructureChanged();
                    }
                    fireDataChanged();
                }
            });
        }
    };

    public BulkCancelModel(XTPEnvironment environment) {
        this.environment = environment;
        this.environment.getTradeManagers().openOrderInfoManager.addOpenOrderInfoListener(openOrderInfoListener);
    }

    public void cleanUp() {
        environment.getTradeManagers().openOrderInfoManager.removeOpenOrderInfoListener(openOrderInfoListener);
    }

    /**
     * The first call runs only once a pair exists. It allocates every state as TRISTATE_ON and
     * returns false. Later calls grow rows first, then columns, keep old states at their indices
     * and return true if either grew. Example: a 2x3 grid grows to 3x4. First row 2 is added with
     * 3 cells, then every row is widened to 4 cells.
     */
    private boolean calculateTriStatesArrays() {
        int accSize = accounts.size();
        int exSize = exchanges.size();

        if (!triStateArrayInitialized) {
            orderCountTriStates = new int[accSize][exSize];
            accountTriStates = new int[accSize];
            exchangeTriStates = new int[exSize];
            for (int row=0; row<accSize; ++row)
                for (int col=0; col<exSize; ++col)
                    orderCountTriStates[row][col] = TriStateBox.TRISTATE_ON;
            for (int row=0; row<accSize; ++row)
                accountTriStates[row] = TriStateBox.TRISTATE_ON;
            for (int col=0; col<exSize; ++col)
                exchangeTriStates[col] = TriStateBox.TRISTATE_ON;
            triStateArrayInitialized = true;
            return false;
        } else {
            boolean changed = false;
            if (orderCountTriStates.length < accSize) {
                int[] newAccountStateArray = createIntArray(accSize, TriStateBox.TRISTATE_OFF);
                System.arraycopy(accountTriStates, 0, newAccountStateArray, 0, accountTriStates.length);
                accountTriStates = newAccountStateArray;

                int[][] newArray = new int[accSize][orderCountTriStates[0].length];
                // Old row arrays are carried over by reference. Only new rows are allocated, at
                // the old width, and they are widened below if columns also grew.
                System.arraycopy(orderCountTriStates, 0, newArray, 0, orderCountTriStates.length);
                for (int i=orderCountTriStates.length; i<newArray.length; ++i)
                    newArray[i] = createIntArray(orderCountTriStates[0].length, -1);
                orderCountTriStates = newArray;
                changed = true;
            }

            // Row 0 exists here, because initialization needed at least one account.
            if (orderCountTriStates[0].length < exSize) {
                int[] newExchangeStateArray = createIntArray(exSize, TriStateBox.TRISTATE_OFF);
                System.arraycopy(exchangeTriStates, 0, newExchangeStateArray, 0, exchangeTriStates.length);
                exchangeTriStates = newExchangeStateArray;
                for (int i=0; i<orderCountTriStates.length; ++i) {
                    int[] newArray = createIntArray(exSize, TriStateBox.TRISTATE_OFF);
                    System.arraycopy(orderCountTriStates[i], 0, newArray, 0, orderCountTriStates[i].length);
                    orderCountTriStates[i] = newArray;
                }
                changed = true;
            }

            return changed;
        }
    }

    /**
     * Only exchanges where the account has orders count. Seeing both ON and OFF gives PARTIAL;
     * otherwise the one state seen wins. Example: counts 3, 0, 2 with states ON, OFF, ON skip the
     * zero cell and give ON. If no counted cell is ON or OFF, the stored state stays as it was.
     */
    private void recalculateAccountTriState(int row) {
        boolean hasOnState = false;
        boolean hasOffState = false;

        for (int col=0; col<orderCountTriStates[row].length; ++col) {
            if (orderCount[row][col] != 0) {
                int state = orderCountTriStates[row][col];
                if (state == TriStateBox.TRISTATE_OFF) hasOffState = true;
                if (state == TriStateBox.TRISTATE_ON) hasOnState = true;
            }
        }

        if (hasOffState && hasOnState) accountTriStates[row] = TriStateBox.TRISTATE_PARTIAL;
        else if (hasOffState) accountTriStates[row] = TriStateBox.TRISTATE_OFF;
        else if (hasOnState) accountTriStates[row] = TriStateBox.TRISTATE_ON;
    }

    /**
     * Same rule as for accounts, applied down one exchange column.
     */
    private void recalculateExchangeTristate(int col) {
        boolean hasOnState = false;
        boolean hasOffState = false;

        for (int row=0; row<orderCountTriStates.length; ++row) {
            if (orderCount[row][col] != 0) {
                int state = orderCountTriStates[row][col];
                if (state == TriStateBox.TRISTATE_OFF) hasOffState = true;
                if (state == TriStateBox.TRISTATE_ON) hasOnState = true;
            }
        }

        if (hasOffState && hasOnState) exchangeTriStates[col] = TriStateBox.TRISTATE_PARTIAL;
        else if (hasOffState) exchangeTriStates[col] = TriStateBox.TRISTATE_OFF;
        else if (hasOnState) exchangeTriStates[col] = TriStateBox.TRISTATE_ON;
    }

    /**
     * A value above 1 also maps to -1, while a value below -1 just rises by one, so -2 becomes -1.
     */
    private int toggleState(int state) {
        state++;                                            // child or unselected : 0 or -1 => 1
        if (state == 0) {
            state += 1;                                     // => 1
        }
        if (state > 1) {                                    // selected : 1 => -1
            state = -1;
        }
        return state;
    }

    /**
     * Negative indices, as from a click outside the cells, and cells with no orders are ignored.
     * Both aggregates of the cell are recomputed, and row and column events are fired.
     */
    public void toggleOrderCountTriState(int row, int col) {
        if (row < 0 || col < 0) return;

        if (orderCount[row][col] == 0) return;

        orderCountTriStates[row][col] = toggleState(orderCountTriStates[row][col]);

        recalculateAccountTriState(row);
        recalculateExchangeTristate(col);

        fireRowUpdated(row);
        fireColUpdated(col);
    }

    /**
     * The toggled exchange state is copied into every account cell in that column that has orders,
     * and each of those accounts is recomputed. The exchange state comes from the toggle, not from
     * its cells.
     */
    public void toggleExchangeTriState(int col) {
        if (col < 0) return;

        exchangeTriStates[col] = toggleState(exchangeTriStates[col]);

        for (int row=0; row<accountTriStates.length; ++row) {
            if (orderCount[row][col] != 0) {
                orderCountTriStates[row][col] = exchangeTriStates[col];
                recalculateAccountTriState(row);
                fireRowUpdated(row);
            }
        }

        fireColUpdated(col);
    }

    /**
     * Mirror of the exchange toggle for one account row: each exchange cell with orders takes the
     * new account state, and its column is recomputed.
     */
    public void toggleAccountTriState(int row) {
        if (row < 0) return;

        accountTriStates[row] = toggleState(accountTriStates[row]);

        for (int col=0; col<exchangeTriStates.length; ++col) {
            if (orderCount[row][col] != 0) {
                orderCountTriStates[row][col] = accountTriStates[row];
                recalculateExchangeTristate(col);
                fireColUpdated(col);
            }
        }

        fireRowUpdated(row);
    }

    /**
     * Sums the counts of ON cells. Example: two ON cells with counts 3 and 4 plus an OFF cell with
     * count 2 give 7.
     */
    public int getSelectedOpenOrderCount() {
        if (!triStateArrayInitialized) return 0;

        int sum = 0;
        for (int row=0; row<orderCountTriStates.length; ++row)
            for (int col=0; col<orderCountTriStates[row].length; ++col)
                if (orderCountTriStates[row][col] == TriStateBox.TRISTATE_ON) sum+=orderCount[row][col];

        return sum;
    }

    /**
     * Returns null before initialization. An account whose aggregate state is ON becomes a single
     * entry with a null exchange. Any other account adds one entry per ON cell. Example: account A
     * ON, and account B with only column 1 ON, give (A, null) and (B, exchanges.get(1)).
     */
    public List<OpenOrderInfoManager.OpenOrderInfo> getSelectedOpenOrderInfos() {
        if (!triStateArrayInitialized) return null;

        List<OpenOrderInfoManager.OpenOrderInfo> list = new ArrayList<OpenOrderInfoManager.OpenOrderInfo>();

        for (int row=0; row<accountTriStates.length; ++row) {
            if (accountTriStates[row] == TriStateBox.TRISTATE_ON)
                list.add(new OpenOrderInfoManager.OpenOrderInfo(accounts.get(row), null));
            else
                for (int col=0; col<exchanges.size(); ++col)
                    if (orderCountTriStates[row][col] == TriStateBox.TRISTATE_ON)
                        list.add(new OpenOrderInfoManager.OpenOrderInfo(accounts.get(row), exchanges.get(col)));
        }

        return list;
    }

    /**
     * These getters index the arrays directly. The renderer calls them only for non-null values,
     * and those exist only after initialization.
     */
    public int getOrderCountTriState(int row, int col) {
        return orderCountTriStates[row][col];
    }

    public int getAccountTriState(int row) {
        return accountTriStates[row];
    }

    public int getExchangeTriState(int col) {
        return exchangeTriStates[col];
    }

    public Object getValueAt(int row, int col) {
        int count = orderCount[row][col];
        return count == 0 ? null : count;
    }

    public Account getAccountAt(int row) {
        return accounts.get(row);
    }

    public Exchange getExchangeAt(int col) {
        return exchanges.get(col);
    }

    /**
     * Listeners are called in the order they were added, so the view's table models handle each
     * event before the view's button refresh.
     */
    public void addBulkCancelModelListener(BulkCancelModelListener l) {
        listener.add(l);
    }

    public void removeBulkCancelModelListener(BulkCancelModelListener l) {
        listener.remove(l);
    }

    public void fireStructureChanged() {
        for (BulkCancelModelListener l : listener)
            l.structureChanged();
    }

    public void fireDataChanged() {
        for (BulkCancelModelListener l : listener) {
            l.dataChanged();
        }
    }

    public void fireRowUpdated(int row) {
        for (BulkCancelModelListener l : listener)
            l.rowDataChanged(row);
    }

    public void fireColUpdated(int col) {
        for (BulkCancelModelListener l : listener)
            l.colDataChanged(col);
    }

    /**
     * Events fired: structure when accounts or exchanges are added, data after every update, and
     * row and column after toggles.
     */
    interface BulkCancelModelListener {
        void structureChanged();
        void dataChanged();
        void rowDataChanged(int row);
        void colDataChanged(int col);
    }
}
