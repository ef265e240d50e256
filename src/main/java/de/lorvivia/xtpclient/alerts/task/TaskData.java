/*
 * Holds one alert task as received from the alert server and keeps the client-wide list of valid
 * tasks that tables and trees show. Server messages enter through the static handle methods. A
 * task list is parsed task by task from tags suffixed with the task's index and then swapped in on
 * the Swing event thread. Subscription changes and add-task answers update single tasks or pending
 * sub-tasks. A task's dataChanged calls are routed to the table model through a shared global hub
 * that every swapped-in task registers, and parsed ISIN tasks start quote lookups whose answers
 * replace their display symbols later on the event thread.
 */
package de.lorvivia.xtpclient.alerts.task;

import de.lorvivia.clienttoolkit.table.GeneralAbstractTableModel;
import de.lorvivia.toolkit.ExchQuoteInfo;
import de.lorvivia.toolkit.ExchangeSet;
import de.lorvivia.toolkit.TMsg;
import de.lorvivia.toolkit.TMsgParser;
import de.lorvivia.toolkit.alert.MetaParameter;
import de.lorvivia.toolkit.alert.SubTaskParameter;
import de.lorvivia.toolkit.alert.SubTaskParameterMap;
import de.lorvivia.toolkit.alert.Task;
import de.lorvivia.toolkit.alert.TaskNotCreatable;
import de.lorvivia.xtpclient.InstrumentExchange;
import de.lorvivia.xtpclient.InstrumentExchanges;
import de.lorvivia.xtpclient.LookupElement;
import de.lorvivia.xtpclient.LookupEvent;
import de.lorvivia.xtpclient.Messages;
import de.lorvivia.xtpclient.alerts.AlertTreePanel;
import de.lorvivia.xtpclient.alerts.ClassList;
import de.lorvivia.xtpclient.alerts.DataObject;
import de.lorvivia.xtpclient.alerts.IntegerList;
import de.lorvivia.xtpclient.alerts.TaskDataEvent;
import de.lorvivia.xtpclient.alerts.TaskDataListener;
import de.lorvivia.xtpclient.alerts.ValueList;
import de.lorvivia.xtpclient.net.AlertNetHandler;
import de.lorvivia.xtpclient.net.QuoteNetHandler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JComboBox;
import javax.swing.SwingUtilities;
import javax.swing.tree.TreeNode;

/**
 * Implements the toolkit Task; identity is the pair of task name and owner (see equals), not the
 * server id.
 */
public final class TaskData extends DataObject implements Task {
    private static final Logger L = Logger.getLogger(TaskData.class.getName());

    public static final int MAX_MESSAGE_LENGTH = 500;
    public static final int MAX_DESCRIPTION_LENGTH = 250;

    /**
     * Shared listener hub: each task in the valid list registers it, and the table model registers
     * on it, so a task's dataChanged call can reach the table without the model listening to each
     * task.
     */
    private static final CascadableDataObject globalTaskList = new CascadableDataObject();
    public static void addGlobalTaskDataListener(TaskDataListener toAdd) {
        globalTaskList.addTaskDataListener(toAdd);
    }
    public static void removeGlobalTaskDataListener(TaskDataListener toRemove) {
        globalTaskList.removeTaskDataListener(toRemove);
    }
    /**
     * Fires a change with the given bit level on the hub; the table model reacts only when the
     * level shares a bit with 3.
     */
    public static void globalTaskDataChanged(int Level) {
        globalTaskList.dataChanged(Level);
    }
    /**
     * Action group id meaning no subscription; also the value used when a parsed task has no
     * actionGroupId tag and when the table edit clears the cell.
     */
    public static final Integer ACTIONGROUP_NOT_SUBSCRIBED = -1;

    /**
     * Tasks last received from the server, in message order. Only ever replaced as a whole by
     * TasksToReplace on the event thread; table rows and tree nodes index into it.
     */
    private static List<TaskData> validTaskList = new ArrayList<TaskData>();
    /**
     * IX_definition for the columns. (only the necessary) <BR>
     * Remember to correct {@link TaskTableModel#localDef}.<BR>
     */
    public static final int IX_actionGroupId = 0;
    public static final int IX_owner = 1;
    public static final int IX_taskName = 2;
    public static final int IX_description = 3;
    public static final int IX_descriptionLink = 4;
    public static final int IX_message = 5;
    public static final int IX_id = 6;
    public static final int IX_taskType = 7;
    public static final int IX_instrumentType1 = 8;
    public static final int IX_instrumentParameter1 = 9;
    public static final int IX_exchangeType1 = 10;
    public static final int IX_exchangeParameter1 = 11;
    public static final int IX_isHomeExchange1 = 12;
    public static final int IX_instrumentType2 = 13;
    public static final int IX_instrumentParameter2 = 14;
    public static final int IX_exchangeType2 = 15;
    public static final int IX_exchangeParameter2 = 16;
    public static final int IX_isHomeExchange2 = 17;
    public static final int IX_useReversedToo = 18;
    public static final int IX_allCondition = 19;
    public static final int IX_lifeCycle = 20;
    public static final int IX_revalidateInterval = 21;
    public static final int IX_masterTaskId = 22;
    public static final int IX_status = 23;
    // IF NOT ALL Items are used, you have to ensure, that the row number match the Value list (or
    // TaskTable}
    public static final int NUM_COLUMNS = 24;
    /**
     * Maps a column index to this task's value for TaskTableModel.getValueAt; unknown indexes log
     * a warning and yield null.
     */
    public Object getValue(int no) {
        switch (no) {
        case IX_actionGroupId:
            // The cell shows the IntegerList entry for the id rather than the raw number; if the
            // group list does not know the id yet, the '---' not-subscribed entry is shown and
            // only an info line is logged.
            IntegerList.Value val = ActionGroups.getValueByName(getActionGroupId());
            if (val == null) {
                val = ActionGroups.getValueByName(ACTIONGROUP_NOT_SUBSCRIBED);
                L.info(":ActionGroup " + getActionGroupId()
                        + " unknown. (may occour as allowed race condition directly after Alertserver connect)");
            }
            return val;
        case IX_owner:
            return getOwner();
        case IX_taskName:
            return getTaskName();
        case IX_description:
            // Description and message are flattened to one line for the table cell after sub-task
            // parameters are filled in.
            return stripLineBreak(getPreparedDescription());
        case IX_descriptionLink:
            return getDescriptionLink();
        case IX_id:
            return getId();
        case IX_instrumentParameter1:
            return getInstrumentParameter1();
        case IX_instrumentParameter2:
            return getInstrumentParameter2();
        case IX_instrumentType1:
            return getInstrumentType1Char();
        case IX_instrumentType2:
            return getInstrumentType2Char();
        case IX_lifeCycle:
            return getLifeCycle();
        case IX_exchangeParameter1:
            return getExchangeParameter1();
        case IX_exchangeParameter2:
            return getExchangeParameter2();
        case IX_exchangeType1:
            return getExchangeType1Char();
        case IX_exchangeType2:
            return getExchangeType2Char();
        case IX_isHomeExchange1:
            return getIsHomeExchange1();
        case IX_isHomeExchange2:
            return getIsHomeExchange2();
        case IX_message:
            return stripLineBreak(getPreparedTaskMessage());
        case IX_allCondition:
            return getAllCondition();
        case IX_revalidateInterval:
            return getRevalidateInterval();
        case IX_useReversedToo:
            return getUseReversedToo();
        case IX_masterTaskId:
            return getMasterTaskId();
        case IX_taskType:
            return getTaskType();
        case IX_status:
            return getStatus();
        default:
            L.warning("TaskData Column No " + no + " not defined");
            return null;

        }
    }

