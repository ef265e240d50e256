/*
 * Provides the client's skin: icons, sound choices, colors and fonts, held in one lazily created
 * shared instance. On construction the field initializers load each icon through getIcon, which
 * looks in the app settings directory and then beside the client info class, and prefers an SVG
 * over light and dark PNGs. The constructor then runs configureUI, which copies the look and feel
 * defaults prefixed XTP. or TBMX. into a private map, resolves every color and the default font
 * from it with fixed or chained fallbacks, and pushes selected values into UIManager. Calling
 * configureUI again refreshes colors and fonts, but the icon fields are never reloaded. The
 * getters return these cached values, picking variants by button state, direction or status,
 * alongside static helpers for sounds, color blending and a small painted arrow.
 */
package de.lorvivia.clienttoolkit;

import com.kitfox.svg.app.beans.SVGIcon;

import de.lorvivia.niftywindow.NiftyWindow;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.UIManager;
import javax.swing.plaf.ColorUIResource;
import javax.swing.plaf.FontUIResource;
import javax.swing.plaf.UIResource;

/**
 * Skin support: icons, sounds, colors and fonts taken from the look and feel defaults.
 */
public final class XTPSkin {
    /**
     * Logger for resource and copy failures; a missing skin resource is logged at INFO by the
     * stream loader and only at FINE by the URL loader.
     */
    private static final Logger L = Logger.getLogger(XTPSkin.class.getName());

    /**
     * Window icon base names; when one is passed to setIcons, a name such as winicon also leads to
     * lookups of winicon_active and winicon_rollover.
     */
    public static final String WINICON_NAME_DEFAULT = "winicon";
    public static final String WINICON_NAME_ABOUT = "winicon_about";
    public static final String WINICON_NAME_DESKTOP = "winicon_desktop";
    public static final String WINICON_NAME_NETWORK = "winicon_network";
    public static final String WINICON_NAME_SETTINGS = "winicon_settings";
    //SVG
    public static final Dimension NATURAL_SVG_ICON_SIZE = new Dimension();
    /**
     * Fallback 16x16 preferred size for SVG icons when getIcon gets a null size.
     * NATURAL_SVG_ICON_SIZE, declared just above, is compared by reference in getIcon, so only
     * that exact object leaves an SVG at its intrinsic size; an equal new Dimension() would
     * instead be applied as a 0x0 preferred size.
     */
    public static final Dimension DEFAULT_SVG_ICON_SIZE = new Dimension(16, 16);
    /**
     * Size used for the three toolbar overflow icons instead of the 16x16 default.
     */
    public static final Dimension DEFAULT_LARGE_SVG_ICON_SIZE = new Dimension(30, 30);
    //INSTANCE
    static XTPSkin instance;

    /**
     * Interaction state that the icon selectors below use to pick the normal, rollover or pressed
     * image; passing null makes their switch statements throw NullPointerException.
     */
    public enum ButtonState {
        NORMAL, ROLLOVER, PRESSED;
    }

    /**
     * Catalog entry for a selectable sound: id is the sound's file name and also the key matched
     * by getSkinSoundByID, while key is a message key turned into a display name.
     */
    public static class SkinSound {
        public final String id;
        private final String key;

        private SkinSound(String id, String key) {
            this.id = id;
            this.key = key;
        }

        /**
         * Returns the file name itself; no directory is prepended here.
         */
        public String getPath() {
            return id;
        }

        /**
         * The message lookup runs on every call; nothing is cached in this object.
         */
        public String getDisplayName() {
            return CTMessages.getString(key);
        }
    }

    /**
     * Paints a solid downward-pointing triangle from four horizontal lines of width 7, 5, 3 and 1
     * pixels, each row one pixel lower and inset one pixel per side, so it fits inside the
     * reported 8x4 box.
     */
    public static class SmallDownArrowIcon implements Icon {

        /**
         * Package-visible and mutable; it is read on every paint, so a change shows on the next
         * repaint.
         */
        Color arrowColor = Color.black;

        @Override
        public void paintIcon(Component c, Graphics g, int x, int y) {
            g.setColor(arrowColor);
            g.drawLine(x, y, x + 6, y);
            g.drawLine(x + 1, y + 1, x + 5, y + 1);
            g.drawLine(x + 2, y + 2, x + 4, y + 2);
            g.drawLine(x + 3, y + 3, x + 3, y + 3);
        }

        @Override
        public int getIconWidth() {
            return 8;
        }

        @Override
        public int getIconHeight() {
            return 4;
        }
    }

    /**
     * Each entry pairs a sound file name with the message key for its label.
     */
    public static final SkinSound CLICK_SOUND = new SkinSound("TradeMsg.wav", "XTPSkin.clickSkinSoundName");
    public static final SkinSound PING_SOUND = new SkinSound("IncomingOrder.wav", "XTPSkin.pingSkinSoundName");
    public static final SkinSound JAZZ_SOUND = new SkinSound("Vola.wav", "XTPSkin.jazzStabSkinSoundName");
    /**
     * Iteration order for getSkinSoundByID and any list built from this array is click, jazz,
     * ping, which differs from the declaration order above.
     */
    public static final SkinSound[] SKIN_SOUNDS = {CLICK_SOUND, JAZZ_SOUND, PING_SOUND};

    /**
     * Linear search by file name; returns null when nothing matches, including for a null id,
     * since equals(null) is false.
     */
    public static final SkinSound getSkinSoundByID(String skinSoundID) {
        for (SkinSound skinSound : SKIN_SOUNDS) {
            if (skinSound.id.equals(skinSoundID)) {
                return skinSound;
            }
        }
        return null;
    }

    /**
     * Creates the single shared instance on the first call and returns that same object
     * afterwards. Construction loads every eagerly initialized icon and runs configureUI, so the
     * first call does resource I/O.
     */
    public static XTPSkin getInstance() {
        if (instance == null) {
            instance = new XTPSkin();
        }
        return instance;
    }

    /**
     * Field initializers, including all the eager getIcon calls, run before this body, so icons
     * are loaded before configureUI reads the look and feel defaults. Icon loading needs
     * Util.getClientInfo(); if it is null at this point, every final icon field stays null for the
     * life of this instance.
     */
    private XTPSkin() {
        configureUI();
    }

    /**
     * The logo keeps the SVG's own size because NATURAL_SVG_ICON_SIZE is passed;
     * getLogoIcon(Dimension) loads it again at other sizes.
     */
    private final Icon icon_logo = getIcon("logo", NATURAL_SVG_ICON_SIZE);

