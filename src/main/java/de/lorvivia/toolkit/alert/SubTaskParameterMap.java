/*
 * Maps indicator ids to sub-task parameters in an unmodifiable map. createFromMessage builds the
 * map from "SPara_*" message tags, and fillMessage writes it back in the same tag layout, adding
 * each sub-task's id. Lookups by indicator return null when an indicator is absent. prepareText is
 * a static helper that fills task variables and meta-parameter placeholders in a text buffer,
 * taking each value from the task's sub-task parameters or from the meta default.
 */
package de.lorvivia.toolkit.alert;

import de.lorvivia.toolkit.TMsg;
import de.lorvivia.toolkit.TMsgParser;
import de.lorvivia.toolkit.Utility;

import java.text.DecimalFormat;
import java.text.FieldPosition;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Enthält gemappte SubTaskParameter
 * <p/>
 * Die Methode createFromMessage erzeugt aus der Message eine Map
 */
public class SubTaskParameterMap {
    private static final Logger LOGGER = Logger.getLogger(SubTaskParameterMap.class.getName());

    /**
     * Keyed by indicator id, so each indicator has at most one parameter.
     */
    private final Map<Integer, SubTaskParameter> params;

    /**
     * unmodifiableMap wraps without copying, so later changes the caller makes to parameters still
     * show through this view.
     */
    public SubTaskParameterMap(Map<Integer, SubTaskParameter> parameters) {
        assert parameters != null : "parameters must be not null:";
        params = Collections.unmodifiableMap(parameters);
    }

    /**
     * es wird vorrausgesetzt, dass 'Task_numSPara.' definiert ist
     * und dass für alle 'SPara_indicatorId', 'SPara_value' definiert sind.
     */
    public static SubTaskParameterMap createFromMessage(Task subTask, TMsgParser msg, int taskNo) throws TaskNotCreatable {
        Map<Integer, SubTaskParameter> answer = new HashMap<Integer, SubTaskParameter>();
        int i = 0;
        try {
            // A missing Task_numSPara gives -1, so the loop never runs and an empty map is
            // returned; a repeated indicator id overwrites the earlier entry.
            int numSPara = msg.getTagAsInt("Task_numSPara." + taskNo, -1);
            for (; i < numSPara; i++) {
                Integer newIndicatorId = msg.getTagAsInteger("SPara_indicatorId." + taskNo + "." + i, null);
                Double newVal = msg.getTagAsDouble("SPara_value." + taskNo + "." + i, null);
                if (newIndicatorId == null) {
                    throw new TaskNotCreatable("SubTaskParameter " + taskNo + "." + i + " indicatorId not found");
                }
                if (newVal == null) {
                    throw new TaskNotCreatable("SubTaskParameter " + taskNo + "." + i + " value not found");
                }
                answer.put(newIndicatorId, new SubTaskParameter(subTask, newIndicatorId, newVal));
            }
            return new SubTaskParameterMap(answer);
        } catch (TaskNotCreatable te) {
            throw te;
        } catch (Exception ex) {
            TaskNotCreatable e = new TaskNotCreatable(msg.toString(), ex);
            LOGGER.log(Level.WARNING, "SubTaskParameter " + taskNo + "." + i + " fill from Message Error", e);
            throw e;
        }
    }

    /**
     * Numbers the entries 0 to n-1 in the map's iteration order, so indexes need not match those
     * read by createFromMessage; the count is written after all entries.
     */
    public void fillMessage(TMsg msg, int taskNo) {
        int counter = 0;
        for (SubTaskParameter work : params.values()) {
            msg.addTag("SPara_indicatorId." + taskNo + "." + counter, work.indicatorId);
            msg.addTag("SPara_value." + taskNo + "." + counter, work.value);
            msg.addTag("SPara_subTaskId." + taskNo + "." + counter, work.subTask.getId());
            counter++;
        }
        msg.addTag("Task_numSPara." + taskNo, counter);
    }

    public final Map<Integer, SubTaskParameter> getParams() {
        return params;
    }

