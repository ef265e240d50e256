/*
 * Parses a byte message made of a command, then tags separated by a delimiter byte, each tag being
 * a name, an optional '=' and a value, and reads tag values by name from the caller's array. The
 * constructor scans the input once and records four ints per tag in a flat marker array: the name
 * hash with the name length in its low byte, the name offset, the value offset and the value
 * length. Lookups take a ByteTMsgTag, whose hash is built the same way, and compare hashes before
 * comparing name bytes. The typed getters convert the located value bytes and return a caller
 * default when the tag is absent, empty or does not parse. The input array is kept, not copied, so
 * writes to it after construction change what the getters return.
 */
package de.lorvivia.toolkit.bytes;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.sql.Time;
import java.util.Date;

/**
 * Parsing class for TMsg-written messages.
 * TODO: does not decode escaped bytes/strings yet
 *
 *
 */
public final class ByteTMsgParser {
    /**
     * Used to turn name and value bytes into text in toString and in the char and double getters.
     */
    private final static Charset UTF8 = Charset.forName("UTF-8");
    private final static byte EQUALS = 0x3D; // '='


    /** size of one marker */
    private final static int    MARKER_STEP   = 4;

    /** the original message */
    private final byte[]        content;
    /** marker array content is [tokname-hash with tokname len in the low byte, tokname offset, value offset, value len]* */
    private final int[]         markers;
    /** the command part */
    private final int           cmdlen;
    /** number of found tags */
    private final int           numtok;
    /** the tag delimeter */
    private final byte          delim;

    // Couple of internal constants.

    private final static byte   ZERO          = (byte)'0';
    private final static byte   NINE          = (byte)'9';
    private final static byte   PLUS          = (byte)'+';
    private final static byte   MINUS         = (byte)'-';
    /**
     * Digits are accumulated as negative numbers; once the running value is below this bound, one
     * more multiply by 10 would overflow, so parsing stops before it.
     */
    private final static int    INT_MULMIN    = Integer.MIN_VALUE / 10;
    private final static long   LONG_MULMIN   = Long.MIN_VALUE  / 10L;


    /**
     * Only the first inplen bytes are parsed, so inp may be a larger reusable buffer.
     */
    public ByteTMsgParser(byte[] inp, int inplen, byte delim) {
        this.content = inp;
        this.delim = delim;
        int ppos = indexOf(inp, inplen, delim);
        // Without any delimiter the whole input is the command and the message has no tags.
        if (ppos == -1) {
            cmdlen = inplen;
            markers = new int[0];
            numtok = 0;
            return;
        } else {
            cmdlen = ppos;
        }
        // Starts with room for 60 tags of four ints each and doubles when full.
        int markerAlloc = 60 * 4;
        int arrayPos = 0;
        int[] markers = new int[markerAlloc];
        int k;
        int numtok, tp, scanp;
        int hash;
        // Each pass handles one tag; the inner loops leave tp on the delimiter that ends it (or at
        // inplen), and the tp++ steps past it. For "CMD|A=1|B" this yields A with value offset 6
        // and length 1, then B with value offset 9 and length 0. A trailing delimiter adds no tag,
        // but two adjacent delimiters add a tag with an empty name and value.
        for(k = inplen, numtok = 0, tp = ppos + 1; tp < k; tp++) {
            numtok++;
            scanp = tp;
            // Same formula as ByteTMsgTag.getTagHash, so the stored hash can be compared directly
            // with a tag's hash.
            for(tp = scanp, hash = 0; tp < k; tp++) {
                int i = inp[tp] & 0xFF;
                if (i == EQUALS || i == delim) {
                    break;
                }
                hash = 31*hash + i;
            }
            // arrayPos moves in steps of four and the capacity is a multiple of four, so equality
            // means exactly full.
            if (arrayPos == markerAlloc) {
                markers = reallocMarkers(markers);
                markerAlloc *= 2;
            }
            // The name length goes into the low byte, matching the layout ByteTMsgTag produces.
            hash = (hash << 8);
            hash = hash | (tp-scanp);
            markers[arrayPos++] = hash;
            markers[arrayPos++] = scanp;
            // Only the first '=' separates name and value; later '=' bytes stay in the value. A
            // tag with no '=' gets an empty value starting at its end.
            if (tp < k && inp[tp] == EQUALS) tp++;
            scanp = tp;
            markers[arrayPos++] = scanp;
            for(; tp < k && inp[tp] !=delim; tp++);
            markers[arrayPos++] = tp-scanp;
        }
        // The marker array can be longer than needed, so every reader bounds its loop by numtok.
        this.numtok = numtok;
        this.markers = markers;
    }

