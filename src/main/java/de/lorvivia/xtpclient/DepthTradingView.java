/*
 * Provides a depth-of-market trading view that places orders by clicking the bid or ask size cells
 * of a depth table at that row's price, next to a compact time-and-sales view. A side panel holds
 * profit and net-size labels for the whole portfolio and for the selected history range, a
 * stop-market switch, a quick size picker and three cancel buttons. Two positions models, one with
 * portfolio and one without, share one table-model listener that refreshes the labels. An
 * order-manager listener refreshes the cancel-button totals. Each change of instrument, account or
 * filter rebuilds a single filter that restricts the depth model and both positions models to the
 * current instrument and account.
 */
package de.lorvivia.xtpclient;

import de.lorvivia.clienttoolkit.Util;
import de.lorvivia.clienttoolkit.table.CellAlternation;
import de.lorvivia.clienttoolkit.table.GeneralTable;
import de.lorvivia.toolkit.UElement;
import de.lorvivia.toolkit.history.HistoryRange;
import de.lorvivia.xtpclient.filter.DepthTradingFilter;
import de.lorvivia.xtpclient.filter.Filter;
import de.lorvivia.xtpclient.filter.FilterAccount;
import de.lorvivia.xtpclient.filter.FilterInstrument;
import de.lorvivia.xtpclient.lookup.SwingInstrumentExchangeLookup;
import de.lorvivia.xtpclient.marketdata.Ticker;
import de.lorvivia.xtpclient.orderentry.OrderSizeSpinner;
import de.lorvivia.xtpclient.orders.Order;
import de.lorvivia.xtpclient.orders.OrderManager;
import de.lorvivia.xtpclient.positions.PosEntry;
import de.lorvivia.xtpclient.settings.OrderFunction;
import de.lorvivia.xtpclient.settings.PriceCheckSettings;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JSplitPane;
import javax.swing.SwingUtilities;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;

/**
 * View for trading with buy/sell-pills
 */
public class DepthTradingView extends XTPView 
{
	/**
	 * Registry entry for this view type; its ID is "depthtrading" and is also used as the
	 * client-source tag on cancels and orders sent from here.
	 */
	private static final Description<DepthTradingView> VIEW_DESCRIPTION;
	static 
	{
		// Built once in a static initializer so every instance and the static getter share the
		// same description object.
		VIEW_DESCRIPTION = new Description<DepthTradingView>( "depthtrading", "DepthTradingView.viewName", DepthTradingView.class,
			EnumSet.of( Description.Flag.HAS_INSTRUMENTEXCHANGE, Description.Flag.HAS_ACCOUNT, Description.Flag.HAS_RANGE,
				Description.Flag.REQUIRES_ACCOUNT, Description.Flag.REQUIRES_EXPLICIT_ENABLE ), null, "depth" );
	}
	
	/**
	 * Returns the view description
	 * @return view description
	 */
	public static Description<DepthTradingView> getViewDescription() {
		return VIEW_DESCRIPTION;
	}
	
	/**
	 * Side-panel size chooser: a size spinner plus preset buttons, a button that copies the
	 * absolute portfolio net size, and a button that clears the size; the spinner value is what
	 * pill clicks order.
	 */
	private class QuickSizePickerOld extends JPanel 
	{
		private OrderSizeSpinner sizeSpinner;
		/**
		 * Kept as a field so setOpenSize can enable or disable the Pos button.
		 */
		private OpenSizeAction openSizeAction;
		
		/**
		 * Starts disabled and is enabled only after setOpenSize receives a non-zero net size.
		 */
		public class OpenSizeAction extends AbstractAction 
		{
			public OpenSizeAction() {
				super( "Pos" );
				setEnabled( false );
			}

			public void actionPerformed( ActionEvent e ) {
				QuickSizePickerOld.this.openSize();
			}
		}
		
		public class ClearSizeAction extends AbstractAction 
		{
			public ClearSizeAction() {
				super( "Clear" );
			}

			public void actionPerformed( ActionEvent e ) {
				QuickSizePickerOld.this.clearSize();
			}
		}
		
