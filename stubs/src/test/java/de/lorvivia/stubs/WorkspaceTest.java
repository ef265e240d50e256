package de.lorvivia.stubs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.Test;

import de.lorvivia.xtpclient.Account;
import de.lorvivia.xtpclient.MenuFactory;
import de.lorvivia.xtpclient.Messages;
import de.lorvivia.xtpclient.QuoteSheetView;
import de.lorvivia.xtpclient.SettingsRestoreWin;
import de.lorvivia.xtpclient.SettingsWin;
import de.lorvivia.xtpclient.XTPDesktop;
import de.lorvivia.xtpclient.XTPEnvironment;
import de.lorvivia.xtpclient.XTPMain;
import de.lorvivia.xtpclient.XTPSettings;
import de.lorvivia.xtpclient.XTPView;
import de.lorvivia.xtpclient.chart.IndicatorModel;
import de.lorvivia.xtpclient.desktop.DesktopToolbarPanicButton;
import de.lorvivia.xtpclient.desktop.DesktopToolbarViewButton;
import de.lorvivia.xtpclient.lookup.SwingInstrumentExchangeLookup;
import de.lorvivia.xtpclient.marketdata.TickerListener;
import de.lorvivia.xtpclient.settings.DesktopSettings;
import de.lorvivia.xtpclient.settings.DesktopSettingsEditor;
import de.lorvivia.xtpclient.settings.OrderFunction;
import de.lorvivia.xtpclient.settings.StyleSettingsEditor;
import de.lorvivia.xtpclient.worksheet.XTPWorksheet;

public class WorkspaceTest {
	private static XTPEnvironment env;
	private static XTPDesktop desktop;

	@BeforeClass
	public static void start() throws Exception {
		ClientHarness.startClient();
		env = ClientHarness.login("demo", "demo");
		ClientHarness.waitFor("the desktop", () -> env.findActiveDesktop() != null);
		desktop = env.findActiveDesktop();
	}

	/**
	 * New desktop from the menu; a worksheet made, renamed, given a view from its right-click
	 * menu, that view taken out to full screen with F11, and the worksheet deleted.
	 */
	@Test
	public void desktopsWorksheetsAndViews() throws Exception {
		int desktops = env.getDesktops().size();
		SwingUtilities.invokeAndWait(() -> ClientHarness.find(desktop.getJMenuBar(), JMenuItem.class,
				i -> Messages.getString("MenuFactory.newDesktopMenuText").equals(i.getText())).doClick());
		assertEquals(desktops + 1, env.getDesktops().size());

		XTPWorksheet[] ws = new XTPWorksheet[1];
		SwingUtilities.invokeAndWait(() -> {
			ws[0] = desktop.newWorksheet("Tools", false);
			desktop.renameWorksheet(ws[0], "Tools 2");
			ClientHarness.find(MenuFactory.createViewPopupMenu(env, desktop, 20, 20), JMenuItem.class,
					i -> QuoteSheetView.getViewDescription().getName().equals(i.getText())).doClick();
		});
		assertEquals("Tools 2", ws[0].getName());
		assertTrue(env.getWorksheetNames().contains("Tools 2"));
		XTPView view = ws[0].getViews()[0];
		assertTrue(view instanceof QuoteSheetView);

		SwingUtilities.invokeAndWait(() -> f11(view));
		// in a window of its own (full screen needs a window manager, which Xvfb lacks)
		assertEquals(2, view.getWindowContainerType());

		SwingUtilities.invokeAndWait(() -> {
			ws[0].removeAllViews();
			desktop.deleteWorksheet(ws[0]);
		});
		assertFalse(env.getWorksheets().contains(ws[0]));
	}

