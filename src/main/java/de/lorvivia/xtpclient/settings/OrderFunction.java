package de.lorvivia.xtpclient.settings;

import com.ibm.icu.text.MessageFormat;

import de.lorvivia.clienttoolkit.NumericDocumentFilter;
import de.lorvivia.clienttoolkit.Util;
import de.lorvivia.niftywindow.NiftyOptionPane;
import de.lorvivia.toolkit.history.HistTick;
import de.lorvivia.toolkit.orders.OrderExpiryType;
import de.lorvivia.xtpclient.Account;
import de.lorvivia.xtpclient.InstrumentExchange;
import de.lorvivia.xtpclient.Messages;
import de.lorvivia.xtpclient.OrderCheck;
import de.lorvivia.xtpclient.OrderCheck.OrderParams;
import de.lorvivia.xtpclient.OrderCheck.PriceCheckFlag;
import de.lorvivia.xtpclient.OrderCheck.ReferenceQuote;
import de.lorvivia.xtpclient.XTPEnvironment;
import de.lorvivia.xtpclient.XTPMain;
import de.lorvivia.xtpclient.marketdata.Ticker;
import de.lorvivia.xtpclient.net.TradeNetHandler;
import de.lorvivia.xtpclient.orderentry.OrderChangeParams;
import de.lorvivia.xtpclient.orderentry.OrderCreateParams;
import de.lorvivia.xtpclient.orders.Order;
import de.lorvivia.xtpclient.orders.Order.OrderActionResult;
import de.lorvivia.xtpclient.orders.OrderExpiry;
import de.lorvivia.xtpclient.orders.OrderGroupType;
import de.lorvivia.xtpclient.orders.OrderManager;
import de.lorvivia.xtpclient.orders.OrderState;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Logger;

import javax.swing.JOptionPane;

/**
 * Encapsulates an Order function
 */
public class OrderFunction {
	private static final Logger	logger				= Logger.getLogger(OrderFunction.class.getName());
	private static final DateFormat	stf					= DateFormat.getTimeInstance();
	private static final DateFormat	sdf					= DateFormat.getDateTimeInstance();

	private static final int		ORDER_BRIEFSUMMARY_LIMITEDWIDTH	= 150;

	public static final int		ACTION_BUY			= 0;
	public static final int		ACTION_SELL			= 1;
	public static final int		ACTION_CHANGE		= 2;
	public static final int		ACTION_CANCEL		= 3;
	public static final int		ACTION_ACTIVATE		= 4;
	public static final int		ACTION_DEACTIVATE	= 5;

	public static final int		SIZETYPE_GROUPA		= 0;
	public static final int		SIZETYPE_GROUPB		= 1;
	public static final int		SIZETYPE_GROUPC		= 2;
	public static final int		SIZETYPE_GROUPD		= 3;
	public static final int		SIZETYPE_UNCHANGED	= 4;
	public static final int		SIZETYPE_OTHER		= 5;

	public static final int		PRICETYPE_LAST		= 0;
	public static final int		PRICETYPE_BID		= 1;
	public static final int		PRICETYPE_ASK		= 2;
	public static final int		PRICETYPE_LIMIT		= 3;
	public static final int		PRICETYPE_OTHER		= 4;
	public static final int		PRICETYPE_MARKET	= 5;

	public static final int		CONFIRMREQ_ALWAYS	= 0;
	public static final int		CONFIRMREQ_NORMAL	= 1;
	public static final int		CONFIRMREQ_NEVER	= 2;

	public static final EnumEntry	CONFIRM_ALWAYS		= new EnumEntry(CONFIRMREQ_ALWAYS, "OrderFunction.alwaysConfirmRequestType");
	public static final EnumEntry	CONFIRM_NORMAL		= new EnumEntry(CONFIRMREQ_NORMAL, "OrderFunction.normalConfirmRequestType");
	public static final EnumEntry	CONFIRM_NEVER		= new EnumEntry(CONFIRMREQ_NEVER, "OrderFunction.neverConfirmRequestType");

	public static final EnumEntry[]	CONFIRM_ENTRIES		= {CONFIRM_ALWAYS, CONFIRM_NORMAL, CONFIRM_NEVER};

	private final XTPEnvironment	environment;
	private int				action;
	private int				sizeType;
	private int				sizeExtra;
	private int				priceType;
	private int				confirmReq;
	private PriceOffset		priceOffset;

	/**
	 * A price offset, absolute or in percent, applied to a base price; for "other" pricing it
	 * holds the absolute price.
	 */
	public static class PriceOffset {
		public double							offset;
		public boolean							percent;

		public PriceOffset() {
			offset = 0;
			percent = false;
		}

		public PriceOffset(String text) {
			parseText(text);
		}

		/**
		 * Returns text, displaying the offset repesented by this object, preceeded by either '+' or '-'.
		 *
		 * @param signed
		 *            Indicates whether a preceeding '-' or '+' should be included in returned text
		 * @return Preceeded offset or empty text
		 */
		public String getText(boolean signed) {
			return getText(signed, true);
		}

		/**
		 * Returns text, displaying the offset repesented by this object, preceeded by either '+' or '-'.
		 *
		 * @param signed
		 *            Indicates whether a preceeding '-' or '+' should be included in returned text
		 * @return Preceeded offset or empty text
		 */
		public String getText(boolean signed, boolean groupingUsed) {
			// A zero offset yields an empty string, so no "+0" is shown.
			String text = ""; //$NON-NLS-1$
			if (offset != 0) {
				if (signed && offset > 0) {
					text = "+"; //$NON-NLS-1$
				}
				text = text + NumericDocumentFilter.formatDouble(offset, groupingUsed, percent);
			}
			return text;
		}

		public void parseText(String text) {
			// A trailing '%' marks a percentage; e.g. "-1.5%" gives offset -1.5 with percent set,
			// and "%" alone gives 0.
			percent = text.endsWith("%"); //$NON-NLS-1$
			if (percent) {
				text = text.substring(0, text.length() - 1);
			}
			if (text.length() == 0) {
				offset = 0;
			} else {
				Number n = NumericDocumentFilter.parse(text);
				// Unparsable text becomes 0 rather than failing.
				if (n != null) {
					offset = n.doubleValue();
				} else {
					offset = 0;
				}
			}
		}

		@Override
		public String toString() {
			return "[PriceOffset: " + getText(true) + "]"; //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	private static void showMessage(String message, String name) {
		NiftyOptionPane.showMessageDialog(XTPEnvironment.findActiveFrame(), message, name);
	}

	private static void showCouldNotSendOrderMessage(String reason, String trigger, String name) {
		showMessage(MessageFormat.format(Messages.getString("OrderFunction.couldNotSendOrderMessageFormat"), //$NON-NLS-1$
						trigger, reason), name);
	}

	public static boolean checkAccount(Account account) {
		if (account == null) {
			showMessage(Messages.getString("OrderFunction.noValidAccountDialogText"), "noValidAccount"); //$NON-NLS-1$ //$NON-NLS-2$
			return false;
		}
		return true;
	}

	public OrderFunction(XTPEnvironment environment, int action, int sizeType, int sizeExtra, int priceType, PriceOffset priceOffset,
					int confirmReq) {
		this.environment = environment;
		this.action = action;
		this.sizeType = sizeType;
		this.sizeExtra = sizeExtra;
		this.priceType = priceType;
		this.priceOffset = priceOffset;
		this.confirmReq = confirmReq;
	}

	public OrderFunction(XTPEnvironment environment, String actionStr, String sizeTypeStr, int sizeExtra, String priceTypeStr,
					PriceOffset priceOffset, String confirmReqStr) {
		this.environment = environment;
		setAction(actionStr);
		setSizeType(sizeTypeStr);
		this.sizeExtra = sizeExtra;
		setPriceType(priceTypeStr);
		this.priceOffset = priceOffset;
		setConfirmReq(confirmReqStr);
	}

	/**
	 * The current time is converted using a copy of the exchange calendar so the shared calendar
	 * is not modified.
	 */
	private static OrderExpiry getGFDExpiry(InstrumentExchange ie) {
		return new OrderExpiry(OrderExpiryType.GFD, new Date(Util.convertDate(System.currentTimeMillis(),
						(Calendar) ie.getCalendar().clone(), Util.createUTCCalendar())));
	}

