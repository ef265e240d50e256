/*
 * Shows a quote sheet as a table of ticker rows and turns clicks on its cells into order entry,
 * click trading, popup menus and spreadsheet link copies. Each view owns one unnamed sheet (newQS)
 * and can switch to a named sheet through a picker in its title bar; the current sheet (qs) feeds
 * a FilteredQuoteSheetModel that every table reads. Dragging the split divider down builds a
 * second table above the first that shares its model and column model, with sort order, selection,
 * grouping margin and horizontal scrolling kept in step both ways. Extra per-exchange columns are
 * added through a modal dialog and removed from the header menu. The sheet, sort state, divider
 * position and margin visibility are saved to and restored from a settings element.
 */
package de.lorvivia.xtpclient;

import com.ibm.icu.text.MessageFormat;

import de.lorvivia.clienttoolkit.Util;
import de.lorvivia.clienttoolkit.dnd.DnDSupport;
import de.lorvivia.clienttoolkit.dnd.DropLocationVisualizer;
import de.lorvivia.clienttoolkit.layout.GBCHelper;
import de.lorvivia.clienttoolkit.layout.Lameout;
import de.lorvivia.clienttoolkit.table.GeneralTable;
import de.lorvivia.clienttoolkit.table.GeneralTableCellStyle;
import de.lorvivia.clienttoolkit.table.GeneralTableColumn;
import de.lorvivia.clienttoolkit.table.GeneralTableColumnModel;
import de.lorvivia.clienttoolkit.table.GeneralTableScrollPane;
import de.lorvivia.clienttoolkit.table.rowsorter.GeneralDefaultRowSorter;
import de.lorvivia.clienttoolkit.table.rowsorter.GeneralRowSorterEvent;
import de.lorvivia.clienttoolkit.table.rowsorter.GeneralRowSorterListener;
import de.lorvivia.niftywindow.NiftyDialog;
import de.lorvivia.niftywindow.NiftyOptionPane;
import de.lorvivia.toolkit.NaturalOrderComparator;
import de.lorvivia.toolkit.UElement;
import de.lorvivia.xtpclient.cdorderentry.BuySell;
import de.lorvivia.xtpclient.cdorderentry.CDOrderEntryView;
import de.lorvivia.xtpclient.filter.CompositeFilter;
import de.lorvivia.xtpclient.filter.CompositeOrderFilterer;
import de.lorvivia.xtpclient.filter.Filter;
import de.lorvivia.xtpclient.groupingtable.GroupingCellAlternation;
import de.lorvivia.xtpclient.groupingtable.GroupingListSelectionModel;
import de.lorvivia.xtpclient.groupingtable.GroupingTableMargin;
import de.lorvivia.xtpclient.lookup.SwingInstrumentExchangeLookup;
import de.lorvivia.xtpclient.marketdata.Ticker;
import de.lorvivia.xtpclient.orderentry.OrderExchangeIDCombo;
import de.lorvivia.xtpclient.orders.Order;
import de.lorvivia.xtpclient.progressindicator.ProgressIndicator;
import de.lorvivia.xtpclient.progressindicator.WindowTitleIconProgressIndicator;
import de.lorvivia.xtpclient.settings.ClickTradingSettings;
import de.lorvivia.xtpclient.table.CellStyleDescriptor;
import de.lorvivia.xtpclient.worksheet.XTPWorksheet;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FileDialog;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.datatransfer.DataFlavor;
import java.awt.dnd.DnDConstants;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.List;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListSelectionModel;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JViewport;
import javax.swing.KeyStroke;
import javax.swing.TransferHandler;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.table.TableModel;

import net.miginfocom.swing.MigLayout;

/**
 * A view of the workspace that shows one quote sheet at a time and acts as the click-trading
 * performer for clicks on its bid and ask cells.
 */
