package de.lorvivia.stubs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

import de.lorvivia.xtpclient.XTPEnvironment;

/** The local socket API as XTPMain starts it after the login, spoken to over its line protocol. */
public class APITest {
	private static int port;
	private static XTPEnvironment environment;

	@BeforeClass
	public static void startClient() throws Exception {
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		ClientHarness.startClient("tbmx.client.api.enabled=true", "tbmx.client.api.port=" + port);
		environment = ClientHarness.login("demo", "demo");
	}

	/** One API connection: sends lines, reads the replies. */
	private static final class Api implements AutoCloseable {
		final Socket socket;
		final BufferedReader in;
		final PrintWriter out;

		Api(boolean handshake) throws Exception {
			long end = System.currentTimeMillis() + 20000;
			Socket s = null;
			// the acceptor binds once the login has created the environment
			while (s == null) {
				try {
					s = new Socket("127.0.0.1", port);
				} catch (IOException e) {
					if (System.currentTimeMillis() > end)
						throw e;
					Thread.sleep(200);
				}
			}
			socket = s;
			socket.setSoTimeout(20000);
			in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
			out = new PrintWriter(socket.getOutputStream(), true);
			if (handshake) {
				send("CI|REV=2.21|NAME=APITest");
				expect("SI|");
			}
		}

		void send(String line) {
			out.print(line + "\r\n");
			out.flush();
		}

		/** The next line starting with prefix, others skipped; null when the API closed the connection. */
		String expect(String prefix) throws IOException {
			for (String line; (line = in.readLine()) != null;) {
				if (line.startsWith(prefix))
					return line;
			}
			return null;
		}

		@Override
		public void close() throws IOException {
			socket.close();
		}
	}

	private static Map<String, String> tags(String line) {
		Map<String, String> tags = new HashMap<String, String>();
		for (String field : line.split("\\|")) {
			int eq = field.indexOf('=');
			if (eq > 0)
				tags.put(field.substring(0, eq), field.substring(eq + 1));
		}
		return tags;
	}

	@Test
	public void handshakeEchoAndSearch() throws Exception {
		try (Api api = new Api(true)) {
			api.send("E|TEXT=hello");
			assertEquals("E|TEXT=hello", api.expect("E|"));
			api.send("S|SEARCH=siemens|EXCHANGES=XETR");
			Map<String, String> sr = tags(api.expect("SR|"));
			assertEquals("DE0007236101", sr.get("ISIN.0"));
			assertEquals("SIE", sr.get("SYMBOL.0"));
		}
	}

	@Test
	public void quotesTicksSnapshotAndHistory() throws Exception {
		try (Api api = new Api(true)) {
			api.send("QTS|ISIN=DE0007164600|EXCHANGE=XETR|MODE=ALL");
			assertEquals("ALL", tags(api.expect("QTR|")).get("MODE"));
			assertEquals("SAP", tags(api.expect("T|")).get("SYMBOL"));
			api.send("QTS|ISIN=DE0007164600|EXCHANGE=XETR|MODE=OFF");
			api.expect("QTR|");
			api.send("QS|SYMBOL=SAP|EXCHANGE=XETR");
			Map<String, String> qsr = tags(api.expect("QSR|"));
			assertEquals("0", qsr.get("ERROR"));
			assertTrue(Double.parseDouble(qsr.get("LAST")) > 0);
			api.send("HQR|ISIN=DE0007164600|EXCHANGE=XETR|GRANULARITY=60|STARTTIME=000000|ENDTIME=001000");
			String reqID = tags(api.expect("HQA|")).get("REQID");
			Map<String, String> bar = tags(api.expect("HT|"));
			assertEquals(reqID, bar.get("REQID"));
			assertEquals("000000", bar.get("STARTTIME"));
			assertEquals(reqID, tags(api.expect("HQE|")).get("REQID"));
		}
	}

	@Test
	public void rateLimitSpreadsTickerUpdates() throws Exception {
		try (Api api = new Api(true)) {
			// the walk moves both at once; one ticker update a second may go out
			api.send("RL|MAXTICKSPERSECOND=1");
			api.send("QTS|SYMBOL=SAP|EXCHANGE=XETR|MODE=ALL");
			api.send("QTS|SYMBOL=SIE|EXCHANGE=XETR|MODE=ALL");
			String lastSymbol = null;
			long lastTime = 0;
			int switches = 0;
			while (switches < 4) {
				Map<String, String> tick = tags(api.expect("T|"));
				if (!"LAST".equals(tick.get("TYPE")))
					continue;
				long now = System.currentTimeMillis();
				if (lastSymbol != null && !lastSymbol.equals(tick.get("SYMBOL"))) {
					assertTrue("updates " + (now - lastTime) + " ms apart", now - lastTime > 500);
					switches++;
				}
				lastSymbol = tick.get("SYMBOL");
				lastTime = now;
			}
		}
	}