    /**
     * Returns the raw stored value, not converted for display; null means the indicator has no
     * parameter.
     */
    public final Double getValToIndicator(Integer indicatorId) {
        SubTaskParameter para = params.get(indicatorId);
        if (para == null) {
            return null;
        } else {
            return para.value;
        }
    }

    public final SubTaskParameter getSubTaskParameterToIndicator(Integer indicatorId) {
        return params.get(indicatorId);
    }

    /**
     * ersetzt Metaparameter- und Subtaskparameter-Variablen im Text durch die korrekten Werte;
     * fehlt der Subtaskparameter, wird der Default eingesetzt. Des weiteren werden die Variablenstrings [taskxyz] ersetzt.
     */
    public static void prepareText(StringBuilder build, Task task) {
        // Text wird auf enthaltene Variablen überprüft.
        Utility.replaceAll(build, Task.VARIABLES_DESCRIPTION[0], task.getSymbol1());// [taskinstrument]
        Utility.replaceAll(build, Task.VARIABLES_DESCRIPTION[1], task.getExchangeParameter1()); // [taskexchange]
        String taskinstrumentexchange;
        // With symbol "ABC" and exchange "XY", two 'S' type chars give "ABC.XY" and any other pair
        // gives "ABC on XY".
        if (task.getInstrumentType1Char() == 'S' && task.getExchangeType1Char() == 'S') {
            taskinstrumentexchange = task.getSymbol1() + "." + task.getExchangeParameter1();
        } else {
            taskinstrumentexchange = task.getSymbol1() + " on " + task.getExchangeParameter1();
        }
        Utility.replaceAll(build, Task.VARIABLES_DESCRIPTION[2], taskinstrumentexchange); //[taskinstrumentexchange]

        // Meta replacement runs only after meta parameters have been loaded, and only while the
        // text still holds a '[' once the fixed variables are replaced.
        if (MetaParameter.isComplete() && build.indexOf("[") != -1) {
            List<MetaParameter> metaParameters = task.getMetaParameters();
            SubTaskParameterMap sub = task.getSubTaskParameters();
            // Groups thousands and keeps at most three decimals using the default locale's
            // symbols, so 1234.5678 becomes "1,234.568" in an English locale.
            DecimalFormat df = new DecimalFormat("###,###.###");
            // A sub-task without parameters still gets its text filled from the defaults, but a
            // warning is logged.
            if (sub == null && task.isSubTask()) {
                LOGGER.warning("SubTask without Parameters:" + task);
            }
            int n = 1;
            // Meta parameters not yet set (null) leave the variables unreplaced. The number n
            // counts every parameter, including ones not found in the text, so [parameter2] always
            // means the second meta entry.
            for (MetaParameter parameter : metaParameters == null ? Collections.<MetaParameter>emptyList() : metaParameters) {
                String parameterNameVariable = "[" + parameter.getName() + "]";
                String parameterNoVariable = "[parameter" + (n++) + "]";
                if (build.indexOf(parameterNameVariable) != -1 || build.indexOf(parameterNoVariable) != -1) {
                    // im Text steht die Variable
                    Double replaceValue = null;
                    // Defaults come already converted from getConvertedDefaultVal, while sub-task
                    // values are stored raw and are converted below, so both reach the formatter
                    // in display units.
                    if (sub == null) {
                        replaceValue = parameter.getConvertedDefaultVal();
                    } else {
                        replaceValue = sub.getValToIndicator(parameter.getIndicatorId());
                        if (replaceValue == null) {
                            LOGGER.warning("Did not find SubtaskParameter for meta " + parameter + " in " + task);
                            replaceValue = parameter.getConvertedDefaultVal();
                        } else {
                            replaceValue = parameter.convertValueToDisplay(replaceValue);
                        }
                    }
                    String replacedBy = df.format(replaceValue.doubleValue(), new StringBuffer(), new FieldPosition(0)).toString();
                    // The name form and the number form of a variable receive the same formatted
                    // value.
                    Utility.replaceAll(build, parameterNameVariable, replacedBy);
                    Utility.replaceAll(build, parameterNoVariable, replacedBy);
                }
            }
        }
    }
}
