package de.lorvivia.stubs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.Test;

import de.lorvivia.xtpclient.AllExchangesView;
import de.lorvivia.xtpclient.FilteredQuoteSheetModel;
import de.lorvivia.xtpclient.InstrumentExchange;
import de.lorvivia.xtpclient.InstrumentPicker;
import de.lorvivia.xtpclient.QuoteSheetCSVProcessor;
import de.lorvivia.xtpclient.QuoteSheetModel;
import de.lorvivia.xtpclient.QuoteSheetView;
import de.lorvivia.xtpclient.XTPEnvironment;
import de.lorvivia.xtpclient.lookup.SwingInstrumentExchangeLookup;

/** The market data parts of the CD customer's client: All exchanges and the quote sheet's CSV files. */
public class MarketDataViewsCDTest {
	private static XTPEnvironment env;

	@BeforeClass
	public static void login() throws Exception {
		ClientHarness.startClient("tbmx.client.customer.cd=true");
		env = ClientHarness.login("demo", "demo");
	}

	@Test
	public void allExchangesOfSap() throws Exception {
		AllExchangesView view = ClientHarness.openView(env, AllExchangesView.VIEW_DESCRIPTION);
		SwingUtilities.invokeAndWait(() -> view.setInstrumentExchangeLookup(new SwingInstrumentExchangeLookup("SAP.XETR")));
		QuoteSheetModel qs = ((FilteredQuoteSheetModel) view.getStyledTable().getModel()).getQuoteSheet();
		ClientHarness.waitFor("SAP on Xetra and in Frankfurt", () -> listings(qs).contains("DE0007164600.XETR")
				&& listings(qs).contains("DE0007164600.XFRA"));
	}

	@Test
	public void instrumentPickerKeepsTheListingItIsGiven() throws Exception {
		SwingInstrumentExchangeLookup lookup = new SwingInstrumentExchangeLookup("SAP.XETR");
		ClientHarness.waitFor("SAP on Xetra", () -> lookup.getInstrumentExchange() != null);
		InstrumentPicker[] picker = new InstrumentPicker[1];
		SwingUtilities.invokeAndWait(() -> {
			JFrame frame = new JFrame();
			picker[0] = new InstrumentPicker();
			frame.add(picker[0]);
			frame.pack(); // displayable, as in a shown order entry or chart panel
			picker[0].setInstrumentExchange(lookup.getInstrumentExchange());
			frame.dispose();
		});
		assertEquals(lookup.getInstrumentExchange(), picker[0].getInstrumentExchange());
	}

	@Test
	public void quoteSheetImportsADepotFileAndExportsCsv() throws Exception {
		QuoteSheetView view = ClientHarness.openView(env, QuoteSheetView.getViewDescription());
		File file = File.createTempFile("depot", ".csv");
		file.deleteOnExit();
		String blanks = ";;;;;;;;;;";
		Files.write(file.toPath(), ("Nr;Name;WKN;F;F;F;F;F;F;F;F;F;F;B\u00f6rse;G;G;G;G;G\n"
				+ "1;Siemens;723610" + blanks + ";Xetra;;;;;\n"
				+ "2;Apple;865985" + blanks + ";Elsewhere;;;;;\n").getBytes(StandardCharsets.ISO_8859_1));
		QuoteSheetCSVProcessor processor = new QuoteSheetCSVProcessor(file, env.getQuoteSheetSettings().getDefaultExchangeIDs());
		// as the view's import adds what the file names
		processor.addCSVProcessingListener((found, status, error) -> {
			for (SwingInstrumentExchangeLookup lookup : found)
				view.getQuoteSheet().addTicker(-1, lookup, 0, 9, true);
		});
		processor.processCSV();
		ClientHarness.waitFor("Siemens on Xetra and Apple", () -> listings(view.getQuoteSheet())
				.equals("DE0007236101.XETR US0378331005.XNYS"));

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		SwingUtilities.invokeAndWait(() -> view.getStyledTable().exportCSV(new PrintStream(out), ';', '"', true));
		String[] lines = out.toString().split("\n");
		assertTrue(lines[0], lines[0].startsWith("\"Instrument exchange\";"));
		assertTrue(lines[1], lines[1].startsWith("\"SIE.XETR\";\"SIE\";\"Siemens AG\";"));
		assertTrue(lines[2], lines[2].startsWith("\"AAPL.XNYS\";"));
	}

	/** The resolved listings of the sheet's groups, in row order. */
	private static String listings(QuoteSheetModel qs) {
		StringBuilder sb = new StringBuilder();
		for (QuoteSheetModel.TickerEntry entry : qs.getTickerEntries()) {
			InstrumentExchange ie = entry.l == 0 ? entry.getTickerGroup().getInstrumentExchange(null) : null;
			if (ie != null)
				sb.append(sb.length() == 0 ? "" : " ").append(ie.getID());
		}
		return sb.toString();
	}
}
