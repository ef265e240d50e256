/*
 * Paints a two-column level-2 order book for one ticker and turns double-clicks on a row into
 * order requests. Each paint fetches the bid and ask books for the current account and sizes rows
 * to the component height. It shades each level by its size relative to the largest size on either
 * side. The books, row height and vertical offset found while painting are kept in fields, so a
 * later double-click maps to the row the user saw; clicks before the first paint, or after a new
 * ticker is set, do nothing. The font follows the component's scale factor through a shared
 * property listener installed in addNotify.
 */
package de.lorvivia.xtpclient;

import de.lorvivia.clienttoolkit.plaf.sion.ScalableUISupport;
import de.lorvivia.xtpclient.grid.GridDisplay;
import de.lorvivia.xtpclient.marketdata.Ticker;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JComponent;

public class CompactLevelTwo extends JComponent {
	public interface OrderPerformer {
		public void doOrder(InstrumentExchange instEx, double price, boolean isAsk, String recommand);
	}

	private final OrderPerformer orderPerformer; // callback to order
	private Ticker ticker;
	private Account account;
	private int rows = 10;
	/**
	 * Preferred width; drawBook raises it when a price and size don't fit in half of it, and
	 * nothing lowers it again.
	 */
	private int widthAddon = 120;

	private Font smallFnt = null;
	private double scaleFactor = 1d;

	private ColorMapper askLastMapper, askMapper, bidLastMapper, bidMapper;