		/**
		 * One preset button; the amount is both the button caption and the value applied.
		 */
		public class AddSizeAction extends AbstractAction 
		{
			int size;
			
			public AddSizeAction( int size ) {
				super( Integer.toString ( size ) );
				this.size = size;
			}

			/**
			 * Shift-click adds the preset to the current size, a plain click replaces it, e.g.
			 * spinner at 10: shift-click on 5 gives 15, a plain click on 5 gives 5.
			 */
			public void actionPerformed( ActionEvent e ) {
				if( ( e.getModifiers() & ActionEvent.SHIFT_MASK ) != 0 ) {
					QuickSizePickerOld.this.addSize( size );
				} else {
					QuickSizePickerOld.this.setAbsSize( size );
				}
			}
		}
		
		/**
		 * Absolute net size copied into the spinner by the Pos button; 0 until setOpenSize is
		 * called.
		 */
		private int openSize = 0;
		
		/**
		 * Stores the magnitude so a short position also yields a positive order size, e.g. -30
		 * stores 30 and enables Pos; 0 disables it.
		 */
		public void setOpenSize( int openSize ) {
			this.openSize = Math.abs( openSize );
			openSizeAction.setEnabled( openSize != 0 );
		}
		
		public void openSize() {
			sizeSpinner.setValue( openSize );
		}
		
		public void setAbsSize( int abs ) {
			sizeSpinner.setValue( abs );
		}
		
		public void addSize( int delta ) {
			sizeSpinner.setValue( sizeSpinner.getSizeAsInt() + delta );
		}
		
		public void clearSize() {
			sizeSpinner.setValue( 0 );
		}
		
		public int getCurrentSize() {
			return sizeSpinner.getSizeAsInt();
		}
		
		public QuickSizePickerOld( XTPEnvironment environment ) {
			initComponents( environment );
		}
		
		/**
		 * Grid layout: the spinner spans both columns on row 0, then the presets sit in pairs 1/5,
		 * 10/50, 100/500 and 1000/5000 on rows 1 to 4, and Pos and Clear share row 5.
		 */
		private void initComponents( XTPEnvironment environment ) {
			setLayout( new GridBagLayout() );
			GridBagConstraints gbc = new GridBagConstraints();
			gbc.weightx = 1.0;
			gbc.weighty = 0;
			gbc.fill = GridBagConstraints.BOTH;
			gbc.gridwidth = 2;
			gbc.insets = new Insets( 2, 2, 2, 2 );
			add( sizeSpinner = new OrderSizeSpinner( environment, null ), gbc );
			gbc.gridy = 1;
			gbc.gridwidth = 1;
			add( new JButton( new AddSizeAction( 1 ) ), gbc );
			gbc.gridx = 1;
			add( new JButton( new AddSizeAction( 5 ) ), gbc );
			gbc.gridy = 2;
			gbc.gridx = 0;
			add( new JButton( new AddSizeAction( 10 ) ), gbc );
			gbc.gridx = 1;
			add( new JButton( new AddSizeAction( 50 ) ), gbc );
			gbc.gridy = 3;
			gbc.gridx = 0;
			add( new JButton( new AddSizeAction( 100 ) ), gbc );
			gbc.gridx = 1;
			add( new JButton( new AddSizeAction( 500 ) ), gbc );
			gbc.gridy = 4;
			gbc.gridx = 0;
			add( new JButton( new AddSizeAction( 1000 ) ), gbc );
			gbc.gridx = 1;
			add( new JButton( new AddSizeAction( 5000 ) ), gbc );
			gbc.gridy = 5;
			gbc.gridx = 0;
			add( new JButton( openSizeAction = new OpenSizeAction( ) ), gbc );
			gbc.gridx = 1;
			add( new JButton( new ClearSizeAction( ) ), gbc );
		}
		
		/**
		 * Reports the preferred size as the maximum so the picker does not claim more room than
		 * its buttons need.
		 */
		@Override
		public Dimension getMaximumSize() {
			return super.getPreferredSize();
		}
	}
	
