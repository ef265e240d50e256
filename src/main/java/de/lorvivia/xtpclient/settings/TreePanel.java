package de.lorvivia.xtpclient.settings;

import de.lorvivia.clienttoolkit.MousePopupAdapter;
import de.lorvivia.clienttoolkit.layout.GBCHelper;
import de.lorvivia.clienttoolkit.layout.Lameout;
import de.lorvivia.xtpclient.Messages;

import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

/**
 * A general panel consisting of a <code>JTree</code> and four buttons for navigating and editing a tree
 *
 */
public abstract class TreePanel extends JPanel {

    private final Action addAction = new AbstractAction(Messages.getString("TreePanel.newActionText")) {
        public void actionPerformed(ActionEvent e) {
            // All actions act on the last selected node, which may be null; the handlers must
            // accept null.
            handleAdd(tree.getLastSelectedPathComponent());
        }
    };
    private final Action renameAction = new AbstractAction(Messages.getString("TreePanel.renameActionText")) {
        public void actionPerformed(ActionEvent e) {
            handleRename(tree.getLastSelectedPathComponent());
        }
    };
    private final Action removeAction = new AbstractAction(Messages.getString("TreePanel.removeActionText")) {
        public void actionPerformed(ActionEvent e) {
            handleRemove(tree.getLastSelectedPathComponent());
        }
    };
    private final Action restoreAction = new AbstractAction(Messages.getString("TreePanel.restoreActionText")) {
        public void actionPerformed(ActionEvent e) {
            // Empty by default; only used when a subclass overrides it and makes the button
            // visible.
            handleRestoreDefaults();
        }
    };

    protected JTree tree;
    private final TreeModel treeModel;
    /**
     * Buttons and menu items share the Action objects, so enabling or renaming an action updates
     * both at once.
     */
    private final JButton addButton = new JButton(addAction);
    private final JButton renameButton = new JButton(renameAction);
    private final JButton removeButton = new JButton(removeAction);
    private final JButton restoreDefaultsButton = new JButton(restoreAction);

    private final JMenuItem addMenuItem = new JMenuItem(addAction);
    private final JMenuItem removeMenuItem = new JMenuItem(removeAction);
    private final JMenuItem renameMenuItem = new JMenuItem(renameAction);

    /**
     * Creates a new TreePanel<br>
     *
     * @param treeModel the model for the JTree
     */
    public TreePanel(TreeModel treeModel) {
        this.treeModel = treeModel;
        initComponents();
    }

    /**
     * Called when a node gets selected
     *
     * @param nodeObject the node object
     */
    public abstract void handleSelection(Object nodeObject);

    /**
     * Called when the add button is pressed
     *
     * @param nodeObject the selected node
     */
    public abstract void handleAdd(Object nodeObject);

    /**
     * Called when the remove button is pressed
     *
     * @param nodeObject the selected node
     */
    public abstract void handleRemove(Object nodeObject);

    /**
     * Called when the rename button is pressed
     *
     * @param nodeObject the selected node
     */
    public abstract void handleRename(Object nodeObject);

    /**
     * Called when the restore defaults button is pressed
     */
    public void handleRestoreDefaults() {
    }

    /**
     * Created all needed components and makes the layout
     */
    private void initComponents() {
        setLayout(new Lameout());
        GBCHelper gbc = new GBCHelper();
        tree = new JTree(treeModel);
        tree.setRootVisible(true);
        tree.setShowsRootHandles(true);
        add(new JScrollPane(tree), gbc.xy(0, 0).weightxy(1.0, 1.0).w(3).fillBoth().insets(2, 2, 2, 2));
        // Add, rename and remove start disabled until handleSelection enables them for a chosen
        // node.
        setAddEnabled(false);
        add(addButton, gbc.addY(1).w(1).weighty(0.0).insets(0, 2, 2, 2));
        setRenameEnabled(false);
        add(renameButton, gbc.addX(1));
        setRemoveEnabled(false);
        add(removeButton, gbc.addX(1));
        // Hidden unless setRestoreButtonVisible(true) is called.
        restoreDefaultsButton.setVisible(false);
        add(restoreDefaultsButton, gbc.x(0).addY(1).w(3));
        tree.addTreeSelectionListener(new TreeSelectionListener() {
            public void valueChanged(TreeSelectionEvent e) {
                handleSelection(tree.getLastSelectedPathComponent());
            }
        });
        // set up the popup menu for add, rename, remove
        final JPopupMenu menu = new JPopupMenu();
        menu.add(addMenuItem);
        menu.add(renameMenuItem);
        menu.add(removeMenuItem);
        tree.addMouseListener(new MousePopupAdapter() {

            public void popupTriggered(MouseEvent e) {
                // The menu opens only if at least one item is visible; disabled but visible items
                // still open it.
                if (addMenuItem.isVisible() || removeMenuItem.isVisible() || renameMenuItem.isVisible())
                    menu.show(TreePanel.this, e.getX(), e.getY());
            }

            public void mouseReleased(MouseEvent e) {
                // Selects the node under the cursor before the popup logic runs, so a right-click
                // acts on that node. Clicking empty space gives a null path and clears the
                // selection.
                tree.setSelectionPath(tree.getPathForLocation(e.getX(), e.getY()));
                super.mousePressed(e);
            }
        });
    }

    /**
     * @param addTextToCopy true iff it should be named 'Copy' instead of 'New'
     */
    public void setAddTextToCopy(boolean addTextToCopy) {
        // Resets to the New label each time, so false always restores it after an earlier Copy.
        String text = Messages.getString("TreePanel.newActionText");
        if (addTextToCopy)
            text = Messages.getString("TreePanel.copyActionText");
        addAction.putValue(Action.NAME, text);
    }

    /**
     * @param addEnabled true iff the add action should be enabled
     */
    public void setAddEnabled(boolean addEnabled) {
        addAction.setEnabled(addEnabled);
    }

    /**
     * @param removeEnabled true iff the remove action should be enabled
     */
    public void setRemoveEnabled(boolean removeEnabled) {
        removeAction.setEnabled(removeEnabled);
    }

    /**
     * @param renameEnabled true iff the rename action should be enabled
     */
    public void setRenameEnabled(boolean renameEnabled) {
        renameAction.setEnabled(renameEnabled);
    }

    public void fireNodeChanged(TreeNode node) {
        ((DefaultTreeModel) tree.getModel()).nodeChanged(node);
    }

    public void removeNodeFromParent(MutableTreeNode newNode) {
        ((DefaultTreeModel) tree.getModel()).removeNodeFromParent(newNode);
    }

    public void insertNodeInto(MutableTreeNode newNode, MutableTreeNode parentNode) {
        ((DefaultTreeModel) tree.getModel()).insertNodeInto(newNode, parentNode, 0);
    }

    public void selectNode(MutableTreeNode node) {
        tree.setSelectionPath(new TreePath(((DefaultTreeModel) tree.getModel()).getPathToRoot(node)));
    }

    public void setSelectionMode(int selectionMode) {
        tree.getSelectionModel().setSelectionMode(selectionMode);
    }

    public void setRestoreButtonVisible(boolean restoreButtonVisible) {
        restoreDefaultsButton.setVisible(restoreButtonVisible);
    }
}
