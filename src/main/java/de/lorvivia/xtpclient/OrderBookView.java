/*
 * Shows an account's orders in a sortable, grouped table, with a panel of order buttons and a
 * status line below it. OrderBookModel supplies the rows and is wrapped in CachingOrderBookModel
 * for the table. The view listens to the model's table events to refresh the order count label,
 * and to selection events to enable buttons and feed the selected order to the order entry line,
 * the colour group and an order ticket view. Buttons, popup items and export entries go through
 * OrderAction, which gathers the selected orders, filters them by target and then runs the action
 * on each one. The constructor must build the components before it loads settings, and cleanup
 * detaches the model listeners and disposes the model.
 */
package de.lorvivia.xtpclient;

import com.ibm.icu.text.MessageFormat;

import de.lorvivia.clienttoolkit.Util;
import de.lorvivia.clienttoolkit.layout.GBCHelper;
import de.lorvivia.clienttoolkit.layout.Lameout;
import de.lorvivia.clienttoolkit.plaf.sion.SionBorders;
import de.lorvivia.clienttoolkit.table.GeneralTable;
import de.lorvivia.clienttoolkit.table.GeneralTableColumnModel;
import de.lorvivia.clienttoolkit.table.GeneralTableModel;
import de.lorvivia.clienttoolkit.table.GeneralTableScrollPane;
import de.lorvivia.clienttoolkit.table.rowsorter.GeneralRowSorter;
import de.lorvivia.clienttoolkit.table.rowsorter.GeneralSortOrder;
import de.lorvivia.toolkit.TickDate;
import de.lorvivia.toolkit.UElement;
import de.lorvivia.toolkit.history.HistTick;
import de.lorvivia.toolkit.history.HistoryRange;
import de.lorvivia.xtpclient.cdorderentry.BuySell;
import de.lorvivia.xtpclient.cdorderentry.CDOrderEntryView;
import de.lorvivia.xtpclient.filter.CompositeFilter;
import de.lorvivia.xtpclient.filter.CompositeOrderFilterer;
import de.lorvivia.xtpclient.filter.Filter;
import de.lorvivia.xtpclient.filter.OrderBookFilter;
import de.lorvivia.xtpclient.filter.OrderFilterer;
import de.lorvivia.xtpclient.groupingtable.GroupingCachingTableModel;
import de.lorvivia.xtpclient.groupingtable.GroupingCellAlternation;
import de.lorvivia.xtpclient.groupingtable.GroupingTableMargin;
import de.lorvivia.xtpclient.lookup.SwingInstrumentExchangeLookup;
import de.lorvivia.xtpclient.orders.Order;
import de.lorvivia.xtpclient.orders.OrderBasicStatus;
import de.lorvivia.xtpclient.orders.OrderGroup;
import de.lorvivia.xtpclient.orders.OrderSnapshot;
import de.lorvivia.xtpclient.orders.OrderState;
import de.lorvivia.xtpclient.settings.ExportSetting;
import de.lorvivia.xtpclient.settings.ExportSettingsEditor;
import de.lorvivia.xtpclient.settings.OrderFunction;
import de.lorvivia.xtpclient.table.AgingTableCellRenderer;
import de.lorvivia.xtpclient.table.ColumnDef;
import de.lorvivia.xtpclient.table.QuoteAgingTableCellRenderer;
import de.lorvivia.xtpclient.table.XTPTableModel;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;
import javax.swing.TransferHandler;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;

/** table of one or more orders */
@SuppressWarnings("serial")
public class OrderBookView extends XTPView implements ListSelectionListener, TableModelListener, ActionListener {
	/**
	 * Used to log unknown button IDs in the configured button list and the unexpected per-order
	 * path of cancelOrderAction.
	 */
	private static final Logger logger = Logger.getLogger(OrderBookView.class.getName());

	/** view description */
	public static final Description<OrderBookView> VIEW_DESCRIPTION =
		new Description<OrderBookView>("orderbook", "OrderBookView.viewName", OrderBookView.class,
			EnumSet.of(Description.Flag.HAS_COLOUR_GROUP, Description.Flag.HAS_RANGE, Description.Flag.HAS_ACCOUNT,
					   Description.Flag.HAS_ACCOUNT_FILTER_OVERRIDE, Description.Flag.REQUIRES_ACCOUNT, Description.Flag.COMPACTABLE),
			"orderbook", "orderbook", KeyStroke.getKeyStroke("ctrl released B"));

	/** IDs of the order buttons in the control panel */
	private static final String EDIT_BUT_ID = "edit";
	/**
	 * These IDs are the keys looked up in XTPMain.orderBook_orderButtons when initComponents fills
	 * the control panel; any other ID is logged and skipped.
	 */
	private static final String CANCEL_BUT_ID = "cancel";
	private static final String ACTIVATE_BUT_ID = "activate";
	private static final String DEACTIVATE_BUT_ID = "deactivate";
	private static final String BEAT_BUT_ID = "beat";
	private static final String JOIN_BUT_ID = "join";
	private static final String MATCH_BUT_ID = "match";

	/** return view description */
	public static Description<OrderBookView> getViewDescription() { return VIEW_DESCRIPTION; }

	/** default list of button IDs */
	public static List<String> DEFAULT_BUT_IDS;
	static {
		// EDIT_BUT_ID is not part of this default list; the list is wrapped unmodifiable so no
		// caller can change the shared default.
		List<String> butIDs = new ArrayList<String>();
		butIDs.add(CANCEL_BUT_ID);
		butIDs.add(ACTIVATE_BUT_ID);
		butIDs.add(DEACTIVATE_BUT_ID);
		butIDs.add(BEAT_BUT_ID);
		butIDs.add(JOIN_BUT_ID);
		butIDs.add(MATCH_BUT_ID);
		DEFAULT_BUT_IDS = Collections.unmodifiableList(butIDs);
	}