	/**
	 * Shared by both positions models; the event source tells which set of labels to refresh, so
	 * each model only updates its own labels.
	 */
	private TableModelListener positionsModelListener = new TableModelListener() { 
		public void tableChanged( TableModelEvent e ) {
			final Object model = e.getSource();
			if( model == portfolioPositionsModel ) {
				updatePortfolioPosEntry( getPortfolioPosEntry() );
			} else if( model == rangePositionsModel ) {
				updateRangePosEntry( getRangePosEntry() );
			}
		}
	};
	
	private OrderManager.OrderChangeListener orderChangeListener = new OrderManager.OrderChangeListener() {

		// The work runs later on the Swing event thread because it touches buttons. Only orders
		// for this view's account and current instrument and exchange trigger a recount.
		public void orderBookChanged( final Order o, boolean mayTriggerEvent ) {
			SwingUtilities.invokeLater( new Runnable() {
				public void run() {
					if( !isRelevantOrder( o ) ) {
						return;
					}
					updateCancelButtons();
				}
			});
		}
	};
	
	/**
	 * Cancels all own orders recorded at one depth tick. It does nothing when no tick exists at
	 * that price or the tick has no own orders.
	 */
	private static void cancelTickOwnOrders( PriceCheckSettings priceCheckSettings, Ticker.AgingOwnOrderTick tick ) {
		if( tick == null ) {
			return;
		}
		final Order[] ownOrders = tick.getOwnOrders();
		if( ownOrders == null || ownOrders.length == 0 ) {
			return;
		}
		OrderFunction.cancelOrders( priceCheckSettings, ownOrders, 0, false, "depth:tickOwn" );
	}
	
	private MouseAdapter tableMouseListener = new MouseAdapter() {
		// Pressed, released and clicked events all come here, but every branch acts only on
		// MOUSE_CLICKED, so a click performs its action once. Hits below the last row give a
		// negative row and are ignored.
		private void checkEvent( MouseEvent e ) {
			final GeneralTable tab = (GeneralTable) e.getSource();
			final int rowViewIx = tab.rowAtPoint( e.getPoint() );
			final int colViewIx = tab.columnAtPoint( e.getPoint() );
			final int clickColumn = tab.convertColumnIndexToModel( colViewIx );
			if( rowViewIx >= 0 ) {
				// The row is converted to the model index before asking the depth model for its
				// price, so sorting or filtering of the view cannot pick the wrong price.
				final int rowModelIx = tab.convertRowIndexToModel( rowViewIx );
				switch( clickColumn ) {
				case DepthModel.IX_OWNORDERS:
					// Storniere alle eigenen Orders bei diesem Preis
					if( e.getID() == MouseEvent.MOUSE_CLICKED && e.getButton() == MouseEvent.BUTTON1 ) {
						// Left click in the own-orders column cancels own orders at that row's
						// price in both own-order books, which are read with the false and the
						// true flag. Nothing happens without a ticker or for a non-positive price.
						final Ticker t = model.getTicker();
						if( t == null ) {
							break;
						}
						final double price = model.getPriceAtRow( rowModelIx );
						if( price <= 0 ) {
							break;
						}
						PriceCheckSettings priceCheckSettings = environment.getPriceCheckSettings();
						cancelTickOwnOrders( priceCheckSettings, Ticker.getTickForPrice( model.getOwnOrderBook( false ), price ) );
						cancelTickOwnOrders( priceCheckSettings, Ticker.getTickForPrice( model.getOwnOrderBook( true ), price ) );
					}
					break;
					
				case DepthModel.IX_BIDSIZE:
				case DepthModel.IX_ASKSIZE:
					// Pill geklickt: Order zum Preis der Zeile
					if( e.getID() == MouseEvent.MOUSE_CLICKED ) {
						final InstrumentExchange instrumentExchange = model.getInstrumentExchange();
						// A size of 0 (e.g. after Clear) or no selected instrument makes the pill
						// click a no-op instead of sending an order.
						final int size = quickSizePicker.getCurrentSize();
						if( instrumentExchange == null || size <= 0 ) {
							break;
						}
						// The bid size column maps to TYPE_BUY and the ask size column to TYPE_SELL. These are the same
						// type codes used by the Cancel Buys (0) and Cancel Sells (1) buttons.
						final int type = clickColumn == DepthModel.IX_BIDSIZE ? Order.TYPE_BUY : Order.TYPE_SELL;
						// Resolves to "depthtrading:tbClk", which tags orders sent by a table
						// click.
						final String clientSource = VIEW_DESCRIPTION.getID() + ":tbClk";
						// The check box decides between a stop order and a limit order. The row's
						// price is passed in both cases, and the size is re-read from the picker.
						if( stopMarketCheckBox.isSelected()) {
							// Stop market order
							OrderFunction.sendStopOrder( environment, getAccount(), instrumentExchange, type, quickSizePicker.getCurrentSize(), 0, model.getPriceAtRow( rowModelIx ), null, null, 0, false, 0, false, 0, clientSource );
						} else {
							// Normal Limit order
							OrderFunction.sendOrder( environment, getAccount(), instrumentExchange, type, quickSizePicker.getCurrentSize(), model.getPriceAtRow( rowModelIx ), null, null, 0, 0, clientSource );
						}
					}
					break;
				
				case DepthModel.IX_PRICE:
					if( e.getID() == MouseEvent.MOUSE_CLICKED ) {
						// Right click re-centres on the last price and fires a full table refresh
						// only when centreLast reports a change. Any other button centres the
						// table on the clicked row's price.
						if( e.getButton() == MouseEvent.BUTTON3 ) {
							// Rechter Mausklick: Zentriert letzten
							if( model.centreLast() ) {
								model.fireTableDataChanged();
							}
						} else {
							model.centrePrice( model.getPriceAtRow( rowModelIx ) );
						}
					}
					break;
				}
				
			}
		}
		
		public void mousePressed( MouseEvent e ) {
			checkEvent( e );
		}
		
		public void mouseReleased( MouseEvent e ) {
			checkEvent( e );
		}
		
		public void mouseClicked( MouseEvent e ) {
			checkEvent( e );
		}
	};
	
