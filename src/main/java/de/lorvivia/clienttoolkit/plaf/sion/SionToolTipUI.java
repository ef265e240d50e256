package de.lorvivia.clienttoolkit.plaf.sion;

import de.lorvivia.clienttoolkit.TranslucencyUtilities;
import de.lorvivia.clienttoolkit.Util;
import de.lorvivia.clienttoolkit.outline.Outline;
import de.lorvivia.clienttoolkit.outline.RoundRectOutline;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.LinearGradientPaint;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowFocusListener;

import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.JToolTip;
import javax.swing.JWindow;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;
import javax.swing.UIManager;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicToolTipUI;
import javax.swing.text.View;

/**
 * This is the SIOn PLAF version of the <code>ToolTipUI</code> class.
 * <p>
 * It implements a poor man's scrolling functionality when the tooltip is too large to display
 * completely.
 */
public class SionToolTipUI extends BasicToolTipUI {

	protected static final String PROPERTY_PREFIX = "ToolTip.";

	/**
	 * Property name of the maximum tooltip width.
	 */
	public static final String MAXIMUM_WIDTH_PROPERTY = PROPERTY_PREFIX + "maximumWidth";

	/**
	 * Property name of the maximum tooltip height.
	 */
	public static final String MAXIMUM_HEIGHT_PROPERTY = PROPERTY_PREFIX + "maximumHeight";

	/**
	 * This client property of a tooltip component overrides the location of a clipped tooltip.
	 * <p>
	 * The value of this property must be an instance of the {@link Point} class. It specifies the
	 * horizontal and vertical offset relative to the top left corner of the tooltip component on
	 * screen. If the property is not set, the tooltip is placed near the bottom right corner of the
	 * tooltip component's visible rectangle, but not further right or down than Swing placed it.
	 * 
	 * @see #getToolTipLocationOnScreen(JComponent)
	 */
	public static final String DEFAULT_TOOLTIP_LOCATION_OFFSET_CLIENT_PROPERTY = PROPERTY_PREFIX + "locationOffset";

	/**
	 * Set this client property of a tooltip component to <code>Boolean.FALSE</code> to disable
	 * clipping, i.e., the {@link #MAXIMUM_WIDTH_PROPERTY} and {@link #MAXIMUM_HEIGHT_PROPERTY UI
	 * properties} aren't considered anymore.
	 */
	public static final String CLIPPING_TOOLTIP_ENABLED_CLIENT_PROPERTY = PROPERTY_PREFIX
			+ "clippingEnabled";

	/**
	 * Overrides the location behavior of clipped tooltips.
	 * <p>
	 * Set this client property of a tooltip component to <code>Boolean.FALSE</code> to keep the
	 * location Swing chose for the tooltip.
	 * 
	 * @see #DEFAULT_TOOLTIP_LOCATION_OFFSET_CLIENT_PROPERTY
	 */
	public static final String OVERRIDING_TOOLTIP_LOCATION_ENABLED_CLIENT_PROPERTY = PROPERTY_PREFIX
			+ "overridingLocationEnabled";

	private static final boolean windowShapingSupported;
	private static final boolean perPixelTranslucencySupported;

	// Shared UI object
	private static final SionToolTipUI SHARED_INSTANCE = new SionToolTipUI();

	private static final int HORIZONTAL_SCROLLBAR_INCREMENT = 10;

	private static final int CLIP_INDICATOR_HEIGHT = 50;

	private static final int CLIP_INDICATOR_WIDTH = 50;

	private static final int BACKGROUND_ALPHA = 255;

	private static final int MIN_HORIZONTAL_TOOLTIP_INTERSECTION = 10;

	private static Outline outline;

	private JToolTip tooltip;
	private JScrollPane scrollPane;
	private JWindow popupWindow;
	private Point tooltipLocationOnScreen;
	private boolean clipped;
	private boolean widthClipped;
	private boolean heightClipped;
	/**
	 * Shared across all tooltips, since a single UI instance serves every one.
	 */
	private boolean shouldPopup; // might be a problem with simultaneously tooltips!?
	private boolean useTranslucency;
	private boolean useShaping;

