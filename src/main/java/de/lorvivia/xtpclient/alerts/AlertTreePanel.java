/*
 * A Swing panel that shows a task tree above Add, Rename and Remove buttons, and puts the selected
 * node's task panel into an outside right-hand pane. When the selection changes, the panel checks
 * the previously selected node first: if that node's task has unsaved changes, the selection is
 * put back and a dialog is shown instead. The three action methods are empty hooks that receive
 * the selected node. The buttons start disabled and only the public setters enable them. With the
 * three-argument constructor the panel listens to TaskData, and any change that includes the
 * task-list level rebuilds the whole tree.
 */
package de.lorvivia.xtpclient.alerts;

import de.lorvivia.niftywindow.NiftyOptionPane;
import de.lorvivia.xtpclient.AlertManagementView;
import de.lorvivia.xtpclient.alerts.task.TaskData;
import de.lorvivia.xtpclient.alerts.task.TaskHeaderPanel;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

public class AlertTreePanel extends JPanel implements TaskDataListener {
    
    private static final Logger LOG = Logger.getLogger(AlertTreePanel.class.getName());
    /**
     * Root of the tree model. It is replaced on task-list changes, and stays null when the
     * no-argument constructor is used.
     */
    TreeNode root;
    JTree tree;
    JButton addButton;
    JButton renameButton;
    JButton removeButton;
    
    private JComponent rightPane;
    private AlertManagementView parent;
    
    /**
     * Leaves root, rightPane and parent null and registers no TaskData listener.
     */
    public AlertTreePanel() {
        initComponents();
    }
    
    public AlertTreePanel(TreeNode root, JComponent rightPane, AlertManagementView parent) {
        this.root = root;
        // Must run after root is assigned, because initComponents builds the tree model from root.
        // rightPane and parent are only read later, inside listeners.
        initComponents();
        this.rightPane = rightPane;
        this.parent = parent;
        // Registers this panel through TaskData so that taskDataChanged is called on task changes.
        TaskData.addGlobalTaskDataListener(this);
    }
    
