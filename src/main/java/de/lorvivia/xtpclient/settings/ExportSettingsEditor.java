/*
 * Edits the environment's list of export settings. Each entry gets its own bordered row panel, and
 * the rows sit in a vertical box inside a scroll pane. A row writes its text and output-type edits
 * straight into its ExportSetting as the user types. After a delete or a move, storeSettings
 * rebuilds the whole list from the order of the panels in the box. List order and box order must
 * therefore stay equal, and the up/down buttons rely on that by using a list index to find the
 * neighbouring panel.
 */
package de.lorvivia.xtpclient.settings;

import de.lorvivia.clienttoolkit.ScriptGettableAutocomplete;
import de.lorvivia.niftywindow.NiftyUtilities;
import de.lorvivia.xtpclient.Messages;
import de.lorvivia.xtpclient.XTPEnvironment;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FileDialog;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * A settings editing component for export settings.
 */
public class ExportSettingsEditor extends JPanel implements SettingsEditor {

    public static final SettingsEditorDescriptor<ExportSettingsEditor> DESCRIPTOR =
            new SettingsEditorDescriptor<>("exportSettings",
                    ExportSettingsEditor.class, true);

    /**
     * Panel for a single export settings.
     */
    private class ExPanel extends JPanel {

        /**
         * The setting this row writes into. It is null while set() refills the fields, so the
         * save() calls fired by those changes do nothing.
         */
        private ExportSetting exs;
        private JTextField tf_name;

        /**
         * Index 0 means clipboard output, stored as a null outputFilename. Index 1 means file
         * output, stored as the text of tf_output.
         */
        private JComboBox comb_output;
        private JTextField tf_output;
        private JTextArea tf_format;
        private JTextField tf_execute;
        private JButton bt_output;
        private JButton bt_up;
        private JButton bt_down;
        /**
         * Created on the first browse click and reused for later ones.
         */
        private FileDialog fd;

        /**
         * Keeps the preferred height but lets the width grow to 65535, so the vertical Box
         * stretches each row across but never makes it taller.
         */
        @Override public Dimension getMaximumSize() {
            Dimension d = super.getPreferredSize();
            d.width = 65535;
            return d;
        }

        /**
         * The file name field and its browse button are usable only when file output (index 1) is
         * selected.
         */
        void activateOutputFields() {
            boolean sel = comb_output.getSelectedIndex() != 0;
            tf_output.setEnabled(sel);
            bt_output.setEnabled(sel);
        }

        /**
         * Runs on every keystroke in any field and on every output-type change. Choosing clipboard
         * stores a null file name but leaves tf_output's text, so switching back to file restores
         * that name on the next save.
         */
        void save() {
            if (exs == null) return;
            exs.name = tf_name.getText();
            exs.formatText = tf_format.getText();
            exs.execCommand = tf_execute.getText();

            if (comb_output.getSelectedIndex() == 0) {
                exs.outputFilename = null;
            } else {
                exs.outputFilename = tf_output.getText();
            }
        }

        void selectOutputFile() {
            // The dialog is owned by the enclosing Dialog if there is one. Otherwise it uses the
            // enclosing Frame, or JOptionPane's root frame when the row is not in a Frame.
            if (fd == null) {
                String title = Messages.getString(
                    "ExportSettingsEditor.fileDialogTitle");
                Window window =
                    NiftyUtilities.getFrameOrDialogForComponent(this);
                if (window instanceof Dialog) {
                    fd = new FileDialog((Dialog) window, title,
                        FileDialog.SAVE);
                } else {
                    Frame frame = (window instanceof Frame) ? (Frame) window
                        : JOptionPane.getRootFrame();
                    fd = new FileDialog(frame, title, FileDialog.SAVE);
                }
            }
            fd.setFile(tf_output.getText());
            fd.setVisible(true);
            // getFile() is null when the user cancels, and the field is then left unchanged.
            // Otherwise directory and file name are joined into one path.
            if (fd.getFile() != null) {
                tf_output.setText(fd.getDirectory() + fd.getFile());
            }
        }

        /**
         * Up is disabled for the first entry and down for the last. For example, with three
         * entries the row at index 2 gets up enabled and down disabled.
         */
        void activateUpDown() {
            int ix = exportSettings.getExportSettings().indexOf(exs);
            bt_up.setEnabled(ix>0);
            bt_down.setEnabled(ix<exportSettings.getExportSettings().size()-1);
        }

        public void set(ExportSetting s) {
            // Detaching exs first stops the setText and setSelectedIndex calls below from saving
            // half-filled values into either the old or the new setting. Nothing is saved for s
            // until the user's next edit.
            exs = null;
            tf_name.setText(s.name);
            tf_output.setText(s.outputFilename);
            tf_format.setText(s.formatText);
            tf_execute.setText(s.execCommand);
            comb_output.setSelectedIndex(s.outputFilename!=null?1:0);
            exs = s;
        }

