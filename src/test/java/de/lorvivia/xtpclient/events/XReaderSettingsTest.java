/*
 * Writes an alerts configuration into a temporary home directory, runs XReaderSettings.main with
 * standard output captured, and checks the printed text. It covers three alerts: one with two
 * conditions joined into a single query line, one switched off that must not appear, and one with
 * an operator number out of range. System.out and user.home are swapped only around the run and
 * restored in finally, so later tests see them unchanged.
 */
package de.lorvivia.xtpclient.events;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

public class XReaderSettingsTest {

    @Test
    public void turnsTheConfiguredAlertsIntoQueries() throws Exception {
        File home = Files.createTempDirectory("xreader").toFile();
        String oldHome = System.getProperty("user.home");
        PrintStream oldOut = System.out;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // This must happen before XReaderSettings is first used in this JVM; if an earlier test
        // loaded the class, the file would sit under the real home and the first assertion fails.
        System.setProperty("user.home", home.getPath());
        try {
            // The file is named from user.home when the class is first used
            assertEquals(home, XReaderSettings.XREADER_CONFIG_FILE.getParentFile());
            Files.write(XReaderSettings.XREADER_CONFIG_FILE.toPath(), String.join("\n",
                    "AlertCount=3",
                    "Alert0Name=Quick brown, no cat",
                    "Alert0CondOp=1",
                    "Alert0ConditionCount=2",
                    "Alert0Condition0Where=4",
                    "Alert0Condition0How=0",
                    "Alert0Condition0What=quick  brown",
                    "Alert0Condition1Where=0",
                    "Alert0Condition1How=3",
                    "Alert0Condition1What=cat",
                    "Alert1Active=0",
                    "Alert1Name=Switched off",
                    "Alert2Name=Mistyped",
                    "Alert2CondOp=7",
                    "Alert2ConditionCount=1",
                    "Alert2Condition0What=qux").getBytes(StandardCharsets.ISO_8859_1));
            // Output is redirected only after the file is written, with autoflush on, so the bytes
            // hold just what main prints.
            System.setOut(new PrintStream(bytes, true));
            XReaderSettings.main(new String[0]);
        } finally {
            // Restoring in finally keeps the real output and home even when main throws.
            System.setOut(oldOut);
            System.setProperty("user.home", oldHome);
        }

        String out = bytes.toString();
        // The expected line shows the double space in "quick  brown" giving two terms with no
        // empty one between them.
        assertTrue(out, out.contains("== +body:quick +body:brown -headline:cat\n"));
        assertFalse(out, out.contains("===> 0.0\n"));
        assertFalse(out, out.contains("Switched off"));
        // An out-of-range operator falls back to the first one, OR
        assertTrue(out, out.contains("name=Mistyped, active=true, op=OR,"));
    }
}