	static {
		windowShapingSupported = TranslucencyUtilities.isWindowTranslucencySupported(0);
		perPixelTranslucencySupported = TranslucencyUtilities.isWindowTranslucencySupported(2);
	}

	private static class OutlinedScrollPane extends JScrollPane {

		private OutlinedScrollPane() {
			// Must only be constructed after the shared instance holds the tooltip to display,
			// since it becomes the viewport's view.
			super(SHARED_INSTANCE.tooltip, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
					JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		}

		public void paint(Graphics g) {
			if (outline != null) {
				Graphics2D g2D = (Graphics2D) g;
				if (SHARED_INSTANCE.useTranslucency) {
					g2D.setColor(getBackground());
					g2D.fill(outline.getShape());
				}
				if ((SHARED_INSTANCE.useShaping) || (SHARED_INSTANCE.useTranslucency)) {
					super.paint(g);
					outline.paint(g2D);
				} else {
					super.paint(g);
					Rectangle bounds = getBounds();
					g.setColor(UIManager.getColor(PROPERTY_PREFIX + "roundRectOutline.foreground"));
					g.drawRect(0, 0, bounds.width - 1, bounds.height - 1);
				}
			} else {
				super.paint(g);
			}
		}

	}

	public static ComponentUI createUI(JComponent c) {
		return SHARED_INSTANCE;
	}

	private static void hideToolTip() {
		// Passing null to mousePressed makes the shared manager hide the current tooltip as if a
		// mouse press occurred.
		ToolTipManager.sharedInstance().mousePressed(null);
	}

	private static Container findToolTipPopupContainer(JToolTip tooltip) {
		final JComponent toolTipComponent = tooltip.getComponent();

		// A tooltip inside the component's own root pane is a lightweight popup, so its parent is
		// the popup; otherwise the tooltip sits in its own heavyweight window or panel.
		if (tooltip.getRootPane().isAncestorOf(toolTipComponent)) {
			return tooltip.getParent();
		} else {
			// Same root means a medium-weight popup panel that is a child of the layered pane;
			// different roots mean a separate heavyweight window.
			if (SwingUtilities.getRoot(tooltip) == SwingUtilities.getRoot(toolTipComponent)) {
				return tooltip.getRootPane().getParent();
			} else {
				return (Container) SwingUtilities.getRoot(tooltip);
			}
		}
	}

	private final MouseListener mouseHandler = new MouseAdapter() {

		public void mouseExited(MouseEvent e) {
			if (tooltip == null)
				return;
			if (clipped) {
				// The component's point is converted into tooltip coordinates; leaving the
				// component onto the tooltip means the user moves toward the clipped content.
				shouldPopup = tooltip.contains(SwingUtilities.convertPoint(e.getComponent(),
						e.getPoint(), tooltip));
				hideToolTip();
			}
		}
	};

	private final WindowFocusListener popupWindowListener = new WindowAdapter() {

		public void windowLostFocus(WindowEvent e) {
			destroyPopupWindow();
		}
	};

	private final KeyListener escapeKeyListener = new KeyListener() {

		public void keyTyped(KeyEvent e) {
			if ((e.getKeyCode() == KeyEvent.VK_UNDEFINED) && (e.getKeyChar() == KeyEvent.VK_ESCAPE)) {
				e.consume();
				destroyPopupWindow();
				return;
			}
		}

		public void keyPressed(KeyEvent e) {
		}

		public void keyReleased(KeyEvent e) {
		}
	};