	/**
	 * Makes sure, confirmation is necessary and beats the given order
	 *
	 * @see OrderCheck
	 */
	public static void beatOrder(XTPEnvironment environment, Order order, int confirmReq, String clientSource) {
		// Only CONFIRMREQ_ALWAYS asks here; normal and never send directly.
		if (confirmReq == CONFIRMREQ_ALWAYS) {
			boolean rc = NiftyOptionPane
							.showOptionDialog(XTPEnvironment.findActiveFrame(),
											MessageFormat.format(Messages.getString("OrderFunction.beatCheckDialogFormat"), //$NON-NLS-1$
															order.getID().toString()), Messages.getString("OrderFunction.beatCheckDialogTitle"), //$NON-NLS-1$
											JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE, null //
											, new String[]
												{Messages.getString("OrderFunction.confirmBeatOptionText"), //$NON-NLS-1$
												Messages.getString("OrderFunction.doNotBeatOptionText")} //$NON-NLS-1$
											, Messages.getString("OrderFunction.sendOptionText"), "BeatCheckDialog" //$NON-NLS-1$ //$NON-NLS-2$
											) == JOptionPane.OK_OPTION;
			if (!rc) {
				return;
			}
		}
		// Marks the client source with the action code, appending it to any given source so
		// chained sources keep their history.
		clientSource = clientSource == null ? "bt" : clientSource + ":bt"; //$NON-NLS-1$ //$NON-NLS-2$
		OrderActionResult rc = order.doBest(environment, clientSource);
		warn(rc);
	}

	/**
	 * Makes sure, confirmation is necessary and joins the given order
	 *
	 * @see OrderCheck
	 */
	public static void joinOrder(XTPEnvironment environment, Order order, int confirmReq, String clientSource) {
		if (confirmReq == CONFIRMREQ_ALWAYS) {
			boolean rc = NiftyOptionPane
							.showOptionDialog(XTPEnvironment.findActiveFrame(),
											MessageFormat.format(Messages.getString("OrderFunction.joinCheckDialogText"), //$NON-NLS-1$
															order.getID().toString()), Messages.getString("OrderFunction.joinCheckDialogTitle"), //$NON-NLS-1$
											JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE, null //
											, new String[]
												{Messages.getString("OrderFunction.confirmJoinOptionText"), //$NON-NLS-1$
												Messages.getString("OrderFunction.doNotJoinOptionText")} //$NON-NLS-1$
											, Messages.getString("OrderFunction.sendOptionText"), "JoinCheckDialog" //$NON-NLS-1$ //$NON-NLS-2$
											) == JOptionPane.OK_OPTION;
			if (!rc) {
				return;
			}
		}
		clientSource = clientSource == null ? "jn" : clientSource + ":jn"; //$NON-NLS-1$ //$NON-NLS-2$
		OrderActionResult rc = order.doJoin(environment, clientSource);
		warn(rc);
	}

	/**
	 * Makes sure, confirmation is necessary and sends matches the given order
	 *
	 * @see OrderCheck
	 */
	public static void matchOrder(XTPEnvironment environment, Order order, int confirmReq, String clientSource) {
		if (confirmReq == CONFIRMREQ_ALWAYS) {
			boolean rc = NiftyOptionPane
							.showOptionDialog(XTPEnvironment.findActiveFrame(),
											MessageFormat.format(Messages.getString("OrderFunction.matchCheckDialogText"), //$NON-NLS-1$
															order.getID().toString()), Messages.getString("OrderFunction.matchCheckDialogTitle"), //$NON-NLS-1$
											JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE, null //
											, new String[]
												{Messages.getString("OrderFunction.confirmMatchOptionText"), //$NON-NLS-1$
												Messages.getString("OrderFunction.doNotMatchOptionText")} //$NON-NLS-1$
											, Messages.getString("OrderFunction.sendOptionText"), "MatchCheckDialog" //$NON-NLS-1$ //$NON-NLS-2$
											) == JOptionPane.OK_OPTION;
			if (!rc) {
				return;
			}
		}
		clientSource = clientSource == null ? "mt" : clientSource + ":mt"; //$NON-NLS-1$ //$NON-NLS-2$
		OrderActionResult rc = order.doMatch(environment, clientSource);
		warn(rc);
	}

	/**
	 * Makes sure, confirmation is necessary and sends activates the given order
	 *
	 * @see OrderCheck
	 */
	public static void activateOrder(XTPEnvironment environment, Order order, int confirmReq, String clientSource) {
		OrderParams orderParams = new OrderParams(order.getSnapshot(), true);

		// Activation asks no dialog itself; the confirmation level is passed to the order check
		// instead.
		PriceCheckFlag priceCheckFlag = confirmReqToPriceCheckFlag(confirmReq);
		OrderCheck orderCheck = OrderCheck.checkAll(environment, null, orderParams, true, priceCheckFlag, clientSource);
		if (!orderCheck.passed()) {
			logger.info(TradeNetHandler.addOrderCheckToClientSource(clientSource, orderCheck));
			return;
		}
		clientSource = clientSource == null ? "ac" : clientSource + ":ac"; //$NON-NLS-1$ //$NON-NLS-2$
		OrderActionResult rc = order.doActivate(orderCheck, null, clientSource);
		warn(rc);
	}

	/**
	 * Makes sure, confirmation is necessary and sends deactivates the given order.
	 *
	 * @see OrderCheck
	 */
	public static void deactivateOrder(Order order, int confirmReq, String clientSource) {
		if (confirmReq == CONFIRMREQ_ALWAYS) {
			boolean rc = NiftyOptionPane
							.showOptionDialog(
											XTPEnvironment.findActiveFrame(),
											MessageFormat.format(Messages.getString("OrderFunction.deactivateCheckDialogFormat"), //$NON-NLS-1$
															order.getID().toString()), Messages.getString("OrderFunction.deactivateCheckDialogTitle"), //$NON-NLS-1$
											JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE, null //
											, new String[]
												{
												Messages
																.getString("OrderFunction.confirmDeactivationOptionText"), //$NON-NLS-1$
												Messages.getString("OrderFunction.doNotDeactivateOptionText")} //$NON-NLS-1$
											, Messages.getString("OrderFunction.sendOptionText"), "DeactivateCheckDialog" //$NON-NLS-1$ //$NON-NLS-2$
											) == JOptionPane.OK_OPTION;
			if (!rc) {
				return;
			}
		}
		clientSource = clientSource == null ? "de" : clientSource + ":de"; //$NON-NLS-1$ //$NON-NLS-2$
		OrderActionResult rc = order.doDeactivate(clientSource);
		warn(rc);
	}

	private static String makeAccountIDsStr(Set<Account> accounts) {
		// Callers pass only sets with more than one account; an empty set would return null.
		assert accounts.size() != 0;
		String idsStr = null;
		int i = 0;
		for (Account account : accounts) {
			if (idsStr == null) {
				idsStr = account.getID();
			} else {
				// i counts the accounts already appended, so it never reaches accounts.size()
				// inside the loop; the list ends either at the loop's end or after three IDs.
				if (i == accounts.size()) {
					idsStr += account.getID();
					return idsStr;
				}
				// After three IDs the rest are summarised by count, e.g. 7 accounts show three IDs
				// plus a summary for 4 more.
				if (i == 3) {
					idsStr += MessageFormat.format(Messages.getString("OrderFunction.accountListShortSummary"), //$NON-NLS-1$
									accounts.size() - 3);
					return idsStr;
				}
				idsStr += Messages.getString("OrderFunction.accountListSeparator") + account.getID(); //$NON-NLS-1$
			}
			i++;
		}
		return idsStr;
	}

