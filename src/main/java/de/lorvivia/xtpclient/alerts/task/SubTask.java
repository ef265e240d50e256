/*
 * Shows a Swing window for creating a new alert task from an existing one, or for editing one, and
 * sends the result to the alert server. The constructor resolves the master task, sorts its meta
 * parameters and builds the sets of [variable] tokens that the description and message may use. It
 * then calls initComponents, which first runs initLogic to create the widgets and validators and
 * then lays them out in tabs. Save runs every validator, builds a TaskData from the widgets,
 * registers the window as pending under the task name and queues the message. The network side
 * later calls taskAddedSuccesfully or taskAddFailed, and both switch to the event dispatch thread.
 * A static map keyed by owner and task name tracks the open edit windows.
 */
package de.lorvivia.xtpclient.alerts.task;

import de.lorvivia.clienttoolkit.EnablingGroup;
import de.lorvivia.clienttoolkit.layout.GBCHelper;
import de.lorvivia.clienttoolkit.layout.Lameout;
import de.lorvivia.niftywindow.NiftyFrame;
import de.lorvivia.toolkit.MultiKeyHashMap2;
import de.lorvivia.toolkit.Segment;
import de.lorvivia.toolkit.TMsg;
import de.lorvivia.toolkit.alert.MetaParameter;
import de.lorvivia.toolkit.alert.SubTaskParameter;
import de.lorvivia.toolkit.alert.Task;
import de.lorvivia.toolkit.alert.TickType;
import de.lorvivia.xtpclient.Instrument;
import de.lorvivia.xtpclient.alerts.IntegerList;
import de.lorvivia.xtpclient.alerts.ValueList;
import de.lorvivia.xtpclient.net.AlertNetHandler;
import de.lorvivia.xtpclient.orderentry.OrderExchangeIDCombo;
import de.lorvivia.xtpclient.orderentry.OrderSymbolField;

import java.awt.Color;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;

/**
 * Frame for one create or edit session; it also passes itself as the chooser to its
 * SubtaskInstrumentExchangePicker.
 */
public class SubTask extends NiftyFrame implements SubtaskInstrumentExchangePicker.InstrumentExchangeChooser{
    private static final Logger L = Logger.getLogger(SubTask.class.getName());
    /**
     * Upper and negated lower bound for a parameter spinner whose meta parameter has no maximum or
     * minimum.
     */
    private static final long MAX_PARAMETER_SPINNER=999999999999999l;
    
    /**
     * Progress bar that also shows status and error text, drawing valid status in black and errors
     * in red.
     */
    public static class ErrorProgressBar extends JProgressBar implements ErrorDisplay {
        public void setStatus(String status, boolean isValid) {
            setString(status);
            setForeground((isValid)? Color.BLACK: Color.RED);
        }

        /**
         * Joins all errors with ';' and no trailing separator, so {"A","B"} shows "A;B"; an empty
         * array shows an empty red string.
         */
        public void setError(String[] errors) {
            StringBuffer text = new StringBuffer();
            for(int i=0; i < errors.length; i++){
                text.append(errors[i]);
                if(i!=(errors.length -1)) text.append(';');
            }
            setString(text.toString());
            setForeground(Color.RED);
        }
        /**
         * Busy is shown as the indeterminate animation, not as a progress value.
         */
        public void setBusy(boolean isBusy) {
            setIndeterminate(isBusy);
        }
    }
    /**
     * Shared formatter used only for the default, maximum and minimum labels on the Parameters
     * tab.
     */
    private static final DecimalFormat parameterFormat=new DecimalFormat();
    /**
     * Task that supplies the type, parent name, id and meta parameters; when the edited task is
     * itself a subtask, this is its master rather than the task itself.
     */
    private final TaskData master;
    /**
     * Task whose values fill the widgets: the task being edited, or the one used as a template for
     * a new task.
     */
    private final TaskData valueClone;
    /**
     * Meta parameters of the master in sorted order; this order fixes the [parameterN] numbers and
     * the panel order.
     */
    private final List<MetaParameter> metaparams;
    /**
     * One panel per meta parameter, in the same order as metaparams.
     */
    private final List<ParameterPanel> paramPanels;
    private final EnablingGroup enablingGroup= new EnablingGroup();
    /**
     * When true the name cannot be changed, and saving deletes the original task before the new
     * one is sent.
     */
    private final boolean isEdit;
    /**
     * Bracketed tokens, brackets included, that the message validator accepts.
     */
    private final Set<String> message_variables;
    /**
     * Bracketed tokens the description validator accepts; unlike the message set, it holds no
     * tick-type variables.
     */
    private final Set<String> description_variables;
    
    public SubTask(TaskData toClone, boolean isEdit) {
        // Title is "Edit Task <name>" when editing and "Create new Task" otherwise.
        super((isEdit)? "Edit Task "+ toClone.getTaskName():"Create new Task");
        this.isEdit= isEdit;
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        // A subtask's master is looked up by id; without it the window cannot be built, so
        // construction fails with a RuntimeException.
        if(toClone.isSubTask()){
            TaskData searchedMaster=  TaskData.getValidTaskData(toClone.getMasterTaskId());
            if(searchedMaster==null) throw new RuntimeException("Could not find Mastor to SubTask");
            master= searchedMaster;
        } else {
            master=toClone;
        }
        this.valueClone=toClone;
        // Sorting must happen before the numbering loop below, because [parameterN] follows this
        // order.
        List<MetaParameter> tempMeta = MetaParameter.getMetaParameterToTask(master.getId());
        Collections.sort(tempMeta);
        metaparams= Collections.unmodifiableList(tempMeta);
        // Capacity covers the fixed message variables, two names per parameter and at most one
        // entry per tick type.
        message_variables= new HashSet<String>(Task.VARIABLES_MESSAGE.length + metaparams.size() * 2  +TickType.values().length);
        description_variables=new HashSet<String>(Task.VARIABLES_DESCRIPTION.length + metaparams.size() * 2);
        for (int i=0; i < Task.VARIABLES_MESSAGE.length;i++){
            message_variables.add(Task.VARIABLES_MESSAGE[i]);
        }
        // Only tick types flagged isInAlertMessage become message variables of the form
        // [Get_<publicname>]; a clash with an existing variable is logged and the set keeps a
        // single copy.
        for (TickType work : TickType.values()){
            if(work.isInAlertMessage){
                if(!message_variables.add("[Get_"+work.publicname+"]")){
                    L.warning("Message Variable [Get_"+work.publicname+"] did already exist.");
                }
            }
        }
        for (int i=0; i < Task.VARIABLES_DESCRIPTION.length;i++){
            description_variables.add(Task.VARIABLES_DESCRIPTION[i]);
        }
        List<ParameterPanel> tempPanel= new LinkedList<ParameterPanel>();
        // Parameter numbering starts at 1.
        int i=1;
        for(MetaParameter work : metaparams){
            tempPanel.add(new ParameterPanel(work));
            // Each parameter is reachable by name and by position: the second sorted parameter
            // named Limit accepts both [Limit] and [parameter2].
            String var_name="["+work.getName()+"]";
            String var_no="[parameter"+i+"]";
            if(!message_variables.add(var_name)){
                L.warning("Message Variable "+var_name+" did already exist.");
            }
            // Clashes on the positional name are not logged, unlike the named form.
            message_variables.add(var_no);
            if(!description_variables.add(var_name)){
                L.warning("Description Variable "+var_name+" did already exist.");
            }
            description_variables.add(var_no);
            i++;
        }
        // Panels must exist before initComponents, which gives each its spinner and layout.
        paramPanels=Collections.unmodifiableList(tempPanel);
        initComponents();
        setVisible(true);
        // Edit windows are registered only after they are built and visible, so a lookup never
        // finds a half-built window.
        if(isEdit) putExistingEditingSubTask(toClone.getOwner(), toClone.getTaskName(), this);
    }

