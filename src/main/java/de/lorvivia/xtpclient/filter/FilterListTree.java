/*
 * Shows an AbstractFilterSet as a checkbox tree: each master element becomes a leaf, each group
 * from getElementGroup and getGroupParent becomes an inner node, and the root stands for all
 * elements. update rebuilds the whole tree and model from the set, and runs again whenever the
 * owning filter reports a change while the tree is displayed. A click on a node's TriStateBox ends
 * editing; the model then pushes the new state down to all descendants and into the set,
 * recomputes the ancestors and fires a single filter change. The update flag keeps that
 * notification from rebuilding the tree in the middle of the edit.
 */
package de.lorvivia.xtpclient.filter;

import de.lorvivia.clienttoolkit.TriStateBox;
import de.lorvivia.xtpclient.Exchange;
import de.lorvivia.xtpclient.Messages;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.swing.AbstractCellEditor;
import javax.swing.JLabel;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreeCellEditor;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreePath;

/**
 * Tri-state checkbox tree over an AbstractFilterSet: leaves are elements, inner nodes are groups;
 * state TRISTATE_ON is accepted, TRISTATE_OFF rejected, TRISTATE_PARTIAL partial.
 */
public class FilterListTree<T extends Comparable<? super T>> extends JTree implements Filter.FilterListener
{
	private AbstractFilter filter;

	private AbstractFilterSet<T> filterList;

	private ElementMutableTreeNode root;

	private Map<String,ElementMutableTreeNode> groupNodes;

	private boolean update;


	public FilterListTree(AbstractFilter filter, AbstractFilterSet<T> filterList)
	{
		this.filter = filter;
		this.filterList = filterList;

		ElementTreeCellEditor tsbe = new ElementTreeCellEditor();
		setCellEditor(tsbe);
		setEditable(true);
		setCellRenderer(tsbe);

		update();
	}


	/**
	 * The listener is registered only while the tree is displayed, and rebuilding here picks up
	 * changes made to the set while it was hidden.
	 */
	public void addNotify()
	{
		super.addNotify();

		filter.addFilterListener(this);

		update();
	}


	public void removeNotify()
	{
		super.removeNotify();

		filter.removeFilterListener(this);
	}


	/**
	 * Attaches child to the node for group, creating that node on first use. Returns the new group
	 * node so the caller can attach it to its own parent group, or null when the group already
	 * existed and is therefore already linked into the tree.
	 */
	private ElementMutableTreeNode addGroup(Map<String,ElementMutableTreeNode> groupNodes, String group, ElementMutableTreeNode child)
	{
		ElementMutableTreeNode added;

		ElementMutableTreeNode groupNode = groupNodes.get(group);
		if (groupNode == null)
		{
			groupNode = new ElementMutableTreeNode(group, TriStateBox.TRISTATE_OFF);
			groupNodes.put(group, groupNode);
			added = groupNode;
		}
		else
		{
			added = null;
		}
		groupNode.add(child);

		return added;
	}


	public void update()
	{
		// Re-entry guard: while valueForPathChanged fires its filter change, the listener's call
		// back into update returns here instead of replacing the model during the edit.
		if (update)
			return;
		update = true;

		root = new ElementMutableTreeNode(Messages.getString("FilterListTree.allTreeNodeText"), TriStateBox.TRISTATE_OFF);

		Object masterLock = filterList.getMasterLock();
		synchronized (masterLock)
		{
			Iterator<T> masterIt = filterList.getMasterIterator();
			groupNodes = new HashMap<String,ElementMutableTreeNode>();
			while (masterIt.hasNext())
			{
				T element = masterIt.next();
				String group = filterList.getElementGroup(element);
				ElementMutableTreeNode node = new ElementMutableTreeNode(element, filterList.isAccepted(element) ? TriStateBox.TRISTATE_ON : TriStateBox.TRISTATE_OFF);
				// walk up the group hierarchy until an already existing group node is reached
				for (;;)
				{
					if (group == null)
					{
						root.add(node);
						break;
					}
					else
					{
						// For example, the first element of group B, whose parent is A, creates B,
						// then creates A, and since A has no parent it adds A to root; a second
						// element of B finds B existing and stops after attaching itself.
						node = addGroup(groupNodes, group, node);
						if (node == null)
							break;
					}
					group = filterList.getGroupParent(group);
				}
			}
		}

		// Postorder visits children before their parents, so each group's state is computed from
		// children whose states are already final; leaves keep the state read from the set, and
		// the root is handled last.
		for (Enumeration<?> e = root.postorderEnumeration(); e.hasMoreElements();)
		{
			ElementMutableTreeNode next = (ElementMutableTreeNode)e.nextElement();
			if (next != root && next.element == null)
				next.setUserObject(next.recalcState());
		}
		root.setUserObject(root.recalcState());

		setModel(new DefaultTreeModel(root)
		{
			// Stops at nodes that already have the requested state, so unchanged subtrees are not
			// visited; with adjustFilter set, each element node reached is accepted or rejected in
			// the set.
			private void setStateDownTree(ElementMutableTreeNode node, int state, boolean adjustFilter)
			{
				if (state != node.state)
				{
					node.setUserObject(Integer.valueOf(state));
					node.state = state;
					for (int i=0; i<node.getChildCount(); i++)
					{
						ElementMutableTreeNode child = (ElementMutableTreeNode)node.getChildAt(i);
						setStateDownTree(child, state, adjustFilter);
					}
					if (adjustFilter)
					{
						if (node.element != null)
						{
							if (state == TriStateBox.TRISTATE_ON)
								filterList.accept(node.element);
							else
								filterList.reject(node.element);
						}
					}
					nodeChanged(node);
				}
			}


			@SuppressWarnings("unchecked")
			public void valueForPathChanged(TreePath path, Object newValue)
			{
				MutableTreeNode aNode = (MutableTreeNode)path.getLastPathComponent();

				if (newValue instanceof Integer && ElementMutableTreeNode.class.isInstance(aNode))
				{
					ElementMutableTreeNode node = (ElementMutableTreeNode)aNode;
					int state = ((Integer)newValue).intValue();
					if (state != node.state)
					{
						update = true;
						setStateDownTree(node, state, true);
						// Walking up stops at the first ancestor whose recomputed state is
						// unchanged, because every ancestor above it depends only on that state.
						while ((node=(ElementMutableTreeNode)node.getParent()) != null)
						{
							int newState = node.recalcState();
							if (newState == node.getState())
								break;
							node.setUserObject(Integer.valueOf(newState));
							node.state = newState;
							nodeChanged(node);
						}
						// One filter change is fired for the whole edit, after all nodes and the
						// set agree.
						filter.fireFilterChanged(Filter.CHANGETYPE_EXPANSION);
						update = false;
					}
				}
				else
				{
					aNode.setUserObject(newValue);
					nodeChanged(aNode);
				}
			}
		});

		update = false;

		revalidate();
	}


