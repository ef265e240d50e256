package de.lorvivia.clienttoolkit.desktop;

import de.lorvivia.clienttoolkit.CTMessages;
import de.lorvivia.clienttoolkit.MousePopupAdapter;
import de.lorvivia.clienttoolkit.dnd.DataFlavorWrapper;
import de.lorvivia.clienttoolkit.dnd.DefaultTransferHandler;
import de.lorvivia.clienttoolkit.dnd.DnDSupport;
import de.lorvivia.clienttoolkit.dnd.DropLocationVisualizer;
import de.lorvivia.niftywindow.NiftyWindow;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.LayoutManager2;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.datatransfer.DataFlavor;
import java.awt.event.ActionEvent;
import java.awt.event.ContainerAdapter;
import java.awt.event.ContainerEvent;
import java.awt.event.ContainerListener;
import java.awt.event.MouseEvent;
import java.util.HashMap;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JDesktopPane;
import javax.swing.JInternalFrame;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.TransferHandler;
import javax.swing.UIManager;

/**
 * This panel shows buttons for internal frames which are located on the desktop.
 * Right clicking a button shows a context menu for the associated internal frame.
 * <p/>
 * Note: On {@link javax.swing.JComponent#addNotify()} this
 * panel registers a {@link java.awt.event.ContainerListener} to the
 * {@link NiftyDesktopPane NiftyDesktopPane}.
 * On {@link javax.swing.JComponent#removeNotify()} this listener is removed again.
 * If this removal fails, this object won't be garbage collected.
 *
 * @see DesktopInternalFrameSwitcherControl
 * @see javax.swing.JInternalFrame
 */
public class DesktopInternalFrameSwitcher extends JPanel {
	/**
	 * Contains a {@link DataFlavor} which can be dropped in this component.
	 * The {@link DataFlavor#getRepresentationClass() data class} is
	 * {@link NiftyWindow NiftyWindow}.
	 *
	 * @see DnDSupport#createLocalDataFlavor(Class)
	 */
	public static final DataFlavor NIFTY_WINDOW_FLAVOR = DnDSupport.createLocalDataFlavor(NiftyWindow.class);

	/**
	 * Mode which title text the buttons show
	 */
	public enum TitleTextMode{
		/**
		 * Show the long name
		 */
		LONG,
		/**
		 * Show a short, but maybe not unique name
		 */
		SHORT,
		/**
		 * Show the short name followed by the long name
		 */
		SHORT_COLON_LONG
	}
	/**
	 * These bounds are passed to every switcher layout. With a minimum of 0, the minimum container
	 * width is 0.
	 */
	private static int MIN_CONTROL_WIDTH = 0;
	private static int MAX_CONTROL_WIDTH = 160;

	private static class CloseAllAction extends AbstractAction {
		private final JDesktopPane desktopPane;

		public CloseAllAction(JDesktopPane desktopPane) {
			super(CTMessages.getString("DesktopInternalFrameSwitcher.closeAllMenuText"));
			this.desktopPane = desktopPane;
		}

		public void actionPerformed(ActionEvent e) {
			closeAllFramesExcept(desktopPane, null);
		}

		
		public boolean isEnabled() {
			// Close all and close others are enabled only while the desktop has at least one
			// frame.
			return desktopPane.getAllFrames().length > 0;
		}
	}

	private static class CloseOthersAction extends AbstractAction {
		private final JDesktopPane desktopPane;
		private final JInternalFrame internalFrame;

		public CloseOthersAction(JDesktopPane desktopPane, JInternalFrame frame) {
			super(CTMessages.getString("DesktopInternalFrameSwitcher.closeOthersMenuText"));
			this.desktopPane = desktopPane;
			this.internalFrame = frame;
		}

		public void actionPerformed(ActionEvent e) {
			closeAllFramesExcept(desktopPane, internalFrame);
		}

		
		public boolean isEnabled() {
			return desktopPane.getAllFrames().length > 0;
		}
	}

	private final static class CloseAction extends AbstractAction {
		private final JInternalFrame internalFrame;

		public CloseAction(JInternalFrame frame) {
			super(CTMessages.getString("DesktopInternalFrameSwitcher.closeMenuText"));
			internalFrame = frame;
		}

