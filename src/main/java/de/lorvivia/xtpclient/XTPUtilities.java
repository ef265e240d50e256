package de.lorvivia.xtpclient;

import com.ibm.icu.text.MessageFormat;

import de.lorvivia.clienttoolkit.table.GeneralTable;
import de.lorvivia.clienttoolkit.table.GeneralTableModel;
import de.lorvivia.toolkit.history.HistoryMarker;
import de.lorvivia.toolkit.history.HistoryPeriod;
import de.lorvivia.toolkit.history.HistoryRange;
import de.lorvivia.xtpclient.grid.GridDisplay;
import de.lorvivia.xtpclient.lookup.Lookup;
import de.lorvivia.xtpclient.marketdata.Ticker;
import de.lorvivia.xtpclient.marketdata.TickerListener;
import de.lorvivia.xtpclient.settings.ClickTradingSettings;
import de.lorvivia.xtpclient.settings.PriceCheckSettings;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.font.FontRenderContext;
import java.awt.font.TextLayout;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.text.DateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Set;
import java.util.logging.Level;

import javax.swing.JComponent;
import javax.swing.ToolTipManager;
import javax.swing.plaf.basic.BasicHTML;
import javax.swing.table.TableColumnModel;
import javax.swing.text.View;

/**
 * This class contains random helping methods.
 *
 */
public final class XTPUtilities {
	// ********************************************************************************

	public static boolean shouldShowClickTradingWithCosts(ClickTradingSettings clickTradingSettings, PriceCheckSettings priceCheckSettings, boolean gridDisplay) {
		// Costs are never shown while the global switch is off, whatever the settings say.
		if (!XTPMain.explicitOrderCreationCosts_enabled) {
			return false;
		} else if (gridDisplay) {
			return !priceCheckSettings.isGridLadderOrderCreationAlwaysConfirmed();
		} else {
			// Non-grid click trading shows costs only when orders are created immediately without
			// a warning every time; disabled or always-warning modes already involve confirmation.
			switch (clickTradingSettings.getImmediateOrderCreationStatus()) {
				case DISABLED:
				case ENABLED_ALWAYS_WITH_WARNING:
					return false;
				default:
					return true;
			}
		}
	}

	public static class ToolTipCustomDelayHandler extends MouseAdapter {
		public final int dismissDelay;
		public final int initialDelay;
		public final int reshowDelay;

		public ToolTipCustomDelayHandler(int dismissDelay, int initialDelay, int reshowDelay) {
			this.dismissDelay = dismissDelay;
			this.initialDelay = initialDelay;
			this.reshowDelay = reshowDelay;
		}

		/**
		 * Subclasses override this to keep the default tooltip delays for some components.
		 */
		public boolean shouldApplyCustomDelay(MouseEvent e) {
			return true;
		}

		@Override
		public void mousePressed(MouseEvent e) {
			updateToolTip(e.getComponent());
		}

		@Override
		public void mouseEntered(MouseEvent e) {
			if (!shouldApplyCustomDelay(e)) {
				return;
			}
			ToolTipManager.sharedInstance().setDismissDelay(this.dismissDelay);
			ToolTipManager.sharedInstance().setInitialDelay(this.initialDelay);
			ToolTipManager.sharedInstance().setReshowDelay(this.reshowDelay);
		}

		@Override
		public void mouseExited(MouseEvent e) {
			// Leaving restores the global delays, since ToolTipManager is shared and the custom
			// values would otherwise apply to every component.
			XTPMain.resetTooltipDelays();
			hideToolTip();
		}
	}

	public static class ClickTradingMouseListener extends XTPUtilities.ToolTipCustomDelayHandler {
		private final ClickTradingSettings clickTradingSettings;
		private final PriceCheckSettings priceCheckSettings;

		public ClickTradingMouseListener(ClickTradingSettings clickTradingSettings, PriceCheckSettings priceCheckSettings) {
			// Tooltip appears at once and stays until the mouse leaves.
			super(Integer.MAX_VALUE, 0, 0);
			this.clickTradingSettings = clickTradingSettings;
			this.priceCheckSettings = priceCheckSettings;
		}

		@Override
		public boolean shouldApplyCustomDelay(MouseEvent e) {
			return shouldShowClickTradingWithCosts(this.clickTradingSettings, this.priceCheckSettings, e.getComponent() instanceof GridDisplay);
		}
	}

