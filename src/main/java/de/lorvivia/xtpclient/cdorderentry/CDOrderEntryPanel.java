/*
 * Builds and drives a Swing form for entering, copying or editing one securities order: side,
 * instrument, size, exchange, quote-request choice, cash account, expiry, limit type with limit,
 * stop and trailing offset, restrictions or trading phase, and a next-order toggle. Every input
 * listener, the one-second timer, the ticker and cash listeners and the instrument-exchange lookup
 * funnel into one private update() pass. That pass recomputes reference ticks, shows or enables
 * widgets through membership sets, writes inline warnings and errors, and fires property changes
 * such as completeness and modifiability. The static makeOrderCreateParams reads the panel's
 * getters to turn a finished form into OrderCreateParams.
 */
package de.lorvivia.xtpclient.cdorderentry;

import com.ibm.icu.text.DateFormat;
import com.ibm.icu.text.MessageFormat;

import de.lorvivia.clienttoolkit.DateTimePicker;
import de.lorvivia.clienttoolkit.SimpleDocumentAdapter;
import de.lorvivia.clienttoolkit.Util;
import de.lorvivia.clienttoolkit.plaf.sion.SionBorders;
import de.lorvivia.clienttoolkit.plaf.sion.SionIconFactory;
import de.lorvivia.niftywindow.NiftyDialog;
import de.lorvivia.niftywindow.NiftyUtilities;
import de.lorvivia.toolkit.ExchTradeInfo;
import de.lorvivia.toolkit.TickDate;
import de.lorvivia.toolkit.Utility;
import de.lorvivia.toolkit.history.HistTick;
import de.lorvivia.toolkit.history.HistoryPeriod;
import de.lorvivia.toolkit.orders.OrderExpiryType;
import de.lorvivia.xtpclient.Account;
import de.lorvivia.xtpclient.CDPositionsSummaryPanel;
import de.lorvivia.xtpclient.Cash;
import de.lorvivia.xtpclient.Currencies;
import de.lorvivia.xtpclient.Exchange;
import de.lorvivia.xtpclient.Instrument;
import de.lorvivia.xtpclient.InstrumentExchange;
import de.lorvivia.xtpclient.InstrumentPicker;
import de.lorvivia.xtpclient.Messages;
import de.lorvivia.xtpclient.OrderCheck;
import de.lorvivia.xtpclient.OrderText;
import de.lorvivia.xtpclient.TickerPriceLabel;
import de.lorvivia.xtpclient.XTPEnvironment;
import de.lorvivia.xtpclient.XTPSettings;
import de.lorvivia.xtpclient.lookup.CDSwingInstrumentExchangeGermanHomeLookup;
import de.lorvivia.xtpclient.lookup.Lookup;
import de.lorvivia.xtpclient.lookup.SwingInstrumentExchangeLookup;
import de.lorvivia.xtpclient.marketdata.Ticker;
import de.lorvivia.xtpclient.marketdata.TickerListener;
import de.lorvivia.xtpclient.orderentry.OrderCreateParams;
import de.lorvivia.xtpclient.orderentry.OrderDualPriceSpinner;
import de.lorvivia.xtpclient.orderentry.OrderItemCombo;
import de.lorvivia.xtpclient.orderentry.OrderPhaseCombo;
import de.lorvivia.xtpclient.orderentry.OrderRestrictionsCombo;
import de.lorvivia.xtpclient.orderentry.OrderSizeSpinner;
import de.lorvivia.xtpclient.orders.Order;
import de.lorvivia.xtpclient.orders.OrderExpiry;
import de.lorvivia.xtpclient.orders.OrderGroup;
import de.lorvivia.xtpclient.orders.OrderGroupType;
import de.lorvivia.xtpclient.orders.OrderSnapshot;
import de.lorvivia.xtpclient.stringifier.Stringifier;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JRadioButton;
import javax.swing.JRootPane;
import javax.swing.JSeparator;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.text.JTextComponent;

import net.miginfocom.swing.MigLayout;

/**
 * The panel is laid out once in the constructor; afterwards widgets are never added or removed
 * except inside the trailing-stop holder, and all visibility and enabling is driven from update()
 * through the HashSet groups declared below, each component's linked caption label and info strut
 * following it.
 */
public class CDOrderEntryPanel extends JPanel {
   private static final Logger L = Logger.getLogger(CDOrderEntryPanel.class.getName());

   /**
    * Forwards every call to a wrapped GettableCDOrderExpiry but has its own identity for equality:
    * because equals also compares the runtime class, a wrapped expiry never equals its bare
    * delegate. The GTD date picker relies on this to add a user-picked date as a distinct combo
    * entry and later find and remove such entries with instanceof.
    */
   private static class CustomOrderExpiryType
         extends OrderExpiryTypeCombo.GettableCDOrderExpiry
   {
      private final OrderExpiryTypeCombo.GettableCDOrderExpiry delegate;

      public CustomOrderExpiryType(OrderExpiryTypeCombo.GettableCDOrderExpiry delegate) {
         this.delegate = delegate;
      }

      @Override
      public String getText(boolean nextOrder) {
         return delegate.getText(nextOrder);
      }

      @Override
      public Calendar getExpiry(Exchange exchange) {
         return delegate.getExpiry(exchange);
      }

      @Override
      public OrderExpiryType getExpiryType() {
         return delegate.getExpiryType();
      }

      /**
       * Multiplying by 31 keeps the hash different from the delegate's own, which is consistent
       * with equals treating wrapper and delegate as unequal; two wrappers of equal delegates
       * still hash alike.
       */
      @Override
      public int hashCode() {
         final int prime = 31;
         return prime * delegate.hashCode();
      }

      @Override
      public boolean equals(Object obj) {
         if (this == obj)
            return true;
         if (obj == null)
            return false;
         if (getClass() != obj.getClass())
            return false;
         CustomOrderExpiryType other = (CustomOrderExpiryType) obj;
         return delegate.equals(other.delegate);
      }
   }

   /**
    * Stateless and shared by every text field and spinner editor it is attached to, so one static
    * instance suffices. On focus gain the whole text is selected; on focus loss the caret returns
    * to position 0 so long values show their start.
    */
   private static class SelectAllFocusListener implements FocusListener {
      public void focusGained(FocusEvent e) {
         final Object source = e.getSource();
         if (source instanceof JTextField) {
            // Deferred with invokeLater so the selection is made after the current focus event has
            // finished being handled, rather than inside it.
            SwingUtilities.invokeLater(new Runnable() {
               public void run() {
                  ((JTextField) source).selectAll();
               }
            });
         }
      }

      public void focusLost(FocusEvent e) {
         final Object source = e.getSource();
         if (source instanceof JTextField) {
            SwingUtilities.invokeLater(new Runnable() {
               public void run() {
                  ((JTextField) source).setCaretPosition(0);
               }
            });
         }
      }
   }

   /**
    * Property names fired at the end of every update() pass; outside code observes the form
    * through addPropertyChangeListener with these names rather than through callbacks.
    */
   public static final String NEXT_ORDER_DESIRED_PROPERTY = "tbmx.nextOrderDesired";
   public static final String COMPLETE_PROPERTY = "tbmx.complete";
   public static final String ORDER_UNMODIFIABLE_PROPERTY = "tbmx.orderUnmodifiable";
   public static final String QR_MODE_PROPERTY = "tbmx.qrMode";
   public static final String INSTRUMENT_PROPERTY = "tbmx.instrument";
   public static final String INSTRUMENT_EXCHANGE_PROPERTY = "tbmx.instrumentExchange";

   /**
    * Client-property keys under which a field stores its warning label, its bold caption label and
    * its info strut, so helpers given only the field can reach the related components.
    */
   private static final String RELATED_WARN_LABEL_CLIENT_PROPERTY =
         "tbmx.relatedWarnLabel";
   private static final String RELATED_LABEL_CLIENT_PROPERTY = "tbmx.relatedLabel";
   private static final String RELATED_INFO_CLIENT_PROPERTY = "tbmx.relatedInfo";

   /**
    * Component names for the quote rows. update() switches them between the plain name and the
    * name plus ".active" for the side being traded, and the constructor builds UIManager colour
    * keys from the same names for the buy and sell radio icons.
    */
   private static final String QUOTE_ASK_TITLE_LABEL_NAME = "cdOrderEntryPanel.quoteAskTitleLab";
   private static final String QUOTE_ASK_VALUE_LABEL_NAME = "cdOrderEntryPanel.quoteAskValueLab";
   private static final String QUOTE_ASK_TIME_LABEL_NAME = "cdOrderEntryPanel.quoteAskTimeLab";
   private static final String QUOTE_BID_TITLE_LABEL_NAME = "cdOrderEntryPanel.quoteBidTitleLab";
   private static final String QUOTE_BID_VALUE_LABEL_NAME = "cdOrderEntryPanel.quoteBidValueLab";
   private static final String QUOTE_BID_TIME_LABEL_NAME = "cdOrderEntryPanel.quoteBidTimeLab";

   private static final String BUY_ORDER_REGULATORY_BUT_NAME = "cdOrderEntryPanel.buyOrderRegulatoryBut";

   /**
    * Placeholder text shown for a null item in the exchange combo and the limit-type combo.
    */
   public static String getUnspecifiedText() {
      return Messages.getString("CDOrderEntryPanel.chooseItemText");
   }

   private static String getNextOrderButtonSelectedText() {
      return Messages.getString("CDOrderEntryPanel.hideNextOrderActionText");
   }

   private static String getNextOrderButtonDeselectedText() {
      return Messages.getString("CDOrderEntryPanel.showNextOrderActionText");
   }

   /**
    * WARN_COLOR marks advisory messages and ERROR_COLOR blocking ones; warn() uses the colour both
    * for the message font and for the 2-pixel line border put around the offending field.
    */
   private static final Color WARN_COLOR = new Color(0xFFBB00);
   private static final Color ERROR_COLOR = new Color(0xCC0000);

   private static final SelectAllFocusListener SELECT_ALL_FOCUS_LISTENER =
         new SelectAllFocusListener();

   /**
    * Lets one combo hold both order restrictions and trading phases: each constructor sets exactly
    * one of the two fields and leaves the other null. equals and hashCode compare both fields, so
    * an item equals another only when it wraps an equal restriction or an equal phase.
    */
   private static class RestrictionOrPhase {
      public final OrderRestrictionsCombo.OrderRestriction restriction;
      public final OrderPhaseCombo.Phase phase;

      public RestrictionOrPhase(OrderRestrictionsCombo.OrderRestriction restriction) {
         this.restriction = restriction;
         this.phase = null;
      }

      public RestrictionOrPhase(OrderPhaseCombo.Phase phase) {
         this.restriction = null;
         this.phase = phase;
      }

      @Override
      public int hashCode() {
         final int prime = 31;
         int result = 1;
         result = prime * result + ((phase == null) ? 0 : phase.hashCode());
         result = prime * result
               + ((restriction == null) ? 0 : restriction.hashCode());
         return result;
      }

      @Override
      public boolean equals(Object obj) {
         if (this == obj) {
            return true;
         }
         if (obj == null) {
            return false;
         }
         if (getClass() != obj.getClass()) {
            return false;
         }
         RestrictionOrPhase other = (RestrictionOrPhase) obj;
         if (phase == null) {
            if (other.phase != null) {
               return false;
            }
         } else if (!phase.equals(other.phase)) {
            return false;
         }
         if (restriction == null) {
            if (other.restriction != null) {
               return false;
            }
         } else if (!restriction.equals(other.restriction)) {
            return false;
         }
         return true;
      }
   }

   /**
    * Master items are always the three restrictions followed by the exchange's phases; the
    * available items are the subset usable on the current exchange. A null selection displays the
    * no-restrictions text, so clearing the selection means no restriction and no phase.
    */
   public static class CDOrderRestrictionsCombo extends OrderItemCombo<RestrictionOrPhase> {
      private static final RestrictionOrPhase FOK_RESTRICTION =
            new RestrictionOrPhase(OrderRestrictionsCombo.FOK_RESTRICTION);

      private static final RestrictionOrPhase IOC_RESTRICTION =
            new RestrictionOrPhase(OrderRestrictionsCombo.IOC_RESTRICTION);

      private static final RestrictionOrPhase AON_RESTRICTION =
            new RestrictionOrPhase(OrderRestrictionsCombo.AON_RESTRICTION);

      public CDOrderRestrictionsCombo() {
         super(new Stringifier<RestrictionOrPhase>() {
            public String stringify(RestrictionOrPhase item) {
               if (item == null) {
                  return Messages.getString("CDOrderEntryPanel.noRestrictionsItemText");
               } else if (item.restriction != null) {
                  return item.restriction.getLongDisplayName();
               } else {
                  return item.phase.displayName;
               }
            }
         }, true);

         // Starting with a null exchange leaves the three restrictions as masters and nothing
         // available until update() passes a real exchange.
         setExchange(null);
      }

      /**
       * Returns null both when nothing is selected and when the selection is a phase, so
       * restriction ID and phase ID are never both non-null.
       */
      public String getRestrictionID() {
         final RestrictionOrPhase restrictionOrPhase = getSelectedItem();
         if (restrictionOrPhase == null || restrictionOrPhase.restriction == null) {
            return null;
         } else {
            return restrictionOrPhase.restriction.getID();
         }
      }

      /**
       * Linear scan of the master items, skipping phases. An ID that matches no restriction,
       * including null, clears the selection, which also drops any selected phase.
       */
      public void setRestrictionID(String restrictionID) {
         for (RestrictionOrPhase restrictionOrPhase : getMasterItems()) {
            final OrderRestrictionsCombo.OrderRestriction restriction = restrictionOrPhase.restriction;
            if (restriction == null) {
               continue;
            }
            if (restriction.getID().equals(restrictionID)) {
               setSelectedItem(restrictionOrPhase);
               return;
            }
         }

         setSelectedItem(null);
      }

      public String getPhaseID() {
         final RestrictionOrPhase restrictionOrPhase = getSelectedItem();
         if (restrictionOrPhase == null || restrictionOrPhase.phase == null) {
            return null;
         } else {
            return restrictionOrPhase.phase.code;
         }
      }

      /**
       * Same scan as setRestrictionID but over phases; only phases already loaded by setExchange
       * can match, and a miss clears the selection.
       */
      public void setPhaseID(String phaseID) {
         for (RestrictionOrPhase restrictionOrPhase : getMasterItems()) {
            final OrderPhaseCombo.Phase phase = restrictionOrPhase.phase;
            if (phase == null) {
               continue;
            }
            if (phase.code.equals(phaseID)) {
               setSelectedItem(restrictionOrPhase);
               return;
            }
         }

         setSelectedItem(null);
      }

      /**
       * Rebuilds both lists from scratch on every call. A restriction becomes available only if it
       * reports itself available on the exchange, while every phase from the exchange's trade info
       * is added to both lists. A null exchange, or one without trade info or phases, yields only
       * the three restriction masters.
       */
      public void setExchange(Exchange exchange) {
         List<RestrictionOrPhase> masterItems = new ArrayList<RestrictionOrPhase>();

         masterItems.add(FOK_RESTRICTION);
         masterItems.add(IOC_RESTRICTION);
         masterItems.add(AON_RESTRICTION);

         List<RestrictionOrPhase> availItems = new ArrayList<RestrictionOrPhase>();

         if (exchange != null) {
            if (FOK_RESTRICTION.restriction.isAvailable(exchange))
               availItems.add(FOK_RESTRICTION);
            if (IOC_RESTRICTION.restriction.isAvailable(exchange))
               availItems.add(IOC_RESTRICTION);
            if (AON_RESTRICTION.restriction.isAvailable(exchange))
               availItems.add(AON_RESTRICTION);

            final ExchTradeInfo eti = exchange.getTradeInfo();

            if (eti != null) {
               final Map<String, String> phases = eti.phases;
               if (phases != null) {
                  for (Map.Entry<String, String> phaseEntry : phases.entrySet()) {
                     final RestrictionOrPhase phase =
                           new RestrictionOrPhase(new OrderPhaseCombo.Phase(phaseEntry.getValue(),
                                                                            phaseEntry.getKey()));

                     masterItems.add(phase);
                     availItems.add(phase);
                  }
               }
            }
         }

         setMasterItems(masterItems);
         setAvailableItems(availItems);
      }
   }

   /**
    * A trailing-stop distance either in price units or in percent of a reference price. apply()
    * moves the price downward for SELL and upward for any other side. Example: percent offset 5 on
    * value 200 gives diff 10, so SELL yields 190 and BUY 210; absolute offset 2.5 on 100 gives
    * 97.5 for SELL and 102.5 for BUY.
    */
   public static class StopOffset {
      public final double offset;
      public final boolean percent;

      public StopOffset(double offset, boolean percent) {
         this.offset = offset;
         this.percent = percent;
      }

      public double apply(BuySell buySell, double value) {
         final double diff;
         if (percent) {
            diff = offset * value / 100d;
         } else {
            diff = offset;
         }

         if (buySell == BuySell.SELL) {
            return value - diff;
         } else {
            return value + diff;
         }
      }
   }

   /**
    * Pairs a focus candidate with a test for whether the user has already filled it in;
    * focusFirstUnset and focusFirstEnabled walk these in array order and use isEditable to skip
    * components that cannot currently take focus.
    */
   private abstract static class FocusableInfo {
      public final JComponent component;

      public FocusableInfo(JComponent component) {
         this.component = component;
      }

      public abstract boolean isSet();

