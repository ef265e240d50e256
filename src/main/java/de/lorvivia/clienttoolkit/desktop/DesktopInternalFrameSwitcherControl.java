package de.lorvivia.clienttoolkit.desktop;

import de.lorvivia.clienttoolkit.dnd.DnDSupport;
import de.lorvivia.niftywindow.NiftyInternalFrame;
import de.lorvivia.niftywindow.NiftyWindow;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.datatransfer.DataFlavor;
import java.awt.dnd.DnDConstants;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyVetoException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.TransferHandler;
import javax.swing.UIManager;
import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;

import net.miginfocom.swing.MigLayout;

/**
 * The control element belonging to a JInternalFrame that can be added to a DesktopInternalFrameSwitcher.
 * 
 * It contains a simple label with the right up to date icon and title text of the corresponding internal frame.
 * Additionally there's up to two buttons depending on the currently set UIDefaults.
 * There's one button for closing the related frame and the other toggles buttons for maximizing/restoring the internal frame.
 * 
 * It activates the related frame when clicking at this control that was done by the left mouse button once.
 * 
 * It supports drag-and-drop with enabled copy and move actions and the data flavour: DesktopInternalFrameSwitcherControl.NIFTY_WINDOW_FLAVOR.
 * 
 * This control only tracks PropertyChange events for changes at the properties: maximum and title.
 * Via InternalFrameListener is tracked for de/activation of the related frame which activates or deactivates the visual 'selected' state.
 * 
 * Depending on the title text mode choosed the label shows the short, long or "short: long" title;
 * the tool tip always shows the "short: long" title.
 * see DesktopInternalFrameSwitcher.TitleTextMode which can be choosed for the desired mode.
 * 
 * The maximize/restore button is only shown if enabled via UIDefaults and the related frame is resizable or maximum.
 * The close button is only shown if enabled via UIDefaults.
 * 
 * @see de.lorvivia.clienttoolkit.desktop.DesktopInternalFrameSwitcher
 * 
 * @see de.lorvivia.clienttoolkit.desktop.FixedDesktopManager
 */
public class DesktopInternalFrameSwitcherControl extends JPanel {

	private static final Logger L = Logger.getLogger(DesktopInternalFrameSwitcherControl.class.getName());
	
	public static final DataFlavor NIFTY_WINDOW_FLAVOR = DnDSupport.createLocalDataFlavor(NiftyWindow.class);
	private static final String CONTAINER_PANEL_NAME = "desktopInternalFrameSwitcherControl.container";
	private static final String FRAME_TITLE_LABEL_NAME = "desktopInternalFrameSwitcherControl.label";
	
	private final DesktopInternalFrameSwitcher.TitleTextMode titleTextMode;
	private final JInternalFrame internalFrame;
	private final JLabel frameTitle;
	private final JButton toggleButton;
	private final Action maximizeAction;
	private final Action restoreAction;
	private final JPanel containerPanel;
	
	/**
	 * Returns true if the maximize (or restore) frame buttons are allowed.
	 * 
	 * If the frame is resizable, the maximize button is allowed.
	 * If the frame is maximum, the restore button is allowed.
	 */
	private static boolean isFrameMaximizationAllowed(JInternalFrame frame) {
		return frame.isResizable() || frame.isMaximum();
	}
	
	private final Icon maximizeIcon;
	private final Icon maximizeRolloverIcon;
	private final Icon minimizeIcon;
	private final Icon minimizeRolloverIcon;
	private boolean isSelected;
	
	private final PropertyChangeListener propertyChangeListener = new PropertyChangeListener() {
		
		@Override
		public void propertyChange(PropertyChangeEvent evt) {
			String propertyName = evt.getPropertyName();
			if (propertyName.equals(JInternalFrame.TITLE_PROPERTY)) {
				updateTitle();
			}
			if (propertyName.equals(JInternalFrame.IS_MAXIMUM_PROPERTY)) {
				updateToggleButton();
			}
		}
	};
	
