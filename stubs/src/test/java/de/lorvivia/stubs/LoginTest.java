package de.lorvivia.stubs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

import de.lorvivia.xtpclient.LoginManager;

public class LoginTest {
	@Test
	public void logsInAgainstTheStandIns() throws Exception {
		ClientHarness.startClient();
		assertNotNull(ClientHarness.login("demo", "demo"));
		assertEquals(4, LoginManager.simpleNetStatus.getConnState());
	}
}
