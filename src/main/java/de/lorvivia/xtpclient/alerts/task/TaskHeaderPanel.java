/*
 * A Swing panel for editing one TaskData: a name field, a task-type combo that swaps in a matching
 * ClientTask subpanel, save and cancel buttons, and a conditions area with all/any choice and an
 * add button. Edits are written into taskData and announced through dataChanged. The first edit
 * after a clean state makes AnyChangeListener copy taskData, which Cancel later restores and Save
 * discards. A reentrancy flag makes actionPerformed ignore events raised while it is already
 * running. Conditions live in a list and are laid out with a saved GridBagConstraints, so added
 * ones continue below the last row.
 */
package de.lorvivia.xtpclient.alerts.task;

import de.lorvivia.xtpclient.alerts.condition.ClientCompare2IndicatorsCond;
import de.lorvivia.xtpclient.alerts.condition.ClientConditionPanel;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

public class TaskHeaderPanel extends JPanel implements ActionListener {
    private static final Logger L = Logger.getLogger(TaskHeaderPanel.class.getName());

    //Data
    private TaskData taskData;
    /**
     * Null after Save; filled by AnyChangeListener with a copy of taskData and read back by
     * Cancel.
     */
    private TaskData originalTaskData; //gehals des Tasks als er erstmals verändert wurde

    // content
    protected JComboBox taskTypeJCB;

    // Others
    private ClientTask taskPanel;
    /**
     * Kept as a field because changeTask re-adds each new subpanel in the same grid cell.
     */
    private GridBagConstraints csTaskPanel;
    //Top
    protected JFormattedTextField taskNameJFTF;
    protected JButton
            addConditonButton = new JButton("Add..."),
            saveTaskButton = new JButton("Save Task"),
            cancelChangesButton = new JButton("Cancel Changes");

    //condition elements
    protected ButtonGroup allCondition_RBG;
    protected JRadioButton allCondition_RBand, allCondition_RBor;

    /**
     * Mirrors the enabled state of the save and cancel buttons; setChanged is the only writer.
     */
    private volatile boolean hasChanged = false;

    public boolean hasChanged() {
        return hasChanged;
    }

    public void setChanged(boolean hasChanged) {
        saveTaskButton.setEnabled(hasChanged);
        cancelChangesButton.setEnabled(hasChanged);
        this.hasChanged = hasChanged;
    }

    public TaskHeaderPanel(TaskData data) {
        super(new GridBagLayout());
        this.taskData = data;
        initComponents();

    }

