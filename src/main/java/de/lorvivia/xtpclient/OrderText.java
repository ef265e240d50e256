/*
 * Turns order data into localized display text: field labels, buy/sell and limit-type names,
 * prices with currency, expiry descriptions, state names and an HTML parameter table. Most methods
 * look up a message key with Messages.getString and, where values must be inserted, fill an ICU
 * MessageFormat pattern. getOrderParameterTable is the main composite path: it reads an
 * OrderSnapshot, works out limit, stop mode and stop price (taking some from the partner in a
 * complete two-member OCO group), and appends rows through row using the smaller formatting
 * helpers. The XTPMain flags customer_cd and mspidAlwaysWKN change how prices, currencies, WKN and
 * expiry are rendered. The class holds no mutable state and is used only through static methods.
 */
package de.lorvivia.xtpclient;

import com.ibm.icu.text.MessageFormat;

import de.lorvivia.clienttoolkit.Util;
import de.lorvivia.toolkit.history.HistoryPeriod;
import de.lorvivia.xtpclient.orders.Order;
import de.lorvivia.xtpclient.orders.OrderBasicStatus;
import de.lorvivia.xtpclient.orders.OrderExpiry;
import de.lorvivia.xtpclient.orders.OrderGroup;
import de.lorvivia.xtpclient.orders.OrderGroupType;
import de.lorvivia.xtpclient.orders.OrderSnapshot;
import de.lorvivia.xtpclient.orders.OrderStatus;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

public final class OrderText {
	/**
	 * Private so the class cannot be instantiated.
	 */
	private OrderText() {}

	/**
	 * Holds the four message keys for one order kind, one for each pairing of market/limit with
	 * buy/sell; getLimitTypeText picks a group by stop mode and then one key by direction and
	 * limit.
	 */
	private static final class LimitTypeKeys {
		private final String marketBuyKey;
		private final String marketSellKey;
		private final String limitBuyKey;
		private final String limitSellKey;

		public LimitTypeKeys(String marketBuyKey, String marketSellKey, String limitBuyKey, String limitSellKey) {
			this.marketBuyKey = marketBuyKey;
			this.marketSellKey = marketSellKey;
			this.limitBuyKey = limitBuyKey;
			this.limitSellKey = limitSellKey;
		}
	}

	/**
	 * Default group, kept for plain orders, for STOPMODE_STOP with a zero limit2, and for any stop
	 * mode the switch does not list.
	 */
	private static final LimitTypeKeys NORMAL_LIMIT_TYPE_KEYS =
		new LimitTypeKeys("OrderText.limitType.marketBuy", "OrderText.limitType.marketSell",
				  "OrderText.limitType.limitBuy", "OrderText.limitType.limitSell");
	private static final LimitTypeKeys STOP_LIMIT_TYPE_KEYS =
		new LimitTypeKeys("OrderText.limitType.stopMarketBuy", "OrderText.limitType.stopMarketSell",
				  "OrderText.limitType.stopLimitBuy", "OrderText.limitType.stopLimitSell");
	private static final LimitTypeKeys DISCRETIONARY_LIMIT_TYPE_KEYS =
		new LimitTypeKeys("OrderText.limitType.discretionaryMarketBuy", "OrderText.limitType.discretionaryMarketSell",
				  "OrderText.limitType.discretionaryLimitBuy", "OrderText.limitType.discretionaryLimitSell");
	private static final LimitTypeKeys TRAILING_STOP_LIMIT_TYPE_KEYS =
		new LimitTypeKeys("OrderText.limitType.trailingStopMarketBuy", "OrderText.limitType.trailingStopMarketSell",
				  "OrderText.limitType.trailingStopLimitBuy", "OrderText.limitType.trailingStopLimitSell");
	private static final LimitTypeKeys DYNABEAT_LIMIT_TYPE_KEYS =
		new LimitTypeKeys("OrderText.limitType.dynabeatMarketBuy", "OrderText.limitType.dynabeatMarketSell",
				  "OrderText.limitType.dynabeatLimitBuy", "OrderText.limitType.dynabeatLimitSell");
	private static final LimitTypeKeys OCO_LIMIT_TYPE_KEYS =
		new LimitTypeKeys("OrderText.limitType.ocoMarketBuy", "OrderText.limitType.ocoMarketSell",
				  "OrderText.limitType.ocoLimitBuy", "OrderText.limitType.ocoLimitSell");

