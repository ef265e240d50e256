package de.lorvivia.stubs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;

import javax.swing.JButton;
import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import de.lorvivia.clienttoolkit.table.GeneralTable;
import de.lorvivia.xtpclient.Account;
import de.lorvivia.xtpclient.InstrumentExchange;
import de.lorvivia.xtpclient.LevelTwoModel;
import de.lorvivia.xtpclient.LevelTwoView;
import de.lorvivia.xtpclient.OrderBookModel;
import de.lorvivia.xtpclient.OrderBookView;
import de.lorvivia.xtpclient.OrderEditView;
import de.lorvivia.xtpclient.OrderEntryPanel;
import de.lorvivia.xtpclient.OrderInfoView;
import de.lorvivia.xtpclient.XTPEnvironment;
import de.lorvivia.xtpclient.XTPMain;
import de.lorvivia.xtpclient.lookup.SwingInstrumentExchangeLookup;
import de.lorvivia.xtpclient.orderentry.OrderDualPriceSpinner;
import de.lorvivia.xtpclient.orderentry.OrderSizeSpinner;
import de.lorvivia.xtpclient.orders.Order;
import de.lorvivia.xtpclient.orders.OrderBasicStatus;
import de.lorvivia.xtpclient.settings.ExportSetting;
import de.lorvivia.xtpclient.settings.OrderFunction;

/** The order book of demo with its order menu, click trading, order info, export and order management, against the trade stand-in. */
public class OrderBookTest {
	private static XTPEnvironment env;
	private static InstrumentExchange sap;
	private static OrderBookView book;

	@BeforeClass
	public static void logIn() throws Exception {
		ClientHarness.startClient();
		env = ClientHarness.login("demo", "demo");
		SwingInstrumentExchangeLookup lookup = new SwingInstrumentExchangeLookup("DE0007164600.XETR");
		ClientHarness.waitFor("SAP on Xetra", () -> lookup.getInstrumentExchange() != null);
		sap = lookup.getInstrumentExchange();
		book = ClientHarness.openView(env, OrderBookView.getViewDescription());
	}

	@Test
	public void aPriceCellClickFillsTheOrderLineAndTheOrderMenuDeactivatesActivatesAndMatches() throws Exception {
		LevelTwoView levelTwo = ClientHarness.openView(env, LevelTwoView.getViewDescription());
		SwingUtilities.invokeAndWait(() -> levelTwo.setInstrumentExchangeLookup(new SwingInstrumentExchangeLookup(sap)));
		GeneralTable table = levelTwo.getStyledTable();
		LevelTwoModel model = (LevelTwoModel) table.getModel();
		int ask = Arrays.asList(LevelTwoModel.COLUMN_DEFS).indexOf(LevelTwoModel.COLUMN_DEF_ASK_PRICE);
		ClientHarness.waitFor("the ask levels", () -> model.getRowCount() > 0 && model.getTickAt(0, ask) != null);
		ClientHarness.mouse(table, table.getCellRect(0, table.convertColumnIndexToView(ask), true), MouseEvent.MOUSE_RELEASED, MouseEvent.BUTTON1);
		ClientHarness.waitFor("SAP in the order line", () -> levelTwo.getOrderLine() != null && sap.equals(levelTwo.getOrderLine().getInstrumentExchange()));
		OrderEntryPanel line = levelTwo.getOrderLine();
		OrderDualPriceSpinner limit = (OrderDualPriceSpinner) ClientHarness.find(line, "c_limit");
		assertTrue(limit.getDoubleValue() > 100);

		// the user lowers the limit and sends
		Order order = newOrder(() -> {
			limit.setValue(150.0);
			((JButton) ClientHarness.find(line, "c_send")).doClick();
		}, true);
		int row = row(order, "Active");
		assertTrue(ClientHarness.pressMenuItem(ClientHarness.popup(book.getStyledTable(), cell(row)), "Deactivate"));
		row = row(order, "Inactive");
		assertTrue(ClientHarness.pressMenuItem(ClientHarness.popup(book.getStyledTable(), cell(row)), "Activate"));
		ClientHarness.pressDialogButton("Send");
		row(order, "Active");
		// the walk steps every two seconds and may leave the matched price before the server sees
		// the change, or fill it in parts: the user matches the rest again, as often as it takes
		long end = System.currentTimeMillis() + 30000;
		while (order.getCurrentSimplifiedStatus() != OrderBasicStatus.TERMINATED_WITH_EXECS) {
			assertTrue("timed out waiting for the match's fill", System.currentTimeMillis() < end);
			// (the menu has no Match item once the fill has come in meanwhile)
			if (ClientHarness.pressMenuItem(ClientHarness.popup(book.getStyledTable(), cell(row(order, null))), "Match"))
				ClientHarness.pressDialogButton("Send");
			for (int wait = 0; wait < 50 && order.getCurrentSimplifiedStatus() != OrderBasicStatus.TERMINATED_WITH_EXECS; wait++)
				Thread.sleep(100);
		}

		// the filled order is sent to Twitter; the proxy answers its success with 201 Created, which shows no error
		HttpServer proxy = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		proxy.createContext("/", x -> {
			x.getRequestBody().readAllBytes();
			x.sendResponseHeaders(201, -1);
			x.close();
		});
		proxy.start();
		XTPMain.twitter_enabled = true;
		XTPMain.twitter_proxyurl = "http://localhost:" + proxy.getAddress().getPort() + "/";
		env.getTwitterSettings().setUsername("demo");
		env.getTwitterSettings().setPassword("demo");
		assertTrue(ClientHarness.pressMenuItem(ClientHarness.popup(book.getStyledTable(), cell(row(order, null))), "Send to Twitter"));
		ClientHarness.pressDialogButton("OK");
		StringBuilder shown = new StringBuilder();
		SwingUtilities.invokeAndWait(() -> {
			for (java.awt.Window w : java.awt.Window.getWindows())
				if (w instanceof java.awt.Dialog && w.isShowing())
					shown.append(((java.awt.Dialog) w).getTitle());
		});
		XTPMain.twitter_enabled = false;
		proxy.stop(0);
		assertEquals("", shown.toString());
	}

