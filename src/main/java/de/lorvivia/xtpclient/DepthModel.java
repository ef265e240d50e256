package de.lorvivia.xtpclient;

import de.lorvivia.clienttoolkit.XTPSkin;
import de.lorvivia.toolkit.Utility;
import de.lorvivia.toolkit.history.HistTick;
import de.lorvivia.xtpclient.filter.OrderFilterer;
import de.lorvivia.xtpclient.marketdata.Ticker;
import de.lorvivia.xtpclient.marketdata.TickerHelper;
import de.lorvivia.xtpclient.marketdata.TickerListener;
import de.lorvivia.xtpclient.table.CellStyleDescriptor;
import de.lorvivia.xtpclient.table.ColumnDef;
import de.lorvivia.xtpclient.table.XTPTableModel;

import java.awt.Color;
import java.util.BitSet;

import javax.swing.SwingUtilities;

public class DepthModel extends XTPTableModel implements TickerListener {
	public static final String DEPTH_TRADING_STYLE_ID = "depth";
	
	
	static int stylenum = 0;
	
	/**
	 * These indices follow the order of specialDepthStyleDescriptors. Reordering either one
	 * without the other mismatches the styles.
	 */
	public static final int STYLE_OWNORDERS_BUY_ACTIVE = stylenum++;
	public static final int STYLE_OWNORDERS_BUY_INACTIVE = stylenum++;
	public static final int STYLE_OWNORDERS_SELL_ACTIVE = stylenum++;
	public static final int STYLE_OWNORDERS_SELL_INACTIVE = stylenum++;
	public static final int STYLE_BID = stylenum++;
	public static final int STYLE_ASK = stylenum++;
	public static final int STYLE_LAST_UP = stylenum++;
	public static final int STYLE_LAST_EQUAL = stylenum++;
	public static final int STYLE_LAST_DOWN = stylenum++;

	/**
	 * These indices must match the order of COLUMN_DEFS.
	 */
	public static final int IX_OWNORDERS = 0;
	public static final int IX_BIDSIZE = 1;
	public static final int IX_PRICE = 2;
	public static final int IX_ASKSIZE = 3;
	public static final int IX_PRICEDAYSIZE = 4;
	
	private static final Color tr_green = new Color(97, 163, 36);
	private static final Color tr_red = new Color(174, 50, 86);
	
	@SuppressWarnings("javadoc")
	public interface DM_PriceDaySize {} // just a marker interface, this is just used to select a renderer in the view

	final static ColumnDef<?>[] COLUMN_DEFS = {
		new ColumnDef<String>("ownOrders", "DepthModel.ownOrdersColumnName", "DepthModel.ownOrdersColumnDescription", String.class),
		new ColumnDef<String>("bidSize", "DepthModel.bidSizeColumnName", "DepthModel.bidSizeColumnDescription", String.class, null, ColumnDef.FLAGS_SIZE, tr_green),
		new ColumnDef<String>("price", "DepthModel.priceColumnName", "DepthModel.priceColumnDescription", String.class, null, ColumnDef.FLAGS_PRICE),
		new ColumnDef<String>("askSize", "DepthModel.askSizeColumnName", "DepthModel.askSizeColumnDescription", String.class, null, ColumnDef.FLAGS_SIZE, tr_red),
		new ColumnDef<DM_PriceDaySize>("priceDaySize", "DepthModel.priceDaySizeColumnName", "DepthModel.priceDaySizeColumnDescription", DM_PriceDaySize.class,  null, ColumnDef.FLAGS_SIZE)
	};	
	
