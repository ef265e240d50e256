package de.lorvivia.xtpclient.progressindicator;

import de.lorvivia.clienttoolkit.XTPSkin;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.RenderingHints;

import javax.swing.Icon;

/**
 * A {@link ProgressIndicator} implementation that paints a rotating icon.
 * <p>
 * The implementation extends {@link ProgressBarIndicator} and uses the rotation
 * deduced using the methods inherited from its superclass.
 * <p>
 * The client is responsible for adding the instance to the UI.
 */
public class RotatingIconProgressIndicator extends ProgressBarIndicator {

	private static final int ICON_WIDTH  = 64;
	private static final int ICON_HEIGHT = 64;
	private static final int STEP_COUNT  = 24;

	private Icon icon;

	/**
	 * Creates an instance.
	 * 
	 * @param min The minimal value
	 * @param max The maximal value
	 */
	public RotatingIconProgressIndicator(int min, int max) {
		super(min, max);
		// The icon is requested at the fixed 64 by 64 size the preferred size and paint offsets
		// assume.
		icon = XTPSkin.getInstance().getIcon("activity_indicator", new Dimension(ICON_WIDTH, ICON_HEIGHT));
		setBorderPainted(false);
		final Insets insets = getInsets();
		final Dimension prefSize = new Dimension(ICON_WIDTH + insets.left + insets.right, ICON_HEIGHT + insets.top + insets.bottom);
		setPreferredSize(prefSize);
		setMinimumSize(prefSize);
	}

	@Override
	public void repaint(long tm, int x, int y, int width, int height) {
		// Any partial repaint request is widened to the whole component, because a rotated icon
		// can touch pixels outside the dirty rectangle.
		super.repaint(tm, 0, 0, getWidth(), getHeight());
	}

	@Override
	protected void paintComponent(Graphics g) {
		if (isOpaque()) {
			g.setColor(getBackground());
			g.fillRect(0, 0, getWidth(), getHeight());
		}

		int position;
		if (isIndeterminate()) {
			// Indeterminate mode advances one step every 100 ms of wall time, e.g. 24 steps give
			// one full turn every 2.4 seconds; nothing here schedules the repaints that make this
			// move.
			position = (int) (System.nanoTime() / 100000000l % STEP_COUNT);
		} else {
			// Maps the value linearly onto 0..STEP_COUNT, e.g. min 0, max 100, value 50 gives step
			// 12, half a turn; value equal to max gives 24, a full turn.
			position = STEP_COUNT * (getValue() - getMinimum()) / (getMaximum() - getMinimum());
		}

		// Integer steps make the icon turn in 15 degree jumps for 24 steps.
		double angle = 2 * Math.PI * position / STEP_COUNT;
		Graphics2D g2d = (Graphics2D) g;
		// Rotation is about the component centre, so the icon is painted centred on the origin
		// below.
		g2d.translate(getWidth() / 2.0, getHeight() / 2.0);
		g2d.rotate(angle);
		g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

		icon.paintIcon(this, g, -ICON_WIDTH / 2, -ICON_HEIGHT / 2);
	}

	/**
	 * {@inheritDoc}
	 * <p>
	 * Always returns false
	 */
	@Override
	public boolean isMessageVisible() {
		// The rotating icon never paints text, so the inherited string painting is reported as
		// off.
		return false;
	}

	/** {@inheritDoc}
	 * Has no visible effect.
	 */
	@Override
	public void showMessage(String message) {
		// no visible effect
	}
}
