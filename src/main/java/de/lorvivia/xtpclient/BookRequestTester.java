package de.lorvivia.xtpclient;

import de.lorvivia.toolkit.history.AbsoluteHistoryRange;
import de.lorvivia.toolkit.history.HistoryMarker;
import de.lorvivia.xtpclient.filter.FilterSet;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.TreeSet;
import java.util.logging.Logger;

/**
 * This class contains a bunch of static variables and methods that can be used
 * for testing the BookRequestOptimiser. It mixes up sample request parameter
 * lists before handing them to the optimiser.
 */
public final class BookRequestTester
{
    private static final Logger logger =
        Logger.getLogger(BookRequestTester.class.getName());

    /**
     * Constant test range, it's the same set of request nodes all over the place.
     */
    public static final AbsoluteHistoryRange TEST_RANGE =
            new AbsoluteHistoryRange(new HistoryMarker(0L), new HistoryMarker(0L));

    private BookRequestTester()
    {
    }

    /**
     * Sorted-set filter used by the tests. The master set, if given, is the universe used for
     * inversion; without one the set cannot be inverted.
     */
    private static class TreeFilterSet<T extends Comparable<? super T>> implements FilterSet<T>, Cloneable
    {
        private Collection<T> masterSet;
        private boolean exclusive;
        private TreeSet<T> delegate = new TreeSet<T>();

        public TreeFilterSet()
        {
            this(null);
        }

        public TreeFilterSet(Collection<T> masterSet)
        {
            this.masterSet = masterSet;
        }

        public boolean isFull()
        {
            // Never full, even when it holds every element of the master set, so compare in the
            // optimiser treats it as equal to null only when the references are identical.
            return false;
        }

        public boolean isEmpty()
        {
            return delegate.isEmpty();
        }

        public int size()
        {
            return delegate.size();
        }

        public boolean addElement(T str)
        {
            return delegate.add(str);
        }

        public boolean removeElement(T str)
        {
            return delegate.remove(str);
        }

        public boolean accept(T element)
        {
            return addElement(element);
        }

        public boolean reject(T element)
        {
            return removeElement(element);
        }

        public boolean addAll(FilterSet<T> other)
        {
            Collection<T> c = other.getCollection();
            // A null collection from the other set adds nothing and returns false.
            if (c == null)
                return false;
            else
                return delegate.addAll(c);
        }

        public boolean retainAll(FilterSet<T> other)
        {
            Collection<T> c = other.getCollection();
            if (c == null) {
                // With a null other collection this returns true only if the set is already empty;
                // a non-empty set is left unchanged.
                if (isEmpty()) {
                    delegate.clear();
                    return true;
                } else
                    return false;
            } else
                return delegate.retainAll(c);
        }

        public boolean removeAll(FilterSet<T> other)
        {
            Collection<T> c = other.getCollection();
            if (c == null)
                return false;
            else
                return delegate.removeAll(c);
        }

        public boolean containsAll(FilterSet<T> other)
        {
            Collection<T> c = other.getCollection();
            // A null other collection counts as contained.
            if (c == null)
                return true;
            else
                return delegate.containsAll(c);
        }

        public Collection<T> getCollection()
        {
            return delegate;
        }

        public boolean isExclusive()
        {
            return exclusive;
        }

        public void setExclusive(boolean exclusive)
        {
            // The flag flips only if inversion succeeded, so without a master set the call does
            // nothing.
            if (exclusive != this.exclusive && invert())
                this.exclusive = exclusive;
        }

        /**
         * Returns the element's toString() method.
         *
         * @param element See interface's description.
         * @return See interface's description.
         */
        public String getElementID(T element)
        {
            return element.toString();
        }

        public boolean isInvertible()
        {
            return masterSet != null;
        }

        public boolean invert()
        {
            if (masterSet == null)
                return false;

            // The new set holds the master elements that are not in the current set; elements
            // outside the master set are dropped.
            TreeSet<T> newSet = new TreeSet<T>();
            for (T element: masterSet)
            if (delegate != null && delegate.contains(element))
                continue;
            else
                newSet.add(element);
            delegate = newSet;
            return true;
        }

