/*
 * Shows progress by storing an icon in the window root pane's "overriddenTitleIcon" client
 * property, and treats progress as visible only while that root pane is showing and the property
 * still holds this instance's icon. Value, minimum and maximum are kept locally, and value is
 * clamped into the range on every change. An SVG icon is wrapped so that a Swing timer advances
 * the SVG animation time at the repaint interval and triggers repaints. The timer runs only while
 * progress is visible, and it stops itself once the root pane is no longer showing. Messages
 * appear in a warning dialog titled after the window.
 */
package de.lorvivia.xtpclient.progressindicator;

import com.kitfox.svg.SVGException;
import com.kitfox.svg.app.beans.SVGIcon;

import de.lorvivia.clienttoolkit.XTPSkin;
import de.lorvivia.clienttoolkit.plaf.sion.SionUtilities;
import de.lorvivia.niftywindow.NiftyOptionPane;
import de.lorvivia.niftywindow.NiftyRootPane;
import de.lorvivia.niftywindow.NiftyWindow;
import de.lorvivia.xtpclient.Messages;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.MessageFormat;

import javax.swing.Icon;
import javax.swing.JOptionPane;
import javax.swing.Timer;

/**
 * A {@link ProgressIndicator} implementation for displaying a progress icon in
 * the window title.
 */
public class WindowTitleIconProgressIndicator implements ProgressIndicator {

	/** Little wrapper around an icon implementation that forwards the {@link Icon} interface and just delegates
	 * everything else to a {@link SVGIcon}.
	 */
	private class SVGAnimIcon implements Icon {

		private final SVGIcon  delegate;
		/**
		 * Set on every paint and null until the icon is first painted; updateIcon uses it to
		 * repaint only that component.
		 */
		private Component lastRenderingComponent;

		/**
		 * Creates an instance.
		 * @param delegate The {@link SVGIcon} instance to delegate to.
		 */
		public SVGAnimIcon(final SVGIcon delegate) {
			super();
			this.delegate = delegate;
		}

		/**
		 * Updates the SVG by propagating the system nanotime to the SVGUniverse.
		 */
		public void update() {
			try {
				// Converts nanoseconds to seconds, so 2,500,000,000 ns becomes 2.5, before
				// advancing the animation; an SVGException only skips that frame.
				delegate.getSvgUniverse().setCurTime(System.nanoTime() / 1000000000.0);
				delegate.getSvgUniverse().updateTime();
			} catch (SVGException e) {
				// ignored
			}
		}

		/**
		 * @return The {@link Component} used to paint last
		 */
		public Component getLastRenderingComponent() {
			return lastRenderingComponent;
		}

		@Override
		public void paintIcon(final Component c, final Graphics g, final int x, final int y) {
			lastRenderingComponent = c;
			// Painting restarts the timer, so a timer that stopped while the window was hidden
			// resumes on the next paint once progress is visible.
			updateTimer();
			delegate.paintIcon(c, g, x, y);
		}

		@Override
		public int getIconWidth() {
			return delegate.getIconWidth();
		}

		@Override
		public int getIconHeight() {
			return delegate.getIconHeight();
		}
	}

	private static final int DEFAULT_MINIMUM = 0;
	private static final int DEFAULT_MAXIMUM = 100;

	private final NiftyWindow window;
	private final Icon  icon;
	/**
	 * A field initializer, so it runs before the constructor body and holds the UI default, or 50
	 * if none, when the timer is created.
	 */
	private final int   repaintInterval = SionUtilities.getUIProperty(Integer.class, "ProgressBar.repaintInterval", 50);
	private int         value;
	private int         min;
	private int         max;
	private boolean     indeterminate;
	private boolean     messageVisible;
	private final Timer iconAnimationTimer;

	/**
	 * Creates an instance.
	 * 
	 * @param window The window that displays the progress icon
	 * 
	 */
	public WindowTitleIconProgressIndicator(final NiftyWindow window) {
		this(window, null, DEFAULT_MINIMUM, DEFAULT_MAXIMUM);
	}

