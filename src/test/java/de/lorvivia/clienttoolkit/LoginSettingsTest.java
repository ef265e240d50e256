/*
 * Saves login settings to a temporary XML file, checks that the file text lacks the password, then
 * loads the file back and expects the same username, password and auto-login flag; the file is
 * deleted even when a check fails.
 */
package de.lorvivia.clienttoolkit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

public class LoginSettingsTest {
	@Test
	public void storedPasswordReadsBackAndIsNotPlain() throws Exception {
		File file = File.createTempFile("Login", ".xml");
		try {
			// Markup characters and non-ASCII letters make the round trip cover escaping and
			// character encoding.
			String password = "s3cret <&> \u00e4\u00f6\u00fc";
			LoginSettings.saveLoginSettings(file, new LoginSettings("anna", password, Boolean.TRUE));

			String xml = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
			assertFalse(xml.contains("s3cret"));

			LoginSettings loaded = LoginSettings.loadLoginSettings(file);
			assertEquals("anna", loaded.getUsername());
			assertEquals(password, loaded.getPassword());
			assertEquals(Boolean.TRUE, loaded.getAutoLogin());
		} finally {
			file.delete();
		}
	}
}
