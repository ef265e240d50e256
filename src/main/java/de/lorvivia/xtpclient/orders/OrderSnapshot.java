/*
 * Bundles one order with its state history and executions as seen at one point in that history,
 * and answers status, size, price and volume questions for that point. The states array runs
 * newest first, and stateNum marks the current state, with older states after it; rewind moves
 * that marker further back while sharing the same arrays. The constructor totals the executions
 * and derives the extended status once through calcStatus. Most other getters pass states and
 * stateNum to the order, which searches from the current state toward older ones. Several checks
 * change with the global XTPMain.customer_cd setting.
 */
package de.lorvivia.xtpclient.orders;

import com.ibm.icu.text.MessageFormat;

import de.lorvivia.clienttoolkit.Util;
import de.lorvivia.toolkit.history.HistTick;
import de.lorvivia.xtpclient.Currencies;
import de.lorvivia.xtpclient.Messages;
import de.lorvivia.xtpclient.XTPMain;
import de.lorvivia.xtpclient.marketdata.Ticker;
import de.lorvivia.xtpclient.orderentry.OrderStrategyParams;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

public class OrderSnapshot
{
	private static final Logger logger = Logger.getLogger(OrderSnapshot.class.getName());
	
	/**
	 * Summary of whether executions were marked calculated: the constructor starts at NONE, moves
	 * to CALCULATED or UNCALCULATED on the first execution, and to BOTH once the two kinds mix;
	 * BOTH never changes back.
	 */
	private static enum ExecutionTypes { NONE, UNCALCULATED, CALCULATED, BOTH }
	
	/**
	 * Compares the total executed size with the order size; FULLY_EXECUTED also covers executions
	 * above the order size.
	 */
	private static enum ExecutedState { UNEXECUTED, PARTIALLY_EXECUTED, FULLY_EXECUTED }
	
	
	/**
	 * Walks states from index 0, the current state, toward older ones and returns a status for the
	 * first state ID it recognises; IDs not listed here, such as CANCEL_REQ_STATE, are skipped so
	 * an older state decides. IDs are compared by reference, so they must be the Order constants
	 * themselves. An empty array, or reaching UNKNOWN_STATE first, gives UNKNOWN.
	 */
	public static OrderStatus calcStatus(Order order, OrderState[] states, ExecutedState executedState, ExecutionTypes executionTypes) {
		for (int i = 0; i < states.length; i++) {
			String stateID = states[i].state;
			
			if (Order.UNKNOWN_STATE == stateID) {
				break; // no more valid states after this one
			} else if (Order.CREATE_REQ_STATE == stateID) {
				return OrderStatus.CREATED;
			} else if (Order.ACTIVE_STATE == stateID) {
				// The triggered flag defaults to true, so only an explicit false on this or an
				// older state makes the order UNTRIGGERED.
				if (XTPMain.customer_cd) {
					// active orders on KAG are reported as accepted
					if ("KAG".equals(order.getExchange().getID()))
						return OrderStatus.ACCEPTED;
					// active orders without the triggered flag are still waiting for their trigger
					if (!order.getFlagAsBoolean(Order.FLAG_NEO_TRIGGERED, true, states, i, false))
						return OrderStatus.UNTRIGGERED;
				}
				return OrderStatus.ACTIVE;
			} else if (Order.INACTIVE_STATE == stateID) {
				return OrderStatus.INACTIVE;
			} else if (Order.FILLED_STATE == stateID) {
				// The calculated flag is read from index 0 of the passed array, not from the
				// FILLED state at i. An explicit true wins; otherwise, for a fully executed order
				// only, it becomes true when every execution is calculated, while BOTH or
				// UNCALCULATED give FILLED. With partial or no executions only the flag counts,
				// after a warning is logged.
				boolean calculated = order.getFlagAsBoolean(Order.FLAG_CALCULATED, false, states, 0, false);
				if (executedState == ExecutedState.FULLY_EXECUTED) {
					if (!calculated) {
						// determine calculated from executions
						calculated = executionTypes == ExecutionTypes.CALCULATED;
					}
				} else {
					logger.warning("Order " + order.getID() + ": FILLED state, but execution total size doesn't match order size");
				}
				return calculated ? OrderStatus.CALCULATED : OrderStatus.FILLED;
			} else if (Order.CANCELED_STATE == stateID) {
				if (XTPMain.customer_cd) {
					// A rejected flag on this state takes precedence over the restriction check;
					// remaining cancels of IOC or FOK orders are reported as ended by their unmet
					// restriction.
					if (order.getFlagAsBoolean(Order.FLAG_ORDER_REJECTED, false, states, i, false)) {
						return OrderStatus.TERMINATED_REJECTED;
					}
					String restrictions = order.getRestrictions(states, i, false);
					if ("IOC".equals(restrictions) || "FOK".equals(restrictions)) {
						return OrderStatus.TERMINATED_UNMET_RESTRICTION;
					} else {
						return OrderStatus.CANCELED;
					}
				} else {
					return OrderStatus.CANCELED;
				}
			} else if (Order.EXPIRED_STATE == stateID) {
				return OrderStatus.EXPIRED;
			}
		}
		
		return OrderStatus.UNKNOWN;
	}
	
	
	public final Order order;
	/**
	 * Index of the current state in states, from 0 to states.length; larger values mean older
	 * points in the history.
	 */
	public final int stateNum;
	private final OrderState[] states;
	/**
	 * Executions, newest first; used for totals, times and fees.
	 */
	private final OrderExec[] execs;
	/**
	 * Size-weighted mean price of all executions, 0.0 when nothing executed.
	 */
	private final double execAveragePrice;
	private final int execSize;
	/**
	 * Extended status, computed once in the constructor from the states from stateNum on.
	 */
	private final OrderStatus status;
	
