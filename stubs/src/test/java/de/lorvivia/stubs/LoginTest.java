package de.lorvivia.stubs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.swing.JButton;
import javax.swing.JPasswordField;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

import org.junit.Test;

import de.lorvivia.clienttoolkit.LoginSettings;
import de.lorvivia.clienttoolkit.NetStatus;
import de.lorvivia.xtpclient.ChangePasswordWin;
import de.lorvivia.xtpclient.LoginManager;
import de.lorvivia.xtpclient.XTPEnvironment;
import de.lorvivia.xtpclient.XTPSettings;
import de.lorvivia.xtpclient.net.QuoteNetHandler;
import de.lorvivia.xtpclient.net.TradeNetHandler;

public class LoginTest {
	@Test
	public void logsInAgainstTheStandIns() throws Exception {
		ClientHarness.startClient();
		// a wrong password is refused, with the client's own status text about the login server
		SwingUtilities.invokeAndWait(() -> LoginManager.getInstance().login(new LoginSettings("demo", "wrong")));
		ClientHarness.waitFor("the login server's refusal", () -> LoginManager.simpleNetStatus.getConnState() == NetStatus.CONNSTATE_CLOSED
				&& LoginManager.simpleNetStatus.getLastStatus().startsWith("Login server: "));

		XTPEnvironment demo = ClientHarness.login("demo", "demo");
		assertNotNull(demo);
		assertEquals(4, LoginManager.simpleNetStatus.getConnState());

		// settings saved on the stand-in come back when demo logs in again after another user
		SwingUtilities.invokeAndWait(() -> {
			demo.getDesktopSettings().setPanicButtonShown(true);
			demo.saveSettings(true, false);
		});
		XTPSettings.waitSettingsSave(20000);
		logOut();
		assertFalse(ClientHarness.login("trader", "trader").getDesktopSettings().isPanicButtonShown());
		logOut();
		assertTrue(ClientHarness.login("demo", "demo").getDesktopSettings().isPanicButtonShown());

		// escape closes the password window while the change is pending; the reply still completes the change
		ChangePasswordWin win = new ChangePasswordWin();
		SwingUtilities.invokeAndWait(() -> {
			win.open();
			((JPasswordField) ClientHarness.find(win, "CurrentpasswordTxt")).setText("demo");
			((JPasswordField) ClientHarness.find(win, "NewpasswordTxt")).setText("demo2");
			((JPasswordField) ClientHarness.find(win, "Newpassword(again)Txt")).setText("demo2");
			((JButton) ClientHarness.find(win, "changeButton")).doClick();
			win.getEscapeActionListener().actionPerformed(null);
		});
		ClientHarness.waitFor("the form free again", () -> ClientHarness.find(win, "changeButton").isEnabled());
		assertEquals("The password was changed.", ((JProgressBar) ClientHarness.find(win, "progressBar")).getString());
	}

	/** As Environment > Log out does. */
	private static void logOut() throws Exception {
		SwingUtilities.invokeAndWait(() -> LoginManager.killNetwork("LoginTest", 0));
		ClientHarness.waitFor("the logout", () -> QuoteNetHandler.getNetStatus().getConnState() == NetStatus.CONNSTATE_CLOSED
				&& TradeNetHandler.getNetStatus().getConnState() == NetStatus.CONNSTATE_CLOSED);
	}
}
