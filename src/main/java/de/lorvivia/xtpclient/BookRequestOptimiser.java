package de.lorvivia.xtpclient;

import de.lorvivia.toolkit.history.AbsoluteHistoryRange;
import de.lorvivia.toolkit.history.HistoryMarker;
import de.lorvivia.xtpclient.filter.FilterSet;
import de.lorvivia.xtpclient.filter.FilterSetUtilities;

import java.io.PrintStream;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.logging.Logger;

/**
 * This bean contains a set of methods that optimise a list of {@link RequestNode}s by combining
 * {@linkplain de.lorvivia.toolkit.history.AbsoluteHistoryRange history ranges} and
 * {@linkplain de.lorvivia.xtpclient.filter.FilterSet filter sets}. By doing so, the amount of server
 * requests can be minimised. Note that there is a bias to increase the number of client-side filter
 * operations instead.
 */
public final class BookRequestOptimiser
{
    private static final Logger logger =
        Logger.getLogger(BookRequestOptimiser.class.getName());

    /**
     * Sort strategy value to sort the request list by the size of the filter sets only.
     *
     * @see #sortStrategy
     */
    public static final int SORTSTRATEGY_COLUMN_SIZEONLY = 0;

    /**
     * Sort strategy value to sort the request list by the size of the filter sets and,
     * on equal sizes, by comparing the elements of the filter sets themselves.
     *
     * @see #sortStrategy
     */
    public static final int SORTSTRATEGY_COLUMN_SIZEANDGROUPING = 1;

    /**
     * Sort strategy value to sort the request list by the weight of the request nodes first,
     * i.e. the product of the sizes of their filter sets.
     *
     * @see #sortStrategy
     */
    public static final int SORTSTRATEGY_ROWWEIGHT = 2;

    /**
     * "Combine up" combination strategy: the compared node is merged into the reference node
     * and then removed from the list.
     *
     * @see #combineStrategyForRemove
     */
    public static final int COMBINE_UP = 0;

    /**
     * "Combine down" combination strategy: the reference node is merged into the compared node
     * and then removed from the list.
     *
     * @see #combineStrategyForRemove
     */
    public static final int COMBINE_DOWN = 1;

    /**
     * Specifies the combination strategy to be used by the optimiser when two request nodes
     * differ in exactly one criterion and are merged. Valid values
     * are {@link #COMBINE_UP} and {@link #COMBINE_DOWN}.
     */
    public static int combineStrategyForRemove = COMBINE_UP;

    /**
     * Combination strategy for the re-merge operation, which joins nodes with identical
     * criteria but different time ranges. Valid values are {@link #COMBINE_UP} and
     * {@link #COMBINE_DOWN}. Currently not evaluated by {@link #optimise}.
     */
    public static int combineStrategyForReMerge = COMBINE_UP;

    /**
     * Debug flag, currently not evaluated.
     */
    private static final boolean DO_DEBUG = false;

    /**
     * Chosen sort strategy. Valid values are
     * {@link #SORTSTRATEGY_COLUMN_SIZEONLY SORTSTRATEGY_COLUMN_SIZEONLY} (sizes of the
     * filter sets only),  {@link #SORTSTRATEGY_COLUMN_SIZEANDGROUPING
     * SORTSTRATEGY_COLUMN_SIZEANDGROUPING} (first size, then element comparison for
     * all columns),  and
     * {@link #SORTSTRATEGY_ROWWEIGHT SORTSTRATEGY_ROWWEIGHT} (weight of rows determines
     * sort order). When two rows have the same weight, they are compared as by
     * {@link #SORTSTRATEGY_COLUMN_SIZEANDGROUPING}.
     */
    public static int sortStrategy = SORTSTRATEGY_ROWWEIGHT;

    /**
     * Number of optimisation passes.
     */
    public static int PASSES = 2;

    /**
     * Sort order for comparing filter set sizes in the column based sort strategies. 1 sorts
     * request nodes with smaller filter sets first, -1 sorts request nodes with larger filter
     * sets first.
     *
     * @see #SORT_ORDER_CARDINALITY
     * @see #optimiserResort
     */
    public static int COL_SORT_ORDER = 1;

    /**
     * Sort order for columns by their cardinality. 1 puts columns with a lower cardinality
     * first, -1 puts columns with a higher cardinality first.
     *
     * @see #COL_SORT_ORDER
     * @see #optimiserResort
     */
    public static int SORT_ORDER_CARDINALITY = 1;

