/*
 * Shows an account's trades in a sortable table backed by TradesModel, with a status line that
 * totals the selected rows. The constructor builds the model, then the table, scroll pane and
 * listeners, then applies settings. When combined trades are enabled it also adds a grouping
 * margin, combine and release popup items and two hotkey listeners, which all turn the current
 * selection into model indices and pass them to the model. Filter and range changes go straight to
 * the model, and cleanup disposes the model and any hotkey listeners. Dragging selected rows
 * exports the trade objects plus the table's own clipboard flavors.
 */
package de.lorvivia.xtpclient;

import de.lorvivia.clienttoolkit.MousePopupAdapter;
import de.lorvivia.clienttoolkit.Util;
import de.lorvivia.clienttoolkit.table.GeneralTable;
import de.lorvivia.clienttoolkit.table.GeneralTableScrollPane;
import de.lorvivia.clienttoolkit.table.rowsorter.GeneralRowSorter;
import de.lorvivia.clienttoolkit.table.rowsorter.GeneralSortOrder;
import de.lorvivia.toolkit.UElement;
import de.lorvivia.toolkit.history.HistoryRange;
import de.lorvivia.xtpclient.filter.CompositeOrderFilterer;
import de.lorvivia.xtpclient.filter.Filter;
import de.lorvivia.xtpclient.groupingtable.GroupingTableMargin;
import de.lorvivia.xtpclient.hotkey.AbstractHotkeyListener;
import de.lorvivia.xtpclient.hotkey.HotkeyDefinition;
import de.lorvivia.xtpclient.hotkey.HotkeyManager;
import de.lorvivia.xtpclient.orders.Order;
import de.lorvivia.xtpclient.table.ColumnDef;

