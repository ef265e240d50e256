package de.lorvivia.stubs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.Test;

import de.lorvivia.clienttoolkit.table.GeneralTable;
import de.lorvivia.xtpclient.Account;
import de.lorvivia.xtpclient.AlgoView;
import de.lorvivia.xtpclient.BulkCancelView;
import de.lorvivia.xtpclient.DepthModel;
import de.lorvivia.xtpclient.DepthTradingView;
import de.lorvivia.xtpclient.FXQuoteRequestView;
import de.lorvivia.xtpclient.FXTradeView;
import de.lorvivia.xtpclient.GridView;
import de.lorvivia.xtpclient.InstrumentExchange;
import de.lorvivia.xtpclient.OptionStrategyRequestView;
import de.lorvivia.xtpclient.QuoteRequestModel;
import de.lorvivia.xtpclient.QuoteRequestView;
import de.lorvivia.xtpclient.XTPEnvironment;
import de.lorvivia.xtpclient.lookup.SwingInstrumentExchangeLookup;
import de.lorvivia.xtpclient.orderentry.OrderSizeSpinner;
import de.lorvivia.xtpclient.orders.Order;
import de.lorvivia.xtpclient.orders.OrderBasicStatus;
import de.lorvivia.xtpclient.settings.OrderFunction;

/** The trading views of demo on DEMO1 against the trade stand-in, opened as the Views menu opens them. */
public class TradeViewsTest {
	private static XTPEnvironment env;
	private static Account demo1;

	@BeforeClass
	public static void logIn() throws Exception {
		ClientHarness.startClient();
		env = ClientHarness.login("demo", "demo");
		demo1 = Account.findAccount("DEMO1");
	}

	@Test
	public void depthRowsTradeAndCancelAndTheGridExitsTheRangePosition() throws Exception {
		InstrumentExchange sap = lookup("DE0007164600.XETR");
		DepthTradingView depth = depth(sap);
		GeneralTable table = depth.getStyledTable();
		DepthModel model = (DepthModel) table.getModel();
		SwingUtilities.invokeAndWait(() -> ((JButton) find(depth, "10")).doClick());

		// a buy from the top row, above the ask, fills; one four levels below the bid rests until Cancel buys
		Order filled = newOrder(() -> ClientHarness.mouse(table, table.getCellRect(0, DepthModel.IX_BIDSIZE, true), MouseEvent.MOUSE_CLICKED, MouseEvent.BUTTON1), "Send");
		ClientHarness.waitFor("the fill", () -> filled.getCurrentSimplifiedStatus() == OrderBasicStatus.TERMINATED_WITH_EXECS);
		ClientHarness.waitFor("the bid levels", () -> model.getTicker().getBidBook(depth.getAccount()) != null);
		double price = model.getTicker().getBidBook(depth.getAccount())[4].val;
		Order resting = newOrder(() -> ClientHarness.mouse(table, table.getCellRect(row(model, price), DepthModel.IX_BIDSIZE, true), MouseEvent.MOUSE_CLICKED, MouseEvent.BUTTON1), "Send");
		ClientHarness.waitFor("the resting order", () -> resting.getCurrentSimplifiedStatus() == OrderBasicStatus.ACTIVE);
		SwingUtilities.invokeLater(((JButton) ClientHarness.find(depth, "cancelBuysButton"))::doClick);
		ClientHarness.pressDialogButton("Cancel orders");
		ClientHarness.waitFor("the cancel", () -> resting.getCurrentSimplifiedStatus() == OrderBasicStatus.TERMINATED_WITHOUT_EXECS);

		GridView grid = ClientHarness.openView(env, GridView.getViewDescription());
		SwingUtilities.invokeAndWait(() -> grid.setInstrumentExchangeLookup(new SwingInstrumentExchangeLookup(sap)));
		AbstractButton net = (AbstractButton) ClientHarness.find(grid, "rangePositionPanel_netSizeBut");
		ClientHarness.waitFor("the range position of 10", () -> "10".equals(net.getText()));
		exit(grid, "rangePositionPanel_halfClosePosBut");
		ClientHarness.waitFor("the half exit", () -> "5".equals(net.getText()));
		exit(grid, "rangePositionPanel_fullClosePosBut");
		ClientHarness.waitFor("the full exit", () -> "0".equals(net.getText()));
	}