      public boolean isEditable() {
         return Util.canAcquireFocus(component);
      }
   }

   /**
    * Null-safe string comparison that orders nulls after every non-null value; the identity test
    * returns 0 for two nulls or the same instance. Example: cmp(null, "A") is 1, so a null group
    * sorts after any named group.
    */
   private static int cmp(String s1, String s2) {
      if (s1 == s2) {
         return 0;
      } else if (s1 == null) {
         return 1;
      } else if (s2 == null) {
         return -1;
      } else {
         return s1.compareTo(s2);
      }
   }

   /**
    * Ranks strings by their position in pref: listed strings come first in list order, unlisted
    * ones after all listed ones. Two unlisted strings, or equal positions, give 0 so the caller's
    * next criterion decides. Example with pref [A, B]: (B, A) gives 1, (C, A) gives 1, (A, C)
    * gives -1, (C, D) gives 0.
    */
   public static final int comparePreference(final List<String> pref,
                                             final String s1,
                                             final String s2) {
      final int pref1 = pref.indexOf(s1);
      final int pref2 = pref.indexOf(s2);

      if (pref1 != pref2) {
         if (pref1 < 0) {
            return 1;
         } else if (pref2 < 0) {
            return -1;
         } else {
            return pref1 < pref2 ? -1 : 1;
         }
      }

      return 0;
   }

   /**
    * Exchange groups in priority order for the exchange combo; groups not in this list sort after
    * them by name.
    */
   private static final List<String> PREFERRED_ORDER_EXCHANGE_GROUPS =
         Arrays.asList("Börsenhandel Inland",
                       "LiveTrading",
                       "Börsenhandel Ausland");

   /**
    * Orders exchanges by five keys in turn: rank of the group in the preferred group list, group
    * name with null last, rank of the MIC in the instrument type's preferred MIC list, display
    * name (the ID when the name is null), and finally the ID. The last key gives distinct IDs a
    * fixed order, so the sorted combo is stable between resorts.
    */
   public static final Comparator<Exchange>
   createExchangeComparator(final Instrument.Type instrumentType) {
      final List<String> prefOrderExchangeMICs =
            CDSwingInstrumentExchangeGermanHomeLookup
                  .getPreferredExchangeMICs(instrumentType);
      return new Comparator<Exchange>() {
         public int compare(Exchange e1, Exchange e2) {
            String g1, g2, n1, n2;
            int cmp;

            g1 = e1.getGroup();
            g2 = e2.getGroup();

            cmp = comparePreference(PREFERRED_ORDER_EXCHANGE_GROUPS, g1, g2);
            if (cmp != 0) {
               return cmp;
            }

            cmp = cmp(g1, g2);
            if (cmp != 0) {
               return cmp;
            }

            cmp = comparePreference(prefOrderExchangeMICs, e1.getMIC(), e2.getMIC());
            if (cmp != 0) {
               return cmp;
            }

            n1 = e1.getName() == null ? e1.getID() : e1.getName();
            n2 = e2.getName() == null ? e2.getID() : e2.getName();

            cmp = cmp(n1, n2);
            if (cmp != 0) {
               return cmp;
            }

            return e1.getID().compareTo(e2.getID());
         }
      };
   }

   /**
    * An exchange is offered when it is not loan-only and permits order creation or quote requests;
    * a panel for a next order additionally needs next-order permission.
    */
   private static boolean isAcceptableExchange(Exchange exchange, boolean next) {
      if (exchange.isLoanOnly()) {
         return false;
      }

      if (!exchange.isOrderCreationPermitted() && !exchange.isQuoteRequestPermitted()) {
         return false;
      }

      if (next) {
         if (!exchange.isNextOrderPermitted()) {
            return false;
         }
      }

      return true;
   }

   /**
    * Builds the exchange combo's master list: fetches the exchanges for the mode matching next,
    * removes unacceptable ones in place, and sorts the rest with the instrument-type-specific
    * comparator. Which of these are selectable is decided separately by update() through the
    * available items.
    */
   private static void resortExchangeCombo(OrderItemCombo<Exchange> exchangeCombo,
                                           boolean next,
                                           Instrument.Type instrumentType)
   {
      final Set<Exchange> exchanges = Exchange.getExchanges(
            (next ?
             Exchange.IteratorMode.EVER_TRADEABLE_BY_USER_AS_NEXT :
             Exchange.IteratorMode.EVER_TRADEABLE_BY_USER_NON_LOAN));

      for (Iterator<Exchange> it = exchanges.iterator(); it.hasNext();) {
         final Exchange exchange = it.next();

         if (!isAcceptableExchange(exchange, next)) {
            it.remove();
            continue;
         }
      }

      final List<Exchange> groupSortedExchanges = new ArrayList<Exchange>(exchanges);
      Collections.sort(groupSortedExchanges, createExchangeComparator(instrumentType));

      exchangeCombo.setMasterItems(groupSortedExchanges);
   }

   /**
    * Turns the panel's current state into OrderCreateParams, returning null when the limit type is
    * unset outside quote-request mode or when OrderCheck.checkComment yields no comment. The
    * stop-related values depend on the limit type: OCO, trailing offset, plain stop, or none.
    */
   public static OrderCreateParams makeOrderCreateParams(XTPEnvironment environment,
                                                         CDOrderEntryPanel cdoep)
   {
      final OrderLimitType limitType;
      {
         final OrderLimitType typeOrNull = cdoep.getOrderLimitType();

         // The identity test against Boolean.TRUE is reliable because isOrderQRMode returns only
         // the canonical Boolean constants, either directly or through autoboxing. In
         // quote-request mode a missing limit type is normal and is treated as MARKET.
         if (typeOrNull == null) {
            if (cdoep.isOrderQRMode() != Boolean.TRUE) {
               L.warning("limitType unexpectedly unset");
               return null;
            }
            limitType = OrderLimitType.MARKET;
         } else {
            limitType = typeOrNull;
         }
      }

      final Account account = environment.getAccountManager().getDefaultAccount();

      final InstrumentExchange instrumentExchange = cdoep.getOrderInstrumentExchange();
      // Encodes BUY as 0 and everything else, including no selection, as 1.
      final int buySell = cdoep.getOrderBuySell() == BuySell.BUY ? 0 : 1;
      final int size = cdoep.getOrderSize();
      final double limit = limitType.hasLimit() ? cdoep.getOrderLimit() : 0;
      final boolean stopOffsetInPercent;

      final double stopPrice;
      final double stopOffset;
      // Starts from the limit type's own stop mode; the OCO branch below may replace it for
      // exchanges that send OCO as a group.
      int stopMode = limitType.getStopMode();

      if (limitType == OrderLimitType.OCO) {
         stopOffsetInPercent = false;
         // For a group-style OCO the stop is sent as a separate member, so this order carries stop
         // mode STOPMODE_STOP and no stop price.
         if (instrumentExchange.getExchange().getOCOType() == Exchange.OCOType.GROUP_ORDER) {
            stopMode = Order.STOPMODE_STOP;
            stopPrice = 0d;
            stopOffset = 0d;
         } else {
            stopPrice = cdoep.getOrderStop();
            stopOffset = 0d;
         }
      } else if (limitType.hasOffset()) {
         final StopOffset stopOffsetCfg = cdoep.getOrderStopOffset();
         stopPrice = cdoep.getOrderStop();
         stopOffset = stopOffsetCfg.offset;
         stopOffsetInPercent = stopOffsetCfg.percent;
      } else if (limitType.hasStop()) {
         stopPrice = cdoep.getOrderStop();
         stopOffset = 0d;
         stopOffsetInPercent = false;
      } else {
         stopPrice = 0d;
         stopOffset = 0d;
         stopOffsetInPercent = false;
      }

      // Expiry is null for the new-date entry or without an exchange; restrictions and phase are
      // null while their combo is hidden.
      final OrderExpiry expiry = cdoep.getOrderExpiry();

      final String restrictions = cdoep.getOrderRestrictions();
      final String validPhase = cdoep.getOrderPhase();

      final OrderCheck.ReferenceQuote referenceQuote = cdoep.getReferenceQuote();
      final String cashAccount;
      // A cash account is named only when the currency choice is offered; then the selected radio
      // decides between the system currency and the instrument exchange's currency, and with
      // neither selected it stays null.
      if (!cdoep.isCurrencyChoiceAvailable(instrumentExchange)) {
         cashAccount = null;
      } else {
         if (cdoep.cashAccountSystemCurrencyRB.isSelected()) {
            cashAccount = Currencies.getSystemCurrency();
         } else if (cdoep.cashAccountInstrumentExchangeCurrencyRB.isSelected()) {
            cashAccount = instrumentExchange.getCurrency();
         } else {
            cashAccount = null;
         }
      }
      final OrderCheck.OrderParams orderParams =
            new OrderCheck.OrderParams(account,
                                       instrumentExchange.getInstrument().getID(),
                                       instrumentExchange.getExchange(),
                                       true,
                                       buySell, size, limit, stopMode,
                                       stopPrice, stopOffset, stopOffsetInPercent,
                                       validPhase, restrictions, 0,
                                       false,
                                       0, false, false,
                                       referenceQuote,
                                       cashAccount);
      // A null comment from the order check aborts creation, so callers must treat a null result
      // as not submittable.
      final String orderComment = OrderCheck.checkComment(environment,
                                                          instrumentExchange,
                                                          orderParams,
                                                          null);

      if (orderComment == null) {
         return null;
      }

      return new OrderCreateParams(orderParams,
                                   instrumentExchange,
                                   null, 0,
                                   expiry,
                                   null,
                                   -1L,
                                   0,
                                   orderComment,
                                   0,
                                   false,
                                   null);
   }

   /**
    * Creates an initially empty warning label and links it to the field; warn() writes only to
    * fields that have such a label.
    */
   private static JLabel warnLab(JComponent forComponent) {
      JLabel label = new JLabel();
      forComponent.putClientProperty(RELATED_WARN_LABEL_CLIENT_PROPERTY, label);
      return label;
   }

   /**
    * On the first call the field's current border is saved under a client property, so later calls
    * can restore it after warn() replaced it with a coloured one. Clears and hides the warning
    * label; update() calls this before re-evaluating each field so messages from the previous pass
    * do not pile up.
    */
   private static void clearWarn(JComponent forComponent) {
      Border normalBorder =
            (Border) forComponent.getClientProperty("tbmx.borderBackup");

      if (normalBorder == null) {
         normalBorder = forComponent.getBorder();
         forComponent.putClientProperty("tbmx.borderBackup", normalBorder);
      }

      final JLabel label =
            (JLabel) forComponent.getClientProperty(RELATED_WARN_LABEL_CLIENT_PROPERTY);

      if (label == null) {
         return;
      }

      label.setText("");
      label.setVisible(false);
      forComponent.setBorder(normalBorder);
   }

   /**
    * Advisory message: warning colour with the border changed.
    */
   private static boolean warn(JComponent forComponent,
                               boolean condition,
                               String conditionText)
   {
      return warn(forComponent, condition, conditionText, WARN_COLOR, true);
   }

   /**
    * Blocking message: error colour with the border changed; callers OR the result into hasError,
    * which keeps the form incomplete.
    */
   private static boolean error(JComponent forComponent,
                                boolean condition,
                                String conditionText)
   {
      return warn(forComponent, condition, conditionText, ERROR_COLOR, true);
   }

   /**
    * Returns condition unchanged so callers can OR it into hasWarning or hasError. When true,
    * appends a coloured HTML line to the field's warning label, starting the text with an html tag
    * for the first message and adding a line break before later ones. Example: a warning then an
    * error on the limit spinner gives two lines, and label colour and border take the error colour
    * of the last call. A field without a warning label gets no display.
    */
   private static boolean warn(JComponent forComponent,
                               boolean condition,
                               String conditionText,
                               Color color,
                               boolean affectBorder)
   {
      final JLabel label =
            (JLabel) forComponent.getClientProperty(RELATED_WARN_LABEL_CLIENT_PROPERTY);

      if (label == null) {
         return condition;
      }

      if (condition) {
         String newText = label.getText();

         if (!newText.isEmpty()) {
            newText += "<br />";
         } else {
            newText = "<html>";
         }

         newText += "<font color=\"" + XTPSettings.colorToStr(color) + "\">";
         newText += conditionText;
         newText += "</font>";

         label.setText(newText);
         label.setVisible(true);
         label.setForeground(color);

         if (affectBorder) {
            forComponent.setBorder(BorderFactory.createLineBorder(color, 2));
         }
      }

      return condition;
   }

   /**
    * Null-safe lookup of the caption label linked by lab().
    */
   private static JLabel getLab(JComponent forComponent) {
      return forComponent == null ? null :
             (JLabel) forComponent.getClientProperty(RELATED_LABEL_CLIENT_PROPERTY);

   }

   /**
    * Creates the bold caption and links it to the field, so enableComp and showComp dim or hide
    * caption and field together.
    */
   private static JLabel lab(String labelText, JComponent forComponent) {
      final JLabel label = new JLabel(labelText);
      label.setFont(label.getFont().deriveFont(Font.BOLD));
      forComponent.putClientProperty(RELATED_LABEL_CLIENT_PROPERTY, label);
      return label;
   }

   /**
    * Uses a zero-width horizontal strut as the info cell and moves the text into the field's
    * tooltip; the strut is linked so showComp hides it with the field and the row keeps its column
    * structure.
    */
   private static Component inf(String tooltipText, JComponent forComponent) {
      final Component infoButton = Box.createHorizontalStrut(0);

      if (forComponent != null) {
         forComponent.setToolTipText(tooltipText);
         forComponent.putClientProperty(RELATED_INFO_CLIENT_PROPERTY, infoButton);
      }

      return infoButton;
   }

   /**
    * Adds one component to several membership sets and returns it, so the call can be nested
    * directly inside add(...). The overloads differ only in how many sets they accept.
    */
   private static JComponent setAdd(JComponent component,
                                    Set<JComponent> set1,
                                    Set<JComponent> set2,
                                    Set<JComponent> set3,
                                    Set<JComponent> set4,
                                    Set<JComponent> set5)
   {
      set1.add(component);
      set2.add(component);
      set3.add(component);
      set4.add(component);
      set5.add(component);
      return component;
   }

   private static JComponent setAdd(JComponent component,
                                    Set<JComponent> set1,
                                    Set<JComponent> set2,
                                    Set<JComponent> set3,
                                    Set<JComponent> set4)
   {
      set1.add(component);
      set2.add(component);
      set3.add(component);
      set4.add(component);
      return component;
   }

   private static JComponent setAdd(JComponent component,
                                    Set<JComponent> set1,
                                    Set<JComponent> set2,
                                    Set<JComponent> set3)
   {
      set1.add(component);
      set2.add(component);
      set3.add(component);
      return component;
   }

   private static JComponent setAdd(JComponent component, Set<JComponent> set1, Set<JComponent> set2) {
      set1.add(component);
      set2.add(component);
      return component;
   }

   /**
    * The generic form keeps the component's own type, which lets fields such as the regulatory
    * text panes be assigned straight from the call.
    */
   private static<T extends JComponent> T setAdd(T component, Set<JComponent> set) {
      set.add(component);
      return component;
   }

   private static void enableSet(Set<JComponent> set, boolean enabled) {
      for (JComponent c : set) {
         enableComp(c, enabled);
      }
   }

   private static void showSet(Set<JComponent> set, boolean visible) {
      for (JComponent c : set) {
         showComp(c, visible);
      }
   }

   /**
    * The caption label follows the enabled state; the info strut is left alone.
    */
   private static void enableComp(JComponent component, boolean enabled) {
      final JLabel label = getLab(component);
      if (label != null) {
         label.setEnabled(enabled);
      }
      component.setEnabled(enabled);
   }

   /**
    * Caption, info strut and field are shown or hidden together, so with hidemode 3 the whole row
    * collapses.
    */
   private static void showComp(JComponent component, boolean visible) {
      final JLabel label = getLab(component);
      if (label != null) {
         label.setVisible(visible);
      }
      final Component info =
            (Component) component.getClientProperty(RELATED_INFO_CLIENT_PROPERTY);
      if (info != null) {
         info.setVisible(visible);
      }

      component.setVisible(visible);
   }

   /**
    * Only spinners using a DefaultEditor expose a text field; spinners with any other editor get
    * no select-all behaviour.
    */
   private static void addFocusListenerToSpinner(JSpinner spinner) {
      final Component editor = spinner.getEditor();
      if (editor instanceof JSpinner.DefaultEditor) {
         ((JSpinner.DefaultEditor) editor)
               .getTextField().addFocusListener(SELECT_ALL_FOCUS_LISTENER);
      }
   }

   /**
    * Shows only the time for ticks from today and only the date for older ticks, using the ICU
    * default-locale formats; the tooltip always carries the full date and time.
    */
   private static String formatTimeLabelText(Date date) {
      if (Util.isToday(date)) {
         return DateFormat.getTimeInstance().format(date);
      } else {
         return DateFormat.getDateInstance().format(date);
      }
   }

   private static String formatTimeLabelTooltipText(Date date) {
      return DateFormat.getDateTimeInstance().format(date);
   }

   /**
    * A tick counts as a price only when present and non-zero, so a zero value behaves exactly like
    * no tick.
    */
   public static boolean hasValidPrice(HistTick tick) {
      return tick != null && tick.val != 0;
   }