	/**
	 * Rejects null arrays and a stateNum outside 0..states.length; stateNum equal to states.length
	 * is accepted and leaves no current states, so the status becomes UNKNOWN.
	 */
	public OrderSnapshot(Order order, int stateNum, OrderState[] states, OrderExec[] execs) {
		if (execs == null)
			throw new NullPointerException("execs");
		if (states == null)
			throw new NullPointerException("states");
		if (stateNum < 0)
			throw new IndexOutOfBoundsException("stateNum (" + stateNum + ") < 0");
		if (stateNum > states.length)
			throw new IndexOutOfBoundsException("stateNum (" + stateNum + ") > states.length (" + states.length + ")");
		
		// These assignments must come before getSize and getStates below, which read states and
		// stateNum.
		this.order = order;
		this.stateNum = stateNum;
		this.states = states;
		this.execs = execs;
		
		ExecutionTypes executionTypes = ExecutionTypes.NONE;
		double totalExecCost = 0.0;
		int execSize = 0;
		// Example: executions of 100 at 10.0 (calculated) and 50 at 13.0 (uncalculated) give total
		// cost 1650, size 150, average price 11.0 and type BOTH.
		for (OrderExec ex: execs) {
			double execCost = ex.getPrice() * ex.getSize();
			totalExecCost += execCost;
			execSize += ex.getSize();
			
			switch (executionTypes) {
			case NONE:
				executionTypes = ex.isCalculated() ? ExecutionTypes.CALCULATED : ExecutionTypes.UNCALCULATED;
				break;
			case UNCALCULATED:
				executionTypes = ex.isCalculated() ? ExecutionTypes.BOTH : ExecutionTypes.UNCALCULATED;
				break;
			case CALCULATED:
				executionTypes = ex.isCalculated() ? ExecutionTypes.CALCULATED : ExecutionTypes.BOTH;
				break;
			// BOTH stays as it is: once mixed, the summary remains mixed.
			default:
			}
		}
		this.execSize = execSize;
		
		ExecutedState executedState;
		if (execSize > 0) {
			execAveragePrice = totalExecCost / execSize;
			// Compares with the size of the current state, ignoring requested values; an order
			// size equal to or below the executed size counts as fully executed.
			if (getSize(false) > execSize) {
				executedState = ExecutedState.PARTIALLY_EXECUTED;
			} else {
				executedState = ExecutedState.FULLY_EXECUTED;
			}
		} else {
			execAveragePrice = 0.0;
			executedState = ExecutedState.UNEXECUTED;
		}
		
		// Status uses the states from stateNum on, so rewound snapshots get the status of their
		// current state.
		status = calcStatus(order, getStates(), executedState, executionTypes);
	}
	
