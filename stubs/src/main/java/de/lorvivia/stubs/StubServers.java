package de.lorvivia.stubs;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the back-end servers, which cannot be had: starts the stand-in login, quote, trade
 * and alert servers on localhost, over plain TCP, sharing one market made from the data files.
 * <p>
 * Arguments are key=value pairs, all optional: login=40413 quote=40406 trade=40505 alert=40515
 * (the ports; 0 picks a free one), data=DIR (the data files, by default stubs/data or data) and
 * seed=1 (the seed of the price walk).
 */
public final class StubServers implements Closeable {
	public static final int DEFAULT_LOGIN_PORT = 40413;
	public static final int DEFAULT_QUOTE_PORT = 40406;
	public static final int DEFAULT_TRADE_PORT = 40505;
	public static final int DEFAULT_ALERT_PORT = 40515;

	private final Market market;
	private final LoginServer login;
	private final QuoteServer quote;
	private final TradeServer trade;
	private final AlertServer alert;

	private StubServers(File dataDir, long seed, int loginPort, int quotePort, int tradePort, int alertPort)
			throws IOException {
		market = new Market(dataDir, seed);
		quote = new QuoteServer(market, quotePort);
		trade = new TradeServer(market, tradePort);
		alert = new AlertServer(market, alertPort);
		login = new LoginServer(market, loginPort);
		login.setServers("localhost:" + quote.getPort(), "localhost:" + trade.getPort(), "localhost:" + alert.getPort());
	}

	public static StubServers start(File dataDir, long seed, int loginPort, int quotePort, int tradePort, int alertPort)
			throws IOException {
		StubServers servers = new StubServers(dataDir, seed, loginPort, quotePort, tradePort, alertPort);
		servers.quote.start();
		servers.trade.start();
		servers.alert.start();
		servers.login.start();
		servers.market.startClock();
		return servers;
	}

	public int getLoginPort() {
		return login.getPort();
	}

	public int getQuotePort() {
		return quote.getPort();
	}

	public int getTradePort() {
		return trade.getPort();
	}

	public int getAlertPort() {
		return alert.getPort();
	}

	@Override
	public void close() throws IOException {
		market.stopClock();
		login.close();
		quote.close();
		trade.close();
		alert.close();
	}

	public static void main(String[] args) throws Exception {
		Map<String, String> options = new HashMap<String, String>();
		for (String arg : args) {
			int eq = arg.indexOf('=');
			if (eq < 0)
				throw new IllegalArgumentException("Arguments are key=value pairs: " + arg);
			options.put(arg.substring(0, eq), arg.substring(eq + 1));
		}
		File dataDir = new File(options.getOrDefault("data", new File("stubs/data").isDirectory() ? "stubs/data" : "data"));
		StubServers servers = start(dataDir, Long.parseLong(options.getOrDefault("seed", "1")),
				Integer.parseInt(options.getOrDefault("login", Integer.toString(DEFAULT_LOGIN_PORT))),
				Integer.parseInt(options.getOrDefault("quote", Integer.toString(DEFAULT_QUOTE_PORT))),
				Integer.parseInt(options.getOrDefault("trade", Integer.toString(DEFAULT_TRADE_PORT))),
				Integer.parseInt(options.getOrDefault("alert", Integer.toString(DEFAULT_ALERT_PORT))));
		System.out.println("Stand-in servers on localhost: login " + servers.getLoginPort() + ", quote "
				+ servers.getQuotePort() + ", trade " + servers.getTradePort() + ", alert " + servers.getAlertPort());
		System.out.println("Client arguments: tbmx.client.loginserver=localhost:" + servers.getLoginPort()
				+ " tbmx.client.net.login.plainConnection=true tbmx.client.net.trade.plainConnection=true"
				+ " tbmx.client.net.alert.plainConnection=true tbmx.client.net.qsproxy.enabled=false"
				+ " tbmx.client.net.qsproxy.discoveryAddress=127.0.0.1"
				+ " tbmx.client.proxy.https.enabled=false");
		Thread.currentThread().join();
	}
}
