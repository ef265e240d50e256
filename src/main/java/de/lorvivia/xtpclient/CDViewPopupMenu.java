/*
 * Builds the right-click menu shown in trading views for one instrument on one exchange and,
 * optionally, one order. The constructor picks the items from the type of the calling view. Order
 * book views get order actions, and every other view gets buy and sell entries. Every view gets
 * the "open in" section, and order book and portfolio views also get table export and printing.
 * Each action opens a new view in the caller's worksheet through createViewForInstrumentExchange,
 * which copies the caller's account. The quote sheet submenu is refilled in show, so it lists the
 * quote sheets that exist when the menu opens.
 */
package de.lorvivia.xtpclient;

import de.lorvivia.clienttoolkit.CDCSVConfigurationDialog;
import de.lorvivia.clienttoolkit.CSVConfigurationDialog;
import de.lorvivia.clienttoolkit.Util;
import de.lorvivia.clienttoolkit.table.GeneralTable;
import de.lorvivia.toolkit.SortedList;
import de.lorvivia.xtpclient.cdorderentry.BuySell;
import de.lorvivia.xtpclient.cdorderentry.CDOrderEntryView;
import de.lorvivia.xtpclient.filter.FilterInstrument;
import de.lorvivia.xtpclient.filter.NewsFilter;
import de.lorvivia.xtpclient.lookup.SwingInstrumentExchangeLookup;
import de.lorvivia.xtpclient.orders.Order;
import de.lorvivia.xtpclient.orders.OrderStatus;

import java.awt.Component;
import java.awt.Desktop;
import java.awt.FileDialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.net.URI;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JTable;

public class CDViewPopupMenu extends JPopupMenu {
	protected final XTPView view;
	protected final InstrumentExchange instrumentExchange;
	protected final Order order;
	/**
	 * Cached null check of instrumentExchange. When it is false, items that need an instrument are
	 * added but disabled rather than left out.
	 */
	protected final boolean instrumentExchangeAvailable;
	/**
	 * Order sizes preset in order entry views opened by the buy and sell items. 0 means no preset,
	 * and the constructor rejects negative values.
	 */
	protected final int defaultSellSize, defaultBuySize;
	/**
	 * Set only by addOpenInPopupMenuItems. If that method does not run, this stays null and show
	 * skips the refill.
	 */
	protected JMenu openInQSMenu;
	
	/**
	 * Menu action that opens an order entry view prefilled with the order side and, when
	 * configured, the default size for that side.
	 */
	protected class CreateOrderAction extends AbstractAction {
		private BuySell orderType;

		public CreateOrderAction(BuySell orderType) {
			super(orderType == BuySell.BUY ? 
					Messages.getString("CDViewPopupMenu.buyMenuText") : Messages.getString("CDViewPopupMenu.sellMenuText"));
			this.orderType = orderType;
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			CDOrderEntryView cdoev = createViewForInstrumentExchange(instrumentExchange,
					CDOrderEntryView.VIEW_DESCRIPTION);
			cdoev.setOrder1BuySell(orderType);
			// A default of 0 leaves the size as the new view sets it. For example, a sell with
			// defaultSellSize 100 presets 100, while a buy with defaultBuySize 0 keeps the view's
			// own size.
			if (orderType == BuySell.SELL && defaultSellSize > 0) {
				cdoev.setOrder1Size(defaultSellSize);
			} else if (orderType == BuySell.BUY && defaultBuySize > 0) {
				cdoev.setOrder1Size(defaultBuySize);
			}
			// Focus moves to the size spinner after open, so the user can type a quantity at once.
			cdoev.open();
			cdoev.requestFocusForSubcomponent(CDOrderEntryView.InitiallyFocusableSubcomponentType.SIZE_SPINNER);
		}

	}

	/**
	 * Generic action that opens the given view type for the menu's instrument, labelled with the
	 * view description's name.
	 */
	protected class OpenViewAction extends AbstractAction {
		private XTPView.Description<? extends XTPView> viewDescription;

		public OpenViewAction(XTPView.Description<? extends XTPView> viewDescription) {
			super(viewDescription.getName());
			this.viewDescription = viewDescription;
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			createViewForInstrumentExchange(instrumentExchange, viewDescription);
		}
	}

	public CDViewPopupMenu(XTPView view) {
		this(view, null, null);
	}

	public CDViewPopupMenu(XTPView view, InstrumentExchange instrumentExchange) {
		this(view, instrumentExchange, null);
	}

	public CDViewPopupMenu(XTPView view, InstrumentExchange instrumentExchange, Order order) {
		this(view, instrumentExchange, order, 0, 0);
	}
	
