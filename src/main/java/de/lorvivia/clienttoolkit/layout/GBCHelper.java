package de.lorvivia.clienttoolkit.layout;

import java.awt.GridBagConstraints;
import java.awt.Insets;

/**
 * This class is a helper to ease the set up of GridBagConstraints of a
 * GBC-Layout. The GridBagConstraints have the same structure/names but are
 * better configurable with this class.
 *
 */
public class GBCHelper extends GridBagConstraints {
    
    private static final Insets EMPTY_INSETS = new Insets(0, 0, 0, 0);

    public GBCHelper() {
        // Default instance
    }

    /*
     * Set the insets for this position.
     */
    public GBCHelper insets(Insets insets) {
        // A null argument becomes zero insets, so the insets field of the constraints is never set
        // to null through this method.
        if (insets == null) {
            insets = EMPTY_INSETS;
        }
        // The Insets object is stored as given, not copied, so later changes to it reach these
        // constraints.
        this.insets = insets;
        return this;
    }

    /*
     * Set the insets for this position.
     */
    public GBCHelper insets(int top, int left, int bottom, int right) {
        // The new Insets comes from the four values, so this never shares an Insets object with
        // the caller.
        insets(new Insets(top, left, bottom, right));
        return this;
    }

    /*
     * Set the pad in x direction for this position.
     */
    public GBCHelper ipadx(int ipadx) {
        this.ipadx = ipadx;
        return this;
    }

    /*
     * Set the pad in y direction for this position.
     */
    public GBCHelper ipady(int ipady) {
        this.ipady = ipady;
        return this;
    }

    /*
     * Set the pad in x and y direction for this position.
     */
    public GBCHelper ipadxy(int ipadx, int ipady) {
        this.ipadx = ipadx;
        this.ipady = ipady;
        return this;
    }

    /*
     * Add the grid in x direction for this position.
     */
    public GBCHelper addX(int delta) {
        gridx += delta;
        return this;
    }

    /*
     * Add the grid in y direction for this position.
     */
    public GBCHelper addY(int delta) {
        gridy += delta;
        return this;
    }

    /*
     * Add the grid in x and y direction for this position.
     */
    public GBCHelper addXY(int deltaX, int deltaY) {
        gridx += deltaX;
        gridy += deltaY;
        return this;
    }

    /*
     * Set the grid in x direction for this position.
     */
    public GBCHelper x(int x) {
        gridx = x;
        return this;
    }

    /*
     * Set the grid in y direction for this position.
     */
    public GBCHelper y(int y) {
        gridy = y;
        return this;
    }

    /*
     * Set the grid in x and y direction for this position.
     */
    public GBCHelper xy(int x, int y) {
        gridx = x;
        gridy = y;
        return this;
    }

    /*
     * Set the width for this position.
     */
    public GBCHelper w(int gridwidth) {
        this.gridwidth = gridwidth;
        return this;
    }

    /*
     * Set the width for this position to final element.
     */
    public GBCHelper wRemainder() {
        return w(REMAINDER);
    }

    /*
     * Set the height for this position.
     */
    public GBCHelper h(int gridheight) {
        this.gridheight = gridheight;
        return this;
    }

    /*
     * Set the height for this position to final element.
     */
    public GBCHelper hRemainder() {
        return h(REMAINDER);
    }

    /*
     * Set the width and height for this position.
     */
    public GBCHelper wh(int gridwidth, int gridheight) {
        this.gridwidth = gridwidth;
        this.gridheight = gridheight;
        return this;
    }

    /*
     * Set the width and height for this position to final element.
     */
    public GBCHelper whRemainder() {
        this.gridwidth = REMAINDER;
        this.gridheight = REMAINDER;
        return this;
    }

    /*
     * Set the grid position, width and height for this position.
     */
    public GBCHelper xywh(int gridx, int gridy, int gridwidth, int gridheight) {
        this.gridx = gridx;
        this.gridy = gridy;
        this.gridwidth = gridwidth;
        this.gridheight = gridheight;
        return this;
    }

    /*
     * Set the fill for this position.
     */
    public GBCHelper fill(int fill) {
        this.fill = fill;
        return this;
    }

    /*
     * Set the fill for this position to no fill.
     */
    public GBCHelper fillNone() {
        return fill(NONE);
    }

    /*
     * Set the fill for this position to full fill.
     */
    public GBCHelper fillBoth() {
        return fill(BOTH);
    }

    /*
     * Set the fill for this position to horizontal fill.
     */
    public GBCHelper fillH() {
        return fill(HORIZONTAL);
    }

    /*
     * Set the fill for this position to vertical fill.
     */
    public GBCHelper fillV() {
        return fill(VERTICAL);
    }

    /*
     * Set the anchor for this position.
     */
    public GBCHelper anchor(int anchor) {
        this.anchor = anchor;
        return this;
    }

    /*
     * Set the anchor for this position to center.
     */
    public GBCHelper center() {
        return anchor(CENTER);
    }

    /*
     * Set the anchor for this position to north.
     */
    public GBCHelper north() {
        return anchor(NORTH);
    }

    /*
     * Set the anchor for this position to northeast.
     */
    public GBCHelper northeast() {
        return anchor(NORTHEAST);
    }

    /*
     * Set the anchor for this position to east.
     */
    public GBCHelper east() {
        return anchor(EAST);
    }

    /*
     * Set the anchor for this position to southeast.
     */
    public GBCHelper southeast() {
        return anchor(SOUTHEAST);
    }

    /*
     * Set the anchor for this position to south.
     */
    public GBCHelper south() {
        return anchor(SOUTH);
    }

    /*
     * Set the anchor for this position to southwest.
     */
    public GBCHelper southwest() {
        return anchor(SOUTHWEST);
    }

    /*
     * Set the anchor for this position to west.
     */
    public GBCHelper west() {
        return anchor(WEST);
    }

    /*
     * Set the anchor for this position to northwest.
     */
    public GBCHelper northwest() {
        return anchor(NORTHWEST);
    }

    /*
     * Set the weightx for this position.
     */
    public GBCHelper weightx(double weightx) {
        this.weightx = weightx;
        return this;
    }

    /*
     * Set the weighty for this position.
     */
    public GBCHelper weighty(double weighty) {
        this.weighty = weighty;
        return this;
    }

    /*
     * Set the weightx and weighty for this position.
     */
    public GBCHelper weightxy(double weightx, double weighty) {
        this.weightx = weightx;
        this.weighty = weighty;
        return this;
    }

    /**
     * Convenience method to make GBCHelper method chaining possible.
     */
    public GBCHelper copy() {
        return this.clone();
    }

    /**
     * Object.clone is shallow, so the copy shares its Insets object with the original until
     * insets() is called again.
     */
    @Override
    public GBCHelper clone() {
        return (GBCHelper) super.clone();
    }

}
