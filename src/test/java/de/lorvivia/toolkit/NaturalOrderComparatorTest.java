/*
 * Checks that digit runs order by numeric value and that case only breaks ties.
 */
package de.lorvivia.toolkit;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class NaturalOrderComparatorTest {
   @Test
   public void numbersCompareByValue() {
      assertTrue(NaturalOrderComparator.compareStrings("A2", "A10") < 0);
   }

   @Test
   public void caseComesLast() {
      // The numbers 2 and 10 decide the order before the case of the first letter.
      assertTrue(NaturalOrderComparator.compareStringsCaseLast("filter 2", "Filter 10") < 0);
      assertTrue(NaturalOrderComparator.compareStringsCaseLast("Filter 2", "filter 2") != 0);
   }
}
