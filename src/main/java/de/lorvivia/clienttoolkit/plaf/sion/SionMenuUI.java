/*
 * Menu delegate that installs Sion standard defaults under its property prefix and paints menu
 * text in Sion foreground colours. It enforces a minimum height from the minHeight default, skips
 * background painting and routes update through SionUtilities.paintUI.
 */
package de.lorvivia.clienttoolkit.plaf.sion;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Rectangle;

import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.UIManager;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicMenuUI;

public class SionMenuUI extends BasicMenuUI
{

	public static ComponentUI createUI(JComponent c)
	{
		return new SionMenuUI();
	}

	@Override
	public void installUI(JComponent c)
	{
		super.installUI(c);
		SionUtilities.installStandardDefaults(c, getPropertyPrefix()+".");
	}

	@Override
	public void uninstallUI(JComponent c)
	{
	    SionUtilities.uninstallStandardDefaults(c);
		super.uninstallUI(c);
	}

	@Override
	protected void paintText(Graphics g, JMenuItem menuItem, Rectangle textRect, String text)
	{
		Color oldColor = g.getColor();
		g.setColor(SionColors.getButtonForeground(menuItem));
		// Setting selectionForeground before the basic painter runs makes an armed menu use the
		// Sion selection colour; the graphics colour is restored afterwards.
		selectionForeground = SionUtilities.getColorUIResource(SionColors.getButtonForeground(menuItem, UIManager.getColor(getPropertyPrefix()+".selectionForeground")));
		super.paintText(g, menuItem, textRect, text);
		g.setColor(oldColor);
	}

	@Override
	public Dimension getPreferredSize(JComponent c)
	{
		Dimension d = super.getPreferredSize(c);
		// The height is at least the default under the prefix plus minHeight; UIManager.getInt
		// gives 0 when that default is missing.
		d.height = Math.max(d.height, UIManager.getInt(getPropertyPrefix()+"minHeight"));
		return d;
	}

	@Override
	protected void paintBackground(Graphics g, JMenuItem menuItem, Color bgColor)
	{
	    // nothing to do
	}

	@Override
	public void update(Graphics g, JComponent c)
	{
		SionUtilities.paintUI(g, c, this);
	}
}
