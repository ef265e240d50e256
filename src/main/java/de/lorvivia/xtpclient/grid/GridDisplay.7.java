package de.lorvivia.xtpclient.grid;

import de.lorvivia.clienttoolkit.Util;
import de.lorvivia.clienttoolkit.layout.GBCHelper;
import de.lorvivia.clienttoolkit.layout.Lameout;
import de.lorvivia.clienttoolkit.plaf.sion.ScalableUISupport;
import de.lorvivia.toolkit.UElement;
import de.lorvivia.toolkit.history.HistTick;
import de.lorvivia.xtpclient.Account;
import de.lorvivia.xtpclient.CancelButtonPanel;
import de.lorvivia.xtpclient.ColorMapper;
import de.lorvivia.xtpclient.CompactLevelTwo;
import de.lorvivia.xtpclient.InstrumentExchange;
import de.lorvivia.xtpclient.OrderCheck;
import de.lorvivia.xtpclient.PositionPanel;
import de.lorvivia.xtpclient.QuickSizePicker;
import de.lorvivia.xtpclient.Style;
import de.lorvivia.xtpclient.XTPEnvironment;
import de.lorvivia.xtpclient.marketdata.Ticker;
import de.lorvivia.xtpclient.marketdata.TickerListener;
import de.lorvivia.xtpclient.orderentry.OrderRestrictionsCombo;
import de.lorvivia.xtpclient.orders.Order;
import de.lorvivia.xtpclient.orders.OrderManager;
import de.lorvivia.xtpclient.positions.PosEntry;
import de.lorvivia.xtpclient.settings.OrderFunction;
import de.lorvivia.xtpclient.settings.ViewSettings;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Stroke;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.ToolTipManager;