    public ByteTMsgParser(byte[] inp) {
        // Uses 0x02 as the delimiter if it occurs anywhere in the input, otherwise '|'.
        this(inp, inp.length, (indexOf(inp, inp.length, (byte)0x02) != -1? (byte)0x02 : (byte)'|'));
    }


    private final static int[] reallocMarkers(int[] markers) {
        int ml = markers.length;
        int[] newMarkers = new int[ml*2];
        System.arraycopy(markers, 0, newMarkers, 0, ml);
        return newMarkers;
    }
    /** private optimized copy of String.indexOf() */
    private final static int indexOf(byte[] inp, int inplen, byte b) {
        for(int i = 0; i < inplen; i++) {
            if (inp[i] == b) return i;
        }
        return -1;
    }

    /*
     * private optimized copy of String.startsWith() with offset, of course
     * it would be better to use the nio ByteBuffer probably
     */
    private final static boolean offsetEquals(byte[] first, byte[] second, int offset) {
        // Compares all bytes of first against second starting at offset; second must hold
        // first.length bytes from offset.
        int l = first.length;
        for(int i = 0; i != l; i++) {
            if (first[i] != second[i + offset]) return false;
        }
        return true;
    }

    /**
     * returns the marker index of the searched tag, -1 if it was not found
     * @param tag the tag to search for
     * @return the marker array index of the tag
     */
    private final int getTagIndex(ByteTMsgTag tag) {
        // The hash already includes the name length, so the byte comparison only runs on a likely
        // match. With duplicate names the first one in the message wins.
        int hash = tag.getHash();
        int[] markers = this.markers;
        int arrayPos, stop;
        stop = numtok * MARKER_STEP;
        for(arrayPos = 0; arrayPos < stop; arrayPos += MARKER_STEP) {
            // Returns the index of the value offset; the value length follows it, which is how
            // every getter reads markers[i] and markers[i+1].
            if (hash == markers[arrayPos] && offsetEquals(tag.getBuf(), content, markers[arrayPos+1])) return arrayPos+2;
        }
        return -1;
    }

    /** the number of tags in the message */
    public final int getNumTags() {
        return numtok;
    }

    /** whether the message contains the given tag */
    public final boolean hasTag(ByteTMsgTag tag) {
        return getTagIndex(tag) != -1;
    }

    // Basic access.

    /**
     * the tag value wrapped in a buffer, null if the tag is missing
     */
    public final ByteBuffer getTag(ByteTMsgTag tag) {
        int i = getTagIndex(tag);
        if (i == -1) return null;
        int[] markers = this.markers;
        int vo, vl;
        vo = markers[i++];
        vl = markers[i];
        // The buffer shares the message array, with position at the value start and limit at its
        // end.
        return ByteBuffer.wrap(content, vo, vl);
    }

    /**
     * a copy of the tag value, def if the tag is missing
     */
    public final byte[] getTag(ByteTMsgTag tag, byte[] def) {
        int i = getTagIndex(tag);
        if (i == -1) return def;
        int[] markers = this.markers;
        int vo, vl;
        vo = markers[i++];
        vl = markers[i];
        // A present but empty value yields a zero-length array, not def.
        byte[] ret = new byte[vl];
        if (vl > 0) System.arraycopy(content, vo, ret, 0, vl);
        return ret;
    }
    /**
     * copies the tag value into the given buffer and returns its length, -1 if the tag is missing
     */
    public final int getTag(ByteTMsgTag tag, byte[] into, int offs) {
        int i = getTagIndex(tag);
        if (i == -1) return -1;
        int[] markers = this.markers;
        int vo, vl;
        vo = markers[i++];
        vl = markers[i];
        // into must have room for the value from offs; 0 means an empty value, -1 a missing tag.
        if (vl > 0) System.arraycopy(content, vo, into, offs, vl);
        return vl;
    }

