/*
 * Wraps another Swing icon and reports and paints it scaled by a factor. Scaled sizes are rounded
 * up, and a null wrapped icon gives a zero-size icon that paints nothing.
 */
package de.lorvivia.clienttoolkit;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;

import javax.swing.Icon;

public class ScalableIcon implements Icon {

	private Icon icon;
	private double scaleFactor;

	public ScalableIcon() {
		this.icon = null;
		this.scaleFactor = 1.0;
	}

	public ScalableIcon(Icon icon, double scaleFactor) {
		this.icon = icon;
		this.scaleFactor = scaleFactor;
	}

	public int getIconWidth() {
		// Rounding up keeps the whole scaled image inside the reported size, e.g. a 16-pixel icon
		// at 1.3 gives 20.8, reported as 21.
		return icon == null ? 0 : (int)Math.ceil(scaleFactor*icon.getIconWidth());
	}

	public int getIconHeight() {
		return icon == null ? 0 : (int)Math.ceil(scaleFactor*icon.getIconHeight());
	}

	public void paintIcon(Component c, Graphics g, int x, int y) {
		if(icon == null) return;
		if(scaleFactor == 1.0) {
			icon.paintIcon(c, g, x, y);
		} else {
			Graphics2D g2D = (Graphics2D)g;
			AffineTransform t = g2D.getTransform();
			g2D.translate(x,y);
			g2D.scale(scaleFactor,scaleFactor);
			icon.paintIcon(c, g2D, 0, 0);
			// Restoring the saved transform stops the translate and scale from affecting whatever
			// the caller paints next.
			g2D.setTransform(t);
		}
	}

	public Icon getWrappedIcon() {
		return icon;
	}

	public void setWrappedIcon(Icon icon) {
		this.icon = icon;
	}

	public double getScaleFactor() {
		return scaleFactor;
	}

	public void setScaleFactor(double scaleFactor) {
		this.scaleFactor = scaleFactor;
	}

}
