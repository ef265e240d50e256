package de.lorvivia.clienttoolkit.plaf.sion;

import java.awt.Color;
import java.awt.Component;
import java.awt.PaintContext;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.color.ColorSpace;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.ColorModel;
import java.util.logging.Logger;

import javax.swing.AbstractButton;
import javax.swing.ButtonModel;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JRadioButton;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.plaf.ColorUIResource;
import javax.swing.plaf.UIResource;

/**
 * Color helpers of the Sion look and feel.
 * 
 */
public final class SionColors {
	
	/**
	 * Any warning messages are logged with this logger.
	 */
	private static final Logger LOGGER = Logger.getLogger(SionColors.class
			.getName());
	
	public static final Color BRIGHT_BLUE = Color.BLUE.brighter().brighter();
    public static final Color DARK_BLUE = Color.BLUE.darker();
    
    /**
     * Placing this value as a foreground into a UI default table (e.g. button.foreground)
     * makes {@link #getButtonForeground(Component, Color)} compute the foreground
     * from the background of the component.
     */
    public static final Color ADAPTIVE_FOREGROUND_COLOR = new ColorUIResource(255,128,255);

	/**
	 * This class acts as a replacement for every instance of
	 * {@link java.awt.Color}. It allows to change the color by changing the
	 * delegate.
	 * 
	 */
	public static class DelegatingColor extends Color implements UIResource {
		/**
		 * The delegate is never null-checked; every overridden method dereferences it, so a null
		 * delegate makes them throw NullPointerException.
		 */
		private Color delegate;

		/**
		 * Create a new DelegatingColor with delegate = {@link Color#WHITE}.
		 */
		public DelegatingColor() {
			this(Color.WHITE);
		}

		/**
		 * Create a new DelegatingColor with an initial delegate.
		 * 
		 * @param delegate
		 *            The inital delegate.
		 */
		public DelegatingColor(final Color delegate) {
			// The packed value given to the superclass is unused, since all accessors read the
			// delegate; setDelegate can therefore recolor every holder of this instance.
			super(0);
			this.delegate = delegate;
		}

		/**
		 * Set the delegate.
		 * 
		 * @param delegate
		 *            The new delegate.
		 */
		public void setDelegate(final Color delegate) {
			this.delegate = delegate;
		}

		/**
		 * {@inheritDoc}
		 */
		public Color brighter() {
			return delegate.brighter();
		}

		/**
		 * {@inheritDoc}
		 */
		public PaintContext createContext(final ColorModel cm,
				final Rectangle r, final Rectangle2D r2d,
				final AffineTransform xform, final RenderingHints hints) {

			return delegate.createContext(cm, r, r2d, xform, hints);
		}

		/**
		 * {@inheritDoc}
		 */
		public Color darker() {
			return delegate.darker();
		}

		/**
		 * {@inheritDoc}
		 */
		public boolean equals(final Object obj) {
			// Equality and hash code follow the current delegate, so changing the delegate of an
			// instance used as a map key moves its hash.
			return delegate.equals(obj);
		}

		/**
		 * {@inheritDoc}
		 */
		public int getAlpha() {
			return delegate.getAlpha();
		}

		/**
		 * {@inheritDoc}
		 */
		public int getBlue() {
			return delegate.getBlue();
		}

		/**
		 * {@inheritDoc}
		 */
		public float[] getColorComponents(final ColorSpace cspace,
				final float[] compArray) {

			return delegate.getColorComponents(cspace, compArray);
		}

		/**
		 * {@inheritDoc}
		 */
		public float[] getColorComponents(final float[] compArray) {
			return delegate.getColorComponents(compArray);
		}

		/**
		 * {@inheritDoc}
		 */
		public ColorSpace getColorSpace() {
			return delegate.getColorSpace();
		}

		/**
		 * {@inheritDoc}
		 */
		public float[] getComponents(final ColorSpace cspace,
				final float[] compArray) {

			return delegate.getComponents(cspace, compArray);
		}

		/**
		 * {@inheritDoc}
		 */
		public float[] getComponents(final float[] compArray) {
			return delegate.getComponents(compArray);
		}

		/**
		 * {@inheritDoc}
		 */
		public int getGreen() {
			return delegate.getGreen();
		}

		/**
		 * {@inheritDoc}
		 */
		public int getRed() {
			return delegate.getRed();
		}

