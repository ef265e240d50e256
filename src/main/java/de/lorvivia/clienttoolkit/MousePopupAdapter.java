package de.lorvivia.clienttoolkit;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/**
 * Mouse listener that reports the platform's popup trigger, which comes with the press on some
 * platforms and with the release on others, through {@link #popupTriggered(MouseEvent)}.
 */
public abstract class MousePopupAdapter extends MouseAdapter {

	/**
	 * Called when the mouse event is the popup trigger, typically to show a popup menu at the
	 * event's location.
	 */
	public abstract void popupTriggered(MouseEvent e);

	@Override
	public void mousePressed(MouseEvent e) {
		// Checked on both press and release; each platform reports the trigger on only one of
		// them, so dropping either check loses the popup somewhere.
		if (e.isPopupTrigger())
			popupTriggered(e);
	}

	@Override
	public void mouseReleased(MouseEvent e) {
		if (e.isPopupTrigger())
			popupTriggered(e);
	}
}
