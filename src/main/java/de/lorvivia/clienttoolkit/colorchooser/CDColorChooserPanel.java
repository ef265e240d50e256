/*
 * Implements a Swing color chooser panel that edits either one color or a background/foreground
 * pair, with a 5×8 swatch grid, a 16-slot color history, old and new previews with a hex code, an
 * HSB palette with a brightness slider, and RGB and HSB spinners. Every input path ends in
 * setColor for RGB input or updateColorHSB for HSB input. Both store the value for the selected
 * index in the parallel RGB and HSB arrays, call updateGUI to push it into every widget, and may
 * then set it on the chooser's selection model. updateGUI raises the updatingGUI flag so that the
 * spinner events it triggers are ignored, and updateChooser feeds model changes back in without
 * notifying. The history, palette image and arrow shape are static and shared by all instances,
 * and buildChooser must run before anything reaches updateGUI, because updateGUI touches the
 * widgets buildChooser creates.
 */
package de.lorvivia.clienttoolkit.colorchooser;

import de.lorvivia.clienttoolkit.AlphaColor;
import de.lorvivia.clienttoolkit.CTMessages;
import de.lorvivia.clienttoolkit.border.RoundRectBorder;
import de.lorvivia.clienttoolkit.layout.GBCHelper;
import de.lorvivia.clienttoolkit.layout.Lameout;
import de.lorvivia.clienttoolkit.paintsource.ComponentBackgroundPaintSource;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Insets;
import java.awt.LinearGradientPaint;
import java.awt.Paint;
import java.awt.Shape;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.GeneralPath;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.JComponent;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.colorchooser.AbstractColorChooserPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * A color chooser panel for JFC/Swing's
 * {@link javax.swing.JColorChooser}.
 *
 */
class CDColorChooserPanel extends AbstractColorChooserPanel

{

    // -----------------------------------------------------------------------------------------------------------------
    // internal stuff
    // -----------------------------------------------------------------------------------------------------------------

    /** Size of all color chooser buttons (swatches and history). */
    private static final Dimension COLOR_BUTTON_SIZE = new Dimension( 18, 18 );

    /** Size of the palette picker. */
    private static final Dimension PALETTE_SIZE = new Dimension( 165, 165 );

    /** Size of the brightness slider bar. */
    private static final Dimension BRIGHTNESS_BAR_SIZE = new Dimension( 14, 165 );

    /** Size of the complete brightness slider. Larger than the slider bar because of the slider arrow. */
    private static final Dimension BRIGHTNESS_SLIDER_SIZE = new Dimension( 24, 179 );

    /** Size of the preview label in single color mode. */
    private static final Dimension PREVIEW_LABEL_SINGLE_COLOR_MODE_SIZE = new Dimension( 38, 38 );

    /** Size of the preview label in dual color mode. */
    private static final Dimension PREVIEW_LABEL_DUAL_COLOR_MODE_SIZE = new Dimension( 120, 40 );

    /** Size of the color code field. */
    private static final Dimension COLOR_CODE_FIELD_SIZE = new Dimension( 50, 20 );

    /** Max value of 255 used for RGB spinners. */
    final public static int RGB_MAX = 255;

    /** Max value of 360 used for the hue spinner. */
    final public static int HUE_MAX = 360;

    /** Max value of 100 used for the saturation spinner. */
    final public static int SATURATION_MAX = 100;

    /** Max value of 100 used for the brightness spinner. */
    final public static int BRIGHTNESS_MAX = 100;

    /** The default foreground color for border drawing components. Used as fallback if UIManager doesn't contain a resource called "CDColorChooserPanel.borderForeground". */
    private static final Color BORDER_FOREGROUND = new Color( 179, 180, 181 );

    /** The default standard line border. Used as fallback if UIManager doesn't contain a resource called "CDColorChooserPanel.palettePickerBorder". */
    private static final Border LINE_BORDER = BorderFactory.createLineBorder( getBorderForeground() );

    /** The default font for of all text items. Used as fallback if UIManager doesn't contain a resource called "CDColorChooserPanel.font". */
    private static final Font FONT = new Font( "Verdana", Font.PLAIN, 12 );

    /** Current palette image. */
    private static Image paletteImage;

    /** The shape of the brightness slider arrow. */
    private static Shape brightnessSliderArrow;

    /** The current color history. */
    private static Color[] history = new Color[16];

    /** Either our single color, or the standard foreground and background colors of the dual color mode. */
    private Color[] currentColorRGB;

    /** HSB values for {@link #currentColorRGB}. */
    private float[][] currentColorHSB;

    /** The currently selected color index (0 for standard background color, 1 for standard foreground color). */
    private int selectedColorIx = 0;

    /** The swatches buttons. */
    private JButton[][] swatchesButtons;

    /** The history buttons. */
    private JButton[] historyButtons;

    /** The old, initially selected color. */
    private JLabel initialColorLabel;

    /** The new, currently selected color. */
    private JLabel currentColorLabel;

    /** The current color hex code. */
    private JTextField currentColorCode;

    /** The palette (HSB) picker component. */
    private PalettePicker palettePicker;

    /** The brightness (HSB) picker component. */
    private BrightnessSlider brightnessSlider;

    /** Current value of the RGB red channel. */
    private JSpinner red;

    /** Current value of the RGB green channel. */
    private JSpinner green;

    /** Current value of the RGB blue channel. */
    private JSpinner blue;

