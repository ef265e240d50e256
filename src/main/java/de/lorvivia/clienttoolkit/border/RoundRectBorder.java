/*
 * Draws a one-pixel rounded-rectangle outline around a component and reports fixed insets for it.
 * paintBorder uses the focus colour when one was given and isFocused finds keyboard focus on the
 * component or inside it. Otherwise it uses the base colour. It turns antialiasing on only for the
 * stroke and restores the caller's colour and hint afterwards, so the Graphics leaves in the state
 * it arrived.
 */
package de.lorvivia.clienttoolkit.border;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.KeyboardFocusManager;
import java.awt.RenderingHints;

import javax.swing.border.AbstractBorder;

public class RoundRectBorder extends AbstractBorder
{
	private final Insets insets;
	private final int arcWidth;
	private final int arcHeight;
	private final Color color;
	private final Color focusedColor;

	public RoundRectBorder (Color color, Insets insets, int arcWidth, int arcHeight)
	{
		// With a null focus colour the focus test in paintBorder short-circuits, so the base
		// colour is always used.
		this (color, null, insets, arcWidth, arcHeight);
	}

	public RoundRectBorder (Color color, Color focusedColor, Insets insets, int arcWidth, int arcHeight)
	{
		this.color = color;
		this.focusedColor = focusedColor;
		// The Insets object is kept as passed, not copied, so a caller that later changes it also
		// changes what this border reports.
		this.insets = insets;
		this.arcWidth = arcWidth;
		this.arcHeight = arcHeight;
	}

	@Override public void paintBorder (Component c, Graphics g, int x, int y, int width, int height)
	{
		Color oldColor = g.getColor ();
		Graphics2D g2 = (g instanceof Graphics2D) ? (Graphics2D) g : null;
		// A plain Graphics has no rendering hints, so the hint is read, set and restored only when
		// a Graphics2D is available.
		Object oldAntialias = (g2 == null) ? null : g2.getRenderingHint (RenderingHints.KEY_ANTIALIASING);

		if (g2 != null)
		{
			g2.setRenderingHint (RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		}
		g.setColor (((focusedColor != null) && isFocused (c) ? focusedColor : color));
		// drawRoundRect covers width + 1 by height + 1 pixels, so subtracting one keeps the
		// outline inside the area; for x = 0 and width 100 it spans columns 0 to 99.
		g.drawRoundRect (x, y, width - 1, height - 1, arcWidth, arcHeight);
		if (g2 != null)
		{
			g2.setRenderingHint (RenderingHints.KEY_ANTIALIASING, oldAntialias);
		}
		g.setColor (oldColor);
	}

	@Override public Insets getBorderInsets (Component c)
	{
		// A new Insets is returned on each call, so a caller may modify it without affecting the
		// border.
		return new Insets (insets.top, insets.left, insets.bottom, insets.right);
	}

	@Override public Insets getBorderInsets (Component c, Insets insets)
	{
		// This overload fills the caller's Insets instead of allocating one and returns that same
		// object.
		insets.top = this.insets.top;
		insets.left = this.insets.left;
		insets.bottom = this.insets.bottom;
		insets.right = this.insets.right;
		return insets;
	}

	private boolean isFocused (Component c)
	{
		if (c != null)
		{
			if (c.isFocusOwner ())
			{
				return true;
			}
			// For a container, focus on any descendant also counts, so a panel with this border is
			// drawn in the focus colour while a field inside it is being edited.
			if (c instanceof Container)
			{
				KeyboardFocusManager kfm = KeyboardFocusManager.getCurrentKeyboardFocusManager ();
				if (kfm != null)
				{
					return ((Container) c).isAncestorOf (kfm.getFocusOwner ());
				}
			}
		}
		return false;
	}
}
