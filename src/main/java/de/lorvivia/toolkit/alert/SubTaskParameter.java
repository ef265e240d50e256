/*
 * Binds one indicator id and its value to the sub-task they belong to; the assert rejects nulls
 * only when assertions are enabled.
 */
package de.lorvivia.toolkit.alert;

public final class SubTaskParameter {
    public final Task subTask;
    public final Integer indicatorId;
    public final Double value;

    public SubTaskParameter(Task subTask, Integer indicatorId, Double value) {
        this.subTask = subTask;
        this.indicatorId = indicatorId;
        this.value = value;
        assert subTask != null && indicatorId != null && value != null;
    }
}