        @SuppressWarnings({"unchecked"})
        public TreeFilterSet<T> clone()
        {
            try {
                TreeFilterSet<T> clone = (TreeFilterSet<T>) super.clone();
                // Deep enough for the delegate set only; the master set reference is shared with
                // the clone.
                clone.delegate = (TreeSet<T>) delegate.clone();
                return clone;
            } catch (CloneNotSupportedException e) {
                return null;
            }
        }

        public int compare(T a, T b)
        {
            return a.compareTo(b);
        }

        public String toString()
        {
            return delegate.toString();
        }

        /**
         * Equal to any filter set with an equal collection, as FilterSet asks; the optimiser
         * compares criteria with equals.
         */
        public boolean equals(Object other)
        {
            return other instanceof FilterSet<?> && delegate.equals(((FilterSet<?>) other).getCollection());
        }

        public int hashCode()
        {
            return delegate.hashCode();
        }
    }

    /**
     * Mixes up the given request list by repeatedly picking a random request node,
     * selecting a random criterion with at least two elements and moving a random
     * element of that criterion into a new request node, which is added to the list.
     * The new node is a copy of the picked node whose criterion contains only the
     * moved element.
     *
     * @param reqList List with requests.
     * @param numMix Number of request nodes to split off.
     */
    public static void mixItUpANotch(List<BookNode> reqList, int numMix)
    {
        while (numMix > 0) {
            // Picks a node and column at random. Columns with fewer than two elements are skipped,
            // so with no splittable column this loop never ends.
            int reqNum = (int) (Math.random() * reqList.size());
            final BookNode req = reqList.get(reqNum);
            int critNum = (int) (Math.random() * req.criteria.length);
            Collection<?> c = req.criteria[critNum].getCollection();
            if (c.size() < 2)
                continue;

            FilterSet<?>[] criteria = new FilterSet[req.criteria.length];
            int elNum = (int) (Math.random() * c.size());

            // Clones all criteria so the new node does not share sets with the original.
            for (int i = 0; i < req.criteria.length; i++)
                criteria[i] = req.criteria[i].clone();

            Iterator<?> it = c.iterator();
            for (int cnt = 0; it.hasNext(); cnt++) {
                it.next();
                if (cnt == elNum) {
                    // Removes one element from the original's live collection. Afterwards c holds
                    // only the remaining elements.
                    it.remove();
                    break;
                }
            }

            // Removing the remainder from the clone leaves only the split-off element. For example
            // {A, B, C} with B picked gives {A, C} in the original and {B} in the new node.
            criteria[critNum].getCollection().removeAll(c);

            reqList.add(new BookNode(TEST_RANGE, criteria));
            numMix--;
        }
    }

    /**
     * Tests the BookRequestOptimiser with the given list of sample requests. The
     * input, the column cardinalities, the sort order, the sorted input and the
     * optimiser's output are written to the given print stream.
     *
     * @param reqList Input table.
     * @param ps The print stream to write the result of this operation to.
     */
    public static void testOptimiser(List<BookNode> reqList, PrintStream ps)
    {
        ps.println("$$$$$$$$ Optimiser input $$$$$$$$");
        BookRequestOptimiser.dumpList(reqList, ps);
        // Cardinalities are null for an empty list, and the loops below then fail, so reqList must
        // not be empty.
        int[] cards = BookRequestOptimiser.getCardinalities(reqList);
        int[] order = BookRequestOptimiser.sortCardinalities(cards);

        ps.println("$$$$$$$$ Cardinalities $$$$$$$$");
        for (int i = 0; i < cards.length; i++)
            ps.println(i + ": " + cards[i]);

        ps.println("$$$$$$$$ Sort order $$$$$$$$");
        for (int i = 0; i < order.length; i++)
            ps.println(i + ": " + order[i]);

        BookRequestOptimiser.optimiseSort(reqList, order);
        ps.println("$$$$$$$$ Sorted optimiser input $$$$$$$$");
        BookRequestOptimiser.dumpList(reqList, ps);

        BookRequestOptimiser.optimise(reqList);
        ps.println("$$$$$$$$ Optimiser output $$$$$$$$");
        BookRequestOptimiser.dumpList(reqList, ps);
    }

