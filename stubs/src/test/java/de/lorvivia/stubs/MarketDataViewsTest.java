package de.lorvivia.stubs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.swing.JComboBox;
import javax.swing.JEditorPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.table.TableModel;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import org.junit.BeforeClass;
import org.junit.Test;

import de.lorvivia.toolkit.TickDate;
import de.lorvivia.toolkit.history.HistoryMarker;
import de.lorvivia.toolkit.history.HistoryPeriod;
import de.lorvivia.toolkit.history.HistoryRange;
import de.lorvivia.xtpclient.Account;
import de.lorvivia.xtpclient.ChartView;
import de.lorvivia.xtpclient.ExchangesView;
import de.lorvivia.xtpclient.FilteredQuoteSheetModel;
import de.lorvivia.xtpclient.LevelTwoModel;
import de.lorvivia.xtpclient.LevelTwoView;
import de.lorvivia.xtpclient.Messages;
import de.lorvivia.xtpclient.Option;
import de.lorvivia.xtpclient.OptionSheetModel;
import de.lorvivia.xtpclient.OptionView;
import de.lorvivia.xtpclient.QuoteMapView;
import de.lorvivia.xtpclient.QuoteSheetModel;
import de.lorvivia.xtpclient.QuoteSheetPickerModel;
import de.lorvivia.xtpclient.QuoteSheetView;
import de.lorvivia.xtpclient.SearchView;
import de.lorvivia.xtpclient.TickerTransferable;
import de.lorvivia.xtpclient.TimeSalesModel;
import de.lorvivia.xtpclient.TimeSalesView;
import de.lorvivia.xtpclient.XTPEnvironment;
import de.lorvivia.xtpclient.lookup.SwingInstrumentExchangeLookup;
import de.lorvivia.xtpclient.lookup.SwingInstrumentExchangesLookup;
import de.lorvivia.xtpclient.net.QuoteNetHandler;
import de.lorvivia.xtpclient.marketdata.Ticker;
import de.lorvivia.xtpclient.settings.OrderFunction;

/** The market data views of demo on the stand-in's instruments, opened as the Views menu does. */
public class MarketDataViewsTest {
	private static XTPEnvironment env;

	@BeforeClass
	public static void login() throws Exception {
		ClientHarness.startClient();
		env = ClientHarness.login("demo", "demo");
	}

	@Test
	public void searchFromTheToolbarFindsSeveralAndNothing() throws Exception {
		SwingUtilities.invokeAndWait(() -> SearchView.createSearchWin(env.findActiveDesktop().getWorksheet(), "SAP"));
		SearchView view = env.findActiveDesktop().getWorksheet().findFirstViewOfType(SearchView.class);
		TableModel model = view.getStyledTable().getModel();
		ClientHarness.waitFor("SAP and its options", () -> model.getRowCount() >= 5);
		SwingUtilities.invokeAndWait(() -> view.startSearch("zzzq"));
		ClientHarness.waitFor("the empty result", () -> model.getRowCount() == 0);
	}

