/*
 * A fixed composite order filter that the user cannot edit. The constructor adds one exchange
 * sub-filter that accepts only exchanges from the LOAN exchange iterator. filterOrder lets an
 * order through only if every sub-filter passes, after first dropping orders that lack an IFOID
 * when the global setting hides them. No settings are saved or loaded, and no editor is offered.
 */
package de.lorvivia.xtpclient.filter;

import de.lorvivia.toolkit.UElement;
import de.lorvivia.xtpclient.Exchange;
import de.lorvivia.xtpclient.XTPMain;
import de.lorvivia.xtpclient.orders.Order;

import java.awt.Component;
import java.util.Iterator;

public class LoanPortfolioFilter extends AbstractCompositeFilter<OrderFilterer> implements CompositeOrderFilterer {
	public static final String ID = "loanPortfolio";
	
	public LoanPortfolioFilter() {
		FilterExchange filterExchange = new FilterExchange();
		filterExchange.setUserEditable(false);
		// Everything is rejected first, so that after the loop only the loan exchanges are
		// accepted. The exchange list is read under its own lock.
		filterExchange.rejectAllExchanges();
		synchronized (Exchange.getExchangesLock()) {
			Iterator<Exchange> it = Exchange.getExchangeIterator(Exchange.IteratorMode.LOAN);
			while (it.hasNext()) {
				Exchange exchange = it.next();
				filterExchange.acceptExchange(exchange);
			}
		}
		super.addSubFilter(filterExchange);
		
		setUserEditable(false);
	}
	
	@Override
	public boolean filterOrder(Order o) {
		if (!XTPMain.orders_showOrdersLackingIFOID && o.getIFOID() == null) {
			return false;
		}
		
		// Logical AND that stops at the first sub-filter to reject; with no sub-filters every
		// remaining order passes.
		for (OrderFilterer of : subFilters) {
			if (!of.filterOrder(o)) {
				return false;
			}
		}
		
		return true;
	}
	
	@Override
	public boolean supportsCreateFilterEditor() {
		return false;
	}
	
	@Override
	public String getFilterType() {
		return "loanPortfolio";
	}

	@Override
	public String getFilterTypeName() {
		return "LoanPortfolio"; //$NON-NLS-1$
	}
	
	@Override
	public LoanPortfolioFilter shallowClone() {
		return (LoanPortfolioFilter) super.shallowClone();
	}
	
	@Override
	public LoanPortfolioFilter clone() {
		return (LoanPortfolioFilter) super.clone();
	}
	
	@Override
	public void loadSettings(UElement filterEl) {
		
	}

	@Override
	public void saveSettings(UElement filterEl) {
		
	}
	
	@Override
	public Component createFilterEditor(boolean forPopup) {
		return null;
	}
}
