package de.lorvivia.stubs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.Test;

import de.lorvivia.toolkit.Currency;
import de.lorvivia.xtpclient.Account;
import de.lorvivia.xtpclient.BlockTradesView;
import de.lorvivia.xtpclient.InstrumentExchange;
import de.lorvivia.xtpclient.LoansModel;
import de.lorvivia.xtpclient.LoansView;
import de.lorvivia.xtpclient.OrderTicketView;
import de.lorvivia.xtpclient.PositionAdjustmentView;
import de.lorvivia.xtpclient.QuoteSheetModel;
import de.lorvivia.xtpclient.QuoteSheetView;
import de.lorvivia.xtpclient.XTPEnvironment;
import de.lorvivia.xtpclient.blocktrade.BlockTradeTemplate;
import de.lorvivia.xtpclient.blocktrade.FlagBuilder;
import de.lorvivia.xtpclient.loans.LoanManager;
import de.lorvivia.xtpclient.loans.LoanRequest;
import de.lorvivia.xtpclient.lookup.SwingInstrumentExchangeLookup;
import de.lorvivia.xtpclient.net.TradeNetHandler;
import de.lorvivia.xtpclient.orderentry.OrderDualPriceSpinner;
import de.lorvivia.xtpclient.orderentry.OrderSizeSpinner;
import de.lorvivia.xtpclient.orderentry.OrderSymbolField;
import de.lorvivia.xtpclient.orders.Order;

/**
 * The account tools of trader against the stand-in: loans, block trades, position adjustments and
 * the order ticket, which KTO28001 enables.
 */
public class AccountToolsTest {
	private static XTPEnvironment env;
	private static Account trd1;

	@BeforeClass
	public static void login() throws Exception {
		ClientHarness.startClient();
		env = ClientHarness.login("trader", "trader");
		trd1 = Account.findAccount("TRD1");
	}

	@Test
	public void loanBorrowedConfirmedAndReturned() throws Exception {
		LoansView view = ClientHarness.openView(env, LoansView.getViewDescription());
		SwingUtilities.invokeAndWait(() -> view.setAccount(trd1));
		LoansModel model = (LoansModel) view.getStyledTable().getModel();
		InstrumentExchange siemens = instrumentExchange("DE0007236101.SLB");
		LoanManager loans = env.getLoanManager();
		List<LoanRequest> request = new ArrayList<LoanRequest>();
		SwingUtilities.invokeAndWait(() -> request.add(loans.requestLoan(siemens, trd1, 200, new Date(), null,
				siemens.getExchange().getRoutes()[0], null, "test")));
		LoanRequest loan = request.get(0);
		ClientHarness.waitFor("the lender's offer in the view", () -> loan.getState() == LoanRequest.State.OFFERED && model.getRowCount() > 0);
		assertEquals(loan, model.getLoanRequestAt(0));
		assertEquals(1.5, loan.offerInterestRate, 0);

		SwingUtilities.invokeAndWait(() -> loans.acceptLoan(loan, "test"));
		ClientHarness.waitFor("the loan", () -> loan.getState() == LoanRequest.State.PENDING);
		SwingUtilities.invokeAndWait(() -> loans.requestReturn(loan, new Date(System.currentTimeMillis() + 86400000L), 200, null, "test"));
		// the return this session asked for is confirmed as soon as it is offered
		ClientHarness.waitFor("the return", () -> loan.getUnreturnedSize() == 0 && loan.returnRequests.get(0).getExecutedSize() == 200);
	}

