package de.lorvivia.toolkit.history;

/**
 * A historical bar.
 *
 */
public interface HistAggregate extends Hist, Comparable<HistAggregate> {
	
    /**
     * Time of aggregate.
     *
     * @return timevalue of aggregate.
     */
    public long getTime();

    /**
     * Long wrapper of {@link #getTime()}.
     * 
     * @return The same value but wrapped as Long. 
     */
    public Long getTimeAsLong();
	
    /**
     * Gets open tick price.
     *
     * @return The open price.
     */
    public double getOpen();

    /**
     * Double wrapper of {@link #getOpen()}.
     * 
     * @return The same value but wrapped as Double. 
     */
    public Double getOpenAsDouble();

    /**
     * Gets close tick price.
     *
     * @return The close price.
     */
    public double getClose();

    /**
     * Double wrapper of {@link #getClose()}.
     * 
     * @return The same value but wrapped as Double. 
     */
    public Double getCloseAsDouble();
	
    /**
     * Gets highest price.
     *
     * @return the highest price
     */
    public double getHigh();

    /**
     * Double wrapper of {@link #getHigh()}.
     * 
     * @return The same value but wrapped as Double. 
     */
    public Double getHighAsDouble();
	
    /**
     * Gets lowest price.
     *
     * @return the lowest price
     */
    public double getLow();

    /**
     * Double wrapper of {@link #getLow()}.
     * 
     * @return The same value but wrapped as Double. 
     */
    public Double getLowAsDouble();
	
    /**
     * Gets trading volume.
     *
     * @return the shares trading.
     */
    public long getVolume();

    /**
     * Long wrapper of {@code getVolume()}.
     * 
     * @return The same value but wrapped as Long. 
     */
    public Long getVolumeAsLong();
    
}
