package de.lorvivia.xtpclient.progressindicator;

import javax.swing.BoundedRangeModel;
import javax.swing.JProgressBar;

/**
 * A {@link ProgressIndicator} implementation that delegates to a {@link JProgressBar}.
 */
public class ProgressBarIndicator extends JProgressBar implements ProgressIndicator {

	/**
	 * Creates an instance.
	 * 
	 * @see JProgressBar#JProgressBar()
	 */
	public ProgressBarIndicator() {
		super();
	}

	/**
	 * Creates an instance.
	 * 
	 * @see JProgressBar#JProgressBar(BoundedRangeModel)
	 */
	public ProgressBarIndicator(BoundedRangeModel newModel) {
		super(newModel);
	}

	/**
	 * Creates an instance.
	 * 
	 * @see JProgressBar#JProgressBar(int, int, int)
	 */
	public ProgressBarIndicator(int orient, int min, int max) {
		super(orient, min, max);
	}

	/**
	 * Creates an instance.
	 * 
	 * @see JProgressBar#JProgressBar(int, int)
	 */
	public ProgressBarIndicator(int min, int max) {
		super(min, max);
	}

	/**
	 * Creates an instance.
	 * 
	 * @see JProgressBar#JProgressBar(int)
	 */
	public ProgressBarIndicator(int orient) {
		super(orient);
	}

	//
	// ProgressIndicator members
	//

	@Override
	public boolean isProgressVisible() {
		// Progress visibility is the component's own visibility, so it reports true even while the
		// owning window is hidden.
		return isVisible();
	}

	@Override
	public void showProgress() {
		// Showing and hiding toggle the whole bar, message included.
		setVisible(true);
	}

	@Override
	public void hideProgress() {
		setVisible(false);
	}

	@Override
	public boolean isMessageVisible() {
		return isStringPainted();
	}

	@Override
	public void showMessage(String message) {
		setString(message);
		// Empty and null both count as no message; the string is still stored so a later
		// setStringPainted(true) elsewhere would show it.
		setStringPainted(message != null && !message.isEmpty());
	}

	//
	// End of ProgressIndicator members
	//

}
