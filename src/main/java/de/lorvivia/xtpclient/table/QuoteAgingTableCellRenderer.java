package de.lorvivia.xtpclient.table;

import de.lorvivia.xtpclient.XTPEnvironment;

/**
 * Renderer of the quote value columns (prices and sizes of the quote sheets, level 2, order book
 * and portfolio): the values fade from the colour of their last move, as
 * {@link AgingTableCellRenderer} does.
 */
public class QuoteAgingTableCellRenderer extends AgingTableCellRenderer
{
	/**
	 * Overrides nothing, so it renders exactly as AgingTableCellRenderer with the same
	 * environment.
	 */
	public QuoteAgingTableCellRenderer(XTPEnvironment environment)
	{
		super(environment);
	}
}
