/*
 * Checks that '*' matches any run, '?' matches one character, and '.' matches only a dot.
 */
package de.lorvivia.toolkit;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SimplePatternTest {

    @Test
    public void wildcardsMatchAndDotsStayLiteral() {
        assertTrue(SimplePattern.compile("*.example.com").matches("www.example.com"));
        // The pattern needs a dot before example.com, which the bare domain lacks.
        assertFalse(SimplePattern.compile("*.example.com").matches("example.com"));
        assertTrue(SimplePattern.compile("host??.lan").matches("host01.lan"));
        assertTrue(SimplePattern.compile("10.0.*").matches("10.0.3.4"));
        assertFalse(SimplePattern.compile("a.b?").matches("axbc"));
    }
}
