/*
 * Culls drawing against a cached bounding box of the clip in user space. The box is read lazily
 * from the wrapped Graphics2D and marked stale by every clip or transform change made through the
 * wrapper, so such changes must go through it rather than through the wrapped object directly.
 * draw and drawLine widen the test by a margin from the current BasicStroke and skip the test for
 * any other stroke. fill and fillRect widen it by one pixel, and create wraps each copy so that
 * culling carries on in child graphics.
 */
package de.lorvivia.clienttoolkit;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.Image;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphVector;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.BufferedImageOp;
import java.awt.image.ImageObserver;
import java.awt.image.RenderedImage;
import java.awt.image.renderable.RenderableImage;
import java.text.AttributedCharacterIterator;
import java.util.Map;

/**
 * Graphics2D wrapper for drawing many small shapes, as charts do: shapes and lines lying wholly
 * outside the clip are dropped before they reach the wrapped Graphics2D, so the cost of
 * stroking and filling them is saved. Everything else is passed on unchanged.
 */
public class OptimisedGraphics2D extends Graphics2D {

	/**
	 * Every call ends here; this wrapper neither copies nor owns its state apart from the clip
	 * cache.
	 */
	private final Graphics2D g;

	/**
	 * Clip bounds in user space, or null when there is no clip; read again after any change of
	 * clip or transform.
	 */
	private Rectangle2D clipBounds;
	/**
	 * Starts false, so the first culling test reads the clip; while false, clipBounds may hold a
	 * stale box.
	 */
	private boolean clipBoundsValid;

	public OptimisedGraphics2D(Graphics2D g) {
		this.g = g;
	}

	/**
	 * getClip returns the clip in current user space, and its bounding box is cached. A null clip
	 * is cached too, as a valid null meaning unclipped, so culling is then skipped without asking
	 * again.
	 */
	private Rectangle2D getUserClipBounds() {
		if (!clipBoundsValid) {
			Shape clip = g.getClip();
			clipBounds = clip == null ? null : clip.getBounds2D();
			clipBoundsValid = true;
		}
		return clipBounds;
	}

	/**
	 * Marks the cache stale only; the clip is read on the next culling test, so a burst of
	 * transform calls costs one read.
	 */
	private void invalidateClip() {
		clipBoundsValid = false;
	}

	/**
	 * @return whether the rectangle, widened by margin on each side, lies wholly outside the clip
	 */
	private boolean isOutsideClip(double x, double y, double w, double h, double margin) {
		Rectangle2D clip = getUserClipBounds();
		if (clip == null)
			return false;
		// Strict comparisons: touching the clip edge after widening counts as inside. Example:
		// x=100, w=10, margin 2, clip 0..50 gives 100-2=98 > 50, so the rectangle is dropped.
		return x + w + margin < clip.getMinX() || y + h + margin < clip.getMinY()
				|| x - margin > clip.getMaxX() || y - margin > clip.getMaxY();
	}

	/**
	 * @return how far the current stroke may paint outside a shape, or -1 if that is not known
	 */
	private double getStrokeMargin() {
		// Any stroke other than BasicStroke may paint anywhere around the shape, so no margin is
		// known and callers must not cull.
		Stroke stroke = g.getStroke();
		if (!(stroke instanceof BasicStroke))
			return -1;
		BasicStroke bs = (BasicStroke) stroke;
		// The miter limit bounds how far a mitered join may reach relative to the line width, and
		// the extra 1 covers pixels touched by rounding. Example: width 2, miter limit 10 gives
		// 2*10+1 = 21.
		return bs.getLineWidth() * Math.max(1f, bs.getMiterLimit()) + 1;
	}

	@Override
	public void draw(Shape s) {
		double margin = getStrokeMargin();
		if (margin >= 0) {
			// These bounds cover the geometry only, not the stroke painted around it, hence the
			// margin.
			Rectangle2D b = s.getBounds2D();
			if (isOutsideClip(b.getX(), b.getY(), b.getWidth(), b.getHeight(), margin))
				return;
		}
		g.draw(s);
	}

	@Override
	public void fill(Shape s) {
		Rectangle2D b = s.getBounds2D();
		// Filling paints inside the geometry, so only one pixel is allowed for rounding and
		// antialiasing.
		if (isOutsideClip(b.getX(), b.getY(), b.getWidth(), b.getHeight(), 1))
			return;
		g.fill(s);
	}

	@Override
	public void drawLine(int x1, int y1, int x2, int y2) {
		double margin = getStrokeMargin();
		// The endpoints are turned into a rectangle; a vertical or horizontal line gives zero
		// width or height, which the test handles like any other.
		if (margin >= 0 && isOutsideClip(Math.min(x1, x2), Math.min(y1, y2), Math.abs(x2 - x1),
				Math.abs(y2 - y1), margin))
			return;
		g.drawLine(x1, y1, x2, y2);
	}