        public ExPanel(final ExportSetting s) {
            super(new GridBagLayout());
            this.setBorder(BorderFactory.createLoweredBevelBorder());
            exs = s;
            tf_name = new JTextField(s.name);
            tf_output = new JTextField(s.outputFilename);
            tf_format = new JTextArea(s.formatText,2,50);
            tf_execute = new JTextField(s.execCommand);
            bt_output = new JButton(Messages.getString(
                "ExportSettingsEditor.fileSelectionButtonText"));
            bt_output.addActionListener(new ActionListener() {
                @Override public void actionPerformed(ActionEvent e) {
                    selectOutputFile();
                }
            });
            comb_output = new JComboBox();
            comb_output.addItem(Messages.getString(
                "ExportSettingsEditor.clipboardOutputName"));
            comb_output.addItem(Messages.getString(
                "ExportSettingsEditor.fileOutputName"));
            // Both the initial selection and the field texts are set before any listener is
            // attached, so building a row never writes to its setting.
            comb_output.setSelectedIndex(s.outputFilename==null?0:1);

            GridBagConstraints gc = new GridBagConstraints();
            gc.gridx = 0; gc.gridy = 0;
            gc.insets = new Insets(1, 1, 1, 1);
            gc.anchor = GridBagConstraints.EAST;
            add(new JLabel(Messages.getString("ExportSettingsEditor.nameLabelText")), gc); gc.gridy++;
            add(new JLabel(Messages.getString("ExportSettingsEditor.outputLabelText")), gc); gc.gridy++;
            add(new JLabel(Messages.getString("ExportSettingsEditor.formatLabelText")), gc); gc.gridy++;
            add(new JLabel(Messages.getString("ExportSettingsEditor.executeLabelText")), gc);

            // Only column 1 gets weight and horizontal fill, so any extra width goes to the input
            // fields while the labels keep their size.
            gc.gridy = 0; gc.gridx = 1;
            gc.weightx = 1;
            gc.fill = GridBagConstraints.HORIZONTAL;
            add(tf_name, gc); gc.gridy++;

            JPanel panel_output = new JPanel(new BorderLayout());
            panel_output.add(comb_output, BorderLayout.WEST);
            panel_output.add(tf_output, BorderLayout.CENTER);
            panel_output.add(bt_output, BorderLayout.EAST);
            add(panel_output, gc); gc.gridy++;
            add(tf_format, gc); gc.gridy++;
            add(tf_execute, gc);

            JPanel panel_ctrl = new JPanel(new GridLayout(3,1,1,1));
            bt_up = new JButton(Messages.getString("ExportSettingsEditor.upButtonText"));
            JButton bt_del = new JButton(Messages.getString(
                "ExportSettingsEditor.deleteButtonText"));
            bt_del.setForeground(Color.RED);
            bt_down = new JButton(Messages.getString(
                "ExportSettingsEditor.downButtonText"));
            panel_ctrl.add(bt_up);
            panel_ctrl.add(bt_del);
            panel_ctrl.add(bt_down);
            gc.gridy  = 0;
            gc.gridx = 2;
            gc.weightx = 0;
            // The up/delete/down column spans all four label rows, and weightx is reset so this
            // column does not widen.
            gc.gridheight = 4;
            add(panel_ctrl, gc);

            // save on change
            DocumentListener dl = new DocumentListener() {
                @Override public void changedUpdate(DocumentEvent e) {
                    save();
                }

                @Override public void insertUpdate(DocumentEvent e) {
                    save();
                }

                @Override public void removeUpdate(DocumentEvent e) {
                    save();
                }
            };
            tf_execute.getDocument().addDocumentListener(dl);
            tf_format.getDocument().addDocumentListener(dl);
            tf_name.getDocument().addDocumentListener(dl);
            tf_output.getDocument().addDocumentListener(dl);

            // delete button
            bt_del.addActionListener(new ActionListener() {
                @Override public void actionPerformed(ActionEvent e) {
                    SwingUtilities.invokeLater(new Runnable() {
                        @Override public void run() {
                            // Removing the panel and then calling storeSettings drops the setting
                            // from ExportSettings, because the list is rebuilt from the remaining
                            // panels. activateUpDowns then fixes the buttons of the new first and
                            // last rows.
                            panel_settings.remove(ExPanel.this);
                            panel_settings.validate();
                            panel_scroll.validate();
                            ExportSettingsEditor.this.storeSettings();
                            activateUpDowns();
                            panel_scroll.repaint();
                        }
                    });
                }
            });

            // up button
            bt_up.addActionListener(new ActionListener() {
                @Override public void actionPerformed(ActionEvent e) {
                    SwingUtilities.invokeLater(new Runnable() {
                        @Override public void run() {
                            // The list index equals the panel's position in the box because both
                            // orders are kept equal. The two panels swap settings instead of
                            // moving: with [A, B] and this row showing B at index 1, row 0 gets B
                            // and row 1 gets A, and storeSettings yields [B, A]. Panel positions
                            // do not change, so the up/down states stay correct without a refresh.
                            int ix = exportSettings.getExportSettings().indexOf(exs);
                            if (ix > 0) {
                               ExPanel exc_swap = (ExPanel) panel_settings.getComponent(ix-1);
                               ExportSetting es_swap = exc_swap.exs;
                               exc_swap.set(exs);
                               set(es_swap);
                               ExportSettingsEditor.this.storeSettings();
                               scrollRectToVisible(getBounds());
                            }
                        }
                    });
                }
            });

            // down button
            bt_down.addActionListener(new ActionListener() {
                @Override public void actionPerformed(ActionEvent e) {
                    SwingUtilities.invokeLater(new Runnable() {
                        @Override public void run() {
                            int ix = exportSettings.getExportSettings().indexOf(exs);
                            // Mirrors the up move with the next row. The guard keeps the last
                            // entry where it is.
                            if (ix < exportSettings.getExportSettings().size()-1){
                               ExPanel exc_swap = (ExPanel) panel_settings.getComponent(ix+1);
                               ExportSetting es_swap = exc_swap.exs;
                               exc_swap.set(exs);
                               set(es_swap);
                               ExportSettingsEditor.this.storeSettings();
                               scrollRectToVisible(getBounds());
                            }
                        }
                    });
                }
            });

            // output type
            comb_output.addItemListener(new ItemListener() {
                @Override public void itemStateChanged(ItemEvent e) {
                    // Enables or disables the file fields for the new output type, then saves so
                    // the file name is set or cleared to match.
                    activateOutputFields();
                    save();
                }
            });
            activateOutputFields();

            // The format, execute and output file fields all get the same substitution
            // autocompletion, keyed to ExportSetting.FakeScriptGettableOrder.
            ScriptGettableAutocomplete.makeSubstitutionTextComponent(tf_format, ExportSetting.FakeScriptGettableOrder.class);
            ScriptGettableAutocomplete.makeSubstitutionTextComponent(tf_execute, ExportSetting.FakeScriptGettableOrder.class);
            ScriptGettableAutocomplete.makeSubstitutionTextComponent(tf_output, ExportSetting.FakeScriptGettableOrder.class);
        }
    }

