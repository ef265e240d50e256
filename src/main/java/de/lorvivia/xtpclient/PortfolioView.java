/*
 * Shows an account's positions in a sortable Swing table backed by a PositionsModel, with an
 * optional cash summary at the bottom. The constructor sets the model's sum flags, builds the
 * table (renderers, editors, drag source, row selection to colour group, close-position clicks),
 * loads settings and then listens for model changes to refresh the cash panel. A filter
 * replacement or expansion goes through updateFilter, which installs the filter on the model and
 * rebuilds the cash panel for the accepted accounts. Reference exchanges per entry key are cleared
 * and restored from a settings element on load and written back on save. With the customer_cd flag
 * set, double clicks and popup menus open CD order entry, with a sell size taken from the
 * position.
 */
package de.lorvivia.xtpclient;

import de.lorvivia.clienttoolkit.MousePopupAdapter;
import de.lorvivia.clienttoolkit.dnd.DnDSupport;
import de.lorvivia.clienttoolkit.table.GeneralTable;
import de.lorvivia.clienttoolkit.table.GeneralTableCellRenderer;
import de.lorvivia.clienttoolkit.table.GeneralTableScrollPane;
import de.lorvivia.clienttoolkit.table.rowsorter.GeneralRowSorter;
import de.lorvivia.clienttoolkit.table.rowsorter.GeneralSortOrder;
import de.lorvivia.toolkit.UElement;
import de.lorvivia.xtpclient.cdorderentry.BuySell;
import de.lorvivia.xtpclient.cdorderentry.CDOrderEntryView;
import de.lorvivia.xtpclient.filter.CompositeFilter;
import de.lorvivia.xtpclient.filter.CompositeOrderFilterer;
import de.lorvivia.xtpclient.filter.Filter;
import de.lorvivia.xtpclient.filter.FilterAccount;
import de.lorvivia.xtpclient.filter.PortfolioFilter;
import de.lorvivia.xtpclient.lookup.SwingInstrumentExchangeLookup;
import de.lorvivia.xtpclient.orders.Order;
import de.lorvivia.xtpclient.positions.EntryKey;
import de.lorvivia.xtpclient.positions.PosEntry;
import de.lorvivia.xtpclient.positions.ReferenceExchangeHelper;
import de.lorvivia.xtpclient.positions.SumEntry;
import de.lorvivia.xtpclient.table.ColumnDef;
import de.lorvivia.xtpclient.table.ExchangeTableCellEditor;
import de.lorvivia.xtpclient.table.QuoteAgingTableCellRenderer;
import de.lorvivia.xtpclient.table.XTPTableModel;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collection;
import java.util.EnumSet;
import java.util.Map;

import javax.swing.Box;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.TransferHandler;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;

public final class PortfolioView extends XTPView {
	/**
	 * Shared description of this view type, passed to the superclass constructor and returned by
	 * getViewDescription.
	 */
	private static final Description<PortfolioView> VIEW_DESCRIPTION =  new Description<>(
		"portfolio",
		"PortfolioView.viewName",
		PortfolioView.class,
		EnumSet.of(Description.Flag.HAS_COLOUR_GROUP, Description.Flag.HAS_ACCOUNT, Description.Flag.HAS_ACCOUNT_FILTER_OVERRIDE, Description.Flag.REQUIRES_ACCOUNT, Description.Flag.COMPACTABLE),
		"portfolio",
		"portfolio",
		KeyStroke.getKeyStroke("ctrl released P"));
	public static Description<PortfolioView> getViewDescription() { return VIEW_DESCRIPTION; }

