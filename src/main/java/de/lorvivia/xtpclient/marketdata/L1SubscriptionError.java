/*
 * Enumerates the reasons a level-1 market-data subscription can fail; each constant supplies its
 * own short, localized display text by looking up a fixed key through Messages.
 */
package de.lorvivia.xtpclient.marketdata;

import de.lorvivia.xtpclient.Messages;

public enum L1SubscriptionError {
    NOT_FOUND {
        public String getShortErrorText() {
            return Messages.getString("L1SubscriptionError.notFound");
        }
    },

    NO_PERMISSION {
        public String getShortErrorText() {
            return Messages.getString("L1SubscriptionError.noPermission");
        }
    },

    NO_SOURCE {
        public String getShortErrorText() {
            return Messages.getString("L1SubscriptionError.noSource");
        }
    },

    NO_ACTIVE_SOURCE {
        public String getShortErrorText() {
            return Messages.getString("L1SubscriptionError.noActiveSource");
        }
    },

    LIMIT_EXCEEDED {
        public String getShortErrorText() {
            return Messages.getString("L1SubscriptionError.limitExceeded");
        }
    },

    UNKNOWN {
        public String getShortErrorText() {
            return Messages.getString("L1SubscriptionError.unknown");
        }
    };

    /**
     * Each constant overrides this, and nothing is cached in the enum, so every call returns
     * whatever Messages yields for that key at that moment.
     */
    public abstract String getShortErrorText();
}