	@Test
	public void quoteSheetTicksExpandsRemovesAndSaves() throws Exception {
		QuoteSheetView view = ClientHarness.openView(env, QuoteSheetView.getViewDescription());
		JTable tab = view.getStyledTable();
		FilteredQuoteSheetModel model = (FilteredQuoteSheetModel) tab.getModel();
		QuoteSheetModel qs = view.getQuoteSheet();
		for (String symbol : new String[] { "SAP.XETR", "SIE.XETR", "NOSUCH" })
			SwingUtilities.invokeAndWait(() -> {
				tab.editCellAt(tab.getRowCount() - 1, 0);
				((JTextField) tab.getEditorComponent()).setText(symbol);
				tab.getCellEditor().stopCellEditing();
			});
		ClientHarness.waitFor("the unknown symbol's mark", () -> Messages.getString("QuoteSheetModel.lookupFailedCode")
				.equals(model.getValueAt(2, QuoteSheetModel.IX_LAST)));
		for (int row = 0; row < 2; row++) {
			Ticker ticker = ticker(qs, row);
			ClientHarness.waitFor("a price", () -> ticker.getLast() != null);
			TickDate first = ticker.getLast().when;
			ClientHarness.waitFor("a tick", () -> ticker.getLast().when.compareTo(first) > 0);
		}
		SwingUtilities.invokeAndWait(() -> qs.removeRows(new int[] { 1 }));
		assertEquals("SAP.XETR NOSUCH", qs.getTickerEntryAtRow(0).getTickerGroup().getLookup().getSymbol() + " "
				+ qs.getTickerEntryAtRow(1).getTickerGroup().getLookup().getSymbol());

		double bid = ticker(qs, 0).getBid(null).val;
		List<Boolean> sent = new ArrayList<Boolean>();
		SwingUtilities.invokeAndWait(() -> sent.add(OrderFunction.checkAndSendOrder(env, null, OrderFunction.createNormalOrderParams(env,
				Account.findAccount("DEMO1"), ticker(qs, 0).getInstrumentExchange(), 0, 10, Math.floor(bid) - 5, null, null),
				OrderFunction.CONFIRMREQ_NEVER, "test")));
		assertTrue(sent.get(0));
		SwingUtilities.invokeAndWait(() -> qs.toggleGroupExpanded(0, 0));
		ClientHarness.waitFor("depth and the own order", () -> model.getValueAt(4, QuoteSheetModel.IX_BID) != null
				&& Arrays.asList(0, 1, 2, 3, 4, 5, 6, 7, 8, 9).stream().anyMatch(row -> Long.valueOf(10).equals(
						model.getValueAt(row, QuoteSheetModel.IX_OPENBID_SIZE))));

		SwingUtilities.invokeAndWait(() -> new QuoteSheetPickerModel(view).saveThing(0, "DAX watch"));
		assertEquals("DAX watch", view.getQuoteSheet().getName());
		assertEquals(2, env.findQuotesheet("DAX watch").getTickerEntries().stream().filter(e -> e.l == 0).count());
		assertEquals(0, view.getNewQuoteSheet().getTickerEntries().size());
	}

	@Test
	public void filteredSheetWithoutDepthMapsItsRowsBeforeTellingTheTable() throws Exception {
		FilteredQuoteSheetModel model = new FilteredQuoteSheetModel(env, false, false);
		List<Integer> counts = new ArrayList<Integer>();
		model.addTableModelListener(e -> {
			if (e.getSource() == model)
				counts.add(model.getRowCount());
		});
		QuoteSheetModel qs = new QuoteSheetModel(env);
		qs.addTicker(-1, new SwingInstrumentExchangeLookup("SAP.XETR"), 0, 9, true);
		qs.addTicker(-1, new SwingInstrumentExchangeLookup("SIE.XETR"), 0, 9, true);
		SwingUtilities.invokeAndWait(() -> model.setQuoteSheet(qs));
		SwingUtilities.invokeAndWait(() -> model.setQuoteSheet(new QuoteSheetModel(env)));
		// each count holds the new sheet's top-level rows and the closing guard row
		assertEquals(Arrays.asList(3, 1), counts);
	}

	@Test
	public void droppedTickersGiveTheirFirstListingLookup() throws Exception {
		TickerTransferable transfer = new TickerTransferable(null);
		SwingInstrumentExchangeLookup siemens = new SwingInstrumentExchangeLookup("SIE.XETR");
		transfer.add(new SwingInstrumentExchangesLookup("SAP"));
		transfer.add(siemens);
		assertSame(siemens, transfer.getTransferData(TickerTransferable.SWING_INSTRUMENT_EXCHANGE_LOOKUP_FLAVOR));
	}

	@Test
	public void optionChainOfSapWithGreeks() throws Exception {
		OptionView view = ClientHarness.openView(env, OptionView.getViewDescription());
		SwingUtilities.invokeAndWait(() -> view.setInstrumentExchangeLookup(new SwingInstrumentExchangeLookup("SAP.XETR")));
		OptionSheetModel model = (OptionSheetModel) view.getStyledTable().getModel();
		ClientHarness.waitFor("strikes 170 and 190 with greeks", () -> model.getRowCount() == 2
				&& model.getValueAt(0, OptionSheetModel.IX_CDELTA) != null && model.getValueAt(1, OptionSheetModel.IX_PDELTA) != null);
		assertEquals(170.0, ((Number) model.getValueAt(0, OptionSheetModel.IX_STRIKEPRICE)).doubleValue(), 0);
		assertEquals(190.0, ((Number) model.getValueAt(1, OptionSheetModel.IX_STRIKEPRICE)).doubleValue(), 0);
		double callDelta = ((Number) model.getValueAt(0, OptionSheetModel.IX_CDELTA)).doubleValue();
		double putDelta = ((Number) model.getValueAt(1, OptionSheetModel.IX_PDELTA)).doubleValue();
		assertTrue("call delta " + callDelta, callDelta > 0.01 && callDelta < 0.99);
		assertTrue("put delta " + putDelta, putDelta > -0.99 && putDelta < -0.01);
	}