	private final InternalFrameAdapter internalFrameAdapter = new InternalFrameAdapter() {

		@Override
		public void internalFrameDeactivated(InternalFrameEvent e) {
			isSelected = false;
			updateIcon();
			updateContainerPanel();
		}

		@Override
		public void internalFrameActivated(InternalFrameEvent e) {
			isSelected = true;
			updateIcon();
			updateContainerPanel();
		}
	};
	
	/**
	 * Creates the DesktopInternalFrameSwitcherControl for the given JInternalFrame with the given TitleTextMode.
	 */
	public DesktopInternalFrameSwitcherControl(final JInternalFrame frame, DesktopInternalFrameSwitcher.TitleTextMode titleTextMode) {
		// The outer panel is transparent; the look comes from containerPanel, whose name switches
		// between plain and ".selected" so the look and feel can style each state.
		super(new BorderLayout());
		this.titleTextMode = titleTextMode;
		setOpaque(false);
		this.internalFrame = frame;
		String layoutConstraint = UIManager.getString("DesktopInternalFrameSwitcherControl.migLayoutConstraint");
		// Column constraints: the title column grows, then a gap of at least 5lp pushes the
		// buttons right into a shrinking column.
		containerPanel = new JPanel(new MigLayout(layoutConstraint, "[grow]5lp:::push[shrink]"));
		containerPanel.setName(CONTAINER_PANEL_NAME);
		
		final boolean toggleButtonEnabled = UIManager.getBoolean("DesktopInternalFrameSwitcherControl.toggleButtonEnabled");
		final boolean closeButtonEnabled = UIManager.getBoolean("DesktopInternalFrameSwitcherControl.closeButtonEnabled");
		
		maximizeIcon = UIManager.getIcon("InternalFrame.maximizeIcon");
		maximizeRolloverIcon = UIManager.getIcon("InternalFrame.maximizeRolloverIcon");
		minimizeIcon = UIManager.getIcon("InternalFrame.minimizeIcon");
		minimizeRolloverIcon = UIManager.getIcon("InternalFrame.minimizeRolloverIcon");
		final Icon frameIcon = frame.getFrameIcon();
		frameTitle = new JLabel(frame.getTitle(), frameIcon, SwingConstants.LEFT) {
			
			// A zero minimum width lets the layout squeeze the title, so a long title cannot force
			// the buttons out of view.
			@Override
			public Dimension getMinimumSize() {
				Dimension min = super.getMinimumSize();
				min.width = 0;
				return min;
			}
			
		};
		frameTitle.setName(FRAME_TITLE_LABEL_NAME);
		// With neither button shown the title has the panel to itself and is centred.
		if (!closeButtonEnabled && !toggleButtonEnabled) {
			frameTitle.setHorizontalAlignment(SwingConstants.CENTER);
		}
		containerPanel.add(frameTitle, "grow");
		maximizeAction = new AbstractAction() {
			
			@Override
			public void actionPerformed(ActionEvent e) {
				try {
					// The state is checked first so a second click while maximized does nothing.
					if (!DesktopInternalFrameSwitcherControl.this.internalFrame.isMaximum()) {
						DesktopInternalFrameSwitcherControl.this.internalFrame.setMaximum(true);
					}
				} catch (PropertyVetoException ex) {
					L.log(Level.WARNING, "THROW", ex);
				}
			}
		};
		restoreAction = new AbstractAction() {
			
			@Override
			public void actionPerformed(ActionEvent e) {
				try {
					// An iconified frame is de-iconified first; only a frame that is not an icon
					// gets restored from maximum.
					if (DesktopInternalFrameSwitcherControl.this.internalFrame.isIcon()) {
						DesktopInternalFrameSwitcherControl.this.internalFrame.setIcon(false);
					} else if (DesktopInternalFrameSwitcherControl.this.internalFrame.isMaximum()) {
						DesktopInternalFrameSwitcherControl.this.internalFrame.setMaximum(false);
					}
				} catch (PropertyVetoException ex) {
					L.log(Level.WARNING, "THROW", ex);
				}
			}
		};
		// The toggle button is always created, even if it is not shown,
		// since updateToggleButton() works on it.
		toggleButton = createButton(maximizeAction, "maximize");
		
		// Setup toggleButton if allowed
		if (isFrameMaximizationAllowed(internalFrame) && toggleButtonEnabled) {
			// "split 2" puts the toggle and the close button in the same cell, pushed to the right
			// edge.
			containerPanel.add(toggleButton, "gapleft push, split 2");
			updateToggleButton();
		}
		// Prepare closeButton
		AbstractAction closeAction = new AbstractAction() {
			
			@Override
			public void actionPerformed(ActionEvent e) {
				frame.doDefaultCloseAction();
			}
		};
		// The close button is always built but only added when enabled via UIDefaults.
		JButton closeButton = createButton(closeAction, "close");
		if (closeButtonEnabled) {
			containerPanel.add(closeButton);
		}
		add(containerPanel);
		
		addMouseListener(new MouseAdapter() {
			
			@Override
			public void mouseClicked(MouseEvent e) {
				if (!SwingUtilities.isLeftMouseButton(e)) {
					return;
				}
				try {
					// An iconified frame must be de-iconified before selecting it brings it back
					// into view.
					if (frame.isIcon()) {
						frame.setIcon(false);
					}
					if (!frame.isSelected()) {
						frame.setSelected(true);
					}
				} catch (PropertyVetoException ex) {
					L.log(Level.WARNING, "THROW", ex);
				}
			}
			
			@Override
			public void mouseEntered(MouseEvent e) {
				// The selected name must not be overwritten by the rollover name; otherwise
				// leaving the mouse would clear the selected look.
				if (isSelected) {
					return;
				}
				frameTitle.setName(FRAME_TITLE_LABEL_NAME+".rollover");
				frameTitle.repaint();
			}
			
			@Override
			public void mouseExited(MouseEvent e) {
				if (isSelected) {
					return;
				}
				frameTitle.setName(FRAME_TITLE_LABEL_NAME);
				frameTitle.repaint();
			}
		});

		new DnDSupport(this, DnDConstants.ACTION_COPY_OR_MOVE) {

			@Override
			protected int canStartDrag(Point origin) {
				// Dragging may start anywhere on the control, with both copy and move offered.
				return supportedDnDActions;
			}

			@Override
			protected DataFlavor[] createExportFlavors() {
				return new DataFlavor[]{DesktopInternalFrameSwitcherControl.NIFTY_WINDOW_FLAVOR};
			}

			@Override
			protected Object exportData(DataFlavor flavor) {
				// Any other flavor yields null.
				return DesktopInternalFrameSwitcherControl.NIFTY_WINDOW_FLAVOR.equals(flavor) ?
						DesktopInternalFrameSwitcherControl.this.internalFrame : null;
			}

			@Override
			protected TransferHandler createTransferHandler() {
				return null;
			}

		};
		// No activation event arrives for a frame that was already selected, so the initial state
		// is read here.
		isSelected = frame.isSelected();
		if (isSelected) updateContainerPanel();
	}