	/**
	 * Makes an HTML summary of the given {@link Order}.
	 *
	 * @param order
	 * @param preText
	 *            If not <code>null</code>, this text is put just after the &lt;html&gt; tag.
	 * @param width
	 *            If set to a value greater 0, this indicates the table width, otherwise, a width of 100% is used.
	 * @return A HTML-summary of the given order
	 * @see Order
	 */
	private static String makeHTMLOrderBriefSummary(Order order, String preText, int width) {
		StringBuilder sb = new StringBuilder("<html>"); //$NON-NLS-1$

		if (preText != null) {
			sb.append(preText + "<br>"); //$NON-NLS-1$
		}
		sb.append("<table border=0 width="); //$NON-NLS-1$
		if (width <= 0) {
			sb.append("100%"); //$NON-NLS-1$
		} else {
			sb.append(width);
		}
		sb.append(" align=center cellpadding=0>"); //$NON-NLS-1$

		sb.append("<tr><td><nobr>"); //$NON-NLS-1$
		if (order.getIfDoneLeg() == Order.IFDONE_LEG_STOP) {
			sb.append(Messages.getString("OrderFunction.stopOrderName")); //$NON-NLS-1$
		} else if (order.getIfDoneLeg() == Order.IFDONE_LEG_PROFIT) {
			sb.append(Messages.getString("OrderFunction.profitOrderName")); //$NON-NLS-1$
		} else {
			sb.append(Messages.getString("OrderFunction.regularOrderName")); //$NON-NLS-1$
		}
		sb.append("</nobr></td> <td align=center><b>"); //$NON-NLS-1$
		sb.append(order.getID().toString());
		sb.append("</b></td><td align=right>"); //$NON-NLS-1$
		sb.append(Util.formatDateCompact(new Date(order.getCreated())));
		sb.append("</td></tr>"); //$NON-NLS-1$

		sb.append(MessageFormat.format(Messages.getString("OrderFunction.openFormat"), order.getCurrentOpenSize(), order.getCurrentSize())); //$NON-NLS-1$
		int executedSize = order.getExecutedSize();
		if (executedSize != 0) {
			sb.append(MessageFormat.format(Messages.getString("OrderFunction.executedFormat"), executedSize, //$NON-NLS-1$
							Util.formatPrice(order.getExecAveragePrice())));
		}

		sb.append("<tr><td colspan=3><hr noshade size=1 ></td></tr>"); //$NON-NLS-1$

		OrderState[] orderStates = order.getStates();
		// Shows at most the two most recent-indexed states, newest first: with 5 states i runs 1
		// then 0; with 1 state only i = 0. An empty states array starts at -1 and appends no rows.
		for (int i = orderStates.length > 2 ? 1 : orderStates.length - 1; i >= 0; i--) {
			sb.append("<tr><td colspan=3>"); //$NON-NLS-1$
			Date d = new Date(orderStates[i].getChanged());
			if (Util.isToday(d)) {
				sb.append(stf.format(d));
			} else {
				sb.append(sdf.format(d));
			}
			sb.append("&nbsp;<b>"); //$NON-NLS-1$
			sb.append(orderStates[i].getState());
			sb.append("</b></td></tr>"); //$NON-NLS-1$
			sb.append("<tr><td align = \"right\" colspan=3>"); //$NON-NLS-1$
			String stateText = order.getStateText(orderStates, i);
			if (stateText != null) {
				sb.append(stateText);
			}
			sb.append("</td></tr>"); //$NON-NLS-1$
		}
		sb.append("</table></html>"); //$NON-NLS-1$
		return sb.toString();
	}

	/**
	 * Makes an HTML summary of the given orders.
	 *
	 * @param orders
	 * @return A HTML-summary of the given orders
	 * @see Order
	 */
	public static String makeHTMLOrderBriefSummary(Order[] orders) {
		return makeHTMLOrderBriefSummary(orders, null, ORDER_BRIEFSUMMARY_LIMITEDWIDTH);
	}

	/**
	 * Makes an HTML summary of the given orders.
	 *
	 * @param orders
	 * @param preText
	 *            If not <code>null</code>, this text is put just after the &lt;html&gt; tag.
	 * @param width
	 *            If set to a value greater 0, this indicates the table width, otherwise, a width of 100% is used.
	 * @return A HTML-summary of the given orders
	 * @see Order
	 */
	public static String makeHTMLOrderBriefSummary(Order[] orders, String preText, int width) {
		if (orders.length == 1) {
			return makeHTMLOrderBriefSummary(orders[0], preText, width);
		}

		int cntBuyOrders = 0;
		int cntSellOrders = 0;
		int sizeBuyOrders = 0;
		int sizeSellOrders = 0;
		int execSizeBuyOrders = 0;
		int execSizeSellOrders = 0;
		double avgFillBuyOrders = 0;
		double avgFillSellOrders = 0;
		List<String> alreadyCounted = new ArrayList<String>();
		Set<Account> orderAccounts = new HashSet<Account>();

		for (Order o : orders) {
			// Counts an order unless another order with the same if-done parent or OCO group was
			// already counted, so linked legs of one group add their size only once. Orders with
			// neither link are always counted.
			if ((o.getIfDoneParentID() == null && o.getOCOGroup() == null)
							|| (o.getIfDoneParentID() != null && !alreadyCounted.contains(o.getIfDoneParentID().toString())
											|| (o.getOCOGroup() != null && !alreadyCounted.contains(o.getOCOGroup())))) {
				if (o.getType() == Order.TYPE_BUY) {
					cntBuyOrders++;
					sizeBuyOrders += o.getCurrentSize();
					int execSize = o.getExecutedSize();
					execSizeBuyOrders += execSize;
					double d = o.getExecAveragePrice();
					// Accumulates price times executed size so the division after the loop yields
					// a size-weighted average fill, e.g. 100 at 10.0 and 300 at 12.0 give (1000 +
					// 3600) / 400 = 11.5.
					avgFillBuyOrders += (d * execSize);
				} else {
					cntSellOrders++;
					sizeSellOrders += o.getCurrentSize();
					int execSize = o.getExecutedSize();
					execSizeSellOrders += execSize;
					double d = o.getExecAveragePrice();
					avgFillSellOrders += (d * execSize);
				}
				orderAccounts.add(o.getAccount());
				if (o.getIfDoneParentID() != null) {
					alreadyCounted.add(o.getIfDoneParentID().toString());
				}
				if (o.getOCOGroup() != null) {
					alreadyCounted.add(o.getOCOGroup());
				}
			}
		}
		// Divides only when something was executed; otherwise the average stays 0 and is never
		// displayed.
		if (execSizeBuyOrders > 0) {
			avgFillBuyOrders = avgFillBuyOrders / execSizeBuyOrders;
		}
		if (execSizeSellOrders > 0) {
			avgFillSellOrders = avgFillSellOrders / execSizeSellOrders;
		}

		StringBuilder sb = new StringBuilder("<html>"); //$NON-NLS-1$
		if (preText != null) {
			sb.append(preText);
			sb.append("<br>"); //$NON-NLS-1$
		}
		sb.append("<table width=100% align=center cellpadding=0 >"); //$NON-NLS-1$
		if (cntBuyOrders > 0) {
			sb.append(MessageFormat.format(Messages.getString("OrderFunction.buyOrdersCountFormat"), cntBuyOrders)); //$NON-NLS-1$
			// Open size is shown as total current size minus executed size of the counted orders.
			sb.append(MessageFormat.format(Messages.getString("OrderFunction.openSizeFormat"), sizeBuyOrders - execSizeBuyOrders, //$NON-NLS-1$
							sizeBuyOrders));
			if (execSizeBuyOrders > 0) {
				sb.append("<br>"); //$NON-NLS-1$
				sb.append(MessageFormat.format(Messages.getString("OrderFunction.execBuySellFormat"), execSizeBuyOrders, //$NON-NLS-1$
								Util.formatPrice(avgFillBuyOrders)));
			}
			sb.append("</td></tr>"); //$NON-NLS-1$
		}
		if (cntSellOrders > 0) {
			sb.append(MessageFormat.format(Messages.getString("OrderFunction.sellOrdersCountFormat"), cntSellOrders)); //$NON-NLS-1$
			sb.append(MessageFormat.format(Messages.getString("OrderFunction.openSizeFormat"), sizeSellOrders - execSizeSellOrders, //$NON-NLS-1$
							sizeSellOrders));
			if (execSizeSellOrders > 0) {
				sb.append("<br>"); //$NON-NLS-1$
				sb.append(MessageFormat.format(Messages.getString("OrderFunction.execBuySellFormat"), execSizeSellOrders, //$NON-NLS-1$
								Util.formatPrice(avgFillSellOrders)));
			}
			sb.append("</td></tr>"); //$NON-NLS-1$
		}
		if (orderAccounts.size() > 1) {
			sb.append(MessageFormat.format(Messages.getString("OrderFunction.accountsFormat"), orderAccounts.size(), //$NON-NLS-1$
							makeAccountIDsStr(orderAccounts)));
		}
		sb.append("</table></html>"); //$NON-NLS-1$
		return sb.toString();
	}