	@Test
	public void optionChainDropsTheOptionsOfAnUnderlyingSwitchedAway() throws Exception {
		OptionView view = ClientHarness.openView(env, OptionView.getViewDescription());
		OptionSheetModel model = (OptionSheetModel) view.getStyledTable().getModel();
		SwingInstrumentExchangeLookup sap = new SwingInstrumentExchangeLookup("SAP.XETR");
		SwingInstrumentExchangeLookup sie = new SwingInstrumentExchangeLookup("SIE.XETR");
		ClientHarness.waitFor("SAP and Siemens", () -> sap.getInstrumentExchange() != null && sie.getInstrumentExchange() != null);
		// Siemens, which has no options, is picked before the SAP options have come in
		SwingUtilities.invokeAndWait(() -> {
			view.setInstrumentExchangeLookup(sap);
			view.setInstrumentExchangeLookup(sie);
		});
		CountDownLatch answered = new CountDownLatch(2);
		QuoteNetHandler.OptionLookupListener listener = new QuoteNetHandler.OptionLookupListener() {
			public void optionLookup(Integer requestID, Option option) {
			}

			public void optionLookupFinished(Integer requestID) {
				answered.countDown();
			}

			public void quoteDisconnected() {
			}
		};
		// listeners are answered in turn, so the view has had both answers when this one has
		QuoteNetHandler.doOptionLookup(listener, sap.getInstrumentExchange().getInstrument());
		QuoteNetHandler.doOptionLookup(listener, sie.getInstrumentExchange().getInstrument());
		assertTrue(answered.await(30, TimeUnit.SECONDS));
		SwingUtilities.invokeAndWait(() -> { });
		assertEquals(0, model.getRowCount());
	}

	@Test
	public void quoteMapShowsANamedSheetAndChartsARow() throws Exception {
		QuoteSheetModel qs = new QuoteSheetModel(env);
		qs.addTicker(-1, new SwingInstrumentExchangeLookup("SAP.XETR"), 0, 9, true);
		qs.addTicker(-1, new SwingInstrumentExchangeLookup("AAPL.XNYS"), 0, 9, true);
		qs.setName("World");
		SwingUtilities.invokeAndWait(() -> env.addQuotesheet(qs));
		QuoteMapView view = ClientHarness.openView(env, QuoteMapView.getViewDescription());
		SwingUtilities.invokeAndWait(() -> view.setQuoteSheet(qs));
		ClientHarness.waitFor("both tickers", () -> ticker(qs, 0) != null && ticker(qs, 1) != null);
		SwingUtilities.invokeAndWait(() -> {
			view.getStyledTable().setRowSelectionInterval(1, 1);
			view.menuSelected("pmChart", null);
		});
		ChartView chart = view.getWorksheet().findFirstViewOfType(ChartView.class);
		assertEquals("US0378331005.XNYS", chart.getInstrumentExchangeLookup().getInstrumentExchange().getID());
	}

