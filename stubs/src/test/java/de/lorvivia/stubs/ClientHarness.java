package de.lorvivia.stubs;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import de.lorvivia.clienttoolkit.LoginSettings;
import de.lorvivia.xtpclient.LoginManager;
import de.lorvivia.xtpclient.XTPEnvironment;
import de.lorvivia.xtpclient.XTPMain;

/**
 * Test helper: starts the stand-in servers in this JVM and the client against them, the way the
 * README starts both. Surefire runs each test class in a JVM of its own, since the client keeps
 * its state in statics.
 */
public final class ClientHarness {
	public static StubServers servers;

	private ClientHarness() {
	}

	/** Starts the stand-ins on free ports, then XTPMain.main with the arguments that point at them. */
	public static synchronized void startClient(String... extraArgs) throws Exception {
		servers = StubServers.start(new File("data"), 1, 0, 0, 0, 0);
		List<String> args = new ArrayList<String>(Arrays.asList(
				"tbmx.client.loginserver=localhost:" + servers.getLoginPort(),
				"tbmx.client.net.login.plainConnection=true",
				"tbmx.client.net.trade.plainConnection=true",
				"tbmx.client.net.alert.plainConnection=true",
				"tbmx.client.net.qsproxy.enabled=false",
				"tbmx.client.net.qsproxy.discoveryAddress=127.0.0.1",
				"tbmx.client.proxy.https.enabled=false"));
		args.addAll(Arrays.asList(extraArgs));
		XTPMain.main(args.toArray(new String[0]));
	}

	/** Logs in through LoginManager, as the login window does, and waits for the environment. */
	public static XTPEnvironment login(String user, String password) throws Exception {
		LoginManager.getInstance().login(new LoginSettings(user, password));
		long end = System.currentTimeMillis() + 30000;
		while (System.currentTimeMillis() < end) {
			XTPEnvironment environment = XTPEnvironment.maybeGetCurrentEnvironment();
			if (LoginManager.simpleNetStatus.getConnState() == 4 && environment != null) {
				return environment;
			}
			Thread.sleep(100);
		}
		throw new AssertionError("no login: " + LoginManager.simpleNetStatus.getLastStatus());
	}
}
