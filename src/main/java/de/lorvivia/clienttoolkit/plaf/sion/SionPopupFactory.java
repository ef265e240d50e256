package de.lorvivia.clienttoolkit.plaf.sion;

import de.lorvivia.clienttoolkit.TranslucencyUtilities;

import java.awt.Component;
import java.awt.Window;
import java.lang.reflect.Method;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JPopupMenu;
import javax.swing.JToolTip;
import javax.swing.Popup;
import javax.swing.PopupFactory;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

/**
 * Special PopupFactory that can force tooltips and popup menus to be heavy-weight.
 * This is controlled by the properties {@code ToolTip.alwaysHeavyWeight} and {@code PopupMenu.alwaysHeavyWeight}.
 * <p/>
 * Warning: {@code PopupFactory.setPopupType()} and {@code PopupFactory.getPopupType()} are package-private methods,
 * so they are accessed via reflection. This might fail, in which case the popup type is left unchanged.
 */
public class SionPopupFactory extends PopupFactory
{
    private static final Logger L = Logger.getLogger(SionPopupFactory.class.getName());

    // The following 3 constants should match the corresponding constants in the superclass, PopupFactory.
    public static final int LIGHT_WEIGHT_POPUP = 0;
    /**
     * These values are passed to the superclass's package-private setPopupType and must match its
     * own constants.
     */
    public static final int MEDIUM_WEIGHT_POPUP = 1;
    public static final int HEAVY_WEIGHT_POPUP = 2;

    private static final PopupFactory SHARED_INSTANCE = new SionPopupFactory();

    /**
     * The factory that was shared before install(). It is non-null only while this factory is
     * installed.
     */
    private static PopupFactory STORED_INSTANCE;
    private static Method mSetPopupType;
    private static Method mGetPopupType;

    static {
        // If the reflective lookup fails, both Method fields stay null and the popup type is never
        // forced.
        try {
            mSetPopupType = PopupFactory.class.getDeclaredMethod("setPopupType", int.class);
            mSetPopupType.setAccessible(true);
            mGetPopupType = PopupFactory.class.getDeclaredMethod("getPopupType");
            mGetPopupType.setAccessible(true);
        } catch (Exception e) {
            L.log(Level.CONFIG, "Package-private methods PopupFactory.setPopupType() / PopupFactory.getPopupType() unavailable" +
                " - unable to force popups to be always heavy-weight.", e);
        }
    }

    public static void install() {
        // Repeated install() calls are ignored, so the factory that was shared first is never
        // lost.
        if (STORED_INSTANCE == null) {
            STORED_INSTANCE = PopupFactory.getSharedInstance();
            PopupFactory.setSharedInstance(SHARED_INSTANCE);
        }
    }

    public static void uninstall() {
        // Restores the factory saved by install(). This relies on install() having run first.
        PopupFactory.setSharedInstance(STORED_INSTANCE);
        STORED_INSTANCE = null;
    }

    /**
     * Set the {@code popup type} via reflection.
     * <p/>
     * @return Whether the {@code popup type} was set.
     */
    public static boolean setPopupType(int type) {
        // Returns false when reflection was unavailable at class load.
        if (mSetPopupType == null) return false;
        try {
            mSetPopupType.invoke(SHARED_INSTANCE, type);
            return true;
        } catch (Exception e) {
            L.log(Level.WARNING, "Failed to invoke setPopupType()", e);
            return false;
        }
    }

    /**
     * Get the {@code popup type} via reflection.
     * <p/>
     * @return The {@code popup type} or {@code null} if the method could not be invoked.
     */
    public static Integer getPopupType() {
        if (mGetPopupType == null) return null;
        try {
            // Acts on SHARED_INSTANCE, not on this instance, because that is the factory installed
            // as shared.
            return (Integer) mGetPopupType.invoke(SHARED_INSTANCE);
        } catch (Exception e) {
            L.log(Level.WARNING, "Failed to invoke getPopupType()", e);
            return null;
        }
    }

    /**
     * Overridden to temporarily set popup type to heavy-weight, depending on the {@code PopupMenu.alwaysHeavyWeight} property,
     * or the {@code ToolTip.alwaysHeavyWeight} property in case of tooltips.
     */
    public Popup getPopup(Component owner, Component contents, int x, int y) throws IllegalArgumentException {

        // Tooltip.
        if (contents instanceof JToolTip) {
            // Tooltips go straight to getOpaquePopupWindow with a null owner. The popup type is
            // not changed here.
            if (UIManager.getBoolean("ToolTip.alwaysHeavyWeight")) {
                return getOpaquePopupWindow(null, contents, x, y);
            }

        // Popup.
        } else if (contents instanceof JPopupMenu) {
            if (UIManager.getBoolean("PopupMenu.alwaysHeavyWeight")) {
                // The current type is saved so it can be restored right after this one popup is
                // created. That way, later popups keep their normal weight.
                Integer oldPopupType = getPopupType();
                // If the type can't be read or set, the popup falls through to the normal
                // super.getPopup path.
                if (oldPopupType != null && setPopupType(HEAVY_WEIGHT_POPUP)) {
                    Popup popup = getOpaquePopupWindow(owner, contents, x, y);
                    setPopupType(oldPopupType);
                    return popup;
                }
            }
        }

        return super.getPopup(owner, contents, x, y);
    }

    private Popup getOpaquePopupWindow(Component owner, Component contents, int x, int y) {
        Popup popup = super.getPopup(owner, contents, x, y);
        // The window around the contents exists only after super.getPopup, so this lookup must
        // come second. If that window is translucent, it is forced opaque.
        Window w = SwingUtilities.windowForComponent(contents);
        if (w != null && !TranslucencyUtilities.isWindowOpaque(w)) {
            TranslucencyUtilities.setWindowOpaque(w, true);
        }
        return popup;
    }
}
