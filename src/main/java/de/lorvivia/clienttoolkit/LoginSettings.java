/*
 * Reads and writes login data as an XML document laid out like java.beans XMLEncoder output: a
 * java root holding one object element, whose void children each name a property and wrap a string
 * or boolean value element. saveLoginSettings builds the root and calls saveSettings to add the
 * object, and loadLoginSettings walks the void elements back into a new instance. Instances are
 * immutable, and each constructor fills only one way of logging in, leaving the other fields null.
 * A load that fails yields an instance with all fields null instead of an exception.
 */
package de.lorvivia.clienttoolkit;

import de.lorvivia.toolkit.UDocument;
import de.lorvivia.toolkit.UElement;
import de.lorvivia.toolkit.UNodeList;
import de.lorvivia.toolkit.Utility;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.w3c.dom.Node;

public class LoginSettings {

	private static final Logger LOGGER = Logger.getLogger(LoginSettings.class
            .getName());

	final private String username;
	final private String password;
	final private String authToken;
	/**
	 * A Boolean rather than a boolean, so null can mean "not set"; saveSettings writes it only
	 * when it is TRUE.
	 */
	final private Boolean autoLogin;
	
	public LoginSettings(String authToken) {
		this.username = null;
		this.password = null;
		this.authToken = authToken;
		this.autoLogin = null;
	}
	
	public LoginSettings(String username, String password) {
		this.username = username;
		this.password = password;
		this.authToken = null;
		this.autoLogin = null;
	}
	
	public LoginSettings(String username, String password, Boolean autoLogin) {
		this.username = username;
		this.password = password;
		this.authToken = null;
		this.autoLogin = autoLogin;
	}
	
	public Boolean getAutoLogin() {
		return autoLogin;
	}

	public String getPassword() {
		return password;
	}

	public String getAuthToken() {
		return authToken;
	}

	public String getUsername() {
		return username;
	}

	/**
	 * Looks up the first element named type under propertyEl, so type "string" on a void element
	 * holding a string element with text bob yields "bob"; null when no such element exists.
	 */
	private static String getPropertyValue(UElement propertyEl, String type) {
		UElement stringEl = propertyEl.getUElementByTagNameIndex(type,0);
		if(stringEl == null)
			return null;
		return stringEl.getFirstTextNodeValue();
	}

	private static String getPropertyString(UElement propertyEl) {
		return getPropertyValue(propertyEl, "string");
	}
	
	/**
	 * Boolean.valueOf gives TRUE only for "true" in any letter case and FALSE for any other text,
	 * so only a missing boolean element gives null.
	 */
	private static Boolean getPropertyBoolean(UElement propertyEl) {
		String booleanStr = getPropertyValue(propertyEl, "boolean");
		if(booleanStr == null)
			return null;
		return Boolean.valueOf(booleanStr);
	}
	
	/**
	 * Appends a void element carrying the property name, with one child element named type that
	 * holds value as its text.
	 */
	private UElement saveSettingsProperty(UElement objectEl, String name, String type, String value) {
		UElement propertyEl = objectEl.createChildElement("void");
		propertyEl.setAttribute("property", name);
		UElement valueEl = propertyEl.createChildElement(type);
		Node textNode = valueEl.getOwnerDocument().createTextNode(value);
		valueEl.appendChild(textNode);
		return valueEl;
	}

	private void saveSettingsPropertyValue(UElement objectEl, String name, Boolean value) {
		if(value != null)
			saveSettingsProperty(objectEl, name, "boolean", value.toString());	
	}

	private void saveSettingsPropertyValue(UElement objectEl, String name, String value) {
		if(value != null)
			saveSettingsProperty(objectEl, name, "string", value);
	}

	public void saveSettings(UElement settingsEl) {
		UElement objectEl = settingsEl.createChildElement("object");
		objectEl.setAttribute("class","de.lorvivia.xtpclient.LoginWin");
		if(username != null)
			saveSettingsPropertyValue(objectEl, "user", username);
		// autoLogin and the encoded password are written only together, when autoLogin is TRUE and
		// a password exists; otherwise no password is stored and a later load gives autoLogin
		// null. The auth token is never written.
		if(autoLogin != null && autoLogin) 
			if(password != null) {
				saveSettingsPropertyValue(objectEl, "autoLogin", autoLogin);		
				saveSettingsPropertyValue(objectEl, "encodedPassword", Util.encodePW(password));				
			}
	}
	
	public static void saveLoginSettings(File settingsFile, LoginSettings settings) {
		try {
			// The file is opened before the document is built, so a file that cannot be opened
			// ends the save silently through the FileNotFoundException branch.
			FileOutputStream outputStream = new FileOutputStream(settingsFile);
			UDocument doc = Utility.createUDocument();
			UElement rootEl = doc.createChildElement("java");
			rootEl.setAttribute("version", "1.4.2_04");
			rootEl.setAttribute("class", "java.beans.XMLDecoder");
			settings.saveSettings(rootEl);
			Utility.saveUDocument(doc, outputStream);
		} catch (FileNotFoundException e) {
			// ignore failure
		} catch (Exception e) {
            LOGGER.log(Level.WARNING, "THROW", e);
		}
	}
	
	public static LoginSettings loadLoginSettings(File settingsFile) {
		try {
			FileInputStream inputStream = new FileInputStream(settingsFile);
			UDocument doc = Utility.loadUDocument(inputStream);
			UElement settingsEl = doc.getDocumentUElement();
			UElement objectEl = settingsEl.getUElementByTagNameIndex("object", 0);
			// Property order does not matter and a repeated property keeps its last value; a
			// missing object element causes a NullPointerException, handled by the generic catch.
			UNodeList propertyNodes = objectEl.getUElementsByTagName("void");
			String username = null;
			String password = null;
			Boolean autoLogin = null;
			for(int i=0; i<propertyNodes.size(); i++)
			{
				UElement propertyEl = propertyNodes.getElement(i);
				if(propertyEl == null) continue;
				String propertyName = propertyEl.getAttributeValue("property");
				if(propertyName == null) continue;
				if("user".equals(propertyName))
					username = getPropertyString(propertyEl);
				else if("autoLogin".equals(propertyName))
					autoLogin = getPropertyBoolean(propertyEl);
				else if("encodedPassword".equals(propertyName)) {
					password =  getPropertyString(propertyEl);
					// A void element with no string child leaves password null instead of passing
					// null to the decoder.
					if(password != null)
						password = Util.decodePW(password);
				}
			}
			return new LoginSettings(username, password, autoLogin);
		} catch (FileNotFoundException e) {
			// ignore failure
		} catch (Exception e) {
            LOGGER.log(Level.WARNING, "THROW", e);
		}
		// Reached after any caught exception, so callers always get an instance, never null.
		return new LoginSettings(null, null, null);
	}
}
