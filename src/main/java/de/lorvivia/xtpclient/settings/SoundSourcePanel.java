/*
 * Swing control for choosing a SoundSource. It offers a combo box with a "file" entry followed by
 * the skin sounds, a browse button that picks the file, and a preview button. The chosen source is
 * kept in soundSource and announced through a "soundSource" property change. The last browsed file
 * is remembered separately, so switching to a skin sound and back to the file entry restores it.
 * Combo selections and browse results both go through setSoundSource, whose early return on an
 * equal source stops its own combo updates from re-entering it.
 */
package de.lorvivia.xtpclient.settings;

import de.lorvivia.clienttoolkit.GeneralComboBox;
import de.lorvivia.clienttoolkit.layout.GBCHelper;
import de.lorvivia.clienttoolkit.layout.Lameout;
import de.lorvivia.xtpclient.Messages;
import de.lorvivia.xtpclient.XTPEnvironment;

import java.awt.FileDialog;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.File;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

public class SoundSourcePanel extends JPanel
{
    private static final Logger              LOGGER                 = Logger.getLogger(SoundSourcePanel.class.getName());

    public static final String               SOUND_SOURCE_PROPERTY  = "soundSource";                                      //$NON-NLS-1$

    private final GeneralComboBox<Object>    sourceCB;

    /**
     * Index of the file entry, taken as the item count before that entry is added.
     */
    private final int                        sourceCBFileIndex;

    private final JButton                    browseBut;

    private final JButton                    previewBut             = new JButton(Messages.getString("SoundSourcePanel.playButtonText"));      //$NON-NLS-1$

    private final JLabel                     sourceLabel            = new JLabel(Messages.getString("SoundSourcePanel.sourceLabelText"), JLabel.RIGHT);

    private SoundSource                      soundSource;

    /**
     * Most recent file chosen or adopted; it outlives switches to skin or none sources.
     */
    private File                             file;

    public SoundSourcePanel(final XTPEnvironment environment)
    {
        sourceCB = new GeneralComboBox<Object>();
        sourceCBFileIndex = sourceCB.getItemCount();
        sourceCB.addSafeItem(Messages.getString("SoundSourcePanel.fileComboBoxItemName")); //$NON-NLS-1$
        for (SoundSource ss : SoundSource.SKIN_SOURCES)
        {
            sourceCB.addSafeItem(ss);
        }

        browseBut = new JButton(Messages.getString("SoundSourcePanel.browseButtonText"));                                   //$NON-NLS-1$

        sourceCB.setName("sourceCB");                 //$NON-NLS-1$
        browseBut.setName("browseBut");               //$NON-NLS-1$
        previewBut.setName("previewBut");             //$NON-NLS-1$

        // Runs before the item listener is attached, so the initial state causes no feedback.
        // Because soundSource is still null, the equality check fails and components are disabled
        // for NONE.
        setSoundSource(SoundSource.SOURCE_NONE);

        sourceCB.addItemListener(new ItemListener() {

            @Override
            public void itemStateChanged(ItemEvent e)
            {
                setSoundSourceFromGUI();
            }
        });

        // Starts the dialog at the current source's file when there is one. A cancelled dialog
        // returns a null file and changes nothing. Browse is enabled only for FILE sources, so the
        // combo is on the file entry, and re-reading the GUI builds a FILE source for the new
        // file.
        browseBut.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e)
            {
                FileDialog dialog = new FileDialog(JOptionPane.getFrameForComponent(SoundSourcePanel.this), Messages.getString("SoundSourcePanel.fileDialogTitle"), FileDialog.LOAD); //$NON-NLS-1$
                File oldFile = soundSource.file;
                if (oldFile != null)
                {
                    try
                    {
                        dialog.setFile(oldFile.getCanonicalPath());
                    }
                    catch (IOException e1)
                    {
                        LOGGER.log(Level.WARNING, "THROW", e1); //$NON-NLS-1$
                    }
                }
                dialog.setVisible(true);
                if (dialog.getFile() == null)
                {
                    return;
                }
                SoundSourcePanel.this.file = new File(dialog.getDirectory(), dialog.getFile());
                setSoundSourceFromGUI();
            }
        });

        previewBut.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e)
            {
                environment.getSoundSettings().playSound(soundSource);
            }

        });

        setLayout(new Lameout());

        GBCHelper gbc = new GBCHelper().insets(new Insets(2, 2, 2, 2)).weightx(0.0d);

        add(sourceLabel, gbc.x(0).fillH().ipadx(3));

        add(sourceCB, gbc.addX(1).fillH());

        add(browseBut, gbc.addX(1).ipadx(0));

        add(previewBut, gbc.addX(1).copy().insets(1, 9, 1, 4));
    }

    public SoundSource getSoundSource()
    {
        return soundSource;
    }

    /**
     * Null means SOURCE_NONE. The new value is stored before the combo is changed. The resulting
     * item event calls setSoundSourceFromGUI, which builds an equal source and returns at the
     * equality check instead of recursing or firing twice.
     */
    public void setSoundSource(SoundSource soundSource)
    {
        if (soundSource == null)
        {
            soundSource = SoundSource.SOURCE_NONE;
        }
        if (soundSource.equals(this.soundSource))
        {
            return;
        }
        SoundSource oldSoundSource = this.soundSource;
        this.soundSource = soundSource;
        // Adopts a file source's file; skin and none sources keep the remembered file.
        if (soundSource.sourceType == SoundSource.Type.FILE)
        {
            file = soundSource.file;
        }

        // A NONE source disables the whole panel, including the combo.
        if (soundSource.sourceType == SoundSource.Type.NONE)
        {
            setEnableWithSubComponents(false);
        }
        else
        {
            if (soundSource.sourceType == SoundSource.Type.FILE)
            {
                sourceCB.setSelectedIndex(sourceCBFileIndex);
            }
            else
            {
                sourceCB.setSelectedItem(soundSource);
            }
            setEnableWithSubComponents(true);
        }

        firePropertyChange(SOUND_SOURCE_PROPERTY, oldSoundSource, soundSource);
    }

    /**
     * Any selection that is not a SoundSource is the file entry. It becomes a FILE source for the
     * remembered file, which may be null, and such a source has no path and plays nothing.
     */
    private void setSoundSourceFromGUI()
    {
        Object selected = sourceCB.getSelectedItem();
        if (selected instanceof SoundSource)
        {
            setSoundSource((SoundSource) selected);
        }
        else
        {
            setSoundSource(new SoundSource(file));
        }
    }

    /**
     * Browse is enabled only for file sources and preview for anything but NONE. When disabling,
     * or before any source exists, both buttons go off while the combo and label just follow the
     * flag.
     */
    private void setEnableWithSubComponents(boolean enabled)
    {
        if (enabled && soundSource != null)
        {
            browseBut.setEnabled((soundSource.sourceType == SoundSource.Type.FILE));
            previewBut.setEnabled((soundSource.sourceType != SoundSource.Type.NONE));
        }
        else
        {
            browseBut.setEnabled(false);
            previewBut.setEnabled(false);
        }
        sourceCB.setEnabled(enabled);
        sourceLabel.setEnabled(enabled);
    }

    @Override
    public void setEnabled(boolean enabled)
    {
        super.setEnabled(enabled);
        setEnableWithSubComponents(enabled);
    }

}
