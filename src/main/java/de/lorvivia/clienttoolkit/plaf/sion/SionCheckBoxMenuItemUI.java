package de.lorvivia.clienttoolkit.plaf.sion;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Rectangle;

import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.MenuSelectionManager;
import javax.swing.UIManager;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicCheckBoxMenuItemUI;

/**
 * CheckBoxMenuItem implementation for the SION look and feel.
 *
 * @see javax.swing.plaf.basic.BasicCheckBoxMenuItemUI
 */
public class SionCheckBoxMenuItemUI extends BasicCheckBoxMenuItemUI
{
	
	/**
	 * Construct a SionCheckBoxMenuItemUI object.
	 *
	 * @param c The component on which this is called.
	 * @return A new <code>SionCheckBoxMenuItemUI</code>.
	 */
	public static ComponentUI createUI(JComponent c)
	{
		// A new instance per item, since the Basic menu item UI keeps per-item state such as
		// menuItem.
		return new SionCheckBoxMenuItemUI();
	}

	@Override
	public void installUI( JComponent c )
	{
		super.installUI( c );
		// A "." is appended here because this prefix lacks the separator.
		SionUtilities.installStandardDefaults( c, getPropertyPrefix( ) + "." );
	}
	
	@Override
	public void uninstallUI( JComponent c )
	{
		SionUtilities.uninstallStandardDefaults( c );
		super.uninstallUI( c );
	}

	/**
	 * Draw <code>text</code> in the button foreground color, updating the
	 * selection foreground before delegating to the superclass.
	 * 
	 * @param g The graphics object to draw with.
	 * @param mi The menu item on which we're trying to paint.
	 * @param textRect The bounding box of where the text should go.
	 * @param text The text of the menuitem.
	 */
	@Override
	protected void paintText
	(
		final Graphics g,
		final JMenuItem mi,
		final Rectangle textRect,
		final String text
	)
	{
		Color oldColor = g.getColor( );
		g.setColor( SionColors.getButtonForeground( mi ) );
		// Overwritten on every paint so the superclass draws armed text in the color derived from
		// the button foreground.
		this.selectionForeground = SionUtilities.getColorUIResource( SionColors.getButtonForeground( mi, UIManager.getColor( this.getPropertyPrefix( ) + ".selectionForeground" ) ) );
        super.paintText( g, mi, textRect, text );
		g.setColor( oldColor );
	}
	
	/**
	 * Overridden to do nothing; no background is painted for the item.
	 */
	@Override
	protected void paintBackground
	(
		final Graphics g,
		final JMenuItem menuItem,
		final Color bgColor
	)
	{
	}
	
	/**
	 * Paint the menu item using the button foreground color.
	 * 
	 * @param g The graphics object used to paint with.
	 * @param component The menu item to paint.
	 */
    @Override
	public void paint
	(
		final Graphics g,
		final JComponent component
	)
	{
		// The button foreground replaces the default text color. selectionBackground is still used
		// for armed items.
		super.paintMenuItem( g, component, this.checkIcon, this.arrowIcon, this.selectionBackground, SionColors.getButtonForeground( component ), this.defaultTextIconGap );
	}
	
	/**
	 * Paint the menu item through <code>SionUtilities.paintUI</code>.
	 * 
	 * @param g The graphics object used to paint with.
	 * @param c The menu item to paint.
	 */
	@Override
	public void update( final Graphics g, final JComponent c )
	{
		SionUtilities.paintUI( g, c, this );
	}
	
	@Override
	public void doClick( final MenuSelectionManager msm )
	{
		// Items that should leave the menu open are clicked directly with zero press time. This
		// bypasses the superclass path that clears the menu selection.
		if( SionMenuItemUI.isMenuClosedOnClick( this.menuItem ) )
		{
			super.doClick( msm );
		}
		else
		{
			this.menuItem.doClick( 0 );
		}
	}
}
