/*
 * Plain mutable holder of the cost, value, profit and margin figures for one entry, with realised
 * and unrealised profit derived from them.
 */
package de.lorvivia.xtpclient.positions;

public class PriceStats {
    public double fees;
    public double buyTotalCost;
    public double buyAveragePrice;
    public double sellTotalCost;
    public double sellAveragePrice;
    public double netCost;
    public double netCostWithPF;
    public double unrealisedCost;
    public double unrealisedCostWithPF;
    public double differentialDayUnrealisedCostWithPF;
    public double netValue;
    public Double referencePrice;
    public double profit;
    public double differentialDueProfit;
    public Double dayStartPrice;
    public double dayCost;
    public double dayProfit;
    public double dayRealisedProfit;
    public double margin;
    public double cdReferenceChangeProfit;
    
    public double getUnrealisedCost() {
        return unrealisedCost;
    }

    public double getUnrealisedCostWithPF() {
        return unrealisedCostWithPF;
    }
    
    public double getRealisedProfit() {
        // Unrealised cost with price factor minus net cost with price factor, so 1200.0 and 1000.0
        // give 200.0; with profit 500.0, getUnrealisedProfit then gives 300.0.
        return unrealisedCostWithPF - netCostWithPF;
    }

    public double getUnrealisedProfit() {
        return profit - getRealisedProfit();
    }

}
