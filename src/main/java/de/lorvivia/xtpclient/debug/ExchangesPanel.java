/*
 * Debug view listing every exchange as a checkable filter tree on the left, with an HTML detail
 * pane on the right. At construction the filter rejects all exchanges, then accepts those whose
 * trade info is marked active, so the tree's initial state mirrors the active flags. Selecting a
 * node shows its tooltip text in the pane. Changing a node's state in the filter writes the
 * matching active flag back to the exchange's trade info and notifies its listeners.
 */
package de.lorvivia.xtpclient.debug;

import de.lorvivia.toolkit.ExchTradeInfo;
import de.lorvivia.xtpclient.Exchange;
import de.lorvivia.xtpclient.XTPEnvironment;
import de.lorvivia.xtpclient.filter.AbstractFilterSet;
import de.lorvivia.xtpclient.filter.Filter;
import de.lorvivia.xtpclient.filter.FilterExchange;
import de.lorvivia.xtpclient.filter.FilterListTree;

import java.awt.BorderLayout;
import java.util.Iterator;

import javax.swing.JEditorPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ToolTipManager;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

/**
 * The exchanges tab may be used for debugging purpose.
 */
public class ExchangesPanel extends JPanel
{
    /**
     * The filter set is built over IteratorMode.ALL, matching the iteration used in the
     * constructor.
     */
    final FilterExchange filterExchange = new FilterExchange() {
        protected AbstractFilterSet<Exchange> createFilterSet() {
            return new FilterExchange.ExchangeFilterSet(Exchange.IteratorMode.ALL);
        }
    };
    
    /**
     * Field initializers run before the constructor body, so the tree exists before the
     * constructor configures it.
     */
    final FilterListTree<Exchange> filterListTree = new FilterListTree<Exchange>(filterExchange, filterExchange.getFilterSet());
    
    public ExchangesPanel(XTPEnvironment environment) {
        setLayout(new BorderLayout());
        
        // Registers the tree with the shared tooltip manager; otherwise its tooltips would not
        // appear.
        ToolTipManager.sharedInstance().registerComponent(filterListTree);
        add(new JScrollPane(filterListTree), BorderLayout.WEST);
        final JEditorPane text = new JEditorPane();
        text.setEditable(false);
        text.setContentType("text/html");
        add(new JScrollPane(text), BorderLayout.CENTER);
        // All exchanges are rejected first, so any exchange without trade info, or with an
        // inactive flag, stays unchecked.
        filterExchange.rejectAllExchanges();
        // The exchange list is iterated while holding the exchange lock.
        synchronized (Exchange.getExchangesLock()) {
            Iterator<Exchange> exchIt = Exchange.getExchangeIterator(Exchange.IteratorMode.ALL);
            while (exchIt.hasNext()) {
                Exchange exch = exchIt.next();
                if (exch.getTradeInfo() != null) {
                    if (exch.getTradeInfo().active)
                        filterExchange.acceptExchange(exch);
                }
            }
        }
        // Element nodes show their tooltip text, which the HTML pane renders. Any other node, or
        // no selection, clears the pane.
        filterListTree.getSelectionModel().addTreeSelectionListener(new TreeSelectionListener() {
            public void valueChanged(TreeSelectionEvent e) {
                TreePath path = filterListTree.getSelectionPath();
                if ((path != null) && (path.getLastPathComponent() instanceof FilterListTree.ElementMutableTreeNode)) {
                    FilterListTree<Exchange>.ElementMutableTreeNode emt = (FilterListTree<Exchange>.ElementMutableTreeNode)path.getLastPathComponent();
                    text.setText(emt.getToolTipText());
                } else 
                    text.setText("");
            }
        });
        
        // Only the currently selected node is handled, with its exchange looked up by the node's
        // text. State 1 sets the flag active and state -1 sets it inactive. Any other state leaves
        // the flag unchanged. Listeners are notified only when the flag actually changes value.
        filterExchange.addFilterListener(new Filter.FilterListener() {
            public void filterChanged(Filter filter, int changeType) {
                TreePath p = filterListTree.getSelectionPath();
                TreeNode n = (TreeNode)p.getLastPathComponent();
                if (n instanceof FilterListTree.ElementMutableTreeNode) {
                    int state = ((FilterListTree.ElementMutableTreeNode)n).getState();
                    String exID = ((FilterListTree.ElementMutableTreeNode)n).toString();
                    Exchange exchange = Exchange.findExchange(exID);
                    if (exchange != null) {
                        ExchTradeInfo ti = exchange.getTradeInfo();
                        // An exchange without trade info has no flag to change, so the listener
                        // returns without doing anything.
                        if (ti == null)
                            return;
                        boolean exState = ti.active;
                        if ((state == 1) && (!exState)) {
                            ti.active = true;
                            exchange.notifyChangeListeners(false);
                        }
                        if ((state == -1) && (exState)) {
                            ti.active = false;
                            exchange.notifyChangeListeners(false);
                        }
                        
                    }
                }
            }
        });
    }
}