    /** Current value of the HSB hue channel. */
    private JSpinner hue;

    /** Current value of the HSB saturation channel. */
    private JSpinner saturation;

    /** Current value of the HSB brightness channel. */
    private JSpinner brightness;

    /** Set to {@code true} while {@link #updateGUI()} is executing. Used by the spinners to ignore events caused by themselves. */
    private boolean updatingGUI;

    /**
     * Returns foreground color used as base for any drawing outside swatches,
     * history buttons and other configurable components.
     *
     * @return foreground color
     */
    private static Color getBorderForeground()

    {
        // The UIManager is queried on every call, so a later change to this key takes effect the
        // next time a border or slider frame is painted or built.
        final Color c = UIManager.getColor( "CDColorChooserPanel.borderForeground" );
        return c != null ? c : BORDER_FOREGROUND;
    }

    /**
     * Returns the standard line border used for the palette picker.
     *
     * @return the line border
     */
    private static Border getLineBorder()

    {
        // The fallback LINE_BORDER is built once when the class loads, from whatever border
        // foreground was configured at that moment.
        final Border b = UIManager.getBorder( "CDColorChooserPanel.palettePickerBorder" );
        return b != null ? b : LINE_BORDER;
    }

    /**
     * Returns the text font used for any text items.
     *
     * @return the text font
     */
    private static Font getTextFont()

    {
        // Returns the configured font if one is set; otherwise the fixed fallback font is used.
        final Font f = UIManager.getFont( "CDColorChooserPanel.font" );
        return f != null ? f : FONT;
    }

    // ===================================================================================================================
    // nested classes
    // ===================================================================================================================

    /**
     * The palette (HSB) picker component.
     *
     */
    private final class PalettePicker extends JComponent

    {

        /**
         * Paints the picker.
         *
         * @param g
         *   graphics context
         */
        protected void paintComponent( final Graphics g )

        {
            // The cached image is drawn at (1,1) so it sits inside the one-pixel line border set
            // on this component.
            g.drawImage( ensurePaletteImage(), 1, 1, null );

            // Maps hue 0..1 across the 163 inner pixels, offset by the border; hue 0.5 gives 1 +
            // 0.5 * 163 = 82.5, truncated to column 82.
            final int x = (int) ( 1 + currentColorHSB[selectedColorIx][0] * ( PALETTE_SIZE.width - 2 ) );
            // Saturation runs downwards from 1 at the top, so saturation 1 lands on y = 1 and
            // saturation 0 on y = 164.
            final int y = (int) ( 1 + ( 1 - currentColorHSB[selectedColorIx][1] ) * ( PALETTE_SIZE.height - 2 ) );

            // Three concentric rings, black, white and black, keep the marker visible over both
            // light and dark parts of the palette.
            g.setColor( Color.BLACK );
            g.drawOval( x - 2, y - 2, 4, 4 );
            g.drawOval( x - 4, y - 4, 8, 8 );
            g.setColor( Color.WHITE );
            g.drawOval( x - 3, y - 3, 6, 6 );
        }

        /**
         * Reports opaque because paintComponent covers the area with the palette image, so Swing
         * need not paint what lies behind it.
         */
        public boolean isOpaque()

        {
            return true;
        }

        /**
         * The preferred, maximum and minimum sizes all return the same fixed size, so the layout
         * cannot stretch the palette away from the pixel mapping used by paintComponent and
         * getColorHSB.
         */
        public Dimension getPreferredSize()

        {
            return PALETTE_SIZE;
        }

        public Dimension getMaximumSize()

        {
            return PALETTE_SIZE;
        }

        public Dimension getMinimumSize()

        {
            return PALETTE_SIZE;
        }

        /**
         * Builds the palette image lazily on first paint and keeps it in a static field, so every
         * instance reuses one image. Brightness is fixed at 1 here, which means the image never
         * needs rebuilding when brightness changes.
         */
        private Image ensurePaletteImage()

        {
            if ( paletteImage == null )
            {
                // The image is two pixels smaller in each direction than the component, leaving
                // room for the border on every side.
                final BufferedImage image = new BufferedImage( PALETTE_SIZE.width - 2, PALETTE_SIZE.height - 2, BufferedImage.TYPE_INT_RGB );
                final Graphics2D g2D = image.createGraphics();

                for ( int y = 0; y < PALETTE_SIZE.height - 2; y++ )
                {
                    for ( int x = 0; x < PALETTE_SIZE.width - 2; x++ )
                    {
                        // Each pixel gets hue x / 163 and saturation 1 - y / 163; for example
                        // pixel (0, 0) is fully saturated hue 0. Drawing a zero-length line sets
                        // that single pixel.
                        g2D.setColor( Color.getHSBColor( (float) x / ( PALETTE_SIZE.width - 2 ), 1 - (float) y / ( PALETTE_SIZE.height - 2 ), 1.0f ) );
                        g2D.drawLine( x, y, x, y );
                    }
                }

                paletteImage = image;
            }

            return paletteImage;
        }

        /**
         * Inverts the mapping used by paintComponent and adds clamping, so pressing or dragging
         * outside the component still gives edge values. For example x = -10 gives a negative hue,
         * which is clamped to 0. The current brightness of the selected color is kept unchanged.
         */
        private float[] getColorHSB( final int x, final int y )