	public static class DepthStyleDescriptor extends StyleDescriptor {
		@SuppressWarnings("serial")
		final static CellStyleDescriptor specialDepthStyleDescriptors[] = new CellStyleDescriptor[] {
			CellStyleDescriptor.ownActiveBuyOrdersStyleDescriptor,
			CellStyleDescriptor.ownInactiveBuyOrdersStyleDescriptor,
			CellStyleDescriptor.ownActiveSellOrdersStyleDescriptor,
			CellStyleDescriptor.ownInactiveSellOrdersStyleDescriptor,
			new CellStyleDescriptor("bid", "DepthModel.bidCellStyleName", CellStyleDescriptor.SETTABLE_BACKGROUND) {
                 @Override
                 protected Color getThemeBackground(Style style, int id) {
                	 return getThemeBackground(style.getDescriptor().getID(), getID(), XTPSkin.getInstance().getGreenListBackground());
                 }
            },
			new CellStyleDescriptor("ask", "DepthModel.askCellStyleName", CellStyleDescriptor.SETTABLE_BACKGROUND) {
                 @Override
                 protected Color getThemeBackground(Style style, int id) {
                	 return getThemeBackground(style.getDescriptor().getID(), getID(), XTPSkin.getInstance().getRedListBackground());
                 }
            },
			new CellStyleDescriptor("lastUp", "DepthModel.lastUpCellStyleName", CellStyleDescriptor.SETTABLE_BACKGROUND) {
                 @Override
                 protected Color getThemeBackground(Style style, int id) {
                	 return getThemeBackground(style.getDescriptor().getID(), getID(), XTPSkin.getInstance().getGreenListBackground());
                 }
            },
			new CellStyleDescriptor("lastEqual", "DepthModel.lastEqualCellStyleName", CellStyleDescriptor.SETTABLE_BACKGROUND) {
                 @Override
                 protected Color getThemeBackground(Style style, int id) {
                	 return getThemeBackground(style.getDescriptor().getID(), getID(), Color.GRAY);
                 }
            },
			new CellStyleDescriptor("lastDown", "DepthModel.lastDownCellStyleName", CellStyleDescriptor.SETTABLE_BACKGROUND) {
                 @Override
                 protected Color getThemeBackground(Style style, int id) {
                	 return getThemeBackground(style.getDescriptor().getID(), getID(), XTPSkin.getInstance().getRedListBackground());
                 }
            }
		};

		public DepthStyleDescriptor() {
			super(DEPTH_TRADING_STYLE_ID, StandardStyleDescriptor.standardStandardCellStyleDescriptors, specialDepthStyleDescriptors, COLUMN_DEFS);
		}
	
		@Override
		protected Boolean getThemeShowHorizontalLines(Style style) {
			return true; // force grid
		}
		
		@Override
		protected Boolean getThemeShowVerticalLines(Style style) {
			return true; // force grid
		}
	}
	
	
	/**
	 * The StyleDescriptor for the Depth trading style
	 */
	public final static StyleDescriptor STYLE_DESCRIPTOR = new DepthStyleDescriptor();
	
	private final XTPEnvironment environment;
	private Account account;
	
	private Ticker ticker;
	private OrderFilterer filter;
	
	/**
	 * set this to true until we have received the first last quote/tick
	 */
	private boolean awaitingLastTick = true;
	
	/**
	 * the central price in the window (last, if awaitingLastTick false)
	 */
	private double basePrice;
	/**
	 * the instruments price step at basePrice
	 */
	private double priceStep;
	
	/**
	 * Provides the DepthModel with a XTPEnvironment only
	 * @param environment
	 */
	public DepthModel(final XTPEnvironment environment) {
		super(COLUMN_DEFS);
		this.environment = environment;
	}
	
	/**
	 * @return the ticker's instrumentexchange
	 */
	public InstrumentExchange getInstrumentExchange() {
		return ticker == null ? null : ticker.getInstrumentExchange();
	}
	
	/**
	 * @return the Ticker backing this model
	 */
	public Ticker getTicker() {
		return ticker;
	}
	
	/**
	 * @param filter what to filter. Provide null to remove all filters
	 */
	public void setFilter(final OrderFilterer filter) {
		this.filter = filter;
		fireTableDataChanged();
	}
	
	/**
	 * @param account the account to set
	 */
	public void setAccount(final Account account) {
		this.account = account;
		fireTableDataChanged();
	}
	
	/**
	 * Changes the Ticker used for this model
	 * @param instrumentExchange the InstrumentExchange. null if none is to be used
	 */
	public void setInstrumentExchange(final InstrumentExchange instrumentExchange) {
		if(ticker != null)
			ticker.removeListener(this);
		if(instrumentExchange != null) {
			ticker = environment.createTicker(instrumentExchange);			
			// Centring needs the new ticker to be assigned, and it is done before listening so
			// that the first event sees a valid basePrice and priceStep.
			centreLast();
			ticker.addL2Listener(this);
		} else
			ticker = null;
		fireTableDataChanged();
	}
	
	/**
	 * Updates the price in the center of the output. Triggers a full table data changed event.
	 * @param price the price to center the data around
	 */
	public void centrePrice(final double price) {
		// priceStep is left as last computed by centreLast. It is not recalculated for the new
		// price.
		basePrice = price;
		fireTableDataChanged();
	}
	
