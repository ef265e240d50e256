/*
 * Panel that lists alert tasks from a TaskData.TaskTableModel in a table and, when allowed, lets
 * the user clone, edit or delete the selected task. The clone, edit and delete buttons and
 * double-click all go through doAction, which maps the selected row to a task, checks the task's
 * permissions and opens a SubTask window or queues a delete. The buttons, the double-click handler
 * and the selection listener are installed only when XTPMain.alerts_configuration_enabled is true
 * and the quote server supports segment requests; otherwise the table is view-only. addNotify and
 * removeNotify register and release the panel with AlertNetHandler while it is part of a
 * displayable hierarchy.
 */
package de.lorvivia.xtpclient.settings;

import de.lorvivia.clienttoolkit.NetStatus;
import de.lorvivia.clienttoolkit.table.GeneralTable;
import de.lorvivia.clienttoolkit.table.GeneralTableColumn;
import de.lorvivia.clienttoolkit.table.GeneralTableScrollPane;
import de.lorvivia.toolkit.alert.MetaParameter;
import de.lorvivia.xtpclient.Messages;
import de.lorvivia.xtpclient.StatusButton;
import de.lorvivia.xtpclient.XTPEnvironment;
import de.lorvivia.xtpclient.XTPMain;
import de.lorvivia.xtpclient.alerts.task.SubTask;
import de.lorvivia.xtpclient.alerts.task.TaskData;
import de.lorvivia.xtpclient.net.AlertNetHandler;
import de.lorvivia.xtpclient.net.QuoteNetHandler;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class AlertSettingsEditor extends JPanel implements SettingsEditor {

    private static final Logger logger = Logger.getLogger(AlertSettingsEditor.class.getName());


    public static final SettingsEditorDescriptor<AlertSettingsEditor> DESCRIPTOR =
            new SettingsEditorDescriptor<>("alerts", AlertSettingsEditor.class, false);

    private GeneralTable table;
    private TaskData.TaskTableModel model;

    /**
     * These buttons stay null unless initComponents gets past both configuration checks.
     */
    JButton cloneJBT;
    JButton editJBT;
    JButton deleteJBT;

    /**
     * Private marker that tells doAction to use the task's own default action; only the
     * double-click handler passes it.
     */
    private final static int ACTION_DEFAULT = -1;
    public final static int ACTION_NONE = 0;
    public final static int ACTION_CLONE = 1;
    public final static int ACTION_EDIT = 2;
    public final static int ACTION_DELETE = 3;

    public AlertSettingsEditor(XTPEnvironment environment) {
        super();
        initComponents();
    }

    /**
     * debugMessage names the trigger, such as "Button" or "DoubleClick", in the warnings. Every
     * branch checks the task's permission again, because the button state may no longer match the
     * task, and any exception is logged rather than passed on.
     */
    private void doAction(int action, String debugMessage) {
        try {
            int row = table.getSelectedRow();
            if (row == -1) {
                return;
            }
            // The table may be sorted, so the view row must be mapped to the model row before the
            // task is looked up.
            row = table.convertRowIndexToModel(row);
            if (!MetaParameter.isComplete()) {
                logger.warning(debugMessage + ": Task clone Requested, but not MetaData present");
                return;
            }
            TaskData toEdit = model.getTaskData(row);
            if (toEdit == null) {
                logger.warning(debugMessage + ":Could not find selected Task");
                return;
            }
            // For example, a double-click on a task whose default action is ACTION_EDIT follows
            // the edit branch below.
            if(action == ACTION_DEFAULT) {
                action = toEdit.getDefaultAction();
            }
            if (action == ACTION_CLONE) {
                if (!toEdit.cloneIsAllowed()) {
                    logger.warning(debugMessage + ":Clone Button pressed, but should not be enabled");
                    return;
                }
                // The second argument is false here and true in the edit branch.
                new SubTask(toEdit, false);
                return;
            }
            if (action == ACTION_EDIT) {
                if (!toEdit.editIsAllowed()) {
                    logger.warning(debugMessage + ":Edit Button pressed, but should not be enabled");
                    return;
                }
                // Any editor already open for the same owner and task name is brought to the front
                // instead of opening a second one.
                SubTask existing = SubTask.getExistingEditingSubTask(toEdit.getOwner(), toEdit.getTaskName());
                if (existing != null) {
                    existing.toFront();
                    return;
                }
                new SubTask(toEdit, true);
                return;
            }
            if (action == ACTION_DELETE) {
                if (!toEdit.editIsAllowed()) {
                    logger.warning(debugMessage + ":Delete Button pressed, but should not be enabled");
                    return;
                }
                // Delete is blocked while an editor for that task is open; the editor is brought
                // forward instead.
                SubTask existing = SubTask.getExistingEditingSubTask(toEdit.getOwner(), toEdit.getTaskName());
                if (existing != null) {
                    existing.toFront();
                    return;
                }
                AlertNetHandler.sendDeleteTaskPerQueue(model.getTaskData(row));
                return;
            }
            if (action == ACTION_NONE) {
                return;
            }
            // Reached for any code other than 0 to 3, including an unexpected default action from
            // the task.
            logger.warning(debugMessage + ":Who  caused this action ?:" + action);
        } catch (Exception e1) {
            logger.log(Level.WARNING, "Unexpected Exception", e1);
        }
    }

    /**
     * Routes each click to doAction by comparing the event source with the three buttons.
     */
    private final class ButtonListener implements ActionListener {
        public void actionPerformed(ActionEvent e) {
            if (e == null) {
                return;
            }
            if (e.getSource() == cloneJBT) {
                doAction(ACTION_CLONE, "Button");
                return;
            }
            if (e.getSource() == editJBT) {
                doAction(ACTION_EDIT, "Button");
                return;
            }
            if (e.getSource() == deleteJBT) {
                doAction(ACTION_DELETE, "Button");
                return;
            }
            logger.warning("Who caused this Event?" + e);
        }
    }

    private void initComponents() {
        setLayout(new BorderLayout());
        model = new TaskData.TaskTableModel();
        table = new GeneralTable(model);
        table.setColumnSelectionAllowed(false);
        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // The loop reads columns 0 to 23 of the column model, so the model must supply at least 24
        // columns; only the first four are shown, and column 0 gets a combo-box editor from
        // TaskData.ActionGroups.
        for (int i = 0; i < 24; i++) {
            GeneralTableColumn workColumn = (GeneralTableColumn) table.getColumnModel().getColumn(i);
            switch (i) {
                case 0: {
                    workColumn.setPreferredWidth(200);
                    workColumn.setCellEditor(new DefaultCellEditor(TaskData.ActionGroups.getValueBox()));
                    workColumn.setVisible(true);
                    break;
                }
                case 1: {
                    workColumn.setPreferredWidth(50);
                    workColumn.setVisible(true);
                    break;
                }
                case 2: {
                    workColumn.setPreferredWidth(200);
                    workColumn.setVisible(true);
                    break;
                }
                case 3: {
                    workColumn.setPreferredWidth(200);
                    workColumn.setVisible(true);
                    break;
                }
                default: {
                    workColumn.setVisible(false);
                    break;
                }
            }
        }
        add(new GeneralTableScrollPane(table), BorderLayout.CENTER);
        // Without configuration support the method stops here, leaving a table with no buttons and
        // no double-click action.
        if (!XTPMain.alerts_configuration_enabled) {
            return;
        }
        if (!QuoteNetHandler.isSegmentRequestSupported()) {
            logger.info("Alert Configuration disabled due to old Quoteserver not knowing Segment Requests.");
            return;
        }
        table.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                if (e == null) {
                    return;
                }
                // Only a left-button double click triggers an action; single clicks just change
                // the selection.
                if (e.getButton() == MouseEvent.BUTTON1
                        && e.getClickCount() == 2) {
                    doAction(ACTION_DEFAULT, "DoubleClick");
                    return;
                }
            }
        });
        JPanel buttonPanel = new JPanel();
        add(buttonPanel, BorderLayout.SOUTH);
        buttonPanel.setLayout(new GridBagLayout());

        // The action buttons stretch to share the width, while the status button keeps its own
        // size at the east of the next column.
        GridBagConstraints csButton = new GridBagConstraints();
        csButton.anchor = GridBagConstraints.CENTER;
        csButton.fill = GridBagConstraints.BOTH;
        csButton.weightx = 1;
        csButton.weighty = 0;
        csButton.gridx = 0;
        csButton.insets = new Insets(2, 5, 2, 5);
        GridBagConstraints csStatusButton = new GridBagConstraints();
        csStatusButton.anchor = GridBagConstraints.EAST;
        csStatusButton.fill = GridBagConstraints.NONE;
        csStatusButton.weightx = 0;
        csStatusButton.weighty = 0;
        csStatusButton.gridx = 0;
        csStatusButton.insets = new Insets(2, 5, 2, 5);
        cloneJBT = new JButton(Messages.getString("AlertSettingsEditor.cloneButtonText")); //$NON-NLS-1$
        editJBT = new JButton(Messages.getString("AlertSettingsEditor.editButtonText")); //$NON-NLS-1$
        deleteJBT = new JButton(Messages.getString("AlertSettingsEditor.deleteButtonText")); //$NON-NLS-1$
        buttonPanel.add(cloneJBT, csButton);
        csButton.gridx++;
        buttonPanel.add(editJBT, csButton);
        csButton.gridx++;
        buttonPanel.add(deleteJBT, csButton);
        StatusButton alertNetStatus = new StatusButton(NetStatus.NetType.ALERT);
        csButton.gridx++;
        csStatusButton.gridx = csButton.gridx;
        buttonPanel.add(alertNetStatus, csStatusButton);
        ButtonListener buttonListener = new ButtonListener();
        cloneJBT.addActionListener(buttonListener);
        editJBT.addActionListener(buttonListener);
        deleteJBT.addActionListener(buttonListener);
        ListSelectionListener tableListener = new ListSelectionListener() {
            // Guards against re-entry, so a selection event raised while the buttons are being
            // updated is ignored; finally always clears the flag, even after an exception.
            private boolean changeing = false;

            public void valueChanged(ListSelectionEvent e) {
                if (changeing) {
                    return;
                }
                changeing = true;
                try {
                    int row = table.getSelectedRow();
                    // With no selection, all three buttons are disabled.
                    if (row == -1) {
                        cloneJBT.setEnabled(false);
                        editJBT.setEnabled(false);
                        deleteJBT.setEnabled(false);
                        return;
                    }
                    row = table.convertRowIndexToModel(row);
                    TaskData selectedTask = model.getTaskData(row);
                    if (selectedTask == null) {
                        logger.warning("Could not find selected Task");
                        cloneJBT.setEnabled(false);
                        editJBT.setEnabled(false);
                        deleteJBT.setEnabled(false);
                        return;
                    }
                    cloneJBT.setEnabled(selectedTask.cloneIsAllowed());
                    editJBT.setEnabled(selectedTask.editIsAllowed());
                    // Delete uses the same permission as edit, matching the check in doAction.
                    deleteJBT.setEnabled(selectedTask.editIsAllowed());
                } catch (Exception e1) {
                    logger.log(Level.WARNING, "Unexpected Exception", e1);
                } finally {
                    changeing = false;
                }
            }
        };
        // The listener never reads the event, so calling it with null sets the first button states
        // (all disabled when nothing is selected) before it is registered.
        tableListener.valueChanged(null);
        table.getSelectionModel().addListSelectionListener(tableListener);
    }

    /* (non-Javadoc)
      * @see java.awt.Component#addNotify()
      */
    public void addNotify() {
        // If super.addNotify throws, addWindow is skipped and the error is only logged;
        // removeNotify pairs this by calling releaseWindow.
        try {
            super.addNotify();
            AlertNetHandler.addWindow();
        } catch (Exception e) {
            logger.log(Level.WARNING, "Unexpected Error", e);
        }
    }

    /* (non-Javadoc)
      * @see java.awt.Component#removeNotify()
      */
    public void removeNotify() {
        try {
            super.removeNotify();
            AlertNetHandler.releaseWindow();
        } catch (Exception e) {
            logger.log(Level.WARNING, "Unexpected Error", e);
        }
    }
}
