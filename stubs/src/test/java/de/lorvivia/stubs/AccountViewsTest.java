package de.lorvivia.stubs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JSpinner;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.Test;

import de.lorvivia.clienttoolkit.table.GeneralTable;
import de.lorvivia.toolkit.history.AbsoluteHistoryRange;
import de.lorvivia.toolkit.history.HistoryMarker;
import de.lorvivia.toolkit.history.HistoryRange;
import de.lorvivia.xtpclient.Account;
import de.lorvivia.xtpclient.AccountMessagesModel;
import de.lorvivia.xtpclient.AccountMessagesView;
import de.lorvivia.xtpclient.CashView;
import de.lorvivia.xtpclient.Currencies;
import de.lorvivia.xtpclient.Instrument;
import de.lorvivia.xtpclient.InstrumentExchange;
import de.lorvivia.xtpclient.OrderCheck;
import de.lorvivia.xtpclient.OrderEntryPanel;
import de.lorvivia.xtpclient.PortfolioView;
import de.lorvivia.xtpclient.PositionsModel;
import de.lorvivia.xtpclient.PositionsView;
import de.lorvivia.xtpclient.TradesModel;
import de.lorvivia.xtpclient.TradesView;
import de.lorvivia.xtpclient.ValidatedValue;
import de.lorvivia.xtpclient.XTPEnvironment;
import de.lorvivia.xtpclient.lookup.SwingInstrumentExchangeLookup;
import de.lorvivia.xtpclient.orders.Order;
import de.lorvivia.xtpclient.orders.OrderExec;
import de.lorvivia.xtpclient.positions.PosEntry;
import de.lorvivia.xtpclient.settings.OrderFunction;

/**
 * The account views of demo after a few fills on the stand-in: DEMO1 sold 40 SAP on Xetra and
 * bought 10 and 15 back, and bought and sold 10 SAP in Frankfurt.
 */
public class AccountViewsTest {
	private static final String SAP = "DE0007164600";
	private static XTPEnvironment env;
	private static long beforeFills;

	@BeforeClass
	public static void fillSomeOrders() throws Exception {
		ClientHarness.startClient("tbmx.client.combinedTrades.enabled=true");
		env = ClientHarness.login("demo", "demo");
		beforeFills = System.currentTimeMillis();
		order("DEMO1", SAP + ".XETR", 1, 40, 0);
		order("DEMO1", SAP + ".XETR", 0, 10, 0);
		order("DEMO1", SAP + ".XETR", 0, 15, 0);
		order("DEMO1", SAP + ".XFRA", 0, 10, 0);
		order("DEMO1", SAP + ".XFRA", 1, 10, 0);
		ClientHarness.waitFor("5 fills", () -> orders("DEMO1", SAP).size() == 5 && orders("DEMO1", SAP).stream().allMatch(Order::isTerminated));
	}

	@Test
	public void tradesCombineReleaseAndPrint() throws Exception {
		TradesView view = ClientHarness.openView(env, TradesView.getViewDescription());
		GeneralTable table = view.getStyledTable();
		TradesModel model = (TradesModel) table.getModel();
		// a fill larger than the quoted size comes in parts, so the trades are counted by size
		ClientHarness.waitFor("DEMO1's trades of 85", () -> rows(model, false).stream().mapToLong(r -> Math.abs(model.getTradeAtRow(r).getSize())).sum() == 85);
		int trades = model.getRowCount();
		List<Integer> buys = new ArrayList<Integer>();
		for (int row : rows(model, false))
			if ("XETR".equals(model.getOrdersAtRow(row)[0].getExchange().getID()) && model.getTradeAtRow(row).getSize() > 0)
				buys.add(row);
		SwingUtilities.invokeAndWait(() -> model.combineTrades(buys.stream().mapToInt(Integer::intValue).toArray()));
		// a combined trade has a size only while complete, and this is read while the view may be refreshing it
		ClientHarness.waitFor("the combined trade of 25", () -> rows(model, true).size() == 1
				&& Long.valueOf(25).equals(model.getTradeAtRow(rows(model, true).get(0)).getSize()));
		assertEquals(trades - buys.size() + 1, model.getRowCount());
		int combined = rows(model, true).get(0);
		SwingUtilities.invokeAndWait(() -> model.releaseTrades(new int[] { combined }));
		ClientHarness.waitFor("the released trades", () -> model.getRowCount() == trades);

		Printable printable = table.getPrintable(JTable.PrintMode.FIT_WIDTH, null, null);
		Graphics2D g = new BufferedImage(600, 800, BufferedImage.TYPE_INT_RGB).createGraphics();
		assertEquals(Printable.PAGE_EXISTS, printable.print(g, new PageFormat(), 0));
	}

