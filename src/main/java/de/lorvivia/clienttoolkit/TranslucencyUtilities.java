/*
 * Reaches the com.sun.awt.AWTUtilities window translucency and shape API through reflection, so
 * nothing here refers to that class at compile time. Each public method first calls setup(), which
 * looks up the class and its methods once and caches them in static fields. The method then
 * invokes the cached method with a null receiver, since those methods are static. If the method is
 * missing or the call throws a checked reflection exception, it returns a fallback: opacity 1.0,
 * opaque, no shape, false for support checks and false from the setters.
 */
package de.lorvivia.clienttoolkit;

import java.awt.GraphicsConfiguration;
import java.awt.Shape;
import java.awt.Window;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.logging.Level;
import java.util.logging.Logger;

public class TranslucencyUtilities {

    private static final Logger L = Logger.getLogger(TranslucencyUtilities.class.getName());

    /**
     * Used with isWindowTranslucencySupported.
     */
    public static final int PERPIXEL_TRANSPARENT_TRANSLUCENCY_TYPE = 0;
    /**
     * These ints index the Translucency enum constants by position, so their values must follow
     * that enum's declaration order.
     */
    public static final int TRANSLUCENT_TRANSLUCENCY_TYPE = 1;
    public static final int PERPIXEL_TRANSLUCENT_TRANSLUCENCY_TYPE = 2;

    /**
     * The same value getWindowOpacity returns when the opacity cannot be read.
     */
    public static final float FULLY_OPAQUE_OPACITY_VALUE = 1.0f;

    // cache methods
    private static boolean setupDone = false;

    private static Method mIsTranslucencySupported;
    private static Method mSetWindowOpacity;
    private static Method mGetWindowOpacity;
    private static Method mSetWindowShape;
    private static Method mGetWindowShape;
    private static Method mSetWindowOpaque;
    private static Method mIsWindowOpaque;
    private static Method mIsTranslucencyCapable;

    /**
     * Filled by setup() before mIsTranslucencySupported is assigned, so it is set whenever that
     * method is.
     */
    private static Object[] translucencyTypes;


    private static void setup() {
        if (setupDone) {
            return;
        }
        // The flag is set before the lookup, so a failed lookup is never retried, and methods that
        // were not found stay null for the rest of the run.
        setupDone = true;

        try {
            Class<?> awtUtilitiesClass = Class.forName("com.sun.awt.AWTUtilities");

            Class<?> awtUtilitiesTranslucencyClass =
                Class.forName("com.sun.awt.AWTUtilities$Translucency");

            Method tmpIsTranslucencySupported = null;

            translucencyTypes = awtUtilitiesTranslucencyClass.getEnumConstants();

            tmpIsTranslucencySupported = awtUtilitiesClass.getMethod(
                    "isTranslucencySupported",
                    awtUtilitiesTranslucencyClass
            );

            Method tmpSetWindowOpacity = awtUtilitiesClass.getMethod("setWindowOpacity", Window.class, float.class);
            Method tmpGetWindowOpacity = awtUtilitiesClass.getMethod("getWindowOpacity", Window.class);

            // Each group is stored only after all its lookups succeed, so if a later lookup
            // throws, earlier groups stay usable and the rest stay null; missing shape methods,
            // for example, still leave opacity support working.
            mIsTranslucencySupported = tmpIsTranslucencySupported;
            mSetWindowOpacity = tmpSetWindowOpacity;
            mGetWindowOpacity = tmpGetWindowOpacity;


            Method tmpSetWindowShape = awtUtilitiesClass.getMethod("setWindowShape", Window.class, Shape.class);
            Method tmpGetWindowShape = awtUtilitiesClass.getMethod("getWindowShape", Window.class);

            mSetWindowShape = tmpSetWindowShape;
            mGetWindowShape = tmpGetWindowShape;

            Method tmpSetWindowOpaque = awtUtilitiesClass.getMethod("setWindowOpaque", Window.class, boolean.class);
            Method tmpIsWindowOpaque = awtUtilitiesClass.getMethod("isWindowOpaque", Window.class);
            Method tmpIsTranslucencyCapable = awtUtilitiesClass.getMethod(
                    "isTranslucencyCapable", GraphicsConfiguration.class
            );

            mSetWindowOpaque = tmpSetWindowOpaque;
            mIsWindowOpaque = tmpIsWindowOpaque;
            mIsTranslucencyCapable = tmpIsTranslucencyCapable;

        } catch (Exception e) {
            // A missing class or method is logged at CONFIG level and otherwise ignored, leaving
            // only the fallbacks.
            L.log(Level.CONFIG, "Unofficial translucency support class/method unavailable - this is OK", e);
        }
    }
    /**
     * Will return false if there was an exception (e.g. the required class files aren't present)
     * or if the translucency type isn't supported.
     *
     * @param translucencyType one of the *_TRANSLUCENCY_TYPE constants of this class
     */
    public static boolean isWindowTranslucencySupported(int translucencyType) {
        setup();
        if (mIsTranslucencySupported == null) {
            return false;
        }
        try {
            // Indexing translucencyTypes turns the int into the enum argument; an exception thrown
            // inside the underlying call is reported as unsupported.
            return (Boolean) mIsTranslucencySupported.invoke(null, translucencyTypes[translucencyType]);
        } catch (InvocationTargetException ite) {
            return false;
        } catch (IllegalAccessException iae) {
            return false;
        }
    }