	public JInternalFrame getAssociatedInternalFrame() {
		return internalFrame;
	}

	@Override
	public void addNotify() {
		super.addNotify();
		updateTitle();
		updateIcon();
		internalFrame.addPropertyChangeListener(JInternalFrame.TITLE_PROPERTY, propertyChangeListener);
		internalFrame.addPropertyChangeListener(JInternalFrame.IS_MAXIMUM_PROPERTY, propertyChangeListener);
		internalFrame.addInternalFrameListener(internalFrameAdapter);
	}

	@Override
	public void removeNotify() {
		super.removeNotify();
		internalFrame.removePropertyChangeListener(JInternalFrame.TITLE_PROPERTY, propertyChangeListener);
		internalFrame.removePropertyChangeListener(JInternalFrame.IS_MAXIMUM_PROPERTY, propertyChangeListener);
		internalFrame.removeInternalFrameListener(internalFrameAdapter);
	}
	
	private void updateIcon() {
		Icon icon = null;
		if (internalFrame instanceof NiftyInternalFrame) {
			// The active and inactive icons are used only for NiftyInternalFrame; a null icon from
			// either falls back to the frame's own icon.
			icon = isSelected ?
					((NiftyInternalFrame)internalFrame).getActiveIcon() :
						((NiftyInternalFrame)internalFrame).getInactiveIcon();
		}
		if (null == icon) {
			icon = internalFrame.getFrameIcon();
		}
		frameTitle.setIcon(icon);
	}
	