	@Test
	public void positionsRangeClosedAndSplit() throws Exception {
		PositionsView view = ClientHarness.openView(env, PositionsView.getViewDescription());
		PositionsModel model = (PositionsModel) view.getStyledTable().getModel();
		ClientHarness.waitFor("SAP net -15 today", () -> sizes(model).equals("SAP:-15"));
		JComboBox<?> splitBy = (JComboBox<?>) ClientHarness.find(view, "comb_splitby");
		SwingUtilities.invokeAndWait(() -> splitBy.setSelectedIndex(3));
		ClientHarness.waitFor("SAP split by exchange", () -> sizes(model).equals("SAP.XETR:-15 SAP.XFRA:0"));
		JCheckBox showClosed = (JCheckBox) ClientHarness.find(view, "cb_showzeropos");
		SwingUtilities.invokeAndWait(showClosed::doClick);
		ClientHarness.waitFor("the closed Frankfurt position hidden", () -> sizes(model).equals("SAP.XETR:-15"));
		SwingUtilities.invokeAndWait(() -> splitBy.setSelectedIndex(1));
		ClientHarness.waitFor("SAP split by currency", () -> sizes(model).equals("SAP.EUR:-15"));
		SwingUtilities.invokeAndWait(() -> view.setRange(new AbsoluteHistoryRange(new HistoryMarker(0L), new HistoryMarker(beforeFills))));
		ClientHarness.waitFor("no trades before the fills", () -> sizes(model).isEmpty());
		SwingUtilities.invokeAndWait(() -> view.setRange(HistoryRange.TODAY));
		ClientHarness.waitFor("today's trades again", () -> sizes(model).equals("SAP.EUR:-15"));
	}