	@Test
	public void anOwnOrderShowsInTheDepthsOwnOrdersColumnAndAClickThereCancelsIt() throws Exception {
		InstrumentExchange sap = lookup("DE0007164600.XETR");
		DepthTradingView depth = depth(sap);
		GeneralTable table = depth.getStyledTable();
		DepthModel model = (DepthModel) table.getModel();
		// a buy at the bottom row, 13 steps below the last, rests out of the walk's reach
		int row = model.getRowCount() - 1;
		Order order = newOrder(() -> OrderFunction.checkAndSendOrder(env, null, OrderFunction.createNormalOrderParams(env, depth.getAccount(), sap, 0, 10,
				model.getPriceAtRow(row), null, null), OrderFunction.CONFIRMREQ_NEVER, "test"), null);
		ClientHarness.waitFor("the order in Own orders", () -> "B:0/10".equals(model.getValueAt(row, DepthModel.IX_OWNORDERS)));
		ClientHarness.mouse(table, table.getCellRect(row, DepthModel.IX_OWNORDERS, true), MouseEvent.MOUSE_CLICKED, MouseEvent.BUTTON1);
		ClientHarness.pressDialogButton("Cancel orders");
		ClientHarness.waitFor("the cancel", () -> order.getCurrentSimplifiedStatus() == OrderBasicStatus.TERMINATED_WITHOUT_EXECS);
	}

	@Test
	public void fxTradeAndTheQuoteRequestsAreAnswered() throws Exception {
		InstrumentExchange eurusd = lookup("FXEURUSDSPT0.FX");
		FXTradeView fx = ClientHarness.openView(env, FXTradeView.getViewDescription());
		SwingUtilities.invokeAndWait(() -> fx.setInstrumentExchange(eurusd));
		Order buy = newOrder(() -> ((JButton) ClientHarness.find(fx, "bt_buy")).doClick(), "Send");
		ClientHarness.waitFor("the FX order in the market", () -> buy.getCurrentSimplifiedStatus() == OrderBasicStatus.ACTIVE
				|| buy.getCurrentSimplifiedStatus() == OrderBasicStatus.TERMINATED_WITH_EXECS);

		QuoteRequestView request = ClientHarness.openView(env, QuoteRequestView.getViewDescription());
		SwingUtilities.invokeAndWait(() -> {
			request.setInstrumentExchange(eurusd);
			request.setRequestSize(1000);
		});
		JButton send = (JButton) ClientHarness.find(request, "bt_req");
		ClientHarness.waitFor("the request button", send::isEnabled);
		SwingUtilities.invokeAndWait(send::doClick);
		QuoteRequestModel model = (QuoteRequestModel) request.getStyledTable().getModel();
		ClientHarness.waitFor("the stand-in's quote", () -> model.getQRAt(0).o != null
				&& model.getQRAt(0).o.getCurrentSimplifiedStatus() == OrderBasicStatus.ACTIVE);
		assertTrue(model.getQRAt(0).ask_price > 1);
		SwingUtilities.invokeAndWait(() -> ((JButton) ClientHarness.find(request, "bt_trade")).doClick());
		ClientHarness.waitFor("the quote's fill", () -> model.getQRAt(0).o.getCurrentSimplifiedStatus() == OrderBasicStatus.TERMINATED_WITH_EXECS);

		FXQuoteRequestView fxRequest = ClientHarness.openView(env, FXQuoteRequestView.getViewDescription());
		JButton fxSend = (JButton) button(fxRequest, "Request");
		Order quote = newOrder(() -> {
			((OrderSizeSpinner) ClientHarness.find(fxRequest, "c_size1")).setValue(1000);
			fxSend.doClick();
		}, null);
		JButton trade = (JButton) button(fxRequest, "Trade");
		ClientHarness.waitFor("the FX quote", trade::isEnabled);
		// read on the event thread, after the update that enabled Trade has also set the value date
		SwingUtilities.invokeAndWait(() -> assertNotEquals(" ", ((JLabel) label(fxRequest, "Value date")).getText()));
		SwingUtilities.invokeLater(trade::doClick);
		ClientHarness.pressDialogButton("Send");
		ClientHarness.waitFor("the FX quote's fill", () -> quote.getCurrentSimplifiedStatus() == OrderBasicStatus.TERMINATED_WITH_EXECS);
	}

