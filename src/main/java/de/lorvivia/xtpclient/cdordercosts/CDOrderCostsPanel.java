/*
 * Renders an order-costs calculation result as a scrollable grid of labels, separators and
 * link-styled buttons inside a MigLayout panel. The public entry points showCosts and showError
 * start by calling clear, which empties the inner panel and resets the shared rowIndex counter.
 * Every add helper then places components at that counter, and most of them advance it by one, so
 * rows appear in the order of the calls. Cost rows use five logical columns: text, primary value
 * and currency, and secondary value and currency; a value pair is left out when its currency is
 * null. An empty or failed calculation is replaced by a message and a button that opens a fixed
 * web page in the desktop browser.
 */
package de.lorvivia.xtpclient.cdordercosts;

import de.lorvivia.xtpclient.Messages;
import de.lorvivia.xtpclient.cdorderentry.BuySell;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.math.RoundingMode;
import java.net.URI;
import java.text.DecimalFormat;
import java.text.MessageFormat;
import java.util.logging.Logger;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.SwingConstants;

import net.miginfocom.swing.MigLayout;

public final class CDOrderCostsPanel extends JPanel {
    private static final Logger L = Logger.getLogger(CDOrderCostsPanel.class.getName());

    /**
     * Price and ROI formats are static, so every panel instance shares them. The grouping pattern
     * renders 1234.5 as "1,234.50" in a US-style locale.
     */
    private static final DecimalFormat PRICE_DF_2_DECIMAL_PLACES = new DecimalFormat("#,##0.00");
    private static final DecimalFormat PRICE_DF_4_DECIMAL_PLACES = new DecimalFormat("#,##0.0000");
    private static final DecimalFormat ROI_DF = new DecimalFormat("0.00");
    /**
     * Target page of the link buttons shown by both failure paths: addCalculationErrorRows and
     * showError.
     */
    private static final String COST_INFO_FAILURE_REDIRECT_LINK =
                                    "https://www.bank.example/pbl/ePdfTracker.do?ePageId=cori9751";

    static {
        // DecimalFormat rounds HALF_EVEN by default, so 0.125 would print as "0.12". HALF_UP makes
        // the two price formats print "0.13". ROI_DF is not changed here and keeps HALF_EVEN.
        PRICE_DF_2_DECIMAL_PLACES.setRoundingMode(RoundingMode.HALF_UP);
        PRICE_DF_4_DECIMAL_PLACES.setRoundingMode(RoundingMode.HALF_UP);
    }

    /**
     * Logical column indices used in MigLayout "cell" constraints. TOTAL_COLUMNS is also the span
     * width for full-width text rows.
     */
    private final int COLUMN_TEXT = 0;
    private final int COLUMN_PRIMARY_VALUE = 1;
    private final int COLUMN_PRIMARY_CURRENCY = 2;
    private final int COLUMN_SECONDARY_VALUE = 3;
    private final int COLUMN_SECONDARY_CURRENCY = 4;
    private final int TOTAL_COLUMNS = 5;

    /**
     * Six layout columns. The text column is 350 px wide, the value columns are right-aligned, and
     * a final growing column absorbs the leftover width. Separators span TOTAL_COLUMNS + 1 so they
     * reach into that last column.
     */
    private JPanel innerPanel = new JPanel(
            new MigLayout("", "[350]20[right,shrink][shrink]20[right,shrink][shrink][grow]", ""));
    private JScrollPane scrollPane = new JScrollPane(innerPanel);

    /**
     * Next free grid row. It is reset to 0 by clear and advanced by the row-producing helpers.
     */
    private int rowIndex;

    public CDOrderCostsPanel() {
        super(new BorderLayout());

        // An always-present scrollbar keeps the usable width constant whether or not the content
        // overflows.
        scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
        // One wheel or arrow step scrolls 10 px instead of the default 1 px.
        scrollPane.getVerticalScrollBar().setUnitIncrement(10);

        add(scrollPane, BorderLayout.CENTER);
    }