	private GeneralTable table;
	
	/**
	 * Depth ladder model shown in the table; it also supplies row prices, the ticker and own-order
	 * books to the mouse handler.
	 */
	private DepthModel model;
	/**
	 * Includes the portfolio; feeds the Profit and Net Size labels and the Pos button size.
	 */
	private PositionsModel portfolioPositionsModel;
	/**
	 * Excludes the portfolio and receives the view's history range in rangeChanged; feeds the
	 * Range labels.
	 */
	private PositionsModel rangePositionsModel;
	private TimeSalesView timeSalesView;
	
	private JLabel portfolioNetSizeLabel;
	private JLabel portfolioProfitLabel;
	private JLabel rangeNetSizeLabel;
	private JLabel rangeProfitLabel;
	/**
	 * When selected, pill clicks send stop orders instead of limit orders.
	 */
	private JCheckBox stopMarketCheckBox;
	
	private JButton cancelBuysButton;
	private JButton cancelSellsButton;
	private JButton cancelAllButton;
	private QuickSizePickerOld quickSizePicker;
	
	/**
	 * Creates a view
	 * 
	 * @param viewEl corresponding client view element from client settings file (<code>null</code> if a new view is created)
	 */
	public DepthTradingView( XTPEnvironment environment, UElement viewEl ) {
		// Components must exist before settings are loaded and before updateFilter, which hands
		// the filter to the models. The order listener is added last and is removed again in
		// cleanup. A brand-new view, which has no settings element, starts with its info area
		// shown.
		super( environment, VIEW_DESCRIPTION );

		initComponents();
		loadSettings( viewEl );
		if( viewEl == null ) {
			setInfoShown( true );
		}
		updateFilter();
		environment.getOrderManager().addOrderChangeListener( orderChangeListener );
	}
	