	@Override
	public void fillRect(int x, int y, int width, int height) {
		if (isOutsideClip(x, y, width, height, 1))
			return;
		g.fillRect(x, y, width, height);
	}

	@Override
	public Graphics create() {
		// The copy gets its own wrapper with a fresh, stale cache, since its clip and transform
		// can change apart from this one.
		return new OptimisedGraphics2D((Graphics2D) g.create());
	}

	@Override
	public void dispose() {
		// Disposes the wrapped object itself; this wrapper must not be used afterwards.
		g.dispose();
	}

	// ---------------------------------------------------------------- clip and transform

	@Override
	public void clip(Shape s) {
		g.clip(s);
		// Every clip change invalidates the cache, since the box depends on the clip itself.
		invalidateClip();
	}

	@Override
	public void clipRect(int x, int y, int width, int height) {
		g.clipRect(x, y, width, height);
		invalidateClip();
	}

	@Override
	public void setClip(int x, int y, int width, int height) {
		g.setClip(x, y, width, height);
		invalidateClip();
	}

	@Override
	public void setClip(Shape clip) {
		g.setClip(clip);
		invalidateClip();
	}

	@Override
	public Shape getClip() {
		// Read straight from the wrapped object, never from the cache, so callers always see the
		// current clip.
		return g.getClip();
	}

	@Override
	public Rectangle getClipBounds() {
		return g.getClipBounds();
	}

	@Override
	public void translate(int x, int y) {
		g.translate(x, y);
		// Transforms change user space, so the cached box would be wrong. Example: clip 0..100,
		// then translate(50, 0) makes the user clip -50..50; with the old box, a fill at x=-40,
		// w=10 would give -40+10+1 = -29 < 0 and be dropped although visible.
		invalidateClip();
	}

	@Override
	public void translate(double tx, double ty) {
		g.translate(tx, ty);
		invalidateClip();
	}

	@Override
	public void rotate(double theta) {
		g.rotate(theta);
		invalidateClip();
	}

	@Override
	public void rotate(double theta, double x, double y) {
		g.rotate(theta, x, y);
		invalidateClip();
	}

	@Override
	public void scale(double sx, double sy) {
		g.scale(sx, sy);
		invalidateClip();
	}

	@Override
	public void shear(double shx, double shy) {
		g.shear(shx, shy);
		invalidateClip();
	}

	@Override
	public void transform(AffineTransform tx) {
		g.transform(tx);
		invalidateClip();
	}

	@Override
	public void setTransform(AffineTransform tx) {
		g.setTransform(tx);
		invalidateClip();
	}

	@Override
	public AffineTransform getTransform() {
		return g.getTransform();
	}

	// ---------------------------------------------------------------- passed on unchanged

	@Override
	public boolean drawImage(Image img, AffineTransform xform, ImageObserver obs) {
		// From here on nothing is culled: images, text, ovals, arcs, polygons and round rectangles
		// reach the wrapped object even when wholly outside the clip, where its own clipping
		// applies.
		return g.drawImage(img, xform, obs);
	}

	@Override
	public void drawImage(BufferedImage img, BufferedImageOp op, int x, int y) {
		g.drawImage(img, op, x, y);
	}

	@Override
	public void drawRenderedImage(RenderedImage img, AffineTransform xform) {
		g.drawRenderedImage(img, xform);
	}

	@Override
	public void drawRenderableImage(RenderableImage img, AffineTransform xform) {
		g.drawRenderableImage(img, xform);
	}

	@Override
	public void drawString(String str, int x, int y) {
		g.drawString(str, x, y);
	}

	@Override
	public void drawString(String str, float x, float y) {
		g.drawString(str, x, y);
	}

	@Override
	public void drawString(AttributedCharacterIterator iterator, int x, int y) {
		g.drawString(iterator, x, y);
	}

	@Override
	public void drawString(AttributedCharacterIterator iterator, float x, float y) {
		g.drawString(iterator, x, y);
	}

	@Override
	public void drawGlyphVector(GlyphVector gv, float x, float y) {
		g.drawGlyphVector(gv, x, y);
	}

	@Override
	public boolean hit(Rectangle rect, Shape s, boolean onStroke) {
		return g.hit(rect, s, onStroke);
	}

	@Override
	public GraphicsConfiguration getDeviceConfiguration() {
		return g.getDeviceConfiguration();
	}

	@Override
	public void setComposite(Composite comp) {
		g.setComposite(comp);
	}

	@Override
	public void setPaint(Paint paint) {
		g.setPaint(paint);
	}

	@Override
	public void setStroke(Stroke s) {
		// No invalidation is needed: the stroke margin is read again on every draw and drawLine
		// through getStroke.
		g.setStroke(s);
	}

	@Override
	public void setRenderingHint(RenderingHints.Key hintKey, Object hintValue) {
		g.setRenderingHint(hintKey, hintValue);
	}

