/*
 * Keeps three on/off switches for event notifications (sound, dialog, repeated sound), all true by
 * default, and persists them as attributes of a cdEventSettings element. Each setter logs the
 * change. When a setter switches a feature off, it at once stops the environment's audio notifier
 * or suppresses its event dialog, so the change also affects a notification already in progress.
 * load sends values through these same setters, so loading a false value triggers the same stop or
 * suppress call. save writes nothing unless XTPMain.customer_cd is set.
 */
package de.lorvivia.xtpclient.settings;

import de.lorvivia.toolkit.UElement;
import de.lorvivia.xtpclient.XTPEnvironment;
import de.lorvivia.xtpclient.XTPMain;
import de.lorvivia.xtpclient.XTPSettings;

import java.util.logging.Logger;

/**
 * Holds the event notification settings.
 */
public class CDEventSettings implements XTPSettings.SettingsStorable {
	private static final Logger logger = Logger.getLogger(CDEventSettings.class.getName());

	private static final String CD_EVENT_SETTINGS_EL = "cdEventSettings"; //$NON-NLS-1$
	private static final String CD_EVENT_SETTINGS_PLAY_SOUND_ATTR = "playSoundEnabled"; //$NON-NLS-1$
	private static final String CD_EVENT_SETTINGS_SHOW_DIALOG_ATTR = "showDialogEnabled"; //$NON-NLS-1$
	private static final String CD_EVENT_SETTINGS_REPEAT_SOUND_ATTR = "repeatSoundEnabled"; //$NON-NLS-1$

	/**
	 * Provides the audio notifier and event dialog that the setters act on whenever a feature is
	 * switched off.
	 */
	private final XTPEnvironment environment;

	private boolean playSoundEnabled = true;
	private boolean showDialogEnabled = true;
	private boolean repeatSoundEnabled = true;

	public CDEventSettings(XTPEnvironment environment) {
		this.environment = environment;
	}

	public boolean isPlaySoundEnabled() {
		return playSoundEnabled;
	}

	public void setPlaySoundEnabled(boolean enabled) {
		this.playSoundEnabled = enabled;
		logger.info("PlaySound function turned " + (enabled ? "ON" : "OFF")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		if (!enabled) {
			// Switching off play-sound or repeat-sound both stop the same audio notifier.
			environment.getEventAudioNotifier().stop();
		}
	}

	public boolean isShowDialogEnabled() {
		return showDialogEnabled;
	}

	public void setShowDialogEnabled(boolean enabled) {
		this.showDialogEnabled = enabled;
		logger.info("ShowDialog function turned " + (enabled ? "ON" : "OFF")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		if (!enabled) {
			environment.getEventDialog().suppress();
		}
	}

	public boolean isRepeatSoundEnabled() {
		return repeatSoundEnabled;
	}

	public void setRepeatSoundEnabled(boolean enabled) {
		this.repeatSoundEnabled = enabled;
		logger.info("RepeatSound function turned " + (enabled ? "ON" : "OFF")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		if (!enabled) {
			environment.getEventAudioNotifier().stop();
		}
	}

	@Override
	public void save(UElement parentEl) {
		// When the flag is false, no child element is created, so the saved output has no
		// cdEventSettings element at all.
		if (!XTPMain.customer_cd) {
			return;
		}
		UElement cdEventSettingsEl = parentEl.createChildElement(CD_EVENT_SETTINGS_EL);
		cdEventSettingsEl.setAttribute(CD_EVENT_SETTINGS_PLAY_SOUND_ATTR, isPlaySoundEnabled());
		cdEventSettingsEl.setAttribute(CD_EVENT_SETTINGS_SHOW_DIALOG_ATTR, isShowDialogEnabled());
		cdEventSettingsEl.setAttribute(CD_EVENT_SETTINGS_REPEAT_SOUND_ATTR, isRepeatSoundEnabled());
	}

	@Override
	public boolean load(UElement cdEventSettingsEl) {
		// Any other element name returns false and leaves every value unchanged.
		if (!CD_EVENT_SETTINGS_EL.equals(cdEventSettingsEl.getNodeName())) {
			return false;
		}
		// The current value serves as fallback, so a missing attribute keeps the in-memory
		// setting. For example, an element without playSoundEnabled keeps the default true. The
		// setter still runs, so it logs, and a setting that is already false triggers another
		// stop.
		setPlaySoundEnabled(cdEventSettingsEl.getBooleanAttribute(CD_EVENT_SETTINGS_PLAY_SOUND_ATTR, isPlaySoundEnabled()));
		setShowDialogEnabled(cdEventSettingsEl.getBooleanAttribute(CD_EVENT_SETTINGS_SHOW_DIALOG_ATTR, isShowDialogEnabled()));
		setRepeatSoundEnabled(cdEventSettingsEl.getBooleanAttribute(CD_EVENT_SETTINGS_REPEAT_SOUND_ATTR, isRepeatSoundEnabled()));
		return true;
	}
}
