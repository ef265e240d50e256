package de.lorvivia.stubs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.FileDialog;
import java.awt.Rectangle;
import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.Predicate;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import javax.swing.AbstractButton;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JRootPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.MenuSelectionManager;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import org.junit.BeforeClass;
import org.junit.Test;

import de.lorvivia.clienttoolkit.CDCSVConfigurationDialog;
import de.lorvivia.clienttoolkit.CTMessages;
import de.lorvivia.clienttoolkit.cdprintdialog.CDPrintDialog;
import de.lorvivia.niftywindow.plaf.basic.BasicNiftyTitlePane;
import de.lorvivia.xtpclient.Account;
import de.lorvivia.xtpclient.AllExchangesView;
import de.lorvivia.xtpclient.CDViewPopupMenu;
import de.lorvivia.xtpclient.ChartView;
import de.lorvivia.xtpclient.LayoutManagementDialog;
import de.lorvivia.xtpclient.LevelTwoView;
import de.lorvivia.xtpclient.Messages;
import de.lorvivia.xtpclient.NewsView;
import de.lorvivia.xtpclient.OrderBookView;
import de.lorvivia.xtpclient.PortfolioView;
import de.lorvivia.xtpclient.QuoteSheetView;
import de.lorvivia.xtpclient.SearchView;
import de.lorvivia.xtpclient.TimeSalesView;
import de.lorvivia.xtpclient.XTPEnvironment;
import de.lorvivia.xtpclient.XTPView;
import de.lorvivia.xtpclient.cdordercosts.CDOrderCostsView;
import de.lorvivia.xtpclient.cdorderentry.BuySell;
import de.lorvivia.xtpclient.cdorderentry.CDOrderEntryPanel;
import de.lorvivia.xtpclient.cdorderentry.CDOrderEntryView;
import de.lorvivia.xtpclient.cdorderentry.OrderLimitType;
import de.lorvivia.xtpclient.cdorderentry.OrderLimitTypeCombo;
import de.lorvivia.xtpclient.lookup.SwingInstrumentExchangeLookup;
import de.lorvivia.xtpclient.net.TradeNetHandler;
import de.lorvivia.xtpclient.orderentry.OrderDualPriceSpinner;
import de.lorvivia.xtpclient.orders.Order;
import de.lorvivia.xtpclient.orders.OrderGroupType;
import de.lorvivia.xtpclient.settings.OrderFunction;
import de.lorvivia.xtpclient.worksheet.XTPWorksheet;

/**
 * The CD customer's client (tbmx.client.customer.cd=true) against the stand-ins: its menus, order
 * entry, order costs, worksheet layouts, broker gate synchronisation, print dialog and CSV export.
 */
public class CustomerCDTest {
	private static final String SAP_XETR = "DE0007164600.XETR", SAP_XFRA = "DE0007164600.XFRA";
	private static final String CLOSE = Messages.getString("CDOrderEntryView.successCloseText");

	@BeforeClass
	public static void login() throws Exception {
		ClientHarness.startClient("tbmx.client.customer.cd=true", "tbmx.client.worksheets.layouts.enabled=true");
		ClientHarness.login("demo", "demo");
	}

