/*
 * Supplies the exchange codes, exchange group codes and segment combo box used when setting up
 * alerts. Each one prefers what the server provides through ExchangeSet or QuoteNetHandler, falls
 * back to a system property, and uses a built-in list if any exception occurs. The two list
 * getters keep their first result in static fields and return it on every later call, so later
 * server data or property changes are not picked up. The combo box is built anew on each call.
 */
package de.lorvivia.xtpclient.alerts.task;

import de.lorvivia.toolkit.ExchQuoteInfo;
import de.lorvivia.toolkit.ExchangeSet;
import de.lorvivia.xtpclient.net.QuoteNetHandler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ExchangeProvider {
    private static final Logger LOG = Logger.getLogger(ExchangeProvider.class.getName());
    /**
     * Cache for getAllowedExchanges; null means not yet computed. Every path except the early
     * return at the end of the server branch assigns it at the bottom of the method.
     */
    private static List<String> storedAllowedExchanges = null;
    private static String[] storedExchangeGroups = null;
    static public List<String> getAllowedExchanges() {
        if( storedAllowedExchanges == null ) {
            List<String> temp = null;
            try {
                if( ExchangeSet.size() > 0 ) {  // will be <= 0 on non ExchangeSet/Purpose Servers or if none were sent.
                    //if ExchangeSets are supported, get Exchanges from it
                    ExchangeSet allowed = ExchangeSet.getExchangeSet("ALERTS_ALLOWED");
                    // A null set means the server sends sets but none named "ALERTS_ALLOWED".
                    // Control then falls through to the property fallback instead of returning.
                    if( allowed != null ) {
                        List<ExchQuoteInfo> allowedExchQuoteInfos = allowed.getExchQuoteInfos();
                        // Only the code of each ExchQuoteInfo is kept, in the set's order.
                        temp = new ArrayList<String>(allowedExchQuoteInfos.size());
                        for( ExchQuoteInfo work : allowedExchQuoteInfos ) {
                            temp.add(work.code);
                        }
                        storedAllowedExchanges = temp;
                        return temp;
                    } else {
                        LOG.warning("Could find ExchangeSets, but not ALERTS_ALLOWED, using default");
                    }
                }
                // Both branches only log at different levels; either way the method continues to
                // the property fallback.
                if(!QuoteNetHandler.isExchInfoRequestSupported()) {
                    LOG.info("Server does not support ExchangeSets, using default Allowed Exchanges");
                } else {
                    LOG.warning("Server does support ExchangeSets, but doesn't send them. Using default Allowed Exchanges");
                }
                String alerts_exchanges = System.getProperty("tbmx.client.alerts.exchanges","XTR,FRA,STU,DUS,BER,MUN,BRE,HAM,HAN");
                // Entries are not trimmed, so a property value "XTR, FRA" yields " FRA" with a
                // leading space. Arrays.asList returns a fixed-size list, while the catch path
                // returns a LinkedList, so whether the result can grow depends on the path taken.
                temp =  Arrays.asList(alerts_exchanges.split(","));
            } catch (Exception e) {
                LOG.log(Level.WARNING,"tbmx.client.alerts.exchanges parameter failure",e);
                // Same codes as the property default, used when reading or splitting the property,
                // or querying the server, throws.
                temp = new LinkedList<String>();
                temp.add("XTR");
                temp.add("FRA");
                temp.add("STU");
                temp.add("DUS");
                temp.add("BER");
                temp.add("MUN");
                temp.add("BRE");
                temp.add("HAM");
                temp.add("HAN");
            }
            storedAllowedExchanges = temp;
            return temp;
        } else {
            return storedAllowedExchanges;
        }
    }

    /**
     * Nothing is cached here. Each call creates a combo box that registers itself for segment
     * updates. If the server supports segment purposes, purpose 1 selects the alert segments;
     * otherwise the exchanges come from the property.
     */
    static public SegmentComboBox getSegmentComboBoxForAlerts(String initial) {
        try {
            if( QuoteNetHandler.isSegmentPurposeSupported()) {
                // purpose 1: alert segments
                return new SegmentComboBox( Integer.valueOf(1), initial);
            }
            LOG.info("Server does not support Segment purpose, using default Alert Segments");
            String alerts_exchanges = System.getProperty("tbmx.client.alerts.segments.exchanges","XTR,FRA,STU,DUS,BER,MUN,BRE,HAM,HAN");
            String exchanges[];
            // "*" passes null exchanges, which makes SegmentComboBox use the unfiltered segment
            // snapshot.
            if( "*".equals(alerts_exchanges)) {
                exchanges = null;
            } else {
                exchanges =  alerts_exchanges.split(",");
            }
            return new SegmentComboBox(exchanges, initial);
        } catch (Exception e) {
            LOG.log(Level.WARNING,"tbmx.client.alerts.segments.exchanges parameter failure",e);
            return new SegmentComboBox(new String[] { "XTR","FRA","STU","DUS","BER","MUN","BRE","HAM","HAN"}, initial);
        }
    }


    /**
     * Same caching as getAllowedExchanges. If sets exist but none has purpose 1, an empty array is
     * cached and returned rather than the default.
     */
    static public String[] getAlertExchangeGroups() {
        if( storedExchangeGroups == null ) {
            try {
                if( ExchangeSet.size() > 0 ) {  // will be <= 0 on non ExchangeSet/Purpose Servers or if none were sent.
                    // purpose 1: alert exchange sets
                    List<ExchangeSet> exch = ExchangeSet.getExchangeSetsForPurpose(1);
                    int i =0;
                    String[] temp = new String[exch.size()];
                    for (ExchangeSet work : exch) {
                        temp[i] = work.code;
                        i++;
                    }
                    storedExchangeGroups = temp;
                    return temp;
                }
                if(!QuoteNetHandler.isExchInfoRequestSupported()) {
                    LOG.info("Server does not Support ExchangeSets, using default Alert Exchange Groups.");
                } else {
                    LOG.warning("Server does Support ExchangeSets, but doesn't send them. Using default  Alert Exchange Groups.");
                }
                // A property value "A,B" gives {"A","B"}; without the property the result is
                // {"Germany"}.
                String alerts_exchangegroups = System.getProperty("tbmx.client.alerts.exchangegroups","Germany");
                String[] temp =  alerts_exchangegroups.split(",");
                storedExchangeGroups = temp;
                return temp;
            } catch (Exception e) {
                LOG.log(Level.WARNING,"tbmx.client.alerts.exchangegroups parameter failure",e);
                storedExchangeGroups = new String[] {"Germany"};
                return storedExchangeGroups;
            }
        } else {
            return storedExchangeGroups;
        }
    }

}
