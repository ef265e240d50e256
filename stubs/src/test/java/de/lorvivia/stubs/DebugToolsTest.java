package de.lorvivia.stubs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.table.TableModel;

import org.junit.BeforeClass;
import org.junit.Test;

import de.lorvivia.clienttoolkit.NetStatus;
import de.lorvivia.clienttoolkit.NetStatusListener;
import de.lorvivia.xtpclient.XTPEnvironment;
import de.lorvivia.xtpclient.debug.ScriptPanel;
import de.lorvivia.xtpclient.net.QuoteNetHandler;

public class DebugToolsTest {
	private static JTabbedPane tabs;

	/** Enters debug mode as AboutWin does on Alt+xyzzy, then opens the window from the Debug menu. */
	@BeforeClass
	public static void openDebugWindow() throws Exception {
		ClientHarness.startClient();
		XTPEnvironment environment = ClientHarness.login("demo", "demo");
		SwingUtilities.invokeAndWait(() -> environment.getDebugSettings().setDebugMode(true));
		SwingUtilities.invokeAndWait(() -> find(JMenuItem.class, i -> "Show Debug Window".equals(i.getText())).doClick());
		tabs = find(JTabbedPane.class, t -> t.indexOfTab("Loan Portfolio") >= 0);
	}

	@Test
	public void debugWindowShowsTheLiveStateAndTheQuoteSocketReconnects() throws Exception {
		assertEquals(13, tabs.getTabCount());
		Container loans = (Container) tabs.getComponentAt(tabs.indexOfTab("Loan Portfolio"));
		SwingUtilities.invokeAndWait(() -> child(loans, JCheckBox.class, b -> true).doClick());
		TableModel loanModel = child(loans, JTable.class, t -> true).getModel();
		waitFor(() -> loanModel.getRowCount() == 1);
		assertEquals("DEMO1", loanModel.getValueAt(0, 0).toString());
		assertEquals(500L, loanModel.getValueAt(0, 4));

		List<Integer> states = new CopyOnWriteArrayList<Integer>();
		QuoteNetHandler.getNetStatus().addNetStatusListener(new NetStatusListener() {
			public void netStatusUpdated(NetStatus netStatus) {
			}

			public void netConnStateUpdated(NetStatus netStatus) {
				states.add(netStatus.getConnState());
			}

			public void netLatencyInfoUpdated(NetStatus netStatus) {
			}
		});
		SwingUtilities.invokeAndWait(() -> find(JMenuItem.class, i -> "Close Quote Socket".equals(i.getText())).doClick());
		waitFor(() -> states.contains(NetStatus.CONNSTATE_CONNECTING) && QuoteNetHandler.getNetStatus().isReady());
	}

	@Test
	public void scriptPanelEvaluatesAgainstTheClientAndShowsErrors() throws Exception {
		ScriptPanel panel = (ScriptPanel) tabs.getComponentAt(tabs.indexOfTab("Script"));
		JTextArea script = child(panel, JTextArea.class, a -> a.isEditable());
		JTextArea output = child(panel, JTextArea.class, a -> !a.isEditable());
		JButton run = child(panel, JButton.class, b -> "Run it".equals(b.getText()));

		SwingUtilities.invokeAndWait(() -> {
			script.setText("var env = Packages.de.lorvivia.xtpclient.XTPEnvironment.getCurrentEnvironment();\n"
					+ "env.getLoanPortfolio().getEntryMap().size() + ' loan'");
			run.doClick();
		});
		assertEquals("1 loan", output.getText());

		SwingUtilities.invokeAndWait(() -> {
			script.setText("var x = ;");
			run.doClick();
		});
		assertTrue(output.getText(), output.getText().startsWith("syntax error"));
		assertEquals(Color.red, output.getForeground());
	}

	private static <T extends Component> T find(Class<T> type, Predicate<T> test) {
		for (Window window : Window.getWindows()) {
			T found = child(window, type, test);
			if (found != null) {
				return found;
			}
		}
		throw new AssertionError("no " + type.getSimpleName());
	}

	/** Depth first, through menus too. */
	private static <T extends Component> T child(Container container, Class<T> type, Predicate<T> test) {
		Component[] children = container instanceof JMenu ? ((JMenu) container).getMenuComponents() : container.getComponents();
		for (Component c : children) {
			if (type.isInstance(c) && test.test(type.cast(c))) {
				return type.cast(c);
			}
			if (c instanceof Container) {
				T found = child((Container) c, type, test);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	private static void waitFor(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(100);
		}
	}
}
