/*
 * Checks IPAccessList rule order, host versus network entries, port lists and rejection of a bad
 * prefix length.
 */
package de.lorvivia.toolkit;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.net.InetAddress;

import org.junit.Test;

public class IPAccessListTest {

    @Test
    public void firstMatchingRuleDecides() throws Exception {
        IPAccessList acl = new IPAccessList("!10.0.0.5,10.0.0.0/8 127.0.0.1:8000-8080|9000");
        assertFalse(acl.check(InetAddress.getByName("10.0.0.5")));
        // a full address names one host, not every address it is a text prefix of
        assertTrue(acl.check(InetAddress.getByName("10.0.0.50")));
        assertTrue(acl.check(InetAddress.getByName("10.1.2.3")));
        assertFalse(acl.check(InetAddress.getByName("192.168.1.1")));
        assertTrue(acl.check(InetAddress.getByName("127.0.0.1"), 9000));
        // 9001 lies outside both 8000-8080 and 9000.
        assertFalse(acl.check(InetAddress.getByName("127.0.0.1"), 9001));
        try {
            new IPAccessList("10.0.0.0/33");
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }
}
