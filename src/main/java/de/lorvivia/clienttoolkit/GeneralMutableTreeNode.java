package de.lorvivia.clienttoolkit;

import java.util.Enumeration;

import javax.swing.tree.DefaultMutableTreeNode;

/**
 * Tree node whose enumerations are typed as GeneralMutableTreeNode.
 */
public class GeneralMutableTreeNode extends DefaultMutableTreeNode {

    public GeneralMutableTreeNode() {
    }

    public GeneralMutableTreeNode(Object userObject, boolean allowsChildren) {
        super(userObject, allowsChildren);
    }

    public GeneralMutableTreeNode(Object userObject) {
        super(userObject);
    }

    @SuppressWarnings("unchecked")
    @Override
    public Enumeration<GeneralMutableTreeNode> breadthFirstEnumeration() {
        // An unchecked cast; it is only valid while every node in the subtree is a
        // GeneralMutableTreeNode, otherwise reading one fails with ClassCastException.
        return (Enumeration<GeneralMutableTreeNode>) super.breadthFirstEnumeration();
    }

    @SuppressWarnings("unchecked")
    @Override
    public Enumeration<GeneralMutableTreeNode> depthFirstEnumeration() {
        return (Enumeration<GeneralMutableTreeNode>) super.depthFirstEnumeration();
    }

}