		/**
		 * {@inheritDoc}
		 */
		public int getRGB() {
			return delegate.getRGB();
		}

		/**
		 * {@inheritDoc}
		 */
		public float[] getRGBColorComponents(final float[] compArray) {
			return delegate.getRGBColorComponents(compArray);
		}

		/**
		 * {@inheritDoc}
		 */
		public float[] getRGBComponents(final float[] compArray) {
			return delegate.getRGBComponents(compArray);
		}

		/**
		 * {@inheritDoc}
		 */
		public int getTransparency() {
			return delegate.getTransparency();
		}

		/**
		 * {@inheritDoc}
		 */
		public int hashCode() {
			return delegate.hashCode();
		}

		/**
		 * {@inheritDoc}
		 */
		public String toString() {
			return delegate.toString();
		}
	}

	/**
	 * Scales a color by a factor around 1.0: above 1 lightens, below 1 darkens, each channel
	 * shifted by (factor - 1) * 255 and clamped to 0..255. A null color logs a warning and yields
	 * black.
	 */
	public static ColorUIResource scaleColor( Color color, double scaleFactor)
    {
        if (color == null)
        {
            LOGGER.warning("SionColors.scaleColor() called with baseColor==null!");
            return new ColorUIResource(Color.BLACK );
        }

        // we will work from a factor of 0..1 and only add the magnitude of the
        // original
        scaleFactor -= 1;

        /* setup the scaling factor */
        int average = color.getRed() + color.getGreen() + color.getBlue();

        /* humanise */         
        
        double alter = (0.125D - ((average / 6120D)));

        // Only lightening gets the extra offset of 0.125 - (r+g+b)/6120, so dark colors lighten
        // more; for black it is 0.125, for white 0.125 - 765/6120 = 0.
        if (scaleFactor > 0D)
          scaleFactor += alter; // make lighter

        // Example: factor 1.1 on (100,100,100) gives 0.1 + 0.125 - 300/6120, about 0.176, adding
        // about 44 to each channel.
        int red = (int) (color.getRed() + (scaleFactor * 255D));
        int blue = (int) (color.getBlue() + (scaleFactor * 255D));
        int green = (int) (color.getGreen() + (scaleFactor * 255D));

        // Clamping keeps large factors from overflowing the valid channel range, which the
        // ColorUIResource constructor would reject.
        red = Math.max(Math.min(red, 255), 0);
        blue = Math.max(Math.min(blue, 255), 0);
        green = Math.max(Math.min(green, 255), 0);

        return new ColorUIResource(red, green, blue );
    }
	
	public static ColorUIResource deriveNormalColor(Color retValue) {
		// Lightens by ten percent plus the brightness dependent offset of scaleColor.
		return scaleColor(retValue, 1 + 0.1D);
    }

	public static ColorUIResource derivePressedColor(Color baseColor) {
	    return deriveSelectedColor( baseColor);
    }
		
	public static ColorUIResource deriveSelectedColor(Color retValue) {
		// Darkens by a flat 0.1 * 255, about 25 per channel; no offset applies below 1.
		return scaleColor(retValue, 1 - 0.1D);
    }

	/**
	 * Derives the painted background of a component; only buttons, combo boxes and editable text
	 * fields are lightened by default.
	 */
	public static Color getButtonBackground(Component c) {
		return getButtonBackground(c, false);
	}
	