	/**
	 * Tries to update the base price (center) based on the last tick.
	 * @return true on success, false if no last tick is available 
	 */
	public boolean centreLast() {
		// Callers must have set a ticker first, because this method dereferences it without a
		// check.
		HistTick last = ticker.getLast();
		if(last != null) {
			// we got a price, store it
			basePrice = last.val;
			priceStep = ticker.getInstrumentExchange().getPriceStep(basePrice, false);
			awaitingLastTick = false;
			return true;
		} else 
			awaitingLastTick = true;
		return false;
	}
	
	@Override
	public int getRowCount() {
		// The window is fixed at 28 price levels around basePrice.
		return 28;
	}
	
	@Override
	public int getCellBackgroundStyle(int rowIndex, int columnIndex) {
		// Before a first last tick, basePrice has no meaning, so only the column style is used.
		if(ticker == null || awaitingLastTick)
			return getCellStyle(rowIndex, columnIndex);
		
		// Row 14 sits on basePrice and each row above adds one priceStep, so the 28 rows span
		// base+14 to base-13 steps. With base 100 and step 0.5, row 0 is 107 and row 27 is 93.5.
		double price = basePrice + priceStep * (14 - rowIndex);
		price = Utility.sanitisePrice(price);
		switch (columnIndex) {
		case IX_OWNORDERS:
			int bidFlag = getOwnOrderFlagForPrice(getOwnOrderBook(false), price);
			int askFlag = getOwnOrderFlagForPrice(getOwnOrderBook(true), price);
			// Active orders win over inactive ones, and buy wins over sell at each level, so a
			// price holding both an active sell and an inactive buy shows as active sell.
			if((bidFlag & 2) != 0)
				return STYLE_DESCRIPTOR.getSpecialCellStyleIndex(STYLE_OWNORDERS_BUY_ACTIVE);
			if((askFlag & 2) != 0)
				return STYLE_DESCRIPTOR.getSpecialCellStyleIndex(STYLE_OWNORDERS_SELL_ACTIVE);
			if((bidFlag & 1) != 0)
				return STYLE_DESCRIPTOR.getSpecialCellStyleIndex(STYLE_OWNORDERS_BUY_INACTIVE);
			if((askFlag & 1) != 0)
				return STYLE_DESCRIPTOR.getSpecialCellStyleIndex(STYLE_OWNORDERS_SELL_INACTIVE);
			break;
		case IX_BIDSIZE:
			if(ticker.getBidTickForPrice(this.account, price) != null)
				return STYLE_DESCRIPTOR.getSpecialCellStyleIndex(STYLE_BID);
			break;
		case IX_ASKSIZE:
			if(ticker.getAskTickForPrice(this.account, price) != null)
				return STYLE_DESCRIPTOR.getSpecialCellStyleIndex(STYLE_ASK);
			break;
		// Only the row whose price equals the last trade gets a trend colour. Every other row
		// falls through to the default column style below.
		case IX_PRICEDAYSIZE: {
			HistTick last = ticker.getLast();
	        if(last != null && last.val == price) {
				Ticker.Trends trends = ticker.getLastTrends();
	        	// With no trend recorded, or a direction of exactly zero, the cell is shown as
	        	// unchanged.
	        	if(trends.getTrendCount() != 0) {
	        		double dir = trends.getTrendDirection(0);
	        		if(dir < 0)
	        			return STYLE_DESCRIPTOR.getSpecialCellStyleIndex(STYLE_LAST_DOWN);
					
					if(dir > 0)
						return STYLE_DESCRIPTOR.getSpecialCellStyleIndex(STYLE_LAST_UP);
	        	}
	        	return STYLE_DESCRIPTOR.getSpecialCellStyleIndex(STYLE_LAST_EQUAL);
	        }
		}
		default:
			break;
		}
		return getCellStyle(rowIndex, columnIndex);
	}
	
	@Override
	public int getCellStyle(int rowIndex, int columnIndex) {
		return STYLE_DESCRIPTOR.getColumnCellStyleIndex(columnIndex);
	}
	
	private Integer getTickSizeForPrice(Ticker.ExtendedL2Tick[] book, double val) {
		HistTick tick = Ticker.getTickForPrice(book, val);
		if(tick != null)
			return tick.size;
		return null;
	}
	