	@Test
	public void aNewFXQuoteRequestDisablesTradeUntilItsReply() throws Exception {
		FXQuoteRequestView fxRequest = ClientHarness.openView(env, FXQuoteRequestView.getViewDescription());
		JButton fxSend = (JButton) button(fxRequest, "Request");
		JButton trade = (JButton) button(fxRequest, "Trade");
		SwingUtilities.invokeAndWait(() -> {
			((OrderSizeSpinner) ClientHarness.find(fxRequest, "c_size1")).setValue(1000);
			fxSend.doClick();
		});
		ClientHarness.waitFor("the FX quote", trade::isEnabled);
		// read in the same event as the new request, before its reply can arrive: the old quote is no longer tradable
		List<Boolean> tradable = new ArrayList<Boolean>();
		SwingUtilities.invokeAndWait(() -> {
			fxSend.doClick();
			tradable.add(trade.isEnabled());
		});
		assertEquals(Arrays.asList(false), tradable);
		ClientHarness.waitFor("the new FX quote", trade::isEnabled);
	}

	@Test
	public void bulkCancelAndThePanicButtonCancelOpenOrders() throws Exception {
		InstrumentExchange sap = lookup("DE0007164600.XETR");
		List<Order> open = new ArrayList<Order>();
		for (double limit : new double[] { 150, 151 })
			open.add(newOrder(() -> OrderFunction.checkAndSendOrder(env, null, OrderFunction.createNormalOrderParams(env, demo1, sap, 0, 10,
					limit, null, null), OrderFunction.CONFIRMREQ_NEVER, "test"), null));
		BulkCancelView bulk = ClientHarness.openView(env, BulkCancelView.getViewDescription());
		// the counts per account and exchange come from the stand-in; all are selected at first
		ClientHarness.waitFor("the open order counts", () -> find(bulk, c -> c instanceof JButton && ((JButton) c).getText().matches("Cancel [2-9] Open Orders")) != null);
		SwingUtilities.invokeLater(((JButton) find(bulk, c -> c instanceof JButton && ((JButton) c).getText().matches("Cancel [2-9] Open Orders")))::doClick);
		ClientHarness.pressDialogButton("OK");
		ClientHarness.waitFor("the bulk cancel", () -> open.stream().allMatch(Order::isTerminated));

		Order more = newOrder(() -> OrderFunction.checkAndSendOrder(env, null, OrderFunction.createNormalOrderParams(env, demo1, sap, 0, 10,
				150, null, null), OrderFunction.CONFIRMREQ_NEVER, "test"), null);
		ClientHarness.waitFor("the order active", () -> more.getCurrentSimplifiedStatus() == OrderBasicStatus.ACTIVE);
		SwingUtilities.invokeAndWait(() -> env.getDesktopSettings().setPanicButtonShown(true));
		ClientHarness.waitFor("the panic button", () -> panicButton() != null);
		AbstractButton panic = panicButton();
		SwingUtilities.invokeAndWait(panic::doClick);
		SwingUtilities.invokeAndWait(panic::doClick);
		assertEquals(OrderBasicStatus.ACTIVE, more.getCurrentSimplifiedStatus());
		SwingUtilities.invokeLater(panic::doClick);
		ClientHarness.pressDialogButton("Cancel orders");
		ClientHarness.waitFor("the panic cancel", more::isTerminated);
	}

