/*
 * Resolves a zone ID, returning null when Java fell back to GMT instead of recognizing it; custom
 * GMT offsets count as recognized.
 */
package de.lorvivia.toolkit;

import java.util.TimeZone;

public class TimeZoneCheck {
    public static TimeZone getTimeZone(String id) {
        boolean isCustomID = id.matches("GMT[+-]\\d+(:\\d+)?");
        TimeZone tz = TimeZone.getTimeZone(id);
        if (id.equals(tz.getID()) || (isCustomID && !"GMT".equals(tz.getID()))) {
            return tz;
        } else {
            return null;
        }
    }
}