    /**
     * Open edit windows keyed by owner and task name; every access below synchronizes on the map
     * itself.
     */
    private static final MultiKeyHashMap2<String, String, SubTask> editingWindows= new MultiKeyHashMap2<String, String, SubTask>();
    
    /**
     * A second put with the same owner and name goes to the map, which decides whether it replaces
     * the earlier window.
     */
    public static  void putExistingEditingSubTask(String owner, String taskName, SubTask toAdd){
        if(L.isLoggable(Level.FINEST)) L.finest("Reference was put."+owner+taskName);
        synchronized(editingWindows){
            editingWindows.put(owner, taskName ,toAdd);
        }
    }
    
    /**
     * Returns null when no edit window is registered for this owner and task name.
     */
    public static SubTask getExistingEditingSubTask(String owner, String taskName){
        SubTask task;
        synchronized(editingWindows){
            task=editingWindows.get(owner, taskName);
        }
        return task;
    }
    /**
     * Called from removeNotify; removing a missing key is only logged at FINEST.
     */
    public static void removeExistingEditingSubTask(String owner, String taskName){
        synchronized(editingWindows){
            SubTask rem= editingWindows.removeKey(owner, taskName);
            if(L.isLoggable(Level.FINEST)) {
                if(rem==null) {
                    L.finest("Tried to remove non-existing Object."+owner+taskName);
                } else {
                    L.finest("Successfully removed ."+owner+taskName);
                }
            }
        }
    }
    
//<editor-fold desc="InitLogic" defaultstate="collapsed">
    private OrderExchangeIDCombo  exchangeJCB;
    private JComboBox exchangeGroupJCB;
    private OrderSymbolField instrumentJTF;
    private Instrument instrument;
    private SubtaskInstrumentExchangePicker instrumentExchangePicker;
    private JComboBox instrumentGroupJCB;
    private JTextField parentJTF;
    private JTextField ownerJTF;
    private JTextField taskTypeJTF;
    private JTextField nameJTF;
    private JTextArea descriptionJTC;
    private JTextArea messageJTC;
    private JComboBox lifecycleJCB;
    private JComboBox actionGroupJCB;
    private JSpinner revalidateIntervalJSP;
    private JLabel revalidateIntervalJLB;
    private JLabel revalidateIntervalJLB2;
    private JRadioButton instrumentSingleJRB;
    private JRadioButton instrumentGroupJRB;
    private ButtonGroup instrumentTypeBG;
    private JRadioButton exchangeSingleJRB;
    private JRadioButton exchangeGroupJRB;
    private ButtonGroup exchangeTypeBG;
    private JLabel instrumentDetailJLB;
    private JPanel generalPanel;
    private JPanel allParametersPanel;
    private JButton messageHelpBT;
    private JButton saveBT;
    private JButton cancelBT;
    private ErrorProgressBar progressBar;
    

    /**
     * Checked in order by validateAll: name, description, message, instrument, exchange, the
     * optional single-exchange rule, then one entry per parameter panel appended in
     * initComponents.
     */
    private List<Validator> validators;

