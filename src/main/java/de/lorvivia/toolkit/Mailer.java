/*
 * Sends one plain-text mail by writing SMTP commands line by line to port 25 of the configured
 * server, optionally after a POP3 login on port 110 so the server accepts the sender. The caller
 * builds a Mailer, may set logger, Reply-To and header From, then calls run, directly or on a
 * thread. Each command goes through write and each reply through read, which turns a 4xx or 5xx
 * reply into a MailException. Both add to a transcript that is logged on errors or in debug mode.
 * The id counter and the date formatter are static and are used under a lock on the class.
 */
package de.lorvivia.toolkit;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Einfache Klasse um eine Mail zu versenden.
 */
public class Mailer implements Runnable {
    /**
     * Both the POP3 and the SMTP streams use this charset, so commands and body go out as UTF-8
     * whatever the platform default is.
     */
    private static final Charset UTF8 = Charset.forName("UTF-8");

    /**
     * Zählt die Mails für die Id.
     */
    private static long counter = 0;

    /**
     * Logs in to the POP3 server with the sender address as user and the stored password, then
     * lists and quits, reading one reply line after each command. Replies are printed only when
     * the system property tbmx.debugpopauth is true, and the password itself never is. An
     * IOException is printed and swallowed, so run goes on to SMTP either way.
     */
    private void doPopAuth() {
        boolean debug = Boolean.getBoolean("tbmx.debugpopauth");

        try {
            Socket socket = new Socket(InetAddress.getByName(mailserverPop), 110);
            BufferedWriter out = new BufferedWriter(
                    new OutputStreamWriter(socket.getOutputStream(), UTF8));
            BufferedReader in = new BufferedReader(
                    new InputStreamReader(socket.getInputStream(), UTF8));


            String sret;
            if (debug) {
                System.out.println("Mailer.run() .......");
                System.out.println("-> USER " + mailfrom);
            }
            // singleLine turns CR/LF runs into spaces, so a value cannot end this command and
            // start another one.
            out.write("USER " + singleLine(mailfrom) + "\r\n");
            out.flush();
            sret = in.readLine();
            if (debug) {
                System.out.println("<- " + sret);
                System.out.println("-> PASS 'the pass'");
            }
            out.write("PASS " + singleLine(pass) + "\r\n");
            out.flush();
            sret = in.readLine();
            if (debug) {
                System.out.println("<- " + sret);
                System.out.println("-> LIST");
            }
            out.write("LIST\r\n");
            out.flush();
            sret = in.readLine();
            if (debug) {
                System.out.println("<- " + sret);
                System.out.println("-> QUIT");
            }
            out.write("QUIT\r\n");
            out.flush();
            sret = in.readLine();
            if (debug) {
                System.out.println("<- " + sret);
            }

            socket.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * Der Formatter für das Datum im Date-Header der Mail
     */
    private static final SimpleDateFormat sdf = new SimpleDateFormat(
            "EEE, dd MMM yyyy HH:mm:ss Z (z)", Locale.ENGLISH);
    /**
     * A whole reply line with a 4xx or 5xx code followed by a space, e.g. "550 No such user"; "250
     * OK" and the continuation form "250-SIZE" do not match.
     */
    private static final Pattern smtpAnswerPattern = Pattern
            .compile("^[45][0-9][0-9] .*$");
    /**
     * Runs of CR and LF characters; singleLine replaces each run with one space, so "a\r\nb"
     * becomes "a b".
     */
    private static final Pattern lineBreakPattern = Pattern
            .compile("[\\r\\n]+");
    private String mailfrom;
    private String pass;
    private String rcptto;
    private String replyto;
    private String msg;
    private String subject;
    private String mailserverPop;
    private String mailserver;
    private String headerFrom;
    private final boolean pop;
    private Logger L;
    /**
     * Created on the first reply and reset for each later one; because it is instance state, one
     * Mailer must not run on two threads at the same time.
     */
    private Matcher smtpAnswerMatcher;

    public void setLogger(Logger l) {
        L = l;
    }

    public void setReplyTo(String replyTo) {
        replyto = replyTo;
    }

    public void setHeaderFrom(String headerFrom) {
        this.headerFrom = headerFrom;
    }

    /**
     * mailTo may list several addresses separated by commas; each gets its own RCPT TO, while the
     * whole string goes into the To header. popServer and password are used only when popAuthFirst
     * is true.
     */
    public Mailer(String mailFrom, String password, String mailTo, String message,
                  String subject, String smtpServer, String popServer, boolean popAuthFirst) {
        this.mailfrom = mailFrom;
        this.pass = password;
        this.rcptto = mailTo;
        this.msg = message;
        this.subject = subject;
        this.mailserver = smtpServer;
        this.mailserverPop = popServer;
        this.pop = popAuthFirst;
    }

    /**
     * Konstruktor für SMTP ohne vorgeschaltete POP-Authentifizierung
     */
    public Mailer(String mailFrom, String mailTo, String message,
                  String subject, String smtpServer) {
        this.mailfrom = mailFrom;
        this.pass = null;
        this.rcptto = mailTo;
        this.msg = message;
        this.subject = subject;
        this.mailserver = smtpServer;
        this.mailserverPop = null;
        this.pop = false;
    }

    /**
     * Runs one SMTP session in this order: greeting, HELO with the local host name, MAIL FROM, one
     * RCPT TO per recipient, DATA, headers, the dot-escaped body, the final dot and QUIT. Errors
     * are logged, never thrown to the caller; after an error reply a QUIT is still tried.
     */
    @Override
    public void run() {

        BufferedWriter out = null;
        BufferedReader in = null;
        Socket socket = null;
        StringBuffer comLog = new StringBuffer();
        boolean debug = Boolean.getBoolean("tbmx.debugsmtp");

        if (pop)
            doPopAuth();

        try {
            if (debug) {
                System.out.println("SMTP ....");
            }
            socket = new Socket(InetAddress.getByName(mailserver), 25);

            out = new BufferedWriter(new OutputStreamWriter(socket
                    .getOutputStream(), UTF8));
            in = new BufferedReader(new InputStreamReader(socket
                    .getInputStream(), UTF8));
            // Each command is followed by one readLine, so commands and replies stay paired only
            // while every reply is a single line.
            read(in, comLog);
            write(out, "HELO "+InetAddress.getLocalHost().getHostName()+"\r\n", comLog);
            read(in, comLog);
            write(out, "MAIL FROM: "
                            + singleLine(mailfrom) + "\r\n", comLog);
            read(in, comLog);

            // E.g. "a@x,b@y" gives two RCPT TO commands; an error reply to either one aborts the
            // whole mail.
            String rci[] = rcptto.split(",");
            for (String r : rci) {
                write(out, "RCPT TO: " + singleLine(r) + "\r\n", comLog);
                read(in, comLog);
            }
            write(out, "DATA\r\n", comLog);
            read(in, comLog);
            String msgid;
            String date;
            // The lock guards the shared counter and the shared SimpleDateFormat, which is not
            // thread-safe. The id is the milliseconds, a dot and the counter, e.g. 12345 and 7
            // give "12345.7" before the domain part.
            synchronized (Mailer.class) {
                msgid = Long.toString(System.currentTimeMillis()) + "."
                        + Long.toString(counter++) + "@mailer.example";
                date = sdf.format(new Date());
            }
            write(out, "Message-ID: <" + msgid + ">\r\n", comLog);
            write(out, "Date: " + date + "\r\n", comLog);
            write(out, "User-Agent: XToolkit15/Mailer $Revision$\r\n", comLog);
            // headerFrom changes only the visible From header; MAIL FROM above always used
            // mailfrom.
            if (headerFrom != null)
                write(out, "From: " + singleLine(headerFrom) + "\r\n", comLog);
            else
                write(out, "From: " + singleLine(mailfrom) + "\r\n", comLog);
            if (replyto != null)
                write(out, "Reply-To: " + singleLine(replyto) + "\r\n", comLog);
            write(out, "To: " + singleLine(rcptto) + "\r\n", comLog);
            write(out, "Subject: " + singleLine(subject) + "\r\n\r\n", comLog);

            comLog.append("-> the message\r\n");
            // encodeMessage doubles leading dots so that no body line ends DATA early. Writing
            // directly, not through write, keeps the body out of the transcript.
            out.write(encodeMessage(msg) + "\r\n");
            out.flush();
            // A line holding only a dot ends DATA; the next read gets the server's verdict on the
            // message.
            write(out, ".\r\n", comLog);
            {
                read(in, comLog);
            }
            write(out, "QUIT\r\n", comLog);
            read(in, comLog);
            socket.close();
            if (debug) {
                if (L != null) {
                    if (L.isLoggable(Level.FINEST))
                        L.log(Level.FINEST, comLog.toString());
                } else {
                    System.out.print("SMTP...\r\n" + comLog);
                }
            }
        } catch (MailException e) {
            if (L != null) {
                L
                        .log(Level.WARNING, "SMTP Error:" + e.getMessage(),
                                e);
                L.log(Level.FINE, comLog.toString());
            } else {
                System.err.println("SMTP Error:" + e.getMessage());
                System.out.print("SMTP...\r\n" + comLog);
                e.printStackTrace(System.out);
            }
            // Tries to end the session after an error reply; any failure here is only logged at
            // FINE.
            try {
                write(out, "QUIT\r\n", comLog);
                read(in, comLog);
                assert socket!=null;
                socket.close();
            } catch (Exception ex) {
                if (L != null)
                    L.log(Level.FINE, "SMTP graceful close failed", ex);
            }
        } catch (IOException ie) {
            if (L != null) {
                L.log(Level.WARNING, "SMTP IO Error.", ie);
                L.log(Level.FINE, comLog.toString());
            } else {
                System.err.println("SMTP IO Error:" + ie.getMessage());
                System.out.print("SMTP...\r\n" + comLog);
                ie.printStackTrace(System.out);
            }
        }
    }

    /**
     * Logs before sending and flushes at once, so the server has the whole command before the next
     * read blocks.
     */
    private static void write(Writer to, String text, StringBuffer log)
            throws IOException {
        log.append("->").append(text);
        to.write(text);
        to.flush();
    }

    /**
     * Reads one reply line into the transcript. A null line, meaning the server closed the stream,
     * returns quietly; a 4xx or 5xx line throws MailException carrying that line.
     */
    private void read(BufferedReader from, StringBuffer log) throws IOException,
            MailException {
        String sret = from.readLine();
        log.append("<-").append(sret).append("\r\n");
        if (sret == null)
            return;

        if (smtpAnswerMatcher == null) {
            smtpAnswerMatcher = smtpAnswerPattern.matcher(sret);
        } else {
            smtpAnswerMatcher.reset(sret);
        }
        if (smtpAnswerMatcher.matches()) {
            throw new MailException(sret);
        }
    }

    private static String singleLine(String value) {
        if (value == null)
            return null;
        return lineBreakPattern.matcher(value).replaceAll(" ");
    }

    /**
     * Multiline mode with UNIX_LINES makes ^ match at the start and after each \n, so "a\n.b"
     * becomes "a\n..b". A null message throws NullPointerException.
     */
    public static String encodeMessage(String message) {
        return message.replaceAll("(?md)^\\.", "..");
    }

    private static class MailException extends Exception {
        public MailException(String message) {
            super(message);
        }
    }
}
