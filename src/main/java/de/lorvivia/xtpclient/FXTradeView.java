/*
 * Shows a Swing panel for trading one FX instrument. Two large buttons display the live bid and
 * ask, and the panel also shows the account's net position and cancel buttons for working orders.
 * Picking a pair in the selector calls setInstrumentExchange, which swaps the ticker subscription,
 * rebuilds the position filter, resets the order size and refreshes the cancel buttons. Ticker
 * events refresh the prices, order-book events refresh the cancel buttons on the Swing thread, and
 * position table changes refresh the position panel and the if-done grey state. The constructor
 * must build positionPanel before initComponents and must call initComponents before loadSettings,
 * because each step reads components made by the one before; cleanup undoes the listener
 * registrations.
 */
package de.lorvivia.xtpclient;

import de.lorvivia.clienttoolkit.Util;
import de.lorvivia.clienttoolkit.layout.GBCHelper;
import de.lorvivia.clienttoolkit.layout.Lameout;
import de.lorvivia.toolkit.UElement;
import de.lorvivia.toolkit.history.HistoryRange;
import de.lorvivia.xtpclient.beans.FXCCySelector;
import de.lorvivia.xtpclient.filter.DepthTradingFilter;
import de.lorvivia.xtpclient.filter.FilterAccount;
import de.lorvivia.xtpclient.filter.FilterInstrument;
import de.lorvivia.xtpclient.lookup.SwingInstrumentExchangeLookup;
import de.lorvivia.xtpclient.marketdata.Ticker;
import de.lorvivia.xtpclient.marketdata.TickerListener;
import de.lorvivia.xtpclient.orders.Order;
import de.lorvivia.xtpclient.orders.OrderManager;
import de.lorvivia.xtpclient.positions.PosEntry;
import de.lorvivia.xtpclient.settings.OrderFunction;
import de.lorvivia.xtpclient.settings.PriceCheckSettings;
import de.lorvivia.xtpclient.settings.ViewSettings;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionAdapter;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;

/**
 * FX trading view component
 */
