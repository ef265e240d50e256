package de.lorvivia.xtpclient.progressindicator;

/**
 * An interface for progress indicators.
 * <p>
 * Implementations of this interface can provide progress indication to the user
 * by displaying a progress bar, an activity indicator, icons embedded in the
 * user interface, sound or any other means suitable for the use case.
 * <p>
 * The interface combines {@link BoundedRangeModel} and other common methods for
 * controlling progress indicators, like showing and hiding the indicator and
 * displaying a message.
 */
public interface ProgressIndicator {

	/**
	 * @see BoundedRangeModel#getValue()
	 */
	int getValue();

	/**
	 * @see BoundedRangeModel#setValue(int)
	 */
	void setValue(int value);

	/**
	 * @see BoundedRangeModel#getMinimum()
	 */
	int getMinimum();

	/**
	 * @see BoundedRangeModel#setMinimum(int)
	 */
	void setMinimum(int minimum);

	/**
	 * @see BoundedRangeModel#getMaximum()
	 */
	int getMaximum();

	/**
	 * @see BoundedRangeModel#setMaximum(int)
	 */
	void setMaximum(int maximum);

	/**
	 * Returns true if the progress indicator should display an indeterminate
	 * state.
	 * 
	 * @see JProgressBar#isIndeterminate()
	 */
	boolean isIndeterminate();

	/**
	 * Changes whether the progress indicator should display an indeterminate state.
	 * 
	 * @see JProgressBar#setIndeterminate(boolean)
	 */
	void setIndeterminate(boolean indeterminate);

	/**
	 * Returns true if the progress indication is currently shown to the user
	 * or will be shown as soon as the owning window is visible.
	 */
	boolean isProgressVisible();

	/** Show the progress indication */
	void showProgress();

	/** Hide the progress indication */
	void hideProgress();

	/**
	 * Returns true if a message is currently shown to the user
	 * or will be shown as soon as the owning window is visible.
	 * 
	 * @see #showMessage(String)
	 */
	boolean isMessageVisible();

	/**
	 * Displays a message to the user.
	 * 
	 * @see #isMessageVisible()
	 */
	void showMessage(String message);

}