	private void initComponents() {
		model = new DepthModel( environment );
		// Both positions models get the same listener and their own DatastateHandler; they differ
		// only in the portfolio flag and, later, the range.
		portfolioPositionsModel = new PositionsModel( environment );
		portfolioPositionsModel.addTableModelListener( positionsModelListener );
		portfolioPositionsModel.addDatastateListener( new DatastateHandler() );
		portfolioPositionsModel.setIncludePortfolio( true );
		rangePositionsModel = new PositionsModel( environment );
		rangePositionsModel.addTableModelListener( positionsModelListener );
		rangePositionsModel.addDatastateListener( new DatastateHandler() );
		rangePositionsModel.setIncludePortfolio( false );
		
		// The table is placed directly in a grid-bag panel rather than a scroll pane, so its
		// header has to be added as a separate component above it.
		final JPanel tablePanel = new JPanel( new GridBagLayout() );
		table = new GeneralTable( model );
		table.setName( "table" );
		// Cells holding DM_PriceDaySize values get their own renderer.
		table.setDefaultRenderer( DepthModel.DM_PriceDaySize.class, new PriceDaySizeRenderer() );
		table.setCellSelectionEnabled( false );
		table.setCellAlternation( new CellAlternation() {
			public boolean isCellAlternate( GeneralTable table, int rowViewIndex, int columnViewIndex ) {
				// only row 14 is drawn alternated
				return rowViewIndex == 14;
			}
		});
		// Clicks drive ordering, cancelling and centring through tableMouseListener.
		table.addMouseListener( tableMouseListener );
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.weightx = 1.0;
		gbc.weighty = 0;
		gbc.fill = GridBagConstraints.BOTH;
		gbc.gridy = 0;
		tablePanel.add( table.getTableHeader(), gbc );
		gbc.gridy++;
		tablePanel.add( table, gbc );
		gbc.gridy++;
		gbc.weighty = 1;
		// Glue with weighty 1 takes the spare height so the table and header stay at their
		// preferred height at the top.
		tablePanel.add( Box.createVerticalGlue(), gbc );
		// Preferred width is the minimum width plus 150 pixels, which keeps the compact
		// time-and-sales pane narrow.
		timeSalesView = new TimeSalesView( getEnvironment(), null ) {
			@Override
			public Dimension getPreferredSize() {
				final Dimension min = getMinimumSize();
				min.width += 150;
				return min;
			}
		};
		timeSalesView.setName( "timeSalesView" );
		timeSalesView.hideControls();
		timeSalesView.setColumnMap( TimeSalesView.COLUMNMAP_COMPACT );
		
		final JSplitPane bothTables = new JSplitPane( JSplitPane.HORIZONTAL_SPLIT, true, tablePanel, timeSalesView );
		bothTables.setOneTouchExpandable( true );
		// Resize weight 1 gives extra width to the depth table side when the split pane grows.
		bothTables.setResizeWeight( 1 );
		add( bothTables, BorderLayout.CENTER );
		
		JPanel leftPanel = new JPanel();
		leftPanel.setLayout( new GridBagLayout() );
		gbc = new GridBagConstraints();
		gbc.weightx = 1;
		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.anchor = GridBagConstraints.EAST;
		// Captions go in column 0 aligned right and their value labels in column 1 aligned left,
		// forming four rows.
		leftPanel.add( new JLabel( "Profit: " ), gbc );
		gbc.gridy++;
		leftPanel.add( new JLabel( "Net Size: " ), gbc );
		gbc.gridy++;
		leftPanel.add( new JLabel( "Range Profit: " ), gbc );
		gbc.gridy++;
		leftPanel.add( new JLabel( "Range Net Size: " ), gbc );
		gbc.gridy = 0;
		gbc.gridx = 1;
		gbc.anchor = GridBagConstraints.WEST;
		leftPanel.add( portfolioProfitLabel = new JLabel(), gbc );
		gbc.gridy++;
		leftPanel.add( portfolioNetSizeLabel = new JLabel(), gbc );
		gbc.gridy++;
		leftPanel.add( rangeProfitLabel = new JLabel(), gbc );
		gbc.gridy++;
		leftPanel.add( rangeNetSizeLabel = new JLabel(), gbc );
		
		gbc.gridx = 0;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		// -1 is GridBagConstraints.RELATIVE, so each following component spanning both columns is
		// placed below the previous one.
		gbc.gridy = -1;
		gbc.gridwidth = 2;
		leftPanel.add( new JSeparator(), gbc );
		leftPanel.add( stopMarketCheckBox = new JCheckBox( "Stop Market" ), gbc );
		stopMarketCheckBox.setName( "stopMarketCheckBox" );
		leftPanel.add( quickSizePicker = new QuickSizePickerOld( getEnvironment() ), gbc );
		quickSizePicker.setName( "quickSizePicker" );
		// Starts with an order size of 1 so a pill click works without first choosing a size.
		quickSizePicker.setAbsSize( 1 );
		// This glue pushes the cancel buttons to the bottom of the panel.
		gbc.weighty = 1;
		leftPanel.add( Box.createVerticalGlue(), gbc );
		
		gbc.weighty = 0;
		gbc.insets = new Insets( 2, 2, 2, 2 );
		
		leftPanel.add( cancelBuysButton = new JButton(), gbc );
		cancelBuysButton.setName( "cancelBuysButton" );
		leftPanel.add( cancelSellsButton = new JButton(), gbc );
		cancelSellsButton.setName( "cancelSellsButton" );
		leftPanel.add( cancelAllButton = new JButton(), gbc );
		cancelAllButton.setName( "cancelAllButton" );
		
		// Type 0 cancels buys and type 1 cancels sells; type -1 is treated by findActiveOrders as
		// every type.
		cancelBuysButton.addActionListener( new ActionListener() {
			public void actionPerformed( ActionEvent e ) {
				cancelAllOrdersOfType( 0 );
			}
		});
		cancelSellsButton.addActionListener( new ActionListener() {
			public void actionPerformed( ActionEvent e ) {
				cancelAllOrdersOfType( 1 );
			}
		});
		cancelAllButton.addActionListener( new ActionListener() {
			public void actionPerformed( ActionEvent e ) {
				cancelAllOrdersOfType( -1 );
			}
		});
		add( leftPanel, BorderLayout.WEST );
		// Called with null to show "..." placeholders and the initial cancel-button counts before
		// any position data arrives.
		updatePortfolioPosEntry( null );
		updateRangePosEntry( null );
	}
	
