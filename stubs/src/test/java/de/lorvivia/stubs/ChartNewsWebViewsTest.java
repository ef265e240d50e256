package de.lorvivia.stubs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Graphics2D;
import java.awt.Window;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;
import java.util.function.Predicate;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.jfree.chart.ChartPanel;
import org.jfree.chart.axis.AxisState;
import org.jfree.chart.axis.DateTick;
import org.jfree.chart.plot.CombinedDomainXYPlot;
import org.jfree.chart.plot.XYPlot;
import org.jfree.data.xy.XYDataset;
import org.jfree.ui.RectangleEdge;
import org.junit.BeforeClass;
import org.junit.Test;
import org.xhtmlrenderer.swing.LinkListener;

import de.lorvivia.toolkit.history.HistoryMarker;
import de.lorvivia.toolkit.history.HistoryPeriod;
import de.lorvivia.toolkit.history.HistoryRange;
import de.lorvivia.webbrowser.BrowserPanel;
import de.lorvivia.xtpclient.ChartView;
import de.lorvivia.xtpclient.NewsModel;
import de.lorvivia.xtpclient.NewsView;
import de.lorvivia.xtpclient.WebView;
import de.lorvivia.xtpclient.XTPDesktop;
import de.lorvivia.xtpclient.XTPEnvironment;
import de.lorvivia.xtpclient.chart.AbstractIndicator;
import de.lorvivia.xtpclient.chart.AbstractIndicatorDataset;
import de.lorvivia.xtpclient.chart.AggregateDataset;
import de.lorvivia.xtpclient.chart.ChartPropertyPanel;
import de.lorvivia.xtpclient.chart.IndicatorModel;
import de.lorvivia.xtpclient.chart.IndicatorPicker;
import de.lorvivia.xtpclient.chart.ScriptIndicatorEditorPane;
import de.lorvivia.xtpclient.chart.WMADataset;
import de.lorvivia.xtpclient.filter.FilterNewsText;
import de.lorvivia.xtpclient.filter.NewsFilter;
import de.lorvivia.xtpclient.lookup.SwingInstrumentExchangeLookup;
import de.lorvivia.xtpclient.net.QuoteNetHandler;

/** The chart, news and web views of demo, opened as the Views menu does, against the stand-ins. */
public class ChartNewsWebViewsTest {
	private static XTPEnvironment env;

	@BeforeClass
	public static void login() throws Exception {
		ClientHarness.startClient("tbmx.client.views.web.enabled=true");
		env = ClientHarness.login("demo", "demo");
	}