	@Test
	public void ordersReachTheTradeServer() throws Exception {
		try (Api api = new Api(true)) {
			api.send("AO|ISIN=DE0007164600|EXCHANGE=XETR|BUYSELL=BUY|SIZE=10|LIMIT=100|ACCOUNT=DEMO1|EXTERNID=apitest1");
			Map<String, String> os;
			do {
				os = tags(api.expect("OS|"));
			} while (!"ACTIVE".equals(os.get("STATENAME.0")));
			String id = os.get("GENID");
			api.send("OC|GENID=" + id + "|LIMIT=101");
			do {
				os = tags(api.expect("OS|"));
			} while (!"101".equals(os.get("LIMIT.0")));
			api.send("LO");
			Map<String, String> ol = tags(api.expect("OL|"));
			assertEquals(id, ol.get("GENID.0"));
			assertEquals("apitest1", ol.get("EXTERNID.0"));
			api.send("OX|EXTERNID=apitest1");
			do {
				os = tags(api.expect("OS|"));
			} while (!"CANCELED".equals(os.get("STATENAME.0")));
			assertEquals("Canceled by demo", os.get("STATETEXT.0"));
			// a quote request on the stand-in's FX desk, then traded
			api.send("RQ|SYMBOL=EURUSD|EXCHANGE=FX|BUYSELL=BUY|SIZE=1000|ACCOUNT=DEMO1|EXTERNID=apitest2");
			do {
				os = tags(api.expect("OS|"));
			} while (os.get("QUOTEDPRICE") == null);
			api.send("TQ|EXTERNID=apitest2");
			do {
				os = tags(api.expect("OS|"));
			} while (!"FILLED".equals(os.get("STATENAME.0")));
			assertEquals("1000", os.get("MATCHED.0"));
			// the stand-in refuses quote requests on XETR with an account message
			api.send("AMR");
			api.send("RQ|SYMBOL=SAP|EXCHANGE=XETR|BUYSELL=BUY|SIZE=5|ACCOUNT=DEMO1");
			assertTrue(tags(api.expect("AM|")).get("HEAD").endsWith("rejected: No quote requests on XETR"));
		}
	}

	@Test
	public void tradeQuoteRefusedWithoutTradingPermission() throws Exception {
		try (Api api = new Api(true)) {
			api.send("RQ|SYMBOL=EURUSD|EXCHANGE=FX|BUYSELL=BUY|SIZE=1000|ACCOUNT=DEMO1|EXTERNID=apitest3");
			Map<String, String> os;
			do {
				os = tags(api.expect("OS|"));
			} while (os.get("QUOTEDPRICE") == null);
			// Settings > API: trading not permitted; the quote is refused as an order would be
			environment.getAPISettings().setTradingPermitted(false);
			try {
				api.send("TQ|EXTERNID=apitest3");
				api.send("E|TEXT=after the trade quote");
				assertEquals("E|TEXT=API Trading not allowed, disconnecting...|FATAL=YES", api.expect("E|"));
				assertNull(api.expect(""));
			} finally {
				environment.getAPISettings().setTradingPermitted(true);
			}
		}
	}

	@Test
	public void errorsAndRefusedAddress() throws Exception {
		try (Api api = new Api(false)) {
			api.send("E|TEXT=too early");
			assertEquals("E|TEXT=No messages other than CI messages are allowed yet, disconnecting...|FATAL=YES",
					api.expect("E|"));
			assertNull(api.expect(""));
		}
		try (Api api = new Api(true)) {
			api.send("QTS|EXCHANGE=XETR");
			assertEquals("YES", tags(api.expect("E|")).get("FATAL"));
			assertNull(api.expect(""));
		}
		// Settings > API: an accept list without 127.0.0.1
		String acceptFrom = environment.getAPISettings().getAcceptFrom();
		environment.getAPISettings().setAcceptFrom("192.168.;10.");
		try (Api api = new Api(false)) {
			assertNull(api.expect(""));
		} finally {
			environment.getAPISettings().setAcceptFrom(acceptFrom);
		}
	}

	@Test
	public void httpTestConnection() throws Exception {
		try (Api api = new Api(false)) {
			api.send("GET /testconnection?nocache=1 HTTP/1.1");
			api.send("Host: localhost");
			api.send("");
			assertEquals("HTTP/1.1 200 OK", api.expect("HTTP/"));
			assertEquals("<html><head/><body>Client reachable</body></html>", api.expect("<html>"));
		}
	}
}