	/**
	 * Makes sure, confirmation is necessary and cancels all open orders.
	 *
	 * @see OrderCheck
	 */
	public static void cancelAllOpenOrders(OrderManager orderManager, PriceCheckSettings priceCheckSettings, int confirmReq,
					String clientSource) {
		Set<Order> allUnterminatedOrders = orderManager.getAllUnterminatedOrders();
		Order[] orders = allUnterminatedOrders.toArray(new Order[allUnterminatedOrders.size()]);
		clientSource = clientSource == null ? "al" : clientSource + ":al"; //$NON-NLS-1$ //$NON-NLS-2$
		cancelOrders(priceCheckSettings, orders, confirmReq, true, clientSource);
	}

	/**
	 * Makes sure, confirmation is necessary and cancels the given order.
	 *
	 * @see OrderCheck
	 */
	public static boolean cancelOrder(PriceCheckSettings priceCheckSettings, Order order, int confirmReq, String clientSource) {
		return cancelOrders(priceCheckSettings, new Order[]
			{order}, confirmReq, false, clientSource);
	}

	/**
	 * Makes sure, confirmation is necessary and cancels the given orders.
	 *
	 * @see OrderCheck
	 */
	public static boolean cancelOrders(PriceCheckSettings priceCheckSettings, Order[] orders, int confirmReq, boolean allOrders,
					String clientSource) {
		boolean doWarn;
		// Null or empty input cancels nothing and reports failure.
		if (orders == null || orders.length == 0) {
			return false;
		}

		PriceCheckSettings.CancelCheckSettings cancelSettings = priceCheckSettings.getCancelSettings();
		// A cancel-all request forces the confirmation dialog when the cancel settings require it,
		// whatever the caller passed.
		if (allOrders && cancelSettings.confirmCancelAllOrders) {
			confirmReq = OrderFunction.CONFIRMREQ_ALWAYS;
		}

		Set<Account> accounts = new HashSet<Account>();
		for (int i = 0; i < orders.length; i++) {
			accounts.add(orders[i].getAccount());
		}
		// Orders spanning several accounts always ask for confirmation, regardless of confirmReq.
		if (accounts.size() > 1) {
			doWarn = true;
		} else {
			if (confirmReq == CONFIRMREQ_NEVER) {
				doWarn = false;
			} else if (confirmReq == CONFIRMREQ_NORMAL) {
				// In normal mode the cancel settings decide from the number of orders whether to
				// ask.
				doWarn = cancelSettings.shouldWarnAboutCancels(orders.length);
			} else {
				doWarn = true;
			}
		}
		if (doWarn) {
			boolean rc = NiftyOptionPane.showOptionDialog(XTPEnvironment.findActiveFrame(), makeHTMLOrderBriefSummary(orders,
							Messages.getString("OrderFunction.cancelMultipleCheckDialogText"), //$NON-NLS-1$
							ORDER_BRIEFSUMMARY_LIMITEDWIDTH), Messages.getString("OrderFunction.cancelMultipleCheckDialogTitle") //$NON-NLS-1$
							, JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE, null //
							, new String[]
								{Messages.getString("OrderFunction.confirmCancelationOptionText"), //$NON-NLS-1$
								Messages.getString("OrderFunction.doNotCancelOptionText")} //$NON-NLS-1$
							, Messages.getString("OrderFunction.sendOptionText"), "CancelMultipleCheckDialog" //$NON-NLS-1$ //$NON-NLS-2$
							) == JOptionPane.OK_OPTION;
			if (!rc) {
				return false;
			}
		}

		// Do it
		OrderActionResult worstResult = OrderActionResult.OK;
		for (int i = 0; i < orders.length; i++) {
			// Every order is cancelled even after a failure. ERROR outranks any other result, and
			// the first non-OK result is kept otherwise, so a single warning dialog reports the
			// worst outcome.
			OrderActionResult thisResult = orders[i].doCancel(clientSource);
			if (thisResult == OrderActionResult.ERROR) {
				worstResult = thisResult;
			} else if (worstResult == OrderActionResult.OK) {
				worstResult = thisResult;
			}
		}
		warn(worstResult);
		return worstResult == OrderActionResult.OK;
	}

	/**
	 * Makes sure, confirmation is necessary and changes the given order according to the passed parameters.
	 *
	 * @return Indicates whether changing the order succeeded
	 * @see OrderCheck
	 */
	public static boolean changeOrder(XTPEnvironment environment, String changeRID, Order order, int size, double price, double stopPrice,
					double stopOffset, boolean stopOffsetInPercent, OrderExpiry expiry, ReferenceQuote referenceQuote, int confirmReq,
					String clientSource) {
		// -1 is the failure value from size and price lookups, which have already shown their own
		// message; no further dialog is shown here.
		if (size == -1 || price == -1 || stopPrice == -1 || stopOffset == -1) {
			return false;
		}
		OrderChangeParams change = OrderChangeParams.create(order.getSnapshot(), changeRID, null, Integer.valueOf(size),
						Double.valueOf(price), expiry, Double.valueOf(stopPrice), Double.valueOf(stopOffset), Boolean.valueOf(stopOffsetInPercent),
						referenceQuote);
		OrderParams orderParams = new OrderParams(change);
		OrderCheck orderCheck = OrderCheck.checkAll(environment, null, orderParams, true, confirmReqToPriceCheckFlag(confirmReq),
						clientSource);

		if (!orderCheck.passed()) {
			logger.info(TradeNetHandler.addOrderCheckToClientSource(clientSource, orderCheck));
			return false;
		}

		OrderActionResult rc = Order.changeOrder(change, orderCheck, clientSource);
		warn(rc);
		return rc == OrderActionResult.OK;
	}

	/**
	 * Makes sure, confirmation is necessary and changes the given order according to the passed parameters. Relevant properties
	 * concerning price checks are assumed to be unchanged.
	 *
	 * @see OrderCheck
	 */
	public static void changeOrder(XTPEnvironment environment, String changeRID, Order order, int size, double price,
					int confirmReq, String clientSource) {
		// -1 signals that size lookup failed and has already informed the user.
		if (size == -1) {
			return;
		}
		if (price == -1) {
			return;
		}
		OrderChangeParams change = OrderChangeParams.create(order.getSnapshot(), changeRID, null, Integer.valueOf(size),
						Double.valueOf(price), null /* expiry */);
		OrderParams orderParams = new OrderParams(change);
		OrderCheck orderCheck = OrderCheck.checkAll(environment, null, orderParams, true, confirmReqToPriceCheckFlag(confirmReq),
						clientSource);
		if (!orderCheck.passed()) {
			logger.info(TradeNetHandler.addOrderCheckToClientSource(clientSource, orderCheck));
			return;
		}
		OrderActionResult rc = Order.changeOrder(change, orderCheck, clientSource);
		warn(rc);
	}

	/**
	 * Makes sure, confirmation is necessary and accepts the quote
	 *
	 * @see OrderCheck
	 */
	public static boolean acceptQuote(XTPEnvironment environment, Order order, int confirmReq, String clientSource) {
		OrderParams orderParams = new OrderParams(order.getSnapshot());
		OrderCheck orderCheck = OrderCheck.checkAll(environment, null, orderParams, true, confirmReqToPriceCheckFlag(confirmReq),
						clientSource);
		if (!orderCheck.passed()) {
			logger.info(TradeNetHandler.addOrderCheckToClientSource(clientSource, orderCheck));
			return false;
		}

		boolean rc = TradeNetHandler.fillQuoteRequest(order.getID(), orderCheck, clientSource);
		if (!rc) {
			warn(OrderActionResult.ERROR);
		}
		return rc;
	}

	private static void warn(OrderActionResult rc) {
		if (rc == OrderActionResult.UNMODIFIABLE) {
			Util.beep();
			NiftyOptionPane.showMessageDialog(XTPEnvironment.findActiveFrame(), "<HTML><B>" //$NON-NLS-1$
							+ Messages.getString("OrderFunction.orderUnmodifiableDialogText"), //$NON-NLS-1$
							Messages.getString("OrderFunction.orderUnmodifiableDialogTitle"), JOptionPane.ERROR_MESSAGE, //$NON-NLS-1$
							"OrderUnmodifiableDialog"); //$NON-NLS-1$
		} else if (rc == OrderActionResult.ERROR) {
			Util.beep();
			NiftyOptionPane.showMessageDialog(XTPEnvironment.findActiveFrame(), "<HTML><B><FONT COLOR=RED>" //$NON-NLS-1$
							+ Messages.getString("OrderFunction.orderTSErrorDialogText"), //$NON-NLS-1$
							Messages.getString("OrderFunction.orderTSErrorDialogTitle"), JOptionPane.ERROR_MESSAGE, //$NON-NLS-1$
							"OrderTSErrorDialog"); //$NON-NLS-1$
		}
	}

