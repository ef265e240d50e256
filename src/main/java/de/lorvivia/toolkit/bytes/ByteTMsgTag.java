/*
 * Holds a tag name as bytes together with a hash computed exactly as ByteTMsgParser computes names
 * found in a message, so lookups compare one int before any bytes.
 */
package de.lorvivia.toolkit.bytes;

import java.nio.charset.Charset;

/**
 * ByteTMsgtag tokenized TMsg-type binary tags byte based for fast processing
 *
 *
 */
public class ByteTMsgTag {

    private static final Charset UTF8 = Charset.forName("UTF-8");

    private final int hash;
    private final byte[] buf;

    /**
     * Names are encoded as UTF-8, matching message bytes only when messages use UTF-8 too.
     */
    public ByteTMsgTag(String tag) {
        this.buf = tag.getBytes(UTF8);
        this.hash = getTagHash(buf);
    }

    /**
     * The array is kept as given; changing it later leaves the hash stale.
     */
    public ByteTMsgTag(byte[] tag) {
        this.buf = tag;
        this.hash = getTagHash(buf);
    }

    public final int getHash() {
        return hash;
    }

    public final byte[] getBuf() {
        return buf;
    }

    /**
     * Increments the trailing digits with carry: "a9" becomes "b0", and "1.9" becomes "1.10"
     * because a carry into a dot inserts '1' after it. All nines wrap to zeros with the same
     * length.
     */
    public ByteTMsgTag increment() {
        byte[] newbuf = new byte[this.buf.length];
        System.arraycopy(this.buf, 0, newbuf, 0, this.buf.length);
        for(int i = this.buf.length - 1; i >= 0; i--) {
            if (newbuf[i] == 0x39) { // nines become zeros and carry to the next position
                newbuf[i] = 0x30;
            } else if (newbuf[i] == 0x2E) { // dot: insert a '1' right after it
                byte[] extbuf = new byte[newbuf.length + 1];
                i++;
                System.arraycopy(newbuf, 0, extbuf, 0, i);
                extbuf[i] = 0x31; // '1'
                System.arraycopy(newbuf, i, extbuf, i+1, newbuf.length - i);
                newbuf = extbuf;
                break;
            } else {
                newbuf[i]++;
                break;
            }
        }
        return new ByteTMsgTag(newbuf);
    }

    /**
     * 31-based hash over unsigned bytes, shifted left 8 bits with the length in the low byte.
     */
    private static int getTagHash(byte[] tag) {
        int h = 0;
        final int tl = tag.length;
        for(int i = 0; i != tl; i++) {
            int b = ((int)tag[i]) & 0x000000FF;
            h = 31 * h + b;
        }
        h = (h << 8);
        h = h | tl;
        return h;
    }
}
