/*
 * Enumerates the reasons a level-2 market-data subscription can fail, each constant returning
 * short localized text from its own Messages key.
 */
package de.lorvivia.xtpclient.marketdata;

import de.lorvivia.xtpclient.Messages;

public enum L2SubscriptionError {
    NOT_FOUND {
        public String getShortErrorText() {
            return Messages.getString("L2SubscriptionError.notFound");
        }
    },

    NO_PERMISSION {
        public String getShortErrorText() {
            return Messages.getString("L2SubscriptionError.noPermission");
        }
    },

    NO_SOURCE {
        public String getShortErrorText() {
            return Messages.getString("L2SubscriptionError.noSource");
        }
    },

    NO_ACTIVE_SOURCE {
        public String getShortErrorText() {
            return Messages.getString("L2SubscriptionError.noActiveSource");
        }
    },

    LIMIT_EXCEEDED {
        public String getShortErrorText() {
            return Messages.getString("L2SubscriptionError.limitExceeded");
        }
    },

    /**
     * This is the one constant without a counterpart in L1SubscriptionError; like the others, it
     * gets its text only from its own key.
     */
    SEE_L1 {
        public String getShortErrorText() {
            return Messages.getString("L2SubscriptionError.seeL1");
        }
    },

    UNKNOWN {
        public String getShortErrorText() {
            return Messages.getString("L2SubscriptionError.unknown");
        }
    };

    /**
     * Text is looked up on every call rather than stored, so it follows the current result of
     * Messages for the key.
     */
    public abstract String getShortErrorText();
}