	/**
	 * Picks the message key from the order kind and direction. buySell TYPE_SELL means sell and
	 * anything else means buy, and a limit of zero selects the market variant.
	 */
	public static String getLimitTypeText(boolean quoteRequest, int buySell,
					      int stopMode, double limit, double limit2) {
		// Quote requests skip the stop-mode and limit checks, so only the direction affects their
		// text.
		if (quoteRequest) {
			if (buySell == Order.TYPE_SELL) return Messages.getString("OrderText.limitType.quoteRequestSell");
			else return Messages.getString("OrderText.limitType.quoteRequestBuy");
		}

		LimitTypeKeys keys = NORMAL_LIMIT_TYPE_KEYS;

		// Stop modes other than the STOPMODE_* values keep the normal keys.
		switch (stopMode) {
		case Order.STOPMODE_STOP:
			// In STOPMODE_STOP a nonzero limit2 is a stop price, which makes it a stop order.
			if (limit2 != 0.0) keys = STOP_LIMIT_TYPE_KEYS;
			break;
		case Order.STOPMODE_DISCRETIONARY:
			keys = DISCRETIONARY_LIMIT_TYPE_KEYS;
			break;
		case Order.STOPMODE_TRAILING_STOP:
			keys = TRAILING_STOP_LIMIT_TYPE_KEYS;
			break;
		case Order.STOPMODE_DYNABEAT:
			keys = DYNABEAT_LIMIT_TYPE_KEYS;
			break;
		case Order.STOPMODE_OCO:
			keys = OCO_LIMIT_TYPE_KEYS;
			break;
		}

		String key;

		// Example: TYPE_SELL, STOPMODE_DISCRETIONARY and limit 0 give the discretionaryMarketSell
		// key; a buy with STOPMODE_TRAILING_STOP and limit 12.5 gives trailingStopLimitBuy.
		if (buySell == Order.TYPE_SELL) {
			if (limit != 0.0) key = keys.limitSellKey;
			else key = keys.marketSellKey;
		} else {
			if (limit != 0.0) key = keys.limitBuyKey;
			else key = keys.marketBuyKey;
		}

		return Messages.getString(key);
	}

	public static String getBuySellText(int buySell) {
		if (buySell == Order.TYPE_SELL) return Messages.getString("OrderText.buySell.sell");
		else return Messages.getString("OrderText.buySell.buy");
	}

	public static String getBuySellFieldName() {
		return Messages.getString("OrderText.field.buySell");
	}

	public static String getWKNFieldName() {
		return Messages.getString("OrderText.field.wkn");
	}

	public static String getInstrumentNameFieldName() {
		return Messages.getString("OrderText.field.instrumentName");
	}

	public static String getSizeFieldName() {
		return Messages.getString("OrderText.field.size");
	}

	public static String getExchangeNameFieldName() {
		return Messages.getString("OrderText.field.exchangeName");
	}

	public static String getExpiryFieldName() {
		return Messages.getString("OrderText.field.expiry");
	}

	public static String getLimitTypeFieldName() {
		return Messages.getString("OrderText.field.limitType");
	}

	public static String getLimitFieldName(boolean quoteRequest) {
		return quoteRequest?Messages.getString("OrderText.field.quoteRequestLimit"):
			Messages.getString("OrderText.field.limit");
	}

	public static String getStopFieldName() {
		return Messages.getString("OrderText.field.stop");
	}

	public static String getTrailingStopOffsetFieldName() {
		return Messages.getString("OrderText.field.trailingStopOffset");
	}

	public static String getChangeInProgressText() {
		return Messages.getString("OrderText.changeInProgressText");
	}

	public static String getQuoteRequestStatusFieldName() {
		return Messages.getString("OrderText.field.quoteRequestStatus");
	}

	public static String getQuoteRequestStatusText(OrderBasicStatus status, boolean fullyFilled) {
		// Every status other than the two terminated values shows as open, and fullyFilled only
		// matters for TERMINATED_WITH_EXECS.
		switch (status) {
		case TERMINATED_WITH_EXECS:
			if (fullyFilled) return Messages.getString("OrderText.quoteRequestStatus.terminatedWithExecs");
			else return Messages.getString("OrderText.quoteRequestStatus.terminatedWithPartialExecs");
		case TERMINATED_WITHOUT_EXECS:
			return Messages.getString("OrderText.quoteRequestStatus.terminatedWithoutExecs");
		default:
			return Messages.getString("OrderText.quoteRequestStatus.open");
		}
	}