	/**
	 * Check for own orders at a given price
	 * @param book the order book to look in
	 * @param price the price to check for
	 * @return combination of AgingOwnOrdersTick.FLAG_* to resemble whether and which own order(s) reside at this price
	 */
	public int getOwnOrderFlagForPrice(Ticker.ExtendedL2Tick[] book, double price) {
		// A missing tick at this price means no own orders, giving 0.
		Ticker.AgingOwnOrderTick tick = Ticker.getTickForPrice(book, price);
		if(tick == null)
			return 0;
		return tick.getOwnOrdersFlag(filter);
	}
	
	/**
	 * @param ask true for the ask side, false for the bid side
	 * @return that side's book with the own orders merged in, as the level 2 view shows them
	 */
	public Ticker.ExtendedL2Tick[] getOwnOrderBook(boolean ask) {
		return TickerHelper.addOwnOrders(environment, ticker.getInstrumentExchange(), ask ? ticker.getAskBook(account) : ticker.getBidBook(account), null, filter, account, ask);
	}
	
	private void fillOrderSizes(Ticker.AgingOwnOrderTick tick, long[] sizes, int off) {
		if(tick == null)
			return; // leave as zero
		// The current size is written first because the open size is subtracted from it to fill
		// the slot before it.
		sizes[off+1] = tick.getOwnOrdersCurrentSize(filter);
		sizes[off] = sizes[off+1] - tick.getOwnOrdersOpenSize(filter);
	}
	
	private long[] getOrderSizesForPrice(final Ticker ticker, double val) {
		// Slots stay zero for a side with no tick at this price, and getValueAt then leaves that
		// side out of its text.
		long[] result = new long[4]; // [current - open] bid, [current] bid, [current - open] ask, [current] ask
		fillOrderSizes(Ticker.getTickForPrice(getOwnOrderBook(false), val), result, 0);
		fillOrderSizes(Ticker.getTickForPrice(getOwnOrderBook(true), val), result, 2);
		return result;
	}
	
	/**
	 * @return the price for a given row index 
	 */
	public double getPriceAtRow(int rowIndex) {
		// This uses the same row-to-price mapping as getCellBackgroundStyle, rounded to 4
		// decimals. For example, 100.12345 becomes 100.1235.
		double price = basePrice + priceStep * (14 - rowIndex);
		price = Math.round(price * 10000.0) / 10000.0;	
		return price;
	}
	
	@Override
	public Object getValueAt(int rowIndex, int columnIndex) {
		if(ticker == null || awaitingLastTick)
			return null;
		double price = getPriceAtRow(rowIndex); 

		switch(columnIndex) {
		case IX_OWNORDERS: // own orders
			long [] sizes = getOrderSizesForPrice(ticker, price);
			String val = "";
    		if(sizes[1] != 0)
    			val += "B:" + sizes[0] + "/" + sizes[1];
    		if(sizes[3] != 0) {
    			if(sizes[1] != 0)
        			val += " ";
    			val += "S:" + sizes[2] + "/" + sizes[3];
    		}
    		return val;
		case IX_BIDSIZE: // bid
			return getTickSizeForPrice(ticker.getBidBook(this.account), price);
		case IX_PRICE: // price
			return price;
		case IX_ASKSIZE: // ask
			return getTickSizeForPrice(ticker.getAskBook(this.account), price);
		case IX_PRICEDAYSIZE: {// day volume
			HistTick last = ticker.getLast();
			return new PriceDaySizeRenderer.Input(
					ticker.getPriceDaySize(price),
 					ticker.getPriceDayMaxSize(),
 					last != null && last.val == price
			);
		}
		default:
			return null;
		}
	}

	@Override
	public void tickerChanged(final Ticker which, final int what, BitSet l2Bid, BitSet l2Ask) {
		// Listener calls may arrive on any thread, so the model state is read and table events are
		// fired on the Swing event thread.
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				// Events from a ticker that has since been replaced may still be queued, so they
				// are dropped here.
				if(which != ticker)
					return;
				// Until a last tick arrives, every update is a chance to centre the window. After
				// that, only updates with one of the bits in the mask below cause a repaint.
				if(awaitingLastTick) {
					if(centreLast())
						fireTableDataChanged();
				} else {
					if((what & (TICKERCHANGED_LAST | TICKERCHANGED_L2BID | TICKERCHANGED_L2ASK)) != 0)
						fireTableDataChanged();
				}
			}
		});		
	}
}
