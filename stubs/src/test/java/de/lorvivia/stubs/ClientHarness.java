package de.lorvivia.stubs;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;
import java.util.logging.StreamHandler;

import javax.swing.SwingUtilities;

import de.lorvivia.clienttoolkit.LoginSettings;
import de.lorvivia.clienttoolkit.NetStatus;
import de.lorvivia.xtpclient.LoginManager;
import de.lorvivia.xtpclient.XTPDesktop;
import de.lorvivia.xtpclient.XTPEnvironment;
import de.lorvivia.xtpclient.XTPMain;
import de.lorvivia.xtpclient.XTPView;
import de.lorvivia.xtpclient.orders.Order;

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
		// surefire's user.home lies in target/, which a clean build has not made yet
		new File(System.getProperty("user.home")).mkdirs();
		XTPMain.main(clientArgs(extraArgs).toArray(new String[0]));
	}

	/**
	 * Starts the stand-ins on free ports, unless already started, then XTPMain in a child JVM with
	 * its working directory and user.home in dir and its output in dir/client.log, for the starts
	 * that end in System.exit.
	 */
	public static synchronized Process startChildClient(File dir, String... extraArgs) throws Exception {
		if (servers == null)
			servers = StubServers.start(new File("data"), 1, 0, 0, 0, 0);
		List<String> command = new ArrayList<String>(Arrays.asList(
				new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-Duser.home=" + dir.getAbsolutePath(),
				"-cp", System.getProperty("java.class.path"),
				XTPMain.class.getName()));
		command.addAll(clientArgs(extraArgs));
		return new ProcessBuilder(command).directory(dir).redirectErrorStream(true)
				.redirectOutput(new File(dir, "client.log")).start();
	}

	private static List<String> clientArgs(String... extraArgs) {
		List<String> args = new ArrayList<String>(Arrays.asList(
				"tbmx.client.loginserver=localhost:" + servers.getLoginPort(),
				"tbmx.client.net.login.plainConnection=true",
				"tbmx.client.net.trade.plainConnection=true",
				"tbmx.client.net.alert.plainConnection=true",
				"tbmx.client.net.qsproxy.enabled=false",
				"tbmx.client.net.qsproxy.discoveryAddress=127.0.0.1",
				"tbmx.client.proxy.https.enabled=false"));
		args.addAll(Arrays.asList(extraArgs));
		return args;
	}

	/**
	 * Logs in through LoginManager on the event thread, as the login window does, and waits for
	 * the environment.
	 */
	public static XTPEnvironment login(String user, String password) throws Exception {
		SwingUtilities.invokeAndWait(() -> LoginManager.getInstance().login(new LoginSettings(user, password)));
		long end = System.currentTimeMillis() + 30000;
		while (System.currentTimeMillis() < end) {
			XTPEnvironment environment = XTPEnvironment.maybeGetCurrentEnvironment();
			if (LoginManager.simpleNetStatus.getConnState() == NetStatus.CONNSTATE_READY && environment != null) {
				return environment;
			}
			Thread.sleep(100);
		}
		throw new AssertionError("no login: " + LoginManager.simpleNetStatus.getLastStatus());
	}

	/** Waits up to 30 seconds for the condition, then fails naming what was awaited. */
	public static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 30000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting for " + what);
			Thread.sleep(100);
		}
	}

	/** A step of a test that may throw. */
	public interface Step {
		void run() throws Exception;
	}

	/** Runs the steps and returns what the client logged at SEVERE meanwhile. */
	public static String severeLogged(Step steps) throws Exception {
		ByteArrayOutputStream severe = new ByteArrayOutputStream();
		StreamHandler handler = new StreamHandler(severe, new SimpleFormatter());
		handler.setLevel(Level.SEVERE);
		Logger logger = Logger.getLogger(XTPMain.class.getName());
		logger.addHandler(handler);
		steps.run();
		SwingUtilities.invokeAndWait(handler::flush);
		logger.removeHandler(handler);
		return severe.toString();
	}

	/** Runs the step that sends an order and returns the one order that reaches the client after it. */
	public static Order newOrder(XTPEnvironment environment, Step send) throws Exception {
		List<Order> before = Arrays.asList(environment.getOrderManager().getAllOrders());
		send.run();
		List<Order> added = new ArrayList<Order>();
		waitFor("the new order", () -> {
			added.clear();
			added.addAll(Arrays.asList(environment.getOrderManager().getAllOrders()));
			added.removeAll(before);
			return added.size() == 1;
		});
		return added.get(0);
	}

	/**
	 * Waits for a showing dialog with a button of that text, as a confirmation pops up, clicks the
	 * button on the event thread and returns the dialog's texts (labels and HTML).
	 */
	public static String pressDialogButton(String text) throws Exception {
		final List<javax.swing.AbstractButton> found = new ArrayList<javax.swing.AbstractButton>();
		final StringBuilder texts = new StringBuilder();
		waitFor("a dialog with " + text, () -> {
			for (java.awt.Window w : java.awt.Window.getWindows()) {
				found.clear();
				texts.setLength(0);
				if (w instanceof java.awt.Dialog && w.isShowing() && collect(w, text, found, texts))
					return true;
			}
			return false;
		});
		SwingUtilities.invokeAndWait(() -> found.get(0).doClick());
		return texts.toString();
	}

	/** A mouse event of that id and button in the middle of r on c, dispatched as a later event, as a click makes it. */
	public static void mouse(java.awt.Component c, java.awt.Rectangle r, int id, int button) {
		SwingUtilities.invokeLater(() -> c.dispatchEvent(new java.awt.event.MouseEvent(c, id, System.currentTimeMillis(), 0,
				r.x + r.width / 2, r.y + r.height / 2, 1, button == java.awt.event.MouseEvent.BUTTON3, button)));
	}

	/** Right-clicks the middle of r on c and returns the popup menu that shows. */
	public static javax.swing.JPopupMenu popup(java.awt.Component c, java.awt.Rectangle r) throws Exception {
		mouse(c, r, java.awt.event.MouseEvent.MOUSE_PRESSED, java.awt.event.MouseEvent.BUTTON3);
		final List<javax.swing.JPopupMenu> shown = new ArrayList<javax.swing.JPopupMenu>();
		waitFor("a popup menu", () -> {
			for (javax.swing.MenuElement e : javax.swing.MenuSelectionManager.defaultManager().getSelectedPath())
				if (e instanceof javax.swing.JPopupMenu && ((javax.swing.JPopupMenu) e).isShowing())
					return shown.add((javax.swing.JPopupMenu) e);
			return false;
		});
		return shown.get(0);
	}

	/** Clicks the menu item whose text starts with text, in the menu or its submenus, as a later event; false if there is none. */
	public static boolean pressMenuItem(javax.swing.MenuElement menu, String text) {
		for (javax.swing.MenuElement e : menu.getSubElements()) {
			if (e instanceof javax.swing.JMenu || e instanceof javax.swing.JPopupMenu) {
				if (pressMenuItem(e, text))
					return true;
			} else if (e instanceof javax.swing.JMenuItem && ((javax.swing.JMenuItem) e).getText().startsWith(text)) {
				SwingUtilities.invokeLater(() -> {
					// a click on an item closes the menu first, as the menu UI does
					javax.swing.MenuSelectionManager.defaultManager().clearSelectedPath();
					((javax.swing.JMenuItem) e).doClick();
				});
				return true;
			}
		}
		return false;
	}

	/** The component of that name in c or below it, or null. */
	public static java.awt.Component find(java.awt.Component c, String name) {
		if (name.equals(c.getName()))
			return c;
		if (c instanceof java.awt.Container)
			for (java.awt.Component child : ((java.awt.Container) c).getComponents()) {
				java.awt.Component found = find(child, name);
				if (found != null)
					return found;
			}
		return null;
	}

	/** The first component of that type in c or below it (menus included) that passes the test, or null. */
	public static <T extends java.awt.Component> T find(java.awt.Component c, Class<T> type,
			java.util.function.Predicate<T> test) {
		if (type.isInstance(c) && test.test(type.cast(c)))
			return type.cast(c);
		java.awt.Component[] children = c instanceof javax.swing.JMenu ? ((javax.swing.JMenu) c).getMenuComponents()
				: c instanceof java.awt.Container ? ((java.awt.Container) c).getComponents() : new java.awt.Component[0];
		for (java.awt.Component child : children) {
			T found = find(child, type, test);
			if (found != null)
				return found;
		}
		return null;
	}

	private static boolean collect(java.awt.Container c, String text, List<javax.swing.AbstractButton> found, StringBuilder texts) {
		for (java.awt.Component child : c.getComponents()) {
			if (child instanceof javax.swing.AbstractButton && text.equals(((javax.swing.AbstractButton) child).getText()))
				found.add((javax.swing.AbstractButton) child);
			if (child instanceof javax.swing.JLabel)
				texts.append(((javax.swing.JLabel) child).getText()).append('\n');
			if (child instanceof java.awt.Container)
				collect((java.awt.Container) child, text, found, texts);
		}
		return !found.isEmpty();
	}

	/** Opens a view on the active (or else the first) desktop, as the Views menu does, on the event thread. */
	public static <T extends XTPView> T openView(final XTPEnvironment environment, final XTPView.Description<T> description)
			throws Exception {
		waitFor("a desktop", () -> !environment.getDesktops().isEmpty());
		final List<T> view = new ArrayList<T>();
		SwingUtilities.invokeAndWait(() -> {
			XTPDesktop desktop = environment.findActiveDesktop();
			view.add((desktop != null ? desktop : environment.getDesktops().iterator().next()).newView(description));
		});
		return view.get(0);
	}
}
