package de.lorvivia.stubs;

import de.lorvivia.toolkit.TMsg;
import de.lorvivia.toolkit.TMsgParser;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Random;

/**
 * A smoke check of the stand-ins for the servers that cannot be had, run by hand against running
 * stand-ins over raw sockets (not a unit test): java ... de.lorvivia.stubs.SmokeCheck [login quote
 * trade alert ports]. It prints what it sends and every line it gets, and fails on the first
 * reply that is not the expected one.
 */
public final class SmokeCheck {
	private final String name;
	private final Socket socket;
	private final BufferedReader in;
	private final PrintWriter out;

	private SmokeCheck(String name, int port) throws Exception {
		this.name = name;
		socket = new Socket("localhost", port);
		socket.setSoTimeout(10000);
		in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
		out = new PrintWriter(new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8), true);
	}

	private void send(Object line) {
		System.out.println(name + " > " + line.toString().replace('\2', ' '));
		out.println(line);
	}

	/** Reads lines until one starts with the prefix and returns it. */
	private String expect(String prefix) throws Exception {
		while (true) {
			String line = in.readLine();
			if (line == null)
				throw new IllegalStateException(name + ": closed while waiting for " + prefix);
			System.out.println(name + " < " + line.replace('\2', ' '));
			if (line.startsWith(prefix))
				return line;
		}
	}

	/** Reads lines until one contains the text and returns it. */
	private String expectWith(String text) throws Exception {
		while (true) {
			String line = expect("");
			if (line.contains(text))
				return line;
		}
	}

	private static TMsg msg(String cmd, String... tags) {
		TMsg msg = new TMsg(cmd);
		for (int i = 0; i < tags.length; i += 2)
			msg.addTag(tags[i], tags[i + 1]);
		return msg;
	}

	private static void check(boolean ok, String what) {
		if (!ok)
			throw new IllegalStateException("FAILED: " + what);
	}

	public static void main(String[] args) throws Exception {
		int[] ports = { 40413, 40406, 40505, 40515 };
		for (int i = 0; i < args.length; i++)
			ports[i] = Integer.parseInt(args[i]);

		SmokeCheck bad = new SmokeCheck("login", ports[0]);
		bad.send(msg("V", "PROTOCOL", "5"));
		bad.expect("V");
		bad.send(msg("L", "USER", "demo", "PASS", "wrong"));
		check(new TMsgParser(bad.expect("L")).getTagAsInt("ERROR") == 1, "wrong password refused");

		SmokeCheck login = new SmokeCheck("login", ports[0]);
		login.send(msg("V", "PROTOCOL", "5"));
		login.expect("V");
		login.send(msg("L", "USER", "demo", "PASS", "demo"));
		check(!new TMsgParser(login.expect("L")).hasTag("ERROR"), "login");
		login.send(msg("N"));
		login.expect("N");
		byte[] token = new byte[20];
		new Random().nextBytes(token);
		login.send(msg("T", "TOKEN", Market.bytes(token)));
		String cookie = new TMsgParser(login.expect("T")).getTag("COOKIE");
		login.send(msg("S", "APPID", "SMOKE", "VERSION", "14", "SETTINGS", "<settings/>"));
		login.expect("S");
		login.send(msg("R", "APPID", "SMOKE", "VERSION", "14"));
		check("<settings/>".equals(new TMsgParser(login.expect("R")).getTag("SETTINGS")), "settings stored");
		login.send(msg("Q"));

		SmokeCheck quote = new SmokeCheck("quote", ports[1]);
		quote.send("V17|smoke");
		quote.expect("V");
		quote.send("C");
		String challenge = quote.expect("C").substring(1);
		MessageDigest sha1 = MessageDigest.getInstance("SHA1");
		sha1.update(Market.parseBytes(challenge));
		sha1.update(token);
		quote.send("Ldemo|" + cookie + "|" + Market.bytes(sha1.digest()));
		quote.expect("L");
		quote.send("K1|4|SAP");
		quote.expect("K1|-");
		quote.send("+DE0007164600|XETR");
		quote.expect("+DE0007164600");
		quote.expect("TDE0007164600|XETR");
		quote.expect("TDE0007164600|XETR");
		quote.send("G2|DE0007164600|XETR|" + (System.currentTimeMillis() - 600000) + "|" + Long.MAX_VALUE + "|60");
		quote.expect("G2|");
		quote.send("P3|DE0007164600");
		quote.expect("O3|-");

		SmokeCheck trade = new SmokeCheck("trade", ports[2]);
		trade.send(msg("V", "PROTOCOL", "4"));
		trade.send(msg("L", "USER", "demo", "COOKIE", cookie, "TOKEN", Market.bytes(token)));
		trade.expect("I");
		trade.send(msg("O", "TYPE", "0", "ISIN", "DE0007164600", "MARKET", "XETR", "VOL", "10", "ACCOUNT", "DEMO1",
				"LIMITP", "0", "LIMITP2", "0", "ACTIVE", "1"));
		check(trade.expectWith("EPRICE.0").contains("STATE.0=FILLED"), "market order filled");
		check(trade.expect("CR").contains("ACCOUNT=DEMO1"), "cash after the fill");
		trade.send(msg("O", "TYPE", "1", "ISIN", "DE0007164600", "MARKET", "XETR", "VOL", "10", "ACCOUNT", "DEMO1",
				"LIMITP", "182.405", "LIMITP2", "0", "ACTIVE", "1"));
		check(trade.expect("B").contains("STATE.0=CANCELED"), "limit off the price steps rejected");
		trade.send(msg("H"));
		trade.expect("H");

		SmokeCheck alert = new SmokeCheck("alert", ports[3]);
		alert.send(msg("V", "PROTOCOL", "1"));
		alert.send(msg("L", "USER", "demo", "COOKIE", cookie, "TOKEN", Market.bytes(token)));
		alert.expect("L");
		alert.send(msg("R", "user", "demo"));
		check(alert.expect("R").contains("Task_taskName.0=Price above"), "master tasks listed");
		String name = "smoke-" + System.currentTimeMillis();
		TMsg task = msg("T", "Task_id.0", "", "Task_owner.0", "demo", "Task_taskName.0", name, "Task_taskType.0",
				"SingleTask", "Task_instrumentType1.0", "S", "Task_instrumentParameter1.0", "DE0007164600",
				"Task_marketType1.0", "S", "Task_marketParameter1.0", "XETR", "Task_description.0", "smoke",
				"Task_message.0", "[cause]", "Task_lifeCycle.0", "D", "Task_actionGroupId.0", "-1",
				"Task_masterTaskId.0", "1", "SPara_indicatorId.0.0", "1", "SPara_value.0.0", "1", "Task_numSPara.0", "1",
				"num_Tasks", "1");
		alert.send(task);
		check(alert.expect("R").contains(name), "task listed");
		String taskID = new TMsgParser(alert.expect("T")).getTag("Task_id.0");
		alert.send(msg("S", "taskId", taskID, "actionGroupId", "1"));
		alert.expect("U");
		check(trade.expectWith("PRI=2").contains("LAST"), "alert (last price at or above 1) delivered");
		alert.send(task);
		check(alert.expect("T").contains("ERROR=1"), "taken name refused");
		alert.send(msg("D", "user", "demo", "taskId", taskID));
		check(!alert.expect("R").contains(name), "task removed");
		alert.expect("D");
		System.out.println("Smoke check passed.");
		System.exit(0);
	}
}