	@Override
	public void cleanup() {
		// Undoes the constructor's registrations and stops the embedded time-and-sales view; the
		// order listener would otherwise keep calling this view after it closes.
		timeSalesView.windowClosed();
		rangePositionsModel.dispose();
		portfolioPositionsModel.dispose();
		environment.getOrderManager().removeOrderChangeListener( orderChangeListener );
	}

	/**
	 * Relevant means the order's account is the same object as the view's account and it matches
	 * both the exchange and the instrument ID of the current lookup. A null order or a missing
	 * lookup or instrument makes it irrelevant.
	 */
	private boolean isRelevantOrder( Order o ) {
		if( o != null && o.getAccount() == account ) {
			// same account, need instrument exchange
			final SwingInstrumentExchangeLookup lookup = getInstrumentExchangeLookup();
			if( lookup == null ) {
				return false;
			}
			final InstrumentExchange ie = lookup.getInstrumentExchange();
			if( ie == null ) {
				return false;
			}
			// Needs same exchange
			if( o.getExchange() != ie.getExchange() ) {
				return false;
			}
			// Needs same instrument
			if( !o.getInstrumentID().equals( ie.getInstrument().getID() ) ) {
				return false;
			}
			return true;
		}
		return false;
	}
	
	/**
	 * Returns the portfolio position for the current instrument, or null when no instrument is
	 * selected.
	 */
	private PosEntry getPortfolioPosEntry( ) {
		final SwingInstrumentExchangeLookup iel = getInstrumentExchangeLookup();
		if( iel == null ) {
			return null;
		}
		final InstrumentExchange ie = iel.getInstrumentExchange();
		if( ie == null ) {
			return null;
		}
		return portfolioPositionsModel.getPosEntry( ie.getInstrument() );
	}
	
	private PosEntry getRangePosEntry( ) {
		final SwingInstrumentExchangeLookup iel = getInstrumentExchangeLookup();
		if( iel == null ) {
			return null;
		}
		final InstrumentExchange ie = iel.getInstrumentExchange();
		if( ie == null ) {
			return null;
		}
		return rangePositionsModel.getPosEntry( ie.getInstrument() );
	}
	