	@Test
	public void portfolioClosesAPositionAndAddsTheFillAfterItsCutoff() throws Exception {
		PortfolioView view = ClientHarness.openView(env, PortfolioView.getViewDescription());
		SwingUtilities.invokeAndWait(() -> view.setAccount(Account.findAccount("DEMO2")));
		PositionsModel model = (PositionsModel) view.getStyledTable().getModel();
		Instrument telekom = instrumentExchange("DE0005557508.XETR").getInstrument();
		ClientHarness.waitFor("the stand-in's DTE position", () -> size(model, telekom) == 1000);

		// a click on the close cell pre-fills the order line with the closing order
		GeneralTable table = view.getStyledTable();
		List<OrderEntryPanel> line = new ArrayList<OrderEntryPanel>();
		SwingUtilities.invokeAndWait(() -> {
			Rectangle cell = table.getCellRect(table.convertRowIndexToView(rowOf(model, telekom)), table.convertColumnIndexToView(12), true);
			table.dispatchEvent(new MouseEvent(table, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, cell.x + 2, cell.y + 2, 1,
					false, MouseEvent.BUTTON1));
			line.add(view.getOrderLine());
		});
		OrderEntryPanel orderLine = line.get(0);
		ClientHarness.waitFor("the closing order's instrument", () -> orderLine.getInstrumentExchange() != null);
		assertEquals("DE0005557508.XETR", orderLine.getInstrumentExchange().getID());
		assertEquals(1000, ((Number) ((JSpinner) ClientHarness.find(orderLine, "c_size")).getValue()).intValue());

		SwingUtilities.invokeAndWait(() -> {
			orderLine.setSize(100);
			orderLine.setPriceCheckFlag(OrderCheck.PriceCheckFlag.NEVER);
			Object send = orderLine.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).get(KeyStroke.getKeyStroke("ENTER"));
			orderLine.getActionMap().get(send).actionPerformed(null);
		});
		ClientHarness.waitFor("the fill after the cutoff", () -> size(model, telekom) == 900);
		assertEquals(Order.TYPE_SELL, orders("DEMO2", "DE0005557508").get(0).getType());
		// the summary panel: cash and the long positions
		ClientHarness.waitFor("the summary's total", () -> label(view, "totalSum") != null && Math.abs(value(label(view, "totalSum"))
				- env.getCashManager().getCashForAccount(Account.findAccount("DEMO2")).get(0).getVal()
				- model.getTotalSumEntry().getSystemLongNetValue().value) < 0.01);
	}

	@Test
	public void portfolioShowsTheCapitalRequirementAndSystemDayProfitOfTheUSDPosition() throws Exception {
		PortfolioView view = ClientHarness.openView(env, PortfolioView.getViewDescription());
		SwingUtilities.invokeAndWait(() -> view.setAccount(Account.findAccount("DEMO1")));
		PositionsModel model = (PositionsModel) view.getStyledTable().getModel();
		Instrument apple = instrumentExchange("US0378331005.XNYS").getInstrument();
		ClientHarness.waitFor("the stand-in's AAPL position", () -> size(model, apple) == 20);
		// asking for the cell sends RIP; the stand-in's IP holds Apple's own 25 percent, not the 20 of shares
		ClientHarness.waitFor("Apple's capital requirement", () -> Double.valueOf(25).equals(
				model.getValueAt(rowOf(model, apple), PositionsModel.IX_CAPITAL_REQUIRED_PERCENT)));

		ClientHarness.waitFor("AAPL's day profit", () -> model.getPosEntry(rowOf(model, apple)).getDayProfitValidity() == ValidatedValue.VALIDITY_COMPLETE);
		// the 20 shares held since yesterday: today's profit in EUR is their EUR value less 20 previous closes in EUR
		// (the rate may move between the two, so they need only agree to a percent of the position)
		double[] profits = new double[3];
		SwingUtilities.invokeAndWait(() -> {
			PosEntry e = model.getPosEntry(rowOf(model, apple));
			profits[2] = Currencies.convertCurrency("USD", null, 20 * e.getTicker(env).getPre().getValAsDouble());
			profits[0] = e.getSystemPriceStats().netValue - profits[2];
			profits[1] = e.getSystemPriceStats().dayProfit;
		});
		assertEquals(profits[0], profits[1], profits[2] / 100);
	}

	@Test
	public void cashFollowsTheFillsPerAccount() throws Exception {
		CashView view = ClientHarness.openView(env, CashView.getViewDescription());
		// DEMO1's total holds its USD cash at the moving rate, so its EUR cash is compared
		ClientHarness.waitFor("both accounts' cash", () -> label(ClientHarness.find(view, "DEMO2Panel"), "totalSum") != null
				&& label(ClientHarness.find(view, "DEMO1Panel"), "originalPrice_CASH|EUR") != null);
		double before = env.getCashManager().getCashForAccount(Account.findAccount("DEMO2")).get(0).getVal();
		String demo1 = label(ClientHarness.find(view, "DEMO1Panel"), "originalPrice_CASH|EUR");
		order("DEMO2", "DE0007236101.XETR", 0, 10, 0);
		ClientHarness.waitFor("the fill", () -> orders("DEMO2", "DE0007236101").size() == 1 && orders("DEMO2", "DE0007236101").get(0).isTerminated());
		OrderExec exec = orders("DEMO2", "DE0007236101").get(0).getExecs()[0];
		double after = before - exec.getSize() * exec.getPrice() - exec.getFees();
		ClientHarness.waitFor("DEMO2's cash after the fill", () -> Math.abs(after - value(label(ClientHarness.find(view, "DEMO2Panel"), "totalSum"))) < 0.005);
		assertEquals(demo1, label(ClientHarness.find(view, "DEMO1Panel"), "originalPrice_CASH|EUR"));
	}

	@Test
	public void accountMessagesShowTheStandInsRejections() throws Exception {
		AccountMessagesView view = ClientHarness.openView(env, AccountMessagesView.getViewDescription());
		AccountMessagesModel model = (AccountMessagesModel) view.getStyledTable().getModel();
		// a limit off the price steps, which the stand-in rejects with an account message
		order("DEMO2", SAP + ".XETR", 0, 1, 100.005);
		ClientHarness.waitFor("the rejection", () -> model.getRowCount() == 1);
		assertEquals("DEMO2", model.getMessage(0).getAccount().getID());
		assertTrue(model.getMessage(0).getHeadline(), model.getMessage(0).getHeadline().contains("not on the price steps"));
	}

	/** Sends an order as the order functions do; price 0 is a market order. */
	private static void order(String account, String instrumentExchange, int type, int size, double price) throws Exception {
		InstrumentExchange ie = instrumentExchange(instrumentExchange);
		List<Boolean> sent = new ArrayList<Boolean>();
		SwingUtilities.invokeAndWait(() -> sent.add(OrderFunction.checkAndSendOrder(env, null, OrderFunction.createNormalOrderParams(env,
				Account.findAccount(account), ie, type, size, price, null, null), OrderFunction.CONFIRMREQ_NEVER, "test")));
		assertTrue(sent.get(0));
	}

	private static InstrumentExchange instrumentExchange(String id) throws Exception {
		SwingInstrumentExchangeLookup lookup = new SwingInstrumentExchangeLookup(id);
		ClientHarness.waitFor(id, () -> lookup.getInstrumentExchange() != null);
		return lookup.getInstrumentExchange();
	}

	private static List<Order> orders(String account, String isin) {
		List<Order> found = new ArrayList<Order>();
		for (Order o : env.getOrderManager().getAllOrders())
			if (o.getAccount().getID().equals(account) && o.getInstrumentID().equals(isin))
				found.add(o);
		return found;
	}

	/** DEMO1's rows of single trades, or of combined ones. */
	private static List<Integer> rows(TradesModel model, boolean combined) {
		List<Integer> rows = new ArrayList<Integer>();
		for (int row = 0; row < model.getRowCount(); row++)
			if (model.getOrdersAtRow(row)[0].getAccount().getID().equals("DEMO1") && model.getTradeAtRow(row).isExpandable() == combined)
				rows.add(row);
		return rows;
	}

	/** DEMO1's positions as "SYMBOL[.EXCHANGE or .CURRENCY]:net", in row order. */
	private static String sizes(PositionsModel model) {
		StringBuilder sb = new StringBuilder();
		for (int row = 0; row < model.getRowCount(); row++) {
			PosEntry e = model.getPosEntry(row);
			if (e == null || !e.getAccount().getID().equals("DEMO1"))
				continue;
			String split = e.getEntryKey().getExchangeID() != null ? "." + e.getEntryKey().getExchangeID()
					: e.getEntryKey().getCurrency() != null ? "." + e.getEntryKey().getCurrency() : "";
			sb.append(sb.length() == 0 ? "" : " ").append(e.getSymbol()).append(split).append(':').append(e.netSize.toPlainString());
		}
		return sb.toString();
	}

	private static int rowOf(PositionsModel model, Instrument instrument) {
		for (int row = 0; row < model.getRowCount(); row++)
			if (model.getPosEntry(row) != null && model.getPosEntry(row).getInstrumentID().equals(instrument.getID()))
				return row;
		return -1;
	}

	private static int size(PositionsModel model, Instrument instrument) {
		int row = rowOf(model, instrument);
		return row < 0 ? -1 : model.getPosEntry(row).netSize.intValue();
	}

	private static double value(String label) {
		return Double.parseDouble(label.replace(",", ""));
	}

	private static String label(Component c, String name) {
		Component label = c == null ? null : ClientHarness.find(c, name);
		return label == null ? null : ((JLabel) label).getText();
	}
}
