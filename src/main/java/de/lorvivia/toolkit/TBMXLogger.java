package de.lorvivia.toolkit;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.nio.charset.Charset;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

/**
 * This logger class sends its records as UDP datagrams to a logserver.
 * 
 * You can configure instances of this class through
 * system properties passed as -D options on the java
 * command line. Supported options are:
 * 
 * tbmx.logserver.host: The hostname where to send the logdata to;
 *                      default is localhost
 * tbmx.logserver.port: The port on which the logserver is reachable,
 *                      default is 40404
 * tbmx.logserver.logsuffix: String to append to the logger base-id (for
 *                           example if you start multiple instances of
 *                           a daemon against the same logserver)
 * tbmx.logserver.level: The lowest log level to log to the logserver,
 *                       default is FINEST
 * tbmx.logserver.console.level: The lowest log level to log to the
 *                               system console, default is INFO
 * tbmx.logserver.queuesize: How many queue entries can be buffered
 *                           before logging blocks, default is 100000
 * 
 * This is the format of the log data:
 * <log id="..." ts="..." class="..." tid="..." level="finest">message</log>
 * 
 * If no class information is passed the class attribute is omitted:
 * <log id="..." ts="..." tid="..." level="finest">message</log>
 */
public class TBMXLogger extends Logger {
   private static final Charset UTF8 = Charset.forName("UTF-8");
   private static final String NL = System.getProperty("line.separator");

   /**
    * The array is indexed directly by Level.intValue(), so only the seven standard levels have an
    * entry; any other level value leaves a null entry or runs past the end in log.
    */
   private static final String[] LOGMID = new String[Level.SEVERE.intValue()+1];
   
   static {
      LOGMID[Level.SEVERE.intValue()] = "\" level=\"severe\">" + NL;
      LOGMID[Level.WARNING.intValue()] = "\" level=\"warning\">" + NL;
      LOGMID[Level.INFO.intValue()] = "\" level=\"info\">" + NL;
      LOGMID[Level.CONFIG.intValue()] = "\" level=\"config\">" + NL;
      LOGMID[Level.FINE.intValue()] = "\" level=\"fine\">" + NL;
      LOGMID[Level.FINER.intValue()] = "\" level=\"finer\">" + NL;
      LOGMID[Level.FINEST.intValue()] = "\" level=\"finest\">" + NL;
   }
   
   private static final String LOGSFX = NL + "</log>" + NL;
   
   private static final long TZ_OFFSET;
   private static final long DAY_START;
   private static final String[] DAYS;
   private static final String[] TWO_DIGIT;
   private static final String[] TWO_DIGIT_NC;
   private static final String[] THREE_DIGIT;
   
   static {
      long now = System.currentTimeMillis();
      // The offset is taken once at class load, so a daylight saving change later shifts every
      // timestamp by the change until restart.
      TZ_OFFSET = TimeZone.getDefault().getOffset(now);
      
      SimpleDateFormat sdf = new SimpleDateFormat("yyyy:MM:dd:", Locale.US);
      // Midnight of the current day in local time, in epoch millis; DAYS[0] is that day and the
      // table covers 365 days from there.
      long javastart = now - (now + TZ_OFFSET) % 86400000L;
      // After 365 days of uptime the day index in log runs past this table and logging fails with
      // an index exception.
      DAYS = new String[365];
      for(int i=0;i!=365;i++) {
         DAYS[i] = sdf.format(new Date(javastart + 86400000L * i));
      }
      
      // Stored in seconds because Clock time values are compared as seconds in log and
      // addSQLDateTime.
      DAY_START = javastart / 1000L;
      
      // Uses the default locale, so the digit strings follow that locale's digits.
      NumberFormat nf = NumberFormat.getInstance();
      nf.setMinimumIntegerDigits(2);
      nf.setMaximumFractionDigits(0);
      TWO_DIGIT = new String[60];
      for(int i=0;i!=60;i++) {
         TWO_DIGIT[i] = nf.format(i) + ":";
      }

      TWO_DIGIT_NC = new String[60];
      for(int i=0;i!=60;i++) {
         TWO_DIGIT_NC[i] = nf.format(i);
      }

      nf.setMinimumIntegerDigits(3);
      THREE_DIGIT = new String[1000];
      for(int i=0;i!=1000;i++) {
         THREE_DIGIT[i] = nf.format(i);
      }
   }

