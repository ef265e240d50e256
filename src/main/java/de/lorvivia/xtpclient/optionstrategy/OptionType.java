/*
 * Instrument kind of a leg; the templates use UNDERLYING for the non-option leg.
 */
package de.lorvivia.xtpclient.optionstrategy;

enum OptionType {
    UNDERLYING,
    CALL,
    PUT
}
