package de.lorvivia.xtpclient.chart;

import de.lorvivia.xtpclient.Messages;
import de.lorvivia.xtpclient.chart.parameters.ColorParameterDescriptor;
import de.lorvivia.xtpclient.chart.parameters.ParameterDescriptor;
import de.lorvivia.xtpclient.chart.parameters.ParameterMap;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Stroke;

import org.jfree.data.xy.XYSeries;

/**
 * Utility class for indicator and other renderers.
 */
public class RendererUtil {

	/**
	 * Represents information for creating a series and its parameter descriptor.
	 */
	public static class SeriesRenderInfo {
		/**
		 * This id is used for the parameter descriptor:
		 * <code>renderer.line.<b>id</b>.color</code>.
		 */
		public final String seriesID;

		/**
		 * This name is used for the series and parameter descriptor name.
		 * It is also displayed by the UI. 
		 */
		public final String seriesName;

		/**
		 * This color is used for the standard color of the series.
		 */
		public final Color defColor;

		/**
		 * This stroke is used for the standard stroke of the series.
		 */
		public final Stroke defStroke;

		/**
		 * Creates an SeriesRenderInfo with a default stroke.
		 * @param seriesID This id is used for the parameter descriptor:
		 * renderer.line.id.color
		 * @param seriesName This name is used for the series.
		 * @param defColor This color is used for the standard color of the
		 * series. If null, RendererUtil.STANDARD_COLOR is used.
		 */
		public SeriesRenderInfo(String seriesID, String seriesName,
				Color defColor) {
			// Delegates with STANDARD_STROKE, which the four-argument constructor would also
			// substitute for null.
			this(seriesID, seriesName, defColor, STANDARD_STROKE);
		}

		/**
		 * Creates an SeriesRenderInfo.
		 * @param seriesID This id is used for the parameter descriptor:
		 * renderer.line.id.color
		 * @param seriesName This name is used for the series.
		 * @param defColor This color is used for the standard color of the
		 * series. If null, RendererUtil.STANDARD_COLOR is used.
		 * @param defStroke This stroke is used for the standard stroke of the
		 * series. If null, RendererUtil.STANDARD_STROKE is used.
		 */
		public SeriesRenderInfo(String seriesID, String seriesName,
				Color defColor, Stroke defStroke) {
			// Id and name are required because they form the descriptor key and the series title;
			// colour and stroke fall back to defaults.
			if (seriesID == null) {
				throw new NullPointerException("seriesID");
			}
			if (seriesName == null) {
				throw new NullPointerException("seriesName");
			}

			this.seriesID = seriesID;
			this.seriesName = seriesName;
			// Null colour and stroke are replaced here, so defColor and defStroke are never null
			// after construction.
			this.defColor = (defColor == null)? STANDARD_COLOR : defColor;
			this.defStroke = (defStroke == null)? STANDARD_STROKE : defStroke;
		}
	}

	/** The default color for line renderers. */
	public static Color STANDARD_COLOR = Color.RED;

	/** The default stroke for line renderers. */
	public static Stroke STANDARD_STROKE = new BasicStroke();

	/**
	 * Returns an array of color parameter descriptors according to the given
	 * titles.
	 * 
	 * @param seriesRenderInfos Struktur mit den Informationen für
	 * jede Linie.
	 * 
	 * @return Parameter descriptor for rendering the lines in the given order 
	 */
	public static ParameterDescriptor<?>[] createParameterDescriptors(
			SeriesRenderInfo[] seriesRenderInfos) {
		// One descriptor per info, in the same order, so index i of the result matches series i of
		// createXYSeries.
		final ParameterDescriptor<?>[] pds = new ParameterDescriptor[seriesRenderInfos.length];
		for (int i = 0; i < pds.length; i++) {
			// For seriesID "k" the key is "renderer.line.k.color"; two infos with the same id give
			// clashing keys.
			String id = "renderer.line." + seriesRenderInfos[i].seriesID + ".color";
			String name = seriesRenderInfos[i].seriesName;
			Color def = seriesRenderInfos[i].defColor;
			pds[i] = new ColorParameterDescriptor(id, name, def);
		}
		return pds;
	}

	/**
	 * Thin factory so callers depend on IndicatorRenderer rather than the concrete class.
	 */
	public static IndicatorRenderer createStandardIndicatorRenderer(ParameterMap parameterMap,
			SeriesRenderInfo[] seriesRenderInfos) {
		return new StandardIndicatorRenderer(parameterMap, seriesRenderInfos);
	}

	/**
	 * Creates the XY series with titles to render the lines in the right color.
	 * 
	 * @param indicatorName Unless a series has this name, a dash and the
	 * localized series name are appended to it to identify the series.
	 * @param seriesInfos Struktur mit den Informationen für jede Linie.
	 * 
	 * @return The created XY series to holding the data.
	 */
	public static final XYSeries[] createXYSeries(String indicatorName,
			SeriesRenderInfo[] seriesInfos) {
		final XYSeries[] series = new XYSeries[seriesInfos.length];
		for (int i = 0; i < seriesInfos.length; i++) {
			final String name;
			// A series named like the indicator keeps the bare name; its name is not looked up in
			// Messages.
			if (seriesInfos[i].seriesName.equals(indicatorName)) {
				name = seriesInfos[i].seriesName;
			} else {
				// Other names are message keys, localized and prefixed, e.g. "MACD" plus key for
				// "signal" gives "MACD-" and the localized text.
				name = indicatorName + "-"
						+ Messages.getString(seriesInfos[i].seriesName);
			}
			series[i] = new XYSeries(name);
		}
		return series;
	}
}
