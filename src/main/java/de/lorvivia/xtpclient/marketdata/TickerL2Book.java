/*
 * Turns a map of L2 quotes into a sorted book array with a running cumulative size and average
 * price per row, and marks in a BitSet each row index that differs from the previous book.
 */
package de.lorvivia.xtpclient.marketdata;

import de.lorvivia.toolkit.history.L2Tick;

import java.util.Arrays;
import java.util.BitSet;
import java.util.Collection;
import java.util.Map;

public class TickerL2Book {

	private static L2Tick[] EMPTY_BOOK = new L2Tick[0];

	private static L2Tick[] buildBook(Map<String,L2Tick> bookMap) {
		if (bookMap==null || bookMap.isEmpty()) {
			return EMPTY_BOOK;
		}
		Collection<L2Tick> bookMapValues = bookMap.values();
		L2Tick[] book = bookMapValues.toArray(new L2Tick[bookMapValues.size()]);
		Arrays.sort(book, TickComparator.getTickComparator(book[0].type));
		return book;
	}

	public static Ticker.ExtendedL2Tick[] sortBook(Map<String,L2Tick> which, Ticker.ExtendedL2Tick[] oldBook, BitSet changed) {
		L2Tick[] nl = buildBook(which);

		int oldLength = oldBook==null ? 0 : oldBook.length;

		double limitValCum = 0.0;
		long limitSizeCum = 0L;
		long marketSizeCum = 0L;

		Ticker.ExtendedL2Tick[] newBook = new Ticker.ExtendedL2Tick[nl.length];
		int c;
		for (c=0;c<nl.length;c++) {
			// Limit rows feed a size-weighted average price, while market rows (price 0) add only
			// size; at each row, market size is valued at that row's price. Example: market 100,
			// then limit 10 x 50, then 12 x 50 gives cumulative values 0, 10 and 11.5 with sizes
			// 100, 150 and 200.
			if (nl[c].val==0) { // market order
				marketSizeCum += nl[c].size;
			} else if (nl[c].size!=0) {
				double oldLimitSizeCum = limitSizeCum;
				limitSizeCum += nl[c].size;
				limitValCum = (limitValCum*oldLimitSizeCum+nl[c].val*(double)nl[c].size)/limitSizeCum;
			}

			long sizeCum = marketSizeCum+limitSizeCum;

			double valCum;

			if (sizeCum==0) {
				valCum = 0.0;
			} else {
				valCum = (limitValCum*limitSizeCum+marketSizeCum*nl[c].val)/(double)sizeCum;
			}

			Ticker.ExtendedL2Tick oldL2Tick;
			if (c>=oldLength) {
				oldL2Tick = null;
			} else {
				assert oldBook!=null;
				oldL2Tick = oldBook[c];
			}

			Ticker.ExtendedL2Tick l2Tick = new Ticker.ExtendedL2Tick(nl[c], oldL2Tick, valCum, sizeCum);
			newBook[c] = l2Tick;

			if (changed!=null && (oldL2Tick==null || !l2Tick.equals(oldL2Tick))) {
				changed.set(c);
			}
		}
		// When the new book is shorter, the rows it dropped are marked too, from the new length up
		// to the old length.
		if (changed!=null && nl.length<oldLength) {
			changed.set(c, oldLength);
		}

		return newBook;
	}
}