   /**
    * Builds a price caption: a price-factor string takes precedence over the currency text, and
    * the caption stays bare when there is no instrument exchange or when neither a factor string
    * nor a currency text exists. Otherwise both are combined through the localised label pattern.
    */
   private static String maybeAppendCurrency(String baseText,
                                      InstrumentExchange instrumentExchange)
   {
      if (instrumentExchange == null) {
         return baseText;
      }

      String currencyText =
            OrderText.getPriceFactorString(instrumentExchange.getInstrument()
                                           .getPriceFactor());

      if (currencyText == null) {
         currencyText = OrderText.getCurrencyText(instrumentExchange, false);

         if (currencyText.isEmpty()) {
            return baseText;
         }
      }

      return MessageFormat.format(Messages.getString("CDOrderEntryPanel.fieldWithCurrencyLabelFormat"),
                                  baseText, currencyText);
   }

   /**
    * Quote rows and the reference quote are offered only for exchanges whose country code is DE; a
    * null country gives false.
    */
   private static boolean isExchangeQuoteShown(Exchange exchange) {
      return "DE".equals(exchange.getCountry());
   }

   /**
    * Components in unmodifiableComponents stay disabled for the whole edit of an existing order,
    * whereas modifiableComponents are disabled only when the whole order cannot be changed or the
    * panel itself is disabled.
    */
   private final Set<JComponent> modifiableComponents = new HashSet<JComponent>();
   private final Set<JComponent> unmodifiableComponents = new HashSet<JComponent>();

   /**
    * Visibility groups toggled by update(): the quote-request radios only when the exchange allows
    * both modes, non-QR fields only in ordinary order mode, cash-account rows only when a second
    * currency is offered, and the warning and regulatory blocks by their own conditions.
    */
   private final Set<JComponent> requiresQRChoiceComponents = new HashSet<JComponent>();
   private final Set<JComponent> requiresQRModeComponents = new HashSet<JComponent>();
   private final Set<JComponent> requiresNonQRModeComponents = new HashSet<JComponent>();
   private final Set<JComponent> buyOrderRegulatoryComponents = new HashSet<JComponent>();
   private final Set<JComponent> fundOrETFWarningComponents = new HashSet<JComponent>();
   private final Set<JComponent> requiresCashAccountChoiceComponents = new HashSet<JComponent>();
   private final Set<JComponent> priipRelevantWarningComponents = new HashSet<JComponent>();

   private final ButtonGroup buySellBG;
   private final JRadioButton buyRB;
   private final JRadioButton sellRB;

   private final InstrumentPicker instrumentPicker;
   private final OrderSizeSpinner sizeSpinner;

   private final OrderItemCombo<Exchange> exchangeCombo;

   private final ButtonGroup quoteRequestYesNoBG;
   private final JRadioButton quoteRequestYesRB;
   private final JRadioButton quoteRequestNoRB;

   private final ButtonGroup cashAccountBG;
   private final JRadioButton cashAccountSystemCurrencyRB;
   private final JLabel cashAccountSystemCurrencyLab;
   private final JRadioButton cashAccountInstrumentExchangeCurrencyRB;
   private final JLabel cashAccountInstrumentExchangeCurrencyLab;

   /**
    * Formats available cash with an explicit sign for the cash-account labels.
    */
   private final DecimalFormat explicitSignDecimalFormat =
         CDPositionsSummaryPanel.createExplicitSignDecimalFormat();

   /**
    * Holds only the expiry combo; disabled during edits when the exchange forbids expiry changes
    * or a restriction or phase is set.
    */
   private final Set<JComponent> expirySet = new HashSet<JComponent>();
   private final OrderExpiryTypeCombo expiryTypeCombo;

   /**
    * Every component of the limit section, including the three possible contents of the
    * initial-stop holder; enabled together once side, instrument, size, exchange and expiry are
    * valid.
    */
   private final Set<JComponent> limitSet = new HashSet<JComponent>();
   private final OrderLimitTypeCombo limitTypeCombo;

   private final OrderDualPriceSpinner limitSpinner;
   private final OrderDualPriceSpinner stopSpinner;

   /**
    * Offset spinner and its unit radios, shown only for limit types with an offset.
    */
   private final Set<JComponent> offsetSet = new HashSet<JComponent>();

   /**
    * Just the currency and percent radios, which edits enable separately according to the
    * exchange's offset-type permission.
    */
   private final Set<JComponent> offsetTypeRadioSet = new HashSet<JComponent>();
   private final OrderDualPriceSpinner offsetSpinner;

   /**
    * Holds exactly one of the progress bar, the computed initial-stop label or the manual
    * initial-stop spinner, chosen anew in each update() pass.
    */
   private final JPanel offsetInitialStopHolder;
   private final JProgressBar offsetInitialStopProgress;
   private final TickerPriceLabel offsetInitialStopLab;
   private final OrderDualPriceSpinner offsetInitialStopSpinner;

   private final JSeparator restrictionsAndNeoSeparator;
   private final CDOrderRestrictionsCombo restrictionsCombo;

   private final InstrumentNameLabel instrumentNameLab;

   private final Set<JComponent> quoteAskSet = new HashSet<JComponent>();
   private final Set<JComponent> quoteBidSet = new HashSet<JComponent>();

   private final JLabel quoteAskTitleLab;
   private final JLabel quoteBidTitleLab;

   private final TickerPriceLabel quoteAskValueLab;
   private final TickerPriceLabel quoteBidValueLab;

   private final JLabel quoteAskTimeLab;
   private final JLabel quoteBidTimeLab;

   private final JSeparator volumeSeparator;
   private final TickerPriceLabel volumeLab;
   private final JToggleButton nextOrderBut;

   private final JCheckBox fundOrETFWarningCheckBox;

   private final JButton buyOrderRegulatoryBut;
   private final JTextPane buyOrderRegulatoryText;
   private final JSeparator buyOrderRegulatoryTextTopSeparator;
   private final JSeparator buyOrderRegulatoryTextBottomSeparator;
   private final JTextPane priipRelevantWarningText;
   private final JSeparator priipRelevantWarningTextTopSeparator;

   private final MigLayout orderMigLayout;
   /**
    * Array order is the focus priority used by focusFirstUnset and focusFirstEnabled.
    */
   private final FocusableInfo[] focusableComponents;

   private final XTPEnvironment environment;
   /**
    * Non-null only when an existing order is being edited; copying from a snapshot leaves it null.
    */
   private final Order order;
   private final boolean next;

   /**
    * Recreated in every update() from the selected instrument and exchange; its instrument
    * exchange is what getOrderInstrumentExchange returns, and handleLookup ignores callbacks from
    * any older lookup.
    */
   private SwingInstrumentExchangeLookup lastLookup;

   /**
    * Results of the last update() pass; the next pass compares against them to decide which
    * property changes to fire.
    */
   private boolean nextOrderDesired;
   private boolean complete;
   private boolean orderUnmodifiable;
   /**
    * Three-state: null while the exchange or the quote-request choice is still unknown.
    */
   private Boolean qrMode;
   private boolean showBuyOrderRegulatoryText;
   private Instrument instrument;
   private InstrumentExchange instrumentExchange;
   private double quoteBidPrice;
   private double quoteAskPrice;
   private Instrument baseOrderInstrument;
   private Ticker ticker;
   /**
    * Sticky flag: set once the ticker is current yet gives no usable reference price, so the user
    * types the initial stop. It survives only while that spinner is visible and focused or
    * non-zero, and a ticker change resets it.
    */
   private boolean offsetRefPriceTooLate;
   private boolean offsetRefTickValid;
   private HistTick refTick;
   private HistTick offsetRefTick;
   /**
    * NaN means no quote-request price is known; setQRPrice replaces it and triggers an update.
    */
   private double qrPrice = Double.NaN;