	/**
	 * Adds up the current open size of active orders of one type (-1 for all) for this instrument
	 * and account, e.g. buys open 3 and 2 give 5. No orders gives zero.
	 */
	private BigDecimal countActiveOrderOpenSize( int type ) {
		final Order[] orders = findActiveOrders( type );
		if( orders == null ) {
			return BigDecimal.ZERO;
		}
		long sum = 0;
		for( int i = 0; i < orders.length; i++ ) {
			if( orders[i].isActive() && ( type == -1 || type == orders[i].getType() ) ) {
				sum += orders[i].getCurrentOpenSize();
			}
		}
		return BigDecimal.valueOf( sum );
	}
	
	/**
	 * Collects active orders of a type for this instrument and account. It returns null rather
	 * than an empty array when there is no lookup, no instrument or no match, so callers test for
	 * null.
	 */
	private Order[] findActiveOrders( int type ) {
		if( instrumentExchangeLookup == null ) {
			return null;
		}
		final InstrumentExchange instrumentExchange = instrumentExchangeLookup.getInstrumentExchange();
		if( instrumentExchange == null ) {
			return null;
		}
		Collection<Order> typeOrders = new ArrayList<Order>();
		final Set<Order> activeOrders = environment.getOrderManager().getActiveOrders( instrumentExchange, account );
		for( Order o : activeOrders ) {
			if( o.isActive() && ( type == -1 || o.getType() == type ) ) {
				typeOrders.add( o );
			}
		}
		if( typeOrders.size() == 0 ) {
			return null;
		}
		return typeOrders.toArray( new Order[typeOrders.size()] );
	}
	
	/**
	 * Cancels every active order of the given type for the current instrument and account, tagged
	 * with the view ID, and does nothing when none exist.
	 */
	private void cancelAllOrdersOfType( int type ) {
		final Order[] typeOrdersA = findActiveOrders( type );
		if( typeOrdersA == null ) {
			return;
		}
		OrderFunction.cancelOrders( environment.getPriceCheckSettings(), typeOrdersA, 0, false, VIEW_DESCRIPTION.getID() );
	}
	
	/**
	 * Shows the range profit and net size, or "..." when there is no position. It always recounts
	 * the cancel buttons as well.
	 */
	private void updateRangePosEntry( PosEntry posEntry ) {
		if( posEntry != null ) {
			rangeProfitLabel.setText( posEntry.getProfitValue( posEntry.getLocalPriceStats() ).getText() );
			rangeNetSizeLabel.setText( Util.formatSize( posEntry.netSize ) );
		} else {
			rangeProfitLabel.setText( "..." );
			rangeNetSizeLabel.setText( "..." );
		}
		updateCancelButtons();
	}
	
	/**
	 * Each button shows its open size and is enabled only when that size is positive. Cancel All
	 * shows the sum of buys and sells, e.g. 5 plus 2 gives "Cancel All (7)".
	 */
	private void updateCancelButtons() {
		final BigDecimal buyWorkingSize = countActiveOrderOpenSize( 0 );
		final BigDecimal sellWorkingSize = countActiveOrderOpenSize( 1 );
		
		cancelBuysButton.setText( "Cancel Buys (" + Util.formatSize( buyWorkingSize ) + ")" );
		cancelBuysButton.setEnabled( buyWorkingSize.signum() > 0 );
		cancelSellsButton.setText( "Cancel Sells (" + Util.formatSize( sellWorkingSize ) + ")" );
		cancelSellsButton.setEnabled( sellWorkingSize.signum() > 0 );
		final BigDecimal allWorkingSize = buyWorkingSize.add( sellWorkingSize );
		cancelAllButton.setText( "Cancel All ("+ Util.formatSize( allWorkingSize ) + ")" );
		cancelAllButton.setEnabled( allWorkingSize.signum() > 0 );
	}
	
