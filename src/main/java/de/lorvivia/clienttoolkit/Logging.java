/*
 * Sets up java.util.logging for a group of package roots. It removes the console handlers from the
 * root logger, sets each root to CONFIG, and reads optional configuration first from a file, then
 * from a string. It then gives the roots a stdout handler for records below WARNING, a stderr
 * handler for WARNING and above, and a dated log file, all using one fixed-column formatter.
 * initFileHandler needs the logDir that initLogging sets first.
 */
package de.lorvivia.clienttoolkit;

import de.lorvivia.toolkit.Utility;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.logging.ConsoleHandler;
import java.util.logging.FileHandler;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

public class Logging {
    private static final Logger L = Logger.getLogger(Logging.class.getName());

    /**
     * Old logs are pruned only while both limits are exceeded: more than 40 MiB (41,943,040 bytes)
     * in total and more than 10 files.
     */
    private static final int ALLOWED_LOG_SIZE = 40*1024*1024;
    private static final int ALLOWED_LOG_COUNT = 10;

    private static File logDir = null;

    /**
     * mkdir's result is not checked, so an existing Logs folder is simply reused.
     */
    public static File createLogDir(File appDir) {
        logDir = new File(appDir, "Logs");
        logDir.mkdir();
        return logDir;
    }

    /**
     * Returns a copy of the root logger's handlers as they were on entry, including the console
     * handlers removed here.
     */
    public static Handler[] initLogging(File logDir, String[] packageRoots, String loggingProperties, String loggingPropertiesFile) {
        Logging.logDir = logDir;
        java.util.logging.Logger rootLogger = LogManager.getLogManager().getLogger("");
        Handler[] oldHandlers = rootLogger.getHandlers().clone();
        for (Handler h : oldHandlers) {
            if (h instanceof ConsoleHandler) {
                rootLogger.removeHandler(h);
            }
        }
        for (String packageRoot : packageRoots) {
            Logger logger = Logger.getLogger(packageRoot);
            logger.setLevel(Level.CONFIG);
        }

        if (loggingPropertiesFile != null) {
            try {
                LogManager.getLogManager().readConfiguration(new FileInputStream(loggingPropertiesFile));
            } catch (Exception e) {
                L.log(Level.WARNING, "THROW", e);
            }
        }
        // The string is read after the file and encoded as ISO-8859-1, the encoding that
        // Properties loading expects.
        if (loggingProperties != null) {
            try {
                LogManager.getLogManager().readConfiguration(new ByteArrayInputStream(loggingProperties.getBytes("ISO-8859-1")));
            } catch (Exception e) {
                L.log(Level.WARNING, "THROW", e);
            }
        }

        ConsoleHandler errHandler = new ConsoleHandler();
        errHandler.setLevel(Level.WARNING);
        // ConsoleHandler sets its stream to System.err when it is built; this override sends this
        // handler's output to System.out instead.
        ConsoleHandler outHandler = new ConsoleHandler() {
            @Override
            protected synchronized void setOutputStream(OutputStream out) {
                super.setOutputStream(System.out);
            }

            @Override
            public void publish(LogRecord record) {
                // errHandler prints records at WARNING and above, so dropping them here makes each
                // record reach the console only once.
                if (record.getLevel().intValue() >= Level.WARNING.intValue()) {
                    return;
                }
                super.publish(record);
            }
        };
        outHandler.setLevel(Level.ALL);
        // Pads the line with spaces up to character positions 29, 92 and 100, giving columns for
        // time and thread id, class and method, level, and message. A long class and method name
        // pushes the later columns to the right. The message is written raw, with each parameter
        // on its own line in braces. Lines end in CRLF.
        class TBMXLogFormatter extends Formatter {
            public String format(LogRecord record) {
                StringWriter sw = new StringWriter(150);
                PrintWriter pw = new PrintWriter(sw);

                pw.append(Utility.formatDateUTC(new Date(record.getMillis())));
                pw.append(' ');
                pw.append(Integer.toString(record.getThreadID()));
                pw.append(' ');
                while (sw.getBuffer().length() < 29) {
                    pw.append(' ');
                }
                pw.append(record.getSourceClassName());
                pw.append(' ');
                pw.append(record.getSourceMethodName());
                pw.append(' ');
                while (sw.getBuffer().length() < 92) {
                    pw.append(' ');
                }
                pw.append(record.getLevel().getName());
                pw.append(' ');
                while (sw.getBuffer().length() < 100) {
                    pw.append(' ');
                }
                pw.append(record.getMessage());
                pw.append("\r\n");
                Throwable t = record.getThrown();
                if (t != null) {
                    t.printStackTrace(pw);
                }
                Object[] params = record.getParameters();
                if (params != null) {
                    for (Object param : params) {
                        pw.append("{" + param + "}\r\n");
                    }
                }
                pw.close();
                return sw.toString();
            }
        }
        TBMXLogFormatter logFormatter = new TBMXLogFormatter();
        outHandler.setFormatter(logFormatter);
        errHandler.setFormatter(logFormatter);
        for (String packageRoot : packageRoots) {
            java.util.logging.Logger logger = Logger.getLogger(packageRoot);
            logger.addHandler(errHandler);
            logger.addHandler(outHandler);
        }

        Handler fileHandler = initFileHandler();
        if (fileHandler != null) {
            fileHandler.setFormatter(logFormatter);
            for (String packageRoot : packageRoots) {
                java.util.logging.Logger logger = Logger.getLogger(packageRoot);
                logger.addHandler(fileHandler);
            }
        }

        return oldHandlers;
    }

