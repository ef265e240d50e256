/*
 * Builds HTML tooltips for indicator chart points: the series name in bold, then the point's date
 * and value inserted into a localized message pattern. The compact constructor flag fixes a
 * date-only format. Otherwise the format is chosen again on each call, with seconds shown when the
 * indicator's base dataset uses a period whose field is Calendar.SECOND.
 */
package de.lorvivia.xtpclient.chart;

import de.lorvivia.toolkit.history.HistoryPeriod;
import de.lorvivia.xtpclient.Messages;

import java.text.DateFormat;
import java.text.MessageFormat;
import java.text.NumberFormat;
import java.util.Calendar;
import java.util.Date;

import org.jfree.chart.labels.XYToolTipGenerator;
import org.jfree.data.xy.XYDataset;

public class IndicatorToolTipGenerator implements XYToolTipGenerator {

	private static final NumberFormat NF = NumberFormat.getNumberInstance();
	private static final DateFormat DF_COMPACT = DateFormat.getDateInstance();
    private static final DateFormat DF_NORMAL = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT);
    private static final DateFormat DF_LONG = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM);
    
    /**
     * Either DF_COMPACT, which never changes, or one of the two date-time formats, which
     * generateToolTip swaps between per dataset.
     */
    private DateFormat dateFormat;
    
    public IndicatorToolTipGenerator(boolean compact) {
    	dateFormat = (compact ? DF_COMPACT : DF_NORMAL);
    }
    
    public IndicatorToolTipGenerator() {
    	this(false);
    }
    
	public String generateToolTip(XYDataset data, int series, int item) {
		StringBuilder sb = new StringBuilder();

		sb.append("<html><table border=0><tr><td align=center><b>");
		sb.append(data.getSeriesName(series));
		sb.append("</b></td></tr>");
		sb.append("<tr><td align=center>");

		// Only non-compact generators switch formats, so one generator serves both second-based
		// and coarser datasets.
		if (this.dateFormat != DF_COMPACT) {
            this.dateFormat = (needLongDateFormat(data) ? DF_LONG : DF_NORMAL);
        }
		// The x value is read as milliseconds since the epoch.
		String date = this.dateFormat.format(new Date((long) data.getXValue(series, item)));
		String value = NF.format(data.getYValue(series, item));
		sb.append(MessageFormat.format(Messages.getString("IndicatorToolTipGenerator.dateValueFormat"), date, value));
		sb.append("</td></tr>");
		sb.append("</table></html>");

		return sb.toString();
	}
	
	/**
	 * Returns true only for an AbstractIndicatorDataset whose base dataset has a non-null period
	 * with field Calendar.SECOND; a null at any step gives false.
	 */
	private boolean needLongDateFormat(XYDataset dataset) {
	    if (dataset instanceof AbstractIndicatorDataset) {
	        AggregateDataset baseDataset = ((AbstractIndicatorDataset)dataset).baseDataset;
	        if (baseDataset != null) {
	            HistoryPeriod period = baseDataset.getPeriod();
	            if (period != null) {
	                return (period.getField() == Calendar.SECOND);
	            }
	        }
	    }
	    
	    return false;
	}
	
}
