package de.lorvivia.niftywindow;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.UIManager;
import javax.swing.text.AbstractDocument;
import javax.swing.text.DocumentFilter;

/**
 * An option pane shown in {@link NiftyDialog}s. The static show methods work like those of
 * {@link JOptionPane} of the same name; their last argument is the name given to the dialog.
 * All dialogs are modal and block until the user has answered or closed them.
 */
public class NiftyOptionPane extends JOptionPane {

    public NiftyOptionPane(Object message, int messageType, int optionType, Icon icon, Object[] options, Object initialValue) {
        super(message, messageType, optionType, icon, options, initialValue);
    }

    /**
     * An information message titled with the look and feel's message dialog title.
     */
    public static void showMessageDialog(Component parentComponent, Object message, String name) {
        // The title is the look and feel's string in the default locale.
        showMessageDialog(parentComponent, message,
                UIManager.getString("OptionPane.messageDialogTitle", JComponent.getDefaultLocale()),
                INFORMATION_MESSAGE, name);
    }

    public static void showMessageDialog(Component parentComponent, Object message, String title, int messageType, String name) {
        // DEFAULT_OPTION gives a single OK button.
        showOptionDialog(parentComponent, message, title, DEFAULT_OPTION, messageType, null, null, null, name);
    }

    /**
     * Asks a question; returns the chosen option, e.g. YES_OPTION, or CLOSED_OPTION.
     */
    public static int showConfirmDialog(Component parentComponent, Object message, String title, int optionType, String name) {
        return showConfirmDialog(parentComponent, message, title, optionType, QUESTION_MESSAGE, name);
    }

    public static int showConfirmDialog(Component parentComponent, Object message, String title, int optionType, int messageType, String name) {
        return showConfirmDialog(parentComponent, message, title, optionType, messageType, null, name);
    }

    public static int showConfirmDialog(Component parentComponent, Object message, String title, int optionType, int messageType, Icon icon, String name) {
        return showOptionDialog(parentComponent, message, title, optionType, messageType, icon, null, null, name);
    }

    /**
     * Shows the given options, or the buttons of the option type when options is null. Returns
     * the index of the chosen option, or with null options the chosen option type value, and
     * CLOSED_OPTION when the dialog was closed without a choice.
     */
    public static int showOptionDialog(Component parentComponent, Object message, String title, int optionType, int messageType,
            Icon icon, Object[] options, Object initialValue, String name) {
        NiftyOptionPane pane = new NiftyOptionPane(message, messageType, optionType, icon, options, initialValue);
        pane.showDialog(parentComponent, title, name);

        Object selectedValue = pane.getValue();
        // Null is set by windowClosing, so closing the window counts as no choice.
        if (selectedValue == null) {
            return CLOSED_OPTION;
        }
        if (options == null) {
            // Without options the value is the pressed button's option type as an Integer, e.g.
            // YES_OPTION; any other value counts as closed.
            return selectedValue instanceof Integer ? ((Integer) selectedValue).intValue() : CLOSED_OPTION;
        }
        for (int i = 0; i < options.length; i++) {
            // Matched by equals, so of two equal options the first index is returned.
            if (options[i].equals(selectedValue)) {
                return i;
            }
        }
        // A value not among the options, such as UNINITIALIZED_VALUE left when the dialog was
        // hidden without a choice, counts as closed.
        return CLOSED_OPTION;
    }

    /**
     * Asks for a text, titled with the look and feel's input dialog title; returns null when the
     * user cancels.
     */
    public static String showInputDialog(Component parentComponent, Object message, Object initialSelectionValue, String name) {
        return showInputDialog(parentComponent, message,
                UIManager.getString("OptionPane.inputDialogTitle", JComponent.getDefaultLocale()),
                initialSelectionValue, name);
    }

    public static String showInputDialog(Component parentComponent, Object message, String title, Object initialSelectionValue, String name) {
        return showInput(parentComponent, message, title, QUESTION_MESSAGE, initialSelectionValue, null, name);
    }

    public static String showInputDialog(Component parentComponent, Object message, String title, int messageType, String name) {
        return showInput(parentComponent, message, title, messageType, null, null, name);
    }

    /**
     * Like showInputDialog, but the typed text passes the filter, e.g. one limiting length and
     * characters.
     */
    public static String showFilteredInputDialog(Component parentComponent, Object message, String title, DocumentFilter filter,
            String initialValue, String name) {
        return showInput(parentComponent, message, title, QUESTION_MESSAGE, initialValue, filter, name);
    }