	/**
	 * Moving, resizing, showing or hiding changes what lies under a stationary mouse, so the
	 * tooltip is refreshed without any mouse movement.
	 */
	public static final ComponentListener CLICK_TRADING_COMPONENT_LISTENER = new ComponentListener() {
		@Override
		public void componentShown(ComponentEvent e) {
			updateToolTip(e.getComponent());
		}

		@Override
		public void componentResized(ComponentEvent e) {
			updateToolTip(e.getComponent());
		}

		@Override
		public void componentMoved(ComponentEvent e) {
			updateToolTip(e.getComponent());
		}

		@Override
		public void componentHidden(ComponentEvent e) {
			updateToolTip(e.getComponent());
		}
	};

	/**
	 * <p>Force-updates the tool tip for a component by sending a synthetic mouse-moved event
	 * at the current mouse position to the {@link ToolTipManager}.</p>
	 *
	 * @param comp the component triggering the tooltip update logic
	 * @return {@code true} if the tooltip was updated, {@code false} if it was not (maybe because the mouse
	 * is outside of its bounds)
	 */
	public static boolean updateToolTip(Component comp) {
		if (comp == null) return false;
		// Null when the pointer is outside the component or the component is not showing; then no
		// event is sent.
		Point mousePosition = comp.getMousePosition();
		if (mousePosition == null) return false;
		final MouseEvent mouseEvent = new MouseEvent(
				comp,
				MouseEvent.MOUSE_MOVED,
				System.currentTimeMillis(),
				0,
				mousePosition.x, mousePosition.y,
				0,
				false
		);
		ToolTipManager.sharedInstance().mouseMoved(mouseEvent);
		return true;
	}

	public static void hideToolTip() {
		// toggling the enabled state hides a currently shown tool tip
		final boolean oldEnabled = ToolTipManager.sharedInstance().isEnabled();
		ToolTipManager.sharedInstance().setEnabled(false);
		ToolTipManager.sharedInstance().setEnabled(oldEnabled);
	}

	// **************************************************************************************************

	public static class ClickTradingTable extends GeneralTable {
		private final ClickTradingMouseListener clickTradingMouseListener;
		private final int[] clickTradingColumns;

		public ClickTradingTable(ClickTradingMouseListener clickTradingMouseListener, int... clickTradingColumns) {
			super();
			this.clickTradingMouseListener = clickTradingMouseListener;
			// Sorted in place because getToolTipLocation uses binarySearch; the caller's array is
			// reordered and kept, not copied.
			Arrays.sort(clickTradingColumns);
			this.clickTradingColumns = clickTradingColumns;
		}

		public ClickTradingTable(ClickTradingMouseListener clickTradingMouseListener, GeneralTableModel dm, int... clickTradingColumns) {
			super(dm);
			this.clickTradingMouseListener = clickTradingMouseListener;
			Arrays.sort(clickTradingColumns);
			this.clickTradingColumns = clickTradingColumns;
		}

		public ClickTradingTable(ClickTradingMouseListener clickTradingMouseListener, GeneralTableModel dm, TableColumnModel cm, int... clickTradingColumns) {
			super(dm, cm);
			this.clickTradingMouseListener = clickTradingMouseListener;
			Arrays.sort(clickTradingColumns);
			this.clickTradingColumns = clickTradingColumns;
		}

		@Override
		public void addNotify() {
			// Listeners are tied to being displayable so a removed table holds no entry in the
			// shared component listener path and re-adding does not register twice.
			super.addNotify();
			addMouseListener(this.clickTradingMouseListener);
			addComponentListener(CLICK_TRADING_COMPONENT_LISTENER);
		}

		@Override
		public void removeNotify() {
			super.removeNotify();
			removeMouseListener(this.clickTradingMouseListener);
			removeComponentListener(CLICK_TRADING_COMPONENT_LISTENER);
		}

