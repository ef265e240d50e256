package de.lorvivia.xtpclient.chart;

import de.lorvivia.clienttoolkit.Util;
import de.lorvivia.xtpclient.Currencies;
import de.lorvivia.xtpclient.InstrumentExchange;
import de.lorvivia.xtpclient.Messages;
import de.lorvivia.xtpclient.PositionsModel;
import de.lorvivia.xtpclient.XTPEnvironment;
import de.lorvivia.xtpclient.chart.parameters.ParameterMap;
import de.lorvivia.xtpclient.positions.PosEntry;

import java.math.BigDecimal;
import java.text.MessageFormat;

import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;

import org.jfree.data.xy.XYSeries;

/**
 * Dataset to render open position information into the chart.
 */
@SuppressWarnings("serial")
public class OpenPositionDataset extends AbstractIndicatorDataset {
    /**
     * live position information
     */
    private final PositionsModel positions;

    /**
     * exchange-instrument combination to watch for open position
     */
    private InstrumentExchange instrumentExchange;
    /**
     * indicates that dataset should be rebuilt
     */
    private boolean updateRequested;

    /**
     * current position's average price, {@code null} if no position
     */
    private Double avgPrice;

    /**
     * current position's net size; only valid if {@link #avgPrice} is not {@code null}
     */
    private BigDecimal netSize;

    /**
     * create a single series for open position
     * 
     * @param baseDataset
     *            for x-coord
     * @param baseSeriesIx
     *            index to use for base data set
     * @param price
     *            position average price
     * @param size
     *            position size
     * @return series with single point
     */
    public static XYSeries createOpenPosition(final AggregateDataset baseDataset, final int baseSeriesIx,
            final double price, final BigDecimal size) {
        final String seriesNameFormat = Messages.getString("OpenPositionDataset.seriesNameFormat"); //$NON-NLS-1$
        // @formatter:off
        final XYSeries series = new XYSeries(
                MessageFormat.format(seriesNameFormat,
                        Util.formatPrice(price),
                        Util.formatSize(size)));
        // @formatter:on
        series.add(baseDataset.getStartXValue(baseSeriesIx, 0), price);
        return series;
    }

    /**
     * position change listener handler
     */
    private final TableModelListener positionsChangeHandler = new TableModelListener() {
        @Override
        public void tableChanged(final TableModelEvent e) {
            // check wether previous average price and/or net size has changed
            final Double oldAvgPrice = avgPrice;
            final BigDecimal oldNetSize = netSize;
            updatePosition();

            final boolean avgPriceChanged;
            // Old value null: changed only if the new one is non-null.
            if (oldAvgPrice != null) {
                avgPriceChanged = !oldAvgPrice.equals(avgPrice);
            } else {
                avgPriceChanged = oldAvgPrice != avgPrice;
            }

            final boolean netSizeChanged;
            // compareTo ignores scale, so 1.0 and 1.00 count as unchanged; equals would not.
            if (oldNetSize != null && netSize != null) {
                netSizeChanged = oldNetSize.compareTo(netSize) != 0;
            } else {
                netSizeChanged = oldNetSize != netSize;
            }

            if (avgPriceChanged || netSizeChanged) {
                // updatePosition already ran above, so recreate is told to skip recomputing.
                updateRequested = true;
                recreate();
            }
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
     * @param environment
     *            environment to source for open position
     */
    public OpenPositionDataset(final AbstractIndicator indicator, final AggregateDataset baseDataset,
            final ParameterMap parameterMap, final XTPEnvironment environment) {
        super(indicator, baseDataset, parameterMap);

        // When this model is null, recreate does nothing and the dataset stays empty.
        positions = environment.getDefaultAccountPortfolioPositions();
        recreate();
    }

    @Override
    public void dispose() {
        super.dispose();
        if (positions != null) {
            positions.removeTableModelListener(positionsChangeHandler);
        }
    }

    @Override
    protected void recreate() {
        if (positions == null) {
            return;
        }

        final InstrumentExchange newInstrumentExchange = baseDataset.getItemCount(0) > 0 ? baseDataset
                .getInstrumentExchange() : null;
        // Same instrument and no pending change: the position data is still current.
        if (instrumentExchange == newInstrumentExchange && !updateRequested) {
            // no new dataset => done
            return;
        }

        // update position change listener; need to change listener first before change
        // actual instrumentExchange!
        if (newInstrumentExchange == null) {
            positions.removeTableModelListener(positionsChangeHandler);
        } else if (instrumentExchange == null) {
            positions.addTableModelListener(positionsChangeHandler);
        }

        instrumentExchange = newInstrumentExchange;
        // A pending request means the listener already refreshed avgPrice and netSize; otherwise
        // the instrument changed and they must be recomputed.
        if (updateRequested) {
            updateRequested = false;
        } else {
            updatePosition();
        }

        super.recreate();
    }

    @Override
    public XYSeries[] createSeries(final AggregateDataset baseDataset, final int series, final String name) {
        // No average price means no position, so no series and the renderer draws nothing.
        return avgPrice == null ? new XYSeries[0] : new XYSeries[] { createOpenPosition(baseDataset, series,
                avgPrice, netSize) };
    }

    /**
     * update position summary when needed (after positions change and when switching exchange-instrument)
     */
    private void updatePosition() {
        if (instrumentExchange == null) {
            avgPrice = null;
            netSize = null;
            return;
        }

        double systemTotalUnrealisedCostWithPF = 0.0;
        BigDecimal totalSize = BigDecimal.ZERO;

        final String instrumentID = instrumentExchange.getInstrument().getID();
        // Entries of all exchanges for the same instrument are summed together.
        for (final PosEntry posEntry : positions.getPosEntries()) {
            if (!posEntry.getInstrumentID().equals(instrumentID)) {
                continue; // not of interest
            }

            systemTotalUnrealisedCostWithPF += posEntry.getSystemPriceStats().getUnrealisedCostWithPF();
            totalSize = totalSize.add(posEntry.netSize);
        }

        // A net size of zero (flat or no entries) means no position, which also avoids dividing by
        // zero below.
        if (BigDecimal.ZERO.compareTo(totalSize) == 0) {
            avgPrice = null;
            netSize = null;
        } else {
            // average price for current exchange-instrument combination
            final double systemAverageUnrealisedCostWithPF = systemTotalUnrealisedCostWithPF / totalSize.doubleValue();

            final double convertedAverageUnrealisedCostWithPF = Currencies.convertCurrency(
                    null, // from system cost currency
                    instrumentExchange.getCurrency(), systemAverageUnrealisedCostWithPF);
            // to instrument market price scale (as used for chart)
            avgPrice = convertedAverageUnrealisedCostWithPF / instrumentExchange.getInstrument().getPriceFactor();

            // store net size for the series name
            netSize = totalSize;
        }
    }
}
