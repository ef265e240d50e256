package de.lorvivia.toolkit.scripting;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Class to handle reflective access to {@link ScriptGettable} annotated fields and
 * methods.
 *
 * @param <T> Class, to which this object binds to
 */
public final class ScriptGettableClass<T> {
    /** Class cache */
    private static final Map<Class<?>, ScriptGettableClass<?>> CLASS_TO_SCRIPT_GETTABLE_CLASS
            = Collections.synchronizedMap(new HashMap<Class<?>, ScriptGettableClass<?>>());




    /**
     * A single getter field, returning a value.
     * @param <K> Class containing the field
     */
    public static abstract class Getter<K> {
        /**
         * Returns the name of this field/property (or the scripting variables, which
         * is returned by this getter).
         */
        public abstract String getID();

        /**
         * Returns the description of this value (taken from {@link ScriptGettable#description()})
         * or the field name, if no special description has been specified (or an empty one).
         */
        public abstract String getDescription();

        /**
         * Returns the class of the value, returned by this getter.
         */
        public abstract Class<?> getValueClass();

        /**
         * Resolves this getter and returns the value.
         * @param instance Instance containing the variable
         * @return The current value of this getter
         * @see Getter#getValueClass()
         */
        public abstract Object getValue(K instance) throws IllegalAccessException, InvocationTargetException;
    }


    /**
     * Getter backed by a public field. A null ID means the raw field name, taken as-is and not
     * converted by javaToScriptName, unlike MethodGetter.
     */
    private static class FieldGetter<K> extends Getter<K> {

        private final String id;
        private final Field field;
        private final ScriptGettable annotation;


        /**
         * An explicit ID is kept even when it is "", and an empty ID makes this the default getter
         * used by getDefaultValue.
         */
        public FieldGetter(Field field, String id) {
            this.field = field;
            this.annotation = field.getAnnotation(ScriptGettable.class);
            if(id != null) {
                this.id = id;
            } else {
                this.id = field.getName();
            }
        }


        @Override
        public String getID() {
            return this.id;
        }


        @Override
        public String getDescription() {
            if(this.annotation != null && this.annotation.description().length() > 0) {
                return this.annotation.description();
            } else {
                return this.getID();
            }
        }


        @Override
        public Class<?> getValueClass() {
            return this.field.getType();
        }


        @Override
        public Object getValue(K instance) throws IllegalAccessException {
            // Only public fields reach here (cl.getFields), so no accessibility change is needed;
            // for a static field the instance argument is ignored.
            return this.field.get(instance);
        }

    }


    /**
     * Getter backed by a public method, which is invoked with no arguments on each read.
     */
    private static class MethodGetter<K> extends Getter<K> {

        private final String id;
        private final Method method;
        private final ScriptGettable annotation;


        /**
         * A null ID derives the name from the method, e.g. getElementID -> ElementID ->
         * element_id. A method named just "get" or "is" yields the empty ID, i.e. the default
         * getter.
         */
        public MethodGetter(Method method, String id) {
            this.method = method;
            this.annotation = method.getAnnotation(ScriptGettable.class);
            if(id != null) {
                this.id = id;
            } else {
                this.id = javaToScriptName(stripGetMethodPrefix(method.getName()));
            }
        }


        @Override
        public String getID() {
            return this.id;
        }


        @Override
        public String getDescription() {
            if(this.annotation != null && this.annotation.description().length() > 0) {
                return this.annotation.description();
            } else {
                return this.getID();
            }
        }


        @Override
        public Class<?> getValueClass() {
            return this.method.getReturnType();
        }


        @Override
        public Object getValue(K instance) throws IllegalAccessException, InvocationTargetException {
            // Called with no arguments, so an annotated method with parameters fails here with
            // IllegalArgumentException rather than at registration.
            return this.method.invoke(instance);
        }

    }




    /**
     * Returns the {@link ScriptGettableClass} class, which is responsible for providing
     * all the getters for a specific class.
     *
     * @param cl Java class, from where to get the script properties
     * @return The Java class property cache (barely a wrapper for reflection-based access)
     */
    public static <T> ScriptGettableClass<T> getScriptGettableClass(Class<T> cl) {
        // Locking the synchronized map itself makes get, containsKey and put one atomic step, so
        // each class is scanned at most once even under concurrent first use.
        synchronized (CLASS_TO_SCRIPT_GETTABLE_CLASS) {
            @SuppressWarnings("unchecked")
            ScriptGettableClass<T> classGetter = (ScriptGettableClass<T>) CLASS_TO_SCRIPT_GETTABLE_CLASS.get(cl);
            // A class without annotated members is cached as null; containsKey tells that cached
            // null apart from "not looked up yet", so such classes are not rescanned.
            if(classGetter == null  &&  !CLASS_TO_SCRIPT_GETTABLE_CLASS.containsKey(cl)) {
                classGetter = createClassGetters(cl);
                CLASS_TO_SCRIPT_GETTABLE_CLASS.put(cl, classGetter);
            }
            return classGetter;
        }
    }