	/**
	 * Returns a snapshot stateCount states further back by adding it to stateNum, sharing all
	 * arrays; 0 returns this instance. Example: stateNum 1 rewound by 2 gives stateNum 3. A result
	 * above states.length or below 0 throws from the constructor.
	 */
	public OrderSnapshot rewind(int stateCount) {
		if (stateCount == 0)
			return this;
		return new OrderSnapshot(this.order, this.stateNum + stateCount, this.states, this.execs);
	}
	
	/**
	 * Returns a copy of the states from stateNum on, but the shared backing array itself when
	 * stateNum is 0, so writes into that result change this snapshot.
	 */
	public OrderState[] getStates() {
		if (this.stateNum != 0)
			return Arrays.copyOfRange(this.states, this.stateNum, this.states.length);
		return this.states;
	}
	
	public OrderExec[] getExecs() {
		return this.execs;
	}
	
	public boolean hasExecutions() {
		return this.execs.length > 0;
	}
	
	public int getExecutedSize() {
		return this.execSize;
	}
	
	public double getFees() {
		// only positive fees are summed up
		double fees = 0;
		for (OrderExec exec: this.execs)
			if (exec.getFees() > 0)
				fees += exec.getFees();
		return fees;
	}
	
	/**
	 * @return size-weighted average price of all executions
	 */
	public double getExecAveragePrice() {
		return this.execAveragePrice;
	}
	
	/**
	 * Executions are newest first, so the last element holds the earliest time; null when there
	 * are none.
	 */
	public Date getFirstExecTime() {
		if (hasExecutions())
			return new Date(execs[execs.length-1].getChangedTime());
		else
			return null;
	}
	
	/**
	 * Index 0 is the newest execution.
	 */
	public Date getLastExecTime() {
		if (hasExecutions())
			return new Date(execs[0].getChangedTime());
		else
			return null;
	}
	
	/**
	 * @return {@link Long#MIN_VALUE} if no executions
	 */
	public long getLastExecTimeAsLong() {
		if (hasExecutions())
			return execs[0].getChangedTime();
		else
			return Long.MIN_VALUE;
	}
	
	/**
	 * Example: average 11.0, executed size 150 and price factor 10 give 16500.
	 */
	public double getExecutedVolumeWithPF() {
		return this.getExecAveragePrice() * this.getExecutedSize() * this.order.getPriceFactor();
	}
	
