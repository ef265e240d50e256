/*
 * Shows an option sheet for one underlying: setInstrumentExchange resets the shared
 * OptionSheetModel and starts an option lookup. Lookup results are grouped by exchange in
 * exchangeMap on the event thread, and the finish callback fills the exchange combo, preferring an
 * exchange restored from settings. Combo actions and filter changes both rebuild the model from
 * that map through updateModel. Two tables share the model and one column model in a vertical
 * split: the lower one always exists, and the upper one is created the first time the divider
 * moves past 1. Mouse presses and releases on bid/ask columns go to click trading or to a popup
 * that requests a quote update.
 */
package de.lorvivia.xtpclient;

import de.lorvivia.clienttoolkit.NetStatus;
import de.lorvivia.clienttoolkit.NetStatusListener;
import de.lorvivia.clienttoolkit.table.CellAlternation;
import de.lorvivia.clienttoolkit.table.GeneralTable;
import de.lorvivia.clienttoolkit.table.GeneralTableColumnModel;
import de.lorvivia.clienttoolkit.table.GeneralTableModel;
import de.lorvivia.clienttoolkit.table.GeneralTableScrollPane;
import de.lorvivia.toolkit.UElement;
import de.lorvivia.xtpclient.filter.Filter;
import de.lorvivia.xtpclient.filter.OptionSheetFilter;
import de.lorvivia.xtpclient.lookup.SwingInstrumentExchangeLookup;
import de.lorvivia.xtpclient.marketdata.Ticker;
import de.lorvivia.xtpclient.net.QuoteNetHandler;
import de.lorvivia.xtpclient.net.TradeNetHandler;
import de.lorvivia.xtpclient.orderentry.OrderExchangeIDCombo;
import de.lorvivia.xtpclient.settings.ClickTradingSettings;
import de.lorvivia.xtpclient.settings.OrderFunction;
import de.lorvivia.xtpclient.settings.PriceCheckSettings;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JViewport;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.table.TableColumnModel;

