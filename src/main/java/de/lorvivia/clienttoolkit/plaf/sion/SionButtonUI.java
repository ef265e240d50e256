/*
 * Button UI delegate that makes button icons and the icon-text gap follow a per-button scale
 * factor, and paints the icon and then the text. One instance serves every button, so per-button
 * state lives in a ButtonScaleCache that the handler reads back from the "scaleCache" client
 * property. installUI wraps each of the seven icon slots in a ScalableIcon and records the
 * unscaled gap. The shared property handler keeps those wrappers and the gap in step with later
 * changes and with scale-factor changes. uninstallUI removes the handler first, then restores the
 * unwrapped icons and the unscaled gap.
 */
package de.lorvivia.clienttoolkit.plaf.sion;

import de.lorvivia.clienttoolkit.ScalableIcon;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.font.GlyphVector;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.AbstractButton;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.UIManager;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicButtonUI;
import javax.swing.text.View;

/**
 * ButtonUI implementation for the SION look and feel.
 *
 */
public class SionButtonUI extends BasicButtonUI
{
	/**
	 * Returned for every button by createUI, so this class keeps no per-button fields apart from
	 * paintCalc, which is reset at the start of each paint call.
	 */
	private static final SionButtonUI BUTTON_UI = new SionButtonUI();
	
	/**
	 * Each constant ties an icon slot to its property name, getter and setter; its ordinal is the
	 * slot's index in ButtonScaleCache.scaledIcons, so the order of the constants is the array
	 * layout.
	 */
	protected enum ButtonIcons
	{
		DEFAULT
		{
			public String getIconProperty( ) { return "icon"; }
			public Icon getIcon( AbstractButton button ) { return button.getIcon( ); }
			public void setIcon( AbstractButton button, Icon icon ) { button.setIcon( icon ); }
		},
		DISABLED
		{
			public String getIconProperty( ) { return "disabledIcon"; }
			public Icon getIcon( AbstractButton button ) { return button.getDisabledIcon( ); }
			public void setIcon( AbstractButton button, Icon icon ) { button.setDisabledIcon( icon ); }
		},
		PRESSED
		{
			public String getIconProperty( ) { return "pressedIcon"; }
			public Icon getIcon( AbstractButton button ) { return button.getPressedIcon( ); }
			public void setIcon( AbstractButton button, Icon icon ) { button.setPressedIcon( icon ); }
		},
		SELECTED
		{
			public String getIconProperty( ) { return "selectedIcon"; }
			public Icon getIcon( AbstractButton button ) { return button.getSelectedIcon( ); }
			public void setIcon( AbstractButton button, Icon icon ) { button.setSelectedIcon( icon ); }
		},
		DISABLED_SELECTED
		{
			public String getIconProperty( ) { return "disabledSelectedIcon"; }
			public Icon getIcon( AbstractButton button ) { return button.getDisabledSelectedIcon( ); }
			public void setIcon( AbstractButton button, Icon icon ) { button.setDisabledSelectedIcon( icon ); }
		},
		ROLLOVER
		{
			public String getIconProperty( ) { return "rolloverIcon"; }
			public Icon getIcon( AbstractButton button ) { return button.getRolloverIcon( ); }
			public void setIcon( AbstractButton button, Icon icon ) { button.setRolloverIcon( icon ); }
		},
		ROLLOVER_SELECTED
		{
			public String getIconProperty( ) { return "rolloverSelectedIcon"; }
			public Icon getIcon( AbstractButton button ) { return button.getRolloverSelectedIcon( ); }
			public void setIcon( AbstractButton button, Icon icon ) { button.setRolloverSelectedIcon( icon ); }
		};
		
		public abstract String getIconProperty( );
		public abstract Icon getIcon( AbstractButton button );
		public abstract void setIcon( AbstractButton button, Icon icon );
	}
	
	/**
	 * scaledIcons holds one wrapper per ButtonIcons ordinal, and iconTextGap holds the unscaled
	 * gap. iconTextGapLocked is true only while this code writes the scaled gap, so the property
	 * event that write fires is not taken as a new unscaled value.
	 */
	protected static class ButtonScaleCache extends ScalableUISupport.ScaleCache
	{
		public ScalableIcon[] scaledIcons;
		public int iconTextGap;
		public boolean iconTextGapLocked;
	}
	
	public static ComponentUI createUI(JComponent c)
	{
		return BUTTON_UI;
	}
	
	/**
	 * The button gets the rounded scaled gap while the unscaled value stays in the cache; for
	 * example, a gap of 4 at scale 1.5 becomes Math.round(6.0) = 6. The lock covers the setter
	 * because setIconTextGap fires an "iconTextGap" event that reaches the handler.
	 */
	protected static void setScaledIconTextGap( AbstractButton button, ButtonScaleCache scaleCache, int iconTextGap )
	{
		scaleCache.iconTextGap = iconTextGap;
		scaleCache.iconTextGapLocked = true;
		button.setIconTextGap( (int)Math.round( iconTextGap * scaleCache.scaleFactor ) );
		scaleCache.iconTextGapLocked = false;
	}
	
