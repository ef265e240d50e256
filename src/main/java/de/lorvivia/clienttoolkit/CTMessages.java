package de.lorvivia.clienttoolkit;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Static access to the client toolkit's localized message bundle.
 */
public class CTMessages {
	private static final Logger L = Logger.getLogger(CTMessages.class.getName());
	
	private static final String BUNDLE_NAME = "de.lorvivia.clienttoolkit.nls.messages"; //$NON-NLS-1$
	
	/**
	 * Keeps the locale of the loaded bundle so setLocale can skip reloading when nothing changes.
	 */
	private static Locale locale = Locale.getDefault();

	/**
	 * Loaded with the default locale when the class initializes.
	 */
	private static ResourceBundle resourceBundle = ResourceBundle.getBundle(BUNDLE_NAME);

	private CTMessages() {
	}

	public static String getString(String key) {
		try {
			return resourceBundle.getString(key);
		} catch (MissingResourceException e) {
			L.log(Level.WARNING, "THROW", e);
			// A missing key doesn't throw. It shows up in the UI as "!key!" and is logged as a
			// warning.
			return '!' + key + '!'; //$NON-NLS-1$
		}
	}
	
	/**
	 * @return current locale used by resource bundle
	 * 
	 * you might need to call {@link Locale#setDefault(Locale)} before to set the default locale
	 */
	public static Locale getCurrentLocale() {
		return locale;
	}
	
	/**
	 * modify locale used to get messages from resource bundle and reload bundle if needed.
	 * @param locale locale locale used to load resource bundle or null to use Locale.getDefault()
	 * you might need to call {@link Locale#setDefault(Locale)} before to set the default locale
	 */
	public static void setLocale(Locale locale) {
		if (locale == null) {
			// This reassigns the parameter, not the static field. The field is only updated after
			// the equality check below.
			locale = Locale.getDefault();
		}
		if (CTMessages.locale.equals(locale)) {
			return;
		}
		CTMessages.locale = locale;
		resourceBundle = ResourceBundle.getBundle(BUNDLE_NAME, locale);
	}

	/**
	 * refresh ResourceBundle to reflect changes from messages.properties 
	 */
	public static void refreshResourceBundle() {
		// Reloads with the current locale. ResourceBundle may still hand back its cached instance.
		resourceBundle = ResourceBundle.getBundle(BUNDLE_NAME, locale);
	}
}