        {
            float hue = ( x - 1 ) / ( PALETTE_SIZE.width - 2.0f );
            hue = Math.max( hue, 0.0f );
            hue = Math.min( hue, 1.0f );

            float saturation = 1 - ( y - 1 ) / ( PALETTE_SIZE.height - 2.0f );
            saturation = Math.max( saturation, 0.0f );
            saturation = Math.min( saturation, 1.0f );

            return new float[] { hue, saturation, currentColorHSB[selectedColorIx][2] };
        }

    }

    /**
     * The brightness (HSB) picker.
     *
     */
    private final class BrightnessSlider extends JComponent

    {

        /**
         * Paints the picker.
         *
         * @param g
         *   graphics context
         */
        protected void paintComponent( final Graphics g )

        {
            // Fills the whole component with its background first, because it reports itself
            // opaque and the bar covers only part of the area.
            final Graphics2D g2D = (Graphics2D) g;

            g2D.setPaint( getBackground() );
            g2D.fillRect( 0, 0, getWidth(), getHeight() );
            // Shifts everything down by 7 pixels so that the upper half of the arrow, which
            // reaches y = -7, fits above the top of the bar. This is why the slider is 14 pixels
            // taller than the bar.
            g2D.translate( 0, 7 );

            // The gradient uses the current hue and saturation, going from brightness 1 at the top
            // to brightness 0 (black) at the bottom of the bar.
            Paint paint = new LinearGradientPaint( 1.0f, 1.0f, BRIGHTNESS_BAR_SIZE.width - 3, BRIGHTNESS_BAR_SIZE.height - 3, new float[] { 0.0f, 1.0f },
                                                   new Color[] { Color.getHSBColor( currentColorHSB[selectedColorIx][0], currentColorHSB[selectedColorIx][1], 1.0f ),
                                                                 Color.getHSBColor( currentColorHSB[selectedColorIx][0], currentColorHSB[selectedColorIx][1], 0.0f )
                                                   } );

            g2D.setPaint( paint );
            g2D.fillRect( 1, 1, BRIGHTNESS_BAR_SIZE.width - 2, BRIGHTNESS_BAR_SIZE.height - 2 );
            g2D.setPaint( getBorderForeground() );
            g2D.drawRect( 0, 0, BRIGHTNESS_BAR_SIZE.width - 1, BRIGHTNESS_BAR_SIZE.height - 1 );

            g2D.setPaint( Color.BLACK );
            // Moves the arrow to just right of the bar, at a height proportional to 1 -
            // brightness: brightness 1 puts its tip at y = 1 and brightness 0 at y = 163, both
            // measured below the 7-pixel shift.
            g2D.translate( BRIGHTNESS_BAR_SIZE.width + 1, 1 + (int) ( ( 1 - currentColorHSB[selectedColorIx][2] ) * ( BRIGHTNESS_BAR_SIZE.height - 3 ) ) );
            g2D.fill( ensureBrightnessSliderArrow() );
        }

        /**
         * Reports opaque because paintComponent fills the whole component with the background.
         */
        public boolean isOpaque()

        {
            return true;
        }

        /**
         * Fixed sizes keep the bar geometry aligned with the y mapping in getColorHSB.
         */
        public Dimension getPreferredSize()

        {
            return BRIGHTNESS_SLIDER_SIZE;
        }

        public Dimension getMaximumSize()

        {
            return BRIGHTNESS_SLIDER_SIZE;
        }

        public Dimension getMinimumSize()

        {
            return BRIGHTNESS_SLIDER_SIZE;
        }

        /**
         * Builds the arrow once and caches it statically. Its tip at (0, 0) points left at the
         * bar, and its body spans x 7 to 9 and y -7 to 8.
         */
        private Shape ensureBrightnessSliderArrow()

        {
            if ( brightnessSliderArrow == null )
            {
                final GeneralPath arrow = new GeneralPath();
                arrow.moveTo( 0, 0 );
                arrow.lineTo( 7, -7 );
                arrow.lineTo( 9, -7 );
                arrow.lineTo( 9, 8 );
                arrow.lineTo( 7, 8 );
                arrow.closePath();
                brightnessSliderArrow = arrow;
            }

            return brightnessSliderArrow;
        }

        /**
         * Inverts the painted arrow position: 8 is the 7-pixel shift plus the 1-pixel bar inset.
         * So y = 8 gives brightness 1 and y = 170 gives 1 - 162 / 162 = 0, and values outside that
         * range are clamped. Hue and saturation are taken from the selected color.
         */
        private float[] getColorHSB( final int y )

        {
            float brightness = 1.0f - (float) ( y - 8 ) / ( BRIGHTNESS_BAR_SIZE.height - 3 );
            brightness = Math.max( brightness, 0.0f );
            brightness = Math.min( brightness, 1.0f );

            return new float[] { currentColorHSB[selectedColorIx][0], currentColorHSB[selectedColorIx][1], brightness };
        }

    }

    // ===================================================================================================================
    // Constructor
    // ===================================================================================================================

    public CDColorChooserPanel( final boolean dualColorMode )

    {
        // Both modes start with white. Dual mode adds black at index 1 as the foreground, and
        // index 0 is always the background or the single color.
        if ( dualColorMode )
            currentColorRGB = new Color[] { Color.WHITE, Color.BLACK };
        else
            currentColorRGB = new Color[] { Color.WHITE };

        // Builds the HSB mirror so that both arrays hold the same colors from the start. The
        // painting code and the mouse mapping read it before any color has been set.
        currentColorHSB = new float[currentColorRGB.length][];
        for ( int i = 0; i < currentColorRGB.length; i++ )
            currentColorHSB[i] = Color.RGBtoHSB( currentColorRGB[i].getRed(), currentColorRGB[i].getGreen(), currentColorRGB[i].getBlue(), null );
    }