	@Test
	public void chartDrawsHistoryAndLiveTicksWithAPickedIndicator() throws Exception {
		ChartView view = ClientHarness.openView(env, ChartView.getViewDescription());
		// the title's instrument field asks for symbol.exchange this way; the last four hours, as
		// today has only a few minutes just after the exchange's midnight
		SwingUtilities.invokeAndWait(() -> {
			view.setRange(HistoryRange.endRelative(HistoryMarker.NOW, new HistoryPeriod(Calendar.HOUR_OF_DAY, 4)));
			view.setInstrumentExchangeLookup(new SwingInstrumentExchangeLookup("SAP.XETR", QuoteNetHandler.LOOKUP_INSTRUMENTEXCHANGE_SYMBOL));
		});
		ChartPanel panel = ClientHarness.find(view, ChartPanel.class, p -> true);
		XYPlot main = (XYPlot) ((CombinedDomainXYPlot) panel.getChart().getPlot()).getSubplots().get(0);
		AggregateDataset candles = (AggregateDataset) main.getDataset(0);
		ClientHarness.waitFor("the history", () -> candles.getItemCount(0) > 20);

		// WMA as the indicator picker adds it, then its period set to 3 as the property panel does
		AbstractIndicator wma = env.getIndicatorManager().findIndicatorByID("wma");
		SwingUtilities.invokeAndWait(() -> view.getIndicatorModel().addIndicator(wma));
		IndicatorModel.IndicatorSpec spec = view.getIndicatorModel().getIndicatorSpecs().get(0);
		SwingUtilities.invokeAndWait(() -> spec.datasetParameterMap.setParameterValue(WMADataset.PERIOD_PD, 3));
		List<XYDataset> wmaDatasets = new ArrayList<XYDataset>();
		for (int i = 0; i < main.getDatasetCount(); i++)
			if (main.getDataset(i) instanceof AbstractIndicatorDataset && ((AbstractIndicatorDataset) main.getDataset(i)).indicator == wma)
				wmaDatasets.add(main.getDataset(i));
		assertEquals(1, wmaDatasets.size());
		SwingUtilities.invokeAndWait(() -> {
			int n = candles.getItemCount(0);
			XYDataset drawn = wmaDatasets.get(0);
			assertEquals(n - 2, drawn.getItemCount(0));
			double expected = (candles.getCloseValue(0, n - 3) + 2 * candles.getCloseValue(0, n - 2) + 3 * candles.getCloseValue(0, n - 1)) / 6;
			assertEquals(expected, drawn.getYValue(0, n - 3), 1e-9);
		});

		// every live trade adds to the volume of the newest aggregate
		double[] last = new double[2];
		SwingUtilities.invokeAndWait(() -> {
			last[0] = candles.getItemCount(0);
			last[1] = candles.getVolumeValue(0, (int) last[0] - 1);
		});
		ClientHarness.waitFor("a live tick", () -> candles.getItemCount(0) > last[0]
				|| candles.getVolumeValue(0, (int) last[0] - 1) > last[1]);
	}

	@Test
	public void intradayChartLabelsTheExchangesHours() throws Exception {
		ChartView view = ClientHarness.openView(env, ChartView.getViewDescription());
		SwingUtilities.invokeAndWait(() -> view.setInstrumentExchangeLookup(new SwingInstrumentExchangeLookup("AAPL.XNYS", QuoteNetHandler.LOOKUP_INSTRUMENTEXCHANGE_SYMBOL)));
		ChartPanel panel = ClientHarness.find(view, ChartPanel.class, p -> true);
		CombinedDomainXYPlot plot = (CombinedDomainXYPlot) panel.getChart().getPlot();
		AggregateDataset candles = (AggregateDataset) ((XYPlot) plot.getSubplots().get(0)).getDataset(0);
		ClientHarness.waitFor("the history", () -> candles.getItemCount(0) > 1);
		List<DateTick> ticks = new ArrayList<DateTick>();
		SwingUtilities.invokeAndWait(() -> {
			Rectangle2D area = new Rectangle2D.Double(0, 0, 1200, 400);
			Graphics2D g2 = new BufferedImage(1200, 400, BufferedImage.TYPE_INT_RGB).createGraphics();
			for (Object tick : plot.getDomainAxis().refreshTicks(g2, new AxisState(), area, area, RectangleEdge.BOTTOM))
				ticks.add((DateTick) tick);
		});
		SimpleDateFormat newYork = new SimpleDateFormat("HH:mm");
		newYork.setTimeZone(TimeZone.getTimeZone("America/New_York"));
		assertFalse(ticks.isEmpty());
		for (DateTick tick : ticks)
			// overlapping labels are left empty
			assertTrue(tick.getText(), tick.getText().isEmpty() || tick.getText().startsWith(newYork.format(tick.getDate())));
	}