public class GridDisplay extends JComponent implements TickerListener,
		OrderManager.OrderChangeListener, CompactLevelTwo.OrderPerformer {
	private static final Font DEFAULT_FONT = new Font("Dialog", Font.PLAIN, 10);
	private static final Stroke SOLID_STROKE_BOLD = new BasicStroke(2.0f);

	private enum GhostSide {
		SELL,
		BUY,
		NONE
	}

	private final CancelButtonPanel cancelButtonPanel;
	private final JPanel positionsPanel;
	private final PositionPanel portfolioPositionPanel;
	private final PositionPanel rangePositionPanel;
	private final QuickSizePicker sizeAndOptionsPanel;
	private final OrderInfoPanel orderInfo = new OrderInfoPanel();

	private final XTPEnvironment environment;
	private final Refresher refresher;
	private GridHistory gridHistory;
	private GridRenderInfo currentGridRenderInfo;

	private CompactLevelTwo l2v = new CompactLevelTwo(this);

	private Color redBG;
	private Color greenBG;
	private ColorMapper blueMapper = null;
	private ColorMapper redMapper = null;
	private ColorMapper greenMapper = null;
	private ColorMapper redLastMapper = null;
	private ColorMapper greenLastMapper = null;

	private Ticker ticker;
	private Account account;
	private Style style;

	private Timer greyedOCOStopTimer = null;

	private final ScalableUISupport.ScaleCache scaleCache = new ScalableUISupport.ScaleCache(false);

	private final PropertyChangeListener stylePropertyChangeListener = new PropertyChangeListener() {
		@Override
		public void propertyChange(PropertyChangeEvent evt) {
			if (evt.getPropertyName().equals("tableCellFont")) {
				refresher.setFont(getStyledFont());
			}
		}
	};

	@Override
	public void doOrder(InstrumentExchange instrumentExchange, double price,
			boolean isSell, String clientSource) {
		// A size of zero or less cannot be sent. The user hears a beep and nothing is ordered.
		int size = getCurrentOrderSize();
		if (size <= 0) {
			Util.beep();
			return;
		}
		// Type 1 is sell and 0 is buy, the same coding getOwnOrders uses to filter orders.
		int type = isSell ? 1 : 0;
		int conf = checkConfOrder(isSell, price);

		OrderRestrictionsCombo.OrderRestriction rest = sizeAndOptionsPanel.getOrderRestriction();
		int sendWithRest = OrderCheck.checkOrderRestriction(this, ticker, rest);
		// Result 1 sends the order without its restriction, and result 2 cancels the order.
		if (sendWithRest == 1) {
			rest = null;
		} else if (sendWithRest == 2) {
			return;
		}

		String restID = null;
		if (rest != null) {
			restID = rest.getID();
		}
		// When the if-done check passes, the order carries close and stop legs; otherwise only the
		// OCO stop value goes with it.
		if (checkIfDoneOrder(isSell)) {
			OrderFunction.sendIfDoneOrder(environment, account,
					instrumentExchange, type, size, price,
					sizeAndOptionsPanel.getOrderExpiry(), restID,
					sizeAndOptionsPanel.getOCOStopValue(), false,
					sizeAndOptionsPanel.getCloseValue(), false,
					sizeAndOptionsPanel.getStopValue(), false, conf,
					clientSource);
		} else {
			OrderFunction.sendOrder(environment, account, instrumentExchange,
					type, size, price, sizeAndOptionsPanel.getOrderExpiry(),
					restID, sizeAndOptionsPanel.getOCOStopValue(), conf,
					clientSource);
		}
	}

	private List<Order> selectedBrackets = new ArrayList<Order>();

	@Override
	public void addNotify() {
		super.addNotify();
		ToolTipManager.sharedInstance().registerComponent(this);
		addMouseListener(environment.clickTradingMouseListener);
		Color bg = getBackground();
		// The mappers are created only once, on the first addNotify. Later re-adds keep the
		// colours derived from the background at that time.
		if (redMapper == null) {
			// Each base colour is the background nudged by 15 toward the hue, capped at 255. For
			// example, background red 250 gives 255.
			Color baseRed = new Color(Math.min(255, bg.getRed() + 15),
					bg.getGreen(), bg.getBlue());
			redMapper = new ColorMapper(baseRed, Color.RED, 128, 0.5);
		}
		if (greenMapper == null) {
			Color baseGreen = new Color(bg.getRed(), Math.min(255,
					bg.getGreen() + 15), bg.getBlue());
			greenMapper = new ColorMapper(baseGreen, Color.GREEN, 128, 0.5);
		}
		if (redLastMapper == null) {
			Color baseRed = new Color(Math.min(255, bg.getRed() + 15),
					bg.getGreen(), bg.getBlue());
			redLastMapper = new ColorMapper(baseRed, new Color(255, 128, 128),
					128, 0.5);
		}
		if (greenLastMapper == null) {
			Color baseGreen = new Color(bg.getRed(), Math.min(255,
					bg.getGreen() + 15), bg.getBlue());
			greenLastMapper = new ColorMapper(baseGreen, new Color(128, 255,
					128), 128, 0.5);
		}
		if (blueMapper == null) {
			Color baseBlue = new Color(bg.getRed(), bg.getGreen(), Math.min(
					255, bg.getBlue() + 15));
			blueMapper = new ColorMapper(baseBlue, Color.BLUE, 128, 0.5);
		}
		l2v.setColorMappers(redLastMapper, greenLastMapper, redMapper,
				greenMapper);
		// Fixed level 8 of each mapper serves as the plain red or green background.
		redBG = redMapper.getLevelColor(8);
		greenBG = greenMapper.getLevelColor(8);
		// The refresher gets the size now, because it may not receive a resize before the first
		// paint.
		refresher.setSize(getSize());
		ScalableUISupport.installScalableUI(this, scaleCache,
				propertyChangeHandler);
	}

	/**
	 * This undoes the listener and tooltip registrations made in addNotify, so a removed component
	 * is not kept alive by them.
	 */
	@Override
	public void removeNotify() {
		super.removeNotify();
		removeMouseListener(environment.clickTradingMouseListener);
		ToolTipManager.sharedInstance().unregisterComponent(this);
		ScalableUISupport.uninstallScalableUI(this, propertyChangeHandler);
	}

	public void addControlsToPanel(JPanel panel) {
		l2v.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseExited(MouseEvent e) {
				// Leaving the level-two view clears the hover type (-1), which ungreys if-done.
				setLastMouseOverOrderType(-1);
			}
		});
		l2v.addMouseMotionListener(new MouseMotionAdapter() {
			@Override
			public void mouseMoved(MouseEvent e) {
				setLastMouseOverOrderType(l2v.getOrderTypeForXY(e.getX(),
						e.getY()));
			}
		});
		panel.setLayout(new Lameout().north());
		panel.setName("GridDisplay_ControlPanel");
		panel.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
		GBCHelper outergc = new GBCHelper().y(0).insets(1, 0, 0, 0).fillH();
		panel.add(positionsPanel, outergc);
		panel.add(cancelButtonPanel, outergc.addY(1));
		panel.add(sizeAndOptionsPanel, outergc.addY(1));
		panel.add(l2v, outergc.addY(1));
		panel.add(orderInfo, outergc.addY(1).weighty(1.0).fillBoth().north());
	}

	@Override
	public Dimension getMinimumSize() {
		// 105 pixels for the fixed columns, plus the price column width. Before any render info
		// exists, 60 is used in its place.
		int minwidth = 105;
		if (currentGridRenderInfo != null) {
			minwidth += currentGridRenderInfo.getPriceFieldWidth();
		} else {
			minwidth += 60;
		}
		return new Dimension(minwidth, 100);
	}

	@Override
	public Dimension getPreferredSize() {
		return new Dimension(300, 300);
	}

	@Override
	public void orderBookChanged(Order o, boolean mayTriggerEvent) {
		// Copies the field once so the null check and the instrument comparison both see the same
		// history even if it is replaced concurrently.
		GridHistory currentGridHistory = gridHistory;
		if (currentGridHistory == null
				|| !o.getInstrumentExchangeID().equals(
						currentGridHistory.ticker.getInstrumentExchange()
								.getID())) {
			return;
		}

		// Button and text updates go through the event thread, because this listener can be called
		// from another thread. The refresher is told directly afterwards.
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				updateCancelButtons();
				orderInfo.updateText();
			}
		});

		refresher.orderBookChanged(o);
	}

	private static void rematchOpenOrders(OrderManager orderManager,
			GridHistory gridHistory, GridRenderInfo gri) {
		if (gridHistory == null) {
			return;
		}
		// All steps lose their orders first, so a step whose orders were filled or cancelled shows
		// nothing rather than stale entries.
		final Step[] steps = gri.steps;
		for (int c = 0; c < steps.length; c++) {
			steps[c].resetOrders();
		}
		Map<Order, Bracket> brackets = new HashMap<Order, Bracket>();
		Account acc = gridHistory.account;
		if (acc != null) {
			Set<Order> orders = orderManager.getActiveOrders(
					gridHistory.ticker.getInstrumentExchange(), acc);
			for (Order o : orders) {
				double p = getVisualOrderLimit(o);
				Step s = stepForPrice(steps, p);
				// Orders whose visual limit lies outside the rendered price range get no step, and
				// no bracket is built for them either.
				if (s == null) {
					continue;
				}
				s.addOrder(o);
				// Only if-done child legs (leg 1 or 2) lead to a bracket. It is keyed by the
				// parent, so the second leg of the same parent is skipped.
				if (o.getIfDoneLeg() != 1 && o.getIfDoneLeg() != 2) {
					continue;
				}
				Order parent = o.getIfDoneParent();
				if (parent == null) {
					continue;
				}
				Bracket b = brackets.get(parent);
				if (b != null) {
					continue;
				}
				b = Bracket.getBracket(parent, gri);
				if (b == null) {
					continue;
				}
				// A bracket with the same price range as one already stored is dropped, so two
				// parents covering identical prices draw only one bracket.
				boolean insert = true;
				for (Iterator<Bracket> it = brackets.values().iterator(); it
						.hasNext();) {
					if (it.next().hasSameRange(b)) {
						insert = false;
					}
				}
				if (insert) {
					brackets.put(parent, b);
				}
			}
		}
		// Replaced as a whole rather than changed in place, so a painter holding the old map never
		// sees it half rebuilt.
		gridHistory.brackets = brackets;
	}

	@Override
	public void setBounds(int x, int y, int width, int height) {
		super.setBounds(x, y, width, height);
	}

	@Override
	public void tickerChanged(Ticker which, int what, BitSet l2Bid,
			BitSet l2Ask) {
		// Only change flags in the 0x30002 mask are handled; all other ticker updates are dropped
		// before queueing a refresh. Bit 2 marks a new last trade, which is examined below.
		if ((what & 0x30002) == 0) {
			return;
		}
		refresher.queueChange(what);
		// Holds this component's lock while the current interval is written, so a history swapped
		// in by another thread is not mixed with ticks from a different ticker.
		synchronized (this) {
			GridHistory currentGridHistory = gridHistory;
			if (currentGridHistory == null
					|| currentGridHistory.ticker != which) {
				return;
			}
			if (l2Bid != null) {
				Ticker.ExtendedL2Tick[] b = which.getBidBook(account);
				if (b != null) {
					// Walks only the set bits of the changed-level mask, and stops at the book
					// length so a mask wider than the current book never indexes past it.
					for (int level = l2Bid.nextSetBit(0); level >= 0
							&& level < b.length; level = l2Bid
							.nextSetBit(level + 1)) {
						currentGridHistory.currentInterval.add(b[level].val,
								GridCell.Type.BID, b[level].size);
					}
				}
			}
			if (l2Ask != null) {
				Ticker.ExtendedL2Tick[] b = which.getAskBook(account);
				if (b != null) {
					for (int level = l2Ask.nextSetBit(0); level >= 0
							&& level < b.length; level = l2Ask
							.nextSetBit(level + 1)) {
						currentGridHistory.currentInterval.add(b[level].val,
								GridCell.Type.ASK, b[level].size);
					}
				}
			}
			if ((what & 2) != 0) {
				Ticker.AgingOwnOrderTick t = which.getLast();
				// Indicative last prices are left out of the grid history; only real trades are
				// counted as LAST.
				if (t != null && t.type != HistTick.Type.IND) {
					currentGridHistory.currentInterval.add(t.val,
							GridCell.Type.LAST, t.size);
				}
			}
		}
	}

	public void setPortfolioPosEntry(PosEntry portfolioPosEntry) {
		portfolioPositionPanel.setPosition(portfolioPosEntry);
		updateCancelButtons();
		updateIfDoneGreyState();
	}

	public void setRangePosEntry(PosEntry rangePosEntry) {
		rangePositionPanel.setPosition(rangePosEntry);
		updateCancelButtons();
		updateIfDoneGreyState();
		if (gridHistory != null) {
			refresher.setPositionOrders(rangePosEntry == null ? null
					: rangePosEntry.getOrders());
		}
		repaint();
	}

	private int lastMouseOverOrderType = -1;

	public void setLastMouseOverOrderType(int lastMouseOverOrderType) {
		this.lastMouseOverOrderType = lastMouseOverOrderType;
		updateIfDoneGreyState();
	}

	/**
	 * Greys the OCO stop for 5 seconds. Each call restarts the single-shot timer, so repeated
	 * calls extend the grey period.
	 */
	private void activateGreyedOCOStop() {
		sizeAndOptionsPanel.greyOCOStop(true);
		if (greyedOCOStopTimer == null) {
			greyedOCOStopTimer = new Timer(5000, new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					sizeAndOptionsPanel.greyOCOStop(false);
				}
			});
			greyedOCOStopTimer.setRepeats(false);
		}
		greyedOCOStopTimer.restart();
	}

	/**
	 * In opening-only mode, if-done is greyed when the hovered order type would not open a
	 * position. Type 0 checks the non-sell side and type 1 the sell side. Any other hover state
	 * ungreys it.
	 */
	private void updateIfDoneGreyState() {
		if (environment.getViewSettings().getGridViewSettings()
				.getIfDoneOrderCreationMode() == ViewSettings.IfDoneOrderCreationMode.OPENING_ONLY) {
			if (lastMouseOverOrderType == 0) {
				sizeAndOptionsPanel.greyIfDone(!rangePositionPanel
						.isOpenPosition(false));
				return;
			} else if (lastMouseOverOrderType == 1) {
				sizeAndOptionsPanel.greyIfDone(!rangePositionPanel
						.isOpenPosition(true));
				return;
			}
		}
		sizeAndOptionsPanel.greyIfDone(false);
	}

	private void updateCancelButtons() {
		OrderManager orderManager = environment.getOrderManager();
		cancelButtonPanel.updateCancelButtons(getOwnOrders(orderManager,
				gridHistory, CancelButtonPanel.OrderType.ALL), getOwnOrders(
				orderManager, gridHistory, CancelButtonPanel.OrderType.BUY),
				getOwnOrders(orderManager, gridHistory,
						CancelButtonPanel.OrderType.SELL));
	}

	public void loadSettings(UElement viewEl) {
		sizeAndOptionsPanel.load(viewEl);
	}

	public void saveSettings(UElement viewEl) {
		sizeAndOptionsPanel.save(viewEl);
	}

	private static List<Order> getOwnOrders(OrderManager orderManager,
			GridHistory gridHistory, CancelButtonPanel.OrderType orderType) {
		GridHistory currentGridHistory = gridHistory;
		if (currentGridHistory == null || currentGridHistory.ticker == null) {
			return Collections.emptyList();
		}
		InstrumentExchange instrumentExchange = currentGridHistory.ticker
				.getInstrumentExchange();
		List<Order> ownOrders = new ArrayList<Order>();
		Set<Order> activeOrders = orderManager.getActiveOrders(
				instrumentExchange, currentGridHistory.account);
		for (Order o : activeOrders) {
			boolean addCurrent = false;
			switch (orderType) {
			case ALL:
				addCurrent = true;
				break;
			case BUY:
				addCurrent = o.getType() == 0;
				break;
			case SELL:
				addCurrent = o.getType() == 1;
				break;
			default:
				break;
			}
			if (addCurrent) {
				ownOrders.add(o);
			}
		}
		return ownOrders;
	}

	private static void drawBrackets(Graphics2D g, GridRenderInfo gri,
			InstrumentExchange instrumentExchange, Map<Order, Bracket> brackets,
			List<Order> selectedBrackets, GhostSide gs) {

		if (brackets == null) {
			return;
		}
		g.setPaint(Color.WHITE);
		g.fillRect(gri.bracketFieldBuyOffset, 0, 12,
				(gri.numRows + 2) * gri.getCellHeight());
		g.fillRect(gri.bracketFieldSellOffset, 0, 12,
				(gri.numRows + 2) * gri.getCellHeight());
		List<Bracket> buyBrackets = new ArrayList<Bracket>();
		List<Bracket> sellBrackets = new ArrayList<Bracket>();
		int buyRectFrom = Integer.MAX_VALUE, buyRectTo = -1, sellRectFrom = Integer.MAX_VALUE, sellRectTo = -1;
		// sort each side by descending span
		for (Iterator<Bracket> itB = brackets.values().iterator(); itB
				.hasNext();) {
			Bracket b = itB.next();
			List<Bracket> targetlist = b.isSell() ? sellBrackets : buyBrackets;
			int i;
			for (i = 0; i < targetlist.size()
					&& b.getSpan() < targetlist.get(i).getSpan(); i++) {
				;
			}
			targetlist.add(i, b);
		}
		Composite oldComposite = g.getComposite();
		// A ghosted side is painted at 10% opacity. The composite is switched before each side and
		// restored at the end.
		if (gs == GhostSide.BUY) {
			g.setComposite(AlphaComposite
					.getInstance(AlphaComposite.SRC_OVER, 0.1f));
		}
		int slotcnt = 0;
		for (int i = 0; i < buyBrackets.size(); i++) {
			// Only three slots exist. The first two brackets get slots 0 and 1, and every further
			// one shares slot 2. For example, five brackets get slots 0, 1, 2, 2, 2.
			int s = slotcnt < 3 ? slotcnt : 2;
			slotcnt++;
			Bracket b = buyBrackets.get(i);
			b.assignSlot(s, gri, instrumentExchange);
			b.paintTo(g, Color.BLACK, gri);
			// Brackets drawn into the shared last slot are merged into one vertical extent, which
			// is overdrawn below as a grey box marking the overflow.
			if (slotcnt > 3) {
				if (b.getYFrom() < buyRectFrom) {
					buyRectFrom = b.getYFrom();
				}
				if (b.getYTo() > buyRectTo) {
					buyRectTo = b.getYTo();
				}
			}
		}
		if (slotcnt > 3) {
			g.setPaint(Color.LIGHT_GRAY);
			g.fillRect(gri.bracketFieldBuyOffset + 2, buyRectFrom + gri.offsY,
					7, buyRectTo - buyRectFrom);
			g.setColor(Color.BLACK);
			g.drawRect(gri.bracketFieldBuyOffset + 2, buyRectFrom + gri.offsY,
					7, buyRectTo - buyRectFrom);
		}
		if (gs == GhostSide.SELL) {
			g.setComposite(AlphaComposite
					.getInstance(AlphaComposite.SRC_OVER, 0.1f));
		} else {
			g.setComposite(oldComposite);
		}
		slotcnt = 0;
		for (int i = 0; i < sellBrackets.size(); i++) {
			int s = slotcnt < 3 ? slotcnt : 2;
			slotcnt++;
			Bracket b = sellBrackets.get(i);
			b.assignSlot(s, gri, instrumentExchange);
			b.paintTo(g, Color.BLACK, gri);
			if (slotcnt > 3) {
				if (b.getYFrom() < sellRectFrom) {
					sellRectFrom = b.getYFrom();
				}
				if (b.getYTo() > sellRectTo) {
					sellRectTo = b.getYTo();
				}
			}
		}
		if (slotcnt > 3) {
			g.setPaint(Color.LIGHT_GRAY);
			// A sell overflow box that starts at y 0 is not shifted by the vertical offset.
			int yF = sellRectFrom == 0 ? 0 : (sellRectFrom + gri.offsY);
			g.fillRect(gri.bracketFieldSellOffset + 2, yF, 7, sellRectTo
					- sellRectFrom);
			g.setColor(Color.BLACK);
			g.drawRect(gri.bracketFieldSellOffset + 2, yF, 7, sellRectTo
					- sellRectFrom);
		}
		g.setComposite(oldComposite);
		// Selected brackets are painted a second time with a 2px stroke, so they stand out on top
		// of the normal drawing.
		if (selectedBrackets != null) {
			Stroke oldStroke = g.getStroke();
			g.setStroke(SOLID_STROKE_BOLD);
			for (Iterator<Order> it = selectedBrackets.iterator(); it.hasNext();) {
				Bracket b = brackets.get(it.next());
				if (b != null) {
					b.paintTo(g, Color.BLACK, gri);
				}
			}
			g.setStroke(oldStroke);
		}
	}

	public void addSizeAndOptionPanelComponentListener(
			ComponentListener listener) {
		if (sizeAndOptionsPanel != null) {
			sizeAndOptionsPanel.addComponentListener(listener);
		}
	}

	private Font getStyledFont() {
		Font baseFont = style == null ? DEFAULT_FONT : style
				.getTableCellFont(style.getDescriptor()
						.getNonTableCellStyleIndex(0));
		// The scaled font is rebuilt only when the base font changes; otherwise the cached copy is
		// returned.
		if (!baseFont.equals(scaleCache.originalFont)) {
			scaleCache.originalFont = baseFont;
			scaleCache.scaledFont = ScalableUISupport.createScaledFont(
					baseFont, scaleCache.scaleFactor);
		}
		return scaleCache.scaledFont;
	}

	public void setStyle(Style style) {
		// The listener is detached from the old style first, so a style that is replaced no longer
		// updates this font.
		if (this.style != null) {
			this.style.removePropertyChangeListener(stylePropertyChangeListener);
		}
		this.style = style;
		refresher.setFont(getStyledFont());
		if (style != null) {
			style.addPropertyChangeListener(stylePropertyChangeListener);
		}
	}

	public Style getStyle() {
		return style;
	}

	public GridRenderInfo debugGetCurrentGridRenderInfo() {
		return currentGridRenderInfo;
	}

	public void debugRecentre() {
		refresher.recentre();
	}
}
