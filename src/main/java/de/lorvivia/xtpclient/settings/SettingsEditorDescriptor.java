/*
 * Describes one settings editor: its id, whether it needs an account, and how to build it. The
 * editor class's public constructor taking XTPEnvironment is looked up by reflection when the
 * descriptor is made, and createEditor calls it later. The display name comes from a message key
 * built from the id.
 */
package de.lorvivia.xtpclient.settings;

import de.lorvivia.xtpclient.Messages;
import de.lorvivia.xtpclient.XTPEnvironment;

import java.awt.Component;
import java.lang.reflect.Constructor;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * T must be both an AWT Component and a SettingsEditor, so a created editor can be placed in a
 * Swing container.
 */
public class SettingsEditorDescriptor<T extends Component & SettingsEditor> {

    private final static Logger L = Logger.getLogger(SettingsEditorDescriptor.class.getName());

    public final String id;
    private final Constructor<T> createEditorMethod;
    private final boolean accountRequired;

    public SettingsEditorDescriptor(String id, Class<T> cl, boolean accountRequired) {
        this.id = id;
        this.accountRequired = accountRequired;
        Constructor<T> cem;
        // Without a matching public constructor the failure is logged and the field is left null;
        // createEditor then hits a NullPointerException, catches it and returns null.
        try {
            cem = cl.getConstructor(XTPEnvironment.class);
        } catch (Exception e) {
            L.log(Level.WARNING, "THROW", e);
            cem = null;
        }
        createEditorMethod = cem;
    }

    public String getName() {
        // For example, id "quoteSheets" looks up the key
        // "SettingsEditorDescriptor.quoteSheetsEditorName".
        return Messages.getString("SettingsEditorDescriptor."+id+"EditorName");
    }

    public Component createEditor(XTPEnvironment environment) {
        // Any failure, including an exception thrown by the editor's constructor (wrapped in
        // InvocationTargetException), is logged and yields null, so callers must handle a null
        // editor.
        try {
            return createEditorMethod.newInstance(environment);
        } catch (Exception e) {
            L.log(Level.WARNING, "THROW", e);
            return null;
        }
    }

    public boolean isAccountRequired() {
        return accountRequired;
    }
}