	public static String getQuoteRequestExecutedPriceFieldName() {
		return Messages.getString("OrderText.field.quoteRequestExecutedPrice");
	}

	/**
	 * Gets the number text from formatPrice and then puts it with the currency text into the
	 * priceWithCurrencyFormat pattern as arguments 0 and 1.
	 */
	public static String formatPriceWithCurrency(double price, double priceFactor,
						     String currency, boolean applyPriceFactor) {
		String priceText = formatPrice(price, priceFactor, applyPriceFactor);

		// A factor of 0.01 that was not applied leaves the price quoted in percent, so no currency
		// is added; price 98.5 then returns formatPrice's text alone, which carries a " %" suffix
		// when customer_cd is set.
		if (priceFactor == 0.01 && !applyPriceFactor) {
			return priceText;
		}

		String currencyText = getCurrencyText(currency, priceFactor, applyPriceFactor);

		return MessageFormat.format(Messages.getString("OrderText.priceWithCurrencyFormat"),
					    new Object[] { priceText, currencyText });
	}

	public static String getPriceFactorString(double priceFactor) {
		// Only a factor of exactly 0.01 has a symbol; every other factor returns null, which
		// formatPrice reads as no suffix.
		if (priceFactor == 0.01) return "%";
		return null;
	}

	public static String formatPrice(double price, double priceFactor, boolean applyPriceFactor) {
		// When the factor is applied the price is scaled first, e.g. 200 with factor 0.5 formats
		// as 100 with no suffix; otherwise, with customer_cd set, a factor symbol is appended
		// after a space.
		if (applyPriceFactor) price *= priceFactor;
		else if (XTPMain.customer_cd) {
			String priceFactorString = getPriceFactorString(priceFactor);
			if (priceFactorString != null)
				return Util.formatPrice(price)+" "+priceFactorString;
		}

		return Util.formatPrice(price);
	}

	public static String getCurrencyText(String currency, double priceFactor, boolean priceFactorApplied) {
		// With customer_cd set the code "XXP" is shown as empty text; every other currency, null
		// included, is returned as given.
		if (XTPMain.customer_cd && "XXP".equals(currency)) return "";
		return currency;
	}

	public static String getCurrencyText(Order order, boolean priceFactorApplied) {
		return getCurrencyText(order.getCurrency(), order.getPriceFactor(), priceFactorApplied);
	}

	/**
	 * Dereferences the instrument, so an InstrumentExchange without an instrument throws
	 * NullPointerException here.
	 */
	public static String getCurrencyText(InstrumentExchange instrumentExchange, boolean priceFactorApplied) {
		return getCurrencyText(instrumentExchange.getCurrency(), instrumentExchange.getInstrument().getPriceFactor(), priceFactorApplied);
	}

	/**
	 * Appends one row with the label in a left-aligned header cell 150 wide and the value in a
	 * data cell; both strings are concatenated as they are, so a null value appears as the text
	 * null.
	 */
	private static void row(StringBuilder sb, String fieldName, String value) {
		sb.append("<tr><th align=left width=150>"+fieldName+"</th><td>"+value+"</td></tr>");
	}

	public static String formatTrailingStopOffset(String currency, double offset,
						      boolean percent) {
		// Both patterns get the formatted offset as argument 0 and the currency as argument 1;
		// only the chosen pattern differs.
		if (percent) {
			return MessageFormat.format(Messages.getString("OrderText.trailingStopPercentOffsetFormat"),
						    new Object[] { Util.formatPrice(offset), currency });
		} else {
			return MessageFormat.format(Messages.getString("OrderText.trailingStopAbsOffsetFormat"),
						    new Object[] { Util.formatPrice(offset), currency });
		}
	}

