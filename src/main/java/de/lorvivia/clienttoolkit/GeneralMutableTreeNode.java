/*
 * DefaultMutableTreeNode whose breadth-first and depth-first enumerations are declared as
 * Enumeration<TreeNode>, so callers can loop over them without casting. The constructors and both
 * overrides only delegate to the superclass and add no state or behaviour of their own.
 */
package de.lorvivia.clienttoolkit;

import java.util.Enumeration;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeNode;

/**
 * Tree node whose enumerations are typed, as TreeNode like those of DefaultMutableTreeNode.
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

    @Override
    public Enumeration<TreeNode> breadthFirstEnumeration() {
        return super.breadthFirstEnumeration();
    }

    @Override
    public Enumeration<TreeNode> depthFirstEnumeration() {
        return super.depthFirstEnumeration();
    }

}