	private final HierarchyListener hierarchyListener = new HierarchyListener() {

		private boolean mouseHandlerAdded;

		public void hierarchyChanged(HierarchyEvent e) {
			if ((e.getChangeFlags() & HierarchyEvent.DISPLAYABILITY_CHANGED) == 0L)
				return;

			if (e.getComponent().isDisplayable()) { // component added
				// Displayability also changes when the tooltip is moved into the scroll pane; that
				// case must not restart tracking, and the flag stops a second add from registering
				// the mouse handler twice.
				if (!mouseHandlerAdded && !isScrollPaneAttached(e.getComponent())) {

					// Only one tooltip is tracked at a time, so a popup left over from the
					// previous tooltip is closed before this one takes over.
					if (tooltip != null)
						destroyPopupWindow();

					tooltip = (JToolTip) e.getComponent();
					ensureOutline();
					setToolTipWindowLocation();
					tooltip.getComponent().addMouseListener(mouseHandler);
					mouseHandlerAdded = true;
					shouldPopup = false;
					return;
				}
				return;
			} else { // component removed
				if (!mouseHandlerAdded)
					return;
				tooltip.getComponent().removeMouseListener(mouseHandler);
				mouseHandlerAdded = false;

				// The flag is set by mouseExited just before the hide, so a removal caused by the
				// mouse leaving onto the tooltip itself reopens the content in a scrollable window
				// instead of dropping it.
				if (!shouldPopup) {
					destroyPopupWindow();
					return;
				}

				// Deferred until the current removal has finished; the tooltip is then re-parented
				// into the scroll pane, which must not happen while Swing is still tearing down
				// its popup.
				SwingUtilities.invokeLater(new Runnable() {

					public void run() {
						showPopupWindow();
						scrollPane.requestFocusInWindow();
						popupWindow.addWindowFocusListener(popupWindowListener);
						scrollPane.addKeyListener(escapeKeyListener);
					}
				});
			}
		}
	};

	public void installUI(JComponent c) {
		super.installUI(c);

		SionUtilities.installStandardDefaults(c, PROPERTY_PREFIX);

		Boolean overrideOpaque = (Boolean) UIManager.get(PROPERTY_PREFIX + "opaque");
		if (overrideOpaque != null)
			c.setOpaque(overrideOpaque.booleanValue());

		c.addHierarchyListener(hierarchyListener);
	}

	public void uninstallUI(JComponent c) {
		SionUtilities.uninstallStandardDefaults(c);

		c.removeHierarchyListener(hierarchyListener);

		super.uninstallUI(c);
	}

	/**
	 * Delegates painting to {@link SionUtilities#paintUI}.
	 */
	public void update(Graphics g, JComponent c) {
		SionUtilities.paintUI(g, c, this);
	}

	/**
	 * Paints the tooltip together with its outline, if any, and the clipping indicator unless the
	 * tooltip is shown within the scroll pane.
	 * 
	 * @see javax.swing.plaf.basic.BasicToolTipUI
	 * @see #paintClippingIndicator(Graphics2D,JComponent)
	 */
	public void paint(Graphics g, JComponent c) {
		Graphics2D g2D = (Graphics2D) g;

		if ((outline != null) && (!isScrollPaneAttached(c))) {
			if (useTranslucency) {
				g2D.setColor(c.getBackground());
				g2D.fill(outline.getShape());
			}

			if ((useShaping) || (useTranslucency)) {
				super.paint(g, c);
				paintClippingIndicator(g2D, c);
				outline.paint(g2D);
			} else {
				super.paint(g, c);
				paintClippingIndicator(g2D, c);
				Rectangle bounds = c.getBounds();
				g.setColor(UIManager.getColor(PROPERTY_PREFIX + "roundRectOutline.foreground"));
				g.drawRect(0, 0, bounds.width - 1, bounds.height - 1);
			}
		} else {
			super.paint(g, c);
			if (!isScrollPaneAttached(c))
				paintClippingIndicator(g2D, c);
		}
	}

