package de.lorvivia.toolkit.history;

/**
 * Base interface for historical data.
 * 
 */
public interface Hist {
	
    /**
     * Gets the time of this hist element.
     *
     * @return The time of this hist element as millis since January 1, 1970 00:00:00.000 GMT (Gregorian)
     */
    public long getTimeInMillis();

    /**
     * Returns of histdata should be inserted into history.
     */
    public enum Acc {
    	
        /**
         * Always included.
         */
        APPEND(false),
    	
        /**
         * Significantly changed data, we add to last hist.
         */
        UPDATE(false),
	
        /**
         * Same data, we replace it in list.
         */
        REPLACE(false),

        /**
         * tickdate past history end.
         */
        PASTEND(true),		

        /**
         * history already has newer hist.
         */
        BEFORELAST(true),

        /**
         * hist starts before history start.
         */
        BEFORESTART(true),

        /**
         * hist format not accepted.
         */
        BADTYPE(true),

        /**
         * Repetition of last complete hist.
         */
        ATLAST(true);

        
        /**
         * True for every outcome that leaves the history unchanged, which callers use to log
         * rejected data.
         */
        public final boolean ignored;
        
        private Acc(boolean ignored) {
        	this.ignored = ignored;
        }
    }

}