		@Override
		public Point getToolTipLocation(MouseEvent e) {
			int rowViewIx = rowAtPoint(e.getPoint());
			// Null lets Swing place the tooltip at its default position.
			if (rowViewIx == -1) return null;
			int columnModelIx = convertColumnIndexToModel(columnAtPoint(e.getPoint()));
			if (Arrays.binarySearch(this.clickTradingColumns, columnModelIx) >= 0) {
				Rectangle cellRect = getCellRect(rowViewIx, convertColumnIndexToView(columnModelIx), true);
				// Moves the tooltip origin to the cell's bottom-right corner, e.g. cell
				// (100,40,80,20) gives (180,60), so it does not cover the clicked price.
				cellRect.translate(cellRect.width, cellRect.height);
				return cellRect.getLocation();
			}
			return null;
		}
	}

	/**
	 * Builds an HTML tooltip listing the immediate order creation actions, one per line.
	 *
	 * @return the tooltip text, or {@code null} if there is nothing to show
	 */
	public static String getClickTradingToolTipText(
			ClickTradingSettings clickTradingSettings,
			PriceCheckSettings priceCheckSettings,
			InstrumentExchange ie,
			boolean typeBid,
			boolean cumulative,
			int ownOrderCount) {
		if ((ie != null) && shouldShowClickTradingWithCosts(clickTradingSettings, priceCheckSettings, false)) {
			// The null return also keeps an empty tooltip from being shown.
			final ClickTradingSettings.ClickAction[] actions = clickTradingSettings.getImmediateOrderCreationActions(ownOrderCount, cumulative);
			if (actions.length == 0) return null;
			final StringBuilder sb = new StringBuilder();
			sb.append("<html><body>");
			for (int i = 0; i < actions.length; i++) {
				if (i > 0) sb.append("<br>");
				sb.append(actions[i].getHTMLDescription(typeBid));
			}
			sb.append("</body></html>");
			return sb.toString();
		} else {
			return null;
		}
	}

	// **************************************************************************************************

	private static BufferedImage withCostsWatermarkImage;
	private static AlphaComposite withCostsWatermarkComposite;

	/**
	 * <p>Gives you an image with the kostenpflichtig watermark.
	 * This is for use with {@link Graphics2D#drawImage(java.awt.Image, int, int, java.awt.image.ImageObserver)}.
	 * Use {@link #getWithCostsWatermarkComposite()}  for the composite, i.e. set it on the {@link Graphics2D} <em>before</em> drawing the watermark.
	 * Don't forget to reset it to an opaque one (for example using {@link AlphaComposite#SRC_OVER}) afterwards.</p>
	 *
	 * <p>Note that the text is rotated by 90 degrees.</p>
	 *
	 * @return the image, maybe the one generated by previous calls to {@link #getWithCostsWatermarkImage()}
	 */
	public static BufferedImage getWithCostsWatermarkImage() {
		// Built lazily once and cached; not synchronized, so it is meant to be called on the event
		// thread.
		if (withCostsWatermarkImage == null) {
			final String text = Messages.getString("XTPUtilities.kostenpflichtigWatermark");
			final int xOff = 2;
			final Font f = new Font(Font.SANS_SERIF, Font.BOLD, 24);
			// Rotating the render context by a quarter turn yields vertical text; pixel bounds are
			// measured in that rotated space.
			final AffineTransform tx = AffineTransform.getRotateInstance(Math.PI / 2.0);
			final FontRenderContext frc = new FontRenderContext(tx, true, false);
			final TextLayout tl = new TextLayout(text, f, frc);
			final Rectangle bounds = tl.getPixelBounds(null, xOff, 0f);
			// The height adds the x offset plus 18 pixels of margin beyond the measured glyph
			// bounds.
			final BufferedImage image = new BufferedImage(bounds.width, bounds.height + xOff + 18, BufferedImage.TYPE_INT_ARGB);
			final Graphics2D g2 = image.createGraphics();
			g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			g2.setTransform(tx);
			g2.setColor(new Color(40, 40, 40));
			tl.draw(g2, xOff, 0);
			withCostsWatermarkImage = image;
		}
		return withCostsWatermarkImage;
	}

	/**
	 * Gives you a composite to apply to Graphics2D before drawing the watermark from {@link #getWithCostsWatermarkImage()}.
	 * Don't forget to reset it to an opaque one (for example using {@link AlphaComposite#SRC_OVER}) afterwards.
	 *
	 * @return the composite, maybe the one generated by previous calls to {@link #getWithCostsWatermarkComposite()}
	 */
	public static AlphaComposite getWithCostsWatermarkComposite() {
		if (withCostsWatermarkComposite == null) {
			// SRC_ATOP at 20% alpha paints the watermark only where the destination is already
			// opaque, faintly.
			withCostsWatermarkComposite = AlphaComposite.getInstance(AlphaComposite.SRC_ATOP, 0.2f);
		}
		return withCostsWatermarkComposite;
	}