    // Booleans

    public final boolean getTagAsBoolean(ByteTMsgTag tag, boolean def) {
        int i = getTagIndex(tag);
        if (i == -1) return def;
        int[] markers = this.markers;
        int vo,vl;
        vo = markers[i++];
        vl = markers[i];
        if (vl == 0) return def;
        // Only the first byte decides, so "Yes" and "TRUE" give true and anything not starting
        // with Y, T, 1, N, F or 0 gives def.
        char v = (char)content[vo];
        if (v == 'Y' || v == 'T' || v == '1') return true;
        if (v == 'N' || v == 'F' || v == '0') return false;
        return def;
    }


    public final boolean getTagAsBoolean(ByteTMsgTag tag) {
        return getTagAsBoolean(tag, false);
    }

    public final Boolean getTagAsBooleanObj(ByteTMsgTag tag, Boolean def) {
        // Asking with both defaults shows whether a default was used: if the answers differ, the
        // value was missing or unrecognized, so def is returned.
        boolean t = getTagAsBoolean(tag, true);
        if (t != getTagAsBoolean(tag, false)) return def;
        return t ? Boolean.TRUE : Boolean.FALSE;
    }


    // Integers with default

    public final int getTagAsInt(ByteTMsgTag tag, int def) {
        int i = getTagIndex(tag);
        if (i == -1) return def;
        int[] markers = this.markers;
        int vo, vl;
        vo = markers[i++];
        vl = markers[i];
        if (vl == 0) return def;
        byte[] content = this.content;
        byte b = content[vo];
        int v, mulmin, limit;
        boolean negative = false;
        // A positive result may reach -Integer.MAX_VALUE before negation; a leading '-' allows
        // Integer.MIN_VALUE.
        limit = -Integer.MAX_VALUE;
        // Bytes below '0' must be a sign; a lone sign returns def. Afterwards vl holds the end
        // offset rather than the length.
        if (b < ZERO) {
            if (b == MINUS) {
                negative = true;
                limit = Integer.MIN_VALUE;
            } else {
                if (b != PLUS) return def;
            }
            if (vl == 1) return def;
            vl += vo;
            vo++;
        } else {
            vl += vo;
        }
        v  = 0;
        mulmin = INT_MULMIN;
        // accumulate negatively to cover the full range, as Integer.parseInt does
        for( ; vo < vl; vo++ ) {
            b = content[vo];
            if( b< ZERO || b>NINE )
              return def;
            if (v < mulmin) return def;
            int dig = b - ZERO;
            v = 10*v;
            // Example "2147483648": before the last digit v is -214748364, times 10 is
            // -2147483640, and that is below limit+8, so def is returned instead of overflowing.
            // "-12" gives -1 then -12, returned as is.
            if (v < limit + (dig)) return def;
            v -= dig;
        }
        return negative? v : -v;
    }

    /**
     * Same parsing as the int version, boxed so that def may be null.
     */
    public final Integer getTagAsInteger(ByteTMsgTag tag, Integer def) {
        int i = getTagIndex(tag);
        if (i == -1) return def;
        int[] markers = this.markers;
        int vo, vl;
        vo = markers[i++];
        vl = markers[i];
        if (vl == 0) return def;
        byte[] content = this.content;
        byte b = content[vo];
        int v, mulmin, limit;
        boolean negative = false;
        limit = -Integer.MAX_VALUE;
        if (b < ZERO) {
            if (b == MINUS) {
                negative = true;
                limit = Integer.MIN_VALUE;
            } else {
                if (b != PLUS) return def;
            }
            if (vl == 1) return def;
            vl += vo;
            vo++;
        } else {
            vl += vo;
        }
        v  = 0;
        mulmin = INT_MULMIN;
        for( ; vo < vl; vo++ ) {
            b = content[vo];
            if( b< ZERO || b>NINE )
              return def;
            if (v < mulmin) return def;
            int dig = b - ZERO;
            v = 10*v;
            if (v < limit + (dig)) return def;
            v -= dig;
        }
        return negative? v : -v;
    }