    /**
     * Each icon field here is loaded once, at construction, through getIcon with the 16x16 SVG
     * default. It is null when neither an SVG nor a PNG exists for the name, and the getters pass
     * that null through.
     */
    private final Icon icon_netDown = getIcon("network_down");
    private final Icon icon_netConnected = getIcon("network_yellow");
    /**
     * The logged-in state reuses the connected icon, so getNetworkStateIcon shows the same image
     * for CONNSTATE_CONNECTED and CONNSTATE_LOGGEDIN.
     */
    private final Icon icon_netLoggedIn = icon_netConnected;
    private final Icon icon_netReady = getIcon("network_up");
    private final Icon icon_netLogin = getIcon("network_login");
    private final Icon icon_netQuote = getIcon("network_quote");
    private final Icon icon_netTrade = getIcon("network_trade");
    private final Icon icon_netAlert = getIcon("network_alert");
    /**
     * Not final: it is loaded on the first ADMIN request in getNetworkIcon, and if that load finds
     * nothing it stays null and is tried again on the next request.
     */
    private Icon icon_netAdmin;                 //lazy

    private final Icon icon_winClose = getIcon("win_close");
    private final Icon icon_winIconify = getIcon("win_iconify");
    private final Icon icon_winMaximize = getIcon("win_maximize");
    private final Icon icon_winMinimize = getIcon("win_minimize");
    private final Icon icon_winClose_rollover = getIcon("win_close_rollover");
    private final Icon icon_winIconify_rollover = getIcon("win_iconify_rollover");
    private final Icon icon_winMaximize_rollover = getIcon("win_maximize_rollover");
    private final Icon icon_winMinimize_rollover = getIcon("win_minimize_rollover");

    private final Icon icon_butLogin = getIcon("but_login");
    private final Icon icon_butCancel = getIcon("but_cancel");
    private final Icon icon_butCopy = getIcon("but_copy");
    private final Icon icon_butClear = getIcon("but_clear");
    private final Icon icon_butClose = getIcon("but_close");
    private final Icon icon_butColumns = getIcon("but_columns");
    private final Icon icon_butColor = getIcon("but_color");
    /**
     * Optional pressed variant; getColorButtonIcon falls back to icon_butColor when this is null.
     */
    private final Icon icon_butColor_pressed = getIcon("but_color_pressed");

    private final Icon icon_butZoomIn = getIcon("but_zoom_in");
    private final Icon icon_butZoomIn_rollover = getIcon("but_zoom_in_rollover");
    private final Icon icon_butZoomIn_pressed = getIcon("but_zoom_in_pressed");
    private final Icon icon_butZoomOut = getIcon("but_zoom_out");
    private final Icon icon_butZoomOut_rollover = getIcon("but_zoom_out_rollover");
    private final Icon icon_butZoomOut_pressed = getIcon("but_zoom_out_pressed");

    private final Icon icon_butScroll = getIcon("but_scroll");
    private final Icon icon_butModify = getIcon("but_modify");
    private final Icon icon_butLine = getIcon("but_line");
    private final Icon icon_butHorizontalLine = getIcon("but_horizontalLine");
    private final Icon icon_butRectangle = getIcon("but_rectangle");
    private final Icon icon_butEllipse = getIcon("but_ellipse");
    private final Icon icon_butTriangle = getIcon("but_triangle");
    private final Icon icon_butCircle = getIcon("but_circle");
    private final Icon icon_butText = getIcon("but_text");
    private final Icon icon_butTrendChannel = getIcon("but_trendChannel");
    private final Icon icon_butCurve = getIcon("but_curve");
    private final Icon icon_butArrow = getIcon("but_arrow");
    private final Icon icon_gannFan = getIcon("but_gannFan");
    private final Icon icon_fibonacciFan = getIcon("but_fibonacciFan");
    private final Icon icon_fibonacciRetracement = getIcon("but_fibonacciRetracement");
    private final Icon icon_fibonacciArc = getIcon("but_fibonacciArc");
    private final Icon icon_fibonacciTimezone = getIcon("but_fibonacciTimezone");
    private final Icon icon_openOrders = getIcon("but_openOrders");
    private final Icon icon_removeIndicators = getIcon("but_removeIndicators");

    private final Icon icon_sortArrowUp = getIcon("sort_arrow_up");
    private final Icon icon_sortArrowDown = getIcon("sort_arrow_down");
    private final Icon icon_sortOnceArrowUp = getIcon("sort_once_arrow_up");
    private final Icon icon_sortOnceArrowDown = getIcon("sort_once_arrow_down");
    /**
     * Arrow images for getL2ArrowButton, chosen by the sign of the direction and the pressed flag.
     */
    private final Icon img_up = getIcon("comb_arrow_up");
    private final Icon img_down = getIcon("comb_arrow_down");
    private final Icon img_up_pressed = getIcon("comb_arrow_up_pressed");
    private final Icon img_down_pressed = getIcon("comb_arrow_down_pressed");

    private final Icon icon_togOrderEntry = getIcon("tog_orderentry");
    private final Icon icon_togInfo = getIcon("tog_info");

    private final Icon icon_style = getIcon("view");
    private final Icon icon_filter = getIcon("filter");
    private final Icon icon_filter_filtered = getIcon("filter_filtered");
    private final Icon icon_filter_unfiltered = getIcon("filter_unfiltered");
    private final Icon icon_tickDown = getIcon("tick_down");
    private final Icon icon_tickUp = getIcon("tick_up");
    private final Icon icon_tickEqual = getIcon("tick_equal");
    private final Icon icon_tabCreate = getIcon("tab_create");
    private final Icon icon_tabCreateRollover = getIcon("tab_create_rollover");
    private final Icon icon_tabCreatePressed = getIcon("tab_create_pressed");
    private final Icon icon_tabClose = getIcon("tab_close");
    private final Icon icon_tabCloseRollover = getIcon("tab_close_rollover");
    private final Icon icon_tabClosePressed = getIcon("tab_close_pressed");
    private final Icon icon_dragHandle = getIcon("drag_handle");
    private final Icon icon_dragHandlePressed = getIcon("drag_handle_pressed");
    private final Icon icon_dragHandleRollover = getIcon("drag_handle_rollover");

    /**
     * Sets both icons of a window from one base name. The active icon is looked up as name_active,
     * then name_rollover, and falls back to the inactive icon; for example winicon tries winicon,
     * winicon_active and winicon_rollover. These icons are loaded fresh on each call rather than
     * taken from the cached fields, and the inactive icon itself is null when no resource matches.
     */
    public void setIcons(NiftyWindow window, String name) {
        Icon inactiveIcon = getIcon(name);
        window.setInactiveIcon(inactiveIcon);

        Icon activeIcon = getIcon(name + "_active");
        if (activeIcon == null) {
            activeIcon = getIcon(name + "_rollover");
        }

        window.setActiveIcon(activeIcon != null ? activeIcon : inactiveIcon);
    }

