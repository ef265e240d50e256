/*
 * Immutable description of where a sound comes from: nothing, one of the skin's built-in sounds,
 * or a file on disk. Sources are read from and written to a "sound" element whose "source"
 * attribute selects the kind and whose "pathname" attribute holds the skin sound id or the file
 * path. Equality is by value over kind, file and skin sound, so freshly created sources match the
 * prebuilt SKIN_SOURCES entries and SOURCE_NONE. Loading falls back to SOURCE_NONE, with a
 * warning, whenever the element cannot be resolved.
 */
package de.lorvivia.xtpclient.settings;

import de.lorvivia.clienttoolkit.XTPSkin;
import de.lorvivia.clienttoolkit.XTPSkin.SkinSound;
import de.lorvivia.toolkit.UElement;

import java.io.File;
import java.util.logging.Logger;

/**
 * A sound source: either none, a sound of the skin or a file.
 *
 */
public class SoundSource
{
    private static final Logger      LOGGER             = Logger.getLogger(SoundSource.class.getName());

    public static final SoundSource  SOURCE_NONE        = new SoundSource();

    /**
     * Display names here are what toString shows, for example "None" for a NONE source.
     */
    public static enum Type
    {
        NONE("None"), SKIN("Default"), FILE("File"); //$NON-NLS-1$ //$NON-NLS-2$

        private String displayName;

        private Type(String displayName)
        {
            this.displayName = displayName;
        }

        @Override
        public String toString()
        {
            return displayName;
        }
    }

    public static String sourceToAttrVal(Type source)
    {
        switch (source)
        {
        case NONE:
            return SOURCE_NONE_ATTR_VAL;
        case SKIN:
            return SOURCE_SKIN_ATTR_VAL;
        case FILE:
            return SOURCE_FILE_ATTR_VAL;
        }
        return null;
    }

    /**
     * Returns null for a null or unrecognised value; load treats that as "no sound".
     */
    public static Type attrValToSource(String attrVal)
    {
        if (attrVal != null)
        {
            if (SoundSource.SOURCE_NONE_ATTR_VAL.equals(attrVal))
            {
                return Type.NONE;
            }
            else if (SoundSource.SOURCE_SKIN_ATTR_VAL.equals(attrVal))
            {
                return Type.SKIN;
            }
            else if (SoundSource.SOURCE_FILE_ATTR_VAL.equals(attrVal))
            {
                return Type.FILE;
            }
        }
        return null;
    }

    public static SoundSource load(UElement soundEl)
    {
        return load(soundEl, null);
    }

    /**
     * A SKIN element whose id is not among the skin's sounds uses defaultSkinSound when given,
     * else SOURCE_NONE. For example, load(el, null) with an unknown id yields SOURCE_NONE. A FILE
     * element without a pathname also yields SOURCE_NONE.
     */
    public static SoundSource load(UElement soundEl, SkinSound defaultSkinSound)
    {
        String sourceStr = soundEl.getAttributeValue(SoundSource.SOURCE_ATTR);
        Type sourceType = SoundSource.attrValToSource(sourceStr);
        if (sourceType == null)
        {
            LOGGER.warning("soundEl.source is null"); //$NON-NLS-1$
            return SOURCE_NONE;
        }
        if (sourceType == Type.NONE)
        {
            return SOURCE_NONE;
        }
        // else
        String pathname = soundEl.getAttributeValue(SoundSource.PATHNAME_ATTR);
        switch (sourceType)
        {
        case SKIN:
            SkinSound skinSound = XTPSkin.getSkinSoundByID(pathname);
            if (skinSound == null)
            {
                LOGGER.warning("Unknown skin sound: " + pathname); //$NON-NLS-1$
                if (defaultSkinSound == null)
                {
                    return SoundSource.SOURCE_NONE;
                }
                else
                {
                    skinSound = defaultSkinSound;
                }
            }
            return SoundSource.getSoundSource(skinSound);
        case FILE:
            if (pathname == null)
            {
                LOGGER.warning("soundEl.pathname is null for source type " + sourceType); //$NON-NLS-1$
                return SoundSource.SOURCE_NONE;
            }
            return new SoundSource(new File(pathname));
        }
        LOGGER.warning("Unknown source type " + sourceType); //$NON-NLS-1$
        return SoundSource.SOURCE_NONE;
    }

