package de.lorvivia.xtpclient.chart;

import de.lorvivia.clienttoolkit.Util;
import de.lorvivia.toolkit.history.HistoryPeriod;
import de.lorvivia.xtpclient.Messages;

import java.text.DateFormat;
import java.text.MessageFormat;
import java.text.NumberFormat;
import java.util.Calendar;
import java.util.Date;

import org.jfree.chart.labels.HighLowItemLabelGenerator;
import org.jfree.data.xy.OHLCDataset;
import org.jfree.data.xy.XYDataset;

/**
 * A generator for tooltip texts for OHLC charts.
 *
 */
public class OHLCItemLabelGenerator extends HighLowItemLabelGenerator {

    /**
     * Date with time, used when the period is measured in seconds.
     */
    private static final DateFormat DF_LONG = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM);

    private final DateFormat dateFormatter = DateFormat.getInstance();
    private final NumberFormat numberFormatter = Util.createPriceFormat();

    public OHLCItemLabelGenerator() {

        super(DateFormat.getInstance(), Util.createPriceFormat());
    }

    /**
     * Appends a formatted name/value element to the tooltip text.
     * 
     * @param str the text so far.
     * @param name the element name.
     * @param value the element value.
     * 
     * @return The extended text.
     */
    private String addElement(String str, String name, String value) {
        // The element layout comes from a localized message pattern; name fills slot 0 and value
        // fills slot 1.
        str += MessageFormat.format(Messages.getString("OHLCItemLabelGenerator.elementFormat"), name, value);

        return str;
    }

    /**
     * Appends a formatted name/number element to the tooltip text; NaN values
     * are skipped.
     * 
     * @param str the text so far.
     * @param name the element name.
     * @param number the element value.
     * @param format the number format.
     * 
     * @return The extended text.
     */
    private String addElement(String str, String name, double number, NumberFormat format) {
        if (Double.isNaN(number)) {
            return (str);
        }
        return (addElement(str, name, format.format(number)));
    }

    /**
     * Generates the tooltip for the given series and values.
     *
     * @param dataset the dataset.
     * @param series the series.
     * @param item the item number.
     *
     * @return The tooltip or null if no tooltip is associated with the item.
     */
    public String generateToolTip(XYDataset dataset, int series, int item) {
        String result = null;

        // Datasets that are not OHLC get no tooltip and yield null.
        if (dataset instanceof OHLCDataset) {
            OHLCDataset d = (OHLCDataset) dataset;
            double high = d.getHighValue(series, item);
            double low = d.getLowValue(series, item);
            double open = d.getOpenValue(series, item);
            double close = d.getCloseValue(series, item);
            double volume = d.getVolumeValue(series, item);
            Number x = d.getX(series, item);
            result = "<html><table><tr><th colspan=2>";

            if (x != null) {
                // The x value is read as milliseconds since the epoch.
                Date date = new Date(x.longValue());

                DateFormat df = needLongDateFormat(dataset) ? DF_LONG : dateFormatter;

                result += MessageFormat.format(Messages.getString("OHLCItemLabelGenerator.headerFormat"), d.getSeriesName(series), df.format(date));

                result = addElement(result, Messages.getString("OHLCItemLabelGenerator.highElementName"), high, numberFormatter);
                result = addElement(result, Messages.getString("OHLCItemLabelGenerator.lowElementName"), low, numberFormatter);
                result = addElement(result, Messages.getString("OHLCItemLabelGenerator.openElementName"), open, numberFormatter);
                result = addElement(result, Messages.getString("OHLCItemLabelGenerator.closeElementName"), close, numberFormatter);
                // Volume is truncated to a whole number and, unlike the prices, is not skipped
                // when NaN.
                result = addElement(result, Messages.getString("OHLCItemLabelGenerator.volumeElementName"), Long.toString((long) volume));

                result += "</ul>";
            } else {
                result += d.getSeriesName(series);
            }

            result += "</html>";
        }

        return result;
    }

    /**
     * Return true if the dataset's period is measured in seconds and
     * therefore the date/time format is needed.
     *
     * @param dataset
     * @return boolean long date format
     */
    private boolean needLongDateFormat(XYDataset dataset) {
        AggregateDataset aggregateDataset;
        HistoryPeriod period;

        if (dataset instanceof AggregateDataset) {
            aggregateDataset = (AggregateDataset) dataset;
            period = aggregateDataset.getPeriod();

            if (period != null) {
                // Any other period, or a dataset that is not an AggregateDataset, uses the short
                // formatter.
                return period.getField() == Calendar.SECOND;
            }
        }

        return false;
    }
}
