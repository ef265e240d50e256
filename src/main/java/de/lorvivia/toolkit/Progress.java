/*
 * Prints a text progress bar with a percentage and an estimated time remaining, measured from
 * construction. Callers pass a growing current count to showProgress, which prints one bar for
 * each column step that count has passed. Each bar ends with an escape that moves the cursor up,
 * so the next bar overwrites it.
 */
package de.lorvivia.toolkit;

import java.text.NumberFormat;

public final class Progress {

    public static final int STANDARD_NUM_COLUMNS = 45;
    private final int total;
    private final int columns;
    private final String prefix;
    private final long start;
    /**
     * nextProgress is the smallest current value that triggers another bar, and progressStep is
     * the number of '=' characters in the next bar. Both start at 0, so the first call always
     * prints.
     */
    private int nextProgress;
    private int progressStep;
    private NumberFormat nf;

    public Progress(final int total, final int columns, final String prefix) {
        this.total = total;
        this.columns = columns;
        this.prefix = prefix;
        this.start = System.currentTimeMillis();
        nf = NumberFormat.getInstance();
        nf.setMaximumFractionDigits(0);
        nf.setMinimumIntegerDigits(2);
    }

    public Progress(final int total, final String prefix) {
        this(total, STANDARD_NUM_COLUMNS, prefix);
    }

    public void showProgress(final int current) {
        // Besides hiding the bar, this return avoids dividing by total in pct and nextProgress.
        if (total == 0) {
            return;
        }                   // no progress visible if total == 0
        // Catches up when current jumps several steps at once. With total 90 and columns 45, a
        // call with current 10 prints bars for steps 0 to 5 (thresholds 0, 2, 4, 6, 8, 10) and
        // leaves nextProgress at 12.
        while (nextProgress <= current) {
            double pct = (double) current / total;
            long now = System.currentTimeMillis();
            long len = now - start;
            // Projects the total run time from the fraction done. For example, 30000 ms at 25%
            // gives 120000 ms in total and 90000 ms left, shown as 01:30.
            long tot = (long) (len / pct);
            long rem = tot - len;
            long min = rem / (60 * 1000);
            long sec = (rem % (60 * 1000)) / 1000;
            pct *= 100;
            if (min > 99) {
                min = 99;
            }
            System.out.print(prefix + " |");
            int c;
            for (c = 0; c < progressStep; c++) {
                System.out.print('=');
            }
            System.out.print('>');
            for (; c < columns; c++) {
                System.out.print(' ');
            }
            System.out.println("| " + nf.format(pct) + "% " + nf.format(min) + ":" + nf.format(sec) + "\u001BM");
            progressStep++;
            // Multiplies in long so that progressStep * total cannot overflow int before the
            // division.
            nextProgress = (int) ((long) progressStep * total / columns);
        }
    }
}
