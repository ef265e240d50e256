package de.lorvivia.toolkit;

import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.text.NumberFormat;
import java.util.Date;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

public class TMsg implements Cloneable {
   private final static Logger L = Logger.getLogger(TMsg.class.getName());

   /**
    * Default tag delimiter
    */
   public final static char DEFAULT_TAG_DELIMITER = (char) 2;
   
   /**
    * When setting FS we cannot use FS, <cr> or <nl>. The default
    * char if this occurs is a whitespace.
    */
   private final static char DEFAULT_FORBIDDEN_CHAR_REPLACEMENT = ' ';

   /**
    * Holds the whole message; tags are appended with fs between them.
    */
   private StringBuilder sb = new StringBuilder(256);

   private char fs;
   /**
    * False only for a message built with the no-arg constructor until the first tag or
    * setFullMsg; then the first tag gets no leading delimiter.
    */
   private boolean dodelim;

   // We use the same numberFormat within all TMsg objects cause
   // the initialisation of a NumberFormat object is time consuming.
   private static NumberFormat nf = NumberFormat.getInstance(Locale.US);
   static {
      nf.setGroupingUsed(false);
      nf.setMaximumFractionDigits(4);
   }

   /**
    * With this constructor fs stays char 0 until setFullMsg or other use; tags added later are
    * then joined by char 0.
    */
   public TMsg() {
   }

   public TMsg(final String cmd) {
      this();
      sb.append(cmd);
      dodelim = true;
      fs = DEFAULT_TAG_DELIMITER;
   }

   public TMsg(final String cmd, final char fs) {
      this();
      sb.append(cmd);
      dodelim = true;
      this.fs = fs;
   }

   public TMsg(final int val, final char fs) {
      this();
      sb.append(val);
      dodelim = true;
      this.fs = fs;
   }

   @Override
   public TMsg clone() {
      try {
         final TMsg clone = (TMsg) super.clone();
         // The builder is copied so that tags added to the clone do not change this message.
         clone.sb = new StringBuilder(sb.toString());
         return clone;
      } catch (final CloneNotSupportedException e) {
         return null;
      }
   }

   @Override
   public String toString() {
      return sb.toString();
   }

   public boolean contentEquals(final Object o) {
      if (o == null) {
         return false;
      }
      return o.toString().contentEquals(sb);
   }

   public void addTag(final String id, final String val) {
      if (!dodelim) {
         dodelim = true;
      } else {
         sb.append(fs);
      }
      sb.append(id);
      sb.append('=');
      if (val != null) {
         sb.append(val);
      }
   }

   /**
    * Add not NULL This procedure puts a tag only if the value to set is not
    * null or empty.
    * 
    * @param id - the tag id
    * @param val - the value
    */
   public void addTagNN(final String id, final String val) {
      if ((val == null) || (val.length() == 0)) {
         return;
      }
      if (!dodelim) {
         dodelim = true;
      } else {
         sb.append(fs);
      }
      sb.append(id);
      sb.append('=');
      sb.append(val);
   }

   /**
    * See addTag. This method replaces all possible forbidden characters, so
    * that the value cannot be misinterpreted on the receiving side. Otherwise
    * addTag could have issues, but as we expect only perfect clients and
    * servers we have the need to call this procedure only in special cases.
    *
    * @param id - the Tag Id to set
    * @param val - the value
    */
   public void addTagReplaceForbiddenChars(final String id, final String val) {
      if (val == null) {
         addTag(id, val);
         return;
      }
      final StringBuilder sb = new StringBuilder(val);
      for (int i = 0; i < val.length(); i++) {
         final char c = sb.charAt(i);
         // Replaces the delimiter and line breaks so the value cannot split a tag or end the line.
         if ((c == fs) || (c == '\r') || (c == '\n')) {
            sb.setCharAt(i, DEFAULT_FORBIDDEN_CHAR_REPLACEMENT);
         }
      }
      addTag(id, sb.toString());
   }

   /**
    * Add not NULL This procedure puts a tag only if the value to set is not
    * null or empty.
    *
    * @param id - the tag id
    * @param val - the value
    */
   public void addTagNNReplaceForbiddenChars(final String id, final String val) {
      if ((val == null) || val.isEmpty()) {
         return;
      }
      addTagReplaceForbiddenChars(id, val);
   }

   /**
    * See addTag. This method replaces all possible forbidden characters, so
    * that the value cannot be misinterpreted on the receiving side. Otherwise
    * addTag could have issues, but as we expect only perfect clients and
    * servers we have the need to call this procedure only in special cases.
    *
    * @param id - the Tag Id to set
    * @param val - the value
    */
   public void addTagReplaceForbiddenChars(final String id, final Object val) {
      addTagReplaceForbiddenChars(id, val == null ? (String) null : String.valueOf(val));
   }

