/*
 * Drives one GridDisplay through a single market-data update and checks both the ladder it
 * computes and the pixels it paints. The test sets the static state the application would, builds
 * an environment and a dummy instrument, and shows the display in a frame on the Swing thread. A
 * ticker then gets one update holding a last trade and three book levels. The test polls the Swing
 * thread until render info appears, painting into an image at the same moment. It then asserts the
 * row prices and the colours of the price cells. The frame and display are released in finally.
 */
package de.lorvivia.xtpclient.grid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import de.lorvivia.clienttoolkit.Util;
import de.lorvivia.toolkit.TickDate;
import de.lorvivia.toolkit.history.HistTick;
import de.lorvivia.toolkit.history.HistoryRange;
import de.lorvivia.toolkit.history.L2Tick;
import de.lorvivia.xtpclient.Account;
import de.lorvivia.xtpclient.Exchange;
import de.lorvivia.xtpclient.Instrument;
import de.lorvivia.xtpclient.InstrumentExchange;
import de.lorvivia.xtpclient.TradeManagers;
import de.lorvivia.xtpclient.XTPClientInfo;
import de.lorvivia.xtpclient.XTPEnvironment;
import de.lorvivia.xtpclient.XTPMain;
import de.lorvivia.xtpclient.marketdata.MutableTickUpdates;
import de.lorvivia.xtpclient.marketdata.QSMDProvider;
import de.lorvivia.xtpclient.marketdata.Ticker;
import de.lorvivia.xtpclient.plaf.xtp.XTPLookAndFeel;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.Collections;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import org.junit.Test;

public class GridDisplayTest {

    /**
     * Used both as the traded price and as the price expected at the centre row.
     */
    private static final double LAST = 10.05;

