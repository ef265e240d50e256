/*
 * Shows every exchange in a tree, grouped by the exchange's group name, next to an HTML pane that
 * displays the text of the selected node. The tree is built from the global exchange list while
 * the exchanges lock is held. It listens for exchange changes only while it is displayed, and it
 * colours each node by whether its exchanges are active. Dropping or pasting an instrument
 * exchange lookup onto the pane or the tree selects that exchange's leaf, and the selection
 * listener then fills the pane.
 */
package de.lorvivia.xtpclient;

import de.lorvivia.clienttoolkit.XTPSkin;
import de.lorvivia.clienttoolkit.dnd.DataFlavorWrapper;
import de.lorvivia.clienttoolkit.dnd.DefaultTransferHandler;
import de.lorvivia.toolkit.ExchTradeInfo;
import de.lorvivia.toolkit.UElement;
import de.lorvivia.xtpclient.lookup.InstrumentExchangeLookup;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Logger;

import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.TransferHandler;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.text.JTextComponent;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

/**
 * This view lists all exchanges and groups of exchanges.
 */
public class ExchangesView extends XTPView {

	private static final Logger logger = Logger.getLogger(ExchangesView.class
			.getName());

	/**
	 * view description
	 */
	private static final Description<ExchangesView> VIEW_DESCRIPTION = new Description<ExchangesView>(
			"exchanges", "ExchangesView.viewName", ExchangesView.class, null);

	/**
	 * singleton instance of the dataflavor wrapper for handling {@link InstrumentExchangeLookup} objects. Used for giving some instrument exchange to the {@link ExchangesView}
	 * so that its exchange is selected in the tree.
	 */
	private static final DataFlavorWrapper INSTRUMENT_EXCHANGE_FLAVOR_WRAPPER = new DataFlavorWrapper(
			TickerTransferable.SWING_INSTRUMENT_EXCHANGE_LOOKUP_FLAVOR,
			TransferHandler.COPY);

	/**
	 * list of import flavors that this views text component can handle.
	 */
	private static final DataFlavorWrapper[] IMPORT_FLAVOR_WRAPPERS = { INSTRUMENT_EXCHANGE_FLAVOR_WRAPPER };

	/**
	 * text area for the description of the currently selected exchange/group
	 */
	private JEditorPane text;

	/**
	 * tree that shows exchanges and the groups of exchanges they belong to.
	 */
	public static class ExchangesTree extends JTree implements Exchange.ChangeListener {

		/**
		 * Colours each row by trading state: active, inactive, or, for groups, partly active.
		 */
		public static class ExchangeTreeCellRenderer extends
				DefaultTreeCellRenderer {
			@Override
			public Component getTreeCellRendererComponent(
					final JTree tree,
					final Object value,
					final boolean sel,
					final boolean expanded,
					final boolean leaf,
					final int row,
					final boolean hasTheFocus) {
				// Each call starts from the active colour, so a colour set for an earlier row does
				// not carry over to this one.
				super.getTreeCellRendererComponent(tree, value, sel, expanded,
						leaf, row, hasTheFocus);
				setForeground(XTPSkin.getInstance().getExchangesActiveForeground());
				if (value instanceof ExchangeTreeLeaf) {
					final ExchangeTreeLeaf treeLeaf = (ExchangeTreeLeaf) value;
					final ExchTradeInfo tradeInfo = treeLeaf.getExchange()
							.getTradeInfo();
					// A leaf counts as inactive when its trade info is missing or not marked
					// active.
					if (tradeInfo == null || !tradeInfo.active) {
						setForeground(XTPSkin.getInstance().getExchangesInactiveForeground());
					}
				} else if (value instanceof ExchangeTreeGroupNode) {
					// A group's colour summarises every leaf below it. With two active leaves and
					// one inactive leaf, both flags become true and the some-active colour is
					// used. If every leaf is inactive, the inactive colour is used. A group with
					// no leaves keeps the active colour.
					boolean hasActiveExchanges = false;
					boolean hasInactiveExchanges = false;
					final ExchangeTreeGroupNode node = (ExchangeTreeGroupNode) value;
					// The depth-first enumeration also yields the group node itself and any nested
					// groups, so only leaves are checked.
					final Enumeration<?> children = node.depthFirstEnumeration();
					while (children.hasMoreElements()) {
						final Object treeNode = children.nextElement();
						if (treeNode instanceof ExchangeTreeLeaf) {
							final ExchangeTreeLeaf leafNode = (ExchangeTreeLeaf) treeNode;
							final ExchTradeInfo tradeInfo = leafNode
									.getExchange().getTradeInfo();
							if (tradeInfo == null || !tradeInfo.active)
								hasInactiveExchanges = true;
							if (tradeInfo != null && tradeInfo.active)
								hasActiveExchanges = true;
						}
					}
					Color nodeColor = XTPSkin.getInstance().getExchangesActiveForeground();
					if (hasInactiveExchanges) {
						if (hasActiveExchanges)
							nodeColor = XTPSkin.getInstance().getExchangesSomeactiveForeground();
						else
							nodeColor = XTPSkin.getInstance().getExchangesInactiveForeground();
					}
					setForeground(nodeColor);
				}
				return this;
			}
		}

