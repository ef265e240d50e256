/*
 * Wraps a non-null paint source and marks it as a Swing UIResource, so look-and-feel code can tell
 * its own defaults from values the application set; each paint request is forwarded unchanged.
 */
package de.lorvivia.clienttoolkit.paintsource;

import java.awt.Paint;
import java.awt.Rectangle;

import javax.swing.JComponent;
import javax.swing.plaf.UIResource;

public class PaintSourceUIResource extends PaintSource implements UIResource {

    public final PaintSource delegate;

    
	public PaintSourceUIResource(PaintSource delegate) {
        
        if (delegate == null) {
            throw new NullPointerException();
        }
        
        this.delegate = delegate;
    }
	
    @Override
    public Paint createPaint(Rectangle rect, JComponent component) {
        return delegate.createPaint(rect, component);
    }

}