	@Test
	public void menusReachTheCustomerViews() throws Exception {
		// the main menu: its view items, in order after "New desktop", each opening its view
		JMenu main = edt(() -> env().getDesktops().iterator().next().getJMenuBar().getMenu(0));
		List<XTPView.Description<?>> descriptions = List.of(SearchView.getViewDescription(), QuoteSheetView.getViewDescription(),
				CDOrderEntryView.VIEW_DESCRIPTION, OrderBookView.getViewDescription(), PortfolioView.getViewDescription(),
				NewsView.getViewDescription(), ChartView.getViewDescription());
		for (int i = 0; i < descriptions.size(); i++) {
			JMenuItem item = (JMenuItem) main.getMenuComponent(2 + i);
			assertEquals(descriptions.get(i).getName(), item.getText());
			edt(() -> { item.doClick(); return null; });
			XTPView.Description<?> d = descriptions.get(i);
			assertTrue(d.getName(), views(XTPView.class).stream().anyMatch(v -> v.getDescription() == d));
		}

		// a resting order, right-clicked in the order book: Open in... and Edit order
		Order order = send(120);
		OrderBookView book = (OrderBookView) views(OrderBookView.class).get(0);
		JTable table = book.getStyledTable();
		ClientHarness.waitFor("the order in the book", () -> edt(() -> {
			for (int row = 0; row < table.getRowCount() && book.getOrder() != order; row++)
				table.setRowSelectionInterval(row, row);
			return book.getOrder() == order;
		}));
		Rectangle cell = edt(() -> table.getCellRect(table.getSelectedRow(), 1, true));
		CDViewPopupMenu menu = (CDViewPopupMenu) ClientHarness.popup(table, cell);
		List<XTPView> before = views(XTPView.class);
		for (String item : List.of("openInLevel2Item", "openInTimeNSalesItem", "openInAllExchangesItem", "openInNewsItem",
				"openInChartItem", "openOrderItem", "changeOrderItem"))
			edt(() -> { ((AbstractButton) named(menu, item)).doClick(); return null; });
		edt(() -> {
			((AbstractButton) named(((JMenu) named(menu, "openInQuotesheetMenu")).getPopupMenu(), "openInNewQSItem")).doClick();
			MenuSelectionManager.defaultManager().clearSelectedPath();
			return null;
		});
		List<XTPView> added = views(XTPView.class);
		added.removeAll(before);
		assertEquals(List.of(LevelTwoView.class, TimeSalesView.class, AllExchangesView.class, NewsView.class, ChartView.class,
				CDOrderEntryView.class, CDOrderEntryView.class, QuoteSheetView.class), added.stream().map(Object::getClass).toList());
		for (XTPView view : added)
			if (!(view instanceof QuoteSheetView) && !(view instanceof NewsView))
				ClientHarness.waitFor(view.getClass().getSimpleName() + " on SAP", () -> edt(() -> listingOf(view)).equals(SAP_XETR));
	}

	@Test
	public void orderEntryCreatesEveryOrderType() throws Exception {
		int before = env().getOrderManager().getAllOrders().length;
		// stop limit, trailing stop and OCO in Frankfurt, each sent with the confirming second click
		create(entry(SAP_XFRA, BuySell.BUY, 2, OrderLimitType.STOP_LIMIT, 251, 250, 0));
		create(entry(SAP_XFRA, BuySell.SELL, 5, OrderLimitType.TRAILING_STOP_MARKET, 0, 0, 10));
		create(entry(SAP_XFRA, BuySell.SELL, 7, OrderLimitType.OCO, 250, 120, 0));
		// a limit buy with a next order that sells again
		CDOrderEntryView neo = entry(SAP_XFRA, BuySell.BUY, 3, OrderLimitType.LIMIT, 100, 0, 0);
		edt(() -> {
			((AbstractButton) named(neo, "nextOrderBut")).doClick();
			((CDOrderEntryPanel) named(neo, "order2Panel")).setOrderBuySell(BuySell.SELL);
			((CDOrderEntryPanel) named(neo, "order2Panel")).setOrderSize(3);
			return null;
		});
		fill(named(neo, "order2Panel"), OrderLimitType.LIMIT, 300, 0, 0);
		create(neo);
		// Apple in New York, paid from the dollar account
		CDOrderEntryView usd = entry("US0378331005.XNYS", BuySell.BUY, 2, OrderLimitType.MARKET, 0, 0, 0);
		edt(() -> { ((AbstractButton) named(usd, CDOrderEntryView.NAME_CASH_ACCOUNT_INSTRUMENT_EXCHANGE_CURRENCY_RB)).doClick(); return null; });
		create(usd);
		// a quote, requested and accepted
		CDOrderEntryView qr = entry(SAP_XFRA, BuySell.BUY, 4, null, 0, 0, 0);
		click(qr, CDOrderEntryView.NAME_QUOTE_REQUEST_REQUEST_BTN);
		press(qr, CDOrderEntryView.NAME_CREATE_BUT);
		ClientHarness.pressDialogButton(CLOSE);

		List<String> expected = List.of("trailing 10.0", OrderGroupType.OCO + " 250.0/0.0", OrderGroupType.OCO + " 0.0/120.0",
				OrderGroupType.NEO + " 100.0/0.0", OrderGroupType.NEO + " 300.0/0.0", "US0378331005.XNYS FILLED", SAP_XFRA + " FILLED");
		ClientHarness.waitFor("8 orders: " + expected, () -> env().getOrderManager().getAllOrders().length == before + 8
				&& seen().containsAll(expected));
	}

