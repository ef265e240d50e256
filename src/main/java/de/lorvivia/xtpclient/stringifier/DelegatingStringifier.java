/*
 * Stringifies a value by first mapping it to another type with convert, then passing the result to
 * the wrapped delegate.
 */
package de.lorvivia.xtpclient.stringifier;

public abstract class DelegatingStringifier<FROM, TO> implements Stringifier<FROM>
{
	public final Stringifier<TO> delegate;

	public DelegatingStringifier(Stringifier<TO> delegate)
	{
		this.delegate = delegate;
	}

	public abstract TO convert(FROM x);

	@Override
	public String stringify(FROM item)
	{
		return delegate.stringify(convert(item));
	}
}
