package de.lorvivia.clienttoolkit.colorchooser;

import de.lorvivia.clienttoolkit.AlphaColor;
import de.lorvivia.clienttoolkit.CTMessages;
import de.lorvivia.clienttoolkit.Util;
import de.lorvivia.clienttoolkit.XTPSkin;
import de.lorvivia.clienttoolkit.layout.GBCHelper;
import de.lorvivia.clienttoolkit.layout.Lameout;
import de.lorvivia.clienttoolkit.paintsource.CSSLinearGradient;
import de.lorvivia.clienttoolkit.paintsource.PaintSource;
import de.lorvivia.clienttoolkit.plaf.sion.SionUtilities;
import de.lorvivia.niftywindow.NiftyDialog;
import de.lorvivia.niftywindow.NiftyUtilities;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Transparency;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSeparator;
import javax.swing.JSlider;
import javax.swing.KeyStroke;
import javax.swing.UIManager;
import javax.swing.colorchooser.AbstractColorChooserPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class GeneralColorChooser extends JPanel
{
    private static final Logger L =
        Logger.getLogger(GeneralColorChooser.class.getName());
    
    /**
     * The "selectedColor" property constant
     * Can be used as parameter for {@link java.beans.PropertyChangeSupport}
     */
    public static final String SELECTED_COLOR_PROPERTY = "selectedColor";
    /**
     * The "selectedForegroundColor" property constant
     * Can be used as parameter for {@link java.beans.PropertyChangeSupport}
     */
    public static final String SELECTED_FOREGROUND_COLOR_PROPERTY =
        "selectedForegroundColor";

    /**
     * The "acceptedColor" property constant
     * Can be used as parameter for {@link java.beans.PropertyChangeSupport}
     */
    public static final String ACCEPTED_COLOR_PROPERTY = "acceptedColor";
    /**
     * The "acceptedForegroundColor" property constant
     * Can be used as parameter for {@link java.beans.PropertyChangeSupport}
     */
    public static final String ACCEPTED_FOREGROUND_COLOR_PROPERTY =
        "acceptedForegroundColor";

    private static final PaintSource ACCEPT_BUTTON_BACKGROUND_PAINT_SOURCE =
        CSSLinearGradient.parseCSSLinearGradient("#637787, #263E4F");
    
    /**
     * Displays a dialog with a GeneralColorChooser to select a single color.
     * @param parentComponent the parent component for the dialog
     * @param initialColor the initial color of the color chooser
     * @param title the dialog title
     * @param iconName not used; the dialog always shows the default
     * icon for a color chooser
     * @return the selected color, or null if the dialog was canceled
     */
    public static Color chooseColor(Component parentComponent,
        Color initialColor, String title, String iconName) {
        
        final GeneralColorChooser chooser = new GeneralColorChooser();
        chooser.setSelectedColor(initialColor);
        // Blocks until the modal dialog is closed. The accepted color stays null unless the accept
        // action ran, so cancelling returns null.
        showDialog(parentComponent, chooser, title, iconName);
        return chooser.getAcceptedColor();
    }
    
    /**
     * Displays a dialog with a dual-color GeneralColorChooser
     * @param parentComponent the parent component for the dialog
     * @param initialBackgroundColor the initial color of the background
     * @param initialForegroundColor the initial color of the foreground
     * @param title the dialog title
     * @param iconName not used; the dialog always shows the default
     * icon for a color chooser
     * @return the selected background color and the selected foreground color
     * as an array with two entries
     */
    public static Color[] chooseDualColors(Component parentComponent,
        Color initialBackgroundColor,
        Color initialForegroundColor,
        String title,
        String iconName) {
        
        final GeneralColorChooser chooser = new GeneralColorChooser(true);
        chooser.setSelectedColor(initialBackgroundColor);
        chooser.setSelectedForegroundColor(initialForegroundColor);
        showDialog(parentComponent, chooser, title, iconName);
        // After a cancel, both entries are null.
        return new Color[] { chooser.getAcceptedColor(),
            chooser.getAcceptedForegroundColor() };
    }
    
    private static void showDialog(Component parentComponent,
        final GeneralColorChooser chooser, String title, String iconName) {
        
        final NiftyDialog dialog = NiftyDialog.createDialog(
            NiftyUtilities.getFrameOrDialogForComponent(parentComponent),
            title, true);
        XTPSkin.getInstance().setIcons(dialog, "winicon_colorChooser");
        
        // Accept must call acceptColors before dispose, because the getters read acceptedColor
        // after showDialog returns.
        AbstractAction acceptAction = new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                chooser.acceptColors();
                dialog.dispose();
            }
        };
        AbstractAction cancelAction = new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                dialog.dispose();
            }
        };
        
        dialog.setContentPane(createDialogPanel(chooser,
            acceptAction, cancelAction));
        
        dialog.pack();
        dialog.setResizable(false);
        dialog.setLocationRelativeTo(parentComponent);
        dialog.setVisible(true);
    }

    /**
     * Creates a panel for adding the chooser to a dialog.
     * The panel contains a "Accept" button and a "Cancel" button.
     * @param chooser the color chooser
     * @param acceptAction a dialog "accept" action. The action name
     * and accelerator key may be set manually, otherwise they will set by
     * this methods. An accept/apply action should call
     * {@link #acceptColors} on the color chooser and dispose the dialog
     * @param cancelAction a dialog "cancel" action. The action name
     * and accelerator key may be set manually, otherwise they will set by
     * this methods. A cancel action should only dispose the dialog
     * @return a panel containing the chooser, an "Accept" button and
     * a "Cancel" button
     */
    public static JPanel createDialogPanel(final GeneralColorChooser chooser,
        AbstractAction acceptAction, AbstractAction cancelAction) {
        JPanel dialogPanel = new JPanel(new Lameout());
        
        PaintSource background = (PaintSource)
            UIManager.get("tbmx.view.backgroundPaintSource");
        
        dialogPanel.putClientProperty("backgroundPaintSource", background);
        
        GBCHelper gbc = new GBCHelper();
        
        dialogPanel.add(chooser, gbc.xy(0, 0).w(2));
        
        // Defaults are only filled in when the caller has not set them, so custom names and keys
        // are kept.
        if (acceptAction.getValue("Name") == null) {
            if (chooser.isCDMode()) {
                acceptAction.putValue("Name",
                    CTMessages.getString("GeneralColorChooser.cdAcceptButtonText"));
            } else {
                acceptAction.putValue("Name",
                    UIManager.getString("OptionPane.okButtonText"));
            }
        }
        if (acceptAction.getValue("AcceleratorKey") == null) {
            acceptAction.putValue("AcceleratorKey",
                KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0));
        }
        
        // Enter and Escape work anywhere inside the panel, not only on the buttons.
        Util.addKeyAction(dialogPanel, acceptAction,
            JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        
        if (cancelAction.getValue("Name") == null) {
            cancelAction.putValue("Name",
                UIManager.getString("OptionPane.cancelButtonText"));
        }
        if (cancelAction.getValue("AcceleratorKey") == null) {
            cancelAction.putValue("AcceleratorKey",
                KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0));
        }

        Util.addKeyAction(dialogPanel, cancelAction, 
            JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        
        
        JSeparator separator = new JSeparator();
        // The separator is always added so the grid rows stay the same; outside CD mode it is just
        // hidden.
        separator.setVisible(chooser.isCDMode());
        dialogPanel.add(separator,
            gbc.xy(0, 1).w(2).fillH().insets(2, 16, 2, 16));
        
        JButton cancelButton = new JButton(cancelAction);
        if (chooser.isCDMode()) {
            cancelButton.setFont(cancelButton.getFont().deriveFont(Font.BOLD, 13F));
        }
        
        // These settings are shared by both buttons. In CD mode, cancel stays on the left and
        // grows to push accept to the right edge; otherwise accept comes first in column 0.
        gbc.weightx(1).w(1);
        if (chooser.isCDMode()) {
            gbc.east().fillNone().insets(12, 0, 12, 16).ipadxy(16, 4);
        } else {
            gbc.fillH().insets(4, 4, 4, 4);
        }
        
        dialogPanel.add(cancelButton,
            gbc.xy(chooser.isCDMode() ? 0 : 1, 2));
        
        JButton acceptButton = new JButton(acceptAction);
        if (chooser.isCDMode()) {
            acceptButton.setFont(acceptButton.getFont().deriveFont(Font.BOLD, 13F));
            PaintSource ps = SionUtilities.getPaintSource("GeneralColorChooser.cdAcceptButtonBackgroundPaintSource");
            // Falls back to the built-in gradient when the skin defines no paint source.
            if (ps == null) {
                ps = ACCEPT_BUTTON_BACKGROUND_PAINT_SOURCE;
            }
            acceptButton.putClientProperty("backgroundPaintSource", ps);
            Color fg = UIManager.getColor("CDColorChooser.acceptButtonForeground");
            acceptButton.setForeground(fg != null ? fg : Color.WHITE);
            // Set after cancel was added so only the accept button gets weight 0.
            gbc.weightx(0);
        }
        
        dialogPanel.add(acceptButton,
            gbc.xy(chooser.isCDMode() ? 1 : 0, 2));
        return dialogPanel;
    }
    
    private final JRadioButton backgroundColorRadioButton;
    private final JRadioButton foregroundColorRadioButton;
    private final JColorChooser rgbChooser;
    private final CDColorChooserPanel cdChooserPanel;
    private final JSlider opacitySlider;
    private Color[] selectedColor = new Color[2];
    private Color[] acceptedColor = new Color[2];
    
    public GeneralColorChooser() {
        this(false);
    }
    
    public GeneralColorChooser(boolean dualColorMode) {
        // CD mode can also be switched on through the look and feel even when dualColorMode is
        // false. In that case the CD panel is used, but only for a single color.
        boolean cdMode = dualColorMode ||
            UIManager.getBoolean("CDColorChooser.enabled");
        
        setLayout(new Lameout());
        
        GBCHelper gbc = new GBCHelper();
        
        if (cdMode) {
            setBorder(BorderFactory.createEmptyBorder(15, 16, 16, 16));
        } else {
            setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
        }
        
        ButtonGroup selectColorButtonGroup = new ButtonGroup();
        backgroundColorRadioButton = new JRadioButton(
            CTMessages.getString("GeneralColorChooser.backgroundColorRadioButton"));
        backgroundColorRadioButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // cdChooserPanel is assigned later in this constructor but is final. The null
                // check covers the non-CD case, where it stays null.
                if (cdChooserPanel != null) {
                    cdChooserPanel.setForegroundColorSelected(false);
                }
            }
        });
        selectColorButtonGroup.add(backgroundColorRadioButton);
        Font font = backgroundColorRadioButton.getFont();
        font = font.deriveFont(Font.PLAIN, font.getSize() + 2);
        backgroundColorRadioButton.setFont(font);
        backgroundColorRadioButton.setFocusPainted(false);
        backgroundColorRadioButton.setEnabled(dualColorMode);
        backgroundColorRadioButton.setVisible(dualColorMode);
        add(backgroundColorRadioButton,
            gbc.xy(0, 0).insets(0, 0, 8, 0));
        
        foregroundColorRadioButton = new JRadioButton(
            CTMessages.getString("GeneralColorChooser.foregroundColorRadioButton"));
        foregroundColorRadioButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                if (cdChooserPanel != null) {
                    cdChooserPanel.setForegroundColorSelected(true);
                }
            }
        });
        selectColorButtonGroup.add(foregroundColorRadioButton);
        foregroundColorRadioButton.setFont(font);
        foregroundColorRadioButton.setFocusPainted(false);
        foregroundColorRadioButton.setEnabled(dualColorMode);
        foregroundColorRadioButton.setVisible(dualColorMode);
        add(foregroundColorRadioButton,
            gbc.xy(1, 0));
        
        rgbChooser = new JColorChooser();
        
        if (cdMode) {
            cdChooserPanel = new CDColorChooserPanel(dualColorMode);
            rgbChooser.setChooserPanels(new AbstractColorChooserPanel[] {
                cdChooserPanel });
            cdChooserPanel.setOpaque(false);
            rgbChooser.setOpaque(false);
            setOpaque(false);
            // An empty panel replaces the default preview rather than leaving it out.
            rgbChooser.setPreviewPanel(new JPanel()); // no preview panel
        } else {
            cdChooserPanel = null;
            // A null background makes the chooser inherit the background of its parent.
            rgbChooser.setBackground(null);
        }
        
        add(rgbChooser,
            gbc.xy(0, 1).w(2));
        
        // The color is rebuilt so a plain Color picked in rgbChooser becomes an AlphaColor when
        // the current slot is one. Without AlphaColor, alpha is dropped.
        rgbChooser.getSelectionModel().addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                Color newColor = rgbChooser.getColor();
                newColor = recreateColor(newColor.getRed(), newColor.getGreen(),
                    newColor.getBlue(), newColor.getAlpha());
                updateColor(newColor);
            }
        });
        
        JComponent alphaControlPanel = new JPanel();
        alphaControlPanel.setLayout(new BorderLayout());
        alphaControlPanel.add(
            new JLabel(CTMessages.getString("GeneralColorChooser.opacityLabelText")),
            BorderLayout.WEST);
        
        opacitySlider = new JSlider(0, 255);
        opacitySlider.setValue(255);
        alphaControlPanel.add(opacitySlider, BorderLayout.CENTER);
        add(alphaControlPanel, gbc.xy(0, 2).w(2).fillH());
        
        opacitySlider.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                // Reads the stored slot rather than rgbChooser so that only alpha changes.
                Color color = selectedColor[getCurrentColorIx()];
                updateColor(recreateColor(color.getRed(), color.getGreen(),
                    color.getBlue(), opacitySlider.getValue()));
            }
        });
        
        // Sets up the white default and the slider and CD panel state; the fields must all be
        // assigned by this point.
        setSelectedColor(null); // initial color
    }
    
    /**
     * Returns true if the chooser is dual-color mode
     * and false if the chooser only chooses the background color.
     * @return true if the chooser is in dual-color mode
     * @see #getSelectedForegroundColor getSelectedForegroundColor()
     * @see #getAcceptedForegroundColor getAcceptedForegroundColor()
     */
    public boolean isDualColorMode() {
        // isCDMode is checked first because cdChooserPanel is null outside CD mode.
        return isCDMode() && cdChooserPanel.isDualColorMode();
    }
    
    /**
     * Returns the current selected color of the background
     * @return the current selected color of the background
     */
    public Color getSelectedColor() {
        return selectedColor[0];
    }
    
    /**
     * Sets the current selected background color 
     * @param color the new current selected background color
     */
    public void setSelectedColor(Color color) {
        setSelectedColorForIndex(color, 0);
    }
    
    /**
     * Returns the current selected color of the foreground.
     * If the chooser is not in dual-color mode, the returned
     * value is undefined.
     * @return the current selected color of the foreground
     */
    public Color getSelectedForegroundColor() {
        return selectedColor[1];
    }
    
    /**
     * Sets the current selected foreground color.
     * If the chooser is not in dual-color mode, this method has no effect.
     * @param color the new current selected foreground color
     */
    public void setSelectedForegroundColor(Color color) {
        // Outside dual-color mode slot 1 is left alone, so getSelectedForegroundColor keeps its
        // previous value.
        if (!isDualColorMode()) {
            return;
        }
        
        setSelectedColorForIndex(color, 1);
    }

    /**
     * Returns the accepted color of the background
     * @return the accepted color of the background
     */
    public Color getAcceptedColor() {
        return acceptedColor[0];
    }

    /**
     * Returns the accepted color of the foreground.
     * If the chooser is not in dual-color mode, the returned value is undefined.
     * @return the accepted color of the foreground
     */
    public Color getAcceptedForegroundColor() {
        return acceptedColor[1];
    }
    
    /**
     * Sets the current selected color(s) as accepted color(s)
     */
    public void acceptColors() {
        // Only the slots in use are copied. In single-color mode acceptedColor[1] stays at its
        // previous value, which is null unless set earlier.
        Color[] oldColors = new Color[isDualColorMode() ? 2 : 1];
        
        for (int i = 0; i < oldColors.length; i++) {
            // The old values are kept so the property change events carry the previous accepted
            // color.
            oldColors[i] = acceptedColor[i];
            acceptedColor[i] = selectedColor[i];
        }
        
        // Lets the CD panel record the accepted colors too.
        if (isCDMode()) {
            cdChooserPanel.acceptColors();
        }
        
        firePropertyChange(ACCEPTED_COLOR_PROPERTY,
            oldColors[0], acceptedColor[0]);
        if (isDualColorMode()) {
            firePropertyChange(ACCEPTED_FOREGROUND_COLOR_PROPERTY,
                oldColors[1], acceptedColor[1]);
        }
    }
    
    private boolean isCDMode() {
        return cdChooserPanel != null;
    }
    
    /**
     * Slot 0 is the background and slot 1 the foreground. Slot 1 is only current in dual-color
     * mode while the CD panel has the foreground selected.
     */
    private int getCurrentColorIx() {
        return isDualColorMode() && cdChooserPanel.isForegroundColorSelected()
            ? 1 : 0;
    }
    
    /**
     * Normalizes the color, then stores it in slot colorIx by briefly making that slot the current
     * one. If it differs from the slot the user was editing, the CD panel is switched back
     * afterwards and the old slot's color is pushed to the chooser again, so the visible selection
     * does not change.
     */
    private void setSelectedColorForIndex(Color color, int colorIx) {
        if (color == null) {
            color = Color.WHITE;
        }
        // A translucent color is only kept when it is an AlphaColor; any other translucent color
        // is logged and made opaque, because the opacity slider is only shown for AlphaColor.
        if (!(color instanceof AlphaColor)
            && color.getTransparency() != Transparency.OPAQUE) {
            L.log(Level.WARNING,
                "color parameter is translucent, but not an instance of AlphaColor",
                new Exception("stacktrace"));
            color = new Color(color.getRed(), color.getGreen(), color.getBlue(), 255);
        }
        
        // Taken before any switch, so the original slot can be restored after the store.
        int oldColorIx = getCurrentColorIx();
        // updateColor always writes to getCurrentColorIx(), so the target slot must be made
        // current first. In single-color mode colorIx is always 0 and equals the current index.
        if (isCDMode() && colorIx != oldColorIx) {
            cdChooserPanel.setForegroundColorSelected(colorIx == 1);
        }
        updateColor(color);
        if (isCDMode()) {
            if (colorIx == 0) {
                cdChooserPanel.setInitialColor(color);
            } else {
                cdChooserPanel.setInitialForegroundColor(color);
            }
            // In CD mode without dual-color mode the foreground slot is never current, so there is
            // nothing to restore.
            if (colorIx != oldColorIx && isDualColorMode()) {
                cdChooserPanel.setForegroundColorSelected(oldColorIx == 1);
                // Re-applying the restored slot's color syncs the slider, the radio buttons and
                // rgbChooser back to it. It also fires a property change with the same old and new
                // value, which PropertyChangeSupport drops.
                updateColor(selectedColor[oldColorIx]);
            }
        }
    }
    
    /**
     * Keeps the AlphaColor type of the slot being edited. For a plain Color, alpha is forced to
     * 255, so for example (10, 20, 30, 128) becomes (10, 20, 30, 255).
     */
    private Color recreateColor(int red, int green, int blue, int alpha) {
        if (selectedColor[getCurrentColorIx()] instanceof AlphaColor) {
            return new AlphaColor(red, green, blue, alpha);
        } else {
            return new Color(red, green, blue, 255);
        }
    }
    
    /**
     * The single point that writes selectedColor. The slider, the radio buttons, rgbChooser and
     * the CD panel are all synced from here, and the selected-color property change is fired.
     */
    private void updateColor(Color color) {
        Color oldColor = selectedColor[getCurrentColorIx()];
        selectedColor[getCurrentColorIx()] = color;
        
        if (isDualColorMode()) {
            if (cdChooserPanel.isForegroundColorSelected()) {
                foregroundColorRadioButton.setSelected(true);
            } else {
                backgroundColorRadioButton.setSelected(true);
            }
        }
        
        boolean hasAlphaColor = false;
        // The opacity row is shown if either slot holds an AlphaColor, even when the current one
        // does not; in that case the slider is shown but disabled.
        for (Color selected : selectedColor) {
            hasAlphaColor |= selected instanceof AlphaColor;
        }
        
        if (isCDMode()) {
            opacitySlider.getParent().setVisible(hasAlphaColor);
        } else {
            // Outside CD mode the row is only shown on Java runtimes older than 1.7.0.
            opacitySlider.getParent().setVisible(
                hasAlphaColor && !Util.isJavaVersionAtLeast(1, 7, 0));
        }
        opacitySlider.setEnabled(color instanceof AlphaColor);
        // setValue re-enters the opacity listener when the value changes. The listener rebuilds
        // the same color from the slot just written, so the resulting recursion stops after one
        // round.
        opacitySlider.setValue(color.getAlpha());
        // Like the slider, this can re-enter the selection listener, which rebuilds an equal color
        // and ends the cycle.
        rgbChooser.setColor(color);
        
        if (isDualColorMode()) {
            cdChooserPanel.updateChooser();
        }
        
        firePropertyChange(
            (getCurrentColorIx() == 0 ? SELECTED_COLOR_PROPERTY
            : SELECTED_FOREGROUND_COLOR_PROPERTY),
            oldColor, selectedColor[getCurrentColorIx()]);
    }
}