    private final Icon icon_panic = getIcon("panicicon");
    private final Icon icon_panicRollover = getIcon("panicicon_rollover");
    private final Icon icon_panicPressed = getIcon("panicicon_pressed");

    /**
     * Loaded through getImageIcon, so only images/exitsign.png is considered, never an SVG or the
     * dark variant, and the field holds a concrete ImageIcon.
     */
    private final ImageIcon icon_exitsign = getImageIcon("exitsign");

    //Toolbar
    private final Icon icon_toolbarOverflow = getIcon("toolbar_overflow", DEFAULT_LARGE_SVG_ICON_SIZE);
    /**
     * The overflow icon and these two state variants are loaded at the 30x30 large size instead of
     * the 16x16 default.
     */
    private final Icon icon_toolbarOverflowRollover = getIcon("toolbar_overflow_rollover", DEFAULT_LARGE_SVG_ICON_SIZE);
    private final Icon icon_toolbarOverflowPressed = getIcon("toolbar_overflow_pressed", DEFAULT_LARGE_SVG_ICON_SIZE);

    /**
     * The color fields are assigned by configureUIColors, which runs in the constructor and again
     * on every configureUI call, so the getters return the latest values. Most have a non-null
     * fallback; orderLineBuyBorderColor, orderLineSellBorderColor and the two desktop title pane
     * backgrounds default to null and stay null unless the look and feel provides them.
     */
    private Color primary1;
    private Color primary2;
    private Color primary3;
    private Color secondary1;
    private Color secondary2;
    private Color secondary3;
    private Color redListBackground;
    private Color greenListBackground;
    private Color blueListBackground;
    private Color yellowListBackground;
    private Color normalListBackground;
    private Color normalListForeground;
    private Color listSelectionBorderColor;
    private Color chartBackground;
    private Color chartPlotBackground;
    private Color chartVolumeUpFill;
    private Color chartVolumeEqualFill;
    private Color chartVolumeDownFill;
    private Color chartVolumeOutline;
    private Color chartCandlestickUpFill;
    private Color chartCandlestickDownFill;
    private Color chartCandlestickOutline;
    private Color chartCrosshair;
    private Color chartBar;
    private Color chartDot;
    private Color chartLine;
    private Color chartStep;
    private Color chartMountainOutline;
    private Color chartMountainArea;
    private Color redBackground;
    private Color greenBackground;
    private Color normalBackground;
    private Color redForeground;
    private Color greenForeground;
    private Color blueForeground;
    private Color redHighlightForeground;
    private Color greenHighlightForeground;
    private Color blueHighlightForeground;
    private Color orderFilledListForeground;
    private Color orderUnknownListForeground;
    private Color exchangesActiveForeground;
    private Color exchangesInactiveForeground;
    private Color exchangesSomeactiveForeground;
    private Color orderLineBuyBorderColor;
    private Color orderLineSellBorderColor;
    private Color tickUpListForeground;
    private Color tickDownListForeground;
    private Color flashUpListBackground;
    private Color flashDownListBackground;
    private Color desktopTitlePaneActiveBackground;
    private Color desktopTitlePaneInactiveBackground;
    private Color desktopToolbarSeparatorForeground;
    /**
     * Set by configureUIFonts; it falls back to SansSerif plain 11 when the skin supplies no
     * defaultFont.
     */
    private FontUIResource defaultFont;

    /**
     * Look and feel defaults whose keys began with XTP. or TBMX., stored under the key with that
     * prefix removed and rebuilt from scratch by each configureUI call. The lookup helpers below
     * read only this map, never UIManager directly.
     */
    private final Map<String, Object> skinUIDefaults = new HashMap<>();

    /**
     * Returns the mapped value only when it is a Color; a missing key or a value of another type,
     * such as a Font or String, yields def, which may be null.
     */
    private Color getUIColorValue(final String name, final Color def) {
        final Object o = skinUIDefaults.get(name);
        if (o instanceof Color) {
            return (Color) o;
        }
        return def;
    }

    /**
     * Swing replaces component properties that hold UIResource values when the look and feel is
     * updated, so a skin color that is a UIResource is copied into a plain Color that a component
     * keeps once it is set. Non-UIResource colors and def are returned unchanged.
     */
    public Color getUIColor(final String name, final Color def) {
        final Color col = getUIColorValue(name, def);
        if (col instanceof UIResource) {
            // The second argument says whether alpha is kept, and it is true only when the top
            // byte is not 0xff. For 0x80FF0000 the copy keeps alpha 0x80; for 0xFFFF0000 the flag
            // is false and the copy is opaque.
            return new Color(col.getRGB(), (col.getRGB() & 0xff000000) != 0xff000000);
        }
        return col;
    }

    /**
     * The opposite conversion, for values stored into UIManager. A plain Color is wrapped in a
     * ColorUIResource, one that already implements UIResource is returned as is through a cast,
     * and null comes back only when the key is absent and def is null.
     */
    public ColorUIResource getUIColorUIResource(final String name, final Color def) {
        final Color col = getUIColorValue(name, def);
        if (col == null) {
            return null;
        }
        if (!(col instanceof UIResource)) {
            return new ColorUIResource(col);
        } else {
            return (ColorUIResource) col;
        }
    }

    /**
     * Copies the skin color stored under the unprefixed key into UIManager under that same key, so
     * XTP.TabbedPane.selected becomes TabbedPane.selected. Nothing is written when the skin has no
     * color for it, which leaves the look and feel value in place.
     */
    public void maybePutUIColor(final String name) {
        final ColorUIResource skinColor = getUIColorUIResource(name, null);
        if (skinColor != null) {
            UIManager.put(name, skinColor);
        }
    }

    /**
     * Font counterpart of getUIColorValue: a missing key or a value that is not a Font yields def.
     */
    private Font getUIFontValue(final String name, final Font def) {
        final Object object = skinUIDefaults.get(name);
        if (object instanceof Font) {
            return (Font) object;
        }
        return def;
    }

    /**
     * Wraps a plain Font in FontUIResource so UIManager treats it as a look and feel default; it
     * returns null only when neither the skin nor def supplies a font.
     */
    public FontUIResource getUIFontUIResource(final String name, final Font def) {
        final Font font = getUIFontValue(name, def);
        if (font == null) {
            return null;
        }
        if (!(font instanceof UIResource)) {
            return new FontUIResource(font);
        } else {
            return (FontUIResource) font;
        }
    }

    /**
     * Reads the skin font stored under name and writes it into UIManager under the same unprefixed
     * key.
     */
    private void maybePutUIFont(String name) {
        final FontUIResource font = getUIFontUIResource(name, null);
        if (name != null) {
            UIManager.put(name, font);
        }
    }

