package de.lorvivia.xtpclient.orders;

import de.lorvivia.xtpclient.Messages;

/**
 * This is a simplification of the very complex order status model. This is to
 * avoid the need to differentiate all the states.
 */
public enum OrderRemainingStatus {
	/** State is unknown or absent. */
	UNKNOWN(
			"OrderRemainingStatus.unknownText"), //$NON-NLS-1$
	/** Order was created, but nothing more is known about its state. */
	CREATED(
			"OrderRemainingStatus.createdText"), //$NON-NLS-1$
	/** Waiting for a trigger. */
	UNTRIGGERED(
			"OrderRemaining.untriggeredText"), //$NON-NLS-1$
	/** Accepted, but not active or inactive yet. */
	ACCEPTED(
			"OrderRemainingStatus.acceptedText"), //$NON-NLS-1$
	/** Active (non-inactive). */
	ACTIVE(
			"OrderRemainingStatus.activeText"), //$NON-NLS-1$
	/** Inactive. */
	INACTIVE(
			"OrderRemainingStatus.inactiveText"), //$NON-NLS-1$
	/** Terminated as "canceled" */
	CANCELED(
			"OrderRemainingStatus.canceledText"), //$NON-NLS-1$
	/** Terminated as "expired" */
	EXPIRED(
			"OrderRemainingStatus.expiredText"), //$NON-NLS-1$
	/** Terminated due to a restriction that will never be met */
	TERMINATED_UNMET_RESTRICTION(
			"OrderRemainingStatus.terminatedUnmetRestrictionText"), //$NON-NLS-1$
	/** Terminated as "rejected" */
	TERMINATED_REJECTED(
			"OrderRemainingStatus.terminatedRejectedText"); //$NON-NLS-1$

	/**
	 * Resource key for the localized label. Note that UNTRIGGERED uses a key prefix different from
	 * the other constants.
	 */
	private final String displayTextKey;

	private OrderRemainingStatus(String displayTextKey) {
		this.displayTextKey = displayTextKey;
	}

	/**
	 * Looks the label up on every call, so it follows the current message bundle.
	 */
	public String getDisplayText() {
		return Messages.getString(displayTextKey);
	}
}