	@Test
	public void newScriptIndicatorFromThePickerDrawsAndTheChartClosesCleanly() throws Exception {
		ChartView view = ClientHarness.openView(env, ChartView.getViewDescription());
		SwingUtilities.invokeAndWait(() -> view.setInstrumentExchangeLookup(new SwingInstrumentExchangeLookup("SAP.XETR", QuoteNetHandler.LOOKUP_INSTRUMENTEXCHANGE_SYMBOL)));
		ChartPanel panel = ClientHarness.find(view, ChartPanel.class, p -> true);
		XYPlot main = (XYPlot) ((CombinedDomainXYPlot) panel.getChart().getPlot()).getSubplots().get(0);
		AggregateDataset candles = (AggregateDataset) main.getDataset(0);
		ClientHarness.waitFor("the history", () -> candles.getItemCount(0) > 1);
		SwingUtilities.invokeAndWait(() -> view.getIndicatorModel().addIndicator(env.getIndicatorManager().findIndicatorByID("vol")));

		// the picker's New Script button opens the editor; the script typed there is tried with Update, then taken with Ok
		ClientHarness.waitFor("an active desktop", () -> XTPDesktop.getLastActiveDesktop() != null);
		SwingUtilities.invokeAndWait(() -> ClientHarness.find(view, IndicatorPicker.class, p -> true).doClick());
		JButton newButton = inWindows(JButton.class, b -> "newbutton".equals(b.getName()));
		SwingUtilities.invokeAndWait(() -> newButton.doClick());
		ScriptIndicatorEditorPane editor = inWindows(ScriptIndicatorEditorPane.class, e -> e.isShowing());
		SwingUtilities.invokeAndWait(() -> {
			((JTextField) ClientHarness.find(editor, "nametextfield")).setText("Midpoint");
			((JTextField) ClientHarness.find(editor, "shortnametextfield")).setText("MID");
			((JTextArea) ClientHarness.find(editor, "edittextarea")).setText("registerDataSeries(function() { var r = [];"
					+ " for (var i = 0; i < n; i++) r[i] = (high[i] + low[i]) / 2; return r; });");
			ClientHarness.find(editor, JButton.class, b -> "Update".equals(b.getText())).doClick();
			ClientHarness.find(editor, JButton.class, b -> "Ok".equals(b.getText())).doClick();
		});
		JButton mid = inWindows(JButton.class, b -> String.valueOf(b.getText()).startsWith("MID: Midpoint"));
		SwingUtilities.invokeAndWait(() -> {
			mid.doClick();
			XYDataset drawn = null;
			for (int i = 0; i < main.getDatasetCount(); i++)
				if (main.getDataset(i) instanceof AbstractIndicatorDataset
						&& ((AbstractIndicatorDataset) main.getDataset(i)).indicator.getShortName().equals("MID"))
					drawn = main.getDataset(i);
			int n = candles.getItemCount(0);
			assertEquals(1, drawn.getSeriesCount());
			assertEquals((candles.getHighValue(0, n - 1) + candles.getLowValue(0, n - 1)) / 2, drawn.getYValue(0, n - 1), 1e-9);
		});

		// closing empties the history under VOL's dataset, which logs nothing SEVERE
		assertEquals("", ClientHarness.severeLogged(() -> {
			SwingUtilities.invokeAndWait(() -> view.close());
			ClientHarness.waitFor("the emptied history", () -> candles.getItemCount(0) == 0);
		}));
	}

	@Test
	public void propertyPanelTakenOffTheChartNoLongerFollowsItsSettings() throws Exception {
		ChartView view = ClientHarness.openView(env, ChartView.getViewDescription());
		ChartPanel panel = ClientHarness.find(view, ChartPanel.class, p -> true);
		AggregateDataset candles = (AggregateDataset) ((XYPlot) ((CombinedDomainXYPlot) panel.getChart().getPlot()).getSubplots().get(0)).getDataset(0);
		ChartPropertyPanel properties = ClientHarness.find(view, ChartPropertyPanel.class, p -> true);
		SwingUtilities.invokeAndWait(() -> {
			JLabel lineColor = ClientHarness.find(properties, JLabel.class,
					l -> (AggregateDataset.LINE_COLOR_PD.getDisplayName() + ":").equals(l.getText()));
			// the line renderer's colour shows only while the price series is drawn as a line
			candles.getRendererParameterMap().setParameterValue(AggregateDataset.RENDERER_ID_PD, "line");
			assertTrue(lineColor.isVisible());
			properties.getParent().remove(properties);
			candles.getRendererParameterMap().setParameterValue(AggregateDataset.RENDERER_ID_PD, "candlestick");
			assertTrue(lineColor.isVisible());
		});
	}

