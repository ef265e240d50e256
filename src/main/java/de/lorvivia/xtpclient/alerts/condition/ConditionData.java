/*
 * Holds one condition's data: its type, comparison code, sequence, owning task and up to two
 * indicators. The copy methods duplicate the condition together with its indicators.
 */
package de.lorvivia.xtpclient.alerts.condition;

import de.lorvivia.xtpclient.alerts.DataObject;
import de.lorvivia.xtpclient.alerts.indicator.IndicatorData;
import de.lorvivia.xtpclient.alerts.task.TaskData;

public final class ConditionData extends DataObject {

	public ConditionData(
			String conditionType,
			Character compare,
			Integer sequence,
			TaskData parentTask) {
		this.conditionType = conditionType;
		this.compare = compare;
		this.sequence = sequence;
		this.parentTask = parentTask;
	}
	
	/**
	 * This copy stays under the same task.
	 */
	public ConditionData copy() {
		return copy(this.parentTask);
	}
	/**
	 * The new condition is built first so that each indicator copy can point its parent back to
	 * it. The task object is shared rather than copied, and a null indicator stays null.
	 */
	public ConditionData copy(TaskData newParentTask) {
		ConditionData newCond = new ConditionData(
				conditionType,
				compare,
				sequence,
				newParentTask);
		if (indicator1 != null)
			newCond.setIndicator1(indicator1.copy(newCond));
		if (indicator2 != null)
			newCond.setIndicator2(indicator2.copy(newCond));
		return newCond;
	}

	private String conditionType;
	private Character compare;
	private Integer sequence;
	private TaskData parentTask;
	/**
	 * Either indicator may be null, which copy checks before copying.
	 */
	private IndicatorData indicator1;
	private IndicatorData indicator2;
	
	public void setParentTask(TaskData parentTask) { this.parentTask = parentTask; }
	public void setSequence(Integer sequence) { this.sequence = sequence; }
	public void setCompare(Character compare) { this.compare = compare; }
	public void setConditionType(String conditionType) { this.conditionType = conditionType; }
	public void setIndicator1(IndicatorData indicator1) { this.indicator1 = indicator1; }
	public void setIndicator2(IndicatorData indicator2) { this.indicator2 = indicator2; }

	public Character getCompare() { return compare; }
	public String getConditionType() {	return conditionType; }
	public IndicatorData getIndicator1() { return indicator1; }
	public IndicatorData getIndicator2() { return indicator2; }
	public TaskData getParentTask() { return parentTask; }
	public Integer getSequence() { return sequence; }
}