		public void actionPerformed(ActionEvent e) {
			// The default close action decides whether the frame is closed.
			internalFrame.doDefaultCloseAction();
		}
	}

	private static void closeAllFramesExcept(JDesktopPane desktopPane, JInternalFrame f) {
		JInternalFrame[] allFrames = desktopPane.getAllFrames();
		for (int i = 0; i < allFrames.length; i++) {
			// Frames are compared by identity. A null f therefore excepts none, and every frame
			// gets its default close action.
			if (allFrames[i] != f) {
				allFrames[i].doDefaultCloseAction();
			}
		}
	}

	/**
	 * This layout manager lays out all components in one row, each with the same width.
	 * The width is the available space divided by the component count, but at most
	 * {@code maxControlWidth}.<br>
	 * The minimum width of the container is {@code componentCount * minControlWidth} and should be
	 * small. The height is derived from the maximum preferred height in the components.
	 */
	public static class InternalFrameSwitcherLayout implements LayoutManager2 {
		private float controlWidth;
		private int height;
		private final int minControlWidth;
		private final int maxControlWidth;
		private final int controlGap;
		private volatile boolean invalid = true;

		/**
		 * Creates a new {@code InternalFrameSwitcherLayout} with the allowed minimum and maximum
		 * width for controls in this container and the gap between two components.
		 *
		 * @param minControlWidth The minimum control width to be allowed
		 * @param maxControlWidth The maximum control width to be allowed
		 * @param controlGap      The number of pixels between two components
		 */
		public InternalFrameSwitcherLayout(int minControlWidth, int maxControlWidth, int controlGap) {
			this.minControlWidth = minControlWidth;
			this.maxControlWidth = maxControlWidth;
			this.controlGap = controlGap;
		}


		private void checkInvalid(Container target) {
			if (!invalid) return;
			Insets insets = target.getInsets();
			// The flag is cleared before the values are computed. The cached height and width then
			// stay in use until invalidateLayout sets the flag again.
			invalid = false;
			Component[] children = target.getComponents();
			height = 0;
			for (int i = 0; i < children.length; i++) {
				height = Math.max(height, children[i].getPreferredSize().height);
			}
			// The gap is added once because n controls have only n-1 gaps between them. For
			// example, a width of 500 with no insets, a gap of 2 and 4 children gives (500+2)/4 =
			// 125.5.
			controlWidth = (float) (target.getWidth()-insets.left-insets.right+controlGap)/children.length;
			// The cap applies to the slot (control plus gap) before the gap is taken off. For
			// 125.5 this gives min(160, 125.5) - 2 = 123.5 pixels per control, so a control is
			// never wider than maxControlWidth - controlGap.
			controlWidth = Math.min(maxControlWidth, controlWidth)-controlGap;
		}

		/**
		 * Centering on the x axis
		 *
		 * @param target The target component
		 */
		
		public float getLayoutAlignmentX(Container target) {
			return 0.5F;
		}

		/**
		 * Centering on the y axis
		 *
		 * @param target The target component
		 */
		
		public float getLayoutAlignmentY(Container target) {
			return 0.5F;
		}

		
		public void invalidateLayout(Container target) {
			invalid = true;
		}

		
		public Dimension maximumLayoutSize(Container target) {
			checkInvalid(target);
			return new Dimension(Integer.MAX_VALUE, height);
		}

		/**
		 * Ignored
		 *
		 * @param comp        The component to be added.
		 * @param constraints Ignored
		 */
		
		public void addLayoutComponent(Component comp, Object constraints) {
		}

		/**
		 * Ignored
		 *
		 * @param comp The component to be removed.
		 */
		public void removeLayoutComponent(Component comp) {
		}

		public void layoutContainer(Container parent) {
			checkInvalid(parent);
			Insets insets = parent.getInsets();
			Component[] children = parent.getComponents();
			if (children.length == 0) return;
			float currentComponentXLocation = insets.left;
			for (int i = 0; i < children.length; i++) {
				// The start and end of each control are rounded separately, so fractional widths
				// never add up to drift. With a width of 123.5 and a gap of 2, x=0 gives a width
				// of 124, and x=125.5 gives round(249) - round(125.5) = 123.
				int componentWidth = Math.round(currentComponentXLocation + controlWidth)-Math.round(currentComponentXLocation);
				children[i].setBounds(Math.round(currentComponentXLocation), insets.top, componentWidth, height);
				// The float position keeps the fraction, so later controls stay aligned with the
				// computed slots.
				currentComponentXLocation += controlWidth+controlGap;
			}
		}

