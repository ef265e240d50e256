/*
 * Provides the table model for quote requests, one row per request in an internal list, with the
 * newest request at the top. addQR inserts rows, and refreshQR or refreshActives fire row-update
 * events so the table reads getValueAt again, which also recomputes the remaining expiry seconds.
 * Cell styling comes from each request's state and type. Active rows get the active style, with
 * sell requests highlighting size and bid price and buy requests highlighting size and ask price.
 * Dead rows get the finished style, and other states use the per-column style. A shared static
 * style descriptor turns the STYLE_* constants into cell style indices.
 */
package de.lorvivia.xtpclient;

import de.lorvivia.clienttoolkit.XTPSkin;
import de.lorvivia.xtpclient.QuoteRequest.QRStatus;
import de.lorvivia.xtpclient.orders.Order;
import de.lorvivia.xtpclient.table.CellStyleDescriptor;
import de.lorvivia.xtpclient.table.ColumnDef;
import de.lorvivia.xtpclient.table.XTPTableModel;

import java.awt.Color;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * Table model for the "quote requests" table.
 * 
 */
@SuppressWarnings({ "serial", "boxing" })
public class QuoteRequestModel extends XTPTableModel {

	public static final String QUOTE_REQUEST_STYLE_ID = "quoterequest";

	// These indices must match the order of entries in columnDefs, because getValueAt and the
	// style methods switch on them to pick a column.
	public static final int IX_REQUESTED = 0;
	public static final int IX_TYPE = 1;
	public static final int IX_SIZE = 2;
	public static final int IX_INSTRUMENT = 3;
	public static final int IX_ACCOUNT = 4;
	public static final int IX_BIDSIZE = 5;
	public static final int IX_BIDPRICE = 6;
	public static final int IX_ASKPRICE = 7;
	public static final int IX_ASKSIZE = 8;
	public static final int IX_FROM = 9;
	public static final int IX_EXPIRY = 10;
	public static final int IX_STATUS = 11;

	// The order must stay in step with the IX_* constants. The same array also goes to the style
	// descriptor, so per-column styles follow the same positions.
	static final ColumnDef<?>[] columnDefs = { //
			new ColumnDef<String>("requested", "QuoteRequestModel.requestedColumnName",
					"QuoteRequestModel.requestedColumnDescription", String.class), //
			new ColumnDef<String>("type", "QuoteRequestModel.typeColumnName",
					"QuoteRequestModel.typeColumnDescription", String.class), //
			new ColumnDef<String>("size", "QuoteRequestModel.sizeColumnName",
					"QuoteRequestModel.sizeColumnDescription", String.class, null, ColumnDef.FLAGS_SIZE), //
			new ColumnDef<String>("instrument", "QuoteRequestModel.instrumentColumnName",
					"QuoteRequestModel.instrumentColumnDescription", String.class), //
			new ColumnDef<String>("account", "QuoteRequestModel.accountColumnName",
					"QuoteRequestModel.accountColumnDescription", String.class, null, ColumnDef.FLAGS_ACCOUNT), //
			new ColumnDef<String>("bidsize", "QuoteRequestModel.bidSizeColumnName",
					"QuoteRequestModel.bidSizeColumnDescription", String.class, null, ColumnDef.FLAGS_SIZE), //
			new ColumnDef<String>("bidprice", "QuoteRequestModel.bidPriceColumnName",
					"QuoteRequestModel.bidPriceColumnDescription", String.class, null, ColumnDef.FLAGS_PRICE), //
			new ColumnDef<String>("askprice", "QuoteRequestModel.askPriceColumnName",
					"QuoteRequestModel.askPriceColumnDescription", String.class, null, ColumnDef.FLAGS_PRICE), //
			new ColumnDef<String>("asksize", "QuoteRequestModel.askSizeColumnName",
					"QuoteRequestModel.askSizeColumnDescription", String.class, null, ColumnDef.FLAGS_SIZE), //
			new ColumnDef<String>("from", "QuoteRequestModel.fromColumnName",
					"QuoteRequestModel.fromColumnDescription", String.class), //
			new ColumnDef<String>("expiry", "QuoteRequestModel.expiryColumnName",
					"QuoteRequestModel.expiryColumnDescription", String.class), //
			new ColumnDef<String>("status", "QuoteRequestModel.statusColumnName",
					"QuoteRequestModel.statusColumnDescription", String.class), //
	};

	/** active */
	public static final int STYLE_ACTIVE = 0;

	/** dead */
	public static final int STYLE_DEAD = 1;

