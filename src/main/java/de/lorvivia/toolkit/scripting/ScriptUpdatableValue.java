package de.lorvivia.toolkit.scripting;

/**
 * Holds a value resolved once; the field is final, so an update reaches listeners as a new value
 * rather than changing this object.
 */
public abstract class ScriptUpdatableValue<T> {

    /**
     * Listener to value updates (only for updatable values).
     */
    public interface UpdateListener<T> {
        /**
         * This method is called if the new value just resolved has previously been updated.
         *
         * @param value New value
         */
        public void scriptValueUpdated(ScriptUpdatableValue<?> source, T value);
    }

    /**
     * Constant value (not updatable), e.g. java.lang.String
     *
     * @param <T> Class of the value
     */
    public static class ScriptFixedValue<T> extends ScriptUpdatableValue<T> {

        public ScriptFixedValue(T value) {
            // Always created non-updatable, so addUpdateListener returns before
            // doAddUpdateListener is reached.
            super(value, false);
        }


        @Override
        public void doAddUpdateListener(UpdateListener<? super T> listener) {
            // not updatable - do nothing
        }

        /**
         * removeUpdateListener has no updatable guard in the base class, so each subclass has to
         * handle a non-updatable value itself.
         */
        @Override
        public void removeUpdateListener(UpdateListener<? super T> listener) {
            // not updatable - do nothing
        }


    }



    private final boolean updatable;
    private final T value;


    public ScriptUpdatableValue(T value, boolean updatable) {
        this.value = value;
        this.updatable = updatable;
    }


    public T getValue() {
        return this.value;
    }


    public boolean isUpdatable() {
        return this.updatable;
    }


    /**
     * Adds a listener, which will be called, if the current value has been updated
     * (e.g. a field in a data object has been updated) and the value has been resolved
     * again.
     * Does nothing if this value is not updatable.
     *
     * @see ScriptUpdatableValue#doAddUpdateListener(UpdateListener)
     */
    public void addUpdateListener(UpdateListener<? super T> listener) {
        // Listeners are never handed to doAddUpdateListener for fixed values, so subclasses only
        // see registrations they can serve.
        if(!this.updatable) {
            return;
        }
        doAddUpdateListener(listener);
    }

    /**
     * Helper method for {@link ScriptUpdatableValue#addUpdateListener(UpdateListener) addUpdateListener(UpdateListener)}
     */
    public abstract void doAddUpdateListener(UpdateListener<? super T> listener);

    public abstract void removeUpdateListener(UpdateListener<? super T> listener);


    @Override
    public String toString() {
        return "[ScriptUpdatableValue: updatable=" + this.updatable
                + ", value="+this.value
                + "]";
    }

}