    public void showCosts(OrderCostsCalculationResponse response) {
        clear();
        // An empty response shows the failure rows rather than an empty panel.
        if (response.elements.isEmpty()) {
            addCalculationErrorRows();
            return;
        }
        // Every element is checked before anything is rendered, so a failure in any element shows
        // only the error rows and never a partial breakdown.
        for (OrderCostsCalculationResponse.OrderCostsElement orderCostsElement : response.elements) {
            if (orderCostsElement.calculationFailed) {
                addCalculationErrorRows();
                return;
            }
        }
        for (OrderCostsCalculationResponse.OrderCostsElement orderCostsElement : response.elements) {
            addTransactionData(orderCostsElement);
            addEmptyRow();
            // The primary value 0 is passed with a null currency, so only the secondary balance
            // pair appears on this headline.
            addHeadline(Messages.getString("CDOrderCostsPanel.accountSettlementCostsName"), 0,
                        null, orderCostsElement.accountSettlementCosts,
                        orderCostsElement.accountSettlementCostsCurrency);
            addEmptyRow();
            // Buy orders list buy costs and holding costs before sell costs; sell orders show only
            // the sell group. The holding group is the only one that gets contribution lines.
            if (orderCostsElement.buySell == BuySell.BUY) {
                addCostsGroup(Messages.getString("CDOrderCostsPanel.buyCostsGroupName"),
                        orderCostsElement.buyCostsElement, false);
                addEmptyRow();
                addCostsGroup(Messages.getString("CDOrderCostsPanel.holdingCostsGroupName"),
                        orderCostsElement.holdingCostsElement, true);
                addEmptyRow();
            }
            addCostsGroup(Messages.getString("CDOrderCostsPanel.sellCostsGroupName"),
                    orderCostsElement.sellCostsElement, false);
            addEmptyRow();
            addCostsExplanation(orderCostsElement);
            addEmptyRow();
            addDetailedTotalCosts(orderCostsElement);
            addEmptyRow();
            // The duration breakdown appears only for buys, matching the per-year ROI rows added
            // in addDetailedTotalCosts.
            if (orderCostsElement.buySell == BuySell.BUY) {
                addDurationCosts(orderCostsElement);
                addEmptyRow();
            }
            addRow(Messages.getString("CDOrderCostsPanel.footerText"));
        }

        // Components were added after clear, so the layout is recomputed here. The two
        // early-return error paths above skip this step.
        revalidate();
        repaint();
    }

    public void showError() {
        clear();

        JButton errorLink = new JButton(Messages.getString("CDOrderCostsPanel.orderCostsErrorMessage"));
        configureLinkButton(errorLink, COST_INFO_FAILURE_REDIRECT_LINK);
        // A single full-width button in row 0. It does not advance rowIndex, because nothing else
        // is added on this path.
        innerPanel.add(errorLink, "cell 0 0 " + TOTAL_COLUMNS + " 1");

        revalidate();
        repaint();
    }

    /**
     * Also called by the view when a new request starts, so the previous result disappears while
     * the next one is being calculated.
     */
    public void clear() {
        innerPanel.removeAll();
        rowIndex = 0;
        revalidate();
        repaint();
    }

    private void addCalculationErrorRows() {
        addRow(Messages.getString("CDOrderCostsPanel.orderCostsCalculationFailedMessage"));
        // The HTML underline makes the button text look like a hyperlink. configureLinkButton
        // removes the button chrome.
        final JButton genericOrderCostsButton = new JButton("<html><u>"
                + Messages.getString("CDOrderCostsPanel.orderCostsCalculationFailedLinkName") + "</u></html>");
        configureLinkButton(genericOrderCostsButton, COST_INFO_FAILURE_REDIRECT_LINK);
        innerPanel.add(genericOrderCostsButton, "cell 0 " + rowIndex + " " + TOTAL_COLUMNS + " 1");
        rowIndex++;
    }

