/*
 * Holds the single global "mute all" switch that gates sound playback and tells registered
 * listeners whenever it is set or loaded. playSound plays a source's path only when not muted and
 * the source yields a path, so NONE sources and file sources without a file stay silent. The flag
 * is stored as an attribute on a "soundSettings" element.
 */
package de.lorvivia.xtpclient.settings;

import de.lorvivia.clienttoolkit.sound.SoundPlayer;
import de.lorvivia.toolkit.UElement;
import de.lorvivia.xtpclient.XTPSettings;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

public class SoundSettings implements XTPSettings.SettingsStorable
{
    static final Logger              L                  = Logger.getLogger(SoundSettings.class.getName());

    private static final String      SOUND_SETTINGS_EL  = "soundSettings";      //$NON-NLS-1$

    private static final String      ALL_MUTED_ATTR     = "allMuted";           //$NON-NLS-1$

    public interface ChangeListener
    {
        public void soundSettingsChanged();
    }

    public enum SoundEvent
    {
        EXECUTION, VOLA, NEW_INACTIVE_ORDER
    }

    private boolean                  allMuted           = false;

    private List<ChangeListener>     listeners          = new ArrayList<ChangeListener>();

    public void playSound(SoundSource soundSource)
    {
        if (!allMuted)
        {
            String path = soundSource.getPath();
            if (path != null)
            {
                SoundPlayer.playSound(path);
            }
        }
    }

    public boolean isAllMuted()
    {
        return allMuted;
    }

    /**
     * Listeners are notified even when the value does not change.
     */
    public void setAllMuted(boolean allMuted)
    {
        this.allMuted = allMuted;
        fireSettingsChanged();
    }

    public void addChangeListener(ChangeListener listener)
    {
        listeners.add(listener);
    }

    public void removeChangeListener(ChangeListener listener)
    {
        listeners.remove(listener);
    }

    /**
     * Iterates over a snapshot so a listener may add or remove listeners during notification
     * without disturbing the loop.
     */
    public void fireSettingsChanged()
    {
        ChangeListener[] listenerCopy = listeners.toArray(new ChangeListener[listeners.size()]);
        for (ChangeListener listener : listenerCopy)
        {
            listener.soundSettingsChanged();
        }
    }

    /**
     * Returns false for elements not named "soundSettings". Otherwise it reads the flag, passing
     * false as the fallback value, and notifies listeners so open editors update.
     */
    @Override
    public boolean load(UElement currentEL)
    {
        if (!SOUND_SETTINGS_EL.equals(currentEL.getNodeName()))
        {
            return false;
        }
        allMuted = currentEL.getBooleanAttribute(ALL_MUTED_ATTR, false);
        fireSettingsChanged();
        return true;
    }

    @Override
    public void save(UElement parentEL)
    {
        UElement soundsEl = parentEL.createChildElement(SOUND_SETTINGS_EL);
        soundsEl.setAttribute(ALL_MUTED_ATTR, allMuted);
    }
}