	@Test
	public void timeAndSalesLiveRangeMinimumSizeAndAllTicks() throws Exception {
		TimeSalesView view = ClientHarness.openView(env, TimeSalesView.getViewDescription());
		long opened = System.currentTimeMillis();
		SwingUtilities.invokeAndWait(() -> view.setInstrumentExchangeLookup(new SwingInstrumentExchangeLookup("SAP.XETR")));
		TimeSalesModel model = (TimeSalesModel) view.getStyledTable().getModel();
		ClientHarness.waitFor("a live trade", () -> model.getRowCount() > 0 && ((TickDate) model.getValueAt(0, 0)).getTime() > opened);
		int lastTen = model.getRowCount();
		SwingUtilities.invokeAndWait(() -> view.setRange(HistoryRange.endRelative(HistoryMarker.NOW, new HistoryPeriod(Calendar.MINUTE, 30))));
		ClientHarness.waitFor("the last 30 minutes", () -> model.getRowCount() > 2 * lastTen);
		SwingUtilities.invokeAndWait(() -> view.setMinSizeFilter("75"));
		for (int row = 0; row < model.getRowCount(); row++)
			assertTrue((Integer) model.getValueAt(row, 2) >= 75);
		JComboBox<?> mode = (JComboBox<?>) find(view, "comb_updmode");
		SwingUtilities.invokeAndWait(() -> mode.setSelectedIndex(1));
		assertEquals(TimeSalesModel.BIDPRICE_COLUMN_ID, model.getColumnID(4));
		ClientHarness.waitFor("a live quote", () -> model.getValueAt(0, 4) != null);
	}

	@Test
	public void levelTwoDepthUpdatesAndFullDepthSnapshot() throws Exception {
		LevelTwoView view = ClientHarness.openView(env, LevelTwoView.getViewDescription());
		SwingUtilities.invokeAndWait(() -> view.setInstrumentExchangeLookup(new SwingInstrumentExchangeLookup("SIE.XETR")));
		LevelTwoModel model = (LevelTwoModel) view.getStyledTable().getModel();
		int bidPrice = Arrays.asList(LevelTwoModel.COLUMN_DEFS).indexOf(LevelTwoModel.COLUMN_DEF_BID_PRICE);
		ClientHarness.waitFor("5 levels", () -> model.getRowCount() == 5);
		TickDate first = model.getTickAt(0, bidPrice).when;
		ClientHarness.waitFor("an update", () -> model.getTickAt(0, bidPrice).when.compareTo(first) > 0);
		assertTrue(model.getTickAt(0, bidPrice).val > model.getTickAt(4, bidPrice).val);
		SwingUtilities.invokeAndWait(() -> view.setFullDepth(true));
		ClientHarness.waitFor("the snapshot's 5 levels", () -> model.getRowCount() == 5);
	}

	@Test
	public void exchangesByGroupWithStateAndDescription() throws Exception {
		ExchangesView view = ClientHarness.openView(env, ExchangesView.getViewDescription());
		ExchangesView.ExchangesTree tree = (ExchangesView.ExchangesTree) find(view, ExchangesView.ExchangesTree.class);
		List<String> german = new ArrayList<String>();
		ExchangesView.ExchangesTree.ExchangeTreeLeaf xetra = null;
		for (Enumeration<?> e = ((DefaultMutableTreeNode) tree.getModel().getRoot()).depthFirstEnumeration(); e.hasMoreElements();) {
			Object node = e.nextElement();
			if (node instanceof ExchangesView.ExchangesTree.ExchangeTreeLeaf) {
				ExchangesView.ExchangesTree.ExchangeTreeLeaf leaf = (ExchangesView.ExchangesTree.ExchangeTreeLeaf) node;
				if ("DE".equals(leaf.getParent().toString()))
					german.add(leaf.getExchange().getID());
				if ("XETR".equals(leaf.getExchange().getID()))
					xetra = leaf;
			}
		}
		assertTrue(german.toString(), german.containsAll(Arrays.asList("XETR", "XFRA", "XEUR")));
		assertTrue(xetra.getExchange().getTradeInfo().active);
		TreePath path = new TreePath(xetra.getPath());
		SwingUtilities.invokeAndWait(() -> tree.setSelectionPath(path));
		String text = ((JEditorPane) find(view, JEditorPane.class)).getText();
		assertTrue(text, text.contains("Xetra (XETR)"));
	}

	private static Ticker ticker(QuoteSheetModel qs, int row) {
		return qs.getTickerEntryAtRow(row).getTickerGroup().getTicker(env, null);
	}

	/** The first component below the view named so, or of the class. */
	private static Component find(Container container, Object nameOrClass) {
		for (Component c : container.getComponents()) {
			if (nameOrClass.equals(c.getName()) || nameOrClass.equals(c.getClass()))
				return c;
			if (c instanceof Container) {
				Component found = find((Container) c, nameOrClass);
				if (found != null)
					return found;
			}
		}
		return null;
	}
}