	/**
	 * Settings > General, Desktop tab: the panic button shows at once, and comes back after Save and
	 * Restore, as does an indicator model saved under a name.
	 */
	@Test
	public void aSettingTakesEffectAndSurvivesSaveAndRestore() throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			env.openSettingsWin(DesktopSettingsEditor.DESCRIPTOR);
			ClientHarness.find(env.getSettingsWin(), JCheckBox.class,
					b -> Messages.getString("DesktopSettingsEditor.showPanicButtonCheckBoxText").equals(b.getText())).doClick();
		});
		assertTrue(env.getDesktopSettings().isPanicButtonShown());
		ClientHarness.waitFor("the panic button on the toolbar",
				() -> ClientHarness.find(desktop.getToolbar(), DesktopToolbarPanicButton.class, b -> true) != null);

		// saved under a name as the chart's indicator picker saves one
		SwingUtilities.invokeAndWait(() -> {
			IndicatorModel model = new IndicatorModel(env.getIndicatorManager());
			model.setName("Saved model");
			env.getIndicatorModelListModel().addIndicatorModel(model);
		});
		SwingUtilities.invokeAndWait(() -> env.saveSettings(true, false));
		XTPSettings.waitSettingsSave(10000);
		SwingUtilities.invokeAndWait(() -> env.openSettingsRestoreWin());
		SettingsRestoreWin restore = restoreWin();
		JTable list = ClientHarness.find(restore, JTable.class, t -> true);
		ClientHarness.waitFor("the saved settings in the list", () -> list.getRowCount() == 1);
		SwingUtilities.invokeAndWait(() -> {
			list.setRowSelectionInterval(0, 0);
			ClientHarness.find(restore, AbstractButton.class,
					b -> Messages.getString("SettingsRestoreWin.restoreButtonText").equals(b.getText())).doClick();
		});
		ClientHarness.waitFor("the restored environment", () -> XTPEnvironment.maybeGetCurrentEnvironment() != env
				&& XTPEnvironment.maybeGetCurrentEnvironment() != null);
		assertTrue(XTPEnvironment.getCurrentEnvironment().getDesktopSettings().isPanicButtonShown());
		assertNotNull(XTPEnvironment.getCurrentEnvironment().getIndicatorModelListModel().findIndicatorModel("Saved model"));

		// a new order reaches the restored environment's ticker, and no longer the replaced one's
		XTPEnvironment restored = XTPEnvironment.getCurrentEnvironment();
		SwingInstrumentExchangeLookup sap = new SwingInstrumentExchangeLookup("DE0007164600.XETR");
		ClientHarness.waitFor("SAP on Xetra", () -> sap.getInstrumentExchange() != null);
		AtomicInteger oldTicker = new AtomicInteger(), newTicker = new AtomicInteger();
		TickerListener oldListener = (t, what, bid, ask) -> oldTicker.addAndGet((what & TickerListener.TICKERCHANGED_OPENORDERS) != 0 ? 1 : 0);
		TickerListener newListener = (t, what, bid, ask) -> newTicker.addAndGet((what & TickerListener.TICKERCHANGED_OPENORDERS) != 0 ? 1 : 0);
		SwingUtilities.invokeAndWait(() -> {
			env.createTicker(sap.getInstrumentExchange()).addL1Listener(oldListener);
			restored.createTicker(sap.getInstrumentExchange()).addL1Listener(newListener);
			assertTrue(OrderFunction.checkAndSendOrder(restored, null, OrderFunction.createNormalOrderParams(restored,
					Account.findAccount("DEMO1"), sap.getInstrumentExchange(), 0, 10, 100.0, null, null), OrderFunction.CONFIRMREQ_NEVER, "test"));
		});
		ClientHarness.waitFor("the order on the restored ticker", () -> newTicker.get() > 0);
		assertEquals(0, oldTicker.get());
	}

	/** Toolbar items as text only: the view buttons drop their icons, and get them back with icons and text. */
	@Test
	public void textOnlyToolbarButtonsShowNoIcon() throws Exception {
		XTPEnvironment current = XTPEnvironment.getCurrentEnvironment();
		ClientHarness.waitFor("a desktop", () -> current.findActiveDesktop() != null);
		XTPDesktop shown = current.findActiveDesktop();
		SwingUtilities.invokeAndWait(() -> {
			current.getDesktopSettings().setToolbarItemStyle(DesktopSettings.ItemStyle.TEXT);
			DesktopToolbarViewButton button = ClientHarness.find(shown.getToolbar(), DesktopToolbarViewButton.class, b -> true);
			assertNull(button.getIcon());
			assertNotNull(button.getText());
			current.getDesktopSettings().setToolbarItemStyle(DesktopSettings.ItemStyle.ICONS_AND_TEXT);
			assertNotNull(button.getIcon());
		});
	}

	/** Click trading switched off leaves its tab out; the styles editor still opens on the Styles tab. */
	@Test
	public void aTabLeftOutDoesNotShiftTheTabsAfterIt() throws Exception {
		boolean clickTrading = XTPMain.clicktrading_enabled;
		SwingUtilities.invokeAndWait(() -> {
			XTPMain.clicktrading_enabled = false;
			try {
				SettingsWin win = new SettingsWin(XTPEnvironment.getCurrentEnvironment());
				win.selectTabByDescriptor(StyleSettingsEditor.DESCRIPTOR);
				JTabbedPane tabs = (JTabbedPane) ClientHarness.find(win, "tabs");
				assertEquals(StyleSettingsEditor.DESCRIPTOR.id, win.getLazyPanelDescriptorID(tabs.getSelectedIndex()));
			} finally {
				XTPMain.clicktrading_enabled = clickTrading;
			}
		});
	}

	private static void f11(XTPView view) {
		Object command = view.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).get(KeyStroke.getKeyStroke("F11"));
		view.getActionMap().get(command).actionPerformed(new ActionEvent(view, ActionEvent.ACTION_PERFORMED, null));
	}

	private static SettingsRestoreWin restoreWin() {
		for (Window w : Window.getWindows()) {
			SettingsRestoreWin found = ClientHarness.find(w, SettingsRestoreWin.class, r -> r.isShowing());
			if (found != null)
				return found;
		}
		throw new AssertionError("no restore window");
	}
}
