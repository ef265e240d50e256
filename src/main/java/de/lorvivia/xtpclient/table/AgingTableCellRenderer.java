/*
 * Renders table cells whose model supplies AgingValues so that a recent change briefly shows in a
 * highlight colour that fades back to normal. For each cell it looks up the aging value by model
 * row and column, lets the base renderer build the component, then checks the environment's
 * settings to decide whether fading is allowed. The cell's age picks a step in a 256-colour ramp
 * from trans. customer_cd builds fade the foreground from a direction colour to the normal
 * foreground; other builds fade the background from a style colour to the current background.
 */
package de.lorvivia.xtpclient.table;

import de.lorvivia.clienttoolkit.table.GeneralTable;
import de.lorvivia.clienttoolkit.table.GeneralTableCellRenderer;
import de.lorvivia.clienttoolkit.table.GeneralTableStyle;
import de.lorvivia.toolkit.MultiKeyHashMap2;
import de.lorvivia.xtpclient.AgingValue;
import de.lorvivia.xtpclient.XTPEnvironment;
import de.lorvivia.xtpclient.XTPMain;
import de.lorvivia.xtpclient.settings.CDPriceVisualizationSettings;
import de.lorvivia.xtpclient.settings.QuoteSheetSettings;

import java.awt.Color;
import java.awt.Component;
import java.util.BitSet;

import javax.swing.JTable;
import javax.swing.UIManager;
import javax.swing.table.TableModel;

public class AgingTableCellRenderer extends GeneralTableCellRenderer
{
	/**
	 * Implemented by table models that track value changes; the renderer only uses aging when the
	 * JTable's model implements this.
	 */
	public static interface AgingTableModel
	{
		AgingValue getAgingValueAt(int row, int column);
		int getAgingUpwardStyle(int row, int column);
		int getAgingDownwardStyle(int row, int column);
		BitSet getFlashColumns();
		boolean isFlashRow(int row);
	}
	
	/**
	 * Fallback foregrounds for falls and rises when the look-and-feel defines no colour under the
	 * matching UIManager key.
	 */
	private static final Color DEFAULT_DECREASING_VALUE_FOREGROUND = new Color(204, 20, 0);
	private static final Color DEFAULT_INCREASING_VALUE_FOREGROUND = new Color(69, 138, 0);

	/**
	 * Shared by all renderer instances and keyed by the (from, to) pair; guarded by synchronizing
	 * on itself in trans.
	 */
	private static MultiKeyHashMap2<Color,Color,Color[]> colorCache = new MultiKeyHashMap2<>();

	/**
	 * Returns step level of a linear ramp from from (0) to to (255), building and caching all 256
	 * steps on the first request for a pair. Example: black to white at level 51 gives components
	 * of 0.2, about RGB 51.
	 */
	private static Color trans(Color from, Color to, int level)
	{
		Color[] colors;

		synchronized(colorCache)
		{
			colors = colorCache.get(from, to);

			if(colors == null)
			{
				float[] fromA = new float[3];
				float[] toA = new float[3];
				from.getColorComponents(fromA);
				to.getColorComponents(toA);
				colors = new Color[256];

				for(int i = 0; i < 256; ++i)
				{
					// Each component moves 1/255 of the gap per step, so index 0 equals from and
					// 255 equals to.
					float r = (toA[0] - fromA[0]) / 255 * i + fromA[0];
					float g = (toA[1] - fromA[1]) / 255 * i + fromA[1];
					float b = (toA[2] - fromA[2]) / 255 * i + fromA[2];
					colors[i] = new Color(r, g, b);
				}

				colorCache.put(from, to, colors);
			}
		}

		// Out-of-range levels are clamped, so a negative stage shows the full from colour.
		if(level < 0)
			level = 0;
		else if(level > 255)
			level = 255;

		return colors[level];
	}

	/**
	 * Taken from the renderer's foreground the first time a customer_cd fade runs, then reused as
	 * the fade target.
	 */
	private Color normalForeground;
	private Color decreasingValueForeground;
	private Color increasingValueForeground;
	private Color altIncreasingValueForeground;
	private final XTPEnvironment environment;

