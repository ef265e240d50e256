package de.lorvivia.stubs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Dialog;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.nio.file.Files;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Set;
import java.util.stream.Collectors;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import org.junit.BeforeClass;
import org.junit.Test;

import de.lorvivia.clienttoolkit.NumericTextField;
import de.lorvivia.toolkit.history.AbsoluteHistoryRange;
import de.lorvivia.toolkit.history.HistTick;
import de.lorvivia.toolkit.history.HistoryMarker;
import de.lorvivia.xtpclient.Account;
import de.lorvivia.xtpclient.Exchange;
import de.lorvivia.xtpclient.Messages;
import de.lorvivia.xtpclient.OrderBookView;
import de.lorvivia.xtpclient.QuoteSheetModel;
import de.lorvivia.xtpclient.QuoteSheetView;
import de.lorvivia.xtpclient.XTPEnvironment;
import de.lorvivia.xtpclient.events.EventDefinition;
import de.lorvivia.xtpclient.events.ExchangeChangeEvent;
import de.lorvivia.xtpclient.events.ExchangeChangeEventDefinition;
import de.lorvivia.xtpclient.events.ExecutionEventDefinition;
import de.lorvivia.xtpclient.events.NewsEventDefinition;
import de.lorvivia.xtpclient.events.OrderChangeEventDefinition;
import de.lorvivia.xtpclient.events.QuoteEventDefinition;
import de.lorvivia.xtpclient.events.QuoteEventDefinitionEditor;
import de.lorvivia.xtpclient.events.StandardEventActionsEditor;
import de.lorvivia.xtpclient.events.TBMXEvent;
import de.lorvivia.xtpclient.events.TickerExpressions;
import de.lorvivia.xtpclient.events.XReaderSettings;
import de.lorvivia.xtpclient.filter.FilterOrderState;
import de.lorvivia.xtpclient.filter.NewsFilter;
import de.lorvivia.xtpclient.filter.OrderBookFilter;
import de.lorvivia.xtpclient.hotkey.OrderFunctionHotkeyDefinition;
import de.lorvivia.xtpclient.lookup.SwingInstrumentExchangeLookup;
import de.lorvivia.xtpclient.marketdata.Ticker;
import de.lorvivia.xtpclient.news.News;
import de.lorvivia.xtpclient.news.NewsRequestManager;
import de.lorvivia.xtpclient.orders.Order;
import de.lorvivia.xtpclient.settings.EventSettingsEditor;
import de.lorvivia.xtpclient.settings.HotkeySettingsEditor;
import de.lorvivia.xtpclient.settings.OrderFunction;

public class HotkeysAndEventsTest {
	private static final KeyStroke CTRL_SHIFT_B = KeyStroke.getKeyStroke(KeyEvent.VK_B,
			InputEvent.CTRL_DOWN_MASK | InputEvent.SHIFT_DOWN_MASK, true);
	private static XTPEnvironment env;
	private static QuoteSheetView sheet;

	@BeforeClass
	public static void start() throws Exception {
		// an X-Reader configuration with one alert on SAP cloud headlines, for the import
		Files.write(XReaderSettings.XREADER_CONFIG_FILE.toPath(), Arrays.asList("AlertCount=1", "Alert0Active=1",
				"Alert0Name=SAP cloud", "Alert0CondOp=0", "Alert0ConditionCount=1", "Alert0Condition0Where=0",
				"Alert0Condition0How=0", "Alert0Condition0What=SAP cloud", "Alert0ActionDoColor=1"));
		ClientHarness.startClient();
		env = ClientHarness.login("demo", "demo");
		sheet = ClientHarness.openView(env, QuoteSheetView.getViewDescription());
		QuoteSheetModel qs = sheet.getQuoteSheet();
		SwingUtilities.invokeAndWait(() -> qs.addTicker(-1, new SwingInstrumentExchangeLookup("SAP.XETR"), 0, 9, true));
		ClientHarness.waitFor("a SAP ask", () -> qs.getTickerEntryAtRow(0).getTickerGroup().getTicker(env, null) != null
				&& qs.getTickerEntryAtRow(0).getTickerGroup().getTicker(env, null).getAsk(null) != null);
	}