    /**
     * When set to true, the set of request nodes will be re-sorted each time after two request
     * nodes have been combined. The default is false.
     *
     * @see #SORT_ORDER_CARDINALITY
     * @see #COL_SORT_ORDER
     */
    public static boolean optimiserResort = false;

    /**
     * Naive cardinality strategy. Simply calculates product of all criteria set sizes.
     * If optimisations are to use that strategy, set
     * {@link #cardinalityStrategy} to this value.
     */
    public static final int CARDSTRAT_WEIGHT = 0;

    /**
     * Smart cardinality strategy. Checks all criteria sets in column at 0..cols-1
     * for uniqueness. If optimisations are to use that strategy, set
     * {@link #cardinalityStrategy} to this value.
     */
    public static final int CARDSTRAT_UNIQUE = 1;

    /**
     * This value defines the set of properties checked to determine the cardinality of a given
     * column index.
     *
     * @see #CARDSTRAT_UNIQUE
     * @see #CARDSTRAT_WEIGHT
     */
    public static int cardinalityStrategy = CARDSTRAT_WEIGHT;

    private BookRequestOptimiser()
    {
    }

    /**
     * Lexicographic comparison of two collections in iteration order. A collection that is a
     * proper prefix of the other sorts first, for example [A, B] before [A, B, C]; equal length
     * and elements give 0.
     */
    private static <T extends Comparable<? super T>> int compareCollections(Collection<T> c1, Collection<T> c2)
    {
        Iterator<T> it1 = c1.iterator();
        Iterator<T> it2 = c2.iterator();
        int res;

        while (true) {
            if (!it1.hasNext()) return it2.hasNext() ? -1 : 0;
            if (!it2.hasNext()) return 1;
            T e1 = it1.next();
            T e2 = it2.next();
            res = e1.compareTo(e2);
            if (res != 0) return res;
        }
    }

    /**
     * Sorts the list according to the selected {@link #sortStrategy sort strategy}.
     *
     * @param <T> Type of the request nodes in the list to sort. Must be a sub-type of RequestNode.
     * @param optList List to be sorted.
     * @param order The order in which columns are compared, or null for their natural order.
     * {@link #COL_SORT_ORDER} gives the direction of the size comparisons.
     *
     * @see #sortStrategy
     */
    public static <T extends RequestNode<?>> void optimiseSort(List<T> optList, final int[] order)
    {
        // Sorts in place. The comparator reads the static strategy and sort-order fields on every
        // call, so changing them during a sort changes the result.
        Collections.sort(optList, new Comparator<T>()
        {
            @SuppressWarnings({"unchecked"})
            public int compare(T node1, T node2)
            {
                FilterSet<?>[] crit1 = node1.criteria;
                FilterSet<?>[] crit2 = node2.criteria;
                int weight1 = 1, weight2 = 1;
                int strategy = sortStrategy;

                // Row weight is the product of all filter set sizes, e.g. sizes 3, 2, 1, 2 give
                // 12. Both nodes are assumed to have the same number of criteria, and no criterion
                // may be null here.
                if (strategy == SORTSTRATEGY_ROWWEIGHT) {
                    for (int i = 0; i < crit1.length; i++) {
                        weight1 *= crit1[i].size();
                        weight2 *= crit2[i].size();
                    }
                    if (weight1 < weight2) return -1;
                    if (weight1 > weight2) return 1;
                    // On a weight tie this comparison goes on by size and grouping; the global
                    // sortStrategy stays unchanged.
                    strategy = SORTSTRATEGY_COLUMN_SIZEANDGROUPING;
                }

                for (int i = 0; i < crit1.length; i++) {
                    if ((strategy == SORTSTRATEGY_COLUMN_SIZEANDGROUPING) || (strategy == SORTSTRATEGY_COLUMN_SIZEONLY)) {
                        int criterion = i;
                        // With a column order, column i is compared as column order[i]. The order
                        // array must be a permutation of 0..n-1 with the same length as the
                        // criteria.
                        if (order != null) criterion = order[i];

                        int s1 = crit1[criterion].size();
                        int s2 = crit2[criterion].size();
                        // COL_SORT_ORDER of 1 sorts smaller sets first; -1 reverses only the size
                        // comparison, not the element comparison below.
                        if (s1 > s2) return COL_SORT_ORDER;
                        if (s1 < s2) return -COL_SORT_ORDER;
                        if (strategy == SORTSTRATEGY_COLUMN_SIZEANDGROUPING) {
                            int res = compareCollections((Collection) crit1[criterion].getCollection(), (Collection) crit2[criterion].getCollection());
                            if (res != 0) return res;
                        }
                    }
                }
                return 0;
            }
        });
    }