	private double calcPrice(double base, PriceOffset offset) {
		double price = base;
		// A zero base means no usable quote; -1 is returned as the failure value understood by
		// callers.
		if (base == 0) {
			showMessage(Messages.getString("OrderFunction.basePriceUnknownDialogText"), "BasePriceUnknownDialog"); //$NON-NLS-1$ //$NON-NLS-2$
			return -1;
		}
		if (offset != null) {
			if (offset.offset != 0) {
				if (offset.percent) {
					// Percent offsets are relative to the base and rounded to two decimals, e.g.
					// base 50.00 with -1.5% gives 50.00 - 0.75 = 49.25. Absolute offsets are added
					// unrounded.
					price = price + (offset.offset / 100 * base);
					price = Util.roundDecimal(price, 2);
				} else {
					price = price + offset.offset;
				}
			}
		}
		// An offset that drives the price to zero or below is rejected, e.g. base 1.00 with offset
		// -1.00.
		if (price <= 0) {
			showMessage(MessageFormat.format(Messages.getString("OrderFunction.invalidPriceDialogFormat"), price), //$NON-NLS-1$
							"InvalidPriceDialog"); //$NON-NLS-1$
			return -1;
		}
		return price;
	}

	private double getPrice(Order order) {
		if (priceType == PRICETYPE_LIMIT) {
			return calcPrice(order.getCurrentLimit(), priceOffset);
		}
		// Waits up to 2000 ms for the instrument/exchange of the order; if none arrives, -1 aborts
		// the change without a dialog here.
		InstrumentExchange instrumentExchange = order.getInstrumentExchangeForOrder(2000L);
		if (instrumentExchange == null) {
			return -1;
		}
		return getPrice(environment.createTicker(instrumentExchange), order.getAccount());
	}

	private double getPrice(Ticker t, Account account) {
		switch (priceType) {
			case PRICETYPE_LAST: {
				HistTick h = t.getLast();
				if (h != null) {
					return calcPrice(h.val, priceOffset);
				}
				break;
			}
			case PRICETYPE_BID: {
				HistTick h = t.getBid(account);
				if (h != null) {
					return calcPrice(h.val, priceOffset);
				}
				break;
			}
			case PRICETYPE_ASK: {
				HistTick h = t.getAsk(account);
				if (h != null) {
					return calcPrice(h.val, priceOffset);
				}
				break;
			}
			// Limit pricing needs an existing order and is handled by getPrice(Order); from a
			// ticker it is rejected.
			case PRICETYPE_LIMIT: {
				showMessage(Messages.getString("OrderFunction.offsetInvalidDialogText"), "OffsetInvalidDialog"); //$NON-NLS-1$ //$NON-NLS-2$
				return -1;
			}
			case PRICETYPE_OTHER: {
				// "Other" treats the offset as an absolute price, so a percentage or non-positive
				// value is meaningless and rejected.
				if (priceOffset.percent) {
					showMessage(Messages.getString("OrderFunction.percentageInvalidDialogText"), //$NON-NLS-1$
									"PercentageInvalidDialog"); //$NON-NLS-1$
					return -1;
				}
				if (priceOffset.offset <= 0) {
					showMessage(MessageFormat.format(Messages.getString("OrderFunction.invalidAbsolutePriceDialogFormat"), //$NON-NLS-1$
									priceOffset.offset), "InvalidAbsolutePriceDialog"); //$NON-NLS-1$
					return -1;
				}
				return priceOffset.offset;
			}
			// 0 denotes a market price; it is not passed through calcPrice, which would reject 0.
			case PRICETYPE_MARKET: {
				return 0;
			}
		}
		// Reached when no quote of the requested kind exists or priceType is unknown.
		return -1;
	}

	private int getSize(Order order) {
		if (sizeType == SIZETYPE_UNCHANGED) {
			return order.getCurrentSize();
		}
		// Waits up to 2000 ms for the instrument/exchange of the order before looking up the size
		// group.
		return getSize(order.getInstrumentExchangeForOrder(2000L));
	}

	private int getSize(InstrumentExchange instrumentExchange) {
		switch (sizeType) {
			case SIZETYPE_GROUPA:
			case SIZETYPE_GROUPB:
			case SIZETYPE_GROUPC:
			case SIZETYPE_GROUPD: {
				SizeGroup sizeGroup = environment.getSizeGroup(instrumentExchange);
				if (sizeGroup.getSize(sizeType) == -1) {
					// Group letter is derived from the constant, e.g. SIZETYPE_GROUPC (2) gives
					// 'A' + 2 = 'C'; the group constants must stay 0 to 3 for this.
					showMessage(MessageFormat.format(Messages.getString("OrderFunction.noSizeInGroupDialogFormat"), //$NON-NLS-1$
									String.valueOf((char) ('A' + sizeType)), XTPMain.getPreferredSymbol(instrumentExchange)), "NoSizeInGroupDialog"); //$NON-NLS-1$
					return -1;
				}
				return sizeGroup.getSize(sizeType);
			}
			case SIZETYPE_UNCHANGED: {
				showMessage(Messages.getString("OrderFunction.unchangedInvalidDialogText"), "UnchangedInvalidDialog"); //$NON-NLS-1$ //$NON-NLS-2$
				return -1;
			}
			case SIZETYPE_OTHER: {
				return sizeExtra;
			}
			default: {
				return -1;
			}
		}
	}

	/**
	 * Creates params for a stop order and makes sure user interaction is done and valid.
	 */
	public static OrderCreateParams createStopOrderParams(XTPEnvironment environment, Account account, InstrumentExchange instrumentExchange,
					int type, int size, double price, double stopPrice, OrderExpiry expiry, String restrictions, double ifDoneProfit,
					boolean ifDoneProfitAbsolute, double ifDoneStop, boolean ifDoneStopAbsolute) {
		if (!checkAccount(account)) {
			return null;
		}
		if (size == -1) {
			return null;
		}
		if (price == -1) {
			return null;
		}
		OrderParams orderParams = new OrderParams(account, instrumentExchange.getInstrument().getID(),
						instrumentExchange.getExchange(), true, type, size, price, 0, stopPrice, 0, false, null, restrictions,
						ifDoneProfit, ifDoneProfitAbsolute, ifDoneStop, ifDoneStopAbsolute, false, null, null);

		String orderComment = OrderCheck.checkComment(environment, instrumentExchange, orderParams, null);
		// A null comment means the user cancelled or the check failed, so nothing is created.
		if (orderComment == null) {
			return null;
		}

		// A missing expiry defaults to good-for-day at the exchange.
		return new OrderCreateParams(orderParams, instrumentExchange, null, 0, expiry == null ? getGFDExpiry(instrumentExchange) : expiry,
						null, -1, 0, orderComment, 0, false, null);
	}

	/**
	 * Creates params for an order and makes sure user interaction is done and valid.
	 */
	public static OrderCreateParams createNormalOrderParams(XTPEnvironment environment, Account account, InstrumentExchange instrumentExchange,
					int type, int size, double price, OrderExpiry expiry, String restrictions) {
		if (!checkAccount(account)) {
			return null;
		}
		if (size == -1) {
			return null;
		}
		if (price == -1) {
			return null;
		}
		OrderParams orderParams = new OrderParams(account, instrumentExchange.getInstrument().getID(),
						instrumentExchange.getExchange(), true, type, size, price, 0, 0, 0, false, null, restrictions,
						0, false, 0, false, false, null, null);

		String orderComment = OrderCheck.checkComment(environment, instrumentExchange, orderParams, null);
		if (orderComment == null) {
			return null;
		}

		return new OrderCreateParams(orderParams, instrumentExchange, null, 0, expiry == null ? getGFDExpiry(instrumentExchange) : expiry,
						null, -1, 0, orderComment, 0, false, null);
	}

