package de.lorvivia.xtpclient;

import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

public class BookRequestTesterTest {

    @Test
    public void optimiserRebuildsTheSplitRequests() {
        final List<String> messages = new ArrayList<String>();
        Handler handler = new Handler() {
            public void publish(LogRecord record) {
                messages.add(record.getMessage());
            }

            public void flush() {
            }

            public void close() {
            }
        };
        // Collects everything main logs on this logger. It is removed in finally so that it does
        // not outlive the test.
        Logger logger = Logger.getLogger(BookRequestTester.class.getName());
        logger.addHandler(handler);
        try {
            BookRequestTester.main(new String[0]);
        } finally {
            logger.removeHandler(handler);
        }

        String summary = messages.get(messages.size() - 1);
        // The last message is the summary line, and more than 9900 of 10000, i.e. over 99 %, must
        // succeed.
        Matcher m = Pattern.compile("^(\\d+) out of 10000 tests succeeded").matcher(summary);
        assertTrue(summary, m.find());
        assertTrue(summary, Integer.parseInt(m.group(1)) > 9900);
    }
}