   /**
    * With a snapshot but editOrder false the panel is prefilled from the snapshot as a new order
    * (this.order stays null); with editOrder true it edits that order. Throws
    * IllegalStateException when the snapshot's order has no successful lookup or belongs to an
    * incomplete group.
    */
   public CDOrderEntryPanel(XTPEnvironment environment,
                            OrderSnapshot orderSnapshot,
                            boolean next,
                            boolean editOrder)
   {
      // This local shadows the field: the rest of the constructor uses the snapshot's order
      // whether or not it is being edited, while the field is set only for edits.
      final Order order = orderSnapshot == null ? null : orderSnapshot.order;

      this.environment = environment;
      this.order = orderSnapshot != null && editOrder ? order : null;
      this.next = next;

      if (order != null && order.getLookup().getState() != Lookup.State.FOUND) {
         throw new IllegalStateException("order must have a successfully completed lookup");
      }

      final OrderGroup orderGroup = order == null ? null : order.getGroup();
      if (orderGroup != null && !orderGroup.isComplete()) {
         throw new IllegalStateException("order must not be part of an incomplete group");
      }

      setOpaque(false);
      Util.bindEnterKeyToFocusNextComponent(this);
      // The timer is already constructed because field initializers run before the constructor
      // body; it is only configured here and started in addNotify.
      updateTimer.setRepeats(true);

      buyRB = new JRadioButton(Messages.getString("CDOrderEntryPanel.buyRadioButtonText"));
      // The radio icons take the colours configured for the active ask and active bid labels, so
      // the buy radio matches the highlighted ask row and the sell radio the highlighted bid row.
      buyRB.setIcon(new SionIconFactory.RadioButtonIcon(UIManager.getColor(QUOTE_ASK_TITLE_LABEL_NAME + ".active#Label.foreground")));
      buyRB.setName("buyRB");

      sellRB = new JRadioButton(Messages.getString("CDOrderEntryPanel.sellRadioButtonText"));
      sellRB.setIcon(new SionIconFactory.RadioButtonIcon(UIManager.getColor(QUOTE_BID_TITLE_LABEL_NAME + ".active#Label.foreground")));
      sellRB.setName("sellRB");

      buySellBG = new ButtonGroup();
      buySellBG.add(buyRB);
      buySellBG.add(sellRB);

      instrumentPicker = new InstrumentPicker();
      instrumentPicker.setName("instrumentPicker");

      instrumentPicker.getEditor().getEditorComponent()
            .addFocusListener(SELECT_ALL_FOCUS_LISTENER);

      sizeSpinner = new OrderSizeSpinner(environment, null);
      // Starting at 0 keeps sizeValid false until the user enters a size, which disables the later
      // form sections.
      sizeSpinner.setValue(0);
      sizeSpinner.setName("sizeSpinner");

      addFocusListenerToSpinner(sizeSpinner);

      // Displays the exchange name, or its ID when the name is null or empty, and groups entries
      // by exchange group.
      exchangeCombo = new OrderItemCombo<Exchange>(
            new Stringifier<Exchange>() {
               public String stringify(Exchange item) {
                  if (item == null) {
                     return getUnspecifiedText();
                  }
                  final String name = item.getName();
                  if (name == null || name.length() == 0) {
                     return item.getID();
                  }
                  return name;
               }
            },
            new OrderItemCombo.Groupifier<Exchange>() {
               public String groupify(Exchange item) {
                  if (item == null) {
                     return null;
                  }
                  return item.getGroup();
               }
            },
            false);
      // Sorted initially for an unknown instrument type; the instrument picker's listener resorts
      // once the instrument is known.
      resortExchangeCombo(exchangeCombo, next, Instrument.Type.UNKNOWN);
      exchangeCombo.setName("exchangeCombo");
      exchangeCombo.setMaximumRowCount(32);

      quoteRequestYesRB =
            new JRadioButton(Messages.getString("CDOrderEntryPanel.quoteRequestYesRadioButtonText"));
      quoteRequestYesRB.setName("quoteRequestYesRB");

      quoteRequestNoRB =
            new JRadioButton(Messages.getString("CDOrderEntryPanel.quoteRequestNoRadioButtonText"));
      quoteRequestNoRB.setName("quoteRequestNoRB");

      quoteRequestYesNoBG = new ButtonGroup();
      quoteRequestYesNoBG.add(quoteRequestYesRB);
      quoteRequestYesNoBG.add(quoteRequestNoRB);

      // Quote request is preselected for new orders and for quote-request snapshots; the radios
      // only take effect when the exchange allows both modes.
      if (order == null || order.isQuoteRequest()) {
         quoteRequestYesRB.setSelected(true);
      } else {
         quoteRequestNoRB.setSelected(true);
      }

      cashAccountSystemCurrencyRB =
            new JRadioButton(Messages.getString("CDOrderEntryPanel.cashAccountSystemCurrencyRadioButtonText"));
      cashAccountSystemCurrencyRB.setName("cashAccountSystemCurrencyRB");

      cashAccountInstrumentExchangeCurrencyRB =
            new JRadioButton(Messages.getString("CDOrderEntryPanel.cashAccountInstrumentExchangeCurrencyRadioButtonText"));
      cashAccountInstrumentExchangeCurrencyRB.setName("cashAccountInstrumentExchangeCurrencyRB");

      cashAccountBG = new ButtonGroup();
      cashAccountBG.add(cashAccountSystemCurrencyRB);
      cashAccountBG.add(cashAccountInstrumentExchangeCurrencyRB);

      // The system-currency account is the default when a second currency is offered.
      cashAccountSystemCurrencyRB.setSelected(true);

      cashAccountSystemCurrencyLab = new JLabel();
      cashAccountSystemCurrencyLab.setName("cashAccountSystemCurrencyLab");

      cashAccountInstrumentExchangeCurrencyLab = new JLabel();
      cashAccountInstrumentExchangeCurrencyLab.setName("cashAccountInstrumentExchangeCurrencyLab");

      expiryTypeCombo = new OrderExpiryTypeCombo(next);
      expiryTypeCombo.setName("expiryTypeCombo");

      // Choosing the new-date entry opens an undecorated picker dialog under the combo. The picker
      // uses the exchange calendar's time zone, disallows past dates and caps the range by the
      // exchange's maximum validity. Deactivating the dialog while it is still visible clears the
      // combo, so dismissing the picker leaves no expiry selected.
      expiryTypeCombo.addItemListener(new ItemListener() {
         public void itemStateChanged(ItemEvent e) {
            if (e.getStateChange() == ItemEvent.SELECTED &&
                OrderExpiryTypeCombo.GTDNew.INSTANCE.equals(e.getItem()))
            {
               expiryTypeCombo.hidePopup();

               final Date now = new Date();

               final Exchange exchange = getOrderExchange();

               final Calendar pickerCal = exchange == null ? null : exchange.getCalendar();
               final TimeZone pickerTZ = pickerCal == null ?
                                         TimeZone.getDefault() :
                                         pickerCal.getTimeZone();

               final DateTimePicker picker = new DateTimePicker(pickerTZ);
               picker.setDateShown(true);
               picker.setWeekendShown(true);
               picker.setMinDate(now);

               if (exchange != null) {
                  final ExchTradeInfo eti = exchange.getTradeInfo();

                  // A maxvalid of 0 or less means no upper bound is set on the picker.
                  if (eti != null && eti.maxvalid > 0) {
                     final Calendar cal = pickerCal == null ? Calendar.getInstance() :
                                          (Calendar) pickerCal.clone();
                     cal.setTime(now);
                     // Today counts as the first valid day. Example: maxvalid 90 allows today plus
                     // 89 further days.
                     cal.add(Calendar.DAY_OF_YEAR, eti.maxvalid - 1);
                     picker.setMaxDate(cal.getTime());
                  }
               }

               picker.setTimeShown(false);
               picker.setSelectedDateShown(false);
               picker.setWeekNumShown(false);
               picker.setWeekDayShown(false);
               picker.setAlternateMonthPickerEnabled(true);

               final NiftyDialog dialog =
                     new NiftyDialog((Frame) NiftyUtilities.getFrameOrDialogForComponent(expiryTypeCombo),
                                                                                       null,
                                                                                       false);
               dialog.getNiftyRootPane().setWindowDecorationStyle(JRootPane.NONE);

               // Copies the root pane's scale factor so the popup renders at the same scale as the
               // form.
               final Object scalePropertyValue =
                  getRootPane().getClientProperty("JComponent.scaleFactor");
               if (scalePropertyValue != null) {
                  dialog.getNiftyRootPane()
                        .putClientProperty("JComponent.scaleFactor", scalePropertyValue);
               }
               dialog.getNiftyRootPane().setBorder(UIManager.getBorder("DateTimePicker.border"));
               dialog.add(picker);
               dialog.pack();

               // Requested at the combo's bottom edge and moved if needed so the dialog fits on
               // screen.
               final Point p = Util.adjustPopupLocationToFitScreen(dialog,
                                                                   expiryTypeCombo,
                                                                   0,
                                                                   expiryTypeCombo.getHeight() - 1,
                                                                   false, true);
               dialog.setLocation(p);
               dialog.addWindowListener(new WindowAdapter() {
                  public void windowDeactivated(WindowEvent evt) {
                     if (dialog.isVisible()) {
                        expiryTypeCombo.setSelectedItem(null);
                     }

                     dialog.dispose();
                  }
               });

               dialog.setVisible(true);

               picker.addPropertyChangeListener(new PropertyChangeListener() {
                  public void propertyChange(PropertyChangeEvent e) {
                     // Only the first-date property signals a picked day; other picker changes are
                     // ignored.
                     if (!"date1".equals(e.getPropertyName())) {
                        return;
                     }

                     final Calendar calendar =
                           pickerCal == null ? Calendar.getInstance() :
                           (Calendar) pickerCal.clone();
                     calendar.setTime(picker.getFirstDate());

                     // The picked day, read in the exchange calendar, is carried into a UTC
                     // calendar before the GTD item is created, so the item carries a UTC date.
                     final Calendar utcCalendar = Util.createUTCCalendar();
                     Util.convertDate(calendar, utcCalendar);

                     OrderExpiryTypeCombo.GettableCDOrderExpiry expiryType =
                           OrderExpiryTypeCombo
                           .createExpiryTypeFor(getOrderExchange(),
                                                0,
                                                utcCalendar.getTime(),
                                                OrderExpiryType.GTD);
                     List<OrderExpiryTypeCombo.CDOrderExpiry> expiryTypes =
                           expiryTypeCombo.getItems();

                     // A predefined entry equal to the picked date is selected as is. Otherwise
                     // the date is wrapped; if an equal wrapper exists it is reused, else all
                     // earlier custom entries are removed and the new one is put first, so the
                     // combo holds at most one user-picked date.
                     if (!expiryTypes.contains(expiryType)) {
                        expiryType = new CustomOrderExpiryType(expiryType);

                        if (!expiryTypes.contains(expiryType)) {
                           for (Iterator<OrderExpiryTypeCombo.CDOrderExpiry> it =
                                    expiryTypes.iterator(); it.hasNext();) {
                              if (it.next() instanceof CustomOrderExpiryType) {
                                 it.remove();
                              }
                           }

                           expiryTypes.add(0, expiryType);
                           expiryTypeCombo.setItems(expiryTypes);
                        }
                     }

                     expiryTypeCombo.setSelectedItem(expiryType);
                     // Hiding the dialog before any deactivation handling means the deactivation
                     // handler sees it invisible and disposes it without clearing the new
                     // selection.
                     dialog.setVisible(false);
                  }
               });
            }
         }
      });

      limitTypeCombo = new OrderLimitTypeCombo(getUnspecifiedText());
      limitTypeCombo.setName("limitTypeCombo");

      // When editing, the limit types offered are restricted to those reachable from the order's
      // current type. Switching between market and limit is allowed only if the exchange permits
      // that direction. STOPMODE_TRAILING_STOP, STOPMODE_OCO and OCO groups cannot change type.
      if (order != null && editOrder) {
         assert orderSnapshot != null;

         List<OrderLimitType> master = new ArrayList<OrderLimitType>();

         if (orderGroup != null && orderGroup.type == OrderGroupType.OCO) {
            master.add(OrderLimitType.OCO);
         } else {
            switch (orderSnapshot.getStopMode(false)) {
            case Order.STOPMODE_STOP:
               boolean market = (orderSnapshot.getLimit(false) == 0);

               if (orderSnapshot.getLimit2(false) != 0) {
                  if (market || order.getExchange().isLimitToMarketChangingPermitted()) {
                     master.add(OrderLimitType.STOP_MARKET);
                  }
                  if (!market || order.getExchange().isMarketToLimitChangingPermitted()) {
                     master.add(OrderLimitType.STOP_LIMIT);
                  }
               } else {
                  if (market || order.getExchange().isLimitToMarketChangingPermitted()) {
                     master.add(OrderLimitType.MARKET);
                  }
                  if (!market || order.getExchange().isMarketToLimitChangingPermitted()) {
                     master.add(OrderLimitType.LIMIT);
                  }
               }
               break;
            case Order.STOPMODE_TRAILING_STOP:
               master.add((OrderLimitType.TRAILING_STOP_MARKET));
               break;
            case Order.STOPMODE_OCO:
               master.add((OrderLimitType.OCO));
               break;
            }
         }

         limitTypeCombo.setMasterItems(master);
      }

      // Next orders never offer trailing stop or OCO, also when editing.
      if (next) {
         List<OrderLimitType> master = limitTypeCombo.getMasterItems();
         master.remove(OrderLimitType.TRAILING_STOP_MARKET);
         master.remove(OrderLimitType.OCO);
         limitTypeCombo.setMasterItems(master);
      }

      limitSpinner = new OrderDualPriceSpinner(environment);
      limitSpinner.setName("limitSpinner");

      addFocusListenerToSpinner(limitSpinner);

      stopSpinner = new OrderDualPriceSpinner(environment);
      stopSpinner.setName("stopSpinner");

      addFocusListenerToSpinner(stopSpinner);

      offsetSpinner = new OrderDualPriceSpinner(environment);
      offsetSpinner.setName("offsetSpinner");
      // The offset spinner accepts percent values; select-all skips the percent sign so typing
      // replaces only the number.
      offsetSpinner.setPercentAllowed(true);

      addFocusListenerToSpinner(offsetSpinner);
      offsetSpinner.setSelectAllExcludesPercent(true);

      final JRadioButton offsetCurrencyRB =
            new JRadioButton(Messages.getString("CDOrderEntryPanel.absCurrencyOffsetRadioButtonText"));
      offsetCurrencyRB.setName("offsetCurrencyRB");

      final JRadioButton offsetPercentRB =
            new JRadioButton(Messages.getString("CDOrderEntryPanel.percentOffsetRadioButtonText"));
      offsetPercentRB.setName("offsetPercentRB");

      final ButtonGroup offsetButtonGroup = new ButtonGroup();

      offsetCurrencyRB.setSelected(true);
      offsetButtonGroup.add(offsetCurrencyRB);
      offsetButtonGroup.add(offsetPercentRB);

      offsetCurrencyRB.setBorder(new SionBorders.AdaptiveBorder(new Insets(0, 0, 0, 0)));
      offsetPercentRB.setBorder(new SionBorders.AdaptiveBorder(new Insets(0, 0, 0, 0)));

      // Keeps the unit radios and the spinner's percent flag in step in both directions. The
      // exchange stops after one round because re-selecting an already selected radio fires no
      // item event.
      final ItemListener offsetButtonItemListener = new ItemListener() {
         public void itemStateChanged(ItemEvent e) {
            offsetSpinner.setPercent(offsetPercentRB.isSelected());
         }
      };

      offsetCurrencyRB.addItemListener(offsetButtonItemListener);
      offsetPercentRB.addItemListener(offsetButtonItemListener);

      offsetSpinner.addChangeListener(new ChangeListener() {
         public void stateChanged(ChangeEvent e) {
            if (offsetSpinner.isPercent()) {
               offsetPercentRB.setSelected(true);
            } else {
               offsetCurrencyRB.setSelected(true);
            }
         }
      });

      // The holder's content is swapped by update(); BorderLayout.CENTER lets whichever child is
      // present fill the cell.
      offsetInitialStopHolder = new JPanel(new BorderLayout());

      offsetInitialStopProgress = new JProgressBar();
      offsetInitialStopProgress.setIndeterminate(true);
      offsetInitialStopProgress.setName("offsetInitialStopProgress");

      offsetInitialStopLab = new TickerPriceLabel(HistTick.Type.LAST, false, 1);
      offsetInitialStopLab.setName("offsetInitialStopLab");

      offsetInitialStopSpinner = new OrderDualPriceSpinner(environment);
      offsetInitialStopSpinner.setName("offsetInitialStopSpinner");

      addFocusListenerToSpinner(offsetInitialStopSpinner);

      restrictionsAndNeoSeparator = new JSeparator();

      restrictionsCombo = new CDOrderRestrictionsCombo();
      restrictionsCombo.setName("restrictionsCombo");

      nextOrderBut = new JToggleButton(getNextOrderButtonDeselectedText());
      nextOrderBut.setName("nextOrderBut");

      Util.bindEnterKeyToButton(nextOrderBut);

      instrumentNameLab = new InstrumentNameLabel();
      instrumentNameLab.setName("instrumentNameLab");

      final String quotePriceTooltipText =
            Messages.getString("CDOrderEntryPanel.quotePriceTooltipText");

      quoteAskTitleLab = new JLabel(Messages.getString("CDOrderEntryPanel.askPriceLabelText"));
      quoteAskTitleLab.setName(QUOTE_ASK_TITLE_LABEL_NAME);
      quoteAskValueLab = new TickerPriceLabel(false);
      quoteAskValueLab.setToolTipText(quotePriceTooltipText);
      quoteAskValueLab.setName(QUOTE_ASK_VALUE_LABEL_NAME);
      quoteAskTimeLab = new JLabel();
      quoteAskTimeLab.setHorizontalAlignment(JLabel.RIGHT);
      quoteAskTimeLab.setName(QUOTE_ASK_TIME_LABEL_NAME);

      quoteBidTitleLab = new JLabel(Messages.getString("CDOrderEntryPanel.bidPriceLabelText"));
      quoteBidTitleLab.setName(QUOTE_BID_TITLE_LABEL_NAME);
      quoteBidValueLab = new TickerPriceLabel(false);
      quoteBidValueLab.setToolTipText(quotePriceTooltipText);
      quoteBidValueLab.setName(QUOTE_BID_VALUE_LABEL_NAME);
      quoteBidTimeLab = new JLabel();
      quoteBidTimeLab.setHorizontalAlignment(JLabel.RIGHT);
      quoteBidTimeLab.setName(QUOTE_BID_TIME_LABEL_NAME);

      volumeSeparator = new JSeparator();
      // update() gives this label the base price and the order size; it applies the instrument's
      // price factor and converts into the system currency with at most two decimals.
      volumeLab = new TickerPriceLabel(HistTick.Type.LAST, false, 0);
      volumeLab.setApplyPriceFactor(true);
      volumeLab.setMaximumFractionDigits(2);
      volumeLab.setTargetCurrency(Currencies.getSystemCurrency());
      volumeLab.setName("volumeLab");

      final JTextPane fundOrETFWarningLabel = new JTextPane();
      fundOrETFWarningLabel.setEditable(false);
      fundOrETFWarningLabel.setText(Messages.getString("CDOrderEntryView.fundOrETFWarningText"));

      fundOrETFWarningCheckBox =
            new JCheckBox(Messages.getString("CDOrderEntryView.fundOrETFWarningConfirmationText"));

      // Rows are built in caption, field, info-strut order; hidemode 3 on most cells makes hidden
      // components take no space, so toggled groups collapse their rows.
      orderMigLayout = new MigLayout("fillx,ins 0,gapy 10lp");
      setLayout(orderMigLayout);

      // The first caption names a primary or a next order; it is linked to the buy radio so it
      // follows that radio's enabled state.
      add(lab(next ? Messages.getString("CDOrderEntryPanel.nextOrderLabelText") : Messages.getString("CDOrderEntryPanel.primaryOrderLabelText"), buyRB));
      add(setAdd(buyRB, unmodifiableComponents), "split 2");
      add(setAdd(sellRB, unmodifiableComponents), "wrap");
      // Each warning label sits on its own row above its field and collapses while empty and
      // hidden.
      add(warnLab(instrumentPicker), "span 2,hidemode 3,wrap");
      add(lab(Messages.getString("CDOrderEntryPanel.instrumentPickerLabelText"), instrumentPicker));
      add(setAdd(instrumentPicker, unmodifiableComponents), "growx,wrap");
      add(lab(Messages.getString("CDOrderEntryPanel.instrumentNameLabelText"), instrumentNameLab));
      add(setAdd(instrumentNameLab, unmodifiableComponents), "width 190lp:190lp,growx,wrap");
      add(lab(Messages.getString("CDOrderEntryPanel.sizeLabelText"), sizeSpinner));
      add(setAdd(sizeSpinner, modifiableComponents), "growx,wrap");
      add(new JSeparator(), "hidemode 3,growx,span 3,gapleft 0,gapright 0,wrap");
      add(lab(Messages.getString("CDOrderEntryPanel.exchangeLabelText"), exchangeCombo));
      add(setAdd(exchangeCombo, unmodifiableComponents), "growx");
      final String exchangeInfoText = Messages.getString("CDOrderEntryPanel.exchangeTooltipText");
      add(inf(exchangeInfoText, exchangeCombo), "wrap");
      // The quote-request radios are in requiresQRChoiceComponents, so they appear only when the
      // exchange supports both quote requests and ordinary orders.
      add(setAdd(quoteRequestYesRB, unmodifiableComponents,
                 requiresQRChoiceComponents), "span 3,split 2,hidemode 3");
      add(setAdd(quoteRequestNoRB, unmodifiableComponents,
                 requiresQRChoiceComponents), "hidemode 3,wrap");

      // Ask and bid rows, each with title, price and tick time, hidden together for exchanges
      // without shown quotes.
      add(setAdd(quoteAskTitleLab, quoteAskSet), "hidemode 3");
      add(setAdd(quoteAskValueLab, quoteAskSet), "hidemode 3,split 2");
      add(setAdd(quoteAskTimeLab, quoteAskSet), "hidemode 3,growx,wrap");
      add(setAdd(quoteBidTitleLab, quoteBidSet), "hidemode 3");
      add(setAdd(quoteBidValueLab, quoteBidSet), "hidemode 3,split 2");
      add(setAdd(quoteBidTimeLab, quoteBidSet), "hidemode 3,growx,wrap");
      // The cash-account section, separator included, appears only when a second currency with
      // cash is available.
      add(setAdd(new JSeparator(), requiresCashAccountChoiceComponents),
          "hidemode 3,growx,span 3,gapleft 0,gapright 0,wrap");
      add(lab(Messages.getString("CDOrderEntryPanel.cashAccountChoiceLabelText"), cashAccountSystemCurrencyRB),
          "span 3,hidemode 3,wrap 5px");
      add(setAdd(cashAccountSystemCurrencyRB, unmodifiableComponents,
                 requiresCashAccountChoiceComponents),
          "hidemode 3");
      add(setAdd(cashAccountSystemCurrencyLab, unmodifiableComponents,
                 requiresCashAccountChoiceComponents),
          "hidemode 3,wrap 0px");
      add(setAdd(cashAccountInstrumentExchangeCurrencyRB,
                 unmodifiableComponents,
                 requiresCashAccountChoiceComponents), "hidemode 3");
      add(setAdd(cashAccountInstrumentExchangeCurrencyLab,
                 unmodifiableComponents,
                 requiresCashAccountChoiceComponents),
          "hidemode 3,wrap");
      add(setAdd(new JSeparator(),
                 requiresNonQRModeComponents),
          "hidemode 3,growx,span 3,gapleft 0,gapright 0,wrap");
      add(lab(Messages.getString("CDOrderEntryPanel.expiryLabelText"), expiryTypeCombo), "hidemode 3");
      add(setAdd(expiryTypeCombo,
                 expirySet,
                 modifiableComponents,
                 requiresNonQRModeComponents), "hidemode 3,growx");
      final String expiryInfoText = Messages.getString("CDOrderEntryPanel.expiryTooltipText");
      add(inf(expiryInfoText, expiryTypeCombo), "hidemode 3,wrap");
      add(setAdd(new JSeparator(),
                 requiresNonQRModeComponents),
          "hidemode 3,growx,span 3,gapleft 0,gapright 0,wrap");
      add(lab(Messages.getString("CDOrderEntryPanel.limitTypeLabelText"), limitTypeCombo), "hidemode 3");
      add(setAdd(limitTypeCombo, limitSet, modifiableComponents,
                 requiresNonQRModeComponents), "hidemode 3,growx");
      final String limitTypeInfoText = Messages.getString("CDOrderEntryPanel.limitTypeTooltipText");
      add(inf(limitTypeInfoText, limitTypeCombo), "hidemode 3,wrap");
      add(warnLab(limitSpinner), "span 2,hidemode 3,wrap");
      add(lab(Messages.getString("CDOrderEntryPanel.limitLabelText"), limitSpinner), "hidemode 3");
      add(setAdd(limitSpinner, limitSet, modifiableComponents,
                 requiresNonQRModeComponents), "hidemode 3,growx,wrap");
      add(warnLab(stopSpinner), "span 2,hidemode 3,wrap");
      add(lab(Messages.getString("CDOrderEntryPanel.stopLabelText"), stopSpinner), "hidemode 3");
      add(setAdd(stopSpinner, limitSet, modifiableComponents,
                 requiresNonQRModeComponents), "hidemode 3,growx,wrap");
      add(warnLab(offsetSpinner), "span 2,hidemode 3,wrap");
      add(lab(Messages.getString("CDOrderEntryPanel.trailingStopOffsetLabelText"), offsetSpinner),
          "hidemode 3");
      // The offset spinner shares its row with the unit radios panel through split 2.
      add(setAdd(offsetSpinner, offsetSet, limitSet,
                 modifiableComponents, requiresNonQRModeComponents), "hidemode 3,split 2,growx");

      final JPanel offsetTypePanel = new JPanel(new BorderLayout());

      offsetTypePanel.add(setAdd(offsetCurrencyRB,
                                 offsetTypeRadioSet, offsetSet, limitSet,
                                 modifiableComponents, requiresNonQRModeComponents),
                          BorderLayout.NORTH);
      offsetTypePanel.add(setAdd(offsetPercentRB,
                                 offsetTypeRadioSet, offsetSet, limitSet,
                                 modifiableComponents, requiresNonQRModeComponents),
                          BorderLayout.SOUTH);

      add(offsetTypePanel, "hidemode 3,gaptop 0,gapbottom 0,wrap 0");

      add(lab(Messages.getString("CDOrderEntryPanel.trailingStopOffsetExpectedResultLabelText"),
              offsetInitialStopHolder), "newline,hidemode 3");
      add(setAdd(offsetInitialStopHolder, limitSet, modifiableComponents,
                 requiresNonQRModeComponents), "hidemode 3,growx,wrap");
      // These three are never added to the panel directly; update() puts one of them into the
      // holder, and their set membership makes enabling work for whichever one is present.
      setAdd(offsetInitialStopProgress,
             limitSet, modifiableComponents, requiresNonQRModeComponents);
      setAdd(offsetInitialStopLab,
             limitSet, modifiableComponents, requiresNonQRModeComponents);
      setAdd(offsetInitialStopSpinner,
             limitSet, modifiableComponents, requiresNonQRModeComponents);

      // Visible when the restrictions combo or the next-order toggle is shown.
      add(restrictionsAndNeoSeparator,
          "hidemode 3,growx,span 3,gapleft 0,gapright 0,wrap");
      add(lab(Messages.getString("CDOrderEntryPanel.restrictionsLabelText"), restrictionsCombo), "hidemode 3");
      add(setAdd(restrictionsCombo, unmodifiableComponents,
                 requiresNonQRModeComponents), "hidemode 3,growx");
      final String restrictionsInfoText = Messages.getString("CDOrderEntryPanel.restrictionsTooltipText");
      add(inf(restrictionsInfoText, restrictionsCombo), "hidemode 3,wrap");
      // skip leaves the caption column empty so the toggle sits in the field column.
      add(setAdd(nextOrderBut, unmodifiableComponents,
                 requiresNonQRModeComponents),
          "hidemode 3,skip,growx,wrap");
      add(volumeSeparator, "hidemode 3,growx,span 3,gapleft 0,gapright 0,wrap");
      add(lab(Messages.getString("CDOrderEntryPanel.volumeLabelText"), volumeLab), "hidemode 3");
      add(volumeLab, "hidemode 3");
      // The fund/ETF separator, text and confirmation box appear together when buying a fund or
      // ETF as a new order.
      add(setAdd(new JSeparator(), fundOrETFWarningComponents),
          "newline,hidemode 3,growx,span 3,gapleft 0,gapright 0");
      add(setAdd(fundOrETFWarningLabel, fundOrETFWarningComponents),
          "newline,hidemode 3,span 3,growx");
      add(setAdd(fundOrETFWarningCheckBox, fundOrETFWarningComponents),
          "newline,hidemode 3,span 3");

      showBuyOrderRegulatoryText = false;

      // The PRIIP warning and regulatory block are created here but placed only by
      // layoutBuyOrderRegulatoryComponents; this constructor calls it itself only for next-order
      // panels.
      priipRelevantWarningText = setAdd(new JTextPane(), priipRelevantWarningComponents);
      priipRelevantWarningText.setEditable(false);
      priipRelevantWarningText.setText(Messages.getString("CDOrderEntryPanel.priipRelevantWarningText"));
      priipRelevantWarningTextTopSeparator = setAdd(new JSeparator(),priipRelevantWarningComponents);

      buyOrderRegulatoryText = setAdd(new JTextPane(), buyOrderRegulatoryComponents);
      buyOrderRegulatoryText.setEditable(false);
      buyOrderRegulatoryText.setText(Messages.getString("CDOrderEntryView.buyOrderRegulatoryWarningText"));
      buyOrderRegulatoryBut =
            CDOrderEntryView.createLinkButton(Messages.getString("CDOrderEntryView.buyOrderRegulatoryWarningButtonText"),
                                              BUY_ORDER_REGULATORY_BUT_NAME);
      // The link button toggles the regulatory text; update() then shows or hides the block and
      // resets the flag when not buying.
      buyOrderRegulatoryBut.addActionListener(new ActionListener() {
         public void actionPerformed(ActionEvent e) {
            showBuyOrderRegulatoryText = !showBuyOrderRegulatoryText;
            update();
         }
      });
      buyOrderRegulatoryTextTopSeparator = setAdd(new JSeparator(), buyOrderRegulatoryComponents);
      buyOrderRegulatoryTextBottomSeparator = setAdd(new JSeparator(), buyOrderRegulatoryComponents);

      // For next orders the block goes inside this panel after a separator and without a bottom
      // separator.
      if (next) {
         add(new JSeparator(), "newline, growx, span3, gapleft 0, gapright 0, wrap");
         layoutBuyOrderRegulatoryComponents(this, false);
      }

      final ItemListener updateItemListener = new ItemListener() {
         public void itemStateChanged(ItemEvent e) {
            update();
         }
      };

      final ChangeListener updateChangeListener = new ChangeListener() {
         public void stateChanged(ChangeEvent e) {
            update();
         }
      };

      final FocusListener updateFocusListener = new FocusAdapter() {
         @Override
         public void focusLost(FocusEvent e) {
            update();
         }
      };

      // When an instrument is acknowledged, update() runs first so the exchange combo's available
      // items come from the new instrument before its exchange is selected.
      instrumentPicker.setAcknowledgementImmediate(true);

      instrumentPicker.addAcknowledgementListener(new InstrumentPicker.AcknowledgementListener() {
         public void acknowledged(Object source) {
            final InstrumentExchange instrumentExchange =
                  instrumentPicker.getInstrumentExchange();
            update();
            if (instrumentExchange != null) {
               exchangeCombo.setSelectedItem(instrumentExchange.getExchange());
            }
         }
      });

      // Changes arriving while the picker's editor has focus (typing) only refresh the name label;
      // the full update and exchange resort wait until focus leaves, where the focus listener
      // below triggers update().
      instrumentPicker.addItemListener(new ItemListener() {
         public void itemStateChanged(ItemEvent e) {
            updateInstrumentLabel();
            final boolean editorFocused =
               instrumentPicker.getEditor().getEditorComponent().hasFocus();
            final InstrumentExchange instrumentExchange =
               instrumentPicker.getInstrumentExchange();
            if (L.isLoggable(Level.FINE)) {
               L.fine("editorFocused=" + editorFocused +
                      ", instrumentExchange=" + instrumentExchange);
            }
            if (!editorFocused) {
               update();
               final Instrument instrument =
                  instrumentPicker.getInstrument();
               // Resorting for the instrument's type puts that type's preferred exchanges first;
               // the picker's exchange is then selected in the rebuilt combo.
               resortExchangeCombo(exchangeCombo, next,
                                   instrument == null ?
                                   Instrument.Type.UNKNOWN :
                                   instrument.getType());
               if (instrumentExchange != null) {
                  exchangeCombo.setSelectedItem(instrumentExchange.getExchange());
               }
            }
         }
      });

      ((JTextComponent) instrumentPicker.getEditor().getEditorComponent())
         .getDocument().addDocumentListener(new SimpleDocumentAdapter() {
            @Override
            protected void documentChanged(DocumentEvent e) {
               updateInstrumentLabel();
            }
         });

      // Every input routes into update(). These listeners are already registered when the prefill
      // below runs, so the setters there trigger update passes as they change values.
      buyRB.addItemListener(updateItemListener);
      sellRB.addItemListener(updateItemListener);
      instrumentPicker.getEditor().getEditorComponent()
         .addFocusListener(updateFocusListener);
      sizeSpinner.addChangeListener(updateChangeListener);
      exchangeCombo.addItemListener(updateItemListener);
      quoteRequestYesRB.addItemListener(updateItemListener);
      quoteRequestNoRB.addItemListener(updateItemListener);
      cashAccountSystemCurrencyRB.addItemListener(updateItemListener);
      cashAccountInstrumentExchangeCurrencyRB.addItemListener(updateItemListener);
      expiryTypeCombo.addItemListener(updateItemListener);
      limitTypeCombo.addItemListener(updateItemListener);
      limitSpinner.addChangeListener(updateChangeListener);
      stopSpinner.addChangeListener(updateChangeListener);
      offsetSpinner.addChangeListener(updateChangeListener);
      offsetInitialStopSpinner.addChangeListener(updateChangeListener);
      restrictionsCombo.addItemListener(updateItemListener);
      nextOrderBut.addItemListener(updateItemListener);
      fundOrETFWarningCheckBox.addItemListener(updateItemListener);

      // Prefill from the snapshot's order, for edits and copies alike; expiry is taken over only
      // when editing.
      if (order != null) {
         assert orderSnapshot != null;

         final InstrumentExchange instrumentExchange = order.getLookup().getInstrumentExchange();

         if (order.getType() == Order.TYPE_SELL) {
            sellRB.setSelected(true);
         } else {
            buyRB.setSelected(true);
         }

         instrumentPicker.setInstrumentExchange(instrumentExchange);
         // Selecting the exchange runs update(), which among other things loads the exchange's
         // phases into the restrictions combo before the phase is restored below.
         exchangeCombo.setSelectedItem(instrumentExchange.getExchange());
         sizeSpinner.setValue(orderSnapshot.getSize(false));

         // The order's own expiry is recreated and put first if the combo lacks it; it is not
         // wrapped, so picking a custom date later does not remove it.
         if (editOrder) {
            final OrderExpiry expiry = orderSnapshot.getExpiry(false);
            final OrderExpiryTypeCombo.CDOrderExpiry orderExpiryType =
                  OrderExpiryTypeCombo.createExpiryTypeFor(instrumentExchange.getExchange(),
                                                           order.getCreated(),
                                                           expiry.expiryDate,
                                                           expiry.expiryType);
            final List<OrderExpiryTypeCombo.CDOrderExpiry> expiryTypeMasters =
                  expiryTypeCombo.getItems();

            if (!expiryTypeMasters.contains(orderExpiryType)) {
                expiryTypeMasters.add(0, orderExpiryType);
                expiryTypeCombo.setItems(expiryTypeMasters);
            }

            expiryTypeCombo.setSelectedItem(orderExpiryType);
         }

         // OCO is recognised either by group type or by STOPMODE_OCO. In both cases the second
         // limit is shown as the stop.
         if (orderGroup != null && orderGroup.type == OrderGroupType.OCO ||
             orderSnapshot.getStopMode(false) == Order.STOPMODE_OCO) {
            limitTypeCombo.forceSelectedItem(OrderLimitType.OCO);
            limitSpinner.setValue(orderSnapshot.getLimit(false));
            stopSpinner.setValue(orderSnapshot.getLimit2(false));
         } else {
            switch (orderSnapshot.getStopMode(false)) {
            // STOPMODE_DISCRETIONARY and STOPMODE_DYNABEAT leave the limit type unselected.
            case Order.STOPMODE_DISCRETIONARY:
            case Order.STOPMODE_DYNABEAT:
               break;
            case Order.STOPMODE_TRAILING_STOP:
               limitTypeCombo.forceSelectedItem(OrderLimitType.TRAILING_STOP_MARKET);
               // For trailing stops the snapshot's second limit holds the offset and its percent
               // flag, and the stop price becomes the manually shown initial stop.
               offsetSpinner.setValue(new OrderDualPriceSpinner.PVal(orderSnapshot.getLimit2(false),
                                                                     0,
                                                                     orderSnapshot.isStopOffsetInPercent(false)));
               offsetInitialStopSpinner.setValue(orderSnapshot.getStopPrice(false));
               break;
            // Maps limit and second limit to a type. Example: 0 and 0 give MARKET, 10 and 0 give
            // LIMIT, 0 and 9 give STOP_MARKET, 10 and 9 give STOP_LIMIT.
            default:
               final double limit2 = orderSnapshot.getLimit2(false);
               final double limit = orderSnapshot.getLimit(false);
               limitSpinner.setValue(limit);
               stopSpinner.setValue(limit2);
               if (limit2 != 0) {
                  if (limit == 0) {
                     limitTypeCombo.forceSelectedItem(OrderLimitType.STOP_MARKET);
                  } else {
                     limitTypeCombo.forceSelectedItem(OrderLimitType.STOP_LIMIT);
                  }
               } else if (limit != 0) {
                  limitTypeCombo.forceSelectedItem(OrderLimitType.LIMIT);
               } else {
                  limitTypeCombo.forceSelectedItem(OrderLimitType.MARKET);
               }
               break;
            }
         }

         // A restriction takes precedence; otherwise the phase is restored, and a null phase
         // clears the selection.
         final String restriction = orderSnapshot.getRestrictions(false);
         if (restriction != null) {
            restrictionsCombo.setRestrictionID(restriction);
         } else {
            restrictionsCombo.setPhaseID(orderSnapshot.getPhase(false));
         }

         // The saved cash account is restored only if the choice is still offered; an unmatched
         // currency keeps the system-currency default.
         if (isCurrencyChoiceAvailable(instrumentExchange)) {
            final String cashAccount = orderSnapshot.getCashAccount(false);

            if (cashAccount != null) {
               if (cashAccount.equals(Currencies.getSystemCurrency())) {
                  cashAccountSystemCurrencyRB.setSelected(true);
               } else if (cashAccount.equals(instrumentExchange.getCurrency())) {
                  cashAccountInstrumentExchangeCurrencyRB.setSelected(true);
               }
            }
         }

         // For a primary order the next-order toggle reflects whether the order already belongs to
         // a NEO group.
         if (!next) {
            nextOrderBut.setSelected(orderGroup != null &&
                                     orderGroup.type == OrderGroupType.NEO);
         }
      }

      // One final pass after prefill fixes visibility, enabling and the initial property values.
      update();

      // Built after the prefill so the focus helpers see the final widgets. For the side,
      // quote-request and cash radios both radios of a pair share the same isSet test, so either
      // counts as filled once the pair is.
      focusableComponents = new FocusableInfo[] {
         new FocusableInfo(buyRB) {
            public boolean isSet() {
               return getOrderBuySell() != null;
            }
         },
         new FocusableInfo(sellRB) {
            public boolean isSet() {
               return getOrderBuySell() != null;
            }
         },
         new FocusableInfo(instrumentPicker) {
            public boolean isSet() {
               return instrumentPicker.getInstrument() != null;
            }
         },
         new FocusableInfo(sizeSpinner) {
            public boolean isSet() {
               return getOrderSize() > 0;
            }
         },
         new FocusableInfo(exchangeCombo) {
            public boolean isSet() {
               return exchangeCombo.getSelectedItem() != null;
            }
         },
         new FocusableInfo(quoteRequestYesRB) {
            public boolean isSet() {
               return isOrderQRMode() != null;
            }
         },
         new FocusableInfo(quoteRequestNoRB) {
            public boolean isSet() {
               return isOrderQRMode() != null;
            }
         },
         new FocusableInfo(cashAccountSystemCurrencyRB) {
            public boolean isSet() {
               return isCurrencyChoiceAvailable(getOrderInstrumentExchange());
            }
         },
         new FocusableInfo(cashAccountInstrumentExchangeCurrencyRB) {
            public boolean isSet() {
               return isCurrencyChoiceAvailable(getOrderInstrumentExchange());
            }
         },
         new FocusableInfo(expiryTypeCombo) {
            public boolean isSet() {
               return expiryTypeCombo.getSelectedItem() != null;
            }
         },
         new FocusableInfo(limitTypeCombo) {
            public boolean isSet() {
               return limitTypeCombo.getSelectedItem() != null;
            }
         },
         new FocusableInfo(limitSpinner) {
            public boolean isSet() {
               return limitSpinner.getDoubleValue() > 0;
            }
         },
         new FocusableInfo(stopSpinner) {
            public boolean isSet() {
               return stopSpinner.getDoubleValue() > 0;
            }
         },
         new FocusableInfo(offsetSpinner) {
            public boolean isSet() {
               return offsetSpinner.getDoubleValue() > 0;
            }
         },
         new FocusableInfo(offsetInitialStopSpinner) {
            public boolean isSet() {
               return offsetInitialStopSpinner.getDoubleValue() > 0;
            }
         },
         new FocusableInfo(restrictionsCombo) {
            public boolean isSet() {
               return restrictionsCombo.getSelectedItem() != null;
            }
         },
      };
   }

