/*
 * Marker type accepted by untyped expiry groups; it declares nothing beyond Group.
 */
package de.lorvivia.xtpclient.optionstrategy;

interface SameExpiryGrouped extends Group {
}