	/** create status text */
	private static String getOrderStateInfoText(boolean forSelectedOrders,
		int rowCount, int inactiveOrderCount, int activeOrderCount) {
		// ICU MessageFormat accepts a Map of named arguments, so the outer format string refers to
		// {orderCount} and {activeInactive} by name.
		Map<String, Object> formatArgs = new HashMap<String, Object>();

		// build order count label
		formatArgs.put("orderCount",
			MessageFormat.format(
				(forSelectedOrders)
				? Messages.getString("OrderBookView.selectedOrderCountFormat")
				: Messages.getString("OrderBookView.orderCountFormat"),
				rowCount
			)
		);

		// build active/inactive content
		if (activeOrderCount > 0 || inactiveOrderCount > 0) {
			// The format depends on which counts are nonzero: with 3 active and 0 inactive it is
			// activeOrdersFormat, with 3 and 2 it is activeInactiveOrdersFormat, and with 0 and 2
			// it is inactiveOrdersFormat. Both counts are always passed, active first and inactive
			// second, so each format string picks the argument it needs by index.
			String activeInactiveFormatStr;
			if (activeOrderCount > 0) {
				if (inactiveOrderCount > 0)
					activeInactiveFormatStr = Messages.getString("OrderBookView.activeInactiveOrdersFormat");
				else
					activeInactiveFormatStr = Messages.getString("OrderBookView.activeOrdersFormat");
			} else
				activeInactiveFormatStr = Messages.getString("OrderBookView.inactiveOrdersFormat");

			// When both counts are zero this part is an empty string, so the status text shows
			// only the order count.
			formatArgs.put("activeInactive",
				MessageFormat.format(activeInactiveFormatStr, activeOrderCount, inactiveOrderCount));
		} else
			formatArgs.put("activeInactive", "");

		// Every call looks up the format strings again through Messages; nothing is cached.
		return MessageFormat.format(Messages.getString("OrderBookView.orderStateInfoFormat"), formatArgs);
	}

	/** check if group is modifiable */
	private static boolean isOrderGroupModifiable(Order order) {
		// For a grouped order the result is true if any non-null member is modifiable, even when
		// the given order is not. A group with no members gives false. An ungrouped order answers
		// for itself.
		OrderGroup og = order.getGroup();
		if (og == null)
			return order.isModifiable();
		else {
			for (int i=0; i < og.getMemberCount(); i++)
				if (og.getMember(i) != null && og.getMember(i).isModifiable())
					return true;
			return false;
		}
	}

	/** action for cancelling all selected orders */
	public OrderAction cancelOrderAction = new OrderAction(OrderActionTarget.MODIFIABLE) {
		// This override sends all collected orders to OrderFunction in one call. It does not call
		// perform(Order) and skips the flood control check in the base class.
		@Override public void perform(Collection<Order> orderList) {
			OrderFunction.cancelOrders(environment.getPriceCheckSettings(),
				orderList.toArray(new Order[orderList.size()]), 1, false, VIEW_DESCRIPTION.getID());
		}
		// Only present because the base class declares it abstract. actionPerformed goes through
		// perform(Collection), which this action overrides, so this overload is never reached from
		// there.
		@Override public void perform(Order o) {
			logger.warning("OrderBook$cancelOrderAction.perform(Order): Should not get here!");
		}
	};

	/** data model */
	private final OrderBookModel model;

	/** control for data state */
	private final DatastateHandler datastateHandler;

	/** scroll pane for table with the order data */
	private GeneralTableScrollPane tabSP;

	/** table with the order data */
	private GeneralTable tab;

	/**
	 * Starts as true because initComponents always adds controlPanel. setControlPanelShown
	 * compares against this flag so the panel is never added twice.
	 */
	private boolean controlPanelShown = true;

	/** panel containing control buttons */
	protected JPanel controlPanel;

	/** button for order editing */
	private JButton editBut;

	/** button for order canceling */
	private JButton cancelBut;

	/** button for activating orders */
	private JButton activateBut;

	/** button for deactivating orders */
	private JButton deactivateBut;

	/** button for join order */
	private JButton joinBut;

	/** button for basing order on the best price */
	private JButton beatBut;

	/** button for basing order on a match action */
	private JButton matchBut;

	/** button for selecting all orders */
	private JButton selectAllBut;

	/** button for deselecting all orders */
	private JButton selectNoneBut;

	/** label showing the number of selected orders together with their active/inactive count */
	private JLabel selectionInfoLab;

	/** label showing the number of orders together with their active/inactive count */
	private JLabel infoLab;

	/**
	create orderbook view for specified environment
	@param environment environment
	@param viewEl view element
	**/
	public OrderBookView(XTPEnvironment environment, UElement viewEl) {
		// The default model is built with the INCLUDE_ALL partial group match mode; subclasses can
		// pass their own model through the other constructor.
		this(environment, viewEl, VIEW_DESCRIPTION, new OrderBookModel(environment, BookRequestManager.PartialGroupMatchMode.INCLUDE_ALL));
	}

	/**
	create orderbook view for specified environment
	@param environment environment
	@param viewEl view element
	@param viewDescription XTP view description
	@param ob underlying TableModel
	**/
	public OrderBookView(XTPEnvironment environment, UElement viewEl,
		Description<? extends OrderBookView> viewDescription, OrderBookModel ob) {
		// The steps below must stay in this order. The model must be stored before initComponents
		// wraps it, and tab must exist before it is handed to the model and before settings are
		// loaded.
		super(environment, viewDescription);
		// This listener can receive events before initComponents has created infoLab, which is why
		// tableChanged checks infoLab for null.
		ob.addTableModelListener(this);

		datastateHandler = new DatastateHandler();
		ob.addDatastateListener(datastateHandler);
		this.model = ob;

		// Builds tab, its scroll pane, the buttons and the labels. Everything below dereferences
		// tab.
		initComponents();

		tab.initialiseColumnSizes(true);
		Util.installTabKeyJTableHack(tab);

		// Called only after tab exists, so the model can reach its table.
		ob.setTable(tab);
		// Must come after initComponents, because initComponents replaces the table's selection
		// model at setSelectionModel. A listener added earlier would be attached to the discarded
		// model.
		tab.getSelectionModel().addListSelectionListener(this);

		// Sets the initial button states for an empty selection. For example, with no rows
		// selected, Select None is disabled and Select All is enabled only if the model has rows.
		verifyControlButtonActivations();

		// Loads settings after the table exists, because loadSettings sets sort keys on tab's row
		// sorter.
		loadSettings(viewEl);
		setControlPanelShown(XTPMain.orderBook_controlPanelVisible);
	}

	/** return selected order */
	public Order getOrder() {
		// getSelectedRow gives a view index, so it is converted to a model index before the order
		// is looked up. With several rows selected, this returns the order at the first selected
		// row. It returns null when nothing is selected.
		if (tab.getSelectedRow() != -1)
			return model.getOrderAtRow(tab.convertRowIndexToModel(tab.getSelectedRow()));
		else
			return null;
	}

	/** return number of orders for which hotkeys are requested */
	public int requestHotkeyOrderCount() {
		// This counts selected rows, not distinct orders.
		return tab.getSelectedRowCount();
	}

