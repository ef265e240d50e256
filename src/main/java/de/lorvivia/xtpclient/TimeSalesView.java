package de.lorvivia.xtpclient;

import de.lorvivia.clienttoolkit.Util;
import de.lorvivia.clienttoolkit.XTPComboBox;
import de.lorvivia.clienttoolkit.dnd.DefaultTransferHandler;
import de.lorvivia.clienttoolkit.layout.GBCHelper;
import de.lorvivia.clienttoolkit.table.CellAlternation;
import de.lorvivia.clienttoolkit.table.GeneralTable;
import de.lorvivia.clienttoolkit.table.GeneralTableScrollPane;
import de.lorvivia.toolkit.UElement;
import de.lorvivia.toolkit.history.HistoryMarker;
import de.lorvivia.toolkit.history.HistoryPeriod;
import de.lorvivia.toolkit.history.HistoryRange;
import de.lorvivia.xtpclient.cdorderentry.BuySell;
import de.lorvivia.xtpclient.cdorderentry.CDOrderEntryView;
import de.lorvivia.xtpclient.filter.AbstractFilterSet;
import de.lorvivia.xtpclient.filter.Filter;
import de.lorvivia.xtpclient.filter.FilterExchange;
import de.lorvivia.xtpclient.lookup.SwingInstrumentExchangeLookup;
import de.lorvivia.xtpclient.table.ColumnDef;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagLayout;
import java.awt.Point;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.List;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class TimeSalesView extends XTPView implements ChangeListener {
	
	// XML constants
	private static final String TICK_FILTER_EL = "tickFilter";
	private static final String TICK_FILTER_MINIMUM_VOLUME_ATTR = "minimumVolume";
	private static final String TICK_FILTER_TICK_TYPES_ATTR = "tickTypes";
	private static final String EXCHANGE_FILTER_EL = "exchangeFilter";

	private static final Description<TimeSalesView> VIEW_DESCRIPTION = new Description<TimeSalesView>(
			"timesales", "TimeSalesView.viewName", TimeSalesView.class,
			EnumSet.of(Description.Flag.HAS_INSTRUMENTEXCHANGE, Description.Flag.HAS_RANGE),
			null, "timesales");

	public static final int[] COLUMNMAP_COMPACT = { 0, 2, 8, 1 };

	public static Description<TimeSalesView> getViewDescription() {
		return VIEW_DESCRIPTION;
	}
	
	private GeneralTableScrollPane sp_timesales;
	private GeneralTable tab;
	/**
	 * The control panel
	 * (Update-Mode: [all ticks, last ticks only] Minimum size: [...]).
	 * When CD mode is enabled, this panel will display as part of the
	 * title component.
	 */
	protected JPanel controlPanel;
	/**
	 * The combo box that controls the minimum size of listed ticks.
	 * It is shown in {@link #controlPanel}.
	 */
	protected XTPComboBox comb_minSize;
	/**
	 * The combo box that controls update mode (all ticks, last ticks only).
	 * It is shown in {@link #controlPanel}.
	 */
	private XTPComboBox comb_updmode;
	/**
	 * The data model for this view.
	 */
	protected TimeSalesModel model;
	
	private FilterExchange filterExchange;


	private Component exchangePicker;
	private JComponent exchangePickerLabel;
	/**
	 * An UElement representing the state of the exchange filter
	 * if it has been loaded via loadSettings but not yet attached
	 * to a live filter object.
	 */
	private UElement delayedExchangeFilterEl;


	private Point lastPosition;
	private Dimension lastSize;


	public TimeSalesView(XTPEnvironment e, UElement v) {
		super(e, VIEW_DESCRIPTION);
		
		// instantiate the model 
		// and set up the data state listener for this view
		model = new TimeSalesModel(e);
		model.addDatastateListener(new DatastateHandler());
		// Matches the initial update mode, index 0, which also uses mask 2.
		model.setUpdMask(2);
		
		// create and initialize components
		initComponents();
		
		// register state change listener in order
		// to detect some viewport changes
		sp_timesales.getViewport().addChangeListener(this);
		
		// load settings
		loadSettings(v);
	}

	/**
	 * Update the {@link InstrumentExchange} of this view. It updates the {@link Exchange} filter box 
	 * and the {@link TimeSalesModel}.
	 * @param instrumentExchange The new {@link InstrumentExchange} for this view.
	 */
	public void updateInstrumentExchange(InstrumentExchange instrumentExchange) {
		// store arguments into model
		model.setInstrumentExchange(instrumentExchange);
		
		// recreate exchange picker
		recreateExchangePicker(instrumentExchange);
	}

	@Override
	protected XTPTitleComponent createTBMXTitleComponent() {
		XTPTitleComponent titleComponent = super.createTBMXTitleComponent();
		titleComponent.getRangePicker().setFixToNow(true);
		// Limits how far the range picker may extend from now.
		titleComponent.getRangePicker().setMaxDistance(5, 7);
		titleComponent.getInfoButton().setVisible(XTPMain.timeSales_showInfoButton);
		titleComponent.getInstrumentExchangePicker().setVisible(XTPMain.timeSales_showInstrumentExchange);
		return titleComponent;
	}

	@Override
	public void rangeChanged(HistoryRange range) {
		model.setRange(range);
	}

	@Override
	public void instrumentExchangeLookupChanged(SwingInstrumentExchangeLookup lookup) {
		updateInstrumentExchange(lookup == null ? null : lookup.getInstrumentExchange());
	}

	@Override
	public HistoryRange getDefaultRange() {
		HistoryRange defaultRange;
		try {
			defaultRange = HistoryRange.parseHistoryRange(XTPMain.timeSales_defaultRange);
		} catch (ParseException e) {
			// Used whenever the configured default range does not parse.
			defaultRange = HistoryRange.endRelative(HistoryMarker.NOW, new HistoryPeriod(12, 10));
		}
		return defaultRange;
	}

	/**
	 * Returns the table to be styled.
	 */
	@Override
	public GeneralTable getStyledTable() {
		return tab;
	}

	/**
	 * This methods hides the controls you can see at the top
	 * of the window by default (update mode, minimum size).  
	 */
	public void hideControls() {
		controlPanel.setVisible(false);
	}
	
	/**
	 * Creates and initializes the components of this view.
	 * This method is called in the constructor.
	 */
	private void initComponents() {
		// create and add controls
		// Update mode
		comb_updmode = new XTPComboBox();
		comb_updmode.setName("comb_updmode");
		comb_updmode.setModel(new javax.swing.DefaultComboBoxModel<>(new String[]{ 
				Messages.getString("TimeSalesView.lastTickOnlyUpdateMode"),
				Messages.getString("TimeSalesView.allTicksUpdateMode") 
		}));
		comb_updmode.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				updateUpdateMode();
			}
		});
		comb_updmode.setVisible(XTPMain.timeSales_showUpdateMode);
		// Minimum size of orders to include in timesales:
		comb_minSize = new XTPComboBox();
		comb_minSize.setName("comb_minSize");
		comb_minSize.setEditable(true);
		comb_minSize.setModel(new javax.swing.DefaultComboBoxModel<>(new String[] { "0", "10", "25", "50", "75", "100", "250", "500", "750", "1000" }));
		comb_minSize.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				updateMinSize();
			}
		});
		comb_minSize.setVisible(XTPMain.timeSales_showMinSize);
		controlPanel = new JPanel(new GridBagLayout());
		controlPanel.setOpaque(isChildrenOpaque());
		GBCHelper gbc = new GBCHelper();
		JLabel updateModeLabel = new JLabel(Messages.getString("TimeSalesView.updateModeLabelText"));
		controlPanel.add(updateModeLabel, gbc.insets(2, 2, 2, 1));
		updateModeLabel.setVisible(XTPMain.timeSales_showUpdateMode);
		gbc.insets(2, 1, 2, 1);
		controlPanel.add(comb_updmode, gbc);
		JLabel minSizeLabel = new JLabel(Messages.getString("TimeSalesView.minSizeLabelText"));
		controlPanel.add(minSizeLabel, gbc.insets(2, 9, 2, 1));
		minSizeLabel.setVisible(XTPMain.timeSales_showMinSize);
		controlPanel.add(comb_minSize, gbc.insets(2, 1, 2, 1));
		// In CD mode the controls join the title component's filter area instead of the top of the
		// view.
		if (XTPMain.customer_cd) {
			getTBMXTitleComponent().addFilterComponent(controlPanel);			
		} else {
			add(controlPanel, "North");			
		}
		
		// create and add timesales table
		tab = new GeneralTable(model);
		if (XTPMain.customer_cd) {
			// keep column widths and scroll horizontally instead
			tab.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
		}
		// custom drag export for exporting the table selection
		tab.setTransferHandler(new DefaultTransferHandler(null, null, 1) {
			@Override
			protected Transferable createTransferable(JComponent c) {
				if (c instanceof JTable) {
					JTable table = (JTable)c;
					return Util.createTableTransferable(table);
				} else {
					return null;
				}
			}
		});
		tab.setRowSorter(ColumnDef.createRowSorter(model, TimeSalesModel.COLUMN_DEFS));
		tab.setName("tab");
		tab.setCellAlternation(new CellAlternation() {
			@Override
			public boolean isCellAlternate(GeneralTable table, int rowViewIndex, int columnViewIndex) {
				// Alternation is counted from the bottom row, so a row keeps its shading when new
				// rows are inserted above it.
				return ((table.getRowCount() - rowViewIndex) & 1) == 0;
			}
		});
		// CD DnD support
		if (XTPMain.customer_cd) {
			LevelTwoView.installCDTransferHandler(this);
			
			// CD click support
			tab.addMouseListener(new CDTableMouseHandler(this) {
				@Override
				public BuySell getBuySellForColumn(int columnModelIx) {
					String columnID = TimeSalesView.this.model.getColumnID(columnModelIx);
					// Identity comparison; it only matches when getColumnID returns the same
					// String instance as these literals, such as interned constants.
					if ("bidprice" == columnID) {
						return BuySell.BUY;
					} else if ("askprice" == columnID) {
						return BuySell.SELL;
					} else {
						return null;
					}
				}
				@Override
				public void setPriceAndSize(int columnModelIx, int rowModelIx, BuySell orderType, CDOrderEntryView orderEntryView) {
				}
			});
		}
		// disable dropping onto the table
		tab.setDropTarget(null);
		sp_timesales = new GeneralTableScrollPane(tab);
		add(sp_timesales, "Center");
		
	}
	
	protected void recreateExchangePicker(InstrumentExchange ie) {
		// remove previous picker if necessary
		if (exchangePickerLabel != null) {
			controlPanel.remove(exchangePickerLabel);
			exchangePickerLabel = null;
		}
		if (exchangePicker != null) {
			controlPanel.remove(exchangePicker);
			exchangePicker = null;
		}
		// create new one if possible
		if (ie != null) {
			// The copy is the fixed master list of the filter set; the picker shows exactly these
			// exchanges.
			final List<Exchange> exchanges = new ArrayList<Exchange>(ie.getInstrument().getExchanges());
			if (!exchanges.isEmpty()) {
				filterExchange = new FilterExchange() {
					// create a simple ExchangeFilterSet instance that operates on the list found above
					@Override
					protected AbstractFilterSet<Exchange> createFilterSet() {
						return new FilterExchange.ExchangeFilterSet(Exchange.IteratorMode.NON_ADJUST_NON_LOAN) {
							@Override
							public Iterator<Exchange> getMasterIterator() {
								return exchanges.iterator();
							}
							@Override
							public Object getMasterLock() {
								// The filter set locks on itself, since the copied list belongs to
								// no shared source.
								return this;
							}
						};
					}
				};
				// Starts with only the view's own exchange accepted.
				filterExchange.rejectAllExchanges();
				filterExchange.acceptExchange(ie.getExchange());
				filterExchange.addFilterListener(new Filter.FilterListener() {
					@Override
					public void filterChanged(Filter filter, int filterChange) {
						// Every filter change pushes the accepted exchanges to the model.
						model.setExchanges(filterExchange.getExchanges());
					}
				});
				// Applied after the default accept of the current exchange, so saved settings
				// override it.
				if (delayedExchangeFilterEl != null) {
					filterExchange.loadSettings(delayedExchangeFilterEl);
				}
				GBCHelper gbc = new GBCHelper();
				// With CD mode the panel sits in the title component, so the picker is added
				// without a label and with the default insets.
				if (!XTPMain.customer_cd) {
					exchangePickerLabel = new JLabel(Messages.getString("TimeSalesView.exchangesPickerLabelText"));
					controlPanel.add(exchangePickerLabel, gbc.insets(2, 9, 2, 1));
					gbc.insets(2, 1, 2, 2);
				}
				exchangePicker = FilterPanel.createInlineFilterComponent(filterExchange);
				controlPanel.add(exchangePicker, gbc.weightx(1.0).fillH());
			}
		}
		// reset delayedExchangeFilterEl anyway in order to avoid inconsistencies
		delayedExchangeFilterEl = null;
	}

	@Override
	public void cleanup() {
		// Releases the model's subscription by clearing its instrument.
		model.setInstrumentExchange(null);
	}

	/**
	 * Convenience method to update the filter for minimum size of entries.
	 * Non-numeric input is ignored.
	 */
	private void updateMinSize() {
		// Also reached when the editable combo holds typed text; the cast relies on entries being
		// Strings.
		String content = (String)comb_minSize.getSelectedItem();
		try {
			int i = Integer.parseInt(content);
			model.setMinSize(i);
		} catch (NumberFormatException e) {
			// The model keeps its previous minimum size for non-numeric input.
			return;
		}
	}

	/**
	 * Method to update the column map of the time-sales table.
	 * @param intArr The ints define a map from model to view columns.
	 */
	public void setColumnMap(int[] intArr) {
		model.setColumnMap(intArr);
		// Refreshes the model and reloads the table so the new column map shows at once.
		model.setRefresh(TimeSalesModel.REFRESH_MODEL);
		model.reloadTable();
	}

	/**
	 * This method updates the {@link TimeSalesModel} depending on the currently selected update mode.
	 */
	private void updateUpdateMode() {
		// Index 0 is last-tick-only and index 1 all ticks, in the order of the combo box model;
		// any other index leaves map and mask unchanged but still reloads.
		switch(comb_updmode.getSelectedIndex()) {
		case 0:
			model.setColumnMap(TimeSalesModel.COLUMNMAP_LASTONLY);
			model.setUpdMask(2);
			break;
		case 1:
			model.setColumnMap(TimeSalesModel.COLUMNMAP_FULL);
			model.setUpdMask(7);
			break;
		}
		model.setRefresh(TimeSalesModel.REFRESH_MODEL);
		model.reloadTable();
	}
	
	/**
	 * This method is a callback for changes of the viewport.
	 */
	@Override
	public void stateChanged(ChangeEvent event) {
		/* When the view grows while the viewport is not at the top,
		 * shift the view position so that the visible rows stay in place
		 * relative to the bottom of the view.
		 */
		Object source = event.getSource();
		if (source == sp_timesales.getViewport()) {
			Point newPosition = sp_timesales.getViewport().getViewPosition();
			Dimension newSize = sp_timesales.getViewport().getViewSize();
			// Only adjusts when the view grew without the user scrolling and the viewport was not
			// at the top; at y 0 the view stays at the top so new rows appear.
			if (lastPosition != null && lastSize != null && newSize.getHeight() > lastSize.getHeight() && lastPosition.y == newPosition.y && lastPosition.y != 0) {
				// Keeps the distance from the visible top to the bottom of the view constant.
				// Example: lastSize.height 1000, lastPosition.y 400, newSize.height 1200 gives y =
				// 1200 - 600 = 600, so the same rows stay visible after rows are added at the top.
				newPosition.y = newSize.height - (lastSize.height - lastPosition.y);
				sp_timesales.getViewport().setViewPosition(newPosition);
			}
			// Stores the possibly adjusted position, so the setViewPosition call's own change
			// event sees equal sizes and does nothing more.
			lastPosition = newPosition;
			lastSize = newSize;
		}
	}

	@Override
	public void loadSettings(UElement v) {
		if(v != null) {
			UElement filterEl = v.getUElementByTagNameIndex(TICK_FILTER_EL, 0);
			if (filterEl != null) {
				// read and set minimum volume (minimum size)
				if (XTPMain.timeSales_showMinSize) {
					String temp = filterEl.getAttributeValue(TICK_FILTER_MINIMUM_VOLUME_ATTR);
					if (temp != null) {
						// Selecting an item fires the action listener, which updates the model's
						// minimum size.
						comb_minSize.setSelectedItem(temp);
					}
				}
				// read and set tick types (update mode)
				if (XTPMain.timeSales_showUpdateMode) {
					String temp = filterEl.getAttributeValue(TICK_FILTER_TICK_TYPES_ATTR);
					if (temp != null) {
						// A non-numeric attribute throws NumberFormatException here and aborts
						// loading; an out-of-range index is rejected by the combo box.
						comb_updmode.setSelectedIndex(Integer.parseInt(temp));
					}
				}
			}
			// save filterExchanges element for later when
			// filter gets updated
			delayedExchangeFilterEl = v.getUElementByTagNameIndex(EXCHANGE_FILTER_EL, 0);
		}
		// Runs after the local fields are read, so the superclass load can trigger an instrument
		// change that consumes delayedExchangeFilterEl.
		super.loadSettings(v);
		// Without the info button the info area could not be opened, so it is always shown.
		if (!XTPMain.timeSales_showInfoButton) {
			setInfoShown(true);
		}
	}
	
	@Override
	public UElement saveSettings(UElement parentEl) {
		UElement viewEl = super.saveSettings(parentEl);
		if (viewEl != null) {
			// write minimum size (minimum volume)
			UElement filterEl = viewEl.createChildElement(TICK_FILTER_EL);
			if (XTPMain.timeSales_showMinSize) {
				filterEl.setAttribute(TICK_FILTER_MINIMUM_VOLUME_ATTR, (String)comb_minSize.getSelectedItem());
			}
			// write update mode (tick types)
			if (XTPMain.timeSales_showUpdateMode) {
				filterEl.setAttribute(TICK_FILTER_TICK_TYPES_ATTR, Integer.toString(comb_updmode.getSelectedIndex()));
			}
			// The exchange filter is only saved once a picker has been built for an instrument
			// with exchanges.
			if (filterExchange != null) {
				UElement exchangeFilterEl = viewEl.createChildElement(EXCHANGE_FILTER_EL);
				filterExchange.saveSettings(exchangeFilterEl);
			}
		}
		return viewEl;
	}
	
	@Override
	public Dimension getPreferredSize() {
		Dimension dim = super.getPreferredSize();
		// Enforces a minimum preferred width of 100 pixels.
		dim.width = Math.max(100, dim.width);
		return dim;
	}
	
    /**
     * Minimales Volumen der Time&Sales-J-Liste
     */
	public String getMinSizeFilter() {
		return (String)comb_minSize.getSelectedItem();
	}

    /**
     * Minimales Volumen der Time&Sales-J-Liste
     */
	public void setMinSizeFilter(String s) {
		if (s != null) {
			comb_minSize.setSelectedItem(s);
		}
	}
	
}