	/**
	 * Calculates a JComponent's needed width, depending on its HTML text.
	 * Properly handles client property {@code html.disable} and adds the component's left and right insets.
	 *
	 * @param c    the component
	 * @param text the text, HTML, or plain
	 * @return the optimal width
	 */
	public static int predictWidth(JComponent c, String text) {
		final Insets insets = c.getInsets();
		// Matches Swing's own rule: HTML is rendered unless the component sets html.disable to
		// true.
		if ((c.getClientProperty("html.disable") != Boolean.TRUE) && BasicHTML.isHTMLString(text)) {
			final View value = BasicHTML.createHTMLView(c, text);
			return ((int) value.getPreferredSpan(View.X_AXIS)) + insets.left + insets.right;
		} else {
			return c.getFontMetrics(c.getFont()).stringWidth(text) + insets.left + insets.right;
		}
	}

	public static Level getLoggingLevelForLatency(long latency) {
		// Latency thresholds, assumed in milliseconds: above 20000 is severe, above 10000 a
		// warning, above 1000 info, else fine; e.g. 15000 gives WARNING.
		return (latency > 20_000L) ? Level.SEVERE:
				(latency > 10_000L) ? Level.WARNING:
						(latency > 1000L) ? Level.INFO:
								Level.FINE;
	}

	// **************************************************************************************************

	public enum DoAllTickersAction {
		SUBSCRIBE_L1, SUBSCRIBE_L2, UNSUBSCRIBE
	}

	/**
	 * Subscribes (level 1 or level 2) or unsubscribes the listener on all the given tickers, as given by {@code action}.
	 *
	 * @return {@code true} if <em>tickers</em> was not empty
	 */
	public static boolean doAllTickers(Set<? extends Ticker> tickers, TickerListener l, DoAllTickersAction action) {
		for (Ticker t : tickers) {
			switch (action) {
				case SUBSCRIBE_L1:
					t.addL1Listener(l);
					break;
				case SUBSCRIBE_L2:
					t.addL2Listener(l);
					break;
				case UNSUBSCRIBE:
					t.removeListener(l);
					break;
			}
		}
		return tickers.size() != 0;
	}

	public static void doAllLookups(Set<? extends Lookup> lookups, Lookup.ChangeListener l, boolean remove) {
		for (Lookup lookup : lookups) {
			if (remove)
				lookup.removeLookupChangeListener(l);
			else
				lookup.addLookupChangeListener(l);
		}
	}

	/**
	 * Replaces the listeners in <em>oldLookups</em> with <em>l</em>, subscribing to new ones and unsubscribing from removed ones.
	 */
	public static void replaceLookupListen(Set<? extends Lookup> oldLookups, HashSet<? extends Lookup> newLookups, Lookup.ChangeListener l) {
		// Cloned so the caller's new set is unchanged; oldLookups, however, is modified and ends
		// up holding only the removed lookups.
		Set<? extends Lookup> toSubscribe = (Set<? extends Lookup>) newLookups.clone();
		toSubscribe.removeAll(oldLookups);
		doAllLookups(toSubscribe, l, false);
		oldLookups.removeAll(newLookups);
		doAllLookups(oldLookups, l, true);
	}

	/**
	 * Subscribes the listener (level 1 or level 2) on all the tickers in <em>newTickers</em> that aren't in <em>oldTickers</em>.
	 *
	 * @see #replaceSubscribe(Set, HashSet, Set, HashSet, TickerListener)
	 */
	private static boolean onlySubscribe(Set<Ticker> oldTickers, HashSet<Ticker> newTickers, TickerListener listener, boolean level2) {
		if (newTickers == null) return false;
		Set<Ticker> toSubscribe;
		if (oldTickers != null) {
			// Cloned so removeAll does not shrink the caller's set; with no old set every new
			// ticker is subscribed.
			toSubscribe = (Set<Ticker>) newTickers.clone();
			toSubscribe.removeAll(oldTickers);
		} else {
			toSubscribe = newTickers;
		}
		return doAllTickers(toSubscribe, listener, (level2) ? DoAllTickersAction.SUBSCRIBE_L2 : DoAllTickersAction.SUBSCRIBE_L1);
	}