@SuppressWarnings("serial")
public class QuoteSheetView extends XTPView implements
		ClickTradingSettings.ClickTradingPerformer, QuoteView
{
	private final static Logger logger = Logger.getLogger(QuoteSheetView.class.getName());

	/**
	 * Used as the saved attribute that names a linked sheet, as the name of the property fired
	 * when the shown sheet changes, and as several identifiers in the view description.
	 */
	private final static String QUOTESHEET_ATTR = "quotesheet";
	
	/**
	 * Describes this view to the environment; its ID with ":click" appended also names the source
	 * passed to the click-trading settings.
	 */
	private final static Description<QuoteSheetView> VIEW_DESCRIPTION =
		new Description<QuoteSheetView>(
			QUOTESHEET_ATTR,
			"QuoteSheetView.viewName",
			QuoteSheetView.class,
			EnumSet.of(
				Description.Flag.HAS_COLOUR_GROUP,
				Description.Flag.HAS_ACCOUNT,
				Description.Flag.HAS_ACCOUNT_FILTER_OVERRIDE,
				Description.Flag.COMPACTABLE),
			QUOTESHEET_ATTR,
			QUOTESHEET_ATTR);

	/**
	 * Element and attribute names under which saveSettings and loadSettings store whether the
	 * grouping margin is shown.
	 */
	public static final String GROUPING_MARGIN_EL = "groupingMargin";
	public static final String GROUPING_MARGIN_VISIBLE_ATTR = "visible";

	public static Description<QuoteSheetView> getViewDescription()
	{
		return VIEW_DESCRIPTION;
	}
	
	/**
	 * Callback that doAllSelectedLookups runs once for each qualifying selected row, with that
	 * row's lookup for the last clicked column's exchange.
	 */
	private static interface LookupAction
	{
		public void perform(SwingInstrumentExchangeLookup lookup);
	}
	
	/**
	 * Local data flavor that carries a QuoteSheetModel; the title picker exports the view's
	 * current sheet under it.
	 */
	public static final DataFlavor QUOTESHEET_FLAVOR =
		DnDSupport.createLocalDataFlavor(QuoteSheetModel.class);

	/**
	 * Makes the quote sheet picker in the title bar a drag source, so the current sheet can be
	 * dragged elsewhere as a copy or a link.
	 */
	static class QSPickerDnDSupport extends DnDSupport
	{
		private QuoteView view;
		private ThingPicker picker;
		
		QSPickerDnDSupport(QuoteView view, ThingPicker picker)
		{
			super(picker, DnDConstants.ACTION_LINK | DnDConstants.ACTION_COPY);
			this.view = view;
			this.picker = picker;
		}
				
		protected DataFlavor[] createExportFlavors()
		{
			return new DataFlavor[] { QUOTESHEET_FLAVOR };
		}

		protected Object exportData(DataFlavor flavor)
		{
			return view.getQuoteSheet();
		}

		protected int canStartDrag(Point origin)
		{
			// Clearing armed before pressed lets the button model release without firing its
			// action, so starting a drag does not also trigger the picker.
			picker.getModel().setArmed(false);
			picker.getModel().setPressed(false);
			QuoteSheetModel quoteSheet = view.getQuoteSheet();
			// The unnamed quote sheet can only be copied, named ones are linked
			if (quoteSheet == view.getNewQuoteSheet())
				return DnDConstants.ACTION_COPY;
			return DnDConstants.ACTION_LINK;
		}
		
		protected TransferHandler createTransferHandler()
		{
			return null;
		}		
	}
	
	/**
	 * The three spreadsheet link formats that copySpreadsheetLink can put on the clipboard.
	 */
	private enum SpreadsheetType
	{
		Excel_DDE,
		Excel_RTD,
		OO_DDE
	}
	
	/**
	 * Modal dialog that lets the user pick one or more base columns and an exchange, then
	 * registers one extra column for each chosen base column on that exchange.
	 */
	private static class AddColumnDialog
		extends NiftyDialog
	{
		/**
		 * Model indexes of COLUMN_DEFS that are never offered in the dialog's column list.
		 */
		private static final int[] EXCLUDE_COLUMNS_INDEXES = {
			0, 2, 5, 7, 55, 56, 57, 58, 59, 60, 61, 62, 63
		};
		
		/**
		 * Built lazily from EXCLUDE_COLUMNS_INDEXES the first time any dialog is created, then
		 * shared by every later dialog because it is static.
		 */
		private static BitSet excludeColumns;
		
		/**
		 * The dialog is modal, so setVisible blocks until either the add action or the cancel
		 * action disposes it.
		 */
		public static void showAddColumnDialog(XTPEnvironment environment, Component parentComponent, QuoteTable quoteTable)
		{
			NiftyDialog dialog =
				new AddColumnDialog(
						environment,
						JOptionPane.getFrameForComponent(parentComponent),
						quoteTable);
    		dialog.setLocationRelativeTo(parentComponent);
    		dialog.pack();
    		dialog.setVisible(true);
		}
		
		/**
		 * One entry of the column list; modelIndex is the base column that gets registered, and
		 * alreadyInUse is recomputed by checkValidity for the exchange currently chosen.
		 */
		private class ColumnChoice
		{
			public final int modelIndex;
			public final String name;
			public boolean alreadyInUse = false;
			
			public ColumnChoice(int modelIndex, String name)
			{
				this.modelIndex = modelIndex;
				this.name = name;
			}
		}
		
		/**
		 * Shared by the Cancel button and the escape key.
		 */
		private Action cancelAction =
			new AbstractAction(UIManager.getString("OptionPane.cancelButtonText"))
			{
				public void actionPerformed(ActionEvent e)
				{
					dispose();
				}
			};
		
		private final XTPEnvironment environment;
		private JButton addButton;
		private OrderExchangeIDCombo orderMarketCombo;
		private JList columnTypesList;
		private QuoteTable quoteTable;
			
		private AddColumnDialog(XTPEnvironment environment, Frame owner, QuoteTable qt)
		{
			super(owner, Messages.getString("QuoteSheetView.AddColumnDialog.title"), true);
			
			this.environment = environment;
			this.quoteTable = qt;
			
			initComponents();
			
			// Runs after initComponents because it reads the list, the combo and the add button
			// that initComponents creates, and sets the button's initial enabled state.
			checkValidity();
			
			setEscapeActionListener(cancelAction);
		}
		
		private void initComponents()
		{
			if (excludeColumns == null)
			{
				excludeColumns = new BitSet(QuoteSheetModel.COLUMN_DEFS.length);
				for (int excludeColumnIx : EXCLUDE_COLUMNS_INDEXES)
					excludeColumns.set(excludeColumnIx);
			}
			
			List<ColumnChoice> columnChoicesList = new ArrayList<ColumnChoice>();			
			// Keeps every column not excluded, remembering its model index, so the list order can
			// differ from the model order without losing the index.
			for (int i=0; i < QuoteSheetModel.COLUMN_DEFS.length; ++i)
			{
				if (!excludeColumns.get(i))
					columnChoicesList.add(new ColumnChoice(i, QuoteSheetModel.COLUMN_DEFS[i].getDisplayName()));
			}
			
			ColumnChoice[] columnChoicesArray =
				columnChoicesList.toArray(new ColumnChoice[columnChoicesList.size()]);
			
			// Sorted by display name with NaturalOrderComparator.compareStringsCaseLast, so the
			// user sees an alphabetical list rather than model order.
			Arrays.sort(columnChoicesArray, new Comparator<ColumnChoice>()
			{
				public int compare(ColumnChoice cc1, ColumnChoice cc2)
				{
					return NaturalOrderComparator.compareStringsCaseLast(cc1.name, cc2.name);
				}
			});
			
			columnTypesList = new JList(columnChoicesArray);
			// A plain click toggles an item instead of replacing the selection: clicking an
			// unselected item adds it and clicking it again removes it, so several columns can be
			// picked without modifier keys. Only index0 decides whether a range is added or
			// removed.
			columnTypesList.setSelectionModel(new DefaultListSelectionModel()
			{
				public void setSelectionInterval(int index0, int index1)
				{
					if (isSelectedIndex(index0))
						super.removeSelectionInterval(index0, index1);
					else
						super.addSelectionInterval(index0, index1);
				}
			});
			
			// Entries already used on the chosen exchange keep their place and stay selectable,
			// but are shown through the alreadyInUse format and in light gray.
			columnTypesList.setCellRenderer(new DefaultListCellRenderer()
			{
				public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus)
				{
					JLabel label =
						(JLabel) super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
					
					if (value instanceof ColumnChoice)
					{
						ColumnChoice cc = (ColumnChoice) value;
						
						if (!cc.alreadyInUse)
							label.setText(cc.name);
						else
						{
							label.setText(
								MessageFormat.format(
									Messages.getString("QuoteSheetView.alreadyInUseLabelFormat"),
									new Object[] { cc.name }));
							
							label.setForeground(Color.LIGHT_GRAY);
						}
					}
					
					return label;
				}
			});
			
			columnTypesList.addListSelectionListener(new ListSelectionListener()
			{
				public void valueChanged(ListSelectionEvent e)
				{
					checkValidity();
				}
			});
				
			// The exchange ID list is copied while holding the exchanges lock, and sorted
			// afterwards on the private copy outside the lock.
			List<String> allExchangeIDs;
			synchronized (Exchange.getExchangesLock())
			{
				allExchangeIDs =
					new ArrayList<String>(Exchange.getExchangeIDList());
			}
			
			Collections.sort(allExchangeIDs);
			
			orderMarketCombo = new OrderExchangeIDCombo();
			orderMarketCombo.setMasterItems(allExchangeIDs);
			orderMarketCombo.setAvailableItems(allExchangeIDs);
			orderMarketCombo.addItemListener(new ItemListener()
			{
				public void itemStateChanged(ItemEvent e)
				{
					// Only SELECTED events are handled, since a combo also fires DESELECTED for
					// the item it leaves.
					if (e.getStateChange() == ItemEvent.SELECTED)
						checkValidity();
				}
			});
			
		// For each selected choice an ExtraColumn is added to the environment's extra column
		// settings, and then the last column of the table's column model is made visible; this
		// reaches the new column only when adding it appends that column to the model before the
		// next line runs.
		addButton =
				new JButton(
						new AbstractAction(Messages.getString("QuoteSheetView.AddColumnDialog.addButtonText"))
						{
							public void actionPerformed(ActionEvent e)
							{
								Exchange exchange = 
									Exchange.findExchange(
										orderMarketCombo.getSelectedItem());
								
								for (Object o : columnTypesList.getSelectedValues())
								{
									int selectedColumnTypeModelIndex =
										((ColumnChoice) o).modelIndex;

									environment.getQuoteSheetExtraColumnSettings()
										.addExtraColumn(
											new QuoteSheetModel.ExtraColumn(
												selectedColumnTypeModelIndex, exchange));
									
									GeneralTableColumnModel cm =
										quoteTable.getGeneralColumnModel();
									
									cm.getGeneralColumn(cm.getColumnCount() - 1).setVisible(true);
								}
								
								dispose();
							}
						});
		
			JPanel addPanel = new JPanel(new Lameout());
			GBCHelper gbc = new GBCHelper().insets(2, 2, 2, 2);
			addPanel.add(
				new JLabel(Messages.getString("QuoteSheetView.AddColumnDialog.columnTypesLabelText")),
				gbc.xy(0, 0).northeast());
			addPanel.add(new JScrollPane(columnTypesList), gbc.addX(1).weightxy(1.0, 1.0).fillBoth());
			addPanel.add(
				new JLabel(Messages.getString("QuoteSheetView.AddColumnDialog.exchangeLabelText")),
				gbc.x(0).addY(1).east().weightxy(0.0, 0.0).fillNone());
			addPanel.add(orderMarketCombo, gbc.addX(1).weightx(1.0).fillH());
			
			JPanel controlPanel = new JPanel(new GridLayout(1, 2, 6, 6));
			controlPanel.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));
			controlPanel.add(addButton);
			controlPanel.add(new JButton(cancelAction));
			
			getContentPane().setLayout(new Lameout());
			getContentPane().add(addPanel, gbc = new GBCHelper().xy(0, 0).weightxy(1.0, 1.0).fillBoth().insets(2, 2, 2, 2));
			getContentPane().add(controlPanel, gbc.addY(1).weighty(0.0).fillNone());
		}
		
		/**
		 * Recomputes alreadyInUse for every entry: true when an existing extra column has the same
		 * base column and an exchange equal to the chosen one. Example: with an extra column on
		 * base 12 for exchange X, entry 12 is gray while X is chosen and normal for any other
		 * exchange. Add is enabled only with at least one selected entry and a found exchange.
		 */
		private void checkValidity()
		{
			Exchange exchange = Exchange.findExchange(orderMarketCombo.getSelectedItem());

			@SuppressWarnings("unchecked")
			List<QuoteSheetModel.ExtraColumn> extraColumns =
				environment.getQuoteSheetExtraColumnSettings().getExtraColumns();

			int columnTypesSize = columnTypesList.getModel().getSize();
			for (int i=0; i < columnTypesSize; ++i)
			{
				ColumnChoice cc = (ColumnChoice) columnTypesList.getModel().getElementAt(i);
				
				cc.alreadyInUse = false;
				for (QuoteSheetModel.ExtraColumn ec : extraColumns)
				{
					if (ec.baseColumn == cc.modelIndex &&
						ec.exchange.equals(exchange))
					{
						cc.alreadyInUse = true;
						break;
					}
				}
			}
			
			columnTypesList.repaint();
			
			if (columnTypesList.getSelectedIndices().length > 0 &&
				exchange != null)
			{
				addButton.setEnabled(true);
			}
			else
				addButton.setEnabled(false);
		}
	}
	
	/**
	 * Scroll pane for a quote table that adds grouping and extra-column entries to the header's
	 * column menu and can show a grouping margin along its left edge.
	 */
	public static class QuoteTableScrollPane
		extends GeneralTableScrollPane
	{
		/**
		 * Fired by setGroupingMarginVisible when the margin actually appears or disappears; the
		 * split view listens for it to mirror the margin between its two panes.
		 */
		public final static String GROUPING_MARGIN_VISIBLE_PROPERTY = "groupingMarginVisible";
		
		/**
		 * The left inset reserves room the width of the margin; the margin itself is added as a
		 * child and placed in doLayout.
		 */
		private static final Border WITH_MARGIN_BORDER =
			new EmptyBorder(0, GroupingTableMargin.getMarginWidth(), 0, 0);
		
		private static final Border WITHOUT_MARGIN_BORDER =
			new EmptyBorder(0, 0, 0, 0);
		
		private final XTPEnvironment environment;
		private QuoteTable quoteTable;
		private GroupingTableMargin groupingMargin;
		private JCheckBoxMenuItem groupingMarginVisibleCBMI;
		private JMenuItem addExtraColumnMI;
		
		public QuoteTableScrollPane(XTPEnvironment environment, QuoteTable quoteTable)
		{
			super(quoteTable);
			this.environment = environment;
			this.quoteTable = quoteTable;
			setBorder(WITHOUT_MARGIN_BORDER);
		}

		/**
		 * The grouping checkbox and the add item are built once and reused, while the remove
		 * submenu is rebuilt on every call because the set of extra columns can change between
		 * calls. The submenu is disabled when no extra columns exist.
		 */
		protected JPopupMenu createColumnMenu()
		{
			JPopupMenu menu = super.createColumnMenu();
			if (menu != null)
			{
				if (groupingMarginVisibleCBMI == null)
				{
					groupingMarginVisibleCBMI = new JCheckBoxMenuItem(
						Messages.getString("QuoteSheetView.tableHeaderShowGroupingMenuText"));
					
					groupingMarginVisibleCBMI.setSelected(isGroupingMarginVisible());
					
					groupingMarginVisibleCBMI.addActionListener(new ActionListener()
					{
						public void actionPerformed(ActionEvent e)
						{
							setGroupingMarginVisible(groupingMarginVisibleCBMI.isSelected());
						}
					});
				}
				menu.add(groupingMarginVisibleCBMI);
				
				if (addExtraColumnMI == null)
				{
					Action addExtraColumnAction = new AbstractAction(
						Messages.getString("QuoteSheetView.tableHeaderAddColumnsMenuText"))
					{
						public void actionPerformed(ActionEvent e)
						{
							AddColumnDialog.showAddColumnDialog(environment, QuoteTableScrollPane.this, quoteTable);
						}
					};
					
					addExtraColumnMI = new JMenuItem(addExtraColumnAction);
				}
				menu.add(addExtraColumnMI);
				
				JMenu removeMenu =
					new JMenu(Messages.getString("QuoteSheetView.tableHeaderRemoveColumnMenuText"));
				
				if (environment.getQuoteSheetExtraColumnSettings().getExtraColumns().size() == 0)
					removeMenu.setEnabled(false);
				else
				{
					// Extra columns are named from the style descriptor at index
					// COLUMN_DEFS.length + extraNum, so the code takes extra columns to follow the
					// base columns in list order; with N base columns the second extra column uses
					// style index N + 1.
					int extraNum = 0;
					for (final QuoteSheetModel.ExtraColumn extraColumn :
						environment.getQuoteSheetExtraColumnSettings().getExtraColumns())
					{
						StyleDescriptor sd =
							environment.getStyleDescriptor(QuoteSheetModel.QUOTE_SHEET_STYLE_DESCRIPTOR.getID());
						
						CellStyleDescriptor csd = sd.getCellStyleDescriptor(
							sd.getColumnCellStyleIndex(QuoteSheetModel.COLUMN_DEFS.length + extraNum));
						
						Action removeAction = new AbstractAction(csd.getName())
						{
							public void actionPerformed(ActionEvent e)
							{
								// The loop variable is final so each menu action removes the extra
								// column it was built for.
								environment.getQuoteSheetExtraColumnSettings().removeExtraColumn(extraColumn);
							}
						};
						
						removeMenu.add(new JMenuItem(removeAction));
						++extraNum;
					}
				}
				menu.add(removeMenu);
			}
			
			return menu;
		}
		
		/**
		 * The margin exists only while it is shown, so its presence is the visibility state.
		 */
		public boolean isGroupingMarginVisible()
		{
			return groupingMargin != null;
		}
		
		/**
		 * Returns early when the state does not change, before touching the checkbox or firing the
		 * property; this ends the back-and-forth when two panes mirror each other's margin through
		 * property listeners.
		 */
		public void setGroupingMarginVisible(boolean visible)
		{
			boolean wasVisible = groupingMargin != null;
			
			if (visible && !wasVisible)
			{
				groupingMargin =
					new GroupingTableMargin(quoteTable);
				
				setBorder(WITH_MARGIN_BORDER);
				add(groupingMargin);
			}
			else if (!visible && wasVisible)
			{
				remove(groupingMargin);
				// Detaches the margin from the table before the reference is dropped.
				groupingMargin.setTable(null);
				groupingMargin = null;
				setBorder(WITHOUT_MARGIN_BORDER);
			}
			else return;
			
			if (groupingMarginVisibleCBMI != null)
				groupingMarginVisibleCBMI.setSelected(visible);
			
			firePropertyChange(GROUPING_MARGIN_VISIBLE_PROPERTY, wasVisible, visible);
		}
		
		/**
		 * Places the margin just below the column header, or at the top when the pane has no
		 * header, as happens to the lower pane while the split is open; checkSize is called after
		 * each layout pass.
		 */
		public void doLayout()
		{
			super.doLayout();
			
			if (groupingMargin == null)
				return;
			
			JViewport header = getColumnHeader();
			if (header == null)
				groupingMargin.setLocation(0, 0);
			else
				groupingMargin.setLocation(0, header.getHeight());
			groupingMargin.checkSize();
		}
	}

	/**
	 * Puts a formula linking one cell to the live quote on the clipboard. Nothing happens for row
	 * -1 or a row without ticker entry. The two link formats that use a symbol take it from the
	 * lookup for the column's exchange plus "." and the postfix; the third uses the instrument ID,
	 * exchange ID and postfix, and clears the clipboard when the row has no instrument exchange on
	 * that exchange. Exceptions are caught, so a failed lookup leaves the clipboard as it was.
	 */
	private static void copySpreadsheetLink(
		SpreadsheetType spreadsheetType,
		JTable tab,
		QuoteSheetModel qs,
		int rowModelIx, int colModelIx,
		String DDEPostfix)
	{
		try
		{
			if(rowModelIx == -1)
				return;
						
			QuoteSheetModel.TickerEntry tv =
				qs.getTickerEntryAtRow(rowModelIx);
			
			if (tv == null)
				return;
			
			Exchange exchange = qs.getExchangeAtColumn(colModelIx);
						
			if(spreadsheetType == SpreadsheetType.Excel_DDE)
				Util.setClip("=TBMX|QUOTE!'" + tv.getTickerGroup().getLookup(exchange).getSymbol() + "." + DDEPostfix + "'");
			else if(spreadsheetType == SpreadsheetType.OO_DDE)
				Util.setClip("=DDE(\"TBMX\";\"QUOTE\";\"" + tv.getTickerGroup().getLookup(exchange).getSymbol() + "." + DDEPostfix + "\";1)");
			else
			{
				InstrumentExchange ie =
					tv.getTickerGroup().getInstrumentExchange(exchange);
				
				if (ie == null)
					Util.setClip("");
				else
				{
					Util.setClip(
						"=RTD(\"TBMXRTDServer.RTD\";;\"quote\";\"" +
						ie.getInstrument().getID() + "\";\"" +
						ie.getExchange().getID() + "\";\"" + DDEPostfix + "\")");
				}
			}
		} catch(Exception e)
		{}
	}
	
	/**
	 * Copies selected rows, lead, anchor and the individual-rows flag from one model to the other.
	 * When all four already match it returns at once, which is what stops the two listeners in
	 * linkSelectionModels from calling each other forever.
	 */
	private static void syncSelectionModel(
		GroupingListSelectionModel fromSelectionModel,
		GroupingListSelectionModel toSelectionModel)
	{
		int [] fromSelectedRows = Util.getSelectedRows(fromSelectionModel);
		int fromLead = fromSelectionModel.getLeadSelectionIndex();
		int fromAnchor = fromSelectionModel.getAnchorSelectionIndex();
		boolean fromIRS = fromSelectionModel.isIndividualRowsSelected();

		int [] toSelectedRows = Util.getSelectedRows(toSelectionModel);
		int toLead = toSelectionModel.getLeadSelectionIndex();
		int toAnchor = toSelectionModel.getAnchorSelectionIndex();
		boolean toIRS = toSelectionModel.isIndividualRowsSelected();
		
		boolean selectionMatches = Arrays.equals(fromSelectedRows, toSelectedRows);
		if (selectionMatches &&
			fromLead == toLead &&
			fromAnchor == toAnchor &&
			fromIRS == toIRS)
		{
			return;
		}
		
		// Wrapping the changes in valueIsAdjusting makes the linked listener ignore the
		// intermediate events and react only to the final one, which then finds both models equal.
		toSelectionModel.setValueIsAdjusting(true);
		if (!selectionMatches)
		{
			toSelectionModel.clearSelection();
			// Rows are added one by one as single-row intervals; selected rows {2, 3, 7} become
			// three intervals covering the same rows.
			for (int selectedRow : fromSelectedRows)
				toSelectionModel.addSelectionInterval(selectedRow, selectedRow);
		}
		toSelectionModel.setIndividualRowsSelected(fromIRS);
		Util.setLeadAnchorWithoutSelection(toSelectionModel, fromLead, fromAnchor);
		toSelectionModel.setValueIsAdjusting(false);
	}
	
	/**
	 * Syncs table2 from table1 once, then keeps both in step: a final change in either model is
	 * copied to the other, while changes made during a table's own selection adjustment or marked
	 * as adjusting are skipped.
	 */
	private static void linkSelectionModels(final GeneralTable table1, GeneralTable table2)
	{
		final GroupingListSelectionModel model1 =
			(GroupingListSelectionModel) table1.getSelectionModel();
		
		final GroupingListSelectionModel model2 =
			(GroupingListSelectionModel) table2.getSelectionModel();
		
		syncSelectionModel(model1, model2);
		
		model1.addListSelectionListener(new ListSelectionListener()
		{
			public void valueChanged(ListSelectionEvent e)
			{
				if (table1.isAdjustingSelection() || (e != null && e.getValueIsAdjusting()))
					return;
				
				syncSelectionModel(model1, model2);
			}
		});
		
		model2.addListSelectionListener(new ListSelectionListener()
		{
			public void valueChanged(ListSelectionEvent e)
			{
				if (table2.isAdjustingSelection() || (e != null && e.getValueIsAdjusting()))
					return;
				
				syncSelectionModel(model2, model1);
			}
		});		
	}
	
	/**
	 * Copies sortsOnUpdates and the sort keys from the first sorter to the second at once, and
	 * afterwards in whichever direction a SORT_ORDER_CHANGED event arrives, so clicking either
	 * table's header sorts both.
	 */
	private static <T extends TableModel> void linkRowSorters(
		GeneralDefaultRowSorter<T> rowSorter1,
		final GeneralDefaultRowSorter<T> rowSorter2)
	{
		rowSorter2.setSortsOnUpdates(rowSorter1.getSortsOnUpdates());
		rowSorter2.setSortKeys(rowSorter1.getSortKeys());
		
		rowSorter1.addRowSorterListener(new GeneralRowSorterListener()
		{
			public void sorterChanged(GeneralRowSorterEvent e)
			{
				if (e.getType() == GeneralRowSorterEvent.Type.SORT_ORDER_CHANGED)
				{
					rowSorter2.setSortsOnUpdates(rowSorter1.getSortsOnUpdates());
					rowSorter2.setSortKeys(rowSorter1.getSortKeys());
				}
			}
		});
		
		rowSorter2.addRowSorterListener(new GeneralRowSorterListener()
		{
			public void sorterChanged(GeneralRowSorterEvent e)
			{
				if (e.getType() == GeneralRowSorterEvent.Type.SORT_ORDER_CHANGED)
				{
					rowSorter1.setSortsOnUpdates(rowSorter2.getSortsOnUpdates());
					rowSorter1.setSortKeys(rowSorter2.getSortKeys());
				}
			}
		});
	}
	
	private XTPView.DatastateHandler datastateHandler =
		new XTPView.DatastateHandler();
	
	/**
	 * newQS is the view's own unnamed sheet; qs is the sheet shown now, either newQS or a named
	 * one; model wraps qs with account and filter for both tables.
	 */
	private final QuoteSheetModel newQS;
	private QuoteSheetModel qs;
	private final FilteredQuoteSheetModel model;
	
	private ThingPicker quoteSheetPicker;
	
	/**
	 * The filter in force for this view, either the one received or an override built from it when
	 * the account filter is overridden.
	 */
	private CompositeOrderFilterer overriddenFilter;
	
	private final DropLocationVisualizer dropLocationVisualizer =
		new DropLocationVisualizer();
	/**
	 * Last lookup pushed to the colour group, so model updates that do not change the selected row
	 * do not push it again.
	 */
	private SwingInstrumentExchangeLookup lastLookupSelectedForColourGroup;
	
	/**
	 * Final selection changes push with selectionChanged set, which sends the lookup even when it
	 * equals the last one.
	 */
	private final ListSelectionListener tableSelectionListener =
		new ListSelectionListener()
		{
			public void valueChanged(ListSelectionEvent e)
			{
				if (e != null && e.getValueIsAdjusting())
					return;
				
				updateColorGroup(true);
			}
		};
		
	/** Bei diesem Namen handelt es sich um die model-Spalte des Klicks **/
	private int clickColumn;
		
	/**
	 * Popup entry that opens one new view of the given description per qualifying selected row,
	 * each with this view's account and that row's lookup.
	 */
	private class CreateViewsFromSelectionAction
		extends AbstractAction
	{
		private Description<?> viewDescription;
		
		public CreateViewsFromSelectionAction(Description<?> viewDescription)
		{
			super(viewDescription.getName() + "...");
			this.viewDescription = viewDescription;
		}
		
		public void actionPerformed(ActionEvent e)
		{
			doAllSelectedLookups(new LookupAction()
			{
				public void perform(SwingInstrumentExchangeLookup lookup)
				{
					XTPView view = getEnvironment().createView(
						getWorksheet(), viewDescription, null);
					view.setAccount(getAccount());
					view.setInstrumentExchangeLookup(lookup);
				}
			});
		}
	}
	
	public static String getNewQuoteSheetName()
	{
		return Messages.getString("QuoteSheetView.newQuoteSheetName");
	}
	
	/**
	 * tab sits in the lower part of the split and always exists; tab2 and sp_tab2 are built the
	 * first time the divider is dragged below 1; tab2ColumnHeader holds the header taken from
	 * sp_tab while the split is open.
	 */
	private JSplitPane split;
	private QuoteTable tab;
	private QuoteTableScrollPane sp_tab;
	private QuoteTable tab2;
	private QuoteTableScrollPane sp_tab2;
	private JViewport tab2ColumnHeader;
	private final GeneralDefaultRowSorter<FilteredQuoteSheetModel> tab1RowSorter;
	
	//
	// Construction
	//
	
	public QuoteSheetView(
		XTPEnvironment environment,
		UElement viewEl)
	{
		this(environment, viewEl, null);
	}

	public QuoteSheetView(
		XTPEnvironment environment,
		UElement viewEl,
		QuoteSheetModel qs)
	{
		// Order matters here: the model and its listeners come first, initComponents builds tab
		// before setQuoteSheet and the column setup use it, and loadSettings runs last so saved
		// state overrides the defaults set before it.
		super(environment, VIEW_DESCRIPTION);
		
		model = new FilteredQuoteSheetModel(environment, true, true);
		
		model.addTableModelListener(
			new QuoteTable.FlashTableModelHandler(environment, model)
			{
				// On each model change the colour group is refreshed without forcing, the tooltip
				// of tab is updated and that of tab2 only when tab's was not, and then the flash
				// handling runs.
				public void tableChanged(TableModelEvent e)
				{
					QuoteSheetView.this.updateColorGroup(false);
					
					if (!XTPUtilities.updateToolTip(tab))
						XTPUtilities.updateToolTip(tab2);					
					
					super.tableChanged(e);
				}			
			});
		
		model.addDatastateListener(datastateHandler);
		
		// A passed sheet becomes newQS only when it is unnamed; for a named sheet the view gets a
		// fresh unnamed sheet of its own but still shows the named one through setQuoteSheet
		// below.
		if (qs == null || qs.getName() != null)
			this.newQS = new QuoteSheetModel(environment);
		else
			this.newQS = qs;
		
		initComponents();
		
		setQuoteSheet(qs);
		
		tab.setModel(model);
		tab.setCellAlternation(new GroupingCellAlternation(tab, 0));
		tab1RowSorter = new QuoteTable.QuoteRowSorter<FilteredQuoteSheetModel>(model);
		tab.setRowSorter(tab1RowSorter);
		
		tab.setAutoCreateColumnsFromModel(false);
		tab.initialiseColumnSizes(true);

		prepareColumnDefinition();
		
		setGroupingMarginVisible(true);
		
		loadSettings(viewEl);
	}
	
	protected XTPTitleComponent createTBMXTitleComponent()
	{
		XTPTitleComponent titleComponent = super.createTBMXTitleComponent();
		
		// The picker is created only once and reused if the title component is built again.
		if (quoteSheetPicker == null)
			quoteSheetPicker = new ThingPicker(new QuoteSheetPickerModel(this));

		quoteSheetPicker.setName("quoteSheetPicker");
		
		new QSPickerDnDSupport(this, quoteSheetPicker);
		
		titleComponent.addFilterComponent(quoteSheetPicker);
		
		return titleComponent;
	}
	
	/**
	 * Opens a view for the given sheet at the worksheet's top left corner, at least as wide as the
	 * worksheet minus 10 pixels; with a preferred width of 300 and a worksheet 800 wide the view
	 * is 790 wide, at its preferred height.
	 */
	static QuoteSheetView showQuoteSheetView(QuoteSheetModel qs, XTPWorksheet worksheet)
	{
		QuoteSheetView qw = new QuoteSheetView(worksheet.getEnvironment(), null, qs);
		Dimension prefSize = qw.getPreferredSize();
		Rectangle bounds = new Rectangle(
			worksheet.getX(), worksheet.getY(),
			Math.max(prefSize.width, worksheet.getWidth() - 10),
			prefSize.height);
		qw.setNormalBounds(bounds);
		worksheet.addView(qw);
		return qw;
	}

    public CompositeFilter<?> getInlineFilter()
    {
    	return overriddenFilter;
    }
	
	/**
	 * Clones the cell style of column from into column to, in this style and recursively in every
	 * child style; a style without a cell style for from is left unchanged, but its children are
	 * still visited.
	 */
	private void copyColumnStyle(Style style, int from, int to)
	{
		StyleDescriptor sd = style.getDescriptor();
		GeneralTableCellStyle cellStyle =
			style.getTableCellStyle(sd.getColumnCellStyleIndex(from));
		
		if (cellStyle != null)
		{
			style.setTableCellStyle(
				sd.getColumnCellStyleIndex(to), cellStyle.clone());
		}
		
		for (Style child : style.getChildren())
			copyColumnStyle(child, from, to);
	}
		
	/**
	 * Tells newQS about the new column, adds a table column only when the column model is not
	 * taken from the style, and then copies the base column's cell style to the new index in both
	 * the environment's default quote sheet style and this view's new style, so the extra column
	 * looks like its base column.
	 */
	public void extraColumnAdded(int modelIndex, QuoteSheetModel.ExtraColumn extraColumn)
	{
		getNewQuoteSheet().extraColumnAdded(extraColumn);
		
		if (!tab.isColumnModelFromStyle())
		{
			GeneralTableColumn newColumn =
				getStyleDescriptor().createColumn(modelIndex);
			
			tab.getGeneralColumnModel().addColumn(newColumn);
		}
		
		Style rootStyle = environment.getDefaultStyleByDescriptor(
			environment.getStyleDescriptor("quotesheet"));
		
		copyColumnStyle(rootStyle, extraColumn.baseColumn, modelIndex);
		copyColumnStyle(getNewStyle(), extraColumn.baseColumn, modelIndex);
	}
	
	/**
	 * Mirrors extraColumnAdded for the sheet and the column model; the copied cell styles are left
	 * in place.
	 */
	public void extraColumnRemoved(int modelIndex, QuoteSheetModel.ExtraColumn extraColumn)
	{
		getNewQuoteSheet().extraColumnRemoved(extraColumn);
		
		if (!tab.isColumnModelFromStyle())
		{
			StyleDescriptor.removeColumnFromColumnModel(
				tab.getGeneralColumnModel(), modelIndex);
		}
	}
	
	public void accountChanged(Account account)
	{
		model.setAccount(account);
	}
		
	/**
	 * When the account filter is overridden for this view, the received filter is wrapped and
	 * shown in the filter panel; otherwise it is used as received. The model gets the result in
	 * both cases.
	 */
	public void filterChanged(Filter filter, int changeType)
	{
		if (isAccountFilterOverridden())
		{
			overriddenFilter = createOverriddenOrderFilterer((CompositeOrderFilterer) filter);
			if (filterPanel != null)
				filterPanel.setFilter(overriddenFilter);
		}
		else
		{
			overriddenFilter = (CompositeOrderFilterer) filter;
		}

		model.setFilter(overriddenFilter);
	}
	
	/**
	 * Works from tab's first selected row; returns null when nothing is selected, the row cannot
	 * be mapped to the model, or the row has no ticker entry.
	 */
	private SwingInstrumentExchangeLookup getSelectedLookup()
	{
		int selectedRowIx = tab.getSelectedRow();
		if (selectedRowIx < 0)
			return null;
		
		int selectedRowModelIx = tab.convertRowIndexToModel(selectedRowIx);
		if (selectedRowModelIx < 0)
			return null;
		
		QuoteSheetModel.TickerEntry tickerEntry =
			tab.getQuoteSheet().getTickerEntryAtRow(selectedRowModelIx);
		
		if (tickerEntry == null)
			return null;
		
		return tickerEntry.getLookup(null);
	}
		
	/**
	 * Pushes the selected row's lookup to the colour group. With selectionChanged false, as on
	 * model updates, nothing is sent if the lookup is the one sent last.
	 */
	private void updateColorGroup(boolean selectionChanged)
	{
		if (colourGroup == null)
			return;
		
		SwingInstrumentExchangeLookup lookup = getSelectedLookup();
		if (lookup == null)
			return;

		if (!selectionChanged && lookup == lastLookupSelectedForColourGroup)
			return;
		
		lastLookupSelectedForColourGroup = lookup;
		
		colourGroup.setInstrumentExchangeLookup(lookup);
	}

	/**
	 * When the unnamed sheet has changes, it is shown first so the picker's save offer concerns
	 * it, and the view closes only if offerSaveSelected returns true; otherwise it closes at once.
	 */
	public void windowClosing()
  	{
		if (newQS.isChanged())
		{
			if (qs != newQS)
				setQuoteSheet(newQS);
			if (quoteSheetPicker.offerSaveSelected())
				super.windowClosing();
		}
		else
			super.windowClosing();
	}
	
	public void cleanup()
	{
		tab.cleanup();
		
		if(tab2 != null)
			tab2.cleanup();
		
		// Detaching last drops the model's hold on the sheet after both tables are cleaned up.
		detachQuoteSheet();
	}
	
	/**
	 * Asks the lower pane; the upper pane's margin follows it through the property listeners set
	 * up in splitPropertyChange.
	 */
	public boolean isGroupingMarginVisible()
	{
		return sp_tab.isGroupingMarginVisible();
	}
	
	public void setGroupingMarginVisible(boolean visible)
	{
		sp_tab.setGroupingMarginVisible(visible);
	}
	
	//
	// Component construction
	//
	
	private void initComponents()
	{
		// The split is also the drop target component that the drop location visualizer marks.
		split = new JSplitPane();
		dropLocationVisualizer.setDropTargetComponent(split);

		tab = new QuoteTable(environment);
		tab.setSelectionModel(new GroupingListSelectionModel(tab));
		tab.setName("tab");
		
		split.setOrientation(JSplitPane.VERTICAL_SPLIT);
		split.setContinuousLayout(true);
		split.setOneTouchExpandable(true);
		
		split.addPropertyChangeListener(new PropertyChangeListener()
		{
			public void propertyChange(PropertyChangeEvent evt)
			{
				splitPropertyChange(evt);
			}});
		
		tab.addKeyListener(new KeyAdapter()
		{
			public void keyPressed(KeyEvent evt)
			{
				tabKeyPressed(evt);
			}
		});
		
		sp_tab = new QuoteTableScrollPane(environment, tab);
		
		// With XTPMain.customer_cd set, the scroll pane is added directly and the split is never
		// shown, so the upper table is never built.
		if (XTPMain.customer_cd)
		{
			add(sp_tab, java.awt.BorderLayout.CENTER);
		}
		else
		{
			add(split, java.awt.BorderLayout.CENTER);
			
			split.setRightComponent(sp_tab);
		}
		// An empty label fills the top with the divider at 1; splitPropertyChange builds the real
		// upper table only once the divider moves past 1.
		split.setLeftComponent(new JLabel());
		split.setDividerLocation(1);
		split.resetToPreferredSizes();
		
		// The table's handler wraps the view's own transfer handler.
		tab.setTransferHandler(
			new QuoteSheetModel.QSTransferHandler(
				environment,
				getTransferHandler()));
		
		tab.addMouseListener(tablemouselistener);
		tab.getSelectionModel().addListSelectionListener(tableSelectionListener);
	}
	
	/**
	 * Delete removes and Insert adds a row in whichever table fired the key, so the same handler
	 * serves tab and tab2.
	 */
	private void tabKeyPressed(KeyEvent evt)
	{
		if (evt.getKeyCode() == KeyEvent.VK_DELETE)
		{
			deleteSelectedRows((GeneralTable) evt.getSource());
		}
		else if(evt.getKeyCode() == KeyEvent.VK_INSERT)
		{
			insertEmptyRow((GeneralTable) evt.getSource());
		}
	}
	
	public void showDropAtQuoteTable(boolean isVisible)
	{
		tab.setDropLineVisible(isVisible);
		
		if (isVisible)
			dropLocationVisualizer.showDropLocation();
		else
			dropLocationVisualizer.hideDropLocation();
	}
		
	/**
	 * Copies the horizontal view position of one viewport to another while keeping the other's
	 * vertical position, and sets it only when the x values differ.
	 */
	final static class HorizProxy implements ChangeListener
	{
		private JViewport from;
		private JViewport to;
		public void stateChanged(ChangeEvent e)
		{
			Point vp = to.getViewPosition();
			int fx = from.getViewPosition().x;
			if (fx != vp.x)
			{
				vp.x = fx;
				to.setViewPosition(vp);
			}
		}
		public HorizProxy(JViewport from, JViewport to)
		{
			this.from = from;
			this.to = to;
		}
	}

	/**
	 * The first time the divider moves below 1 the upper table is built, sharing the model and
	 * column model with tab, with a linked sorter, linked selection, the same style, mirrored
	 * grouping margin and horizontal scrolling driven by the lower pane. On every such change the
	 * lower pane's header is moved into tab2ColumnHeader, and it is put back when the divider
	 * returns to 1 or less. The upper table stays in place once built.
	 */
	private void splitPropertyChange(PropertyChangeEvent evt)
	{
		if (evt.getPropertyName().equals(JSplitPane.DIVIDER_LOCATION_PROPERTY))
		{
			if (split.getDividerLocation() > 1)
			{
				if (sp_tab2 == null)
				{
					GeneralDefaultRowSorter<FilteredQuoteSheetModel> tab2RowSorter =
						new QuoteTable.QuoteRowSorter<FilteredQuoteSheetModel>(model);
					
					linkRowSorters(tab1RowSorter, tab2RowSorter);
					
					// Sharing tab's column model means moving, resizing or hiding a column affects
					// both tables.
					tab2 = new QuoteTable(
						environment,
						tab,
						model,
						tab.getColumnModel(),
						tab2RowSorter);
					
					tab2.setCellAlternation(new GroupingCellAlternation(tab2, 0));
					tab2.setColumnModelFromStyle(tab.isColumnModelFromStyle());
					tab2.setStyle(tab.getStyle());
					
					tab2.setSelectionModel(new GroupingListSelectionModel(tab2));
					
					sp_tab2 = new QuoteTableScrollPane(environment, tab2);
					sp_tab2.setMinimumSize(new Dimension(0, 0));
					
					split.setLeftComponent(sp_tab2);
					
					// The upper margin starts in the lower pane's state before the mirroring
					// listeners are attached below.
					sp_tab2.setGroupingMarginVisible(sp_tab.isGroupingMarginVisible());
					
					tab2.setAutoCreateColumnsFromModel(false);
					
					// The upper pane has no horizontal bar; its horizontal position follows the
					// lower pane through HorizProxy.
					sp_tab2.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
	
					tab2.addMouseListener(tablemouselistener);
					tab2.addKeyListener(new KeyAdapter()
					{
						public void keyPressed(KeyEvent evt)
						{
							tabKeyPressed(evt);
						}
					});

					tab2.setTransferHandler(tab.getTransferHandler());
					linkSelectionModels(tab, tab2);
					tab2.getSelectionModel().addListSelectionListener(tableSelectionListener);
					sp_tab2.setTransferHandler(sp_tab2.getTransferHandler());
					
					sp_tab.getViewport().addChangeListener(
						new HorizProxy(sp_tab.getViewport(), sp_tab2.getViewport()));

					// Each pane copies the other's margin state when it changes;
					// setGroupingMarginVisible returns early once both agree, which ends the
					// exchange.
					sp_tab2.addPropertyChangeListener(
						QuoteTableScrollPane.GROUPING_MARGIN_VISIBLE_PROPERTY,
						new PropertyChangeListener()
						{
							public void propertyChange(PropertyChangeEvent evt)
							{
								sp_tab.setGroupingMarginVisible(sp_tab2.isGroupingMarginVisible());
							}
						});
					
					sp_tab.addPropertyChangeListener(
						QuoteTableScrollPane.GROUPING_MARGIN_VISIBLE_PROPERTY,
						new PropertyChangeListener()
						{
							public void propertyChange(PropertyChangeEvent evt)
							{
								sp_tab2.setGroupingMarginVisible(sp_tab.isGroupingMarginVisible());
							}
						});
				}
				
				if (sp_tab.getColumnHeader() != null)
				{
					tab2ColumnHeader = sp_tab.getColumnHeader();
					sp_tab.setColumnHeader(null);
				}
			}
			else if (tab2ColumnHeader != null)
				sp_tab.setColumnHeader(tab2ColumnHeader);
		}
	}
	
	//
	// Menu handling
	//
	
	public void menuSelected(String cmd, JMenuItem src)
	{
		// Only the "pmDelete" command set by addMenuItems is handled, and it always works on tab.
		if ("pmDelete".equals(cmd))
			deleteSelectedRows(tab);
	}
	
	/**
	 * Forwards popup menu actions to menuSelected with their command and source item.
	 */
	private final class MenuActionProxy implements ActionListener
	{
		public void actionPerformed(ActionEvent e)
		{
			menuSelected(e.getActionCommand(), (JMenuItem)e.getSource());
		}
	}

	final MenuActionProxy menuactionproxy = new MenuActionProxy();
	
	//
	// Popup menu
	//
	
	private void doAllSelectedLookups(LookupAction doer)
	{
		// The flood protection dialog is given the number of distinct primary instrument exchanges
		// among the selected rows; only when it returns OK is the action performed for each
		// selected row with a ticker entry whose l is 0, using the exchange of the column clicked
		// last.
		int [] rows = tab.getSelectedRows();
		List<InstrumentExchange> ieList =
			new ArrayList<InstrumentExchange>();
		
		for (int rowIx : rows)
		{
			InstrumentExchange ie =
				qs.getPrimaryInstrumentExchangeAtRow(tab.convertRowIndexToModel(rowIx));
			if (!ieList.contains(ie))
				ieList.add(ie);
		}

		if (showFloodViewOpeningProtectionDialog(ieList.size()) == JOptionPane.OK_OPTION)
		{
			for (int c = 0; c < rows.length; c++)
			{
				QuoteSheetModel.TickerEntry tv =
					qs.getTickerEntryAtRow(tab.convertRowIndexToModel(rows[c]));
				if (tv != null)
				{
					Exchange exchange = qs.getExchangeAtColumn(clickColumn);
					if (tv.l == 0)
						doer.perform(tv.getLookup(exchange));
				}
			}
		}
	}
	
	private void addMenuItems(JPopupMenu jpop, boolean fakeRow, final int rowViewIx, final int colViewIx, final int rowModelIx, final int colModelIx)
	{
		// fakeRow is true when the clicked row has no ticker entry; such rows get only the insert
		// item and, in the customer_cd popup, the import and export items.
		final String columnName = qs.getColumnName(colModelIx);
		
		if(!fakeRow)
		{
			if(!XTPMain.customer_cd)
			{
				if (rowViewIx != -1 && colViewIx != -1)
				{
					Object value = tab.getFormattedValueAt(rowViewIx, colViewIx);
					final String valueStr = value == null ? null : value.toString();
					if (valueStr != null && valueStr.length() != 0)
					{
						jpop.add(
							new AbstractAction(
								MessageFormat.format(
									Messages.getString("QuoteSheetView.copyToClipboardFormat"),
									new Object[] { valueStr }))
							{
								public void actionPerformed(ActionEvent e)
								{
									Util.setClip(valueStr);
								}
							});
					}
				}
				
				QuoteSheetModel.TickerEntry te;
				te = qs.getTickerEntryAtRow(rowModelIx);
				
				String _ddePostfix = qs.getColumnDDEPostfix(colModelIx);
				
				// For a row with l above 0 only postfixes starting with BID or ASK are kept, with
				// l appended; BID with l equal to 2 becomes BID2, while any other postfix becomes
				// null and disables the three link items.
				if (_ddePostfix != null && te.l > 0)
				{
					if (_ddePostfix.startsWith("BID") || _ddePostfix.startsWith("ASK"))
						_ddePostfix += te.l;
					else
						_ddePostfix = null;
				}
				
				final String ddePostfix = _ddePostfix;
				
				AbstractAction copyExcelDDE;
					
				jpop.add(copyExcelDDE = new AbstractAction(
					MessageFormat.format(
						Messages.getString("QuoteSheetView.copyExcelDDELinkFormat"),
						new Object[] { columnName }))
				{
					public void actionPerformed(ActionEvent e)
					{
						copySpreadsheetLink(
							SpreadsheetType.Excel_DDE,
							tab, qs, rowModelIx, colModelIx, ddePostfix);
					}
				});
				
				copyExcelDDE.setEnabled(ddePostfix != null);
				
				if(XTPMain.excelRTDGatePresent)
				{				
					AbstractAction copyExcelRTD;
					jpop.add(copyExcelRTD = new AbstractAction(
						MessageFormat.format(
							Messages.getString("QuoteSheetView.copyExcelRTDLinkFormat"),
							new Object[] { columnName }))
					{
						public void actionPerformed(ActionEvent e)
						{
							copySpreadsheetLink(
								SpreadsheetType.Excel_RTD,
								tab, qs, rowModelIx, colModelIx, ddePostfix);
						}
					});
					copyExcelRTD.setEnabled(ddePostfix != null);
				}
				
				AbstractAction copyOooDDE;
				jpop.add(copyOooDDE = new AbstractAction(
					MessageFormat.format(
						Messages.getString("QuoteSheetView.copyOODDELinkFormat"),
						new Object[] { columnName }))
				{
					public void actionPerformed(ActionEvent e)
					{
						copySpreadsheetLink(
							SpreadsheetType.OO_DDE,
							tab, qs, rowModelIx, colModelIx, ddePostfix);
					}
				});
				copyOooDDE.setEnabled(ddePostfix != null);
				
				jpop.addSeparator();
				
				// One entry per available view description that takes an instrument exchange, each
				// opening views for the selected rows.
				for (Description<?> description : Plugins.getViewDescriptions())
				{
					if (description != null &&
						environment.isAvailableViewDescription(description) &&
						description.isFlagSet(Description.Flag.HAS_INSTRUMENTEXCHANGE))
						jpop.add(new CreateViewsFromSelectionAction(description));
				}
				jpop.addSeparator();
			}
				
			// The Delete accelerator is only shown on the item; the key itself is handled by
			// tabKeyPressed.
			JMenuItem mit = jpop.add(Messages.getString("QuoteSheetView.tableRemoveSymbolsMenuText"));
			mit.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0));
			mit.setActionCommand("pmDelete");
			mit.addActionListener(menuactionproxy);
		}
		
		Action addEmptySymbolAction =
			new AbstractAction(Messages.getString("QuoteSheetView.tableInsertEmptyRowMenuText"))
			{
				public void actionPerformed(ActionEvent e)
				{
					insertEmptyRow(tab);
				}
			};
		
		addEmptySymbolAction.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_INSERT, 0));
		jpop.add(addEmptySymbolAction);
		
		if (jpop instanceof CDViewPopupMenu)
		{
			jpop.addSeparator();
			
			// CSV import inserts at the clicked row and is offered only in the customer_cd popup,
			// followed by its export items.
			Action importCSVAction = new AbstractAction(Messages.getString("QuoteSheetView.importCSVMenuItemText"))
			{
				public void actionPerformed(ActionEvent e)
				{
					FileDialog fileDialog =
						new FileDialog(
							JOptionPane.getFrameForComponent(QuoteSheetView.this),
							Messages.getString("QuoteSheetView.csvFileSelectionDialogTitle"),
							FileDialog.LOAD);
					
					fileDialog.setVisible(true);
					// A null file name means the file dialog was cancelled.
					if (fileDialog.getFile() == null)
						return;

					File csvFile = new File(fileDialog.getDirectory(), fileDialog.getFile());
					
					importCSV(csvFile, rowModelIx);
				}
			};
			
			jpop.add(importCSVAction).setName("importCSVItem");
			
			jpop.addSeparator();
			
			((CDViewPopupMenu) jpop).addExportTableMenuItems();
		}
	}
	
	/**
	 * Finds the ticker of the clicked cell for that column's exchange. Without a ticker, or with
	 * an accountless account manager, the popup is plain; otherwise it starts with order entries
	 * for the ticker's instrument exchange, followed by the items from addMenuItems.
	 */
	private void showTabPopup(JTable src, int x, int y, int rowViewIx, int colViewIx, int rowModelIx, int colModelIx)
	{
		QuoteSheetModel.TickerEntry tickerEntry = null;
		Ticker t = null;
		
		if (rowModelIx != -1)
		{
			tickerEntry = qs.getTickerEntryAtRow(rowModelIx);
			if (tickerEntry != null)
			{
				Exchange exchange = qs.getExchangeAtColumn(colModelIx);
				t = tickerEntry.getTickerGroup().getTicker(environment, exchange);
			}
		}
		
		JPopupMenu jpop;
		
		if (t == null || environment.getAccountManager().isAccountless())
		{
			jpop = XTPMain.customer_cd ? new CDViewPopupMenu(this) : new JPopupMenu();
		}
		else
		{
			if (XTPMain.customer_cd)
				jpop = new CDViewPopupMenu(this, t.getInstrumentExchange());
			else
				jpop = new OrderMenu(this, null, t.getInstrumentExchange(), null, null, false, false);

			jpop.addSeparator();
		}
		
		addMenuItems(jpop, tickerEntry == null, rowViewIx, colViewIx, rowModelIx, colModelIx);
		jpop.show(src, x, y);
	}
	
	/**
	 * Fills the order entry line for a given instrument; nothing happens when ensureOrderLine
	 * returns null. A negative size or price leaves that field as reset, so a price of -1 keeps
	 * the price field empty, and focus then moves to the size field.
	 */
	public void fillOrderBook(Account account, InstrumentExchange instrumentExchange,
		int type, double price, int size, String restrictions)
	{
		OrderEntryPanel orderLine = ensureOrderLine();
		if (orderLine == null)
			return;

		orderLine.resetAllButSymbol();
		orderLine.setAccount(account);
		orderLine.setType(type);
		orderLine.setSymbol(instrumentExchange);
		orderLine.setRestrictions(restrictions);
		
		if (size >= 0)
			orderLine.setSize(size);
		
		if (price >= 0.0D)
			orderLine.setPrice(price);
		
		orderLine.setFocusToSize();
	}

	/**
	 * Uses only an existing order line and resets it only when its instrument exchange is a
	 * different object from the one clicked.
	 */
	public void maybeResetOEP(InstrumentExchange instrumentExchange)
	{
		OrderEntryPanel orderLine = getOrderLine();
		if (orderLine == null)
			return;
		
		if (orderLine.getInstrumentExchange() != instrumentExchange)
		{
			orderLine.resetEntryLine(false);
			orderLine.setSymbol(instrumentExchange);
		}
	}
	
	public XTPView getReferenceView()
	{
		return this;
	}
	
	/**
	 * Returns the instrument exchange shared by all selected rows,
	 * or null if there is none or the rows differ.
	 */
	public InstrumentExchange requestHotkeyInstrumentExchange()
	{
        InstrumentExchange instrumentExchange = null;
		int [] rows = tab.getSelectedRows();

		// Rows are compared by object identity: rows on A and A give A, while A and B, or a first
		// row without instrument exchange, give null.
		for (int i = 0; i < rows.length; i++)
		{
			InstrumentExchange rowInstrumentExchange =
				qs.getPrimaryInstrumentExchangeAtRow(
					tab.convertRowIndexToModel(rows[i]));
			if (instrumentExchange == null)
			{
				instrumentExchange = rowInstrumentExchange;
				if (instrumentExchange == null)
					return null;
			}
			else if (rowInstrumentExchange != instrumentExchange)
				return null;
		}
		
		// After a successful lookup the selection is cleared unless the environment keeps hotkey
		// selections.
		if (!getEnvironment().isHotkeySelectionKept() &&
			instrumentExchange != null)
		{
    		tab.getSelectionModel().clearSelection();
		}
		
		return instrumentExchange;
	}

	/**
	 * Handles presses and releases on both tables and decides between customer_cd order entry,
	 * click trading, order popups and the plain popup.
	 */
	private final class TableMouseListener
		extends QuoteTable.QuoteTableMouseHandler
	{
		/**
		 * After click trading acts on a click with count n, later events of the same click
		 * sequence with a higher count are ignored; an action on a single click makes the second
		 * press and release of a double click do nothing. The first event that passes resets it.
		 */
		private int ignoreClicksAfter = Integer.MAX_VALUE;
		
		public TableMouseListener()
		{
			super(QuoteSheetView.this);
		}
		
		private void checkEvent(MouseEvent e)
		{
			if(e.getClickCount() > ignoreClicksAfter)
				return;
			ignoreClicksAfter = Integer.MAX_VALUE;
			
			GeneralTable tab = (GeneralTable) e.getSource();
			int rowViewIx = tab.rowAtPoint(e.getPoint());
			int colViewIx = tab.columnAtPoint(e.getPoint());
			int rowModelIx = rowViewIx == -1 ? -1 : tab.convertRowIndexToModel(rowViewIx);

			int colModelIx = colViewIx == -1 ? -1 : tab.convertColumnIndexToModel(colViewIx);

			// Stored for doAllSelectedLookups, which takes its exchange from the column clicked
			// last.
			clickColumn = colModelIx;
						
			// Trading behaviour needs a row with a ticker entry, a ticker on the column's exchange
			// and an account manager that is not accountless; otherwise the event falls through to
			// the plain popup at the end.
			if (rowModelIx >= 0 && !getEnvironment().getAccountManager().isAccountless())
			{
				QuoteSheetModel.TickerEntry tv = qs.getTickerEntryAtRow(rowModelIx);
				Exchange exchange = qs.getExchangeAtColumn(colModelIx);
				
				if (tv != null)
				{
					Ticker t = tv.getTickerGroup().getTicker(environment, exchange);
					if (t != null)
					{
						if(XTPMain.customer_cd)
						{
							if (e.isPopupTrigger())
							{
								showTabPopup(tab, e.getX(), e.getY(), rowViewIx, colViewIx, rowModelIx, colModelIx);
								return;
							}
							
							// Only the release of a double click on a column that is not a symbol
							// column opens an order entry view.
							if(e.getID() == MouseEvent.MOUSE_RELEASED && e.getClickCount() == 2 && !QuoteSheetModel.isSymbolColumn(colModelIx))
							{
								BuySell orderType = null;
								Ticker.AgingOwnOrderTick tick = null;
								
								// The bid columns open a sell order from the bid
								// side, and the ask columns a buy order from the ask side; if
								// the clicked tick carries own orders, those orders are opened for
								// editing instead of a new order.
								switch(colModelIx)
								{
									case QuoteSheetModel.IX_BID + QuoteSheetModel.IXO_PRICE:
									case QuoteSheetModel.IX_BID + QuoteSheetModel.IXO_SIZE:
									case QuoteSheetModel.IX_BID + QuoteSheetModel.IXO_TIME:
									case QuoteSheetModel.IX_OPENBID_SIZE:
										tick = tv.getBidTick(environment, exchange, model.getFilter(), account);
										
										if(tick != null && tick.getOwnOrdersFlag(model.getFilter()) != Ticker.AgingOwnOrderTick.OWNORDER_NONE)
										{
											Order[] ownOrders = tick.getOwnOrders(model.getFilter());
											for(Order order : ownOrders)
												CDOrderEntryView.showForEditOrder(getReferenceView(), order);
											return;
										}
										
										orderType = BuySell.SELL;
										break;
										
									case QuoteSheetModel.IX_ASK + QuoteSheetModel.IXO_PRICE:
									case QuoteSheetModel.IX_ASK + QuoteSheetModel.IXO_SIZE:
									case QuoteSheetModel.IX_ASK + QuoteSheetModel.IXO_TIME:
									case QuoteSheetModel.IX_OPENASK_SIZE:
										tick = tv.getAskTick(environment, exchange, model.getFilter(), account);
										
										if(tick != null && tick.getOwnOrdersFlag(model.getFilter()) != Ticker.AgingOwnOrderTick.OWNORDER_NONE)
										{
											Order[] ownOrders = tick.getOwnOrders(model.getFilter());
											for(Order order : ownOrders)
												CDOrderEntryView.showForEditOrder(getReferenceView(), order);
											return;
										}
										
										orderType = BuySell.BUY;
										break;
										
									default:
										break;
								}
								
								// Any other column opens the order entry view with no side and no
								// tick preset.
								CDOrderEntryView cdoev = environment.createView(
									getWorksheet(),
									CDOrderEntryView.VIEW_DESCRIPTION,
									null);
								
								if(cdoev != null)
								{
									cdoev.setAccount(QuoteSheetView.this.getAccount());
									cdoev.setInstrumentExchangeLookup(
										new SwingInstrumentExchangeLookup(t.getInstrumentExchange()));
									
									if(orderType != null)
										cdoev.setOrder1BuySell(orderType);
									
									if(tick != null)
									{
										double price = tick.val;
										
										cdoev.setOrder1Limit(price);
										// The limit is only kept for the ask and bid price columns; for the
										// other bid and ask columns it is cleared to 0.0.
										if(!(colModelIx == QuoteSheetModel.IX_ASK + QuoteSheetModel.IXO_PRICE || colModelIx == QuoteSheetModel.IX_BID + QuoteSheetModel.IXO_PRICE))
											cdoev.setOrder1Limit(0.0);
										
										// The cumulated size is clamped to int before use; a
										// cumulated size of 3,000,000,000 becomes 2,147,483,647.
										int size = (int) Math.min(Integer.MAX_VALUE, tick.getCumSize());
										cdoev.setOrder1Size(size);
									}
									
									cdoev.open();
									
									// Focus goes to the size spinner when the side was preset, and
									// to the buy radio button when the user still has to choose
									// one.
									cdoev.requestFocusForSubcomponent(orderType != null ? CDOrderEntryView.InitiallyFocusableSubcomponentType.SIZE_SPINNER : CDOrderEntryView.InitiallyFocusableSubcomponentType.BUY_RADIO_BUTTON);
								}
							}
							return;
						}
						else
						{
							int colType = ClickTradingSettings.COLTYPE_NONE;
							boolean cum = false;
							
							// Switches on the base column so that extra columns derived from a bid
							// or ask column behave like their base: colType COLTYPE_BID means bid, COLTYPE_ASK means
							// ask, and cum marks the cumulative variants IX_BIDCUM and IX_ASKCUM.
							switch (qs.getBaseColumn(colModelIx))
							{
								case QuoteSheetModel.IX_BID + QuoteSheetModel.IXO_PRICE :
								case QuoteSheetModel.IX_BID + QuoteSheetModel.IXO_SIZE :
									colType = ClickTradingSettings.COLTYPE_BID;
									break;
									
								case QuoteSheetModel.IX_ASK + QuoteSheetModel.IXO_PRICE :
								case QuoteSheetModel.IX_ASK + QuoteSheetModel.IXO_SIZE :
									colType = ClickTradingSettings.COLTYPE_ASK;
									break;
									
								case QuoteSheetModel.IX_BIDCUM + QuoteSheetModel.IXO_CUM_PRICE :
								case QuoteSheetModel.IX_BIDCUM + QuoteSheetModel.IXO_CUM_SIZE :
									colType = ClickTradingSettings.COLTYPE_BID;
									cum = true;
									break;
									
								case QuoteSheetModel.IX_ASKCUM + QuoteSheetModel.IXO_CUM_PRICE :
								case QuoteSheetModel.IX_ASKCUM + QuoteSheetModel.IXO_CUM_SIZE :
									colType = ClickTradingSettings.COLTYPE_ASK;
									cum = true;
									break;
							}
							
							// The order entry line is moved to the clicked instrument before the
							// column type is checked, so even clicks on other columns retarget it.
							maybeResetOEP(tv.getTickerGroup().getInstrumentExchange(exchange));
							
							if(colType != ClickTradingSettings.COLTYPE_NONE)
							{
								Ticker.AgingOwnOrderTick tick =
									colType == ClickTradingSettings.COLTYPE_BID ?
										tv.getBidTick(environment, exchange, model.getFilter(), getAccount()) :
										tv.getAskTick(environment, exchange, model.getFilter(), getAccount());
								
								// A popup trigger over a bid or ask cell shows an order menu
								// placed just below the clicked cell; with exactly one own order
								// on the tick the menu is built for that order, otherwise for a
								// new order, and the clicked row is selected first if it is not
								// already selected.
								if (e.isPopupTrigger())
								{
									// With click trading disabled the popup trigger falls through
									// to the plain popup below.
									if(XTPMain.clicktrading_enabled && !environment.getAccountManager().isAccountless())
									{
										OrderMenu orderMenu;
		
										Order ownOrders[] = tick == null ? null : tick.getOwnOrders(model.getFilter());									
										if (ownOrders != null && ownOrders.length == 1)
										{
											orderMenu = new OrderMenu(
												QuoteSheetView.this,
												e,
												t.getInstrumentExchange(),
												ownOrders[0],
												tick,
												colType == ClickTradingSettings.COLTYPE_ASK,
												colType == ClickTradingSettings.COLTYPE_BID);
										}
										else
										{
											orderMenu = new OrderMenu(
												QuoteSheetView.this,
												e,
												t.getInstrumentExchange(),
												null,
												tick,
												colType == ClickTradingSettings.COLTYPE_BID,
												colType == ClickTradingSettings.COLTYPE_ASK);
										}
										orderMenu.addSeparator();
										addMenuItems(
											orderMenu, false, rowViewIx,
											colViewIx, rowModelIx, colModelIx);
										
										if (!tab.isRowSelected(rowViewIx))
										    tab.changeSelection(rowViewIx, colViewIx, false, false);
										
										Rectangle cellRect = tab.getCellRect(rowViewIx, colViewIx, true);
										int y = cellRect.y + cellRect.height;
										 
										orderMenu.show(e.getComponent(), e.getX(), y);
										return;
									}
								}
								else
								{
									Order[] ownOrders =
										tick == null ? null : tick.getOwnOrders(model.getFilter());
									
									// When click trading performs an action, the click count is
									// remembered so the rest of the same click sequence is
									// ignored.
									if (environment.getClickTradingSettings().doAction(
											QuoteSheetView.this, e,
											getAccount(), t, ownOrders, tick, colType,
											cum, VIEW_DESCRIPTION.getID() + ":click"))
									{
										ignoreClicksAfter = e.getClickCount();
									}
									return;
								}
							}
						}
					}
				}
			}
			
			
			// The clicked row is selected first if needed; a click below the last row (row -1)
			// still shows the popup, built as for a row without ticker entry.
			if (e.isPopupTrigger())
			{
				if(rowViewIx >= 0 && !tab.isRowSelected(rowViewIx))
					tab.changeSelection(rowViewIx, colViewIx, false, false);
				
				showTabPopup(tab, e.getX(), e.getY(), rowViewIx, colViewIx, rowModelIx, colModelIx);
			}
		}
		
		public void mousePressed(MouseEvent e)
		{
			checkEvent(e);
		}
		
		public void mouseReleased(MouseEvent e)
		{
			checkEvent(e);
		}
	}

	private final TableMouseListener tablemouselistener = new TableMouseListener();

	/**
	 * Converts selected view rows to model rows and sorts them ascending before removal; view rows
	 * {5, 1} mapping to model rows {8, 2} are removed as [2, 8].
	 */
	private void deleteSelectedRows(GeneralTable tab)
	{
		int [] rows = tab.getSelectedRows();
		for(int i=0;i<rows.length;i++)
			rows[i] = tab.convertRowIndexToModel(rows[i]);
		Arrays.sort(rows);
		qs.removeRows(rows);
	}
	
	private void insertEmptyRow(GeneralTable tab)
	{
		int selectedRowViewIx = tab.getSelectedRow();
		int selectedRowModelIx =
			selectedRowViewIx == -1 ? -1 : tab.convertRowIndexToModel(selectedRowViewIx);
		
		// findLevel0 turns the selected model row, or -1 without a selection, into the position
		// where the new row is inserted.
		selectedRowModelIx = qs.findLevel0(selectedRowModelIx, null);
		qs.addTicker(selectedRowModelIx, new SwingInstrumentExchangeLookup(""), 0, 9, false);
	}
	
	/**
	 * Hides every column and then shows a fixed set of model columns; runs in the constructor
	 * before loadSettings.
	 */
	private void prepareColumnDefinition()
	{
		final GeneralTableColumnModel cm =
			tab.getGeneralColumnModel();
		
		cm.hideColumns();
		cm.showColumn(0);
		cm.showColumn(48);
		cm.showColumn(11);
		cm.showColumn(12);
		cm.showColumn(14);
		cm.showColumn(15);
		cm.showColumn(40);
		cm.showColumn(41);
		cm.showColumn(45);
		cm.showColumn(44);
		cm.showColumn(26);
		cm.showColumn(25);
		cm.showColumn(30);
		cm.showColumn(31);
		cm.showColumn(46);
		cm.showColumn(47);
		cm.showColumn(37);
		cm.showColumn(35);
		cm.showColumn(42);
		cm.showColumn(39);
		cm.showColumn(43);
	}
	
	public QuoteSheetModel getQuoteSheet()
	{
		return qs;
	}
	
	public QuoteSheetModel getNewQuoteSheet()
	{
		return newQS;
	}
	
	/**
	 * Clearing qs makes the next setQuoteSheet call see a change and reattach the model.
	 */
	private void detachQuoteSheet()
	{
		if (qs != null)
		{
			model.setQuoteSheet(null);
			qs = null;
		}
	}
	
	/**
	 * A null sheet means the view's unnamed sheet. On a real change the title uses the sheet's
	 * name or the localized new-sheet name, the model is switched and the QUOTESHEET_ATTR property
	 * is fired with old and new sheet. The sheet is stored as last active even when it did not
	 * change.
	 */
	public void setQuoteSheet(QuoteSheetModel qs)
	{
		if (qs == null)
			qs = newQS;
		
		if (this.qs != qs)
		{
			QuoteSheetModel oldQS = this.qs;
			this.qs = qs;
			
			quoteSheetPicker.putClientProperty(
				"titleContribution",
				qs.getName() == null ? getNewQuoteSheetName() : qs.getName());
			
			getTBMXTitleComponent().updateTitle();
			
			model.setQuoteSheet(qs);
			
			firePropertyChange(QUOTESHEET_ATTR, oldQS, qs);
		}
		
		getEnvironment().storeLastActiveQuotesheet(qs);
	}
	
	public void windowActivated()
	{
		getEnvironment().storeLastActiveQuotesheet(qs);
	}

	/**
	 * Reads the file in a processor that uses the default exchange IDs, while a modal progress
	 * dialog whose cancel button stops processing is shown. On FAILED an error message is shown;
	 * on FINISHED each lookup is inserted in order from a safe insert point, which advances by
	 * each inserted group's maximum level plus one: groups with maximum levels 0 and 2 start at p
	 * and p + 1, and the next one at p + 4. Any other status inserts nothing.
	 */
	private void importCSV(File file, int insertPoint)
	{
		String defaultExchangeIDs =
			environment.getQuoteSheetSettings().getDefaultExchangeIDs();
		
		final QuoteSheetCSVProcessor csvProcessor =
			new QuoteSheetCSVProcessor(file, defaultExchangeIDs);
		
		final NiftyDialog dialog =
			createImportCSVDialog(
				new ActionListener()
				{
					public void actionPerformed(ActionEvent e)
					{
						csvProcessor.cancelProcessing();
					}
				});
		
		csvProcessor.addCSVProcessingListener(
			new QuoteSheetCSVProcessor.CSVProcessingListener()
			{
				public void processingFinished(
					List<SwingInstrumentExchangeLookup> lookups,
					QuoteSheetCSVProcessor.Status status,
					String errorMessage)
				{
					dialog.dispose();
					if (status == QuoteSheetCSVProcessor.Status.FAILED)
					{
		        		NiftyOptionPane.showMessageDialog(
		        			QuoteSheetView.this,
		        			errorMessage,
		        			Messages.getString("QuoteSheetView.importCSVFailedDialogTitle"),
		        			JOptionPane.ERROR_MESSAGE,
		        			"csvProcessingFailedDialog");
					}
					else if (status == QuoteSheetCSVProcessor.Status.FINISHED)
					{
						int newInsertPoint =
							model.getSafeRowInsertPoint(insertPoint);
						
						for (SwingInstrumentExchangeLookup lookup : lookups)
						{
							QuoteSheetModel.TickerGroup insertedGroup =
								getQuoteSheet().addTicker(newInsertPoint, lookup, 0, 9, true);
							
							newInsertPoint += (insertedGroup.getMaxLevel() + 1);
						}
					}
				}
			});
		
		// Processing starts before the dialog is shown because setVisible on the modal dialog
		// blocks until the finish listener or the cancel button disposes it.
		csvProcessor.processCSV();
		dialog.setVisible(true);
	}
	
	/**
	 * Builds a modal progress dialog that the user cannot close from its title bar; its cancel
	 * button first disposes the dialog and then runs the given listener.
	 */
	private NiftyDialog createImportCSVDialog(ActionListener cancelActionListener)
	{
		final NiftyDialog dialog = new NiftyDialog(
			JOptionPane.getFrameForComponent(this),
			Messages.getString("QuoteSheetView.importCSVDialogTitle"),
			true);

		// At least 400 pixels wide; the height follows the content.
		dialog.setMinimumSize(new Dimension(400, 0));
		dialog.setClosable(false);
		
		ProgressIndicator progressIndicator = new WindowTitleIconProgressIndicator(dialog);
		progressIndicator.setIndeterminate(true);
		
		JPanel contentPane =
			new JPanel(new MigLayout(
				"", "10[grow]10", "16[]16[]10"));

		JLabel statusLabel =
			new JLabel(Messages.getString("QuoteSheetView.importCSVDialogText"));
		
		contentPane.add(statusLabel, "wrap");

		JButton cancelButton =
			new JButton(Messages.getString("QuoteSheetView.importCSVDialogCancelButtonText"));

		cancelButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				dialog.dispose();
			}
		});
		
		cancelButton.addActionListener(cancelActionListener);
		
		contentPane.add(cancelButton, "align right, width :pref + 40, height :pref + 4");

		dialog.setContentPane(contentPane);
		
		progressIndicator.showProgress();
		
		dialog.pack();
		dialog.setLocationRelativeTo(this);
		
		return dialog;
	}

	public GeneralTable getStyledTable()
	{
		return tab;
	}
	
	public GeneralTable getSecondaryStyledTable()
	{
		return tab2;
	}

	public void loadSettings(UElement viewEl)
	{
		super.loadSettings(viewEl);
		
		// Without an element the view defaults are used, and then only the divider and margin
		// state are applied, leaving the sheet and sort order untouched.
		boolean fromDefaults = viewEl == null;

		if (fromDefaults)
			viewEl = environment.getViewDefaultsSettings().getViewDefaultsEl(this);
		
		if (viewEl != null)
		{
			QuoteSheetModel quotesheet;
			
			// A name that matches an existing sheet links the view to it; otherwise the unnamed
			// sheet is detached, reloaded from the element and shown again, so the model never
			// shows it while it is being reloaded.
			if (!fromDefaults)
 			{
				boolean named = false;
				
				String name = viewEl.getAttributeValue(QUOTESHEET_ATTR);
				if (name != null && name.length() > 0)
				{
					quotesheet = getEnvironment().findQuotesheet(name);
					if (quotesheet != null)
					{
						named = true;
						setQuoteSheet(quotesheet);
					}
				}
				
				if (!named)
				{
					detachQuoteSheet();
					newQS.loadSettings(viewEl);
					setQuoteSheet(newQS);
				}
				
				XTPSettings.loadRowSorterState(tab1RowSorter, viewEl);
			}
			
			UElement splitEl =
				viewEl.getUElementByTagNameIndex("split", 0);
			
			// A split element without a divider attribute puts the divider at 1, which keeps the
			// upper table hidden.
			if (splitEl != null)
				split.setDividerLocation(splitEl.getIntegerAttribute("divider", 1));
			
			UElement groupingMarginEl =
				viewEl.getUElementByTagNameIndex(QuoteSheetView.GROUPING_MARGIN_EL, 0);
			
			if (groupingMarginEl != null)
			{
				// A margin element without the attribute keeps the current margin state.
				setGroupingMarginVisible(
					groupingMarginEl.getBooleanAttribute(
						QuoteSheetView.GROUPING_MARGIN_VISIBLE_ATTR,
						isGroupingMarginVisible()));
			}
		}
	}
	
	/**
	 * Into a view defaults element only the divider and margin state are written. Otherwise a
	 * named sheet is stored by its name, the unnamed sheet stores its whole content in the view
	 * element, and the sort state of the lower table is saved as well.
	 */
	public UElement saveSettings(UElement parentEl)
	{
		UElement viewEl = super.saveSettings(parentEl);
		
		if (viewEl != null)
		{
			if (!environment.getViewDefaultsSettings().isDefaultsEl(parentEl))
			{
				QuoteSheetModel qs = getQuoteSheet();
				if (qs.getName() != null)
					viewEl.setAttribute(QUOTESHEET_ATTR, qs.getName());
				else
					qs.saveSettings(viewEl);
				
				XTPSettings.saveRowSorterState(tab1RowSorter, viewEl);
			}
			
			UElement splitEl =
				viewEl.createChildElement("split");
			
			splitEl.setAttribute("divider", split.getDividerLocation());
			
			UElement groupingMarginEl =
				viewEl.createChildElement(QuoteSheetView.GROUPING_MARGIN_EL);
			
			groupingMarginEl.setAttribute(
				QuoteSheetView.GROUPING_MARGIN_VISIBLE_ATTR,
				isGroupingMarginVisible());
		}
		
		return viewEl;
	}
}