	@Test
	public void blockTradeFormFromTheStandInsTemplateNeedsItsRequiredField() throws Exception {
		BlockTradesView view = ClientHarness.openView(env, BlockTradesView.getViewDescription());
		JTabbedPane tabs = (JTabbedPane) find(view, JTabbedPane.class, 0);
		int tab = tabs.indexOfTab("Eurex block trade");
		BlockTradeTemplate form = (BlockTradeTemplate) tabs.getComponentAt(tab);
		InstrumentExchange sap = instrumentExchange("DE0007164600.XETR");
		SwingUtilities.invokeAndWait(() -> {
			tabs.setSelectedIndex(tab);
			((OrderSymbolField) find(form, OrderSymbolField.class, 0)).setText(sap.getInstrument().getID());
			((OrderSizeSpinner) find(form, OrderSizeSpinner.class, 0)).setValue(1000);
			((OrderDualPriceSpinner) find(form, OrderDualPriceSpinner.class, 0)).setValue(180.0);
		});
		assertTrue(((AbstractButton) find(view, AbstractButton.class, "Reject")).isVisible());
		AbstractButton send = (AbstractButton) find(view, AbstractButton.class, "Send");
		// the Send with no Trader sends nothing, so the one new report is the filled one
		Order sent = ClientHarness.newOrder(env, () -> SwingUtilities.invokeAndWait(() -> {
			send.doClick();
			fieldAfter(form, "Trader").setText("Mayer");
			send.doClick();
		}));
		assertEquals("Mayer", sent.getSnapshot().getFlag("trader", false));
	}

	@Test
	public void blockTradesBeyondTheSizeLimitWaitForConfirmOrReject() throws Exception {
		BlockTradesView view = ClientHarness.openView(env, BlockTradesView.getViewDescription());
		JTabbedPane tabs = (JTabbedPane) find(view, JTabbedPane.class, 0);
		BlockTradeTemplate form = (BlockTradeTemplate) tabs.getComponentAt(tabs.indexOfTab("Eurex block trade"));
		JTextArea info = (JTextArea) find(form, JTextArea.class, 0);
		instrumentExchange("DE000SAPC170.XEUR");
		for (String answer : new String[] { "Confirm", "Reject" }) {
			SwingUtilities.invokeAndWait(() -> {
				tabs.setSelectedComponent(form);
				((AbstractButton) find(view, AbstractButton.class, "Clear")).doClick();
				((OrderSymbolField) find(form, OrderSymbolField.class, 0)).setText("DE000SAPC170");
				// more contracts than reports.txt lets the stand-in accept on XEUR at once
				((OrderSizeSpinner) find(form, OrderSizeSpinner.class, 0)).setValue(600);
				((OrderDualPriceSpinner) find(form, OrderDualPriceSpinner.class, 0)).setValue(20.0);
				fieldAfter(form, "Trader").setText("Mayer");
				((AbstractButton) find(view, AbstractButton.class, "Send")).doClick();
			});
			ClientHarness.waitFor("the report held", () -> info.getText().startsWith("Report wurde nicht akzeptiert")
					&& info.getText().contains("Volumen-Alarm"));
			assertEquals("Mayer", fieldAfter(form, "Trader").getText());
			SwingUtilities.invokeAndWait(((AbstractButton) find(view, AbstractButton.class, answer))::doClick);
			String shown = "Confirm".equals(answer) ? "Report akzeptiert" : "Report storniert";
			ClientHarness.waitFor(shown, () -> info.getText().startsWith(shown));
		}
	}