    // Lazy defaults


    public final int getTagAsInt(ByteTMsgTag tag) {
        // A missing tag and a stored "-1" both give -1.
        return getTagAsInt(tag, -1);
    }

    /**
     * Same algorithm as getTagAsInt with long bounds.
     */
    public final long getTagAsLong(ByteTMsgTag tag, long def) {
        int i = getTagIndex(tag);
        if (i == -1) return def;
        int[] markers = this.markers;
        int vo, vl;
        vo = markers[i++];
        vl = markers[i];
        if (vl == 0) return def;
        byte[] content = this.content;
        byte b = content[vo];
        long v, mulmin, limit;
        boolean negative = false;
        limit = -Long.MAX_VALUE;
        if (b < ZERO) {
            if (b == MINUS) {
                negative = true;
                limit = Long.MIN_VALUE;
            } else {
                if (b != PLUS) return def;
            }
            if (vl == 1) return def;
            vl += vo;
            vo++;
        } else {
            vl += vo;
        }
        v = 0;
        mulmin = LONG_MULMIN;
        for( ; vo < vl; vo++ ) {
            b = content[vo];
            if( b< ZERO || b>NINE )
              return def;
            if (v < mulmin) return def;
            long dig = b - ZERO;
            v = 10*v;
            if (v < limit + dig) return def;
            v -= dig;
        }
        return negative? v : -v;

    }


    public final Long getTagAsLong(ByteTMsgTag tag, Long def) {
        int i = getTagIndex(tag);
        if (i == -1) return def;
        int[] markers = this.markers;
        int vo,vl;
        vo = markers[i++];
        vl = markers[i];
        if (vl == 0) return def;
        byte[] content = this.content;
        byte b = content[vo];
        long v, mulmin, limit;
        boolean negative = false;
        limit = -Long.MAX_VALUE;
        if (b < ZERO) {
            if (b == MINUS) {
                negative = true;
                limit = Long.MIN_VALUE;
            } else {
                if (b != PLUS) return def;
            }
            if (vl == 1) return def;
            vl += vo;
            vo++;
        } else {
            vl += vo;
        }
        v = 0;
        mulmin = LONG_MULMIN;
        for( ; vo < vl; vo++ ) {
            b = content[vo];
            if( b< ZERO || b>NINE )
              return def;
            if (v < mulmin) return def;
            long dig = b - ZERO;
            v = 10*v;
            if (v < limit + dig) return def;
            v -= dig;
        }
        return negative? v : -v;
    }


    public final long getTagAsLong(ByteTMsgTag tag) {
        return getTagAsLong(tag, -1L);
    }
    // Chars


    public final char getTagAsChar(ByteTMsgTag tag, char def) {
        int i = getTagIndex(tag);
        if (i == -1) return def;
        int[] markers = this.markers;
        int vo,vl;
        vo = markers[i++];
        vl = markers[i];
        if (vl == 0) return def;
        // UTF single character, or empty
        int v = content[vo] & 0xFF;
        if (v < 128) return (char)v;
        // multi-byte decode
        CharBuffer cb = UTF8.decode(ByteBuffer.wrap(content, vo, vl));
        if (cb.length() == 0) return def;
        return cb.charAt(0);
    }

    public final Character getTagAsCharacter(ByteTMsgTag tag, Character def) {
        // The delimiter serves as the sentinel for a missing or empty value.
        char c = getTagAsChar(tag, (char)delim);
        if (c == delim) return def;
        return c;
    }


    // bytes


    public final Byte getTagAsByte(ByteTMsgTag tag, Byte def) {
        int i = getTagIndex(tag);
        if (i == -1) return def;
        int[] markers = this.markers;
        int vo,vl;
        vo = markers[i++];
        vl = markers[i];
        if (vl == 0) return def;
        // Returns the raw first byte, not a parsed number: "12" gives the byte for '1'.
        return content[vo];
    }

