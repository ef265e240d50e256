/*
 * A node in a strategy's group tree, whose children come from getSubGroups.
 */
package de.lorvivia.xtpclient.optionstrategy;

interface Group {

    Group[] getSubGroups();
}