    // ===================================================================================================================
    // CDColorChooserPanel API
    // ===================================================================================================================

    /**
     * Return whether this is the two colors mode (foreground and background
     * color) or the default mode (only shows one color).
     *
     * @return is two colors mode?
     */
    public boolean isDualColorMode()

    {
        // The mode is fixed by the array length chosen in the constructor, so it cannot change
        // after construction.
        return currentColorRGB.length > 1;
    }

    /**
     * Sets whether the foreground or the background color should be edited when in two colors mode.
     *
     * @param foregroundColorSelected
     *   {@code true} for the foreground color, {@code false} for the background color
     *
     * @throws IllegalArgumentException
     *   if we're in single color mode and {@code foregroundColorSelected} is {@code true}
     */
    public void setForegroundColorSelected( final boolean foregroundColorSelected )

    {
        // Selecting index 0 is always allowed. Only index 1 needs the second array slot, which
        // exists only in dual mode.
        if ( !isDualColorMode() && foregroundColorSelected )
            throw new IllegalArgumentException( "selecting the foreground color must be enabled at construction time" );

        selectedColorIx = foregroundColorSelected ? 1 : 0;
        // Refreshes all widgets so they show the newly selected color. This needs the components
        // created by buildChooser.
        updateGUI();
    }

    /**
     * Return whether the foreground or the background color is currently selected.
     *
     * @return is foreground color selected?
     */
    public boolean isForegroundColorSelected()

    {
        return selectedColorIx == 1;
    }

    /**
     * Accepts the current colors. Resets the initial color(s).
     *
     */
    public void acceptColors()

    {
        // Index 0 is the background in dual mode and the only color in single mode, so it becomes
        // the old-color preview background in either case.
        setInitialColor( currentColorRGB[0] );
        addHistoryColor( currentColorRGB[0] );

        if ( isDualColorMode() )
        {
            // In dual mode the foreground becomes the text color of the old preview, and both
            // colors are added to the history; in single mode only one color is added.
            setInitialForegroundColor( currentColorRGB[1] );
            addHistoryColor( currentColorRGB[1] );
        }
    }

    // ===================================================================================================================
    // AbstractColorChooserPanel hooks
    // ===================================================================================================================

    public void updateChooser()

    {
        // Called when the selection model changes. Passing notify = false stops the color from
        // being written back to the model. When the change came from this panel, setColor sees an
        // equal color and returns at once.
        final Color color = getColorSelectionModel().getSelectedColor();
        setColor( color, false );
    }

    public String getDisplayName()

    {
        // The display name is looked up from the message bundle rather than hard-coded.
        return CTMessages.getString( "CDColorChooserPanel.displayNameText" );
    }

    public Icon getSmallDisplayIcon()

    {
        // Neither the small nor the large display icon is provided; both getters return null.
        return null;
    }

    public Icon getLargeDisplayIcon()

    {
        return null;
    }

    public void addNotify()

    {
        // The superclass call must come first so the component is fully attached before the parent
        // chain is walked.
        super.addNotify();

        // Make all components between the JColorChooser and this component
        // non-opaque.
        {
            final List<Component> componentsBetweenJColorChooserAndUs = new ArrayList<Component>( 2 );

            Component parent;
            // Collects every ancestor up to, but not including, the nearest JColorChooser.
            for ( parent = getParent(); parent != null && !( parent instanceof JColorChooser ); parent = parent.getParent() )
                componentsBetweenJColorChooserAndUs.add( parent );

            // When the panel is not inside a JColorChooser, the loop ends at null and nothing is
            // changed.
            if ( parent == null )
                return;

            // Only JComponent ancestors can be made non-opaque; other component types in the chain
            // are skipped.
            for ( final Component component : componentsBetweenJColorChooserAndUs )
            {
                if ( component instanceof JComponent )
                    ( (JComponent) component ).setOpaque( false );
            }
        }
    }

    // ===================================================================================================================
    // AbstractColorChooserPanel template methods
    // ===================================================================================================================

    protected void buildChooser()

    {
        // Two columns: swatches, history and preview on the left; the picker, spanning two rows,
        // and the spinners on the right.
        setLayout( new Lameout() );

        final GBCHelper gbc = new GBCHelper().northwest();
        add( createSwatchesPanel(), gbc.xy( 0, 0 ) );
        add( createHistoryPanel(), gbc.addY( 1 ).southwest() );
        add( createPreviewPanel(), gbc.addY( 1 ) );

        // The helper is reused, so this 15-pixel left inset also applies to the spinner panel
        // added next.
        gbc.insets.left = 15;
        add( createPickerPanel(), gbc.xy( 1, 0 ).h( 2 ).east() );
        add( createSpinnerPanel(), gbc.addY( 2 ).h( 1 ) );

        // Syncs every widget with the initial color once they all exist; until this point
        // updateGUI cannot run.
        updateGUI();
    }

    // ===================================================================================================================
    // AbstractColorChooserPanel internals
    // ===================================================================================================================

    private JComponent createSwatchesPanel()