	@Test
	public void optionStrategyRequestAndAlgoViewsShowWhatTheyHold() throws Exception {
		OptionStrategyRequestView strategies = ClientHarness.openView(env, OptionStrategyRequestView.VIEW_DESCRIPTION);
		assertEquals(2, ((JTable) find(strategies, JTable.class)).getRowCount());
		AlgoView algo = ClientHarness.openView(env, AlgoView.getViewDescription());
		JTabbedPane tabs = (JTabbedPane) find(algo, JTabbedPane.class);
		assertEquals(Arrays.asList("Definition", "Configuration", "Results"),
				Arrays.asList(tabs.getTitleAt(0), tabs.getTitleAt(1), tabs.getTitleAt(2)));
	}

	/** The depth view of the instrument, once its rows have prices. */
	private static DepthTradingView depth(InstrumentExchange instrument) throws Exception {
		DepthTradingView depth = ClientHarness.openView(env, DepthTradingView.getViewDescription());
		SwingUtilities.invokeAndWait(() -> depth.setInstrumentExchangeLookup(new SwingInstrumentExchangeLookup(instrument)));
		DepthModel model = (DepthModel) depth.getStyledTable().getModel();
		ClientHarness.waitFor("the depth", () -> model.getRowCount() > 20 && model.getPriceAtRow(0) > 0);
		return depth;
	}

	/** An exit button takes a second push within a second as the confirmation. */
	private static void exit(GridView grid, String name) throws Exception {
		AbstractButton exit = (AbstractButton) ClientHarness.find(grid, name);
		SwingUtilities.invokeAndWait(() -> {
			exit.doClick();
			exit.doClick();
		});
	}

	private static AbstractButton panicButton() {
		for (java.awt.Window w : java.awt.Window.getWindows())
			if (ClientHarness.find(w, "panicButtonDesktopToolbar") != null)
				return (AbstractButton) ClientHarness.find(w, "panicButtonDesktopToolbar");
		return null;
	}

	private static int row(DepthModel model, double price) {
		for (int row = 0; row < model.getRowCount(); row++)
			if (model.getPriceAtRow(row) == price)
				return row;
		throw new AssertionError(price + " not in the depth");
	}

	private static InstrumentExchange lookup(String id) throws Exception {
		SwingInstrumentExchangeLookup lookup = new SwingInstrumentExchangeLookup(id);
		ClientHarness.waitFor(id, () -> lookup.getInstrumentExchange() != null);
		return lookup.getInstrumentExchange();
	}

	/** Runs the action as a later event, presses the dialog button if one is given, and returns the order that reaches the client. */
	private static Order newOrder(Runnable action, String dialogButton) throws Exception {
		return ClientHarness.newOrder(env, () -> {
			SwingUtilities.invokeLater(action);
			if (dialogButton != null)
				ClientHarness.pressDialogButton(dialogButton);
		});
	}

	/** The first component below c of that class, or a button or label with that text. */
	private static Component find(Container c, Object classOrText) {
		return find(c, child -> classOrText instanceof Class && ((Class<?>) classOrText).isInstance(child)
				|| child instanceof AbstractButton && classOrText.equals(((AbstractButton) child).getText())
				|| child instanceof JLabel && classOrText.equals(((JLabel) child).getText()));
	}

	private static Component find(Container c, Predicate<Component> wanted) {
		for (Component child : c.getComponents()) {
			if (wanted.test(child))
				return child;
			Component found = child instanceof Container ? find((Container) child, wanted) : null;
			if (found != null)
				return found;
		}
		return null;
	}

	private static Component button(Container c, String text) throws Exception {
		ClientHarness.waitFor("the button " + text, () -> find(c, text) != null);
		return find(c, text);
	}

	/** The label beside the label of that text, in the same row of the panel. */
	private static Component label(Container c, String text) {
		Component name = find(c, text);
		for (Component other : name.getParent().getComponents())
			if (other != name && other instanceof JLabel && Math.abs(other.getY() - name.getY()) < 3)
				return other;
		return null;
	}
}