    /**
     * Fields are registered before methods, and getGetter returns the first ID match, so a field
     * wins over a method with the same ID. Returns null, not an empty wrapper, when nothing is
     * annotated.
     */
    private static <T> ScriptGettableClass<T> createClassGetters(Class<T> cl) {
        List<Getter<T>> getters = new ArrayList<Getter<T>>();
        for(Field field : cl.getFields()) {
            ScriptGettable sg = field.getAnnotation(ScriptGettable.class);
            if(sg != null) {
                // No IDs gives one getter with the derived name. Otherwise there is one getter per
                // listed ID, duplicates included, and a listed "" gives the empty default ID.
                if(sg.id().length == 0) {
                    // no ID provided, use field name
                    getters.add(new FieldGetter<T>(field, null));
                }
                for(String id : sg.id()) {
                    getters.add(new FieldGetter<T>(field, id));
                }
            }
        }
        for(Method method : cl.getMethods()) {
            ScriptGettable sg = method.getAnnotation(ScriptGettable.class);
            if(sg != null) {
                if(sg.id().length == 0) {
                    // no ID provided, use method name
                    getters.add(new MethodGetter<T>(method, null));
                }
                for(String id : sg.id()) {
                    getters.add(new MethodGetter<T>(method, id));
                }
            }
        }
        // Callers treat a null class as "no further properties", so the value becomes a leaf.
        if(getters.isEmpty()) {
            return null;
        }
        return new ScriptGettableClass<T>(cl, Collections.unmodifiableList(getters));
    }




    /**
     * Removes the getter prefix (get/is) from a Java getter method name.
     *
     * @param methodName Method name, e.g. getElementID
     * @return The method name without getter prefix (or the passed method name, if there
     *    was no prefix), e.g. ElementID
     */
    protected static String stripGetMethodPrefix(String methodName) {
        // "get" is tested before "is"; only the leading text is checked, not the letter after it.
        if(methodName.startsWith("get")) {
            methodName = methodName.substring(3);
        } else if(methodName.startsWith("is")) {
            methodName = methodName.substring(2);
        }
        return methodName;
    }


    /**
     * Converts Java camel case names to script names.
     * <table>
     *    <tr><td>Xyz</td><td>xyz</td></tr>
     *    <tr><td>XYZ</td><td>xyz</td></tr>
     *    <tr><td>AbcXyz</td><td>abc_xyz</td></tr>
     *    <tr><td>ABCXyz</td><td>abc_xyz</td></tr>
     *    <tr><td>AbcXYZ</td><td>abc_xyz</td></tr>
     * </table>
     *
     * @see #stripGetMethodPrefix(String)
     */
    protected static String javaToScriptName(String javaName) {
        // firstUpperIx..lastUpperIx is the run of upper-case chars not yet written. Chars that are
        // not upper case (lower case, digits, '_') close the run and are copied as-is, e.g. Item2
        // -> item2, Abc_Def -> abc__def.
        int firstUpperIx = -1;
        int lastUpperIx = -1;
        final StringBuilder sb = new StringBuilder();

        final char[] javaNameChars = javaName.toCharArray();
        for(int i=0; i<javaNameChars.length; i++) {
            char ch = javaNameChars[i];
            if(Character.isUpperCase(ch)) {
                if(firstUpperIx == -1) {
                    firstUpperIx = i;
                }
                lastUpperIx = i;
            } else {
                // lower case
                if(firstUpperIx != -1) {
                    // A run that starts the name gets no leading separator, so Xyz -> xyz, not
                    // _xyz.
                    if(firstUpperIx != 0) {
                        // not in first position, add separator
                        sb.append('_');
                    }

                    // write pending upper case chars
                    if(lastUpperIx > firstUpperIx) {
                        // multiple upper case chars, write first ones and add separator
                        for(int j=firstUpperIx; j<lastUpperIx; j++) {
                            sb.append(Character.toLowerCase(javaNameChars[j]));
                        }
                        sb.append('_');
                    }
                    sb.append(Character.toLowerCase(javaNameChars[lastUpperIx]));

                    firstUpperIx = lastUpperIx = -1;
                }
                sb.append(ch);
            }
        }
        // A trailing run is written as one word: AbcXYZ -> abc_xyz, and XYZ alone -> xyz.
        if(firstUpperIx != -1) {
            // Name didn't end in lower case char
            if(firstUpperIx != 0) {
                // not in first position, add separator
                sb.append('_');
            }
            for(int j=firstUpperIx; j <= lastUpperIx; j++) {
                sb.append(Character.toLowerCase(javaNameChars[j]));
            }
        }

        return sb.toString();
    }




    private final Class<T> cl;
    /**
     * Unmodifiable list built once per class; its order decides which getter wins a duplicate ID.
     */
    private final List<Getter<T>> getters;


    /**
     * @see #getScriptGettableClass(Class)
     */
    private ScriptGettableClass(Class<T> cl, List<Getter<T>> getters) {
        this.cl = cl;
        this.getters = getters;
    }


    /**
     * Returns all getters for the class of this {@link ScriptGettableClass}.
     */
    public List<Getter<T>> getGetters() {
        return this.getters;
    }


    /**
     * Returns the getter with a given ID or null, if no getter for this ID exists
     * on this class.
     *
     * @param id Getter ID
     */
    public Getter<T> getGetter(String id) {
        // Linear scan, first match wins; an ID that matches no getter gives null.
        for(Getter<T> getter : this.getters) {
            if(getter.getID().equals(id)) {
                return getter;
            }
        }
        return null;
    }



    /**
     * Returns the default value (getter with empty ID) on the given object instance ({@code instance}).
     * If this class has no default value, the object instance will be returned.
     *
     * @param instance Object instance matching this class
     * @return The default value of the object instance
     */
    public Object getDefaultValue(T instance) throws IllegalAccessException, InvocationTargetException {
        // The first getter with an empty ID supplies the default; with none, the instance itself
        // stands for its value.
        for(Getter<T> getter : this.getters) {
            if(getter.getID().length() == 0) {
                return getter.getValue(instance);
            }
        }
        return instance;
    }




    @Override
    public String toString() {
        return "[ClassGetters: cl=" + this.cl
                + ", getters=" + this.getters
                + "]";
    }

}