	/** Add in the Hotkeys tab, set buy 10 at the ask without confirmation on Ctrl+Shift+B, then press it. */
	@Test
	public void orderHotkeyIsDefinedUsedAndAClashIsRefused() throws Exception {
		HotkeySettingsEditor editor = settingsTab(HotkeySettingsEditor.DESCRIPTOR, HotkeySettingsEditor.class);
		HotkeySettingsEditor.KeyStrokePicker picker = ClientHarness.find(editor, HotkeySettingsEditor.KeyStrokePicker.class, p -> true);
		SwingUtilities.invokeAndWait(() -> {
			button(editor, Messages.getString("HotkeySettingsEditor.addButtonText")).doClick();
			select(editor, HotkeySettingsEditor.sizeOther);
			ClientHarness.find(editor, NumericTextField.class, f -> true).setText("10");
			select(editor, HotkeySettingsEditor.priceAsk);
			select(editor, OrderFunction.CONFIRM_ENTRIES[OrderFunction.CONFIRMREQ_NEVER]);
			picker.setKeyStroke(CTRL_SHIFT_B);
		});
		OrderFunctionHotkeyDefinition hotkey = env.getHotkeyManager().getOrderFunctionHotkeyDefinitions().get(0);
		assertEquals(CTRL_SHIFT_B, env.getHotkeyManager().getKeyStroke(hotkey));

		// Ctrl+B opens the order book: the editor names the clash and keeps the old binding
		SwingUtilities.invokeAndWait(() -> picker.setKeyStroke(KeyStroke.getKeyStroke("ctrl released B")));
		String clash = MessageFormat.format(Messages.getString("HotkeySettingsEditor.bindingAlreadyInUseFormat"),
				env.getHotkeyManager().isKeyStrokeAlreadyInUse(OrderBookView.getViewDescription().getHotkeyDefinition().getDefaultKeyStroke()));
		assertTrue(clash.contains("Order book"));
		assertTrue(ClientHarness.find(editor, JLabel.class, l -> clash.equals(l.getText())) != null);
		assertEquals(CTRL_SHIFT_B, env.getHotkeyManager().getKeyStroke(hotkey));

		Order order = pressHotkeyOnSap();
		assertEquals(10, order.getCurrentSize());
		assertEquals(0, order.getType());
	}

	/**
	 * Rules made as the Events tab's New does, plus the X-Reader import through Restore, fire on
	 * an order from the stand-in that fills, its execution, SAP's quotes and its news.
	 */
	@Test
	public void eventRulesFireOnTheStandInsData() throws Exception {
		OrderChangeEventDefinition filled = newRule(OrderChangeEventDefinition.TYPE.create(env, null), "SAP filled");
		ExecutionEventDefinition execution = newRule(ExecutionEventDefinition.TYPE.create(env, null), "Any fill");
		QuoteEventDefinition quote = newRule(QuoteEventDefinition.TYPE.create(env, null), "SAP above 1");
		SwingUtilities.invokeAndWait(() -> {
			FilterOrderState state = new FilterOrderState();
			state.setFilter(false, false, false, true, false, false, true, true);
			filled.setOrderFilter(new OrderBookFilter(state));
			quote.getQuoteSheetModel().addTicker(-1, new SwingInstrumentExchangeLookup("SAP.XETR"), 0, 0, false);
			quote.setExpressionAndAccount(new TickerExpressions.BinaryOperatorBooleanTickerExpression(TickerExpressions.GT,
					new TickerExpressions.TickDouble(HistTick.Type.LAST, TickerExpressions.TickField.PRICE),
					new TickerExpressions.ConstantDouble(1)), null);
		});

		settingsTab(EventSettingsEditor.DESCRIPTOR, EventSettingsEditor.class);
		clickLater(false, Messages.getString("TreePanel.restoreActionText"));
		clickLater(true, Messages.getString("EventSettingsEditor.restoreButtonText"));
		clickLater(true, UIManager.getString("OptionPane.yesButtonText"));
		ClientHarness.waitFor("the imported X-Reader alert", () -> Arrays.stream(env.getEventTreeModel().getAllEventDefinitions())
				.anyMatch(d -> "SAP cloud".equals(d.getName())));
		NewsEventDefinition news = (NewsEventDefinition) Arrays.stream(env.getEventTreeModel().getAllEventDefinitions())
				.filter(d -> "SAP cloud".equals(d.getName())).findFirst().get();
		assertEquals("headline:((SAP cloud))", news.getQueryStr());

		filledOrder(() -> {
			Ticker sap = sheet.getQuoteSheet().getTickerEntryAtRow(0).getTickerGroup().getTicker(env, null);
			OrderFunction.checkAndSendOrder(env, null, OrderFunction.createNormalOrderParams(env, Account.findAccount("DEMO1"),
					sap.getInstrumentExchange(), 0, 10, 0, null, null), OrderFunction.CONFIRMREQ_NEVER, "test");
		});
		// the stand-in's news of the last day, handed to the news rule as its own request hands new ones
		NewsRequestManager.Request request = new NewsRequestManager.Request(new NewsRequestManager.Listener() {
			public void newsRequestFinished(NewsRequestManager.Request r, Integer errorID, boolean canceled) {
			}

			public void newsRequestReset(NewsRequestManager.Request r) {
			}

			public void newsRequestUpdated(NewsRequestManager.Request r, News n, NewsRequestManager.NewsUpdateType type) {
			}
		}, Calendar.getInstance(), new AbsoluteHistoryRange(new HistoryMarker(new Date(System.currentTimeMillis() - 86400000L)),
				HistoryMarker.NOW), new NewsFilter());
		SwingUtilities.invokeAndWait(() -> env.getNewsRequestManager().request(request));
		ClientHarness.waitFor("the stand-in's news", () -> request.getNews().size() >= 5);
		new ArrayList<News>(request.getNews()).forEach(news::process);

		ClientHarness.waitFor("all four rules to fire", () -> firedBy().containsAll(Arrays.asList(filled, execution, quote, news)));
		TBMXEvent newsEvent = env.getEventManager().getEvents(null).stream().filter(e -> e.getAssociatedEventDefinition() == news)
				.findFirst().get();
		assertEquals("SAP raises its cloud revenue outlook", newsEvent.getShortMessage());
		assertEquals(1, env.getEventManager().getEvents(null).stream().filter(e -> e.getAssociatedEventDefinition() == news).count());
	}