	protected static PropertyChangeListener propertyChangeHandler = new ScalableUISupport.PropertyChangeHandler( )
	{
		public void propertyChange( PropertyChangeEvent e )
		{
			super.propertyChange( e );
			String name = e.getPropertyName( );
			AbstractButton button = (AbstractButton)e.getSource( );
			ButtonScaleCache scaleCache = (ButtonScaleCache)button.getClientProperty( "scaleCache" );
			for( ButtonIcons i : ButtonIcons.values( ) )
			{
				if( i.getIconProperty( ).equals( name ) )
				{
					Icon newIcon = (Icon)e.getNewValue( );
					// The event carries the wrapper this handler set itself further down, so it
					// returns here instead of wrapping it a second time.
					if( newIcon == scaleCache.scaledIcons[i.ordinal( )] ) return;
					// A ScaledIconUIResource is adopted as the slot itself and scaled in place
					// rather than wrapped.
					if( newIcon instanceof ScalableUISupport.ScaledIconUIResource )
					{
						ScalableIcon newScaledIcon = (ScalableIcon)newIcon;
						scaleCache.scaledIcons[i.ordinal( )] = newScaledIcon;
						newScaledIcon.setScaleFactor( scaleCache.scaleFactor );
						return;
					}
					// Otherwise the slot's wrapper is pointed at the new icon and set on the
					// button. A null icon leaves the property null while the wrapper holds null.
					// An adopted UI resource is shared, so the slot gets its own wrapper instead.
					if( scaleCache.scaledIcons[i.ordinal( )] instanceof ScalableUISupport.ScaledIconUIResource )
					{
						scaleCache.scaledIcons[i.ordinal( )] = new ScalableIcon( null, scaleCache.scaleFactor );
					}
					scaleCache.scaledIcons[i.ordinal( )].setWrappedIcon( newIcon );
					if( newIcon != null ) i.setIcon( button, scaleCache.scaledIcons[i.ordinal( )] );
					return;
				}
			}
			// A gap set from outside is kept as the unscaled value and applied again scaled; at
			// scale 2, setting 4 stores 4 and gives the button 8, and the event for 8 is skipped
			// because of the lock.
			if( "iconTextGap".equals( name ) && ! scaleCache.iconTextGapLocked )
			{
				setScaledIconTextGap( button, scaleCache, (Integer)e.getNewValue( ) );
			}
		}
		
		// Rescales all seven slot wrappers, then reapplies the stored unscaled gap at the new
		// factor.
		@Override
		public void scaleFactorChanged( JComponent c, ScalableUISupport.ScaleCache scaleCache )
		{
			ButtonScaleCache buttonScaleCache = (ButtonScaleCache)scaleCache;
			for( int i = 0; i < ButtonIcons.values( ).length; i++ )
			{
				buttonScaleCache.scaledIcons[i].setScaleFactor( scaleCache.scaleFactor );
			}
			setScaledIconTextGap( (AbstractButton)c, buttonScaleCache, buttonScaleCache.iconTextGap );
		}
	};
	
	/**
	 * The icons are wrapped at scale 1.0 and the gap is read from the button before
	 * installScalableUI registers the handler, so these writes do not pass through it.
	 */
	@Override
	public void installUI(JComponent c)
	{
		super.installUI( c );
		SionUtilities.installStandardDefaults( c, getPropertyPrefix( ) );
		ButtonScaleCache scaleCache = new ButtonScaleCache( );
		AbstractButton button = (AbstractButton)c;
		installIcons( button, scaleCache );
		scaleCache.iconTextGap = button.getIconTextGap( );
		ScalableUISupport.installScalableUI( c, scaleCache, propertyChangeHandler );
	}
	
	@Override
	public void uninstallUI( final JComponent c )
	{
		// The cache is fetched before anything else because both icon restoration and the gap
		// reset need it. The handler is removed before setIcon runs so the restored icons are not
		// wrapped again.
		ButtonScaleCache scaleCache = (ButtonScaleCache)c.getClientProperty( "scaleCache" );
		ScalableUISupport.uninstallScalableUI( c, propertyChangeHandler );
		final AbstractButton button = (AbstractButton)c;
		uninstallIcons( button, scaleCache );
		// The button gets back its unscaled gap, not the scaled value it currently shows.
		button.setIconTextGap( scaleCache.iconTextGap );
		SionUtilities.uninstallStandardDefaults( c );
		super.uninstallUI( c );
	}
  
  /**
	 * Provide a reference to the component's color to me used when it is
	 * selected.
	 * 
	 * @return The color to be used to fill the component when it is selected.
	 */
	protected Color getSelectColor()
	{
		return UIManager.getColor( this.getPropertyPrefix() + "select" );
	}
  
	/**
	 * Provide a reference to the color of the text when the button is selected.
	 * 
	 * @return The color to be used to paint the text when rendering the 
	 *				component in its selected state.
	 */
  protected Color getSelectForeground()
  {
    return UIManager.getColor( this.getPropertyPrefix() + "selectionForeground" );
  }
  
