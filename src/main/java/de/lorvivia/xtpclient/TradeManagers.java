/*
 * Bundles trading-related managers as public final fields, each created once when a TradeManagers
 * instance is built, so all code holding that instance shares the same managers.
 */
package de.lorvivia.xtpclient;

import de.lorvivia.xtpclient.cdordercosts.NetOrderCostsCalculator;
import de.lorvivia.xtpclient.cdordercosts.OrderCostsCalculator;
import de.lorvivia.xtpclient.loans.LoanPortfolio;
import de.lorvivia.xtpclient.orders.OrderManager;

/**
 * A collection of the trading-related managers.
 */
public class TradeManagers {

	public final AccountManager accountManager = new AccountManager();
	public final MarginManager marginManager = new MarginManager();
	public final AccountMessage.Manager accountMessageManager = new AccountMessage.Manager();
	public final Cash.Manager cashManager = new Cash.Manager();
	public final InstrumentTradeInfo.Manager instrumentTradeInfoManager = new InstrumentTradeInfo.Manager();
	public final OrderManager orderManager = new OrderManager();
	public final CombinedTradesManager combinedTradesManager = new CombinedTradesManager();
	public final OpenOrderInfoManager openOrderInfoManager = new OpenOrderInfoManager();
	public final Portfolio portfolio = new Portfolio();
	/**
	 * Declared after orderManager because field initializers run in textual order; placed above
	 * it, the loan portfolio would receive null instead of the order manager.
	 */
	public final LoanPortfolio loanPortfolio = new LoanPortfolio(orderManager);
	public final OrderCostsCalculator orderCostsCalculator = new NetOrderCostsCalculator();	
	
}
