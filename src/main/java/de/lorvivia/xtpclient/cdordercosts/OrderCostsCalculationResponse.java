/*
 * Data holder for the result of an order cost calculation. It keeps one OrderCostsElement per
 * priced order, each split into buy, holding and sell cost groups, with totals by service kind and
 * costs over time. All fields are public and mutable and there is no logic, so whoever builds a
 * response fills them directly. Nested objects and collections start as empty instances rather
 * than null, except the contribution of a single cost line.
 */
package de.lorvivia.xtpclient.cdordercosts;

import de.lorvivia.xtpclient.cdorderentry.BuySell;

import java.util.ArrayList;
import java.util.Collection;

public class OrderCostsCalculationResponse {

    public static class OrderCostsElement {

        public boolean calculationFailed;

        public String instrumentName;

        public String wkn;

        public BuySell buySell;

        public double size;

        public String currency;

        public String tradeCurrency;

        public double totalTradeValue;

        /**
         * Indicates the trade costs are based on a percent value.
         */
        public boolean isPercentBased;

        public String exchange;

        public String invoiceCurrency;

        public double buyRate;

        public double sellRate;

        public double tradePrice;

        /**
         * The nested groups are created eagerly, so readers can reach their fields without null
         * checks.
         */
        public CostsGroupElement buyCostsElement = new CostsGroupElement();

        public CostsGroupElement holdingCostsElement = new CostsGroupElement();

        public CostsGroupElement sellCostsElement = new CostsGroupElement();

        public double holdDuration;

        public double totalCosts;

        public String totalCostsCurrency;

        public double totalCostsROI;

        public double accountSettlementCosts;

        public String accountSettlementCostsCurrency;

        public double totalCostsContribution;

        public boolean totalCostsContributionEstimated;

        public TotalCostsElement totalCostsBankService = new TotalCostsElement();

        public TotalCostsElement totalCostsThirdPartyService = new TotalCostsElement();

        public TotalCostsElement totalCostsProduct = new TotalCostsElement();

        public CostsOverTimeElement costsOverTimeFirstYear = new CostsOverTimeElement();

        public CostsOverTimeElement costsOverTimeSecondYearUp = new CostsOverTimeElement();

        public CostsOverTimeElement costsOverTimeSellYear = new CostsOverTimeElement();

    }

    /**
     * Costs of one phase (buy, holding or sell): a total, a balance and the individual lines.
     */
    public static class CostsGroupElement {

        public double totalCosts;

        public String totalCostsCurrency;

        public double totalCostsBalance;

        public String totalCostsBalanceCurrency;

        /**
         * The individual cost lines of this group; starts empty.
         */
        public Collection<CostsElement> costsElements = new ArrayList<CostsElement>();

    }

    public static class CostsElement {

        public String type;

        public String description;

        public double cost;

        public String costCurrency;

        public double costBalance;

        public String costBalanceCurrency;

        /**
         * Unlike the other nested objects this one starts as null and needs a check before use.
         */
        public ContributionElement contribution;

    }

    public static class ContributionElement {

        public double value;

        public boolean estimatedValue;

        public String currency;

    }

    public static class TotalCostsElement {

        public double totalCostBalance;

        public String totalCostsBalanceCurrency;

        public double totalCostsROI;

        public double totalCostsContribution;

    }

    public static class CostsOverTimeElement {

        public double durationCostsBalance;

        public String durationCostsBalanceCurrency;

        public double durationCostsROI;

    }

    /**
     * One element per priced order; starts empty, so a response without elements is possible.
     */
    public Collection<OrderCostsElement> elements = new ArrayList<OrderCostsElement>();

}