	/** active buy */
	public static final int STYLE_BUY = 2;

	/** active sell */
	public static final int STYLE_SELL = 3;

	/**
	 * Style descriptor object
	 * 
	 */
	public static class QuoteRequestStyleDescriptor extends StyleDescriptor {

		/**
		 * The STYLE_* constants 0 to 3 line up in order with these entries (active, finished, buy,
		 * sell), so reordering one without the other would swap row styles.
		 */
		private static final CellStyleDescriptor[] SPECIAL_QUOTE_REQUEST_STYLE_DESCRIPTORS = {
				new CellStyleDescriptor.BoldCellStyleDescriptor("active",
						"QuoteRequestModel.activeCellStyleName", 5),
				new CellStyleDescriptor("finished", "QuoteRequestModel.finishedCellStyleName",
						5) {
					@Override
					protected Color getThemeForeground(final Style style, final int cellStyle) {
						// Finished rows pass gray as the default text colour to the theme lookup,
						// which is keyed by the style ID and this cell style's ID.
						return getThemeForeground(style.getDescriptor().getID(), getID(), Color.GRAY);
					}
				},
				new CellStyleDescriptor("buy", "QuoteRequestModel.buyCellStyleName",
						3) {
					@Override
					protected Color getThemeBackground(final Style style, final int cellStyle) {
						// Buy highlights pass the skin's green background as the default to the
						// theme lookup.
						return getThemeBackground(style.getDescriptor().getID(), getID(),
								XTPSkin.getInstance().getGreenBackground());
					}
				},
				new CellStyleDescriptor("sell", "QuoteRequestModel.sellCellStyleName",
						3) {
					@Override
					protected Color getThemeBackground(final Style style, final int cellStyle) {
						// Sell highlights pass the skin's red background as the default to the
						// theme lookup.
						return getThemeBackground(style.getDescriptor().getID(), getID(),
								XTPSkin.getInstance().getRedBackground());
					}
				}, };

		public QuoteRequestStyleDescriptor() {
			// Joins the standard cell styles, the four special styles above and the column
			// definitions into one descriptor under the quote request style ID.
			super(QUOTE_REQUEST_STYLE_ID, StandardStyleDescriptor.standardStandardCellStyleDescriptors,
					SPECIAL_QUOTE_REQUEST_STYLE_DESCRIPTORS, columnDefs);
		}
	}

	/** global QR style, see also QuoteRequestModel.STYLE_* */
	public static final StyleDescriptor STYLE_DESCRIPTOR = new QuoteRequestStyleDescriptor();

	// Holds the rows in display order, so a row index is also a list index and index 0 is the most
	// recently added request.
	private List<QuoteRequest> requests = new ArrayList<QuoteRequest>();

	/**
	 * Create new model.
	 * 
	 */
	public QuoteRequestModel() {
		super(columnDefs);
	}

	/**
	 * Get quote request for a given row.
	 * 
	 * @param row
	 *            table model row
	 */
	public QuoteRequest getQRAt(final int row) {
		// A row outside 0 to size-1 makes ArrayList.get throw IndexOutOfBoundsException.
		return requests.get(row);
	}

	/**
	 * Extract the order from the quote request of the given row and return it.
	 */
	public Order getOrderAt(final int row) {
		return getQRAt(row).o;
	}

	/**
	 * Refresh all active quotes. This will refresh expire ttls in table.
	 * 
	 * @return true, if at least one active quote was found
	 */
	public boolean refreshActives() {
		boolean foundOne = false;
		// Fires an update for each active row so its expiry countdown is recomputed. A false
		// result means no row is active, so no row shows a countdown.
		for (int c = 0; c < requests.size(); c++) {
			QuoteRequest qr = requests.get(c);
			if (qr.state == QRStatus.ACTIVE) {
				fireTableRowsUpdated(c, c);
				foundOne = true;
			}
		}
		return foundOne;
	}

	@Override
	public int getCellBackgroundStyle(final int row, final int column) {
		// Background and foreground use one cell style index, so a highlighted cell gets its
		// colour from the same special style.
		return getCellForegroundStyle(row, column);
	}

