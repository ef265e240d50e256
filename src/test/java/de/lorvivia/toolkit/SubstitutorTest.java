/*
 * Resolves one Substitutor template with value maps, padding, a number format, a conditional and
 * unset names.
 */
package de.lorvivia.toolkit;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SubstitutorTest {

    @Test
    public void substitutesMapsFormatsAndMarksUnsetNames() {
        Substitutor s = Substitutor.create("${side|B=Buy|S=Sell} ${qty|5} $$${price|en,#0.00} ${note?noted:none} ${nme}", false);
        Substitutor.SimpleResolver resolver = new Substitutor.SimpleResolver(new Object[][] {
                { "Side", "S" }, { "qty", "3" }, { "price", Double.valueOf(1.5) } });
        // side resolves from key Side and S maps to Sell, 3 is padded to five characters, $$ gives
        // $, unset note yields none, and nme stays {nme}.
        assertEquals("Sell     3 $1.50 none {nme}", s.resolve(resolver));
    }
}