public class OptionView extends XTPView implements
		QuoteNetHandler.OptionLookupListener, ActionListener,
		ClickTradingSettings.ClickTradingPerformer {

	private static final Logger logger = Logger.getLogger(OptionView.class
			.getName());

	/**
	 * Attribute under which saveSettings stores the selected exchange ID and loadSettings reads it
	 * back into delayedExchange.
	 */
	private static final String OPTION_EXCHANGE_ATTR = "optionExchange";

	/**
	 * The ID from this description also builds the click-trading source tag in checkEvent,
	 * "optionsheet:click".
	 */
	private static final Description<OptionView> VIEW_DESCRIPTION =
			new Description<OptionView>(
					"optionsheet",
					"OptionSheetView.viewName",
					OptionView.class,
					EnumSet.of(Description.Flag.HAS_INSTRUMENTEXCHANGE,
							Description.Flag.HAS_ACCOUNT),
					"optionSheet", "options");

	public static Description<OptionView> getViewDescription() {
		return VIEW_DESCRIPTION;
	}

	/**
	 * The single model behind both tables; it holds the underlying ticker and the option tickers.
	 */
	private OptionSheetModel os;
	/**
	 * Column header taken off table1Scroll while the upper table shows; it is put back when the
	 * divider returns to 1 or less.
	 */
	private JViewport table2ColumnHeader;
	private OptionTable table1;
	private GeneralTableScrollPane table1Scroll;
	/**
	 * Stays null until the divider first moves past 1, so getSecondaryStyledTable can return null.
	 */
	private OptionTable table2;
	private GeneralTableScrollPane table2Scroll;
	private JSplitPane split;

	private OrderExchangeIDCombo exchCombo;
	/**
	 * Exchange ID from loaded settings; the next optionLookupFinished applies it once, then clears
	 * it.
	 */
	private String delayedExchange;

	/**
	 * An option traded on several exchanges is added to the list of each of them.
	 */
	private Map<Exchange, List<Option>> exchangeMap;

	/** Underlying of the latest option lookup; options on any other underlying are dropped. */
	private Instrument optionUnderlying;

	/**
	 * The model must exist before initComponents binds the tables to it, and loadSettings must
	 * follow initComponents because it moves the split divider.
	 */
	public OptionView(XTPEnvironment environment, UElement viewEl) {
		super(environment, VIEW_DESCRIPTION);

		exchangeMap = new HashMap<Exchange, List<Option>>();

		os = new OptionSheetModel(environment);

		initComponents();

		Dimension pref = getPreferredSize();
		pref.width += 120;
		setPreferredSize(pref);

		loadSettings(viewEl);
	}

	/**
	 * With null, only the tickers and the underlying are cleared; exchangeMap and optionUnderlying
	 * keep the last lookup's data. Any exception is logged at WARNING and swallowed, which can
	 * leave the model with its tickers cleared.
	 */
	public void setInstrumentExchange(InstrumentExchange instrumentExchange) {
		try {
			os.clearTickers();
			if (instrumentExchange == null) {
				os.setUnderlying(null);
				return;
			}
			Ticker ticker = environment.createTicker(instrumentExchange);
			os.setUnderlying(ticker);
			exchangeMap.clear();
			// Set before the lookup starts, so every posted optionLookup runnable compares against
			// the new underlying.
			optionUnderlying = instrumentExchange.getInstrument();
			QuoteNetHandler.doOptionLookup(this, optionUnderlying);
		} catch (Exception ex) {
			logger.log(Level.WARNING, "THROW", ex);
		}
	}

	/**
	 * Called off the event thread once per option found. Map updates are posted to the event
	 * thread so they are ordered before the finished callback, which is also posted there. The
	 * view stays registered with earlier lookups, so an option whose underlying is no longer the
	 * view's is dropped there.
	 */
	public void optionLookup(Integer reqID, Option o) {
		// Copied into a final local so the anonymous Runnable can capture it.
		final Option o1 = o;
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				if (!o1.underlying.getID().equals(optionUnderlying.getID())) {
					return;
				}
				// The list for an exchange is created on first sight of that exchange.
				for (Exchange exchange : o1.getExchanges()) {
					List<Option> optionList = exchangeMap.get(exchange);
					if (optionList == null) {
						optionList = new ArrayList<Option>();
						exchangeMap.put(exchange, optionList);
					}
					optionList.add(o1);
				}
			}
		});
	}

	/**
	 * Rebuilds the combo from the map's keys. firstexch is simply the first key in HashMap
	 * iteration order. Example: keys X and Y with delayedExchange "Y" selects Y and clears
	 * delayedExchange, so later lookups fall back to the first key.
	 */
	public void optionLookupFinished(Integer reqID) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				String firstexch = null;
				Set<String> exchangeIDs = new HashSet<String>();
				exchCombo.removeAllItems();

				for (Exchange e : exchangeMap.keySet()) {
					if (firstexch == null) {
						firstexch = e.getID();
					}
					exchangeIDs.add(e.getID());
				}

				exchCombo.setAvailableItems(exchangeIDs);
				if (delayedExchange != null) {
					exchCombo.setSelectedItem(delayedExchange);
					delayedExchange = null;
				} else if (firstexch != null) {
					exchCombo.setSelectedItem(firstexch);
				}
			}
		});
	}

	@Override
	protected XTPTitleComponent createTBMXTitleComponent() {
		// This view is the combo's action listener, so changes in the combo reach updateModel. The
		// combo starts with an empty item list.
		XTPTitleComponent title = super.createTBMXTitleComponent();
		exchCombo = new OrderExchangeIDCombo();
		exchCombo.setAvailableItems(new ArrayList<String>());
		exchCombo.addActionListener(this);
		title.addFilterComponent(exchCombo);
		return title;
	}

	@Override
	public void cleanup() {
		// Releases the model's resources when the view is cleaned up.
		os.dispose();
	}

	/**
	 * Builds the split with an empty JLabel on top and table1Scroll below. A divider at 1 keeps
	 * the top pane collapsed. Turning off auto-created columns keeps the column set from
	 * prepareColumnDefinition. A null drop target turns off dropping, while dragging stays on.
	 */
	private void initComponents() {
		split = new JSplitPane();
		table1 = new OptionTable(os);
		table1.setName("table1");
		table1.setCellSelectionEnabled(false);
		table1.setColumnSelectionAllowed(false);
		table1.setRowSelectionAllowed(true);
		table1.setSelectionMode(javax.swing.ListSelectionModel.SINGLE_INTERVAL_SELECTION);
		table1.setCellAlternation(new CellAlternation() {
			public boolean isCellAlternate(GeneralTable table,
					int rowViewIndex, int columnViewIndex) {
				// The view row index is passed to the model as is.
				return os.isRowAlternate(rowViewIndex);
			}
		});
		setLayout(new java.awt.BorderLayout());
		split.setOrientation(javax.swing.JSplitPane.VERTICAL_SPLIT);
		split.setContinuousLayout(true);
		split.setOneTouchExpandable(true);
		split.addPropertyChangeListener(new java.beans.PropertyChangeListener() {
			public void propertyChange(java.beans.PropertyChangeEvent evt) {
				splitPropertyChange(evt);
			}
		});
		table1
				.setAutoCreateColumnsFromModel(false);
		table1.setDragEnabled(true);
		table1.setDropTarget(null);
		table1Scroll = new GeneralTableScrollPane(
				table1);
		split.setLeftComponent(table1Scroll);
		add(split, java.awt.BorderLayout.CENTER);
		split.setLeftComponent(new JLabel());
		split.setRightComponent(table1Scroll);
		split.setDividerLocation(1);
		split.resetToPreferredSizes();
		prepareColumnDefinition();

		table1.addMouseListener(tablemouselistener);
	}

	/**
	 * On each change of the source viewport, copies its horizontal position to the target viewport
	 * and keeps the target's vertical position. The comparison skips a redundant setViewPosition.
	 */
	static final class HorizProxy implements ChangeListener {

		private JViewport from;
		private JViewport to;

		public void stateChanged(ChangeEvent e) {
			Point vp = to.getViewPosition();
			int fx = from.getViewPosition().x;
			if (fx != vp.x) {
				vp.x = fx;
				to.setViewPosition(vp);
			}
		}

		public HorizProxy(JViewport from, JViewport to) {
			this.from = from;
			this.to = to;
		}
	}

	/**
	 * Reacts only to divider moves. At 1 or less, table1Scroll gets its header back. Above 1,
	 * table2 is created once, copying table1's style and selection settings, and table1's header
	 * is removed. Example: dragging to 200 creates table2 and hides table1's header; dragging back
	 * to 1 restores the header, and table2 remains.
	 */
	private void splitPropertyChange(java.beans.PropertyChangeEvent evt) {
		if (!evt.getPropertyName().equals(JSplitPane.DIVIDER_LOCATION_PROPERTY)) {
			return;
		}

		if (split.getDividerLocation() <= 1) {
			if (table2ColumnHeader != null) {
				table1Scroll
						.setColumnHeader(table2ColumnHeader);
			}
			return;
		}

		if (table2Scroll == null) {
			// Sharing table1's column model means hiding, showing or moving a column affects both
			// tables.
			table2 = new OptionTable(os,
					table1.getColumnModel());
			table2.setName("table2");
			table2
					.setColumnModelFromStyle(table1.isColumnModelFromStyle());
			table2.setStyle(table1.getStyle());
			table2.setCellAlternation(table1.getCellAlternation());
			table2.setCellSelectionEnabled(table1.getCellSelectionEnabled());
			table2.setRowSelectionAllowed(table1.getRowSelectionAllowed());
			table2.setColumnSelectionAllowed(table1.getColumnSelectionAllowed());
			table2.setSelectionMode(table1.getSelectionModel()
					.getSelectionMode());
			table2Scroll = new GeneralTableScrollPane(table2);
			table2Scroll.setMinimumSize(new Dimension(0, 0));
			split.setLeftComponent(table2Scroll);
			table2
					.setAutoCreateColumnsFromModel(false);
			table2.setDragEnabled(true);
			table2.setDropTarget(null);
			table2Scroll
					.setHorizontalScrollBarPolicy(GeneralTableScrollPane.HORIZONTAL_SCROLLBAR_NEVER);

			table2.addMouseListener(tablemouselistener);
			// Only table1's viewport is watched; table2 has no horizontal scrollbar and follows
			// table1 through HorizProxy.
			table1Scroll.getViewport().addChangeListener(
					new HorizProxy(table1Scroll.getViewport(), table2Scroll
							.getViewport()));
		}
		// The null check keeps repeated divider moves from overwriting the saved header with null.
		if (table1Scroll.getColumnHeader() != null) {
			table2ColumnHeader = table1Scroll.getColumnHeader();
			table1Scroll.setColumnHeader(null);
		}
	}

	/**
	 * If the account check fails, no request is sent; otherwise it is sent for the ticker's
	 * instrument exchange.
	 */
	private void doRQU(Ticker t) {
		if (!OrderFunction.checkAccount(getAccount())) {
			return;
		}
		TradeNetHandler.sendQuoteUpdateRequest(getAccount(), t
				.getInstrumentExchange());
	}

	/**
	 * The single menu item is enabled only for the eight call/put bid and ask columns. Its action
	 * looks up the row's entry only when the item is clicked.
	 */
	private void showTabPopup(JTable src, final int x, final int y,
			final int rowModelIx, final int colModelIx) {
		JPopupMenu popup = new JPopupMenu();
		JMenuItem menuItem = popup.add(Messages
				.getString("OptionView.requestQuoteUpdateMenuText"));
		menuItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// only if we have a option in this row
				OptionSheetModel.OptionEntry optionEntry = os
						.getOptionEntryAtRow(rowModelIx);
				if (optionEntry == null) {
					return;
				}

				Ticker ticker;

				// Same column grouping as the click handler: the call columns act on the call ticker,
				// the put columns on the put ticker. Any other column yields no request.
				switch (colModelIx) {
				case OptionSheetModel.IX_CBIDSIZE:
				case OptionSheetModel.IX_CBIDPRICE:
				case OptionSheetModel.IX_CASKPRICE:
				case OptionSheetModel.IX_CASKSIZE:
					ticker = optionEntry.getCallTicker(environment);
					break;
				case OptionSheetModel.IX_PBIDSIZE:
				case OptionSheetModel.IX_PBIDPRICE:
				case OptionSheetModel.IX_PASKPRICE:
				case OptionSheetModel.IX_PASKSIZE:
					ticker = optionEntry.getPutTicker(environment);
					break;

				default:
					ticker = null;
				}

				// The ticker is null for other columns, or when the entry has no ticker on that
				// side.
				if (ticker != null) {
					doRQU(ticker);
				}
			}});

		switch (colModelIx) {
		case OptionSheetModel.IX_CBIDSIZE:
		case OptionSheetModel.IX_CBIDPRICE:
		case OptionSheetModel.IX_CASKPRICE:
		case OptionSheetModel.IX_CASKSIZE:
		case OptionSheetModel.IX_PBIDSIZE:
		case OptionSheetModel.IX_PBIDPRICE:
		case OptionSheetModel.IX_PASKPRICE:
		case OptionSheetModel.IX_PASKSIZE:
			menuItem.setEnabled(true);
			break;
		default:
			menuItem.setEnabled(false);
		}

		popup.show(src, x, y);
	}

	private final class TableMouseListener extends MouseAdapter {

		/**
		 * Handles the press or release that is the platform's popup trigger; this is why both
		 * mousePressed and mouseReleased call checkEvent. An unselected row under the pointer is
		 * selected first, and -1 indices are passed on when the point lies outside rows or
		 * columns.
		 */
		private boolean checkpopup(MouseEvent e) {
			if (!e.isPopupTrigger()) {
				return false;
			}
			GeneralTable tab = (GeneralTable) e.getSource();

			// convert rowViewIx to Model-index
			int rowViewIx = tab.rowAtPoint(e.getPoint());
			int colViewIx = tab.columnAtPoint(e.getPoint());
			int rowModelIx, colModelIx;
			rowModelIx = rowViewIx == -1 ? -1 : tab
					.convertRowIndexToModel(rowViewIx);
			colModelIx = colViewIx == -1 ? -1 : tab
					.convertColumnIndexToModel(colViewIx);

			if (rowViewIx >= 0 && !tab.isRowSelected(rowViewIx)) {
				tab.changeSelection(rowViewIx, colViewIx, false, false);
			}
			showTabPopup(tab, e.getX(), e.getY(), rowModelIx, colModelIx);
			return true;
		}

		/**
		 * Non-popup events go to click trading. The column picks the call or put ticker, the bid
		 * or ask tick and the column type. Example: on IX_PASKPRICE with a put ticker, t is the
		 * put ticker, tick is t.getAsk(account) and colType is COLTYPE_ASK. Other columns, or a
		 * missing ticker, still call doAction with nulls and COLTYPE_NONE.
		 */
		private void checkEvent(MouseEvent e) {
			if (checkpopup(e)) {
				return;
			}

			GeneralTable tab = (GeneralTable) e.getSource();

			// convert rowViewIx to Model-index
			int rowViewIx = tab.rowAtPoint(e.getPoint());
			int colViewIx = tab.columnAtPoint(e.getPoint());
			int rowModelIx, colModelIx;
			rowModelIx = rowViewIx == -1 ? -1 : tab
					.convertRowIndexToModel(rowViewIx);
			colModelIx = colViewIx == -1 ? -1 : tab
					.convertColumnIndexToModel(colViewIx);

			// only if we have a option in this row
			OptionSheetModel.OptionEntry optionEntry = os
					.getOptionEntryAtRow(rowModelIx);
			// Rows without an entry produce neither click trading nor anything else.
			if (optionEntry == null) {
				return;
			}
			Ticker t = null;
			Ticker.AgingOwnOrderTick tick = null;
			int colType = ClickTradingSettings.COLTYPE_NONE;

			switch (colModelIx) {
			case OptionSheetModel.IX_CBIDSIZE:
			case OptionSheetModel.IX_CBIDPRICE:
				if (optionEntry.getCallTicker(environment) != null) {
					t = optionEntry.getCallTicker(environment);
					tick = t.getBid(account);
					colType = ClickTradingSettings.COLTYPE_BID;
				}
				break;
			case OptionSheetModel.IX_CASKPRICE:
			case OptionSheetModel.IX_CASKSIZE:
				if (optionEntry.getCallTicker(environment) != null) {
					t = optionEntry.getCallTicker(environment);
					tick = t.getAsk(account);
					colType = ClickTradingSettings.COLTYPE_ASK;
				}
				break;
			case OptionSheetModel.IX_PBIDSIZE:
			case OptionSheetModel.IX_PBIDPRICE:
				if (optionEntry.getPutTicker(environment) != null) {
					t = optionEntry.getPutTicker(environment);
					tick = t.getBid(account);
					colType = ClickTradingSettings.COLTYPE_BID;
				}
				break;
			case OptionSheetModel.IX_PASKPRICE:
			case OptionSheetModel.IX_PASKSIZE:
				if (optionEntry.getPutTicker(environment) != null) {
					t = optionEntry.getPutTicker(environment);
					tick = t.getAsk(account);
					colType = ClickTradingSettings.COLTYPE_ASK;
				}
				break;
			default:
			}

			environment.getClickTradingSettings().doAction(
					OptionView.this,
					e,
					account,
					t,
			        null,
					tick,
			        colType,
			        false,
			        VIEW_DESCRIPTION.getID() + ":click"
			);
		}

		@Override
		public void mousePressed(MouseEvent e) {
			checkEvent(e);
		}

		@Override
		public void mouseReleased(MouseEvent e) {
			checkEvent(e);
		}
	}

	/**
	 * One listener instance serves both table1 and table2.
	 */
	private TableMouseListener tablemouselistener = new TableMouseListener();

	/**
	 * Hides every column, then shows the listed model indices. table2 later shares this column
	 * model, so it gets the same visible columns.
	 */
	private void prepareColumnDefinition() {
		GeneralTableColumnModel cm = table1.getGeneralColumnModel();
		cm.hideColumns();
		cm.showColumn(0);
		cm.showColumn(3);
		cm.showColumn(4);
		cm.showColumn(5);
		cm.showColumn(6);
		cm.showColumn(8);
		cm.showColumn(11);
		cm.showColumn(12);
		cm.showColumn(13);
		cm.showColumn(14);
	}

	/**
	 * Model columns that take click trading: the call and put bid/ask price and size columns.
	 */
	private static int[] CLICK_TRADING_COLUMNS = new int[] {
			OptionSheetModel.IX_CBIDPRICE, OptionSheetModel.IX_CBIDSIZE, OptionSheetModel.IX_CASKPRICE, OptionSheetModel.IX_CASKSIZE, OptionSheetModel.IX_PBIDPRICE, OptionSheetModel.IX_PBIDSIZE, OptionSheetModel.IX_PASKPRICE, OptionSheetModel.IX_PASKSIZE
	};

	/**
	 * Returns null without an option. Otherwise the text is "<html>" plus the option name, with
	 * the costs text added when shouldShowClickTradingWithCosts returns true.
	 */
	private static String makeClickTradingToolTipText(
			ClickTradingSettings clickTradingSettings,
	        PriceCheckSettings priceCheckSettings,
	        Option option) {
		if (option == null) {
			return null;
		}
		String toolTipText = "<html>" + option.getName();
		if (XTPUtilities.shouldShowClickTradingWithCosts(
				clickTradingSettings, priceCheckSettings, false)) {
			return XTPMain.addWithCostsText(toolTipText, true);
		}
		return toolTipText;
	}

	/**
	 * A click-trading table on the shared model. It greys its text while the network is not ready
	 * and switches row selection on or off by column.
	 */
	public class OptionTable extends XTPUtilities.ClickTradingTable
			implements NetStatusListener {

		private boolean inactiveMode;

		public OptionTable(GeneralTableModel tm) {
			super(environment.clickTradingMouseListener,
					tm,
					CLICK_TRADING_COLUMNS);
			otInit();
		}

		public OptionTable(GeneralTableModel tm, TableColumnModel cm) {
			super(environment.clickTradingMouseListener,
					tm,
					cm,
					CLICK_TRADING_COLUMNS);
			otInit();
		}

		/**
		 * With auto resize off the columns keep their widths, so the table can grow wider than its
		 * viewport and scroll sideways.
		 */
		public void otInit() {
			setAutoResizeMode(AUTO_RESIZE_OFF);
		}

		/**
		 * Returns null outside any row or column, or for a row without an entry. The expiry,
		 * strike and trading-unit columns show the call name without its "CALL " prefix, or the
		 * put name without "PUT " if there is no call. Bid/ask columns get the click-trading text
		 * for their side, and the other call or put price columns show the plain name.
		 */
		public String getToolTipText(MouseEvent e) {
			int rowViewIx = rowAtPoint(e.getPoint());
			if (rowViewIx < 0) {
				return null;
			}
			int colViewIx = columnAtPoint(e.getPoint());
			if (colViewIx < 0) {
				return null;
			}

			int colModelIx = convertColumnIndexToModel(colViewIx);

			OptionSheetModel.OptionEntry entry = os
					.getOptionEntryAtRow(convertRowIndexToModel(rowViewIx));
			if (entry == null) {
				return null;
			}
			String name;
			switch (colModelIx) {
			case OptionSheetModel.IX_EXPIRYDATE:
			case OptionSheetModel.IX_STRIKEPRICE:
			case OptionSheetModel.IX_TRDUNIT:
				if (entry.callOption != null) {
					name = entry.callOption.getName();
					// 5 is the length of "CALL ", so "CALL ABC" becomes "ABC"; the put branch cuts
					// 4 for "PUT ".
					if ((name != null) && (name.startsWith("CALL ")))
						name = name.substring(5);
				} else {
					name = entry.putOption.getName();
					if ((name != null) && (name.startsWith("PUT ")))
						name = name.substring(4);
				}
				return name;
			case OptionSheetModel.IX_CBIDSIZE:
			case OptionSheetModel.IX_CBIDPRICE:
			case OptionSheetModel.IX_CASKPRICE:
			case OptionSheetModel.IX_CASKSIZE:
				return makeClickTradingToolTipText(
						environment.getClickTradingSettings(),
				        environment.getPriceCheckSettings(),
				        entry.callOption);
			case OptionSheetModel.IX_PBIDSIZE:
			case OptionSheetModel.IX_PBIDPRICE:
			case OptionSheetModel.IX_PASKPRICE:
			case OptionSheetModel.IX_PASKSIZE:
				return makeClickTradingToolTipText(
						environment.getClickTradingSettings(),
				        environment.getPriceCheckSettings(),
				        entry.putOption);
			case OptionSheetModel.IX_CPREPRICE:
			case OptionSheetModel.IX_CLASTPRICE:
			case OptionSheetModel.IX_CLASTSIZE:
			case OptionSheetModel.IX_CHIGHPRICE:
			case OptionSheetModel.IX_CLOWPRICE:
				if (entry.callOption == null) {
					return null;
				}
				return entry.callOption.getName();
			case OptionSheetModel.IX_PLOWPRICE:
			case OptionSheetModel.IX_PLASTPRICE:
			case OptionSheetModel.IX_PLASTSIZE:
			case OptionSheetModel.IX_PPREPRICE:
			case OptionSheetModel.IX_PHIGHPRICE:
				if (entry.putOption == null) {
					return null;
				} else {
					return entry.putOption.getName();
				}
			}
			return null;
		}

		/**
		 * Light gray while inactive, otherwise the normal foreground.
		 */
		@Override
		public Color getForeground() {
			if (inactiveMode) {
				return Color.lightGray;
			}
			return super.getForeground();
		}

		/**
		 * Inactive whenever the status is not ready; the repaint applies the new color at once.
		 */
		public void netConnStateUpdated(NetStatus netStatus) {
			inactiveMode = (!netStatus.isReady());
			repaint();
		}

		public void netLatencyInfoUpdated(NetStatus netStatus) {
		}

		public void netStatusUpdated(NetStatus netStatus) {
		}

		/**
		 * Unless the setup is accountless, clicking a bid/ask column turns row selection off, so
		 * no row highlight appears on a trading cell; any other column turns it back on. The
		 * setting stays until the next selection change.
		 */
		@Override
		public void changeSelection(int rowIndex, int columnIndex,
				boolean toggle, boolean extend) {
			if (!environment.getAccountManager().isAccountless()) {
				int col = convertColumnIndexToModel(columnIndex);
				switch (col) {
				case OptionSheetModel.IX_CBIDSIZE:
				case OptionSheetModel.IX_CBIDPRICE:
				case OptionSheetModel.IX_CASKPRICE:
				case OptionSheetModel.IX_CASKSIZE:
				case OptionSheetModel.IX_PBIDSIZE:
				case OptionSheetModel.IX_PBIDPRICE:
				case OptionSheetModel.IX_PASKPRICE:
				case OptionSheetModel.IX_PASKSIZE:
					setRowSelectionAllowed(false);
					break;
				default:
					setRowSelectionAllowed(true);
				}
			}
			super.changeSelection(rowIndex, columnIndex, toggle, extend);
		}
	}

	@Override
	public void quoteDisconnected() {
	}

	/**
	 * table1 always exists, while the secondary table is null until the divider first moves past
	 * 1.
	 */
	public GeneralTable getStyledTable() {
		return table1;
	}

	@Override
	public GeneralTable getSecondaryStyledTable() {
		return table2;
	}

	/**
	 * Any action event sent to this view rebuilds the model for the combo's current exchange.
	 */
	public void actionPerformed(ActionEvent ae) {
		updateModel();
	}

	/**
	 * The model is cleared first. If the selection names no known exchange, or the map has no list
	 * for it, the sheet stays empty. Example: 40 options on the exchange and a filter that accepts
	 * 12 leaves 12 options in the model.
	 */
	private void updateModel() {
		os.clearTickers();

		Exchange e = Exchange.findExchange(exchCombo.getSelectedItem());
		if (e == null) {
			return;
		}

		List<Option> optionList = exchangeMap.get(e);
		if (optionList == null) {
			return;
		}

		for (Option o : optionList) {
			if (((OptionSheetFilter) getFilter()).filterOption(o)) {
				os.addOption(o, e);
			}
		}
	}

	@Override
	public void accountChanged(Account account) {
		// Passes the account to the model.
		os.setAccount(account);
	}

	@Override
	public void filterChanged(Filter filter, int changeType) {
		// Every filter change rebuilds the model, whatever its change type.
		updateModel();
	}

	public void instrumentExchangeLookupChanged(
			SwingInstrumentExchangeLookup lookup) {
		// A null lookup clears the sheet through setInstrumentExchange(null).
		setInstrumentExchange(
				lookup == null ? null : lookup.getInstrumentExchange());
	}

	@Override
	public void loadSettings(UElement viewEl) {
		super.loadSettings(viewEl);
		if (viewEl != null) {
			UElement splitEl = viewEl.getUElementByTagNameIndex("split", 0);
			if (splitEl != null) {
				split.setDividerLocation(splitEl
						.getIntegerAttribute("divider",
								1));
			}
			delayedExchange = viewEl.getAttributeValue(OPTION_EXCHANGE_ATTR);
		}
	}

	@Override
	public UElement saveSettings(UElement parentEl) {
		UElement viewEl = super.saveSettings(parentEl);
		if (viewEl != null) {
			String exch = exchCombo.getSelectedItem();
			if (exch != null) {
				viewEl.setAttribute(OPTION_EXCHANGE_ATTR, exch);
			}
			UElement splitEl = viewEl.createChildElement("split");
			splitEl.setAttribute("divider", split.getDividerLocation());
		}
		return viewEl;
	}

	@Override
	public void fillOrderBook(
			Account account,
			InstrumentExchange instrumentExchange,
			int side,
			double price,
			int size,
			String restrictions) {
		OrderEntryPanel orderLine = ensureOrderLine();
		if (orderLine == null) {
			return;
		}
		orderLine.resetAllButSymbol();
		orderLine.setAccount(account);
		orderLine.setType(side);
		orderLine.setSymbol(
				instrumentExchange.getInstrumentSymbol(),
				instrumentExchange.getExchange().getID());
		orderLine.setRestrictions(restrictions);
		if (size >= 0) {
			orderLine.setSize(size);
		}
		if (price >= 0) {
			orderLine.setPrice(price);
		}
		orderLine.setFocusToSize();
	}

	@Override
	public OptionView getReferenceView() {
		return this;
	}
}
