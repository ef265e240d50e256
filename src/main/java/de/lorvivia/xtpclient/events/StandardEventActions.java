/*
 * Holds the action settings for one event (messages, status-tape colours, sound, dialog and
 * self-destruct flags) and reads them from and writes them to a UElement tree. loadSettings
 * overwrites a field only when its attribute or child element is present, so values from the
 * constructor and the field initialisers survive partial input. saveSettings writes all four child
 * elements every time. The session dialog-suppression flag stays out of the XML and is announced
 * to registered DialogSuppressListeners on each set.
 */
package de.lorvivia.xtpclient.events;

import de.lorvivia.toolkit.UElement;
import de.lorvivia.xtpclient.XTPSettings;
import de.lorvivia.xtpclient.settings.SoundSource;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;

public class StandardEventActions {
    /**
     * These names define the XML layout that loadSettings and saveSettings share, so renaming one
     * stops saved settings from being read back.
     */
    private static final String SHORT_MESSAGE_ATTR = "shortMessage"; //$NON-NLS-1$
    private static final String LONG_MESSAGE_ATTR = "longMessage"; //$NON-NLS-1$
    private static final String ADD_TO_STATUS_TAPE_EL = "addToStatusTape"; //$NON-NLS-1$
    private static final String ADD_TO_STATUS_TAPE_ENABLED_ATTR = "enabled"; //$NON-NLS-1$
    private static final String ADD_TO_STATUS_TAPE_OLDCOLOR_ATTR = "oldColor"; //$NON-NLS-1$
    private static final String ADD_TO_STATUS_TAPE_NEWCOLOR_ATTR = "newColor"; //$NON-NLS-1$
    private static final String PLAY_SOUND_EL = "playSound"; //$NON-NLS-1$
    private static final String PLAY_SOUND_ENABLED_ATTR = "enabled"; //$NON-NLS-1$
    private static final String SHOW_DIALOG_EL = "showDialog"; //$NON-NLS-1$
    private static final String SHOW_DIALOG_ENABLED_ATTR = "enabled"; //$NON-NLS-1$
    private static final String SELF_DESTRUCT_EL = "selfDestruct"; //$NON-NLS-1$
    private static final String SELF_DESTRUCT_ENABLED_ATTR = "enabled"; //$NON-NLS-1$
    
    public boolean addToStatusTape;
    /**
     * Starts black and is replaced only when loadSettings finds an addToStatusTape element.
     */
    public Color statusTapeOldColor = Color.BLACK;
    /**
     * color to use for newly added status tape entries
     */
    public Color statusTapeNewColor = Color.BLACK;
    public String shortMessage;
    public String longMessage;
    public boolean playSound;
    /**
     * SOURCE_NONE means no sound: loadSettings forces playSound off while this value is set.
     */
    public SoundSource soundSource = SoundSource.SOURCE_NONE;
    public boolean showDialog = false;
    /**
     * Neither loadSettings nor saveSettings touches this, so it lives only as long as this object.
     * Change it through setSuppressDialogForSession so listeners are told.
     */
    private boolean suppressDialogForSession = false;
    public boolean selfDestruct = false;
    public boolean repeatSound = false;
    
    public StandardEventActions(String shortMessage) {
        this.shortMessage = shortMessage;
    }
    
    /**
     * ArrayList allows duplicates, so adding a listener twice makes it notified twice, and one
     * remove drops only one copy. fireDialogSuppressChanged iterates this live list, so a callback
     * must not add or remove listeners.
     */
    List<DialogSuppressListener> dialogSupressListeners = new ArrayList<>();
    
    public void addDialogSuppressListener(DialogSuppressListener listener) {
        dialogSupressListeners.add(listener);
    }
    
    public void removeDialogSuppressListener(DialogSuppressListener listener) {
        dialogSupressListeners.remove(listener);
    }
    
    private void fireDialogSuppressChanged() {
        for (DialogSuppressListener l : dialogSupressListeners) {
            l.dialogSuppressChanged(suppressDialogForSession);
        }
    }
    
    /**
     * Notifies every listener even when the value is unchanged, so listeners must tolerate
     * repeated calls with the same value.
     */
    public void setSuppressDialogForSession(boolean suppress) {
        this.suppressDialogForSession = suppress;
        fireDialogSuppressChanged();
    }
    
    public boolean isDialogSuppressedForSession() {
        return suppressDialogForSession;
    }
    
