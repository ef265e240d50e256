/*
 * Replaces the JVM default time zone with the one named on the first line of /etc/timezone when
 * the default's ID contains '+' or '-'. Setting tbmx.skipTimezoneSanityCheck to true bypasses
 * this; if the file cannot be read or names an offset-style or unknown zone, guidance is printed
 * and the process exits.
 */
package de.lorvivia.toolkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.TimeZone;

public class TimeZoneFixer {
    public static void fixTimeZone() {
        boolean skip = Boolean.getBoolean("tbmx.skipTimezoneSanityCheck");
        if (skip) {
            System.out.println("Skipping TimeZone fix due to override.");
            return;
        }

        String javaDefaultID = TimeZone.getDefault().getID();
        // IDs with neither character are left as they are; only offset-style IDs go on to the
        // correction.
        if (javaDefaultID.indexOf('+') == -1 && javaDefaultID.indexOf('-') == -1) {
            return;
        }

        try {
            BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(new File("/etc/timezone")), Charset.forName("UTF-8")));
            String sysZone = br.readLine();
            br.close();

            // An empty file makes readLine return null, and the resulting NullPointerException
            // takes the same failure path as these checks.
            if ((sysZone.indexOf('+') != -1) || (sysZone.indexOf('-') != -1)) {
                throw new Exception("Timezone '" + sysZone + "' from /etc/timezone contains a + or - character");
            }

            TimeZone sysTZ = TimeZone.getTimeZone(sysZone);
            // TimeZone.getTimeZone falls back to GMT for IDs it cannot parse, so a GMT result
            // marks the lookup as failed.
            if (sysTZ.equals(TimeZone.getTimeZone("GMT"))) {
                throw new Exception("Java didn't understand timezone '" + sysZone + "' from /etc/timezone");
            }

            TimeZone.setDefault(sysTZ);

        } catch (Exception e) {
            System.err.println("TimeZone correction failed: " + e.getMessage());
            e.printStackTrace(System.err);

            System.err.println("Timezone " + javaDefaultID + " is insane, attempts to correct this failed.");
            System.err.println("Set tbmx.skipTimezoneSanityCheck=true if you're sure this zone is OK.  Hint: if it looks like \"GMT+01:00\", it probably isn't.");
            System.err.println("Alternatively, set user.timezone to a valid zone ID (e.g. Europe/Berlin)");
            // Exits the JVM, with status 1, when the zone cannot be corrected.
            System.exit(1);
        }

        System.out.println("Overrode Java's detected TimeZone of '" + javaDefaultID + "' with system TimeZone of '" +
                TimeZone.getDefault().getID() + "'");
    }
}