	/**
	 * Makes sure, confirmation is necessary and sends the given order together with all dependent orders as a group.
	 *
	 * @return Indicates whether sendig the order was successful
	 * @see OrderCheck#checkAll(XTPEnvironment, InstrumentExchange, OrderParams, boolean, PriceCheckFlag, String)
	 */
	public static boolean checkAndSendGroupOrder(XTPEnvironment environment, String groupID, OrderGroupType groupType, int confirmReq,
			String clientSource, OrderCreateParams... orders) {
		// Every order in the group must pass its check; only the last check is handed on when
		// sending the group.
		OrderCheck lastOrderCheck = null;

		// An empty group sends with a null check.
		for (int i = 0; i < orders.length; i++) {
			OrderCreateParams createOrderParams = orders[i];

			OrderCheck orderCheck = OrderCheck.checkAll(environment, createOrderParams.instrumentExchange, createOrderParams.orderParams,
					true, confirmReqToPriceCheckFlag(confirmReq), clientSource);

			logger.info("Order " + i + "check: " +  
					TradeNetHandler.addOrderCheckToClientSource(clientSource, orderCheck));

			if (!orderCheck.passed()) {
				return false;
			}

			lastOrderCheck = orderCheck;
		}

		boolean rc = TradeNetHandler.sendOrderGroup(groupID, groupType, lastOrderCheck, clientSource, orders);
		if (!rc) {
			warn(OrderActionResult.ERROR);
		}
		return rc;
	}

	/**
	 * Makes sure, confirmation is necessary and sends the given order together with all dependent orders.
	 *
	 * @return Indicates whether sendig the order was successful
	 * @see OrderCheck#checkAll(XTPEnvironment, InstrumentExchange, OrderParams, boolean, PriceCheckFlag, String)
	 */
	public static boolean checkAndSendOldOCOOrder(XTPEnvironment environment, OrderCreateParams orderCreateParams, double ocoStop,
					boolean ocoStopAbsolute, int confirmReq, String clientSource) {
		if (orderCreateParams == null) {
			return false;
		}

		OrderCheck orderCheck = OrderCheck.checkAll(environment, orderCreateParams.instrumentExchange, orderCreateParams.orderParams,
						true, confirmReqToPriceCheckFlag(confirmReq), clientSource);

		if (!orderCheck.passed()) {
			logger.info(TradeNetHandler.addOrderCheckToClientSource(clientSource, orderCheck));
			return false;
		}

		boolean rc = TradeNetHandler.sendOldOCOOrder(orderCheck, clientSource, orderCreateParams, ocoStop, ocoStopAbsolute);
		if (!rc) {
			warn(OrderActionResult.ERROR);
		}
		return rc;
	}

	/**
	 * Makes sure, confirmation is necessary and sends the given order together with all dependent orders.
	 *
	 * @return Indicates whether sendig the order was successful
	 * @see OrderCheck#checkAll(XTPEnvironment, InstrumentExchange, OrderParams, boolean, PriceCheckFlag, String)
	 */
	public static boolean checkAndSendOrder(XTPEnvironment environment, String rid, OrderCreateParams orderCreateParams, int confirmReq,
					String clientSource) {
		if (orderCreateParams == null) {
			return false;
		}

		OrderCheck orderCheck = OrderCheck.checkAll(environment, orderCreateParams.instrumentExchange, orderCreateParams.orderParams,
						true, confirmReqToPriceCheckFlag(confirmReq), clientSource);

		if (!orderCheck.passed()) {
			logger.info(TradeNetHandler.addOrderCheckToClientSource(clientSource, orderCheck));
			return false;
		}

		boolean rc = TradeNetHandler.sendOrder(rid, orderCheck, clientSource, orderCreateParams);
		if (!rc) {
			warn(OrderActionResult.ERROR);
		}
		return rc;
	}

	/**
	 * Makes sure, confirmation is necessary and sends a stop order and optionally profit and stop orders dependent on trigger.
	 *
	 * @return Indicates whether sendig the order was successful
	 * @see OrderCheck
	 */
	public static boolean sendStopOrder(XTPEnvironment environment, Account account, InstrumentExchange instrumentExchange, int type,
			int size, double price, double stopPrice, OrderExpiry expiry, String restrictions, double ifDoneProfit,
			boolean ifDoneProfitAbsolute, double ifDoneStop, boolean ifDoneStopAbsolute, int confirmReq, String clientSource) {
		OrderCreateParams orderCreateParams = createStopOrderParams(environment, account, instrumentExchange, type, size, price, stopPrice,
						expiry, restrictions, ifDoneProfit, ifDoneProfitAbsolute, ifDoneStop, ifDoneStopAbsolute);
		if (orderCreateParams == null) {
			return false;
		}
		return checkAndSendOrder(environment, null, orderCreateParams, confirmReq, clientSource);
	}

	/**
	 * Makes sure, confirmation is necessary and sends a an order and optionally a stop order dependent on trigger
	 *
	 * @return Indicates whether sendig the order was successful
	 * @see OrderCheck
	 */
	public static boolean sendOrder(XTPEnvironment environment, Account account, InstrumentExchange instrumentExchange, int type,
					int size, double price, OrderExpiry expiry, String restrictions, double ocoStop, int confirmReq, String clientSource) {
		OrderCreateParams orderCreateParams = createNormalOrderParams(environment, account, instrumentExchange, type, size, price, expiry,
						restrictions);
		return checkAndSendOldOCOOrder(environment, orderCreateParams, ocoStop, false, confirmReq, clientSource);
	}

	/**
	 * Makes sure user interaction is done and valid and {@link TradeNetHandler#sendClosePositionOrder(Account, int, InstrumentExchange, String, OrderExpiry, String)
	 * sends} an order to close a position for the given {@link InstrumentExchange}.
	 */
	public static void sendClosePositionOrder(Account account, Ticker t, int type, int size, String clientSource) {
		if (!checkAccount(account)) {
			return;
		}
		if (size == -1) {
			return;
		}

		InstrumentExchange instrumentExchange = t.getInstrumentExchange();
		boolean rc = TradeNetHandler.sendClosePositionOrder(account, type, instrumentExchange, Integer.toString(size),
						getGFDExpiry(instrumentExchange), clientSource);
		if (!rc) {
			warn(OrderActionResult.ERROR);
		}
	}

	/**
	 * Makes sure, confirmation is necessary and sends an order and optionally profit and stop orders dependent on trigger.
	 *
	 * @see OrderCheck
	 */
	public static void sendIfDoneOrder(XTPEnvironment environment, Account account, InstrumentExchange instrumentExchange, int type,
					int size, double price, OrderExpiry expiry, String restrictions, double ocoStop, boolean ocoStopAbsolute,
					double ifDoneProfit, boolean ifDoneProfitAbsolute, double ifDoneStop, boolean ifDoneStopAbsolute, int confirmReq,
					String clientSource) {
		if (!checkAccount(account)) {
			return;
		}
		if (size == -1) {
			return;
		}
		if (price == -1) {
			return;
		}
		OrderParams orderParams = new OrderParams(account, instrumentExchange.getInstrument().getID(),
						instrumentExchange.getExchange(), true, type, size, price, 0, 0, 0, false, null, restrictions,
						ifDoneProfit, ifDoneProfitAbsolute, ifDoneStop, ifDoneStopAbsolute, false, null, null);
		OrderCheck orderCheck = OrderCheck.checkAll(environment, instrumentExchange, orderParams, true, confirmReqToPriceCheckFlag(confirmReq),
						clientSource);
		if (!orderCheck.passed()) {
			logger.info(TradeNetHandler.addOrderCheckToClientSource(clientSource, orderCheck));
			return;
		}

		String orderComment = OrderCheck.checkComment(environment, instrumentExchange, orderParams, null);
		if (orderComment == null) {
			return;
		}
		boolean rc = TradeNetHandler
						.sendOldOCOOrder(orderCheck, clientSource, new OrderCreateParams(orderParams, instrumentExchange, null, 0,
										expiry == null ? getGFDExpiry(instrumentExchange) : expiry, null, -1, 0,
										orderComment, 0, false, null), ocoStop, ocoStopAbsolute);
		if (!rc) {
			warn(OrderActionResult.ERROR);
		}
	}

