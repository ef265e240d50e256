/*
 * Resolves a typed ticker request such as "ABC", "ABC.XY", "ABC.*" or "ABC$EUR" into an instrument
 * on an exchange. The constructor first strips an optional currency suffix and then either starts
 * the server lookup or, if the currency is unknown, sets an empty result without any request.
 * Replies come back through setElement, which filters them by allowed exchange IDs and drops
 * loan-only exchanges. It keeps the first match as the element and saves any others for one later
 * pickup through removeAdditionalReplies.
 */
package de.lorvivia.xtpclient;

import de.lorvivia.toolkit.Currency;
import de.lorvivia.xtpclient.lookup.SwingInstrumentExchangeLookup;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

public final class TickerEntryLookup extends SwingInstrumentExchangeLookup {

	private final String requestWithoutCurrency;
	private final Currency currency;
	private final String allowedExchangeIDs;
	/**
	 * Matches beyond the first from the last reply; set in setElement and cleared by
	 * removeAdditionalReplies.
	 */
	private List<InstrumentExchange> additionalReplies;

	/**
	 * Receives the request before the currency is stripped: "ABC.XY$EUR" gives 3 because 'X'
	 * follows the dot, while "ABC$EUR" has no dot and gives 4.
	 */
	private static int getRequestType(String request) {
		/* A request with an exchange suffix (e.g. "ABC.XY") is looked up as exact symbol,
		 * anything else (no dot, trailing dot or ".*") as plain string. */
		int dot = request.indexOf('.');
		if ((dot == -1) || (dot == request.length() - 1) || (request.charAt(dot + 1) == '*'))
			return 4;

		return 3;
	}

	public TickerEntryLookup(InstrumentExchange instrumentExchange) {
		super(instrumentExchange);
		currency = null;
		allowedExchangeIDs = null;
		requestWithoutCurrency = null;
	}

	/**
	 * Only the currency is taken from the other lookup; exchange filter and request text stay
	 * null.
	 */
	public TickerEntryLookup(InstrumentExchange instrumentExchange, TickerEntryLookup other) {
		super(instrumentExchange);
		currency = other.currency;
		allowedExchangeIDs = null;
		requestWithoutCurrency = null;
	}

	public TickerEntryLookup(String request, String allowedExchangeIDs) {
		super(request, getRequestType(request), false);
		int dollar = request.lastIndexOf('$');
		int dot = request.indexOf('.');
		boolean failedCurrency = false;
		// A currency suffix needs a '$' after any dot and not at index 0, either last or followed
		// by exactly three characters: "ABC$EUR" has '$' at 3 and length 7, so 3 == 7 - 4 matches,
		// while "ABC$EU" does not.
		if ((dollar > dot) && (dollar > 0) && ((dollar == request.length() - 1) || (dollar == request.length() - 4))) {
			String postDollar = request.substring(dollar + 1);
			// A bare trailing '$' means the system currency.
			if (postDollar.length() == 0) {
				postDollar = Currencies.getSystemCurrency();
			}
			Currency caseSensitiveCurrency = Currency.getCurrency(postDollar);
			if (caseSensitiveCurrency != null)
				currency = caseSensitiveCurrency;
			else {
				// Tries upper case only after the exact code fails; if both fail, the lookup is
				// marked failed.
				currency = Currency.getCurrency(postDollar.toUpperCase());
				if (currency == null)
					failedCurrency = true;
			}
			request = request.substring(0, dollar);
		} else
			currency = null;

		// Still holds any ".*" ending, because that is removed afterwards and only from the text
		// sent to the server.
		requestWithoutCurrency = request;
		if (dot > 0) {
			if (request.endsWith(".*"))
				request = request.substring(0, dot);
			// An explicit exchange in the request overrides the caller's exchange filter.
			this.allowedExchangeIDs = null; /* use default. */
		} else
			this.allowedExchangeIDs = allowedExchangeIDs;

		if (failedCurrency) {
			super.setElement(null); /* avoid server requests for any currency error */
		} else
			super.doRequest(request, requestType);
	}

	/**
	 * Returns the saved extra matches once; a second call gets null until a new reply arrives.
	 */
	protected List<InstrumentExchange> removeAdditionalReplies() {
		List<InstrumentExchange> temp = additionalReplies;
		additionalReplies = null;
		return temp;
	}

	protected void setElement(LookupElement lookupElement) {
		if (lookupElement instanceof InstrumentExchanges) {
			InstrumentExchanges instrumentExchanges = (InstrumentExchanges) lookupElement;

			List<InstrumentExchange> filteredIEs = instrumentExchanges;

			if (allowedExchangeIDs != null) {
				String defaultExchangeIDs = allowedExchangeIDs.trim();
				// A filter of "*" or only whitespace keeps all replies.
				if (!defaultExchangeIDs.equals("*") && (defaultExchangeIDs.length() != 0)) {
					StringTokenizer stz = new StringTokenizer(defaultExchangeIDs, " ,");
					filteredIEs = new ArrayList<InstrumentExchange>();
					while (stz.hasMoreTokens()) {
						String defaultExchangeID = stz.nextToken();
						// For each token in order, the first reply not yet taken is added, so the
						// result follows the token order; "$" selects the instrument's home
						// exchange.
						for (InstrumentExchange ie : instrumentExchanges) {
							boolean exchangeMatches;
							if ("$".equals(defaultExchangeID))
								exchangeMatches = ie.getExchange() == ie.getInstrument().getHomeExchange();
							else
								exchangeMatches = defaultExchangeID.equalsIgnoreCase(ie.getExchangeSymbol());

							if (exchangeMatches && !filteredIEs.contains(ie)) {
								filteredIEs.add(ie);
								break;
							}
						}
					}
				}
			}
			// Copies the list so that removing loan-only entries leaves the reply list unchanged.
			if (filteredIEs == instrumentExchanges)
				filteredIEs = new ArrayList<InstrumentExchange>(instrumentExchanges);
			Iterator<InstrumentExchange> it = filteredIEs.iterator();
			while (it.hasNext()) {
				InstrumentExchange ie = it.next();
				if (ie.getExchange().isLoanOnly())
					it.remove();
			}
			if (filteredIEs.isEmpty()) {
				super.setElement(null);
				return;
			}

			InstrumentExchange ie;
			// The first remaining match becomes the element; the rest are kept for
			// removeAdditionalReplies.
			if (filteredIEs.size() > 1) {
				if (filteredIEs == instrumentExchanges)
					filteredIEs = new ArrayList<InstrumentExchange>(instrumentExchanges);
				ie = filteredIEs.remove(0);
				additionalReplies = filteredIEs;
			} else
				ie = filteredIEs.get(0);

			super.setElement(ie);
		} else if (lookupElement instanceof InstrumentExchange)
			super.setElement(lookupElement);
		else
			super.setElement(null);
	}

	public String getCurrency() {
		if (currency == null)
			return null;

		return currency.getCode();
	}

	/**
	 * Before any result, it falls back to the request without its currency suffix; this is null
	 * for lookups built from an InstrumentExchange.
	 */
	public synchronized String getID() {
		if (element == null)
			return requestWithoutCurrency;
		return element.getID();
	}

	/**
	 * Re-appends the parsed currency, for example "ABC" with EUR gives "ABC$EUR".
	 */
	public String getSymbol() {
		if (element == null) {
			return request;
		}

		String elementSymbol = super.getSymbol();
		if (currency != null)
			return elementSymbol + '$' + currency.getCode();

		return elementSymbol;
	}
}
