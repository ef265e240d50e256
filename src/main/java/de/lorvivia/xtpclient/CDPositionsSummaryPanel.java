/*
 * Shows four totals across all positions (net value, unrealised cost, unrealised profit and
 * reference-change profit), each as a caption and value label pair in a single MigLayout row. The
 * constructor builds the labels with the placeholder text "?" and registers a listener on the
 * positions model. Every table change then calls updatePanel, which reads the model's total sum
 * entry and its system price stats and rewrites all four value texts. The two profit values also
 * get a percentage and a foreground colour that depends on their sign.
 */
package de.lorvivia.xtpclient;

import com.ibm.icu.text.MessageFormat;

import de.lorvivia.clienttoolkit.Util;
import de.lorvivia.xtpclient.positions.PriceStats;
import de.lorvivia.xtpclient.positions.SumEntry;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.text.DecimalFormat;
import java.text.NumberFormat;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.UIManager;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;

import net.miginfocom.swing.MigLayout;

/**
 * This panel shows a summary text, calculated over all positions in the model.
 *
 */
public class CDPositionsSummaryPanel extends JPanel {
   /**
    * UIManager keys for the colours and fonts; UIManager returns null for a key the current look
    * and feel does not define.
    */
   private final static String POSITIVE_VALUE_LABEL_FOREGROUND_KEY = "CDPositionsSummaryPanel.positiveValueLabelForeground";
   private final static String NEGATIVE_VALUE_LABEL_FOREGROUND_KEY = "CDPositionsSummaryPanel.negativeValueLabelForeground";
   private static final String DEFAULT_LABEL_FOREGROUND_KEY = "CDPositionsSummaryPanel.defaultLabelForeground";
   private static final String LABEL_FONT_KEY = "CDPositionsSummaryPanel.labelFont";
   private static final String VALUE_FONT_KEY = "CDPositionsSummaryPanel.valueFont";
   /**
    * Caption texts are read from Messages on each call, so each constructor picks up the current
    * resource strings.
    */
   private static final String getNetValueLabelText() {
      return Messages.getString("CDPositionsSummaryPanel.netValueLabelText");
   }
   private static final String getTotalUnrealisedCostWithPFLabelText() {
      return Messages.getString("CDPositionsSummaryPanel.totalUnrealisedCostLabelText");
   }
   private static final String getTotalReferenceChangeProfitLabelText() {
      return Messages.getString("CDPositionsSummaryPanel.totalReferenceChangeProfitLabelText");
   }
   private static final String getTotalUnrealisedProfitLabelText() {
      return Messages.getString("CDPositionsSummaryPanel.totalUnrealisedProfitLabelText");
   }
   /**
    * Pattern that updatePanel fills with a value's text and the system currency for every one of
    * the four value labels.
    */
   private static final String getValueWithCurrencyFormat() {
      return Messages.getString("CDPositionsSummaryPanel.valueCurrencyFormat");
   }
   /**
    * Each call returns a new DecimalFormat, so the panel below keeps its own instance rather than
    * sharing one.
    */
   public final static DecimalFormat createExplicitSignDecimalFormat() {
      return new DecimalFormat(
            Messages.getString("CDPositionsSummaryPanel.explicitSignDecimalFormat")
            );
   }
   private final PositionsModel positionsModel;
   private final JLabel netValueLabel;
   private final JLabel totalUnrealisedCostWithPFValueLabel;
   private final JLabel totalUnrealisedProfitValueLabel;
   private final JLabel totalReferenceChangeProfitValueLabel;
   /**
    * Signed format, used for both profit amounts and their percentages; the unsigned format below
    * is used for net value and cost.
    */
   private final DecimalFormat explicitSignDecimalFormat = createExplicitSignDecimalFormat();
   private final NumberFormat noExplicitSignDecimalFormat = Util.create2DPPriceFormat();
   /**
    * Reacts to every model event, whatever its type or affected rows, by recomputing all four
    * values from the totals.
    */
   private final TableModelListener modelListener = new TableModelListener() {
      @Override
      public void tableChanged(TableModelEvent e) {
         updatePanel();
      }
   };
   /**
    * Zero counts as positive, so a zero profit gets the positive colour.
    */
   private static Color getLabelColor(double value) {
      return (value < 0) ? UIManager.getColor(NEGATIVE_VALUE_LABEL_FOREGROUND_KEY) : UIManager.getColor(POSITIVE_VALUE_LABEL_FOREGROUND_KEY);
   }
   private static JLabel createLabel(String text, Font font, Color foreground) {
      JLabel l = new JLabel(text);
      l.setFont(font);
      l.setForeground(foreground);
      return l;
   }
   /**
    * Eight columns hold four caption/value pairs: each value column is sized from max(pref,
    * 100lp), and the pairs are separated by a gap of 5 to 15lp. Components are added in order, so
    * each add fills the next column.
    */
   public CDPositionsSummaryPanel(PositionsModel positionsModel) {
      super(new MigLayout(
            "ins 0",
            "[][max(pref, 100lp)]5lp:15lp:15lp[][:max(pref, 100lp)]5lp:15lp:15lp[][max(pref, 100lp)]5lp:15lp:15lp[][max(pref, 100lp)]"
            ));
      Font labelFont = UIManager.getFont(LABEL_FONT_KEY);
      Font valueFont = UIManager.getFont(VALUE_FONT_KEY);
      Color foreground = UIManager.getColor(DEFAULT_LABEL_FOREGROUND_KEY);
      add(createLabel(getNetValueLabelText(), labelFont, foreground));
      netValueLabel = createLabel("?", valueFont, foreground);
      add(netValueLabel);
      add(createLabel(getTotalUnrealisedCostWithPFLabelText(), labelFont, foreground));
      totalUnrealisedCostWithPFValueLabel = createLabel("?", valueFont, foreground);
      add(totalUnrealisedCostWithPFValueLabel);
      add(createLabel(getTotalUnrealisedProfitLabelText(), labelFont, foreground));
      totalUnrealisedProfitValueLabel = createLabel("?", valueFont, foreground);
      add(totalUnrealisedProfitValueLabel);
      add(createLabel(getTotalReferenceChangeProfitLabelText(), labelFont, foreground));
      totalReferenceChangeProfitValueLabel = createLabel("?", valueFont, foreground);
      add(totalReferenceChangeProfitValueLabel);
      // Until the model fires its first event, the value labels keep the "?" placeholder.
      this.positionsModel = positionsModel;
      positionsModel.addTableModelListener(modelListener);
   }
   /**
    * Reports zero width so a parent layout may shrink the panel horizontally below its content,
    * while the layout's minimum height is kept.
    */
   @Override
   public Dimension getMinimumSize() {
      Dimension minSize = super.getMinimumSize();
      minSize.width = 0;
      return minSize;
   }
   /**
    * Net value and cost keep the default foreground; only the two profit labels are recoloured on
    * each update.
    */
   private void updatePanel() {
      SumEntry sumEntry = positionsModel.getTotalSumEntry();
      PriceStats priceStats = sumEntry.getSystemPriceStats();
      String formatter = getValueWithCurrencyFormat();
      ValidatedValue totalNetValue = sumEntry.getNetValue(priceStats);
      String netValueText = MessageFormat.format(formatter, totalNetValue.getText(noExplicitSignDecimalFormat), Currencies.getSystemCurrency());
      netValueLabel.setText(netValueText);
      double totalUnrealisedCostWithPF = priceStats.getUnrealisedCostWithPF();
      // The cost is a plain double, so its text goes through the static ValidatedValue.getText
      // with a fixed first argument instead of a value's own validity.
      String totalUnrealisedCostWithPFText = MessageFormat.format(formatter, ValidatedValue.getText(2, totalUnrealisedCostWithPF, noExplicitSignDecimalFormat), Currencies.getSystemCurrency());
      totalUnrealisedCostWithPFValueLabel.setText(totalUnrealisedCostWithPFText);
      ValidatedValue totalUnrealisedProfitValue = sumEntry.getUnrealisedProfitValue(priceStats);
      String totalUnrealisedProfitText = MessageFormat.format(
            formatter,
            totalUnrealisedProfitValue.getText(explicitSignDecimalFormat),
            Currencies.getSystemCurrency());
      // Skips the percentage when either the profit or the cost is zero, which also avoids
      // dividing by zero. Example: a profit of 50 over a cost of 1000 gives 50 / 1000 * 100 = 5,
      // appended in parentheses with a % sign in the signed format.
      if (totalUnrealisedProfitValue.value != 0 && totalUnrealisedCostWithPF != 0) {
         double totalUnrealisedProfitPercent = (totalUnrealisedProfitValue.value / totalUnrealisedCostWithPF) * 100;
         totalUnrealisedProfitText += " (" +
               ValidatedValue.getText(
                     totalUnrealisedProfitValue.validity,
                     totalUnrealisedProfitPercent,
                     explicitSignDecimalFormat) + "%)";
      }
      totalUnrealisedProfitValueLabel.setText(totalUnrealisedProfitText);
      totalUnrealisedProfitValueLabel.setForeground(getLabelColor(totalUnrealisedProfitValue.value));
      ValidatedValue totalCDReferenceChangeProfitValue = sumEntry.getCDReferenceChangeProfitValue(priceStats);
      String totalReferenceChangeText = MessageFormat.format(
            formatter,
            totalCDReferenceChangeProfitValue.getText(explicitSignDecimalFormat),
            Currencies.getSystemCurrency());
      // The percentage is taken against net value minus the change, that is, the value before the
      // change. Example: a net value of 1100 with a change of 100 gives 100 / 1000 * 100 = 10. Its
      // validity is the worse of the two inputs' validities, because the percentage derives from
      // both.
      if (totalNetValue.value != 0 && totalCDReferenceChangeProfitValue.value != 0) {
         double totalReferenceChangePercent = (totalCDReferenceChangeProfitValue.value / (totalNetValue.value - totalCDReferenceChangeProfitValue.value)) * 100;
         int worstValidity = ValidatedValue.getWorstValidity(totalNetValue.validity, totalCDReferenceChangeProfitValue.validity);
         totalReferenceChangeText += " (" +
               ValidatedValue.getText(
                     worstValidity,
                     totalReferenceChangePercent,
                     explicitSignDecimalFormat) + "%)";
      }
      totalReferenceChangeProfitValueLabel.setText(totalReferenceChangeText);
      totalReferenceChangeProfitValueLabel.setForeground(getLabelColor(totalCDReferenceChangeProfitValue.value));
   }
}
