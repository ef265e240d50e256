/*
 * Writes tag values that contain the separator and a backslash into a '|'-separated TMsg, then
 * reads them back with CmdTokenizer.
 */
package de.lorvivia.toolkit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class CmdTokenizerTest {
   @Test
   public void escapedSeparatorAndBackslashReadBack() {
      // TMsg with '|' as separator escapes '|' as "\d" and '\' as "\\"
      final TMsg line = new TMsg("h", '|');
      line.addTag("HEAD", "a|b\\".getBytes(StandardCharsets.UTF_8));
      line.addTag("BODY", "\\|x".getBytes(StandardCharsets.UTF_8));

      final CmdTokenizer ct = new CmdTokenizer(line.toString());
      assertEquals("h", ct.nextToken());
      // nextTokenFromEscapedString undoes the escaping, so the '|' inside the value does not split
      // the token.
      assertEquals("HEAD=a|b\\", ct.nextTokenFromEscapedString());
      assertEquals("BODY=\\|x", ct.nextTokenFromEscapedString());
      assertFalse(ct.hasMoreTokens());
   }
}
