package de.lorvivia.clienttoolkit.plaf.sion;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;

import javax.swing.AbstractButton;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.UIManager;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicHTML;
import javax.swing.plaf.basic.BasicRadioButtonUI;
import javax.swing.text.View;

/**
 * SION look and feel RadioButtonUI implementation; SionCheckBoxUI reuses it with its own prefix.
 * It paints like SionButtonUI, with the look and feel's mark ("RadioButton.icon" or
 * "CheckBox.icon") in place of a missing button icon.
 */
public class SionRadioButtonUI extends BasicRadioButtonUI
{
	/**
	 * The trailing dot lets keys such as "RadioButton.foreground" be built by plain concatenation.
	 */
	private static final String PROPERTY_PREFIX = "RadioButton" + ".";
	
	/**
	 * Each button gets its own instance, so the layout calculator below is never shared.
	 */
	protected CompoundLayoutCalculator paintCalc = new CompoundLayoutCalculator( );
	
	/**
	 * Return a instance of the UI delegate for the specified component.
	 * 
	 * @param c The component to create the UI delegate for.
	 * @return The UI delegate.
	 */
	public static ComponentUI createUI(JComponent c)
	{
		return new SionRadioButtonUI();
	}
	
	/**
	 * Return the linked prefix for the UI defaults class.
	 * 
	 * @return The defaults prefix.
	 */
	@Override
	public String getPropertyPrefix( )
	{
		return PROPERTY_PREFIX;
	}
	
	@Override
	public void installUI( JComponent c )
	{
		super.installUI( c );
		// Using getPropertyPrefix() instead of the constant lets a subclass such as SionCheckBoxUI
		// install its own keys. This runs after the basic install.
		SionUtilities.installStandardDefaults( c, getPropertyPrefix( ) );
	}
	
	@Override
	public void uninstallUI( JComponent c )
	{
		// This is the reverse of installUI: the own defaults are removed before the basic
		// uninstall.
		SionUtilities.uninstallStandardDefaults( c );
		super.uninstallUI( c );
	}
	
	/**
	 * The button's icon for its current state, or the default mark when the button has none.
	 */
	private Icon getStateIcon( AbstractButton b )
	{
		Icon icon = SionUtilities.getCurrentButtonIcon( b );
		// getDefaultIcon may return null. The button then paints no icon, but its text still goes
		// where the calculator puts it.
		return icon != null ? icon : getDefaultIcon( );
	}
	
	@Override
	public void paint( Graphics g, JComponent c )
	{
		AbstractButton b = (AbstractButton)c;
		Icon icon = getStateIcon( b );
		String text = b.getText( );
		// The layout is computed on every paint with the very icon that is painted, so the icon
		// and text rectangles match it.
		paintCalc.set( b, (Graphics2D)g, null, icon );
		if( icon != null )
		{
			Rectangle iconR = paintCalc.getIconR( );
			icon.paintIcon( c, g, iconR.x, iconR.y );
		}
		if( text != null )
		{
			View v = (View)c.getClientProperty( BasicHTML.propertyKey );
			if( v != null )
			{
				// As in SionButtonUI the foreground is installed first and the view read again.
				SionUtilities.installButtonForeground( b, UIManager.getColor( getPropertyPrefix( ) + "foreground" ) );
				v = (View)c.getClientProperty( BasicHTML.propertyKey );
				v.paint( g, paintCalc.getTextR( ) );
			}
			else
			{
				Point p = paintCalc.getTextRenderPoint( );
				g.setColor( SionColors.getButtonForeground( b ) );
				SionUtilities.drawGlyphVectorUnderlineCharAt( (Graphics2D)g, paintCalc.getGlyphVector( ), p.x, p.y, b.getDisplayedMnemonicIndex( ) );
			}
		}
	}
	
	@Override
	public Dimension getPreferredSize( JComponent c )
	{
		AbstractButton b = (AbstractButton)c;
		// Without an icon of its own the button is measured with the default mark.
		return SionUtilities.getPreferredButtonSize( b, b.getIconTextGap( ), b.getIcon( ) == null ? getDefaultIcon( ) : null );
	}
	
	/**
	 * Paint the button through <code>SionUtilities.paintUI</code>.
	 */
	@Override
	public void update( Graphics g, JComponent c )
	{
		SionUtilities.paintUI( g, c, this );
	}
}
