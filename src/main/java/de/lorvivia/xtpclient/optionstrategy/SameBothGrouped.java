/*
 * Marker combining both Same*Grouped interfaces, so one object fits expiry and strike groups.
 */
package de.lorvivia.xtpclient.optionstrategy;

interface SameBothGrouped extends SameStrikeGrouped, SameExpiryGrouped {
}