		/**
		 * Ignored
		 *
		 * @param name The string name for comp
		 * @param comp The component to be added
		 */
		
		public void addLayoutComponent(String name, Component comp) {
		}

		public Dimension minimumLayoutSize(Container parent) {
			checkInvalid(parent);
			Insets insets = parent.getInsets();
			return new Dimension(
					minControlWidth*parent.getComponentCount(),
					height == 0 ? 0 : height+insets.top+insets.bottom);
		}

		public Dimension preferredLayoutSize(Container parent) {
			checkInvalid(parent);
			Insets insets = parent.getInsets();
			// The preferred width is always 3, whatever the child count. The real width comes from
			// the parent, and each control's width is derived from it.
			return new Dimension(3, height == 0 ? 0 : height+insets.top+insets.bottom);
		}
	}

	private class PopupListener extends MousePopupAdapter {
		private final JInternalFrame internalFrame;

		public PopupListener(JInternalFrame internalFrame) {
			this.internalFrame = internalFrame;
		}

		public void popupTriggered(MouseEvent e) {
			JPopupMenu popupMenu = createPopupMenu(internalFrame);
			popupMenu.show(e.getComponent(), e.getX(), e.getY());
		}
	}

	private final Map<JInternalFrame, DesktopInternalFrameSwitcherControl> internalFrameToControl = new HashMap<JInternalFrame, DesktopInternalFrameSwitcherControl>();
	private final NiftyDesktopPane desktopPane;
	private final Action closeAllAction;
	private Point dropLocation = null;
	private final DropLocationVisualizer dropLocationVisualizer = new DropLocationVisualizer(this) {
		protected void paintDropLocation(Graphics graphics, Rectangle bounds) {
			Color color = UIManager.getColor("DesktopInternalFrameSwitcher.dropLocationVisualiserColor");
			if (null != color) {
				graphics.setColor(color);
			}
			// This paints a one-pixel vertical line just left of the drop location, over the full
			// height. It relies on findTargetControl having set dropLocation before the visualizer
			// shows.
			graphics.fillRect(dropLocation.x-1, 0, 1, bounds.height);
		}
	};

	private long debugLastInternalFrameControlID = 0;
	private final TitleTextMode titleTextMode;
	private final ContainerListener containerListener = new ContainerAdapter() {
		public void componentAdded(ContainerEvent e) {
			recreateControls();
		}

		public void componentRemoved(ContainerEvent e) {
			recreateControls();
		}
	};