    private void initComponents() {
        setLayout(new GridBagLayout());
        
        JScrollPane treeScrollPane = new JScrollPane();
        tree = new JTree();
        tree.setName("ATPTree");
        tree.setRootVisible(true);
        tree.setShowsRootHandles(true);
        treeScrollPane.setViewportView(tree);
        
        // Uses root as it is at this moment; taskDataChanged later swaps in a new model rather
        // than changing this one.
        tree.setModel(new DefaultTreeModel(root));
        
        GridBagConstraints gbc = new GridBagConstraints();
        // The tree fills all three columns and, with weights of 1, takes all spare space. The same
        // gbc is reused, so each later change carries over to the following adds.
        gbc.fill = GridBagConstraints.BOTH;
        gbc.weighty = 1.0;
        gbc.weightx = 1.0;
        gbc.gridwidth = 3;
        gbc.insets = new Insets(2,2,2,2);
        // The tree is added inside treeScrollPane so it scrolls.
        add(treeScrollPane, gbc);
        gbc.gridwidth = 1;
        gbc.gridy = 1;
        // The buttons sit on row 1 with weighty 0, so they keep their preferred height. gridx then
        // moves them to columns 0, 1 and 2.
        gbc.weighty = 0.0;
        gbc.insets = new Insets(0,2,2,2);
        addButton = new JButton("Add...");
        addButton.setName("addButton");
        addButton.setEnabled(false);
        addButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // The argument is null when nothing is selected.
                handleAdd(tree.getLastSelectedPathComponent());
            }
        });
        add(addButton, gbc);
        gbc.gridx = 1;
        renameButton = new JButton("Rename...");
        renameButton.setName("renameButton");
        renameButton.setEnabled(false);
        renameButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                handleRename(tree.getLastSelectedPathComponent());
            }
        }); 
        add(renameButton, gbc);
        gbc.gridx = 2;
        removeButton = new JButton("Remove");
        removeButton.setName("removeButton");
        removeButton.setEnabled(false);
        removeButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                handleRemove(tree.getLastSelectedPathComponent());
            }
        });
        add(removeButton, gbc);
        
        tree.addTreeSelectionListener(new TreeSelectionListener() {
            public void valueChanged(TreeSelectionEvent e) {
                try {
                    TreePath oldPath = e.getOldLeadSelectionPath();
                    // Both casts assume every node is a TaskTreeNode. Any other node type throws
                    // ClassCastException, which is caught and logged below, and the right pane is
                    // then not updated.
                    TaskTreeNode newSel = (TaskTreeNode)tree.getLastSelectedPathComponent();
                    if (oldPath != null) {
                        TaskTreeNode oldSeelection = (TaskTreeNode)oldPath.getLastPathComponent();
                        if (oldSeelection.nodeTask != null && oldSeelection.nodeTask.hasChanged()) {
                            if (newSel != null && newSel.nodeTask != null && newSel.nodeTask.hasChanged()) {
                                // ToDo: Evil Hack to prevent recursive call
                                LOG.warning(this+": recursive Call in Tree Hack");
                                return;
                            }
                            // Setting the path fires this listener again, with old and new
                            // swapped. If the node that was just rejected also has changes, the
                            // check above returns at once. Otherwise handleSelection shows the
                            // original task again.
                            tree.setSelectionPath(oldPath);
                            NiftyOptionPane.showMessageDialog(parent, "Task must be stored or canceled", "AlertTaskStoreOrCancelDialog");
                            return;
                        }
                    }
                    handleSelection(tree.getLastSelectedPathComponent());
                } catch (Exception ex) {
                    LOG.log(Level.WARNING, "Unexpected Error", ex);
                }
            }
        });
    }
    
    public void setAddEnabled(boolean enabled) {
        addButton.setEnabled(enabled);
    }
    
    public void setRemoveEnabled(boolean enabled) {
        removeButton.setEnabled(enabled);
    }
    
    public void setRenameEnabled(boolean enabled) {
        renameButton.setEnabled(enabled);
    }
    
    /**
     * These three delegates go through DefaultTreeModel so the JTree is notified. The casts hold
     * because every model set in this class is a DefaultTreeModel.
     */
    public void fireNodeChanged(TreeNode node) {
        ((DefaultTreeModel)tree.getModel()).nodeChanged(node);
    }
    
    public void removeNodeFromParent(MutableTreeNode node) {
        ((DefaultTreeModel)tree.getModel()).removeNodeFromParent(node);
    }
    
    /**
     * Index 0 makes the new node the first child of parentNode.
     */
    public void insertNodeInto(MutableTreeNode newNode, MutableTreeNode parentNode) {
        ((DefaultTreeModel)tree.getModel()).insertNodeInto(newNode, parentNode, 0);
    }
    
    public void handleSelection(Object selection) {
        try {
            // The pane is cleared first, so a null selection, or a node without a task, leaves it
            // empty.
            rightPane.removeAll();
            if (selection == null)
                return;
            LOG.finest(selection.getClass().getName()+":"+selection);
            // Nodes built from a String, such as the root, carry no task and fall to the else
            // branch.
            TaskHeaderPanel selected = ((TaskTreeNode)selection).getTask();
            if (selected != null) {
                rightPane.add(selected);
                rightPane.revalidate();
                rightPane.repaint();
            } else {
                LOG.finest("root element selected");
            }
        } catch (Exception e) {
            LOG.log(Level.WARNING, "Unexpected Exception", e);
        }
    }
    
    /** Overrideable */
    public void handleAdd(Object selection) {
    }
    
    /** Overrideable */
    public void handleRemove(Object selection) {
    }
    
    /** Overrideable */
    public void handleRename(Object selection) {
        
    }
    
    /**
     * Hook for TaskData
     *
     */
    public void taskDataChanged(TaskDataEvent event) {
        // Only the task-list bit triggers a rebuild. For example, LEVEL_ALL (0xf & 0x1 != 0)
        // rebuilds, while LEVEL_TASK_DATA (0x2) is ignored. A new model also clears the JTree's
        // selection and expansion state.
        if ((event.level & TaskDataListener.LEVEL_TASK_LIST) != 0) {
            root = TaskData.createTreeNodes();
            tree.setModel(new DefaultTreeModel(root));
            revalidate();
            repaint();
        }
    }
    
    
    /**
     * A tree node that may carry a task panel. Its label is taken once, at construction. The task
     * constructor calls task.toString(), so it needs a non-null task. The String constructor
     * leaves nodeTask null, and the unsaved-changes check skips such nodes.
     */
    public static class TaskTreeNode extends DefaultMutableTreeNode {
        private TaskHeaderPanel nodeTask;
        private String name;
        
        public TaskTreeNode(TaskHeaderPanel task) {
            nodeTask = task;
            name = task.toString();
        }
        
        public TaskTreeNode(String name) {
            this.name = name;
        }
        
        public TaskHeaderPanel getTask() {
            return nodeTask;
        }
        
        public String toString() {
            return name;
        }
        
    }
    
    
}