	public CompactLevelTwo(OrderPerformer orderPerformer_) {
		this.orderPerformer = orderPerformer_;

		addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				if (e.getButton() == MouseEvent.BUTTON1 && e.getClickCount() >= 2) {
					doOrderForXY(e.getX(), e.getY());
				}
			}
		});
	}

	public void setColorMappers(ColorMapper _askLastMapper, ColorMapper _bidLastMapper, ColorMapper _askMapper,
			ColorMapper _bidMapper) {
		askLastMapper = _askLastMapper;
		askMapper = _askMapper;
		bidLastMapper = _bidLastMapper;
		bidMapper = _bidMapper;
	}

	public void setAccount(Account account) {
		this.account = account;
		repaint();
	}

	public void setTicker(Ticker ticker) {
		this.ticker = ticker;
		// Dropping the cached books makes doOrderForXY ignore clicks until the next paint has read
		// the new ticker's books.
		bidbook = null;
		askbook = null;
		repaint();
	}

	/**
	 * Layout and book data captured by the last paint; -1 and null mean nothing has been painted
	 * yet.
	 */
	private int rowHeight = -1;
	private int vOffset = -1;
	private int maxSize = -1;
	private Ticker.ExtendedL2Tick[] bidbook = null;
	private Ticker.ExtendedL2Tick[] askbook = null;

	private void drawBook(final Graphics2D g, final Ticker.ExtendedL2Tick[] l2Tick, final boolean isAsk, int off) {
		Ticker.AgingOwnOrderTick last = ticker.getLast();
		double lastValue;
		if (last != null) {
			lastValue = last.val;
		} else {
			lastValue = -1;
		}
		// The width minus one is split so each column's outline fits; bids use the left column
		// starting at 0, asks the right one.
		int columnWidth = (getWidth() - 1) / 2;
		int x = isAsk ? columnWidth : 0;
		FontMetrics fontMetrics = g.getFontMetrics();
		int l2index = 0;
		
		for (int line = 0; line < rows; line++) {
			g.setPaint(Color.black);
			g.drawRect(x, off, columnWidth, rowHeight);
			if (l2Tick != null && l2index < l2Tick.length) {
				/* level background */
				if (l2index < l2Tick.length) {
					// Scales the size to 0..127 against the largest size of both books, e.g. size
					// 50 with maxSize 200 gives 6350/200 = 31; a level whose price equals the last
					// trade uses the "last" mapper.
					int colorIndex = maxSize == 0 ? 0 : (l2Tick[l2index].size * 127) / maxSize;
					if (isAsk) {
						g.setPaint(lastValue == l2Tick[l2index].val ? askLastMapper.getLevelColor(colorIndex)
								: askMapper.getLevelColor(colorIndex));
					} else {
						g.setPaint(lastValue == l2Tick[l2index].val ? bidLastMapper.getLevelColor(colorIndex)
								: bidMapper.getLevelColor(colorIndex));
					}
				} else {
					g.setPaint(getBackground());
				}
				g.fillRect(x + 1, off + 1, columnWidth - 1, rowHeight - 1);
				if (l2index < l2Tick.length) {
					g.setPaint(Color.black);
					String price = GridDisplay.PRICE_FMT.format(l2Tick[l2index].val);
					String size = String.valueOf(l2Tick[l2index].size);
					int priceWidth = fontMetrics.stringWidth(price);
					int sizeWidth = fontMetrics.stringWidth(size);
					// With a price 40 and a size 20 pixels wide, 70 exceeds a 60-pixel column, so
					// the preferred width becomes 140 and revalidate asks the layout to apply it.
					if (priceWidth + sizeWidth + 10 > columnWidth) {
						widthAddon = Math.max(widthAddon, (priceWidth + sizeWidth + 10) * 2);
						revalidate();
					}

					// Asks show price at the left edge and size at the right, bids the reverse, so
					// both prices sit next to the centre line.
					if (isAsk) {
						g.drawString(price, x + 2, off + fontMetrics.getAscent());
						g.drawString(size, x + columnWidth - 1 - sizeWidth, off + fontMetrics.getAscent());
					} else {
						g.drawString(size, x + 2, off + fontMetrics.getAscent());
						g.drawString(price, x + columnWidth - 1 - priceWidth, off + fontMetrics.getAscent());
					}
				}
			}
			off = off + rowHeight;
			l2index++;
		}
	}

	/**
	 * Only x matters: 0 is the left bid column, 1 the right ask column, -1 the strip past both
	 * columns.
	 */
	public int getOrderTypeForXY(int x, int y) {
		int columnWidth = (getWidth() - 1) / 2;
		if (x < columnWidth) {
			return 0;
		} else if (x < 2 * columnWidth) {
			return 1;
		}
		return -1;
	}

	public void doOrderForXY(int x, int y) {
		// Ignores clicks until a paint has filled in the layout and both books.
		if (rowHeight == -1 || vOffset == -1 || maxSize == -1 || askbook == null || bidbook == null) {
			return;
		}
		if (x < 0)
			return;
		int col = getOrderTypeForXY(x, y);
		if (col == -1) {
			return;
		}
		// E.g. vOffset 1, rowHeight 15 and y 40 give row 2; the loop then walks to the third
		// entry, returning without an order when the book has fewer levels.
		y = y - vOffset;
		int row = y / rowHeight;

		Ticker.ExtendedL2Tick[] theRightTicker = col == 0 ? bidbook : askbook;
		if (theRightTicker == null) {
			return;
		}
		int index = 0;
		double price = 0d;

		while (row >= 0) {
			if (index >= theRightTicker.length) {
				return;
			}
			price = theRightTicker[index].val;
			index++;
			row--;
		}
		// A click in the bid column passes isAsk false, one in the ask column true, each with the
		// clicked level's price.
		if (col == 0) {
			orderPerformer.doOrder(ticker.getInstrumentExchange(), price, false, "grid:l2");
		} else {
			orderPerformer.doOrder(ticker.getInstrumentExchange(), price, true, "grid:l2");
		}
	}

	/**
	 * One listener is shared by all instances and finds its component through the event source; it
	 * rebuilds the font only when the scale factor actually changes.
	 */
	private static final PropertyChangeListener propertyChangeHandler = new PropertyChangeListener() {
		@Override
		public void propertyChange(PropertyChangeEvent e) {
			if ("JComponent.scaleFactor".equals(e.getPropertyName())) {
				CompactLevelTwo compactLevelTwo = (CompactLevelTwo) e.getSource();
				double newScaleFactor = ScalableUISupport.getScaleFactorValue(e.getNewValue());
				if (compactLevelTwo.scaleFactor == newScaleFactor) {
					return;
				}
				compactLevelTwo.scaleFactor = newScaleFactor;
				compactLevelTwo.updateFont();
			}
		}
	};

	@Override
	public void addNotify() {
		super.addNotify();
		// The scale factor is read again on each attach, because the listener is removed while
		// detached and could have missed a change.
		scaleFactor = ScalableUISupport.getScaleFactor(this);
		updateFont();
		addPropertyChangeListener(propertyChangeHandler);
	}

	@Override
	public void removeNotify() {
		removePropertyChangeListener(propertyChangeHandler);
		// Clearing the font makes getPreferredSize fall back to the superclass until addNotify
		// derives it again.
		smallFnt = null;
		super.removeNotify();
	}

	@Override
	public Dimension getMinimumSize() {
		return getPreferredSize();
	}

	@Override
	public Dimension getPreferredSize() {
		if (smallFnt != null) {
			// Height fits all rows in the scaled font, plus 3 pixels.
			return new Dimension(widthAddon, rows * getFontMetrics(smallFnt).getHeight() + 3);
		} else {
			return super.getPreferredSize();
		}
	}

	@Override
	protected void paintComponent(Graphics gg) {
		super.paintComponent(gg);
		if (ticker == null) {
			return;
		}

		Graphics2D g = (Graphics2D) gg;
		g.setFont(smallFnt);
		// Leftover height is split to centre the grid, e.g. height 153 with 10 rows gives
		// rowHeight 15 and vOffset 1.
		rowHeight = getHeight() / rows;
		vOffset = (getHeight() % rows) / 2;
		bidbook = ticker.getBidBook(account);
		askbook = ticker.getAskBook(account);
		// The largest size across both books sets the top of the colour scale shared by both
		// columns.
		maxSize = 0;
		if (bidbook != null) {
			for (int c = 0; c < bidbook.length; c++) {
				maxSize = Math.max(bidbook[c].size, maxSize);
			}
		}
		if (askbook != null) {
			for (int c = 0; c < askbook.length; c++) {
				maxSize = Math.max(askbook[c].size, maxSize);
			}
		}
		drawBook(g, askbook, true, vOffset);
		drawBook(g, bidbook, false, vOffset);
	}

	private void updateFont() {
		// Base size of 10 points times the scale factor, e.g. 15 points at 1.5.
		smallFnt = getFont().deriveFont((float) (10 * scaleFactor));
	}
}