	/**
	 * Turns a left click on the net size or close button column into a closing order prefilled in
	 * the view's order line.
	 */
	public static final class ClosePositionMouseListener extends MouseAdapter {
		private final XTPView view;
		private final PositionsModel model;
		public ClosePositionMouseListener(final XTPView view, final PositionsModel model) {
			this.view = view;
			this.model = model;
		}
		@Override
		public void mouseClicked(final MouseEvent e) {
			// Only a plain primary-button click acts; popup triggers are left to other listeners.
			if (e.getButton() == MouseEvent.BUTTON1 && !e.isPopupTrigger()) {
				final GeneralTable tab = (GeneralTable)e.getSource();
				final int rowViewIx = tab.rowAtPoint(e.getPoint());
				final int colViewIx = tab.columnAtPoint(e.getPoint());
				// rowAtPoint gives a negative index for a click below the last row, and then
				// nothing happens.
				if (rowViewIx >= 0) {
					final int colModelIx = tab.convertColumnIndexToModel(colViewIx);
					// only the close columns react to clicks
					if (!(colModelIx == PositionsModel.IX_NETSIZE || colModelIx == PositionsModel.IX_CLOSE_POS_BUT)) {
						return;
					}
					final int rowModelIx = tab.convertRowIndexToModel(rowViewIx);
					final PosEntry posEntry = model.getPosEntry(rowModelIx);
					// A row without a resolvable instrument exchange only clears an order line
					// that already exists; getOrderLine does not create one, unlike
					// ensureOrderLine below.
					if (posEntry == null || posEntry.getLookup() == null || posEntry.getLookup().getInstrumentExchange() == null) {
						final OrderEntryPanel orderLine = view.getOrderLine();
						if (orderLine != null) {
							orderLine.resetEntryLine(false);
						}
						return;
					}
					final InstrumentExchange instrumentExchange = posEntry.getLookup().getInstrumentExchange();
					// ensureOrderLine may still give null, in which case the click is ignored.
					final OrderEntryPanel orderEntryPanel = view.ensureOrderLine();
					if (orderEntryPanel != null) {
						// The line is reset first so that fields from an earlier entry do not leak
						// into the closing order.
						orderEntryPanel.resetEntryLine(false);
						orderEntryPanel.setSymbol(instrumentExchange);
						orderEntryPanel.setAccount(view.getAccount());
						// The order type is the opposite side of the position: a positive net size
						// gives a sell, a zero or negative net size gives a buy.
						orderEntryPanel.setType(posEntry.netSize.signum() > 0 ? Order.TYPE_SELL : Order.TYPE_BUY);
						// intValueExact throws ArithmeticException when the net size has a
						// fractional part or lies outside the int range; for such a position the
						// size is not prefilled and is left for the user to enter.
						try {
							orderEntryPanel.setSize(posEntry.netSize.abs().intValueExact());
						} catch (final ArithmeticException ex) {
							// size stays empty
						}
						orderEntryPanel.setPrice(0.0);
					}
				}
			}
		}
	}
	/**
	 * Renders a PosEntry cell as the localized close text only when the row has an instrument
	 * exchange, and otherwise as an empty cell, so the text appears only on rows where
	 * ClosePositionMouseListener acts.
	 */
	public static class ClosePositionTableCellRenderer extends GeneralTableCellRenderer {
		@Override
		public Component getTableCellRendererComponent(final JTable table, Object value, final boolean isSelected, final boolean hasFocus, final int row, final int column) {
			final PosEntry posEntry = (PosEntry) value;
			if (posEntry != null && posEntry.getLookup() != null && posEntry.getLookup().getInstrumentExchange() != null) {
				value = Messages.getString("PortfolioView.closeCellText"); //$NON-NLS-1$
			} else {
				value = null;
			}
			return super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
		}
	}

	/**
	 * Adds a local instrument flavor on top of the inherited ticker flavors; the instrument is
	 * read from the lookup that the parent provides.
	 */
	public static class PortfolioTransferable extends TickerTransferable {
		public static final DataFlavor INSTRUMENT_FLAVOR = DnDSupport.createLocalDataFlavor(Instrument.class);

		public PortfolioTransferable(final JTable table) {
			super(table);
		}

		@Override
		public boolean isDataFlavorSupported(DataFlavor flavor) {
			if (flavor.equals(INSTRUMENT_FLAVOR)) {
				return true;
			} else {
				return super.isDataFlavorSupported(flavor);
			}
		}

		@Override
		public DataFlavor[] getTransferDataFlavors() {
			final DataFlavor[] parentFlavors = super.getTransferDataFlavors();
			// Example: a parent with two flavors gives an array of three, with the instrument
			// flavor first and the parent flavors shifted one place right.
			final DataFlavor[] flavors = new DataFlavor[parentFlavors.length+1];
			flavors[0] = INSTRUMENT_FLAVOR;
			System.arraycopy(parentFlavors, 0, flavors, 1, parentFlavors.length);
			return flavors;
		}