    {
        final JPanel swatchesPane = new JPanel( new Lameout() );
        swatchesPane.setBorder( BorderFactory.createEmptyBorder( 6, 4, 5, 5 ) );
        // A fixed 5-row by 8-column grid.
        swatchesButtons = new JButton[5][8];

        final GBCHelper gbc = new GBCHelper().xy( 0, 0 );
        final Insets insets = new Insets( 1, 1, 1, 1 );

        for ( int row = 0; row < 5; row++ )
        {
            for ( int col = 0; col < 8; col++ )
            {
                // The button is both stored in the array and captured by its listener, which reads
                // the color back from the button's background.
                final JButton button = this.swatchesButtons[row][col] = new JButton();
                button.putClientProperty( "backgroundPaintSource", ComponentBackgroundPaintSource.INSTANCE );
                button.setPreferredSize( COLOR_BUTTON_SIZE );
                button.setMinimumSize( COLOR_BUTTON_SIZE );
                button.setMaximumSize( COLOR_BUTTON_SIZE );
                // Hue steps by 0.08 per column, from 0 to 0.56, and saturation by 0.2 per row,
                // from 0.2 to 1.0, at full brightness. For example, row 2, column 3 gives hue 0.24
                // and saturation 0.6.
                button.setBackground( Color.getHSBColor( col * 0.08f, 0.2f + row * 0.2f, 1.0f ) );
                button.addActionListener( new ActionListener() {
                    public void actionPerformed( final ActionEvent e )
                    {
                        // A swatch click notifies the selection model.
                        setColor( button.getBackground(), true );
                    }
                } );

                // The wider left gap before column 4 splits each row into two groups of four.
                insets.left = col == 4 ? 2 : 1;
                gbc.insets( insets );
                swatchesPane.add( button, gbc.addX( 1 ) );
            }

            // Returns to the first column and moves to the next row.
            gbc.x( 0 ).addY( 1 );
        }

        return swatchesPane;
    }

    private JPanel createHistoryPanel()

    {
        final JPanel historyPane = new JPanel( new Lameout() );
        historyPane.setBorder( BorderFactory.createEmptyBorder( 7, 4, 8, 5 ) );

        // Sixteen buttons, one per slot of the static history array, in 2 rows of 8.
        this.historyButtons = new JButton[16];

        final GBCHelper gbc = new GBCHelper().xy( 0, 0 );
        final Insets insets = new Insets( 1, 1, 1, 1 );

        for ( int row = 0; row < 2; row++ )
        {
            for ( int col = 0; col < 8; col++ )
            {
                final JButton button;
                this.historyButtons[row * 8 + col] = button = new JButton();
                button.setOpaque( false );
                button.putClientProperty( "paintBackgroundEnabled", Boolean.TRUE );
                button.putClientProperty( "backgroundPaintSource", null );
                button.setPreferredSize( COLOR_BUTTON_SIZE );
                button.setMinimumSize( COLOR_BUTTON_SIZE );
                button.setMaximumSize( COLOR_BUTTON_SIZE );

                // The slot index is copied into a final local so the listener can capture it.
                // Button row 1, column 3 maps to history slot 11.
                final int historyIx = row * 8 + col;

                button.addActionListener( new ActionListener() {
                    public void actionPerformed( final ActionEvent e )
                    {
                        final Color historyColor = history[historyIx];

                        // Empty slots do nothing; updateHistoryButtons also disables their
                        // buttons.
                        if ( historyColor == null )
                            return;

                        // If the current color does not have an alpha channel,
                        // we use a history color without one as well.
                        java.awt.Color color = historyColor;
                        // Stripping alpha here and carrying it over in setColor together mean that
                        // recalling a history entry never changes whether the current color has an
                        // alpha channel.
                        if ( !( ( currentColorRGB[selectedColorIx] instanceof AlphaColor ) ) )
                            color = new Color( historyColor.getRed(), historyColor.getGreen(), historyColor.getBlue() );

                        setColor( color, true );
                    }
                } );

                insets.left = col == 4 ? 2 : 1;
                gbc.insets( insets );
                historyPane.add( button, gbc.addX( 1 ) );
            }

            gbc.x( 0 ).addY( 1 );
        }

        // Fills the new buttons at once, so a new panel shows history already gathered by other
        // instances.
        updateHistoryButtons();

        return historyPane;
    }

    private Component createPreviewPanel()