	/**
	 * Paints a gradient fading into the background color at the right and/or bottom edge where
	 * the tooltip is clipped.
	 */
	protected void paintClippingIndicator(Graphics2D g2D, JComponent c) {
		if (!clipped)
			return;

		g2D = (Graphics2D) g2D.create();
		// get the inset rect from the components insets
		Rectangle bounds = c.getBounds();
		Insets insets = c.getInsets();

		// the very same background color as yet, only alpha 0
		int backgroundRGB = c.getBackground().getRGB() & 0x00ffffff;
		Color transparentBackground = new Color(backgroundRGB, true);
		Color alphaBackground = new Color(backgroundRGB | 0xff000000, true);

		int width = bounds.width - insets.left - insets.right;
		int height = bounds.height - insets.top - insets.bottom;

		if (widthClipped) {
			if (width > CLIP_INDICATOR_WIDTH)
				width = CLIP_INDICATOR_WIDTH;

			// The gradient ends at the right inner edge and is at most CLIP_INDICATOR_WIDTH wide;
			// with width 200 and insets of 2 it spans 50 pixels starting at x 151 of a 204 wide
			// tooltip.
			int x = bounds.width - insets.right - width + 1;
			int y = insets.top;
			g2D.setPaint(new LinearGradientPaint(new Point(x, y), new Point(x + width, y),
					new float[] { 0.0f, 1.0f }, new Color[] { transparentBackground,
							alphaBackground }));
			g2D.fillRect(x, y, width, height);
		}

		if (!heightClipped)
			return;

		if (height > CLIP_INDICATOR_HEIGHT)
			height = CLIP_INDICATOR_HEIGHT;

		int x = insets.left;
		int y = bounds.height - insets.bottom - height + 1;
		g2D.setPaint(new LinearGradientPaint(new Point(x, y), new Point(x, y + height),
				new float[] { 0.0f, 1.0f }, new Color[] { transparentBackground, alphaBackground }));
		// The width here may already be capped by the horizontal indicator, so with both edges
		// clipped the bottom fade covers only the last CLIP_INDICATOR_WIDTH columns.
		g2D.fillRect(x, y, width, height);
	}

	public Dimension getPreferredSize(JComponent c) {
		Dimension preferredSize = super.getPreferredSize(c);

		// Clipping state is only recomputed while the tooltip is shown by Swing; inside the scroll
		// pane the full unclipped size is wanted so that scrolling reaches everything.
		if (!isScrollPaneAttached(c)) { // @TODO: who and how to clear those clipping informations?
			widthClipped = false;
			heightClipped = false;

			// Clipping stays enabled unless the property is exactly Boolean.FALSE; a missing
			// property means enabled.
			if (((JToolTip) c).getComponent().getClientProperty(CLIPPING_TOOLTIP_ENABLED_CLIENT_PROPERTY) != Boolean.FALSE) {
				int maximumWidth = UIManager.getInt(MAXIMUM_WIDTH_PROPERTY);
				if ((maximumWidth > 0) && (preferredSize.width > maximumWidth)) {
					// HTML tooltips are rewrapped to the maximum width instead of clipped; the
					// view is narrowed by the excess and the height grows by whatever extra lines
					// that produces. Example: preferred width 500, maximum 300, so the view width
					// drops by 200, and a preferred height rising from 40 to 90 adds 50.
					View view = (View) c.getClientProperty("html");
					if (view != null) {
						int widthDecrement = preferredSize.width - maximumWidth;
						float oldPreferredHeight = view.getPreferredSpan(View.Y_AXIS);
						view.setSize(view.getPreferredSpan(View.X_AXIS) - widthDecrement,
								oldPreferredHeight);
						preferredSize.height = (int) (preferredSize.height
								+ (view.getPreferredSpan(View.Y_AXIS) - oldPreferredHeight));
					} else {
						widthClipped = true;
					}
					preferredSize.width = maximumWidth;
				}

				int maximumHeight = UIManager.getInt(MAXIMUM_HEIGHT_PROPERTY);
				// Height is checked after the HTML rewrap, so lines added by wrapping can still
				// cause vertical clipping.
				if ((maximumHeight > 0) && (preferredSize.height > maximumHeight)) {
					heightClipped = true;
					preferredSize.height = maximumHeight;
				}
			}
			clipped = widthClipped || heightClipped;

			// A window shape needs the popup container, which only exists once the tooltip is
			// displayable.
			if (c.isDisplayable()) {
				updateWindowShape(new Rectangle(0, 0, preferredSize.width, preferredSize.height));
			}
		}

		return preferredSize;
	}

	/**
	 * Creates the shared round rect outline if it's enabled by the UI defaults, otherwise clears
	 * it.
	 */
	protected void ensureOutline() {
		if (UIManager.getBoolean(PROPERTY_PREFIX + "roundRectOutline.enabled")) {
			if (outline == null)
				outline = RoundRectOutline.createRoundRectOutline(PROPERTY_PREFIX + "roundRectOutline.");
		} else {
			outline = null;
		}
	}