	/**
	 * @param allowRequested
	 * @param ticker needed to determine estimate for market orders
	 * @return 0 if terminated
	 */
	public double getEstimatedOpenVolumeWithPF(boolean allowRequested, Ticker ticker) {
		// Volume is open size times a base price times the price factor; a quote request is priced
		// with its accepted quote price.
		if (isTerminated())
			return 0;
		int openSize = getOpenSize(allowRequested);
		if (openSize <= 0)
			return 0;
		
		double basePrice;
		if (order.isQuoteRequest()) {
			basePrice = getQuoteAcceptPrice();
		} else {
			double limit = getLimit(allowRequested);
			double stop = getStopPrice(allowRequested);
			
			// STOPMODE_OCO counts as OCO here; with both prices set, the less favourable one is
			// taken: the lower for a sell, the higher for a buy.
			boolean oco = getStopMode(allowRequested) == Order.STOPMODE_OCO;
			// TYPE_SELL is treated as sell, matching getQuoteAcceptPrice.
			boolean sell = order.getType() == Order.TYPE_SELL;
			
			// Example: a sell OCO with limit 50 and stop 45 uses 45, the same as a buy uses 50;
			// open size 100 with price factor 1 then gives 4500 or 5000.
			if (oco && limit != 0 && stop != 0) {
				basePrice = sell ? Math.min(limit, stop) : Math.max(limit, stop);
			} else if (limit != 0) {
				basePrice = limit;
			} else if (stop != 0) {
				basePrice = stop;
			} else {
				// this is market order, we don't have a price estimate from order, try to use ticker
				if (ticker == null) {
					basePrice = 0;
				} else {
					// A sell is valued at the bid and any other type at the ask, as given for the
					// order's account; the tick is converted from the listing's currency to the
					// order currency. A missing ticker or tick leaves the estimate at 0.
					HistTick refTick = ticker.getReferenceTick(sell ? HistTick.Type.BID : HistTick.Type.ASK, order.getAccount());
					if (refTick == null) {
						basePrice = 0;
					} else {
						basePrice = Currencies.convertCurrency(ticker.getInstrumentExchange().getCurrency(), order.getCurrency(), refTick.val);
					}
				}
			}
		}
		
		return openSize * basePrice * order.getPriceFactor();
	}
	
	public int getSize(boolean allowRequested) {
		int size = order.getSize(this.states, this.stateNum, allowRequested);
		// INVALID_SIZE means no state carries a size; it is reported but still returned, so open
		// size can come out negative.
		if (size == Order.INVALID_SIZE) {
			order.outputError(Order.ERROR_SIZE, "No state found with size set for order " + order.getID() + " (allowRequested=" + allowRequested + ")!");
		}
		return size;
	}

	/**
	 * Walks from the current state toward older ones; unless allowRequested, only states with
	 * changed values count. The first state with a size answers, preferring its real-size flag
	 * text parsed as a BigDecimal over the integer size, and nothing found gives 0. It casts to
	 * OrderStateWithValues, relying on plain OrderState reporting hasSize as false.
	 */
	public BigDecimal getRealSize(boolean allowRequested) {
		OrderState s;
		for (int stateNr = this.stateNum; stateNr < this.states.length; stateNr++) {
			s = this.states[stateNr];
			if (allowRequested || s.hasChangedValues())
				if (s.hasSize()) {
					if (s.hasFlag(Order.FLAG_REAL_SIZE))
						return new BigDecimal(((OrderStateWithValues) s).getFlag(Order.FLAG_REAL_SIZE));
					return new BigDecimal(((OrderStateWithValues) s).getSize());
				}
		}
		return new BigDecimal(0);
	}
	
	public double getLimit(boolean allowRequested) {
		return order.getLimit(this.states, this.stateNum, allowRequested);
	}
	
	/**
	 * NEGATIVE_INFINITY marks that no state carries a second limit; it is reported and still
	 * returned.
	 */
	public double getLimit2(boolean allowRequested) {
		double limit2 = order.getLimit2(this.states, this.stateNum, allowRequested);
		if (limit2 == Double.NEGATIVE_INFINITY)
			order.outputError(Order.ERROR_LIMIT2, "No state found with limit 2 set for order " + order.getID() + "!");
		return limit2;
	}
	
	/**
	 * Returns the raw expiry time without checking isInvalidExpiry, unlike getExpiryDate;
	 * getEndTime reads Long.MIN_VALUE as having no end.
	 */
	public long getExpiryDateAsLong(boolean allowRequested) {
		OrderExpiry expiry = this.getExpiry(allowRequested);
		return expiry.expiryDate.getTime();
	}
	