	/** return order for which hotkeys are requested */
	public Order requestHotkeyOrder() {
		// An order is returned only when exactly one row is selected. The order is read before the
		// selection is cleared, so clearing does not affect the return value.
		if (tab.getSelectedRowCount() == 1) {
			Order order = model.getOrderAtRow(tab.convertRowIndexToModel(tab.getSelectedRow()));
			// Unless the environment keeps the hotkey selection, the selection is cleared after
			// the order is taken.
			if (!getEnvironment().isHotkeySelectionKept())
				tab.clearSelection();
			return order;
		} else
			return null;
	}

	@Override
	public InstrumentExchange requestHotkeyInstrumentExchange() {
		Order order = requestHotkeyOrder();
		// This returns null whenever requestHotkeyOrder finds no single selected order.
		return order != null ? order.getInstrumentExchangeForOrder(2000) : null;
	}

	@Override
	public void cleanup() {
		// Removes both listeners that the constructor registered on the model, then disposes the
		// model.
		model.removeTableModelListener(this);

		model.removeDatastateListener(datastateHandler);
		model.dispose();
	}

	/**
	 * Table model wrapper that adds grouping and caching around OrderBookModel. Every aging and
	 * flash query is forwarded to the underlying model with the row and column indices unchanged,
	 * so the aging renderer sees the underlying model's values.
	 */
	static class CachingOrderBookModel extends GroupingCachingTableModel<OrderBookModel> implements AgingTableCellRenderer.AgingTableModel {
		public CachingOrderBookModel(OrderBookModel underlying) { super(underlying); }
		@Override
		public AgingValue getAgingValueAt(int rowIndex, int columnIndex) {
			return underlying.getAgingValueAt(rowIndex, columnIndex);
		}
		@Override
		public int getAgingUpwardStyle(int row, int col) { return underlying.getAgingUpwardStyle(row, col); }
		@Override
		public int getAgingDownwardStyle(int row, int col) { return underlying.getAgingDownwardStyle(row, col); }
		@Override
		public BitSet getFlashColumns() { return underlying.getFlashColumns(); }
		@Override
		public boolean isFlashRow(int row) { return underlying.isFlashRow(row); }
	}

	/** initialise internal GUI components */
	private void initComponents() {
		// Both the table and its row sorter are built on the caching wrapper, while the order
		// lookups in this view go to model directly using converted model indices.
		CachingOrderBookModel cachingModel = new CachingOrderBookModel(model);
		tab = new TTable(cachingModel);
		tab.setName("tab");
		tab.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
		// The grouping margin is placed inside the scroll pane. After each layout, doLayout moves
		// it just below the column header and resizes it.
		final GroupingTableMargin tableGroupingMargin = new GroupingTableMargin(tab);
		tabSP = new GeneralTableScrollPane(tab) {
			@Override
			public void doLayout() {
				super.doLayout();
				tableGroupingMargin.setLocation(0, getColumnHeader().getHeight());
				tableGroupingMargin.checkSize();
			}
		};
		// The empty left border reserves exactly the margin's width, so the margin sits beside the
		// rows instead of covering them.
		tabSP.setBorder(new EmptyBorder(0, GroupingTableMargin.getMarginWidth(), 0, 0));
		tabSP.add(tableGroupingMargin);

		// The model supplies the selection model. The constructor attaches this view's selection
		// listener only after this replacement.
		tab.setSelectionModel(model.createSelectionModel(tab));

		tab.setCellAlternation(new GroupingCellAlternation(tab, 1));
		tab.setHorizontalLineShownOnlyWhenAlternating(true);

		/** don't let the table resize automatically */
		tab.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);

		// The sorter gets the same column definitions as the model, so sorting follows
		// OrderBookModel.COLUMN_DEFS.
		tab.setRowSorter(ColumnDef.createGroupingRowSorter(cachingModel, 1, OrderBookModel.COLUMN_DEFS));

		tab.setDragEnabled(true);
		// Dragging exports the selected orders and, alongside them, an instrument lookup for each
		// order whose instrument exchange is known. Orders without one are still included in the
		// order list.
		tab.setTransferHandler(new TransferHandler() {
			@Override protected Transferable createTransferable(JComponent comp) {
				GeneralTable resultTable = (GeneralTable)comp;
				// These are view indices in selection order. Each is converted to a model index
				// before the order is read.
				int[] rows = resultTable.getSelectedRows();
				List<Order> orders = new ArrayList<Order>();
				TickerTransferable parentTransferable = new TickerTransferable(resultTable);
				for (int r=0; r < rows.length; r++) {
					final int rowViewIx = rows[r];
					final int rowModelIx = resultTable.convertRowIndexToModel(rowViewIx);
					Order order = model.getOrderAtRow(rowModelIx);
					orders.add(order);
					final InstrumentExchange instrumentExchange = order.getInstrumentExchangeForOrder(0);
					if (instrumentExchange != null)
						parentTransferable.add(new SwingInstrumentExchangeLookup(instrumentExchange));
				}
				return new OrderListTransferable(parentTransferable, orders);
			}

			// Copy is offered only when at least one row is selected; with an empty selection, no
			// drag starts.
			@Override public int getSourceActions(JComponent comp) {
				if (((JTable) comp).getSelectedRowCount() > 0)
					return TransferHandler.COPY;
				else
					return TransferHandler.NONE;
			}
		});

		/** dropping is disabled */
		tab.setDropTarget(null);

		/** setup special delete-key handling that cancels orders if enabled by settings */
		if (XTPMain.orderBook_deleteKeyCancelsSelectedOrders) {
			// Installed only if the setting is true when the view is built. Delete cancels every
			// selected order with no modifiable filter and no confirmation, and tags the source ID
			// with ":ky".
			tab.addKeyListener(new KeyAdapter() {
				@Override
				public void keyPressed(KeyEvent evt) {
					if (evt.getKeyCode() == KeyEvent.VK_DELETE) {
						int[] rows = tab.getSelectedRows();

						List<Order> orderList = new ArrayList<Order>();
						for (int n=0; n < rows.length; n++) {
							Order o = model.getOrderAtRow(tab.convertRowIndexToModel(rows[n]));
							orderList.add(o);
						}
						Order[] orders = orderList.toArray(new Order[orderList.size()]);
						OrderFunction.cancelOrders(environment.getPriceCheckSettings(),
							orders, 1, false, VIEW_DESCRIPTION.getID()+":ky");
					}
				}
			});
		}