	/**
	 * Creates a new panel where the controls are associated to the given  {@link NiftyDesktopPane}.
	 *
	 * @param desktopPane   the desktop pane containing the frames which shows this panel buttons
	 * @param titleTextMode Which title text should be chosen
	 */
	public DesktopInternalFrameSwitcher(NiftyDesktopPane desktopPane, final TitleTextMode titleTextMode) {
		this.desktopPane = desktopPane;
		this.titleTextMode = titleTextMode;
		setName("desktopInternalFrameSwitcher");
		// Create close all Action
		closeAllAction = new CloseAllAction(desktopPane);
		// Read control gap from UIManager and set layout manager
		int controlGap = UIManager.getInt("DesktopInternalFrameSwitcher.controlGap");
		// The layout gets the gap from the UIManager. getInt yields 0 when the key is not set.
		setLayout(new InternalFrameSwitcherLayout(MIN_CONTROL_WIDTH, MAX_CONTROL_WIDTH, controlGap));
		// Add popup listener for the whole switcher to show the close all menu
		addMouseListener(new PopupListener(null));
		// DnD support
		new DnDSupport(this, TransferHandler.NONE) {
			protected DataFlavorWrapper[] createImportFlavors() {
				return new DataFlavorWrapper[]{
						new DataFlavorWrapper(NIFTY_WINDOW_FLAVOR, TransferHandler.COPY_OR_MOVE)
				};
			}

			
			protected void showDropLocation(Point dropPoint, DataFlavor flavor) {
				// Only the side effect is needed here: it sets dropLocation for the painter.
				findTargetControl(dropPoint);
				dropLocationVisualizer.showDropLocation();
			}

			
			protected void hideDropLocation() {
				dropLocationVisualizer.hideDropLocation();
				// This is reset after hiding because the painter reads dropLocation.
				dropLocation = null;
			}

			
			protected boolean handleDrop(int dropAction, DataFlavorWrapper flavor, Object data, TransferHandler.DropLocation dropLocation) {
				if (!(data instanceof JInternalFrame)) return false;

				JInternalFrame srcFrame = (JInternalFrame) data;
				Point dropPoint = dropLocation.getDropPoint();

				// A popup-trigger drop only offers move or copy in a menu and returns false. The
				// frames are reordered later, only if a menu item is chosen.
				if (DnDSupport.isPopupTriggerEvent()) {
					showPopupMenu(srcFrame, dropPoint);
					return false;
				}
				else if (dropAction == TransferHandler.COPY) {
					// On a copy, the new frame is the one that gets reordered, and the source
					// keeps its place.
					srcFrame = desktopPane.copyInternalFrame(srcFrame);
				}
				reorderFrames(srcFrame, dropPoint);
				return true;
			}

			
			protected TransferHandler createTransferHandler() {
				return new DefaultTransferHandler(this) {
					Component currentDropTarget = null;

					public boolean canImport(TransferHandler.TransferSupport support) {
						Component component = DesktopInternalFrameSwitcher.this.getComponentAt(support.getDropLocation().getDropPoint());
						// When the pointer crosses onto a different child, the handler of the
						// previous control's frame is hidden and unchained. It is only chained
						// again when the new child is a switcher control.
						if (component != currentDropTarget) {
							if (chainedTransferHandler != null) {
								((DefaultTransferHandler) chainedTransferHandler).hideDropLocation();
								chainedTransferHandler = null;
							}
							currentDropTarget = null;
							if (component instanceof DesktopInternalFrameSwitcherControl) {
								currentDropTarget = component;
								// Over a control, the drop is offered to that control's internal
								// frame through its transfer handler.
								chainedTransferHandler = ((DesktopInternalFrameSwitcherControl) component).getAssociatedInternalFrame().getTransferHandler();
							}
						}
						return super.canImport(support);
					}

					public boolean importData(TransferSupport support) {
						boolean result = super.importData(support);
						// After an import the chain is dropped, so the next drag starts without a
						// chained handler.
						chainedTransferHandler = null;
						return result;
					}
				};
			}

			private void showPopupMenu(final JInternalFrame srcFrame, final Point dropPoint) {
				JPopupMenu popupMenu = new JPopupMenu();
				popupMenu.add(new AbstractAction(CTMessages.getString("DesktopInternalFrameSwitcher.moveMenuText")) {
					public void actionPerformed(ActionEvent e) {
						reorderFrames(srcFrame, dropPoint);
					}
				});
				popupMenu.add(new AbstractAction(CTMessages.getString("DesktopInternalFrameSwitcher.copyMenuText")) {
					public void actionPerformed(ActionEvent e) {
						reorderFrames(desktopPane.copyInternalFrame(srcFrame), dropPoint);
					}
				});
				popupMenu.show(DesktopInternalFrameSwitcher.this, dropPoint.x, dropPoint.y);
			}

			private void reorderFrames(JInternalFrame srcFrame, Point dropPoint) {
				final NiftyDesktopPane desktopPane = DesktopInternalFrameSwitcher.this.desktopPane;
				int srcFrameIndex = desktopPane.getFrameIndex(srcFrame);

				int targetControlIndex = findTargetControl(dropPoint);
				// The drop location is hidden before the controls are recreated. This also resets
				// dropLocation to null.
				hideDropLocation();
				// A drop behind the last control gives an index equal to the component count, so
				// the last control is used as the target instead.
				int indexDelta = targetControlIndex == getComponentCount() ? 1 : 0;
				DesktopInternalFrameSwitcherControl targetControl = (DesktopInternalFrameSwitcherControl) getComponent(targetControlIndex-indexDelta);
				int dstFrameIndex = desktopPane.getFrameIndex(targetControl.getAssociatedInternalFrame());

				// When a frame moves forward, the destination is the control just left of the drop
				// line, because the source's own slot is freed before it.
				if (srcFrameIndex < dstFrameIndex) {
					targetControl = (DesktopInternalFrameSwitcherControl) getComponent(targetControlIndex-1);
					dstFrameIndex = desktopPane.getFrameIndex(targetControl.getAssociatedInternalFrame());
				}
				desktopPane.reorderFrames(srcFrameIndex, dstFrameIndex);
				recreateControls();
			}

			private int findTargetControl(Point dropPoint) {
				int controlIndex = 0;
				for (Component control : getComponents()) {
					dropLocation = control.getLocation();
					int controlWidth = control.getBounds().width;
					// A drop left of a control's midpoint inserts before that control. The
					// control's location is kept in dropLocation so the visualizer can paint the
					// insert line there.
					if (dropPoint.x < dropLocation.x+controlWidth/2) break;
					// A drop right of the midpoint moves the line past this control, and the index
					// now points at the next control. After the last control the index equals the
					// component count.
					dropLocation.x += controlWidth+2;   // TODO Initialize "+2" with gap between JInternalFrameSwitcherControls
					controlIndex++;
				}
				return controlIndex;
			}
		};
	}