		@Override
		public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException, IOException {
			if (flavor.equals(INSTRUMENT_FLAVOR)) {
				// Relies on the parent returning a SwingInstrumentExchangeLookup for that flavor;
				// the instrument is taken from it.
				final SwingInstrumentExchangeLookup lookup = (SwingInstrumentExchangeLookup)super.getTransferData(SWING_INSTRUMENT_EXCHANGE_LOOKUP_FLAVOR);
				return lookup.getInstrument();
			}
			return super.getTransferData(flavor);
		}
	}

	/**
	 * Clears every existing reference exchange to null first, so keys missing from the saved
	 * settings do not keep an old exchange; with a null element the result is all keys cleared.
	 */
	public static void loadReferenceExchanges(final UElement viewEl, final PositionsModel model) {
		// reset reference exchanges
		for (EntryKey ek : model.getReferenceExchanges().keySet()) {
			model.setReferenceExchange(ek, null);
		}

		// set the exchanges that were saved earlier
		if (viewEl != null) {
			// Only the first referenceExchanges child is read.
			final UElement referenceExchangesEl = viewEl.getUElementByTagNameIndex("referenceExchanges", 0); //$NON-NLS-1$
			final Map<EntryKey, Exchange> referenceExchangeMap = ReferenceExchangeHelper.loadReferenceExchangeMap(referenceExchangesEl);
			for (Map.Entry<EntryKey, Exchange> entry : referenceExchangeMap.entrySet()) {
				model.setReferenceExchange(entry.getKey(), entry.getValue());
			}
		}
	}

	/**
	 * Writes the model's current key-to-exchange map into the given view element.
	 */
	public static void saveReferenceExchanges(final UElement viewEl, final PositionsModel model) {
		ReferenceExchangeHelper.saveReferenceExchangeMap(model.getReferenceExchanges(), viewEl);
	}

	private GeneralTableScrollPane sp_tab;
	private GeneralTable tab;
	/**
	 * Created in the constructor and disposed in cleanup.
	 */
	private final PositionsModel model;
	/**
	 * Filter last installed on the model by updateFilter and returned as the inline filter; null
	 * until updateFilter has run.
	 */
	private CompositeOrderFilterer overriddenFilter;
	private JPanel positionsSummaryPanel;

	/**
	 * initComponents must run before loadSettings, because loadSettings sets sort keys on the
	 * table's row sorter.
	 */
	public PortfolioView(final XTPEnvironment environment, final UElement viewEl) {
		super(environment, VIEW_DESCRIPTION);
		model = new PositionsModel(environment);
		model.setInstrumentSumsShown(XTPMain.portfolio_showInstrumentSums);
		model.setTotalSumShown(XTPMain.portfolio_showTotalSum);
		model.setAccountSumsShown(XTPMain.portfolio_showAccountSums);
		initComponents();
		loadSettings(viewEl);
		// Every model change rebuilds the cash panel entries from the total sum.
		model.addTableModelListener(new TableModelListener() {
			@Override
			public void tableChanged(final TableModelEvent e) {
				updateCashPanel();
			}
		});
	}