    /**
     * Configures this skin from the UIManager's LookAndFeel UIDefaults, using
     * the keys prefixed with "XTP." or "TBMX.". Call this method again after
     * changing the look and feel.
     */
    public void configureUI() {
        // Cleared first so that keys dropped by a new look and feel do not linger from a previous
        // call.
        this.skinUIDefaults.clear();
        // Only the look and feel's own defaults are scanned, so values this class or the
        // application put into UIManager are not read back as skin settings.
        final Set<Map.Entry<Object, Object>> entries = UIManager.getLookAndFeelDefaults().entrySet();
        for (final Map.Entry<Object, Object> entry : entries) {
            // Non-String keys are skipped. XTP. is 4 characters and TBMX. is 5, hence the
            // substring offsets: XTP.chartLine and TBMX.chartLine both become chartLine. If a look
            // and feel defines both, whichever entry the iteration reaches last wins, and that
            // order is not specified.
            if (entry.getKey() instanceof String) {
                String key = (String) entry.getKey();
                if (key.startsWith("XTP.")) {
                    key = key.substring(4);
                } else if (key.startsWith("TBMX.")) {
                    key = key.substring(5);
                } else {
                    continue;
                }
                skinUIDefaults.put(key, entry.getValue());
            }
        }
        // Both steps read only the map filled above and store their results in fields and
        // UIManager.
        configureUIColors();
        configureUIFonts();
    }

    /**
     * Assignment order matters wherever a fallback is another field. The candlestick fills reuse
     * the list green and red; bar, dot, line, step and mountain outline reuse the candlestick
     * outline; the mountain area reuses the up fill; and the flash colors reuse the tick colors.
     * Each source must therefore be assigned before the fields that fall back to it.
     */
    private void configureUIColors() {
        primary1 = getUIColor("primary1", new Color(102, 102, 153));
        primary2 = getUIColor("primary2", new Color(153, 153, 204));
        primary3 = getUIColor("primary3", new Color(204, 204, 255));
        secondary1 = getUIColor("secondary1", new Color(102, 102, 102));
        secondary2 = getUIColor("secondary2", new Color(153, 153, 153));
        secondary3 = getUIColor("secondary3", new Color(204, 204, 204));

        // List row palette; yellow, green, blue and red are also the level 0 to 3 colors returned
        // by getLevelTwoLevelBackground.
        redListBackground = getUIColor("listRedBackground", new Color(0xf2bdc5));
        greenListBackground = getUIColor("listGreenBackground", new Color(0xb8ebad));
        blueListBackground = getUIColor("listBlueBackground", new Color(0x00ffff));
        yellowListBackground = getUIColor("listYellowBackground", new Color(0xfefe91));
        normalListBackground = getUIColor("listNormalBackground", new Color(0xfcfcfc));
        normalListForeground = getUIColor("listNormalForeground", new Color(0x000000));
        listSelectionBorderColor = getUIColor("listSelectionBorderColor", Color.RED);

        // Two-level fallback: chartBackground, then standardBackground, then 0xcccccc. Each result
        // passes through getUIColor, so whichever value is used is a plain Color.
        chartBackground = getUIColor("chartBackground", getUIColor("standardBackground", new Color(0xcccccc)));           //Default to Light Gray
        chartPlotBackground = getUIColor("chartPlotBackground", new Color(0xececf0));
        chartVolumeOutline = getUIColor("chartVolumeOutline", Color.BLACK);
        chartVolumeUpFill = getUIColor("chartVolumeUpFill", new Color(0x008000));
        chartVolumeEqualFill = getUIColor("chartVolumeEqualFill", Color.GRAY);
        chartVolumeDownFill = getUIColor("chartVolumeDownFill", Color.RED);
        // The fallback is the already resolved list color, not its fixed default, so a skin that
        // sets only listGreenBackground also changes the candlestick up fill.
        chartCandlestickUpFill = getUIColor("chartCandlestickUpFill", greenListBackground);     //Defaults to green
        chartCandlestickDownFill = getUIColor("chartCandlestickDownFill", redListBackground);
        chartCandlestickOutline = getUIColor("chartCandlestickOutline", Color.GRAY);
        chartCrosshair = getUIColor("chartCrosshair", Color.BLUE);
        // These five line-style colors default to whatever chartCandlestickOutline resolved to,
        // which is gray when the skin gives none.
        chartBar = getUIColor("chartBar", chartCandlestickOutline);
        chartDot = getUIColor("chartDot", chartCandlestickOutline);
        chartLine = getUIColor("chartLine", chartCandlestickOutline);
        chartStep = getUIColor("chartStep", chartCandlestickOutline);
        chartMountainOutline = getUIColor("chartMountainOutline", chartCandlestickOutline);
        chartMountainArea = getUIColor("chartMountainArea", chartCandlestickUpFill);

        // new Color(int) reads 0xfc as packed RGB, so this default is red 0, green 0, blue 252.
        orderFilledListForeground = getUIColor("orderFilledListForeground", new Color(0xfc));
        orderUnknownListForeground = getUIColor("orderUnknownListForeground", Color.BLACK);

        redBackground = getUIColor("redBackground", new Color(0xc08b9c));
        greenBackground = getUIColor("greenBackground", new Color(0x94bc7f));
        normalBackground = getUIColor("normalBackground", new Color(0xffffff));
        redForeground = getUIColor("redForeground", Color.red.darker());
        greenForeground = getUIColor("greenForeground", Color.green.darker());
        blueForeground = getUIColor("blueForeground", Color.blue.darker());
        redHighlightForeground = getUIColor("redHighlightForeground", Color.red);
        greenHighlightForeground = getUIColor("greenHighlightForeground", Color.green);
        blueHighlightForeground = getUIColor("blueHighlightForeground", Color.blue);
        exchangesActiveForeground = getUIColor("exchangesActiveForeground", new Color(0, 128, 0));
        exchangesInactiveForeground = getUIColor("exchangesInactiveForeground", Color.red);
        exchangesSomeactiveForeground = getUIColor("blueHighlightForeground", Color.blue);
        // No fallback: these stay null when the look and feel has no value, so callers of their
        // getters must handle null.
        orderLineBuyBorderColor = getUIColor("orderLineBuyBorderColor", null);
        orderLineSellBorderColor = getUIColor("orderLineSellBorderColor", null);
        tickUpListForeground = getUIColor("tickUpListBackground", new Color(0x61a324));
        tickDownListForeground = getUIColor("tickDownListBackground", new Color(0xae3256));
        // Defaults to the tick colors resolved just above, for example 0x61a324 for up when the
        // skin sets neither key.
        flashUpListBackground = getUIColor("flashUpListBackground", tickUpListForeground);
        flashDownListBackground = getUIColor("flashDownListBackground", tickDownListForeground);
        desktopTitlePaneActiveBackground = getUIColor("desktopTitlePaneActiveBackground", null);
        desktopTitlePaneInactiveBackground = getUIColor("desktopTitlePaneInactiveBackground", null);
        desktopToolbarSeparatorForeground = getUIColor("desktopToolbarSeparatorForeground", new Color(0x6a6a99));

        // The title pane keys below are each pushed into one or more UIManager keys, but only when
        // the skin defines them; otherwise the look and feel's own values stay in effect. tc is
        // reused for each lookup.
        ColorUIResource tc = getUIColorUIResource("titlePaneActiveForeground", null);
        if (tc != null) {
            UIManager.put("activeCaptionText", tc);
            UIManager.put("InternalFrame.activeTitleForeground", tc);
        }
        tc = getUIColorUIResource("titlePaneActiveBackground", null);
        if (tc != null) {
            UIManager.put("activeCaption", tc);
            UIManager.put("InternalFrame.activeTitleBackground", tc);
            UIManager.put("PopupMenu.background", tc);
        }
        tc = getUIColorUIResource("titlePaneInactiveForeground", null);
        if (tc != null) {
            UIManager.put("InternalFrame.inactiveTitleForeground", tc);
        }
        tc = getUIColorUIResource("titlePaneInactiveBackground", null);
        if (tc != null) {
            UIManager.put("InternalFrame.inactiveTitleBackground", tc);
        }
        // A single standardBackground skin value is fanned out to thirteen UIManager keys.
        tc = getUIColorUIResource("standardBackground", null);
        if (tc != null) {
            UIManager.put("Panel.background", tc);
            UIManager.put("OptionPane.background", tc);
            UIManager.put("TabbedPane.selected", tc);
            UIManager.put("RadioButton.background", tc);
            UIManager.put("CheckBox.background", tc);
            UIManager.put("TableHeader.background", tc);
            UIManager.put("SplitPane.background", tc);
            UIManager.put("ScrollPane.background", tc);
            UIManager.put("ProgressBar.background", tc);
            UIManager.put("ScrollBar.background", tc);
            UIManager.put("Viewport.background", tc);
            UIManager.put("ToolBar.background", tc);
            UIManager.put("Slider.background", tc);
        }
        // A skin listSelectionBackground is written to Table.selectionBackground only when
        // present.
        tc = getUIColorUIResource("listSelectionBackground", null);
        if (tc != null) {
            UIManager.put("Table.selectionBackground", tc);
        }
        // Written every time: with Color.BLUE as fallback the value is never null here, so
        // dropLineColor is blue unless the skin sets standardDropLineColor.
        UIManager.put("dropLineColor", getUIColorUIResource("standardDropLineColor", Color.BLUE));

        // These run after the standardBackground block, so a skin value under TabbedPane.selected
        // replaces the entry set from standardBackground above.
        maybePutUIColor("TabbedPane.unselectedBackground");
        maybePutUIColor("TabbedPane.selected");
    }