    /**
     * Strips border, fill and focus painting and sets a hand cursor so the button looks like plain
     * link text. Clicking opens the URL in the system browser.
     */
    private void configureLinkButton(JButton button, final String url) {
        button.setHorizontalAlignment(SwingConstants.LEFT);
        button.setBorderPainted(false);
        button.setOpaque(false);
        button.setCursor(new Cursor(Cursor.HAND_CURSOR));
        button.setFocusPainted(false);
        button.setContentAreaFilled(false);
        button.setEnabled(true);
        button.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // If desktop browsing is not supported, the click silently does nothing. An
                // IOException from the browser launch is only logged.
                if (Desktop.isDesktopSupported()) {
                    Desktop desktop = Desktop.getDesktop();
                    if (desktop != null && desktop.isSupported(Desktop.Action.BROWSE)) {
                        try {
                            Desktop.getDesktop().browse(URI.create(url));
                        } catch (IOException ex) {
                            L.warning("Error browsing to URL '" + url + "' :" + ex);
                        }
                    }
                }
            }
        });
    }

    private void addEmptyRow() {
        // A single space rather than empty text gives the label a text-line height, so the spacer
        // row keeps its height.
        addRow(" ");
    }

    private void addTransactionData(OrderCostsCalculationResponse.OrderCostsElement orderCostsElement) {
        addRow(selectFont(orderCostsElement.instrumentName, true));
        addRow(Messages.getString("CDOrderCostsPanel.transactionDataWkn") + orderCostsElement.wkn);
        // The same label is reused later as an argument of the volume format strings.
        String orderType = orderCostsElement.buySell == BuySell.BUY ? Messages.getString("CDOrderCostsPanel" +
                ".transactionDataBuy") : Messages.getString("CDOrderCostsPanel.transactionDataSell");
        double size = orderCostsElement.size;
        String tradeCurrency = orderCostsElement.tradeCurrency;
        double tradePrice = orderCostsElement.tradePrice;
        String orderTypeAndVolumeText;
        // The two format strings receive the currency and the price in swapped argument positions.
        // Percent-based orders pass the currency before the price, other orders after it. The size
        // is formatted by MessageFormat's own number format, not by the price formats.
        if (orderCostsElement.isPercentBased) {
            orderTypeAndVolumeText = MessageFormat.format(
                    Messages.getString("CDOrderCostsPanel.transactionDataOrderTypeAndVolumePercentageBasedFormat"
                    ), orderType, size, tradeCurrency, PRICE_DF_4_DECIMAL_PLACES.format(tradePrice));
        } else {
            orderTypeAndVolumeText = MessageFormat.format(Messages.getString("CDOrderCostsPanel" +
                            ".transactionDataOrderTypeAndVolumeNotPercentageBasedFormat"), orderType, size,
                    PRICE_DF_4_DECIMAL_PLACES.format(tradePrice), tradeCurrency);
        }
        addRow(orderTypeAndVolumeText);
        double totalTradeValue = orderCostsElement.totalTradeValue;
        addRow(MessageFormat.format(Messages.getString("CDOrderCostsPanel.transactionDataTotalTradeValueFormat"),
                PRICE_DF_2_DECIMAL_PLACES.format(totalTradeValue), orderCostsElement.currency));
        String exchange = orderCostsElement.exchange;
        addRow(Messages.getString("CDOrderCostsPanel.transactionDataExchange") + exchange);
        String invoiceCurrency = orderCostsElement.invoiceCurrency;
        addRow(Messages.getString("CDOrderCostsPanel.transactionDataCurrency") + invoiceCurrency);
        // The exchange-rate row appears only when the trade currency is not EUR, and a null trade
        // currency also produces it. Buys append the sell rate to the buy-rate text, so both rates
        // share one row.
        if (!"EUR".equals(tradeCurrency)) {
            double buyRate = orderCostsElement.buyRate;
            String rateText = MessageFormat.format(Messages.getString("CDOrderCostsPanel.transactionDataBuyRateFormat"),
                    PRICE_DF_4_DECIMAL_PLACES.format(buyRate), tradeCurrency);
            if (orderCostsElement.buySell == BuySell.BUY) {
                double sellRate = orderCostsElement.sellRate;
                rateText += MessageFormat.format(Messages.getString("CDOrderCostsPanel.transactionDataSellRateFormat"),
                        PRICE_DF_4_DECIMAL_PLACES.format(sellRate), tradeCurrency);
            }
            addRow(rateText);
        }
    }

    private void addCostsGroup(String headline, OrderCostsCalculationResponse.CostsGroupElement orderCostsGroupElement, boolean isHoldingCostsElement) {
        // A EUR total is mapped to a null currency, which hides the primary value pair. Only
        // non-EUR totals show there, next to the balance in the secondary columns.
        String totalCostsCurrency = "EUR".equals(orderCostsGroupElement.totalCostsCurrency) ? null : orderCostsGroupElement.totalCostsCurrency;
        addHeadline(headline, orderCostsGroupElement.totalCosts, totalCostsCurrency, orderCostsGroupElement.totalCostsBalance, orderCostsGroupElement.totalCostsBalanceCurrency);
        // A darker separator under the headline distinguishes it from the light separators between
        // cost lines.
        addSeparatorRow(true);
        // An empty group still gets a placeholder line and a closing separator, so every group has
        // the same shape.
        if (orderCostsGroupElement.costsElements.size() == 0) {
            addRow(Messages.getString("CDOrderCostsPanel.costsGroupNoCosts"));
            addSeparatorRow(false);
        } else {
            for (OrderCostsCalculationResponse.CostsElement costsElement : orderCostsGroupElement.costsElements) {
                String costCurrency = "EUR".equals(costsElement.costCurrency) ? null : costsElement.costCurrency;
                // The cost type is appended in brackets, e.g. "Order fee [X]". Currency handling
                // matches the group headline: EUR hides the primary pair.
                addNormalCostLine(costsElement.description + " [" + costsElement.type + "]",
                        costsElement.cost, costCurrency, costsElement.costBalance, costsElement.costBalanceCurrency);
                addSeparatorRow(false);
                // We explicitly add contribution lines below not rendering contribution 0 element in holding costs.
                if (isHoldingCostsElement && costsElement.contribution.value != 0) {
                    addThirdPartyContributionLine(costsElement.contribution);
                    addSeparatorRow(false);
                }
            }
        }
    }

    /**
     * Renders as a full-width text row, not in the value columns. For example, 12.5 "EUR" prints
     * as the prefix text followed by "12.50 EUR".
     */
    private void addThirdPartyContributionLine(OrderCostsCalculationResponse.ContributionElement contribution) {
        addRow(Messages.getString("CDOrderCostsPanel.thirdPartyContributionHoldingCosts")
                + PRICE_DF_2_DECIMAL_PLACES.format(contribution.value)
                + " "
                + contribution.currency);
    }

    private void addHeadline(String text, double primaryValue, String primaryCurrency, double secondaryValue, String secondaryCurrency) {
        addCostRow(text, true, primaryValue, primaryCurrency, secondaryValue, secondaryCurrency);
    }

    private void addNormalCostLine(String text, double primaryValue, String primaryCurrency, double secondaryValue, String secondaryCurrency) {
        addCostRow(text, false, primaryValue, primaryCurrency, secondaryValue, secondaryCurrency);
    }

    /**
     * The explanation sentence comes from a localised MessageFormat pattern. Buy passes the hold
     * duration as argument 0, so the buy and sell patterns number their arguments differently.
     */
    private void addCostsExplanation(OrderCostsCalculationResponse.OrderCostsElement orderCostsElement) {
        String text = null;
        switch (orderCostsElement.buySell) {
            case BUY:
                String format = Messages.getString("CDOrderCostsPanel.costsExplanationBuyFormat");
                text = MessageFormat.format(format,
                        orderCostsElement.holdDuration,
                        PRICE_DF_2_DECIMAL_PLACES.format(orderCostsElement.totalCosts),
                        orderCostsElement.totalCostsCurrency,
                        ROI_DF.format(orderCostsElement.totalCostsROI));
                break;
            case SELL:
                format = Messages.getString("CDOrderCostsPanel.costsExplanationSellFormat");
                text = MessageFormat.format(format,
                        PRICE_DF_2_DECIMAL_PLACES.format(orderCostsElement.totalCosts),
                        orderCostsElement.totalCostsCurrency,
                        ROI_DF.format(orderCostsElement.totalCostsROI));
                break;
        }
        // If buySell matches neither case, no row is added and rowIndex stays unchanged.
        if (text != null) {
            // Placed in column 0 without a span, unlike addRow. The HTML wrapper lets the label
            // render the markup from the pattern.
            addToCurrentRow("<html>" + text + "</html>", COLUMN_TEXT);
            rowIndex++;
        }
    }

    private void addDetailedTotalCosts(OrderCostsCalculationResponse.OrderCostsElement orderCostsElement) {
        boolean isBuy = orderCostsElement.buySell == BuySell.BUY;
        // For buys, the headline and its continuation are added to the same cell of the same row.
        // rowIndex advances only once afterwards.
        if (isBuy) {
            addToCurrentRow(selectFont(Messages.getString("CDOrderCostsPanel.detailedTotalCostsBuyHeadline"), true),COLUMN_TEXT, TOTAL_COLUMNS);
            addToCurrentRow(Messages.getString("CDOrderCostsPanel.detailedTotalCostsBuyContinuation"), COLUMN_TEXT, TOTAL_COLUMNS);
        } else {
            addToCurrentRow(selectFont(Messages.getString("CDOrderCostsPanel.detailedTotalCostsSellHeadline"), true),COLUMN_TEXT, TOTAL_COLUMNS);
        }
        rowIndex++;
        addSeparatorRow(true);
        // The four-argument addCostRow fills only the secondary columns, here the absolute balance
        // of bank-service costs.
        addCostRow(Messages.getString("CDOrderCostsPanel.detailedTotalCostsBank"), false, orderCostsElement.totalCostsBankService.totalCostBalance,
                orderCostsElement.totalCostsBankService.totalCostsBalanceCurrency);
        if (isBuy) {
            // The buy-only follow-up row puts the ROI in the secondary value column and uses the
            // per-anno label in place of a currency. With a blank text cell it reads as a
            // continuation of the row above.
            addCostRow("", false, orderCostsElement.totalCostsBankService.totalCostsROI,
                    Messages.getString("CDOrderCostsPanel.percentPerAnno"));
        }
        // The contribution row uses the order's overall totalCostsCurrency, not the bank-service
        // balance currency.
        addRow(MessageFormat.format(Messages.getString("CDOrderCostsPanel.detailedTotalCostsBankContributionFormat"),
                PRICE_DF_2_DECIMAL_PLACES.format(orderCostsElement.totalCostsContribution), orderCostsElement.totalCostsCurrency));
        addSeparatorRow(false);
        addCostRow(Messages.getString("CDOrderCostsPanel.detailedTotalCostsThirdParty"), false, orderCostsElement.totalCostsThirdPartyService.totalCostBalance,
                orderCostsElement.totalCostsThirdPartyService.totalCostsBalanceCurrency);
        if (isBuy) {
            addCostRow("", false, orderCostsElement.totalCostsThirdPartyService.totalCostsROI,
                    Messages.getString("CDOrderCostsPanel.percentPerAnno"));
        }
        addSeparatorRow(false);
        addCostRow(Messages.getString("CDOrderCostsPanel.detailedTotalCostsProduct"), false, orderCostsElement.totalCostsProduct.totalCostBalance,
                orderCostsElement.totalCostsProduct.totalCostsBalanceCurrency);
        if (isBuy) {
            addCostRow("", false, orderCostsElement.totalCostsProduct.totalCostsROI,
                    Messages.getString("CDOrderCostsPanel.percentPerAnno"));
        }
        // Only buys end with a separator. A sell breakdown ends directly after the product row.
        if (isBuy) {
            addSeparatorRow(false);
        }
    }

    /**
     * Three periods (first year, second year onward, year of sale), each as a balance row followed
     * by an ROI row. There are separators between the periods but not after the last one.
     */
    private void addDurationCosts(OrderCostsCalculationResponse.OrderCostsElement orderCostsElement) {
        addRow(selectFont(Messages.getString("CDOrderCostsPanel.durationCostsHeadline"), true));
        addSeparatorRow(true);
        addCostRow(Messages.getString("CDOrderCostsPanel.durationCostsFirstYear"), false,
                orderCostsElement.costsOverTimeFirstYear.durationCostsBalance,
                orderCostsElement.costsOverTimeFirstYear.durationCostsBalanceCurrency);
        addCostRow("", false, orderCostsElement.costsOverTimeFirstYear.durationCostsROI,
                Messages.getString("CDOrderCostsPanel.percentPerAnno"));
        addSeparatorRow(false);
        addCostRow(Messages.getString("CDOrderCostsPanel.durationCostsSecondYearUp"), false,
                orderCostsElement.costsOverTimeSecondYearUp.durationCostsBalance,
                orderCostsElement.costsOverTimeSecondYearUp.durationCostsBalanceCurrency);
        addCostRow("", false, orderCostsElement.costsOverTimeSecondYearUp.durationCostsROI,
                Messages.getString("CDOrderCostsPanel.percentPerAnno"));
        addSeparatorRow(false);
        addCostRow(Messages.getString("CDOrderCostsPanel.durationCostsSellYear"), false,
                orderCostsElement.costsOverTimeSellYear.durationCostsBalance,
                orderCostsElement.costsOverTimeSellYear.durationCostsBalanceCurrency);
        addCostRow("", false, orderCostsElement.costsOverTimeSellYear.durationCostsROI,
                Messages.getString("CDOrderCostsPanel.percentPerAnno"));
    }

    private void addCostRow(String text, boolean isHeadline, double secondaryValue, String secondaryCurrency) {
        // The primary currency is null, so addValueWithCurrency skips the primary pair and the -1
        // is never displayed.
        addCostRow(text, isHeadline, -1, null, secondaryValue, secondaryCurrency);
    }

    /**
     * Fills one grid row: text in column 0 and up to two value/currency pairs. It then advances
     * rowIndex exactly once, even when both pairs were skipped.
     */
    private void addCostRow(String text, boolean isHeadline, double primaryValue, String primaryCurrency, double secondaryValue, String secondaryCurrency) {
        addToCurrentRow(selectFont(text, isHeadline), COLUMN_TEXT);
        addValueWithCurrency(isHeadline, primaryValue, primaryCurrency, COLUMN_PRIMARY_VALUE, COLUMN_PRIMARY_CURRENCY);
        addValueWithCurrency(isHeadline, secondaryValue, secondaryCurrency, COLUMN_SECONDARY_VALUE, COLUMN_SECONDARY_CURRENCY);
        rowIndex++;
    }

    /**
     * A null currency suppresses both the value and the currency cell. This is how callers hide a
     * pair, such as EUR totals or the unused primary pair.
     */
    private void addValueWithCurrency(boolean isHeadline, double value, String currency, int valueColumnIdx, int currencyColumnIdx) {
        if (currency == null) {
            return;
        }
        addToCurrentRow(selectFont(PRICE_DF_2_DECIMAL_PLACES.format(value), isHeadline), valueColumnIdx);
        addToCurrentRow(selectFont(currency, isHeadline), currencyColumnIdx);
    }

    /**
     * Width 0 is passed down by this overload, so the label occupies a single cell.
     */
    private void addToCurrentRow(String text, int columnIndex) {
        addToCurrentRow(text, columnIndex, 0);
    }

    /**
     * The label spans all five logical columns, and the method then moves to the next row.
     */
    private void addRow(String text) {
        addToCurrentRow(text, COLUMN_TEXT, TOTAL_COLUMNS);
        rowIndex++;
    }

    /**
     * Places one label in the current row without advancing rowIndex. The caller decides when the
     * row is finished.
     */
    private void addToCurrentRow(String text, int columnIndex, int width) {
        innerPanel.add(new JLabel(text), "cell " + columnIndex + " " + rowIndex + " " + width + "1");
    }

    /**
     * Headlines get bold HTML. The text is inserted into the markup as-is.
     */
    private String selectFont(String text, boolean isHeadline) {
        if (isHeadline) {
            return "<html><b>" + text + "</b></html>";
        } else {
            return text;
        }
    }

    /**
     * Gray marks section headlines and light gray marks ordinary line breaks. "grow" stretches the
     * line across the spanned columns, and the separator takes a row of its own.
     */
    private void addSeparatorRow(boolean isHeadline) {
        JSeparator separator = new JSeparator(SwingConstants.HORIZONTAL);
        separator.setForeground(isHeadline ? Color.GRAY : Color.LIGHT_GRAY);
        innerPanel.add(separator, "cell 0 " + rowIndex + ", span " + (TOTAL_COLUMNS + 1) + ", grow, wrap");
        rowIndex++;
    }
}
