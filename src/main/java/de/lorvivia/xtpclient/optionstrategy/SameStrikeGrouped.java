/*
 * Marker type accepted by untyped strike groups; it declares nothing beyond Group.
 */
package de.lorvivia.xtpclient.optionstrategy;

interface SameStrikeGrouped extends Group {
}