	@Test
	public void aFillIsBookedOnTheChosenCashAccount() throws Exception {
		// Apple in New York, paid from DEMO1's euro account: the portfolio summary's EUR cash pays the dollars at the fill's spot
		PortfolioView portfolio = ClientHarness.openView(env(), PortfolioView.getViewDescription());
		edt(() -> { portfolio.setAccount(Account.findAccount("DEMO1")); return null; });
		ClientHarness.waitFor("the cash", () -> cash(portfolio, "EUR") != 0 && cash(portfolio, "USD") != 0);
		double eur = cash(portfolio, "EUR"), usd = cash(portfolio, "USD");
		CDOrderEntryView view = entry("US0378331005.XNYS", BuySell.BUY, 5, OrderLimitType.MARKET, 0, 0, 0);
		edt(() -> { ((AbstractButton) named(view, CDOrderEntryView.NAME_CASH_ACCOUNT_SYSTEM_CURRENCY_RB)).doClick(); return null; });
		Order order = ClientHarness.newOrder(env(), () -> create(view));
		ClientHarness.waitFor("the fill", order::isTerminated);
		// the FILLED state carries the order's values, so the order book shows it as filled, not as a change in progress
		assertFalse(order.isChanging());
		double paid = Arrays.stream(order.getExecs()).mapToDouble(e -> (e.getSize() * e.getPrice() + e.getFees()) / e.getCurrencySpot()).sum();
		ClientHarness.waitFor("EUR cash less " + paid, () -> Math.abs(eur - paid - cash(portfolio, "EUR")) < 0.01);
		assertEquals(usd, cash(portfolio, "USD"), 0);
	}

	private static List<String> seen() {
		List<String> seen = new ArrayList<String>();
		for (Order o : env().getOrderManager().getAllOrders()) {
			if (o.getStopMode() == Order.STOPMODE_TRAILING_STOP && o.isActive())
				seen.add("trailing " + o.getSnapshot().getLimit2(false));
			if (o.getGroup() != null && o.isActive())
				seen.add(o.getGroup().type + " " + o.getCurrentLimit() + "/" + o.getSnapshot().getLimit2(false));
			if ("USD".equals(o.getSnapshot().getCashAccount(false)) || o.isQuoteRequest())
				seen.add(o.getInstrumentExchangeID() + " " + o.getSnapshot().getExtendedStatus());
		}
		return seen;
	}

