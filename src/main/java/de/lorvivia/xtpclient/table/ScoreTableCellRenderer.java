/*
 * Paints the normal cell and then a horizontal bar over it whose length is the row's score times
 * the cell width, coloured by score band. getTableCellRendererComponent stores the score in a
 * field, and paint reads it.
 */
package de.lorvivia.xtpclient.table;

import de.lorvivia.clienttoolkit.table.GeneralTableCellRenderer;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;

import javax.swing.JTable;

public final class ScoreTableCellRenderer extends GeneralTableCellRenderer {
	private static final Color GREEN_DARK = Color.green.darker();
	private static final Color YELLOW_DARK = Color.yellow.darker();
	private static final Color RED_DARK = Color.red.darker();

	public static interface ScoreHolder {
		public double getScore();
	}

	private double score;

	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
			boolean hasFocus, int row, int column) {
		// The value must implement ScoreHolder; any other value fails the cast, and null fails at
		// the call. super is then given null rather than the holder.
		score = ((ScoreHolder) value).getScore();
		Component c = super
				.getTableCellRendererComponent(table, null, isSelected, hasFocus, row, column);
		return c;
	}

	public void paint(Graphics g) {
		super.paint(g);
		// Centres a 6-pixel band vertically; the bar is 5 high, starting one pixel into that band.
		int yo = (getHeight() - 6) / 2;
		int w = getWidth();
		// E.g. score 0.5 in a 100-pixel cell gives 50, drawn from x=1 with width 48.
		w = (int) (score * w);
		// 0.95 and above is green, above 0.5 is yellow, and 0.5 or less, exactly 0.5 included, is
		// red.
		if (score >= 0.95)
			g.setColor(GREEN_DARK);
		else if (score > 0.5)
			g.setColor(YELLOW_DARK);
		else
			g.setColor(RED_DARK);
		g.fillRect(1, 1 + yo, w - 2, 5);
	}

}