	public static boolean replaceSubscribe(Set<Ticker> oldL1Tickers, HashSet<Ticker> newL1Tickers,
	                                       Set<Ticker> oldL2Tickers, HashSet<Ticker> newL2Tickers, TickerListener listener) {
		// A ticker wanted at both levels is kept only in the L2 set, and that set is modified for
		// the caller.
		if ((newL1Tickers != null) && (newL2Tickers != null)) newL1Tickers.removeAll(newL2Tickers);

		boolean changed = false;
		// The listener call comes before the flag so both subscriptions run even when the first
		// already changed something.
		changed = onlySubscribe(oldL1Tickers, newL1Tickers, listener, false) || changed;
		changed = onlySubscribe(oldL2Tickers, newL2Tickers, listener, true) || changed;

		Set<Ticker> oldTickers;
		if (oldL1Tickers == null) {
			if (oldL2Tickers == null)
				return changed; // Both were null, so nothing was unsubscribed
			else
				oldTickers = oldL2Tickers;
		} else if (oldL2Tickers == null)
			oldTickers = oldL1Tickers;
		else {
			// The old L1 set is reused and receives the L2 entries, so the caller's set is altered
			// and ends up as the unsubscribed tickers.
			oldTickers = oldL1Tickers;
			oldTickers.addAll(oldL2Tickers);
		}
		// Tickers still wanted at either level are kept; only those no longer in any new set are
		// unsubscribed.
		if (newL1Tickers != null) oldTickers.removeAll(newL1Tickers);
		if (newL2Tickers != null) oldTickers.removeAll(newL2Tickers);
		changed = doAllTickers(oldTickers, listener, DoAllTickersAction.UNSUBSCRIBE) || changed;
		return changed;
	}

	/**
	 * Replaces the listeners in <em>oldTickers</em> with <em>listener</em>, subscribing to new ones and unsubscribing from removed ones.
	 *
	 * @param oldTickers the current tickers, which will be left containing only the unsubscribed tickers upon return
	 * @param newTickers the new tickers
	 * @param listener   the ticker listener
	 * @param level2     {@code true} if we want level 2, {@code false} if we want level 1
	 */
	public static void replaceSubscribe(Set<Ticker> oldTickers, HashSet<Ticker> newTickers, TickerListener listener, boolean level2) {
		// Subscribing first means a ticker in both sets never loses the listener in between.
		onlySubscribe(oldTickers, newTickers, listener, level2);
		if (oldTickers != null) { // unsubscribe from the old ones
			if (newTickers != null) {
				oldTickers.removeAll(newTickers);
			}
			doAllTickers(oldTickers, listener, DoAllTickersAction.UNSUBSCRIBE);
		}
	}

	// **************************************************************************************************

	/**
	 * Replaces the listener in <em>oldGreekers</em> with <em>l</em>, subscribing to new ones and unsubscribing from removed ones.
	 *
	 * @see #replaceLookupListen(Set, HashSet, Lookup.ChangeListener)
	 */
	public static void replaceGreekerListen(Set<? extends Greeker> oldGreekers, HashSet<? extends Greeker> newGreekers, Greeker.Listener l) {
		// Same pattern as replaceLookupListen; oldGreekers is left holding only the greekers that
		// lost the listener.
		Set<? extends Greeker> toListen = (Set<? extends Greeker>) newGreekers.clone();
		toListen.removeAll(oldGreekers);
		for (Greeker g : toListen)
			g.addListener(l);
		oldGreekers.removeAll(newGreekers);
		for (Greeker g : oldGreekers)
			g.removeListener(l);
	}

	/**
	 * Make a String representation of an account.
	 *
	 * @param a The account
	 * @return The string representation
	 */
	public static String makeAccountDisplayText(Account a) {
		String str = a.getID();
		String descr = a.getDescription();
		// A blank description is left out, giving just the ID.
		if ((descr != null) && !(descr.trim().length() == 0)) {
			str += " [" + descr + "]"; //$NON-NLS-1$ //$NON-NLS-2$
		}
		return str;
	}

