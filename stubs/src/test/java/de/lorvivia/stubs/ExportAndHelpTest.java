package de.lorvivia.stubs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Container;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.print.PrinterJob;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.help.JHelp;
import javax.print.DocFlavor;
import javax.print.StreamPrintServiceFactory;
import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JMenuItem;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import org.junit.BeforeClass;
import org.junit.Test;

import de.lorvivia.xtpclient.Account;
import de.lorvivia.xtpclient.AboutWin;
import de.lorvivia.xtpclient.LicenceWin;
import de.lorvivia.xtpclient.ManualWin;
import de.lorvivia.xtpclient.Messages;
import de.lorvivia.xtpclient.OrderBookView;
import de.lorvivia.xtpclient.XTPEnvironment;
import de.lorvivia.xtpclient.XTPMain;
import de.lorvivia.xtpclient.XTPSettings;
import de.lorvivia.xtpclient.lookup.SwingInstrumentExchangeLookup;
import de.lorvivia.xtpclient.settings.ExportSettingsEditor;
import de.lorvivia.xtpclient.settings.OrderFunction;

public class ExportAndHelpTest {
	private static XTPEnvironment env;

	@BeforeClass
	public static void start() throws Exception {
		ClientHarness.startClient();
		env = ClientHarness.login("demo", "demo");
	}

	/**
	 * Two templates from Settings > Data export (clipboard and file) used from the order book's
	 * Export order data menu, and the order book table printed to a PostScript file.
	 */
	@Test
	public void ordersAreExportedByTemplateAndTheTableIsPrinted() throws Exception {
		SwingInstrumentExchangeLookup sap = new SwingInstrumentExchangeLookup("SAP.XETR");
		ClientHarness.waitFor("SAP", () -> sap.getInstrumentExchange() != null);
		SwingUtilities.invokeAndWait(() -> OrderFunction.checkAndSendOrder(env, null, OrderFunction.createNormalOrderParams(env,
				Account.findAccount("DEMO1"), sap.getInstrumentExchange(), 0, 7, 150, null, null), OrderFunction.CONFIRMREQ_NEVER, "test"));
		OrderBookView book = ClientHarness.openView(env, OrderBookView.getViewDescription());
		JTable table = book.getStyledTable();
		ClientHarness.waitFor("the order in the book", () -> table.getRowCount() == 1);

		File out = new File(File.createTempFile("export", ".txt").getParent(), "export-${order.id|#}.txt");
		String format = "${order.instrument_exchange.symbol};$buysell;${order.size};${order.limit|0.00}";
		ExportSettingsEditor editor = ClientHarness.find(settingsWin(ExportSettingsEditor.DESCRIPTOR), ExportSettingsEditor.class, e -> true);
		SwingUtilities.invokeAndWait(() -> {
			template(editor, "Clip", null, format);
			template(editor, "ToFile", out.getPath(), format);
			env.getSettingsWin().close();
		});

		JMenuItem clip = exportMenuItem(table, "Clip");
		SwingUtilities.invokeAndWait(clip::doClick);
		String line = "SAP.XETR;B;7;150.00";
		assertEquals(line, Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor));
		JMenuItem toFile = exportMenuItem(table, "ToFile");
		SwingUtilities.invokeAndWait(toFile::doClick);
		File written = new File(out.getParent(), "export-" + env.getOrderManager().getAllOrders()[0].getID() + ".txt");
		assertEquals(line, new String(Files.readAllBytes(written.toPath()), StandardCharsets.UTF_8));