    /**
     * Strip all line breaks.
     * <p>
     * Used with the description and message columns.
     * 
     * @param toStrip The text to clean.
     * @return the cleaned text.
     */
    public static String stripLineBreak(String toStrip) {
        // The alternation tries \r\n first, so a Windows break becomes one space, not two:
        // "a\r\nb" gives "a b", while "a\n\nb" gives "a  b". A null argument throws
        // NullPointerException.
        return toStrip.replaceAll("\r\n|\n|\r", " ");
    }

    /**
     * Swing table over validTaskList, one row per task and NUM_COLUMNS columns. Only the action
     * group column is editable, and editing it sends the new subscription to the server.
     */
    public static class TaskTableModel extends GeneralAbstractTableModel implements TaskDataListener {
        /**
         * Per-column resource key and value class; the header text is looked up on each
         * getColumnName call, not cached.
         */
        static private final class LocalColumnDef {
            private final String id;
            public final Class<?> valueClass;
            private LocalColumnDef(String id, Class<?> valueClass) {
                this.id = id;
                this.valueClass = valueClass;
            }
            public String getName() {
                // Key pattern is TaskData.<id>ColumnName, e.g. TaskData.ownerColumnName; the ids
                // are the strings passed below, so several exchange columns use keys such as
                // marketType1 or isHomeMarket2.
                return Messages.getString("TaskData." + id + "ColumnName");
            }
        }
        static private final LocalColumnDef[] localDef = new LocalColumnDef[NUM_COLUMNS];
        static {
            // Fills localDef by index so each slot lines up with its IX_ constant; a byte counter
            // covers the 24 columns, and an index without a case is only logged, leaving that slot
            // null.
            for (byte i = 0; i < NUM_COLUMNS; i++) {
                switch (i) {
                case IX_actionGroupId:
                    localDef[i] = new LocalColumnDef("actionGroupId", String.class);
                    break;
                case IX_owner:
                    localDef[i] = new LocalColumnDef("owner", String.class);
                    break;
                case IX_taskName:
                    localDef[i] = new LocalColumnDef("taskName", String.class);
                    break;
                case IX_description:
                    localDef[i] = new LocalColumnDef("description", String.class);
                    break;
                case IX_id:
                    localDef[i] = new LocalColumnDef("id", Integer.class);
                    break;
                case IX_instrumentParameter1:
                    localDef[i] = new LocalColumnDef("instrumentParameter1", String.class);
                    break;
                case IX_instrumentParameter2:
                    localDef[i] = new LocalColumnDef("instrumentParameter2", String.class);
                    break;
                case IX_instrumentType1:
                    localDef[i] = new LocalColumnDef("instrumentType1", Character.class);
                    break;
                case IX_instrumentType2:
                    localDef[i] = new LocalColumnDef("instrumentType2", Character.class);
                    break;
                case IX_lifeCycle:
                    localDef[i] = new LocalColumnDef("lifeCycle", Character.class);
                    break;
                case IX_exchangeParameter1:
                    localDef[i] = new LocalColumnDef("marketParameter1", String.class);
                    break;
                case IX_exchangeParameter2:
                    localDef[i] = new LocalColumnDef("exchangeParameter2", String.class);
                    break;
                case IX_exchangeType1:
                    localDef[i] = new LocalColumnDef("marketType1", Character.class);
                    break;
                case IX_exchangeType2:
                    localDef[i] = new LocalColumnDef("marketType2", Character.class);
                    break;
                case IX_descriptionLink:
                    localDef[i] = new LocalColumnDef("descriptionLink", String.class);
                    break;
                case IX_taskType:
                    localDef[i] = new LocalColumnDef("taskType", String.class);
                    break;
                case IX_message:
                    localDef[i] = new LocalColumnDef("message", String.class);
                    break;
                case IX_isHomeExchange1:
                    localDef[i] = new LocalColumnDef("isHomeExchange1", Boolean.class);
                    break;
                case IX_isHomeExchange2:
                    localDef[i] = new LocalColumnDef("isHomeMarket2", Boolean.class);
                    break;
                case IX_allCondition:
                    localDef[i] = new LocalColumnDef("allCondition", Character.class);
                    break;
                case IX_revalidateInterval:
                    localDef[i] = new LocalColumnDef("revalidateInterval", Long.class);
                    break;
                case IX_useReversedToo:
                    localDef[i] = new LocalColumnDef("useReversedToo", Boolean.class);
                    break;
                case IX_masterTaskId:
                    localDef[i] = new LocalColumnDef("masterTaskId", Integer.class);
                    break;
                case IX_status:
                    localDef[i] = new LocalColumnDef("status", Character.class);
                    break;
                default:
                    L.warning("TaskData Column No " + i + " not defined");
                }
            }
        }
        public TaskTableModel() {
            // Registering in the constructor means each model instance receives global task events
            // from the moment it exists.
            addGlobalTaskDataListener(this);
        }
        public int getColumnCount() {
            return NUM_COLUMNS;
        }
        
        /**
         * Bit mask of event levels that trigger a full refresh: 3 covers bits 0 and 1, so levels 2
         * and 15 refresh, while 4 or 8 alone do not.
         */
        private static final int LISTENING_EVENTS = 3;
        