   /**
    * Only the buy radio, limit spinner and size spinner are resolvable; any other type returns
    * null.
    */
   public Component findFocusableSubcomponent(CDOrderEntryView.InitiallyFocusableSubcomponentType subcomponentType) {
      switch (subcomponentType) {
      case BUY_RADIO_BUTTON:
         return buyRB;
      case LIMIT_SPINNER:
         return limitSpinner;
      case SIZE_SPINNER:
         return sizeSpinner;
      default:
         return null;
      }
   }

   /**
    * Focuses the first component, in array order, that can take focus, is not yet filled and
    * accepts the focus request. Example: side chosen, instrument empty gives focus to the
    * instrument picker; returns false when nothing qualifies.
    */
   public boolean focusFirstUnset() {
      for (FocusableInfo focusable : focusableComponents) {
         if (focusable.isEditable() &&
             !focusable.isSet() &&
             focusable.component.requestFocusInWindow())
         {
            return true;
         }
      }

      return false;
   }

   /**
    * Like focusFirstUnset but ignores whether the component is filled.
    */
   public boolean focusFirstEnabled() {
      for (FocusableInfo focusable : focusableComponents) {
         if (focusable.isEditable() &&
             focusable.component.requestFocusInWindow())
         {
            return true;
         }
      }

      return false;
   }

   /**
    * Re-runs update() every second so time-based rules, such as the three-second subscription wait
    * and the today-only reference price, take effect without user input.
    */
   private final Timer updateTimer =
      new Timer(1000, new ActionListener() {
         public void actionPerformed(ActionEvent e) {
            update();
         }
      });

   /**
    * The ticker listener is attached only while the panel is displayable; handleLookup checks
    * isDisplayable for the same reason, so a listener is added exactly once per ticker either way.
    */
   @Override
   public void addNotify() {
      super.addNotify();
      if (ticker != null) {
         ticker.addL1Listener(tickerListener);
      }
      updateTimer.start();
      environment.getCashManager().addListener(cashListener);
   }