    public static boolean setWindowOpacity(Window window, float opacity) {
        setup();
        if (mSetWindowOpacity == null) {
            return false;
        }
        try {
            mSetWindowOpacity.invoke(null, window, opacity);
            // True only means the reflective call returned normally.
            return true;
        } catch (InvocationTargetException ite) {
            return false;
        } catch (IllegalAccessException iae) {
            return false;
        }
    }

    public static float getWindowOpacity(Window window) {
        setup();
        if (mGetWindowOpacity == null) {
            // Without the method, windows are treated as fully opaque.
            return 1.0f;
        }
        try {
            return (Float) mGetWindowOpacity.invoke(null, window);
        } catch (InvocationTargetException ite) {
            return 1.0f;
        } catch (IllegalAccessException iae) {
            return 1.0f;
        }
    }

    public static boolean setWindowShape(Window window, Shape shape) {
        setup();
        if (mSetWindowShape == null) {
            return false;
        }
        try {
            mSetWindowShape.invoke(null, window, shape);
            return true;
        } catch (InvocationTargetException ite) {
            return false;
        } catch (IllegalAccessException iae) {
            return false;
        }
    }

    public static Shape getWindowShape(Window window) {
        setup();
        if (mGetWindowShape == null) {
            // Null stands for no custom shape, both when the method is unavailable and when the
            // call fails.
            return null;
        }
        try {
            return (Shape) mGetWindowShape.invoke(null, window);
        } catch (InvocationTargetException ite) {
            return null;
        } catch (IllegalAccessException iae) {
            return null;
        }
    }

    public static boolean setWindowOpaque(Window window, boolean isOpaque) {
        setup();
        if (mSetWindowOpaque == null) {
            return false;
        }
        try {
            mSetWindowOpaque.invoke(null, window, isOpaque);
            return true;
        } catch (InvocationTargetException ite) {
            return false;
        } catch (IllegalAccessException iae) {
            return false;
        }
    }

    public static boolean isWindowOpaque(Window window) {
        setup();
        if (mIsWindowOpaque == null) {
            // Falls back to true, the opaque state of an ordinary window.
            return true;
        }
        try {
            return (Boolean) mIsWindowOpaque.invoke(null, window);
        } catch (InvocationTargetException ite) {
            return true;
        } catch (IllegalAccessException iae) {
            return true;
        }
    }

    public static boolean isTranslucencyCapable(GraphicsConfiguration gc) {
        setup();
        if (mIsTranslucencyCapable == null) {
            return false;
        }
        try {
            // False whenever it cannot be determined whether this graphics configuration supports
            // translucent windows.
            return (Boolean) mIsTranslucencyCapable.invoke(null, gc);
        } catch (InvocationTargetException ite) {
            return false;
        } catch (IllegalAccessException iae) {
            return false;
        }
    }

}
