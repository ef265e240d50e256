/*
 * Paints a table cell as a row of tick-direction icons, one per trend, laid out from the cell's
 * right edge towards the left. getTableCellRendererComponent stores the cell's trends and the
 * table's scale factor in fields, and paint reads them, so each paint shows the cell configured
 * last. paint scales the Graphics and then works in unscaled coordinates. getPreferredSize applies
 * the same factor to a reference icon's size, so the cell's requested size and the painted icons
 * scale together.
 */
package de.lorvivia.xtpclient.table;

import de.lorvivia.clienttoolkit.XTPSkin;
import de.lorvivia.clienttoolkit.plaf.sion.ScalableUISupport;
import de.lorvivia.clienttoolkit.table.GeneralTableCellRenderer;
import de.lorvivia.xtpclient.marketdata.Ticker;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

public final class QuoteTrendRenderer extends JComponent implements TableCellRenderer {
	/**
	 * Fixed slot size in unscaled pixels, not taken from the icons: paint steps left by IMG_W per
	 * trend and centres a slot IMG_H high.
	 */
	private static final int IMG_W = 11, IMG_H = 10;

	private Ticker.Trends trends;
	/**
	 * Starts at 1.0, so a preferred size asked for before any cell is configured uses the icon's
	 * natural size.
	 */
	private double scaleFactor = 1.0d;

	public QuoteTrendRenderer() {
		// Opaque because paint fills the whole area with the background colour itself.
		super.setOpaque(true);
	}

	public Dimension getPreferredSize() {
		// The falling-tick icon (-1, the same key paint uses for negative directions) sets the
		// size. With an 11x10 icon at factor 1.5 the result is ceil(16.5)=17 by 15.
		Icon referenceIcon = XTPSkin.getInstance().getTickDirectionIcon(-1);
		if(referenceIcon != null) {
			return new Dimension(
					(int) Math.ceil(this.scaleFactor * referenceIcon.getIconWidth()),
					(int) Math.ceil(this.scaleFactor * referenceIcon.getIconHeight())
			);
		} else {
			return super.getPreferredSize();
		}
	}

	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
			boolean hasFocus, int row, int column) {
		// Any other value, null included, clears the field so a previous row's trends are not
		// painted again.
		if (value instanceof Ticker.Trends)
			trends = (Ticker.Trends) value;
		else
			trends = null;
		GeneralTableCellRenderer.configureComponent(this, table, isSelected, hasFocus, row, column);

		// Read from the table on every call, so a change of the table's scale property takes
		// effect at the next cell.
		this.scaleFactor = ScalableUISupport.getScaleFactorValue(table.getClientProperty("JComponent.scaleFactor"));

		return this;
	}

	public void paint(Graphics g) {
		((java.awt.Graphics2D)g).scale(this.scaleFactor, this.scaleFactor);

		g.setColor(getBackground());

		// Dividing by the factor turns pixel size into the scaled coordinate space; ceil makes the
		// fill reach the last partial pixel, e.g. a 50-pixel width at 1.5 gives ceil(33.3)=34.
		int naturalComponentWidth = (int)Math.ceil((double)this.getWidth() / this.scaleFactor);
		int naturalComponentHeight = (int)Math.ceil((double)this.getHeight() / this.scaleFactor);

		g.fillRect(0, 0, naturalComponentWidth, naturalComponentHeight);
		if (trends != null) {
			int xp = naturalComponentWidth;
			int yp = (naturalComponentHeight - IMG_H) / 2;
			// Trend 0 is drawn rightmost. The check runs before xp is lowered, so the last icon
			// may start left of 0 and be clipped: at width 34 icons go to x=23, 12, 1 and -10,
			// then the loop stops.
			for (int c = 0; (c < trends.getTrendCount()) && (xp > 0); c++) {
				double dir = trends.getTrendDirection(c);
				Icon i = XTPSkin.getInstance().getTickDirectionIcon(
						dir < 0 ? -1 : (dir > 0 ? 1 : 0));
				// xp moves even when no icon exists for a direction, leaving that slot blank.
				xp -= IMG_W;
				if (i != null)
					i.paintIcon(this, g, xp, yp);
			}
		}
	}

	//
	// The following overrides are intentionally empty: as a cell renderer this
	// component does not validate, repaint or fire property changes itself.
	//
	public void validate() {
	}

	public void revalidate() {
	}

	public void repaint(long tm, int x, int y, int width, int height) {
	}

	public void repaint(Rectangle r) {
	}

	protected void firePropertyChange(String propertyName, Object oldValue, Object newValue) {
	}

	public void firePropertyChange(String propertyName, boolean oldValue, boolean newValue) {
	}

	public void invalidate() {
	}
}
