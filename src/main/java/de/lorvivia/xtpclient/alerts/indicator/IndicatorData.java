/*
 * Data record for one indicator of a condition. It holds the parent condition, sequence,
 * instrument number, type name, value, currency and a parameter string, with plain accessors and
 * copy methods.
 */
package de.lorvivia.xtpclient.alerts.indicator;

import de.lorvivia.xtpclient.alerts.DataObject;
import de.lorvivia.xtpclient.alerts.condition.ConditionData;

public final class IndicatorData extends DataObject {

	/**
	 * The no-argument constructor leaves every field null, to be filled through the setters.
	 */
	public IndicatorData() {
	}
	
	public IndicatorData(
			ConditionData parentCondition,
			Integer sequence,
			Byte instrumentExchangeNo,
			String indicatorType,
			Double val,
			String currency,
			String parameters) {
		this.parentCondition = parentCondition;
		this.sequence = sequence;
		this.instrumentExchangeNo = instrumentExchangeNo;
		this.indicatorType = indicatorType;
		this.val = val;
		this.currency = currency;
		this.parameters = parameters;
	}
	
	/**
	 * This copy keeps the same parent condition.
	 */
	public IndicatorData copy() {
		return copy(parentCondition);
	}
	/**
	 * The other fields are immutable wrapper or String values, so a setter on one object never
	 * changes the other; only the parent reference differs.
	 */
	public IndicatorData copy(ConditionData newParentCondition) {
		return new IndicatorData(
				newParentCondition,
				sequence,
				instrumentExchangeNo,
				indicatorType,
				val,
				currency,
				parameters);
	}
	
	private ConditionData parentCondition;
	private Integer sequence;
	/**
	 * Boxed, so null means the value is unset.
	 */
	private Byte instrumentExchangeNo;
	private String indicatorType;
	private Double val;
	private String currency;
	private String parameters;
	
	public void setCurrency(String currency) {this.currency = currency;}
	public void setIndicatorType(String indicatorType) {this.indicatorType = indicatorType;	}
	public void setInstrumentExchangeNo(Byte instrumentExchangeNo) { this.instrumentExchangeNo = instrumentExchangeNo; }
	public void setParameters(String parameters) {	this.parameters = parameters; }
	public void setParentCondition(ConditionData parentCondition) {	this.parentCondition = parentCondition;	}
	public void setSequence(Integer sequence) {	this.sequence = sequence; }
	public void setVal(Double val) {this.val = val;}
	
	public String getCurrency() {return currency; }
	public String getIndicatorType() {	return indicatorType; }
	public Byte getInstrumentExchangeNo() { return instrumentExchangeNo; }
	public String getParameters() {	return parameters; }
	public ConditionData getParentCondition() {	return parentCondition;	}
	public Integer getSequence() { return sequence;	}
	public Double getVal() { return val; }
}