    /**
     * Creates a new instance each call; it still equals the matching SKIN_SOURCES entry because
     * equality is by value.
     */
    public static final SoundSource getSoundSource(SkinSound skinSound)
    {
        return new SoundSource(skinSound);
    }

    /**
     * One prebuilt source per entry of XTPSkin.SKIN_SOUNDS, in the same order.
     */
    public static final SoundSource SKIN_SOURCES[] = new SoundSource[XTPSkin.SKIN_SOUNDS.length];

    static
    {
        for (int i = 0; i < SKIN_SOURCES.length; i++)
        {
            SKIN_SOURCES[i] = new SoundSource(XTPSkin.SKIN_SOUNDS[i]);
        }
    }

    public static final String       SOUND_EL              = "sound";               //$NON-NLS-1$

    public static final String       SOURCE_ATTR           = "source";              //$NON-NLS-1$

    public static final String       SOURCE_NONE_ATTR_VAL  = "none";                //$NON-NLS-1$

    public static final String       SOURCE_SKIN_ATTR_VAL  = "skin";                //$NON-NLS-1$

    public static final String       SOURCE_FILE_ATTR_VAL  = "file";                //$NON-NLS-1$

    public static final String       PATHNAME_ATTR         = "pathname";            //$NON-NLS-1$

    public final SoundSource.Type    sourceType;

    public final File                file;

    public final SkinSound           skinSound;

    public SoundSource(File file)
    {
        this.sourceType = SoundSource.Type.FILE;
        this.file = file;
        this.skinSound = null;
    }

    private SoundSource(SkinSound skinSound)
    {
        this.sourceType = SoundSource.Type.SKIN;
        this.file = null;
        this.skinSound = skinSound;
    }

    private SoundSource()
    {
        this.sourceType = SoundSource.Type.NONE;
        this.file = null;
        this.skinSound = null;
    }

    /**
     * Resolves to the path SoundSettings.playSound hands to the player. Skin sounds give their own
     * path, files give an absolute path, and NONE gives null, so nothing plays.
     */
    public String getPath()
    {
        switch (sourceType)
        {
        case SKIN:
            return (skinSound == null) ? null : skinSound.getPath();
        case FILE:
            return (file == null) ? null : file.getAbsolutePath();
        }
        return null;
    }

    /**
     * Skin sources store the sound id, which load looks up again. File sources store the path as
     * given, not made absolute. The pathname attribute is omitted when there is nothing to store,
     * as for NONE.
     */
    public void saveSettings(UElement parentEl)
    {
        UElement soundEl = parentEl.createChildElement(SoundSource.SOUND_EL);
        soundEl.setAttribute(SoundSource.SOURCE_ATTR, sourceToAttrVal(sourceType));
        String path = null;
        switch (sourceType)
        {
        case SKIN:
            path = skinSound.id;
            break;
        case FILE:
            path = (file == null) ? null : file.getPath();
            break;
        }
        if (path != null)
        {
            soundEl.setAttribute(SoundSource.PATHNAME_ATTR, path);
        }
    }

    /**
     * A file source without a file shows an empty string.
     */
    @Override
    public String toString()
    {
        switch (sourceType)
        {
        case NONE:
            return SoundSource.Type.NONE.toString();
        case SKIN:
            return skinSound.getDisplayName();
        default:
            return (file == null) ? "" : file.getName(); //$NON-NLS-1$
        }
    }

    /**
     * Hashes the same three fields equals compares, keeping the two consistent.
     */
    @Override
    public int hashCode()
    {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((file == null) ? 0 : file.hashCode());
        result = prime * result + ((skinSound == null) ? 0 : skinSound.hashCode());
        result = prime * result + ((sourceType == null) ? 0 : sourceType.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        SoundSource other = (SoundSource) obj;
        if (file == null)
        {
            if (other.file != null)
                return false;
        }
        else if (!file.equals(other.file))
            return false;
        if (skinSound == null)
        {
            if (other.skinSound != null)
                return false;
        }
        else if (!skinSound.equals(other.skinSound))
            return false;
        if (sourceType != other.sourceType)
            return false;
        return true;
    }

}