   /**
    * Add an SQL compatible date/time to a stringbuffer (to be used by sub-classes)
    * @param sb the stringbuffer to modify.
    * @return the epoch milliseconds of the time appended.
    */
   public static long addSQLDateTime(StringBuilder sb) {
      long[] now = Clock.javaTime();
      // Example: 3725 seconds after DAY_START gives day 0, h 1, m 2, s 5, so the output ends in
      // "01:02:05".
      long sinceStart = now[0] - DAY_START;
      int day = (int)(sinceStart / 86400L);
      int s = (int)(sinceStart - (day * 86400L));
      int h = s / 3600;
      s = s - h*3600;
      int m = s / 60;
      s = s - m*60;
      sb.append(DAYS[day]);
      sb.append(TWO_DIGIT[h]);
      sb.append(TWO_DIGIT[m]);
      sb.append(TWO_DIGIT_NC[s]);
      // now[0] is in seconds, so this returns whole seconds scaled to millis with no sub-second
      // part.
      return now[0]*1000L;
   }
   
   /**
    * Create and configure a logger of this class (from System.properties).
    * @param logid the logger id.
    * @return the configured logger.
    */
   public static TBMXLogger setup(String logid) {
      String logsuffix = System.getProperty("tbmx.logserver.logsuffix");
      if (logsuffix != null) logid = logid + '.' + logsuffix;
      TBMXLogger l = new TBMXLogger(logid);
      // Must run before the first log call, since log puts to the static queue, which stays null
      // until the writer is started.
      startLogWriter();

      String levelspec = System.getProperty("tbmx.logserver.level", "FINEST");
      // Level.parse throws IllegalArgumentException for an unknown name, so a bad property stops
      // setup.
      l.setLevel(Level.parse(levelspec));
      String consolespec = System.getProperty("tbmx.logserver.console.level", "INFO");
      l.setConsoleLevel(Level.parse(consolespec));

      return l;
   }

   //#########################################################################
   /**
    * Separate thread used to write log records to the logserver.
    */
   private static final class LogWriter implements Runnable {
      private final DatagramSocket ds;
      private final DatagramPacket dp;
      private final LinkedBlockingQueue<byte[]> writeQueue;
      
      protected LogWriter(LinkedBlockingQueue<byte[]> queue) throws SocketException {
         this.writeQueue = queue;
         String lsHost = System.getProperty("tbmx.logserver.host", "localhost");
         int lsPort = Integer.getInteger("tbmx.logserver.port", 40404);
         InetSocketAddress sa = new InetSocketAddress(lsHost, lsPort);
         ds = new DatagramSocket();
         ds.connect(sa);
         // The initial 4096-byte buffer is replaced per record by setData, so it only matters
         // until the first send.
         dp = new DatagramPacket(new byte[4096], 4096, sa);
      }
      
      @Override
      public void run() {
         while (true) {
            try {
               // Blocks until a record arrives; interrupts are swallowed so the loop never ends
               // and the daemon flag lets the JVM exit anyway.
               byte[] data = writeQueue.take();
               dp.setData(data);
               ds.send(dp);
            } catch (java.lang.InterruptedException ie) {
               // Intentionally empty...
            } catch (IOException ioe) {
               // A failed send drops that record and moves on to the next one.
               ioe.printStackTrace(System.err);
            }
         }
      }
      
   }
   //#########################################################################

   private final String logpfx;
   private final ThreadLocal<StringBuilder> tsb;
   private final ThreadLocal<String> ttid;
   private int level;
   private int consoleLevel;
   private final boolean useNativeTime;
   