	/**
	 * In the Events tab a rule is chosen, left and chosen again; there its short text is typed and
	 * the dialog is suppressed for the session, and the rule keeps that text, which names the
	 * exchange.
	 */
	@Test
	public void ruleEditedAfterChoosingItAgainKeepsItsText() throws Exception {
		ExchangeChangeEventDefinition rule = newRule(ExchangeChangeEventDefinition.TYPE.create(env, null), "Xetra listed");
		EventSettingsEditor editor = settingsTab(EventSettingsEditor.DESCRIPTOR, EventSettingsEditor.class);
		JTree tree = ClientHarness.find(editor, JTree.class, t -> true);
		SwingUtilities.invokeAndWait(() -> {
			tree.setSelectionPath(env.getEventTreeModel().getTreePath(rule));
			tree.clearSelection();
			tree.setSelectionPath(env.getEventTreeModel().getTreePath(rule));
			StandardEventActionsEditor actions = ClientHarness.find(editor, StandardEventActionsEditor.class, e -> true);
			ClientHarness.find(actions, JTextField.class, f -> true).setText("$exchange_name listed");
			button(actions, Messages.getString("StandardEventActionsEditor.showDialogCheckBoxText")).doClick();
			button(actions, Messages.getString("StandardEventActionsEditor.supressDialogCheckBoxText")).doClick();
		});
		assertEquals("$exchange_name listed", rule.getStandardEventActions().shortMessage);
		assertEquals("Xetra listed", new ExchangeChangeEvent(new Date(), rule, Exchange.findExchange("XETR")).getShortMessage());
		SwingUtilities.invokeAndWait(() -> env.getEventTreeModel().removeEventDefinition(rule));
	}

	/** Delete in a quote rule's editor, whose list shows SAP's depth rows folded, removes the chosen instrument. */
	@Test
	public void quoteRuleEditorDeletesTheChosenInstrument() throws Exception {
		QuoteEventDefinition rule = QuoteEventDefinition.TYPE.create(env, null);
		QuoteSheetModel.TickerGroup[] siemens = new QuoteSheetModel.TickerGroup[1];
		SwingUtilities.invokeAndWait(() -> {
			rule.getQuoteSheetModel().addTicker(-1, new SwingInstrumentExchangeLookup("SAP.XETR"), 2, 2, false);
			siemens[0] = rule.getQuoteSheetModel().addTicker(-1, new SwingInstrumentExchangeLookup("SIE.XETR"), 0, 0, false);
			JTable table = ClientHarness.find(new QuoteEventDefinitionEditor(rule), JTable.class, t -> true);
			table.setRowSelectionInterval(1, 1);
			for (KeyListener l : table.getKeyListeners())
				l.keyPressed(new KeyEvent(table, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_DELETE, KeyEvent.CHAR_UNDEFINED));
		});
		assertEquals(3, rule.getQuoteSheetModel().getTickerEntries().size());
		assertTrue(rule.getQuoteSheetModel().getTickerEntries().stream().noneMatch(e -> e.getTickerGroup() == siemens[0]));
	}

