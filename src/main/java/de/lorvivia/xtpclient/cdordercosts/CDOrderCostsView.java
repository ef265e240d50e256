/*
 * Presents order-cost calculations in a worksheet view that holds a single cost panel.
 * showOrderCosts runs on the Swing event thread. It reuses the first view of this type found in
 * the environment, moving it to the reference view's worksheet if needed, or creates one there. It
 * then brings the view to front and calls setRequest. setRequest records the request, clears the
 * panel and starts the calculation. The listener acts only when the callback's request is that
 * same object, and posts showCosts or showError back to the event thread.
 */
package de.lorvivia.xtpclient.cdordercosts;

import de.lorvivia.toolkit.UElement;
import de.lorvivia.xtpclient.XTPEnvironment;
import de.lorvivia.xtpclient.XTPView;
import de.lorvivia.xtpclient.worksheet.XTPWorksheet;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.EnumSet;
import java.util.logging.Logger;

import javax.swing.SwingUtilities;

public final class CDOrderCostsView extends XTPView {
    private static final Logger L = Logger.getLogger(CDOrderCostsView.class.getName());

    /**
     * Source tag passed with every calculation this view starts.
     */
    private static final String CLIENT_SOURCE = "CDOC";

    private static final XTPView.Description<CDOrderCostsView> VIEW_DESCRIPTION = new Description<>("cdordercosts",
            "CDOrderCostsView.viewName",
            CDOrderCostsView.class,
            EnumSet.of(XTPView.Description.Flag.OEPROHIBIT, XTPView.Description.Flag.PROHIBITS_USER_CREATION));

    private final CDOrderCostsPanel orderCostsPanel;

    public static XTPView.Description<CDOrderCostsView> getViewDescription() {
        return VIEW_DESCRIPTION;
    }

    /**
     * The work is posted to the event thread because it adds, moves and removes views in
     * worksheets.
     */
    public static void showOrderCosts(final XTPView referenceView, final OrderCostsCalculationRequest request) {
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                CDOrderCostsView orderCostsView = findExistingOrderCostsView(referenceView.getEnvironment());
                // A found view whose environment differs from the reference view's is removed, and
                // a fresh one is created below.
                if (orderCostsView != null && orderCostsView.getEnvironment() != referenceView.getEnvironment()) {
                    orderCostsView.getWorksheet().removeView(orderCostsView);
                    orderCostsView = null;
                }
                if (orderCostsView == null) {
                    orderCostsView = new CDOrderCostsView(referenceView);
                    referenceView.getWorksheet().addView(orderCostsView);
                } else if (orderCostsView.getWorksheet() != referenceView.getWorksheet()) {
                    orderCostsView.getWorksheet().removeView(orderCostsView);
                    referenceView.getWorksheet().addView(orderCostsView);
                }
                orderCostsView.toFront();
                orderCostsView.setRequest(request);
            }
        });
    }

    /**
     * Returns the first view of this type in worksheet and view order, or null if there is none.
     */
    private static CDOrderCostsView findExistingOrderCostsView(XTPEnvironment environment) {
        for (XTPWorksheet worksheet : environment.getWorksheets()) {
            for (XTPView view : worksheet.getViews()) {
                if (!(view instanceof CDOrderCostsView)) {
                    continue;
                }
                return (CDOrderCostsView) view;
            }
        }
        return null;
    }

    private final OrderCostsCalculator.Listener orderCostsCalculatorListener = new OrderCostsCalculator.Listener() {
        @Override
        public void resultAvailable(OrderCostsCalculationRequest request, final OrderCostsCalculationResponse response) {
            // Comparing by reference drops callbacks for superseded requests, so a slow earlier
            // calculation cannot overwrite the result of a newer one.
            if (request != CDOrderCostsView.this.request) {
                return;
            }
            // The panel is only modified on the event thread, whatever thread delivers the
            // callback.
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    orderCostsPanel.showCosts(response);
                }
            });
        }

        @Override
        public void resultUnavailable(OrderCostsCalculationRequest request,
                String errorCode,
                String errorMessage) {
            // Errors use the same request identity check as results.
            if (request != CDOrderCostsView.this.request) {
                return;
            }
            // The error code and message are not used; the panel shows its generic error text with
            // the fallback link.
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    orderCostsPanel.showError();
                }
            });
        }
    };

    /**
     * The latest request started by setRequest. The listener compares incoming callbacks against
     * it by identity.
     */
    private OrderCostsCalculationRequest request;

    /**
     * Escape closes the view. viewEl is passed to loadSettings and is null when the view is
     * created through the private constructors.
     */
    public CDOrderCostsView(XTPEnvironment environment, UElement viewEl) {
        super(environment, VIEW_DESCRIPTION);
        setEscapeActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                close();
            }
        });

        setPreferredSize(new java.awt.Dimension(750, 700));

        orderCostsPanel = new CDOrderCostsPanel();
        add(orderCostsPanel, BorderLayout.CENTER);

        loadSettings(viewEl);
    }

    private CDOrderCostsView(XTPEnvironment environment) {
        this(environment, null);
    }

    private CDOrderCostsView(XTPView referenceView) {
        this(referenceView.getEnvironment());
    }

    /**
     * The request is stored before the calculation starts, so even a callback that arrives
     * immediately passes the identity check. Clearing first ensures no result from a previous
     * request stays visible while waiting.
     */
    public void setRequest(OrderCostsCalculationRequest request) {
        this.request = request;
        orderCostsPanel.clear();
        getEnvironment().getTradeManagers().orderCostsCalculator.calculate(request, CLIENT_SOURCE,
                orderCostsCalculatorListener);
    }
}
