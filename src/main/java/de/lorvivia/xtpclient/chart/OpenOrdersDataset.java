package de.lorvivia.xtpclient.chart;

import de.lorvivia.clienttoolkit.Util;
import de.lorvivia.toolkit.Utility;
import de.lorvivia.xtpclient.Currencies;
import de.lorvivia.xtpclient.InstrumentExchange;
import de.lorvivia.xtpclient.Messages;
import de.lorvivia.xtpclient.XTPMain;
import de.lorvivia.xtpclient.chart.parameters.ParameterMap;
import de.lorvivia.xtpclient.orders.Order;
import de.lorvivia.xtpclient.orders.OrderManager;
import de.lorvivia.xtpclient.orders.OrderSnapshot;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.SwingUtilities;

import org.jfree.data.xy.XYSeries;

/**
 * Dataset to render open orders information into the chart.
 */
@SuppressWarnings("serial")
public class OpenOrdersDataset extends AbstractIndicatorDataset {
    /**
     * order manager, if {@code null} then XTP is working off-line
     */
    private final OrderManager orderManager;

    /**
     * exchange-instrument combination to watch for open orders
     */
    private volatile InstrumentExchange instrumentExchange;
    /**
     * indicates that dataset should be rebuilt
     */
    private volatile boolean updateRequested;

    /**
     * number of series containing limit orders
     */
    private int limitSeriesCount;
    /**
     * number of series containing stop-market orders
     */
    private int stopMarketSeriesCount;

    /**
     * representing aggregated order quantity at a certain price
     */
    private static class OrdersAtPrice implements Comparable<OrdersAtPrice> {
        /**
         * order type as defined in {@link Order#getType()}
         */
        public final int type;

        /**
         * order price (order or stop price in instrument price factor)
         */
        public final double price;

        /**
         * total open size at given price
         */
        private long totalOpenSize;

        /**
         * create an aggregating object
         * 
         * @param type
         *            order type
         * @param price
         *            order or stop price to aggregate
         * @param totalSize
         *            initial open order size when creating the object
         */
        public OrdersAtPrice(final int type, final double price, final long totalSize) {
            this.type = type;
            this.price = price;
            this.totalOpenSize = totalSize;
        }

        /**
         * add a new open order to this aggregation
         * 
         * @param size
         *            open order size to add
         */
        public void add(final int size) {
            this.totalOpenSize += size;
        }

        /**
         * total open size aggregated so far
         * 
         * @return aggregated open order size
         */
        public long getTotalOpenSize() {
            return this.totalOpenSize;
        }

        @Override
        public int compareTo(final OrdersAtPrice o) {
            // Orders first by price and then by aggregated size; type is not compared, so a buy
            // and a sell at the same price with equal size compare as 0.
            final int cmp = Double.compare(this.price, o.price);
            if (cmp != 0) {
                return cmp;
            }
            if (this.totalOpenSize < o.totalOpenSize) {
                return -1;
            }
            if (this.totalOpenSize > o.totalOpenSize) {
                return 1;
            }
            return 0;
        }

        /**
         * Hash and equality use price and total size only, matching compareTo; type is ignored
         * here too, so entries of different type can be equal.
         */
        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            long temp;
            temp = Double.doubleToLongBits(this.price);
            result = prime * result + (int) (temp ^ (temp >>> 32));
            result = prime * result + (int) (this.totalOpenSize ^ (this.totalOpenSize >>> 32));
            return result;
        }