   /**
    * Create a new direct logger.
    * @param logid - the log id
    */
   protected TBMXLogger(String logid) {
      // No name and no resource bundle are passed to Logger, so this logger is not registered with
      // the LogManager.
      super(null, null);
      logpfx = "<log id=\"" + logid + "\" ts=\"";
      tsb = new ThreadLocal<StringBuilder>();
      ttid = new ThreadLocal<String>();
      // consoleLevel is not set here and stays 0, so a logger built without setup prints every
      // record to the console.
      level = Level.FINEST.intValue();
      
      boolean useNativeTime;
      // A probe call: if the native library cannot be linked, every log call falls back to Java
      // time.
      try {
         Clock.nativeTime();
         useNativeTime = true;
      } catch (java.lang.UnsatisfiedLinkError ule) {
         useNativeTime = false;
      }
      this.useNativeTime = useNativeTime;
   }

   //#########################################################################
   // TBMXLogger specific
   //#########################################################################

   /**
    * The output queue from the loggers to the log writer.
    */
   private static LinkedBlockingQueue<byte[]> queue;

   /**
    * Start the queue writer instance.
    */
   @SuppressWarnings("resource")
   private static void startLogWriter() {
      synchronized(TBMXLogger.class) {
         // Only the first instance starts the log writer.
         if (queue != null) return;
         // The queue is bounded, so once it is full log blocks in put until the writer catches up.
         queue = new LinkedBlockingQueue<byte[]>(Integer.getInteger("tbmx.logserver.queuesize", 100000));
         try {
            LogWriter w = new LogWriter(queue);
            Thread t = new Thread(w, "LogWriterThread");
            t.setDaemon(true);
            t.start();
         } catch (SocketException se) {
            throw new RuntimeException("TBMXLogger initialisation failed", se);
         }
      }
   }

   /**
    * Only waits until the writer has taken every record; the last one taken may still be sending.
    * Calling this before any setup throws a NullPointerException.
    */
   public static void drainQueue() {
      while (!queue.isEmpty()) {
         try {
            Thread.sleep(10);
         } catch (java.lang.InterruptedException ie) {}
      }
   }

   /** 
    * Write a record to the logserver and/or to the console.
    * @param level the log level.
    * @param cl the class that called log
    * @param msg the log message
    * @param thrown the throwable that should be logged (or null).
    */
   public void log(Level level, Class<?> cl, String msg, Throwable thrown) {
      int iLevel = level.intValue();
      if (iLevel < this.level) {
         return;
      }
      
      // Messages longer than 1536 characters are split into multiple log
      // messages; the throwable is only attached to the last one.
      int msgLen = msg.length();
      // Example: 4000 chars gives chunks 0-1535 and 1536-3071, and 3072-3999 goes last with the
      // throwable.
      if (msgLen > 1536) {
         int l = msg.length();
         int i = 0;
         for (; i < l-1536; i+=1536) {
            log(level, cl, msg.substring(i, i+1536), null);
         }
         log(level, cl, msg.substring(i), thrown);
         return;
      }

      
      long[] now;
      if (useNativeTime) {
         now = Clock.nativeTime();
      } else {
         now = Clock.javaTime();
      }
      long sinceStart = now[0] - DAY_START;
      int day = (int)(sinceStart / 86400L);
      int s = (int)(sinceStart - (day * 86400L));
      int h = s / 3600;
      s = s - h*3600;
      int m = s / 60;
      s = s - m*60;
      // now[1] is divided down twice, so it is taken to be nanoseconds within the second; e.g.
      // 123456789 gives ms 123 and us 456.
      int us = (int)(now[1] / 1000L);
      int ms = us / 1000;
      us = us - ms*1000;

      StringBuilder sb = tsb.get();
      if (sb == null) {
         sb = new StringBuilder(4096);
         tsb.set(sb);
      } else {
         // Reuses the per-thread buffer; each thread keeps its own, so calls on different threads
         // do not share state.
         sb.delete(0, Integer.MAX_VALUE);
      }
      sb.append(logpfx);
      sb.append(DAYS[day]);
      sb.append(TWO_DIGIT[h]);
      sb.append(TWO_DIGIT[m]);
      sb.append(TWO_DIGIT[s]);
      sb.append(THREE_DIGIT[ms]);
      sb.append(THREE_DIGIT[us]);
      if (cl != null) {
         sb.append("\" class=\"");
         sb.append(cl.getName());
      }
      String tid = ttid.get();
      if (tid == null) {
         // Cached per thread, holding the closing quote of the previous attribute and the tid
         // attribute.
         tid = "\" tid=\"" + Thread.currentThread().getId();
         ttid.set(tid);
      }
      sb.append(tid);
      sb.append(LOGMID[iLevel]);
      // The message is appended as is, with no XML escaping.
      sb.append(msg);
      if (thrown != null) {
         StringWriter sw = new StringWriter();
         PrintWriter pw = new PrintWriter(sw);
         thrown.printStackTrace(pw);
         pw.close();
         sb.append(NL);
         sb.append(sw.toString());
      }
      sb.append(LOGSFX);
      String st = sb.toString();
      
      if (iLevel >= consoleLevel) {
         // The console receives only the message, without timestamp or level.
         System.err.println(msg);
         if (thrown != null) thrown.printStackTrace();
      }
      
      try {
         // If interrupted while waiting for queue space, the record is dropped.
         queue.put(st.getBytes(UTF8));
      } catch (java.lang.InterruptedException ie) {
      }
   }

