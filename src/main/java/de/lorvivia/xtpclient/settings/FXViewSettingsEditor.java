/*
 * Shows one labelled combo box for the FX view's if-done order creation mode. The box is filled
 * from the environment's FX view settings, and every selection change is written straight back,
 * with no separate apply step.
 */
package de.lorvivia.xtpclient.settings;

import de.lorvivia.clienttoolkit.layout.GBCHelper;
import de.lorvivia.clienttoolkit.layout.Lameout;
import de.lorvivia.xtpclient.Messages;
import de.lorvivia.xtpclient.XTPEnvironment;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JLabel;
import javax.swing.JPanel;

public class FXViewSettingsEditor extends JPanel implements SettingsEditor {

    public static final SettingsEditorDescriptor<FXViewSettingsEditor> DESCRIPTOR =
            new SettingsEditorDescriptor<>("fx",
                    FXViewSettingsEditor.class, true);

    private final XTPEnvironment environment;
    private final ViewSettingsEditor.IfDoneComboBox cbIfDone;

    public FXViewSettingsEditor(XTPEnvironment environment) {
        this.environment = environment;
        this.cbIfDone = new ViewSettingsEditor.IfDoneComboBox();
        this.cbIfDone.setName("fxViewIfDoneCB");
        initComponents();
    }

    private void initComponents() {
        // The current mode is set before the listener is attached, so filling the box does not
        // write back.
        cbIfDone.setIfDoneOrderCreationMode(environment.getViewSettings().getFXViewSettings().getIfDoneOrderCreationMode());
        cbIfDone.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent e) {
                environment.getViewSettings().getFXViewSettings().setIfDoneOrderCreationMode(cbIfDone.getIfDoneOrderCreationMode());
            }
        });
        setLayout(new Lameout());
        // One GBCHelper is shared by both cells: the label goes at (0,0) aligned east. addX(1)
        // moves the combo to the next column, aligned west with weightx 1, so it takes any extra
        // width.
        GBCHelper gbc = new GBCHelper().xy(0, 0).fillH().insets(2, 2, 2, 2).east();
        add(new JLabel(Messages.getString(
            "FXViewSettingsEditor.ifDoneLabelText")), gbc);
        add(cbIfDone, gbc.addX(1).west().weightx(1));
    }
}