	/**
	 * Rows appear in fixed order: optional title, direction, WKN, instrument name, size, exchange,
	 * expiry, limit type, limit, stop or trailing offset, then status and executed price for quote
	 * requests; allowRequested is true for every snapshot getter that takes it.
	 */
	public static String getOrderParameterTable(OrderSnapshot orderSnapshot, String title) {
		StringBuilder sb = new StringBuilder("<table>");
		boolean allowRequested = true;

		// The empty first cell lines the title up with the value column.
		if (title != null)
			sb.append("<tr><td></td><td><u>"+title+"</u></td>");

		row(sb, OrderText.getBuySellFieldName(), OrderText.getBuySellText(orderSnapshot.order.getType()));

		InstrumentExchange instrumentExchange = orderSnapshot.order.getInstrumentExchangeForOrder(50L);
		String wkn = instrumentExchange==null?null:instrumentExchange.getWKN();

		// Without an instrument WKN and with mspidAlwaysWKN set, the order's MSPID fills the WKN
		// row; if both are null the row is left out.
		if (wkn == null && XTPMain.mspidAlwaysWKN)
			wkn = orderSnapshot.order.getMSPID();

		if (wkn != null)
			row(sb, OrderText.getWKNFieldName(), wkn);

		String instrumentName;

		// The name falls back from the instrument's name to the order's symbol and then to its
		// instrument ID.
		if (instrumentExchange != null) {
			instrumentName = instrumentExchange.getInstrument().getName();
		} else {
			instrumentName = orderSnapshot.order.getInstrumentSymbol();
			if (instrumentName == null)
				instrumentName = orderSnapshot.order.getInstrumentID();
		}

		row(sb, OrderText.getInstrumentNameFieldName(), instrumentName);
		row(sb, OrderText.getSizeFieldName(), executedOfSize(orderSnapshot));
		row(sb, OrderText.getExchangeNameFieldName(), orderSnapshot.order.getExchange().getName());

		row(sb, OrderText.getExpiryFieldName(), orderSnapshot.getExpiryDateText(allowRequested));

		// Limit + Stop

		boolean quoteRequest = orderSnapshot.order.isQuoteRequest();
		double limit;

		// Quote requests show their quote accept price in place of a limit.
		if (quoteRequest) limit = orderSnapshot.getQuoteAcceptPrice();
		else limit = orderSnapshot.getLimit(allowRequested);

		int stopMode = orderSnapshot.getStopMode(allowRequested);
		double limit2 = orderSnapshot.getLimit2(allowRequested);

		OrderGroup group = orderSnapshot.order.getGroup();

		// A complete two-member OCO group is shown as one combined order, with the limit from one
		// member and the stop data from the other.
		if (group != null &&
		    group.type == OrderGroupType.OCO &&
		    group.isComplete() &&
		    group.getMemberCount() == 2) {
			int groupIndex = group.getMemberIndex(orderSnapshot.order);
			// XOR with 1 maps member index 0 to 1 and 1 to 0, giving the partner.
			OrderSnapshot otherOrderSnapshot = group.getMember(groupIndex^1).getSnapshot();

			// With a nonzero stop limit this order keeps its own stop mode and limit2 and only the
			// limit comes from the partner; otherwise it keeps its own limit and takes stop mode
			// and limit2 from the partner.
			if (orderSnapshot.getStopLimit(allowRequested) != 0.0) {
				limit = otherOrderSnapshot.getLimit(allowRequested);
			} else {
				stopMode = otherOrderSnapshot.getStopMode(allowRequested);
				limit2 = otherOrderSnapshot.getLimit2(allowRequested);
			}

			// Passes -1 as the member index, the same value getTypeText uses for an order with no
			// group.
			row(sb, OrderText.getLimitTypeFieldName(), OrderGroupType.OCO.getSymbol(-1));
		} else if (stopMode == Order.STOPMODE_OCO) {
			row(sb, OrderText.getLimitTypeFieldName(), OrderGroupType.OCO.getSymbol(-1));
		} else if (!quoteRequest) {
			// In this branch the locals have not been changed, so the snapshot overload, which
			// reads them again, sees the same values.
			row(sb, OrderText.getLimitTypeFieldName(), OrderText.getLimitTypeText(orderSnapshot, allowRequested));
		}

		String orderCurrency = orderSnapshot.order.getCurrency();
		double priceFactor = orderSnapshot.order.getPriceFactor();

		// A zero limit marks a market order, so no limit row is written.
		if (limit != 0.0) {
			row(sb, OrderText.getLimitFieldName(quoteRequest),
			    formatPriceWithCurrency(limit, priceFactor, orderCurrency, false));
		}

		// For trailing stops limit2 holds the offset; the current stop is added only when the
		// snapshot returns a non-NaN value.
		if (stopMode == Order.STOPMODE_TRAILING_STOP) {
			row(sb, OrderText.getTrailingStopOffsetFieldName(),
			    formatTrailingStopOffset(orderSnapshot.order.getCurrency(),
						     limit2,
						     orderSnapshot.isStopOffsetInPercent(allowRequested)));

			double currentStop = orderSnapshot.getTrailingStopCurrentStop(allowRequested);

			if (!Double.isNaN(currentStop)) {
				row(sb, OrderText.getStopFieldName(),
				    formatPriceWithCurrency(currentStop, priceFactor, orderCurrency, false));
			}
		} else if (stopMode != Order.STOPMODE_STOP || limit2 != 0.0) {
			row(sb, OrderText.getStopFieldName(),
			    formatPriceWithCurrency(limit2, priceFactor, orderCurrency, false));
		}

		if (quoteRequest) {
			// Counts as fully filled only when the extended status is FILLED, which picks between
			// the full and partial terminated texts.
			row(sb, OrderText.getQuoteRequestStatusFieldName(),
			    getQuoteRequestStatusText(orderSnapshot.getSimplifiedStatus(),
						      orderSnapshot.getExtendedStatus() == OrderStatus.FILLED));

			// The average execution price is shown only once the quote request has terminated with
			// executions.
			if (orderSnapshot.getSimplifiedStatus() == OrderBasicStatus.TERMINATED_WITH_EXECS) {
				row(sb, OrderText.getQuoteRequestExecutedPriceFieldName(),
				    OrderText.formatPriceWithCurrency(orderSnapshot.getExecAveragePrice(),
								      priceFactor, orderCurrency, false));
			}
		}

		sb.append("</table>");
		return sb.toString();
	}

