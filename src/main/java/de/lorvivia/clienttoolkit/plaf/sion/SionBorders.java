package de.lorvivia.clienttoolkit.plaf.sion;

import de.lorvivia.clienttoolkit.paintsource.PaintSource;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Paint;
import java.awt.RenderingHints;

import javax.swing.AbstractButton;
import javax.swing.ButtonModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.UIDefaults;
import javax.swing.UIManager;
import javax.swing.border.AbstractBorder;
import javax.swing.border.Border;
import javax.swing.plaf.UIResource;
import javax.swing.plaf.basic.BasicBorders;
import javax.swing.text.JTextComponent;

/**
 * Borders suite for the SION Look and Feel.
 *
 */
public class SionBorders extends BasicBorders
{
	/**
	 * Return the dark color to be used when the <code>button</code> is 
	 * selected.
	 * 
	 * @param button The calling reference. 
	 * @return The color value that's its <code>select</code> property returns.
	 */
	protected static Color getSelectColor(final AbstractButton button)
	{
		// The button argument is not consulted: every button gets the one shared "Button.select"
		// color from UIManager.
		return UIManager.getColor("Button.select");
	}
	
	/**
	 * Return the dark color to be used when the component has focus.
	 * This is used by the focus border.
	 * 
	 * @param component The calling reference.
	 * @return The color value that's its <code>focus</code> property returns.
	 */
	protected static Color getFocusColor(final Component component)
	{
		// The component argument is not consulted: all callers share the "Button.focus" color.
		return UIManager.getColor("Button.focus");
	}
	
	/**
	 * Return a combo box border unique to the SION look and feel.  Subtle.
	 */
	public static Border getComboBoxBorder()
	{
		// One pixel on every side is the floor; AdaptiveBorder raises it to a button's margin and
		// adds a gray outline for editable combo boxes.
		Border comboBoxBorder = new AdaptiveBorder
		(
			new Insets( 1, 1, 1, 1 )
		);
		return comboBoxBorder;
	}
	
	/**
	 * Return a button border unique to the SION look and feel.  Subtle.
	 */
	public static Border getButtonBorder()
	{
		// A new instance per call, so no border object is shared between components.
		Border buttonBorder = new ButtonBorder();
		
		return buttonBorder;
	}
	
	/**
	 * Return a button border unique to the SION look and feel.
	 * A rounded border.
	 */
	public static Border getRoundButtonBorder()
	{
    // Colors come from the look and feel defaults table, so a value put into UIManager by the
    // application does not reach this border. darkShadow becomes the rollover outline color.
    UIDefaults table = UIManager.getLookAndFeelDefaults();
    Border buttonBorder = new RoundButtonBorder
		(
			table.getColor( "Button.shadow" ),
			table.getColor( "Button.darkShadow" ),
			table.getColor( "Button.light" ),
			table.getColor( "Button.highlight" )
		);
		return buttonBorder;
	}
	
	
	public static Border getTextFieldBorder()
	{
    // The colors are captured once here. The outline itself is drawn with "TextField.shadow"
    // looked up at paint time.
    UIDefaults table = UIManager.getLookAndFeelDefaults();
    Border textFieldBorder = new FieldBorder
		(
			table.getColor( "TextField.shadow" ),
			table.getColor( "TextField.darkShadow" ),
			table.getColor( "TextField.light" ),
			table.getColor( "TextField.highlight" )
		);
		return textFieldBorder;
	}
  
  /**
	 * A border that is adaptive based on component state.  A focus
	 * rectangle is drawn when the component has focus or is the default
	 * button; editable combo boxes get a gray outline.
	 * <p>
	 * This border simply creates the minimum insets needed on the supported
	 * side indicators.
	 */
  public static class AdaptiveBorder extends AbstractBorder implements UIResource
	{
		/** 
		 * The minimum <code>Insets</code> this border requests.
		 */
		protected Insets minimumInsets;
	
		/**
		 * @param insets The minimum available <code>Insets</code> this
		 *				border requests.
		 */
		public AdaptiveBorder(final Insets insets)
		{
			// Copied so later changes to the caller's Insets cannot alter this border.
			this.minimumInsets = (Insets)insets.clone();
		}
		
