package de.lorvivia.stubs;

import static org.junit.Assert.assertTrue;

import java.awt.Window;

import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.junit.Test;

import de.lorvivia.xtpclient.CDSettingsSaveDialog;
import de.lorvivia.xtpclient.Messages;
import de.lorvivia.xtpclient.XTPEnvironment;

/**
 * The CD customer's session ends after the idle time; the client then quits through the settings
 * save dialog. A class of its own, since the client quits at the end.
 */
public class CustomerCDSessionTest {
	@Test
	public void idleSessionSavesTheSettingsOnItsWayOut() throws Exception {
		ClientHarness.startClient("tbmx.client.customer.cd=true");
		XTPEnvironment env = ClientHarness.login("demo", "demo");
		SwingUtilities.invokeAndWait(() -> env.setSessionTimeout(1000));
		ClientHarness.waitFor("the login server to store the settings", () -> label("statusLabel")
				.contains(Messages.getString("CDSettingsSaveDialog.successStatusText")));
		assertTrue(label("messageLabel").contains(Messages.getString("CDSettingsSaveDialog.sessionTimeoutMessage")));
	}

	/** The text of the named label in the showing settings save dialog, or "". */
	private static String label(String name) {
		for (Window w : Window.getWindows())
			if (w instanceof CDSettingsSaveDialog && w.isShowing())
				return ClientHarness.find(w, name) == null ? "" : ((JLabel) ClientHarness.find(w, name)).getText();
		return "";
	}
}