    /**
     * Sample request tables: each row is a request node with four criteria columns.
     */
    public final static String[][][] requests1 = {
        { {"A", "B", "C"}, {"X", "Y"}, {"S"}, {"Y", "N"} },
        { {"D", "E"}, {"X", "Z"}, {"S", "R"}, {"Y"} },
        { {"C", "D"}, {"X", "Y", "Z"}, {"S"}, {"Y", "N"} },
        { {"A", "C", "E"}, {"X", "Y", "Z"}, {"S", "R"}, {"Y"} },
        { {"D", "E"}, {"X", "Z"}, {"S", "R"}, {"Y"} }
    };

    public final static String[][][] requests2 = {
        { {"C", "E"}, {"V"}, {"O"}, {"N", "Y"} },
        { {"B"}, {"V", "Z"}, {"S"}, {"N"} },
        { {"C", "E"}, {"Z"}, {"S"}, {"N"} },
        { {"F"}, {"V"}, {"O", "R", "S"}, {"N", "Y"} },
        { {"F"}, {"Z"}, {"R", "S"}, {"N"} },
        { {"B"}, {"V"}, {"O", "R"}, {"N", "Y"} },
        { {"B"}, {"Z"}, {"R"}, {"N", "Y"} },
        { {"E"}, {"Z"}, {"R"}, {"N", "Y"} },
        { {"C"}, {"Z"}, {"R"}, {"N"} },
    };

    public final static String[][][] requests3 = {
        { {"B"}, {"V", "Z"}, {"S"}, {"N"} },
        { {"C", "E"}, {"Z"}, {"S"}, {"N"} },
        { {"F"}, {"V"}, {"O", "R", "S"}, {"N", "Y"} },
        { {"F"}, {"Z"}, {"R", "S"}, {"N"} },
        { {"B"}, {"V"}, {"O", "R"}, {"N", "Y"} },
        { {"B"}, {"Z"}, {"R"}, {"N", "Y"} },
        { {"C", "E"}, {"V"}, {"O"}, {"N", "Y"} },
        { {"E"}, {"Z"}, {"R"}, {"N", "Y"} },
        { {"C"}, {"Z"}, {"R"}, {"N"} },
    };

    public final static String[][][] requestsSimple = {
        { {"A", "B", "C"}, {"W", "X", "Z"}, {"S", "O"}, {"N", "Y"} },
        { {"D", "E"}, {"T", "U", "V"}, {"S", "O"}, {"N", "Y"} },
        { {"G", "H", "I"}, {"T", "U", "V"}, {"S", "O"}, {"N"} },
    };

    public final static String[][][] requests4 = {
        { {"B", "C"}, {"W", "X"}, {"O"}, {"Y"} },
        { {"A", "B", "C"}, {"Z"}, {"O", "S"}, {"N", "Y"} },
        { {"A"}, {"X"}, {"O"}, {"N", "Y"} },
        { {"A"}, {"W", "X"}, {"S"}, {"N", "Y"} },
        { {"C"}, {"W", "X"}, {"O"}, {"N"} },
        { {"A"}, {"W"}, {"O"}, {"N", "Y"} },
        { {"B"}, {"W", "X"}, {"O", "S"}, {"N"} },
        { {"C"}, {"X"}, {"S"}, {"Y"} },
        { {"B"}, {"W", "X"}, {"S"}, {"Y"} },
        { {"C"}, {"W", "X"}, {"S"}, {"N"} },
        { {"C"}, {"W"}, {"S"}, {"Y"} }
    };

    /*
     * Output flags for the optimiser test. They are currently not evaluated by
     * testOptimiser or testBookRequests.
     */
    public static final boolean printOptInput = true;

    public static final boolean printOptCardinalities = true;

    public static final boolean printOptSortOrder = true;

    public static final boolean printOptSortedInput = true;

    public static final boolean printOptOutput = true;

    public static final boolean printOptSuccess = false;

    public static final boolean printOptFailure = true;