	/**
	 * Performs the order operation and shows notification messages, when warranted.
	 *
	 * @param trigger
	 *            Describes the trigger, used in notification messages
	 * @see OrderCheck
	 */
	public void perform(String clientSource, String trigger) {
		switch (action) {
			case ACTION_BUY:
			case ACTION_SELL: {
				// When explicit order-creation costs are enabled, buy and sell hotkeys always ask
				// for confirmation, overriding the configured value for this and later calls.
				if (XTPMain.explicitOrderCreationCosts_enabled) {
					confirmReq = OrderFunction.CONFIRMREQ_ALWAYS;
				}

				InstrumentExchange instrumentExchange = environment.requestHotkeyInstrumentExchange();
				if (instrumentExchange == null) {
					showCouldNotSendOrderMessage(Messages.getString("OrderFunction.noInstrumentSelectedDialogText"), trigger, //$NON-NLS-1$
									"NoInstrumentSelectedDialog"); //$NON-NLS-1$
					return;
				}

				Account account = environment.requestHotkeyAccount();
				if (!checkAccount(account)) {
					return;
				}

				int size = getSize(instrumentExchange);
				// Zero and the failure value -1 both stop the order; a failed lookup then shows
				// this message after its own.
				if (size <= 0) {
					showCouldNotSendOrderMessage(Messages.getString("OrderFunction.sizeIsZeroDialogText"), trigger, //$NON-NLS-1$
									"SizeIsZeroDialog"); //$NON-NLS-1$
					return;
				}

				// A failed price lookup yields -1, which sendOrder rejects through
				// createNormalOrderParams without sending.
				double price = getPrice(environment.createTicker(instrumentExchange), account);
				sendOrder(environment, account, instrumentExchange, action == ACTION_BUY ? 0 : 1, size,
								price, null, null, 0, confirmReq, clientSource);
				break;
			}
			case ACTION_CHANGE:
			case ACTION_CANCEL:
			case ACTION_ACTIVATE:
			case ACTION_DEACTIVATE: {
				// Change, cancel, activate and deactivate act on exactly one selected order.
				if (environment.requestHotkeyOrderCount() > 1) {
					showCouldNotSendOrderMessage(Messages.getString("OrderFunction.tooManyOrdersSelectedDialogText"), trigger, //$NON-NLS-1$
									"TooManyOrdersSelectedDialog"); //$NON-NLS-1$
					return;
				}

				Order order = environment.requestHotkeyOrder();
				if (order == null) {
					showCouldNotSendOrderMessage(Messages.getString("OrderFunction.noOrderSelectedDialogText"), trigger, //$NON-NLS-1$
									"NoOrderSelectedDialog"); //$NON-NLS-1$
					return;
				}
				if (action == ACTION_CANCEL) {
					cancelOrder(environment.getPriceCheckSettings(), order, confirmReq, clientSource);
					break;
				}
				if (action == ACTION_ACTIVATE) {
					activateOrder(environment, order, confirmReq, clientSource);
					break;
				}
				if (action == ACTION_DEACTIVATE) {
					deactivateOrder(order, confirmReq, clientSource);
					break;
				}
				// Only ACTION_CHANGE reaches this point; the other order actions break out above.
				int size = getSize(order);
				if (size <= 0) {
					showCouldNotSendOrderMessage(Messages.getString("OrderFunction.sizeIsZeroDialogText"), trigger, //$NON-NLS-1$
									"SizeIsZeroDialog"); //$NON-NLS-1$
					return;
				}
				double price = getPrice(order);
				changeOrder(environment, null, order, size, price, confirmReq, clientSource);
				break;
			}
		}
	}

	public void setAction(String actionStr) {
		int newAction = -1;
		// Matching is case-insensitive; a null string throws.
		actionStr = actionStr.toLowerCase();
		if ("buy".equals(actionStr)) { //$NON-NLS-1$
			newAction = ACTION_BUY;
		} else if ("sell".equals(actionStr)) { //$NON-NLS-1$
			newAction = ACTION_SELL;
		} else if ("change".equals(actionStr)) { //$NON-NLS-1$
			newAction = ACTION_CHANGE;
		} else if ("cancel".equals(actionStr)) { //$NON-NLS-1$
			newAction = ACTION_CANCEL;
		} else if ("activate".equals(actionStr)) { //$NON-NLS-1$
			newAction = ACTION_ACTIVATE;
		} else if ("deactivate".equals(actionStr)) { //$NON-NLS-1$
			newAction = ACTION_DEACTIVATE;
		}
		// Unknown strings leave the current value unchanged; the same holds for size type, price
		// type and confirmation.
		if (newAction != -1) {
			action = newAction;
		}
	}

	public String getActionString() {
		switch (action) {
			case ACTION_BUY: {
				return Messages.getString("OrderFunction.buyActionName"); //$NON-NLS-1$
			}
			case ACTION_SELL: {
				return Messages.getString("OrderFunction.sellActionName"); //$NON-NLS-1$
			}
			case ACTION_CHANGE: {
				return Messages.getString("OrderFunction.changeActionName"); //$NON-NLS-1$
			}
			case ACTION_CANCEL: {
				return Messages.getString("OrderFunction.cancelActionName"); //$NON-NLS-1$
			}
			case ACTION_ACTIVATE: {
				return Messages.getString("OrderFunction.activateActionName"); //$NON-NLS-1$
			}
			case ACTION_DEACTIVATE: {
				return Messages.getString("OrderFunction.deactivateActionName"); //$NON-NLS-1$
			}
		}
		return "?"; //$NON-NLS-1$
	}

	public void setSizeType(String sizeStr) {
		int newSizeType = -1;
		sizeStr = sizeStr.toLowerCase();
		if ("group a".equals(sizeStr)) { //$NON-NLS-1$
			newSizeType = SIZETYPE_GROUPA;
		} else if ("group b".equals(sizeStr)) { //$NON-NLS-1$
			newSizeType = SIZETYPE_GROUPB;
		} else if ("group c".equals(sizeStr)) { //$NON-NLS-1$
			newSizeType = SIZETYPE_GROUPC;
		} else if ("group d".equals(sizeStr)) { //$NON-NLS-1$
			newSizeType = SIZETYPE_GROUPD;
		} else if ("unchanged".equals(sizeStr)) { //$NON-NLS-1$
			newSizeType = SIZETYPE_UNCHANGED;
		} else if ("other".equals(sizeStr)) { //$NON-NLS-1$
			newSizeType = SIZETYPE_OTHER;
		}
		if (newSizeType != -1) {
			sizeType = newSizeType;
		}
	}

	public String getSizeTypeString() {
		switch (sizeType) {
			case SIZETYPE_GROUPA: {
				return "Group A"; //$NON-NLS-1$
			}
			case SIZETYPE_GROUPB: {
				return "Group B"; //$NON-NLS-1$
			}
			case SIZETYPE_GROUPC: {
				return "Group C"; //$NON-NLS-1$
			}
			case SIZETYPE_GROUPD: {
				return "Group D"; //$NON-NLS-1$
			}
			case SIZETYPE_UNCHANGED: {
				return "Unchanged"; //$NON-NLS-1$
			}
		}
		// SIZETYPE_OTHER and any unknown value map to "Other".
		return "Other"; //$NON-NLS-1$
	}

	/**
	 * Returns a translated user display name the size type.
	 *
	 * @return A translated user display name the size type
	 */
	public String getSizeTypeDisplayString() {
		switch (sizeType) {
			case SIZETYPE_GROUPA: {
				return Messages.getString("OrderFunction.groupASizeTypeName"); //$NON-NLS-1$
			}
			case SIZETYPE_GROUPB: {
				return Messages.getString("OrderFunction.groupBSizeTypeName"); //$NON-NLS-1$
			}
			case SIZETYPE_GROUPC: {
				return Messages.getString("OrderFunction.groupCSizeTypeName"); //$NON-NLS-1$
			}
			case SIZETYPE_GROUPD: {
				return Messages.getString("OrderFunction.groupDSizeTypeName"); //$NON-NLS-1$
			}
			case SIZETYPE_UNCHANGED: {
				return Messages.getString("OrderFunction.unchangedSizeTypeName"); //$NON-NLS-1$
			}
		}
		return Messages.getString("OrderFunction.otherSizeTypeName"); //$NON-NLS-1$
	}

	/**
	 * Returns translated user display name for the internal size representation.
	 *
	 * @return A translated user display name for the internal size representation
	 */
	public String getSizeString() {
		if (sizeType == SIZETYPE_OTHER) {
			return Util.formatSize(sizeExtra);
		}
		return getSizeTypeDisplayString();
	}

