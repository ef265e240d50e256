/*
 * Shows a Level II quote table for one instrument exchange. The data lives in a LevelTwoModel,
 * which this view creates and disposes in cleanup. The constructor builds the table, the title-bar
 * toggles and the refresh button, and only then lets loadSettings restore the ECN-only and
 * full-depth filters from a saved L2Filter element, since that step selects buttons that must
 * already exist. Clicks on bid or ask cells go either to a CD order-entry mouse handler or to the
 * click-trading settings, chosen once by XTPMain.customer_cd. The toggles push their state to the
 * model, and saveSettings writes the same flags back.
 */
package de.lorvivia.xtpclient;

import de.lorvivia.clienttoolkit.dnd.DefaultTransferHandler;
import de.lorvivia.clienttoolkit.table.CellAlternation;
import de.lorvivia.clienttoolkit.table.GeneralTable;
import de.lorvivia.clienttoolkit.table.GeneralTableScrollPane;
import de.lorvivia.toolkit.UElement;
import de.lorvivia.xtpclient.cdorderentry.BuySell;
import de.lorvivia.xtpclient.cdorderentry.CDOrderEntryView;
import de.lorvivia.xtpclient.lookup.SwingInstrumentExchangeLookup;
import de.lorvivia.xtpclient.marketdata.Ticker;
import de.lorvivia.xtpclient.orders.Order;
import de.lorvivia.xtpclient.settings.ClickTradingSettings;
import de.lorvivia.xtpclient.table.QuoteAgingTableCellRenderer;
import de.lorvivia.xtpclient.table.XTPTableModel;

import java.awt.BorderLayout;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.EnumSet;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.JToggleButton;

/**
 * Level II View.
 *
 */
public final class LevelTwoView extends XTPView implements ClickTradingSettings.ClickTradingPerformer {

	/**
	 * Element and attribute names shared by loadSettings and saveSettings; renaming them stops
	 * older saved layouts from restoring their filter flags.
	 */
	private static final String L2_FILTER_EL = "L2Filter";
	private static final String L2_FILTER_ECN_ONLY_ATTR = "ecnOnly";
	private static final String L2_FILTER_FULL_DEPTH_ATTR = "fullDepth";

	/**
	 * Registers the view under the id "leveltwo" and flags it as needing both an instrument
	 * exchange and an account.
	 */
	private static final XTPView.Description<LevelTwoView> VIEW_DESCRIPTION = new XTPView.Description<>("leveltwo", "LevelTwoView.viewName", LevelTwoView.class, EnumSet.of(XTPView.Description.Flag.HAS_INSTRUMENTEXCHANGE, XTPView.Description.Flag.HAS_ACCOUNT), null, "leveltwo");

	public static XTPView.Description<LevelTwoView> getViewDescription() {
		return VIEW_DESCRIPTION;
	}

	/**
	 * Turns the view's table into a drag source that only copies. Each drag builds a
	 * TickerTransferable from the table and attaches the view's current instrument exchange
	 * lookup. It is static and takes any XTPView, so other views can install it on their own
	 * tables.
	 */
	public static void installCDTransferHandler(final XTPView view) {
		GeneralTable t = view.getStyledTable();
		t.setTransferHandler(new DefaultTransferHandler(null, null, DnDConstants.ACTION_COPY) {
			@Override
			protected Transferable createTransferable(JComponent c) {
				TickerTransferable tt = new TickerTransferable((JTable) c);
				tt.add(view.getInstrumentExchangeLookup());
				return tt;
			}
		});
		t.setDragEnabled(true);
	}

	/** The table. */
	private GeneralTable table;
	/** The data model of the table. */
	private LevelTwoModel model;
	private JToggleButton ecnonly;
	private JToggleButton fulldepth;
	private JButton refresh;


	/**
	 * initComponents has to run before loadSettings, because loadSettings selects the ecnonly and
	 * fulldepth toggles and shows or hides the refresh button created there.
	 */
	public LevelTwoView(XTPEnvironment environment, UElement viewEl) {
		super(environment, VIEW_DESCRIPTION);
		initComponents();
		loadSettings(viewEl);
	}


	@Override
	public void cleanup() {
		// Teardown is delegated to the model, which holds the quote data and the subscriptions
		// behind it.
		model.dispose();
	}


	/**
	 * 
	 * @param instrumentExchange
	 *            instrument exchange
	 */
	public void setInstrumentExchange(InstrumentExchange instrumentExchange) {
		model.setInstrumentExchange(instrumentExchange);
	}


	/**
	 * @param ecnOnly
	 *            show only market makers from ecns
	 */
	public void setECNonly(boolean ecnOnly) {
		model.setECNonly(ecnOnly);
	}


	/**
	 * @param fullDepth
	 *            true enables the full depth view
	 */
	public void setFullDepth(boolean fullDepth) {
		model.setFullDepth(fullDepth);
	}


	/**
	 * Triggers a refresh of the full depth data.
	 */
	public void refreshFullDepth() {
		model.refreshFullDepth();
	}