    private void initComponents() {
        final int SECOND_ROW = 3;
        taskNameJFTF = new JFormattedTextField(taskData.getTaskName());
        // On focus loss, valid text is committed to the value and invalid text reverts to the last
        // value.
        taskNameJFTF.setFocusLostBehavior(JFormattedTextField.COMMIT_OR_REVERT);
        taskNameJFTF.addActionListener(this);
        // Swing notifies action listeners last-registered first, so anyChangeListener takes its
        // snapshot before this panel's handler writes the new name into taskData.
        taskNameJFTF.addActionListener(anyChangeListener);
        //Select Type
        taskTypeJCB = TaskData.TaskTypes.getValueBox();
        taskTypeJCB.addActionListener(anyChangeListener);
        taskTypeJCB.addActionListener(this);
        // Registered twice; the later copy runs first and snapshots before setTaskType, while the
        // earlier copy finds hasChanged already true and does nothing.
        taskTypeJCB.addActionListener(anyChangeListener);

        allCondition_RBG = new ButtonGroup();
        allCondition_RBand = new JRadioButton("all");
        allCondition_RBor = new JRadioButton("any");
        allCondition_RBG.add(allCondition_RBand);
        allCondition_RBG.add(allCondition_RBor);
        allCondition_RBand.addActionListener(this);
        allCondition_RBor.addActionListener(this);

        // Starts at -1 so the first increment places the name row at gridy 0.
        int y = -1;

        GridBagConstraints csLabel = new GridBagConstraints();
        csLabel.gridwidth = 1;
        csLabel.anchor = GridBagConstraints.WEST;
        csLabel.gridx = 0;
        csLabel.insets = new Insets(0, 5, 0, 5);

        GridBagConstraints csDoubleText = new GridBagConstraints();
        csDoubleText.gridwidth = 2;
        csDoubleText.anchor = GridBagConstraints.CENTER;
        csDoubleText.fill = GridBagConstraints.HORIZONTAL;
        csDoubleText.gridx = 1;
        csDoubleText.insets = new Insets(0, 5, 0, 5);

        GridBagConstraints csRadioButton = new GridBagConstraints();
        csRadioButton.gridwidth = 1;
        csRadioButton.anchor = GridBagConstraints.WEST;
        csRadioButton.gridy = GridBagConstraints.RELATIVE;

        GridBagConstraints csComboBox = new GridBagConstraints();
        csComboBox.gridwidth = 2;
        csComboBox.anchor = GridBagConstraints.CENTER;
        csComboBox.fill = GridBagConstraints.HORIZONTAL;
        csComboBox.gridx = 1;
        csComboBox.insets = new Insets(5, 5, 5, 5);

        //build header panel

        // name
        y++;
        csLabel.gridy = y;
        csDoubleText.gridy = y;
        add(new JLabel("Task Name"), csLabel);
        add(taskNameJFTF, csDoubleText);

        //typ
        y++;
        csLabel.gridy = y;
        csComboBox.gridy = y;
        add(new JLabel("Task Typ"), csLabel);
        add(taskTypeJCB, csComboBox);

        //options
        csTaskPanel = new GridBagConstraints();
        csTaskPanel.gridwidth = 3;
        csTaskPanel.anchor = GridBagConstraints.CENTER;
        csTaskPanel.fill = GridBagConstraints.HORIZONTAL;
        csTaskPanel.gridx = 0;
        y++;
        csTaskPanel.gridy = y;
        // Reserves 18 rows for the task subpanel: name is row 0, type row 1, subpanel rows 2 to
        // 19, so y += 18 below puts the buttons on row 20.
        csTaskPanel.gridheight = 18;

        // Needs taskTypeJCB and csTaskPanel set above, as it reads the selected type and adds the
        // subpanel with these constraints.
        changeTask();

        //buttons
        addConditonButton.addActionListener(this);
        saveTaskButton.addActionListener(this);
        cancelChangesButton.addActionListener(this);
        // Disables save and cancel until the first change is reported.
        setChanged(false);

        //build buttons
        GridBagConstraints csSave = new GridBagConstraints();
        csSave.gridwidth = 3;
        csSave.gridx = 0;
        y += csTaskPanel.gridheight;
        csSave.gridy = y;
        csSave.fill = GridBagConstraints.HORIZONTAL;
        csSave.insets = new Insets(5, 5, 5, 5);

        add(saveTaskButton, csSave);
        // Save spans columns 0 to 2; cancel sits alone in column 3 on the same row.
        csSave.gridwidth = 1;
        csSave.gridx = 3;
        add(cancelChangesButton, csSave);

        GridBagConstraints csConditions = new GridBagConstraints();
        csConditions.gridwidth = 1;
        // With y at 20 this gives height 19, so the conditions panel fills column 3 from row 0 to
        // row 18, above the button row.
        csConditions.gridheight = y - 1;
        csConditions.anchor = GridBagConstraints.NORTH;
        csConditions.gridx = 3;
        csConditions.gridy = 0;
        csConditions.fill = GridBagConstraints.BOTH;
        JPanel conditionPanel = new JPanel();
        conditionPanel.setLayout(new GridBagLayout());
        add(conditionPanel, csConditions);
        conditionPanel.setBorder(
                BorderFactory.createCompoundBorder(BorderFactory.createTitledBorder("Conditions"),
                        BorderFactory.createEmptyBorder(5, 5, 5, 5)));

        GridBagConstraints gbcForCond = new GridBagConstraints();
        gbcForCond.anchor = GridBagConstraints.NORTHWEST;
        gbcForCond.gridx = 0;

        // csLabel is reused here for the separate conditionPanel grid, so its earlier rows do not
        // apply.
        csLabel.gridy = 1;
        csLabel.gridx = 0;
        conditionPanel.add(new JLabel("alert if true"), csLabel);

        csRadioButton.gridy = 1;
        csRadioButton.gridx = 1;
        conditionPanel.add(allCondition_RBor, csRadioButton);
        csRadioButton.gridx = 2;
        conditionPanel.add(allCondition_RBand, csRadioButton);

        gbcForCond.gridy = 2;
        conditionPanel.add(addConditonButton, gbcForCond);

        gbcForCond.gridy = 3;
        gbcForCond.gridwidth = 3;
        // Also records conditionPanel and a copy of these constraints so conditions added later
        // start below the existing ones.
        putConditions(conditionPanel, gbcForCond);
    }

    /**
     * The old subpanel's fields are destroyed and the panel removed before the replacement is
     * built; header and task data are set before initFields and addElements run.
     */
    private void changeTask() {
        if (taskPanel != null) {
            taskPanel.destroyFields();
            remove(taskPanel);
        }
        taskPanel = (ClientTask) TaskData.TaskTypes.getSelectedClass(taskTypeJCB, "SingleTask");

        taskPanel.setHeader(this);
        taskPanel.setTaskData(taskData);
        taskPanel.initFields();
        taskPanel.addElements();
        add(taskPanel, csTaskPanel);
    }

