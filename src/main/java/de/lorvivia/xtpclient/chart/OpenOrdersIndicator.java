/*
 * Builds the open-orders chart indicator: it declares three color parameters, makes an
 * OpenOrdersDataset tied to the order manager, and makes a horizontal line renderer whose
 * per-series colors follow that dataset. The dataset puts limit-order series first and stop-market
 * series after them. The renderer's change listener reads both counts and gives the first indices
 * the limit color and the rest the stop-market color. The listener is attached to the dataset and
 * then run once by hand, so colors are set before the first change event arrives.
 */
package de.lorvivia.xtpclient.chart;

import de.lorvivia.clienttoolkit.XTPSkin;
import de.lorvivia.xtpclient.Messages;
import de.lorvivia.xtpclient.chart.parameters.ColorParameterDescriptor;
import de.lorvivia.xtpclient.chart.parameters.ParameterDescriptor;
import de.lorvivia.xtpclient.chart.parameters.ParameterMap;
import de.lorvivia.xtpclient.orders.OrderManager;

import java.awt.Color;

import org.jfree.data.general.DatasetChangeEvent;
import org.jfree.data.general.DatasetChangeListener;

/**
 * indicator that visualizes all open orders for the currently shown exchange-instrument combination
 */
public class OpenOrdersIndicator extends AbstractIndicator {

    /**
     * descriptor for open limit orders color override
     */
    public static final ColorParameterDescriptor OPEN_LIMIT_ORDERS_COLOR_PD = new ColorParameterDescriptor(
            "renderer.openLimitOrders.color", //$NON-NLS-1$
            "OpenOrdersIndicator.openLimitOrdersParameterName", //$NON-NLS-1$
            XTPSkin.getInstance().getChartIndicatorColor("openOrders", "limit", Color.BLACK)); //$NON-NLS-1$ //$NON-NLS-2$

    /**
     * descriptor for open stop-market orders color override
     */
    public static final ColorParameterDescriptor OPEN_STOP_MARKET_ORDERS_COLOR_PD = new ColorParameterDescriptor(
            "renderer.openStopMarketOrders.color", //$NON-NLS-1$
            "OpenOrdersIndicator.openStopMarketOrdersParameterName", //$NON-NLS-1$
            XTPSkin.getInstance().getChartIndicatorColor("openOrders", "stopMarket", new Color(0xF50000))); //$NON-NLS-1$ //$NON-NLS-2$

    /**
     * descriptor for overriding text color in price labels
     */
    public static final ColorParameterDescriptor LABEL_TEXT_COLOR_PD = new ColorParameterDescriptor(
            "renderer.labelForeground.color", //$NON-NLS-1$
            "OpenOrdersIndicator.labelForegroundParameterName", //$NON-NLS-1$
            XTPSkin.getInstance().getChartIndicatorColor("openPosition", "labelForeground", Color.WHITE)); //$NON-NLS-1$ //$NON-NLS-2$

    /**
     * renderer parameter descriptors
     */
    public static final ParameterDescriptor<?>[] RENDERER_PARAMETER_DESCRIPTORS = new ParameterDescriptor<?>[] {
            OPEN_LIMIT_ORDERS_COLOR_PD, OPEN_STOP_MARKET_ORDERS_COLOR_PD, LABEL_TEXT_COLOR_PD };

    /**
     * order manager to use for open orders
     */
    private final OrderManager orderManager;

    /**
     * create open orders indicator
     * 
     * @param orderManager
     *            to use for open orders
     */
    public OpenOrdersIndicator(final OrderManager orderManager) {
        super("openOrders", "Open Orders", Messages.getString("OpenOrdersIndicator.openOrdersIndicatorName"), null, //$NON-NLS-1$ //$NON-NLS-2$
                RENDERER_PARAMETER_DESCRIPTORS, false);
        // May be null; the dataset then returns from recreate at once and never registers an order
        // change listener.
        this.orderManager = orderManager;
    }

    @Override
    public AbstractIndicatorDataset createDataset(final AggregateDataset baseDataset, final ParameterMap parameterMap) {
        // Each call makes a fresh dataset, which adds its own order change listener once its base
        // dataset has items; its dispose removes it again.
        return new OpenOrdersDataset(this, baseDataset, parameterMap, orderManager);
    }

    @Override
    public IndicatorRenderer createRenderer(final AggregateDataset baseDataset, final IndicatorDataset indicatorDataset,
            final ParameterMap rendererParameterMap) {
        // The label descriptor sets the text color of price labels, while series line colors come
        // from the descriptors assigned below.
        final ExtendedHorizontalLineRenderer renderer = new ExtendedHorizontalLineRenderer(rendererParameterMap,
                LABEL_TEXT_COLOR_PD);

        // update series color descriptors each time data changes
        final OpenOrdersDataset openOrdersDataset = (OpenOrdersDataset) indicatorDataset;
        final DatasetChangeListener l = new DatasetChangeListener() {
            @Override
            public void datasetChanged(final DatasetChangeEvent e) {
                // Both counts are written by createSeries, so they describe the most recent
                // rebuild of the series.
                final int totalOrdersCount = openOrdersDataset.getLimitSeriesCount()
                        + openOrdersDataset.getStopMarketSeriesCount();
                // While a rebuild is in progress the series count can differ from the stored
                // counts; colors are then left as they are rather than built with a wrong split.
                if (openOrdersDataset.getSeriesCount() != totalOrdersCount) {
                    // inconsistent state during recreation => ignore for now
                    return;
                }
                final ColorParameterDescriptor[] seriesColorDescriptors = new ColorParameterDescriptor[totalOrdersCount];
                for (int i = 0; i < totalOrdersCount; ++i) {
                    // Example: with 2 limit series and 1 stop-market series, indices 0 and 1 get
                    // the limit color and index 2 gets the stop-market color.
                    seriesColorDescriptors[i] = i < openOrdersDataset.getLimitSeriesCount() ? OPEN_LIMIT_ORDERS_COLOR_PD
                            : OPEN_STOP_MARKET_ORDERS_COLOR_PD;
                }
                renderer.setSeriesColorDescriptors(seriesColorDescriptors);
            }
        };
        openOrdersDataset.addChangeListener(l);
        // The event argument is never read, so passing null is enough to apply colors for the
        // series that already exist.
        l.datasetChanged(null);

        return renderer;
    }

    @Override
    public IndicatorGroup getIndicatorGroup() {
        return IndicatorGroup.OTHER;
    }
}
