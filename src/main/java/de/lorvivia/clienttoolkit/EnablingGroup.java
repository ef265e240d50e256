package de.lorvivia.clienttoolkit;

import java.awt.Component;
import java.lang.reflect.InvocationTargetException;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.SwingUtilities;

/**
 * Switches a group of components on or off together and later restores each component's own
 * enabled state as it was before the group took control.
 */
public class EnablingGroup {
    /**
     * Holds on to a component that will be controlled by the EnablingGroup
     * and controls the process of remembering and reseting the enabled status.
     */
    private final static class ComponentWrapper {
        /**
         * The component that is wrapped.
         */
        public final Component component;
        /**
         * Remembers the original enabled status of the wrapped component.
         */
        private boolean ownStatus;

        /**
         * Create a new wrapper around the given component.
         * @param component The component that will be enabled and disabled.
         */
        private ComponentWrapper(Component component) {
            this.component = component;
        }

        /**
         * Sets the enabled status remember its own old status.
         * @param enable The new enabled status.
         */
        public void setExternalStatus(boolean enable) {
            // The state is captured before overwriting it, so this must only be called when the
            // group first becomes active; calling it again would record the group's state as the
            // component's own.
            ownStatus = component.isEnabled();
            component.setEnabled(enable);
        }

        /**
         * Changes the current enabled status to the given status and does
         * not alter the original status that is remembered.
         * @param enable The new enabled status.
         */
        public void changeExternalStatus(boolean enable) {
            component.setEnabled(enable);
        }

        /**
         * Sets the enabled status to the one it had before it has been 
         * controlled by the EnablingGroup.
         */
        public void resetToOwnStatus() {
            component.setEnabled(ownStatus);
        }

        /**
         * Equality and hash code are based on the wrapped component, so two wrappers of one
         * component are equal.
         */
        @Override
        public boolean equals(Object obj) {
            if (!(obj instanceof ComponentWrapper)) {
                return false;
            }
            return component.equals(((ComponentWrapper)obj).component);
        }

        @Override
        public int hashCode() {
            return component.hashCode();
        }
    }

    /**
     * Used to exchange objects to pass back from runnable to calling thread
     */
    private final class ComponentRemover implements Runnable {
        private final Component component;
        public boolean answer;
        private ComponentRemover(Component component) {
            this.component = component;
        }
        @Override
        public void run() {
            answer = removeComponent(component);
        }
    }

    /**
     * Key is the wrapped Component, value is the wrapper to control the
     * component.
     * The LinkedHashMap guarantees that components are switched
     * in insertion order.
     */
    private Map<Component, ComponentWrapper> components = new LinkedHashMap<Component, ComponentWrapper>();
    /**
     * Is true whenever some components are controlled by the Enabler.
     */
    private boolean active = false;
    /**
     * Whenever active, this value holds the enabled status that has
     * been set externally.
     */
    private boolean globalEnabled;

    /**
     * Constructs a new and empty Enabler.
     */
    public EnablingGroup() {

    }

    /**
     * Adding the component from the swing thread
     * @param comp the component to add
     */
    public void threadAddComponent(final Component comp) {
        // When called from another thread, the add is queued and may not have happened yet when
        // this method returns.
        if (SwingUtilities.isEventDispatchThread()) {
            addComponent(comp);
        } else {
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    addComponent(comp);
                }
            });
        }
    }

    /**
     * reset all the components from the swing thread
     * to their current "pre change" state
     */
    public void threadResetEnabled() {
        if (SwingUtilities.isEventDispatchThread()) {
            resetEnabled();
        } else {
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    resetEnabled();
                }
            });
        }
    }

    /**
     * sets the enabled state of all the components
     * from the swing thread
     * @param enabled true if the components should be enabled, else false
     */
    public void threadSetEnabled(final boolean enabled) {
        if (SwingUtilities.isEventDispatchThread()) {
            setEnabled(enabled);
        } else {
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    setEnabled(enabled);
                }
            });
        }
    }

    /**
     * Removes the component from the swing thread
     * @param comp the component to remove
     * @return true if component was removed, else false
     */
    public boolean threadRemoveComponent(final Component comp) throws InvocationTargetException, InterruptedException {
        if (SwingUtilities.isEventDispatchThread()) {
            return removeComponent(comp);
        } else {
            ComponentRemover remove = new ComponentRemover(comp);
            // invokeAndWait blocks until the removal has run, so the answer is ready to read
            // afterwards.
            SwingUtilities.invokeAndWait(remove);
            return remove.answer;
        }
    }

    /**
     * Add a component that is to be controlled by the Enabler.
     * @param comp The component to control. Adding the same component twice
     *             replaces its wrapper.
     */
    public void addComponent(Component comp) {
        ComponentWrapper newOne = new ComponentWrapper(comp);
        components.put(comp, newOne);

        // A component added while the group is active first records its own state and then takes
        // the group's current state.
        if (active) {
            newOne.setExternalStatus(globalEnabled);
        }
    }

    /**
     * The first call after a reset records every component's own state; later calls change only
     * the current state, so a reset restores the original states.
     */
    public void setEnabled(boolean enabled) {
        if (active) {
            // Repeating the same value while active does nothing.
            if (globalEnabled == enabled) {
                return;
            }

            globalEnabled = enabled;
            for (ComponentWrapper wrapper : components.values()) {
                wrapper.changeExternalStatus(enabled);
            }
        } else {
            active = true;
            globalEnabled = enabled;
            for (ComponentWrapper wrapper : components.values()) {
                wrapper.setExternalStatus(enabled);
            }
        }
    }

    /**
     * Does nothing when inactive, so calling it twice never restores stale states.
     */
    public void resetEnabled() {
        if (active) {
            active = false;
            for (ComponentWrapper wrapper : components.values()) {
                wrapper.resetToOwnStatus();
            }
        }
    }

    /**
     * Removes a component from the set of controlled components.
     * @param toRemove The component to stop controlling.
     * @return true when the component was previously added to the Enabler.
     */
    public boolean removeComponent(Component toRemove) {
        ComponentWrapper oldOne = components.remove(toRemove);
        if (oldOne == null) {
            return false;
        }

        // A removed component gets its own state back only if the group was controlling it at the
        // time.
        if (active) {
            oldOne.resetToOwnStatus();
        }

        return true;
    }
}