	/**
	 * Updates the outline bounds and makes the tooltip's window translucent or, if that isn't
	 * possible, shapes it to the outline.
	 */
	protected void updateWindowShape(Rectangle bounds) {
		if (outline == null)
			return;

		// Both flags are reset first so that a failed or skipped window setup falls back to the
		// plain rectangle border when painting.
		useTranslucency = false;
		useShaping = false;

		if (bounds != null) {
			outline.setBounds(bounds);
		}

		Container container = findToolTipPopupContainer(tooltip);
		if (!(container instanceof Window))
			return;

		Window window = (Window) container;

		useTranslucency = (perPixelTranslucencySupported)
				&& (UIManager.get(PROPERTY_PREFIX + "translucentOutlinesEnabled") != Boolean.FALSE);
		useTranslucency = useTranslucency
				&& (TranslucencyUtilities.isTranslucencyCapable(window.getGraphicsConfiguration()));
		// Translucency is used only if every step succeeds; otherwise shaping is tried as the
		// fallback, and never both.
		useTranslucency = useTranslucency && (TranslucencyUtilities.setWindowOpaque(window, false));

		if (!useTranslucency)
			useShaping = (windowShapingSupported)
					&& (TranslucencyUtilities.setWindowShape(window, outline.getWindowOuterShape()));
	}

	/**
	 * Shows the clipped tooltip within a {@link JScrollPane} in a separate focusable window at
	 * the tooltip's former location.
	 * 
	 * @see #shouldPopup
	 */
	protected void showPopupWindow() {
		// The scroll pane is created before the null check because its constructor reads the
		// shared tooltip.
		scrollPane = new OutlinedScrollPane();

		if (tooltip == null) {
			scrollPane = null;
			return;
		}

		// The manager stays disabled while the popup is open so that no other tooltip replaces the
		// shared tooltip; destroyPopupWindow turns it back on.
		ToolTipManager.sharedInstance().setEnabled(false);

		scrollPane.setBackground(tooltip.getBackground());
		scrollPane.setOpaque(tooltip.isOpaque());
		scrollPane.getHorizontalScrollBar().setBackground(tooltip.getBackground());
		scrollPane.getVerticalScrollBar().setBackground(tooltip.getBackground());
		scrollPane.getHorizontalScrollBar().setForeground(tooltip.getForeground());
		scrollPane.getVerticalScrollBar().setForeground(tooltip.getForeground());
		// focusable for keyboard scrolling and closing by escape
		scrollPane.setBorder(tooltip.getBorder());
		scrollPane.setFocusable(true);
		// The border moves to the scroll pane so it frames the viewport rather than scrolling with
		// the content.
		tooltip.setBorder(null);

		Dimension popupSize = tooltip.getSize();
		// A vertical scrollbar takes horizontal room and a horizontal one takes vertical room, so
		// the popup grows in the opposite direction to the clipping.
		if (heightClipped)
			popupSize.width += scrollPane.getMinimumSize().width;
		if (widthClipped)
			popupSize.height += scrollPane.getMinimumSize().height;

		scrollPane.setPreferredSize(popupSize);
		scrollPane.getHorizontalScrollBar().setUnitIncrement(HORIZONTAL_SCROLLBAR_INCREMENT);
		scrollPane.getVerticalScrollBar().setUnitIncrement(
				tooltip.getFontMetrics(tooltip.getFont()).getHeight());

		popupWindow = new JWindow(SwingUtilities.windowForComponent(tooltip.getComponent()));
		popupWindow.setName("ScrollableTooltip");
		popupWindow.add(scrollPane);
		popupWindow.pack();

		// The outline is fitted to the packed window bounds so it follows the popup instead of the
		// former tooltip.
		updateWindowShape(popupWindow.getBounds());
		if (useTranslucency) {
			JComponent contentPane = (JComponent) popupWindow.getContentPane();
			contentPane.setOpaque(tooltip.isOpaque());
			contentPane.putClientProperty("paintBackgroundEnabled", tooltip.isOpaque());
		}

		Point location = Util.adjustPopupLocationToFitScreen(scrollPane, null,
				tooltipLocationOnScreen.x, tooltipLocationOnScreen.y, false, true);
		popupWindow.setLocation(location);
		popupWindow.setVisible(true);
	}