        @Override
        public boolean equals(final Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null) {
                return false;
            }
            if (this.getClass() != obj.getClass()) {
                return false;
            }
            final OrdersAtPrice other = (OrdersAtPrice) obj;
            if (Double.doubleToLongBits(this.price) != Double.doubleToLongBits(other.price)) {
                return false;
            }
            if (this.totalOpenSize != other.totalOpenSize) {
                return false;
            }
            return true;
        }
    }

    /**
     * add an open order to an aggregation list; the list is only allowed to contain a single entry for every
     * combination of order type and order or stop price
     * 
     * @param list
     *            containing aggregations
     * @param type
     *            order type
     * @param price
     *            order or stop price (in instrument price factor)
     * @param openSize
     *            open order size to add
     */
    private static void add(final List<OrdersAtPrice> list, final int type, final double price, final int openSize) {
        // Linear search keeps one entry per (type, price) pair; Double.compare also treats NaN as
        // equal to NaN and tells 0.0 from -0.0.
        for (final OrdersAtPrice ordersAtPrice : list) {
            if (ordersAtPrice.type == type && Double.compare(price, ordersAtPrice.price) == 0) {
                ordersAtPrice.add(openSize);
                return;
            }
        }
        // Without a matching entry a new one starts with this order's size, so the list never
        // holds an entry of zero orders.
        list.add(new OrdersAtPrice(type, price, openSize));
    }

    /**
     * create chart series for given list of aggregated open orders
     * 
     * @param result
     *            list to store all new chart series in
     * @param x
     *            base dataset series x value (e.g. start of candle)
     * @param pricesWithOrders
     *            list with aggregated orders
     * @param forLimitOrders
     *            if {@code true}, then this is for limit orders, otherwise stop-market orders
     */
    private static void createOpenOrders(final List<XYSeries> result, final double x,
            final List<OrdersAtPrice> pricesWithOrders, final boolean forLimitOrders) {
        // One series per aggregated price, in list order; getOpenOrders sorts the lists by price
        // first, so series appear in ascending price.
        for (final OrdersAtPrice ordersAtPrice : pricesWithOrders) {
            // name and initial point for series
            final String seriesNameFormat = Messages.getString("OpenOrdersDataset.seriesNameFormat"); //$NON-NLS-1$
            final String orderTypeText;
            // TYPE_BUY is labelled as buy; every other type value falls through to the sell labels.
            if (ordersAtPrice.type == Order.TYPE_BUY) { // buy order
                orderTypeText = forLimitOrders ? Messages.getString("OpenOrdersDataset.buyLimitOrderTypeName") : //$NON-NLS-1$
                        Messages.getString("OpenOrdersDataset.buyStopMarketOrderTypeName"); //$NON-NLS-1$
            } else {
                orderTypeText = forLimitOrders ? Messages.getString("OpenOrdersDataset.sellLimitOrderTypeName") : //$NON-NLS-1$
                        Messages.getString("OpenOrdersDataset.sellStopMarketOrderTypeName"); //$NON-NLS-1$
            }
            // @formatter:off
            final XYSeries series = new XYSeries(
                    MessageFormat.format(seriesNameFormat,
                            orderTypeText,
                            Util.formatPrice(ordersAtPrice.price),
                            Util.formatSize(ordersAtPrice.getTotalOpenSize())));
            // @formatter:on
            series.add(x, ordersAtPrice.price);
            // Each series carries a single point at the first candle's x; the renderer extends it
            // into a horizontal line.
            result.add(series);
        }
    }

    /**
     * check whether this order is a limit order
     * 
     * @param orderSnapshot
     *            order snapshot to check
     * @return {@code true} for limit order
     */
    private static boolean isLimitOrder(final OrderSnapshot orderSnapshot) {
        // Limit order here means no stop mode, a non-zero limit and no second limit; a zero limit
        // counts as "not set".
        return orderSnapshot.getStopMode(false) == Order.STOPMODE_STOP && orderSnapshot.getLimit(false) != 0 &&
                orderSnapshot.getLimit2(false) == 0;
    }

    /**
     * check whether this order is a stop-market order
     * 
     * @param orderSnapshot
     *            order snapshot to check
     * @return {@code true} for stop-market order
     */
    private static boolean isStopMarketOrder(final OrderSnapshot orderSnapshot) {
        final int stopMode = orderSnapshot.getStopMode(false);
        // Only STOPMODE_STOP and STOPMODE_TRAILING_STOP qualify; with STOPMODE_STOP a non-zero stop
        // price and no limit is still treated as stop-market.
        if (stopMode != Order.STOPMODE_STOP && stopMode != Order.STOPMODE_TRAILING_STOP) {
            return false;
        }
        return orderSnapshot.getLimit(false) == 0 && orderSnapshot.getStopPrice(false) != 0;
    }

    /**
     * order book change listener handler
     */
    private OrderManager.OrderChangeListener orderChangeHandler = new OrderManager.OrderChangeListener() {
        @Override
        public void orderBookChanged(final Order o, final boolean mayTriggerEvent) {
            // Once an update is queued, further events are dropped until recreate clears the flag,
            // so a burst of changes triggers one rebuild.
            if (updateRequested) {
                // skip all further order change events
                return;
            }
            // Read the volatile field once so the null check and the ID comparison see the same
            // value.
            final InstrumentExchange instrumentExchange = OpenOrdersDataset.this.instrumentExchange;
            if (instrumentExchange == null || !o.getInstrumentID().equals(instrumentExchange.getInstrument().getID())) {
                // order book change on some other instrument
                return;
            }
            // Set before posting so events arriving before recreate runs are coalesced.
            updateRequested = true;
            // Note: recreate and sync listener management necessary => do not do dataset creation in this thread here
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    recreate();
                }
            });
        }
    };

    /**
     * Create dataset
     * 
     * @param indicator
     *            indicator this dataset is created for, must not be {@code null}
     * @param baseDataset
     *            chart's underlying base dataset, not {@code null}
     * @param parameterMap
     *            indicator parameters, not {@code null}
     * @param orderManager
     *            order manager to source for open orders, may be {@code null} for off-line mode
     */
    public OpenOrdersDataset(final AbstractIndicator indicator, final AggregateDataset baseDataset,
            final ParameterMap parameterMap, final OrderManager orderManager) {
        // The superclass constructor may call recreate before orderManager is assigned; the null
        // check in recreate makes that call a no-op, hence the explicit recreate below.
        super(indicator, baseDataset, parameterMap);

        this.orderManager = orderManager;
        recreate();
    }

    @Override
    public void dispose() {
        super.dispose();
        if (orderManager != null) {
            orderManager.removeOrderChangeListener(orderChangeHandler);
        }
    }

    @Override
    protected void recreate() {
        if (orderManager == null) {
            return;
        }

        // An empty base dataset counts as no instrument, which detaches the listener and yields no
        // series.
        final InstrumentExchange newInstrumentExchange = baseDataset.getItemCount(0) > 0 ? baseDataset
                .getInstrumentExchange() : null;
        // Reference comparison: only an instrument switch or a queued order event causes a
        // rebuild.
        if (instrumentExchange == newInstrumentExchange && !updateRequested) {
            // no new dataset => done
            return;
        }

        // update order book change listener; need to change listener first before change
        // actual instrumentExchange!
        if (newInstrumentExchange == null) {
            // The listener is added only on the null-to-instrument transition, so switching
            // between two instruments keeps a single registration.
            orderManager.removeOrderChangeListener(orderChangeHandler);
        } else if (instrumentExchange == null) {
            orderManager.addOrderChangeListener(orderChangeHandler);
        }

        instrumentExchange = newInstrumentExchange;
        // Cleared before the rebuild so order events during or after it can queue another one.
        updateRequested = false;

        super.recreate();
    }

    @Override
    public XYSeries[] createSeries(final AggregateDataset baseDataset, final int baseSeriesIx, final String name) {
        final List<XYSeries> series = new ArrayList<XYSeries>();

        // Both counters are always reset together with the series so the renderer's consistency
        // check matches.
        if (instrumentExchange != null) {
            // collect active orders for limit and stop-market orders
            final List<OrdersAtPrice> activeLimitOrders = new ArrayList<OrdersAtPrice>();
            final List<OrdersAtPrice> activeStopMarketOrders = new ArrayList<OrdersAtPrice>();

            getOpenOrders(activeLimitOrders, activeStopMarketOrders);

            // create all data series; all with a single data point only!
            final double x = baseDataset.getStartXValue(baseSeriesIx, 0);
            createOpenOrders(series, x, activeLimitOrders, true);
            createOpenOrders(series, x, activeStopMarketOrders, false);

            // some statistics
            limitSeriesCount = activeLimitOrders.size();
            stopMarketSeriesCount = activeStopMarketOrders.size();
        } else {
            stopMarketSeriesCount = 0;
            limitSeriesCount = 0;
        }

        return series.toArray(new XYSeries[series.size()]);
    }

    /**
     * get number of series with limit order data
     * 
     * @return number of limit order series; first entries in {@link #getSeries()} list
     */
    public int getLimitSeriesCount() {
        return limitSeriesCount;
    }

    /**
     * get number of series with stop-market order data
     * 
     * @return number of stop-market orders series; last entries in {@link #getSeries()} list
     */
    public int getStopMarketSeriesCount() {
        return stopMarketSeriesCount;
    }

    /**
     * get open orders as required for chart
     * 
     * @param activeLimitOrders
     *            filled with list of limit orders
     * @param activeStopMarketOrders
     *            filled with list of stop-market orders
     */
    private void getOpenOrders(final List<OrdersAtPrice> activeLimitOrders,
            final List<OrdersAtPrice> activeStopMarketOrders) {
        if (instrumentExchange == null) {
            return;
        }

        for (final Order order : orderManager.getActiveOrders(instrumentExchange.getInstrument().getID())) {
            // Orders without an IFO ID are hidden unless the global setting allows them.
            if (!XTPMain.orders_showOrdersLackingIFOID && order.getIFOID() == null) {
                continue;
            }
            final OrderSnapshot snapshot = order.getSnapshot();
            final int openSize = snapshot.getOpenSize(false);
            // Inactive or fully filled orders (open size 0 or less) draw nothing.
            if (!snapshot.isActive() || openSize <= 0) {
                continue;
            }
            final List<OrdersAtPrice> list;
            double price;
            if (isLimitOrder(snapshot)) {
                list = activeLimitOrders;
                price = snapshot.getLimit(false);
            } else if (isStopMarketOrder(snapshot)) {
                list = activeStopMarketOrders;
                price = snapshot.getStopPrice(false);
            } else {
                // order not of interest
                continue;
            }

            // convert price to instrument market price scale (as used for chart)
            price = price * snapshot.order.getPriceFactor(); // ongoing: order currency
            // Example: order price 1.2 with order price factor 100 gives 120 in order currency;
            // after conversion, dividing by an instrument factor of 100 gives 1.2 on the chart
            // scale.
            price = Currencies.convertCurrency(snapshot.order.getCurrency(), instrumentExchange.getCurrency(), price);
            price /= instrumentExchange.getInstrument().getPriceFactor(); // done: instrument market price scale

            // make sure it looks nice; we are not too exact here!
            price = Utility.sanitisePrice(price);

            add(list, order.getType(), price, openSize);
        }

        // Sorting by price puts series in ascending price order within each group.
        Collections.sort(activeLimitOrders);
        Collections.sort(activeStopMarketOrders);
    }
}
