/*
 * A SpringLayout that calls layoutContainer once after each invalidation before answering any size
 * query, so reported sizes come from a laid-out target.
 */
package de.lorvivia.clienttoolkit.layout;

import java.awt.Container;
import java.awt.Dimension;

import javax.swing.SpringLayout;

public class SpringLameout extends SpringLayout {
	
	private volatile boolean invalid = true;

    // Lays out the target once after each invalidation before sizes are queried
    private void checkInvalid(Container target) {
        if (!invalid) {
            return;
        }
        // The flag is cleared before laying out, so a size query made during layoutContainer
        // returns early instead of recursing.
        invalid = false;
        layoutContainer(target);
    }
	
	@Override
	public Dimension minimumLayoutSize(Container target) {
		checkInvalid(target);
		return super.minimumLayoutSize(target);
	}
	
	@Override
	public Dimension maximumLayoutSize(Container target) {
		checkInvalid(target);
		return super.maximumLayoutSize(target);
	}
	
	@Override
	public Dimension preferredLayoutSize(Container target) {
		checkInvalid(target);
		return super.preferredLayoutSize(target);
	}

	@Override
	public void invalidateLayout(Container target) {
		invalid = true;
	}
	


}