    private void configureUIFonts() {
        // defaultFont is kept on this instance only; this method does not write it to UIManager.
        defaultFont = getUIFontUIResource("defaultFont", new FontUIResource("SansSerif", Font.PLAIN, 11));

        // The title fonts are copied from the prefixed skin keys to the plain UIManager keys of
        // the same name.
        maybePutUIFont("InternalFrame.titleFont");
        maybePutUIFont("Desktop.titleFont");
    }

    /**
     * This method merges a "to" (top) Color with a "from" (bottom) Color and
     * returns a resulting Color depending on the alpha channel of the "to"
     * color. This is similar to how Graphics2D's AlphaComposite class works.
     * Alpha is always assumed to be linear (SrcOver). Note that a null value in
     * either of the color params results in the other param object being
     * returned.
     *
     * @param from the bottom layer of color
     * @param to the top layer of color
     * @return a color depending on the alpha of to channel merged with bottom
     * channel
     */
    public static Color mergeColors(final Color from, final Color to) {
        // The null checks run before the alpha test, so mergeColors(null, null) returns null.
        if (from == null) {
            return to;
        }
        if (to == null) {
            return from;
        }

        // Only the alpha of the top color counts; the bottom color's alpha is ignored, and the
        // blended color built below is opaque because the float constructor sets alpha to 1.0.
        final int alpha = to.getAlpha();
        // Fully opaque or fully transparent tops short-circuit, returning that input object itself
        // instead of a blend.
        if (alpha == 255) {
            return to;
        }
        if (alpha == 0) {
            return from;
        }

        // getColorComponents fills red, green and blue as floats from 0 to 1 in each color's color
        // space, without alpha.
        final float[] fromA = new float[3];
        final float[] toA = new float[3];
        from.getColorComponents(fromA);
        to.getColorComponents(toA);

        // Dividing by 255/alpha is the same as multiplying by alpha/255, so each channel is from +
        // (to - from) * alpha / 255. For example, a white bottom and a black top with alpha 128
        // give 1 + (0 - 1) / 1.992, about 0.498 per channel, a mid gray.
        final float falpha = 255f / alpha;
        final float r = (toA[0] - fromA[0]) / falpha + fromA[0];
        final float g = (toA[1] - fromA[1]) / falpha + fromA[1];
        final float b = (toA[2] - fromA[2]) / falpha + fromA[2];
        return new Color(r, g, b);
    }

    public Color getPrimary1() {
        return primary1;
    }

    public Color getPrimary2() {
        return primary2;
    }

    public Color getPrimary3() {
        return primary3;
    }

    public Color getSecondary1() {
        return secondary1;
    }

    public Color getSecondary2() {
        return secondary2;
    }

    public Color getSecondary3() {
        return secondary3;
    }

    public Color getYellowListBackground() {
        return yellowListBackground;
    }

    public Color getBlueListBackground() {
        return blueListBackground;
    }

    public Color getRedListBackground() {
        return redListBackground;
    }

    public Color getGreenListBackground() {
        return greenListBackground;
    }

    public Color getNormalListBackground() {
        return normalListBackground;
    }

    public Color getNormalListForeground() {
        return normalListForeground;
    }

    public Color getChartBackground() {
        return chartBackground;
    }

    public Color getChartPlotBackground() {
        return chartPlotBackground;
    }

    public Color getChartVolumeOutline() {
        return chartVolumeOutline;
    }

    public Color getChartVolumeUpFill() {
        return chartVolumeUpFill;
    }

    public Color getChartVolumeEqualFill() {
        return chartVolumeEqualFill;
    }

    public Color getChartVolumeDownFill() {
        return chartVolumeDownFill;
    }

    /**
     * Builds the key chart.indicators.<indicatorID>.<id>; for indicatorID sma and id line, the
     * look and feel key is XTP.chart.indicators.sma.line or TBMX.chart.indicators.sma.line. It is
     * looked up on each call rather than cached in a field.
     */
    public Color getChartIndicatorColor(final String indicatorID, final String id, final Color def) {
        return getUIColor("chart.indicators." + indicatorID + "." + id, def);
    }