	public void filterChanged(Filter filter, int changeType)
	{
		update();
	}


	public class ElementMutableTreeNode extends DefaultMutableTreeNode
	{
		String symbol;
		T element;
		int state;


		public ElementMutableTreeNode(String symbol, int state)
		{
			super(Integer.valueOf(state));
			this.symbol = symbol;
			this.state = state;
		}


		public ElementMutableTreeNode(T element, int state)
		{
			super(Integer.valueOf(state));
			this.element = element;
			this.state = state;
		}


		public int getState()
		{
			return state;
		}


		public String getToolTipText()
		{
			if (Exchange.class.isInstance(element))
				return "<html>" + Exchange.class.cast(element).getHTML() + "</html>";

			return null;
		}


		public String toString()
		{
			if (element != null)
				return filterList.getElementDisplayName(element);
			if (symbol != null)
				return symbol;
			return "?";
		}


		/** derives the state from the children: TRISTATE_ON all on, TRISTATE_OFF all off, TRISTATE_PARTIAL partial */
		private int recalcState()
		{
			// For three children with one ON and none partial the result is PARTIAL; three ON give
			// ON; none ON or partial give OFF. A node with no children counts as ON because 0
			// equals 0.
			int newState;

			int childCount = getChildCount();
			int onCount = 0;
			int partial = 0;
			for (int i=0; i<childCount; i++)
			{
				ElementMutableTreeNode node = (ElementMutableTreeNode)getChildAt(i);
				switch (node.getState())
				{
					case TriStateBox.TRISTATE_PARTIAL:
						partial += 1;
						break;
					case TriStateBox.TRISTATE_ON:
						onCount += 1;
						break;
				}
			}

			if (onCount == childCount)
				newState = TriStateBox.TRISTATE_ON;
			else
			if (onCount > 0 || partial > 0)
				newState = TriStateBox.TRISTATE_PARTIAL;
			else
				newState = TriStateBox.TRISTATE_OFF;

			return newState;
		}


		/**
		 * Keeps state in step whenever an Integer is set, including when the JTree or the
		 * DefaultTreeModel sets the value.
		 */
		public void setUserObject(Object object)
		{
			if (object instanceof Integer)
				state = ((Integer)object).intValue();
			super.setUserObject(object);
		};
	}


	public class ElementTreeCellEditor extends AbstractCellEditor implements TreeCellEditor, TreeCellRenderer
	{
		/**
		 * Rendering and editing use separate boxes so that painting other rows does not overwrite
		 * the box being edited.
		 */
		TriStateBox renderTSB;
		TriStateBox editTSB;
		JLabel dummyLabel = new JLabel("");


		public ElementTreeCellEditor()
		{
			editTSB = new TriStateBox();
			// Users cannot pick the partial state directly; it only results from recalcState.
			editTSB.setPartialUserSettable(false);
			// Each click ends editing at once, so the JTree commits getCellEditorValue through the
			// model's valueForPathChanged.
			editTSB.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					stopEditing();
				}
			});
		}


		private TriStateBox configureTSB(TriStateBox tsb, JTree tree, ElementMutableTreeNode node, boolean selected)
		{
			if (tsb == null)
				tsb = new TriStateBox();

			tsb.setText(node.toString());

			tsb.setTriState(node.getState());
			tsb.setToolTipText(node.getToolTipText());

			tsb.setBackground(tree.getBackground());

			return tsb;
		}


		public Component getTreeCellRendererComponent(
				JTree tree, Object value,
				boolean selected, boolean expanded,
				boolean leaf, int row,
				boolean hasFocus)
		{
		    if (!ElementMutableTreeNode.class.isInstance(value))
		        return dummyLabel;
			ElementMutableTreeNode node = (ElementMutableTreeNode)value;

			renderTSB = configureTSB(renderTSB, tree, node, selected);
			return renderTSB;
		}


		public Component getTreeCellEditorComponent(
					JTree tree, Object value,
					boolean selected,
					boolean expanded,
					boolean leaf, int row)
		{
		    if (!ElementMutableTreeNode.class.isInstance(value))
		        return dummyLabel;

			ElementMutableTreeNode node = (ElementMutableTreeNode)value;

			editTSB = configureTSB(editTSB, tree, node, selected);
			return editTSB;
		}


		/**
		 * Returns an Integer so that valueForPathChanged takes its tri-state branch.
		 */
		public Object getCellEditorValue()
		{
			return Integer.valueOf(editTSB.getTriState());
		}
	}
}