    /**
     * Builds every widget, its validator and its listeners; the layout code in initComponents
     * depends on all of them, so this runs first.
     */
    private void initLogic(){
        // If the window closes while a save is still pending, its pending entry is removed under
        // the current name so the later server answer is not routed to a disposed window.
        WindowAdapter closing = new WindowAdapter(){
            @Override
            public void windowClosed(WindowEvent e) {
                // taskAddedSuccesfully sets isNotPending before dispose, so a successful close
                // skips this branch.
                if(!getIsNotPending()) {
                    L.info("User closed pending Window. Window will not be able to" +
                            "Receive the expected Alerserver answer.");
                    SubTask old= (SubTask) TaskData.removePendingTask(nameJTF.getText());
                    if(old==null) L.warning("could not find myself pending." +
                            "(Bug or nearly impossible race condition)");
                }
            }
        };
        addWindowListener(closing);
        progressBar= new ErrorProgressBar();
        progressBar.setName("progressBar");
        validators=new LinkedList<Validator>();
        // Parent, owner and task type are shown read-only; the owner is always the logged-in user
        // from AlertNetHandler.
        parentJTF= new JTextField(master.getTaskName());
        parentJTF.setName("parentJTF");
        parentJTF.setEnabled(false);
        ownerJTF=new JTextField(AlertNetHandler.getUsername());
        ownerJTF.setName("ownerJTF");
        ownerJTF.setEnabled(false);
        taskTypeJTF=new JTextField(master.getTaskType());
        taskTypeJTF.setName("taskTypeJTF");
        taskTypeJTF.setEnabled(false);
        if(isEdit){
            nameJTF=new JTextField(valueClone.getTaskName());
            nameJTF.setName("nameJTF");
            nameJTF.setEditable(false);
        } else {
            // A new task gets a suggested free name derived from the template's name, for example
            // "Foo_07" becomes the first free name from "Foo_07" to "Foo_99".
            nameJTF=new JTextField(getNewName(valueClone.getTaskName(), AlertNetHandler.getUsername()));
            nameJTF.setName("nameJTF");
        }
        // Name rules for a new task: not empty, not taken by this owner, at most 20 characters,
        // starting with a letter or digit and then only letters, digits, '_', '-' or '.';
        // "my_task.1" passes and "_x" fails.
        validators.add(new Validator(){
            public String getError() {
                String text = nameJTF.getText();
                if(text==null || text.length()==0) return "Task Name is empty";
                TaskData existing= TaskData.getValidTaskData(ownerJTF.getText(), text);
                if(!isEdit){
                    if(existing !=null) return "Task Name already exists";
                    if(text.length() > 20) return  "Task Name longer than 20 Characters";
                    if(!text.matches("[a-zA-Z0-9][a-zA-Z0-9\\_\\-\\.]*")) return "Task Name contains invalid Characters";
                } else {
                    // When editing, the name is fixed; an error is reported only if the task found
                    // under it now has a different id than the one loaded.
                    if(existing!=null && !existing.getId().equals(valueClone.getId())) return "Someone else edited the Task. Cancel and try again.";
                }
                return null;
            }
        });
        descriptionJTC=new JTextArea(valueClone.getDescription());
        descriptionJTC.setName("descriptionJTC");
        validators.add(new Validator(){
            public String getError() {
                String text = descriptionJTC.getText();
                if(text==null || text.length()==0) return "Description is empty";
                if(text.length() > 250) return  "Description longer than 250 Characters";
                // Allows printable ASCII from space to '~' plus CR and LF, but excludes the
                // apostrophe and the backslash.
                if(!text.matches("^[\\n\\r\\x20-\\x7E&&[^\\'\\\\]]+$")) return  "Description contains invalid Characters";
                // Brackets must pair up with no nesting and at least one character inside: "[a] b
                // [c]" passes, while "[a[b]]", "a]" and "[]" fail.
                if(!text.matches("^[^\\[\\]]*((\\[[^\\[\\]]+\\])[^\\[\\]]*)*$")) {
                    return "Description variables not in valid [square brackets].";
                }
                // Every bracketed token, brackets included, must be a known description variable;
                // the first unknown one becomes the error.
                Pattern p = java.util.regex.Pattern.compile("(\\[[^\\[\\]]+\\])");
                Matcher m = p.matcher(text);
                while(m.find()){
                    String var = m.group();
                    if(!description_variables.contains(var)) return "Description variable "+var+" unknown";
                }
                return null;
            }
        });
        messageJTC=new JTextArea(valueClone.getMessage());
        messageJTC.setName("messageJTC");
        
        // Same checks as the description, with a 500 character limit and the message variable set,
        // which also holds the [Get_...] tick variables.
        validators.add(new Validator(){
            public String getError() {
                String text = messageJTC.getText();
                if(text==null || text.length()==0) return "Message is empty";
                if(text.length() > 500) return  "Message longer than 500 Characters";
                if(!text.matches("^[\\n\\r\\x20-\\x7E&&[^\\'\\\\]]+$")) return  "Message contains invalid Characters";
                if(!text.matches("^[^\\[\\]]*((\\[[^\\[\\]]+\\])[^\\[\\]]*)*$")) {
                    return "Message variables not in valid [square brackets].";
                }
                Pattern p = java.util.regex.Pattern.compile("(\\[[^\\[\\]]+\\])");
                Matcher m = p.matcher(text);
                while(m.find()){
                    String var = m.group();
                    if(!message_variables.contains(var)) return "Message variable "+var+" unknown";
                }
                return null;
            }
        });

        lifecycleJCB= TaskData.LifeCyles.getValueBox();
        lifecycleJCB.setName("lifecycleJCB");
        TaskData.LifeCyles.select(lifecycleJCB, valueClone.getLifeCycle());
        // The interval spinner shows the stored interval or 3600 seconds, and is limited to 1
        // through 86400 seconds in steps of 60.
        Long reval=valueClone.getRevalidateInterval();
        revalidateIntervalJSP= new JSpinner(new SpinnerNumberModel((reval!=null)? reval.intValue(): 3600, 1, 24*60*60, 60));
        revalidateIntervalJSP.setName("revalidateIntervalJSP");
        revalidateIntervalJSP.firePropertyChange("arrowsShown", true, false);
        revalidateIntervalJLB= new JLabel("every");
        revalidateIntervalJLB2= new JLabel("Seconds");
        // The interval widgets are enabled only when the selected lifecycle protocol is 'T'; no
        // selection disables them.
        ActionListener intervalAction= new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                Character protocol =ValueList.getSelectedProtocol(lifecycleJCB, null);
                boolean isIntervall= protocol!=null && protocol.charValue()=='T';
                revalidateIntervalJSP.setEnabled(isIntervall);
                revalidateIntervalJLB.setEnabled(isIntervall);
                revalidateIntervalJLB2.setEnabled(isIntervall);
            }
        };
        // Runs once with a null event to set the initial enabled state before the listener is
        // attached for later changes.
        intervalAction.actionPerformed(null);
        lifecycleJCB.addActionListener(intervalAction);
        
        actionGroupJCB= TaskData.ActionGroups.getValueBox();
        // The action group selected here is not part of the saved task; taskAddedSuccesfully sends
        // it separately once the server has accepted the task.
        if(isEdit) {
            TaskData.ActionGroups.select(actionGroupJCB, valueClone.getActionGroupId());
        } else {
            TaskData.ActionGroups.select(actionGroupJCB, TaskData.ACTIONGROUP_NOT_SUBSCRIBED);
        }
        instrumentSingleJRB= new JRadioButton("Single Instrument:");
        instrumentSingleJRB.setName("instrumentSingleJRB");
        instrumentGroupJRB= new JRadioButton("Instrument Group:");
        instrumentGroupJRB.setName("instrumentGroupJRB");
        instrumentTypeBG= new ButtonGroup();
        instrumentTypeBG.add(instrumentSingleJRB);
        instrumentTypeBG.add(instrumentGroupJRB);
        instrumentJTF=new OrderSymbolField();
        instrumentJTF.setName("instrumentJTF");
        
        exchangeJCB= new OrderExchangeIDCombo();
        exchangeJCB.setName("exchangeJCB");
        // Called when the picker resolves or loses an instrument; it stores the result in the
        // field read by the instrument validator and by generateNewTask.
        instrumentExchangePicker= new SubtaskInstrumentExchangePicker(instrumentJTF, exchangeJCB, new SubtaskInstrumentExchangePicker.InstrumentChangeListener(){
            public void instrumentChanged(Instrument instrumentLocal, String reason) {
                instrument=instrumentLocal;
                String newText;
                if(instrumentLocal !=null){
                    // A resolved instrument is shown as "ISIN, name"; otherwise the picker's
                    // reason text is shown.
                    newText=instrumentLocal.getISIN()+", "+instrumentLocal.getName();
                } else {
                    newText=reason;
                }
                String oldText=instrumentDetailJLB.getText();
                // The label is updated only if its text changes; a null text becomes a single
                // space so the label keeps a line.
                if(newText ==null || oldText==null ||  !newText.equals(oldText)){
                    instrumentDetailJLB.setText((newText!=null)? newText:" ");
                }
            }
        }, this);
        instrumentExchangePicker.setMasterExchangeIDs(ExchangeProvider.getAllowedExchanges());
        // Switching instrument or exchange mode and confirming the symbol field all go to the
        // picker.
        instrumentSingleJRB.addActionListener(instrumentExchangePicker);
        instrumentGroupJRB.addActionListener(instrumentExchangePicker);
        instrumentJTF.addActionListener(instrumentExchangePicker);
        
        exchangeGroupJCB= new JComboBox(ExchangeProvider.getAlertExchangeGroups());
        exchangeGroupJCB.setName("exchangeGroupJCB");
        
        instrumentDetailJLB= new JLabel(" ");
        instrumentDetailJLB.setName("instrumentDetailJLB");
        // Group tasks preselect the stored segment in a new combo box; single tasks put the stored
        // symbol in the text field and get a combo box with nothing preselected.
        switch(valueClone.getInstrumentType1Char()){
            case 'G':
                instrumentGroupJCB = ExchangeProvider.getSegmentComboBoxForAlerts(valueClone.getInstrumentParameter1());
                instrumentGroupJCB.setName("instrumentGroupJCB");
                break;
            case 'S':
                instrumentJTF.setText(valueClone.getInstrumentParameter1());
                instrumentGroupJCB = ExchangeProvider.getSegmentComboBoxForAlerts(null);
                instrumentGroupJCB.setName("instrumentGroupJCB");
                break;
            default: L.warning("Instrumenttype unknown:"+ valueClone.getInstrumentType1Char().charValue());
        }
        // Listeners are attached before the radios are selected below, so the initial selection
        // already enables the matching input.
        new EnabledOnSelection(instrumentSingleJRB, instrumentJTF);
        new EnabledOnSelection(instrumentGroupJRB, instrumentGroupJCB);
        // Selecting one radio from an empty group fires an item event only for that radio, so the
        // input of the other mode has to be disabled here by hand.
        switch(valueClone.getInstrumentType1Char()){
            case 'G':
                instrumentGroupJRB.setSelected(true);
                instrumentJTF.setEnabled(false);
                break;
            case 'S':
                instrumentSingleJRB.setSelected(true);
                instrumentGroupJCB.setEnabled(false);
                break;
            default: L.warning("Instrumenttype unknown:"+ valueClone.getInstrumentType1Char().charValue());
        }
        // Single mode is valid only once the picker has resolved an instrument: an empty field
        // gives "not choosen" and any other text gives "unknown"; group mode requires a Segment
        // item.
        validators.add(new Validator(){
            public String getError() {
                if(instrumentSingleJRB.isSelected()){
                    Instrument inst= instrument;
                    if(inst!=null) return null;
                    String text=instrumentJTF.getText();
                    if(text==null || text.length()==0) return "Single Instrument not choosen";
                    return "Single Instrument is unknown";
                }
                if(instrumentGroupJRB.isSelected()) {
                    Object selectedSegment = instrumentGroupJCB.getSelectedItem();
                    if (selectedSegment==null) return "No Instrument Group selected";
                    if(! (selectedSegment instanceof Segment)) return "Invalid Instrument Group selected";
                    return null;
                }
                return "No Instrument Type selected";
            }
        });
        exchangeSingleJRB= new JRadioButton("Single Exchange:");
        exchangeSingleJRB.setName("exchangeSingleJRB");
        exchangeGroupJRB= new JRadioButton("Exchange Group:");
        exchangeGroupJRB.setName("exchangeGroupJRB");
        exchangeTypeBG= new ButtonGroup();
        exchangeTypeBG.add(exchangeSingleJRB);
        exchangeTypeBG.add(exchangeGroupJRB);
        new EnabledOnSelection(exchangeSingleJRB,exchangeJCB);
        new EnabledOnSelection(exchangeGroupJRB,exchangeGroupJCB);
        // The same pattern as the instrument: group mode selects the stored group name, and single
        // mode hands the stored exchange id to the picker instead of selecting it in exchangeJCB
        // directly.
        switch(valueClone.getExchangeType1Char()){
            case 'G':
                exchangeGroupJRB.setSelected(true);
                exchangeJCB.setEnabled(false);
                exchangeGroupJCB.setSelectedItem(valueClone.getExchangeParameter1());
                break;
            case 'S':
                exchangeSingleJRB.setSelected(true);
                exchangeGroupJCB.setEnabled(false);
                instrumentExchangePicker.setDesiredExchangeID(valueClone.getExchangeParameter1());
                break;
            default: L.warning("exchangeType unknown:"+ valueClone.getExchangeType1Char().charValue());
        }
        validators.add(new Validator(){
            public String getError() {
                if(exchangeSingleJRB.isSelected()){
                    if(exchangeJCB.getSelectedItem()==null) return "No Exchange selected";
                    return null;
                }
                if(exchangeGroupJRB.isSelected()){
                    // A selected index of -1 means no group is chosen.
                    if(exchangeGroupJCB.getSelectedIndex()==-1) return "No Exchange Group selected";
                    return null;
                }
                return "No Exchange Type selected";
            }
        });
        // Task types that do not allow a single exchange get an extra validator that rejects the
        // single-exchange radio.
        if(!valueClone.singleExchangePossible()) {
            validators.add(new Validator(){
                public String getError() {
                    if(exchangeSingleJRB.isSelected()) return "This Task Type does not allow a single Exchange, choose a group instead.";
                    return null;
                }
            });
        }
        exchangeGroupJRB.addActionListener(instrumentExchangePicker);
        exchangeSingleJRB.addActionListener(instrumentExchangePicker);
        // Queued on the event dispatch thread instead of run inline, so the picker reconciles
        // symbol and exchange after the current event has finished.
        SwingUtilities.invokeLater(new Runnable(){
            public void run() {
                instrumentExchangePicker.updateSymbolExchangeID();
            }
        });
        saveBT=new JButton((isEdit)? "Save Changes": "Save new Task");
        saveBT.setName("saveBT");
        saveBT.addActionListener(new ActionListener(){
            public void actionPerformed(java.awt.event.ActionEvent e) {
                // validateAll returns null when there are no errors, and otherwise every error
                // message, all shown together.
                String[] errors= validateAll();
                if(errors==null){
                    // Inputs are locked and the window marked pending until taskAddedSuccesfully
                    // or taskAddFailed unlocks or closes it.
                    setUserInteractionEnabled(false);
                    progressBar.setStatus("Saving...", true);
                    progressBar.setBusy(true);
                    TaskData newOne = generateNewTask();
                    // The task is written into a "T" message at index 0, and num_Tasks tells the
                    // receiver that it holds one task.
                    TMsg message=new TMsg("T");
                    newOne.fillMessage(message, 0);
                    message.addTag("num_Tasks", 1);
                    if(isEdit){
                        // The original is looked up by owner and name right before sending; if it
                        // is gone, the window is unlocked again and nothing is sent.
                        TaskData orginal= TaskData.getValidTaskData(newOne.getOwner(), newOne.getTaskName());
                        if(orginal ==null) {
                            progressBar.setError(new String[]{"Could not find Task to Edit"});
                            setUserInteractionEnabled(true);
                            progressBar.setBusy(false);
                            return;
                        }
                        // The window is registered as pending before anything is queued, so the
                        // server's answer can find it; the delete of the original is queued before
                        // the new definition.
                        TaskData.addPendingSubtask(newOne.getTaskName(), SubTask.this);
                        AlertNetHandler.sendDeleteTaskPerQueue(orginal);
                        AlertNetHandler.sendMsgPerQueue(message);
                    } else {
                        // For a new task, addPendingSubtask returning false means another save
                        // under this name is still pending, so nothing is sent and the window is
                        // unlocked.
                        if(TaskData.addPendingSubtask(newOne.getTaskName(), SubTask.this)){
                            AlertNetHandler.sendMsgPerQueue(message);
                        } else {
                            setUserInteractionEnabled(true);
                            progressBar.setBusy(false);
                            progressBar.setError(new String[]{"Pending Task of same name"});
                            L.info("Save-ActionListener:User tried to save identical names");
                        }
                    }
                } else {
                    progressBar.setError(errors);
                }
            }
        });
        cancelBT=new JButton("Cancel");
        cancelBT.setName("cancelBT");
        // Cancel goes through the frame's default close action, which also runs the windowClosed
        // cleanup above.
        cancelBT.addActionListener(new ActionListener(){
            public void actionPerformed(java.awt.event.ActionEvent e) {
                doDefaultCloseAction();
            }
        });
        messageHelpBT= new JButton("Help");
        messageHelpBT.setName("messageHelpBT");
        messageHelpBT.addActionListener(new ActionListener(){
            public void actionPerformed(java.awt.event.ActionEvent e) {
                MessageHelpWin.showMessageHelpWin();
            }
        });
        // Each spinner must be created here, before the enabling group and the layout use
        // valueJSP.
        for(ParameterPanel work: paramPanels){
            Double defaultVal;
            // Only a subtask has stored parameter values; a null default makes initValueField use
            // the meta default or 0.
            if(valueClone.isSubTask()){
                SubTaskParameter cloned = valueClone.getSubTaskParameterToIndicator(work.meta.getIndicatorId());
                if(cloned !=null) defaultVal=cloned.value;
                else defaultVal=null;
            } else {
                defaultVal=null;
            }
            work.initValueField(defaultVal);
        }
        // Every input and both buttons are added to the group, which setUserInteractionEnabled
        // locks and restores as one.
        enablingGroup.addComponent(actionGroupJCB);
        enablingGroup.addComponent(cancelBT);
        enablingGroup.addComponent(descriptionJTC);
        enablingGroup.addComponent(instrumentGroupJCB);
        enablingGroup.addComponent(instrumentGroupJRB);
        enablingGroup.addComponent(instrumentJTF);
        enablingGroup.addComponent(instrumentSingleJRB);
        enablingGroup.addComponent(lifecycleJCB);
        enablingGroup.addComponent(exchangeGroupJCB);
        enablingGroup.addComponent(exchangeGroupJRB);
        enablingGroup.addComponent(exchangeJCB);
        enablingGroup.addComponent(exchangeSingleJRB);
        enablingGroup.addComponent(messageJTC);
        enablingGroup.addComponent(nameJTF);
        enablingGroup.addComponent(ownerJTF);
        enablingGroup.addComponent(parentJTF);
        enablingGroup.addComponent(revalidateIntervalJLB);
        enablingGroup.addComponent(revalidateIntervalJSP);
        enablingGroup.addComponent(saveBT);
        for(ParameterPanel work: paramPanels){
            enablingGroup.addComponent(work.valueJSP);
        }
    }


    /**
     * False from a save click until the server answer arrives.
     */
    private boolean isNotPending=true;

    /**
     * Locking uses threadSetEnabled(false), and unlocking uses resetEnabled instead of enabling
     * everything.
     */
    private void setUserInteractionEnabled(boolean enabled){
        if(enabled) enablingGroup.resetEnabled();
        else enablingGroup.threadSetEnabled(false);
        isNotPending=enabled;
    }
    /**
     * Read by the windowClosed handler to decide whether the pending registration must be removed.
     */
    public boolean getIsNotPending(){
        return isNotPending;
    }
    /**
     * Runs every validator, even after an error, and keeps their messages in validator order.
     */
    private String[] validateAll(){
        List<String> errors= new ArrayList<String>();
        Iterator<Validator> it = validators.iterator();
        while(it.hasNext()){
            Validator work = it.next();
            String error = work.getError();
            if(error!=null) errors.add(error);
        }
        if(errors.size()==0) return null;
        return errors.toArray(new String[0]);
    }
    /**
     * initLogic must run first because the layout below adds its widgets and appends the parameter
     * panels to its validators list.
     */
    private void initComponents() {
        initLogic();
        GBCHelper csMainTabbed = new GBCHelper().
                x(0).w(2).north().fillBoth().weightxy(1.0, 1.0).insets(2,5,2,5);

        GBCHelper csMainProgressBar=new GBCHelper().
                x(0).w(2).north().fillH().weightxy(1.0, 0.0).insets(2,5,2,5);

        GBCHelper csMainButton=new GBCHelper().
                x(0).w(1).north().fillH().weightxy(1.0, 0.0).insets(2, 5, 2, 5);

        GBCHelper csLabel=new GBCHelper().
                x(0).w(1).east().weightx(0.0).insets(0, 5, 0, 5);

        GBCHelper csDoubleText= new GBCHelper().
                x(1).w(2).west().fillH().weightx(1.0).insets(2,5,2,5);

        GBCHelper csComboBox= new GBCHelper().
                x(1).w(2).center().fillH().weightx(1.0).insets(5,5,5,5);
        
        GBCHelper cs2Buttons= new GBCHelper().
                x(1).w(1).center().fillH().weightx(0.0).insets(5,5,5,5);

        GBCHelper csParameterDescription= new GBCHelper().
                x(0).w(3).center().fillH().weightx(1.0).insets(5,5,5,5);

        // Parameter values span one column with no extra horizontal weight, derived from the
        // two-column text constraint.
        GBCHelper csParameterValues=csDoubleText.copy().w(1).weightx(0.0);

        GBCHelper csPanelBox= new GBCHelper().
                x(0).w(1).southeast().weightx(1.0).fillH();

        GBCHelper csGeneralLongText=csDoubleText.copy().w(4);

        GBCHelper csIntervalText=new GBCHelper().x(3).w(1).
                insets(5, 5, 5, 5).fillNone().center().weightx(0.0);

        GBCHelper csLifecycleCombo=csComboBox.copy().w(1);

        GBCHelper csIntervalLabel= csLabel.copy().x(2).east().insets(0, 0, 0, 1);

        GBCHelper csIntervalLabel2= csIntervalLabel.copy().x(4).west().weightx(0.0).insets(0, 1, 0, 0);

        GBCHelper csMessageHelpButton=new GBCHelper().
                w(1).center().fillH().x(0).weightx(0.0).insets(5,5,5,5);

        GBCHelper csGeneralTextArea=new GBCHelper().
                x(1).w(4).weightx(1.0).fillH().center().insets(2,5,2,5);

        generalPanel= new JPanel(new Lameout());
        int y =0;
        generalPanel.add(new JLabel("Parent Task:"), csLabel.y(y));
        generalPanel.add(parentJTF , csGeneralLongText.y(y));
        y++;
        generalPanel.add(new JLabel("Task Name:"), csLabel.y(y));
        generalPanel.add(nameJTF , csGeneralLongText.y(y));
        y++;
        generalPanel.add(new JLabel("Owner:"), csLabel.y(y));
        generalPanel.add(ownerJTF , csGeneralLongText.y(y));
        y++;

        generalPanel.add(new JLabel("Description:"), csLabel.y(y));
        generalPanel.add(new JScrollPane(descriptionJTC) ,
                csGeneralTextArea.y(y).h(3).fillBoth().weighty(1.0));
        // Rows advance by the text area's grid height, set to 3 just above, so the Message row
        // starts at 6 and the Lifecycle row at 9.
        y+=csGeneralTextArea.gridheight;
        generalPanel.add(new JLabel("Message:"), csLabel.y(y));
        // The Help button sits one row below the Message label, beside the message text area.
        generalPanel.add(messageHelpBT ,
                csMessageHelpButton.y(y+1));
        generalPanel.add(new JScrollPane(messageJTC), csGeneralTextArea.y(y).h(3));
        y+=csGeneralTextArea.gridheight;

        generalPanel.add(new JLabel("Lifecycle / Revalidation:"), csLabel.y(y));
        generalPanel.add(lifecycleJCB, csLifecycleCombo.y(y));
        generalPanel.add(revalidateIntervalJLB,
                csIntervalLabel.y(y));
        generalPanel.add(revalidateIntervalJSP,  csIntervalText.y(y));
        generalPanel.add(revalidateIntervalJLB2, csIntervalLabel2.y(y));

        JPanel instrumentPanel=new JPanel(new Lameout());
        instrumentPanel.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createTitledBorder("Instrument"), BorderFactory.createEmptyBorder(5,5,5,5)));
        y=0;
        instrumentPanel.add(instrumentSingleJRB, cs2Buttons.xy(0,y));
        instrumentPanel.add(instrumentJTF , csDoubleText.y(y));
        y++;
        instrumentPanel.add(instrumentDetailJLB , csDoubleText.y(y));
        // The group radio and combo are placed only if the master allows several instruments;
        // otherwise only single-instrument entry is visible.
        if(master.multipleInstrumentsPossible()){
            y++;
            instrumentPanel.add(instrumentGroupJRB,cs2Buttons.xy(0,y));
            instrumentPanel.add(instrumentGroupJCB ,  csComboBox.y(y));
        }

        JPanel exchangePanel=new JPanel(new Lameout());
        exchangePanel.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createTitledBorder("Exchange"), BorderFactory.createEmptyBorder(5,5,5,5)));
        y=0;
        exchangePanel.add(exchangeSingleJRB, cs2Buttons.xy(0,y));
        exchangePanel.add(exchangeJCB , csDoubleText.y(y));
        // The same applies to exchange groups when the master allows only one exchange.
        if(master.multipleExchangesPossible()){
            y++;
            exchangePanel.add(exchangeGroupJRB, cs2Buttons.xy(0,y));
            exchangePanel.add(exchangeGroupJCB , csComboBox.y(y));
        }
        JPanel taskPanel=new JPanel(new Lameout());
        taskPanel.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createTitledBorder("Task"), BorderFactory.createEmptyBorder(5,5,5,5)));
        taskPanel.setLayout(new Lameout());
        y=0;
        taskPanel.add(new JLabel("Task Type:"), csLabel.y(y));
        taskPanel.add(taskTypeJTF,  csDoubleText.y(y));
        // The Definition row appears only when the master has a task type definition.
        String multipleDescription= master.getTaskTypeDefinition();
        if(multipleDescription!=null){
            y++;
            taskPanel.add(new JLabel("Definition:"), csLabel.y(y));
            taskPanel.add(new JLabel(multipleDescription),  csDoubleText.y(y));
        }

        JPanel instrumentExchangePanel = new JPanel(new Lameout());
        instrumentExchangePanel.setLayout(new Lameout());
        y=0;
        instrumentExchangePanel.add(instrumentPanel, csPanelBox.y(y));
        y++;
        instrumentExchangePanel.add(exchangePanel, csPanelBox.y(y));
        y++;
        instrumentExchangePanel.add(taskPanel, csPanelBox.y(y));
        y++;

        // Without meta parameters, no Parameters tab is created and allParametersPanel stays null.
        if(paramPanels.size() > 0){
            allParametersPanel= new JPanel(new Lameout());
            for(ParameterPanel work: paramPanels){
                work.setBorder(BorderFactory.createCompoundBorder(
                        BorderFactory.createTitledBorder(work.meta.getName()), BorderFactory.createEmptyBorder(5,5,5,5)));
                Lameout lameout = new Lameout();
                lameout.setAnchor(GridBagConstraints.NORTHWEST);
                work.setLayout(lameout);
                // Parameter panels join the validators after the fixed checks, so their errors
                // come last.
                validators.add(work);
                allParametersPanel.add(work, csPanelBox.y(y));
                y+= csPanelBox.gridheight;
                int paramPanelY=0;
                work.add(new JLabel(work.meta.getDescription()), csParameterDescription.y(paramPanelY));
                paramPanelY++;
                // The default, maximum and minimum rows each appear only when the meta parameter
                // defines that value, so the Value row can sit at row 1 to 4.
                if(work.meta.getConvertedDefaultVal()!=null) {
                    work.add(new JLabel("Default Value:"), csLabel.y(paramPanelY));
                    work.add(new JLabel(parameterFormat.format(work.meta.getConvertedDefaultVal())),
                            csParameterValues.y(paramPanelY));
                    paramPanelY++;
                }
                if(work.meta.getConvertedMaxVal()!=null){
                    work.add(new JLabel("Maximum Value:"), csLabel.y(paramPanelY));
                    work.add(new JLabel(parameterFormat.format(work.meta.getConvertedMaxVal())),
                            csParameterValues.y(paramPanelY));
                    paramPanelY++;
                }
                if(work.meta.getConvertedMinVal()!=null){
                    work.add(new JLabel("Minimum Value:"), csLabel.y(paramPanelY));
                    work.add(new JLabel(parameterFormat.format(work.meta.getConvertedMinVal())),
                            csParameterValues.y(paramPanelY));
                    paramPanelY++;
                }
                work.add(new JLabel("Value:"), csLabel.y(paramPanelY));

                ((JSpinner.NumberEditor)work.valueJSP.getEditor()).getTextField().setColumns(20);
                work.add(work.valueJSP, csParameterValues.y(paramPanelY));

            }
        }

        // The main frame has the tabs on top, the Save and Cancel buttons side by side below them,
        // and the status bar at the bottom.
        getContentPane().setLayout(new Lameout());
        y=0;
        JTabbedPane tabbedPane = new JTabbedPane();
        tabbedPane.setName("tabbedPane");
        tabbedPane.addTab("General", generalPanel);
        tabbedPane.addTab("Instrument & Exchange",instrumentExchangePanel);
        if(allParametersPanel!=null){
            tabbedPane.addTab("Parameters",allParametersPanel);
        }
        getContentPane().add(tabbedPane, csMainTabbed.y(y));
        y+=csMainTabbed.gridheight;
        getContentPane().add(saveBT, csMainButton.y(y));
        getContentPane().add(cancelBT, csMainButton.xy(1,y));
        y++;
        // An empty painted string makes the bar ready to show status text before the first save.
        progressBar.setString("");
        progressBar.setStringPainted(true);
        getContentPane().add(progressBar, csMainProgressBar.y(y));
        
        pack();

    }
