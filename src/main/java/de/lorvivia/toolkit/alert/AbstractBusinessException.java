package de.lorvivia.toolkit.alert;

/**
 * Base of the checked exceptions for business failures, e.g. a task that cannot be built.
 */
public abstract class AbstractBusinessException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * The constructors mirror those of Exception; message and cause may each be left out.
     */
    public AbstractBusinessException() {
    }

    public AbstractBusinessException(String message) {
        super(message);
    }

    public AbstractBusinessException(String message, Throwable cause) {
        super(message, cause);
    }

    public AbstractBusinessException(Throwable cause) {
        super(cause);
    }
}
