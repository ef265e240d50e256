package de.lorvivia.toolkit.scripting;

import java.lang.reflect.InvocationTargetException;
import java.util.Deque;
import java.util.LinkedList;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Some static utility methods to work with {@link ScriptGettable}.
 */
public final class ScriptGettableUtilities {
    private static final Logger L = Logger.getLogger(ScriptGettableUtilities.class.getName());


    /**
     * Resolves a variables name (e.g. {@code foo.bar.baz}).
     *
     * @param scriptGettableClass Getters of the instance's class
     * @param varName Variable name (path)
     * @param instance Instance of object to resolve on
     * @return The resolved value, or null if the variable could not be resolved
     */
    public static <T> Object resolve(ScriptGettableClass<T> scriptGettableClass, String varName, T instance)
            throws IllegalAccessException, InvocationTargetException {

        // A null class means the value's declared type has no annotated members. The value is
        // returned as-is even when path segments remain, e.g. for "name.length" where name is a
        // String, the String itself comes back.
        if(scriptGettableClass == null) {
            // no more class properties available, value is fixed (will never be updated)
            return instance;
        }
        if(instance == null) {
            // getting property value on null is NOOP
            return null;
        }

        // The end of the path, or an empty path, resolves to the default value of the current
        // instance.
        if(varName == null || varName.length() == 0) {
            return scriptGettableClass.getDefaultValue(instance);
        }

        String rootName = varName;
        // Only the first segment is looked up here; the rest after the dot is resolved recursively
        // on the result.
        final int dot = rootName.indexOf('.');
        if(dot != -1) {
            rootName = rootName.substring(0, dot);
        }

        final ScriptGettableClass.Getter<T> getter = scriptGettableClass.getGetter(rootName);
        if(getter == null) {
            if(L.isLoggable(Level.FINE)) {
                L.fine("Unable to find getter with id " + rootName + " for " + scriptGettableClass);
            }
            return null;
        }

        final Object subInstance = getter.getValue(instance);
        @SuppressWarnings("unchecked")
        final ScriptGettableClass<Object> subSGC =
                (ScriptGettableClass<Object>) ScriptGettableClass.getScriptGettableClass(getter.getValueClass());
        final String subVarName = (dot == -1) ? null : varName.substring(dot + 1);
        return resolve(subSGC, subVarName, subInstance);
    }








    /**
     * Dumps all scripting properties, which are available on a given class.
     *
     * @param cl Class to dump Script variables for
     * @param classStack Currently traversed classes (default: none)
     */
    public static void dumpHierarchy(Class<?> cl, Deque<Class<?>> classStack) {
        // A null stack starts a fresh traversal at depth one.
        if(classStack == null) {
            classStack = new LinkedList<Class<?>>();
        }

        final ScriptGettableClass<?> startSGC = ScriptGettableClass.getScriptGettableClass(cl);
        // Classes without annotated members are listed by their parent's getter line but not
        // expanded, and are not pushed.
        if(startSGC == null) {
            return;
        }

        // The stack holds only the classes on the current path: cycles are cut, but sibling
        // branches may list the same class again.
        classStack.addLast(cl);

        final StringBuilder preBuild = new StringBuilder();
        // Indentation is one space per nesting level, the top level included.
        for(int i=0; i<classStack.size(); i++) {
            preBuild.append(' ');
        }
        final String pre = preBuild.toString();

        for(ScriptGettableClass.Getter<?> getter : startSGC.getGetters()) {
            L.info(pre
                    + getter.getValueClass().getSimpleName()+" "
                    + getter.getID()+" ("+getter.getDescription()+")"
            );
            if(!classStack.contains(getter.getValueClass())) {
                dumpHierarchy(getter.getValueClass(), classStack);
            }
        }

        // Pops on the way out so the stack matches the caller's path again.
        classStack.removeLast();
    }




    private ScriptGettableUtilities() {
    }

}