//</editor-fold>
    private TaskData generateNewTask(){
        // Reads Swing widgets, so it must run on the event dispatch thread; it assumes validateAll
        // has passed.
        assert(SwingUtilities.isEventDispatchThread());
        Character instrumentType;
        String instrumentParameter;
        // In single mode the instrument is stored by its ISIN; the validator has already ensured
        // that instrument is not null.
        if(instrumentSingleJRB.isSelected()){
            instrumentType='S';
            instrumentParameter=instrument.getISIN();
        } else {
            instrumentType='G';
            Object group=instrumentGroupJCB.getSelectedItem();
            // A group item may be a Segment, stored by its name, or a plain String.
            if(group instanceof Segment){
                instrumentParameter = ((Segment)group).name;
            } else {
                instrumentParameter=(String)group;
            }
        }
        Character exchangeType;
        String exchangeParameter;
        if(exchangeSingleJRB.isSelected()){
            exchangeType='S';
            exchangeParameter= exchangeJCB.getSelectedItem();
        } else {
            exchangeType='G';
            exchangeParameter=(String)exchangeGroupJCB.getSelectedItem();
        }
        // The new task has no id yet; the same instrument and exchange pair fills both pairs of
        // slots. Status is kept when editing and starts as STATUS_ALL_ALLOWED otherwise, the
        // action group is always NOT_SUBSCRIBED, and lifecycle falls back to 'D'.
        TaskData raw = new TaskData((Integer) null, ownerJTF.getText(), nameJTF.getText(), valueClone.getTaskType(),
                instrumentType, instrumentParameter, exchangeType, exchangeParameter, false,
                instrumentType, instrumentParameter, exchangeType, exchangeParameter, false,
                valueClone.getUseReversedToo(), descriptionJTC.getText(), valueClone.getDescriptionLink(),
                (isEdit) ? valueClone.getStatus() : TaskData.STATUS_ALL_ALLOWED, TaskData.ACTIONGROUP_NOT_SUBSCRIBED,
                valueClone.getAllCondition(), ValueList.getSelectedProtocol(lifecycleJCB, 'D'), messageJTC.getText(),
                Long.valueOf(((Number)revalidateIntervalJSP.getValue()).longValue()), master.getId());
        // Parameters are keyed by indicator id, so two meta parameters with the same id would
        // leave only the later value.
        Map<Integer,SubTaskParameter> parameters = new HashMap<Integer,SubTaskParameter>();
        for(ParameterPanel work: paramPanels){
            Number val=(Number)work.valueJSP.getValue();
            // Spinner values are in display units; convertValueFromDisplay turns them back into
            // the stored unit, the reverse of initValueField's convertValueToDisplay.
            SubTaskParameter newOne=new SubTaskParameter(raw, work.meta.getIndicatorId(), work.meta.convertValueFromDisplay(val.doubleValue()));
            parameters.put(newOne.indicatorId, newOne);
        }
        raw.setParameters(parameters);
        return raw;
    }
    
    /**
     * Server callback for an accepted save; all its work is queued onto the event dispatch thread.
     */
    public void taskAddedSuccesfully(){
        SwingUtilities.invokeLater(new Runnable(){
            public void run() {
                // An action group other than NOT_SUBSCRIBED is applied now, on the task the client
                // has registered under this owner and name.
                Integer Action=IntegerList.getSelectedProtocol(actionGroupJCB, TaskData.ACTIONGROUP_NOT_SUBSCRIBED);
                if(!TaskData.ACTIONGROUP_NOT_SUBSCRIBED.equals(Action)){
                    TaskData newOne=TaskData.getValidTaskData(ownerJTF.getText(), nameJTF.getText());
                    if(newOne== null) {
                        L.warning("Could not find Task to set ActionGroup"+ownerJTF.getText()+":"+nameJTF.getText());
                    } else {
                        newOne.setAndSendActionGroupId(Action);
                    }
                }
                // Cleared before dispose so the windowClosed handler does not remove the pending
                // entry a second time.
                isNotPending=true;
                setVisible(false);
                dispose();
            }
        });
    }

    /**
     * Server callback for a rejected save: it shows the server's message in red and unlocks the
     * window for another try.
     */
    public void taskAddFailed(final String message){
        SwingUtilities.invokeLater(new Runnable(){
            public void run() {
                progressBar.setBusy(false);
                progressBar.setStatus(message, false);
                setUserInteractionEnabled(true);
            }
        });
        
    }
    /**
     * Status sink for validation and save results, implemented by ErrorProgressBar.
     */
    public static interface ErrorDisplay {
        void setStatus(String status, boolean isValid);
        void setError(String[] error);
        void setBusy(boolean isBusy);
    }
    /**
     * Returns an error message, or null when the checked input is valid.
     */
    public static interface Validator {
        String  getError();
    }
    /**
     * Panel for one meta parameter; it is its own titled box and adds itself to the validators.
     */
    private static class ParameterPanel extends JPanel implements Validator{
        public final MetaParameter meta;
        public JSpinner valueJSP;
        public ParameterPanel (MetaParameter meta){
            this.meta=meta;
        }
        /**
         * Reports no error; the spinner's model already keeps the value within the meta
         * parameter's bounds.
         */
        public String getError() {
            return null;
        }
        /**
         * Builds the spinner; SpinnerNumberModel throws IllegalArgumentException unless min <=
         * value <= max, so the initial value must lie within the bounds.
         */
        public void initValueField(Double clonedVal){
            double max = (meta.getConvertedMaxVal()!=null)? meta.getConvertedMaxVal().doubleValue():MAX_PARAMETER_SPINNER;
            double min= (meta.getConvertedMinVal()!=null)? meta.getConvertedMinVal().doubleValue(): -MAX_PARAMETER_SPINNER;
            // The initial value is the stored subtask value in display units, else the meta
            // default, else 0.
            double value = (clonedVal!=null)? meta.convertValueToDisplay(clonedVal.doubleValue()):
                    (meta.getConvertedDefaultVal()!=null)? meta.getConvertedDefaultVal().doubleValue(): 0;
            // Without any meta values the spinner is 0 within plus or minus 999999999999999, in
            // steps of 0.01.
            double step=(meta.getConvertedStepSize()!=null)? meta.getConvertedStepSize().doubleValue(): 0.01;

            valueJSP= new JSpinner(new SpinnerNumberModel(value, min, max,step));
            valueJSP.firePropertyChange("arrowsShown", true, false);
        }
    }

    /**
     * Counts this window with AlertNetHandler while the frame is displayable; failures are logged,
     * not thrown.
     */
    @Override
    public void addNotify() {
        try {
            super.addNotify();
            AlertNetHandler.addWindow();
        } catch (Exception e) {
            L.log(Level.WARNING, "Unexpected Error", e);
        }
    }

    /**
     * Releases the window count and, for edit windows, drops the registry entry under the name
     * shown in the fields.
     */
    @Override
    public void removeNotify() {
        try {
            super.removeNotify();
            AlertNetHandler.releaseWindow();
            if(isEdit) removeExistingEditingSubTask(ownerJTF.getText(), nameJTF.getText());
        } catch (Exception e) {
            L.log(Level.WARNING, "Unexpected Error", e);
        }
    }
    
    /**
     * Reports whether single-instrument mode is selected.
     */
    public boolean isSingleInstrumentActive() {
        return instrumentSingleJRB.isSelected();
    }

    /**
     * Selecting the single radio deselects the group radio, so the EnabledOnSelection listeners
     * enable exchangeJCB and disable the group combo.
     */
    public void activateSingeExchange(boolean activate) {
        exchangeSingleJRB.setSelected(true);
    }
    /**
     * Keeps a component's enabled state in step with a toggle button's selection.
     */
    public static final class EnabledOnSelection implements ItemListener {
        private final JToggleButton button;
        private final Component comp;
        /**
         * Registers itself on the button, so the button holds it and callers can create it without
         * keeping a reference.
         */
        private EnabledOnSelection(JToggleButton button, Component comp){
            this.button=button;
            this.comp=comp;
            this.button.addItemListener(this);
        }
        /**
         * Runs on selection and deselection alike, so the component follows the current selected
         * state.
         */
        public void itemStateChanged(ItemEvent e) {
            comp.setEnabled(button.isSelected());
        }
    }

    /**
     * Suggests an unused name for the owner by adding or continuing a two-digit suffix.
     */
    private static String getNewName(String oldName, String owner){
        int number=1;
        String start=oldName;
        try{
            // Only a name with at least one character before '_' and exactly two trailing digits
            // keeps its number: "Foo_07" gives start "Foo" and number 7, while "Foo" starts at 1.
            if(oldName.matches("^.+_[0-9][0-9]$")){
                String substring = oldName.substring(oldName.length()-2);
                number=Integer.parseInt(substring);
                start=oldName.substring(0, oldName.length()-3);
            }
        } catch (NumberFormatException e){
            L.warning("Impossible Parse Error "+ oldName);
        }
        // if number was 99 no name will be found.
        while(number < 100){
            // Numbers below 10 are zero-padded, so the candidates run "Foo_01", "Foo_02" up to
            // "Foo_99".
            String test=start+ ((number<10)?"_0":"_")+ number;
            // The first candidate is the old name itself when it already ends in _NN, so copying
            // "Foo_07" yields "Foo_08" if "Foo_07" exists.
            if(TaskData.getValidTaskData(owner, test)==null) return test;
            number++;
        }
        // When all candidates up to _99 are taken, the old name is returned and the name validator
        // then reports it as existing.
        return oldName;
    }
}
