/*
 * Describes one kind of event definition by an id, the definition class and whether an account is
 * required, and creates instances of that class by reflection from settings.
 */
package de.lorvivia.xtpclient.events;

import de.lorvivia.toolkit.UElement;
import de.lorvivia.xtpclient.Messages;
import de.lorvivia.xtpclient.XTPEnvironment;

import java.lang.reflect.Constructor;
import java.util.logging.Level;
import java.util.logging.Logger;

public class EventType<T extends EventDefinition<?>> {
    private final static Logger L = Logger.getLogger(EventType.class.getName());
    public final String id;
    private final Class<T> cl;
    private final boolean accountRequired;

    public EventType(String id, Class<T> cl, boolean accountRequired)
    {
        // The id is required because the display name, and with it the tree ordering, is built
        // from it.
        if (id == null)
        {
            throw new NullPointerException("id cannot be null");
        }

        this.id = id;
        this.cl = cl;
        this.accountRequired = accountRequired;
    }

    /**
     * Tries a constructor taking environment and settings first; if that fails, it logs and falls
     * back to an environment-only constructor followed by loadSettings. A failed first attempt is
     * logged even when the fallback succeeds. Returns null when both fail.
     */
    public T create(XTPEnvironment environment, UElement settingsEl)
    {
        try
        {
            final Constructor<T> constructor = cl.getConstructor(XTPEnvironment.class, UElement.class);

            return constructor.newInstance(environment, settingsEl);
        }
        catch (Exception e)
        {
            L.log(Level.WARNING, "THROW", e);
        }
        try
        {
            final Constructor<T> constructor = cl.getConstructor(XTPEnvironment.class);

            final T instance = constructor.newInstance(environment);

            instance.loadSettings(settingsEl);

            return instance;
        }
        catch (Exception e)
        {
            L.log(Level.WARNING, "THROW", e);
        }

        return null;
    }


    public String getDisplayName()
    {
        // Builds the message key with no separator between id and suffix, so id "foo" looks up
        // "EventType.fooDisplayName".
        return Messages.getString("EventType." + id + "DisplayName");
    }

    public String toString()
    {
        return getDisplayName();
    }

    public boolean isAccountRequired() {
        return accountRequired;
    }
}