	@Test
	public void aMissingLimitHoldsTheChangeBack() throws Exception {
		Order order = send(110);
		OrderBookView book = ClientHarness.openView(env(), OrderBookView.getViewDescription());
		edt(() -> { CDOrderEntryView.showForEditOrder(book, order); return null; });
		ClientHarness.waitFor("the order to edit", () -> edt(() -> views(CDOrderEntryView.class).stream()
				.anyMatch(v -> named(v, CDOrderEntryView.NAME_CHANGE_BTN) != null && named(v, CDOrderEntryView.NAME_CHANGE_BTN).isEnabled())));
		XTPView edit = edt(() -> views(CDOrderEntryView.class).stream().filter(v -> named(v, CDOrderEntryView.NAME_CHANGE_BTN) != null)
				.findFirst().get());
		AbstractButton change = (AbstractButton) named(edit, CDOrderEntryView.NAME_CHANGE_BTN);
		edt(() -> { ((OrderDualPriceSpinner) named(edit, "limitSpinner")).setValue(""); return null; });
		assertFalse(change.isEnabled());
		assertEquals(Messages.getString("CDOrderEntryView.incompleteInputLabelText"), change.getToolTipText());
		edt(() -> { ((OrderDualPriceSpinner) named(edit, "limitSpinner")).setValue(111.0); return null; });
		click(edit, CDOrderEntryView.NAME_CHANGE_BTN);
		ClientHarness.pressDialogButton(Messages.getString("CDOrderEntryView.2ClickChangeConfirmButtonText"));
		ClientHarness.pressDialogButton(CLOSE);
		ClientHarness.waitFor("limit 111", () -> order.getCurrentLimit() == 111);
	}

	@Test
	public void orderCostsComeFromTheBroker() throws Exception {
		click(entry(SAP_XETR, BuySell.BUY, 1, OrderLimitType.MARKET, 0, 0, 0), CDOrderEntryView.NAME_SHOW_ORDER_COSTS_BUT);
		ClientHarness.waitFor("the costs", () -> edt(() -> !views(CDOrderCostsView.class).isEmpty()
				&& labels(views(CDOrderCostsView.class).get(0)).contains("Fixed fee [FIXED]")));
		// Xetra's minimum fee, in the account currency
		List<String> labels = edt(() -> labels(views(CDOrderCostsView.class).get(0)));
		String name = "<html><b>" + Messages.getString("CDOrderCostsPanel.accountSettlementCostsName") + "</b></html>";
		assertEquals(labels.toString(), "<html><b>9.90</b></html>", labels.get(labels.indexOf(name) + 1));
	}

	@Test
	public void orderEntryFrameGrowsWithItsRows() throws Exception {
		// Xetra adds expiry, limit type, restrictions and costs rows; the internal frame grows until Create order shows
		CDOrderEntryView view = entry(SAP_XETR, BuySell.BUY, 10, OrderLimitType.MARKET, 0, 0, 0);
		Container content = edt(() -> ((JInternalFrame) SwingUtilities.getAncestorOfClass(JInternalFrame.class, view)).getContentPane());
		ClientHarness.waitFor("Create order inside the frame", () -> edt(() -> {
			Component create = named(view, CDOrderEntryView.NAME_CREATE_BUY_BUT);
			return create != null && new Rectangle(content.getSize()).contains(SwingUtilities.convertRectangle(create.getParent(),
					create.getBounds(), content));
		}));
	}

	@Test
	public void worksheetLayouts() throws Exception {
		manageLayouts("new", null, "Trading");
		manageLayouts("rename", "Trading", "Daytrade");
		manageLayouts("copy", env().getWorksheetLayouts().getActiveLayoutName(), "Backup");
		manageLayouts("remove", "Backup", null);
		assertEquals(List.of(Messages.getString("WorksheetLayouts.currentLayoutName"), "Daytrade"),
				env().getWorksheetLayouts().enumerateLayouts());
		XTPEnvironment before = env();
		manageLayouts("activate", "Daytrade", null);
		ClientHarness.waitFor("the Daytrade layout", () -> env() != before && env().findActiveDesktop() != null);
		assertEquals("Daytrade", env().getWorksheetLayouts().getActiveLayoutName());
		assertEquals(Messages.getString("XTPDesktop.newWorksheetName"), env().getWorksheets().get(0).getName());
	}

