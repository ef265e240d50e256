/*
 * Mirrors a Style hierarchy as a Swing tree, where each StyleTreeNode wraps one Style and keeps
 * its children sorted with Style.STYLE_NAME_COMPARATOR. addStyle, renameStyle and removeStyle
 * change the Style objects first and then the nodes, so the DefaultTreeModel events they fire
 * match the styles. Some lookups walk the Style tree, such as name checks, default-style searches
 * and name collection. Finding the node for a Style walks the node tree by identity. A root style
 * is created lazily when none is set.
 */
package de.lorvivia.xtpclient;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreeNode;

public class StyleTreeModel extends DefaultTreeModel {

    private Style rootStyle;

    /**
     * DefaultMutableTreeNode.add routes through the overridden insert, so each child level is
     * sorted while the subtree is built depth-first.
     */
    private static TreeNode createTreeNodes(Style rootStyle) {
        StyleTreeNode root = new StyleTreeNode(rootStyle);
        createChildTreeNodes(root, rootStyle);
        root.sortChildren();
        return root;
    }

    private static void createChildTreeNodes(StyleTreeNode parent, Style style) {
        for (Style child : style.getChildren()) {
            StyleTreeNode node = new StyleTreeNode(child);
            parent.add(node);
            createChildTreeNodes(node, child);
        }
    }

    private static void addNames(List<String> names, Style style) {
        if (style == null) {
            return;
        }
        // Default handlers add no name, but their children are still visited; a null start adds
        // nothing.
        if (!style.isDefaultHandler()) {
            names.add(style.getName());
        }
        for (Style child : style.getChildren()) {
            addNames(names, child);
        }
    }

    public static class StyleTreeNode extends DefaultMutableTreeNode {

        private static final Comparator<StyleTreeNode> STYLE_NODE_COMPARATOR = new Comparator<StyleTreeNode>() {
            /**
             * {@inheritDoc}
             */
            @Override
            public int compare(StyleTreeNode s1, StyleTreeNode s2) {
                return Style.STYLE_NAME_COMPARATOR.compare(s1.getStyle(), s2.getStyle());
            }
        };

        private Style nodeStyle;

        public StyleTreeNode(Style style) {
            this.nodeStyle = style;
        }

        public Style getStyle() {
            return nodeStyle;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void insert(MutableTreeNode newChild, int childIndex) {
            super.insert(newChild, childIndex);
            // Once super.insert has set the parent, the children are re-sorted, so the requested
            // index is not kept and name order wins.
            if (newChild.getParent() != null) {
                sortChildren();
            }
        }

        public void sortChildren() {
            if (children != null) {
                // The children vector is sorted in place through a raw cast to List.
                Collections.sort((List) children, STYLE_NODE_COMPARATOR);
            }
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public String toString() {
            return nodeStyle.getName();
        }
    }

    public StyleTreeModel() {
        // The root style cannot be fetched before the super constructor runs, so the tree starts
        // empty and the root is set right after.
        super(null);
        setRoot(createTreeNodes(getRootStyle()));
    }

    public Style getRootStyle() {
        if (rootStyle == null) {
            rootStyle = new Style(null, StandardStyleDescriptor.STYLE_DESCRIPTOR, true);
        }
        return rootStyle;
    }

    public void setRootStyle(Style rootStyle) {
        this.rootStyle = rootStyle;
        // Passing null clears both the root style and the node tree.
        setRoot(rootStyle == null ? null : createTreeNodes(rootStyle));
    }

    public Style findDefaultStyleByDescriptor(StyleDescriptor styleDescriptor) {
        return findDefaultStyleByDescriptorID(styleDescriptor.getID());
    }

    public Style findDefaultStyleByDescriptorID(String descriptorID) {
        // Reads the field directly, so no root style is created here; only direct children of the
        // root are searched.
        if (rootStyle != null) {
            for (Style child : rootStyle.getChildren()) {
                if (child.isDefaultHandler() && descriptorID.equals(child.getDescriptor().getID())) {
                    return child;
                }
            }
        }
        return null;
    }

    public boolean isStyleNameTaken(StyleDescriptor descriptor, String name) {
        if (name == null) {
            // A null name is reported as taken, so it can never be chosen.
            return true;
        }
        return isStyleNameTaken(getRootStyle(), descriptor, name);
    }

    private boolean isStyleNameTaken(Style style, StyleDescriptor descriptor, String name) {
        // Descriptors are compared by identity, and a null descriptor matches styles of any
        // descriptor.
        if ((descriptor == null || descriptor == style.getDescriptor()) && name.equals(style.getName())) {
            return true;
        }
        for (Style child : style.getChildren()) {
            boolean childStyleNameTaken = isStyleNameTaken(child, descriptor, name);
            if (childStyleNameTaken) {
                return true;
            }
        }
        return false;
    }

    public StyleTreeNode addStyle(StyleTreeNode parentStyleTreeNode, Style style) {
        parentStyleTreeNode.getStyle().addChild(style);
        StyleTreeNode newSTN = new StyleTreeNode(style);
        // Index 0 is only a placeholder, because the overridden insert moves the new node to its
        // place by name.
        insertNodeInto(newSTN, parentStyleTreeNode, 0);
        return newSTN;
    }

    public StyleTreeNode findStyleTreeNode(Style style) {
        if (root == null) {
            return null;
        }
        return findStyleTreeNode((StyleTreeNode)root, style);
    }

    private StyleTreeNode findStyleTreeNode(StyleTreeNode root, Style style) {
        // Matching is by identity and depth-first, so the first node wrapping this exact Style is
        // returned.
        if (root.getStyle() == style) {
            return root;
        }
        for (int i = 0; i < root.getChildCount(); i++) {
            StyleTreeNode node = findStyleTreeNode((StyleTreeNode)root.getChildAt(i), style);
            if (node != null) {
                return node;
            }
        }
        return null;
    }

    public StyleTreeNode addStyle(Style parentStyle, Style style) {
        StyleTreeNode styleTreeNode = findStyleTreeNode(parentStyle);
        if (styleTreeNode == null) {
            return null;
        }
        return addStyle(styleTreeNode, style);
    }

    public void renameStyle(StyleTreeNode styleTreeNode, String name) {
        styleTreeNode.getStyle().setName(name);
        StyleTreeNode stnParent = (StyleTreeNode)styleTreeNode.getParent();
        stnParent.sortChildren();
        // A structure-changed event on the parent lets views pick up the new sibling order after
        // the rename.
        nodeStructureChanged(stnParent);
    }

    public void removeStyle(StyleTreeNode styleTreeNode) {
        // The Style is detached before the node, and removeNodeFromParent then fires
        // treeNodesRemoved, which StylePickerModel reacts to.
        styleTreeNode.getStyle().getParent().removeChild(styleTreeNode.getStyle());
        removeNodeFromParent(styleTreeNode);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void insertNodeInto(MutableTreeNode newChild, MutableTreeNode parent, int index) {
        super.insertNodeInto(newChild, parent, index);
        // Sorting during the insert can move existing siblings, so a structure-changed event for
        // the parent is fired on top of the insertion event.
        nodeStructureChanged(parent);
    }

    public Collection<String> getNames(StyleDescriptor styleDescriptor) {
        List<String> names = new ArrayList<String>();
        // Names come only from the descriptor's default style and its subtree; if there is no
        // default style, the list is empty.
        addNames(names, findDefaultStyleByDescriptor(styleDescriptor));
        return names;
    }
}
