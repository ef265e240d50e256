/*
 * A Metal theme whose six primary and secondary colors and six text fonts live in fields, returned
 * by the overridden getters, so they can change after construction through the setters. The
 * no-argument constructor copies the default Metal colors and applies one shared font to every
 * text role. The other constructor wraps each given color and font as a UI resource. Changes are
 * handed to Swing through update(), which installs this instance as the current Metal theme.
 */
package de.lorvivia.clienttoolkit;

import java.awt.Color;
import java.awt.Font;

import javax.swing.plaf.ColorUIResource;
import javax.swing.plaf.FontUIResource;
import javax.swing.plaf.metal.DefaultMetalTheme;
import javax.swing.plaf.metal.MetalLookAndFeel;

/**
 * A theme for Java which can be fine-granularily customized. When created without arguments it
 * starts with the colors of the {@link DefaultMetalTheme}.
 *
 * <p>It can be set as theme and updated to reflect new settings using {@link #update()}.</p>
 */
public final class SionMetalTheme extends DefaultMetalTheme {

    /**
     * SansSerif plain 11 is what the no-argument constructor applies to every text role through
     * init().
     */
    private FontUIResource myFont = new FontUIResource("SansSerif", Font.PLAIN, 11);

    private ColorUIResource pri1;
    private ColorUIResource pri2;
    private ColorUIResource pri3;
    private ColorUIResource sec1;
    private ColorUIResource sec2;
    private ColorUIResource sec3;
    private FontUIResource controlFont;
    private FontUIResource menuFont;
    private FontUIResource subFont;
    private FontUIResource systemFont;
    private FontUIResource userFont;
    private FontUIResource windowFont;


    /**
     * Creates a new {@code SionMetalTheme} based on the default Metal theme
     */
    public SionMetalTheme() {
        super();

        // init() reads the colors through super's getters, because this class's overrides would
        // return the fields, which are still null at that point.
        init();
    }

    /**
     * Creates a new {@code SionMetalTheme} from the given set of colors and fonts.
     */
    public SionMetalTheme(
            Color pri1, Color pri2, Color pri3,
            Color sec1, Color sec2, Color sec3,
            Font controlFont, Font menuFont, Font subFont,
            Font systemFont, Font userFont, Font windowFont) {

        // Wrapping as UIResource marks the values as look-and-feel defaults, which Swing replaces
        // on a later UI update instead of keeping them the way it keeps values the application set
        // directly.
        this.pri1 = new ColorUIResource(pri1);
        this.pri2 = new ColorUIResource(pri2);
        this.pri3 = new ColorUIResource(pri3);
        this.sec1 = new ColorUIResource(sec1);
        this.sec2 = new ColorUIResource(sec2);
        this.sec3 = new ColorUIResource(sec3);

        this.controlFont = new FontUIResource(controlFont);
        this.menuFont = new FontUIResource(menuFont);
        this.subFont = new FontUIResource(subFont);
        this.systemFont = new FontUIResource(systemFont);
        this.userFont = new FontUIResource(userFont);
        this.windowFont = new FontUIResource(windowFont);
    }

    private void init() {
        // take over the colors of the default Metal theme
        pri1 = super.getPrimary1();
        pri2 = super.getPrimary2();
        pri3 = super.getPrimary3();
        sec1 = super.getSecondary1();
        sec2 = super.getSecondary2();
        sec3 = super.getSecondary3();

        setMyFont(myFont);
    }

    /**
     * Afterwards all six font roles share one instance; a later role-specific setter replaces only
     * that role.
     */
    public void setMyFont(FontUIResource aFont) {
        myFont = aFont;
        controlFont = aFont;
        menuFont = aFont;
        systemFont = aFont;
        userFont = aFont;
        subFont = aFont;
        windowFont = aFont;
    }

    public Font getMyFont() {
        return myFont;
    }

    public void update() {
        // Only records this instance as the Metal theme; existing components pick it up once the
        // Metal look and feel is set again and their UIs are updated.
        MetalLookAndFeel.setCurrentTheme(this);
    }

    @Override
    public FontUIResource getControlTextFont() {
        return controlFont;
    }

    @Override
    public FontUIResource getMenuTextFont() {
        return menuFont;
    }

    @Override
    public FontUIResource getSystemTextFont() {
        return systemFont;
    }

    @Override
    public FontUIResource getUserTextFont() {
        return userFont;
    }

    @Override
    public FontUIResource getWindowTitleFont() {
        return windowFont;
    }

    @Override
    public FontUIResource getSubTextFont() {
        return subFont;
    }

    /**
     * The color getters return the fields, which is how the constructors' and setters' values
     * reach Metal.
     */
    @Override
    public ColorUIResource getPrimary1() {
        return pri1;
    }

    @Override
    public ColorUIResource getPrimary2() {
        return pri2;
    }

    @Override
    public ColorUIResource getPrimary3() {
        return pri3;
    }

    @Override
    public ColorUIResource getSecondary1() {
        return sec1;
    }

    @Override
    public ColorUIResource getSecondary2() {
        return sec2;
    }

    @Override
    public ColorUIResource getSecondary3() {
        return sec3;
    }

    /**
     * Each color setter wraps the given color anew; nothing changes on screen until update()
     * reinstalls the theme.
     */
    public void setPrimary1(Color c) {
        pri1 = new ColorUIResource(c);
    }

    public void setPrimary2(Color c) {
        pri2 = new ColorUIResource(c);
    }

    public void setPrimary3(Color c) {
        pri3 = new ColorUIResource(c);
    }

    public void setSecondary1(Color c) {
        sec1 = new ColorUIResource(c);
    }

    public void setSecondary2(Color c) {
        sec2 = new ColorUIResource(c);
    }

    public void setSecondary3(Color c) {
        sec3 = new ColorUIResource(c);
    }

    /**
     * Role-specific font setters replace one role only and leave myFont and the other roles
     * unchanged.
     */
    void setControlTextFont(Font f) {
        controlFont = new FontUIResource(f);
    }

    void setMenuTextFont(Font f) {
        menuFont = new FontUIResource(f);
    }

    void setSubTextFont(Font f) {
        subFont = new FontUIResource(f);
    }

    void setSystemTextFont(Font f) {
        systemFont = new FontUIResource(f);
    }

    void setUserTextFont(Font f) {
        userFont = new FontUIResource(f);
    }

    public void setWindowTitleFont(Font f) {
        windowFont = new FontUIResource(f);
    }

}