	@Test
	public void synchronizeAsksTheBrokerGate() throws Exception {
		List<LogRecord> answers = new ArrayList<LogRecord>();
		Logger logger = Logger.getLogger(TradeNetHandler.class.getName());
		logger.setLevel(Level.FINE);
		logger.addHandler(new Handler() {
			@Override
			public void publish(LogRecord record) {
				if (record.getMessage().contains("CMD=REFRESHDONE"))
					answers.add(record);
			}

			@Override
			public void flush() {
			}

			@Override
			public void close() {
			}
		});
		JMenuItem item = edt(() -> ClientHarness.find(env().getDesktops().iterator().next().getJMenuBar().getMenu(0), JMenuItem.class,
				c -> c.getText().equals(Messages.getString("MenuFactory.synchronizeGateMenuText"))));
		edt(() -> { item.doClick(); return null; });
		ClientHarness.waitFor("the broker gate's answer", () -> !answers.isEmpty());
		// an answer without error is only logged finely; the item rests for a while
		assertEquals(answers.get(0).getMessage(), Level.FINE, answers.get(0).getLevel());
		assertFalse(item.isEnabled());
	}

	@Test
	public void printDialogAndCsvExport() throws Exception {
		PortfolioView portfolio = ClientHarness.openView(env(), PortfolioView.getViewDescription());
		ClientHarness.waitFor("the positions", () -> portfolio.getStyledTable().getRowCount() > 2);
		// the view's title bar menu prints through the CD print dialog; there is no printer here
		edt(() -> {
			BasicNiftyTitlePane title = ClientHarness.find(SwingUtilities.getAncestorOfClass(JRootPane.class, portfolio).getParent(),
					BasicNiftyTitlePane.class, c -> true);
			SwingUtilities.invokeLater(button(title.getPopupMenu(), Messages.getString("XTPNiftyTitlePane.printMenuText"))::doClick);
			return null;
		});
		ClientHarness.waitFor("the print dialog", () -> window(w -> w instanceof CDPrintDialog) != null);
		Window print = window(w -> w instanceof CDPrintDialog);
		assertEquals(3, ((JTabbedPane) named(print, "tabs")).getTabCount());
		// shown from a component inside a dialog, here the print dialog, it opens over that dialog
		SwingUtilities.invokeLater(() -> CDPrintDialog.show(named(print, "tabs"), portfolio));
		ClientHarness.waitFor("the print dialog over a dialog", () -> window(w -> w instanceof CDPrintDialog && w.getOwner() == print) != null);
		Window inner = window(w -> w instanceof CDPrintDialog && w.getOwner() == print);
		edt(() -> { button(inner, UIManager.getString("OptionPane.cancelButtonText")).doClick(); return null; });
		edt(() -> { button(print, UIManager.getString("OptionPane.cancelButtonText")).doClick(); return null; });

		// right-click, Export as CSV..., accept the CSV settings and name the file
		File csv = new File(System.getProperty("user.home"), "portfolio.csv");
		JTable table = portfolio.getStyledTable();
		AbstractButton export = (AbstractButton) named(ClientHarness.popup(table, edt(() -> table.getCellRect(1, 1, true))), "exportToCSVItem");
		SwingUtilities.invokeLater(() -> {
			MenuSelectionManager.defaultManager().clearSelectedPath();
			export.doClick();
		});
		ClientHarness.waitFor("the CSV settings", () -> window(w -> w instanceof CDCSVConfigurationDialog) != null);
		edt(() -> {
			button(window(w -> w instanceof CDCSVConfigurationDialog), CTMessages.getString("CDCSVConfigurationDialog.acceptButtonText")).doClick();
			return null;
		});
		ClientHarness.waitFor("the file dialog", () -> window(w -> w instanceof FileDialog) != null);
		FileDialog files = (FileDialog) window(w -> w instanceof FileDialog);
		edt(() -> {
			files.setDirectory(csv.getParent());
			files.setFile(csv.getName());
			files.setVisible(false);
			return null;
		});
		ClientHarness.waitFor("the SAP position in the file", () -> text(csv).contains("\"DE0007164600\";\"SAP\";\"716460\""));
		assertTrue(text(csv).startsWith("\"Account\";\"ISIN\";\"Symbol\";"));
	}