	@Test
	public void aSellReportShownInAFreshFormComesBackAsASell() throws Exception {
		BlockTradesView view = ClientHarness.openView(env, BlockTradesView.getViewDescription());
		JTabbedPane tabs = (JTabbedPane) find(view, JTabbedPane.class, 0);
		BlockTradeTemplate form = (BlockTradeTemplate) tabs.getComponentAt(tabs.indexOfTab("Eurex block trade"));
		instrumentExchange("DE000SAPC170.XEUR");
		Order sell = ClientHarness.newOrder(env, () -> SwingUtilities.invokeAndWait(() -> {
			tabs.setSelectedComponent(form);
			((JTabbedPane) find(form, JTabbedPane.class, 0)).setSelectedIndex(1);
			((OrderSymbolField) find(form, OrderSymbolField.class, 0)).setText("DE000SAPC170");
			((OrderSizeSpinner) find(form, OrderSizeSpinner.class, 0)).setValue(100);
			((OrderDualPriceSpinner) find(form, OrderDualPriceSpinner.class, 0)).setValue(20.0);
			fieldAfter(form, "Trader").setText("Mayer");
			((AbstractButton) find(view, AbstractButton.class, "Send")).doClick();
		}));
		assertEquals(1, sell.getType());

		// another block trades view, its contract on Buy, shows the report; what it would send back keeps it a sell
		BlockTradesView other = ClientHarness.openView(env, BlockTradesView.getViewDescription());
		JTabbedPane otherTabs = (JTabbedPane) find(other, JTabbedPane.class, 0);
		BlockTradeTemplate otherForm = (BlockTradeTemplate) otherTabs.getComponentAt(otherTabs.indexOfTab("Eurex block trade"));
		SwingUtilities.invokeAndWait(() -> other.setOrder(sell));
		OrderSymbolField symbol = (OrderSymbolField) find(otherForm, OrderSymbolField.class, 0);
		ClientHarness.waitFor("the contract's instrument", () -> "DE000SAPC170".equals(symbol.getText()));
		FlagBuilder flags = new FlagBuilder();
		FlagBuilder tags = new FlagBuilder();
		SwingUtilities.invokeAndWait(() -> otherForm.createResponse(flags, tags));
		assertTrue(tags.toString(), tags.toString().contains("TYPE=1;"));
	}

	@Test
	public void orderTicketAcceptedChangedConfirmedAndABadOneRefused() throws Exception {
		// a ticket at SAP's last price, which a quote sheet shows
		QuoteSheetModel qs = ClientHarness.openView(env, QuoteSheetView.getViewDescription()).getQuoteSheet();
		SwingUtilities.invokeAndWait(() -> qs.addTicker(-1, new SwingInstrumentExchangeLookup("SAP.XETR"), 0, 9, true));
		ClientHarness.waitFor("SAP's price", () -> qs.getTickerEntryAtRow(0).getTickerGroup().getTicker(env, null) != null
				&& qs.getTickerEntryAtRow(0).getTickerGroup().getTicker(env, null).getLast() != null);
		double last = qs.getTickerEntryAtRow(0).getTickerGroup().getTicker(env, null).getLast().val;
		OrderTicketView view = ClientHarness.openView(env, OrderTicketView.getViewDescription());
		JLabel info = ClientHarness.find(view, JLabel.class, l -> l.getText() != null && l.getText().startsWith("<HTML>"));
		Order ticket = ClientHarness.newOrder(env, () -> ticket(view, 100, "DE0007164600", last));
		ClientHarness.waitFor("the ticket accepted", () -> info.getText().contains("Report akzeptiert"));
		assertEquals("MIFID KTO28001", ticket.getExchange().getID() + " " + ticket.getAccount().getID());

		// a change beyond the size limit waits for the view's confirm, which its MiFID handler sends
		ticket(view, 6000, "DE0007164600", last);
		ClientHarness.waitFor("the change held", () -> info.getText().contains("nicht akzeptiert") && info.getText().contains("Volumen-Alarm"));
		SwingUtilities.invokeAndWait(((AbstractButton) find(view, AbstractButton.class, "Best\u00e4tigen"))::doClick);
		ClientHarness.waitFor("the change confirmed", () -> info.getText().contains("Report akzeptiert") && ticket.getCurrentSize() == 6000);

		SwingUtilities.invokeAndWait(((AbstractButton) find(view, AbstractButton.class, "Neu"))::doClick);
		Order bad = ClientHarness.newOrder(env, () -> ticket(view, 100, "DE0000000001", last));
		ClientHarness.waitFor("the bad ticket refused", () -> info.getText().contains("Report storniert"));
		assertTrue(Arrays.stream(bad.getStates()).anyMatch(s -> "Unknown instrument DE0000000001".equals(s.getText())));
	}