    {
        final JPanel previewPane = new JPanel( new Lameout() );
        previewPane.setBorder( BorderFactory.createEmptyBorder( 6, 4, 6, 5 ) );

        final GBCHelper gbc = new GBCHelper();

        JLabel label;

        previewPane.add( label = new JLabel( CTMessages.getString( "CDColorChooserPanel.oldColorLabelText" ) ), gbc.xy( 0, 0 ).west() );
        label.setFont( getTextFont() );

        this.initialColorLabel = new JLabel();

        // Both preview labels use a bold font four points larger than the fallback FONT.
        final Font font = FONT.deriveFont( Font.BOLD, FONT.getSize() + 4 );
        final Dimension size;

        // In dual mode the labels are larger and show text, so the foreground color can be
        // previewed as text color on top of the background color.
        if ( isDualColorMode() )
        {
            initialColorLabel.setText( CTMessages.getString( "CDColorChooserPanel.previewLabelPreviewText" ) );
            size = PREVIEW_LABEL_DUAL_COLOR_MODE_SIZE;
        }
        else
        {
            size = PREVIEW_LABEL_SINGLE_COLOR_MODE_SIZE;
        }

        this.initialColorLabel.setFont( font );
        this.initialColorLabel.setHorizontalAlignment( SwingConstants.CENTER );
        // Both previews start with the model's selected color; the current one is then overwritten
        // by updateGUI.
        this.initialColorLabel.setBackground( getColorSelectionModel().getSelectedColor() );
        this.initialColorLabel.setPreferredSize( size );
        this.initialColorLabel.setMinimumSize( size );
        this.initialColorLabel.setMaximumSize( size );
        this.initialColorLabel.setOpaque( false );
        this.initialColorLabel.putClientProperty( "paintBackgroundEnabled", Boolean.TRUE );
        this.initialColorLabel.setBorder( BorderFactory.createLineBorder( getBorderForeground() ) );
        previewPane.add( this.initialColorLabel, gbc.addX( 1 ).north() );

        previewPane.add( label = new JLabel( CTMessages.getString( "CDColorChooserPanel.newColorLabelText" ) ), gbc.xy( 0, 1 ).west() );
        label.setFont( getTextFont() );

        this.currentColorLabel = new JLabel();

        if ( isDualColorMode() )
            currentColorLabel.setText( CTMessages.getString( "CDColorChooserPanel.previewLabelPreviewText" ) );

        this.currentColorLabel.setFont( font );
        this.currentColorLabel.setHorizontalAlignment( SwingConstants.CENTER );
        this.currentColorLabel.setBackground( getColorSelectionModel().getSelectedColor() );
        this.currentColorLabel.setPreferredSize( size );
        this.currentColorLabel.setMinimumSize( size );
        this.currentColorLabel.setMaximumSize( size );
        this.currentColorLabel.setOpaque( false );
        this.currentColorLabel.putClientProperty( "paintBackgroundEnabled", Boolean.TRUE );
        this.currentColorLabel.setBorder( BorderFactory.createLineBorder( getBorderForeground() ) );
        // The negative top inset pulls the new-color preview one pixel up, so its border overlaps
        // the old preview's border.
        previewPane.add( this.currentColorLabel, gbc.addX( 1 ).northwest().insets( -1, 18, 0, 18 ) );

        label = new JLabel( CTMessages.getString( "CDColorChooserPanel.colorHexCodeLabelText" ) );
        previewPane.add( label, gbc.xy( 2, 1 ).southeast().insets( 0, 0, 2, 4 ) );
        label.setFont( getTextFont() );
        // The hex code label and field show one color, so both are hidden in dual mode.
        label.setVisible( !isDualColorMode() );

        previewPane.add( this.currentColorCode = new JTextField(), gbc.addX( 1 ).insets( null ) );
        currentColorCode.setBorder( new RoundRectBorder( getBorderForeground(), new Insets( 5, 5, 5, 5 ), 0, 0 ) );
        currentColorCode.setPreferredSize( COLOR_CODE_FIELD_SIZE );
        currentColorCode.setMinimumSize( COLOR_CODE_FIELD_SIZE );
        currentColorCode.setMaximumSize( COLOR_CODE_FIELD_SIZE );
        // Read-only; only updateGUI writes to it.
        currentColorCode.setEditable( false );
        currentColorCode.setFont( getTextFont() );
        currentColorCode.setVisible( !isDualColorMode() );

        return previewPane;
    }

    private JPanel createPickerPanel()

    {
        final JPanel pickerPane = new JPanel( new Lameout() );
        final GBCHelper gbc = new GBCHelper();

        this.palettePicker = new PalettePicker();
        this.palettePicker.setBorder( getLineBorder() );

        // Press and drag both go through the same HSB mapping. The adapter must also be registered
        // as a motion listener, because drag events arrive only through that interface.
        final MouseAdapter paletteMouseHandler = new MouseAdapter() {
            public void mousePressed( final MouseEvent e )
            {
                updateColorHSB( palettePicker.getColorHSB( e.getX(), e.getY() ) );
            }

            public void mouseDragged( final MouseEvent e )
            {
                updateColorHSB( palettePicker.getColorHSB( e.getX(), e.getY() ) );
            }
        };
        this.palettePicker.addMouseListener( paletteMouseHandler );
        this.palettePicker.addMouseMotionListener( paletteMouseHandler );
        pickerPane.add( this.palettePicker, gbc.xy( 0, 0 ).insets( 7, 5, 8, 0 ) );

        this.brightnessSlider = new BrightnessSlider();

        // Only the y coordinate matters for the slider; hue and saturation come from the current
        // color.
        final MouseAdapter sliderMouseHandler = new MouseAdapter() {
            public void mousePressed( final MouseEvent e )
            {
                updateColorHSB( brightnessSlider.getColorHSB( e.getY() ) );
            }

            public void mouseDragged( final MouseEvent e )
            {
                updateColorHSB( brightnessSlider.getColorHSB( e.getY() ) );
            }
        };
        this.brightnessSlider.addMouseListener( sliderMouseHandler );
        this.brightnessSlider.addMouseMotionListener( sliderMouseHandler );
        pickerPane.add( brightnessSlider, gbc.addX( 1 ).insets( 0, 5, 2, 12 ) );

        return pickerPane;
    }

    private JPanel createSpinnerPanel()

