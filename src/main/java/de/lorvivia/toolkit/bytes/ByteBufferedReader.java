package de.lorvivia.toolkit.bytes;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.atomic.AtomicBoolean;

/**  byte based input stream
 *
 */
public class ByteBufferedReader {

    /**
     * Source the lines are read from; close() closes it as well.
     */
    private final InputStream is;

    private final AtomicBoolean closed;

    /**
     * Growable buffer. buf[bufStart..bufPos) is the line scanned so far, and buf[bufPos..bufAvail)
     * holds bytes read but not yet scanned.
     */
    private byte[]    buf;

    private int       bufStart;

    private int       bufPos;

    private int       bufAvail;

    public ByteBufferedReader(InputStream is) {
        this(is, 8 * 1024);
    }

    public ByteBufferedReader(InputStream is, int initialBuffer) {
        this.is = is;
        this.closed = new AtomicBoolean();
        this.buf = new byte[initialBuffer];
    }

    /**
     * Only called when bufPos == bufAvail. If the buffer is full to its end, it doubles when the
     * current line starts at 0, or otherwise shifts the partial line to the front. Example: length
     * 8, bufStart 5, bufPos 8 moves 3 bytes, leaving bufPos = bufAvail = 3.
     */
    private void fill() throws IOException {
        int n = 0;
        if (bufPos == buf.length) {
            if (bufStart == 0) {
                // Resize.
                final byte[] newbuf = new byte[buf.length * 2];
                System.arraycopy(buf, 0, newbuf, 0, buf.length);
                buf = newbuf;
            }
            else {
                // Shift.
                if (bufPos != bufStart)
                    System.arraycopy(buf, bufStart, buf, 0, bufPos
                            - bufStart);
                bufPos = bufPos - bufStart;
                bufAvail -= bufStart;
                bufStart = 0;
            }
        }
        // This will block until at least one byte is received or the stream ends.
        while ((n = is.read(buf, bufPos, buf.length
                - bufPos)) == 0) {
            // Keep reading.
        }
        // At end of stream read returns -1 and bufAvail stays put, so callers see bufPos ==
        // bufAvail as EOF.
        if (n > 0) {
            bufAvail += n;
        }
    }

    public byte[] readLine() throws IOException {
        if (closed.get()) {
            throw new IOException("Stream closed");
        }
        // Everything consumed: rewind to the front so the buffer does not creep towards its end
        // and force a shift or growth.
        if (bufPos == bufAvail) {
            // Reset the buffer.
            bufPos = bufAvail = 0;
        }
        // Start of the line to return. A shift in fill() moves this to 0 with the data.
        bufStart = bufPos;
        for (;;) {
            if (bufPos == bufAvail) {
                fill();
            }
            // EOF before we get a terminator: with nothing read there is no line, else the rest
            // is the last line.
            final boolean eof = bufPos == bufAvail;
            if (eof && bufPos == bufStart) {
                return null;
            }
            while (bufPos < bufAvail) {
                // Terminator?
                if (buf[bufPos] == '\n') {
                    break;
                }
                bufPos++;
            }
            // Got terminator?
            if (bufPos >= bufAvail && !eof) {
                // No.
                continue;
            }
            // Build the return array.
            final byte[] ret = new byte[bufPos - bufStart];
            // The '\n' is excluded; a preceding '\r' stays in the returned bytes.
            System.arraycopy(buf, bufStart, ret, 0, ret.length);
            // End of input?
            if (bufPos == bufAvail) {
                return ret;
            }
            // Move past the terminator.
            bufPos++;
            return ret;
        }
    }

    /**
     * Read a line into a supplied byte[] buffer
     * @param ret the buffer to write into
     * @param offs the offset from the beginning to write to
     * @return the offset after the last written byte, or -1 at end of stream
     * @throws IOException
     */
    public int readLine(final byte[] ret, final int offs) throws IOException {
        if (closed.get()) {
            throw new IOException("Stream closed");
        }
        if (bufPos == bufAvail) {
            // Reset the buffer.
            bufPos = bufAvail = 0;
        }
        bufStart = bufPos;
        for (;;) {
            if (bufPos == bufAvail) {
                fill();
            }
            // EOF before we get a terminator: with nothing read there is no line, else the rest
            // is the last line.
            final boolean eof = bufPos == bufAvail;
            if (eof && bufPos == bufStart) {
                return -1;
            }
            while (bufPos < bufAvail) {
                // Terminator?
                if (buf[bufPos] == '\n') {
                    break;
                }
                bufPos++;
            }
            // Got terminator?
            if (bufPos >= bufAvail && !eof) {
                // No.
                continue;
            }
            // Copy the line into the supplied buffer.
            final int len = bufPos - bufStart;
            // Checked before copying, so ret is left untouched when this throws.
            if (ret.length - offs < len) {
                throw new IOException("Buffer too small.  Message="+len+", Buffer="+ret.length+", Offset="+offs);
            }
            System.arraycopy(buf, bufStart, ret, offs, len);
            // End of input?
            if (bufPos == bufAvail) {
                return offs+len;
            }
            // Move past the terminator.
            bufPos++;
            return offs+len;
        }
    }

    /**
     * The flag makes later readLine calls throw; AtomicBoolean makes the change visible to other
     * threads.
     */
    public void close() throws IOException {
        // Prevent future readLine() calls.
        closed.set(true);
        // Close the stream.
        is.close();
    }

}
