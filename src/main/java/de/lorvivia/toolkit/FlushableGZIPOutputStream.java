package de.lorvivia.toolkit;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.Deflater;
import java.util.zip.GZIPOutputStream;

/**
 * GZIPOutputStream with flush support where the JDK offers no syncFlush constructor
 */
public class FlushableGZIPOutputStream extends GZIPOutputStream
{
	private static final Logger L = 
		Logger.getLogger(FlushableGZIPOutputStream.class.getName());

    /**
     * Size of the internal buffer
     */
    public static final int DEFAULT_BUFFER_SIZE = 8192;

    /**
     * Empty input used when flushing
     */
    private static final byte[] EMPTY_BYTES = new byte[0];

	public static GZIPOutputStream create(OutputStream out, String propertyPrefix) throws IOException
	{
		return create(out,DEFAULT_BUFFER_SIZE,propertyPrefix);
	}

	public static GZIPOutputStream create(OutputStream out, int bufferSize, String propertyPrefix) throws IOException
	{
		return create(out,bufferSize,Boolean.getBoolean(propertyPrefix+".gzip.forceCustomFlush"));
	}

	/**
	 * create the stream selecting the most efficient version available.
	 * The forceCustomFlush setting does nothing but forces the use of 
	 * the custom flush function even Java would support the native GZIPOutputStream
	 * with a BooleanSyncFlush in the constructor.
	 */
	@SuppressWarnings("unchecked")
	public static GZIPOutputStream create(OutputStream out, int bufferSize, boolean forceCustomFlush) throws IOException
	{
		if (forceCustomFlush == false)
		{
			try
			{
				// Looked up reflectively so the code runs on JDKs without the syncFlush
				// constructor; then the own flush below is used.
				Constructor constructor = GZIPOutputStream.class.getConstructor(OutputStream.class,Integer.TYPE,Boolean.TYPE);
				return (GZIPOutputStream)constructor.newInstance(out,bufferSize,true);
			}
			catch (NoSuchMethodException e)
			{
				// expected when the syncFlush constructor is not available
			}
			catch (InvocationTargetException e)
			{
				if (e.getCause() instanceof IOException)
				{
					// An IOException from the stream constructor is passed on to the caller.
					throw (IOException)e.getCause();
				}
				else
				{
					L.log(Level.WARNING, "THROW", e);
				}
			}
			catch (Exception e)
			{
				L.log(Level.WARNING, "THROW", e);
				// return own fix variant
			}
		}
		return new FlushableGZIPOutputStream(out,bufferSize);
	}
	
	public FlushableGZIPOutputStream(OutputStream out) throws IOException
	{
		super(out,DEFAULT_BUFFER_SIZE);
	}
	
	public FlushableGZIPOutputStream(OutputStream out, int bufferSize) throws IOException
	{
		super(out,bufferSize);
	}
	
	@Override
	public void flush() throws IOException
	{
		// After finish() the deflater takes no more input, so only the underlying stream is
		// flushed.
		if (def.finished())
		{
			out.flush();
			return;
		}
		def.setInput(EMPTY_BYTES);
		// Changing level makes the next deflate emit all pending input as a complete block, so the
		// receiver can decode everything written so far.
		def.setLevel(Deflater.NO_COMPRESSION);
		deflate();
		// Level 6 is the Deflater default, which this stream uses when created.
		def.setLevel(6);
		// Drains the remaining output until deflate returns nothing.
		while(true)
		{
			int len = def.deflate(buf, 0, buf.length);
			if (len < 1)
			{
				break;
			}
			out.write(buf, 0, len);
		}
		out.flush();
	}
}