	private void updateTitle() {
		String longTitle = internalFrame.getTitle();
		String shortTitle = longTitle;
		String shortColonLongTitle = longTitle;
		if (internalFrame instanceof NiftyInternalFrame) {
			shortTitle = ((NiftyInternalFrame)internalFrame).getShortTitle();
			// A missing, empty or identical short title collapses every mode to the long title;
			// e.g. short "Inv" and long "Invoice 42" give "Inv: Invoice 42".
			if (shortTitle == null || shortTitle.isEmpty() || longTitle.equals(shortTitle)) {
				shortTitle = longTitle;
			} else {
				shortColonLongTitle = shortTitle + ": " + longTitle;
			}
		}
		switch (titleTextMode) {
		case SHORT:
			frameTitle.setText(shortTitle);
			break;
		case LONG:
			frameTitle.setText(longTitle);
			break;
		case SHORT_COLON_LONG:
			frameTitle.setText(shortColonLongTitle);
			break;
		}
		// The tooltip always shows the combined title, whatever the mode.
		setToolTipText(shortColonLongTitle);
	}
	
	/**
	 * Creates and returns a small borderless, non-opaque button without text.
	 * The button is associated with the specified action, is named
	 * tag + "Btn" and uses the "InternalFrame." + tag + "Icon" icons.
	 */
	private JButton createButton(Action action, String tag) {
		JButton button = new JButton();
		button.setName(tag + "Btn");
		button.setAction(action);
		// The action would otherwise supply its name as text; the button shows only its icon.
		button.setText(null);
		button.putClientProperty("paintActive", Boolean.TRUE);
		button.setIcon(UIManager.getIcon("InternalFrame." + tag + "Icon"));
		button.setRolloverIcon(UIManager.getIcon("InternalFrame." + tag + "RolloverIcon"));
		button.setOpaque(false);
		button.setBorder(BorderFactory.createEmptyBorder());
		// The preferred size is fixed as preferred and minimum so the layout cannot shrink the
		// button below its icon.
		Dimension pref = button.getPreferredSize();
		button.setPreferredSize(pref);
		button.setMinimumSize(pref);
		return button;
	}
	
	private void updateContainerPanel() {
		containerPanel.setName(isSelected ? CONTAINER_PANEL_NAME+".selected" : CONTAINER_PANEL_NAME);
		frameTitle.setName(isSelected ? FRAME_TITLE_LABEL_NAME+".selected" : FRAME_TITLE_LABEL_NAME);
		repaint();
	}
	
	private void updateToggleButton() {
		// While maximized the button restores and shows the minimize icons; otherwise it
		// maximizes.
		if (internalFrame.isMaximum()) {
			toggleButton.setAction(restoreAction);
			toggleButton.setIcon(minimizeIcon);
			toggleButton.setRolloverIcon(minimizeRolloverIcon);
		} else {
			toggleButton.setAction(maximizeAction);
			toggleButton.setIcon(maximizeIcon);
			toggleButton.setRolloverIcon(maximizeRolloverIcon);
		}
	}
	
}