    private static final int CMP_MATCH = 0;
    private static final int CMP_SET1SUPER = 1;
    private static final int CMP_SET2SUPER = -1;
    private static final int CMP_NONE = -2;

    /**
     * Returns CMP_SET1SUPER when set1 contains set2. A null set stands for "no restriction" and is
     * treated as a superset of any set, and as equal to a set that reports isFull. Two nulls match
     * through the identity check.
     */
    private static <T> int compare(FilterSet<T> set1, FilterSet<T> set2)
    {
        if (set1 == set2) return CMP_MATCH;
        if (set1 == null) return set2.isFull() ? CMP_MATCH : CMP_SET1SUPER;
        if (set2 == null) return set1.isFull() ? CMP_MATCH : CMP_SET2SUPER;
        if (set1.equals(set2))
            return CMP_MATCH;
        else if (set1.containsAll(set2))
            return CMP_SET1SUPER;
        else if (set2.containsAll(set1))
            return CMP_SET2SUPER;
        else
            return CMP_NONE;
    }

    /**
     * Checks a request node to see if it can be optimised with any of the following request
     * nodes up to the last request node in the list.
     *
     * @param <T> Request node type.
     * @param refCache The node to be optimised.
     * @param optList List of previous nodes.
     * @param pass Number of previous passes.
     *
     * @return <tt>true</tt> when the request node could be combined with any other request
     * node in the rest of the list, <tt>false</tt> otherwise.
     *
     * @see #optimise
     */
    @SuppressWarnings({"unchecked"})
    public static <T extends RequestNode<?>> boolean optimiseFor(T refCache, List<T> optList, int start, int pass)
    {
        // cmp is reused for each candidate and keeps the per-column result that the subset branch
        // reads afterwards.
        int n = refCache.criteria.length;
        int[] cmp = new int[n];

        for (int j = start; j < optList.size(); j++) {
            T compCache = optList.get(j);
            // Only nodes with an equal time range are combined here; nodes that differ in range
            // are left to the re-merge step in optimise.
            if (compCache != refCache && compCache.range.equals(refCache.range)) {
                int matchCount = 0;
                int subsetCount = 0;
                for (int k = 0; k < n; k++) {
                    cmp[k] = compare(compCache.criteria[k], refCache.criteria[k]);
                    switch (cmp[k]) {
                    case CMP_MATCH:
                        matchCount++;
                        break;
                    case CMP_SET1SUPER:
                        subsetCount++;
                        break;
                    }
                }
                // All columns match, so the later node is a duplicate. It is dropped and true is
                // returned, which makes the caller restart its scan.
                if (matchCount == n) {
                    logger.warning("***** FREAKY-WEIRD, TWO IDENTICAL CACHE ENTRIES *****");
                    optList.remove(j);
                    return true;
                } else if (matchCount == n - 1) {
                    switch (combineStrategyForRemove) {
                    case COMBINE_UP:
                        for (int k = 0; k < n; k++) {
                            if (refCache.criteria[k] != null) {
                                if (compCache.criteria[k] == null)
                                    refCache.criteria[k] = null;
                                else
                                    refCache.criteria[k].addAll(compCache.criteria[k]);
                            }
                        }
                        // The list shrinks here, so indices the caller holds are no longer valid;
                        // returning true makes it rescan from the start.
                        optList.remove(j);
                        break;
                    case COMBINE_DOWN:
                        for (int k = 0; k < n; k++) {
                            if (compCache.criteria[k] != null) {
                                if (refCache.criteria[k] == null)
                                    compCache.criteria[k] = null;
                                else
                                    compCache.criteria[k].addAll(refCache.criteria[k]);
                            }
                        }
                        // The reference node is removed by object identity. The compared node
                        // takes its place and has absorbed the reference node's criteria.
                        optList.remove(refCache);
                        break;
                    }
                    // Resorting during a scan reorders the list; the caller copes with this
                    // because it restarts after every true result.
                    if (optimiserResort) {
                        int[] cards = getCardinalities(optList);
                        int[] order = sortCardinalities(cards);
                        optimiseSort(optList, order);
                    }
                    return true;
                } else if (pass == PASSES - 1 && matchCount == n - 2 && subsetCount >= 1) {
                    // see if such sophistication is ever needed at all cuz it's easy to botch up therein
                    boolean failed = false;
                    // A null compared column would need the complement of the reference set, which
                    // is possible only for an invertible set; otherwise the whole adjustment is
                    // skipped.
                    for (int k = 0; k < n; k++)
                        if (cmp[k] != CMP_MATCH && refCache.criteria[k] != null &&
                                compCache.criteria[k] == null && !refCache.criteria[k].isInvertible()) {
                            failed = true;
                            break;
                        }
                    if (!failed) {
                        // Only one column of the compared node is reduced; in the other the
                        // reference node takes the compared node's values, so every combination
                        // stays covered by one of the two nodes.
                        boolean reduced = false;
                        for (int k = 0; k < n; k++) {
                            if (cmp[k] != CMP_MATCH && refCache.criteria[k] != null) {
                                if (!reduced && compCache.criteria[k] == null) {
                                    compCache.criteria[k] = FilterSetUtilities.complement(refCache.criteria[k]);
                                    reduced = true;
                                } else if (!reduced && compCache.criteria[k].containsAll(refCache.criteria[k])) {
                                    compCache.criteria[k].removeAll(refCache.criteria[k]);
                                    reduced = true;
                                } else if (compCache.criteria[k] == null)
                                    refCache.criteria[k] = null;
                                else
                                    refCache.criteria[k].addAll(compCache.criteria[k]);
                            }
                        }
                        // The nodes were changed but none was removed, so the caller restarts and
                        // may find further merges.
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Optimises the given request list in place by combining request nodes and then
     * merging the time ranges of nodes with identical criteria.
     *
     * @param <T> Request node type.
     * @param optList List with previous results.
     */
    public static <T extends RequestNode<?>> void optimise(List<T> optList)
    {
        // pass counts consecutive full scans without a removing merge. A successful forward merge
        // resets it to 0, so the loop ends only after PASSES scans in a row that find nothing.
        int pass = 0;
        int i;

        // the scan restarts from the first node after each successful combination
        restart:
        while (true) {
            for (i = 0; i < optList.size() - 1; i++) {
                T refCache = optList.get(i);
                // On passes before the last, nodes are also compared with earlier nodes starting
                // at index 0; pass is always below PASSES - 1 in that call, so the subset branch
                // never runs from it.
                if (pass < PASSES - 1 && optimiseFor(refCache, optList, 0, pass))
                    continue restart;
                if (optimiseFor(refCache, optList, i + 1, pass)) {
                    pass = 0;
                    continue restart;
                }
            }
            // With PASSES of 2, the first pass is a full scan in both directions and the second is
            // a forward scan that also allows the two-column subset adjustment.
            if (++pass == PASSES) break;
        }

        // Re-merge step: nodes with identical criteria whose time ranges overlap or touch are
        // joined into a single range.
        for (i = 0; i < optList.size() - 1; i++) {
            T ref = optList.get(i);
            for (int j = i + 1; j < optList.size(); j++) {
                T comp = optList.get(j);
                int k;
                for (k = 0; k < ref.criteria.length; k++) {
                    // Criteria match if the references are the same, including both null, or both
                    // are non-null and equal.
                    if (ref.criteria[k] != comp.criteria[k] &&
                            (ref.criteria[k] == null || comp.criteria[k] == null ||
                            !ref.criteria[k].equals(comp.criteria[k])))
                        break;
                }
                if (k < ref.criteria.length)
                    continue; // criteria differ
                // The ranges overlap when each one starts no later than the other ends. A range
                // that ends "now" is treated as having no end.
                if ((comp.range.isEndNow() || ref.range.getStart().compareTo(comp.range.getEnd()) <= 0) &&
                        (ref.range.isEndNow() || comp.range.getStart().compareTo(ref.range.getEnd()) <= 0)) {
                    HistoryMarker newStart = HistoryMarker.min(ref.range.getStart(), comp.range.getStart());
                    HistoryMarker newEnd = HistoryMarker.max(ref.range.getEnd(), comp.range.getEnd());
                    AbsoluteHistoryRange newRange = new AbsoluteHistoryRange(newStart, newEnd);
                    // Replaces ref's range object rather than changing it, so other holders of the
                    // old range keep their value.
                    ref.range = newRange;
                    optList.remove(j);
                    // Resets i so that after the loop increment the scan starts again at 0,
                    // because the widened range may now reach nodes that were checked before.
                    i = -1;
                    break;
                }
            }
        }

    }

    /**
     * Dumps the given list of request nodes to the given print stream.
     *
     * @param requestNodes The request nodes to dump.
     * @param s Print stream to write the result of this operation to.
     */
    public static void dumpList(List<? extends RequestNode<?>> requestNodes, PrintStream s)
    {
        for (RequestNode<?> node : requestNodes) {
            s.println("------------------------------");
            node.dump(s);
        }
    }

    /**
     * Returns the cardinality of the list, in other words, the number of different
     * elements in this list.
     *
     * @param <T> Any type of element in the list.
     * @param list The list whose cardinality should be calculated.
     *
     * @return Actual number of elements, eliminating duplicates. If the number of
     * unique elements equals the list size, cardinality is |list|.
     */
    public static <T> int getCardinality(List<T> list)
    {
        final Set<T> set = new HashSet<T>();
        for (T element: list)
            set.add(element);
        return set.size();
    }

    /**
     * Returns the cardinalities of the columns of the given request node array. This
     * method analyses the number of possible values in each column of all
     * request nodes.
     *
     * @param requestNodes The list with request nodes to check.
     * @return A list with the cardinalities of the 0..cols-1 columns in the request table,
     * which are modelled by the request node list. The list is null if the request node
     * list is empty and the weight strategy is selected.
     */
    public static int[] getCardinalities(List<? extends RequestNode<?>> requestNodes)
    {
        // Both arrays are created from the first node, so every node must have the same number of
        // criteria. An empty list returns null.
        int[] cardinalities = null;
        Set<FilterSet<?>>[] criteriaSets = null;

        for (RequestNode<?> node: requestNodes) {
            final FilterSet<?>[] criteria = node.criteria;
            if (cardinalities == null) {
                cardinalities = new int[criteria.length];
                // The unique strategy counts distinct filter sets per column through equals and
                // hashCode. The weight strategy multiplies the set sizes, which can overflow int
                // on large tables.
                if (cardinalityStrategy == CARDSTRAT_UNIQUE)
                    criteriaSets = new HashSet[criteria.length];
                else
                    Arrays.fill(cardinalities, 1);
            }
            for (int i = 0; i < criteria.length; i++)
                if (cardinalityStrategy == CARDSTRAT_UNIQUE) {
                    if (criteriaSets[i] == null)
                        criteriaSets[i] = new HashSet();
                    criteriaSets[i].add(criteria[i]);
                } else
                    cardinalities[i] *= (criteria[i].size());
        }

        if (cardinalityStrategy == CARDSTRAT_UNIQUE)
            for (int i = 0; i < cardinalities.length; i++)
                cardinalities[i] = criteriaSets[i].size();

        return cardinalities;
    }

    private static class CardNode implements Comparable<CardNode>
    {
        int num;
        int size;

        public CardNode(int num, int cardinality)
        {
            this.num = num;
            size = cardinality;
        }

        public int compareTo(CardNode other)
        {
            // SORT_ORDER_CARDINALITY of 1 sorts ascending and -1 descending; it is read at sort
            // time.
            if (size > other.size)
                return SORT_ORDER_CARDINALITY;
            else if (size < other.size)
                return -SORT_ORDER_CARDINALITY;
            else
                return 0;
        }
    }

    /**
     * Returns an array of column numbers (0-based), sorted by their cardinalities in
     * the order given by {@link #SORT_ORDER_CARDINALITY}.
     *
     * @param cards Cardinality array as per {@link #getCardinalities getCardinalities}.
     *
     * @return Column numbers sorted as per {@link #SORT_ORDER_CARDINALITY}.
     */
    public static int[] sortCardinalities(int[] cards)
    {
        CardNode[] cardNodes = new CardNode[cards.length];
        for (int i = 0; i < cards.length; i++)
            cardNodes[i] = new CardNode(i, cards[i]);
        // Arrays.sort on objects is stable, so columns of equal cardinality keep their index
        // order.
        Arrays.sort(cardNodes);
        int[] order = new int[cardNodes.length];
        for (int i = 0; i < cardNodes.length; i++)
            order[i] = cardNodes[i].num;
        return order;
    }
}
