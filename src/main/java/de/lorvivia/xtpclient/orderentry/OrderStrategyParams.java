/*
 * A value holder for strategy order settings whose fields are assigned once in the constructor.
 * The Date references are stored as passed, so a caller that later changes those Date objects
 * changes what this holder reports.
 */
package de.lorvivia.xtpclient.orderentry;

import java.util.Date;

public class OrderStrategyParams {
	public final String strategyID;
	public final int strategyExecutionStyle;
	public final Date strategyStartTime;
	public final Date strategyEndTime;
	/**
	 * The constructor does not check that the minimum and maximum volumes are ordered or
	 * non-negative.
	 */
	public final int strategyMinVol;
	public final int strategyMaxVol;
	public final String strategyTrigger;

	public OrderStrategyParams(String strategyID, int strategyExecutionStyle, Date strategyStartTime, Date strategyEndTime, int strategyMinVol, int strategyMaxVol, String strategyTrigger) {
		this.strategyID = strategyID;
		this.strategyExecutionStyle = strategyExecutionStyle;
		this.strategyStartTime = strategyStartTime;
		this.strategyEndTime = strategyEndTime;
		this.strategyMinVol = strategyMinVol;
		this.strategyMaxVol = strategyMaxVol;
		this.strategyTrigger = strategyTrigger;
	}
}