		tab.addMouseListener(new MouseAdapter() {
			// Model row of the previous click, or -1. A double click acts only when both clicks
			// hit the same model row, so a second click that lands on a different row does
			// nothing. The field is reset to -1 after acting, so a third click does not act again.
			private int lastRowModelIx = -1;

			// The popup is checked on press, release and click, because Swing platforms differ in
			// which mouse event is the popup trigger.
			@Override public void mouseReleased(MouseEvent evt) {
				/** if left button has been released, force valueChanged for updating entry line */
				if ((evt.getModifiers() & MouseEvent.BUTTON1_MASK) != 0)
					valueChanged(null);

				/** reset focus for order entry line to default */
				OrderEntryPanel orderLine = getOrderLine();
				// After any mouse release, focus in the order entry line goes back to its default
				// field.
				if (orderLine != null)
					orderLine.setFocusToDefault();

				checkOrderPopup(evt);
			}

			@Override public void mouseClicked(MouseEvent evt) {
				int rowViewIx = tab.getSelectedRow();
				if (rowViewIx >= 0) {
					int rowModelIx = tab.convertRowIndexToModel(rowViewIx);
					// For CD customers, a double click on the bid price column opens a new entry
					// view to SELL, and one on the ask price column opens it to BUY. Any other
					// column, or a failure to create the view, falls through to editing the
					// clicked order.
					if (evt.getClickCount() == 2 && lastRowModelIx == rowModelIx) {
						Order o = model.getOrderAtRow(rowModelIx);
						if (XTPMain.customer_cd) {
							BuySell orderType = null;
							int columnViewIx = tab.columnAtX(evt.getX());
							if (columnViewIx >= 0) {
								int columnModelIx = tab.convertColumnIndexToModel(columnViewIx);
								if (columnModelIx == OrderBookModel.COLDEF_BID_PRICE.columnIx)
									orderType = BuySell.SELL;
								else if (columnModelIx == OrderBookModel.COLDEF_ASK_PRICE.columnIx)
									orderType = BuySell.BUY;
							}
							if (orderType != null) {
								// The new entry view takes this view's account and the order's
								// instrument exchange. Focus goes to the size spinner so the user
								// can type a quantity at once.
								CDOrderEntryView cdoev = environment.createView(getWorksheet(), CDOrderEntryView.VIEW_DESCRIPTION, null);
								if (cdoev != null) {
									cdoev.setAccount(getAccount()); // use the account of this view
									cdoev.setOrder1BuySell(orderType);
									cdoev.setInstrumentExchangeLookup(new SwingInstrumentExchangeLookup(o.getInstrumentExchangeID()));
									lastRowModelIx = -1;
									cdoev.open();
									cdoev.requestFocusForSubcomponent(CDOrderEntryView.InitiallyFocusableSubcomponentType.SIZE_SPINNER);
									return;
								}
							}

							CDOrderEntryView.showForEditOrder(OrderBookView.this, o);
						} else
							OrderInfoView.showOrderInfo(OrderBookView.this, o);
						lastRowModelIx = -1;
					} else
						lastRowModelIx = rowModelIx;
				}

				checkOrderPopup(evt);
			}

			@Override public void mousePressed(MouseEvent evt) {
				checkOrderPopup(evt);
			}
		});
		tab.addMouseListener(new XTPUtilities.ToolTipCustomDelayHandler(Integer.MAX_VALUE, 500, 50));

		// Quote cells are rendered with the aging renderer, which reads aging data through
		// CachingOrderBookModel.
		tab.setDefaultRenderer(OrderBookModel.QuoteValue.class, new QuoteAgingTableCellRenderer(environment));
		// This flash listener is registered on the model alongside this view. cleanup does not
		// remove it.
		model.addTableModelListener(new XTPTableModel.FlashTableModelListener(environment, model));

		tabSP.setViewportView(tab);

		add(tabSP, BorderLayout.CENTER);

		// init control panel
		controlPanel = new JPanel(new Lameout());
		// The edit and selection buttons keep the default border; every other order button gets
		// the round border.
		editBut = new JButton(Messages.getString("OrderBookView.editButtonText"));
		editBut.setName("bt_edit");
		cancelBut = new JButton(Messages.getString("OrderBookView.cancelButtonText"));
		cancelBut.setName("bt_cancel");
		cancelBut.setBorder(SionBorders.getRoundButtonBorder());
		activateBut = new JButton(Messages.getString("OrderBookView.activateButtonText"));
		activateBut.setName("bt_activate");
		activateBut.setBorder(SionBorders.getRoundButtonBorder());
		deactivateBut = new JButton(Messages.getString("OrderBookView.deactivateButtonText"));
		deactivateBut.setName("bt_deactivate");
		deactivateBut.setBorder(SionBorders.getRoundButtonBorder());
		beatBut = new JButton(Messages.getString("OrderBookView.beatButtonText"));
		beatBut.setName("bt_best");
		beatBut.setBorder(SionBorders.getRoundButtonBorder());
		joinBut = new JButton(Messages.getString("OrderBookView.joinButtonText"));
		joinBut.setName("bt_join");
		joinBut.setBorder(SionBorders.getRoundButtonBorder());
		matchBut = new JButton(Messages.getString("OrderBookView.matchButtonText"));
		matchBut.setName("bt_match");
		matchBut.setBorder(SionBorders.getRoundButtonBorder());
		selectAllBut = new JButton(Messages.getString("OrderBookView.selectAllButtonText"));
		selectAllBut.setName("bt_sel_all");
		selectNoneBut = new JButton(Messages.getString("OrderBookView.selectNoneButtonText"));
		selectNoneBut.setName("bt_sel_none");

		// A minimum width of 0 lets the selection label shrink to nothing in a narrow panel. The
		// maximum equals its preferred size, so it never takes extra space.
		selectionInfoLab = new JLabel() {
			@Override public Dimension getMinimumSize() {
				Dimension size = super.getMinimumSize();
				size.width = 0;
				return size;
			}
			@Override public Dimension getMaximumSize() { return getPreferredSize(); }
		};
		selectionInfoLab.setName("selectedOrderCountsLab");
		// The count label is right-aligned with unbounded maximum width. Together with weightx 1
		// and horizontal fill, it takes up the panel's spare width.
		infoLab = new JLabel("", JLabel.RIGHT) {
			@Override public Dimension getMinimumSize() {
				Dimension size = super.getMinimumSize();
				size.width = 0;
				return size;
			}
			@Override public Dimension getMaximumSize() {
				Dimension size = super.getMaximumSize();
				size.width = Integer.MAX_VALUE;
				return size;
			}
		};
		infoLab.setName("orderCountsLab");

		GBCHelper gbc = new GBCHelper();
		controlPanel.add(selectAllBut, gbc.insets(2, 2, 2, 1));
		controlPanel.add(selectNoneBut, gbc.insets(2, 1, 2, 3));
		gbc.insets(2, 1, 2, 1);