	/**
	 * Closes the settings, clicks the SAP row (where it starts no editor) and presses Ctrl+Shift+B
	 * as a user does; returns the new order once the client has it.
	 */
	private static Order pressHotkeyOnSap() throws Exception {
		int before = env.getOrderManager().getAllOrders().length;
		SwingUtilities.invokeAndWait(() -> env.getSettingsWin().close());
		Point[] at = new Point[1];
		SwingUtilities.invokeAndWait(() -> {
			JTable tab = sheet.getStyledTable();
			int column = 0;
			while (tab.isCellEditable(0, column))
				column++;
			Rectangle cell = tab.getCellRect(0, column, true);
			at[0] = new Point(cell.x + cell.width / 2, cell.y + cell.height / 2);
			SwingUtilities.convertPointToScreen(at[0], tab);
		});
		Robot robot = new Robot();
		robot.setAutoDelay(50);
		robot.mouseMove(at[0].x, at[0].y);
		robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
		robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
		ClientHarness.waitFor("the quote sheet to be active", () -> env.findActiveView() == sheet);
		robot.keyPress(KeyEvent.VK_CONTROL);
		robot.keyPress(KeyEvent.VK_SHIFT);
		robot.keyPress(KeyEvent.VK_B);
		robot.keyRelease(KeyEvent.VK_B);
		robot.keyRelease(KeyEvent.VK_SHIFT);
		robot.keyRelease(KeyEvent.VK_CONTROL);
		// at the ask it may rest, as the walk can step up before the stand-in sees it
		ClientHarness.waitFor("the hotkey's order", () -> env.getOrderManager().getAllOrders().length > before
				&& newest().getCurrentSize() == 10);
		return newest();
	}

	private static void filledOrder(Runnable send) throws Exception {
		int before = env.getOrderManager().getAllOrders().length;
		SwingUtilities.invokeAndWait(send);
		ClientHarness.waitFor("the order to fill", () -> env.getOrderManager().getAllOrders().length > before
				&& newest().getExecutedSize() == 10);
	}

	private static Order newest() {
		return Arrays.stream(env.getOrderManager().getAllOrders()).max((a, b) -> a.getID().compareTo(b.getID())).get();
	}

	private static Set<EventDefinition<?>> firedBy() {
		return env.getEventManager().getEvents(null).stream().map(TBMXEvent::getAssociatedEventDefinition).collect(Collectors.toSet());
	}

	private static <T extends EventDefinition<?>> T newRule(T definition, String name) throws Exception {
		definition.setName(name);
		SwingUtilities.invokeAndWait(() -> env.getEventSettings().addEventDefinition(definition));
		return definition;
	}

	private static <T extends java.awt.Component> T settingsTab(Object descriptor, Class<T> type) throws Exception {
		SwingUtilities.invokeAndWait(() -> env.openSettingsWin((de.lorvivia.xtpclient.settings.SettingsEditorDescriptor<?>) descriptor));
		return ClientHarness.find(env.getSettingsWin(), type, c -> true);
	}

	private static void select(java.awt.Container editor, Object item) {
		@SuppressWarnings("unchecked")
		JComboBox<Object> box = ClientHarness.find(editor, JComboBox.class, b -> ((JComboBox<Object>) b).getModel() != null
				&& indexOf((JComboBox<Object>) b, item) >= 0);
		box.setSelectedItem(item);
	}

	private static int indexOf(JComboBox<Object> box, Object item) {
		for (int i = 0; i < box.getItemCount(); i++)
			if (box.getItemAt(i) == item)
				return i;
		return -1;
	}

	private static AbstractButton button(java.awt.Container c, String text) {
		return ClientHarness.find(c, AbstractButton.class, b -> text.equals(b.getText()) && b.isShowing());
	}

	/** Clicks the showing button of that text later on the event thread, as a modal dialog may follow it. */
	private static void clickLater(boolean inModalDialog, String text) throws Exception {
		AbstractButton[] found = new AbstractButton[1];
		ClientHarness.waitFor("a button " + text, () -> {
			for (Window w : Window.getWindows())
				if (w.isShowing() && (!inModalDialog || w instanceof Dialog && ((Dialog) w).isModal())
						&& (found[0] = button(w, text)) != null)
					return true;
			return false;
		});
		SwingUtilities.invokeLater(found[0]::doClick);
	}
}
