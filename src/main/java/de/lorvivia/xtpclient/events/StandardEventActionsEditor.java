/*
 * Swing panel that edits one StandardEventActions instance in place. During construction,
 * actionsUpdated copies the model into the controls before any write-back listener exists. After
 * that, each check box and colour change, and focus loss on either message field, calls
 * updateActions, which copies every control back into the model at once. The sound panel writes
 * its source straight into the model and ticks or clears the play-sound box to match. Session
 * dialog suppression is kept in step both ways through a DialogSuppressListener that is attached
 * only while the panel is displayable.
 */
package de.lorvivia.xtpclient.events;

import com.ibm.icu.text.MessageFormat;

import de.lorvivia.clienttoolkit.ScriptGettableAutocomplete;
import de.lorvivia.clienttoolkit.layout.GBCHelper;
import de.lorvivia.clienttoolkit.layout.Lameout;
import de.lorvivia.xtpclient.Messages;
import de.lorvivia.xtpclient.XTPEnvironment;
import de.lorvivia.xtpclient.XTPMain;
import de.lorvivia.xtpclient.beans.ColorSelector;
import de.lorvivia.xtpclient.settings.SoundSource;
import de.lorvivia.xtpclient.settings.SoundSourcePanel;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.border.TitledBorder;

public class StandardEventActionsEditor extends JPanel {
    /**
     * Edited in place: each updateActions writes straight into this shared object, with no copy or
     * cancel step.
     */
    private final StandardEventActions actions;
    private final XTPEnvironment environment;
    
    private final JTextField shortMessageTF = new JTextField();
    private final JTextArea longMessageTA = new JTextArea();
    private final JCheckBox addToStatusTapeCB = new JCheckBox(Messages.getString("StandardEventActionsEditor.addToTickerTapeCheckBoxText")); //$NON-NLS-1$
    private final JCheckBox playSoundCB = new JCheckBox(Messages.getString("StandardEventActionsEditor.playSoundCheckBoxText")); //$NON-NLS-1$
    private final JCheckBox showDialogCB = new JCheckBox(Messages.getString("StandardEventActionsEditor.showDialogCheckBoxText")); //$NON-NLS-1$
    private final JCheckBox suppressDialogForSessionCB = new JCheckBox(Messages.getString("StandardEventActionsEditor.supressDialogCheckBoxText")); //$NON-NLS-1$
    private final ColorSelector statusTapeNewColorSelector = new ColorSelector();
    private final ColorSelector statusTapeOldColorSelector = new ColorSelector();
    private StandardEventActions.DialogSuppressListener dialogSuppressListener;
    
    /**
     * c is passed to ScriptGettableAutocomplete for both message fields. initComponents must run
     * before applySupressDialogForSessionCBState, because it is what loads showDialog into its
     * check box.
     */
    public StandardEventActionsEditor(XTPEnvironment environment, StandardEventActions actions, Class<?> c) {
        this.actions = actions;
        this.environment = environment;
        ScriptGettableAutocomplete.makeSubstitutionTextComponent(shortMessageTF, c);
        ScriptGettableAutocomplete.makeSubstitutionTextComponent(longMessageTA, c);
        initComponents();
        // This call is needed because setSelected during loading fires no ActionEvent, so the
        // listener on showDialogCB would never set the first enabled state. For example, with
        // showDialog false the suppression box starts disabled only because of this call.
        applySupressDialogForSessionCBState();
    }
    
