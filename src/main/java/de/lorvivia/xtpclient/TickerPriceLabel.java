/*
 * Shows a ticker's main price, optionally followed by bid and ask, as JLabel text with a currency
 * label. It listens to the ticker only while the label is displayable: addNotify and removeNotify
 * add and remove the listener, and setTicker moves it to the new ticker. Each relevant tick
 * schedules update on the Swing thread. update reads the ticks and passes each price through
 * formatPrice, which applies the multiplier, offset, currency conversion, price factor and
 * rounding in that order.
 */
package de.lorvivia.xtpclient;

import de.lorvivia.clienttoolkit.Util;
import de.lorvivia.toolkit.history.HistTick;
import de.lorvivia.xtpclient.marketdata.Ticker;
import de.lorvivia.xtpclient.marketdata.TickerListener;

import java.util.BitSet;

import javax.swing.JLabel;
import javax.swing.SwingUtilities;

public class TickerPriceLabel extends JLabel {

	private Account account;
	private Ticker ticker;

	/**
	 * Responds to last-price changes, and also to bid and ask changes when they are shown.
	 */
	private TickerListener tickerListener = new TickerListener.HighPriorityTickerListener() {
		@Override
		public void tickerChanged(Ticker which, int what, BitSet l2Bid, BitSet l2Ask) {

			// TICKERCHANGED_LAST is the main tick; with bid/ask shown, _BID and _ASK are added as well.
			int mask = TICKERCHANGED_LAST;
			if (showBidAsk) {
				mask |= TICKERCHANGED_BID | TICKERCHANGED_ASK;
			}

			if ((what & mask) != 0) { /* check if main or showBidAsk ticks have changed */
				// If require an update of the rate,
				// we gotta do it on the swing thread
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						update();
					}
				});
			}
		}
	};

	private final boolean showBidAsk;

	public TickerPriceLabel(boolean showBidAsk) {
		this(HistTick.Type.LAST, showBidAsk, 1.0);
	}

	public TickerPriceLabel(HistTick.Type mainTickType, boolean showBidAsk, double multiplier) {
		super(" ");
		this.mainTickType = mainTickType;
		this.showBidAsk = showBidAsk;
		this.multiplier = multiplier;
	}

	public void addNotify() {
		super.addNotify();
		if (ticker != null)
			ticker.addL1Listener(tickerListener);
		update();
	}

	public void removeNotify() {
		super.removeNotify();
		if (ticker != null)
			ticker.removeListener(tickerListener);
	}

	public void setTicker(Ticker ticker) {
		if (this.ticker == ticker)
			return;

		// While not displayable, no listener is attached; addNotify adds it later.
		if (isDisplayable()) {
			if (this.ticker != null)
				this.ticker.removeListener(tickerListener);
			if (ticker != null)
				ticker.addL1Listener(tickerListener);
		}
		this.ticker = ticker;
		update();
	}

	/**
	 * Unlike the tick-type setters, this one and the next two do not call update, so the change
	 * appears at the next update.
	 */
	public void setTargetCurrency(String targetCurrency) {
		this.targetCurrency = targetCurrency;
	}

	public void setMaximumFractionDigits(int maximumFractionDigits) {
		this.maximumFractionDigits = maximumFractionDigits;
	}

	private HistTick.Type mainTickType;
	private double multiplier;
	private boolean applyPriceFactor;
	private double offset;
	private boolean offsetPercent;
	/**
	 * Negative means no override, and update then reads the main tick.
	 */
	private double mainPriceOverride = -1;
	private String targetCurrency = null;
	/**
	 * Negative means the price is not rounded.
	 */
	private int maximumFractionDigits = -1;

	public void setMainTickType(HistTick.Type mainTickType) {
		if (this.mainTickType == mainTickType)
			return;

		this.mainTickType = mainTickType;
		update();
	}

	public void setMultiplier(double multiplier) {
		if (Double.compare(this.multiplier, multiplier) == 0)
			return;

		this.multiplier = multiplier;
		update();
	}

	public void setApplyPriceFactor(boolean applyPriceFactor) {
		this.applyPriceFactor = applyPriceFactor;
		update();
	}

	public void setOffset(double offset, boolean offsetPercent) {
		this.offset = offset;
		this.offsetPercent = offsetPercent;
		update();
	}

	public void setMainPriceOverride(double mainPriceOverride) {
		this.mainPriceOverride = mainPriceOverride;
	}

	public void setAccount(Account account) {
		if (this.account == account)
			return;
		this.account = account;
		update();
	}

	private String formatPrice(double price, double priceFactor) {
		// A price of zero or less, including a missing tick, shows as a question mark.
		if (price <= 0)
			if (XTPMain.customer_cd && priceFactor == 0.01)
				return "? %";
			else
				return "?";

		price *= multiplier;
		// Percent offsets scale with the price: 100 with multiplier 2 and offset 5 percent gives
		// 200 + 10 = 210.
		if (offsetPercent)
			price += (offset / 100.0) * price;
		else
			price += offset;

		if (targetCurrency != null)
			price = Currencies.convertCurrency(ticker.getInstrumentExchange().getCurrency(), targetCurrency, price);

		// Once the factor is applied to the value, 1 is passed on so that it is not applied again.
		if (applyPriceFactor) {
			price *= priceFactor;
			priceFactor = 1;
		}

		if (maximumFractionDigits >= 0)
			price = Util.roundDecimal(price, maximumFractionDigits);

		return OrderText.formatPrice(price, priceFactor, false);
	}

	public void update() {
		if (ticker != null) {
			double mainPrice;
			if (mainPriceOverride >= 0)
				mainPrice = mainPriceOverride;
			else {
				HistTick mainTick = ticker.getTick(mainTickType, account);
				// A missing tick becomes 0.0, which formatPrice shows as "?".
				mainPrice = (mainTick == null) ? 0.0 : mainTick.val;
			}

			double priceFactor = ticker.getInstrumentExchange().getInstrument().getPriceFactor();
			String text = formatPrice(mainPrice, priceFactor);
			if (showBidAsk) {
				HistTick bid = ticker.getBid(account), ask = ticker.getAsk(account);
				String bidText = formatPrice((bid == null) ? 0.0 : bid.val, priceFactor),
						askText = formatPrice((ask == null) ? 0.0 : ask.val, priceFactor);

				text += " (" + bidText + " x " + askText + ")";
			}
			// The currency text is left out only under customer_cd when the factor is 0.01 and was
			// not applied, matching the "? %" case in formatPrice.
			if (!XTPMain.customer_cd || (priceFactor != 0.01) || applyPriceFactor)
				text += " " + OrderText.getCurrencyText((targetCurrency == null) ? ticker.getInstrumentExchange().getCurrency() : targetCurrency, priceFactor, applyPriceFactor);

			setText(text);
		} else
			setText("");
	}
}
