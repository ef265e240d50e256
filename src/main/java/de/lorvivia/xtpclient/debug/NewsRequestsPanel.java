/*
 * Debug view that lists the NewsRequestManager's open requests and its cached request nodes in one
 * eight-column table. Nothing updates on its own: Refresh clears the table and refills it from the
 * manager's debug accessors.
 */
package de.lorvivia.xtpclient.debug;

import de.lorvivia.clienttoolkit.table.GeneralTable;
import de.lorvivia.clienttoolkit.table.GeneralTableScrollPane;
import de.lorvivia.xtpclient.XTPEnvironment;
import de.lorvivia.xtpclient.filter.CompositeFilter;
import de.lorvivia.xtpclient.filter.Filter;
import de.lorvivia.xtpclient.filter.NewsFilterer;
import de.lorvivia.xtpclient.news.NewsRequestManager;
import de.lorvivia.xtpclient.news.NewsRequestNode;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.util.List;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.table.DefaultTableModel;

public class NewsRequestsPanel extends JPanel {
	private final static Logger LOGGER = Logger.getLogger(NewsRequestsPanel.class.getName());
	
	public NewsRequestsPanel(final XTPEnvironment environment) {
		setLayout(new BorderLayout());
		GeneralTable table = new GeneralTable();
		table.setAutoResizeMode(GeneralTable.AUTO_RESIZE_OFF);
		final DefaultTableModel model = (DefaultTableModel) table.getModel();
		// Any default columns are cleared first, so the table has exactly the eight added below.
		model.setColumnCount(0);
		model.addColumn("ID");
		model.addColumn("Range");
		model.addColumn("Country");
		model.addColumn("Instrument");
		model.addColumn("Text");
		model.addColumn("Expected");
		model.addColumn("Received");
		model.addColumn("#Waiters");
		
		add(new GeneralTableScrollPane(table), BorderLayout.CENTER);
		
		Action refreshAction = new AbstractAction("Refresh") {
			public void actionPerformed(ActionEvent e) {
				model.setRowCount(0);
				// Both lists are read inside one block synchronized on the NewsRequestManager
				// class object.
				synchronized (NewsRequestManager.class) {
					List<NewsRequestManager.Request> requests = environment.getNewsRequestManager().debugGetRequests();
					for (NewsRequestManager.Request request : requests) {
						NewsFilterer filter = request.getFilter();
						Filter country = null, instrument = null, newsText = null;
						// Only a CompositeFilter supplies the country, instrument and text cells.
						// Any other filter leaves those cells null.
						if (filter instanceof CompositeFilter<?>) {
							CompositeFilter<?> cFilter = (CompositeFilter<?>) filter;
							country = cFilter.getSubFilter("country");
							instrument = cFilter.getSubFilter("instrument");
							newsText = cFilter.getSubFilter("newsText");
						}
						// A request row uses the literal "Request" as its ID and a fixed 1.0 as
						// Expected, with the request's progress as Received.
						model.addRow(new Object[]{
								"Request",
								request.getRange().getText(),
								country,
								instrument,
								newsText,
								1.0,
								request.getProgress()
						});
					}
					List<NewsRequestNode> cache = environment.getNewsRequestManager().debugGetCache();
					for (NewsRequestNode node : cache) {
						// A cache row shows criteria entries 1 and 3 in the Country and Instrument
						// columns. A node whose waiters list is null counts as zero waiters.
						model.addRow(new Object[]{
								node.requestID,
								node.range.getText(),
								node.criteria[1],
								node.criteria[3],
								node.searchText,
								node.resultsExpected,
								node.resultsReceived,
								(node.waiters == null) ? 0 : node.waiters.size()
						});
						// Each cache node is also written to the log at INFO level.
						LOGGER.info(node.toString());
					}
				}
			}
		};
		add(new JButton(refreshAction), BorderLayout.SOUTH);
	}
	
}