	public Date getExpiryDate(boolean allowRequested) {
		OrderExpiry expiry = this.getExpiry(allowRequested);
		if (expiry.isInvalidExpiry())
			return null;
		return expiry.expiryDate;
	}
	
	/**
	 * An invalid expiry is reported through outputError but still returned, so callers must check
	 * isInvalidExpiry themselves.
	 */
	public OrderExpiry getExpiry(boolean allowRequested) {
		OrderExpiry expiry = order.getExpiry(this.states, this.stateNum, allowRequested);
		if (expiry.isInvalidExpiry()) {
			order.outputError(Order.ERROR_EXPIRYDATE, "No state found with expiry date set for order " + order.getID() + "!");
		}
		return expiry;
	}
	
	public String getExpiryDateText(boolean allowRequested) {
		return order.getExpiryDateText(getExpiry(allowRequested));
	}
	
	public double getStopLimit(boolean allowRequested) {
		return order.getStopLimit(this.states, this.stateNum, allowRequested);
	}
	
	public double getStopPrice(boolean allowRequested) {
		return order.getStopPrice(this.states, this.stateNum, allowRequested);
	}

	public double getStopOffset(boolean allowRequested) {
		return order.getStopOffset(this.states, this.stateNum, allowRequested);
	}
	
	public boolean isStopOffsetInPercent(boolean allowRequested) {
		return order.isStopOffsetInPercent(this.states, this.stateNum, allowRequested);
	}
	
	public double getTrailingStopCurrentStop(boolean allowRequested) {
		// NaN when no state carries the trailing stop flag.
		return order.getFlagAsDouble(Order.FLAG_TSTOP_STOP, Double.NaN, this.states, this.stateNum, allowRequested);
	}
	
	/**
	 * The if-done getters read the latest flagged state from stateNum on; without one, or without
	 * the flag, they give 0 or false.
	 */
	public double getIfDoneProfit(boolean allowRequested) {
		OrderStateWithValues s = order.getLatestStateWithFlags(this.states, this.stateNum, allowRequested);
		if (s == null)
			return 0;
		return s.getDoubleFlag(Order.FLAG_IFDONE_PROFIT, 0);
	}
	
	public boolean isIfDoneProfitAbsolute(boolean allowRequested) {
		OrderStateWithValues s = order.getLatestStateWithFlags(this.states, this.stateNum, allowRequested);
		if (s == null)
			return false;
		return s.getBooleanFlag(Order.FLAG_IFDONE_PROFIT_ABS, false);
	}
	
	public double getIfDoneStop(boolean allowRequested) {
		OrderStateWithValues s = order.getLatestStateWithFlags(this.states, this.stateNum, allowRequested);
		if (s == null)
			return 0;
		return s.getDoubleFlag(Order.FLAG_IFDONE_STOP, 0);
	}
	
	public boolean isIfDoneStopAbsolute(boolean allowRequested) {
		OrderStateWithValues s = order.getLatestStateWithFlags(this.states, this.stateNum, allowRequested);
		if (s == null)
			return false;
		return s.getBooleanFlag(Order.FLAG_IFDONE_STOP_ABS, false);
	}
	
	public boolean isIfDoneMOC(boolean allowRequested) {
		OrderStateWithValues s = order.getLatestStateWithFlags(this.states, this.stateNum, allowRequested);
		if (s == null)
			return false;
		return s.getBooleanFlag(Order.FLAG_IFDONE_MOC, false);
	}
	
	public boolean getActivation(boolean allowRequested) {
		return order.getActivation(this.states, this.stateNum, allowRequested);
	}
	
	public double getWorstExecutablePrice(boolean allowRequested) {
		// A missing second limit reaches Order as NEGATIVE_INFINITY, after getLimit2 has reported
		// it.
		return Order.getWorstExecutablePrice(order.getType(), getStopMode(allowRequested), getLimit(allowRequested), getLimit2(allowRequested));
	}
	
