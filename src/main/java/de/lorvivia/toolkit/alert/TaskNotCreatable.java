package de.lorvivia.toolkit.alert;

/**
 * Task mit Parametern aus Datenbank oder einer Message konnte nicht vollständig generiert werden
 *
 */
public class TaskNotCreatable extends AbstractBusinessException {
    /**
     * Checked business failure raised when a task cannot be fully built.
     */
    public TaskNotCreatable() {}

    public TaskNotCreatable(String message) {
        super(message);
    }

    public TaskNotCreatable(String message, Throwable cause) {
        super(message, cause);
    }

    public TaskNotCreatable(Throwable cause) {
        super(cause);
    }
}
