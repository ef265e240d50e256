package de.lorvivia.stubs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.plaf.basic.ComboPopup;

import org.junit.BeforeClass;
import org.junit.Test;

import de.lorvivia.xtpclient.Account;
import de.lorvivia.xtpclient.Cash;
import de.lorvivia.xtpclient.Exchange;
import de.lorvivia.xtpclient.InstrumentExchange;
import de.lorvivia.xtpclient.OrderCheck;
import de.lorvivia.xtpclient.OrderEntryPanel;
import de.lorvivia.xtpclient.PortfolioView;
import de.lorvivia.xtpclient.PositionsModel;
import de.lorvivia.xtpclient.XTPDesktop;
import de.lorvivia.xtpclient.XTPEnvironment;
import de.lorvivia.xtpclient.lookup.SwingInstrumentExchangeLookup;
import de.lorvivia.xtpclient.orderentry.OrderAccountCombo;
import de.lorvivia.xtpclient.orders.Order;
import de.lorvivia.xtpclient.orders.OrderBasicStatus;
import de.lorvivia.xtpclient.orders.OrderState;
import de.lorvivia.xtpclient.settings.OrderFunction;

/** Orders of demo on DEMO1 through the order line, OrderFunction and TradeNetHandler, against the trade stand-in. */
public class TradingTest {
	private static final String SAP = "DE0007164600";
	private static XTPEnvironment env;
	private static Account demo1;

	@BeforeClass
	public static void logIn() throws Exception {
		ClientHarness.startClient();
		env = ClientHarness.login("demo", "demo");
		demo1 = Account.findAccount("DEMO1");
	}

	@Test
	public void orderLineBuysAtALimitAndSellsAtMarketAfterItsChecks() throws Exception {
		PortfolioView portfolio = ClientHarness.openView(env, PortfolioView.getViewDescription());
		SwingUtilities.invokeAndWait(() -> portfolio.setAccount(demo1));
		PositionsModel positions = (PositionsModel) portfolio.getStyledTable().getModel();
		ClientHarness.waitFor("the stand-in's SAP position", () -> net(positions) == 100);
		XTPDesktop desktop = env.getDesktops().iterator().next();
		SwingUtilities.invokeAndWait(() -> desktop.setOrderEntryPanelVisible(true));
		OrderEntryPanel line = desktop.getOrderEntryPanel();

		// no order without a size
		fill(line, 0, 0, 190);
		assertFalse(ClientHarness.find(line, "c_send").isEnabled());

		// a limit buy above the ask fills; the price check shows the volume first
		double cash = eur();
		fill(line, 0, 10, 190);
		send(line);
		assertTrue(ClientHarness.pressDialogButton("Send").contains("Order volume: up to 1900.00"));
		ClientHarness.waitFor("the buy's fill", () -> net(positions) == 110);
		ClientHarness.waitFor("the cash after the buy", () -> eur() < cash - 10 * 150);

		// an empty limit is a market order, which the price check warns of
		fill(line, 1, 10, 0);
		send(line);
		assertTrue(ClientHarness.pressDialogButton("Send").contains("The market order may be executed at"));
		ClientHarness.waitFor("the sell's fill", () -> net(positions) == 100);
	}

	@Test
	public void anActiveOrderIsCanceledAndAnOffStepLimitRejected() throws Exception {
		SwingInstrumentExchangeLookup lookup = new SwingInstrumentExchangeLookup(SAP + ".XETR");
		ClientHarness.waitFor("SAP on Xetra", () -> lookup.getInstrumentExchange() != null);
		Order open = order(lookup.getInstrumentExchange(), 100.0);
		ClientHarness.waitFor("the order active", () -> open.getCurrentSimplifiedStatus() == OrderBasicStatus.ACTIVE);
		SwingUtilities.invokeAndWait(() -> OrderFunction.cancelOrder(env.getPriceCheckSettings(), open, OrderFunction.CONFIRMREQ_NEVER, "test"));
		ClientHarness.waitFor("the cancel", () -> open.getCurrentSimplifiedStatus() == OrderBasicStatus.TERMINATED_WITHOUT_EXECS);

		Order rejected = order(lookup.getInstrumentExchange(), 100.001);
		ClientHarness.waitFor("the rejection", rejected::isTerminated);
		assertEquals(OrderBasicStatus.TERMINATED_WITHOUT_EXECS, rejected.getCurrentSimplifiedStatus());
		List<String> texts = new ArrayList<String>();
		for (OrderState state : rejected.getStates())
			texts.add(state.getText());
		assertTrue(texts.contains("Limit 100.001 is not on the price steps of 0.01"));
	}