	// ---- the CD order entry as a user fills it

	/** Opens the order entry for the listing with side and size, then limit type and prices unless null (a quote). */
	private static CDOrderEntryView entry(String listing, BuySell side, int size, OrderLimitType type, double limit, double stop,
			double offset) throws Exception {
		CDOrderEntryView view = ClientHarness.openView(env(), CDOrderEntryView.VIEW_DESCRIPTION);
		SwingInstrumentExchangeLookup lookup = new SwingInstrumentExchangeLookup(listing);
		ClientHarness.waitFor(listing, () -> lookup.getInstrumentExchange() != null);
		edt(() -> {
			view.setInstrumentExchangeLookup(lookup);
			view.setOrder1BuySell(side);
			view.setOrder1Size(size);
			return null;
		});
		ClientHarness.waitFor("the exchange", () -> edt(() -> named(view, "expiryTypeCombo") != null || named(view, "quoteRequestNoRB") != null));
		if (type != null) {
			edt(() -> {
				if (named(view, "quoteRequestNoRB") != null)
					((AbstractButton) named(view, "quoteRequestNoRB")).doClick();
				return null;
			});
			fill(named(view, "order1Panel"), type, limit, stop, offset);
		}
		return view;
	}

	private static void fill(Component panel, OrderLimitType type, double limit, double stop, double offset) throws Exception {
		edt(() -> { ((OrderLimitTypeCombo) named(panel, "limitTypeCombo")).setSelectedItem(type); return null; });
		edt(() -> {
			if (limit != 0)
				((OrderDualPriceSpinner) named(panel, "limitSpinner")).setValue(limit);
			if (stop != 0)
				((OrderDualPriceSpinner) named(panel, "stopSpinner")).setValue(stop);
			if (offset != 0)
				((OrderDualPriceSpinner) named(panel, "offsetSpinner")).setValue(offset);
			return null;
		});
	}

	/** Create order, the second click that confirms it, and closing the confirmation. */
	private static void create(CDOrderEntryView view) throws Exception {
		press(view, CDOrderEntryView.NAME_CREATE_BUY_BUT, CDOrderEntryView.NAME_CREATE_SELL_BUT);
		ClientHarness.pressDialogButton(Messages.getString("CDOrderEntryView.2ClickCreateConfirmButtonText"));
		ClientHarness.pressDialogButton(CLOSE);
	}

	/** A buy limit order of 1 SAP on Xetra, sent as the order line sends it, once it rests. */
	private static Order send(double limit) throws Exception {
		SwingInstrumentExchangeLookup lookup = new SwingInstrumentExchangeLookup(SAP_XETR);
		ClientHarness.waitFor(SAP_XETR, () -> lookup.getInstrumentExchange() != null);
		edt(() -> OrderFunction.checkAndSendOrder(env(), TradeNetHandler.genGroupCode(), OrderFunction.createNormalOrderParams(env(),
				env().getAccountManager().getDefaultAccount(), lookup.getInstrumentExchange(), 0, 1, limit, null, null),
				OrderFunction.CONFIRMREQ_NEVER, "test"));
		List<Order> found = new ArrayList<Order>();
		ClientHarness.waitFor("the resting order", () -> {
			for (Order o : env().getOrderManager().getAllOrders())
				if (o.getCurrentLimit() == limit && o.isActive() && !o.isChanging())
					return found.add(o);
			return false;
		});
		return found.get(0);
	}

	// ---- dialogs and components