    /*
     * Load settings from XML element
     */
    public void loadSettings(UElement actionsEl) {
        // The current value is passed as the fallback argument, so a missing attribute leaves the
        // message as it was.
        shortMessage = actionsEl.getAttribute(SHORT_MESSAGE_ATTR, shortMessage);
        longMessage = actionsEl.getAttribute(LONG_MESSAGE_ATTR, longMessage);
        // Only the first child with this tag (index 0) is read. When that child is missing,
        // addToStatusTape and both colours keep their current values.
        UElement addToStatusTapeEl = actionsEl.getUElementByTagNameIndex(ADD_TO_STATUS_TAPE_EL, 0);
        if (addToStatusTapeEl != null) {
            addToStatusTape = addToStatusTapeEl.getBooleanAttribute(ADD_TO_STATUS_TAPE_ENABLED_ATTR, false);
            statusTapeOldColor = XTPSettings.loadColor(addToStatusTapeEl, ADD_TO_STATUS_TAPE_OLDCOLOR_ATTR);
            statusTapeNewColor = XTPSettings.loadColor(addToStatusTapeEl, ADD_TO_STATUS_TAPE_NEWCOLOR_ATTR);
        }
        UElement playSoundEl = actionsEl.getUElementByTagNameIndex(PLAY_SOUND_EL, 0);
        if (playSoundEl != null) {
            // If playSound has no sound child, soundSource keeps its current value, and the check
            // below uses that value.
            UElement soundEl = playSoundEl.getUElementByTagNameIndex("sound", 0); //$NON-NLS-1$
            if (soundEl != null) {
                soundSource = SoundSource.load(soundEl);
            }
            // The enabled attribute counts only when a real source is set. For example, <playSound
            // enabled="true"> with no sound child while soundSource is still SOURCE_NONE gives
            // playSound false.
            if (soundSource.equals(SoundSource.SOURCE_NONE)) {
                playSound = false;
            } else {
                playSound = playSoundEl.getBooleanAttribute(PLAY_SOUND_ENABLED_ATTR, false);
            }
        }
        UElement showDialogEl = actionsEl.getUElementByTagNameIndex(SHOW_DIALOG_EL, 0);
        if (showDialogEl != null) {
            showDialog = showDialogEl.getBooleanAttribute(SHOW_DIALOG_ENABLED_ATTR, false);
        }
        UElement selfDestructEl = actionsEl.getUElementByTagNameIndex(SELF_DESTRUCT_EL, 0);
        if (selfDestructEl != null) {
            selfDestruct = selfDestructEl.getBooleanAttribute(SELF_DESTRUCT_ENABLED_ATTR, false);
        }
    }
    
    /*
     * Save settings to XML element
     */
    public void saveSettings(UElement actionsEl) {
        // All child elements are written whatever their flags are, so a later loadSettings finds
        // each one present.
        actionsEl.setAttribute(SHORT_MESSAGE_ATTR, shortMessage);
        actionsEl.setAttribute(LONG_MESSAGE_ATTR, longMessage);
        UElement addToStatusTapeEl = actionsEl.createChildElement(ADD_TO_STATUS_TAPE_EL);
        addToStatusTapeEl.setAttribute(ADD_TO_STATUS_TAPE_ENABLED_ATTR, addToStatusTape);
        XTPSettings.saveColor(addToStatusTapeEl, ADD_TO_STATUS_TAPE_OLDCOLOR_ATTR, statusTapeOldColor);
        XTPSettings.saveColor(addToStatusTapeEl, ADD_TO_STATUS_TAPE_NEWCOLOR_ATTR, statusTapeNewColor);
        UElement playSoundEl = actionsEl.createChildElement(PLAY_SOUND_EL);
        playSoundEl.setAttribute(PLAY_SOUND_ENABLED_ATTR, playSound);
        // The source writes its own settings under playSoundEl. loadSettings reads them back
        // through SoundSource.load from that element's first sound child.
        soundSource.saveSettings(playSoundEl);
        UElement showDialogEl = actionsEl.createChildElement(SHOW_DIALOG_EL);
        showDialogEl.setAttribute(SHOW_DIALOG_ENABLED_ATTR, showDialog);
        UElement selfDestructEl = actionsEl.createChildElement(SELF_DESTRUCT_EL);
        selfDestructEl.setAttribute(SELF_DESTRUCT_ENABLED_ATTR, selfDestruct);
    }
    
    /**
     * Called by setSuppressDialogForSession with the value that was just set.
     */
    public static interface DialogSuppressListener {
        public void dialogSuppressChanged(boolean suppress);
    }
}