   //#########################################################################
   // TBMXLogger specific - private test logger
   //#########################################################################

   /**
    * A logger that writes to standard output.
    */
   private static final class TestLogger extends TBMXLogger {
      public TestLogger() {
         super("testlogger");
      }

      @Override
      public void log(Level level, Class<?> cl, String msg, Throwable thrown) {
         System.out.println(level.toString() + ": " + msg);
         if (thrown != null) thrown.printStackTrace(System.out);
      }
   }
 
   /**
    * Get a test logger from outside the class.
    * @return the test logger.
    */
   public static TBMXLogger getTestLogger() {
      return new TestLogger(); 
   }
   
   //#########################################################################
   // Level settings
   //#########################################################################

   @Override
   public void setLevel(Level level) {
      this.level = level.intValue();
   }

   public void setConsoleLevel(Level level) {
      this.consoleLevel = level.intValue();
   }

   //#########################################################################
   // Overwritten Logger methods
   //#########################################################################

   @Override
   public boolean isLoggable(Level level) {
      return level.intValue() >= this.level;
   }
   
   /**
    * Direct log call.
    */
   @Override
   public void log(Level level, String msg) {
      log(level, null, msg, null);
   }

   /**
    * Direct log call.
    */
   @Override
   public void log(Level level, String msg, Throwable thrown) {
      log(level, null, msg, thrown);
   }
   
   @Override
   public void severe(String msg) {
      log(Level.SEVERE, null, msg, null);
   }

   @Override
   public void warning(String msg) {
      log(Level.WARNING, null, msg, null);
   }
   
   @Override
   public void info(String msg) {
      log(Level.INFO, null, msg, null);
   }

   @Override
   public void config(String msg) {
      log(Level.CONFIG, null, msg, null);
   }

   @Override
   public void fine(String msg) {
      log(Level.FINE, null, msg, null);
   }

   @Override
   public void finer(String msg) {
      log(Level.FINER, null, msg, null);
   }

   @Override
   public void finest(String msg) {
      log(Level.FINEST, null, msg, null);
   }

   @Override
   public void log(LogRecord record) {
      // Only level, raw message and throwable are used; parameters and source class are ignored.
      log(record.getLevel(), record.getMessage(), record.getThrown());
   }

}