   /**
    * Mirrors addNotify, detaching cash listener, timer and ticker listener so a removed panel
    * stops updating.
    */
   @Override
   public void removeNotify() {
      super.removeNotify();
      environment.getCashManager().removeListener(cashListener);
      updateTimer.stop();
      if (ticker != null) {
         ticker.removeListener(tickerListener);
      }
   }

   /**
    * update() runs only on a real change; it disables every editable set while the panel is
    * disabled.
    */
   @Override
   public void setEnabled(boolean enabled) {
      final boolean wasEnabled = isEnabled();
      super.setEnabled(enabled);
      if (wasEnabled != isEnabled()) {
         update();
      }
   }

   public boolean isNextOrderDesired() {
      return nextOrderDesired;
   }

   public boolean isComplete() {
      return complete;
   }

   public boolean isOrderUnmodifiable() {
      return orderUnmodifiable;
   }

   public InstrumentPicker getInstrumentPicker() {
      return instrumentPicker;
   }

   public OrderItemCombo<Exchange> getExchangeCombo() {
      return exchangeCombo;
   }

   private Instrument getOrderInstrument() {
      return instrumentPicker.getInstrument();
   }

   public BuySell getOrderBuySell() {
      if (buyRB.isSelected()) {
         return BuySell.BUY;
      } else if (sellRB.isSelected()) {
         return BuySell.SELL;
      } else {
         return null;
      }
   }

   public double getQuoteBidPrice() {
      return quoteBidPrice;
   }

   public double getQuoteAskPrice() {
      return quoteAskPrice;
   }

   /**
    * Edits and next orders can never be quote requests; null means no exchange yet, otherwise the
    * exchange's permission decides.
    */
   private Boolean getQRCapable() {
      if (order != null || next) {
         return Boolean.FALSE;
      }

      final Exchange exchange = getOrderExchange();
      if (exchange == null) {
         return null;
      }

      return exchange.isQuoteRequestPermitted();
   }

   /**
    * Edits are always ordinary orders; null means no exchange yet, otherwise the exchange's
    * order-creation permission decides.
    */
   private Boolean getNonQRCapable() {
      if (order != null) {
         return Boolean.TRUE;
      }

      final Exchange exchange = getOrderExchange();
      if (exchange == null) {
         return null;
      }

      return exchange.isOrderCreationPermitted();
   }

   /**
    * Decision order: unknown if either capability is unknown, ordinary if quote requests are
    * impossible, quote request if ordinary orders are impossible, otherwise the radio choice.
    * Example: a new order on an exchange allowing both, with the yes radio selected, gives TRUE.
    * The returned values are canonical Boolean constants, so callers compare by identity.
    */
   public Boolean isOrderQRMode() {
      Boolean qrCapable = getQRCapable();
      Boolean nonQRCapable = getNonQRCapable();

      if (qrCapable == null || nonQRCapable == null) {
         return null;
      } else if (qrCapable == Boolean.FALSE) {
         return Boolean.FALSE;
      } else if (nonQRCapable == Boolean.FALSE) {
         return Boolean.TRUE;
      } else if (quoteRequestYesRB.isSelected()) {
         return Boolean.TRUE;
      } else if (quoteRequestNoRB.isSelected()) {
         return Boolean.FALSE;
      } else {
         return null;
      }
   }

   /**
    * Returns the first cash entry of the default account in the given currency, or NaN when the
    * account has none; NaN is what marks a currency as having no cash.
    */
   private double getAvailableCash(String currencyID) {
      final Account account = environment.getAccountManager().getDefaultAccount();
      final List<Cash.Entry> cashEntries = environment.getCashManager().getCashForAccount(account);

      for (Cash.Entry ce : cashEntries) {
         if (currencyID.equals(ce.currency)) {
            return ce.getVal();
         }
      }

      return Double.NaN;
   }

   /**
    * Offered only outside quote-request mode, for a currency other than the system currency that
    * has a cash entry. It reads the qrMode field stored by the previous update() pass. Example:
    * system currency EUR, exchange currency USD with a USD entry gives true.
    */
   private boolean isCurrencyChoiceAvailable(InstrumentExchange instrumentExchange) {
      if (instrumentExchange == null || qrMode == Boolean.TRUE) {
         return false;
      }
      final String currencyID = instrumentExchange.getCurrency();
      return currencyID != null &&
             !Currencies.getSystemCurrency().equals(currencyID) &&
             !Double.isNaN(getAvailableCash(currencyID));
   }

   public OrderLimitType getOrderLimitType() {
      return limitTypeCombo.getSelectedItem();
   }

   /**
    * 0 whenever the selected type carries no limit, which makeOrderCreateParams and the validity
    * checks treat as no limit.
    */
   public double getOrderLimit() {
      if (limitTypeCombo.getSelectedItem() != null &&
          limitTypeCombo.getSelectedItem().hasLimit()) {
         return limitSpinner.getDoubleValue();
      } else {
         return 0d;
      }
   }

   /**
    * Stop types read the stop spinner. Trailing types use the manual spinner when it is currently
    * in the holder, else compute from a valid reference tick via StopOffset.apply. Example: SELL,
    * 5 percent offset, reference 200 gives 190. Any other case gives 0, which validity treats as
    * missing.
    */
   public double getOrderStop() {
      if (limitTypeCombo.getSelectedItem() != null &&
          limitTypeCombo.getSelectedItem().hasStop()) {
         return stopSpinner.getDoubleValue();
      }

      final StopOffset stopOffset = getOrderStopOffset();
      final BuySell buySell = getOrderBuySell();

      if (stopOffset != null && buySell != null) {
         if (offsetInitialStopSpinner.getParent() != null) {
            return offsetInitialStopSpinner.getDoubleValue();
         }

         if (offsetRefTickValid) {
            return stopOffset.apply(buySell, offsetRefTick.val);
         }
      }

      return 0;
   }

   /**
    * An unacceptable exchange is not selected: only the instrument is set and the exchange combo
    * is cleared, leaving the user to choose.
    */
   public void setOrderInstrumentExchange(InstrumentExchange instrumentExchange) {
      final Exchange exchange = instrumentExchange.getExchange();
      if (isAcceptableExchange(exchange, next)) {
         instrumentPicker.setInstrumentExchange(instrumentExchange);
         exchangeCombo.setSelectedItem(instrumentExchange.getExchange());
      } else {
         instrumentPicker.setInstrument(instrumentExchange.getInstrument());
         exchangeCombo.setSelectedItem(null);
      }
   }

   /**
    * A null side leaves the current selection unchanged.
    */
   public void setOrderBuySell(BuySell buySell) {
      if (buySell == BuySell.BUY) {
         buyRB.setSelected(true);
      } else if (buySell == BuySell.SELL) {
         sellRB.setSelected(true);
      }
   }

   public void setOrderSize(int size) {
      sizeSpinner.setValue(size);
   }

   /**
    * Zero selects MARKET and leaves the spinner value untouched; any other value selects LIMIT and
    * stores it.
    */
   public void setOrderLimit(double limit) {
      if (limit == 0d) {
         limitTypeCombo.setSelectedItem(OrderLimitType.MARKET);
      } else {
         limitTypeCombo.setSelectedItem(OrderLimitType.LIMIT);
         limitSpinner.setValue(limit);
      }
   }

   public void setOrderQRMode(boolean qrMode) {
      if (qrMode) {
         quoteRequestYesRB.setSelected(true);
      } else {
         quoteRequestNoRB.setSelected(true);
      }
   }

   public void setOrderStop(double stop) {
      stopSpinner.setValue(stop);
   }

   /**
    * Null unless the selected type has an offset; the spinner's value supplies amount and percent
    * flag.
    */
   public StopOffset getOrderStopOffset() {
      if (limitTypeCombo.getSelectedItem() != null &&
          limitTypeCombo.getSelectedItem().hasOffset()) {
         final OrderDualPriceSpinner.PVal value =
            offsetSpinner.getValue();
         return new StopOffset(value.p, value.percent);
      } else {
         return null;
      }
   }

   /**
    * Null for the new-date entry, for items that cannot produce a calendar, without an exchange,
    * or when the item yields no calendar; otherwise the expiry calendar is converted to a UTC
    * date.
    */
   public OrderExpiry getOrderExpiry() {
      final OrderExpiryTypeCombo.CDOrderExpiry expiry =
            expiryTypeCombo.getSelectedItem();

      Calendar calendar = null;
      OrderExpiryType expiryType = null;

      if (expiry == OrderExpiryTypeCombo.GTDNew.INSTANCE) {
         return null;
      } else if (expiry instanceof OrderExpiryTypeCombo.GettableCDOrderExpiry) {
         final OrderExpiryTypeCombo.GettableCDOrderExpiry gettableExpiry =
               (OrderExpiryTypeCombo.GettableCDOrderExpiry) expiry;
         final Exchange exchange = getOrderExchange();
         if (exchange != null) {
            calendar = gettableExpiry.getExpiry(exchange);
         }
         expiryType = gettableExpiry.getExpiryType();
      }

      if (calendar == null) {
         return null;
      }

      final Date expiryDate =
            new Date(Util.convertDate(calendar.getTimeInMillis(),
                                      calendar,
                                      Util.createUTCCalendar()));

      return new OrderExpiry(expiryType, expiryDate);
   }

   /**
    * Hidden restrictions are not sent: update() hides the combo in quote-request mode and for
    * unsuitable expiry or limit types, and then this returns null whatever is selected.
    */
   public String getOrderRestrictions() {
      if (!restrictionsCombo.isVisible()) {
         return null;
      }

      return restrictionsCombo.getRestrictionID();
   }

   public String getOrderPhase() {
      if (!restrictionsCombo.isVisible()) {
         return null;
      }

      return restrictionsCombo.getPhaseID();
   }

   public InstrumentExchange getOrderInstrumentExchange() {
      if (lastLookup == null) {
         return null;
      }

      return lastLookup.getInstrumentExchange();
   }

   public int getOrderSize() {
      return sizeSpinner.getSizeAsInt();
   }

   private Exchange getOrderExchange() {
      return exchangeCombo.getSelectedItem();
   }

   /**
    * Distinguishes a recognised instrument, an empty editor, and typed text that matches no
    * instrument, for the name label.
    */
   private InstrumentNameLabel.InstrumentEntryState getOrderInstrumentEntryState() {
      if (instrumentPicker.getInstrument() != null) {
         return InstrumentNameLabel.InstrumentEntryState.SPECIFIED;
      }

      final Object item = instrumentPicker.getEditor().getItem();
      if ("".equals(item)) {
         return InstrumentNameLabel.InstrumentEntryState.UNSPECIFIED;
      } else {
         return InstrumentNameLabel.InstrumentEntryState.UNRECOGNISED;
      }
   }

   /**
    * Only with a ticker, a reference tick and an exchange whose quotes are shown; the quote
    * carries the ticker's instrument exchange currency.
    */
   public OrderCheck.ReferenceQuote getReferenceQuote() {
      if (ticker == null ||
          refTick == null ||
          !isExchangeQuoteShown(ticker.getInstrumentExchange().getExchange())) {
         return null;
      }
      return new OrderCheck.ReferenceQuote(refTick, ticker.getInstrumentExchange().getCurrency());
   }

   public static interface UpdateListener {
      public void nextDesiredChanged();
   }

   /**
    * Forwards lookup completion to handleLookup.
    */
   private final Lookup.ChangeListener lookupChangeListener =
         new Lookup.ChangeListener() {
            public void lookupChanged(Lookup lookup) {
               handleLookup(lookup);
            }
         };

   /**
    * Ignores lookups other than the current one. When the lookup's instrument exchange yields a
    * different ticker, the too-late flag is reset, the listener moves to the new ticker and
    * update() runs again with it. The labels always receive the current ticker, including null
    * when no lookup exists.
    */
   private void handleLookup(Lookup lookup) {
      if (lookup != lastLookup) {
         return;
      }

      final InstrumentExchange instrumentExchange =
            (lastLookup == null ? null : lastLookup.getInstrumentExchange());
      final Ticker newTicker =
         (instrumentExchange == null ? null :
          environment.getTickerManager().createTicker(instrumentExchange));

      if (newTicker != ticker) {
         offsetRefPriceTooLate = false;

         if (ticker != null) {
            ticker.removeListener(tickerListener);
         }

         ticker = newTicker;

         if (newTicker != null && isDisplayable()) {
            newTicker.addL1Listener(tickerListener);
         }

         update();
      }

      quoteAskValueLab.setTicker(ticker);
      quoteBidValueLab.setTicker(ticker);
      volumeLab.setTicker(ticker);
      offsetInitialStopLab.setTicker(ticker);
   }

   private void updateInstrumentLabel() {
      instrumentNameLab.update(getOrderInstrumentEntryState(), getOrderInstrument());
   }

   public double getQRPrice() {
      return qrPrice;
   }

   /**
    * A new quote-request price immediately replaces the ask or bid shown and the volume base.
    */
   public void setQRPrice(double qrPrice) {
      this.qrPrice = qrPrice;
      update();
   }

   /**
    * Used only on next-order panels: when the next order's instrument is the same object as the
    * base order's, the fund/ETF confirmation is not asked again.
    */
   public void setBaseOrderInstrument(Instrument baseOrderInstrument) {
      assert next;
      this.baseOrderInstrument = baseOrderInstrument;
      update();
   }

   /**
    * Ticker callbacks only queue update() on the event dispatch thread instead of touching Swing
    * components directly.
    */
   private final TickerListener tickerListener = new TickerListener.HighPriorityTickerListener() {
      public void tickerChanged(Ticker which, int what, BitSet l2Bid, BitSet l2Ask) {
         SwingUtilities.invokeLater(new Runnable() {
            public void run() {
               update();
            }
         });
      }
   };

   /**
    * Cash changes queue an update so the cash-account labels and currency-choice availability
    * follow the new balances.
    */
   private final Cash.Listener cashListener = new Cash.Listener()
   {
      public void cashChanged(Account account, String currencyID, double newQuantity)
      {
         SwingUtilities.invokeLater(new Runnable() {
            public void run() {
               update();
            }
         });
      }
   };

   /**
    * Adds the regulatory link button, the PRIIP separator and text, the regulatory separator and
    * text, and optionally a bottom separator to the given panel. A Swing component has one parent,
    * so calling this for another panel moves the components there.
    */
   void layoutBuyOrderRegulatoryComponents(final JPanel ownerPanel, final boolean addBottomSeparator)
   {
      ownerPanel.add(buyOrderRegulatoryBut, "wrap");
      ownerPanel.add(priipRelevantWarningTextTopSeparator, "hidemode 3,growx,span 3,gapleft 0,gapright 0, wrap");
      ownerPanel.add(priipRelevantWarningText, "hidemode 3,span 3,growx, gapleft 0,gapright 0, wrap");
      ownerPanel.add(buyOrderRegulatoryTextTopSeparator, "hidemode 3, growx, span3, gapleft 0, gapright 0, wrap");
      ownerPanel.add(buyOrderRegulatoryText, "hidemode 3, growx, span3, gapleft 0, gapright 0, wrap");
      if (addBottomSeparator)
         ownerPanel.add(buyOrderRegulatoryTextBottomSeparator, "hidemode 3, growx, span3, gapleft 0, gapright 0, wrap");
   }