	/**
	 * Appends the signed offset text, if any, to the given text.
	 */
	public String foo(String text, PriceOffset offset) {
		if (offset != null) {
			text = text + offset.getText(true);
		}
		return text;
	}

	/**
	 * The {@link OrderCheck#checkAll(XTPEnvironment, InstrumentExchange, OrderParams, boolean, PriceCheckFlag, String) order check}
	 * is parametrized with respect to {@link #getConfirmReq confirmReq}: In particular, if {@link #getConfirmReq confirmReq} is
	 * either {@link #CONFIRMREQ_ALWAYS CONFIRMREQ_ALWAYS} or {@link #CONFIRMREQ_NEVER CONFIRMREQ_NEVER}, an appropriate
	 * {@link PriceCheckFlag} is passed for the check.
	 */
	public void setConfirmReq(String text) {
		int newConfirmReq = stringToConfirmReq(text);
		if (newConfirmReq != -1) {
			confirmReq = newConfirmReq;
		}
	}

	/**
	 * Returns a translated user display name for the confirm request value.
	 *
	 * @return A translated user display name for the confirm request value
	 */
	public String getConfirmReqDisplayString() {
		switch (confirmReq) {
			case CONFIRMREQ_NORMAL: {
				return Messages.getString("OrderFunction.normalConfirmRequestType"); //$NON-NLS-1$
			}
			case CONFIRMREQ_NEVER: {
				return Messages.getString("OrderFunction.neverConfirmRequestType"); //$NON-NLS-1$
			}
		}
		// CONFIRMREQ_ALWAYS and any unknown value display as "always".
		return Messages.getString("OrderFunction.alwaysConfirmRequestType"); //$NON-NLS-1$
	}

	/**
	 * Returns the internal confirm request value, represented by the given <code>text</code>.
	 *
	 * @param text
	 *            The text to be converted
	 * @return The confirm flag <code>text</code> represents or <code>-1</code>, if <code>text</code> represents none.
	 */
	public static int stringToConfirmReq(String text) {
		int newConfirmReq = -1;
		if (text == null) {
			return newConfirmReq;
		}

		text = text.toLowerCase();
		if ("always".equals(text)) { //$NON-NLS-1$
			newConfirmReq = CONFIRMREQ_ALWAYS;
		} else if ("normal".equals(text)) { //$NON-NLS-1$
			newConfirmReq = CONFIRMREQ_NORMAL;
		} else if ("never".equals(text)) { //$NON-NLS-1$
			newConfirmReq = CONFIRMREQ_NEVER;
		}
		return newConfirmReq;
	}

	/**
	 * Returns the dotfile string for the passed <code>confirmReq</code> value. The returned string is configuration file
	 * representation and should not be displayed to the user, as it is not translated.
	 *
	 * @param confirmReq
	 *            A internal confirm request value, e.g. {@link #CONFIRMREQ_ALWAYS CONFIRMREQ_ALWAYS}.
	 * @return A configuration file representation of the given <code>confirmReq</code> value.
	 */
	public static String confirmReqToString(int confirmReq) {
		switch (confirmReq) {
			case (CONFIRMREQ_NORMAL): {
				return "Normal"; //$NON-NLS-1$
			}
			case (CONFIRMREQ_NEVER): {
				return "Never"; //$NON-NLS-1$
			}
		}
		// Unknown values are written as "Always", so reading them back yields CONFIRMREQ_ALWAYS.
		return "Always"; //$NON-NLS-1$
	}

	/**
	 * Converts the given internal confirm request value to a {@link PriceCheckFlag}.
	 *
	 * @return A {@link PriceCheckFlag} created from the given internal confirm request value.
	 */
	public static PriceCheckFlag confirmReqToPriceCheckFlag(int confirmReq) {
		switch (confirmReq) {
			case CONFIRMREQ_ALWAYS: {
				return PriceCheckFlag.ALWAYS;
			}
			case CONFIRMREQ_NEVER: {
				return PriceCheckFlag.NEVER;
			}
			case CONFIRMREQ_NORMAL:
			// Unknown values fall back to normal price checking.
			default: {
				return PriceCheckFlag.NORMAL;
			}
		}
	}

	public void setPriceType(String priceStr) {
		int newPriceType = -1;
		priceStr = priceStr.toLowerCase();
		if ("last".equals(priceStr)) { //$NON-NLS-1$
			newPriceType = PRICETYPE_LAST;
		} else if ("bid".equals(priceStr)) { //$NON-NLS-1$
			newPriceType = PRICETYPE_BID;
		} else if ("ask".equals(priceStr)) { //$NON-NLS-1$
			newPriceType = PRICETYPE_ASK;
		} else if ("limit".equals(priceStr)) { //$NON-NLS-1$
			newPriceType = PRICETYPE_LIMIT;
		} else if ("other".equals(priceStr)) { //$NON-NLS-1$
			newPriceType = PRICETYPE_OTHER;
		} else if ("market".equals(priceStr)) { //$NON-NLS-1$
			newPriceType = PRICETYPE_MARKET;
		}
		if (newPriceType != -1) {
			priceType = newPriceType;
		}
	}

	public String getPriceOffsetString() {
		if (priceOffset == null) {
			return ""; //$NON-NLS-1$
		}
		return priceOffset.getText(true);
	}

	public String getPriceTypeString() {
		switch (priceType) {
			case PRICETYPE_LAST: {
				return "Last"; //$NON-NLS-1$
			}
			case PRICETYPE_BID: {
				return "Bid"; //$NON-NLS-1$
			}
			case PRICETYPE_ASK: {
				return "Ask"; //$NON-NLS-1$
			}
			case PRICETYPE_LIMIT: {
				return "Limit"; //$NON-NLS-1$
			}
			case PRICETYPE_MARKET: {
				return "Market"; //$NON-NLS-1$
			}
		}
		return "Other"; //$NON-NLS-1$
	}

	public String getPriceString() {
		switch (priceType) {
			case PRICETYPE_LAST: {
				return foo(Messages.getString("OrderFunction.lastPriceTypeName"), priceOffset); //$NON-NLS-1$
			}
			case PRICETYPE_BID: {
				return foo(Messages.getString("OrderFunction.bidPriceTypeName"), priceOffset); //$NON-NLS-1$
			}
			case PRICETYPE_ASK: {
				return foo(Messages.getString("OrderFunction.askPriceTypeName"), priceOffset); //$NON-NLS-1$
			}
			case PRICETYPE_LIMIT: {
				return foo(Messages.getString("OrderFunction.limitPriceTypeName"), priceOffset); //$NON-NLS-1$
			}
			case PRICETYPE_OTHER: {
				// For "Other" the offset is the absolute price, shown without a sign.
				return priceOffset.getText(false);
			}
		}
		// Reached for PRICETYPE_MARKET and any unknown value.
		return Messages.getString("OrderFunction.marketPriceTypeName"); //$NON-NLS-1$
	}

	public int getAction() {
		return action;
	}

	public void setAction(int action) {
		this.action = action;
	}

	public int getSizeType() {
		return sizeType;
	}

	public void setSizeType(int sizeType) {
		this.sizeType = sizeType;
	}

	public int getSizeExtra() {
		return sizeExtra;
	}

	public void setSizeExtra(int sizeExtra) {
		this.sizeExtra = sizeExtra;
	}

	public int getPriceType() {
		return priceType;
	}

	public void setPriceType(int priceType) {
		this.priceType = priceType;
	}

	public PriceOffset getPriceOffset() {
		return priceOffset;
	}

	public void setPriceOffset(PriceOffset priceOffset) {
		this.priceOffset = priceOffset;
	}

	public int getConfirmReq() {
		return confirmReq;
	}

	public void setConfirmReq(int confirmReq) {
		this.confirmReq = confirmReq;
	}

	public String getParamString(boolean ignoreAction) {
		if (!ignoreAction) {
			switch (action) {
				case ACTION_CANCEL:
				case ACTION_ACTIVATE:
				case ACTION_DEACTIVATE: {
					// These actions use no size or price, so only the confirmation mode is shown.
					return MessageFormat.format(Messages.getString("OrderFunction.shortParamStringFormat"), //$NON-NLS-1$
									getConfirmReqDisplayString());
				}
			}
		}
		return MessageFormat.format(Messages.getString("OrderFunction.longParamStringFormat"), //$NON-NLS-1$
						getSizeString(), getPriceString(), getConfirmReqDisplayString());
	}
}