    public final byte getTagAsByte(ByteTMsgTag tag, byte def) {
        int i = getTagIndex(tag);
        if (i == -1) return def;
        int[] markers = this.markers;
        int vo,vl;
        vo = markers[i++];
        vl = markers[i];
        if (vl == 0) return def;
        return content[vo];
    }

    public final byte getTagAsByte(ByteTMsgTag tag) {
        return getTagAsByte(tag, (byte)-1);
    }

    // doubles & floats

    public final Double getTagAsDouble(ByteTMsgTag tag, Double def) {
        int i = getTagIndex(tag);
        if (i == -1) return def;
        int[] markers = this.markers;
        int vo,vl;
        vo = markers[i++];
        vl = markers[i];
        if (vl == 0) return def;
        // The whole value is decoded and parsed, so forms Double.valueOf accepts, such as "1e3",
        // also work.
        String s = new String(content, vo, vl, UTF8);
        try {
            return Double.valueOf(s);
        } catch(NumberFormatException e) {
            return def;
        }
    }

    public final double getTagAsDouble(ByteTMsgTag tag, double def) {
        int i = getTagIndex(tag);
        if (i == -1) return def;
        int[] markers = this.markers;
        int vo,vl;
        vo = markers[i++];
        vl = markers[i];
        if (vl == 0) return def;
        String s = new String(content, vo, vl, UTF8);
        try {
            return Double.parseDouble(s);
        } catch(NumberFormatException e) {
            return def;
        }
    }

    public final double getTagAsDouble(ByteTMsgTag tag) {
        return getTagAsDouble(tag, -1.D);
    }


    // Date objects


    public final Date getTagAsDate(ByteTMsgTag tag) {
        // A missing, empty or non-numeric value gives the current time.
        long v = getTagAsLong(tag, System.currentTimeMillis());
        return new Date(v);
    }


    public final Date getTagAsDate(ByteTMsgTag tag, Date def) {
        // -1 is the sentinel, so a stored "-1" also yields def.
        long v = getTagAsLong(tag, -1L);
        if (v == -1L) return def;
        return new Date(v);
    }

    /**
     * return null if the tag is missing, empty or not numeric
     */
    public final Date getTagAsDateOrNull(ByteTMsgTag tag) {
        // The boxed null default tells a missing value apart from any stored number, including -1.
        Long v = getTagAsLong(tag, null);
        if (v == null) return null;
        return new Date(v.longValue());
    }

    public final java.sql.Date getTagAsSQLDate(ByteTMsgTag tag, java.sql.Date def) {
        long v = getTagAsLong(tag, -1L);
        if (v == -1L) return def;
        return new java.sql.Date(v);
    }


    public final Time getTagAsSQLTime(ByteTMsgTag tag, Time def) {
        long v = getTagAsLong(tag, -1L);
        if (v == -1L) return def;
        return new Time(v);
    }

    // binary data


    public final byte[] getTagAsEscapedBytes(ByteTMsgTag tag) {
        throw new UnsupportedOperationException("Alex is very lazy" + tag);
    }



    // Other.

    /**
     * Check if this message is a particular command.
     */
    public final boolean isCmd(byte[] cmd) {
        int cl = cmd.length;
        // The length must equal the command length exactly, so a shorter prefix of the command
        // never matches.
        return cl == cmdlen && offsetEquals(cmd, content, 0);
    }


    @Override
    public final String toString() {
        byte[] content = this.content;
        int[] markers = this.markers;
        StringBuilder sb = new StringBuilder(256);
        sb.append("[CMD=");
        sb.append(new String(content, 0, cmdlen, UTF8));
        int arrayPos, tl, to, vo, vl, c;
        for(arrayPos = 0, c = 0; c < numtok; c++) {
            // The low byte of the hash entry is the name length.
            tl = markers[arrayPos++] & 0xFF;
            to = markers[arrayPos++];
            vo = markers[arrayPos++];
            vl = markers[arrayPos++];
            sb.append(';');
            sb.append(new String(content, to, tl, UTF8));
            sb.append('=');
            sb.append((vl != 0)? new String(content, vo, vl, UTF8) : "");
        }
        sb.append(']');
        return sb.toString();
    }

}
