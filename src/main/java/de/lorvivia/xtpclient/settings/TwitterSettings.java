/*
 * Holds the user name and password used for Twitter, stores them as attributes of a
 * twitterSettings element and notifies registered listeners on request. The setters do not notify
 * anyone, so callers call fireSettingsChanged after changing values.
 */
package de.lorvivia.xtpclient.settings;

import de.lorvivia.toolkit.UElement;
import de.lorvivia.xtpclient.XTPSettings;

import java.util.ArrayList;
import java.util.List;

public class TwitterSettings implements XTPSettings.SettingsStorable {
    private static final String TWITTER_SETTINGS_EL = "twitterSettings"; //$NON-NLS-1$
    private static final String USERNAME_EL = "username"; //$NON-NLS-1$
    private static final String PASSWORD_EL = "password"; //$NON-NLS-1$
    private String username;
    private String password;
    /**
     * Listeners are kept in registration order, and adding the same one twice means it is called
     * twice.
     */
    private List<ChangeListener> listeners;

    interface ChangeListener {
        void twitterSettingsChanged();
    }

    public TwitterSettings() {
        listeners = new ArrayList<ChangeListener>();
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String aUsername) {
        this.username = aUsername;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void addChangeListener(ChangeListener listener) {
        listeners.add(listener);
    }

    public void removeChangeListener(ChangeListener listener) {
        listeners.remove(listener);
    }

    public void fireSettingsChanged() {
        for (ChangeListener listener : listeners) {
            listener.twitterSettingsChanged();
        }
    }

    @Override
    public boolean load(UElement currentEL) {
        // Returns false and keeps the current values when the element is not a twitterSettings
        // element; otherwise both fields are overwritten with whatever the attributes hold.
        if (!TWITTER_SETTINGS_EL.equals(currentEL.getNodeName()))
            return false;
        username = currentEL.getAttributeValue(USERNAME_EL);
        password = currentEL.getAttributeValue(PASSWORD_EL);
        return true;
    }

    @Override
    public void save(UElement parentEL) {
        // Writes a new child element on each call, in the form that load reads back.
        UElement twitterEl = parentEL.createChildElement(TWITTER_SETTINGS_EL);
        twitterEl.setAttribute(USERNAME_EL, username);
        twitterEl.setAttribute(PASSWORD_EL, password);
    }
}