    private void initComponents() {
        setLayout(new Lameout());
        setBorder(new TitledBorder(Messages.getString("StandardEventActionsEditor.actionsTitle"))); //$NON-NLS-1$
        GBCHelper gbc = new GBCHelper().insets(2, 2, 2, 2);
        add(new JLabel(Messages.getString("StandardEventActionsEditor.shortTextLabelText")), gbc.xy(0, 0).clone().east()); //$NON-NLS-1$
        add(shortMessageTF, gbc.addX(1).clone().fillBoth());
        add(new JLabel(Messages.getString("StandardEventActionsEditor.longTextLabelText")), gbc.xy(0, 1).clone().east()); //$NON-NLS-1$
        longMessageTA.setRows(4);
        longMessageTA.setBorder(null);
        JScrollPane scrollPane = new JScrollPane(longMessageTA);
        scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
        add(scrollPane, gbc.addX(1).clone().fillBoth().weighty(1.0));
        statusTapeNewColorSelector
                .setToolTipText(Messages.getString("StandardEventActionsEditor.freshEventColourToolTipText")); //$NON-NLS-1$
        statusTapeOldColorSelector
                .setToolTipText(MessageFormat.format(Messages.getString("StandardEventActionsEditor.staleEventColourToolTipText"), new Object[] { Integer.valueOf(3) })); //$NON-NLS-1$
        // When this flag is set the status-tape controls are never added to the panel.
        // actionsUpdated and updateActions still read and write them, so the model's status-tape
        // values pass through unchanged.
        if (!XTPMain.customer_cd) {
            add(new JSeparator(), gbc.x(0).addY(1).clone().w(2).fillH());
            add(addToStatusTapeCB, gbc.x(0).addY(1).clone().w(2).west());
            add(new JLabel(Messages.getString("StandardEventActionsEditor.freshEventColourLabelText")), gbc.x(0).addY(1).clone().east()); //$NON-NLS-1$
            add(statusTapeNewColorSelector, gbc.addX(1).clone().fillBoth());
            add(new JLabel(Messages.getString("StandardEventActionsEditor.staleEventColourLabelText")), gbc.x(0).addY(1).clone().east()); //$NON-NLS-1$
            add(statusTapeOldColorSelector, gbc.addX(1).clone().fillBoth());
        }
        add(new JSeparator(), gbc.x(0).addY(1).clone().w(2).weightx(1.0).fillH());
        add(playSoundCB, gbc.x(0).addY(1).clone().w(2).west());
        final SoundSourcePanel soundSourcePanel = new SoundSourcePanel(environment);
        // actionsUpdated does not touch the sound panel, so the model's source is handed over
        // here.
        soundSourcePanel.setSoundSource(actions.soundSource);
        // Starts disabled. It becomes enabled only through playSoundCB's item listener, which
        // actionsUpdated triggers when the model has playSound true.
        soundSourcePanel.setEnabled(false);
        // Mirrors loadSettings: choosing SOURCE_NONE unticks play sound and any other source ticks
        // it. The resulting item events enable or disable the panel and, once that listener is
        // registered, run updateActions.
        soundSourcePanel.addPropertyChangeListener("soundSource", new PropertyChangeListener() { //$NON-NLS-1$
                    @Override
                    public void propertyChange(PropertyChangeEvent evt) {
                        StandardEventActionsEditor.this.actions.soundSource = soundSourcePanel.getSoundSource();
                        if (soundSourcePanel.getSoundSource().equals(SoundSource.SOURCE_NONE)) {
                            playSoundCB.setSelected(false);
                        } else {
                            playSoundCB.setSelected(true);
                        }
                    }
                });
        add(soundSourcePanel, gbc.x(1).addY(1).west());
        // Registered before actionsUpdated, so loading playSound true already enables the panel.
        // An unchanged selection fires no event, so playSound false leaves the panel disabled.
        playSoundCB.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent e) {
                soundSourcePanel.setEnabled(playSoundCB.isSelected());
            }
        });
        add(new JSeparator(), gbc.x(0).addY(1).clone().w(2).fillH());
        add(showDialogCB, gbc.x(0).addY(1).clone().w(2).west());
        add(suppressDialogForSessionCB, gbc.x(0).addX(1).clone().w(2).east());
        // Runs before the write-back listeners below are attached. Otherwise, selecting
        // addToStatusTapeCB here would call updateActions before the colour selectors held the
        // model's colours, and it would overwrite those colours in the model.
        actionsUpdated();
        final ItemListener itemListener = new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent e) {
                updateActions();
            }
        };
        final PropertyChangeListener propertyChangeListener = new PropertyChangeListener() {
            @Override
            public void propertyChange(PropertyChangeEvent evt) {
                updateActions();
            }
        };
        // The text fields commit only on focus loss. Typed text reaches the model when focus
        // leaves the field or when any other control triggers updateActions.
        shortMessageTF.addFocusListener(new FocusAdapter(){
            @Override
            public void focusLost(FocusEvent e) {
                updateActions();
            }
        });
        longMessageTA.addFocusListener(new FocusAdapter(){
            @Override
            public void focusLost(FocusEvent e) {
                updateActions();
            }
        });
        addToStatusTapeCB.addItemListener(itemListener);
        statusTapeNewColorSelector.addPropertyChangeListener(propertyChangeListener);
        statusTapeOldColorSelector.addPropertyChangeListener(propertyChangeListener);
        // playSoundCB now has two item listeners: the earlier one toggles the sound panel and this
        // one saves the flag.
        playSoundCB.addItemListener(itemListener);
        showDialogCB.addItemListener(itemListener);
        suppressDialogForSessionCB.addItemListener(itemListener);
        // An ActionListener fires on user clicks but not on setSelected, so changes made in code
        // do not refresh the suppression box's enabled state.
        showDialogCB.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                applySupressDialogForSessionCBState();
            }
        });
        // Keeps the check box in step when suppression changes elsewhere. Setting it here fires
        // the item listener, which writes the same value back and notifies again; the loop stops
        // because an unchanged selection fires no item event. The listener is registered only
        // while the editor is displayable, so a closed editor neither stays referenced by the
        // actions nor writes its old values back.
        dialogSuppressListener = new StandardEventActions.DialogSuppressListener() {
            @Override
            public void dialogSuppressChanged(boolean suppress) {
                suppressDialogForSessionCB.setSelected(suppress);
            }
        };
    }
    
    @Override
    public void addNotify() {
        super.addNotify();
        // Registered before the catch-up below. If the catch-up changes the box, its item listener
        // runs updateActions, which also writes every other control back into the model.
        actions.addDialogSuppressListener(dialogSuppressListener);
        // Catches up with a change made while the editor was not displayable.
        suppressDialogForSessionCB.setSelected(actions.isDialogSuppressedForSession());
    }
    
    @Override
    public void removeNotify() {
        // Each add/remove cycle leaves at most one registration, because ArrayList.remove drops a
        // single occurrence.
        actions.removeDialogSuppressListener(dialogSuppressListener);
        super.removeNotify();
    }
    
    /**
     * Only the enabled state follows showDialogCB. The selection is left alone, so a suppressed
     * flag stays set while the box is greyed out.
     */
    private void applySupressDialogForSessionCBState() {
        suppressDialogForSessionCB.setEnabled(showDialogCB.isSelected());
    }
    
    /**
     * One-way copy from the model to the controls, called only from initComponents. The sound
     * source is set on the sound panel separately and is not copied here.
     */
    private void actionsUpdated() {
        shortMessageTF.setText(actions.shortMessage);
        longMessageTA.setText(actions.longMessage);
        addToStatusTapeCB.setSelected(actions.addToStatusTape);
        statusTapeNewColorSelector.setEditColor(actions.statusTapeNewColor);
        statusTapeOldColorSelector.setEditColor(actions.statusTapeOldColor);
        playSoundCB.setSelected(actions.playSound);
        showDialogCB.setSelected(actions.showDialog);
        suppressDialogForSessionCB.setSelected(actions.isDialogSuppressedForSession());
    }
    
    /**
     * Writes every field on each call, not just the changed one. So setSuppressDialogForSession
     * notifies listeners on every edit: ticking addToStatusTapeCB re-sends the unchanged
     * suppression value, and the other editors' boxes take it without firing item events.
     */
    private void updateActions() {
        actions.shortMessage = shortMessageTF.getText();
        actions.longMessage = longMessageTA.getText();
        actions.addToStatusTape = addToStatusTapeCB.isSelected();
        actions.statusTapeNewColor = statusTapeNewColorSelector.getEditColor();
        actions.statusTapeOldColor = statusTapeOldColorSelector.getEditColor();
        actions.playSound = playSoundCB.isSelected();
        actions.showDialog = showDialogCB.isSelected();
        actions.setSuppressDialogForSession(suppressDialogForSessionCB.isSelected());
    }
}