	/**
	 * Reads direction, stop mode and both limits from the snapshot and hands them to the primitive
	 * overload.
	 */
	public static String getLimitTypeText(OrderSnapshot orderSnapshot, boolean allowRequested) {
		boolean quoteRequest = orderSnapshot.order.isQuoteRequest();
		int buySell = orderSnapshot.order.getType();
		int stopMode = orderSnapshot.getStopMode(allowRequested);
		double limit = orderSnapshot.getLimit(allowRequested);
		double limit2 = orderSnapshot.getLimit2(allowRequested);

		return getLimitTypeText(quoteRequest, buySell, stopMode, limit, limit2);
	}

	public static String getStateText(String state) {
		if (state == Order.CREATE_REQ_STATE) return Messages.getString("OrderText.state.createReqText");
		if (state == Order.CREATE_RCVD_STATE) return Messages.getString("OrderText.state.createRcvdText");
		if (state == Order.CHANGE_REQ_STATE) return Messages.getString("OrderText.state.changeReqText");
		if (state == Order.CHANGE_RCVD_STATE) return Messages.getString("OrderText.state.changeRcvdText");
		if (state == Order.CANCEL_REQ_STATE) return Messages.getString("OrderText.state.cancelReqText");
		if (state == Order.CANCEL_RCVD_STATE) return Messages.getString("OrderText.state.cancelRcvdText");
		if (state == Order.REJECTED_STATE) return Messages.getString("OrderText.state.rejectedText");
		if (state == Order.INACTIVE_STATE) return Messages.getString("OrderText.state.inactiveText");
		if (state == Order.ACTIVE_STATE) return Messages.getString("OrderText.state.activeText");
		if (state == Order.INFO_STATE) return Messages.getString("OrderText.state.infoText");
		if (state == Order.CANCELED_STATE) return Messages.getString("OrderText.state.canceledText");
		if (state == Order.FILLED_STATE) return Messages.getString("OrderText.state.filledText");
		if (state == Order.EXPIRED_STATE) return Messages.getString("OrderText.state.expiredText");
		if (state == Order.UNKNOWN_STATE) return Messages.getString("OrderText.state.unknownText");

		// Any state not matched above is returned as given, so the raw state string is displayed.
		return state;
	}

	public static String getGFDText(boolean quoteRequest, boolean nextOrder) {
		// nextOrder takes priority over quoteRequest when both are set.
		if (nextOrder) return Messages.getString("OrderText.expiry.gfdNextOrderText");
		if (quoteRequest) return Messages.getString("OrderText.expiry.gfdQuoteRequestText");
		return Messages.getString("OrderText.expiry.gfdText");
	}

