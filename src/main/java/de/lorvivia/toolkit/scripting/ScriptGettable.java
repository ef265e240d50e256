package de.lorvivia.toolkit.scripting;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Annotation, which indicates that a field or method returns variables,
 * which can be used from scripts.
 * <p><b>Note:</b> Getters (methods with this annotation) may not have arguments.</p>
 * <p><b>Note:</b> Scripting IDs in script{@link #id()} require either a property getter prefix
 *    in method names (getXyz, isXyz) or no separation into multiple words (upper case letters).<br>
 *    A getter named {@code getXyz} will be bound to the ID {@code xyz}, a getter named
 *    {@code getXyzAbc} will be bound to {@code xyz_abc}.</p>
 *
 * @see ScriptGettableClass
 */

@Retention(RetentionPolicy.RUNTIME)
public @interface ScriptGettable {

    /**
     * The IDs, under which this field or method is known to scripts.<br>
     * If no IDs have been specified explicitly, the name of the field (without leading
     * get/is prefix) will be used (given to script being lined to Java camel case naming, e.g.
     * {@code getScriptID} will be bound to {@code script_id}).<br>
     * If IDs have been specified explicitly, this field or method will be bound to all of these
     * ID.<br>
     * An empty "" ID makes this field or method the default value of its object, which a
     * script gets when it names the object itself (see ScriptGettableClass#getDefaultValue).
     * @note Even if no script IDs have been specified, getter methods may require a property
     *    getter prefix (getXyz, isXyz) in method names.
     */
    public String[] id() default {};

    /**
     * An optional textual description of this getter, e.g. which kind of information this
     * variable returns.
     */
    public String description() default "";

}