    /**
     * Tests the optimisation of book requests on a predefined set of sample book request
     * lines. Tests are performed like this:
     * <ol>
     * <li>
     *   For a hardcoded number of iterations, do the following steps:
     *   <ol type="a">
     *   <li>
     *      Create an array list of request nodes from the sample table and mix it up
     *      with randomly split request nodes.
     *   </li>
     *   <li>Sort and optimise the list.</li>
     *   <li>
     *     Count the test as successful if the optimised list has no more request nodes
     *     than the sample table had; otherwise log the test output.
     *   </li>
     *   </ol>
     * </li>
     * <li>Log a short test summary with the percentage of successful tests.</li>
     * </ol>
     */
    public static void testBookRequests()
    {
        final String[][][] requests = requestsSimple; // change that to set which one to test

        // Only the first rows of the table are used. With requestsSimple the first row has 3*3*2*2
        // = 36 combinations, so at most 35 splits are possible.
        final int requestsLen = 1; // number of sample rows used
        int maxMix = 0;
        for (int i = 0; i < requestsLen; i++) {
            int maxThis = 1;
            for (int j = 0; j < requests[i].length; j++)
                maxThis *= requests[i][j].length;
            maxMix += maxThis - 1;
        }

        final int NUMTESTS = 10000;
        final double MIXFACTOR = 0.5;
        // Half of the possible splits, e.g. (int)(35 * 0.5) = 17.
        final int NUMMIX = (int) (maxMix * MIXFACTOR);
        final int NUMPASSES = 1;

        // These settings are global and stay in effect for later callers of the optimiser in this
        // JVM.
        BookRequestOptimiser.COL_SORT_ORDER = 1;
        BookRequestOptimiser.SORT_ORDER_CARDINALITY = 1;
        BookRequestOptimiser.PASSES = 2;
        BookRequestOptimiser.cardinalityStrategy = BookRequestOptimiser.CARDSTRAT_UNIQUE;
        BookRequestOptimiser.sortStrategy = BookRequestOptimiser.SORTSTRATEGY_COLUMN_SIZEANDGROUPING;
        BookRequestOptimiser.optimiserResort = true;
        BookRequestOptimiser.combineStrategyForReMerge = BookRequestOptimiser.COMBINE_UP;
        BookRequestOptimiser.combineStrategyForRemove = BookRequestOptimiser.COMBINE_DOWN;

        // The test succeeds only if the optimiser rebuilds the original number of nodes.
        final int EXPECTED = requestsLen;

        logger.info("numtests=" + NUMTESTS + ", passes=" + NUMPASSES + ", mix=" + NUMMIX + "/" + maxMix + " (" + NUMMIX * 100f / maxMix + "%)");

        int success = 0;
        final long startTime = System.currentTimeMillis();
        for (int tests = 0; tests < NUMTESTS; tests++) {
            final List<BookNode> reqList = new ArrayList<BookNode>();
            for (int i = 0; i < requestsLen; i++) {
                String[][] request = requests[i];
                FilterSet<?>[] criteria = new FilterSet[request.length];
                for (int j = 0; j < request.length; j++) {
                    TreeFilterSet<String> newFilterSet = new TreeFilterSet<String>();
                    criteria[j] = newFilterSet;
                    for (int k = 0; k < request[j].length; k++)
                        newFilterSet.addElement(request[j][k]);
                }
                BookNode node = new BookNode(TEST_RANGE, criteria);
                reqList.add(node);
            }

            mixItUpANotch(reqList, NUMMIX);

            final ByteArrayOutputStream os = new ByteArrayOutputStream();
            final PrintStream ps = new PrintStream(os);
            for (int pass = 0; pass < NUMPASSES; pass++) {
                ps.println("%%%%%%%% Pass " + (pass + 1) + " of " + NUMPASSES + " %%%%%%%%");
                testOptimiser(reqList, ps);

                if (reqList.size() <= EXPECTED) {
                    success++;
                    break;
                } else if (pass == NUMPASSES - 1)
                    logger.info(os.toString());
            }
        }
        final long totalTime = System.currentTimeMillis() - startTime;
        logger.info(success + " out of " + NUMTESTS + " tests succeeded (" +
                (success * 100f / NUMTESTS) + "%) in " + totalTime + " millis (avg " +
                (totalTime / NUMTESTS) + ")");
    }

    /**
     * Runs {@link #testBookRequests}.
     *
     * @param args Command-line arguments (ignored).
     */
    public static void main(String[] args)
    {
        testBookRequests();
    }
}