    private final ExportSettings exportSettings;
    /**
     * The order of this box's ExPanel children is the order storeSettings writes back into
     * exportSettings.
     */
    private Box panel_settings = Box.createVerticalBox();
    private JScrollPane panel_scroll;

    /**
     * Must run after any change to the number or order of rows, since each row's button state
     * depends on its index in the list.
     */
    private void activateUpDowns() {
        for (Component c: panel_settings.getComponents()) {
            if (c instanceof ExPanel) {
                ExPanel p = (ExPanel) c;
                p.activateUpDown();
            }
        }
    }

    /**
     * Clears the box and builds one row per setting in list order, which sets up the order match
     * that the move buttons rely on. It validates panel_scroll, so panel_scroll must exist before
     * this is called.
     */
    private void updateSettings() {
        while (panel_settings.getComponentCount() > 0) {
            panel_settings.remove(0);
        }

        for (ExportSetting ex: exportSettings.getExportSettings()) {
            panel_settings.add(new ExPanel(ex));
        }

        activateUpDowns();
        panel_scroll.validate();
    }

    void storeSettings() {
        List<ExportSetting> nes = new ArrayList<>();
        // Takes each row's setting in box order and replaces the stored list with it. Children
        // that are not rows are skipped.
        for (Component c: panel_settings.getComponents()) {
            if (c instanceof ExPanel) {
                ExPanel p = (ExPanel) c;
                nes.add(p.exs);
            }
        }
        exportSettings.setExportSettings(nes);
    }

    /**
     * Creates a new export settings editor.
     *
     * @param environment The XTPEnvironment to read the settings from.
     */
    public ExportSettingsEditor(XTPEnvironment environment) {
        super(new BorderLayout());
        this.exportSettings = environment.getExportSettings();

        setBorder(BorderFactory.createTitledBorder(
            Messages.getString("ExportSettingsEditor.exportTitle")));

        JButton bt_add = new JButton(Messages.getString(
            "ExportSettingsEditor.addButtonText"));
        bt_add.addActionListener(new ActionListener() {
            @Override public void actionPerformed(ActionEvent e) {
                // The new setting comes from exportSettings.addNew(), and its row is appended at
                // the end of the box. activateUpDowns then enables the down button of the row that
                // was last before.
                ExPanel p = new ExPanel(exportSettings.addNew());
                panel_settings.add(p);
                panel_scroll.validate();
                activateUpDowns();
                p.scrollRectToVisible(p.getBounds());
            }
        });

        JPanel panel_info = new JPanel(new BorderLayout(4,0));
        panel_info.add(bt_add, BorderLayout.WEST);
        this.add(panel_info, BorderLayout.SOUTH);

        // Created before updateSettings runs, because that method validates the scroll pane.
        panel_scroll = new JScrollPane(panel_settings);
        add(panel_scroll, BorderLayout.CENTER);

        updateSettings();
    }
}