	@Override
	public Object getRenderingHint(RenderingHints.Key hintKey) {
		return g.getRenderingHint(hintKey);
	}

	@Override
	public void setRenderingHints(Map<?, ?> hints) {
		g.setRenderingHints(hints);
	}

	@Override
	public void addRenderingHints(Map<?, ?> hints) {
		g.addRenderingHints(hints);
	}

	@Override
	public RenderingHints getRenderingHints() {
		return g.getRenderingHints();
	}

	@Override
	public Paint getPaint() {
		return g.getPaint();
	}

	@Override
	public Composite getComposite() {
		return g.getComposite();
	}

	@Override
	public void setBackground(Color color) {
		g.setBackground(color);
	}

	@Override
	public Color getBackground() {
		return g.getBackground();
	}

	@Override
	public Stroke getStroke() {
		return g.getStroke();
	}

	@Override
	public FontRenderContext getFontRenderContext() {
		return g.getFontRenderContext();
	}

	@Override
	public Color getColor() {
		return g.getColor();
	}

	@Override
	public void setColor(Color c) {
		// Colour, paint, composite and hints have no effect on the culling, so these setters only
		// delegate.
		g.setColor(c);
	}

	@Override
	public void setPaintMode() {
		g.setPaintMode();
	}

	@Override
	public void setXORMode(Color c1) {
		g.setXORMode(c1);
	}

	@Override
	public Font getFont() {
		return g.getFont();
	}

	@Override
	public void setFont(Font font) {
		g.setFont(font);
	}

	@Override
	public FontMetrics getFontMetrics(Font f) {
		return g.getFontMetrics(f);
	}

	@Override
	public void copyArea(int x, int y, int width, int height, int dx, int dy) {
		g.copyArea(x, y, width, height, dx, dy);
	}

	@Override
	public void clearRect(int x, int y, int width, int height) {
		g.clearRect(x, y, width, height);
	}

	/**
	 * The int outline and fill primitives below are not culled, unlike drawLine and fillRect.
	 */
	@Override
	public void drawRoundRect(int x, int y, int width, int height, int arcWidth, int arcHeight) {
		g.drawRoundRect(x, y, width, height, arcWidth, arcHeight);
	}

	@Override
	public void fillRoundRect(int x, int y, int width, int height, int arcWidth, int arcHeight) {
		g.fillRoundRect(x, y, width, height, arcWidth, arcHeight);
	}

	@Override
	public void drawOval(int x, int y, int width, int height) {
		g.drawOval(x, y, width, height);
	}

	@Override
	public void fillOval(int x, int y, int width, int height) {
		g.fillOval(x, y, width, height);
	}

	@Override
	public void drawArc(int x, int y, int width, int height, int startAngle, int arcAngle) {
		g.drawArc(x, y, width, height, startAngle, arcAngle);
	}

	@Override
	public void fillArc(int x, int y, int width, int height, int startAngle, int arcAngle) {
		g.fillArc(x, y, width, height, startAngle, arcAngle);
	}

	@Override
	public void drawPolyline(int[] xPoints, int[] yPoints, int nPoints) {
		g.drawPolyline(xPoints, yPoints, nPoints);
	}

	@Override
	public void drawPolygon(int[] xPoints, int[] yPoints, int nPoints) {
		g.drawPolygon(xPoints, yPoints, nPoints);
	}

	@Override
	public void fillPolygon(int[] xPoints, int[] yPoints, int nPoints) {
		g.fillPolygon(xPoints, yPoints, nPoints);
	}

	/**
	 * The result of the wrapped drawImage is returned unchanged to the caller.
	 */
	@Override
	public boolean drawImage(Image img, int x, int y, ImageObserver observer) {
		return g.drawImage(img, x, y, observer);
	}

	@Override
	public boolean drawImage(Image img, int x, int y, int width, int height, ImageObserver observer) {
		return g.drawImage(img, x, y, width, height, observer);
	}

	@Override
	public boolean drawImage(Image img, int x, int y, Color bgcolor, ImageObserver observer) {
		return g.drawImage(img, x, y, bgcolor, observer);
	}

	@Override
	public boolean drawImage(Image img, int x, int y, int width, int height, Color bgcolor,
			ImageObserver observer) {
		return g.drawImage(img, x, y, width, height, bgcolor, observer);
	}

	@Override
	public boolean drawImage(Image img, int dx1, int dy1, int dx2, int dy2, int sx1, int sy1, int sx2,
			int sy2, ImageObserver observer) {
		return g.drawImage(img, dx1, dy1, dx2, dy2, sx1, sy1, sx2, sy2, observer);
	}

	@Override
	public boolean drawImage(Image img, int dx1, int dy1, int dx2, int dy2, int sx1, int sy1, int sx2,
			int sy2, Color bgcolor, ImageObserver observer) {
		return g.drawImage(img, dx1, dy1, dx2, dy2, sx1, sy1, sx2, sy2, bgcolor, observer);
	}
}