		// Maps configured IDs to buttons. A button whose ID is absent from the configuration is
		// still created and enabled or disabled, but never shown.
		Map<String, JComponent> butIDToBut = new HashMap<String, JComponent>();
		butIDToBut.put(EDIT_BUT_ID, editBut);
		butIDToBut.put(CANCEL_BUT_ID, cancelBut);
		butIDToBut.put(ACTIVATE_BUT_ID, activateBut);
		butIDToBut.put(DEACTIVATE_BUT_ID, deactivateBut);
		butIDToBut.put(BEAT_BUT_ID, beatBut);
		butIDToBut.put(JOIN_BUT_ID, joinBut);
		butIDToBut.put(MATCH_BUT_ID, matchBut);
		// Buttons appear in the order the configuration lists them.
		for (String butID : XTPMain.orderBook_orderButtons) {
			JComponent but = butIDToBut.get(butID);
			if (but == null) {
				logger.warning("Unknown button ID: "+butID);
				continue;
			}
			controlPanel.add(but, gbc);
		}

		controlPanel.add(selectionInfoLab, gbc);
		// The count label is added last, with fill and weight, so it absorbs all remaining width
		// at the right end.
		controlPanel.add(infoLab, gbc.insets(2, 1, 2, 2).fillH().weightx(1d));

		add(controlPanel, BorderLayout.SOUTH);

		// EDITABLE_GROUPS keeps only one order from each editable group, so a selection spanning a
		// group opens one edit view for that group.
		editBut.addActionListener(new OrderAction(OrderActionTarget.EDITABLE_GROUPS) {
			@Override protected void perform(Order o) { CDOrderEntryView.showForEditOrder(OrderBookView.this, o); }
		});

		cancelBut.addActionListener(cancelOrderAction);

		joinBut.addActionListener(new OrderAction(OrderActionTarget.MODIFIABLE) {
			@Override public void perform(Order o) {
				OrderFunction.joinOrder(environment, o, 1, VIEW_DESCRIPTION.getID());
			}
		});

		beatBut.addActionListener(new OrderAction(OrderActionTarget.MODIFIABLE) {
			@Override public void perform(Order o) {
				OrderFunction.beatOrder(environment, o, 1, VIEW_DESCRIPTION.getID());
			}
		});

		matchBut.addActionListener(new OrderAction(OrderActionTarget.MODIFIABLE) {
			@Override public void perform(Order o) {
				OrderFunction.matchOrder(environment, o, 1, VIEW_DESCRIPTION.getID());
			}
		});

		// Each single-order call acts only on orders that are not yet active. The collection
		// override first runs a cross-check on the whole set and drops everything if that check
		// fails.
		activateBut.addActionListener(new OrderAction(OrderActionTarget.MODIFIABLE) {
			@Override public void perform(Order o) {
				if (!o.isActive())
					OrderFunction.activateOrder(environment, o, 1, VIEW_DESCRIPTION.getID());
			}
			@Override public void perform(Collection<Order> orders) {
				if (OrderCheck.crossCheckMultiActivation(orders)) {
					super.perform(orders);
				}
			}
		});

		// Each call acts only on active orders, so inactive ones in the selection are left alone.
		deactivateBut.addActionListener(new OrderAction(OrderActionTarget.MODIFIABLE) {
			@Override public void perform(Order o) {
				if (o.isActive())
					OrderFunction.deactivateOrder(o, 1, VIEW_DESCRIPTION.getID());
			}
		});

		selectAllBut.addActionListener(new ActionListener() {
			@Override public void actionPerformed(ActionEvent ev) {
				tab.selectAll();
			}
		});

		selectNoneBut.addActionListener(new ActionListener() {
			@Override public void actionPerformed(ActionEvent ev) {
				tab.clearSelection();
			}
		});