	@Test
	public void newsShowsARangeAHeadlineSearchAndTheBody() throws Exception {
		NewsView view = ClientHarness.openView(env, NewsView.getViewDescription());
		SwingUtilities.invokeAndWait(() -> view.setRange(HistoryRange.endRelative(HistoryMarker.NOW, new HistoryPeriod(Calendar.HOUR_OF_DAY, 4))));
		JTable table = view.getStyledTable();
		NewsModel model = (NewsModel) table.getModel();
		ClientHarness.waitFor("the last four hours", () -> headlines(model).contains("Siemens wins large rail order"));
		assertFalse(headlines(model).contains("SAP raises its cloud revenue outlook"));

		// the filter panel's news text searches all headlines
		SwingUtilities.invokeAndWait(() -> ((FilterNewsText) ((NewsFilter) view.getFilter()).getSubFilter(FilterNewsText.ID)).setFilterText("cloud"));
		ClientHarness.waitFor("the headline search", () -> headlines(model).equals("SAP raises its cloud revenue outlook\n"));
		SwingUtilities.invokeAndWait(() -> table.setRowSelectionInterval(0, 0));
		JTextArea body = (JTextArea) ClientHarness.find(view, "newsBodyArea");
		ClientHarness.waitFor("the body", () -> body.getText().contains("Walldorf. SAP expects cloud revenue"));
	}

	@Test
	public void webLoadsALocalPageFollowsALinkAndGoesBackAndForward() throws Exception {
		File dir = Files.createTempDirectory("web").toFile();
		Files.write(new File(dir, "index.html").toPath(),
				"<html><head><title>Start</title></head><body><a href=\"two.html\">two</a></body></html>".getBytes("UTF-8"));
		Files.write(new File(dir, "two.html").toPath(), "<html><head><title>Two</title></head><body>2</body></html>".getBytes("UTF-8"));
		WebView view = ClientHarness.openView(env, WebView.VIEW_DESCRIPTION);
		BrowserPanel browser = ClientHarness.find(view, BrowserPanel.class, p -> true);
		String start = new File(dir, "index.html").toURI().toString();
		SwingUtilities.invokeAndWait(() -> {
			browser.url.setText(start);
			browser.actions.goToPage.actionPerformed(null);
		});
		assertEquals("Start", browser.view.getDocumentTitle());
		SwingUtilities.invokeAndWait(() -> {
			for (Object listener : browser.view.getMouseTrackingListeners())
				if (listener instanceof LinkListener)
					((LinkListener) listener).linkClicked(browser.view, "two.html");
		});
		assertEquals("Two", browser.view.getDocumentTitle());
		assertEquals(new File(dir, "two.html").toURI().toString(), browser.url.getText());
		SwingUtilities.invokeAndWait(() -> browser.actions.backward.actionPerformed(null));
		assertEquals("Start", browser.view.getDocumentTitle());
		SwingUtilities.invokeAndWait(() -> browser.actions.forward.actionPerformed(null));
		assertEquals("Two", browser.view.getDocumentTitle());
		assertTrue(browser.actions.backward.isEnabled() && !browser.actions.forward.isEnabled());
	}

	/** Waits for a component of that type in any window that passes the test and returns it. */
	private static <T extends Component> T inWindows(Class<T> type, Predicate<T> test) throws InterruptedException {
		List<T> found = new ArrayList<T>();
		ClientHarness.waitFor("a " + type.getSimpleName(), () -> {
			for (Window w : Window.getWindows())
				if (ClientHarness.find(w, type, test) != null)
					return found.add(ClientHarness.find(w, type, test));
			return false;
		});
		return found.get(0);
	}

	private static String headlines(NewsModel model) {
		StringBuilder sb = new StringBuilder();
		for (int row = 0; row < model.getRowCount(); row++)
			sb.append(model.getValueAt(row, NewsModel.IX_HEADLINE)).append('\n');
		return sb.toString();
	}
}
