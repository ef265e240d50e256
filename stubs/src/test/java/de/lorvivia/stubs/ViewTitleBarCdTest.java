package de.lorvivia.stubs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Window;

import javax.swing.AbstractButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JInternalFrame;
import javax.swing.JMenuItem;
import javax.swing.MenuSelectionManager;
import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.Test;

import de.lorvivia.xtpclient.ChartView;
import de.lorvivia.xtpclient.Messages;
import de.lorvivia.xtpclient.XTPEnvironment;
import de.lorvivia.xtpclient.XTPView;
import de.lorvivia.xtpclient.lookup.SwingInstrumentExchangeLookup;

/** The title-bar parts the customer layout (tbmx.client.customer.cd) adds. */
public class ViewTitleBarCdTest {
	private static XTPEnvironment env;

	@BeforeClass
	public static void start() throws Exception {
		ClientHarness.startClient("tbmx.client.customer.cd=true");
		env = ClientHarness.login("demo", "demo");
	}

	/** Two charts put in colour group 1 follow each other's instrument; a chart's grid is stored as default and reset to it. */
	@Test
	public void colourGroupLinksChartsAndDefaultsAreStoredAndReset() throws Exception {
		ChartView first = ClientHarness.openView(env, ChartView.getViewDescription());
		ChartView second = ClientHarness.openView(env, ChartView.getViewDescription());
		String group = env.getColourGroupManager().getColourGroups().get(0).getName();
		for (ChartView chart : new ChartView[] { first, second }) {
			SwingUtilities.invokeAndWait(() -> ((AbstractButton) ClientHarness.find(frame(chart), "colourGroupButton")).doClick());
			SwingUtilities.invokeAndWait(() -> menuItem(group).doClick());
		}
		SwingUtilities.invokeAndWait(() -> first.setInstrumentExchangeLookup(new SwingInstrumentExchangeLookup("SIE.XETR")));
		assertEquals("SIE.XETR", second.getInstrumentExchangeLookup().getSymbol());

		assertTrue(gridShown(first));
		SwingUtilities.invokeAndWait(() -> ((JCheckBoxMenuItem) settingsItem(first, "ChartView.showChartGridActionName")).doClick());
		SwingUtilities.invokeLater(() -> settingsItem(first, "XTPTitleComponent.storeDefaultSettingsActionName").doClick());
		ClientHarness.pressDialogButton(Messages.getString("XTPTitleComponent.confirmActionName"));
		SwingUtilities.invokeAndWait(() -> ((JCheckBoxMenuItem) settingsItem(first, "ChartView.showChartGridActionName")).doClick());
		assertTrue(gridShown(first));
		SwingUtilities.invokeLater(() -> settingsItem(first, "XTPTitleComponent.resetSettingsToDefaultsActionName").doClick());
		ClientHarness.pressDialogButton(Messages.getString("XTPTitleComponent.confirmActionName"));
		ClientHarness.waitFor("the stored grid setting", () -> !gridShown(first));
	}

	private static JInternalFrame frame(XTPView view) {
		return (JInternalFrame) SwingUtilities.getAncestorOfClass(JInternalFrame.class, view);
	}

	/** The chart's grid setting as its settings menu shows it. */
	private static boolean gridShown(ChartView chart) {
		boolean[] shown = new boolean[1];
		try {
			SwingUtilities.invokeAndWait(() -> {
				shown[0] = ((JCheckBoxMenuItem) settingsItem(chart, "ChartView.showChartGridActionName")).isSelected();
				MenuSelectionManager.defaultManager().clearSelectedPath();
			});
		} catch (Exception e) {
			throw new AssertionError(e);
		}
		return shown[0];
	}

	/** Opens the view's settings menu from its title bar and returns the item of that text. */
	private static JMenuItem settingsItem(XTPView view, String key) {
		((AbstractButton) ClientHarness.find(frame(view), "viewSettingsButton")).doClick();
		return menuItem(Messages.getString(key));
	}

	private static JMenuItem menuItem(String text) {
		for (Window w : Window.getWindows()) {
			Component found = ClientHarness.find(w, JMenuItem.class, i -> text.equals(i.getText()) && i.isShowing());
			if (found != null)
				return (JMenuItem) found;
		}
		throw new AssertionError("no menu item " + text);
	}
}