		// Print table..., with a PostScript file as the printer
		File ps = File.createTempFile("orderbook", ".ps");
		try (FileOutputStream stream = new FileOutputStream(ps)) {
			PrinterJob job = PrinterJob.getPrinterJob();
			job.setPrintService(StreamPrintServiceFactory.lookupStreamPrintServiceFactories(DocFlavor.SERVICE_FORMATTED.PRINTABLE,
					"application/postscript")[0].getPrintService(stream));
			job.setPrintable(((de.lorvivia.clienttoolkit.table.GeneralTable) table).getPrintable(JTable.PrintMode.FIT_WIDTH,
					new MessageFormat(OrderBookView.getViewDescription().getName()), new MessageFormat("- {0} -")));
			job.print();
		}
		String printed = new String(Files.readAllBytes(ps.toPath()), StandardCharsets.ISO_8859_1);
		assertTrue(printed.startsWith("%!PS") && printed.contains("%%Page: 1 1") && !printed.contains("%%Page: 2 2"));
	}

	/** Help > About with the log folder, a licence from its links, Help > Show manual and F1, and the message language. */
	@Test
	public void aboutLicenceManualAndLanguage() throws Exception {
		SwingUtilities.invokeAndWait(() -> helpItem("MenuFactory.aboutMenuText").doClick());
		AboutWin about = showing(AboutWin.class);
		String logDir = XTPSettings.getLogDir().getCanonicalPath();
		assertTrue(ClientHarness.find(about, AbstractButton.class, b -> logDir.equals(b.getText())) != null);
		assertTrue(new File(logDir).list((d, n) -> n.endsWith(".log")).length > 0);

		SwingUtilities.invokeAndWait(() -> LicenceWin.getLicenceWin().showLicence("Apache_License_2.0"));
		JTextArea licence = (JTextArea) ClientHarness.find(showing(LicenceWin.class), "licText");
		assertTrue(licence.getText().startsWith("Apache License"));

		SwingUtilities.invokeAndWait(() -> helpItem("MenuFactory.showManualMenuText").doClick());
		JHelp help = ClientHarness.find(showing(ManualWin.class), JHelp.class, h -> true);
		try (java.io.InputStream page = help.getModel().getCurrentURL().openStream()) {
			assertTrue(new String(page.readAllBytes(), StandardCharsets.ISO_8859_1).contains("<h1>Manual</h1>"));
		}
		SwingUtilities.invokeAndWait(() -> showing(ManualWin.class).close());
		SwingUtilities.invokeAndWait(() -> env.getHotkeyManager().dispatchKeyEvent(new KeyEvent(env.getDesktops().iterator().next(),
				KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, KeyEvent.VK_F1, KeyEvent.CHAR_UNDEFINED)));
		showing(ManualWin.class);

		// Debug > Set language for messages... with "de"
		SwingUtilities.invokeAndWait(() -> XTPMain.setMessagesLocale(Locale.GERMAN));
		assertEquals("Abbrechen", UIManager.getString("OptionPane.cancelButtonText"));
		SwingUtilities.invokeAndWait(() -> XTPMain.setMessagesLocale(Locale.ENGLISH));
		assertEquals("Cancel", UIManager.getString("OptionPane.cancelButtonText"));
	}

	private static Container settingsWin(de.lorvivia.xtpclient.settings.SettingsEditorDescriptor<?> tab) throws Exception {
		SwingUtilities.invokeAndWait(() -> env.openSettingsWin(tab));
		return env.getSettingsWin();
	}

	/** Add, then fill the new row's name, output (null: clipboard) and format as a user types them. */
	private static void template(ExportSettingsEditor editor, String name, String file, String format) {
		ClientHarness.find(editor, AbstractButton.class, b -> Messages.getString("ExportSettingsEditor.addButtonText").equals(b.getText())).doClick();
		List<JTextField> fields = all(editor, JTextField.class);
		List<JTextArea> formats = all(editor, JTextArea.class);
		List<JComboBox> outputs = all(editor, JComboBox.class);
		int row = formats.size() - 1;
		fields.get(3 * row).setText(name);
		if (file != null) {
			outputs.get(row).setSelectedIndex(1);
			fields.get(3 * row + 1).setText(file);
		}
		formats.get(row).setText(format);
	}

	private static <T> List<T> all(Container c, Class<T> type) {
		List<T> found = new ArrayList<T>();
		for (java.awt.Component child : c.getComponents()) {
			if (type.isInstance(child))
				found.add(type.cast(child));
			else if (child instanceof Container)
				found.addAll(all((Container) child, type));
		}
		return found;
	}

	/** Right-clicks the order's row as a user does and returns the template's item under Export order data. */
	private static JMenuItem exportMenuItem(JTable table, String template) throws Exception {
		Point[] at = new Point[1];
		SwingUtilities.invokeAndWait(() -> {
			Rectangle cell = table.getCellRect(0, 0, true);
			at[0] = new Point(cell.x + cell.width / 2, cell.y + cell.height / 2);
			SwingUtilities.convertPointToScreen(at[0], table);
		});
		Robot robot = new Robot();
		robot.setAutoDelay(50);
		robot.mouseMove(at[0].x, at[0].y);
		robot.mousePress(InputEvent.BUTTON3_DOWN_MASK);
		robot.mouseRelease(InputEvent.BUTTON3_DOWN_MASK);
		JMenuItem[] item = new JMenuItem[1];
		ClientHarness.waitFor("the order menu", () -> {
			for (Window w : Window.getWindows())
				if ((item[0] = ClientHarness.find(w, javax.swing.JMenu.class,
						m -> Messages.getString("OrderBookView.exportOrderDataMenuText").equals(m.getText()) && m.isShowing())) != null)
					return true;
			return false;
		});
		return ClientHarness.find(item[0], JMenuItem.class, i -> template.equals(i.getText()));
	}

	private static JMenuItem helpItem(String key) {
		return ClientHarness.find(env.getDesktops().iterator().next().getJMenuBar(), JMenuItem.class,
				i -> Messages.getString(key).equals(i.getText()));
	}

	private static <T extends java.awt.Component> T showing(Class<T> type) {
		for (Window w : Window.getWindows()) {
			T found = ClientHarness.find(w, type, c -> c.isShowing());
			if (found != null)
				return found;
		}
		throw new AssertionError("no " + type.getSimpleName() + " showing");
	}
}