	/**
	 * A null instrumentExchange or order is allowed and only disables or omits the items that need
	 * it. A null view or a negative default size throws before any item is added.
	 */
	public CDViewPopupMenu(XTPView view, InstrumentExchange instrumentExchange, Order order,
			int defaultSellSize, int defaultBuySize) {
		if (view == null) {
			throw new NullPointerException("view");
		}
		if (defaultBuySize < 0) {
			throw new IllegalArgumentException("defaultBuySize (" + defaultBuySize + ") < 0");
		}
		if (defaultSellSize < 0) {
			throw new IllegalArgumentException("defaultSellSize (" + defaultSellSize + ") < 0");
		}
		this.defaultBuySize = defaultBuySize;
		this.defaultSellSize = defaultSellSize;
		this.view = view;
		this.instrumentExchange = instrumentExchange;
		this.order = order;
		instrumentExchangeAvailable = instrumentExchange != null;

		// Order book views get no buy and sell items. With no order, this branch adds nothing at
		// all.
		if (view instanceof OrderBookView) {
			if (order != null) {	
				if (view.getEnvironment().getDebugSettings().isDebugMode()) { // only shown in debug mode
					JMenuItem item = add(OrderMenu.createOrderInfoAction(view, order));
					item.setName("showOrderInfoItem");
				}
				
				// Editing is offered only while the order's snapshot reports it as activatable.
				if (order.getSnapshot().isActivatable()) addModifyOrderPopupMenuItems();
				OrderStatus orderStatus = order.getSnapshot().getExtendedStatus();
				// Repeating is offered only for orders in a final state: rejected, expired,
				// cancelled or filled.
				if (orderStatus == OrderStatus.TERMINATED_REJECTED || 
						orderStatus == OrderStatus.EXPIRED || orderStatus == OrderStatus.CANCELED || 
						orderStatus == OrderStatus.FILLED) {
					addRepeatOrderPopupMenuItems();
				}
			}
		} else { // if (view instanceof OrderBookView) ... else
			addCreateOrderPopupMenuItems();
		}
		addOpenInPopupMenuItems();

		if (view instanceof OrderBookView || view instanceof PortfolioView) {
			addSeparator();
			addExportTableMenuItems();
		}
	}
	@Override
	public void show(Component invoker, int x, int y) {
		// The environment's quote sheet list can change between openings, so the submenu is
		// refilled right before each display.
		if (openInQSMenu != null) {
			updateOpenInQSMenu();
		}
		super.show(invoker, x, y);
	}

	protected void addCreateOrderPopupMenuItems() {
		JMenuItem item = add(new CreateOrderAction(BuySell.BUY));
		item.setName("createBuyOrderItem");
		item.setEnabled(instrumentExchangeAvailable);
		item = add(new CreateOrderAction(BuySell.SELL));
		item.setName("createSellOrderItem");
		item.setEnabled(instrumentExchangeAvailable);
		addSeparator();
	}

	protected void addModifyOrderPopupMenuItems() {
		JMenuItem item = add(new AbstractAction(
				Messages.getString("CDViewPopupMenu.editOrderMenuText")) {

				@Override
				public void actionPerformed(ActionEvent e) {
					CDOrderEntryView.showForEditOrder(view, order);
				}
			});
		item.setName("changeOrderItem");
		addSeparator();
	}

	protected void addRepeatOrderPopupMenuItems() {
		JMenuItem item = add(new AbstractAction(
				Messages.getString("CDViewPopupMenu.repeatOrderMenuText")) {
				@Override
				public void actionPerformed(ActionEvent e) {
					CDOrderEntryView.showForRepeatOrder(view, order);
				}
			});
		item.setName("repeatOrderItem");
		addSeparator();
	}

