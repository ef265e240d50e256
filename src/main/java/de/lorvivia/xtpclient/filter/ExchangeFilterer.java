/*
 * Filter that decides per exchange whether to accept it, with clones typed as ExchangeFilterer.
 */
package de.lorvivia.xtpclient.filter;

import de.lorvivia.xtpclient.Exchange;

public interface ExchangeFilterer extends Filter {
	boolean filterExchange(Exchange e);

	@Override
	ExchangeFilterer clone();

	ExchangeFilterer shallowClone();
}