	protected void destroyPopupWindow() {
		if (popupWindow != null) {
			popupWindow.removeWindowFocusListener(popupWindowListener);
			popupWindow.removeAll();
			popupWindow.dispose();
			popupWindow = null;
		}

		if (scrollPane != null) {
			scrollPane.removeKeyListener(escapeKeyListener);
			scrollPane = null;
		}

		// Clearing the tooltip lets the next displayed tooltip be tracked and makes a pending
		// mouse handler ignore events.
		tooltip = null;
		ToolTipManager.sharedInstance().setEnabled(true);
	}

	protected boolean isScrollPaneAttached(Component c) {
		return ((scrollPane != null) && (scrollPane.isAncestorOf(c)));
	}

	/**
	 * Determines the screen location of the clipped tooltip for a given component.
	 * <p>
	 * Returns <code>null</code> if overriding the location is disabled for the component.
	 * Otherwise the location is the component's location on screen plus either the offset client
	 * property or a position near the bottom right of the component's visible rectangle, limited
	 * by the location Swing chose for the tooltip.
	 */
	protected Point getToolTipLocationOnScreen(JComponent component) {
		if (component.getClientProperty(OVERRIDING_TOOLTIP_LOCATION_ENABLED_CLIENT_PROPERTY) == Boolean.FALSE) {
			return null;
		} else {
			Point p = component.getLocationOnScreen();
			Point offset = (Point) component
					.getClientProperty(DEFAULT_TOOLTIP_LOCATION_OFFSET_CLIENT_PROPERTY);
			if (offset != null) {
				p.translate(offset.x, offset.y);
			} else {
				Rectangle componentVisibleRect = component.getVisibleRect();
				p.translate(componentVisibleRect.x, componentVisibleRect.y);
				// The tooltip goes near the right edge of the visible rectangle, keeping at least
				// MIN_HORIZONTAL_TOOLTIP_INTERSECTION pixels of overlap, but never right of or
				// below Swing's location. Example: a visible width of 100 gives an offset of 90,
				// capped at Swing's x.
				p.x = Math.min(p.x + Math.max(0, componentVisibleRect.width
						- MIN_HORIZONTAL_TOOLTIP_INTERSECTION), tooltipLocationOnScreen.x);
				p.y = Math.min(p.y + componentVisibleRect.height, tooltipLocationOnScreen.y);
			}
			return p;
		}
	}

	/**
	 * Moves Swing's popup of a clipped tooltip to the location determined by
	 * {@link #getToolTipLocationOnScreen(JComponent)} and remembers that location for the
	 * scrollable popup window.
	 * 
	 * @see #getToolTipLocationOnScreen(JComponent)
	 */
	protected void setToolTipWindowLocation() {
		if ((clipped) && (tooltip != null)) {
			Container tooltipPopup = findToolTipPopupContainer(tooltip);
			// A lightweight or medium-weight popup reports its location relative to its parent, so
			// it is converted to screen coordinates; a window's location already is on screen.
			tooltipLocationOnScreen = tooltipPopup.getLocation();
			if (!(tooltipPopup instanceof Window))
				SwingUtilities.convertPointToScreen(tooltipLocationOnScreen,
						tooltipPopup.getParent());

			Point p = getToolTipLocationOnScreen(tooltip.getComponent());
			if (p == null)
				return;

			// A copy is kept because p is converted back into parent coordinates and then
			// adjusted.
			tooltipLocationOnScreen = new Point(p);

			if (!(tooltipPopup instanceof Window))
				SwingUtilities.convertPointFromScreen(p, tooltipPopup.getParent());

			p = Util.adjustPopupLocationToFitScreen(tooltip, null, p.x, p.y, false, true);
			tooltipPopup.setLocation(p);
		}
	}

}