		/**
		 * Paint the border for the specified <code>component</code> with 
		 * the specified position and size.
		 *
		 * @param component The component that is having border painted.
		 * @param g The <code>Graphics</code> object to draw with.
		 * @param x The x position of the border.
		 * @param y The y position of the border.
		 * @param width The width of the border.
		 * @param height The height of the border.
		 */
		public void paintBorder
		(
			final Component component,
			Graphics g,
			final int x,
			final int y,
			final int width,
			final int height
		)
		{
		  boolean isFocused = false;
		  boolean isDefault = false;
		  
			// A default button gets the focus rectangle even when it does not hold focus.
			if (component instanceof JButton)
			{
				isDefault = ((JButton)component).isDefaultButton();
			}
			
			isFocused = component.hasFocus();
			
			if (component instanceof JComboBox)
			{
				JComboBox combo = (JComboBox)component;
				
				if (combo.isEditable())
				{
					// The caller's Graphics is used directly, so its color is saved and restored
					// around each drawing step.
					Color oldColor = g.getColor();
					g.setColor( Color.GRAY );
					// drawRect covers width + 1 pixels, so the size is reduced by one to stay
					// inside the component.
					g.drawRect(x, y, width - 1, height - 1);
					g.setColor( oldColor );
				}
			}
			// Drawn after the combo outline on the same pixels, so the focus color wins when both
			// apply.
			if (isFocused || isDefault)
			{
				Color oldColor = g.getColor();
				g.setColor(getFocusColor(component));
				g.drawRect(x, y, width - 1, height - 1);
				g.setColor(oldColor);
			}
		}
	
		/**
		 * Return this border's current <code>Insets</code>.
		 *
		 * @param component The component for which this border insets value 
		 *				            applies.
		 * @return A new <code>Insets</code> instance.
		 *				 Never <code>null</code>.
		 */
		public Insets getBorderInsets(final Component component)
		{
		  // A fresh Insets per call, so callers may keep or modify the result.
		  return getBorderInsets(component, new Insets( 0, 0, 0, 0 ));
		}
	
		/**
		 * Reinitialize the <code>insets</code> parameter with this border's 
		 * current <code>Insets</code>.
		 *
		 * @param component The component for which this border insets value 
		 *				applies.
		 * @param insets The object to be reinitialized.
		 * @return A reference to the given <code>insets</code> parameter. 
		 *				Never <code>null</code>.
		 */
		public Insets getBorderInsets(final Component component, final Insets insets)
		{
			// Start from the minimum, then raise each side to the button margin. The result never
			// falls below the minimum. A ButtonBorder (2,8,2,8) with margin (2,14,2,14) gives
			// (2,14,2,14). A null margin leaves the minimum.
			insets.set
			(
				this.minimumInsets.top,
				this.minimumInsets.left,
				this.minimumInsets.bottom,
				this.minimumInsets.right
			);
			
			if (component instanceof AbstractButton)
			{
				Insets m = ((AbstractButton)component).getMargin();
				
				if (m != null)
				{
					insets.top = Math.max(insets.top, m.top);
					insets.left = Math.max(insets.left, m.left);
					insets.bottom = Math.max(insets.bottom, m.bottom);
					insets.right = Math.max(insets.right, m.right);
				}
			}
			return insets;
		}
		
		public boolean isBorderOpaque()
		{
			// Only an outline is drawn, so the parent must paint what lies underneath.
			return false;
		}
	}

  /**
	 * A border for buttons.
	 */
	public static class ButtonBorder extends AdaptiveBorder
	{
		/**
		 * The vertical size.
		 */
		protected static final int VERTSIZE = 2;
		
		/**
		 * The horizontal size.
		 */
		protected static final int HORIZSIZE = 8;
		
		/**
		 * Constructor for the ButttonBorder.
		 */
		public ButtonBorder()
		{
			// 2 pixels top and bottom, 8 pixels left and right, before margins are applied.
			super( new Insets( VERTSIZE, HORIZSIZE, VERTSIZE, HORIZSIZE ) );
		}
	}
  