	protected void addOpenInPopupMenuItems() {
		// A disabled bold heading comes first, then the entries for related views. The entry for
		// the caller's own view type is left out; for example, a level two view does not offer
		// level two.
		JMenuItem item = add("<html><B>" + Messages.getString("CDViewPopupMenu.openInMenuText") + "</html>");
		item.setName("openInItem");
		item.setEnabled(false);
		openInQSMenu = new JMenu(QuoteSheetView.getViewDescription().getName());
		openInQSMenu.setName("openInQuotesheetMenu");
		add(openInQSMenu);
		openInQSMenu.setEnabled(instrumentExchangeAvailable);
		
		if (view instanceof OrderBookView) {
			// Unlike the buy and sell items, this entry opens order entry without a preset side
			// and gives focus to the buy radio button.
			item = add(new OpenViewAction(CDOrderEntryView.VIEW_DESCRIPTION) {
				@Override
				public void actionPerformed(ActionEvent e) {
					CDOrderEntryView view = createViewForInstrumentExchange(instrumentExchange,
							CDOrderEntryView.VIEW_DESCRIPTION);
					view.open();
					view.requestFocusForSubcomponent(CDOrderEntryView.InitiallyFocusableSubcomponentType.BUY_RADIO_BUTTON);
				}
			});
			item.setName("openOrderItem");
			item.setEnabled(instrumentExchangeAvailable);
		}

		if (!(view instanceof LevelTwoView)) {
			item = add(new OpenViewAction(LevelTwoView.getViewDescription()));
			item.setName("openInLevel2Item");
			item.setEnabled(instrumentExchangeAvailable);
		}
		if (!(view instanceof TimeSalesView)) {
			item = add(new OpenViewAction(TimeSalesView.getViewDescription()));
			item.setName("openInTimeNSalesItem");
			item.setEnabled(instrumentExchangeAvailable);
		}
		if (!(view instanceof AllExchangesView)) {
			item = add(new OpenViewAction(AllExchangesView.VIEW_DESCRIPTION));
			item.setName("openInAllExchangesItem");
			item.setEnabled(instrumentExchangeAvailable);
		}
		// News gets a filter on top of the lookup. The instrument sub-filter first rejects every
		// instrument and then accepts only this one, so the new view is limited to this
		// instrument's news.
		item = add(NewsView.getViewDescription().getName());
		item.setName("openInNewsItem");
		item.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent e) {
				NewsView newsView = createViewForInstrumentExchange(instrumentExchange, NewsView.getViewDescription());
				NewsFilter filter = new NewsFilter();
				FilterInstrument filterInstrument = (FilterInstrument) filter.getSubFilter("instrument");
				filterInstrument.rejectAllInstruments();
				filterInstrument.acceptInstrument(instrumentExchange.getInstrument());
				newsView.setFilter(filter);
			}
		});
		item.setEnabled(instrumentExchangeAvailable);
		item = add(new OpenViewAction(ChartView.getViewDescription()));
		item.setName("openInChartItem");
		item.setEnabled(instrumentExchangeAvailable);
		
		// Browser support is checked here once to set the enabled state, and checked again on each
		// click.
		boolean browserEnabled = false;
		if (Desktop.isDesktopSupported()) {
			Desktop desktop = Desktop.getDesktop();
			browserEnabled = desktop.isSupported(Desktop.Action.BROWSE);
		}
		
		// The WKN is read once, when the menu is built. Without it, the informer item is disabled
		// and its action returns at once.
		final String wkn = instrumentExchange == null ? null : instrumentExchange.getWKN();
		item = add(new AbstractAction(Messages.getString("CDViewPopupMenu.openInInformerMenuText")) {
			@Override
			public void actionPerformed(ActionEvent e) {
				if (!Desktop.isDesktopSupported() || wkn == null) {
					return;
				}
				Desktop desktop = Desktop.getDesktop();
				if (!desktop.isSupported(Desktop.Action.BROWSE)) {
					return;
				}
				try {
					URI uri = new URI("https://broker.example/inf/html/detail/main.html?wpkennung=" + wkn);
					Desktop.getDesktop().browse(uri);
				} catch (Exception e1) {
				}
			}
		});
		item.setName("openInInformerItem");
		item.setEnabled(browserEnabled && wkn != null);
	}

	/**
	 * Both items fetch the caller's styled table at click time and do nothing when it is null.
	 */
	protected void addExportTableMenuItems() {
		JMenuItem item = add(Messages.getString("CDViewPopupMenu.exportAsCSVMenuText"));
		item.setName("exportToCSVItem");
		item.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				GeneralTable table = view.getStyledTable();
				
				if (table != null) {
					CSVConfigurationDialog.CSVConfig csvConfig = CDCSVConfigurationDialog.show(table);
					// A null config means the CSV dialog was dismissed. The file dialog is shown
					// only after a config is chosen.
					if(csvConfig == null)
						return;
					
					FileDialog dialog = new FileDialog(JOptionPane.getFrameForComponent(view), null, FileDialog.SAVE);
					// Suggested name: view title, a dash, the formatted current date and ".csv".
					// The result is passed through Util.sanitizeFilename before it is shown in the
					// dialog.
					String suggestedFileName = view.getTitle() + "-" + Util.formatDate(new Date()) + ".csv"; //$NON-NLS-1$ //$NON-NLS-2$
					suggestedFileName = Util.sanitizeFilename(suggestedFileName, false);
					dialog.setFile(suggestedFileName);
					dialog.setVisible(true);
					// A null file name means the save dialog was cancelled.
					if(dialog.getFile() == null)
						return;

					File file = new File(dialog.getDirectory(), dialog.getFile());

					PrintStream out;
					try {
						out = new PrintStream(new FileOutputStream(file));
					}
					catch(FileNotFoundException exc) {
						// If the file cannot be opened for writing, the exception is logged under
						// the table's class name and nothing is exported.
						Logger.getLogger(table.getClass().getName()).log(Level.WARNING, "THROW", exc); //$NON-NLS-1$
						return;
					}
					table.exportCSV(out, csvConfig.fieldDelimiter, csvConfig.textDelimiter, csvConfig.exportTableHeaders);
					// Closing the stream after the export flushes the written rows to the file.
					out.close();
				}
			}
		});

		item = add(Messages.getString("XTPView.printTableMenuText"));
		item.setName("printItem");
		item.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				GeneralTable table = view.getStyledTable();
				
				if (table != null) {
					// The account's display text and the view type's name are passed to printTable
					// along with the fit-width mode.
					String accountName = XTPUtilities.makeAccountDisplayText(view.getAccount());
					XTPView.printTable(table, JTable.PrintMode.FIT_WIDTH, accountName, view.getDescription().getName());
				}
			}
		});
	}

	private void updateOpenInQSMenu() {
		// Refills the submenu from scratch. It adds an item that opens a new quote sheet view,
		// then one item for each quote sheet in the environment that has a non-empty name.
		openInQSMenu.removeAll();
		JMenuItem item = openInQSMenu.add(Messages.getString("CDViewPopupMenu.newQSMenuText"));
		item.setName("openInNewQSItem");
		item.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				QuoteSheetView qsv = createViewForInstrumentExchange(instrumentExchange,
						QuoteSheetView.getViewDescription());
				QuoteSheetModel qsm = qsv.getQuoteSheet();
				qsm.addTicker(new SwingInstrumentExchangeLookup(instrumentExchange), 0, 9, true);
			}
		});
		SortedList<QuoteSheetModel> quotesheets = view.getEnvironment().getQuotesheets();
		// The separator is added only when the environment has any quote sheets.
		if (!quotesheets.isEmpty())
			openInQSMenu.addSeparator();
		for (final QuoteSheetModel qsm : quotesheets) {
			String qsName = qsm.getName();
			if (qsName == null || qsName.isEmpty())
				continue; // don't show empty QS names
			item = openInQSMenu.add(qsName);
			item.setName("openIn" + qsName + "QSItem");
			item.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					// are there existing QuoteSheetViews?
					QuoteSheetView qsv = null;
					// Searches the caller's worksheet for views already showing this quote sheet
					// model, compared by identity. Each match is brought to front and activated,
					// and qsv keeps the last one.
					for (XTPView v : view.getWorksheet().getViews()) {
						if (v instanceof QuoteSheetView && qsm == ((QuoteSheetView) v).getQuoteSheet()) {
							qsv = (QuoteSheetView) v;
							qsv.toFront();
							qsv.setActive(true);
						}
					}

					// if not -> new QuoteSheetView
					if (qsv == null) {
						// With no such view, a new quote sheet view is created and bound to this
						// model.
						qsv = createViewForInstrumentExchange(instrumentExchange,
								QuoteSheetView.getViewDescription());
						qsv.setQuoteSheet(qsm);
					}

					// The ticker is added to the model, whether its view was found or newly
					// created.
					qsm.addTicker(new SwingInstrumentExchangeLookup(instrumentExchange), 0, 9, true);
				}
			});
		}
	}

	/**
	 * Creates a view of the given type in the caller's worksheet through the caller's environment,
	 * and copies the caller's account to it. The return type follows the description's type.
	 */
	private <T extends XTPView> T createViewForInstrumentExchange(InstrumentExchange instrumentExchange,
			XTPView.Description<T> viewDescription) {
		T newView = view.getEnvironment().createView(view.getWorksheet(), viewDescription, null);
		newView.setAccount(view.getAccount());
		// Quote sheet views get no lookup; instead, callers add the instrument as a ticker to the
		// quote sheet model.
		if (viewDescription != QuoteSheetView.getViewDescription()) {
			newView.setInstrumentExchangeLookup(new SwingInstrumentExchangeLookup(instrumentExchange));
		}
		return newView;
	}

}