	@Test
	public void anAccountArrivingWhileTheAccountListIsOpenIsShownInIt() throws Exception {
		XTPDesktop desktop = env.getDesktops().iterator().next();
		SwingUtilities.invokeAndWait(() -> desktop.setOrderEntryPanelVisible(true));
		OrderAccountCombo combo = ClientHarness.find(desktop.getOrderEntryPanel(), OrderAccountCombo.class, c -> true);
		JList<?> list = ((ComboPopup) combo.getUI().getAccessibleChild(combo, 0)).getList();
		SwingUtilities.invokeAndWait(() -> combo.setPopupVisible(true));
		ClientHarness.waitFor("the open account list", () -> list.isShowing() && list.getModel().getSize() == 2);
		try {
			// the trade server's account list, now with a third account
			accounts("DEMO1", "Demo main account", "DEMO2", "Demo second account", "DEMO3", "Demo third account");
			ClientHarness.waitFor("the third account's row", () -> list.getModel().getSize() == 3
					&& list.getHeight() == list.getPreferredSize().height);
		} finally {
			accounts("DEMO1", "Demo main account", "DEMO2", "Demo second account");
			SwingUtilities.invokeAndWait(() -> combo.setPopupVisible(false));
		}
	}

	@Test
	public void aTrailingStopIsRefusedOnAnExchangeWithoutStopOrders() throws Exception {
		ClientHarness.waitFor("Eurex's trade info", () -> Exchange.findExchange("XEUR") != null
				&& Exchange.findExchange("XEUR").getTradeInfo() != null);
		// Eurex takes limit orders but neither stop-market nor stop-limit ones
		OrderCheck check = OrderCheck.checkAll(env, null, new OrderCheck.OrderParams(demo1, "DE000SAPC170",
				Exchange.findExchange("XEUR"), true, Order.TYPE_BUY, 1, 0.0, Order.STOPMODE_TRAILING_STOP, 0.0, 1.0, false,
				null, null, 0.0, false, 0.0, false, false, null, null), false, OrderCheck.PriceCheckFlag.NEVER, "test");
		assertEquals("Capability-check failed", check.getFailureString());
	}

	/** Sets the order line to SAP on Xetra, then type, size and limit, as the user types them. */
	private static void fill(OrderEntryPanel line, int type, int size, double limit) throws Exception {
		SwingUtilities.invokeAndWait(() -> line.setSymbol("SAP", "XETR"));
		ClientHarness.waitFor("SAP in the order line", () -> line.getInstrumentExchange() != null);
		SwingUtilities.invokeAndWait(() -> {
			line.setType(type);
			line.setSize(size);
			line.setPrice(limit);
		});
	}

	/** Enter in the order line, as a key press; its price check dialog then waits for an answer. */
	private static void send(OrderEntryPanel line) {
		SwingUtilities.invokeLater(() -> {
			Object send = line.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).get(KeyStroke.getKeyStroke("ENTER"));
			line.getActionMap().get(send).actionPerformed(null);
		});
	}

	/** A buy of 10 at the limit through OrderFunction without confirmation; the order as it reaches the client. */
	private static Order order(InstrumentExchange ie, double limit) throws Exception {
		return ClientHarness.newOrder(env, () -> SwingUtilities.invokeAndWait(() -> assertTrue(OrderFunction.checkAndSendOrder(env, null,
				OrderFunction.createNormalOrderParams(env, demo1, ie, 0, 10, limit, null, null), OrderFunction.CONFIRMREQ_NEVER, "test"))));
	}

	/** Ids and descriptions of the accounts, as the trade server's account list gives them to the client. */
	private static void accounts(String... idsAndDescriptions) {
		env.getAccountManager().beginAccounts();
		for (int i = 0; i < idsAndDescriptions.length; i += 2)
			env.getAccountManager().addAccount(idsAndDescriptions[i], idsAndDescriptions[i + 1], null, null);
		env.getAccountManager().finishAccounts();
	}

	private static int net(PositionsModel model) {
		int net = 0;
		for (int row = 0; row < model.getRowCount(); row++)
			if (model.getPosEntry(row) != null && SAP.equals(model.getPosEntry(row).getInstrumentID()))
				net += model.getPosEntry(row).netSize.intValue();
		return net;
	}

	private static double eur() {
		for (Cash.Entry entry : env.getTradeManagers().cashManager.getCashForAccount(demo1))
			if ("EUR".equals(entry.currency))
				return entry.getVal();
		return Double.NaN;
	}
}