	/**
	 * Creates an instance.
	 * 
	 * @param window The window that displays the progress icon
	 * @param icon The icon to use
	 * @param min The minimal value
	 * @param max The maximal value
	 * 
	 */
	public WindowTitleIconProgressIndicator(final NiftyWindow window, Icon icon, final int min, final int max) {
		// The timer is only created here, and updateTimer starts it; the listener reads the window
		// field each time it fires.
		this.iconAnimationTimer = new Timer(repaintInterval, new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				final NiftyRootPane rootPane = WindowTitleIconProgressIndicator.this.window.getNiftyRootPane();
				if (rootPane != null && rootPane.isShowing()) {
					updateIcon();
				} else {
					// Stops itself when the window is not shown; showProgress or a later paint can
					// start it again.
					iconAnimationTimer.stop();
				}
			}
		});
		if (window == null) {
			throw new NullPointerException("window is null");
		}
		this.window = window;

		if (icon == null) {
			icon = XTPSkin.getInstance().getIcon("winicon_busy");
		}
		if (icon == null) {
			throw new NullPointerException("icon is null and winicon_busy not found");
		}
		// Non-SVG icons are used as they are and never animate.
		this.icon = icon instanceof SVGIcon ? new SVGAnimIcon((SVGIcon) icon) : icon;

		// Stored without checks; value stays 0 until setValue clamps it.
		this.min = min;
		this.max = max;
	}

	@Override
	public int getValue() {
		return value;
	}

	@Override
	public void setValue(int value) {
		// Clamps into the range, e.g. with 0..100, 150 becomes 100 and -5 becomes 0; the icon
		// refreshes only if the stored value changed.
		if (value < min) {
			value = min;
		}
		if (max < value) {
			value = max;
		}
		boolean valueChanged = this.value != value;
		this.value = value;

		if (valueChanged) {
			updateIcon();
		}
	}

	@Override
	public int getMinimum() {
		return min;
	}

	@Override
	public void setMinimum(final int minimum) {
		// Raising min above max lifts max first, e.g. 0..10 with setMinimum(20) ends as 20..20
		// with value clamped to 20.
		if (max < minimum) {
			setMaximum(minimum);
		}
		final boolean dirty = min != minimum;
		min = minimum;
		setValue(value);
		if (dirty) {
			updateIcon();
		}
	}

	@Override
	public int getMaximum() {
		return max;
	}

	@Override
	public void setMaximum(final int maximum) {
		if (maximum < min) {
			setMinimum(maximum);
		}
		final boolean dirty = max != maximum;
		max = maximum;
		setValue(value);
		if (dirty) {
			updateIcon();
		}
	}

	@Override
	public boolean isIndeterminate() {
		return indeterminate;
	}

	@Override
	public void setIndeterminate(boolean indeterminate) {
		this.indeterminate = indeterminate;
		updateTimer();
		updateIcon();
	}

	@Override
	public boolean isProgressVisible() {
		final NiftyRootPane rootPane = window.getNiftyRootPane();
		if (rootPane != null && rootPane.isShowing()) {
			final Object titleIcon = rootPane.getClientProperty("overriddenTitleIcon");
			// Identity check, so the icon must be this exact instance (the wrapper for SVG); if
			// another icon replaces the property, this returns false.
			return titleIcon == icon;
		}
		return false;
	}

	@Override
	public void showProgress() {
		final NiftyRootPane rootPane = window.getNiftyRootPane();
		if (rootPane != null) {
			// Must come before updateTimer, which reads this property through isProgressVisible.
			window.getNiftyRootPane().putClientProperty("overriddenTitleIcon", icon);
		}
		updateTimer();
		updateIcon();
	}

	@Override
	public void hideProgress() {
		final NiftyRootPane rootPane = window.getNiftyRootPane();
		if (rootPane != null) {
			window.getNiftyRootPane().putClientProperty("overriddenTitleIcon", null);
		}
		// With the property cleared, isProgressVisible is false, so the timer stops.
		updateTimer();
	}

	@Override
	public boolean isMessageVisible() {
		return messageVisible;
	}

	@Override
	public void showMessage(String message) {
		final String windowTitle = window.getTitle();
		final String title = windowTitle != null && !windowTitle.isEmpty()
				? MessageFormat.format(Messages.getString("WindowTitleIconProgressIndicator.errorDialogTitleFormat"), window.getTitle())
				: Messages.getString("WindowTitleIconProgressIndicator.errorDialogTitleText");

		// TODO make asynchronous
		messageVisible = true;
		NiftyOptionPane.showMessageDialog(window.getNiftyRootPane(),
		                                  message,
		                                  title,
		                                  JOptionPane.WARNING_MESSAGE,
		                                  "progressIndicatorMessageDialog");
		// messageVisible is true only while the dialog call runs.
		messageVisible = false;
	}

	private void updateTimer() {
		if (isProgressVisible() && icon instanceof SVGAnimIcon) {
			if (!iconAnimationTimer.isRunning()) {
				iconAnimationTimer.start();
			}
		} else {
			iconAnimationTimer.stop();
		}
	}

	private void updateIcon() {
		if (icon instanceof SVGAnimIcon && isProgressVisible()) {
			final NiftyRootPane rootPane = window.getNiftyRootPane();
			SVGAnimIcon animIcon = (SVGAnimIcon) icon;
			animIcon.update();
			final Component lastIconRenderingComponent = animIcon.getLastRenderingComponent();
			if (rootPane.isAncestorOf(lastIconRenderingComponent)) {
				lastIconRenderingComponent.repaint();
			} else {
				rootPane.repaint();
			}
		}
	}

}