    /**
     * Same per-call lookup, under chart.tools.<id>.
     */
    public Color getChartDrawingToolColor(final String id, final Color def) {
        return getUIColor("chart.tools." + id, def);
    }

    public Color getChartCandlestickUpFill() {
        return chartCandlestickUpFill;
    }

    public Color getChartCandlestickDownFill() {
        return chartCandlestickDownFill;
    }

    public Color getChartCandlestickOutline() {
        return chartCandlestickOutline;
    }

    public Color getChartCrosshair() {
        return chartCrosshair;
    }

    public Color getChartBar() {
        return chartBar;
    }

    public Color getChartDot() {
        return chartDot;
    }

    public Color getChartLine() {
        return chartLine;
    }

    public Color getChartStep() {
        return chartStep;
    }

    public Color getChartMountainOutline() {
        return chartMountainOutline;
    }

    public Color getChartMountainArea() {
        return chartMountainArea;
    }

    public Color getRedBackground() {
        return redBackground;
    }

    public Color getGreenBackground() {
        return greenBackground;
    }

    public Color getRedForeground() {
        return redForeground;
    }

    public Color getGreenForeground() {
        return greenForeground;
    }

    public Color getBlueForeground() {
        return blueForeground;
    }

    public Color getRedHighlightForeground() {
        return redHighlightForeground;
    }

    public Color getGreenHighlightForeground() {
        return greenHighlightForeground;
    }

    public Color getBlueHighlightForeground() {
        return blueHighlightForeground;
    }

    /**
     * New sell trades (isNew) use the highlight red and older ones the darker red; the buy variant
     * below mirrors this with green.
     */
    public Color getStatusTapeTradeSellForeground(final boolean isNew) {
        if (isNew) {
            return getRedHighlightForeground();
        }
        return getRedForeground();
    }

    public Color getStatusTapeTradeBuyForeground(final boolean isNew) {
        if (isNew) {
            return getGreenHighlightForeground();
        }
        return getGreenForeground();
    }

    /**
     * Unlike the trade colors, these are fixed blue and black and ignore the skin.
     */
    public Color getStatusTapeInfoForeground(final boolean isNew) {
        if (isNew) {
            return Color.blue;
        }
        return Color.black;
    }

    public Color getNormalBackground() {
        return normalBackground;
    }

    public Color getOrderFilledListForeground() {
        return orderFilledListForeground;
    }

    public Color getOrderUnknownListForeground() {
        return orderUnknownListForeground;
    }

    public Color getListSelectionBorderColor() {
        return listSelectionBorderColor;
    }

    /**
     * @param base the primary row color, or null to get from
     * getNormalListBackground
     * @param alternate true to return an alternating row color
     * @return either baseRowColor or an alternate row color
     */
    public Color getTableRowBackground(Color base, final boolean alternate) {
        // A null base means the skin's normal list background.
        if (base == null) {
            base = getNormalListBackground();
        }
        // The alternate row darkens each RGB channel by 20, clamped at 0, and keeps alpha. The
        // default 0xfcfcfc (252 per channel) becomes 232, 232, 232, while a channel of 10 becomes
        // 0. The result is a new plain Color.
        if (alternate) {
            return new Color(
                    Math.max(0, base.getRed() - 20),
                    Math.max(0, base.getGreen() - 20),
                    Math.max(0, base.getBlue() - 20),
                    base.getAlpha()
            );
        }
        return base;
    }

    /**
     * Maps depth levels 0 to 3 to the yellow, green, blue and red list backgrounds; any other
     * level, including negative ones, gets white whatever the skin says.
     */
    public Color getLevelTwoLevelBackground(final int level) {
        switch (level) {
            case 0:
                return getYellowListBackground();
            case 1:
                return getGreenListBackground();
            case 2:
                return getBlueListBackground();
            case 3:
                return getRedListBackground();
            default:
                return Color.WHITE;
        }
    }

    /**
     * The caller owns the returned stream and must close it. It returns null when
     * Util.getClientInfo() is null or when no source has the file.
     */
    public InputStream getSkinResourceAsStream(final String filename) {
        if (Util.getClientInfo() == null) {
            L.info("SKIN RESOURCE LOAD-AS-STREAM FAILED (" + filename + "): NO CLIENTINFO");
            return null;
        }
        try {
            // A file with the same relative name in the app settings directory takes precedence,
            // so a file placed there overrides the bundled one. A FileNotFoundException, such as
            // when the file exists but cannot be opened, is swallowed and the classpath is tried
            // instead.
            File file = new File(Util.getClientInfo().getAppSettingsDir(), filename);
            if (file.exists()) {
                return new FileInputStream(file);
            }
        } catch (FileNotFoundException te) {
            //ignore
        }

        // Class.getResourceAsStream resolves a name without a leading slash relative to the
        // package of the client info object's runtime class, so images/x.png is looked up under
        // that package.
        InputStream resource = Util.getClientInfo().getClass().getResourceAsStream(filename);

        if (resource == null) {
            L.info("SKIN RESOURCE LOAD-AS-STREAM FAILED (" + filename + ")");
        }

        return resource;
    }

    /**
     * URL counterpart of getSkinResourceAsStream, with the same order of settings directory first
     * and classpath second; failures are logged only at FINE. getIcon and getImageIcon build every
     * icon through this method.
     */
    public URL getSkinResource(final String filename) {
        if (Util.getClientInfo() == null) {
            L.fine("SKIN RESOURCE LOAD FAILED (" + filename + "): NO CLIENTINFO");
            return null;
        }
        try {
            File file = new File(Util.getClientInfo().getAppSettingsDir(), filename);
            if (file.exists()) {
                return file.toURI().toURL();
            }
        } catch (MalformedURLException te) {
            //ignore
        }

        // Resolved relative to the package of the client info object's class, as in the stream
        // variant.
        URL resource = Util.getClientInfo().getClass().getResource(filename);

        if (resource == null && L.isLoggable(Level.FINE)) {
            L.fine("SKIN RESOURCE LOAD FAILED (" + filename + ")");
        }

        return resource;
    }

    /**
     * Copies the resource found by getSkinResource to dest, creating or truncating the file. It
     * returns true after a full copy, and false when the resource is missing or any I/O step
     * fails, logging the failure as a warning.
     */
    public boolean copySkinResourceToDisk(final String name, final File dest) {
        final URL url = getSkinResource(name);
        if (url == null) {
            return false;
        }
        try {
            final InputStream src = url.openStream();
            final FileOutputStream out = new FileOutputStream(dest);
            // 32 KiB buffer: 0x8000 is 32768 bytes.
            final byte[] temp = new byte[0x8000];
            int rc;
            // read returns -1 at the end of the stream; the loop also stops on a read of 0 bytes.
            while ((rc = src.read(temp)) > 0) {
                out.write(temp, 0, rc);
            }
            src.close();
            out.close();
            return true;
        } catch (FileNotFoundException fnfe) {
            L.log(Level.WARNING, "File Not Found Exception writing resource " + name, fnfe);
            return false;
        } catch (IOException ioe) {
            L.log(Level.WARNING, "I/O Exception writing resource " + name, ioe);
            return false;
        }
    }

