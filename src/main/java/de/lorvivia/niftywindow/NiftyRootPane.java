/*
 * Root pane for Nifty windows that keeps the main and right title components as bound properties
 * and takes its UI delegate from UIManager under its own class ID. It uses a root layout that caps
 * the maximum size without int overflow. After layout it can refresh the Sion UI outline. On
 * validation it walks up to the nearest NiftyWindow and re-validates that window when
 * Util.ensureSizeWithinMinMax reports true. The title pane's fixed width is kept as a client
 * property.
 */
package de.lorvivia.niftywindow;

import de.lorvivia.clienttoolkit.Util;
import de.lorvivia.clienttoolkit.plaf.sion.SionNiftyRootPaneUI;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;

import javax.swing.JComponent;
import javax.swing.JDesktopPane;
import javax.swing.JMenuBar;
import javax.swing.JRootPane;
import javax.swing.UIManager;
import javax.swing.plaf.RootPaneUI;

public class NiftyRootPane extends JRootPane {
	/**
	 * Returned by getUIClassID, so UIManager.getUI in updateUI looks up the delegate registered
	 * under this key rather than the JRootPane default.
	 */
	private static final String UI_CLASS_ID = "NiftyRootPaneUI";

	/** The bound property name for the title component. */
	public static final String TITLECOMPONENT_PROPERTY = "titleComponent";

	/** The bound property name for the right title component. */
	public static final String RIGHT_TITLE_COMPONENT_PROPERTY = "rightTitleComponent";

	/**
	 * A client property used by <code>NiftyRootPane</code> to specify a fixed width for the
	 * {@code NiftyRootPane} {@code TitlePane}.
	 * The default value is {@code null}.
	 */
	public static final String TITLE_PANE_FIXED_WIDTH_PROPERTY = "TitlePane.fixedWidth";

	/**
	 * The client property name for the outline of the associated window.
	 */
	public static final String OUTLINE_PROPERTY = "outline";

	public static final String CONTENT_PANE_PROPERTY = "contentPane";

    /**
     * Prevents dragging the window by its background on macOS.
     */
    public static void macOSXHack(JRootPane rootPane) {
        rootPane.putClientProperty("apple.awt.draggableWindowBackground", Boolean.FALSE);
    }

	public JDesktopPane lastDesktopPane = null;
    private JComponent titleComponent;
	private JComponent rightTitleComponent;

	public NiftyRootPane() {
		super();
        macOSXHack(this);
	}

	@Override
	public void updateUI() {
		setUI((RootPaneUI)UIManager.getUI(this));
	}

	public JComponent getTitleComponent() {
		return titleComponent;
	}

	public void setTitleComponent(JComponent titleComponent) {
		JComponent oldValue = this.titleComponent;
        this.titleComponent = titleComponent;
		firePropertyChange(TITLECOMPONENT_PROPERTY, oldValue, titleComponent);
	}

	public JComponent getRightTitleComponent() {
		return rightTitleComponent;
	}

	public void setRightTitleComponent(JComponent rightTitleComponent) {
		JComponent oldValue = this.rightTitleComponent;
		this.rightTitleComponent = rightTitleComponent;
		firePropertyChange(RIGHT_TITLE_COMPONENT_PROPERTY, oldValue, rightTitleComponent);
	}
	
	public boolean isInternal() {
		// Checks only the direct parent, so a root pane nested any deeper reports false for both
		// isInternal and isExternal.
		return getParent() instanceof NiftyInternalFrame;
	}

	public boolean isExternal() {
		return getParent() instanceof NiftyFrame;
	}

	public String getUIClassID() {
		return UI_CLASS_ID;
	}

	@Override
	public void setJMenuBar(JMenuBar menu) {
		// Only stores the menu bar in the inherited field and adds nothing to the layered pane;
		// the layout below still reads this field.
		this.menuBar = menu;
	}

	@Override
	protected LayoutManager createRootLayout() {
		return new JRootPane.RootLayout() {
			@Override
			public Dimension maximumLayoutSize(Container target) {
				// Without a content pane the maximum size is unbounded in both directions.
				if (contentPane == null) {
					return new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE);
				}
				Dimension content = contentPane.getMaximumSize();
				Insets insets = getInsets();
				// Sums are taken as long so an unbounded content size plus insets cannot wrap. For
				// example, a width of Integer.MAX_VALUE plus insets 4 and 4 gives MAX_VALUE + 8,
				// which is clamped back to Integer.MAX_VALUE below.
				long maxWidth = (long) content.width + insets.left + insets.right;
				long maxHeight = (long) content.height + insets.top + insets.bottom;
				if (menuBar != null && menuBar.isVisible()) {
					// The menu bar adds height only while it is visible; the double is truncated
					// to long by the compound assignment.
					maxHeight += menuBar.getMaximumSize().getHeight();
				}
				return new Dimension((int) Math.min(Integer.MAX_VALUE, maxWidth), (int) Math.min(Integer.MAX_VALUE, maxHeight));
			}
		};
	}

	@Override
	protected void validateTree() {
		// Validity is read before super.validateTree makes the tree valid, so the outline is
		// refreshed only when a layout actually ran.
		boolean isValid = isValid();
		super.validateTree();
		if (!isValid) {
			if (getUI() instanceof SionNiftyRootPaneUI) {
				((SionNiftyRootPaneUI) getUI()).updateOutline();
			}
		}
	}

	@Override
	public void validate() {
		super.validate();
		Container parent = getParent();
		// Stops at the first NiftyWindow ancestor even when that window is not displayable, so no
		// window further up is checked.
		while (parent != null) {
			if (parent instanceof NiftyWindow) {
				if (parent.isDisplayable()) {
					if (Util.ensureSizeWithinMinMax(parent)) {
						parent.validate();
					}
				}
				break;
			}
			parent = parent.getParent();
		}
	}

	@Override
	@Deprecated
	public void setMenuBar(JMenuBar menu) {
		setJMenuBar(menu);
	}

	@Override
	public void setContentPane(Container content) {
		// The old pane is read before super replaces it, so the event carries both values.
		Container oldContentPane = getContentPane();
		super.setContentPane(content);
		firePropertyChange(CONTENT_PANE_PROPERTY, oldContentPane, content);
	}

	public int getTitlePaneFixedWidth() {
		Object fixedWidth = getClientProperty(TITLE_PANE_FIXED_WIDTH_PROPERTY);
		if (fixedWidth instanceof Integer) {
			return (Integer)fixedWidth;
		}
		// An absent or non-Integer property reads as 0.
		return 0;
	}

	public void setTitlePaneFixedWidth(int fixedWidth) {
		// Zero or negative widths remove the property, which the getter then reports as 0.
		putClientProperty(TITLE_PANE_FIXED_WIDTH_PROPERTY, fixedWidth > 0 ? fixedWidth : null);
	}
}