    @Test
    public void showsTheStepsAroundTheLastTradeAndTheBookInTheRows() throws Exception {
        // what XTPMain.main sets up before an environment is made
        XTPMain.hack_quoteSheet_ieMetaColumns = Collections.emptyList();
        Util.setClientInfo(new XTPClientInfo(XTPMain.appStartDate, null, null, "test"));
        UIManager.setLookAndFeel(new XTPLookAndFeel());
        XTPEnvironment environment = new XTPEnvironment(new TradeManagers(), null, null, null);
        // The 0.01 passed here is the step the ladder rows are expected to differ by below.
        InstrumentExchange ie = InstrumentExchange.createInstrumentExchange(
                Instrument.createDummyInstrument("XX00GRIDTEST"),
                Exchange.createExchange("GRX", "Grid test exchange", null), "GRID", null, "EUR", 0.01, 0);
        JFrame frame = new JFrame();
        GridDisplay gd = new GridDisplay(environment);
        // set up as GridView does: the display in its window, then instrument, account and range
        SwingUtilities.invokeAndWait(() -> {
            gd.setName("gd");
            frame.add(gd);
            frame.setSize(500, 400);
            frame.setVisible(true);
            gd.setInstrumentExchange(ie);
            gd.setAccount(Account.getAccount("GRIDTEST"));
            gd.setRange(HistoryRange.TODAY);
        });
        try {
            // The first update completes the subscriptions and brings a trade and the book; the
            // ticker passes it on to the grid through tickerChanged.
            Ticker ticker = environment.createTicker(ie);
            MutableTickUpdates updates = new MutableTickUpdates(ie.getID());
            updates.addL1SubscriptionCompleted(null, null);
            updates.addL2SubscriptionCompleted(null, null);
            updates.addL1Tick(new HistTick(HistTick.Type.LAST, new TickDate(), LAST, 300, null));
            // Two bids sit below the last trade and one ask above it; 10.05 itself has no book
            // level, so its cell stays white.
            updates.addL2Tick(new L2Tick(HistTick.Type.BID, new TickDate(), 10.04, 500, "MMA", false, 1));
            updates.addL2Tick(new L2Tick(HistTick.Type.BID, new TickDate(), 10.03, 700, "MMB", false, 1));
            updates.addL2Tick(new L2Tick(HistTick.Type.ASK, new TickDate(), 10.06, 400, "MMC", false, 1));
            ticker.processTickUpdates(QSMDProvider.INSTANCE, updates);

            // A one-element array lets the lambda hand its result back to this thread.
            GridDisplay.GridRenderInfo[] gri = new GridDisplay.GridRenderInfo[1];
            BufferedImage image = new BufferedImage(500, 400, BufferedImage.TYPE_INT_RGB);
            // With 50 ms sleeps and a 10 s deadline, the loop tries about 200 times before giving
            // up.
            long deadline = System.currentTimeMillis() + 10000;
            while (gri[0] == null && System.currentTimeMillis() < deadline) {
                Thread.sleep(50);
                // Reading the render info and painting in the same Swing call keeps the image
                // consistent with the rows it describes.
                SwingUtilities.invokeAndWait(() -> {
                    gri[0] = gd.debugGetCurrentGridRenderInfo();
                    if (gri[0] != null) {
                        Graphics2D g = image.createGraphics();
                        // Painting into an offscreen image lets pixels be read without capturing
                        // the screen.
                        gd.paint(g);
                        g.dispose();
                    }
                });
            }
            // The value is still null here only if the deadline passed with no ladder.
            assertNotNull("no ladder shown", gri[0]);
            GridDisplay.Step[] steps = gri[0].steps;
            // centred on the last trade, one price step per row, the highest price on top
            assertEquals(LAST, steps[steps.length / 2 - 1].price, 1e-9);
            // Each neighbouring pair, steps[0] included, must fall by exactly one 0.01 step.
            for (int i = 1; i < steps.length; i++)
                assertEquals(0.01, steps[i - 1].price - steps[i].price, 1e-9);

            // the price cells of the ask level are reddish, those of the bid levels greenish, the
            // others white
            assertTrue(isRed(priceCell(image, gri[0], 10.06)));
            assertTrue(isGreen(priceCell(image, gri[0], 10.04)));
            assertTrue(isGreen(priceCell(image, gri[0], 10.03)));
            assertEquals(Color.WHITE, priceCell(image, gri[0], LAST));
            assertEquals(Color.WHITE, priceCell(image, gri[0], 10.09));
        } finally {
            // This runs even after a failed assertion, so the display is cleaned up and the frame
            // disposed on the Swing thread.
            SwingUtilities.invokeAndWait(() -> {
                gd.cleanup();
                frame.dispose();
            });
        }
    }

    // a pixel in the free right part of the price cell on the row of the given price
    private static Color priceCell(BufferedImage image, GridDisplay.GridRenderInfo gri, double price) {
        // Steps 1 to numRows are the painted rows; step i is drawn in row i-1.
        for (int i = 1; i <= gri.numRows; i++) {
            if (Math.abs(gri.steps[i].price - price) < 1e-9) {
                // This is the vertical middle of the row: with offsY 20, cell height 16 and i = 3,
                // y = 20 + 32 + 8 = 60.
                int y = gri.offsY + (i - 1) * gri.getCellHeight() + gri.getCellHeight() / 2;
                // The sample point is 3 pixels left of the price field's right edge.
                return new Color(image.getRGB(gri.priceFieldOffset + gri.getPriceFieldWidth() - 3, y));
            }
        }
        // A price outside the visible rows fails the test instead of giving a colour.
        throw new AssertionError("no row for " + price);
    }

    /**
     * Red must strictly exceed both other channels, so white (255, 255, 255) fails this test and
     * the isGreen one, which is why white cells are checked with equals.
     */
    private static boolean isRed(Color c) {
        return c.getRed() > c.getGreen() && c.getRed() > c.getBlue();
    }

    private static boolean isGreen(Color c) {
        return c.getGreen() > c.getRed() && c.getGreen() > c.getBlue();
    }
}