	/**
	 * A UIResource or missing own background is replaced by the nearest opaque parent background,
	 * so derived shades follow the container, not the defaults table. With forceDerive, other
	 * component types are lightened as well.
	 */
	public static Color getButtonBackground(Component c, boolean forceDerive) {
		Color baseColor = null;
		// an editable text field with focus keeps its own background
		if (c instanceof JTextField && c.hasFocus()
				&& ((JTextField) c).isEditable()) {
			return c.getBackground();
		}

		if (c.isOpaque()) {
			baseColor = c.getBackground();
		}

		// background is not opaque ?
		if (baseColor == null || baseColor instanceof UIResource) {
			baseColor = getOpaqueParentBackgroundColor(c);
		}

		
		
		// Buttons are lightened once and darkened again when selected or pressed while armed; menu
		// items only lighten when armed, menus when selected.
		if (c instanceof AbstractButton) {
			ButtonModel model = ((AbstractButton) c).getModel();
			if (c instanceof JMenuItem) {
				// TODO: Handle menus the same as menuitems?
				if (c instanceof JMenu) {
					if (model.isSelected()) {
						baseColor = SionColors.deriveNormalColor(baseColor);
					}
				} else {
					if (model.isArmed()) {
						baseColor = SionColors.deriveNormalColor(baseColor);
					}
				}
			} else if ((c instanceof JCheckBox) || (c instanceof JRadioButton)) {
				// TODO: handle the same as button.
				if (model.isArmed()) {
					baseColor = SionColors.deriveNormalColor(baseColor);
					if (model.isPressed()) {
						baseColor = SionColors.deriveSelectedColor(baseColor);
					}
				}
			} else {
				baseColor = SionColors.deriveNormalColor(baseColor);
				if (model.isSelected()
                        || (model.isArmed() && model.isPressed())) {
					baseColor = SionColors.deriveSelectedColor(baseColor);
				}
			}
        } else if (c instanceof JComboBox) {
			baseColor = SionColors.deriveNormalColor(baseColor);
			
        } else if (c instanceof JTextField) {
            if (((JTextField) c).isEditable()) {
            	baseColor = SionColors.deriveNormalColor(baseColor);
            }
            
        } else if(forceDerive) {
			baseColor = SionColors.deriveNormalColor(baseColor);
			
		}
		
		return baseColor;
	}
	
	
	/**
	 * Weighted luma in 0..255 using the 0.299/0.587/0.114 weights of ITU-R BT.601.
	 */
	public static double getBrightness(Color color) {
    	return 0.299 * color.getRed() + 0.587 * color.getGreen() + 0.114 * color.getBlue();
    }
    
    /**
     * Values below 136 count as dark and get light foregrounds.
     */
    public static boolean isDark(double brightness){
		return brightness < 136.0;
	}
    
    /**
     * Returns the given color unless it is null or exactly the ADAPTIVE_FOREGROUND_COLOR instance;
     * the check is by identity, so an equal but different color is used as is.
     */
    public static Color getButtonForeground(final Component c, Color col) {
		if (col != null && col != ADAPTIVE_FOREGROUND_COLOR) {
    		return col;
    	}
		
		Color bgColor = getButtonBackground(c);
		double brightness = getBrightness(bgColor);    
    	boolean brighter = isDark(brightness);
    	
    	// Enabled components get black or white, pressed buttons a blue shade; disabled ones get a
    	// shade of the background itself.
    	if (c.isEnabled()) {
    		if (c instanceof AbstractButton) {
                ButtonModel model = ((AbstractButton) c).getModel();
                if (model.isPressed()) {
                    return brighter ? BRIGHT_BLUE : DARK_BLUE;
                }
    		}
    		return brighter ? Color.WHITE : Color.BLACK;
        } else {
            return brighter ? bgColor.brighter() : bgColor.darker();
        }
    }
	
	public static Color getButtonForeground(final Component c) {
    	return getButtonForeground(c, c.getForeground());
	}
	
	/**
	 * Returns the background of the first ancestor that is opaque or carries the background color
	 * root property, skipping combo boxes and buttons. Reaching the top or a JTable returns the
	 * component's own background.
	 */
	public static Color getOpaqueParentBackgroundColor(final Component c) {
		Component parent = c;
		// find the first opaque parent or background color root, skipping
		// combo boxes and buttons; tables and missing parents fall back
		// to the component's own background
		do {
			parent = parent.getParent();
			if (parent == null) {
				return c.getBackground();
			}
			if (parent instanceof JTable) {
				return c.getBackground();
			}
		} while (parent instanceof JComboBox
				|| parent instanceof AbstractButton
				|| (!parent.isOpaque() && !(parent instanceof JComponent
				        && (Boolean.TRUE == ((JComponent)parent).getClientProperty(
                                        SionColors.BACKGROUND_COLOR_ROOT_CLIENT_PROPERTY)))));
		
		return parent.getBackground();
	}
	
	private SionColors() {
	}

	
	/**
	 * Setting this client property to <code>Boolean.TRUE</code> on any <code>JComponent</code>
	 * makes that component's background be selected as base color for 
	 * {@link #getOpaqueParentBackgroundColor(Component)}.
	 */
	public static final String BACKGROUND_COLOR_ROOT_CLIENT_PROPERTY = "backgroundColorRoot";
}