	/**
	 * A button border.  Draws the border as a rounded button border.
	 */
	public static class RoundButtonBorder extends AbstractBorder 
	implements UIResource
	{
		/**
		 * The <code>shadow</code> color to be used to render the border.
		 */
		protected Color shadow;

		/**
		 * The <code>darkShadow</code> color to be used to render the border.
		 */
		protected Color darkShadow;

		/**
		 * The <code>highlight</code> color to be used to render the border.
		 */
		protected Color highlight;

		/**
		 * The <code>lightHighlight</code> color to be used to render 
		 * the border.
		 */
		protected Color lightHighlight;

		/**
		 * The corner size on the border.
		 */
		protected static final int CORNERSIZE = 8;

		/**
		 * The vertical size.
		 */
		protected static final int VERTSIZE = 2;
		
		/**
		 * The horizontal size.
		 */
		protected static final int HORIZSIZE = 8;

		/**
		 * Constructor for the RoundButtonBorder.
		 * @param shadow The shadow color.
		 * @param darkShadow The darkshadow color.
		 * @param highlight The highlight color.
		 * @param lightHighlight The light highlight color.
		 */
		public RoundButtonBorder
		(
			final Color shadow,
			final Color darkShadow,
			final Color highlight,
			final Color lightHighlight
		)
		{
			this.shadow = shadow;
			this.darkShadow = darkShadow;
			this.highlight = highlight;
			this.lightHighlight = lightHighlight;
		}

		/**
		 * Paints one of the four rounded corners for a button.
		 * <BR>Used by <code>paintBorder</code>. 
		 * Really just draws a background colored square over the corner, 
		 * then draws an arc with the paint passed in from 
		 * <code>paintBorder</code>.
		 *
		 * @param g The graphics object to draw with.
		 * @param foreground The paint to draw the arc with.
		 * @param background The background color to draw the appropriate 
		 *				square with.
		 * @param x The x position to draw the corner.
		 * @param y The y position to draw the corner.
		 * @param position Flag to determine which corner is to be renderered;
		 * 
		 * <ul>
		 *     <li>0 - top left corner</li>
		 *     <li>1 - top right corner</li>
		 *     <li>2 - bottom right corner</li>
		 *     <li>3 - bottom left corner</li>
		 * </ul>
		 */
		public void paintArc
		(
			final Graphics g,
			final Paint foreground,
			final Color background,
			final int x,
			final int y,
			final int position
		)
		{
			// Positions 1 to 3 pass the right or bottom edge as x or y. An offset of -1 moves the
			// drawing back inside the component. Any other position keeps zero offsets and angle
			// 0.
			int xoff = 0, yoff = 0, angle = 0;

			switch (position)
			{
				case 0:		// Top left corner
					angle = 90;
					break;
					
				case 1:		// Top right corner
					xoff = -1;
					angle = 0;
					break;
					
				case 2:		// Bottom right corner
					xoff = -1;
					yoff = -1;
					angle = 270;
					break;
					
				case 3:		// Bottom left corner
					yoff = -1;
					angle = 180;
					break;
			}

      // Requires a Graphics2D. Antialiasing is restored afterwards so later drawing on g is
      // unaffected.
      Graphics2D g2 = (Graphics2D)g;
      Object oldAntialias = g2.getRenderingHint( RenderingHints.KEY_ANTIALIASING );
      g2.setRenderingHint( RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON );
			g2.setPaint( background );
			// First the CORNERSIZE square is painted in the parent color. Then a quarter disc of
			// radius CORNERSIZE in the button paint covers it except outside the curve. For the
			// top left corner the bounds are x..x+16 and the quadrant spans 90 to 180 degrees,
			// filling x..x+8.
			g.fillRect( x + xoff * CORNERSIZE, y + yoff * CORNERSIZE, CORNERSIZE, CORNERSIZE );
			g2.setPaint( foreground );
			g.fillArc
			(
				x + (xoff * CORNERSIZE * 2), y + (yoff * CORNERSIZE * 2),
				(CORNERSIZE * 2), (CORNERSIZE * 2),
				angle, 90
			);
      g2.setRenderingHint( RenderingHints.KEY_ANTIALIASING, oldAntialias );
		}

		/*
		 * Cache a local <code>Insets</code> instance.
		 */
		Insets insets = new Insets( 0, 0, 0, 0 );

		/**
		 * Paint the border for the specified <code>component</code> with 
		 * the specified position and size.
		 *
		 * @param component The component that is having border painted.
		 * @param g The <code>Graphics</code> object to draw with.
		 * @param x The x position of the border.
		 * @param y The y position of the border.
		 * @param width The width of the border.
		 * @param height The height of the border.
		 */
		public void paintBorder
		(
			final Component component,
			Graphics g,
			final int x,
			final int y,
			final int width,
			final int height
		)
		{
			boolean isPressed = false;
			boolean isRollover = false;
			boolean isFocused = false;
			boolean isDefault = false;
			// Fills the cached field, which is overwritten on every paint.
			final Insets insets = this.getBorderInsets( component, this.insets );
			
			// A background paint source takes precedence. Without one, or when it yields null, the
			// plain button background is used.
			Paint renderPaint = null;
			if( component instanceof JComponent )
			{
				JComponent jc = (JComponent)component;
				PaintSource ps = SionUtilities.getBackgroundPaintSource( jc );
				if( ps != null ) renderPaint = ps.createPaint( SionUtilities.getBorderBox( jc ), jc );
			}
			if( renderPaint == null ) renderPaint = SionColors.getButtonBackground( component );
			
			// The corner squares use the nearest opaque parent's color, so the cut-off corners
			// blend with what lies behind the button.
			Color parentBackColor = SionColors.getOpaqueParentBackgroundColor( component );

			// Color and paint changes go to this copy and do not reach the caller's Graphics.
			g = g.create();

			if (component instanceof AbstractButton)
			{
				AbstractButton b = (AbstractButton)component;
				ButtonModel model = b.getModel();
				// Pressed only while also armed, so dragging off a held button drops the pressed
				// outline.
				isPressed = model.isPressed() && model.isArmed();
				isRollover = model.isRollover();
				if (component instanceof JButton)
				{
					isDefault = ((JButton)component).isDefaultButton();
				}
				isFocused = component.hasFocus();
			}

			// Non-opaque buttons get only the outline, no fill.
			if( component.isOpaque() )
			{
				// Fill the border area with the button background, rounding the corners
				paintArc( g, renderPaint, parentBackColor, x, y, 0 );
				paintArc( g, renderPaint, parentBackColor, x + width, y, 1 );
				paintArc( g, renderPaint, parentBackColor, x + width, y + height, 2 );
				paintArc( g, renderPaint, parentBackColor, x, y + height, 3 );
				// Edge strips between the corners, each as thick as the inset on that side. With
				// width 100, the top strip starts at x+8 and is 84 wide.
				g.fillRect( x + CORNERSIZE, y, width - CORNERSIZE * 2, insets.top);
				g.fillRect( x + width - insets.right, y + CORNERSIZE, insets.right, height - CORNERSIZE * 2);
				g.fillRect( x + CORNERSIZE, y + height - insets.bottom, width - CORNERSIZE * 2, insets.bottom);
				g.fillRect( x, y + CORNERSIZE, insets.left, height - CORNERSIZE * 2);
        // These fill the space inside the corners where left or right insets exceed CORNERSIZE.
        // With the default 8 they have zero width. A left margin of 14 gives a 6 pixel strip.
        g.fillRect( x + CORNERSIZE, y + insets.top, insets.left - CORNERSIZE, CORNERSIZE ); // top left
        g.fillRect( x + width - insets.right, y + insets.top, insets.right - CORNERSIZE, CORNERSIZE ); // top right
        g.fillRect( x + width - insets.right, y + height - CORNERSIZE, insets.right - CORNERSIZE, CORNERSIZE - insets.bottom ); // bottom right
        g.fillRect( x + CORNERSIZE, y + height - CORNERSIZE, insets.left - CORNERSIZE, CORNERSIZE - insets.bottom ); // bottom left
			}

			// Priority is rollover, then pressed, then focus, then default button. When none
			// applies, no outline is drawn.
			if (isRollover)
			{
				g.setColor(darkShadow);
			}
			else if (isPressed)
			{
				// isPressed can only be true for an AbstractButton, so the cast holds.
				g.setColor(getSelectColor((AbstractButton)component));
			}
			else if (isFocused)
			{
				g.setColor(getFocusColor(component));
			}
			else
			{
				if (!isDefault)
				{
					g.dispose();
					return;
				}
				g.setColor(getFocusColor(component));
			}
			// An arc size of 16 equals 2 * CORNERSIZE, so the outline follows the filled corners.
			g.drawRoundRect(x, y, width - 1, height - 1, 16, 16);
			g.dispose();
		}

		/**
		 * Return this border's current <code>Insets</code>.
		 *
		 * @param component The component for which this border insets value 
		 *				applies.
		 * @return A new <code>Insets</code> instance.
		 *				Never <code>null</code>.
		 */
		public Insets getBorderInsets(final Component component)
		{
			return getBorderInsets(component, new Insets(0, 0, 0, 0));
		}

		/**
		 * Reinitialize the <code>insets</code> parameter with this border's 
		 * current <code>Insets</code>.
		 *
		 * @param component The component for which this border insets value 
		 *				applies.
		 * @param insets The object to be reinitialized.
		 * @return A reference to the given <code>insets</code> parameter. 
		 *				Never <code>null</code>.
		 */
		public Insets getBorderInsets(final Component component, final Insets insets)
		{
			// Same rule as AdaptiveBorder: a fixed 2/8 minimum raised to the button margin.
			insets.bottom = VERTSIZE;
			insets.top = VERTSIZE;
			insets.right = HORIZSIZE;
			insets.left = HORIZSIZE;
			if (component instanceof AbstractButton)
			{
				Insets m = ((AbstractButton)component).getMargin();
				if (m != null)
				{
					insets.top = Math.max(insets.top, m.top);
					insets.left = Math.max(insets.left, m.left);
					insets.bottom = Math.max(insets.bottom, m.bottom);
					insets.right = Math.max(insets.right, m.right);
				}
			}
			return insets;
		}
	  
		public boolean isBorderOpaque()
    {
			return false;
    }
	}
	