    /**
     * A null size makes the SVG path use DEFAULT_SVG_ICON_SIZE.
     */
    public Icon getIcon(final String name) {
        return getIcon(name, null);
    }

    /**
     * Method to retrieve an Icon object based on its resource name, without
     * file extensions or path information. An SVG image is tried first; if
     * there is none, the light and dark PNG variants are used.
     *
     * @param name The image file name, without extensions or path information
     * @param preferredSVGSize preferred size in case image is SVG
     * @return An Icon object, or null if no image was found
     */
    public Icon getIcon(final String name, Dimension preferredSVGSize) {

        // Lookup order is images/<name>.svg, then images/<name>.png together with
        // images/dark/<name>.png. An SVG found here wins even when PNGs also exist. A malformed
        // SVG URI is logged, and the method goes on to the PNG search instead of returning null.
        URL lightURLSVG = getSkinResource("images/" + name + ".svg");
        if (lightURLSVG != null) {
            SVGIcon svgIcon = new SVGIcon();
            try {
                svgIcon.setSvgURI(lightURLSVG.toURI());
                svgIcon.setAntiAlias(true);
                if (preferredSVGSize == null) {
                    preferredSVGSize = DEFAULT_SVG_ICON_SIZE;
                }
                svgIcon.setScaleToFit(true);
                // Reference comparison: only the NATURAL_SVG_ICON_SIZE object skips
                // setPreferredSize, which leaves the SVG at the size it declares. Any other
                // Dimension, including the 16x16 that replaced a null above, is applied with
                // scale-to-fit.
                if (preferredSVGSize != NATURAL_SVG_ICON_SIZE) {
                    svgIcon.setPreferredSize(preferredSVGSize);
                }
                return svgIcon;
            } catch (URISyntaxException ex) {
                L.log(Level.WARNING, "THROW", ex);
            }
        }

        URL lightURL = getSkinResource("images/" + name + ".png");
        URL darkURL = getSkinResource("images/dark/" + name + ".png");

        // Both PNG variants are handed to AdaptiveIcon. With only one, that one is used alone
        // whichever variant it is, and with none the result is null.
        if (lightURL != null && darkURL != null) {
            return new AdaptiveIcon(new ImageIcon(lightURL), new ImageIcon(darkURL));
        } else if (lightURL != null) {
            return new ImageIcon(lightURL);
        } else if (darkURL != null) {
            return new ImageIcon(darkURL);
        } else {
            return null;
        }
    }

    /**
     * PNG only, light variant only: unlike getIcon, there is no SVG or dark lookup.
     */
    public ImageIcon getImageIcon(final String name) {
        final URL url = getSkinResource("images/" + name + ".png");
        if (url != null) {
            return new ImageIcon(url);
        } else {
            return null;
        }
    }

    /**
     * A negative direction selects the down arrow; zero and positive directions select up.
     */
    public Icon getL2ArrowButton(final int direction, final boolean pressed) {
        if (pressed) {
            return direction < 0 ? img_down_pressed : img_up_pressed;
        } else {
            return direction < 0 ? img_down : img_up;
        }
    }

    /**
     * Falls back to the normal color icon when the button is not pressed or when no pressed image
     * exists.
     */
    public Icon getColorButtonIcon(final boolean pressed) {
        if (pressed && icon_butColor_pressed != null) {
            return icon_butColor_pressed;
        }
        return icon_butColor;
    }

    public Icon getLoginButtonIcon() {
        return icon_butLogin;
    }

    public Icon getCancelButtonIcon() {
        return icon_butCancel;
    }

    public Icon getCloseButtonIcon() {
        return icon_butClose;
    }

    public Icon getColButtonIcon() {
        return icon_butColumns;
    }

    /**
     * NORMAL, and any state without its own case, returns the base zoom icon; buttonState must not
     * be null.
     */
    public Icon getZoomButtonIcon(final boolean zoomInIconNeeded, final ButtonState buttonState) {
        if (zoomInIconNeeded) {
            switch (buttonState) {
                case ROLLOVER:
                    return icon_butZoomIn_rollover;
                case PRESSED:
                    return icon_butZoomIn_pressed;
                default:
                    return icon_butZoomIn;
            }
        } else {
            switch (buttonState) {
                case ROLLOVER:
                    return icon_butZoomOut_rollover;
                case PRESSED:
                    return icon_butZoomOut_pressed;
                default:
                    return icon_butZoomOut;
            }
        }
    }

    public Icon getScrollButtonIcon() {
        return icon_butScroll;
    }

    public Icon getModifyButtonIcon() {
        return icon_butModify;
    }

    public Icon getLineButtonIcon() {
        return icon_butLine;
    }

    public Icon getHorizontalLineButtonIcon() {
        return icon_butHorizontalLine;
    }

    public Icon getRectangleButtonIcon() {
        return icon_butRectangle;
    }

    public Icon getEllipseButtonIcon() {
        return icon_butEllipse;
    }

    public Icon getGannFanButtonIcon() {
        return icon_gannFan;
    }

    public Icon getFibonacciFanButtonIcon() {
        return icon_fibonacciFan;
    }

    public Icon getFibonacciRetracementButtonIcon() {
        return icon_fibonacciRetracement;
    }

    public Icon getFibonacciArcButtonIcon() {
        return icon_fibonacciArc;
    }

    public Icon getFibonacciTimezoneButtonIcon() {
        return icon_fibonacciTimezone;
    }

    public Icon getTriangleButtonIcon() {
        return icon_butTriangle;
    }

    public Icon getCircleButtonIcon() {
        return icon_butCircle;
    }

    public Icon getTextButtonIcon() {
        return icon_butText;
    }

    public Icon getTrendChannelButtonIcon() {
        return icon_butTrendChannel;
    }

    public Icon getCurveButtonIcon() {
        return icon_butCurve;
    }

    public Icon getArrowButtonIcon() {
        return icon_butArrow;
    }

    public Icon getOpenOrdersButtonIcon() {
        return icon_openOrders;
    }

    public Icon getRemoveIndicatorsButtonIcon() {
        return icon_removeIndicators;
    }

    public Icon getCopyButtonIcon() {
        return icon_butCopy;
    }

    public Icon getClearButtonIcon() {
        return icon_butClear;
    }