	/**
	 * Return the color to be used when the component is <i>disabled</i>.
	 * 
	 * @return The color value that's the <code>disabledText</code> property 
	 *				returns.
	 */
  protected Color getDisabledTextColor()
  {
    return UIManager.getColor( this.getPropertyPrefix() + "disabledText" );
  }
	
	/**
	 * Return the dark color to be used when the component has focus.
	 * This is used by the focus border.
	 * @return The color value that's the <code>focus</code> property returns.
	 */
  protected Color getFocusColor()
  {
    return UIManager.getColor( this.getPropertyPrefix() + "focus" );
  }
	
	/**
	 * This calculator is shared by every button that uses the single UI instance; set is called
	 * before its rectangles are read.
	 */
	protected CompoundLayoutCalculator paintCalc = new CompoundLayoutCalculator( );
  
  public void paint(Graphics g, JComponent c)
  {
		AbstractButton b = (AbstractButton)c;
		String text = b.getText( );
		Icon icon = SionUtilities.getCurrentButtonIcon( b );
		// With neither an icon nor text there is nothing for this method to paint.
		if( icon == null && text == null ) return;
		paintCalc.set( b, (Graphics2D)g, null, icon );
		View v = (View)c.getClientProperty( "html" );
    
		if( icon != null )
		{
			Rectangle iconR = paintCalc.getIconR( );
			icon.paintIcon( c, g, iconR.x, iconR.y );
		}
    
    if (text != null)
    {
      if (v != null)
      {
				// The HTML view is fetched again after the foreground is installed, so painting
				// uses whatever view the property holds at that point.
				SionUtilities.installButtonForeground( b, UIManager.getColor( getPropertyPrefix( ) + "foreground" ) );
				v = (View)c.getClientProperty( "html" );
        v.paint( g, paintCalc.getTextR( ) );
      }
			else
			{
				// Plain text is drawn from the calculator's glyph vector at its render point; the
				// displayed mnemonic index picks the character to underline.
				int textX = paintCalc.getTextRenderPoint().x;
				int textY = paintCalc.getTextRenderPoint().y;
				int mnemIndex = b.getDisplayedMnemonicIndex();
				g.setColor( SionColors.getButtonForeground( b ) );
				Graphics2D g2 = (Graphics2D)g;
				GlyphVector gv = paintCalc.getGlyphVector( );
				SionUtilities.drawGlyphVectorUnderlineCharAt( g2, gv, textX, textY, mnemIndex );
      }
    }
  }
	
	@Override
	public Dimension getPreferredSize( JComponent c )
	{
		AbstractButton b = (AbstractButton)c;
		// The size comes from the button's current gap, which is the scaled value while this UI is
		// installed.
		return SionUtilities.getPreferredButtonSize( b, b.getIconTextGap( ) );
	}
	
	/**
	 * Paint the button through <code>SionUtilities.paintUI</code>.
	 * 
	 * @param g Used to paint the component.
	 * @param c The component to be updated.
	 */
	@Override
	public void update(Graphics g, JComponent c)
	{
		SionUtilities.paintUI( g, c, this );
	}
	
	protected void installIcons( AbstractButton button, ButtonScaleCache scaleCache )
	{
		// Every slot gets a wrapper, including empty ones: a null icon gets a wrapper around null,
		// so later property events can fill the slot without a null check.
		scaleCache.scaledIcons = new ScalableIcon[ButtonIcons.values( ).length];
		for( ButtonIcons i : ButtonIcons.values( ) )
		{
			Icon icon = i.getIcon( button );
			if( icon instanceof ScalableUISupport.ScaledIconUIResource )
			{
				scaleCache.scaledIcons[i.ordinal( )] = (ScalableIcon)icon;
				scaleCache.scaledIcons[i.ordinal( )].setScaleFactor( 1.0D );
			}
			else
			{
				scaleCache.scaledIcons[i.ordinal( )] = new ScalableIcon( icon, 1.0D );
				// Only non-null icons are swapped for their wrapper, so empty icon properties stay
				// null on the button.
				if( icon != null ) i.setIcon( button, scaleCache.scaledIcons[i.ordinal( )] );
			}
		}
	}
	
	protected void uninstallIcons( AbstractButton button, ButtonScaleCache scaleCache )
	{
		for( ButtonIcons i : ButtonIcons.values( ) )
		{
			// Adopted UI-resource icons are cleared to null, while plain slots get back the icon
			// their wrapper holds, which is null for slots that were empty.
			if( i.getIcon( button ) instanceof ScalableUISupport.ScaledIconUIResource )
			{
				i.setIcon( button, null );
			}
			else
			{
				i.setIcon( button, scaleCache.scaledIcons[i.ordinal( )].getWrappedIcon( ) );
			}
			// The slot is dropped from the cache once the button no longer needs it.
			scaleCache.scaledIcons[i.ordinal( )] = null;
		}
	}
}
