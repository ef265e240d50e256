/*
 * Tests the book request optimiser. BookRequestTester.main must log a summary showing more than
 * 9900 of 10000 tests succeeded. The row-weight sort must order nodes and leave the strategy
 * unchanged. optimiseFor must keep every requested combination of two criteria columns. Nodes use
 * either real FilterSets from BookRequestTester's nested TreeFilterSet, reached by reflection, or
 * proxies that answer size, isExclusive and otherwise their element list. Any test that adds a log
 * handler or changes the static sortStrategy undoes it in a finally block.
 */
package de.lorvivia.xtpclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

import de.lorvivia.xtpclient.filter.FilterSet;

public class BookRequestTesterTest {

    @Test
    public void optimiserRebuildsTheSplitRequests() {
        final List<String> messages = new ArrayList<String>();
        Handler handler = new Handler() {
            public void publish(LogRecord record) {
                messages.add(record.getMessage());
            }

            public void flush() {
            }

            public void close() {
            }
        };
        Logger logger = Logger.getLogger(BookRequestTester.class.getName());
        logger.addHandler(handler);
        try {
            BookRequestTester.main(new String[0]);
        } finally {
            // Removing the handler here keeps it from staying on the shared named logger after the
            // test, even if main throws.
            logger.removeHandler(handler);
        }

        // The summary is taken as the last message logged; if main logs nothing, get(-1) throws
        // IndexOutOfBoundsException.
        String summary = messages.get(messages.size() - 1);
        Matcher m = Pattern.compile("^(\\d+) out of 10000 tests succeeded").matcher(summary);
        assertTrue(summary, m.find());
        // Up to 99 failures out of 10000 pass, since at least 9901 successes are needed.
        assertTrue(summary, Integer.parseInt(m.group(1)) > 9900);
    }

    @Test
    public void rowWeightSortKeepsItsStrategyOnEqualWeights() {
        // sortStrategy is static and shared, so it is saved here and restored in the finally
        // block.
        int saved = BookRequestOptimiser.sortStrategy;
        BookRequestOptimiser.sortStrategy = BookRequestOptimiser.SORTSTRATEGY_ROWWEIGHT;
        try {
            // Criteria sizes are q 2x1, r 2x1, p 1x4 and s 1x1. The expected order puts s first
            // and p last, with the equal q and r kept in their input order.
            BookNode q = node(2, 1), r = node(2, 1), p = node(1, 4), s = node(1, 1);
            List<BookNode> list = new ArrayList<BookNode>(Arrays.asList(q, r, p, s));
            BookRequestOptimiser.optimiseSort(list, null);
            assertEquals(Arrays.asList(s, q, r, p), list);
            // Equal weights must not make optimiseSort switch to another strategy.
            assertEquals(BookRequestOptimiser.SORTSTRATEGY_ROWWEIGHT, BookRequestOptimiser.sortStrategy);
        } finally {
            BookRequestOptimiser.sortStrategy = saved;
        }
    }

    @Test
    public void twoColumnAdjustmentKeepsEveryCombinationRequested() throws Exception {
        // ref accepts only a with x, while comp accepts all four pairs of {a, b} and {x, y}.
        BookNode ref = treeNode(new String[] { "a" }, new String[] { "x" });
        BookNode comp = treeNode(new String[] { "a", "b" }, new String[] { "x", "y" });
        List<BookNode> list = new ArrayList<BookNode>(Arrays.asList(ref, comp));
        // optimiseFor must return true. Afterwards each of ax, ay, bx and by must still be
        // accepted by ref or comp, so the nodes may be rewritten but no combination may be lost.
        assertTrue(BookRequestOptimiser.optimiseFor(ref, list, 1, BookRequestOptimiser.PASSES - 1));
        for (String first : new String[] { "a", "b" })
            for (String second : new String[] { "x", "y" })
                assertTrue(first + second, accepts(ref, first, second) || accepts(comp, first, second));
    }

    private static boolean accepts(BookNode node, String first, String second) {
        return node.criteria[0].getCollection().contains(first) && node.criteria[1].getCollection().contains(second);
    }

    @SuppressWarnings("unchecked")
    private static BookNode treeNode(String[]... columns) throws Exception {
        // The nested class is loaded by its binary name with '$'. setAccessible allows calling the
        // constructor even if it is not public.
        Constructor<?> treeSet = Class.forName(BookRequestTester.class.getName() + "$TreeFilterSet").getDeclaredConstructor();
        treeSet.setAccessible(true);
        FilterSet<?>[] criteria = new FilterSet[columns.length];
        for (int i = 0; i < columns.length; i++) {
            FilterSet<String> set = (FilterSet<String>) treeSet.newInstance();
            for (String element : columns[i])
                set.addElement(element);
            criteria[i] = set;
        }
        return new BookNode(BookRequestTester.TEST_RANGE, criteria);
    }

    private static BookNode node(int... sizes) {
        FilterSet<?>[] criteria = new FilterSet[sizes.length];
        for (int i = 0; i < sizes.length; i++) {
            final List<String> elements = new ArrayList<String>();
            // Every node uses the names E0, E1 and so on, so only the sizes tell the nodes apart
            // for the sort.
            for (int k = 0; k < sizes[i]; k++)
                elements.add("E" + k);
            criteria[i] = (FilterSet<?>) Proxy.newProxyInstance(FilterSet.class.getClassLoader(),
                    new Class<?>[] { FilterSet.class }, new InvocationHandler() {
                        public Object invoke(Object proxy, Method method, Object[] args) {
                            String name = method.getName();
                            // The casts give each branch the type Object, so the nested
                            // conditional returns the boxed size, false, or the list without
                            // unboxing.
                            return name.equals("size") ? (Object) elements.size() : name.equals("isExclusive") ? (Object) false : elements;
                        }
                    });
        }
        return new BookNode(BookRequestTester.TEST_RANGE, criteria);
    }
}