    {
        final JPanel spinnerPane = new JPanel( new Lameout() );
        final GBCHelper gbc = new GBCHelper().west();
        // This is the helper's own insets object, not a copy, so changing its top value below
        // changes the spacing of every spinner added afterwards.
        final Insets spinnerInsets = gbc.insets;
        final Insets rgbLabelInsets = new Insets( 2, 4, 0, 3 );
        final Insets hsbLabelInsets = new Insets( 2, 10, 0, 5 );

        JLabel label;

        // Each row pairs one RGB channel with one HSB component: red/hue, green/saturation and
        // blue/brightness.
        spinnerPane.add( label = new JLabel( CTMessages.getString( "CDColorChooserPanel.redLabelText" ) ), gbc.xy( 0, 0 ).insets( rgbLabelInsets ) );
        label.setFont( getTextFont() );
        spinnerPane.add( red = createSpinner( true, RGB_MAX ), gbc.addX( 1 ).insets( spinnerInsets ) );
        spinnerPane.add( label = new JLabel( CTMessages.getString( "CDColorChooserPanel.hueLabelText" ) ), gbc.addX( 1 ).insets( hsbLabelInsets ) );
        label.setFont( getTextFont() );
        spinnerPane.add( hue = createSpinner( false, HUE_MAX ), gbc.addX( 1 ).insets( spinnerInsets ) );

        spinnerInsets.top = 8;
        // The label top insets stay two pixels greater than the spinner top inset in every row.
        rgbLabelInsets.top = hsbLabelInsets.top = 8 + 2;
        spinnerPane.add( label = new JLabel( CTMessages.getString( "CDColorChooserPanel.greenLabelText" ) ), gbc.x( 0 ).addY( 1 ).insets( rgbLabelInsets ) );
        label.setFont( getTextFont() );
        spinnerPane.add( green = createSpinner( true, RGB_MAX ), gbc.addX( 1 ).insets( spinnerInsets ) );
        spinnerPane.add( label = new JLabel( CTMessages.getString( "CDColorChooserPanel.saturationLabelText" ) ), gbc.addX( 1 ).insets( hsbLabelInsets ) );
        label.setFont( getTextFont() );
        spinnerPane.add( saturation = createSpinner( false, SATURATION_MAX ), gbc.addX( 1 ).insets( spinnerInsets ) );

        spinnerInsets.top = 7;
        rgbLabelInsets.top = hsbLabelInsets.top = 7 + 2;
        spinnerPane.add( label = new JLabel( CTMessages.getString( "CDColorChooserPanel.blueLabelText" ) ), gbc.x( 0 ).addY( 1 ).insets( rgbLabelInsets ) );
        label.setFont( getTextFont() );
        spinnerPane.add( blue = createSpinner( true, RGB_MAX ), gbc.addX( 1 ).insets( spinnerInsets ) );
        spinnerPane.add( label = new JLabel( CTMessages.getString( "CDColorChooserPanel.brightnessLabelText" ) ), gbc.addX( 1 ).insets( hsbLabelInsets ) );
        label.setFont( getTextFont() );
        spinnerPane.add( brightness = createSpinner( false, BRIGHTNESS_MAX ), gbc.addX( 1 ).insets( spinnerInsets ) );

        return spinnerPane;
    }

    private JSpinner createSpinner( final boolean rgbSpinner,
                                    final int max )

    {
        // Integer model from 0 to max with step 1, so the value is always an Integer within range.
        final JSpinner spinner = new JSpinner( new SpinnerNumberModel( 0, 0, max, 1 ) );
        final JFormattedTextField textField = ( (javax.swing.JSpinner.NumberEditor) spinner.getEditor() ).getTextField();
        textField.setFont( getTextFont() );
        textField.setHorizontalAlignment( SwingConstants.LEFT );
        spinner.getEditor().setBorder( BorderFactory.createEmptyBorder( 1, 3, 1, 4 ) );

        spinner.addChangeListener( new ChangeListener() {
            public void stateChanged( final ChangeEvent e )
            {
                // Ignores the setValue calls made by updateGUI. Without this check, each of the
                // six programmatic updates would feed back into the color.
                if ( updatingGUI )
                    return;

                if ( rgbSpinner )
                {
                    // Rebuilds an opaque RGB color from all three spinners, not just the one that
                    // changed.
                    setColor( new Color( (Integer) red.getValue(), (Integer) green.getValue(), (Integer) blue.getValue() ), true );
                }
                else
                {
                    // Scales the spinner values to 0..1: hue 180 gives 0.5 and saturation 50 gives
                    // 0.5. Going through updateColorHSB keeps the exact HSB entered instead of a
                    // value recomputed from RGB.
                    updateColorHSB( new float[] { ( ( (Number) hue.getValue() ).floatValue() / 360.0f ),
                                                  ( ( (Number) saturation.getValue() ).floatValue() / 100.0f ),
                                                  ( ( (Number) brightness.getValue() ).floatValue() / 100.0f ) } );
                }
            }

        } );

        return spinner;
    }

    /**
     * Moves the color to the front of the shared history, dropping either its earlier copy or the
     * last entry. For example, adding C to [A, B, C, ...] finds it at index 2, shifts A and B into
     * slots 1 and 2, and yields [C, A, B, ...]. A color not found leaves i = 16, so 15 entries
     * shift and the last is lost. Empty slots never match.
     */
    private void addHistoryColor( final Color color )

    {
        int i;
        for ( i = 0; i < history.length; i++ )
        {
            if ( color.equals( history[i] ) )
            {
                if ( i > 0 )
                    break;

                // Reached only when the match is at index 0, where the color is already first, so
                // nothing needs to change.
                if ( i == 0 )
                    return;
            }
        }

        // Copying i entries from 0 to 1 overwrites the duplicate at i; the min keeps the copy
        // within the array when there is no match.
        System.arraycopy( history, 0, history, 1, Math.min( i, history.length - 1 ) );
        history[0] = color;

        updateHistoryButtons();
    }