   /**
    * Add not NULL This procedure puts a tag only if the value to set is not
    * null or empty.
    *
    * @param id - the tag id
    * @param val - the value
    */
   public void addTagNNReplaceForbiddenChars(final String id, final Object val) {
      if (val == null) {
         return;
      }
      final String str = String.valueOf(val);
      if (str.isEmpty()) {
         return;
      }
      addTagReplaceForbiddenChars(id, str);
   }

   public void addTag(final String id, final byte[] val) {
      // Each byte is mapped to one char of 0-255; the delimiter, CR, LF and backslash become
      // two-char escapes, hence the doubled capacity.
      final StringBuilder sb = new StringBuilder(val.length * 2);
      for (int i = 0; i < val.length; i++) {
         // Compares a signed byte with fs, so a delimiter above 127 never matches here.
         if (val[i] == fs) {
            sb.append("\\d");
         } else if (val[i] == '\r') {
            sb.append("\\r");
         } else if (val[i] == '\n') {
            sb.append("\\n");
         } else if (val[i] == '\\') {
            sb.append("\\\\");
         } else {
            sb.append((char) (val[i] & 0xff));
         }
      }
      addTag(id, sb.toString());
   }

   public void addTagBS(final String id, final String val) {
      if (val == null) {
         return;
      }
      try {
         // UTF-8 is always supported, so the catch is not reached in practice.
         addTag(id, val.getBytes("UTF-8"));
      } catch (final UnsupportedEncodingException uee) {
         L.log(Level.SEVERE, "THROW", uee);
      }
   }

   public void addTag(final String id, final char val) {
      if (!dodelim) {
         dodelim = true;
      } else {
         sb.append(fs);
      }
      sb.append(id);
      sb.append('=');
      sb.append(val);
   }

   public void addTag(final String id, final int val) {
      if (!dodelim) {
         dodelim = true;
      } else {
         sb.append(fs);
      }
      sb.append(id);
      sb.append('=');
      sb.append(val);
   }

   public void addTag(final String id, final long val) {
      if (!dodelim) {
         dodelim = true;
      } else {
         sb.append(fs);
      }
      sb.append(id);
      sb.append('=');
      sb.append(val);
   }

   public void addTag(final String id, final double val) {
      if (!dodelim) {
         dodelim = true;
      } else {
         sb.append(fs);
      }
      sb.append(id);
      sb.append('=');
      // The shared format is not thread safe, so every use locks on it.
      synchronized (nf) {
         sb.append(nf.format(val));
      }
   }

   public void addTag(final String id, final double val, final int maximumFractionDigits) {
      if (!dodelim) {
         dodelim = true;
      } else {
         sb.append(fs);
      }
      sb.append(id);
      sb.append('=');
      synchronized (nf) {
         // Changes the shared format only inside the lock and resets it to the default 4 before
         // releasing it.
         if (maximumFractionDigits != 4) {
            nf.setMaximumFractionDigits(maximumFractionDigits);
         }
         sb.append(nf.format(val));
         if (maximumFractionDigits != 4) {
            nf.setMaximumFractionDigits(4);
         }
      }
   }

   // If any other object is added - for example a latency value -
   // then toString of this object is directly transformed into
   // a string and added to the tmsg object.
   public void addTag(final String id, final Object val) {
      if (!dodelim) {
         dodelim = true;
      } else {
         sb.append(fs);
      }

      sb.append(id);
      sb.append('=');

      if (val != null) {
         sb.append(val);
      }
   }

   // If any other object is added - for example a latency value -
   // then toString of this object is directly transformed into
   // a string and added to the tmsg object.
   public void addTagNN(final String id, final Object val) {
      if (val == null) {
         return;
      }
      if (!dodelim) {
         dodelim = true;
      } else {
         sb.append(fs);
      }

      sb.append(id);
      sb.append('=');
      sb.append(val);
   }

   public void addTag(final String id, final boolean val) {
      if (!dodelim) {
         dodelim = true;
      } else {
         sb.append(fs);
      }
      sb.append(id);
      sb.append('=');
      if (val) {
         sb.append("Y");
      } else {
         sb.append("N");
      }
   }

   public void addTag(final String id, final Date date) {
      if (!dodelim) {
         dodelim = true;
      } else {
         sb.append(fs);
      }
      sb.append(id);
      sb.append('=');
      // Written as epoch millis; a null date throws a NullPointerException here.
      sb.append(date.getTime());
   }

   /**
    * Write the message as one line to the given writer.
    * @param pw PrinterWriter to use as output
    */
   public void send(final PrintWriter pw) {
      // println adds the line end, which is why values must not contain CR or LF.
      pw.println(sb);
   }

   /**
    * Dump the current message.
    */
   public void dumpMsg() {
      L.info(sb.toString().replace(fs, ' '));
   }

   /**
    * Set the whole message
    * @param msg the message
    */
   public void setFullMsg(final String msg) {
      // Replaces the contents; later tags follow the message with a delimiter.
      sb = new StringBuilder(msg);
      dodelim = true;
      if (fs == (char) 0) {
         fs = DEFAULT_TAG_DELIMITER;
      }
   }
}
