/*
 * Round-trips a TMsg through its text form and TMsgParser.
 */
package de.lorvivia.toolkit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TMsgTest {
   @Test
   public void loginMessageReadsBack() {
      final TMsg msg = new TMsg("L");
      msg.addTag("USER", "anna");
      // A value containing '=' must come back whole.
      msg.addTag("PW", "a=b");
      // addTagNN with an empty value adds no tag, as hasTag shows.
      msg.addTagNN("EMPTY", "");
      msg.addTag("PROTO", 5);

      final TMsgParser p = new TMsgParser(msg.toString());
      assertEquals("L", p.getSCmd());
      assertEquals("anna", p.getTag("USER"));
      assertEquals("a=b", p.getTag("PW"));
      assertFalse(p.hasTag("EMPTY"));
      assertEquals(5, p.getTagAsInt("PROTO"));
      assertTrue(msg.contentEquals(msg.clone()));
   }
}