	public AgingTableCellRenderer(XTPEnvironment environment)
	{
		this.environment = environment;

		// Direction colours are only looked up for customer_cd; other builds take their fade
		// colours from the table style. Without its own key, the alternate rise colour falls back
		// to the normal rise colour.
		if (XTPMain.customer_cd) {
			decreasingValueForeground = UIManager.getColor("AgingTableCellRenderer.decreasingValueForeground");
			if (decreasingValueForeground == null)
				decreasingValueForeground = DEFAULT_DECREASING_VALUE_FOREGROUND;

			increasingValueForeground = UIManager.getColor("AgingTableCellRenderer.increasingValueForeground");
			if (increasingValueForeground == null)
				increasingValueForeground = DEFAULT_INCREASING_VALUE_FOREGROUND;

			altIncreasingValueForeground = UIManager.getColor("AgingTableCellRenderer.altIncreasingValueForeground");
			if (altIncreasingValueForeground == null)
				altIncreasingValueForeground = increasingValueForeground;
		}
	}
	
	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
	{
		TableModel model = table.getModel();
		AgingValue agingValue = null;
		if(model instanceof AgingTableModel)
		{
			// Casts to GeneralTable to map the sorted view row to the model row, since the model
			// is indexed by model coordinates.
			int modelRow = ((GeneralTable) table).convertRowIndexToModel(row);
			int modelColumn = table.convertColumnIndexToModel(column);
			agingValue = ((AgingTableModel) model).getAgingValueAt(modelRow, modelColumn);
		}

		Component component = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);

		if(agingValue == null)
			// nothing to do
			return component;

		boolean flashingAllowed;
		boolean minorAllowed;

		// CD builds allow fading unless the mode is SHOW_NEVER and count minor updates only with
		// SHOW_ALL_PRICE_UPDATES. Other builds allow fading for any positive flash setting and
		// count minor updates only with FLASH_ONEVERYTICK.
		if (XTPMain.customer_cd) {
			flashingAllowed = environment.getCDPriceVisualizationSettings().getPriceUpdateMode() != CDPriceVisualizationSettings.CDPriceUpdateMode.SHOW_NEVER;
			minorAllowed = environment.getCDPriceVisualizationSettings().getPriceUpdateMode() == CDPriceVisualizationSettings.CDPriceUpdateMode.SHOW_ALL_PRICE_UPDATES;
		} else {
			flashingAllowed = environment.getQuoteSheetSettings().getFlashQuotesheets() > 0;
			minorAllowed = environment.getQuoteSheetSettings().getFlashQuotesheets() == QuoteSheetSettings.FLASH_ONEVERYTICK;
		}

		if(!flashingAllowed)
			return component;

		// minorAllowed is passed to getBirthdate, so the settings decide which change time the age
		// is measured from.
		long age = System.currentTimeMillis() - agingValue.getBirthdate(minorAllowed);
		if(age < 3000)
		{
			// Stage is (age - 1000) / 4: ages under 1000 ms give a negative stage that trans
			// clamps to 0, holding the full highlight; 1500 ms gives 125, about halfway; from 2020
			// ms the stage reaches 255 and the cell is left as rendered.
			int stage = (int)(age - 1000) / 4;
			if(stage < 255)
			{
				if (XTPMain.customer_cd) {
					if (normalForeground == null)
						normalForeground = getForeground();
					Color vectorColor;

					if (agingValue.getLastModificationDirection() == AgingValue.MODIFIED_DOWNWARD) {
						vectorColor = decreasingValueForeground;
					} else if (agingValue.getLastModificationDirection() == AgingValue.MODIFIED_UPWARD) {
						// With the RED_AND_BLUE label setting, rises use the alternate colour
						// instead of the normal rise colour.
						vectorColor = environment.getCDPriceVisualizationSettings().getPriceLabelColors()
								== CDPriceVisualizationSettings.CDPriceLabelColors.RED_AND_BLUE ? altIncreasingValueForeground : increasingValueForeground;
					} else {
						vectorColor = normalForeground;
					}

					// Fades from the direction colour toward the normal foreground; an unchanged
					// direction fades normal to normal, so nothing visible changes.
					component.setForeground(trans(vectorColor, normalForeground, stage));
				} else {
					Color bg = component.getBackground();
					GeneralTableStyle style = ((GeneralTable)table).getStyle();
					Color vectorColor = bg;

					if(style != null)
					{
						AgingTableModel tableModel = (AgingTableModel)table.getModel();

						// MODIFIED_DOWNWARD is a fall and MODIFIED_UPWARD a rise; any other direction
						// keeps the background, so the fade has no visible effect.
						if (agingValue.getLastModificationDirection() == AgingValue.MODIFIED_DOWNWARD) {
							vectorColor = style.getTableCellBackground(tableModel.getAgingDownwardStyle(row, column));
						} else if (agingValue.getLastModificationDirection() == AgingValue.MODIFIED_UPWARD) {
							vectorColor = style.getTableCellBackground(tableModel.getAgingUpwardStyle(row, column));
						}
					}

					// Fades from the style's rise or fall background toward the background the
					// base renderer set; without a style both ends are the current background.
					component.setBackground(trans(vectorColor, bg, stage));
				}
			}
		}

		return component;
	}
}
