/*
 * Combines a style tree on the left with a StyleEditor in the centre, so styles from the
 * environment's StyleTreeModel can be selected, copied, renamed and removed. Tree selection
 * reaches handleSelection, which loads the chosen style into the editor and enables the tree
 * actions that fit it. The add and rename handlers change the shared tree model and reselect the
 * affected node, which runs handleSelection again; the remove handler changes the model without
 * reselecting. editStyle lets callers jump to a given style by selecting its node.
 */
package de.lorvivia.xtpclient.settings;

import com.ibm.icu.text.MessageFormat;

import de.lorvivia.niftywindow.NiftyOptionPane;
import de.lorvivia.xtpclient.Messages;
import de.lorvivia.xtpclient.Style;
import de.lorvivia.xtpclient.StyleTreeModel;
import de.lorvivia.xtpclient.StyleTreeModel.StyleTreeNode;
import de.lorvivia.xtpclient.UniqueNameUtil;
import de.lorvivia.xtpclient.XTPEnvironment;

import java.awt.BorderLayout;
import java.util.Collection;

import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

/**
 * A {@link SettingsEditor} that allows the editing of Styles
 *
 */
public class StyleSettingsEditor extends JPanel implements SettingsEditor {
    public static final SettingsEditorDescriptor<StyleSettingsEditor> DESCRIPTOR =
            new SettingsEditorDescriptor<StyleSettingsEditor>("styles", StyleSettingsEditor.class, false);

    private final XTPEnvironment environment;
    private TreePanel treePanel;
    private StyleEditor styleEditor;

    /**
     * <code>TreePanel</code> that holds a style tree model
     *
     */
    private class StyleTreePanel extends TreePanel {

        public StyleTreePanel(TreeModel treeModel) {
            super(treeModel);
        }

        /**
         * Asks UniqueNameUtil for a name that does not clash with the names the tree model holds
         * for this style's descriptor; callers treat a null result as a cancel and change nothing.
         */
        private String getUniqueStyleName(Style style, String startName, boolean createWithUniqueName) {
            Collection<String> currentNames = environment.getStyleTreeModel().getNames(style.getDescriptor());
            return UniqueNameUtil.createUniqueName(startName, currentNames, createWithUniqueName, false, Messages.getString("StyleSettingsEditor.thingType"), this);
        }


        public void handleSelection(Object action) {
            StyleTreeNode vtn = (StyleTreeNode) action;
            Style style = vtn == null ? null : vtn.getStyle();
            styleEditor.setStyle(style);
            // When nothing is selected, or the node has no style, every action is disabled.
            if (vtn == null || style == null) {
                setAddEnabled(false);
                setAddTextToCopy(false);
                setRenameEnabled(false);
                setRemoveEnabled(false);
            } else {
                // Add needs a parent node. For a style that is not a default handler, add reads as
                // Copy and rename and remove are allowed; a default-handler style can only get a
                // New child.
                setAddEnabled(vtn.getParent() != null);
                setAddTextToCopy(!style.isDefaultHandler());
                setRenameEnabled(!style.isDefaultHandler());
                setRemoveEnabled(!style.isDefaultHandler());
            }
        }

        public void handleAdd(Object action) {
            StyleTreeNode stn = (StyleTreeNode) action;
            Style style = stn == null ? null : stn.getStyle();
            if (stn != null && style != null) {
                Style fromStyle = style;
                // A non-default style is copied under its nearest default-handler ancestor, so the
                // loop climbs until it reaches one. stn then points at that ancestor, whose name
                // seeds the new name and whose descriptor drives the clash check.
                if (!style.isDefaultHandler()) {
                    do {
                        stn = (StyleTreeNode) stn.getParent();
                    } while (!stn.getStyle().isDefaultHandler());
                    fromStyle = stn.getStyle();
                }
                String name = getUniqueStyleName(fromStyle, MessageFormat.format(Messages.getString("StyleSettingsEditor.newStyleNameFormat"), fromStyle.getName()), true);
                if (name != null) {
                    // The new style is built from the selected style, not from the ancestor, and
                    // is inserted into the model before the selected style's settings are copied
                    // onto it.
                    Style newStyle = style.createAnother(style, false, name);
                    StyleTreeNode newSTN = ((StyleTreeModel) tree.getModel()).addStyle(stn, newStyle);
                    style.copyTo(newStyle);
                    // Selecting the new node runs handleSelection, which loads it into the editor.
                    selectNode(newSTN);
                }
            }
        }

        public void handleRemove(Object action) {
            StyleTreeNode styleTreeNode = (StyleTreeNode) action;
            Style style = styleTreeNode == null ? null : styleTreeNode.getStyle();
            if (style != null) {
                // The style is removed only when the user answers yes; any other response leaves
                // the model untouched.
                int response = NiftyOptionPane.showConfirmDialog(this, Messages.getString("StyleSettingsEditor.removeStyleDialogText"), Messages.getString("StyleSettingsEditor.removeStyleDialogTitle"), JOptionPane.YES_NO_OPTION, "RemoveStyleDialog");
                if (response == JOptionPane.YES_OPTION) {
                    ((StyleTreeModel) tree.getModel()).removeStyle(styleTreeNode);
                }
            }
        }

        public void handleRename(Object action) {
            StyleTreeNode styleTreeNode = (StyleTreeNode) action;
            Style style = styleTreeNode == null ? null : styleTreeNode.getStyle();

            if (style != null) {
                // Starts from the current name and passes false where handleAdd passes true for
                // the same argument.
                String name = getUniqueStyleName(style, style.getName(), false);
                if (name != null) {
                    ((StyleTreeModel) tree.getModel()).renameStyle(styleTreeNode, name);
                    // Reselects the renamed node so that the editor and the action states refresh.
                    selectNode(styleTreeNode);
                }
            }
        }
    }

    /**
     * Creates a new StyleSettingsEditor
     *
     * @param environment the XTPEnvironment
     */
    public StyleSettingsEditor(XTPEnvironment environment) {
        this.environment = environment;
        initComponents();
    }

    /**
     * Creates and layouts all needed components
     */
    private void initComponents() {
        setLayout(new BorderLayout());
        treePanel = new StyleTreePanel(environment.getStyleTreeModel());
        // Single selection makes getLastSelectedPathComponent the one node the handlers act on.
        treePanel.setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
        add(treePanel, BorderLayout.WEST);
        styleEditor = new StyleEditor();
        add(styleEditor, BorderLayout.CENTER);
    }

    public boolean editStyle(Style style) {
        // Returns false and leaves the selection alone when the style has no node in the model;
        // otherwise selecting its path runs handleSelection.
        DefaultMutableTreeNode node = environment.getStyleTreeModel().findStyleTreeNode(style);
        if (node != null) {
            treePanel.tree.setSelectionPath(new TreePath(node.getPath()));
            return true;
        }
        return false;
    }
}
