/*
 * Holds the parameter metadata for tasks in one static list that all callers share. The list is
 * filled either from message tags through handleMetaParameters or from the database through
 * readMetaParametersFromDB, and each load builds a new list and assigns it as a whole.
 * getMetaParameterToTask filters that list by task id and isComplete reports whether any load has
 * succeeded. Each instance converts stored values to and from display units according to its type
 * code. Equality, hashing and ordering use only taskId and sequence.
 */
package de.lorvivia.toolkit.alert;

import de.lorvivia.toolkit.DB;
import de.lorvivia.toolkit.TMsgParser;
import de.lorvivia.toolkit.Utility;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class MetaParameter implements Comparable<MetaParameter> {
    private static final Logger LOGGER = Logger.getLogger(MetaParameter.class.getName());

    /**
     * Only these three type codes change a value during conversion; any other type, including
     * null, leaves values as they are.
     */
    private static final String TYPE_PERCENT_ABOVE_100 = "PC1";
    private static final String TYPE_PERCENT_BELOW_100 = "PCN";
    private static final String TYPE_PERCENT = "PCT";

    private final Integer taskId;
    private final Integer indicatorId;
    private final Integer sequence;
    private final Double minVal;
    private final Double maxVal;
    private final Double defaultVal;
    private final Double stepSize;
    private final String type;
    private final String name;
    private final String description;

    /**
     * Null until the first successful load; a load assigns a freshly built list instead of
     * changing the current one.
     */
    private static List<MetaParameter> metaParameters;

    /**
     * Reads entry number id from tags named "MetaPara_<field>.<id>", and absent numeric and text
     * tags become null; the asserts demand the three ids only when assertions are enabled.
     */
    private MetaParameter(TMsgParser msg, int id) {
        taskId = msg.getTagAsInteger("MetaPara_taskId." + id, null);
        indicatorId = msg.getTagAsInteger("MetaPara_indicatorId." + id, null);
        sequence = msg.getTagAsInteger("MetaPara_sequence." + id, null);
        minVal = msg.getTagAsDouble("MetaPara_minVal." + id, null);
        maxVal = msg.getTagAsDouble("MetaPara_maxVal." + id, null);
        defaultVal = msg.getTagAsDouble("MetaPara_defaultVal." + id, null);
        stepSize = msg.getTagAsDouble("MetaPara_stepSize." + id, null);
        type = msg.getTag("MetaPara_type." + id, null);
        name = msg.getTag("MetaPara_name." + id, null);
        description = new String(msg.getTagAsBytes("MetaPara_description." + id), Utility.UTF8);
        assert taskId != null;
        assert indicatorId != null;
        assert sequence != null;
    }

    public static List<MetaParameter> getMetaParameterToTask(Integer id) {
        // Reading the field once keeps the loop on one list even if a reload assigns a new one
        // meanwhile.
        List<MetaParameter> all = metaParameters;
        if (all == null) {
            return null;
        }
        // Null above means nothing is loaded yet, while an empty result means the task has no
        // parameters; a null id matches nothing, and matches keep list order, which after a
        // database load is taskId then sequence.
        ArrayList<MetaParameter> answer = new ArrayList<MetaParameter>();
        for (MetaParameter work : all) {
            if (work.taskId.equals(id)) {
                answer.add(work);
            }
        }
        return answer;
    }

    /**
     * If num_MetaParas is missing, the default -1 makes the ArrayList constructor throw
     * IllegalArgumentException, which is logged and leaves the old list in place; any other
     * Exception while reading an entry also keeps the old list because the assignment comes last,
     * but an AssertionError is not an Exception and propagates.
     */
    public static void handleMetaParameters(TMsgParser msg) {
        try {
            int numMeta = msg.getTagAsInt("num_MetaParas", -1);
            ArrayList<MetaParameter> newMeta = new ArrayList<MetaParameter>(numMeta);
            for (int i = 0; i < numMeta; i++) {
                newMeta.add(new MetaParameter(msg, i));
            }
            metaParameters = newMeta;
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Error working on Message:" + msg, e);
        }
    }

    /**
     * Maps a stored ratio to a display percentage: TYPE_PERCENT turns 0.05 into 5,
     * TYPE_PERCENT_ABOVE_100 turns 1.05 into 5, and TYPE_PERCENT_BELOW_100 turns 0.95 into 5.
     */
    public double convertValueToDisplay(double value) {
        if (type == null) {
            return value;
        }
        if (type.equals(TYPE_PERCENT)) {
            return value * 100;
        } else if (type.equals(TYPE_PERCENT_ABOVE_100)) {
            return value * 100 - 100;
        } else if (type.equals(TYPE_PERCENT_BELOW_100)) {
            return 100 - value * 100;
        }
        return value;
    }

    /**
     * Same mapping for boxed values; null passes through only when type is null or not one of the
     * three codes, otherwise unboxing throws NullPointerException.
     */
    public Double convertValueToDisplay(Double value) {
        if (type == null) {
            return value;
        }
        if (type.equals(TYPE_PERCENT)) {
            return new Double(value * 100);
        } else if (type.equals(TYPE_PERCENT_ABOVE_100)) {
            return new Double(value * 100 - 100);
        } else if (type.equals(TYPE_PERCENT_BELOW_100)) {
            return new Double(100 - value * 100);
        }
        return value;
    }

    /**
     * Inverse of convertValueToDisplay: 5 becomes 0.05, 1.05 or 0.95 for the three percent codes,
     * so a round trip gives back the stored value up to floating-point rounding.
     */
    public double convertValueFromDisplay(double value) {
        if (type == null) {
            return value;
        }
        if (type.equals(TYPE_PERCENT)) {
            return value / 100;
        } else if (type.equals(TYPE_PERCENT_ABOVE_100)) {
            return (value + 100) / 100;
        } else if (type.equals(TYPE_PERCENT_BELOW_100)) {
            return (100 - value) / 100;
        }
        return value;
    }

    /**
     * Bounds, texts and indicatorId play no part, so two entries with the same taskId and sequence
     * are equal and collapse to one in hash-based sets.
     */
    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof MetaParameter)) {
            return false;
        }
        MetaParameter other = (MetaParameter) obj;
        return taskId.equals(other.taskId) && sequence.equals(other.sequence);
    }

    @Override
    public int hashCode() {
        // XOR of the two ids, for example taskId 3 and sequence 5 give 6; it stays consistent with
        // equals because both use only these fields.
        return taskId ^ sequence;
    }

    /**
     * Orders by taskId and then by sequence, the same order the database query returns.
     */
    public int compareTo(MetaParameter other) {
        if (taskId.equals(other.taskId)) {
            return sequence - other.sequence;
        } else {
            return taskId - other.taskId;
        }
    }

    public static boolean isComplete() {
        return metaParameters != null;
    }

    public Double getConvertedDefaultVal() {
        return convertValueToDisplay(defaultVal);
    }

    public Integer getIndicatorId() {
        return indicatorId;
    }

    /**
     * For TYPE_PERCENT_BELOW_100 the conversion 100 - v*100 reverses the order, so the stored
     * minimum gives the displayed maximum: minVal 0.90 shows as 10 and maxVal 0.99 shows as 1.
     */
    public Double getConvertedMaxVal() {
        if (TYPE_PERCENT_BELOW_100.equals(type)) {
            return convertValueToDisplay(minVal);
        }
        return convertValueToDisplay(maxVal);
    }

    /**
     * Mirrors getConvertedMaxVal: for TYPE_PERCENT_BELOW_100 the stored maximum becomes the
     * displayed minimum.
     */
    public Double getConvertedMinVal() {
        if (TYPE_PERCENT_BELOW_100.equals(type)) {
            return convertValueToDisplay(maxVal);
        }
        return convertValueToDisplay(minVal);
    }

    public Integer getSequence() {
        return sequence;
    }

    public Integer getTaskId() {
        return taskId;
    }

    public String getType() {
        return type;
    }

    public String getDescription() {
        return description;
    }

    public String getName() {
        return name;
    }

    /**
     * A step is a difference, so it is only scaled by 100 without the offset of 100; a stored 0.01
     * shows as 1 for each percent code.
     */
    public Double getConvertedStepSize() {
        if (type != null && stepSize != null) {
            if (type.equals(TYPE_PERCENT) || type.equals(TYPE_PERCENT_ABOVE_100) || type.equals(TYPE_PERCENT_BELOW_100)) {
                return new Double(stepSize * 100);
            }
        }
        return stepSize;
    }

    private static final String SELECT_METAPARAMETER = "select METAPARAMETER.taskId,METAPARAMETER.indicatorId,METAPARAMETER.sequence,METAPARAMETER.minVal,METAPARAMETER.maxVal,METAPARAMETER.defaultVal,METAPARAMETER.stepSize,METAPARAMETER.type,METAPARAMETER.name,METAPARAMETER.description FROM METAPARAMETER ORDER BY taskId asc, sequence asc";

    /**
     * Columns are read by position in the order of SELECT_METAPARAMETER, so the query and this
     * constructor must change together; getInt yields 0 for SQL NULL, so the ids are never null
     * here.
     */
    private MetaParameter(ResultSet resultSet) throws SQLException {
        taskId = resultSet.getInt(1);
        indicatorId = resultSet.getInt(2);
        sequence = resultSet.getInt(3);
        minVal = Utility.getDouble(resultSet, 4);
        maxVal = Utility.getDouble(resultSet, 5);
        defaultVal = Utility.getDouble(resultSet, 6);
        stepSize = Utility.getDouble(resultSet, 7);
        type = resultSet.getString(8);
        name = resultSet.getString(9);
        description = resultSet.getString(10);
    }

    /**
     * lesen der Parametermetadaten aus der Datenbank
     */
    public static void readMetaParametersFromDB(DB.ClassedConfigCB config) {
        PreparedStatement stmt = null;
        List<MetaParameter> newMeta = new ArrayList<MetaParameter>();
        ResultSet resultSet = null;
        try {
            // The statement is always passed to DB.putStatement in the finally block, whether or
            // not the query succeeds, after the result set has been closed; a runtime exception
            // from a row still runs that block, then propagates and leaves the old list.
            stmt = DB.getStatement("ReadAlertserver", config, SELECT_METAPARAMETER);
            resultSet = stmt.executeQuery();
            while (resultSet.next()) {
                newMeta.add(new MetaParameter(resultSet));
            }
            // Only a complete read replaces the list; after an SQLException the previous list stays.
            metaParameters = newMeta;
        } catch (SQLException e) {
            LOGGER.log(Level.WARNING, "Could not Read MetaParameters", e);
        } finally {
            if (resultSet != null) {
                try {
                    resultSet.close();
                } catch (SQLException e) {
                    LOGGER.log(Level.WARNING, "SQLE while closing ResultSet", e);
                }
            }
            DB.putStatement(stmt);
        }
    }

    public String toString() {
        return "[Meta " + taskId + ":" + indicatorId + ":" + name + "]";
    }
}