	/**
	 * Clears the four portfolio groups and adds back only values worth showing; without a cash
	 * panel or a total sum entry the groups stay cleared.
	 */
	public void updateCashPanel() {
		if (cashPanel == null) {
			return;
		}
		cashPanel.clearEntriesForGroup(CashPanel.GroupType.PORTFOLIO_SHORT_NET_VALUE);
		cashPanel.clearEntriesForGroup(CashPanel.GroupType.PORTFOLIO_LONG_NET_VALUE);
		cashPanel.clearEntriesForGroup(CashPanel.GroupType.PORTFOLIO_DIFFERENTIAL_DUE_PROFIT);
		cashPanel.clearEntriesForGroup(CashPanel.GroupType.PORTFOLIO_MARGIN);
		final SumEntry sumEntry = model.getTotalSumEntry();
		if (sumEntry == null) {
			return;
		}
		ValidatedValue shortNetValue = sumEntry.getSystemShortNetValue();
		ValidatedValue longNetValue = sumEntry.getSystemLongNetValue();
		// A value is shown when it is incomplete or non-zero. Example: complete and 0.0 is hidden,
		// incomplete and 0.0 is shown.
		if (shortNetValue != null && (shortNetValue.validity != ValidatedValue.VALIDITY_COMPLETE || shortNetValue.value != 0.0)) {
			cashPanel.updateEntry(CashPanel.GroupType.PORTFOLIO_SHORT_NET_VALUE, null, shortNetValue.validity, shortNetValue.value);
		}
		if (longNetValue != null && (longNetValue.validity != ValidatedValue.VALIDITY_COMPLETE || longNetValue.value != 0.0)) {
			cashPanel.updateEntry(CashPanel.GroupType.PORTFOLIO_LONG_NET_VALUE, null, longNetValue.validity, longNetValue.value);
		}
		ValidatedValue localDifferentialDueProfit = sumEntry.getLocalDifferentialDueProfit();
		if (localDifferentialDueProfit != null && (localDifferentialDueProfit.validity != ValidatedValue.VALIDITY_COMPLETE || localDifferentialDueProfit.value != 0.0)) {
			cashPanel.updateEntry(CashPanel.GroupType.PORTFOLIO_DIFFERENTIAL_DUE_PROFIT, sumEntry.getCurrency(), localDifferentialDueProfit.validity, localDifferentialDueProfit.value);
		}
		// Margin has no validity of its own and is shown only when non-zero.
		final double margin = sumEntry.getLocalPriceStats().margin;
		if (margin != 0.0) {
			cashPanel.updateEntry(CashPanel.GroupType.PORTFOLIO_MARGIN, sumEntry.getCurrency(), 2, margin);
		}
	}