public class FXTradeView extends XTPView implements TickerListener,
		OrderManager.OrderChangeListener {
	/**
	 * Static descriptor under the id "fxtrade"; getViewDescription returns it, the constructor
	 * passes it to super, and doOrder sends its id as the order source.
	 */
	private static final Description<FXTradeView> VIEW_DESCRIPTION;
	/**
	 * Five decimal places for every quote and for the position panel, so 1.2345 is shown as
	 * "1.23450"; updateQuoteInfo relies on this fixed length.
	 */
	private static final DecimalFormat FX_DF = new DecimalFormat("0.00000");
	/**
	 * Order size put into the size picker at startup and again on every instrument change.
	 */
	private static final int DEFAULT_SIZE = 100;

	static {
		VIEW_DESCRIPTION = new Description<FXTradeView>(
			"fxtrade",
			"FXTradeView.viewName",
			FXTradeView.class,
			EnumSet.of (
				Description.Flag.OEPROHIBIT,
				Description.Flag.HAS_ACCOUNT,
				Description.Flag.HAS_INSTRUMENTEXCHANGE,
				Description.Flag.REQUIRES_ACCOUNT));
	}

	/**
	 * Label with anti-aliased text, aligned to the bottom, whose preferred size equals its minimum
	 * size plus one pixel of width.
	 */
	private static class AntiAliasedLabel extends JLabel {
		public AntiAliasedLabel(String s) {
			super(s);
			setVerticalAlignment(SwingConstants.BOTTOM);
		}
		public void paint(Graphics g) {
			((Graphics2D) g).setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
			super.paint(g);
		}
		public Dimension getMinimumSize() {
			Dimension d = super.getMinimumSize();
			d.width++;
			return d;
		}
		public Dimension getPreferredSize() {
			return getMinimumSize();
		}
	}

	/**
	 * Get ViewDescription for FXTradeView.
	 *
	 * @return ViewDescription of FXTradeView
	 */
	public static Description<FXTradeView> getViewDescription() {
		return VIEW_DESCRIPTION;
	}

	/**
	 * Order button whose face shows a price cut into three labels (leading part, two big digits,
	 * trailing part) below a caption naming the side.
	 */
	class BuySellButton extends JButton {
		JLabel lab_leading;
		JLabel lab_big;
		JLabel lab_trailing;
		JLabel lab_buysell;
		boolean isSell;

		public BuySellButton(boolean isSell) {
			this.isSell = isSell;
			setLayout(new Lameout().center());
			GBCHelper gbch = new GBCHelper();

			// The caption starts as the localized buy or sell text passed through
			// XTPMain.addWithCostsText; the label texts below are placeholders until setPrice
			// runs.
			lab_buysell = new JLabel(XTPMain.addWithCostsText(isSell ? Messages.getString("FXTradeView.sellButtonText") : Messages.getString("FXTradeView.buyButtonText")));//$NON-NLS-1$//$NON-NLS-2$
			lab_leading = new AntiAliasedLabel("--"); //$NON-NLS-1$
			lab_trailing = new AntiAliasedLabel("TT"); //$NON-NLS-1$
			lab_big = new AntiAliasedLabel("--"); //$NON-NLS-1$
			lab_big.setFont(lab_big.getFont().deriveFont((float) 42));
			lab_leading.setFont(lab_leading.getFont().deriveFont((float) 14));
			lab_trailing.setFont(lab_trailing.getFont().deriveFont((float) 14));

			// The caption spans two columns at the top; the big digits sit in column 1 spanning
			// two rows, with the leading part in column 0 and the trailing part in column 2.
			add(lab_buysell, gbch.xy(0, 0).w(2).insets(2, 2, 2, 2).south());
			add(lab_big, gbch.addX(1).addY(1).h(2).w(1).insets(0, 2, 0, 2));
			add(lab_leading, gbch.x(0).addY(1).wh(1, 1).insets(2, 2, 8, 2).south());
			add(lab_trailing, gbch.x(2).wh(1, 1).insets(2, 2, 8, 2).south());

			if(isSell) {
				setBackground(new Color(248, 116, 104)); // red
			} else {
				setBackground(new Color(109, 169, 231)); // blue
			}
		}

		/**
		 * offs is the index where the two big digits start, and a negative value is raised to 0.
		 * For example, "1.23456" with offs 4 gives leading "1.23", big "45" and trailing "6", and
		 * "--" with offs 0 puts "--" in the big label. The price must have at least offs + 2
		 * characters.
		 */
		public void setPrice(String price, int offs) {
			if (offs < 0) offs = 0;
			lab_big.setText(price.substring(offs, offs + 2));
			lab_leading.setText(price.substring(0, offs));
			lab_trailing.setText(price.substring(offs + 2));
		}

		/**
		 * Replaces the whole caption with the fixed word BUY or SELL plus the currency code,
		 * dropping the text set in the constructor.
		 */
		public void setCurrency(String ccy) {
			lab_buysell.setText((isSell ? "SELL" : "BUY") + " " + ccy); //$NON-NLS-1$//$NON-NLS-2$
		}

		@Override
		public Dimension getMinimumSize() {
			return super.getMinimumSize();
		}
	}

	private QuickSizePicker sizeAndOptionPanel;
	private final PositionPanel positionPanel;
	private CancelButtonPanel cancelButtonPanel;
	private FXCCySelector c_symbol;
	private BuySellButton bt_buy;
	private BuySellButton bt_sell;
	// 0 = buy button, 1 = sell button, -1 = none
	private int lastButtonMouseOverOrderType = -1;

	private InstrumentExchange instrumentExchange;
	private Ticker ticker;
	private final PositionsModel positionsModel;
	/**
	 * Position found for the current instrument by the last updatePosEntry call, or null when no
	 * instrument is set; updateIfDoneGreyState reads its net size.
	 */
	private PosEntry lastPosEntry;

	// prevent recursion
	private boolean updatingFilter;
	/**
	 * Any change to the positions table looks up the position again, so the panel follows fills
	 * and filter changes.
	 */
	private final TableModelListener positionsModelListener = new TableModelListener() {
		public void tableChanged(TableModelEvent e) {
			updatePosEntry();
		}
	};

	/**
	 * Create FX trading view.
	 *
	 * @param environment XTPEnvironment to use for FXTradeView
	 * @param viewEl settings for view
	 */
	public FXTradeView(XTPEnvironment environment, UElement viewEl) {
		super(environment, VIEW_DESCRIPTION);
		this.positionsModel = new PositionsModel(environment);
		this.positionsModel.addTableModelListener(this.positionsModelListener);
		this.positionsModel.addDatastateListener(new DatastateHandler());
		// Position panel whose exit and position buttons act on the net size it passes in, using
		// this view's account and ticker.
		this.positionPanel = new PositionPanel(environment, FX_DF,
				PositionPanel.ExitButtons.FULL_HALF) {
			// Sends a close order for the whole net size. The side is a sell for a long position
			// and a buy for a short or flat one. intValueExact throws if the size has a fraction or
			// exceeds the int range.
			protected void exitButtonPressed(BigDecimal netSize) {
				OrderFunction.sendClosePositionOrder(FXTradeView.this.account,
						FXTradeView.this.ticker, netSize.signum() > 0 ? Order.TYPE_SELL : Order.TYPE_BUY,
						netSize.abs().intValueExact(),
						"fx:clFllPosBtn");
			}

			// Closes half of the absolute size, rounded down, and a size of 1 closes whole: 7
			// gives 3, 1 gives 1. A net size of 0 has signum 0 and so picks the buy side.
			protected void halfExitButtonPressed(BigDecimal netSize) {
				int abs_pos = netSize.abs().intValueExact();
				OrderFunction.sendClosePositionOrder(FXTradeView.this.account,
						FXTradeView.this.ticker, netSize.signum() > 0 ? Order.TYPE_SELL : Order.TYPE_BUY,
						abs_pos > 1 ? abs_pos / 2 : abs_pos,
						"fx:clHlfPosBtn");
			}

			// Copies the absolute net size into the size field, so the next click on buy or sell
			// uses that size.
			protected void positionButtonPressed(BigDecimal netSize) {
				FXTradeView.this.sizeAndOptionPanel.setOrderSize(netSize.abs().intValueExact());
			}
		};
		this.positionPanel.setName("positionPanel"); //$NON-NLS-1$
		// With fxtrade_useTodayPos, positions cover today only and are split by currency, and
		// updatePosEntry then also passes the second currency code; otherwise the portfolio is
		// included and the lookup uses the instrument alone.
		if(XTPMain.fxtrade_useTodayPos) {
			this.positionsModel.setRange(HistoryRange.TODAY);
			this.positionsModel.setSplitBy(PositionsModel.SplitBy.CURRENCY);
			this.positionPanel.setRange(HistoryRange.TODAY);
		} else {
			this.positionsModel.setIncludePortfolio(true);
		}
		initComponents();
		loadSettings(viewEl);

		// Registered last so order events never reach a half-built view; cleanup removes this
		// listener.
		getEnvironment().getOrderManager().addOrderChangeListener(this);
	}

	@Override
	public void cleanup() {
		// Clearing the instrument first detaches the ticker listener, so no quote updates arrive
		// after the models are disposed.
		clearInstrumentExchange();
		getEnvironment().getOrderManager().removeOrderChangeListener(this);
		this.sizeAndOptionPanel.cleanup();
		this.positionsModel.dispose();
	}

	/**
	 * init all components and layout
	 */
	private void initComponents() {
		this.bt_buy = new BuySellButton(false);
		this.bt_buy.setName("bt_buy");
		this.bt_sell = new BuySellButton(true);
		this.bt_sell.setName("bt_sell");
		this.bt_buy.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				doOrder(getAccount(), false);
			}
		});
		this.bt_sell.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				doOrder(getAccount(), true);
			}
		});
		// The grid places the sell button on the left and the buy button on the right.
		final JPanel buySellButtonPanel = new JPanel(new GridLayout());
		buySellButtonPanel.add(this.bt_sell);
		buySellButtonPanel.add(this.bt_buy);
		// If-done options are offered in the size picker only when XTPMain.fxtrade_allowIfDone is
		// set.
		this.sizeAndOptionPanel = new QuickSizePicker(this.environment,
				(XTPMain.fxtrade_allowIfDone), false, false, false, false);
		this.sizeAndOptionPanel.setOrderSize(DEFAULT_SIZE);
		this.cancelButtonPanel = new CancelButtonPanel(true) {
			protected void cancelAllOrdersPressed() {
				FXTradeView.this.doCancel(OrderType.ALL, "fx:cncl:all");
			}

			protected void cancelAllBuyOrdersPressed() {
				FXTradeView.this.doCancel(OrderType.BUY, "fx:cncl:allBuy");
			}

			protected void cancelAllSellOrdersPressed() {
				FXTradeView.this.doCancel(OrderType.SELL, "fx:cncl:allSell");
			}
		};

		this.positionPanel.setBorder(BorderFactory.createLineBorder(Color.BLACK));
		this.cancelButtonPanel.setBorder(BorderFactory.createLineBorder(Color.BLACK));

		JPanel fxPanel = new JPanel(new Lameout());
		GBCHelper fxGbch = new GBCHelper();
		fxPanel.add(this.c_symbol = new FXCCySelector(getEnvironment()),
				fxGbch.xy(0, 0).w(2).insets(0, 1, 0, 1));
		fxPanel.add(buySellButtonPanel, fxGbch.x(0).addY(1).weightx(1).fillH());
		fxPanel.add(this.sizeAndOptionPanel, fxGbch.x(0).wh(1, 2).addY(1).fillBoth()
				.weightxy(1, 1).insets(1, 2, 0, 2).north());
		fxPanel.add(this.positionPanel, fxGbch.h(1).x(1).fillH().weightxy(0, 0).insets(2, 0, 1, 1));
		fxPanel.add(this.cancelButtonPanel, fxGbch.addY(1).insets(0, 0, 1, 1));
		add(fxPanel, BorderLayout.CENTER);

		// A selection change in the selector sets the instrument, or clears it when no pair is
		// chosen, and then looks up the position again.
		this.c_symbol.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				final FXInstrumentInfo fxi = FXTradeView.this.c_symbol.getFXInstrumentInfo();
				setInstrumentExchange(fxi == null ? null : fxi.getInstrumentExchange());
				updatePosEntry();
			}
		});

		// Starts with no instrument: both buttons are disabled and both prices show "--".
		clearInstrumentExchange();

		this.bt_buy.addMouseMotionListener(new MouseMotionAdapter() {
			public void mouseMoved(MouseEvent e) {
				// TYPE_BUY marks the buy button, TYPE_SELL the sell button and -1 neither, matching the order
				// type codes used in doOrder.
				FXTradeView.this.lastButtonMouseOverOrderType = Order.TYPE_BUY;
				updateIfDoneGreyState();
			}
		});
		this.bt_sell.addMouseMotionListener(new MouseMotionAdapter() {
			public void mouseMoved(MouseEvent e) {
				FXTradeView.this.lastButtonMouseOverOrderType = Order.TYPE_SELL;
				updateIfDoneGreyState();
			}
		});
		// A single exit listener on both buttons resets the hovered side to -1, which ungreys the
		// if-done options.
		final MouseListener ml = new MouseAdapter() {
			public void mouseExited(MouseEvent e) {
				FXTradeView.this.lastButtonMouseOverOrderType = -1;
				updateIfDoneGreyState();
			}
		};
		this.bt_buy.addMouseListener(ml);
		this.bt_sell.addMouseListener(ml);
	}

	/**
	 * In OPENING_ONLY mode, greys the if-done options when the hovered side would reduce the
	 * position: buy while short or sell while long. For example, a net size of -50 with the buy
	 * button hovered gives greyIfDone(true). In every other case, including no hovered button, the
	 * options are ungreyed.
	 */
	private void updateIfDoneGreyState() {
		if (this.environment.getViewSettings().getFXViewSettings().getIfDoneOrderCreationMode() ==
				ViewSettings.IfDoneOrderCreationMode.OPENING_ONLY) {
			final BigDecimal portfolioNetSize = this.lastPosEntry == null
					? BigDecimal.ZERO : this.lastPosEntry.netSize;
			if (this.lastButtonMouseOverOrderType == Order.TYPE_BUY) {
				this.sizeAndOptionPanel.greyIfDone(portfolioNetSize.signum() < 0);
				return;
			} else if (this.lastButtonMouseOverOrderType == Order.TYPE_SELL) {
				this.sizeAndOptionPanel.greyIfDone(portfolioNetSize.signum() > 0);
				return;
			}
		}
		this.sizeAndOptionPanel.greyIfDone(false);
	}

	/**
	 * Asks for the active orders three times, once per cancel type, so each cancel button can
	 * reflect its own set.
	 */
	private void updateCancelButtons() {

		this.cancelButtonPanel.updateCancelButtons(
				getOwnOrders(CancelButtonPanel.OrderType.ALL), getOwnOrders(CancelButtonPanel.OrderType.BUY),
				getOwnOrders(CancelButtonPanel.OrderType.SELL));
	}

	/**
	 * Update position entry display.
	 */
	private void updatePosEntry() {
		// Without an instrument the panel gets a null position, and the grey state then treats the
		// net size as zero.
		if(this.instrumentExchange == null) {
			this.lastPosEntry = null;
		} else {
			if(XTPMain.fxtrade_useTodayPos) {
				this.lastPosEntry = this.positionsModel.getPosEntry(this.instrumentExchange.getInstrument(),
						this.c_symbol.getCCY2Code());
			} else {
				this.lastPosEntry = this.positionsModel.getPosEntry(this.instrumentExchange.getInstrument());
			}
		}
		this.positionPanel.setPosition(this.lastPosEntry);
		updateIfDoneGreyState();
	}

	/**
	 * Update filter for position entry model.
	 */
	private void updateFilter() {
		// The flag makes a nested call return at once while a rebuild is under way.
		if(this.updatingFilter) return;
		this.updatingFilter = true;
		// The filter is created lazily and narrowed to just the current instrument and account:
		// every sub-filter first rejects everything, then accepts the one value, so with no
		// instrument or account nothing passes.
		if(this.filter == null) this.filter = new DepthTradingFilter();
		DepthTradingFilter filter = (DepthTradingFilter) getFilter();
		FilterInstrument filterInstrument = (FilterInstrument) filter.getSubFilter("instrument"); //$NON-NLS-1$
		filterInstrument.rejectAllInstruments();
		if(this.instrumentExchange != null) filterInstrument.acceptInstrument(this.instrumentExchange.getInstrument());
		FilterAccount filterAccount = (FilterAccount) filter.getSubFilter("account"); //$NON-NLS-1$
		filterAccount.getFilterSet().setExclusive(false);
		filterAccount.rejectAllAccounts();
		Account account = getAccount();
		if(account != null) filterAccount.acceptAccount(getAccount());
		// Hands the rebuilt filter to the model, then reads the position again under that filter.
		this.positionsModel.setFilter(filter);
		updatePosEntry();
		this.updatingFilter = false;
	}

	/**
	 * Clear current instrument.
	 */
	public void clearInstrumentExchange() {
		// Detaches from the old ticker before dropping it, so that ticker's events stop calling
		// tickerChanged.
		if(this.ticker != null) {
			this.ticker.removeListener(this);
			this.ticker = null;
		}
		this.instrumentExchange = null;
		this.bt_buy.setEnabled(false);
		this.bt_sell.setEnabled(false);
		this.positionPanel.setInstrumentExchange(null);
		updateCancelButtons();
		updateQuoteInfo();
	}

	/**
	 * Set current instrument and exchange for ViewComponent.
	 *
	 * @param instrumentExchange current InstrumentExchange or <code>null</code>
	 */
	public void setInstrumentExchange(InstrumentExchange instrumentExchange) {
		// Passing the same object as before does nothing, so it keeps the ticker and leaves the
		// order size unchanged.
		if(instrumentExchange == this.instrumentExchange) return;
		// Clearing first removes the old subscription and disables both buttons; they are enabled
		// again below only when the new instrument is not null.
		clearInstrumentExchange();
		this.instrumentExchange = instrumentExchange;
		this.positionPanel.setInstrumentExchange(instrumentExchange);
		if(instrumentExchange != null) {
			this.ticker = this.environment.createTicker(instrumentExchange);
			this.ticker.addL1Listener(this);
			this.c_symbol.setInstrumentExchange(instrumentExchange);
			this.sizeAndOptionPanel.setInstrumentExchange(instrumentExchange);
			// Every instrument change resets the order size to DEFAULT_SIZE.
			this.sizeAndOptionPanel.setOrderSize(DEFAULT_SIZE);
			this.bt_buy.setEnabled(true);
			this.bt_sell.setEnabled(true);
		}
		updateFilter();
		updateCancelButtons();
		// Publishes the new instrument as this view's lookup, or null when it is cleared.
		super.setInstrumentExchangeLookup(
				instrumentExchange == null ? null : new SwingInstrumentExchangeLookup(instrumentExchange));
	}

	@Override
	public void instrumentExchangeLookupChanged(SwingInstrumentExchangeLookup lookup) {
		// A null lookup clears the view. The selector is updated again here even when
		// setInstrumentExchange returned early for the same instrument.
		final InstrumentExchange instrumentExchange = lookup == null ? null : lookup.getInstrumentExchange();
		setInstrumentExchange(instrumentExchange);
		if (instrumentExchange != null) {
			this.c_symbol.setInstrumentExchange(instrumentExchange);
		}
	}

	@Override
	public void accountChanged(Account account) {
		// The filter depends on the account, so it is rebuilt first; quotes are fetched per
		// account and so are refreshed too.
		updateFilter();
		this.positionPanel.setAccount(account);
		updateQuoteInfo();
		updateCancelButtons();
	}

	@Override
	public void loadSettings(UElement viewEl) {
		super.loadSettings(viewEl);
		if(viewEl != null) {
			this.sizeAndOptionPanel.load(viewEl);
		}
	}

	@Override
	public UElement saveSettings(UElement parentEl) {
		UElement viewEl = super.saveSettings(parentEl);
		if(viewEl != null) {
			this.sizeAndOptionPanel.save(viewEl);
		}
		return viewEl;
	}

	/**
	 * v is the ask if there is one, otherwise the bid, and its size chooses how many characters
	 * from the end the big digits start: 5 above 100, 4 above 10, else 3. For example, 150.12345
	 * gives "150.12345", offs 9 - 5 = 4 and big "12", and 1.23456 gives offs 7 - 3 = 4 and big
	 * "45". A missing side stays "--", with its offset raised to 0.
	 */
	private void updateQuoteInfo() {
		Ticker.AgingOwnOrderTick bt = (this.ticker == null) ? null : this.ticker.getBid(getAccount());
		Ticker.AgingOwnOrderTick at = (this.ticker == null) ? null : this.ticker.getAsk(getAccount());
		String bid, ask;
		double v = 0;
		if(bt == null) bid = "--"; //$NON-NLS-1$
		else {
			bid = FX_DF.format(bt.val);
			v = bt.val;
		}
		if(at == null) ask = "--"; //$NON-NLS-1$
		else {
			ask = FX_DF.format(at.val);
			v = at.val;
		}
		int ml;
		if(v > 100.) ml = 5;
		else if(v > 10.) ml = 4;
		else ml = 3;
		this.bt_buy.setPrice(ask, ask.length() - ml);
		this.bt_sell.setPrice(bid, bid.length() - ml);
	}

	@Override
	public void addNotify() {
		super.addNotify();
		updateCancelButtons();
	}

	/**
	 * check if order fits
	 *
	 * @param o Order to check
	 * @return <code>true</code> if order fits filters, else <code>false</code>
	 */
	private boolean isRelevantOrder(Order o) {
		// Account and exchange are compared by identity and the instrument by its ID; with no
		// instrument set, no order is relevant.
		if(o == null || o.getAccount() != this.account) return false;
		if(this.instrumentExchange == null) return false;
		if(o.getExchange() != this.instrumentExchange.getExchange()) return false;
		if(!o.getInstrumentID().equals(this.instrumentExchange.getInstrument().getID())) return false;
		return true;
	}

	/**
	 * Get all active orders (all, buy or sell) for this view.
	 *
	 * @param orderType Order type to return
	 * @return List with all active orders of the current instrument and account matching the order type
	 */
	public List<Order> getOwnOrders(CancelButtonPanel.OrderType orderType) {
		// Fetches the active orders for the current instrument and account, then keeps all of them
		// or only those of the requested side; returns an empty list when no instrument is set.
		if(this.instrumentExchange == null) return Collections.emptyList();
		List<Order> oo = new ArrayList<>();
		final Set<Order> activeOrders = this.environment.getOrderManager().getActiveOrders(this.instrumentExchange, this.account);
		for(final Order o: activeOrders) {
			// ALL keeps every active order for the current instrument and account.
			if(orderType == CancelButtonPanel.OrderType.ALL) oo.add(o);
			else if(orderType == CancelButtonPanel.OrderType.BUY && o.getType() == Order.TYPE_BUY) oo.add(o);
			else if(orderType == CancelButtonPanel.OrderType.SELL && o.getType() == Order.TYPE_SELL) oo.add(o);
		}
		return oo;
	}

	/**
	 * Sends a cancel only when at least one matching order exists, passing the FX confirm mode and
	 * the given source tag.
	 */
	void doCancel(CancelButtonPanel.OrderType cancelType, String clientSource) {
		final List<Order> oo = getOwnOrders(cancelType);
		if(oo.size()>0)  {
			final Order[] ownOrders = oo.toArray(new Order[oo.size()]);
			OrderFunction.cancelOrders(this.environment.getPriceCheckSettings(), ownOrders,
					confirmMode(), false, clientSource);
		}
	}

	/**
	 * Send new order.
	 *
	 * @param account Account to send order for
	 * @param isSell <code>true</code>=sell, <code>false</code>=buy
	 */
	public void doOrder(Account account, boolean isSell) {
		// An if-done order needs a close or stop option selected and either mode ALWAYS or, with
		// fxtrade_allowIfDone, an open position answering isOpenPosition for this side. It falls
		// back to a plain order when both the close and stop values are 0.
		boolean ifDone = false;
		double idProfit = 0, idStop = 0;
		if(this.sizeAndOptionPanel.isCloseSelected() || this.sizeAndOptionPanel.isStopSelected()) {
			if (this.environment.getViewSettings().getFXViewSettings().getIfDoneOrderCreationMode() == ViewSettings.IfDoneOrderCreationMode.ALWAYS) {
				ifDone = true;
			} else if(XTPMain.fxtrade_allowIfDone && this.positionPanel.isOpenPosition(isSell)) {
				ifDone = true;
			}
			if(ifDone) {
				idProfit = this.sizeAndOptionPanel.getCloseValue();
				idStop = this.sizeAndOptionPanel.getStopValue();
				if(idProfit == 0 && idStop == 0) {
					ifDone = false;
				}
			}
		}
		// A size below 1 only beeps and sends nothing.
		int size = this.sizeAndOptionPanel.getOrderSize();
		if(size < 1) {
			Util.beep();
			return;
		}
		// A sell is priced at the bid and a buy at the ask for the account. If there is no ticker
		// or no quote, a NullPointerException is thrown and caught below, so the user hears a beep
		// instead of an order going out.
		try {
			if(ifDone) {
				OrderFunction.sendIfDoneOrder(this.environment, account,
					this.ticker.getInstrumentExchange(), isSell?Order.TYPE_SELL:Order.TYPE_BUY, size,
					isSell ? this.ticker.getBid(account).val : this.ticker.getAsk(account).val,
					null, null, 0, false, idProfit, false, idStop, false,
					confirmMode(), VIEW_DESCRIPTION.getID());
			} else {
				OrderFunction.sendOrder(this.environment, account,
					this.ticker.getInstrumentExchange(), isSell?Order.TYPE_SELL:Order.TYPE_BUY, size,
					isSell ? this.ticker.getBid(account).val : this.ticker.getAsk(account).val,
					null, null, 0, confirmMode(), VIEW_DESCRIPTION.getID());
			}
		} catch(NullPointerException npe) {
			Util.beep();
		}
	}

	/**
	 * get confirm mode for the FX check settings.
	 *
	 * @return confirm mode
	 */
	private int confirmMode() {
		// Gives 0 when FX warnings are set to ALWAYS and 2 for any other setting; the value is
		// passed as the confirm mode to the OrderFunction calls.
		return (this.environment.getPriceCheckSettings().getFXCheckSettings().fxWarn ==
			PriceCheckSettings.ConfirmMode.ALWAYS) ? 0 : 2;
	}

	@Override
	public Dimension getMaximumSize() {
		// Caps the maximum height at the minimum height, so a container that honors maximum sizes
		// cannot stretch the view vertically.
		Dimension maxd = super.getMaximumSize();
		Dimension mind = super.getMinimumSize();
		maxd.height = mind.height;
		return maxd;
	}

	/**
	 * Handle an order change event.
	 *
	 * @param o updated order
	 */
	public void orderBookChanged(final Order o, final boolean mayTriggerEvent) {
		// Only orders for this view's account and instrument trigger a refresh, and the refresh is
		// queued on the Swing event thread.
		if(isRelevantOrder(o)) {
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					updateCancelButtons();
				}
			});
		}
	}

	/**
	 * Other change bits and the level-2 bit sets are ignored here.
	 */
	public void tickerChanged(Ticker which, int what, BitSet l2Bid, BitSet l2Ask) {
		// Refreshes the buttons only when the bid or ask bit of the change mask is set; other changes
		// leave the quote display alone.
		if((what & (TICKERCHANGED_BID | TICKERCHANGED_ASK)) != 0) {
			updateQuoteInfo();
		}
	}
}