	@Override
	public int getCellForegroundStyle(final int row, final int column) {
		// For example, an active sell request gets the sell style in IX_SIZE but the plain active
		// style in IX_ASKPRICE. A dead request gets the finished style in every column.
		final QuoteRequest qr = getQRAt(row);
		if (qr.state == QRStatus.ACTIVE) {
			if (qr.getType() == QuoteRequest.QRTYPE_SELL) {
				if (column == IX_SIZE || column == IX_BIDPRICE) {
					return STYLE_DESCRIPTOR.getSpecialCellStyleIndex(STYLE_SELL);
				}
			} else if (qr.getType() == QuoteRequest.QRTYPE_BUY) {
				if (column == IX_SIZE || column == IX_ASKPRICE) {
					return STYLE_DESCRIPTOR.getSpecialCellStyleIndex(STYLE_BUY);
				}
			}
			return STYLE_DESCRIPTOR.getSpecialCellStyleIndex(STYLE_ACTIVE);
		} else if (qr.state == QRStatus.DEAD) {
			return STYLE_DESCRIPTOR.getSpecialCellStyleIndex(STYLE_DEAD);
		} else {
			// States other than ACTIVE and DEAD fall back to the column's own style.
			return getCellStyle(row, column);
		}
	}

	/**
	 * Get font style for all cells of one row.
	 * 
	 * @param row
	 *            model row
	 * @param column
	 *            model column
	 * @return cell style index
	 */
	@Override
	public int getCellFontStyle(final int row, final int column) {
		// For active and dead requests, the font style is the same for every column of the row,
		// which is how a whole active row turns bold.
		final QuoteRequest qr = getQRAt(row);
		if (qr != null) {
			if (qr.state == QRStatus.ACTIVE) {
				return STYLE_DESCRIPTOR.getSpecialCellStyleIndex(STYLE_ACTIVE);
			} else if (qr.state == QRStatus.DEAD) {
				return STYLE_DESCRIPTOR.getSpecialCellStyleIndex(STYLE_DEAD);
			}
		}
		return getCellStyle(row, column);
	}

	@Override
	public int getCellStyle(final int row, final int column) {
		// Looks up the style registered for this column position through the columnDefs given to
		// the descriptor.
		return STYLE_DESCRIPTOR.getColumnCellStyleIndex(column);
	}

	/**
	 * Add new quote request to the front of the table.
	 * 
	 * @param qr
	 *            quote request object
	 */
	public void addQR(final QuoteRequest qr) {
		// Inserting at index 0 moves every existing row down by one. The inserted event lets views
		// shift their row indices to match.
		requests.add(0, qr);
		fireTableRowsInserted(0, 0);
	}

	/**
	 * Notify GUI about an updated quote request.
	 * 
	 * @param qr
	 *            quote request object
	 */
	public void refreshQR(final QuoteRequest qr) {
		// indexOf compares with equals. A request not in the model is ignored, and if the list
		// holds duplicates only the first matching row is refreshed.
		final int ix = requests.indexOf(qr);
		if (ix >= 0) {
			fireTableRowsUpdated(ix, ix);
		}
	}

	@Override
	public int getRowCount() {
		return requests.size();
	}

	static final DecimalFormat df = new DecimalFormat("#.000");

	@Override
	public Object getValueAt(final int rowIndex, final int columnIndex) {
		QuoteRequest qr = requests.get(rowIndex);
		switch (columnIndex) {
		case IX_REQUESTED:
			return qr.getReqWhenFmt();
		case IX_TYPE:
			// Any other value shows "?".
			switch (qr.getType()) {
			case QuoteRequest.QRTYPE_BUY:
				return "B";
			case QuoteRequest.QRTYPE_SELL:
				return "S";
			default:
				return "?";
			}
		case IX_SIZE:
			return qr.req_size;
		case IX_INSTRUMENT:
			// Shows the instrument under the symbol that XTPMain prefers for it, not the raw
			// instrument value.
			return XTPMain.getPreferredSymbol(qr.instrumentExchange);
		case IX_ACCOUNT:
			return qr.account;
		case IX_BIDPRICE:
			return qr.bid_price;
		case IX_BIDSIZE:
			return qr.bid_size;
		case IX_ASKPRICE:
			return qr.ask_price;
		case IX_ASKSIZE:
			return qr.ask_size;
		case IX_FROM:
			return qr.from;
		case IX_EXPIRY:
			if (qr.state == QRStatus.ACTIVE && qr.valid_until != null) {
				// Integer division truncates toward zero. With 12,500 ms left this gives 12, and
				// with 500 ms already past it gives 0, so "0" plus the seconds text still shows
				// until a full second has passed.
				long t = (qr.valid_until.getTime() - System.currentTimeMillis()) / 1000;
				if (t >= 0) {
					return t + Messages.getString("QuoteRequestModel.secondsText");
				}
			}
			return "";
		case IX_STATUS:
			return qr.getState();
		default:
			// A column index outside 0 to 11 yields null.
			return null;
		}
	}
}