    public Icon getWinCloseButtonIcon() {
        return icon_winClose;
    }

    public Icon getWinCloseButtonRolloverIcon() {
        return icon_winClose_rollover;
    }

    public Icon getWinIconifyButtonIcon() {
        return icon_winIconify;
    }

    public Icon getWinIconifyButtonRolloverIcon() {
        return icon_winIconify_rollover;
    }

    public Icon getWinMaximizeButtonIcon() {
        return icon_winMaximize;
    }

    public Icon getWinMaximizeButtonRolloverIcon() {
        return icon_winMaximize_rollover;
    }

    public Icon getWinMinimizeButtonIcon() {
        return icon_winMinimize;
    }

    public Icon getWinMinimizeButtonRolloverIcon() {
        return icon_winMinimize_rollover;
    }

    /**
     * Negative means descending and positive ascending, while zero returns null for no arrow. A
     * continuous sort picks the sort_arrow images, otherwise the sort_once ones are used.
     */
    public Icon getSortArrowIcon(final int direction, final boolean continuous) {
        if (direction < 0) {
            return continuous ? icon_sortArrowDown : icon_sortOnceArrowDown;
        } else if (direction > 0) {
            return continuous ? icon_sortArrowUp : icon_sortOnceArrowUp;
        } else {
            return null;
        }
    }

    /**
     * network must not be null. Any type without a case, and any listed type whose icon failed to
     * load, ends up with the quote icon, so the result is null only if network_quote is missing as
     * well.
     */
    public Icon getNetworkIcon(final NetStatus.NetType network) {
        Icon icon;
        switch (network) {
            case LOGIN:
                icon = icon_netLogin;
                break;
            case TRADE:
                icon = icon_netTrade;
                break;
            case ADMIN:
                // Loaded on the first ADMIN request; a found icon is kept in the field, so later
                // calls reuse it.
                if (icon_netAdmin == null) {
                    icon_netAdmin = getIcon("network_admin");
                }
                icon = icon_netAdmin;
                break;
            case ALERT:
                icon = icon_netAlert;
                break;
            default:
                icon = null;
                break;
        }
        if (icon == null) {
            icon = icon_netQuote;
        }
        return icon;
    }

    /**
     * CONNSTATE_CONNECTED, _LOGGEDIN and _READY have their own icons. Every other value, including
     * unknown ones, shows the down icon.
     */
    public Icon getNetworkStateIcon(final int connState) {
        switch (connState) {
            case NetStatus.CONNSTATE_CONNECTED:
                return icon_netConnected;
            case NetStatus.CONNSTATE_LOGGEDIN:
                return icon_netLoggedIn;
            case NetStatus.CONNSTATE_READY:
                return icon_netReady;
            default:
                return icon_netDown;
        }
    }

    public Icon getOEPToggleIcon() {
        return icon_togOrderEntry;
    }

    public Icon getInfoToggleIcon() {
        return icon_togInfo;
    }

    public Icon getStyleIcon() {
        return icon_style;
    }

    public Icon getFilterIcon() {
        return icon_filter;
    }

    public Icon getFilterStateIcon(final boolean filtered) {
        return filtered ? icon_filter_filtered : icon_filter_unfiltered;
    }

    public Icon getLogoIcon() {
        return icon_logo;
    }

    /**
     * Loads the logo again on every call at the given size: pass NATURAL_SVG_ICON_SIZE for the
     * intrinsic size, or null for 16x16. Unlike getLogoIcon(), nothing is cached.
     */
    public Icon getLogoIcon(Dimension preferredSVGSize) {
        return getIcon("logo", preferredSVGSize);
    }

    /**
     * Only the sign matters: below zero gives down, above zero gives up, and zero gives equal.
     */
    public Icon getTickDirectionIcon(final int direction) {
        if (direction < 0) {
            return icon_tickDown;
        } else if (direction > 0) {
            return icon_tickUp;
        } else {
            return icon_tickEqual;
        }
    }

    /**
     * ROLLOVER and PRESSED have their own images and NORMAL returns the base one; the toolbar, tab
     * and drag handle getters below select the same way.
     */
    public Icon getPanicIcon(final ButtonState buttonState) {
        switch (buttonState) {
            case ROLLOVER:
                return icon_panicRollover;
            case PRESSED:
                return icon_panicPressed;
            default:
                return icon_panic;
        }
    }

    public Icon getToolbarOverflowIcon(final ButtonState buttonState) {
        switch (buttonState) {
            case ROLLOVER:
                return icon_toolbarOverflowRollover;
            case PRESSED:
                return icon_toolbarOverflowPressed;
            default:
                return icon_toolbarOverflow;
        }
    }

    public Icon getTabCloseButtonIcon(final ButtonState buttonState) {
        switch (buttonState) {
            case ROLLOVER:
                return icon_tabCloseRollover;
            case PRESSED:
                return icon_tabClosePressed;
            default:
                return icon_tabClose;
        }
    }

    public Icon getTabCreateButtonIcon(final ButtonState buttonState) {
        switch (buttonState) {
            case ROLLOVER:
                return icon_tabCreateRollover;
            case PRESSED:
                return icon_tabCreatePressed;
            default:
                return icon_tabCreate;
        }
    }

    public ImageIcon getExitSignIcon() {
        return icon_exitsign;
    }

    public Icon getDragHandleIcon(final ButtonState buttonState) {
        switch (buttonState) {
            case ROLLOVER:
                return icon_dragHandleRollover;
            case PRESSED:
                return icon_dragHandlePressed;
            default:
                return icon_dragHandle;
        }
    }

    public Color getExchangesActiveForeground() {
        return exchangesActiveForeground;
    }

    public Color getExchangesInactiveForeground() {
        return exchangesInactiveForeground;
    }

    public Color getExchangesSomeactiveForeground() {
        return exchangesSomeactiveForeground;
    }

    public Color getOrderLineBuyBorderColor() {
        return orderLineBuyBorderColor;
    }

    public Color getOrderLineSellBorderColor() {
        return orderLineSellBorderColor;
    }

    public Color getTickUpListForeground() {
        return tickUpListForeground;
    }

    public Color getTickDownListForeground() {
        return tickDownListForeground;
    }

    public Color getFlashUpListBackground() {
        return flashUpListBackground;
    }

    public Color getFlashDownListBackground() {
        return flashDownListBackground;
    }

    public Color getDesktopTitlePaneActiveBackground() {
        return desktopTitlePaneActiveBackground;
    }

    public Color getDesktopTitlePaneInactiveBackground() {
        return desktopTitlePaneInactiveBackground;
    }

    public Color getDesktopToolbarSeparatorForeground() {
        return desktopToolbarSeparatorForeground;
    }

    public FontUIResource getDefaultFont() {
        return defaultFont;
    }
}
