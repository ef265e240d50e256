/*
 * Lists the order statuses, each with a fixed terminal flag and two message keys for its short and
 * long display text. Six statuses are terminal: FILLED, CALCULATED, CANCELED, EXPIRED and both
 * TERMINATED_ ones. UNKNOWN through INACTIVE are not terminal. Texts are looked up through
 * Messages on every call rather than stored, so they always reflect what Messages returns at that
 * moment.
 */
package de.lorvivia.xtpclient.orders;

import de.lorvivia.xtpclient.Messages;

public enum OrderStatus {
    UNKNOWN( false,
            "OrderStatus.unknownShortText",
            "OrderStatus.unknownText" ),
    CREATED( false,
            "OrderStatus.createdShortText",
            "OrderStatus.createdText" ),
    UNTRIGGERED( false,
            "OrderStatus.untriggeredShortText",
            "OrderStatus.untriggeredText" ),
    ACCEPTED( false,
            "OrderStatus.acceptedShortText",
            "OrderStatus.acceptedText" ),
    ACTIVE( false,
            "OrderStatus.activeShortText",
            "OrderStatus.activeText" ),
    INACTIVE( false,
            "OrderStatus.inactiveShortText",
            "OrderStatus.inactiveText" ),
    FILLED( true,
            "OrderStatus.filledShortText",
            "OrderStatus.filledText" ),
    CALCULATED( true,
            "OrderStatus.calculatedShortText",
            "OrderStatus.calculatedText" ),
    CANCELED( true,
            "OrderStatus.canceledShortText",
            "OrderStatus.canceledText" ),
    EXPIRED( true,
            "OrderStatus.expiredShortText",
            "OrderStatus.expiredText" ),
    TERMINATED_UNMET_RESTRICTION( true,
            "OrderStatus.terminatedUnmetRestrictionShortText",
            "OrderStatus.terminatedUnmetRestrictionText" ),
    TERMINATED_REJECTED( true,
            "OrderStatus.terminatedRejectedShortText",
            "OrderStatus.terminatedRejectedText" );

    /**
     * Set once per constant in the constructor, and isTerminal is its only reader.
     */
    private final boolean terminal;
    private final String shortTextKey;
    private final String displayTextKey;

    OrderStatus(boolean terminal, String shortTextKey, String displayTextKey) {
        this.terminal = terminal;
        this.shortTextKey = shortTextKey;
        this.displayTextKey = displayTextKey;
    }

    public boolean isTerminal() {
        return terminal;
    }

    /**
     * Resolves the key on every call, and the key string itself is never exposed.
     */
    public String getShortDisplayText() {
        return Messages.getString( shortTextKey );
    }

    public String getDisplayText() {
        return Messages.getString( displayTextKey );
    }
}