	public int getStopMode(boolean allowRequested) {
		return order.getStopMode(this.states, this.stateNum, allowRequested);
	}

	public int getVisibleSize(boolean allowRequested) {
		return order.getVisibleSize(this.states, this.stateNum, allowRequested);
	}

	public int getMinBeatSize(boolean allowRequested) {
		return order.getMinBeatSize(this.states, this.stateNum, allowRequested);
	}

	public String getPhase(boolean allowRequested) {
		return order.getPhase(this.states, this.stateNum, allowRequested);
	}

	public String getRestrictions(boolean allowRequested) {
		return order.getRestrictions(this.states, this.stateNum, allowRequested);
	}

	public OrderStrategyParams getStrategyParams(boolean allowRequested) {
		return order.getStrategyParams(this.states, this.stateNum, allowRequested);
	}

	/**
	 * The INVALID_FLAGS sentinel is compared by reference, reported, and replaced by an empty map
	 * so callers can always iterate.
	 */
	public Map<String, String> getFlags(boolean allowRequested) {
		Map<String, String> flags = order.getFlags(this.states, this.stateNum, allowRequested);
		if (flags == Order.INVALID_FLAGS) {
			order.outputError(Order.ERROR_FLAGS, "Order.getCurrentFlags(): No state found with flags set for order " + order.getID() + "!");
			flags = Collections.emptyMap();
		}
		return flags;
	}
	
	public String getFlag(String key, boolean allowRequested) {
		return order.getFlag(key, this.states, this.stateNum, allowRequested);
	}

	public String getCashAccount(boolean allowRequested) {
		return getFlag(Order.FLAG_CASH_ACCOUNT_CURRENCY, allowRequested);
	}
	
	/**
	 * Reads from the last index, the oldest state, ignoring stateNum; allowRequested is true so
	 * requested values of that state count.
	 */
	public String getCreateFlag(String key) {
		return order.getFlag(key, this.states, this.states.length - 1, true);
	}
	
	public int getOpeningClosing(boolean allowRequested) {
		return order.getOpeningClosing(this.states, this.stateNum, allowRequested);
	}
	
	/**
	 * Folds the extended status into basic groups. CALCULATED and FILLED always count as
	 * terminated with executions; canceled, expired and rejected ones only if anything executed,
	 * e.g. canceled after 50 of 200 filled gives TERMINATED_WITH_EXECS.
	 */
	public OrderBasicStatus getSimplifiedStatus() {
		switch (this.status) {
		case CREATED:
		case UNTRIGGERED:
			return OrderBasicStatus.CREATED;
		case ACTIVE:
		case ACCEPTED:
			return OrderBasicStatus.ACTIVE;
		case INACTIVE:
			return OrderBasicStatus.INACTIVE;
		case CALCULATED:
		case FILLED:
			return OrderBasicStatus.TERMINATED_WITH_EXECS;
		case TERMINATED_REJECTED:
		case TERMINATED_UNMET_RESTRICTION:
		case CANCELED:
		case EXPIRED:
			return execSize > 0 ? OrderBasicStatus.TERMINATED_WITH_EXECS : OrderBasicStatus.TERMINATED_WITHOUT_EXECS;
		
		case UNKNOWN:
			return OrderBasicStatus.UNKNOWN;
		
		default:
			logger.warning("Order " + order.getID() + ": Unknown translation to basic status for " + status);
			return OrderBasicStatus.UNKNOWN;
		}
	}
	
	public OrderStatus getExtendedStatus() {
		return status;
	}
	