	public static class FieldBorder extends AbstractBorder 
	implements UIResource
	{
      /**
       * The <code>shadow</code> color to be used to render the border.
       */
      protected Color shadow;

      /**
       * The <code>darkShadow</code> color to be used to render the border.
       */
      protected Color darkShadow;

      /**
       * The <code>highlight</code> color to be used to render the border.
       */
      protected Color highlight;

      /**
       * The <code>lightHighlight</code> color to be used to render 
       * the border.
       */
      protected Color lightHighlight;

      /**
       * Constructor for the FieldBorder.
       *
       * @param shadow The shadow color.
       * @param darkShadow The dark shadow color.
       * @param highlight The highlight color.
       * @param lightHighlight The light highlight color.
       */
      public FieldBorder(
              Color shadow, Color darkShadow,
              Color highlight, Color lightHighlight) 
      {
          this.shadow = shadow;
          this.highlight = highlight;
          this.darkShadow = darkShadow;
          this.lightHighlight = lightHighlight;
      }

      /**
       * Paint the border for the specified <code>component</code> with 
       * the specified position and size.
       *
       * @param component The component that is having border painted.
       * @param g The <code>Graphics</code> object to draw with.
       * @param x The x position of the border.
       * @param y The y position of the border.
       * @param width The width of the border.
       * @param height The height of the border.
       */
      public void paintBorder(
              Component component, Graphics g,
              int x, int y,
              int width, int height) 
      {
          // The color is read on every paint, so a change to the key shows without recreating the
          // border.
          g.setColor(UIManager.getColor("TextField.shadow"));
          g.drawRect(x, y, width - 1, height - 1);
      }

      /**
       * Return this border's current <code>Insets</code>.
       *
       * @param component The component for which this border insets value 
       *    applies.
       * @return A new <code>Insets</code> instance.
       *    Never <code>null</code>.
       */
      public Insets getBorderInsets(Component component)
      {
          return getBorderInsets(component, new Insets(0, 0, 0, 0));
      }

      /**
       * Reinitialize the <code>insets</code> parameter with this border's 
       * current <code>Insets</code>.
       *
       * @param component The component for which this border insets value 
       *    applies.
       * @param insets The object to be reinitialized.
       * @return A reference to the given <code>insets</code> parameter. 
       *    Never <code>null</code>.
       */
      public Insets getBorderInsets(Component component, Insets insets) 
      {
          Insets margin = null;
          
          if (component instanceof JTextComponent) {
              margin = ((JTextComponent)component).getMargin();
          }
          
          // A 2 pixel frame plus the text margin. A margin of (1,3,1,3) gives (3,5,3,5).
          // Components other than text components, or a null margin, get 2 on each side.
          insets.top = margin != null? 2 + margin.top : 2;
          insets.left = margin != null? 2 + margin.left: 2;
          insets.bottom = margin != null? 2 + margin.bottom : 2;
          insets.right = margin != null? 2 + margin.right: 2;
          return insets;
      }
	}

