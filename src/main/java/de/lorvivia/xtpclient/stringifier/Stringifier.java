/*
 * Single-method contract for turning a value of type T into a String.
 */
package de.lorvivia.xtpclient.stringifier;

public interface Stringifier<T>
{
	String stringify(T t);
}