	/**
	 * Nothing open gives UNKNOWN, and CALCULATED, FILLED and UNKNOWN also end in UNKNOWN through
	 * the default branch.
	 */
	public OrderRemainingStatus getRemainingStatus(boolean allowRequested) {
		int openSize = getOpenSize(allowRequested);
		if (openSize <= 0)
			return OrderRemainingStatus.UNKNOWN;
		
		switch (getExtendedStatus()) {
		case CREATED:
			return OrderRemainingStatus.CREATED;
		case UNTRIGGERED:
			return OrderRemainingStatus.UNTRIGGERED;
		case ACTIVE:
			return OrderRemainingStatus.ACTIVE;
		case ACCEPTED:
			return OrderRemainingStatus.ACCEPTED;
		case INACTIVE:
			return OrderRemainingStatus.INACTIVE;
		case TERMINATED_REJECTED:
			return OrderRemainingStatus.TERMINATED_REJECTED;
		case TERMINATED_UNMET_RESTRICTION:
			return OrderRemainingStatus.TERMINATED_UNMET_RESTRICTION;
		case CANCELED:
			return OrderRemainingStatus.CANCELED;
		case EXPIRED:
			return OrderRemainingStatus.EXPIRED;
		default:
			return OrderRemainingStatus.UNKNOWN;
		}
	}
	
	/**
	 * With customer_cd, only active orders that are not quote requests can be modified; otherwise
	 * any non-terminated order whose user is not rtd, compared by reference against the literal.
	 */
	public boolean isModifiable() {
		if (XTPMain.customer_cd) {
			if (order.isQuoteRequest())
				return false;
			return isActive();
		} else {
			if ("rtd" == order.getUser())
				return false;
			
			return !isTerminated();
		}
	}
	
	/**
	 * Orders can be activated, if they are 
	 * <ul>
	 * <li> modifiable or
	 * <li> inactive
	 * </ul>
	 */
	public boolean isActivatable() {
		return isModifiable() || getSimplifiedStatus() == OrderBasicStatus.INACTIVE;
	}
	
	/**
	 * Checks in order: the exchange must permit cancels, the user must not be rtd (compared by
	 * reference), under customer_cd IOC and FOK are excluded, and the order must not be
	 * terminated.
	 */
	public boolean isCancellable(boolean allowRequested) {

		if (!order.getExchange().isCancellationPermitted())
			return false;

		if ("rtd" == order.getUser())
			return false;
		
		if (XTPMain.customer_cd) {
		
			// IOC and FOK orders cannot be cancelled
			String restrictions = getRestrictions(allowRequested);
			if ("IOC".equals(restrictions) || "FOK".equals(restrictions))
				return false;
		}

		return !isTerminated();
	}

	public boolean isActive() {
		if (isTerminated())
			return false;

		return getSimplifiedStatus() != OrderBasicStatus.INACTIVE;
	}
	
	/**
	 * Looks at the whole history array, not only the states from stateNum on.
	 */
	public boolean isChanging() {
		return Order.isChanging(states);
	}
	
	/**
	 * @return true if the simplified status (see {@link #getSimplifiedStatus()}) is terminal
	 */
	public boolean isTerminated() {
		return getSimplifiedStatus().isTerminal();
	}
	
	/**
	 * @return true if terminated or if the current state is {@link Order#CANCEL_REQ_STATE}
	 */
	public boolean isTerminatedOrCancelRequested() {
		if (isTerminated())
			return true;
		
		// Only the current state is checked, so an older cancel request does not count; stateNum
		// must be below states.length here.
		return states[this.stateNum].state == Order.CANCEL_REQ_STATE;
	}
	
	/**
	 * @return BID_REQUEST or ASK_REQUEST flag (see type) of the last active state
	 * or 0 if none found
	 */
	public double getQuoteAcceptPrice() {
		// Sell orders take the bid quote flag, all other types the ask flag.
		String flagName = order.getType() == Order.TYPE_SELL ? Order.FLAG_QUOTE_REQUEST_BID : Order.FLAG_QUOTE_REQUEST_ASK;
		double price = 0;
		
		OrderState os;
		OrderStateWithValues flagState;
		// Scans every state oldest first, ignoring stateNum; each ACTIVE state's flag replaces the
		// earlier price only when present, so the newest one wins.
		for (int i = this.states.length - 1; i >= 0; i--) {
			os = this.states[i];
			if (os.state == Order.ACTIVE_STATE) {
				// Flags are looked up from state i toward older states with requested values
				// excluded; a missing flag keeps the price found so far.
				flagState = order.getLatestStateWithFlags(this.states, i, false);
				price = flagState.getDoubleFlag(flagName, price);
			}
		}
		
		return price;
	}
	