    private void updateHistoryButtons()

    {
        for ( int i = 0; i < this.historyButtons.length; i++ )
        {
            // Empty slots appear white and are disabled, so they cannot be clicked.
            this.historyButtons[i].setBackground( history[i] == null ? Color.WHITE : history[i] );
            this.historyButtons[i].setEnabled( history[i] != null );
        }
    }

    /**
     * Sets a new, initial color. The initial color is the color on the top
     * in the preview component.
     *
     * @param color
     *   initial color
     */
    public void setInitialColor( final Color color )

    {
        // Sets the background of the old-color (top) preview; requires buildChooser to have
        // created it.
        this.initialColorLabel.setBackground( color );
    }

    /**
     * Sets a new, initial foreground color. The initial foreground color is
     * the drawn text color of the color on the top in the preview component.
     *
     * @param color
     *   initial foreground color
     */
    public void setInitialForegroundColor( final Color color )

    {
        // The foreground is visible only as the preview text that dual mode shows.
        this.initialColorLabel.setForeground( color );
    }

    private void setColor( final Color color,
                           final boolean notify )

    {
        // Ignores calls made while widgets are being updated, null colors, and colors equal to the
        // current one. The equality check stops the model-change loop through updateChooser.
        if ( updatingGUI || color == null || color.equals( currentColorRGB[selectedColorIx] ) )
            return;

        java.awt.Color acceptedColor = color;

        // If the current color has an alpha channel but the new color does
        // not, we use the alpha channel of the old color for the new color.
        if ( ( currentColorRGB[selectedColorIx] instanceof AlphaColor ) && !( acceptedColor instanceof AlphaColor ) )
            acceptedColor = new AlphaColor( acceptedColor.getRed(), acceptedColor.getGreen(), acceptedColor.getBlue(), currentColorRGB[selectedColorIx].getAlpha() );

        currentColorRGB[selectedColorIx] = acceptedColor;
        // Passing the existing array makes RGBtoHSB fill it in place instead of allocating a new
        // one.
        currentColorHSB[selectedColorIx] = Color.RGBtoHSB( acceptedColor.getRed(), acceptedColor.getGreen(), acceptedColor.getBlue(),
                                                           currentColorHSB[selectedColorIx] );

        updateGUI();

        // notify is true for user actions and false when the change comes from the model through
        // updateChooser.
        if ( notify )
            getColorSelectionModel().setSelectedColor( currentColorRGB[selectedColorIx] );
    }

    private void updateColorHSB( final float[] hsb )

    {
        // Arrays.equals compares the three floats exactly, so the same palette point pressed and
        // then dragged without moving changes nothing.
        if ( updatingGUI || hsb == null || Arrays.equals( hsb, currentColorHSB[selectedColorIx] ) )
            return;

        // getHSBColor returns an opaque color; alpha is restored below if needed.
        Color color = Color.getHSBColor( hsb[0], hsb[1], hsb[2] );

        // If the current color has an alpha channel, the new color keeps it.
        if ( currentColorRGB[selectedColorIx] instanceof AlphaColor )
            color = new AlphaColor( color.getRed(), color.getGreen(), color.getBlue(), currentColorRGB[selectedColorIx].getAlpha() );

        currentColorRGB[selectedColorIx] = color;
        // Stores the given HSB directly instead of recomputing it from RGB, so hue and saturation
        // survive when brightness is 0, where black would convert back to hue 0.
        currentColorHSB[selectedColorIx] = hsb;

        updateGUI();
        // HSB input always comes from the user, so the model is always notified.
        getColorSelectionModel().setSelectedColor( currentColorRGB[selectedColorIx] );
    }

    private void updateGUI()

    {
        // While this flag is set, the spinner listeners, setColor and updateColorHSB all return
        // early, so the setValue calls below cannot change the stored color.
        updatingGUI = true;

        // The new-color preview always shows index 0 as its background, whichever index is
        // selected.
        this.currentColorLabel.setBackground( currentColorRGB[0] );

        if ( isDualColorMode() )
            this.currentColorLabel.setForeground( currentColorRGB[1] );
        else
            this.currentColorCode.setText( String.format( "%06x", currentColorRGB[selectedColorIx].getRGB() & 0xFFFFFF ) );

        this.palettePicker.repaint();
        this.brightnessSlider.repaint();

        // Because the flag is set, writing the spinners does not feed rounded values back into the
        // stored HSB.
        this.red.setValue( currentColorRGB[selectedColorIx].getRed() );
        this.green.setValue( currentColorRGB[selectedColorIx].getGreen() );
        this.blue.setValue( currentColorRGB[selectedColorIx].getBlue() );
        // Hue is rounded but saturation and brightness are truncated: saturation 0.999 shows as
        // 99.
        this.hue.setValue( Math.round( currentColorHSB[selectedColorIx][0] * 360.0f ) );
        this.saturation.setValue( (int) ( currentColorHSB[selectedColorIx][1] * 100 ) );
        this.brightness.setValue( (int) ( currentColorHSB[selectedColorIx][2] * 100 ) );

        // Cleared only after every widget update, so that events triggered late are still ignored.
        updatingGUI = false;
    }

}