	@Test
	public void deleteKeyCancelsAndTheMenuShowsInfoExportsPrintsAndManages() throws Exception {
		Order order = newOrder(() -> OrderFunction.checkAndSendOrder(env, null, OrderFunction.createNormalOrderParams(env,
				Account.findAccount("DEMO1"), sap, 0, 10, 150.0, null, null), OrderFunction.CONFIRMREQ_NEVER, "test"), false);
		GeneralTable table = book.getStyledTable();
		int row = row(order, "Active");
		SwingUtilities.invokeAndWait(() -> table.setRowSelectionInterval(row, row));
		SwingUtilities.invokeLater(() -> table.dispatchEvent(
				new KeyEvent(table, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, KeyEvent.VK_DELETE, KeyEvent.CHAR_UNDEFINED)));
		ClientHarness.pressDialogButton("Cancel orders");
		row(order, "Cancelled");

		ExportSetting export = env.getExportSettings().addNew();
		File file = File.createTempFile("orders", ".txt");
		export.outputFilename = file.getPath();
		export.formatText = "${order.id|0} ${buysell}";
		assertTrue(ClientHarness.pressMenuItem(ClientHarness.popup(table, cell(row(order, "Cancelled"))), export.name));
		ClientHarness.waitFor("the export", () -> file.length() > 0);
		assertEquals(order.getID() + " B", new String(Files.readAllBytes(file.toPath()), "UTF-8").trim());

		assertTrue(ClientHarness.pressMenuItem(ClientHarness.popup(table, cell(row(order, "Cancelled"))), order.getID() + ":"));
		ClientHarness.waitFor("the order info", () -> book.getWorksheet().findFirstViewOfType(OrderInfoView.class) != null);

		BufferedImage image = new BufferedImage(800, 600, BufferedImage.TYPE_INT_RGB);
		assertEquals(Printable.PAGE_EXISTS, book.print(image.createGraphics(), new PageFormat(), 0));

		// order management adds an execution to the client's copy of the order only
		assertTrue(ClientHarness.pressMenuItem(ClientHarness.popup(table, cell(row(order, "Cancelled"))), "Order management"));
		ClientHarness.waitFor("the order manager", () -> book.getWorksheet().findFirstViewOfType(OrderEditView.class) != null);
		OrderEditView manager = book.getWorksheet().findFirstViewOfType(OrderEditView.class);
		SwingUtilities.invokeAndWait(() -> {
			((OrderSizeSpinner) find(manager, OrderSizeSpinner.class)).setValue(5);
			((OrderDualPriceSpinner) find(manager, OrderDualPriceSpinner.class)).setValue(150.0);
			((JButton) find(manager, "Add execution:")).doClick();
		});
		assertEquals(5, order.getExecutedSize());
	}

	/** The order that action sends, as it reaches the client; the action runs as a later event when it shows a dialog. */
	private static Order newOrder(Runnable send, boolean confirm) throws Exception {
		return ClientHarness.newOrder(env, () -> {
			if (confirm) {
				SwingUtilities.invokeLater(send);
				ClientHarness.pressDialogButton("Send");
			} else
				SwingUtilities.invokeAndWait(send);
		});
	}

	/** Waits until the order book shows the order in that status (any with null); its view row, as the event thread sees the table. */
	private static int row(Order order, String status) throws Exception {
		GeneralTable table = book.getStyledTable();
		int[] found = { -1 };
		ClientHarness.waitFor(order.getID() + " " + status, () -> {
			try {
				SwingUtilities.invokeAndWait(() -> {
					for (int row = 0; row < table.getRowCount(); row++)
						if (order.getID().toString().equals(String.valueOf(table.getModel().getValueAt(table.convertRowIndexToModel(row), OrderBookModel.COLDEF_ORDER_ID.columnIx)))
								&& (status == null || status.equals(String.valueOf(table.getModel().getValueAt(table.convertRowIndexToModel(row), OrderBookModel.COLDEF_STATUS.columnIx)))))
							found[0] = row;
				});
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
			return found[0] >= 0;
		});
		return found[0];
	}

	private static Rectangle cell(int row) {
		return book.getStyledTable().getCellRect(row, 0, true);
	}

	/** The first component in c that is a button of that text or of that class. */
	private static java.awt.Component find(java.awt.Container c, Object buttonTextOrClass) {
		for (java.awt.Component child : c.getComponents()) {
			if (child instanceof JButton && buttonTextOrClass.equals(((JButton) child).getText()) || buttonTextOrClass == child.getClass())
				return child;
			java.awt.Component found = child instanceof java.awt.Container ? find((java.awt.Container) child, buttonTextOrClass) : null;
			if (found != null)
				return found;
		}
		return null;
	}
}