        /**
         * Re-entrance guard, set while fireTableDataChanged runs, so an event raised from inside
         * the refresh on the same thread is dropped instead of recursing.
         */
        private boolean changeing = false;
        public void taskDataChanged(TaskDataEvent event) {
            if (changeing) {
                if (L.isLoggable(Level.FINEST))
                    L.finest("Event " + event + ", preventing recursive");
                return;
            }
            changeing = true;
            if (L.isLoggable(Level.FINEST)) {
                L.finest("Event " + event + " fireing TableDataChanged:");
            }
            // Example: a symbol update fires level 2, 2 & 3 = 2, so the whole table is redrawn;
            // there are no per-row updates.
            if ((event.level & LISTENING_EVENTS) != 0)
                fireTableDataChanged();
            changeing = false;
        }
        public String getColumnName(int column) {
            // Column must be within 0..NUM_COLUMNS-1; the header comes from the resource bundle
            // via LocalColumnDef.
            return localDef[column].getName();
        }
        public int getRowCount() {
            return validTaskList.size();
        }
        public Object getValueAt(int rowIndex, int columnIndex) {
            // Rows are positions in validTaskList, so a row index is only meaningful until the
            // next list replacement.
            TaskData row = validTaskList.get(rowIndex);
            return row.getValue(columnIndex);
        }
        @Override
        public Class<?> getColumnClass(int columnIndex) {
            return localDef[columnIndex].valueClass;
        }
        public boolean isCellEditable(int rowIndex, int columnIndex) {
            // IX_actionGroupId is 0, the same column setValueAt checks with a literal.
            return (columnIndex == IX_actionGroupId);
        }
        public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
            try {
                if (L.isLoggable(Level.FINEST))
                    L.finest("Value " + aValue + " row " + rowIndex + " column " + columnIndex);
                if (columnIndex != 0)
                    return;
                // The editor must hand in an IntegerList.Value; any other type throws
                // ClassCastException, which the catch below logs.
                IntegerList.Value val = (IntegerList.Value) aValue;
                TaskData myTask = validTaskList.get(rowIndex);
                if (myTask == null) {
                    L.warning("Requested non-Existant Task Row No" + rowIndex);
                    return;
                }
                Integer newActionGroup;
                // A cleared cell (null) means unsubscribe; otherwise the entry's protocol field
                // carries the numeric group id.
                if (val == null) {
                    newActionGroup = ACTIONGROUP_NOT_SUBSCRIBED;
                } else {
                    newActionGroup = val.protocol;
                }
                // Sends to the server and updates locally; nothing is sent when the id is
                // unchanged.
                myTask.setAndSendActionGroupId(newActionGroup);
            } catch (Exception e) {
                L.log(Level.WARNING, "Exception in "
                        + (aValue != null ? "aValue of Class " + aValue.getClass().getName() : "aValue is null") + "Value '"
                        + aValue + "' row " + rowIndex + " column " + columnIndex, e);
            }
        }
        /**
         * Same row mapping as getValueAt.
         */
        public TaskData getTaskData(int row) {
            return validTaskList.get(row);
        }
    }

    private Integer id;
    private String owner;
    private String taskName;
    private String taskType;
    /**
     * Single-letter type codes; InstrumentTypes and ExchangeTypes below list them ('S'
     * single/ISIN, 'G' group).
     */
    private Character instrumentType1;
    private String instrumentParameter1;
    private Character exchangeType1;
    private String exchangeParameter1;
    /**
     * Home-exchange flags are primitive, so they read as false when the tag is missing, unlike the
     * boxed fields that read as null.
     */
    private boolean isHomeExchange1;
    private Character instrumentType2;
    private String instrumentParameter2;
    private Character exchangeType2;
    private String exchangeParameter2;
    private boolean isHomeExchange2;
    private Boolean useReversedToo;
    private String description;
    private String descriptionLink;
    /**
     * Status code checked by statusAllowsEdit and statusAllowsClone against the STATUS_ constants.
     */
    private Character status;
    /**
     * Non-null marks a sub-task; it then drives parameter parsing, serializing and the
     * meta-parameter lookup.
     */
    private Integer masterTaskId;
    private Integer actionGroupId;
    private Character allCondition;
    private Character lifeCycle;
    private String message;
    private Long revalidateInterval;
    /**
     * Sub-task parameters; null for tasks built by the field constructor until setParameters or
     * copy assigns them.
     */
    private SubTaskParameterMap parameters;
    /**
     * Field-by-field constructor used by copy and the default template; it leaves parameters, the
     * prepared texts and the symbols null and, unlike the message constructor, starts no symbol
     * lookup.
     */
    public TaskData(Integer id, String owner, String taskName, String taskType,
            Character instrumentType1, String instrumentParameter1, Character exchangeType1,
            String exchangeParameter1, boolean isHomeExchange1, Character instrumentType2,
            String instrumentParameter2, Character exchangeType2, String exchangeParameter2,
            boolean isHomeExchange2, Boolean useReversedToo, String description, String descriptionLink,
            Character status, Integer actionGroupId, Character allCondition, Character lifeCycle,
            String message, Long revalidateInterval, Integer masterTaskId) {
        super();
        this.id = id;
        this.owner = owner;
        this.taskName = taskName;
        this.taskType = taskType;
        this.instrumentType1 = instrumentType1;
        this.instrumentParameter1 = instrumentParameter1;
        this.exchangeType1 = exchangeType1;
        this.exchangeParameter1 = exchangeParameter1;
        this.isHomeExchange1 = isHomeExchange1;
        this.instrumentType2 = instrumentType2;
        this.instrumentParameter2 = instrumentParameter2;
        this.exchangeType2 = exchangeType2;
        this.exchangeParameter2 = exchangeParameter2;
        this.isHomeExchange2 = isHomeExchange2;
        this.useReversedToo = useReversedToo;
        this.description = description;
        this.descriptionLink = descriptionLink;
        this.status = status;
        this.actionGroupId = actionGroupId;
        this.allCondition = allCondition;
        this.lifeCycle = lifeCycle;
        this.message = message;
        this.revalidateInterval = revalidateInterval;
        this.masterTaskId = masterTaskId;
    }
    
    /**
     * Template for new tasks: single ISIN on a single exchange, status 'A', action group 1,
     * condition 'A', life cycle 'O' and revalidate interval 3600; name and owner are filled in by
     * getDefaultTaskData.
     */
    private static TaskData defaultData = new TaskData((Integer)null, (String)null, (String)null, "SingleTask", 'S', (String)null, 'S', "", false, 'S', "", 'S', "", false, Boolean.FALSE,
            "", "", 'A', 1, 'A', 'O', "Exchange Message", 3600L, (Integer)null);
    
    /**
     * Returns a fresh copy so edits never touch the template; the owner becomes AlertNetHandler's
     * current username.
     */
    public static TaskData getDefaultTaskData(String taskName) {
        TaskData newData = defaultData.copy();
        newData.setTaskName(taskName);
        newData.setOwner(AlertNetHandler.getUsername());
        return newData;
    }

    /**
     * Reads task TaskNo from a task-list message; every tag name is Task_<field>.<TaskNo>, e.g.
     * Task_owner.3 for the fourth task, and the exchange fields use the market tag names.
     */
    public TaskData(TMsgParser msg, int TaskNo) throws TaskNotCreatable {
        id = msg.getTagAsInteger("Task_id." + TaskNo, null);
        owner = msg.getTag("Task_owner." + TaskNo);
        taskName = msg.getTag("Task_taskName." + TaskNo);
        taskType = msg.getTag("Task_taskType." + TaskNo);
        instrumentType1 = msg.getTagAsCharacter("Task_instrumentType1." + TaskNo, null);
        instrumentParameter1 = msg.getTag("Task_instrumentParameter1." + TaskNo);
        exchangeType1 = msg.getTagAsCharacter("Task_marketType1." + TaskNo, null);
        exchangeParameter1 = msg.getTag("Task_marketParameter1." + TaskNo);
        isHomeExchange1 = msg.getTagAsBoolean("Task_isHomeMarket1." + TaskNo, false);
        instrumentType2 = msg.getTagAsCharacter("Task_instrumentType2." + TaskNo, null);
        instrumentParameter2 = msg.getTag("Task_instrumentParameter2." + TaskNo);
        exchangeType2 = msg.getTagAsCharacter("Task_marketType2." + TaskNo, null);
        exchangeParameter2 = msg.getTag("Task_marketParameter2." + TaskNo);
        isHomeExchange2 = msg.getTagAsBoolean("Task_isHomeMarket2." + TaskNo, false);
        useReversedToo = msg.getTagAsBooleanObj("Task_useReversedToo." + TaskNo, null);
        // Description and message arrive as bytes decoded with the platform default charset;
        // fillMessage encodes them the same way.
        description = new String(msg.getTagAsBytes("Task_description." + TaskNo));
        descriptionLink = msg.getTag("Task_descriptionLink." + TaskNo);
        status = msg.getTagAsCharacter("Task_status." + TaskNo, null);
        masterTaskId = msg.getTagAsInteger("Task_masterTaskId." + TaskNo, null);
        // Only sub-tasks carry parameters, so parameters stays null for master tasks.
        if (masterTaskId != null) {
            parameters = SubTaskParameterMap.createFromMessage(this, msg, TaskNo);
        }
        // A task without the tag counts as not subscribed (-1) rather than null, so later equals
        // calls on actionGroupId have a non-null receiver.
        actionGroupId = msg.getTagAsInteger("Task_actionGroupId." + TaskNo, ACTIONGROUP_NOT_SUBSCRIBED);
        allCondition = msg.getTagAsCharacter("Task_allCondition." + TaskNo, null);
        lifeCycle = msg.getTagAsCharacter("Task_lifeCycle." + TaskNo, null);
        message = new String(msg.getTagAsBytes("Task_message." + TaskNo));
        revalidateInterval = msg.getTagAsLong("Task_revalidateInterval." + TaskNo, null);
        // Starts the asynchronous symbol lookups; answers may arrive after this task is already in
        // validTaskList.
        refreshSymbols();
    }

    /**
     * Writes the task using the same tag names the parsing constructor reads; masterTaskId and the
     * sub-task parameters are written only for sub-tasks.
     */
    public void fillMessage(TMsg msg, int TaskNo) {
        msg.addTag("Task_id." + TaskNo, id);
        msg.addTag("Task_owner." + TaskNo, owner);
        msg.addTag("Task_taskName." + TaskNo, taskName);
        msg.addTag("Task_taskType." + TaskNo, taskType);
        msg.addTag("Task_instrumentType1." + TaskNo, instrumentType1);
        msg.addTag("Task_instrumentParameter1." + TaskNo, instrumentParameter1);
        msg.addTag("Task_marketType1." + TaskNo, exchangeType1);
        msg.addTag("Task_marketParameter1." + TaskNo, exchangeParameter1);
        msg.addTag("Task_isHomeMarket1." + TaskNo, isHomeExchange1);
        msg.addTag("Task_instrumentType2." + TaskNo, instrumentType2);
        msg.addTag("Task_instrumentParameter2." + TaskNo, instrumentParameter2);
        msg.addTag("Task_marketType2." + TaskNo, exchangeType2);
        msg.addTag("Task_marketParameter2." + TaskNo, exchangeParameter2);
        msg.addTag("Task_isHomeMarket2." + TaskNo, isHomeExchange2);
        msg.addTag("Task_useReversedToo." + TaskNo, useReversedToo);
        // description and message must be non-null here; getBytes uses the platform default
        // charset.
        msg.addTag("Task_description." + TaskNo, description.getBytes());
        msg.addTag("Task_descriptionLink." + TaskNo, descriptionLink);
        msg.addTag("Task_status." + TaskNo, status);
        msg.addTag("Task_actionGroupId." + TaskNo, actionGroupId);
        msg.addTag("Task_allCondition." + TaskNo, allCondition);
        msg.addTag("Task_lifeCycle." + TaskNo, lifeCycle);
        msg.addTag("Task_message." + TaskNo, message.getBytes());
        msg.addTag("Task_revalidateInterval." + TaskNo, revalidateInterval);
        // parameters is set only by the parsing constructor, setParameters or copy().
        if (masterTaskId != null) {
            msg.addTag("Task_masterTaskId." + TaskNo, masterTaskId);
            parameters.fillMessage(msg, TaskNo);
        }
    }

    /**
     * Runs on the event thread to install a freshly parsed task list in one step, so readers on
     * that thread never see a half-built list.
     */
    private static final class TasksToReplace implements Runnable {
        private final List<TaskData> tasks;

        public TasksToReplace(List<TaskData> tasks) {
            this.tasks = tasks;
        }

        public void run() {
            // Replace, not merge: tasks missing from the new message disappear, and old objects
            // are no longer found by the lookups.
            validTaskList = tasks;
            listIsValid = true;
            for (TaskData taskData : tasks) {
                // Each new task registers the global hub, which is how per-task dataChanged calls
                // reach the table model.
                taskData.addTaskDataListener(globalTaskList);
            }
            // Level 15 sets the low four bits, so the table model (mask 3) refreshes.
            globalTaskDataChanged(15);
        }
    }
    /**
     * Applies a server-reported subscription change on the event thread; unlike
     * setAndSendActionGroupId it sends nothing back.
     */
    private static final class SubscriptionToChange implements Runnable {
        private final Integer actiongroupId_local;
        private final Integer taskId;

        private SubscriptionToChange(Integer actiongroupId, Integer taskId) {
            this.actiongroupId_local = actiongroupId;
            this.taskId = taskId;
        }

        public void run() {
            for (TaskData work : validTaskList) {
                if (work.id.equals(taskId)) {
                    // Already at that value, for instance after setAndSendActionGroupId set it
                    // locally; returning early avoids a second refresh.
                    if (work.actionGroupId.equals(actiongroupId_local))
                        return;
                    work.setActionGroupId(actiongroupId_local);
                    // Level 2 passes the table model's mask (2 & 3 = 2).
                    work.dataChanged(2);
                    return;
                }
            }
            L.log(Level.WARNING, "Could not find Task '" + taskId + "' to change actionGroupId");
        }
    }

    /**
     * Parses the whole list on the calling thread and hands the finished list to the event thread;
     * a task that throws TaskNotCreatable is logged and skipped so the rest still load.
     */
    public static void handleRequestTasks(final TMsgParser msg) {
        int numTasks = msg.getTagAsInt("num_Tasks", -1);
        List<TaskData> newTasks = new ArrayList<TaskData>(numTasks);
        TaskData o;
        for (int i = 0; i < numTasks; i++) {
            try {
                o = new TaskData(msg, i);
                newTasks.add(o);
            } catch (TaskNotCreatable e) {
                L.log(Level.WARNING, "Communication failure: in Task " + i + ":" + msg, e);
            }
        }
        // invokeLater keeps all writes to validTaskList on the event thread, matching the asserts
        // in the readers.
        SwingUtilities.invokeLater(new TasksToReplace(newTasks));
        L.info("Task Data received.");
    }

    public static void handleRequestActionGroup(final TMsgParser msg) {
        // Refreshes the shared ActionGroups list that the action group column resolves ids
        // against.
        ActionGroups.handleMessage(msg, "ActionGroup");
    }

    public static void handleSubscriptionChange(final TMsgParser msg) {
        Integer ag = msg.getTagAsInteger("actionGroupId", null);
        Integer idToChange = msg.getTagAsInteger("taskId", null);
        // Without an action group id the message is dropped; a missing taskId is passed on and
        // then matches no task, which only logs a warning.
        if (ag == null) {
            L.warning("received incomplete Message:" + msg);
            return;
        }
        SwingUtilities.invokeLater(new SubscriptionToChange(ag, idToChange));
    }

    /**
     * Sub-tasks waiting for the server's add-task answer, keyed by task name; the answer carries
     * the name as Task_taskName.0 and is matched back here.
     */
    private static final Map<String, SubTask> pendingSubTasks = Collections
            .synchronizedMap(new HashMap<String, SubTask>());

    public static boolean addPendingSubtask(String name, SubTask toAdd) {
        // The explicit lock makes check and put one step, so two callers with the same name cannot
        // both register; the second gets false and the first request keeps the slot.
        synchronized (pendingSubTasks) {
            if (!pendingSubTasks.containsKey(name)) {
                pendingSubTasks.put(name, toAdd);
                return true;
            }
            return false;
        }
    }

    public static Object removePendingTask(String name) {
        // Removes and returns the pending entry, or null if none is registered under that name.
        return pendingSubTasks.remove(name);
    }

    /**
     * Matches an add-task answer to its pending request by name and removes it, so a repeated
     * answer for the same name finds nothing and is only logged.
     */
    public static void handleAddTask(final TMsgParser msg) {
        String name = msg.getTag("Task_taskName.0");
        Object sender = TaskData.removePendingTask(name);
        if (sender == null) {
            L.warning("Task add Answer without Request!" + msg);
            return;
        } else if (sender instanceof SubTask) {
            SubTask sub = (SubTask) sender;
            Integer errorId = msg.getTagAsInteger("ERROR", null);
            // An ERROR tag of any value marks failure; the text from ERRORTEXT is passed to the
            // sub-task.
            if (errorId != null) {
                L.warning("Alertserver sended Error, message:" + msg);
                sub.taskAddFailed(msg.getTag("ERRORTEXT"));
                return;
            } else {
                sub.taskAddedSuccesfully();
                L.info("Added SubTask Data received.");
                return;
            }
        } else {
            L.warning("Type not implemented:" + sender.getClass() + ":" + sender);
            return;
        }
    }

    /**
     * False until the first task list is installed; volatile so a read from another thread sees
     * the update.
     */
    private static volatile boolean listIsValid = false;

    /**
     * Creates the list of TreeNodes for the AlertTreePanel.
     * <p>
     * <b>MUST</b> be called from the EventDispatch Thread (EDT).
     * 
     * @return the Nodes for all TaskData.
     */
    public static TreeNode createTreeNodes() {
        assert SwingUtilities.isEventDispatchThread();
        AlertTreePanel.TaskTreeNode rootNode = new AlertTreePanel.TaskTreeNode("Tasks");
        // Before the first list arrives only the empty root is returned.
        if (!listIsValid)
            return rootNode;
        TaskHeaderPanel task1 = null;
        for (TaskData taskData : validTaskList) {
            // One child node per task, in list order, each wrapping a new header panel for that
            // task.
            task1 = new TaskHeaderPanel(taskData);
            rootNode.add(new AlertTreePanel.TaskTreeNode(task1));
        }
        return rootNode;
    }

    /**
     * Get a task from the Server.
     * <p>
     * <b>MUST</b> be called from the EventDispatch Thread (EDT).
     * 
     * @param searchId The Id of the Task.
     * @return the task, or null when not found.
     */
    public static TaskData getValidTaskData(Integer searchId) {
        assert SwingUtilities.isEventDispatchThread();
        // Linear scan; the first task with an equal id wins.
        for (TaskData work : validTaskList) {
            if (work.id.equals(searchId)) {
                return work;
            }
        }
        return null;
    }

    /**
     * Get a Task from the Server.
     * 
     * <b>MUST</b> be called from the EventDispatch Thread (EDT).
     * 
     * @param owner The Owner.
     * @param TaskName the Name of the Task.
     * @return the Task, or null when not found.
     */
    public static TaskData getValidTaskData(String owner, String TaskName) {
        assert SwingUtilities.isEventDispatchThread();
        for (TaskData work : validTaskList) {
            // Matches the same pair that equals uses; the first match in list order wins.
            if (work.taskName.equals(TaskName) && work.owner.equals(owner)) {
                return work;
            }
        }
        return null;
    }

    /**
     * Life cycle codes mapped to display labels; 'O' is the template default.
     */
    public static final ValueList LifeCyles = new ValueList();
    static {
        LifeCyles.put('O', "Once");
        LifeCyles.put('T', "per Interval");
        LifeCyles.put('D', "Once per Day");
    }
    /**
     * Only 'S' instruments are looked up in refreshSymbol; 'G' tasks keep the raw instrument
     * parameter as their symbol.
     */
    public static final ValueList InstrumentTypes = new ValueList();
    static {
        InstrumentTypes.put('S', "ISIN");
        InstrumentTypes.put('G', "Index (each Instrument)");
    }
    public static final ValueList ExchangeTypes = new ValueList();
    static {
        ExchangeTypes.put('S', "Single");
        ExchangeTypes.put('G', "Group");
    }
    /**
     * Protocol names with labels and client classes; taskTypeAllowesCloneOrEdit does not list
     * 'AllCompareTask', so tasks of that type are neither clonable nor editable, and
     * getTaskTypeDefinition returns null for them.
     */
    public static final ClassList TaskTypes = new ClassList();
    static {
        TaskTypes.put("SingleTask", "Single", ClientSimpleTask.class);
        TaskTypes.put("AllCompareTask", "Compare each instrument 1 with each 2", ClientCompareEachTask.class);
    }
    /**
     * Starts with only the not-subscribed entry '---' so the column can render before the server
     * sends the groups; handleRequestActionGroup fills it later.
     */
    public static final IntegerList ActionGroups = new IntegerList();
    static {
        List<IntegerList.Value> newValues = new ArrayList<IntegerList.Value>(1);
        newValues.add(new IntegerList.Value(ACTIONGROUP_NOT_SUBSCRIBED, "---"));
        ActionGroups.put(newValues);
    }
    public static final ValueList States = new ValueList();
    static {
        States.put('A', "Active");
        States.put('I', "Inactive");
    }
    
    /**
     * 'A' allows edit and clone, 'E' edit only, 'C' clone only; 'N' matches neither check.
     */
    public static final Character STATUS_ALL_ALLOWED    = 'A';
    public static final Character STATUS_NOTHING_ALLOWED = 'N';
    public static final Character STATUS_CLONE_ALLOWED = 'C';
    public static final Character STATUS_EDIT_ALLOWED = 'E';
    
    /**
     * Prepared description: the description with the sub task parameters filled in.
     */
    private String preparedDescription;
    /**
     * Message with parameters filled in, cached under the same rule as preparedDescription;
     * cleared by resetPreparedMessage after a symbol update.
     */
    private String preparedTaskMessage;
    /**
     * Display symbols for instruments 1 and 2; they start as the raw instrument parameter and are
     * replaced by lookup results.
     */
    private String symbol1;
    private String symbol2;

    
    /**
     * Goes through the field constructor; parameters is shared by reference, and the prepared
     * texts and symbols start null in the copy, so it recomputes them.
     */
    public TaskData copy() {
        TaskData newData = new TaskData(id, owner, taskName, taskType, 
                instrumentType1, instrumentParameter1, exchangeType1,
                exchangeParameter1, isHomeExchange1, instrumentType2, instrumentParameter2,
                exchangeType2, exchangeParameter2, isHomeExchange2, useReversedToo,
                description, descriptionLink, status, actionGroupId, allCondition,
                lifeCycle, message, revalidateInterval, masterTaskId);
        newData.parameters = parameters;
        return newData;
    }
    
    /**
     * Copies the editable fields from another task; masterTaskId, parameters, symbols and the
     * cached prepared texts keep their values, and no change event is fired.
     */
    public void setValues(TaskData values) {
        id = values.id;
        owner = values.owner;
        taskName = values.taskName;
        taskType = values.taskType;
        instrumentType1 = values.instrumentType1;
        instrumentParameter1 = values.instrumentParameter1;
        exchangeType1 = values.exchangeType1;
        exchangeParameter1 = values.exchangeParameter1;
        isHomeExchange1 = values.isHomeExchange1;
        instrumentType2 = values.instrumentType2;
        instrumentParameter2 = values.instrumentParameter2;
        exchangeType2 = values.exchangeType2;
        exchangeParameter2 = values.exchangeParameter2;
        isHomeExchange2 = values.isHomeExchange2;
        useReversedToo = values.useReversedToo;
        description = values.description;
        descriptionLink = values.descriptionLink;
        status = values.status;
        actionGroupId = values.actionGroupId;
        allCondition = values.allCondition;
        lifeCycle = values.lifeCycle;
        message = values.message;
        revalidateInterval = values.revalidateInterval;
   }
    
    
    /**
     * @return true if the Task is from this user.
     */
    public boolean isOwnTask() {
        // Owner must equal the current username exactly.
        return owner.equals(AlertNetHandler.getUsername());
    }
    
    /**
     * @return true, if editting is allowed.
     */
    public boolean editIsAllowed() {
        // Editing needs all four: a sub-task, owned by this user, a type accepted by
        // taskTypeAllowesCloneOrEdit, and status 'A' or 'E'. Example: an own SingleTask sub-task
        // with status 'C' returns false.
        if (!isSubTask())
            return false;
        if (!isOwnTask())
            return false;
        if (!taskTypeAllowesCloneOrEdit(taskType))
            return false;
        return statusAllowsEdit(status);
    }
    /**
     * @return false, if the task type or the status forbids it.
     */
    public boolean cloneIsAllowed() {
        // Cloning ignores ownership and sub-task state: any accepted type with status 'A' or 'C'
        // may be cloned.
        return taskTypeAllowesCloneOrEdit(taskType) && statusAllowsClone(status);
    }

    /**
     * @return the most possible default action you can do on this task.
     */
    public int getDefaultAction() {
        // Returns 2 for edit, 1 for clone, 0 for none. Example: another user's GroupTask with
        // status 'A' is not editable but clonable, so 1; with status 'N' it gives 0.
        if (isOwnTask() && editIsAllowed()) {
            return 2;
        } else if (cloneIsAllowed()) {
            return 1;
        } else {
            return 0;
        }
    }
    
    private static boolean statusAllowsEdit(Character status) {
        return (status.equals(TaskData.STATUS_ALL_ALLOWED) || status.equals(TaskData.STATUS_EDIT_ALLOWED));
    }

    private static boolean statusAllowsClone(Character status) {
        return (status.equals(TaskData.STATUS_ALL_ALLOWED) || status.equals(TaskData.STATUS_CLONE_ALLOWED));
    }

    
    @Override
    public String toString() {
        return taskName;
    }

    public SubTaskParameter getSubTaskParameterToIndicator(Integer indicatorId) {
        return parameters.getSubTaskParameterToIndicator(indicatorId);
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof TaskData)) {
            return false;
        }
        TaskData other = (TaskData) obj;
        // Equal when name and owner match, regardless of id; hashCode uses the name only, which
        // stays consistent with this.
        return taskName.equals(other.taskName) && owner.equals(other.owner);
    }
    @Override
    public int hashCode() {
        return taskName.hashCode();
    }
    
    /**
     * @return true if the tasklevel allows more than one exchange
     */
    public boolean multipleExchangesPossible() {
        // Only SingleTask is limited to one exchange and one instrument; every other type, unknown
        // ones included, allows more.
        return !"SingleTask".equals(taskType);
    }
    /**
     * @return true if the tasklevel allows a single exchange
     *         (Or, if false, multiple exchanges are needed!)
     */
    public boolean singleExchangePossible() {
        // MassCompareTask is the only type that needs several exchanges.
        return !"MassCompareTask".equals(taskType);
    }
    
    /**
     * @return true if the tasklevel allows more than one instrument
     */
    public boolean multipleInstrumentsPossible() {
        return !"SingleTask".equals(taskType);
    }

    /**
     * Returns null and logs a warning for any type not listed, e.g. 'AllCompareTask'.
     */
    public String getTaskTypeDefinition() {
        if (taskType.equals("GroupTask"))
            return "Each Instrument on each Exchange will be one Alert.";
        if (taskType.equals("SummarizeTask") || taskType.equals("SummaryTask"))
            return "Each instrument will be one Alert, based on the summary from the Exchanges.";
        if (taskType.equals("MassCompareTask"))
            return "Each Instrument will be compared between the different Exchanges.";
        if (taskType.equals("SingleTask"))
            return "Only one Instrument on one Exchange.";
        L.warning("No definition for TaskType '" + taskType + "' implemented in SimpleAdmin");
        return null;
    }

    /**
     * Check if the task type allow cloning or editing.
     * <p>
     * Check only the TaskType, not including dependencies.
     * 
     * @param taskType the type of the task.
     * @return true, if the tasktype allows cloning/editing
     */
    private static boolean taskTypeAllowesCloneOrEdit(String taskType) {
        return (taskType.equals("GroupTask")
                || taskType.equals("SummarizeTask") || taskType.equals("SummaryTask")
                || taskType.equals("SingleTask") || taskType.equals("MassCompareTask"));
    }

    /**
     * Set, and send to the server.
     * <p>
     * <b>MUST</b> be called from the EventDispatch Thread (EDT).
     * 
     * @param newActionGroupId - the new Value.
     */
    public void setAndSendActionGroupId(Integer newActionGroupId) {
        // The local value changes right after the message is queued, without waiting for the
        // server, and level 2 then refreshes the table.
        assert SwingUtilities.isEventDispatchThread(); 
        if (this.actionGroupId.equals(newActionGroupId))
            return;
        // Message type 'S' carries the task id and the new group id; handleSubscriptionChange
        // reads the same tag names on the way back.
        TMsg subscription = new TMsg("S");
        subscription.addTag("taskId", this.getId());
        subscription.addTag("actionGroupId", newActionGroupId);
        AlertNetHandler.sendMsgPerQueue(subscription);
        this.actionGroupId = newActionGroupId;
        dataChanged(2);
   }

    public boolean isSubTask() {
        return masterTaskId != null;
    }

    /**
     * The JComboBox overloads take the protocol code of the box's selection through the list
     * helpers, passing the current value along; none of the setters fire a change event.
     */
    public void setInstrumentType1(JComboBox box) {
        this.instrumentType1 = ValueList.getSelectedProtocol(box, instrumentType1);
    }
    public void setInstrumentType2(JComboBox box) {
        this.instrumentType2 = ValueList.getSelectedProtocol(box, instrumentType2);
    }
    public void setLifeCycle(JComboBox box) {
        this.lifeCycle = ValueList.getSelectedProtocol(box, lifeCycle);
    }
    public void setExchangeType1(JComboBox box) {
        this.exchangeType1 = ValueList.getSelectedProtocol(box, exchangeType1);
    }
    public void setExchangeType2(JComboBox box) {
        this.exchangeType2 = ValueList.getSelectedProtocol(box, exchangeType2);
    }
    public void setActionGroupId(JComboBox box) {
       this.actionGroupId = IntegerList.getSelectedProtocol(box, actionGroupId);
    }
    public void setAllCondition(JComboBox box) {
        this.allCondition = ValueList.getSelectedProtocol(box, allCondition);
    }
    public void setStatus(JComboBox box) {
        this.status = ValueList.getSelectedProtocol(box, status);
    }
    public void setTaskType(JComboBox box) {
        this.taskType = ClassList.getSelectedProtocol(box, taskType);
    }

    
    
    /**
     * Fills sub-task parameters into the description. The result is cached only once
     * MetaParameter.isComplete(), so text built before that is rebuilt on every call;
     * resetPreparedMessage does not clear this cache.
     */
    public String getPreparedDescription() {
        if (preparedDescription != null)
            return preparedDescription;
        if (MetaParameter.isComplete()) {
            StringBuilder build = new StringBuilder(getDescription());
            SubTaskParameterMap.prepareText(build, this);
            preparedDescription = build.toString();
            L.finest(preparedDescription);
            return preparedDescription;
        } else {
            StringBuilder build = new StringBuilder(getDescription());
            SubTaskParameterMap.prepareText(build, this);
            L.finest(":Not stored" + build);
            return build.toString();
        }
    }
    public String getDescription() {
        return description;
    }
    public String getDescriptionLink() {
        return descriptionLink;
    }
    public Integer getId() {
        return id;
    }
    public boolean getIsHomeExchange1() {
        return isHomeExchange1;
    }
    public boolean getIsHomeExchange2() {
        return isHomeExchange2;
    }
    public String getOwner() {
        return owner;
    }
    public Boolean getUseReversedToo() {
        return useReversedToo;
    }
    /**
     * @param description the description to set
     */
    public void setDescription(String description) {
        this.description = description;
    }
    /**
     * @param descriptionLink the descriptionLink to set
     */
    public void setDescriptionLink(String descriptionLink) {
        this.descriptionLink = descriptionLink;
    }
    /**
     * @param id the id to set
     */
    public void setId(Integer id) {
        this.id = id;
    }
    /**
     * @param isHomeExchange1 the isHomeExchange1 to set
     */
    public void setIsHomeExchange1(boolean isHomeExchange1) {
        this.isHomeExchange1 = isHomeExchange1;
    }
    /**
     * @param isHomeExchange2 the isHomeExchange2 to set
     */
    public void setIsHomeExchange2(boolean isHomeExchange2) {
        this.isHomeExchange2 = isHomeExchange2;
    }
    /**
     * @param owner the owner to set
     */
    private void setOwner(String owner) {
        this.owner = owner;
    }
    /**
     * Set SubTaskParameters.
     * 
     * @param parameters the parameters to set
     */
    protected void setParameters(Map<Integer, SubTaskParameter> parameters) {
        // Wraps the given map in a new SubTaskParameterMap, replacing any earlier parameters.
        this.parameters = new SubTaskParameterMap(parameters);
    }
    /**
     * @param useReversedToo the useReversedToo to set
     */
    public void setUseReversedToo(Boolean useReversedToo) {
        this.useReversedToo = useReversedToo;
    }
    /**
     * @param actionGroupId the actionGroupId to set
     */
    public void setActionGroupId(Integer actionGroupId) {
        this.actionGroupId = actionGroupId;
    }
    /**
     * @param allCondition the allCondition to set
     */
    public void setAllCondition(Character allCondition) {
        this.allCondition = allCondition;
    }
    /**
     * @param instrumentParameter1 the instrumentParameter1 to set
     */
    public void setInstrumentParameter1(String instrumentParameter1) {
        this.instrumentParameter1 = instrumentParameter1;
    }
    /**
     * @param instrumentParameter2 the instrumentParameter2 to set
     */
    public void setInstrumentParameter2(String instrumentParameter2) {
        this.instrumentParameter2 = instrumentParameter2;
    }
    /**
     * @param instrumentType1 the instrumentType1 to set
     */
    public void setInstrumentType1(Character instrumentType1) {
        this.instrumentType1 = instrumentType1;
    }
    /**
     * @param instrumentType2 the instrumentType2 to set
     */
    public void setInstrumentType2(Character instrumentType2) {
        this.instrumentType2 = instrumentType2;
    }
    /**
     * @param lifeCycle the lifeCycle to set
     */
    public void setLifeCycle(Character lifeCycle) {
        this.lifeCycle = lifeCycle;
    }
    /**
     * @param exchangeParameter1 the exchangeParameter1 to set
     */
    public void setExchangeParameter1(String exchangeParameter1) {
        this.exchangeParameter1 = exchangeParameter1;
    }
    /**
     * @param exchangeParameter2 the exchangeParameter2 to set
     */
    public void setExchangeParameter2(String exchangeParameter2) {
        this.exchangeParameter2 = exchangeParameter2;
    }
    /**
     * @param exchangeType1 the exchangeType1 to set
     */
    public void setExchangeType1(Character exchangeType1) {
        this.exchangeType1 = exchangeType1;
    }
    /**
     * @param exchangeType2 the exchangeType2 to set
     */
    public void setExchangeType2(Character exchangeType2) {
        this.exchangeType2 = exchangeType2;
    }
    /**
     * @param message the message to set
     */
    public void setMessage(String message) {
        this.message = message;
    }
    /**
     * @param revalidateInterval the revalidateInterval to set
     */
    public void setRevalidateInterval(Long revalidateInterval) {
        this.revalidateInterval = revalidateInterval;
    }
    /**
     * @param status the status to set
     */
    public void setStatus(Character status) {
        this.status = status;
    }
    /**
     * @param taskName the taskName to set
     */
    public void setTaskName(String taskName) {
        this.taskName = taskName;
    }
    /**
     * @param taskType the taskType to set
     */
    public void setTaskType(String taskType) {
        this.taskType = taskType;
    }


    public Integer getActionGroupId() {
        return actionGroupId;
    }

    public Character getAllCondition() {
        return allCondition;
    }
    public String getInstrumentParameter1() {
        return instrumentParameter1;
    }
    public String getInstrumentParameter2() {
        return instrumentParameter2;
    }
    public Character getInstrumentType1Char() {
        return instrumentType1;
    }
    public Character getInstrumentType2Char() {
        return instrumentType2;
    }
    public Character getLifeCycle() {
        return lifeCycle;
    }
    public String getExchangeParameter1() {
        return exchangeParameter1;
    }
    public String getExchangeParameter2() {
        return exchangeParameter2;
    }
    public Character getExchangeType1Char() {
        return exchangeType1;
    }
    public Character getExchangeType2Char() {
        return exchangeType2;
    }
    public String getMessage() {
        return message;
    }
    public Long getRevalidateInterval() {
        return revalidateInterval;
    }
    public Character getStatus() {
        return status;
    }
    public Integer getMasterTaskId() {
        return masterTaskId;
    }
    public String getTaskName() {
        return taskName;
    }
    public String getTaskType() {
        return taskType;
    }
    /**
     * Same caching rule as getPreparedDescription, but cleared by resetPreparedMessage when a
     * symbol lookup answers.
     */
    public String getPreparedTaskMessage() {
        if (preparedTaskMessage != null)
            return preparedTaskMessage;
        if (MetaParameter.isComplete()) {
            StringBuilder build = new StringBuilder(getMessage());
            SubTaskParameterMap.prepareText(build, this);
            preparedTaskMessage = build.toString();
            L.finest(preparedTaskMessage);
            return preparedTaskMessage;
        } else {
            StringBuilder build = new StringBuilder(getMessage());
            SubTaskParameterMap.prepareText(build, this);
            return build.toString();
        }
    }
    public void resetPreparedMessage() {
        preparedTaskMessage = null;
    }
    public SubTaskParameterMap getSubTaskParameters() {
        return parameters;
    }
    public List<MetaParameter> getMetaParameters() {
        // Meta parameters belong to the master task, so a sub-task asks with its master's id.
        return MetaParameter.getMetaParameterToTask(isSubTask() ? getMasterTaskId() : getId());
    }

    public String getSymbol1() {
        return symbol1;
    }
    public void setSymbol1(String symbol) {
        symbol1 = symbol;
    }
    public String getSymbol2() {
        return symbol2;
    }
    public void setSymbol2(String symbol) {
        symbol2 = symbol;
    }


    /**
     * Seeds each symbol with the raw instrument parameter if none is set, so something displays
     * before lookups answer and a looked-up symbol is not overwritten on a later refresh; then
     * requests lookups for both instruments.
     */
    public void refreshSymbols() {
        if (symbol1 == null)
            symbol1 = instrumentParameter1;
        if (symbol2 == null)
            symbol2 = instrumentParameter2;
        refreshSymbol(instrumentParameter1, instrumentType1, exchangeParameter1, exchangeType1, 1);
        refreshSymbol(instrumentParameter2, instrumentType2, exchangeParameter2, exchangeType2, 2);
    }

    private void refreshSymbol(String instrumentParameter, Character instrumentType, String exchangeParameter, Character exchangeType, int paraNo) {
        // Only single-instrument ('S') entries are looked up; group instruments keep the seeded
        // parameter.
        if (instrumentType != 'S')
            return;
        QuoteNetHandler.LookupListener upd;
        // A single exchange asks with LOOKUP_INSTRUMENTEXCHANGE for "instrument.exchange". A group asks with
        // LOOKUP_INSTRUMENTEXCHANGES for the instrument alone and filters the answer against the group's exchange
        // codes.
        if (exchangeType == 'S') {
            // The market list holds just the one exchange, so SymbolUpdater accepts a reply only
            // from it.
            List<String> markets = new ArrayList<String>(1);
            markets.add(exchangeParameter);
            upd = new SymbolUpdater(instrumentParameter, markets, paraNo);
            QuoteNetHandler.doLookup(upd, QuoteNetHandler.LOOKUP_INSTRUMENTEXCHANGE, instrumentParameter + "." + exchangeParameter);
        } else {
            // A group exchange parameter names an ExchangeSet whose quote info codes become the
            // accepted markets.
            ExchangeSet exchSet = ExchangeSet.getExchangeSet(exchangeParameter);
            if (exchSet != null) {
                List<ExchQuoteInfo> exchQuoteInfos = exchSet.getExchQuoteInfos();
                if (exchQuoteInfos.size() != 0) {
                    List<String> markets = new LinkedList<String>();
                    for (ExchQuoteInfo work : exchQuoteInfos) {
                        markets.add(work.code);
                    }
                    upd = new SymbolUpdater(instrumentParameter, markets, paraNo);
                    QuoteNetHandler.doLookup(upd, QuoteNetHandler.LOOKUP_INSTRUMENTEXCHANGES, instrumentParameter);
                    return;
                } else {
                    // A known but empty set is logged and then handled like an unknown one.
                    L.warning("ExchangeSet empty? " + exchSet.toString());
                }
            } else if (QuoteNetHandler.isExchInfoRequestSupported()) {
                L.warning("ExchangeSet unkown? " + exchangeParameter);
            } else {
                if (L.isLoggable(Level.FINEST)) {
                    L.finest("ExchangeSet not supported, using default " + exchangeParameter);
                }
            }
            // fall back to the allowed exchanges
            List<String> markets = ExchangeProvider.getAllowedExchanges();
            upd = new SymbolUpdater(instrumentParameter, markets, paraNo);
            QuoteNetHandler.doLookup(upd, QuoteNetHandler.LOOKUP_INSTRUMENTEXCHANGES, instrumentParameter);

        }
    }

    /**
     * Inner class so the reply can set the enclosing task's symbol and fire its change event. Each
     * instance serves one lookup for one instrument slot (1 or 2).
     */
    public class SymbolUpdater implements QuoteNetHandler.LookupListener {
        private final String isin;
        private final List<String> listOfMarkets;
        private final int noOfParameter;
        private String symbol;
        
        /**
         * Accepts an exchange-list reply or a single instrument-exchange reply; any other reply,
         * or one for a different ISIN or outside the accepted markets, leaves the symbol
         * unchanged.
         */
        public void quoteLookup(final LookupEvent event) {
            if (L.isLoggable(Level.FINEST)) {
                L.finest(isin + ":" + event);
            }
            LookupElement lookupElement = event.getReply();
            if (lookupElement instanceof InstrumentExchanges) {
                InstrumentExchanges instrumentExchanges = (InstrumentExchanges) lookupElement;
                // A reply for a different ISIN is ignored; the listener only uses answers for its
                // own instrument.
                if (!instrumentExchanges.getID().equals(isin)) {
                    L.warning("instrumentExchanges.getID() != isin" + isin + ":" + lookupElement);
                    return;
                }
                if (L.isLoggable(Level.FINEST)) {
                    L.finest("Got exchange list" + isin + ":" + lookupElement);
                }
                // TreeSet sorts and removes duplicates: exchanges giving ABC, ABD and ABC within
                // the accepted markets yield ABC/ABD.
                Set<String> symbols = new TreeSet<String>();
                for (InstrumentExchange work : instrumentExchanges) {
                    if (listOfMarkets.contains(work.getExchange().getID()))
                        symbols.add(work.getInstrumentSymbol());
                }
                if (symbols.size() == 0) { 
                    L.warning("no Symbols for my Markets found" + isin + ":" + lookupElement);
                    return;
                }
                // Initial capacity of five characters per symbol plus a separator each, minus one:
                // one symbol gives 1*6-1 = 5. The buffer grows as needed.
                StringBuffer sb = new StringBuffer(symbols.size() * 6 - 1);
                for (String work : symbols) {
                    if (sb.length() != 0)
                        sb.append('/');
                    sb.append(work);
                }
                symbol = sb.toString();
            } else if (lookupElement instanceof InstrumentExchange) {
                InstrumentExchange work = (InstrumentExchange) lookupElement;
                // A single reply counts only if its exchange is among the accepted markets.
                if (!listOfMarkets.contains(work.getExchange().getID())) {
                    L.warning("no Symbols for my Markets found" + isin + ":" + lookupElement);
                    return;
                }
                symbol = work.getInstrumentSymbol();
            } else {
                L.warning("no Symbols for my Markets found" + isin + ":" + lookupElement);
                return;
            }
            // The symbol is computed on the calling thread but applied on the event thread, where
            // the list and table are read.
            javax.swing.SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    update();
                }
            });

        }
        /**
         * Any parameter number other than 1 updates symbol 2. Clearing the cached message lets the
         * next getPreparedTaskMessage rebuild it, and level 2 makes the table redraw.
         */
        private void update() {
            if (noOfParameter == 1) {
                setSymbol1(symbol);
            } else {
                setSymbol2(symbol);
            }
            if (L.isLoggable(Level.FINEST)) {
                L.finest("Updating " + symbol);
            }
            resetPreparedMessage();
            dataChanged(2);
        }
        /**
         * Disconnects are ignored; symbols keep their last values.
         */
        public void quoteDisconnected() {
        }

        public SymbolUpdater(String isin, List<String> listOfMarkets, int noOfParameter) {
            this.isin = isin;
            this.listOfMarkets = listOfMarkets;
            this.noOfParameter = noOfParameter;
        }
    }


}