	/**
	 * Initialize all components.
	 */
	private void initComponents() {
		model = new LevelTwoModel(environment);
		// The tooltip only appears over click-trading columns while a ticker is loaded; otherwise
		// null means no tooltip. For an ask column the side flag passed is false, for a bid column
		// true. The number of own orders at the tick under the mouse is included in the text.
		table = new XTPUtilities.ClickTradingTable(environment.clickTradingMouseListener, model, LevelTwoModel.getClickTradingColumns()) {
			@Override
			public String getToolTipText(MouseEvent e) {
				final int columnModelIx = table.convertColumnIndexToModel(table.columnAtPoint(e.getPoint()));
				final Ticker ticker = model.getTicker();
				if (ticker != null && LevelTwoModel.isClickTradingColumn(columnModelIx)) {
					final Ticker.ExtendedL2Tick tick = model.getTickAt(table.rowAtPoint(e.getPoint()), columnModelIx);
					// A missing tick or a tick with no own orders both count as zero, so an empty
					// cell yields ownOrderCount 0.
					final Order[] ownOrders = tick == null ? null : tick.getOwnOrders();
					final int ownOrderCount = ownOrders == null ? 0 : ownOrders.length;
					return XTPUtilities.getClickTradingToolTipText(environment.getClickTradingSettings(), environment.getPriceCheckSettings(), ticker.getInstrumentExchange(), !LevelTwoModel.isAskColumn(columnModelIx), false, ownOrderCount);
				}
				return null;
			}
		};
		table.setName("level2Table");
		// Exactly one mouse handler is installed: CD mode adds drag-and-drop plus the CD
		// order-entry handler, while other customers get direct click trading.
		if (XTPMain.customer_cd) {
			installCDTransferHandler(this);
			table.addMouseListener(new CDTableMouseHandler(this) {
				@Override
				public BuySell getBuySellForColumn(int columnModelIx) {
					// Only the bid price column maps to BUY and only the ask price column to SELL;
					// every other column gives null.
					if (LevelTwoModel.COLUMN_DEFS[columnModelIx] == LevelTwoModel.COLUMN_DEF_BID_PRICE) {
						return BuySell.BUY;
					}
					if (LevelTwoModel.COLUMN_DEFS[columnModelIx] == LevelTwoModel.COLUMN_DEF_ASK_PRICE) {
						return BuySell.SELL;
					}
					return null;
				}
				@Override
				public void setPriceAndSize(int columnModelIx, int rowModelIx, BuySell orderType, CDOrderEntryView orderEntryView) { }
			});
		} else {
			table.addMouseListener(new MouseAdapter() {
				public void mouseReleased(MouseEvent e) {
					// columnAtPoint and rowAtPoint return -1 when the release lands outside any
					// column or row, so both are checked before the model is asked for a tick.
					final int columnModelIx = table.convertColumnIndexToModel(table.columnAtPoint(e.getPoint()));
					if (columnModelIx == -1 || !LevelTwoModel.isClickTradingColumn(columnModelIx)) {
						return;
					}
					final int rowIx = table.rowAtPoint(e.getPoint());
					if (rowIx == -1) {
						return;
					}
					final Ticker.ExtendedL2Tick tick = model.getTickAt(rowIx, columnModelIx);
					final Order[] ownOrders = tick == null ? null : tick.getOwnOrders();
					// The earlier check already guarantees a click-trading column, so any column
					// that is not an ask column is treated as bid.
					final int colType = LevelTwoModel.isAskColumn(columnModelIx) ? ClickTradingSettings.COLTYPE_ASK : ClickTradingSettings.COLTYPE_BID;
					// This view is passed as the ClickTradingPerformer, and the action is tagged
					// with the view id plus ":click", which gives "leveltwo:click".
					environment.getClickTradingSettings().doAction(LevelTwoView.this, e, account, model.getTicker(), ownOrders, tick, colType, false, VIEW_DESCRIPTION.getID() + ":click");
				}
			});
		}

		// Quote cells get the aging renderer, and model changes are forwarded to the flash
		// listener so updated cells can be highlighted.
		table.setDefaultRenderer(LevelTwoModel.QuoteValue.class, new QuoteAgingTableCellRenderer(environment));
		model.addTableModelListener(new XTPTableModel.FlashTableModelListener(environment, model));

		// The table accepts no drops. Rows are selectable only in CD mode, the same mode that
		// installs the drag handler. The alternation callback returns false for every cell, so no
		// cell is shaded as alternate.
		table.setDropTarget(null);
		table.setColumnSelectionAllowed(false);
		table.setRowSelectionAllowed(XTPMain.customer_cd);
		table.setCellAlternation(new CellAlternation() {
			public boolean isCellAlternate(GeneralTable t, int r, int c) {
				return false;
			}
		});

		add(new GeneralTableScrollPane(table), BorderLayout.CENTER);

		XTPTitleComponent titleComponent = getTBMXTitleComponent();

		ecnonly = new JToggleButton(Messages.getString("LevelTwoView.ecnOnlyButtonText"));
		ecnonly.setName("l2ECNOnly");
		titleComponent.addFilterComponent(ecnonly);
		ecnonly.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				setECNonly(ecnonly.isSelected());
			}
		});
		// The toggle is created and wired even when hidden by configuration, because loadSettings
		// and saveSettings check the same flag before touching it.
		ecnonly.setVisible(XTPMain.leveltwo_showECNOnly);

		fulldepth = new JToggleButton(Messages.getString("LevelTwoView.fullDepthButtonText"));
		fulldepth.setName("l2FullDepth");
		titleComponent.addFilterComponent(fulldepth);
		fulldepth.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				setFullDepth(fulldepth.isSelected());
				// The refresh button follows the full-depth toggle, because refreshFullDepth only
				// concerns full-depth data. It starts hidden and is also synced in loadSettings.
				refresh.setVisible(fulldepth.isSelected());
			}
		});
		fulldepth.setVisible(XTPMain.leveltwo_showFullDepth);

		refresh = new JButton(Messages.getString("LevelTwoView.refreshButtonText"));
		refresh.setName("l2Refresh");
		titleComponent.addFilterComponent(refresh);
		refresh.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				refreshFullDepth();
			}
		});
		refresh.setVisible(false);
	}


	@Override
	public GeneralTable getStyledTable() {
		return table;
	}


	@Override
	public void loadSettings(UElement viewEl) {
		super.loadSettings(viewEl);
		// When configuration hides the info button (see createTBMXTitleComponent), the info area
		// is forced on, since there is no button left to toggle it.
		if (!XTPMain.leveltwo_showInfoButton) {
			setInfoShown(true);
		}
		if (viewEl == null) {
			return;
		}
		// Only the first L2Filter element is read, and missing attributes default to false. A flag
		// whose toggle is hidden by configuration is neither restored nor applied, matching
		// saveSettings, which writes only the visible flags.
		final UElement filterEl = viewEl.getUElementByTagNameIndex(L2_FILTER_EL, 0);
		if (filterEl != null) {
			if (XTPMain.leveltwo_showECNOnly) {
				ecnonly.setSelected(filterEl.getBooleanAttribute(L2_FILTER_ECN_ONLY_ATTR, false));
				setECNonly(ecnonly.isSelected());
			}
			if (XTPMain.leveltwo_showFullDepth) {
				fulldepth.setSelected(filterEl.getBooleanAttribute(L2_FILTER_FULL_DEPTH_ATTR, false));
				setFullDepth(fulldepth.isSelected());
				refresh.setVisible(fulldepth.isSelected());
			}
		}
	}


	@Override
	protected XTPTitleComponent createTBMXTitleComponent() {
		final XTPTitleComponent titleComponent = super.createTBMXTitleComponent();
		titleComponent.getInfoButton().setVisible(XTPMain.leveltwo_showInfoButton);
		titleComponent.getInstrumentExchangePicker().setVisible(XTPMain.leveltwo_showInstrumentExchange);
		return titleComponent;
	}


	@Override
	public UElement saveSettings(UElement parentEl) {
		final UElement viewEl = super.saveSettings(parentEl);
		// The superclass may return null, and then no filter element is written. Boolean.toString
		// writes "true" or "false", which getBooleanAttribute reads back in loadSettings.
		if (viewEl != null) {
			final UElement filterEl = viewEl.createChildElement(L2_FILTER_EL);
			if (XTPMain.leveltwo_showECNOnly) {
				filterEl.setAttribute(L2_FILTER_ECN_ONLY_ATTR, Boolean.toString(ecnonly.isSelected()));
			}
			if (XTPMain.leveltwo_showFullDepth) {
				filterEl.setAttribute(L2_FILTER_FULL_DEPTH_ATTR, Boolean.toString(fulldepth.isSelected()));
			}
		}
		return viewEl;
	}


	public void quoteDisconnected() {
	}


	@Override
	public void accountChanged(Account account) {
		model.setAccount(account);
	}


	@Override
	public void instrumentExchangeLookupChanged(SwingInstrumentExchangeLookup lookup) {
		// A null lookup clears the instrument exchange in the model.
		setInstrumentExchange(lookup == null ? null : lookup.getInstrumentExchange());
	}


	@Override
	public void fillOrderBook(Account account, InstrumentExchange instrumentExchange, int type, double price, int size, String restrictions) {
		// The request is dropped when no order line is available. A negative size or price leaves
		// that field as resetAllButSymbol left it; for example, price -1.0 sets size only. Focus
		// ends on the size field.
		OrderEntryPanel orderLine = ensureOrderLine();
		if (orderLine == null) {
			return;
		}
		// The reset comes first, so values from an earlier order do not carry into this one; the
		// symbol is then set explicitly anyway.
		orderLine.resetAllButSymbol();
		orderLine.setAccount(account);
		orderLine.setType(type);
		orderLine.setSymbol(instrumentExchange);
		orderLine.setRestrictions(restrictions);
		if (size >= 0) {
			orderLine.setSize(size);
		}
		if (price >= 0.0) {
			orderLine.setPrice(price);
		}
		orderLine.setFocusToSize();
	}


	@Override
	public XTPView getReferenceView() {
		return this;
	}

}