	/** Fills the order ticket as the user types, leaving the instrument field, and presses Absenden. */
	private static void ticket(OrderTicketView view, int size, String isin, double price) throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			((OrderSizeSpinner) find(view, OrderSizeSpinner.class, 0)).setValue(size);
			((OrderDualPriceSpinner) find(view, OrderDualPriceSpinner.class, 0)).setValue(price);
			JTextField instrument = ClientHarness.find(view, JTextField.class, f -> f.getInputVerifier() != null);
			instrument.setText(isin);
			for (FocusListener l : instrument.getFocusListeners())
				l.focusLost(new FocusEvent(instrument, FocusEvent.FOCUS_LOST));
			((AbstractButton) find(view, AbstractButton.class, "Absenden")).doClick();
		});
	}

	@Test
	public void positionAdjustmentEnteredAndRemoved() throws Exception {
		PositionAdjustmentView view = ClientHarness.openView(env, PositionAdjustmentView.getViewDescription());
		SwingUtilities.invokeAndWait(() -> view.setAccount(trd1));
		InstrumentExchange sap = instrumentExchange("DE0007164600.XETR");
		SwingUtilities.invokeAndWait(() -> TradeNetHandler.sendPositionAdjustment(trd1, new Date(), 0, sap.getInstrument(),
				Currency.getCurrency("EUR"), 50, 170.0, "moved in", "test"));
		ClientHarness.waitFor("the adjustment", () -> view.getStyledTable().getRowCount() == 1);
		SwingUtilities.invokeAndWait(() -> {
			((AbstractButton) find(view, AbstractButton.class, "Select All")).doClick();
			((AbstractButton) find(view, AbstractButton.class, "Remove")).doClick();
		});
		ClientHarness.waitFor("the adjustment removed", () -> view.getStyledTable().getRowCount() == 0);
		// the stand-in took its fill back
		for (Order o : env.getOrderManager().getAllOrders())
			if ("ADJUST".equals(o.getExchange().getID()))
				assertEquals(0, o.getExecutedSize());
	}

	@Test
	public void orderTicketOfferedForTheAccountMatchingItsPattern() throws Exception {
		assertTrue(env.isAvailableViewDescription(OrderTicketView.getViewDescription()));
		OrderTicketView view = ClientHarness.openView(env, OrderTicketView.getViewDescription());
		// the depot choice offers the account
		List<Component> combos = new ArrayList<Component>();
		collect(view, JComboBox.class, combos);
		List<Object> items = new ArrayList<Object>();
		for (Component combo : combos)
			for (int i = 0; i < ((JComboBox<?>) combo).getItemCount(); i++)
				items.add(((JComboBox<?>) combo).getItemAt(i));
		assertTrue(items.toString(), items.contains("KTO28001"));
	}

	private static InstrumentExchange instrumentExchange(String id) throws Exception {
		SwingInstrumentExchangeLookup lookup = new SwingInstrumentExchangeLookup(id);
		ClientHarness.waitFor(id, () -> lookup.getInstrumentExchange() != null);
		return lookup.getInstrumentExchange();
	}

	/** The n-th component of the type, depth first. */
	private static Component find(Component c, Class<?> type, int n) {
		List<Component> found = new ArrayList<Component>();
		collect(c, type, found);
		return found.size() > n ? found.get(n) : null;
	}

	/** The button of the type with the text. */
	private static Component find(Component c, Class<?> type, String text) {
		List<Component> found = new ArrayList<Component>();
		collect(c, type, found);
		for (Component b : found)
			if (text.equals(((AbstractButton) b).getText()))
				return b;
		return null;
	}

	private static void collect(Component c, Class<?> type, List<Component> found) {
		if (type.isInstance(c))
			found.add(c);
		if (c instanceof Container)
			for (Component child : ((Container) c).getComponents())
				collect(child, type, found);
	}

	/** The text field a template lays out next to its label. */
	private static JTextField fieldAfter(Container form, String label) {
		Component[] components = form.getComponents();
		for (int i = 0; i < components.length - 1; i++)
			if (components[i] instanceof JLabel && label.equals(((JLabel) components[i]).getText()))
				return (JTextField) components[i + 1];
		return null;
	}
}