    private boolean changeing = false;
    private JPanel conditionsPanel;
    private GridBagConstraints conditionsGBC;

    /**
     * While one event is handled, actions fired by the components it touches are dropped.
     */
    public void actionPerformed(ActionEvent e) {
        if (changeing)
            return;

        changeing = true;

        if (e.getSource() == taskNameJFTF) {
            taskData.setTaskName(taskNameJFTF.getText());
            taskData.dataChanged(2);
        }

        if (e.getSource() == taskTypeJCB) {
            taskData.setTaskType(taskTypeJCB);
            // Rebuilds the subpanel for the newly selected type before announcing the change.
            changeTask();
            taskPanel.revalidate();
            taskData.dataChanged(2);
        }

        if (e.getSource() == addConditonButton) {
            ClientCompare2IndicatorsCond newEntry = new ClientCompare2IndicatorsCond();
            newEntry.fillDebugValues(1);
            newEntry.putElements();
            addCondition(newEntry);
            conditionsPanel.add(newEntry, conditionsGBC);
            // RELATIVE and REMAINDER are sentinel values, so the row is advanced only when gridy
            // holds a real row number.
            if (conditionsGBC.gridy != GridBagConstraints.RELATIVE &&
                    conditionsGBC.gridy != GridBagConstraints.REMAINDER)
                conditionsGBC.gridy++;
            conditionsPanel.revalidate();

        }

        if (e.getSource() == saveTaskButton) {
            taskData.setTaskName(taskNameJFTF.getText());
            // Dropping the snapshot makes the next edit take a fresh copy of the saved state.
            originalTaskData = null;
            setChanged(false);
            taskData.dataChanged(2);
        }


        if (e.getSource() == cancelChangesButton) {
            setChanged(false);
            // Restores the snapshot taken by AnyChangeListener into the current TaskData object;
            // setChanged(false) runs first so the buttons are disabled again. The name field is
            // not refilled by the data event, so it is reset here.
            taskData.setValues(originalTaskData);
            taskNameJFTF.setValue(taskData.getTaskName());

            taskData.dataChanged(14);
        }

        // Clears the guard only after every branch has run, so events raised by these branches
        // stay ignored.
        repaint();
        changeing = false;
    }

    private final List<ClientConditionPanel> conditions = new LinkedList<ClientConditionPanel>();

    /**
     * Guarded by the same lock as the loop in putConditions.
     */
    private void addCondition(ClientConditionPanel toAdd) {
        synchronized (conditions) {
            conditions.add(toAdd);
        }
    }

    /**
     * Each stored condition is given its elements, has its delete button wired to this panel, and
     * is added at the next row; the row only advances for absolute gridy values.
     */
    public void putConditions(JPanel toPutOn, GridBagConstraints howToPut) {
        conditionsPanel = toPutOn;
        synchronized (conditions) {
            for (ClientConditionPanel cond : conditions) {
                cond.putElements();
                cond.deleteJB.addActionListener(this);
                toPutOn.add(cond, howToPut);
                if (howToPut.gridy != GridBagConstraints.RELATIVE &&
                        howToPut.gridy != GridBagConstraints.REMAINDER)
                    howToPut.gridy++;
            }
        }
        // A separate copy, so incrementing its gridy for later additions never changes the
        // caller's constraints.
        conditionsGBC = (GridBagConstraints) howToPut.clone();
        conditionsGBC.insets = (Insets) howToPut.insets.clone();
    }

    public AnyChangeListener anyChangeListener = new AnyChangeListener();

    private class AnyChangeListener implements ActionListener {
        public void actionPerformed(ActionEvent e) {
            // Snapshots only on the first change since the last save or cancel, and not while the
            // task subpanel is itself changing.
            if (!hasChanged() && !taskPanel.changeing) {
                setChanged(true);
                originalTaskData = taskData.copy(); //zwischenspeichern der Ursprünglichen Daten
            }
        }
    }

    public final TaskData getTaskData() {
        return this.taskData;
    }

    public final void setTaskData(TaskData taskData) {
        this.taskData = taskData;
    }

    /**
     * Falls back to the default JPanel text, with a warning, when no task data is set.
     */
    public String toString() {
        if (taskData == null) {
            L.warning("toString on non-initialized TaskHeaderPanel");
            return super.toString();
        }
        return taskData.getTaskName();
    }

}
