package de.lorvivia.xtpclient.alerts;

public class TaskDataEvent {
    
    public final int level;
    
    /**
     * @throws IllegalArgumentException (unchecked) iff no or unknown change level is given
     */
    public TaskDataEvent(int level) {
        // check if ok
        if (((level & 0xf) == 0) || ((level & ~0xf) != 0))
            throw new IllegalArgumentException("Unknown TaskData change Level: "+level);
        this.level = level;
    }
    
    public String toString() {
        return this.getClass().getName()+":"+level;
    }
}
