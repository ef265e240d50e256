package de.lorvivia.toolkit;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.DataFormatException;
import java.util.zip.GZIPInputStream;

/**
 * A nicely behaved {@link GZIPInputStream}:
 * 
 * Its available() inflates ahead to report data that is actually available,
 * and throws an {@link IOException} on broken zlib data.
 */
public class SaneGZIPInputStream extends GZIPInputStream {

	public SaneGZIPInputStream(InputStream in) throws IOException {
		super(in);
	}

	/**
	 * A buffer for reading from zlib when no buffer is available from
	 * the upstream's available().
	 */
	private byte[] tempbytes = new byte[16];
	
	/**
	 * How much of the buffer is valid actually.
	 */
	private int tempbytes_valid;
	
	@Override
	public int available() throws IOException {
		// Only when the inflater cannot produce more output from what it holds is the upstream
		// consulted; otherwise 1 is returned, which only claims that at least one byte may be
		// readable.
		if (inf.finished() || inf.needsInput()) {
			int av = in.available();
			if (av == 0)
				return 0;			// Nothing available upstream
			// With more than 8 bytes waiting upstream, the count is returned without inflating. It
			// is compressed bytes, not decompressed ones, so it is an estimate.
			if (av > 8) 
				return av;			// Optimistic kind of policy
			if (tempbytes_valid > 0)                // Have bytes
				return tempbytes_valid;
			try {
				/* We need to inflate ahead to actually
				 * see what's available and not broken. */
				tempbytes_valid = inf.inflate(tempbytes);
				crc.update(tempbytes, 0, tempbytes_valid);
				return tempbytes_valid;
			} catch (DataFormatException dfe) {
				throw new IOException("broken zlib data");
			}
		}
		return 1;
	}

	@Override
	public int read(byte []b, int off, int len) throws IOException {
		int rc = 0;
		if (tempbytes_valid > 0) {
			// Buffered bytes are returned first; a read shorter than the buffered
			// count leaves the rest for the next call.
			int n = Math.min(len, tempbytes_valid);
			System.arraycopy(tempbytes,0,b,off,n);
			System.arraycopy(tempbytes,n,tempbytes,0,tempbytes_valid-n);
			tempbytes_valid -= n;
			return n;
		} 
		int rcs = super.read(b,off,len);
		if (rcs < 0)
			return rc > 0 ? rc : -1;
		return rc+rcs;
	}
}
