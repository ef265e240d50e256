/*
 * Shows a translucent copy of a dragged image as a non-opaque component, centred on a point and
 * kept inside its parent's bounds. Setting either the image or the point re-runs this placement.
 */
package de.lorvivia.clienttoolkit.dnd;

import java.awt.AlphaComposite;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.image.BufferedImage;

import javax.swing.JComponent;

public class DragImage extends JComponent
{
    private AlphaComposite composite;
    private Point imageLocation;
    private BufferedImage image;

    public DragImage ()
    {
        imageLocation = new Point(0, 0);
        image = null;

        setOpaque(false);
        setImageAlpha(0.5f);
    }

    public void setImageAlpha (float alpha)
    {
        composite = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, alpha);
    }

    private void updateLocation ()
    {
        if (image == null || imageLocation == null)
            return;

        int w = image.getWidth();
        int h = image.getHeight();
        // Centres the image on the point, then clamps it to the parent: with a parent width of
        // 200, image width 50 and point x 190, 190 - 25 = 165 is capped at 150. A parent must be
        // present once both image and point are set.
        double x = Math.min(getParent().getWidth() - w, Math.max(0, imageLocation.getX() - w / 2));
        double y = Math.min(getParent().getHeight() - h, Math.max(0, imageLocation.getY() - h / 2));
        setLocation((int) x, (int) y);
    }

    public void setImage (BufferedImage dragged)
    {
        this.image = dragged;

        if (image != null)
            setSize(image.getWidth(), image.getHeight());

        updateLocation();
    }

    public void setImageLocation (Point imageLocation)
    {
        this.imageLocation = imageLocation;
        updateLocation();
    }

    @Override
    public void paintComponent (Graphics graphics)
    {
        Graphics2D g2 = (Graphics2D) graphics;

        if (image == null || imageLocation == null)
            return;

        g2.setComposite(composite);
        g2.drawImage(image, 0, 0, null);
    }
}