	/**
	 * Example: size 100 with 40 executed and status TERMINATED_WITH_EXECS gives the partial
	 * pattern filled with 40 and 100; open or fully executed orders show just the size.
	 */
	private static String executedOfSize(OrderSnapshot snapshot) {
		int size = snapshot.getSize(true);
		int executedSize = snapshot.getExecutedSize();
		OrderBasicStatus status = snapshot.getSimplifiedStatus();

		if ((status == OrderBasicStatus.TERMINATED_WITH_EXECS) &&
		    (executedSize < size)) {
			return MessageFormat.format(Messages.getString("OrderText.partiallyExecutedOrderSizeFormat"),
						    new Object[] { Util.formatSize(executedSize), Util.formatSize(size) });
		} else {
			return Util.formatSize(size);
		}
	}

	/**
	 * Works in the default time zone; a negative year keeps the current year.
	 */
	private static Date getLocalEndOfMonthDate(int year, int month) {
		Calendar calendar = Calendar.getInstance();

		// Day is set to 1 before the month so that a current day such as the 31st cannot push a
		// shorter month into the next one before its last day is computed.
		calendar.set(Calendar.DAY_OF_MONTH, 1);
		if (year >= 0) calendar.set(Calendar.YEAR, year);
		calendar.set(Calendar.MONTH, month);
		calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
		HistoryPeriod.clearCalendarFieldsBelow(calendar, Calendar.DAY_OF_MONTH);

		return calendar.getTime();
	}

	/**
	 * Builds named arguments for the end-of-month patterns: localMonth, localMonth3Upper and date;
	 * callers pass Calendar.MONTH values, which start at 0.
	 */
	private static Map<String, Object> getEndOfMonthArgs(int year, int month) {
		Map<String, Object> args = new HashMap<String, Object>();
		String localMonthName = Util.getLocalMonthName(month);
		// Takes up to three leading letters and uppercases them in the current message locale, so
		// a seven-letter name yields three letters and a two-letter name stays two.
		String localMonth3Upper = localMonthName.substring(0, Math.min(3, localMonthName.length())).toUpperCase(Messages.getCurrentLocale());
		Date localEndOfMonthDate = getLocalEndOfMonthDate(year, month);

		args.put("localMonth", Util.getLocalMonthName(month));
		args.put("localMonth3Upper", localMonth3Upper);
		args.put("date", localEndOfMonthDate);

		return args;
	}

	public static String getEndOfMonthText(int month) {
		// Passes year -1 so the date argument falls in the current year.
		return MessageFormat.format(Messages.getString("OrderText.expiry.endOfMonthFormat"),
					    getEndOfMonthArgs(-1, month));
	}

	public static String getEndOfMonthText(int year, int month) {
		return MessageFormat.format(Messages.getString("OrderText.expiry.endOfMonthYearFormat"),
					    getEndOfMonthArgs(year, month));
	}

	public static String getExpiryNoneText() {
		return Messages.getString("OrderText.expiry.noneText");
	}