	public String getStatusText() {
		// Under customer_cd the extended status text is shown, otherwise the simplified one.
		if (XTPMain.customer_cd)
			return status.getDisplayText();
		else
			return getSimplifiedStatus().getDisplayText();
	}
	
	public String getSummary() {
		// Named arguments for the ICU MessageFormat pattern; buy versus any other type picks the
		// size sign indicator, and a limit of 0 is shown as market price.
		Map<String, Object> formatVars = new HashMap<String, Object>();
		formatVars.put("id", order.getID().toString());
		formatVars.put("type", order.getType() == Order.TYPE_BUY ? Messages.getString("Order.positiveSizeIndicator") : Messages.getString("Order.negativeSizeIndicator"));
		formatVars.put("size", Util.createSizeFormat().format(getSize(false)));
		formatVars.put("symbol", order.getInstrumentSymbol());
		formatVars.put("exchange", order.getExchange().getID());
		formatVars.put("price", getLimit(false) == 0 ? Messages.getString("Order.orderSummaryMarketPriceValue") : Util.createPriceFormat().format(getLimit(false)));
		return MessageFormat.format(Messages.getString("Order.orderSummaryFormat"), formatVars);
	}
	
	public int getOpenSize(boolean allowRequested) {
		// Example: order size 200 with 150 executed leaves 50; overfills give negative values,
		// which callers here treat as nothing open.
		return getSize(allowRequested) - this.execSize;
	}
	
	/**
	 * @param allowRequested
	 * @return the latest state or execution time if terminated, {@link Long#MAX_VALUE} if the expiry
	 * 	is {@link Long#MIN_VALUE}, otherwise the later of expiry minus one and the latest state or execution time
	 */
	public long getEndTime(boolean allowRequested) {
		// Starts from the later of the current state's time and the newest execution's time.
		// Example: not terminated, expiry 10000 and last change 9000 give 9999; with last change
		// 12000 it gives 12000.
		long lastStateTime = states[this.stateNum].changed;
		if (execs != null && execs.length > 0)
			lastStateTime = Math.max(lastStateTime, execs[0].getChangedTime());
		
		if (isTerminated())
			return lastStateTime;
		
		long expiryTime = getExpiryDateAsLong(allowRequested);
		if (expiryTime == Long.MIN_VALUE) {
			return Long.MAX_VALUE;
		} else {
			expiryTime -= 1;
			return Math.max(expiryTime, lastStateTime);
		}
	}
	
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Hashes only states from stateNum on, matching equals, so snapshots with the same current
		// tail of states can hash alike.
		result = prime * result + Arrays.hashCode(execs);
		result = prime * result + ((order == null) ? 0 : order.hashCode());
		for (int i = this.stateNum; i < this.states.length; i++)
			result = prime * result + states[i].hashCode();
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		OrderSnapshot other = (OrderSnapshot) obj;
		// The order and each state are compared by identity, while executions use their own
		// equals; the state windows from stateNum on must have equal length.
		if (order != other.order)
			return false;
		if (this.states.length - this.stateNum != other.states.length - other.stateNum)
			return false;
		for (int i = 0; i < this.states.length - this.stateNum; i++)
			if (this.states[this.stateNum + i] != other.states[other.stateNum + i])
				return false;
		if (!Arrays.equals(execs, other.execs))
			return false;
		return true;
	}
}
