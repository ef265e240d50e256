package de.lorvivia.xtpclient.chart;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;

import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.entity.EntityCollection;
import org.jfree.chart.plot.CrosshairState;
import org.jfree.chart.plot.PlotRenderingInfo;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.AbstractXYItemRenderer;
import org.jfree.chart.renderer.xy.XYItemRendererState;
import org.jfree.data.xy.XYDataset;
import org.jfree.ui.RectangleEdge;

/**
 * A renderer that draws a line and fills the area above zero with the
 * positive paint and the area below zero with the negative paint.
 */
public class MountainRenderer extends AbstractXYItemRenderer {

    /**
     * The outline paint.
     */
    private Paint outline;

    /**
     * The positive paint.
     */
    private Paint positive;

    /**
     * The negative paint.
     */
    private Paint negative;

    /**
     * The outline collected in the first pass and drawn in the second pass.
     */
    private GeneralPath outlinePath;

    /**
     * Creates a new renderer.
     * 
     */
    public MountainRenderer() {
        this(null, null, null);
    }

    /**
     * Creates a new renderer.
     * 
     * @param outline the outline paint (<code>null</code> means blue).
     * @param up the positive paint.
     * @param down the negative paint.
     */
    public MountainRenderer(Paint outline, Paint up, Paint down) {
        super();
        this.setOutlinePaint(outline);
        this.setPositivePaint(up);
        this.setNegativePaint(down);
    }

    /**
     * Null means blue; the other two setters fall back to green and red the same way.
     */
    public void setOutlinePaint(Paint outline) {
        this.outline = (outline != null ? outline : Color.BLUE);
    }

    /**
     * Sets the positive paint.
     * 
     * @param positive the paint.
     */
    public void setPositivePaint(Paint positive) {
        this.positive = (positive != null ? positive : Color.GREEN);
    }

    /**
     * Sets the negative paint.
     * 
     * @param negative The color.
     */
    public void setNegativePaint(Paint negative) {
        this.negative = (negative != null ? negative : Color.RED);
    }

    @Override
    public int getPassCount() {
        // Pass 0 collects every item into outlinePath; pass 1 fills and strokes it.
        return 2;
    }

    /**
     * Draws the item.
     * 
     * @param g2 the graphics device.
     * @param state the renderer state.
     * @param dataArea the data area.
     * @param info the plot rendering info.
     * @param plot the plot.
     * @param domainAxis the domain axis.
     * @param rangeAxis the range axis.
     * @param dataset the dataset.
     * @param series the series index.
     * @param item the item index.
     * @param crosshairState crosshair state.
     * @param pass pass.
     */
    public void drawItem(Graphics2D g2, XYItemRendererState state, Rectangle2D dataArea, PlotRenderingInfo info,
            XYPlot plot, ValueAxis domainAxis, ValueAxis rangeAxis, XYDataset dataset, int series, int item,
            CrosshairState crosshairState, int pass) {
        // In the second pass the whole path is drawn when the first item arrives, and outlinePath
        // is cleared; later items of that pass find it null and return.
        if (pass > 0) {
            if (this.outlinePath == null) {
                return;
            }

            RectangleEdge yAxisLocation = plot.getRangeAxisEdge();

            // Screen y coordinate of the value zero, used as the base line of the fill.
            double transDomainAxisY = rangeAxis.valueToJava2D(0.0, dataArea,
                    yAxisLocation);

            GeneralPath body = new GeneralPath();
            double x;
            double[] co;

            co = new double[2];
            // The first segment is the initial moveTo, so co[0] is the screen x of the first
            // point.
            this.outlinePath.getPathIterator(null).currentSegment(co);
            x = co[0];

            // Close the outline down to the zero line to form the filled area
            body.moveTo(x, transDomainAxisY);
            body.append(this.outlinePath, true);
            body.lineTo(this.outlinePath.getCurrentPoint().getX(),
                    transDomainAxisY);
            body.closePath();

            Shape oldClip = g2.getClip();
            Rectangle2D clipRect = new Rectangle2D.Double();

            // Fills below zero only when the zero line lies above the bottom of the data area. The
            // 1.5 offset keeps the negative fill off the zero line itself.
            if (transDomainAxisY < dataArea.getMaxY()) {
                clipRect.setRect(dataArea.getMinX(),
                        transDomainAxisY + 1.5, dataArea.getWidth(),
                        dataArea.getMaxY() - transDomainAxisY);
                g2.clip(clipRect);

                g2.setPaint(this.negative);
                g2.fill(body);
                g2.setClip(oldClip);
            }
            // Fills above zero only when the zero line lies below the top of the data area; the
            // 0.5 margin keeps the positive fill just above it.
            if (dataArea.getMinY() < transDomainAxisY) {
                clipRect.setRect(dataArea.getMinX(), dataArea.getMinY(),
                        dataArea.getWidth(), transDomainAxisY
                        - dataArea.getMinY() - 0.5);
                g2.clip(clipRect);

                g2.setPaint(this.positive);
                g2.fill(body);
                g2.setClip(oldClip);
            }

            // The outline goes on top of both fills and uses the base stroke; the previous stroke
            // is restored afterwards.
            g2.setPaint(this.outline);

            Stroke oldStroke = g2.getStroke();
            g2.setStroke(getBaseStroke());
            g2.draw(this.outlinePath);
            g2.setStroke(oldStroke);

            // Clearing the path lets the next render start a new outline in pass 0.
            this.outlinePath = null;

            return;
        }

        RectangleEdge xAxisLocation = plot.getDomainAxisEdge();
        RectangleEdge yAxisLocation = plot.getRangeAxisEdge();

        double x = dataset.getXValue(series, item);
        double y = dataset.getYValue(series, item);
        double transX = domainAxis.valueToJava2D(x, dataArea, xAxisLocation);
        double transY = rangeAxis.valueToJava2D(y, dataArea, yAxisLocation);

        if (this.outlinePath == null) {
            this.outlinePath = new GeneralPath();
            this.outlinePath.moveTo(transX, transY);
        } else {
            this.outlinePath.lineTo(transX, transY);
        }

        // Only the first pass adds entities and crosshair values, so each item is registered once.
        updateCrosshairValues(crosshairState, x, y, transX, transY, plot.getOrientation());

        EntityCollection entities = null;

        if (info != null) {
            entities = info.getOwner().getEntityCollection();
        }

        if (entities == null) {
            return;
        }

        // A zero-length line at the point serves as the hover area for the tooltip.
        Shape shape = new Line2D.Double(transX, transY, transX, transY);
        addEntity(entities, shape, dataset, series, item, transX, transY);
    }
}