	/**
	 * Format a HistoryPeriod for display.
	 *
	 * @param period The history period.
	 * @return A string representation for the user.
	 */
	public static String formatHistoryPeriod(HistoryPeriod period) {
		int field = period.getField();
		int count = period.getCount();
		String format = Messages.getString("XTPUtilities." + //$NON-NLS-1$
				HistoryPeriod.fieldToString(field).toLowerCase() + "Format"); //$NON-NLS-1$
		// A key wrapped in exclamation marks is treated as missing, so the period's own text is
		// used.
		if (format.startsWith("!") && format.endsWith("!")) { //$NON-NLS-1$ //$NON-NLS-2$
			return period.getText();
		}
		return MessageFormat.format(format, new Object[]{Integer.valueOf(count)});
	}

	/**
	 * Format a HistoryMarker for display.
	 *
	 * @param marker The history marker.
	 * @return A string representation for the user.
	 */
	public static String formatHistoryMarker(HistoryMarker marker) {
		if (marker.isNow()) {
			return Messages
					.getString("XTPUtilities.nowHistoryMarkerText"); //$NON-NLS-1$
		}
		DateFormat datefmt = DateFormat.getInstance();
		return marker.getTickDate().formatWith(datefmt);
	}

	/**
	 * Format a HistoryRange for display.
	 *
	 * @param r The history range.
	 * @return A string representation for the user.
	 */
	public static String formatHistoryRange(HistoryRange r) {
		HistoryRange.AnchorMode mode = r.getMode();
		HistoryPeriod distance = r.getDistance();

		if (mode == HistoryRange.AnchorMode.ABSOLUTE) {
			HistoryMarker start = r.getStart(null);
			HistoryMarker end = r.getEnd(null);
			// Open bounds at both ends mean the whole history.
			if ((start.getTime() == Long.MIN_VALUE)
					&& (end.getTime() == Long.MAX_VALUE)) {
				return Messages
						.getString("XTPUtilities.allHistoryRangeText"); //$NON-NLS-1$
			}
			if (start.isNow()) {
				return Messages
						.getString("XTPUtilities.liveHistoryRangeText"); //$NON-NLS-1$
			}
			return MessageFormat.format(Messages
							.getString("XTPUtilities.absoluteHistoryRangeFormat"), //$NON-NLS-1$
					new Object[]{formatHistoryMarker(start),
							formatHistoryMarker(end)});
		}

		if (r.getAnchor().isNow()) {
			if (mode == HistoryRange.AnchorMode.START_RELATIVE) {
				return Messages
						.getString("XTPUtilities.liveHistoryRangeText"); //$NON-NLS-1$
			} else if (mode == HistoryRange.AnchorMode.END_RELATIVE) {
				if (distance == null) {
					return Messages
							.getString("XTPUtilities.liveHistoryRangeText"); //$NON-NLS-1$
				}

				// A zero distance means the current period, such as today or this week, not a span
				// back from now.
				if (distance.getCount() == 0) {
					if (r.getDistance().getField() == Calendar.DAY_OF_MONTH) {
						return Messages
								.getString("XTPUtilities.todayHistoryRangeText"); //$NON-NLS-1$
					}
					String key = "XTPUtilities.this" //$NON-NLS-1$
							+ HistoryPeriod.fieldToText(r.getDistance()
							.getField(), false) + "HistoryRangeText"; //$NON-NLS-1$
					String s = Messages.getString(key);
					if (s.startsWith("!") && s.endsWith("!")) { //$NON-NLS-1$ //$NON-NLS-2$
						return "This " //$NON-NLS-1$
								+ HistoryPeriod.fieldToText(
								r.getDistance().getField(), false);
					} else {
						return s;
					}
				} else {
					return MessageFormat.format(Messages
									.getString("XTPUtilities.backHistoryRangeFormat"), //$NON-NLS-1$
							new Object[]{formatHistoryPeriod(distance)});
				}
			}
		}

		// Reached for non-now anchors; this relies on distance being non-null here.
		return MessageFormat.format(Messages
						.getString("XTPUtilities.relativeHistoryRangeFormat"), //$NON-NLS-1$
				new Object[]{formatHistoryMarker(r.getAnchor()),
						Integer.valueOf(distance.getCount()),
						formatHistoryPeriod(distance)});
	}


	// -- Static class (hide constructor) ----------------------------

	private XTPUtilities() {
	}
}