	private void initComponents() {
		model.addDatastateListener(new DatastateHandler());
		// The starting hide-zero state matches the checkbox below, which starts selected when
		// closed positions are shown.
		model.setHideZeroPositions(!XTPMain.portfolio_showClosedPositions);
		model.setIncludePortfolio(true);
		model.addTableModelListener(new XTPTableModel.FlashTableModelListener(environment, model));
		tab = new GeneralTable(model);
		// The row sorter is built from the model's column definitions.
		tab.setRowSorter(ColumnDef.createRowSorter(model, PositionsModel.COLUMN_DEFS));
		tab.setName("tab");
		tab.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
		tab.addMouseListener(new ClosePositionMouseListener(this, model));
		tab.setDefaultRenderer(PosEntry.class, new ClosePositionTableCellRenderer());
		tab.setDefaultRenderer(PositionsModel.QuoteValue.class, new QuoteAgingTableCellRenderer(environment));
		tab.setDefaultRenderer(PositionsModel.RefExchangeNameValue.class, new GeneralTableCellRenderer());
		tab.setDefaultEditor(PositionsModel.RefExchangeNameValue.class,
		                     new ExchangeTableCellEditor(new GeneralTableCellRenderer(false, true), true));
		tab.setDefaultRenderer(PositionsModel.RefExchangeSymbolValue.class, new GeneralTableCellRenderer());
		tab.setDefaultEditor(PositionsModel.RefExchangeSymbolValue.class,
		                     new ExchangeTableCellEditor(new GeneralTableCellRenderer(false, true), true));
		tab.setDragEnabled(true);
		// Drag source only: COPY is offered only with a non-empty selection, and the transferable
		// gets the reference lookup of each selected row, skipping rows without one, so it may be
		// empty.
		tab.setTransferHandler(new TransferHandler() {
			@Override
			public int getSourceActions(final JComponent component) {
				if (((GeneralTable)component).getSelectedRowCount() > 0) {
					return COPY;
				} else {
					return NONE;
				}
			}

			@Override
			protected Transferable createTransferable(final JComponent component) {
				final GeneralTable table = (GeneralTable)component;
				final PortfolioTransferable transferable = new PortfolioTransferable(table);
				final int[] selectedRows = table.getSelectedRows();
				for (int rowIx : selectedRows) {
					final int rowModelIx = table.convertRowIndexToModel(rowIx);
					final SwingInstrumentExchangeLookup instrumentExchangeLookup = model.getReferenceInstrumentExchangeLookup(rowModelIx);
					if (instrumentExchangeLookup != null) {
						transferable.add(instrumentExchangeLookup);
					}
				}
				return transferable;
			}
		});
		// Removing the drop target leaves the table as a drag source only.
		tab.setDropTarget(null);
		// Pushes the reference lookup of the first selected row to the colour group; adjusting
		// events, a missing colour group, an empty selection and rows without a lookup are all
		// ignored.
		tab.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
			@Override
			public void valueChanged(final ListSelectionEvent e) {
				if (e != null && e.getValueIsAdjusting()) {
					return;
				}
				if (colourGroup == null) {
					return;
				}
				final int selectedRowViewIx = tab.getSelectedRow();
				if (selectedRowViewIx < 0) {
					return;
				}
				final int selectedRowModelIx = tab.convertRowIndexToModel(selectedRowViewIx);
				if (selectedRowModelIx < 0) {
					return;
				}
				final SwingInstrumentExchangeLookup instrumentExchangeLookup = model.getReferenceInstrumentExchangeLookup(selectedRowModelIx);
				if (instrumentExchangeLookup == null) {
					return;
				}
				colourGroup.setInstrumentExchangeLookup(instrumentExchangeLookup);
			}
		});
		sp_tab = new GeneralTableScrollPane(tab);
		// The checkbox exists only when closed positions may be shown; unticking it hides zero
		// positions.
		if (XTPMain.portfolio_showClosedPositions) {
			final JCheckBox showClosedPositionsCB = new JCheckBox(Messages.getString("PortfolioView.showClosedPositionsCheckBoxText")); //$NON-NLS-1$
			showClosedPositionsCB.setName("cbClosedPositionsToday"); //$NON-NLS-1$
			showClosedPositionsCB.setSelected(true);
			showClosedPositionsCB.addItemListener(new ItemListener() {
				@Override
				public void itemStateChanged(final ItemEvent e) {
					model.setHideZeroPositions(!showClosedPositionsCB.isSelected());
				}
			});
			add(showClosedPositionsCB, BorderLayout.NORTH);
		}
		add(sp_tab, BorderLayout.CENTER);
		// In CD mode the table gets CD order entry on double click, a CD popup menu and a summary
		// panel; otherwise only a print entry is added to its popup menu.
		if (XTPMain.customer_cd) {
			tab.addMouseListener(new MousePopupAdapter() {
				@Override
				public void mouseClicked(final MouseEvent e) {
					if (e.isPopupTrigger()) {
						popupTriggered(e);
					} else if (e.getClickCount() == 2) {
						// A double click below the rows falls back to the selected row; with no
						// selection nothing happens.
						int rowViewIx = tab.rowAtPoint(e.getPoint());
						if (rowViewIx < 0) {
							rowViewIx = tab.getSelectedRow();
						}
						if (rowViewIx < 0) {
							return;
						}
						// The clicked row becomes the sole selection, so that selection-driven
						// state follows the row being traded.
						if (!tab.isRowSelected(rowViewIx)) {
							tab.setRowSelectionInterval(rowViewIx, rowViewIx);
						}

						final int columnViewIx = tab.columnAtX(e.getX());
						if (columnViewIx >= 0) {
							final int columnModelIx = tab.convertColumnIndexToModel(columnViewIx);
							final BuySell orderType;
							// Model columns IX_ASK and IX_ASK_REF_CUR open a buy; a double click on any other
							// column opens a sell.
							if (columnModelIx == PositionsModel.IX_ASK || columnModelIx == PositionsModel.IX_ASK_REF_CUR) {
								orderType = de.lorvivia.xtpclient.cdorderentry.BuySell.BUY;
							} else {
								orderType = de.lorvivia.xtpclient.cdorderentry.BuySell.SELL;
							}
							final int rowModelIx = tab.convertRowIndexToModel(rowViewIx);
							final SwingInstrumentExchangeLookup referenceInstrumentExchangeLookup = model.getReferenceInstrumentExchangeLookup(rowModelIx);
							if (referenceInstrumentExchangeLookup == null) {
								return;
							}
							// createView may give null, in which case no order view opens.
							final CDOrderEntryView cdoev = environment.createView(getWorksheet(), CDOrderEntryView.VIEW_DESCRIPTION, null);
							if (cdoev == null) {
								return;
							}
							cdoev.setAccount(getAccount());
							cdoev.setOrder1BuySell(orderType);
							// Only a sell gets a prefilled size, and only when getCDSellSizeAt
							// finds a positive one.
							if (orderType == BuySell.SELL) {
								final int sellSize = getCDSellSizeAt(rowModelIx);
								if (sellSize > 0) {
									cdoev.setOrder1Size(sellSize);
								}
							}
							cdoev.setInstrumentExchangeLookup(referenceInstrumentExchangeLookup);
							cdoev.open();
							cdoev.requestFocusForSubcomponent(CDOrderEntryView.InitiallyFocusableSubcomponentType.SIZE_SPINNER);
						}
					}
				}

				@Override
				public void popupTriggered(final MouseEvent e) {
					// Without a row at the point or a selection, a generic menu is shown;
					// otherwise the menu gets the row's reference instrument exchange and sell
					// size.
					int rowViewIx = tab.rowAtPoint(e.getPoint());
					if (rowViewIx < 0) {
						rowViewIx = tab.getSelectedRow();
					}
					final CDViewPopupMenu tableMenu;
					if (rowViewIx < 0) {
						tableMenu = new CDViewPopupMenu(PortfolioView.this);
					} else {
						if (!tab.isRowSelected(rowViewIx)) {
							tab.setRowSelectionInterval(rowViewIx, rowViewIx);
						}
						final int rowModelIx = tab.convertRowIndexToModel(rowViewIx);
						final InstrumentExchange referenceInstrumentExchange = model.getReferenceInstrumentExchange(rowModelIx);
						final int sellSize = getCDSellSizeAt(rowModelIx);
						tableMenu = new CDViewPopupMenu(PortfolioView.this, referenceInstrumentExchange,
									null, sellSize, 0);
					}
					tableMenu.show(e.getComponent(), e.getX(), e.getY());
				}
			});
			positionsSummaryPanel = createCDPositionsSummaryPanel();
			add(positionsSummaryPanel, BorderLayout.NORTH);
		} else {
			addPrintTableToPopupMenu(tab, null);
		}
	}

	/**
	 * Gives the position's net size as a sell size, or 0 when the entry is missing, the net size
	 * is zero or negative, or another entry has the same instrument ID.
	 */
	private int getCDSellSizeAt(final int rowModelIx) {
		final PosEntry posEntry = model.getPosEntry(rowModelIx);
		if (posEntry == null) {
			return 0;
		}
		// Example: a net size of -20 or 0 gives 0.
		if (BigDecimal.ZERO.compareTo(posEntry.netSize) >= 0) {
			return 0;
		}
		final String instrumentID = posEntry.getInstrumentID();
		// Entries are compared by identity, so only other entries sharing the instrument ID make
		// the size ambiguous and give 0.
		for (final PosEntry p : model.getPosEntries()) {
			if (p == posEntry) {
				continue;
			}
			if (p.getInstrumentID().equals(instrumentID)) {
				return 0;
			}
		}
		// intValue truncates: a net size of 150 gives 150, and 7.9 gives 7.
		return posEntry.netSize.intValue();
	}

	@Override
	public void cleanup() {
		// Releases the model created in the constructor.
		model.dispose();
	}

	@Override
	public CompositeFilter<?> getInlineFilter() {
		return overriddenFilter;
	}

	@Override
	public void filterChanged(final Filter filter, final int changeType) {
		// CHANGETYPE_EXPANSION and CHANGETYPE_REPLACEMENT rebuild the filter; any other change
		// only restarts the model update.
		if ((changeType == Filter.CHANGETYPE_REPLACEMENT) || (changeType == Filter.CHANGETYPE_EXPANSION)) {
			updateFilter();
		} else {
			model.startUpdate();
		}
	}

	@Override
	public GeneralTable getStyledTable() {
		return tab;
	}

	/**
	 * Set while updateFilter runs, so a nested call returns at once instead of rebuilding again.
	 */
	boolean updating;
	private CashPanel cashPanel;

	private void updateFilter() {
		if (updating) {
			return;
		}
		updating = true;
		// Without a view filter a fresh PortfolioFilter is used; otherwise the view filter is cast
		// to CompositeOrderFilterer.
		overriddenFilter = (getFilter() == null ? new PortfolioFilter() : (CompositeOrderFilterer)getFilter());
		if (isAccountFilterOverridden()) {
			// An overridden account filter wraps the filter, and the filter panel, if present, is
			// shown the wrapped one.
			overriddenFilter = createOverriddenOrderFilterer(overriddenFilter);
			if (filterPanel != null) {
				filterPanel.setFilter(overriddenFilter);
			}
		}
		model.setFilter(overriddenFilter);
		// Requires an "account" sub-filter of type FilterAccount; the cash panel is rebuilt for
		// its accepted accounts.
		final FilterAccount filterAccount = (FilterAccount)overriddenFilter.getSubFilter("account");
		recreateCashPanel(filterAccount.getAcceptedAccounts());
		updating = false;
	}

	/**
	 * Removes any existing cash panel, then adds a new one at the bottom only when the summary
	 * panel is enabled, giving it the view's current style.
	 */
	public void recreateCashPanel(final Collection<Account> accounts) {
		if (cashPanel != null) {
			remove(cashPanel);
		}
		if (!XTPMain.portfolio_summaryPanel_enabled) {
			return;
		}
		cashPanel = new CashPanel(getEnvironment().getCashManager(), accounts, true);
		cashPanel.setStyle(getStyle());
		add(cashPanel, BorderLayout.SOUTH);
	}

	@Override
	public void setStyle(final Style style) {
		// The cash panel is not a plain child styled by the superclass, so it gets the style here
		// too.
		super.setStyle(style);
		if (cashPanel != null) {
			cashPanel.setStyle(style);
		}
	}

	@Override
	public void loadSettings(UElement viewEl) {
		// set default sort order
		tab.getGeneralRowSorter().setSortKeys(Arrays.asList(new GeneralRowSorter.SortKey(1, GeneralSortOrder.DESCENDING)));

		super.loadSettings(viewEl);

		// load previously saved exchange selections
		if (viewEl == null) {
			viewEl = environment.getViewDefaultsSettings().getViewDefaultsEl(this);
		}
		loadReferenceExchanges(viewEl, model);
	}

	@Override
	public UElement saveSettings(UElement parentEl) {
		// Reference exchanges are stored in the element created by the superclass.
		UElement viewEl = super.saveSettings(parentEl);

		// save current exchange selection
		saveReferenceExchanges(viewEl, model);

		return viewEl;
	}

	@Override
	public void setCompact(final boolean compact) {
		// Compact mode hides the CD summary panel; in non-CD mode the panel is null and only the
		// superclass applies.
		if (positionsSummaryPanel != null) {
			positionsSummaryPanel.setVisible(!compact);
		}
		super.setCompact(compact);
	}

	/**
	 * Wraps the CD summary panel in a transparent panel with a 5 pixel strut above and a 15 pixel
	 * strut below.
	 */
	private JPanel createCDPositionsSummaryPanel() {
		final JPanel summaryWrapperPanel = new JPanel(new BorderLayout());
		summaryWrapperPanel.setOpaque(false);
		final Component topSpacer = Box.createVerticalStrut(5);
		final Component bottomSpacer = Box.createVerticalStrut(15);
		final CDPositionsSummaryPanel cdPositionsSummaryPanel = new CDPositionsSummaryPanel(model);
		cdPositionsSummaryPanel.setName("cdPositionsSummaryPanel");
		summaryWrapperPanel.add(topSpacer, BorderLayout.NORTH);
		summaryWrapperPanel.add(cdPositionsSummaryPanel, BorderLayout.CENTER);
		summaryWrapperPanel.add(bottomSpacer, BorderLayout.SOUTH);
		return summaryWrapperPanel;
	}
}
