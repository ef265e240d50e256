/*
 * Supplies one shared paint that ignores the requested bounds and returns the button background
 * SionColors derives for the given component, or black when no component is given.
 */
package de.lorvivia.clienttoolkit.paintsource;

import de.lorvivia.clienttoolkit.plaf.sion.SionColors;

import java.awt.Color;
import java.awt.Paint;
import java.awt.Rectangle;

import javax.swing.JComponent;

public class AdaptiveColorPaintSource extends PaintSource {
	public static final AdaptiveColorPaintSource INSTANCE = new AdaptiveColorPaintSource();

	public static final PaintSourceUIResource UI_INSTANCE = new PaintSourceUIResource(INSTANCE);

	@Override
	public Paint createPaint(Rectangle rect, JComponent component) {
		// ignore bounds; component may be null
		if (component == null)
			return Color.BLACK;
		return SionColors.getButtonBackground(component, true);
	}

}