	/**
	 * Insets and painting are those of ButtonBorder: 2/8 minimum insets, with a focus rectangle on
	 * focused or default buttons.
	 */
	public static class RolloverButtonBorder extends ButtonBorder
	{
		/**
		 * The <code>shadow</code> color to be used to render the border.
		 */
		protected Color shadow;

		/**
		 * The <code>darkShadow</code> color to be used to render the border.
		 */
		protected Color darkShadow;

		/**
		 * Constructor for the RolloverButtonBorder.
		 * 
		 * @param shadow The shadow color.
		 * @param darkShadow The dark shadow color.
		 * @param highlight The highlight color.
		 * @param lightHighlight The light highlight color.
		 */
		public RolloverButtonBorder
		(
			final Color shadow,
			final Color darkShadow,
			final Color highlight,
			final Color lightHighlight
		)
		{
			this.shadow = shadow;
			this.darkShadow = darkShadow;
		}

		/**
		 * Paint the border for the specified <code>component</code> with 
		 * the specified position and size.
		 *
		 * @param component The component that is having border painted.
		 * @param g The <code>Graphics</code> object to draw with.
		 * @param x The x position of the border.
		 * @param y The y position of the border.
		 * @param w The width of the border.
		 * @param h The height of the border.
		 */
		public void paintBorder
		(
			Component component,
			Graphics g,
			int x,
			int y,
			int w,
			int h
		)
		{
			super.paintBorder( component, g, x, y, w, h );
		}
  }
}
