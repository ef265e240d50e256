/*
 * Serves localized strings from one resource bundle, reloading it whenever the static locale
 * changes.
 */
package de.lorvivia.xtpclient;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Messages {
    private static final Logger logger = Logger.getLogger(Messages.class.getName());
    private static final String BUNDLE_NAME = "de.lorvivia.xtpclient.nls.messages"; //$NON-NLS-1$
    private static Locale locale = Locale.getDefault();
    /**
     * Loaded at class initialization for the default locale and replaced by refreshResourceBundle.
     */
    private static ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME);

    /**
     * A missing key is logged and returned wrapped in exclamation marks, so "foo" yields "!foo!".
     */
    public static String getString(String key) {
        try {
            return RESOURCE_BUNDLE.getString(key);
        } catch (MissingResourceException e) {
            logger.log(Level.WARNING, "THROW", e);
            return '!' + key + '!';
        }
    }

    public static Locale getCurrentLocale() {
        return locale;
    }

    /**
     * A null argument means the default locale. The bundle is reloaded only when the locale
     * actually changes.
     */
    public static void setLocale(Locale locale) {
        if (locale == null) {
            locale = Locale.getDefault();
        }
        if (Messages.locale.equals(locale)) {
            return;
        }
        Messages.locale = locale;
        refreshResourceBundle();
    }

    public static void refreshResourceBundle() {
        RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME, locale);
    }

    private Messages() {
    }
}