		// Column visibility is set only after tab and its column model exist.
		prepareColumnDefinition();
	}

	/**
	 * Nothing happens when the requested state equals the current one. Otherwise the panel is
	 * added or removed and the view is revalidated so the layout picks up the change.
	 */
	public void setControlPanelShown(boolean controlPanelShown) {
		if (controlPanelShown != this.controlPanelShown) {
			if (controlPanelShown)
				add(controlPanel, BorderLayout.SOUTH);
			else
				remove(controlPanel);
			revalidate();

			this.controlPanelShown = controlPanelShown;
		}
	}

	private void prepareColumnDefinition() {
		// Every column is hidden first, then only the columns listed here are shown. Any column
		// not named below, such as the state message column, stays hidden until the user shows it.
		GeneralTableColumnModel cm = tab.getGeneralColumnModel();

		// start with hiding all columns
		cm.hideColumns();

		// show initial columns
		cm.showColumn(OrderBookModel.COLDEF_ORDER_ID.columnIx);
		cm.showColumn(OrderBookModel.COLDEF_INSTRUMENT_SYMBOL.columnIx);
		cm.showColumn(OrderBookModel.COLDEF_EXCHANGE_SYMBOL.columnIx);
		cm.showColumn(OrderBookModel.COLDEF_CREATED.columnIx);
		cm.showColumn(OrderBookModel.COLDEF_STATUS.columnIx);
		cm.showColumn(OrderBookModel.COLDEF_TYPE.columnIx);
		cm.showColumn(OrderBookModel.COLDEF_SIZE.columnIx);
		cm.showColumn(OrderBookModel.COLDEF_LIMIT.columnIx);
		cm.showColumn(OrderBookModel.COLDEF_STOP.columnIx);
		cm.showColumn(OrderBookModel.COLDEF_ROUTE.columnIx);
		cm.showColumn(OrderBookModel.COLDEF_EXECUTED_SIZE.columnIx);
		cm.showColumn(OrderBookModel.COLDEF_EXECUTED_VOLUME.columnIx);
		cm.showColumn(OrderBookModel.COLDEF_AVG_PRICE.columnIx);
		cm.showColumn(OrderBookModel.COLDEF_FEES.columnIx);
		cm.showColumn(OrderBookModel.COLDEF_ACCOUNT.columnIx);
		cm.showColumn(OrderBookModel.COLDEF_USER.columnIx);
	}

	/**
	 * A new view shows today's orders unless settings choose another range.
	 */
	@Override public HistoryRange getDefaultRange() { return HistoryRange.TODAY; }

	/**
	range changed
	@param range new range
	**/
	public void rangeChanged(HistoryRange range) { model.setRange(range); }

	@Override
	public GeneralTable getStyledTable() { return tab; }

	/** order table with order info tooltips */
	private final class TTable extends GeneralTable {
		/**
		 * Cache for the last tooltip. The text is rebuilt only when the hovered order changes or
		 * its number of states changes. For example, if the same order goes from 3 to 4 states,
		 * the text is rebuilt on the next hover.
		 */
		private Order lastToolTipOrder;
		private int lastToolTipStateLength;
		private String lastToolTipText;

		public TTable(GeneralTableModel tm) {
			super(tm);
			// Clipping is turned off so long multi-line order info is not cut off.
			putClientProperty("ToolTip.clippingEnabled", false);
		}

		/** display order info for status and state message columns */
		@Override public String getToolTipText(MouseEvent e) {
			// CD customers get no order tooltips.
			if (XTPMain.customer_cd)
				return null;

			int colViewIx = columnAtPoint(e.getPoint());
			if (colViewIx == -1)
				return null;
			int col = convertColumnIndexToModel(colViewIx);

			// Tooltips appear only on the status and state message columns; every other column
			// returns null.
			if (col != OrderBookModel.COLDEF_STATUS.columnIx && col != OrderBookModel.COLDEF_STATE_MESSAGE.columnIx)
				return null;

			int rowViewIx = rowAtPoint(e.getPoint());
			if (rowViewIx == -1)
				return null;

			Order o = model.getOrderAtRow(convertRowIndexToModel(rowViewIx));
			final OrderState[] orderStates = o.getStates();
			if (o != lastToolTipOrder || orderStates.length != lastToolTipStateLength) {
				lastToolTipOrder  = o;
				lastToolTipStateLength = orderStates.length;
				// The tooltip delays are changed only when new text is built, which means hovering
				// a different order or a state change on the same order.
				ToolTipManager.sharedInstance().setReshowDelay(1);
				ToolTipManager.sharedInstance().setInitialDelay(400);
				lastToolTipText = o.getOrderInfoText(true, true);
			}
			return lastToolTipText;
		}
	}

	/** update control button activation and selection info based on selection */
	private void verifyControlButtonActivations() {
		// This walks all selected rows and counts each distinct order once, using includedOrders.
		// Active and inactive counts include only modifiable orders, but every distinct order adds
		// to selectedOrderCount. For example, two modifiable active orders plus one non-modifiable
		// order give 3 selected and 2 active, which enables cancel but not activate. A status of
		// UNKNOWN enables both activate and deactivate.
		boolean haveCDOrderEntryViewEditable = false;
		boolean haveModifiable = false;
		boolean haveActive = false;
		boolean haveInactive = false;

		int rowCount = model.getRowCount();
		int selectedOrderCount     = 0;
		int activeSelectedOrderCount   = 0;
		int inactiveSelectedOrderCount = 0;

		Set<Order> includedOrders = new HashSet<Order>();
		for (int rowViewIx=0; rowViewIx < rowCount; rowViewIx++) {
			if (tab.isRowSelected(rowViewIx)) {
				OrderSnapshot orderSnapshot = model.getOrderSnapshotAtRow(tab.convertRowIndexToModel(rowViewIx));
				if (!includedOrders.contains(orderSnapshot.order)) {
					includedOrders.add(orderSnapshot.order);
					if (isOrderGroupModifiable(orderSnapshot.order) &&
						CDOrderEntryView.isOrderIncompatible(orderSnapshot.order) == null)
						haveCDOrderEntryViewEditable = true;
					if (orderSnapshot.isModifiable()) {
						haveModifiable = true;
						if (orderSnapshot.isActive()) {
							activeSelectedOrderCount++;
						} else {
							inactiveSelectedOrderCount++;
						}
						if (orderSnapshot.getSimplifiedStatus() == OrderBasicStatus.UNKNOWN) {
							haveActive = true;
							haveInactive = true;
						} else if (orderSnapshot.isActive()) {
							haveActive = true;
						} else {
							haveInactive = true;
						}
					}
					selectedOrderCount++;
				}
			}
		}

		// Edit needs at least one order whose group is modifiable and which CDOrderEntryView
		// reports as compatible, meaning isOrderIncompatible returns null.
		editBut.setEnabled(haveCDOrderEntryViewEditable);
		cancelBut.setEnabled(haveModifiable);
		activateBut.setEnabled(haveInactive);
		deactivateBut.setEnabled(haveActive);

		beatBut.setEnabled(haveModifiable);
		joinBut.setEnabled(haveModifiable);
		matchBut.setEnabled(haveModifiable);

		// Select All stays enabled while fewer distinct orders are selected than the model has
		// rows. With 5 rows and 5 selected, it turns off.
		selectNoneBut.setEnabled(selectedOrderCount > 0);
		selectAllBut.setEnabled(selectedOrderCount < rowCount);
		// With nothing selected the label is blank; otherwise it uses the selected-order form of
		// the status text.
		selectionInfoLab.setText(selectedOrderCount < 1 ? ""
			: getOrderStateInfoText(true, selectedOrderCount,
				inactiveSelectedOrderCount, activeSelectedOrderCount));
	}

	void checkOrderSpecialLinkage(Order o) {
		// Only orders whose exchange ID equals one of these three strings are passed to the first
		// OrderTicketView on the worksheet, and only if such a view exists.
		if ("MIFID".equals(o.getExchange().getID()) || "SWXTC".equals(o.getExchange().getID()) || "SWXREP".equals(o.getExchange().getID())) {
			OrderTicketView otv = getWorksheet().findFirstViewOfType(OrderTicketView.class);
			if (otv != null)
				otv.setOrder(o);
		}
	}

	/** selected table row changed */
	public void valueChanged(ListSelectionEvent ev) {
		/** ignore events while the selection is adjusting */
		if (ev != null && ev.getValueIsAdjusting())
			return;

		/** evaluate selection and set buttons on and off */
		if (ev != null)
			verifyControlButtonActivations();

		// A null event comes from mouseReleased. It skips the button update and only syncs the
		// entry line.
		if (tab.isAdjustingSelection() || tab.getSelectedRowCount() != 1) {
			OrderEntryPanel orderLine = getOrderLine();
			if (orderLine != null) {
				Order currentOrder = orderLine.getOrder();
				// When the selection is not exactly one row, or is still adjusting, the entry line
				// is reset only if it currently holds an order other than the single selected one.
				// An entry line that is empty, or already shows that order, is left untouched.
				if (currentOrder != null &&
					(tab.getSelectedRowCount() != 1 ||
					 model.getOrderAtRow(tab.convertRowIndexToModel(tab.getSelectedRow())) != currentOrder))
					orderLine.resetEntryLine(false);
			}
		} else {
			// Exactly one row is selected. The order goes to the entry line, which is created if
			// needed, then to the order ticket view, and then to the colour group if there is one.
			if (tab.getSelectedRowCount() > 0) {
				Order o = model.getOrderAtRow(tab.convertRowIndexToModel(tab.getSelectedRow()));
				OrderEntryPanel orderLine = ensureOrderLine();
				if (orderLine != null) {
					orderLine.setOrder(o);
				}
				checkOrderSpecialLinkage(o);
				if (o != null && colourGroup != null) {
					colourGroup.setInstrumentExchangeLookup(SwingInstrumentExchangeLookup.wrap(o.getLookup()));
				}
			}
		}
	}

	/** enumeration of orders that OrderAction can operate on */
	private enum OrderActionTarget {
		/** operate on all orders */
		ALL,
		/** perform operation only on modifiable orders */
		MODIFIABLE,
		/** perform operation on only one order per editable group */
		EDITABLE_GROUPS
	}

	/** implements action that is available at popup or control button */
	private abstract class OrderAction implements ActionListener {
		/**
		 * Decides which selected orders reach perform. See performOrderActionOnSelectedOrders.
		 */
		private final OrderActionTarget target;
		/**
		 * When true, perform(Collection) asks for confirmation through the flood protection
		 * dialog, passing the number of orders.
		 */
		private final boolean enableFloodControl;

		/** construct with target constraint  */
		public OrderAction(OrderActionTarget target) {
			this(target, /*enableFloodControl*/false);
		}

		/** construct with target constraint and optional flood control */
		public OrderAction(OrderActionTarget target, boolean enableFloodControl) {
			this.target = target;
			this.enableFloodControl = enableFloodControl;
		}

		/**
		 * Used by popup items that create an action on the fly instead of registering it as a
		 * listener.
		 */
		public void performIt() {
			performOrderActionOnSelectedOrders(this, target);
		}

		@Override public void actionPerformed(ActionEvent ev) {
			performOrderActionOnSelectedOrders(this, target);
		}

		/** perform action for all given orders */
		public void perform(Collection<Order> orders) {
			// Without flood control every order is processed. With it, orders are processed only
			// if the dialog returns OK_OPTION, and nothing happens on any other answer.
			if (!enableFloodControl ||
				XTPView.showFloodViewOpeningProtectionDialog(orders.size()) == JOptionPane.OK_OPTION)
				for (Order o : orders)
					perform(o);
		}

		/** perform action for one order */
		protected abstract void perform(Order o);
	}

	/** perform specified order action on list of currently selected orders */
	private void performOrderActionOnSelectedOrders(OrderAction oa, OrderActionTarget target) {
		// Orders are collected in view row order, and one order on several rows is added once.
		// With ALL, every selected order is kept, and with MODIFIABLE only modifiable ones are
		// kept. With EDITABLE_GROUPS, an order whose group is modifiable and compatible is skipped
		// if another order from its group is already in the list. Orders that fail the editable
		// check are still added. An empty selection passes an empty list.
		int rn = model.getRowCount();
		List<Order> orderList = new ArrayList<Order>();
		Set<OrderGroup> orderGroups = new HashSet<OrderGroup>();
		for (int rowViewIx=0; rowViewIx < rn; rowViewIx++) {
			if (tab.isRowSelected(rowViewIx)) {
				Order o = model.getOrderAtRow(tab.convertRowIndexToModel(rowViewIx));
				if (!orderList.contains(o)) {
					if (target == OrderActionTarget.EDITABLE_GROUPS) {
						if (isOrderGroupModifiable(o) &&
							CDOrderEntryView.isOrderIncompatible(o) == null) {
							OrderGroup orderGroup = o.getGroup();
							if (orderGroup != null) {
								if (orderGroups.contains(orderGroup))
									continue;
								orderGroups.add(orderGroup);
							}
						}
					}
					if (target != OrderActionTarget.MODIFIABLE || o.isModifiable())
						orderList.add(o);
				}
			}
		}
		// The action decides what to do with the list. The base class loops over it, while
		// cancelOrderAction sends the whole list at once.
		oa.perform(orderList);
	}


	/** table content changed */
	public void tableChanged(TableModelEvent e) {
		// Only update events on the status column, or on all columns, refresh the count label and
		// buttons; inserts, deletes and other columns are ignored here. The button check is
		// deferred with invokeLater so that it runs after the other listeners have handled this
		// same event.
		if (e.getType() == TableModelEvent.UPDATE &&
			(e.getColumn() == OrderBookModel.COLDEF_STATUS.columnIx || e.getColumn() == TableModelEvent.ALL_COLUMNS) &&
			infoLab != null) {
			infoLab.setText(getOrderStateInfoText(false, model.getRowCount(),
				model.getNumberOfInactiveOrders(), model.getNumberOfActiveOrders()));
			SwingUtilities.invokeLater(new Runnable() {
				public void run() { verifyControlButtonActivations(); }
			});

			return;
		}
	}

	/** if popup trigger occurred, then show popup menu */
	private void checkOrderPopup(MouseEvent e) {
		// Any mouse event that is not a popup trigger returns at once.
		if (!e.isPopupTrigger()) return;

		/** get row at mouse position */
		int rowViewIx = tab.rowAtPoint(e.getPoint());

		boolean multi = false;
		if (rowViewIx >= 0) {
			// Right-clicking a row outside the selection selects only that row. Right-clicking
			// inside the selection keeps it, and marks the menu as multi-order when more than one
			// row is selected.
			if (!tab.isRowSelected(rowViewIx))
				/** if row not selected, then select only this row */
				tab.setRowSelectionInterval(rowViewIx, rowViewIx);
			else
				/** with multiple selection, define multi popup */
				multi = tab.getSelectedRowCount() > 1;
		}

		final JPopupMenu jpop;
		// A non-CD multi-row selection starts from an empty menu. Every other case needs a row
		// under the mouse; with no row, no menu is shown.
		if (multi && !XTPMain.customer_cd) {
			jpop = new JPopupMenu();
		} else {
			/** no row at mouse position, so there is no order for the menu */
			if (rowViewIx < 0)
				return;
			/** get order of the row from model */
			final Order o = model.getOrderAtRow(tab.convertRowIndexToModel(rowViewIx));

			final InstrumentExchange instrumentExchange = o.getInstrumentExchangeForOrder(2000);
			// CD customers get their own single-order menu, built from the clicked row's order
			// even when several rows are selected.
			if (XTPMain.customer_cd) {
				new CDViewPopupMenu(this, instrumentExchange, o).show(e.getComponent(), e.getX(), e.getY());
				return;
			}

			// The tick carries the order's current limit and size, and is dated now. The menu's
			// buy and sell flags come from the order type.
			final HistTick tick = new HistTick(HistTick.Type.ASK, new TickDate(), o.getCurrentLimit(), o.getCurrentSize(), null);
			if (instrumentExchange != null) {
				jpop = new OrderMenu(this, null, instrumentExchange, o, tick, o.getType() == Order.TYPE_BUY, o.getType() == Order.TYPE_SELL);
				jpop.addSeparator();
			} else
				jpop = new JPopupMenu();
		}

		JMenuItem mit;
		// Multi-row menus start with a cancel entry that sends all selected modifiable orders in
		// one call.
		if (multi) {
			mit = jpop.add(Messages.getString("OrderBookView.cancelOrdersMenuText"));
			mit.addActionListener(cancelOrderAction);
			jpop.addSeparator();
		}

		addCopyToClipboardToPopupMenu(tab, jpop, rowViewIx, tab.columnAtPoint(e.getPoint()));
		jpop.addSeparator();

		if (multi) {
			mit = jpop.add(Messages.getString("OrderBookView.orderInfoMenuText"));
			mit.setActionCommand("obInfo");
			mit.addActionListener(this);
			mit = jpop.add(Messages.getString("OrderBookView.copyOrderInfoMenuText"));
			mit.setActionCommand("obCopyMultiInfo");
			mit.addActionListener(this);
			jpop.addSeparator();
		}

		// Order management is offered only when the environment makes OrderEditView available.
		if (environment.isAvailableViewDescription(OrderEditView.getViewDescription())) {
			mit = jpop.add(Messages.getString("OrderBookView.orderManagementMenuText"));
			mit.setActionCommand("obManage");
			mit.addActionListener(this);
		}

		JMenu ex = new JMenu(Messages.getString("OrderBookView.exportOrderDataMenuText"));
		jpop.add(ex);

		// One entry per configured export setting. Choosing one exports every selected order, with
		// no modifiable filter and no flood check.
		for (ExportSetting es : environment.getExportSettings().getExportSettings()) {
			final ExportSetting exs = es;
			mit = ex.add(es.name);
			mit.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					new OrderAction(OrderActionTarget.ALL) {
						public void perform(Order o) { exs.exportOrder(o); }
					}.performIt();
				}
			});
		}

		// The last entry of the export submenu opens the export settings editor through doAction.
		mit = ex.add(Messages.getString("OrderBookView.dataExportConfigureMenuText"));
		mit.setName("DataExportConfigureMenuItem");
		mit.setActionCommand("deConfigure");
		mit.addActionListener(this);

		addPrintTableToPopupMenu(tab, jpop);

		jpop.show(e.getComponent(), e.getX(), e.getY());
		return;
	}

	/** perform popup menu action */
	public void doAction(String cmd) {
		// Commands come from setActionCommand in checkOrderPopup. A command that matches none of
		// them does nothing.
		if (cmd == "obInfo") {
			// Order info opens one view per selected order, so flood control asks for confirmation
			// first.
			new OrderAction(OrderActionTarget.ALL, /*enableFloodControl*/true) {
				public void perform(Order o) { OrderInfoView.showOrderInfo(OrderBookView.this, o); }
			}.performIt();
		} else if (cmd == "obManage") {
			new OrderAction(OrderActionTarget.ALL) {
				public void perform(Order o) { OrderEditView.showOrderManager(OrderBookView.this, o); }
			}.performIt();
		} else if (cmd == "deConfigure") {
			environment.openSettingsWin(ExportSettingsEditor.DESCRIPTOR);
		} else if (cmd == "obCopyMultiInfo") {
			// Each selected order's info text is followed by a blank line, and the whole result
			// goes to the clipboard. Rows whose model index is negative are skipped.
			StringBuilder sb = new StringBuilder();
			int[] selection = tab.getSelectedRows();
			for (int row : selection) {
				row = tab.convertRowIndexToModel(row);
				if (row >= 0) {
					Order o = model.getOrderAtRow(row);
					sb.append(o.getOrderInfoText(false, false));
					sb.append("\n\n");
				}
			}
			Util.setClip(sb.toString());
		}
	}

	/** implement action listener */
	public void actionPerformed(ActionEvent e) { doAction(e.getActionCommand()); }

	/**
	 * The inline filter is whatever filter the model currently holds.
	 */
	public CompositeFilter<?> getInlineFilter() { return model.getFilter(); }

	/**
	 * If the exchange and instrument subfilters are both full, the colour group's lookup is
	 * cleared. When the account filter is overridden, a derived filterer is built and pushed back
	 * to the filter panel, if one exists, before it reaches the model. The cast requires a
	 * CompositeOrderFilterer.
	 */
	public void filterChanged(Filter filter, int changeType) {
		if (filter instanceof OrderBookFilter)
			resetColourGroupIfFilterCleared((OrderBookFilter) filter);

		CompositeOrderFilterer overriddenFilter;
		if (isAccountFilterOverridden()) {
			overriddenFilter = createOverriddenOrderFilterer((CompositeOrderFilterer) filter);
			if (filterPanel != null)
				filterPanel.setFilter(overriddenFilter);
		} else
			overriddenFilter = (CompositeOrderFilterer) filter;
		model.setFilter(overriddenFilter);
	}

	/**
	 * The account change is passed straight to the model.
	 */
	public void accountChanged(Account account) {
		model.setAccount(account);
	}

	/**
	 * There is nothing to reset without a colour group. Both subfilters must be full for the
	 * lookup to be cleared; if only one is full, it is kept.
	 */
	private void resetColourGroupIfFilterCleared(OrderBookFilter filter) {
		if (colourGroup == null)
			return;

		OrderFilterer fexch = filter.getSubFilter("exchange");
		OrderFilterer finst = filter.getSubFilter("instrument");
		if (fexch.isFull() && finst.isFull())
			colourGroup.setInstrumentExchangeLookup(null);
	}

	public void loadSettings(UElement viewEl) {
		// The default sort is order ID descending, so the newest orders come first. It is set
		// before super.loadSettings, so the stored settings are read with this default already in
		// place.
		tab.getGeneralRowSorter().setSortKeys(Arrays.asList(new GeneralRowSorter.SortKey(OrderBookModel.COLDEF_ORDER_ID.columnIx, GeneralSortOrder.DESCENDING)));

		super.loadSettings(viewEl);
	}

	/**
	 * No state of its own is saved beyond what the base view writes.
	 */
	public UElement saveSettings(UElement parentEl) {
		return super.saveSettings(parentEl);
	}
}