	/** Presses the layout dialog's button for the selected layout, naming or confirming where it asks. */
	private static void manageLayouts(String action, String layout, String name) throws Exception {
		SwingUtilities.invokeLater(() -> LayoutManagementDialog.showLayoutManagementDialog(env(), XTPEnvironment.findActiveFrame()));
		ClientHarness.waitFor("the layouts", () -> window(w -> "layoutManagementDialog".equals(w.getName())) != null);
		Window dialog = window(w -> "layoutManagementDialog".equals(w.getName()));
		SwingUtilities.invokeLater(() -> {
			if (layout != null)
				ClientHarness.find(dialog, JList.class, c -> true).setSelectedValue(layout, false);
			button(dialog, Messages.getString("LayoutManagementDialog." + action + "LayoutActionName")).doClick();
		});
		if (name != null) {
			ClientHarness.waitFor("the name", () -> window(w -> "layoutNameInputDialog".equals(w.getName())) != null);
			edt(() -> {
				ClientHarness.find(window(w -> "layoutNameInputDialog".equals(w.getName())), JTextField.class, c -> true).setText(name);
				return null;
			});
			ClientHarness.pressDialogButton(UIManager.getString("OptionPane.okButtonText"));
		} else if (action.equals("remove")) {
			ClientHarness.pressDialogButton(UIManager.getString("OptionPane.yesButtonText"));
		}
		edt(() -> { dialog.dispose(); return null; });
	}

	/** Waits on the event thread until one of the named buttons is enabled, then presses it. */
	private static void press(Component root, String... names) throws Exception {
		List<AbstractButton> found = new ArrayList<AbstractButton>();
		ClientHarness.waitFor(names[0], () -> edt(() -> ClientHarness.find(root, AbstractButton.class, c -> Arrays.asList(names).contains(c.getName())
				&& c.isEnabled() && found.add(c))) != null);
		SwingUtilities.invokeLater(found.get(0)::doClick);
	}

	private static void click(Component root, String name) {
		SwingUtilities.invokeLater(() -> ((AbstractButton) named(root, name)).doClick());
	}

	private static Window window(Predicate<Window> which) {
		for (Window w : Window.getWindows())
			if (w.isShowing() && which.test(w))
				return w;
		return null;
	}

	private static Component named(Component c, String name) {
		return ClientHarness.find(c, name);
	}

	private static AbstractButton button(Component c, String text) {
		return ClientHarness.find(c, AbstractButton.class, b -> text.equals(b.getText()));
	}

	private static List<String> labels(Component c) {
		List<String> texts = new ArrayList<String>();
		ClientHarness.find(c, JLabel.class, l -> !texts.add(l.getText()));
		return texts;
	}

	private static List<XTPView> views(Class<?> type) {
		List<XTPView> views = new ArrayList<XTPView>();
		for (XTPWorksheet worksheet : env().getWorksheets())
			for (XTPView view : worksheet.getViews())
				if (type.isInstance(view))
					views.add(view);
		return views;
	}

	/** The listing a view shows; the order entry keeps it in its order panel. */
	private static String listingOf(XTPView view) {
		if (view instanceof CDOrderEntryView) {
			CDOrderEntryPanel panel = (CDOrderEntryPanel) named(view, "order1Panel");
			return panel == null || panel.getOrderInstrumentExchange() == null ? "" : panel.getOrderInstrumentExchange().getID();
		}
		SwingInstrumentExchangeLookup lookup = view.getInstrumentExchangeLookup();
		return lookup == null || lookup.getInstrumentExchange() == null ? "" : lookup.getInstrumentExchange().getID();
	}

	/** The cash in that currency that the view's summary shows, 0 while it shows none. */
	private static double cash(XTPView view, String currency) {
		return edt(() -> {
			JLabel label = (JLabel) named(view, "originalPrice_CASH|" + currency);
			return label == null ? 0 : Double.parseDouble(label.getText().replace(",", ""));
		});
	}

	private static String text(File file) {
		try {
			return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
		} catch (IOException e) {
			return "";
		}
	}

	private static XTPEnvironment env() {
		return XTPEnvironment.maybeGetCurrentEnvironment();
	}

	private static <T> T edt(Callable<T> call) {
		List<T> result = new ArrayList<T>();
		try {
			SwingUtilities.invokeAndWait(() -> {
				try {
					result.add(call.call());
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			});
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		return result.get(0);
	}
}