   /**
    * Single recalculation pass used by every listener: derives reference ticks, picks the
    * initial-stop widget, computes validity in cascade, applies edit restrictions, sets
    * visibility, refreshes the lookup and ticker, updates prices and warnings, and finally fires
    * property changes for what differs from the last pass.
    */
   private void update() {
      final BuySell buySell = getOrderBuySell();
      // The limit-type combo gets the side before its selection is read further down.
      limitTypeCombo.setBuySell(buySell);

      final InstrumentExchange instrumentExchange = getOrderInstrumentExchange();
      limitSpinner.setInstrumentExchange(instrumentExchange);
      stopSpinner.setInstrumentExchange(instrumentExchange);
      offsetInitialStopSpinner.setInstrumentExchange(instrumentExchange);

      final Instrument instrument = getOrderInstrument();

      // Cleared first so the PRIIP error below reflects only this pass.
      clearWarn(instrumentPicker);

      // New buy orders of PRIIP-relevant instruments without a KID are blocked with an error;
      // sells and edits are unaffected.
      final boolean priipRelevantTradingDisabled =
            instrument != null &&
            instrument.getPriipStatus() == Instrument.PriipStatus.PRIIP_RELEVANT_WITHOUT_KID &&
            buySell == BuySell.BUY && order == null;
      error(instrumentPicker, priipRelevantTradingDisabled,
            Messages.getString("CDOrderEntryPanel.priipRelevantWithoutKidErrorText"));

      // New fund or ETF buys need the confirmation box ticked; a next-order panel skips it when
      // the instrument is the base order's instrument.
      final boolean fundOrETFConfirmationNeeded =
            instrument != null &&
            (instrument.getType() == Instrument.Type.FUND ||
             instrument.getType() == Instrument.Type.ETF) &&
            buySell == BuySell.BUY && order == null &&
            (!next || baseOrderInstrument != instrument);

      showSet(fundOrETFWarningComponents, fundOrETFConfirmationNeeded);

      updateInstrumentLabel();

      if (L.isLoggable(Level.FINE)) {
         L.fine("instrument=" + instrument + ", exchanges=" +
                (instrument == null ? null : instrument.getExchanges()));
      }

      // The exchange combo offers only the instrument's exchanges, none when it is not potentially
      // tradeable; with no instrument the available items stay as they were.
      if (instrument != null) {
         final Collection<Exchange> exchanges;

         if (!instrument.isPotentiallyTradeable()) {
            exchanges = Collections.emptyList();
         } else {
            exchanges = instrument.getExchanges();
         }

         exchangeCombo.setAvailableItems(exchanges);
      }

      final Exchange exchange = getOrderExchange();

      // With an exchange chosen, an empty limit type defaults to MARKET, or LIMIT if MARKET is
      // unavailable, and an empty expiry to GFD; restrictions and phases are rebuilt for the
      // exchange.
      if (exchange != null) {
         limitTypeCombo.setExchange(exchange);

         List<OrderLimitType> availableLimitTypes =
               limitTypeCombo.getAvailableItems();
         if (availableLimitTypes == null) {
            availableLimitTypes = Collections.emptyList();
         }
         if (limitTypeCombo.getSelectedItem() == null &&
             availableLimitTypes.contains(OrderLimitType.MARKET))
         {
            limitTypeCombo.setSelectedItem(OrderLimitType.MARKET);
         }
         if (limitTypeCombo.getSelectedItem() == null &&
             availableLimitTypes.contains(OrderLimitType.LIMIT))
         {
            limitTypeCombo.setSelectedItem(OrderLimitType.LIMIT);
         }

         expiryTypeCombo.setExchange(exchange);
         if (expiryTypeCombo.getSelectedItem() == null) {
            expiryTypeCombo.setSelectedItem(OrderExpiryTypeCombo.GFD.INSTANCE);
         }

         restrictionsCombo.setExchange(exchange);
      }

      // Buying references the ask and highlights the ask row, selling the bid and bid row; with no
      // side the last price is used and neither row is highlighted.
      final HistTick.Type refTickType;
      if (buySell == BuySell.BUY) {
         refTickType = HistTick.Type.ASK;
         quoteAskTitleLab.setName(QUOTE_ASK_TITLE_LABEL_NAME + ".active");
         quoteAskValueLab.setName(QUOTE_ASK_VALUE_LABEL_NAME + ".active");
         quoteAskTimeLab.setName(QUOTE_ASK_TIME_LABEL_NAME + ".active");
         quoteBidTitleLab.setName(QUOTE_BID_TITLE_LABEL_NAME);
         quoteBidValueLab.setName(QUOTE_BID_VALUE_LABEL_NAME);
         quoteBidTimeLab.setName(QUOTE_BID_TIME_LABEL_NAME);
      } else if (buySell == BuySell.SELL) {
         refTickType = HistTick.Type.BID;
         quoteAskTitleLab.setName(QUOTE_ASK_TITLE_LABEL_NAME);
         quoteAskValueLab.setName(QUOTE_ASK_VALUE_LABEL_NAME);
         quoteAskTimeLab.setName(QUOTE_ASK_TIME_LABEL_NAME);
         quoteBidTitleLab.setName(QUOTE_BID_TITLE_LABEL_NAME + ".active");
         quoteBidValueLab.setName(QUOTE_BID_VALUE_LABEL_NAME + ".active");
         quoteBidTimeLab.setName(QUOTE_BID_TIME_LABEL_NAME + ".active");
      } else {
         refTickType = HistTick.Type.LAST;
         quoteAskTitleLab.setName(QUOTE_ASK_TITLE_LABEL_NAME);
         quoteAskValueLab.setName(QUOTE_ASK_VALUE_LABEL_NAME);
         quoteAskTimeLab.setName(QUOTE_ASK_TIME_LABEL_NAME);
         quoteBidTitleLab.setName(QUOTE_BID_TITLE_LABEL_NAME);
         quoteBidValueLab.setName(QUOTE_BID_VALUE_LABEL_NAME);
         quoteBidTimeLab.setName(QUOTE_BID_TIME_LABEL_NAME);
      }

      boolean tickerL1Current = false;
      HistTick newRefTick = null, bidTick = null, askTick = null;

      // A ticker that belongs to another instrument or exchange, for example right after switching
      // exchange and before the new lookup completes, is ignored for this pass.
      Ticker ticker = this.ticker;
      if (ticker != null) {
         if (ticker.getInstrumentExchange().getInstrument() != getOrderInstrument() ||
             ticker.getInstrumentExchange().getExchange() != getOrderExchange()) {
            ticker = null;
         }
      }

      if (ticker != null) {
         final HistTick lastTick = ticker.getLast();

         // Missing bid or ask falls back to the last price, and so does a missing reference tick.
         bidTick = ticker.getTick(HistTick.Type.BID, null);
         if (bidTick == null) {
            bidTick = lastTick;
         }

         askTick = ticker.getTick(HistTick.Type.ASK, null);
         if (askTick == null) {
            askTick = lastTick;
         }

         if (refTickType == HistTick.Type.BID) {
            newRefTick = bidTick;
         } else if (refTickType == HistTick.Type.ASK) {
            newRefTick = askTick;
         } else {
            newRefTick = ticker.getTick(refTickType, null);
         }

         if (newRefTick == null) {
            newRefTick = lastTick;
         }

         // The feed counts as current only once it reports L1 data and its subscription completed
         // more than 3000 ms ago. Example: completion at 10000 ms, now 12500 gives false, at 13100
         // true.
         tickerL1Current =
            ticker.isL1Current() &&
            (System.currentTimeMillis() -
             ticker.getL1SubscriptionCompletionTimeMillis() >
             3000L);
      }

      refTick = newRefTick;

      // The progress bar animates only while a ticker exists.
      offsetInitialStopProgress.setIndeterminate(ticker != null);

      offsetRefTick = newRefTick;

      boolean offsetRefPriceTooOld = false;

      // A reference tick from before local midnight today counts as too old. Example: yesterday's
      // 17:30 close is rejected for computing an initial stop.
      if (offsetRefTick != null) {
         final Calendar midnightTodayCalendar = Calendar.getInstance();
         HistoryPeriod.clearCalendarFieldsBelow(midnightTodayCalendar, Calendar.DATE);
         offsetRefPriceTooOld =
               offsetRefTick.when.compareTo(new TickDate(midnightTodayCalendar.getTime())) < 0;
      }

      // The too-late flag survives only while the manual spinner is visible and either focused or
      // holding a non-zero value; otherwise it resets and the computed label gets another chance.
      offsetRefPriceTooLate =
            offsetRefPriceTooLate &&
            offsetInitialStopSpinner.isVisible() &&
            (offsetInitialStopSpinner.hasFocus() ||
             Double.compare(offsetInitialStopSpinner.getValue().p, 0) != 0);

      offsetRefTickValid = !offsetRefPriceTooLate &&
                           hasValidPrice(offsetRefTick) &&
                           !offsetRefPriceTooOld;

      // Edits always use the manual spinner. New orders show the computed label when the reference
      // is valid, the manual spinner once the feed is current without a valid price (making the
      // flag sticky), and the progress bar while still waiting. Example: feed current for 3 s but
      // last tick yesterday gives the spinner.
      final JComponent offsetInitialStopComponent;
      if (order != null) {
         offsetInitialStopComponent = offsetInitialStopSpinner;
      } else if (offsetRefTickValid) {
         offsetInitialStopComponent = offsetInitialStopLab;
      } else if (offsetRefPriceTooLate || tickerL1Current) {
         offsetRefPriceTooLate = true;
         offsetInitialStopComponent = offsetInitialStopSpinner;
      } else {
         offsetInitialStopComponent = offsetInitialStopProgress;
      }

      // The chosen component has a parent only when it already sits in the holder, since these
      // three are added nowhere else, so the holder is rebuilt only on an actual switch.
      if (offsetInitialStopComponent.getParent() == null) {
         offsetInitialStopHolder.removeAll();
         offsetInitialStopHolder.add(offsetInitialStopComponent, BorderLayout.CENTER);
         offsetInitialStopHolder.revalidate();
         offsetInitialStopHolder.repaint();
      }

      final Boolean qrCapable = getQRCapable();
      final Boolean nonQRCapable = getNonQRCapable();
      final Boolean qrMode = isOrderQRMode();

      final int size = getOrderSize();

      final String restrictionID = restrictionsCombo.getRestrictionID();
      final String phaseID = restrictionsCombo.getPhaseID();

      final OrderExpiryTypeCombo.CDOrderExpiry expiry;
      final OrderLimitType limitType;
      final double limit;
      final double stop;
      final StopOffset stopOffset;

      // Limit and expiry values are read only in ordinary mode; in quote-request or undecided mode
      // they count as empty.
      if (qrMode == Boolean.FALSE) {
         expiry = expiryTypeCombo.getSelectedItem();
         limitType = limitTypeCombo.getSelectedItem();
         limit = getOrderLimit();
         stop = getOrderStop();
         stopOffset = getOrderStopOffset();
      } else {
         expiry = null;
         limitType = null;
         limit = 0d;
         stop = 0d;
         stopOffset = null;
      }

      final boolean currencyChoiceAvailable =
               isCurrencyChoiceAvailable(instrumentExchange);

      // Example for limitValid: STOP_LIMIT with limit 10 and stop 0 is invalid; an offset type
      // also needs a non-zero offset and a non-zero derived stop.
      final boolean buySellValid = buySell != null;
      final boolean instrumentValid = instrument != null;
      final boolean sizeValid = size != 0;
      final boolean exchangeValid = exchange != null;
      final boolean expiryValid = expiry != null &&
                            !OrderExpiryTypeCombo.GTDNew.INSTANCE.equals(expiry);
      final boolean limitValid = limitType != null &&
                           (!limitType.hasLimit() || Double.compare(limit, 0) != 0) &&
                           (!limitType.hasStop() || Double.compare(stop, 0) != 0) &&
                           (!limitType.hasOffset() || (stopOffset != null &&
                                                       Double.compare(stopOffset.offset, 0) != 0 &&
                                                       Double.compare(stop, 0) != 0));

      // Cascade: each later group is enabled only when all earlier groups are valid. Example: side
      // and instrument set but size 0 disables the exchange combo and everything after it.
      boolean validSoFar = true;

      enableComp(buyRB, validSoFar);
      enableComp(sellRB, validSoFar);
      enableComp(instrumentPicker, validSoFar);
      enableComp(sizeSpinner, validSoFar);
      validSoFar &= buySellValid && instrumentValid && sizeValid;
      enableComp(exchangeCombo, validSoFar);
      validSoFar &= exchangeValid;
      enableComp(expiryTypeCombo, validSoFar);
      enableComp(quoteRequestYesRB, validSoFar);
      enableComp(quoteRequestNoRB, validSoFar);
      enableComp(cashAccountSystemCurrencyRB, validSoFar);
      enableComp(cashAccountInstrumentExchangeCurrencyRB, validSoFar);

      // With undecided quote-request mode the expiry is null here, so validSoFar becomes false; in
      // quote-request mode the limit section does not affect completeness.
      if (qrMode != Boolean.TRUE) {
         validSoFar &= expiryValid;
         enableSet(limitSet, validSoFar);
         validSoFar &= limitValid;
         enableComp(restrictionsCombo, validSoFar);
         enableComp(nextOrderBut, validSoFar);
      }

      // A PRIIP block or a missing fund/ETF confirmation makes the form incomplete even when every
      // field is valid.
      validSoFar &= !priipRelevantTradingDisabled;
      validSoFar &= !fundOrETFConfirmationNeeded || fundOrETFWarningCheckBox.isSelected();

      boolean newOrderUnmodifiable;

      // For edits, fields that identify the order stay disabled; size, expiry and limit sections
      // are disabled where the exchange forbids the change. If the exchange allows none of the
      // three, the order counts as unmodifiable.
      if (order != null) {
         final OrderSnapshot orderSnapshot = order.getSnapshot();

         enableSet(unmodifiableComponents, false);

         boolean exchangeSupportsChange = false;

         if (!order.getExchange().isSizeChangingPermitted()) {
            enableComp(sizeSpinner, false);
         } else {
            exchangeSupportsChange = true;
         }

         // An order with a restriction or phase keeps its expiry fixed even where the exchange
         // allows expiry changes.
         if (!order.getExchange().isExpiryChangingPermitted() ||
             restrictionID != null || phaseID != null) {
            enableSet(expirySet, false);
         } else {
            exchangeSupportsChange = true;
         }

         if (!order.getExchange().isLimitChangingPermitted()) {
            enableSet(limitSet, false);
         } else {
            exchangeSupportsChange = true;
         }

         // The order is OCO as a two-member group, not as a single order with STOPMODE_OCO. The
         // member with a zero stop limit is taken as the limit leg, the other as the stop leg.
         if (getOrderLimitType() == OrderLimitType.OCO &&
             orderSnapshot.getStopMode(false) != Order.STOPMODE_OCO) {
            final OrderGroup group = order.getGroup();
            if (group == null ||
                !group.isComplete() ||
                group.getMemberCount() != 2) {
               L.warning("Unexpectedly complicated order - disabling modification");
               newOrderUnmodifiable = true;
            } else {
               Order stopMember, limitMember;

               // The group member with a zero stop limit is taken as the limit leg. The order is
               // unmodifiable only if neither leg is modifiable; if only one leg is locked, just
               // that leg's spinner is disabled.
               if (group.getMember(0).getSnapshot().getStopLimit(false) == 0) {
                  limitMember = group.getMember(0);
                  stopMember = group.getMember(1);
               } else {
                  stopMember = group.getMember(0);
                  limitMember = group.getMember(1);
               }

               newOrderUnmodifiable =
                     !stopMember.isModifiable() &&
                     !limitMember.isModifiable();

               if (!newOrderUnmodifiable) {
                  if (!limitMember.isModifiable()) {
                     enableComp(limitSpinner, false);
                  } else if (!stopMember.isModifiable()){
                     enableComp(stopSpinner, false);
                  }
               }
            }
         } else {
            newOrderUnmodifiable = !orderSnapshot.isModifiable();
         }

         newOrderUnmodifiable |= !exchangeSupportsChange;

         // On an edited order, the trailing stop's stop price and offset type can change only for
         // STOPMODE_TRAILING_STOP and only where the exchange allows it.
         final boolean enableTrailingStopStopChange =
            exchange != null &&
            exchange.isTrailingStopChangingStopPermitted() &&
            limitType != null &&
            limitType.getStopMode() == Order.STOPMODE_TRAILING_STOP;

         enableComp(offsetInitialStopHolder, enableTrailingStopStopChange);
         enableComp(offsetInitialStopSpinner, enableTrailingStopStopChange);

         final boolean enableTrailingStopOffsetTypeChange =
            exchange != null &&
            exchange.isTrailingStopChangingOffsetTypePermitted() &&
            limitType != null &&
            limitType.getStopMode() == Order.STOPMODE_TRAILING_STOP;

         enableSet(offsetTypeRadioSet, enableTrailingStopOffsetTypeChange);
      } else {
         newOrderUnmodifiable = false;
      }

      // Disabling the two big sets last overrides any enabling done earlier in this pass.
      if (!isEnabled() || newOrderUnmodifiable) {
         enableSet(unmodifiableComponents, false);
         enableSet(modifiableComponents, false);
      }

      // The regulatory link works only for buys with an instrument; any other side also hides the
      // text.
      if (buySell == BuySell.BUY) {
         buyOrderRegulatoryBut.setEnabled(instrumentValid);
      } else {
         buyOrderRegulatoryBut.setEnabled(false);
         showBuyOrderRegulatoryText = false;
      }

      // The PRIIP warning for instruments with a KID is shown inside the regulatory block, and
      // only while that block is expanded, for new buy orders.
      final boolean priipRelevantWarningShown = instrumentValid &&
            instrument.getPriipStatus() == Instrument.PriipStatus.PRIIP_RELEVANT_WITH_KID &&
            buySell == BuySell.BUY && order == null;
      showSet(priipRelevantWarningComponents,
              showBuyOrderRegulatoryText && priipRelevantWarningShown);
      showSet(buyOrderRegulatoryComponents,
              showBuyOrderRegulatoryText && instrumentValid);

      // Quote-request radios need both capabilities known and true; non-QR fields need ordinary
      // mode decided.
      showSet(requiresQRChoiceComponents, nonQRCapable == Boolean.TRUE && qrCapable == Boolean.TRUE);
      showSet(requiresQRModeComponents, qrMode == Boolean.TRUE);
      showSet(requiresNonQRModeComponents, qrMode == Boolean.FALSE);
      showSet(requiresCashAccountChoiceComponents, currencyChoiceAvailable);

      // Limit, stop and offset rows follow the selected type and are hidden outside ordinary mode.
      showComp(limitSpinner,
               limitType != null &&
               limitType.hasLimit() &&
               qrMode == Boolean.FALSE);
      showComp(stopSpinner,
               limitType != null &&
               limitType.hasStop() &&
               qrMode == Boolean.FALSE);
      showSet(offsetSet,
               limitType != null &&
               limitType.hasOffset() &&
               qrMode == Boolean.FALSE);
      showComp(offsetInitialStopHolder,
               limitType != null &&
               limitType.hasOffset() &&
               qrMode == Boolean.FALSE);

      // Limit and stop captions gain the price factor or currency of the instrument exchange.
      final JLabel limitLab = getLab(limitSpinner);
      final String baseText = Messages.getString("CDOrderEntryPanel.limitLabelText");
      String text = maybeAppendCurrency(baseText, instrumentExchange);
      limitLab.setText(text);

      final JLabel stopLab = getLab(stopSpinner);

      final String baseText1 = Messages.getString("CDOrderEntryPanel.stopLabelText");
      String text1 = maybeAppendCurrency(baseText1, instrumentExchange);
      stopLab.setText(text1);

      // Quotes are shown when no exchange is chosen yet or the exchange's quotes are shown; in
      // quote-request mode the volume row stays visible regardless, without its separator.
      final boolean showQuotes = exchange == null || isExchangeQuoteShown(exchange);

      showSet(quoteBidSet, showQuotes);
      showSet(quoteAskSet, showQuotes);
      if (qrMode == Boolean.TRUE) {
         volumeSeparator.setVisible(false);
         showComp(volumeLab, true);
      } else {
         volumeSeparator.setVisible(showQuotes);
         showComp(volumeLab, showQuotes);
      }

      // Restrictions are hidden outside ordinary mode. An edited order with a restriction or phase
      // always shows them. New orders show them only with GFD expiry, a non-stop, non-trailing,
      // non-OCO type, and either a selection or an item count other than one.
      final boolean showRestrictions;
      if (qrMode != Boolean.FALSE) {
         showRestrictions = false;
      } else if (order != null && (restrictionID != null || phaseID != null)) {
         showRestrictions = true;
      } else {
         showRestrictions = OrderExpiryTypeCombo.GFD.INSTANCE.equals(expiry) &&
                            limitType != OrderLimitType.STOP_MARKET &&
                            limitType != OrderLimitType.STOP_LIMIT &&
                            limitType != OrderLimitType.TRAILING_STOP_MARKET &&
                            limitType != OrderLimitType.OCO &&
                            (restrictionID != null || phaseID != null ||
                             restrictionsCombo.getItemCount() != 1);
      }
      showComp(restrictionsCombo, showRestrictions);

      // The next-order toggle is hidden outside ordinary mode and on next-order panels, shown for
      // edits where it is selected, and otherwise requires a type other than trailing stop or OCO
      // and an exchange that permits next orders.
      final boolean showNeo;
      if (qrMode != Boolean.FALSE) {
         showNeo = false;
      } else if (next) {
         showNeo = false;
      } else if (order != null && nextOrderBut.isSelected()) {
         showNeo = true;
      } else {
         showNeo = limitType != null &&
                   limitType != OrderLimitType.TRAILING_STOP_MARKET &&
                   limitType != OrderLimitType.OCO &&
                   exchange != null && exchange.isNextOrderPermitted();
      }
      showComp(nextOrderBut, showNeo);

      restrictionsAndNeoSeparator.setVisible(showRestrictions || showNeo);

      // The lookup is replaced every pass: the old one loses its listener, the new one is observed
      // only while still looking, and handleLookup processes an already finished lookup at once.
      // Without instrument or exchange the lookup is null, which also clears the ticker.
      if (lastLookup != null) {
         lastLookup.removeLookupChangeListener(lookupChangeListener);
      }

      if (instrument != null && exchange != null) {
         lastLookup = new SwingInstrumentExchangeLookup(instrument, exchange);
         if (lastLookup.getState() == Lookup.State.LOOKING) {
            lastLookup.addLookupChangeListener(lookupChangeListener);
         }
      } else {
         lastLookup = null;
      }

      handleLookup(lastLookup);

      // Volume uses the quote-request price when set. For OCO the side decides the leg: BUY with
      // limit 95 and stop 105 uses 105, SELL with limit 105 and stop 95 uses 95. Otherwise the
      // limit, then the stop, then the reference price is used.
      final boolean useQrPrice = qrMode == Boolean.TRUE && !Double.isNaN(qrPrice);

      final double volumeBasePrice;
      if (useQrPrice) {
         volumeBasePrice = qrPrice;
      } else {
         final double referenceQuotePrice = refTick == null ? 0d : refTick.val;

         if (limitType == OrderLimitType.OCO && limit != 0 && stop != 0) {
            volumeBasePrice =
               buySell == BuySell.SELL ?
               Math.min(limit, stop) : Math.max(limit, stop);
         } else if (limit != 0) {
            volumeBasePrice = limit;
         } else if (stop != 0) {
            volumeBasePrice = stop;
         } else {
            volumeBasePrice = referenceQuotePrice;
         }
      }

      // For buys a quote-request price replaces the ask with a blank time; otherwise the ask tick
      // is shown, or 0, which disables the row.
      final String quoteAskTime, quoteAskTimeTooltip;
      final double quoteAskPrice;
      if (useQrPrice && buySell == BuySell.BUY) {
         quoteAskTime = "";
         quoteAskTimeTooltip = "";
         quoteAskPrice = qrPrice;
      } else if (askTick != null) {
         final Date askTickDate = new Date(askTick.when.getTime());
         quoteAskTime = formatTimeLabelText(askTickDate);
         quoteAskTimeTooltip = formatTimeLabelTooltipText(askTickDate);
         quoteAskPrice = askTick.val;
      } else {
         quoteAskTime = "";
         quoteAskTimeTooltip = "";
         quoteAskPrice = 0d;
      }

      // Mirror of the ask logic for sells and the bid row.
      final String quoteBidTime, quoteBidTimeTooltip;
      final double quoteBidPrice;
      if (useQrPrice && buySell == BuySell.SELL) {
         quoteBidTime = "";
         quoteBidTimeTooltip = "";
         quoteBidPrice = qrPrice;
      } else if (bidTick != null) {
         final Date bidTickDate = new Date(bidTick.when.getTime());
         quoteBidTime = formatTimeLabelText(bidTickDate);
         quoteBidTimeTooltip = formatTimeLabelTooltipText(bidTickDate);
         quoteBidPrice = bidTick.val;
      } else {
         quoteBidTime = "";
         quoteBidTimeTooltip = "";
         quoteBidPrice = 0d;
      }

      quoteAskTimeLab.setText(quoteAskTime);
      quoteAskTimeLab.setToolTipText(quoteAskTimeTooltip);
      quoteBidTimeLab.setText(quoteBidTime);
      quoteBidTimeLab.setToolTipText(quoteBidTimeTooltip);
      quoteAskValueLab.setMainPriceOverride(quoteAskPrice);
      quoteAskTitleLab.setEnabled(quoteAskPrice != 0);
      quoteAskValueLab.setEnabled(quoteAskPrice != 0);
      quoteBidValueLab.setMainPriceOverride(quoteBidPrice);
      quoteBidTitleLab.setEnabled(quoteBidPrice != 0);
      quoteBidValueLab.setEnabled(quoteBidPrice != 0);
      volumeLab.setMainPriceOverride(volumeBasePrice);
      enableComp(volumeLab, volumeBasePrice != 0);
      volumeLab.setMultiplier(size);
      quoteAskValueLab.update();
      quoteBidValueLab.update();
      volumeLab.update();

      // The computed initial stop shows the reference price with the offset applied, negated for
      // sells; a multiplier of 0 blanks it when there is no offset or side.
      offsetInitialStopLab.setMainPriceOverride(offsetRefTick == null ? 0d : offsetRefTick.val);

      if (stopOffset != null && buySell != null) {
         offsetInitialStopLab.setMultiplier(1d);
         offsetInitialStopLab.setOffset(buySell == BuySell.SELL ?
                                        -stopOffset.offset : stopOffset.offset,
                                        stopOffset.percent);
      } else {
         offsetInitialStopLab.setMultiplier(0d);
      }
      offsetInitialStopLab.update();

      boolean hasWarning = false;
      boolean hasError = false;

      // Previous messages are cleared before this pass evaluates them again.
      clearWarn(limitSpinner);
      clearWarn(stopSpinner);
      clearWarn(offsetSpinner);

      if (qrMode != Boolean.TRUE) {
         // OCO distance minimums apply unless the exchange's group equals the literal, including
         // when no exchange is chosen.
         final boolean exchangeRequiresOCODistanceMinimums =
               exchange == null || !"LiveTrading".equals(exchange.getGroup());

         if (!hasValidPrice(refTick)) {
         }

         final OrderLimitType orderLimitType = getOrderLimitType();

         // Buying: a limit above the reference or a stop below it warns. OCO needs stop above
         // limit; with minimums a gap under 0.1 or a ratio limit/stop above 0.9 is an error.
         // Example: limit 95, stop 100 has ratio 0.95 and fails; limit 80, stop 100 has 0.8 and
         // passes.
         if (buySell == BuySell.BUY) {
            if (hasValidPrice(refTick)) {
               hasWarning =
                  warn(limitSpinner,
                       limit > 0 && refTick.val < limit,
                       Messages.getString("CDOrderEntryPanel.limitHigherThanRefPriceWarning")) ||
                  hasWarning;
               hasWarning =
                  warn(stopSpinner,
                       stop > 0 && refTick.val > stop,
                       Messages.getString("CDOrderEntryPanel.stopLowerThanrefPriceWarning")) ||
                  hasWarning;
            }
            if (orderLimitType == OrderLimitType.OCO && stop > 0 && limit > 0) {
               if (stop < limit) {
                  hasError =
                     error(limitSpinner,
                           true,
                           Messages.getString("CDOrderEntryPanel.buyOCOStopLessThanLimitWarning")) ||
                     hasError;
               } else if (exchangeRequiresOCODistanceMinimums) {
                  hasError =
                     error(limitSpinner,
                           stop - limit < 0.1 ||
                           limit / stop > 0.9,
                           Messages.getString("CDOrderEntryPanel.buyOCOStopTooCloseToLimitWarning")) ||
                     hasError;
               }
            }
         } else if (buySell == BuySell.SELL) {
            // Selling mirrors buying: a limit below the reference or a stop above it warns. OCO
            // needs stop below limit; with minimums, limit 100 and stop 92 fails on ratio 0.92
            // while stop 85 passes.
            if (hasValidPrice(refTick)) {
               hasWarning =
                  warn(limitSpinner,
                       limit > 0 && refTick.val > limit,
                       Messages.getString("CDOrderEntryPanel.limitLowerThanRefPriceWarning")) ||
                  hasWarning;
               hasWarning =
                  warn(stopSpinner,
                       stop > 0 && refTick.val < stop,
                       Messages.getString("CDOrderEntryPanel.stopHigherThanRefPriceWarning")) ||
                  hasWarning;
            }
            if (orderLimitType == OrderLimitType.OCO && stop > 0 && limit > 0) {
               if (stop > limit) {
                  hasError =
                     error(limitSpinner,
                           true,
                           Messages.getString("CDOrderEntryPanel.sellOCOStopHigherThanLimitWarning")) ||
                     hasError;
               } else if (exchangeRequiresOCODistanceMinimums) {
                  hasError =
                     error(limitSpinner,
                           limit - stop < 0.1 ||
                           stop / limit > 0.9,
                           Messages.getString("CDOrderEntryPanel.sellOCOStopTooCloseToLimitWarning")) ||
                     hasError;
               }
            }
         }

         if (orderLimitType != null) {
            // For GBP instrument exchanges with price factor 1, a message is attached to the limit
            // field, else the stop field; it leaves the border unchanged and is not counted as a
            // warning or error.
            if (instrumentExchange != null &&
                "GBP".equals(instrumentExchange.getCurrency()) &&
                instrumentExchange.getInstrument().getPriceFactor() == 1d)
            {
               final JComponent component;

               if (orderLimitType.hasLimit()) {
                  component = limitSpinner;
               } else if (orderLimitType.hasStop()) {
                  component = stopSpinner;
               } else {
                  component = null;
               }

               if (component != null) {
                  warn(component,
                       true,
                       Messages.getString("CDOrderEntryPanel.gbpPoundsNotPenceWarning"),
                       WARN_COLOR,
                       false);
               }
            }

            // Uses the filtered local ticker, so the check is skipped while the ticker belongs to
            // another selection. Example: max 2 decimals and limit 10.125 has 3 and is an error.
            if (ticker != null) {
               final int maxDP = ticker.getInstrumentExchange().getMaxPriceStepDecimalPlaces();

               if (orderLimitType.hasLimit()) {
                  hasError =
                     error(limitSpinner,
                           limit > 0 &&
                           Utility.countDecimalPlaces(limit) > maxDP,
                           MessageFormat
                           .format(Messages.getString("CDOrderEntryPanel.limitTooManyDecimalPlacesWarning"),
                                   maxDP)) ||
                     hasError;
               }
               if (orderLimitType.hasStop()) {
                  hasError =
                     error(stopSpinner,
                           stop > 0 &&
                           Utility.countDecimalPlaces(stop) > maxDP,
                           MessageFormat
                           .format(Messages.getString("CDOrderEntryPanel.stopTooManyDecimalPlacesWarning"),
                                   maxDP)) ||
                     hasError;
               }
            }
         }

         // Checks the trailing offset against the exchange's limits, or default-constructed limits
         // without an exchange: percent offsets for maximum and decimals, absolute offsets for
         // decimals only, plus zero offset. With a valid reference, a derived stop of 0 or less is
         // an error. Example: SELL, 120 percent on 50 gives -10.
         if (orderLimitType == OrderLimitType.TRAILING_STOP_MARKET &&
             stopOffset != null) {
            final int dp = Utility.countDecimalPlaces(stopOffset.offset);
            final Exchange.TrailingOffsetLimits offsetLimits =
               exchange == null ? new Exchange.TrailingOffsetLimits() : exchange.getTrailingOffsetLimits();

            if (stopOffset.percent) {
               hasError =
                  error(offsetSpinner,
                        stopOffset.offset > offsetLimits.percentMax,
                        MessageFormat
                        .format(Messages.getString("CDOrderEntryPanel.percentOffsetOutOfRangeWarning"),
                                Util.formatPrice(offsetLimits.percentMax))) ||
                  hasError;
               hasError =
                  error(offsetSpinner,
                        dp > offsetLimits.percentMaxDecimalPlaces,
                        MessageFormat
                        .format(Messages.getString("CDOrderEntryPanel.percentOffsetTooManyDecimalPlacesWarning"),
                                offsetLimits.percentMaxDecimalPlaces)) ||
                  hasError;
            } else {
               hasError =
                  error(offsetSpinner,
                        dp > offsetLimits.absMaxDecimalPlaces,
                        MessageFormat
                        .format(Messages.getString("CDOrderEntryPanel.absOffsetTooManyDecimalPlacesWarning"),
                                offsetLimits.absMaxDecimalPlaces)) ||
                  hasError;
            }

            hasError =
                  error(offsetSpinner,
                        stopOffset.offset == 0,
                        Messages.getString("CDOrderEntryPanel.offsetTooLowWarning")) ||
                  hasError;

            if (offsetRefTickValid) {
               hasError =
                     error(offsetSpinner,
                           stop <= 0,
                           Messages.getString("CDOrderEntryPanel.offsetNotLowerThanRefPriceWarning")) ||
                     hasError;
            }
         }
      }

      // Both cash labels show the signed available balance and currency code, refreshed each pass
      // so cash events are reflected.
      if (instrumentExchange != null && currencyChoiceAvailable) {
         final String cashAccountLabelFormat =
               Messages.getString("CDOrderEntryPanel.cashAccountLabelFormat");

         cashAccountSystemCurrencyLab
            .setText(MessageFormat
                     .format(cashAccountLabelFormat,
                             explicitSignDecimalFormat
                             .format(getAvailableCash(Currencies.getSystemCurrency())),
                             Currencies.getSystemCurrency()));
         cashAccountInstrumentExchangeCurrencyLab
            .setText(MessageFormat
                     .format(cashAccountLabelFormat,
                             explicitSignDecimalFormat
                             .format(getAvailableCash(instrumentExchange.getCurrency())),
                             instrumentExchange.getCurrency()));
      }

      this.quoteBidPrice = quoteBidPrice;
      this.quoteAskPrice = quoteAskPrice;

      final boolean oldNextOrderDesired = nextOrderDesired;

      // A next order is wanted only when the toggle is both visible and selected; the toggle text
      // follows.
      nextOrderDesired = nextOrderBut.isVisible() && nextOrderBut.isSelected();
      nextOrderBut.setText(nextOrderDesired ?
                           getNextOrderButtonSelectedText() :
                           getNextOrderButtonDeselectedText());

      final boolean oldComplete = complete;
      // Warnings never block completion; only invalid fields and errors do.
      complete = validSoFar && !hasError;

      final boolean oldOrderUnmodifiable = orderUnmodifiable;
      orderUnmodifiable = newOrderUnmodifiable;

      final Boolean oldQRMode = this.qrMode;
      this.qrMode = qrMode;

      final Instrument oldInstrument = this.instrument;
      this.instrument = instrument;

      final InstrumentExchange oldInstrumentExchange = this.instrumentExchange;
      this.instrumentExchange = instrumentExchange;

      // Stored values are swapped in first, then changes are announced; the reference-typed
      // properties fire only when the new object differs by identity from the last pass.
      firePropertyChange(NEXT_ORDER_DESIRED_PROPERTY, oldNextOrderDesired, nextOrderDesired);
      firePropertyChange(COMPLETE_PROPERTY, oldComplete, complete);
      firePropertyChange(ORDER_UNMODIFIABLE_PROPERTY, oldOrderUnmodifiable, orderUnmodifiable);
      if (oldQRMode != qrMode) {
         firePropertyChange(QR_MODE_PROPERTY, oldQRMode, this.qrMode);
      }
      if (oldInstrument != instrument) {
         firePropertyChange(INSTRUMENT_PROPERTY, oldInstrument, this.instrument);
      }
      if (oldInstrumentExchange != instrumentExchange) {
         firePropertyChange(INSTRUMENT_EXCHANGE_PROPERTY, oldInstrumentExchange, this.instrumentExchange);
      }
   }
}