    private static Handler initFileHandler() {
        // This is the local date; files starting with it (today's logs) are never counted or
        // deleted.
        String dateStr = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        FileHandler fileHandler = null;
        int uniquifier = 0;
        try {
            File[] logFiles = logDir.listFiles();
            // Names begin with yyyy-MM-dd, so sorting by name puts the oldest logs first. Entries
            // that are not older .log files are set to null.
            Arrays.sort(logFiles);
            long totalSize = 0;
            int logCount = 0;
            for (int i = 0; i < logFiles.length; i++) {
                if (logFiles[i].getName().endsWith(".log") && !logFiles[i].getName().startsWith(dateStr)) {
                    logCount++;
                    totalSize += logFiles[i].length();
                } else {
                    logFiles[i] = null;
                }
            }
            for (int fileNum = 0; fileNum < logFiles.length; fileNum++) {
                // Stops once either limit holds. For example, 14 logs of 5 MiB each (70 MiB) lose
                // the four oldest, leaving 10 files and 50 MiB.
                if (totalSize <= ALLOWED_LOG_SIZE || logCount <= ALLOWED_LOG_COUNT) {
                    break;
                }
                if (logFiles[fileNum] != null) {
                    totalSize -= logFiles[fileNum].length();
                    logCount--;
                    L.info("Automatically deleting old log file: " + logFiles[fileNum]);
                    logFiles[fileNum].delete();
                }
            }
            // The folder is listed and sorted again, so the lock check sees the deletions and
            // binarySearch gets the sorted array it needs.
            logFiles = logDir.listFiles();
            Arrays.sort(logFiles);
            for (int i = 0; i < logFiles.length; i++) {
                String filename = logFiles[i].getName();
                if (filename.endsWith(".lck")) {
                    // A lock file's log has the same name minus the four characters of .lck.
                    File logFile = new File(logFiles[i].getParentFile(), filename.substring(0, filename.length() - 4));
                    if (Arrays.binarySearch(logFiles, logFile) < 0) {
                        L.info("Automatically deleting lock file without associated log file: " + logFiles[i]);
                        //noinspection ResultOfMethodCallIgnored
                        logFiles[i].delete();
                    }
                }
            }
        } catch (Exception e) {
            L.log(Level.WARNING, "THROW", e);
        }
        // Takes the first free name: today.log, then today.1.log, today.2.log and so on.
        try {
            File logFile;
            do {
                logFile = new File(logDir, dateStr + (uniquifier == 0 ? "" : "." + uniquifier) + ".log");
                uniquifier++;
            } while (logFile.exists());
            // FileHandler treats % in its pattern as special, so each literal percent is doubled.
            // On any failure null is returned and no file handler is added.
            fileHandler = new FileHandler(logFile.getCanonicalPath().replace("%", "%%"));
        } catch (Exception e) {
            L.log(Level.WARNING, "THROW", e);
        }
        return fileHandler;
    }

}
