/*
 * Holds the input components shared by every task form and keeps them in sync with a TaskData
 * object in both directions. Callers set the data with setTaskData and the header with setHeader,
 * then call initFields to create, fill and wire the components; a subclass's addElements places
 * them, and destroyFields detaches the listeners again. A user edit reaches actionPerformed, which
 * copies every field into TaskData and announces the change. A change made elsewhere arrives
 * through taskDataChanged and refills the fields. The changeing flag breaks the loop between these
 * two paths.
 */
package de.lorvivia.xtpclient.alerts.task;

import de.lorvivia.xtpclient.alerts.TaskDataEvent;
import de.lorvivia.xtpclient.alerts.TaskDataListener;
import de.lorvivia.xtpclient.alerts.ValueList;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JComboBox;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public abstract class ClientTask extends JPanel implements ActionListener, TaskDataListener
{

    /**
     * Used only at FINEST level; the isLoggable checks around it avoid building messages
     * otherwise.
     */
    private static final Logger L = Logger.getLogger(ClientTask.class.getName());
    /**
     * The data object this panel edits, and also the source it listens to for outside changes.
     */
    private TaskData taskData;

    protected JComboBox instrumentType1JCB;
    protected JComboBox instrumentType2JCB;
    protected JComboBox exchangeType1JCB;
    protected JComboBox exchangeType2JCB;

    protected JFormattedTextField instrumentParameter1JFTF;
    protected JFormattedTextField exchangeParameter1JFTF;

    protected JFormattedTextField instrumentParameter2JFTF;
    protected JFormattedTextField exchangeParameter2JFTF;

    protected JComboBox lifeCycleJCB;
    protected JFormattedTextField messageJFTF;
    protected JFormattedTextField revalidateIntervalJFTF;
    protected JLabel revalidateIntervalLabel;
    protected JComboBox actionGroupJCB;
    
    /**
     * Supplies anyChangeListener, which initFields adds to each component and destroyFields
     * removes, so setHeader must be called before either.
     */
    private TaskHeaderPanel header;
    public final void setHeader(TaskHeaderPanel header)
    {
        this.header=header;
    }

    public void initFields()
    {
        if(L.isLoggable(Level.FINEST))
        {
            L.finest("is Swing:"+SwingUtilities.isEventDispatchThread());
        }
        instrumentType1JCB = TaskData.InstrumentTypes.getValueBox();
        instrumentType2JCB = TaskData.InstrumentTypes.getValueBox();
        exchangeType1JCB = TaskData.ExchangeTypes.getValueBox();
        exchangeType2JCB = TaskData.ExchangeTypes.getValueBox();

        // Each text field starts with the current TaskData value. COMMIT_OR_REVERT makes a focus
        // loss keep text that parses, or else fall back to the last valid value.
        exchangeParameter2JFTF = new JFormattedTextField(getTaskData().getExchangeParameter2());
        exchangeParameter2JFTF.setFocusLostBehavior(JFormattedTextField.COMMIT_OR_REVERT);
        instrumentParameter1JFTF = new JFormattedTextField(getTaskData().getInstrumentParameter1());
        instrumentParameter1JFTF.setFocusLostBehavior(JFormattedTextField.COMMIT_OR_REVERT);
        exchangeParameter1JFTF = new JFormattedTextField(getTaskData().getExchangeParameter1());
        exchangeParameter1JFTF.setFocusLostBehavior(JFormattedTextField.COMMIT_OR_REVERT);
        instrumentParameter2JFTF = new JFormattedTextField(getTaskData().getInstrumentParameter2());
        instrumentParameter2JFTF.setFocusLostBehavior(JFormattedTextField.COMMIT_OR_REVERT);

        lifeCycleJCB = TaskData.LifeCyles.getValueBox();
        messageJFTF = new JFormattedTextField(getTaskData().getMessage());
        messageJFTF.setFocusLostBehavior(JFormattedTextField.COMMIT_OR_REVERT);
        revalidateIntervalJFTF = new JFormattedTextField(getTaskData().getRevalidateInterval());
        revalidateIntervalJFTF.setFocusLostBehavior(JFormattedTextField.COMMIT_OR_REVERT);
        actionGroupJCB = TaskData.ActionGroups.getValueBox();
        // The flag is raised before the fields are filled and cleared only after every listener is
        // attached, so taskDataChanged and actionPerformed return early during that window.
        changeing=true;
        updateDisplayedData();

        // Every component gets two listeners: this panel, which writes the data back, and the
        // header's listener, which reacts to any edit.
        instrumentType1JCB.addActionListener(this);
        instrumentType1JCB.addActionListener(header.anyChangeListener);
        instrumentType2JCB.addActionListener(this);
        instrumentType2JCB.addActionListener(header.anyChangeListener);
        exchangeType1JCB.addActionListener(this);
        exchangeType1JCB.addActionListener(header.anyChangeListener);
        exchangeType2JCB.addActionListener(this);
        exchangeType2JCB.addActionListener(header.anyChangeListener);
        instrumentParameter1JFTF.addActionListener(this);
        instrumentParameter1JFTF.addActionListener(header.anyChangeListener);
        instrumentParameter2JFTF.addActionListener(this);
        instrumentParameter2JFTF.addActionListener(header.anyChangeListener);
        exchangeParameter1JFTF.addActionListener(this);
        exchangeParameter1JFTF.addActionListener(header.anyChangeListener);
        exchangeParameter2JFTF.addActionListener(this);
        exchangeParameter2JFTF.addActionListener(header.anyChangeListener);
        lifeCycleJCB.addActionListener(this);
        lifeCycleJCB.addActionListener(header.anyChangeListener);
        messageJFTF.addActionListener(this);
        messageJFTF.addActionListener(header.anyChangeListener);
        revalidateIntervalJFTF.addActionListener(this);
        revalidateIntervalJFTF.addActionListener(header.anyChangeListener);
        actionGroupJCB.addActionListener(this);
        actionGroupJCB.addActionListener(header.anyChangeListener);
        changeing=false;
    }

    public void destroyFields()
    {
        // Removes exactly the listeners that initFields added; header must still be the same
        // object for its listener to be found and removed.
        instrumentType1JCB.removeActionListener(this);
        instrumentType1JCB.removeActionListener(header.anyChangeListener);
        instrumentType2JCB.removeActionListener(this);
        instrumentType2JCB.removeActionListener(header.anyChangeListener);
        exchangeType1JCB.removeActionListener(this);
        exchangeType1JCB.removeActionListener(header.anyChangeListener);
        exchangeType2JCB.removeActionListener(this);
        exchangeType2JCB.removeActionListener(header.anyChangeListener);
        instrumentParameter1JFTF.removeActionListener(this);
        instrumentParameter1JFTF.removeActionListener(header.anyChangeListener);
        instrumentParameter2JFTF.removeActionListener(this);
        instrumentParameter2JFTF.removeActionListener(header.anyChangeListener);
        exchangeParameter1JFTF.removeActionListener(this);
        exchangeParameter1JFTF.removeActionListener(header.anyChangeListener);
        exchangeParameter2JFTF.removeActionListener(this);
        exchangeParameter2JFTF.removeActionListener(header.anyChangeListener);
        lifeCycleJCB.removeActionListener(this);
        lifeCycleJCB.removeActionListener(header.anyChangeListener);
        messageJFTF.removeActionListener(this);
        messageJFTF.removeActionListener(header.anyChangeListener);
        revalidateIntervalJFTF.removeActionListener(this);
        revalidateIntervalJFTF.removeActionListener(header.anyChangeListener);
        actionGroupJCB.removeActionListener(this);
        actionGroupJCB.removeActionListener(header.anyChangeListener);
    }
    public abstract void addElements();

    public void actionPerformed(ActionEvent e)
    {
        // Any action events raised while updateDisplayedData refills the fields are ignored here,
        // so refilling does not write back into the data.
        if(changeing)return;
        changeing=true;
        // Only a life-cycle change toggles the interval field. The label is null-checked because
        // it is set only when a subclass's addElements creates it.
        if(e.getSource()==lifeCycleJCB)
        {
            boolean isEnabled= ValueList.isEnabled(lifeCycleJCB, 'T');
            revalidateIntervalJFTF.setEnabled(isEnabled);
            if(revalidateIntervalLabel!=null)revalidateIntervalLabel.setEnabled(isEnabled);
        }
        // All fields are copied back, not just the event's source, and then the data's listeners
        // are told of the change. This panel's own taskDataChanged returns early because the flag
        // is still set.
        updateStoredData();
        taskData.dataChanged(2);
        repaint();
        changeing=false;
    }

    public final TaskData getTaskData()
    {
        return taskData;
    }

    public final void setTaskData(TaskData taskData)
    {
        // Registers with the new data and unregisters from the previous one, if any, so outside
        // changes to the new object reach taskDataChanged.
        taskData.addTaskDataListener(this);
        if(this.taskData!=null)this.taskData.removeTaskDataListener(this);
        this.taskData=taskData;
    }

    // guards against feedback between field updates and data change events; the header's change
    // listener reads it too, so refilling the fields does not mark the task changed
    boolean changeing=false;
    /**
     * Refills the fields after an outside change; the flag keeps the action events this causes
     * from being copied back into the data.
     */
    public void taskDataChanged(TaskDataEvent evnt)
    {
        if(changeing)return;
        changeing=true;
        updateDisplayedData();
        if(L.isLoggable(Level.FINEST))
        {
            L.finest(this+" Data changed");
        }
        changeing=false;
    }

    /**
     * Needs initFields to have created the components and taskData to be set. Combo boxes are
     * selected by the type character, id or life-cycle value stored in the data.
     */
    public void updateDisplayedData()
    {
        instrumentParameter1JFTF.setValue(taskData.getInstrumentParameter1());
        instrumentParameter2JFTF.setValue(taskData.getInstrumentParameter2());

        exchangeParameter1JFTF.setValue(taskData.getExchangeParameter1());
        exchangeParameter2JFTF.setValue(taskData.getExchangeParameter2());
        
        TaskData.InstrumentTypes.select(instrumentType1JCB, taskData.getInstrumentType1Char());
        TaskData.InstrumentTypes.select(instrumentType2JCB, taskData.getInstrumentType2Char());
        TaskData.ExchangeTypes.select(exchangeType1JCB, taskData.getExchangeType1Char());
        TaskData.ExchangeTypes.select(exchangeType2JCB, taskData.getExchangeType2Char());

        TaskData.ActionGroups.select(actionGroupJCB, taskData.getActionGroupId());
        TaskData.LifeCyles.select(lifeCycleJCB, taskData.getLifeCycle());

        messageJFTF.setValue(taskData.getMessage());
        revalidateIntervalJFTF.setValue(taskData.getRevalidateInterval());
    }

    public void updateStoredData()
    {
        // Text fields are read with getText, which returns what is typed even before it is
        // committed.
        taskData.setInstrumentParameter1(instrumentParameter1JFTF.getText());
        taskData.setInstrumentParameter2(instrumentParameter2JFTF.getText());

        taskData.setExchangeParameter1(exchangeParameter1JFTF.getText());
        taskData.setExchangeParameter2(exchangeParameter2JFTF.getText());

        taskData.setInstrumentType1(instrumentType1JCB);
        taskData.setInstrumentType2(instrumentType2JCB);
        taskData.setExchangeType1(exchangeType1JCB);
        taskData.setExchangeType2(exchangeType2JCB);

        taskData.setLifeCycle(lifeCycleJCB);
        taskData.setActionGroupId(actionGroupJCB);

        taskData.setMessage(messageJFTF.getText());
        // The interval is read with getValue instead, so it is the last committed value, cast to
        // Long.
        taskData.setRevalidateInterval((Long)(revalidateIntervalJFTF.getValue()));
        
    }
    /**
     * Used in the FINEST log message of taskDataChanged.
     */
    public String toString()
    {
        return getClass().getName()+":"+taskData;
    }
}