		/**
		 * Lets the selection listener get display HTML from group nodes and leaves alike.
		 */
		public interface ExchangeTreeNode {
			public String getText();
		}

		public static class ExchangeTreeGroupNode extends
				DefaultMutableTreeNode implements ExchangeTreeNode {
			public ExchangeTreeGroupNode(final String group) {
				super(group);
			}

			public String getText() {
				// Builds an HTML heading with the group name, followed by a localized explanatory
				// message.
				return "<HTML><H2>"
						+ toString()
						+ "</H2><BR>"
						+ Messages
								.getString("ExchangesView.exchangeGroupText")
						+ "</HTML>";
			}
		}

		public static class ExchangeTreeLeaf extends DefaultMutableTreeNode
				implements ExchangeTreeNode {

			private Exchange exchange;

			public ExchangeTreeLeaf(final Exchange ex) {
				// The user object is the exchange ID, so the tree shows that ID as the row label.
				super(ex.getID());
				exchange = ex;
			}

			public Exchange getExchange() {
				return exchange;
			}

			public String getText() {
				return getExchange().getHTML();
			}
			
		}

		private DefaultTreeModel treeModel;

		private DefaultMutableTreeNode root;

		/**
		 * Maps each group name to its node. It is rebuilt on each update and used by
		 * selectExchange to limit the search.
		 */
		Map<String, DefaultMutableTreeNode> groups;

		public ExchangesTree() {
			super();
			setEditable(false);
			setCellRenderer(new ExchangeTreeCellRenderer());
			update();
			getSelectionModel().setSelectionMode(
					TreeSelectionModel.SINGLE_TREE_SELECTION);
		}

		@Override
		public void addNotify() {
			super.addNotify();
			// The listener is registered only while the tree is displayable and removed in
			// removeNotify, so a detached tree stops receiving exchange changes.
			Exchange.addChangeListener(this);
		}

		@Override
		public void removeNotify() {
			super.removeNotify();
			Exchange.removeChangeListener(this);
		}

		/**
		 * Rebuilds the whole model. Exchanges without a group go directly under the hidden root.
		 * The first exchange seen for a group creates that group's node. Children keep the
		 * iterator's order.
		 */
		void update() {
			root = new DefaultMutableTreeNode(Messages.getString(
					"ExchangesView.allNodeText"));
			setRootVisible(false);
			setShowsRootHandles(true);

			// The lock is held for the whole iteration, and the new model is installed only after
			// the lock is released.
			synchronized (Exchange.getExchangesLock()) {
				final Iterator<Exchange> it = Exchange
						.getExchangeIterator(Exchange.IteratorMode.NON_ADJUST);
				groups = new HashMap<String,DefaultMutableTreeNode>();

				while (it.hasNext()) {
					final Exchange e = it.next();
					final String group = e.getGroup();
					DefaultMutableTreeNode parent = null;
					if (group == null) {
						parent = root;
					} else {
						parent = groups.get(group);
						if (parent == null) {
							parent = new ExchangeTreeGroupNode(group);
							groups.put(group, parent);
							root.add(parent);
						}
					}
					final ExchangeTreeLeaf dmt = new ExchangeTreeLeaf(e);
					parent.add(dmt);
				}
			}

			treeModel = new DefaultTreeModel(root);
			setModel(treeModel);
		}
			
		/**
		 * Clearing and then restoring the selection changes it twice, so the selection listener
		 * reloads the text of the selected node. The repaint refreshes the activity colours. If
		 * nothing is selected, neither call changes anything.
		 */
		public void exchangeChanged(Exchange exchange, boolean initial) {
			final TreePath p = getSelectionPath();
			setSelectionPath(null);
			setSelectionPath(p);
			repaint();
		}