    private static String showInput(Component parentComponent, Object message, String title, int messageType,
            Object initialSelectionValue, DocumentFilter filter, String name) {
        NiftyOptionPane pane = new NiftyOptionPane(message, messageType, OK_CANCEL_OPTION, null, null, null);
        pane.setWantsInput(true);
        pane.setInitialSelectionValue(initialSelectionValue);
        // The UI builds the input field anew on each of the changes above, so it is looked up last.
        if (filter != null) {
            JTextField inputField = findTextField(pane);
            // Only AbstractDocument takes a DocumentFilter; with another document type the text
            // goes unfiltered.
            if (inputField != null && inputField.getDocument() instanceof AbstractDocument) {
                ((AbstractDocument) inputField.getDocument()).setDocumentFilter(filter);
            }
        }
        pane.showDialog(parentComponent, title, name);

        Object value = pane.getInputValue();
        // Cancel or closing leaves the input value unset, which becomes null; OK stores the
        // field's text.
        return value == UNINITIALIZED_VALUE ? null : (String) value;
    }

    private static JTextField findTextField(Container container) {
        // Depth first in component order, so the first text field found is returned.
        for (Component c : container.getComponents()) {
            if (c instanceof JTextField) {
                return (JTextField) c;
            }
            if (c instanceof Container) {
                JTextField field = findTextField((Container) c);
                if (field != null) {
                    return field;
                }
            }
        }
        return null;
    }

    /**
     * Shows this pane in a modal dialog and returns once it is closed; the answer is then in
     * getValue and getInputValue.
     */
    private void showDialog(Component parentComponent, String title, String name) {
        // The pane takes its orientation from the parent, or from the root frame when there is no
        // parent.
        setComponentOrientation((parentComponent == null ? getRootFrame() : parentComponent).getComponentOrientation());
        NiftyDialog dialog = createNiftyDialog(parentComponent, title, name);
        // Selected once before showing and again on the first focus gain, when the focus can
        // actually land.
        selectInitialValue();
        // Blocks until the dialog is hidden, since it is modal.
        dialog.setVisible(true);
        // Disposing fires windowClosed, which detaches the listener and this pane from the dialog.
        dialog.dispose();
    }

    /**
     * Builds the dialog the way JOptionPane.createDialog does: a chosen value hides the dialog,
     * closing the window sets the value to null, and each showing starts without a value.
     */
    private NiftyDialog createNiftyDialog(Component parentComponent, String title, String name) {
        final NiftyDialog dialog = NiftyDialog.createDialog(NiftyUtilities.getFrameOrDialogForComponent(parentComponent), title, true);
        dialog.setName(name);
        dialog.setComponentOrientation(getComponentOrientation());
        Container contentPane = dialog.getContentPane();
        contentPane.setLayout(new BorderLayout());
        contentPane.add(this, BorderLayout.CENTER);
        dialog.setResizable(false);
        // Packing after the pane is added sizes the dialog to it; placing it afterwards centers by
        // the final size.
        dialog.pack();
        dialog.setLocationRelativeTo(parentComponent);

        final PropertyChangeListener listener = new PropertyChangeListener() {
            @Override
            public void propertyChange(PropertyChangeEvent event) {
                // Null from windowClosing and UNINITIALIZED_VALUE from the reset on showing must
                // not hide the dialog here; the close operation hides it on closing.
                if (dialog.isVisible() && VALUE_PROPERTY.equals(event.getPropertyName())
                        && event.getNewValue() != null && event.getNewValue() != UNINITIALIZED_VALUE) {
                    dialog.setVisible(false);
                }
            }
        };
        WindowAdapter adapter = new WindowAdapter() {
            private boolean gotFocus = false;

            @Override
            public void windowClosing(WindowEvent we) {
                setValue(null);
            }

            @Override
            public void windowClosed(WindowEvent we) {
                removePropertyChangeListener(listener);
                // Removes this pane from the disposed dialog so it is not kept inside it.
                dialog.getContentPane().removeAll();
            }

            @Override
            public void windowGainedFocus(WindowEvent we) {
                // Only the first focus selects the initial value, so later ones keep the user's.
                if (!gotFocus) {
                    selectInitialValue();
                    gotFocus = true;
                }
            }
        };
        dialog.addWindowListener(adapter);
        dialog.addWindowFocusListener(adapter);
        dialog.addComponentListener(new ComponentAdapter() {
            @Override
            public void componentShown(ComponentEvent ce) {
                // Each showing starts without a value, so an earlier answer cannot end this one at
                // once.
                setValue(UNINITIALIZED_VALUE);
            }
        });
        addPropertyChangeListener(listener);
        return dialog;
    }
}