	/**
	 * Returns a popup menu for a {@link javax.swing.JInternalFrame internal frame} to show the context menu
	 * with the following content:<ul>
	 * <li>Close [iff internalFrame != null]</li>
	 * <li>Close others [iff internalFrame != null]</li>
	 * <li>Close all</li>
	 * </ul>
	 *
	 * @param internalFrame the internal frame for which the menu should be created
	 * @return the context menu for {@code internalFrame}
	 */
	public JPopupMenu createPopupMenu(JInternalFrame internalFrame) {
		JPopupMenu popup = new JPopupMenu();
		if (internalFrame != null) {
			popup.add(new CloseAction(internalFrame));
			popup.add(new CloseOthersAction(desktopPane, internalFrame));
		}
		popup.add(closeAllAction);
		return popup;
	}

	public void addNotify() {
		// The listener is added on every addNotify and removed in removeNotify. Both must stay
		// paired, or the desktop pane keeps this panel reachable.
		super.addNotify();
		// Register to NiftyDesktopPane to listen to added and removed internal frames
		desktopPane.addContainerListener(containerListener);
		// Synchronize view of internal frames in this container
		recreateControls();
	}

	public void removeNotify() {
		super.removeNotify();
		// Deregister from NiftyDesktopPane
		desktopPane.removeContainerListener(containerListener);
	}

	private void recreateControls() {
		// All controls are dropped and rebuilt in the desktop pane's frame order, so the button
		// order always follows getOrderedFrames.
		removeAll();

		internalFrameToControl.clear();
		for (JInternalFrame internalFrame : desktopPane.getOrderedFrames()) {
			addControl(internalFrame);
		}
	}

	private void addControl(JInternalFrame internalFrame) {
		DesktopInternalFrameSwitcherControl control = getAssociatedControl(internalFrame);
		// A frame that already has a mapped control is not added twice.
		if (null != control) return;
		// create and add new control
		control = new DesktopInternalFrameSwitcherControl(internalFrame, titleTextMode);
		internalFrameToControl.put(internalFrame, control);
		control.addMouseListener(new PopupListener(internalFrame));
		// The counter gives every control a distinct name, even across rebuilds.
		control.setName("internalFrameSwitcherControl"+(debugLastInternalFrameControlID++));
		add(control);
		revalidate();
		repaint();
	}

	/**
	 * Returns the associated view to the given {@code internalFrame}.
	 * If there is no associated view to the given internal frame
	 * {@code null} is returned.
	 *
	 * @param internalFrame the internal frame for which the associated view should be returned
	 * @return the associated view to {@code internalFrame} if one exists;
	 * otherwise {@code null}
	 */
	public DesktopInternalFrameSwitcherControl getAssociatedControl(JInternalFrame internalFrame) {
		return internalFrameToControl.get(internalFrame);
	}
}