		/**
		 * Selects the tree entry for a given exchange.
		 * 
		 * @param exchange
		 *            exchange to be selected
		 */
		private void selectExchange(final Exchange exchange) {
			// The search starts at the exchange's group node if one exists. Otherwise it searches
			// from the root, which covers the whole tree.
			DefaultMutableTreeNode parent = root;
			final String group = exchange.getGroup();
			if (group != null) {
				final DefaultMutableTreeNode node = groups
						.get(group);
				if (node != null)
					parent = node;
			}

			final Enumeration<?> bfs = parent.breadthFirstEnumeration();
			ExchangeTreeLeaf exchangeLeaf = null;
			// Leaves are matched by identity, not equality. The loop does not stop at a match, so
			// if several leaves match, the last one in breadth-first order is chosen.
			while (bfs.hasMoreElements()) {
				final Object o = bfs.nextElement();
				if (o instanceof ExchangeTreeLeaf) {
					final ExchangeTreeLeaf treeLeaf = (ExchangeTreeLeaf)o;
					if (treeLeaf.exchange == exchange)
						exchangeLeaf = treeLeaf;
				}
			}

			// If no leaf matches, a warning is logged and the current selection is left unchanged.
			if (exchangeLeaf == null) {
				logger.warning("Exchange not found in ExchangeTree: "
						+ exchange.getID());
				return;
			}

			final TreeNode[] path = exchangeLeaf.getPath();
			// Selecting the leaf fires the selection listener, which shows the exchange's HTML in
			// the pane.
			setSelectionPath(new TreePath(path));
		}

	}

	/**
	 * Returns description for this view.
	 * 
	 * @return view description
	 */
	public static de.lorvivia.xtpclient.XTPView.Description<ExchangesView> getViewDescription() {
		return VIEW_DESCRIPTION;
	}

	public ExchangesView(final XTPEnvironment environment,
			final UElement viewEl) {
		super(environment, VIEW_DESCRIPTION);
		initComponents();
		loadSettings(viewEl);
	}

	@Override
	public Dimension getPreferredSize() {
		final Dimension size = super.getPreferredSize();
		// Adds 350 pixels of width to leave room for the description pane.
		size.width += 350;
		return size;
	}

	/**
	 * Creates the panel with the tree and the text area on the right.
	 */
	public void initComponents() {
		setLayout(new BorderLayout());
		final ExchangesTree exchangeTree = new ExchangesTree();
		// In the WEST region the tree gets its preferred width, and the text pane in CENTER takes
		// the remaining space.
		add(new JScrollPane(exchangeTree), BorderLayout.WEST);
		
		text = new JEditorPane();
		text.setEditable(false);
		text.setContentType("text/html");
		// One handler serves both the pane and the tree. Its only import flavor is the instrument
		// exchange lookup flavor.
		text.setTransferHandler(new DefaultTransferHandler(IMPORT_FLAVOR_WRAPPERS) {

			@Override
			public void exportToClipboard(JComponent comp,
					Clipboard clipboard, int action)
					throws IllegalStateException {
				// Copying exports only the selected plain text, not the HTML markup. Nothing is
				// copied when no text is selected.
				if (comp instanceof JTextComponent) {
					final JTextComponent textComp = (JTextComponent)comp;
					final String text = textComp.getSelectedText();
					if (text != null) {
						clipboard.setContents(new StringSelection(text), null);
					}
				}
			}

			protected boolean handleDrop(
					final int dropAction,
					final DataFlavorWrapper flavor,
					final Object data,
					final javax.swing.TransferHandler.DropLocation dropLocation) {
				// The cast relies on the instrument exchange lookup being the only accepted import
				// flavor.
				final InstrumentExchangeLookup lookup = (InstrumentExchangeLookup) data;
				final Exchange e = lookup.getInstrumentExchange().getExchange();
				exchangeTree.selectExchange(e);
				return true;
			}
		});
		
		// Sharing the handler means a drop on the tree also selects the dropped exchange.
		exchangeTree.setTransferHandler(text.getTransferHandler());
		
		add(new JScrollPane(text), BorderLayout.CENTER);
		exchangeTree.addTreeSelectionListener(new TreeSelectionListener() {

			public void valueChanged(final TreeSelectionEvent e) {
				final TreePath path = exchangeTree.getSelectionPath();
				// An empty selection clears the pane.
				if (path == null) {
					text.setText("");
					return;
				}
				final Object el = path.getLastPathComponent();
				if (el instanceof ExchangesTree.ExchangeTreeNode) {
					text.setText(((ExchangesTree.ExchangeTreeNode) el).getText());
					// Moves the caret back to the start so the pane shows the top of the new text
					// rather than keeping the previous scroll position.
					text.setCaretPosition(0);
				} else {
					text.setText("");
				}
			}

		});
	}

}
