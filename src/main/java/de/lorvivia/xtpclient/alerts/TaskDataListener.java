/*
 * Callback for task data changes, with four single-bit levels that can be ORed together. LEVEL_ALL
 * is 0xf, the mask TaskDataEvent accepts.
 */
package de.lorvivia.xtpclient.alerts;

public interface TaskDataListener {
    public static final int LEVEL_TASK_LIST = 0x1;
    public static final int LEVEL_TASK_DATA = (LEVEL_TASK_LIST<<1);
    public static final int LEVEL_CONDITION_DATA = (LEVEL_TASK_DATA<<1);
    public static final int LEVEL_INDICATOR_DATA = (LEVEL_CONDITION_DATA<<1);
    public static final int LEVEL_ALL = LEVEL_TASK_LIST|LEVEL_TASK_DATA|LEVEL_CONDITION_DATA|LEVEL_INDICATOR_DATA;
    
    public void taskDataChanged(TaskDataEvent event);
}