	/**
	 * With no expiryType the kind of expiry is inferred from the date itself; otherwise the type
	 * decides, and only EOM and GFD get special text.
	 */
	public static String getExpiryDateText(Exchange exchange, long created,
					       OrderExpiry expiry, boolean quoteRequest, boolean nextOrder) {
		long currentExpiryDateMillis = expiry.expiryDate.getTime();

		if (expiry.expiryType == null) {
			if (expiry.isInvalidExpiry()) {
				return getGFDText(quoteRequest, nextOrder);
			} else if ((currentExpiryDateMillis >= -24L*60L*60L*1000L) &&
				   (currentExpiryDateMillis <= 24L*60L*60L*1000L)) {
				return getExpiryNoneText();
			} else if (Order.isGFD(exchange, created, currentExpiryDateMillis)) {
				return getGFDText(quoteRequest, nextOrder);
			} else {
				Calendar utcCalendar = Util.createUTCCalendar();
				int nowUTCYear = utcCalendar.get(Calendar.YEAR);
				int nowUTCMonth = utcCalendar.get(Calendar.MONTH);

				utcCalendar.setTimeInMillis(currentExpiryDateMillis);

				// Month-end text is used here only when customer_cd is set, the exchange supports
				// end-of-month expiry and the date falls on a month's end.
				if (XTPMain.customer_cd && exchange.isEoMExpirySupported() && Util.isEndOfMonth(utcCalendar)) {
					int expiryUTCYear = utcCalendar.get(Calendar.YEAR);
					int expiryUTCMonth = utcCalendar.get(Calendar.MONTH);

					// The short form without a year is used for the twelve months starting with
					// the current one; with the current month at 5 in year Y, months 5 to 11 of Y
					// and 0 to 4 of Y+1 get the short form, while month 5 of Y+1 gets the year
					// form.
					if ((expiryUTCYear == nowUTCYear && expiryUTCMonth >= nowUTCMonth) ||
					    (expiryUTCYear == nowUTCYear+1 && expiryUTCMonth < nowUTCMonth)) {
						return getEndOfMonthText(expiryUTCMonth);
					} else {
						return getEndOfMonthText(expiryUTCYear, expiryUTCMonth);
					}
				} else {
					// Formats in UTC so that the shown calendar day is not shifted by the local
					// zone.
					DateFormat validityDateFmt = DateFormat.getDateInstance();
					validityDateFmt.setTimeZone(TimeZone.getTimeZone("UTC"));

					return validityDateFmt.format(new Date(currentExpiryDateMillis));
				}
			}
		}

		switch (expiry.expiryType) {
		case GFD:
			return getGFDText(quoteRequest, nextOrder);
		// An explicit EOM type always gets month text, without the customer_cd or exchange checks
		// of the inferred path.
		case EOM:
			{
				Calendar utcCalendar = Util.createUTCCalendar();
				int nowUTCYear = utcCalendar.get(Calendar.YEAR);
				int nowUTCMonth = utcCalendar.get(Calendar.MONTH);

				utcCalendar.setTimeInMillis(currentExpiryDateMillis);

				int expiryUTCYear = utcCalendar.get(Calendar.YEAR);
				int expiryUTCMonth = utcCalendar.get(Calendar.MONTH);

				if ((expiryUTCYear == nowUTCYear && expiryUTCMonth >= nowUTCMonth) ||
				    (expiryUTCYear == nowUTCYear+1 && expiryUTCMonth < nowUTCMonth)) {
					return getEndOfMonthText(expiryUTCMonth);
				} else {
					return getEndOfMonthText(expiryUTCYear, expiryUTCMonth);
				}
			}
		// Every other expiry type is shown as a plain UTC date.
		default:
			{
				DateFormat validityDateFmt = DateFormat.getDateInstance();
				validityDateFmt.setTimeZone(TimeZone.getTimeZone("UTC"));

				return validityDateFmt.format(new Date(currentExpiryDateMillis));
			}
		}
	}

	public static String getTypeText(Order order) {
		int stopMode = order.getStopMode();
		OrderGroup group = order.getGroup();
		OrderGroupType groupType = null;
		// Stays -1 for orders without a group and is passed on as the member index.
		int groupMemberIx = -1;

		if (group != null) {
			groupType = group.type;
			groupMemberIx = group.getMemberIndex(order);
		}

		return getTypeText(order.getType(), groupType, groupMemberIx, stopMode);
	}

	/**
	 * buySell TYPE_BUY means buy and every other value means sell, unlike getLimitTypeText, which
	 * tests for TYPE_SELL as sell.
	 */
	public static String getTypeText(int buySell, OrderGroupType orderGroupType, int groupMemberIx, int stopMode) {
		// STOPMODE_OCO forces the OCO group type even when the order has no group; the member
		// index is then -1.
		if (stopMode == Order.STOPMODE_OCO) orderGroupType = OrderGroupType.OCO;

		String buySellStr;

		if (buySell == Order.TYPE_BUY) buySellStr = Messages.getString("OrderBookModel.buyOrderTypeText");
		else buySellStr = Messages.getString("OrderBookModel.sellOrderTypeText");

		// The typeWithGroupFormat pattern gets the direction text as argument 0 and the group
		// symbol for this member as argument 1.
		if (orderGroupType != null) {
			return MessageFormat.format(Messages.getString("OrderText.typeWithGroupFormat"),
						    new Object[] { buySellStr, orderGroupType.getSymbol(groupMemberIx) });
		} else {
			return buySellStr;
		}
	}
}