	/**
	 * Besides the two portfolio labels, this sets the size the Pos button copies. A missing
	 * position sets it to 0, which disables Pos.
	 */
	private void updatePortfolioPosEntry( PosEntry posEntry ) {
		BigDecimal openSize;
		if( posEntry != null ) {
			portfolioProfitLabel.setText( posEntry.getProfitValue( posEntry.getLocalPriceStats() ).getText() );
			// Like the range label, this uses the BigDecimal overload, so fractional sizes are shown.
			portfolioNetSizeLabel.setText( Util.formatSize( posEntry.netSize ) );
			openSize = posEntry.netSize;
		} else {
			portfolioProfitLabel.setText( "..." );
			portfolioNetSizeLabel.setText( "..." );
			openSize = BigDecimal.ZERO;
		}
		// intValueExact throws ArithmeticException if the net size has a fraction or does not fit
		// in an int. In that case the Pos button is disabled.
		try {
			// A whole net size such as -20 becomes 20 in the picker via setOpenSize.
			quickSizePicker.setOpenSize( openSize.intValueExact() );
		} catch( ArithmeticException ex ) {
			quickSizePicker.setOpenSize( 0 );
		}
	}
	
	/**
	 * Re-entry guard for updateFilter.
	 */
	boolean updating;
	@Override
	public void filterChanged( Filter filter, int changeType ) {
		updateFilter();
	}
	
	private void updateFilter() {
		// A call that arrives while an update is running returns at once, so nested filter
		// notifications do not restart the rebuild.
		if( updating ) {
			return;
		}
		updating = true;

		// No need to filter by exchange
		if( this.filter == null ) {
			// The filter is created lazily on first use; the cast below expects getFilter to
			// return this DepthTradingFilter.
			this.filter = new DepthTradingFilter();
		}
		
		final SwingInstrumentExchangeLookup iel = getInstrumentExchangeLookup();
		final InstrumentExchange ie;
		if( iel == null ) {
			ie = null;
		} else {
			ie = iel.getInstrumentExchange();
		}
		
		final DepthTradingFilter filter = (DepthTradingFilter) getFilter();
		final FilterInstrument filterInstrument = (FilterInstrument) filter.getSubFilter( "instrument" );
		// Rejecting everything first means that with no instrument selected the models see no
		// instrument at all rather than a stale one.
		filterInstrument.rejectAllInstruments();
		if( ie != null ) {
			filterInstrument.acceptInstrument( ie.getInstrument() );
		}
		final FilterAccount filterAccount = (FilterAccount) filter.getSubFilter( "account" );
		// Same pattern for the account: reject all, then accept only the current account if there
		// is one.
		filterAccount.rejectAllAccounts();
		Account account = getAccount();
		if( account != null ) {
			filterAccount.acceptAccount( getAccount() );
		}

		// All three models receive the same filter object.
		portfolioPositionsModel.setFilter( filter );
		rangePositionsModel.setFilter( filter );
		model.setFilter( filter );
		
		updating = false;
	}

	@Override
	public HistoryRange getDefaultRange() {
		return HistoryRange.TODAY;
	}
	
	/**
	 * Only the range positions model follows the range; the portfolio model and depth model are
	 * unaffected.
	 */
	@Override
	public void rangeChanged( HistoryRange range ) {
		rangePositionsModel.setRange( range );
	}
	
	/**
	 * A null lookup clears the depth model's instrument. The time-and-sales view follows the same
	 * lookup, and the filter is rebuilt for the new instrument.
	 */
	@Override
	public void instrumentExchangeLookupChanged( SwingInstrumentExchangeLookup lookup ) {
		final InstrumentExchange ie = lookup == null ? null : lookup.getInstrumentExchange();
		model.setInstrumentExchange( ie );
		timeSalesView.instrumentExchangeLookupChanged( lookup );
		updateFilter();
	}
	
	/**
	 * The depth model gets the new account before the filter is rebuilt around the view's account.
	 */
	@Override
	public void accountChanged( Account account ) {
		model.setAccount( account );
		updateFilter();
	}

	/**
	 * The depth table is the table styling is applied to.
	 */
	@Override
	public GeneralTable getStyledTable() {
		return table;
	}
}