import java.awt.BorderLayout;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.ToolTipManager;
import javax.swing.TransferHandler;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public final class TradesView extends XTPView {
	
	/**
	 * Shared descriptor, returned by getViewDescription and passed to the superclass; it carries
	 * the HAS_RANGE and REQUIRES_ACCOUNT flags.
	 */
	private static final XTPView.Description<TradesView> VIEW_DESCRIPTION = new XTPView.Description<>("trades", "TradesView.viewName", TradesView.class, EnumSet.of(XTPView.Description.Flag.HAS_RANGE, XTPView.Description.Flag.REQUIRES_ACCOUNT), "trades", "trades");
	
	public static XTPView.Description<TradesView> getViewDescription() {
		return VIEW_DESCRIPTION;
	}
	
	/**
	 * Builds the sorter from TradesModel.COLUMN_DEFS: a plain sorter normally, or a grouping
	 * sorter on group level 0 when combined trades are enabled.
	 */
	public static GeneralRowSorter<TradesModel> createRowSorter(TradesModel model, ColumnDef<?>[] columnDefs) {
		if (! XTPMain.isCombinedTradesEnabled())
			return ColumnDef.createRowSorter(model, TradesModel.COLUMN_DEFS);
		else
			return ColumnDef.createGroupingRowSorter(model, 0, TradesModel.COLUMN_DEFS);
	}
	
	
	private final TradesModel model;
	private GeneralTableScrollPane sp_tab;
	
	private GeneralTable tab;
	private JLabel statusMsg;
	private JMenuItem releaseMI;
	private JMenuItem combineMI;
	
	/**
	 * Both hotkey listeners exist only when combined trades are enabled and are null otherwise,
	 * which is why cleanup checks them before calling cleanup.
	 */
	private final AbstractHotkeyListener hkCombine;
	private final AbstractHotkeyListener hkDecombine;
	

	public TradesView(XTPEnvironment environment, UElement viewEl) {
		super(environment, VIEW_DESCRIPTION);
		
		model = new TradesModel(environment);
		model.addDatastateListener(new DatastateHandler());

		// initComponents has to run before loadSettings, because loadSettings reaches the table's
		// row sorter through the tab field.
		initComponents();
		
		loadSettings(viewEl);
		
		if (XTPMain.isCombinedTradesEnabled()) {
			hkCombine = new AbstractHotkeyListener(environment, HotkeyManager.TRADES_COMBINE) {
				@Override
				public boolean hotkeyTriggered(HotkeyDefinition hotkeyDefinition, XTPView owner, KeyStroke triggerKeyStroke) {
					// The hotkey is handled only when this view is the owner it fires for;
					// returning false leaves it unhandled here.
					if (TradesView.this == owner) {
						combineSelectedTrades();
						return true;
					} else
						return false;
				}
			};
			hkDecombine = new AbstractHotkeyListener(environment, HotkeyManager.TRADES_DECOMBINE) {
				@Override
				public boolean hotkeyTriggered(HotkeyDefinition hotkeyDefinition, XTPView owner, KeyStroke triggerKeyStroke) {
					if (TradesView.this == owner) {
						decombineSelectedTrades();
						return true;
					} else
						return false;
				}
			};
		} else {
			hkCombine = null;
			hkDecombine = null;
		}
		
	}
	
	@Override
	public void cleanup() {
		model.dispose();
		if (hkCombine != null)
			hkCombine.cleanup();
		if (hkDecombine != null)
			hkDecombine.cleanup();
	}
	
	
	/**
	 * Sums sizes and size-weighted prices over the selected rows and shows the total plus the
	 * average price. For example, rows (100 at 10.0) and (50 at 13.0) give cum_size 150, cum_price
	 * 1000 + 650 = 1650, and an average of 1650 / 150 = 11.0.
	 */
	private void updateStatusBar() {
		int[] rows = tab.getSelectedRows();
		if (rows.length == 0) {
			statusMsg.setText("");
			return;
		}
	
		int cum_size = 0;
		double cum_price = 0;
	
		// The size and price model columns are mapped to view indices because the
		// user may reorder columns.
		int ixSize = tab.convertColumnIndexToView(TradesModel.IX_SIZE);
		int ixPrice = tab.convertColumnIndexToView(TradesModel.IX_PRICE);
		for (int rowIndex = 0; rowIndex < rows.length; ++ rowIndex) {
			Object imSize = tab.getValueAt(rows[rowIndex], ixSize);
			Object imPrice = tab.getValueAt(rows[rowIndex], ixPrice);
	
			// A cell that is not an Integer counts as size 0, and a price that is not a Double
			// adds nothing, so such rows leave both totals unchanged.
			int size = (imSize instanceof Integer ? (Integer)imSize : 0);
			cum_size += size;
			cum_price += ((imPrice instanceof Double) ? size * (Double)imPrice : 0);
		}
	
		// With a zero total size only the price sum is shown, which avoids dividing by zero.
		if (cum_size == 0) {
			statusMsg.setText("Total: " + Util.formatPrice(cum_price));
		} else {
			statusMsg.setText("Total: " + Util.formatPrice(cum_price) + " / " + Util.formatSize(cum_size)  + " = " + Util.formatPrice(cum_price / cum_size));
		}
	}
	
	
	private void initComponents() {
		tab = new GeneralTable(model) {
			@Override
			public String getToolTipText(MouseEvent event) {
				// The tooltip is looked up on the model row under the pointer and appears only for
				// trades whose isComplete is false.
				int row = tab.rowAtPoint(event.getPoint());
				if (row >= 0) {
					row = tab.convertRowIndexToModel(row);
					if (! model.getObjectForRow(row).isComplete())
						return Messages.getString("TradesView.filteredTradesToolTipMessage");
				}
				return null;
			}
		};
		
		// The overridden getToolTipText is consulted only once the table is registered with the
		// shared ToolTipManager.
		ToolTipManager.sharedInstance().registerComponent(tab);
		tab.setRowSorter(createRowSorter(model, TradesModel.COLUMN_DEFS));
		tab.setName("tab");
		tab.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
		tab.setDragEnabled(true);
		// A drag or copy exports the selected trades both as a trade list and in every flavor of
		// the ordinary table transferable.
		tab.setTransferHandler(new TransferHandler() {
			@Override
			protected Transferable createTransferable(JComponent comp) {
				GeneralTable resultTable = (GeneralTable)comp;
				int[] rows = resultTable.getSelectedRows();
				// The trade list is collected from the model once, when the transferable is
				// created, so later selection changes do not alter it.
				List<TradesModel.ITrade> trades = new ArrayList<>();
				for (int rowViewIx : rows) {
					int rowModelIx = resultTable.convertRowIndexToModel(rowViewIx);
					TradesModel.ITrade t = model.getTradeAtRow(rowModelIx);
					trades.add(t);
				}
				final Transferable tableTransferable = Util.createTableTransferable(tab);
				final Transferable trans = new Transferable() {
					@Override
					public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException, IOException {
						if (OrderListTransferable.TRADE_LIST_FLAVOR.equals(flavor))
							return trades;
						return tableTransferable.getTransferData(flavor);
					}
					@Override
					public DataFlavor[] getTransferDataFlavors() {
						DataFlavor[] tableFlavors = tableTransferable.getTransferDataFlavors();
						// The trade list flavor is listed first, followed by all the table's
						// flavors.
						DataFlavor[] flavors = new DataFlavor[1 + tableFlavors.length];
						flavors[0] = OrderListTransferable.TRADE_LIST_FLAVOR;
						System.arraycopy(tableFlavors, 0, flavors, 1, tableFlavors.length);
						return flavors;
					}
					@Override
					public boolean isDataFlavorSupported(DataFlavor flavor) {
						if (OrderListTransferable.TRADE_LIST_FLAVOR.equals(flavor)) {
							return true;
						}
						return tableTransferable.isDataFlavorSupported(flavor);
					}
				};
				return trans;
			}
	
			@Override
			public int getSourceActions(JComponent comp) {
				// A drag is offered only when at least one row is selected.
				if (((JTable)comp).getSelectedRowCount() > 0) {
					return COPY;
				} else {
					return NONE;
				}
			}
		});
		// Removing the drop target stops the table from accepting drops.
		tab.setDropTarget(null);
		if (XTPMain.isCombinedTradesEnabled()) {
			final GroupingTableMargin tableGroupingMargin = new GroupingTableMargin(tab);
			sp_tab = new GeneralTableScrollPane(tab) {
				@Override
				public void doLayout() {
					// After normal layout the grouping margin is moved to sit just under the
					// header and resized.
					super.doLayout();
					// keep the grouping margin aligned just below the column header
					tableGroupingMargin.setLocation(0, getColumnHeader().getHeight());
					tableGroupingMargin.checkSize();
				}    				
			};
			// The empty left border reserves exactly the margin's width, so the added margin does
			// not cover the table.
			sp_tab.setBorder(new EmptyBorder(0, GroupingTableMargin.getMarginWidth(), 0, 0));  
			sp_tab.add(tableGroupingMargin);
		} else {
			sp_tab = new GeneralTableScrollPane(tab);
		}
		tab.addMouseListener(new MousePopupAdapter() {
			@Override
			public void popupTriggered(MouseEvent e) {
				JPopupMenu popup = createPopupMenu(e);
				if (popup != null) {
					popup.show(e.getComponent(), e.getX(), e.getY());
				}
			}
			@Override public void mouseClicked(MouseEvent e) {
				super.mouseClicked(e);
				// An even click count, such as a double click, toggles group level 0 of the
				// selected row, not necessarily the row that was clicked.
				if (e.getClickCount()%2 == 0 && tab.getSelectedRow() >= 0) 
					model.toggleGroupExpanded(0, tab.convertRowIndexToModel(tab.getSelectedRow()));
			}
		});
		tab.addMouseListener(new XTPUtilities.ToolTipCustomDelayHandler(Integer.MAX_VALUE, 500, 50));
		tab.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
			@Override
			public void valueChanged(ListSelectionEvent e) {
				// Adjusting events are skipped, so the totals are recomputed once per finished
				// selection change.
				if (! e.getValueIsAdjusting()) {
					ListSelectionModel lsm = (ListSelectionModel)e.getSource();
					if (! lsm.isSelectionEmpty()) {
						updateStatusBar();
					} else {
						statusMsg.setText("");
					}
				}
			}
		});
		
	
		add(sp_tab, BorderLayout.CENTER);
		statusMsg = new JLabel("");
		add(statusMsg, BorderLayout.SOUTH);
		
		tab.initialiseColumnSizes(true);
		Util.installTabKeyJTableHack(tab);
		// The model receives the table only after the sorter, listeners and column sizes are in
		// place.
		model.setTable(tab);
	}

	
	private JPopupMenu createPopupMenu(MouseEvent e) {
		JPopupMenu popupMenu = new JPopupMenu();
		
		// Gathers the distinct orders behind all selected rows into a set, then asks the flood
		// protection dialog with that count before opening one info view per order.
		popupMenu.add(new AbstractAction(Messages.getString("TradesView.orderInfoMenuText")) {
			@Override
			public void actionPerformed(ActionEvent e) {
				int[] selectedRowViewIxs = tab.getSelectedRows();
				Set<Order> orders = new HashSet<>();
				for (int i = 0; i < selectedRowViewIxs.length; i ++) {
					int rowViewIx = selectedRowViewIxs[i];
					for (Order o : model.getOrdersAtRow(tab.convertRowIndexToModel(rowViewIx)))
						orders.add(o);
				}
				if (showFloodViewOpeningProtectionDialog(orders.size()) == JOptionPane.YES_OPTION) {
					for (Order o : orders)
						OrderInfoView.showOrderInfo(TradesView.this, o);
				}
			}			
		});
		if (XTPMain.isCombinedTradesEnabled()) {
			popupMenu.addSeparator();
			// The combine and release items are recreated for every popup and stored in fields, so
			// the enable checks below always act on the menu being built.
			combineMI = new JMenuItem(new AbstractAction(Messages.getString("TradesView.combineMenuText")) {
				@Override
				public void actionPerformed(ActionEvent e) {
					combineSelectedTrades();
				}			
			});
			popupMenu.add(combineMI);
			releaseMI = new JMenuItem(new AbstractAction(Messages.getString("TradesView.releaseMenuText")) {
				@Override
				public void actionPerformed(ActionEvent e) {
					decombineSelectedTrades();				
				}			
			});
			popupMenu.add(releaseMI);
		}
		popupMenu.addSeparator();
	
		// The copy entry gets the cell under the pointer, worked out before the selection may
		// change below.
		addCopyToClipboardToPopupMenu(tab, popupMenu, tab.rowAtPoint(e.getPoint()), tab.columnAtPoint(e.getPoint()));
		
		popupMenu.addSeparator();
		addPrintTableToPopupMenu(tab, popupMenu, false);
		
		// Right-clicking an unselected row selects just that row, so the enable checks use it;
		// right-clicking inside an existing selection keeps that selection.
		int rowViewIx = tab.rowAtPoint(e.getPoint());
		if (rowViewIx >= 0 && !tab.isRowSelected(rowViewIx)) {
			tab.setRowSelectionInterval(rowViewIx, rowViewIx);
		}
	
		// With nothing selected the items keep their default state, since a new JMenuItem starts
		// enabled.
		if (tab.getSelectedRowCount() > 0 && XTPMain.isCombinedTradesEnabled()) {
			int[] ix = getSelectedModelIndices();
			if (model.containsUnmodifiable(ix)) {
				// a selection with unmodifiable trades can be neither combined nor released
				combineMI.setEnabled(false);
				releaseMI.setEnabled(false);
			} else {
				combineMI.setEnabled(model.containsCombinable(ix));
				releaseMI.setEnabled(model.containsReleaseable(ix));
			}
		}
		return popupMenu;
	}
	
	private void combineSelectedTrades() {
		model.combineTrades(getSelectedModelIndices());
	}

	private void decombineSelectedTrades() {
		model.releaseTrades(getSelectedModelIndices());
	}

	/**
	 * Maps the selected view rows to model rows through the sorter and returns null when nothing
	 * is selected; combine and release pass the result to the model unchanged.
	 */
	private int[] getSelectedModelIndices() {
		int[] selectedRowViewIxs = tab.getSelectedRows();
		if (selectedRowViewIxs.length <= 0)
			return null;
		int[] modelIxs = new int[selectedRowViewIxs.length];
		for (int i=0; i<selectedRowViewIxs.length; i++) 
			modelIxs[i] = tab.convertRowIndexToModel(selectedRowViewIxs[i]);
		return modelIxs;
	}

	@Override
	public void filterChanged(Filter filter, int changeType) {
		// The cast requires the supplied filter to be a CompositeOrderFilterer, or a
		// ClassCastException is thrown.
		model.setFilter((CompositeOrderFilterer) filter);
	}


	@Override
	public HistoryRange getDefaultRange() {
		return HistoryRange.TODAY;
	}


	@Override
	public void rangeChanged(HistoryRange range) {
		model.setRange(range);
	}
	
	@Override
	public GeneralTable getStyledTable() {
		return tab;
	}
	
	@Override
	public void loadSettings(UElement viewEl) {
		// Installs a default sort, descending on sort column 9, and then delegates to the
		// superclass.
		tab.getGeneralRowSorter().setSortKeys(Arrays.asList(new GeneralRowSorter.SortKey[] {new GeneralRowSorter.SortKey(9, GeneralSortOrder.DESCENDING)}));
		
		super.loadSettings(viewEl);
	}
	
	@Override
	public UElement saveSettings(UElement parentEl) {
		// Nothing is added to the superclass's saved element.
		UElement viewEl = super.saveSettings(parentEl);
		
		return viewEl;
	}
	
}
