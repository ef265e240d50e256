/*
 * Integer percentage spinner from 0 to 99 whose text field commits typed text before any value is
 * read or written. Arrow keys step by 5, shift-arrows by 10 and ctrl-arrows by 1, all clamped to
 * that range. The field's focus traversal keys are re-bound as actions. These actions record
 * whether focus left forwards or backwards before moving it, and callers read that through
 * getLastFocusDirection.
 */
package de.lorvivia.xtpclient.orderentry;

import de.lorvivia.clienttoolkit.NumericFormatter;

import java.awt.AWTKeyStroke;
import java.awt.KeyboardFocusManager;
import java.awt.event.ActionEvent;
import java.text.ParseException;
import java.util.Collections;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JFormattedTextField;
import javax.swing.JSpinner;
import javax.swing.KeyStroke;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;
import javax.swing.plaf.SpinnerUI;
import javax.swing.text.DefaultFormatterFactory;
import javax.swing.text.Document;

@SuppressWarnings("serial")
public class OrderPercentageSpinner extends JSpinner {

    private static final Logger L =
            Logger.getLogger(OrderPercentageSpinner.class.getName());

    /**
     * Step used by the plain arrow keys and spinner buttons.
     */
    private static final int PERCSTEP = 5;

    private static final class OPSModel extends SpinnerNumberModel {
        public OPSModel() {
            super(0, 0, 99, PERCSTEP);
        }

        /**
         * Called by the modifier-key actions below. Example: value 95 with step 10 gives 99, and 3
         * with step -10 gives 0.
         */
        void add(int step) {
            Number n = (Number) getValue();
            // SpinnerNumberModel.setValue does not enforce the range 0 to 99, so the stepped
            // value is clamped to the model bounds here.
            setValue(Math.max(((Number) getMinimum()).intValue(),
                    Math.min(((Number) getMaximum()).intValue(), n.intValue() + step)));
        }
    }

    // 0 until a traversal key was used, then SwingConstants.NEXT or PREVIOUS
    private int lastFocusDirection;

    public OrderPercentageSpinner() {
        super(new OrderPercentageSpinner.OPSModel());
        JFormattedTextField tf = getTextField();

        JFormattedTextField.AbstractFormatter formatter =
                new NumericFormatter(Integer.class);
        // The factory uses this one formatter for display, edit and null states alike.
        DefaultFormatterFactory factory = new DefaultFormatterFactory(formatter);
        tf.setFormatterFactory(factory);

        Document d = tf.getDocument();
        d.addDocumentListener(new AutoCommitDocumentListener(tf));

        // New map whose parent is the field's own map, so the four modifier bindings are added
        // while every existing binding still resolves.
        InputMap imap = new InputMap();
        imap.setParent(tf.getInputMap(JComponent.WHEN_FOCUSED));
        imap.put(KeyStroke.getKeyStroke("shift UP"), "shiftInc");
        imap.put(KeyStroke.getKeyStroke("shift DOWN"), "shiftDec");
        imap.put(KeyStroke.getKeyStroke("ctrl UP"), "ctrlInc");
        imap.put(KeyStroke.getKeyStroke("ctrl DOWN"), "ctrlDec");
        tf.setInputMap(JComponent.WHEN_FOCUSED, imap);

        // Likewise chained to the field's action map so existing actions keep working.
        ActionMap amap = new ActionMap();
        amap.setParent(tf.getActionMap());
        amap.put("shiftInc", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent ae) {
                OPSModel model =
                        (OPSModel) OrderPercentageSpinner.this.getModel();
                model.add(10);
            }
        });
        amap.put("shiftDec", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent ae) {
                OPSModel model =
                        (OPSModel) OrderPercentageSpinner.this.getModel();
                model.add(-10);
            }
        });
        amap.put("ctrlInc", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent ae) {
                OPSModel model =
                        (OPSModel) OrderPercentageSpinner.this.getModel();
                model.add(1);
            }
        });
        amap.put("ctrlDec", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent ae) {
                OPSModel model =
                        (OPSModel) OrderPercentageSpinner.this.getModel();
                model.add(-1);
            }
        });
        amap.put("focusFwd", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent ae) {
                // Records the direction before asking the focus manager to move focus away from
                // the text field.
                lastFocusDirection = SwingConstants.NEXT;
                KeyboardFocusManager.getCurrentKeyboardFocusManager().
                        focusNextComponent(tf);
            }
        });
        amap.put("focusBackwd", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent ae) {
                lastFocusDirection = SwingConstants.PREVIOUS;
                KeyboardFocusManager.getCurrentKeyboardFocusManager().
                        focusPreviousComponent(tf);
            }
        });
        tf.setActionMap(amap);

        // Each forward traversal key is converted to a KeyStroke, which InputMap requires, and
        // bound to focusFwd. The set is read before it is emptied, since clearing it first would
        // leave nothing to bind.
        for (AWTKeyStroke aks : tf.getFocusTraversalKeys(
                KeyboardFocusManager.FORWARD_TRAVERSAL_KEYS))
        {
            KeyStroke ks = KeyStroke.getKeyStroke(aks.getKeyCode(),
                    aks.getModifiers(),
                    aks.isOnKeyRelease());
            imap.put(ks, "focusFwd");
        }
        // With an empty traversal set the focus manager no longer consumes these keys itself, so
        // they reach the input map bindings.
        Set<AWTKeyStroke> emptySet = Collections.emptySet();
        tf.setFocusTraversalKeys(KeyboardFocusManager.FORWARD_TRAVERSAL_KEYS,
                emptySet);

        // Backward traversal keys get the same treatment, bound to focusBackwd.
        for (AWTKeyStroke aks : tf.getFocusTraversalKeys(
                KeyboardFocusManager.BACKWARD_TRAVERSAL_KEYS))
        {
            KeyStroke ks = KeyStroke.getKeyStroke(aks.getKeyCode(),
                    aks.getModifiers(),
                    aks.isOnKeyRelease());
            imap.put(ks, "focusBackwd");
        }
        tf.setFocusTraversalKeys(KeyboardFocusManager.BACKWARD_TRAVERSAL_KEYS,
                emptySet);
    }

    public JFormattedTextField getTextField() {
        // Assumes the editor is a NumberEditor, which JSpinner creates for a number model; any
        // other editor fails this cast.
        JSpinner.NumberEditor ne = (NumberEditor) getEditor();
        return ne.getTextField();
    }

    /**
     * Requests focus to the text field of the Spinner
     */
    @Override
    public boolean requestFocusInWindow() {

        JSpinner.NumberEditor ne = (NumberEditor) getEditor();
        return ne.getTextField().requestFocusInWindow();
    }

    @Override
    public void setUI(SpinnerUI ui) {

        super.setUI(ui);
    }

    public void selectAll() {
        JSpinner.NumberEditor ne = (NumberEditor) getEditor();
        ne.getTextField().selectAll();
    }

    @Override
    public Object getValue() {
        try {
            // Commits pending text first so a value typed but not yet committed is returned; if
            // the text does not parse, the failure is logged and the last committed value is
            // returned.
            commitEdit();
        } catch (ParseException e1) {
            L.log(Level.WARNING, "THROW", e1);
        }

        return super.getValue();
    }

    @Override
    public void setValue(Object value) {
        try {
            // A parse failure is only logged; the new value is still set.
            commitEdit();
        } catch (ParseException e) {
            L.log(Level.WARNING, "THROW", e);
        }
        super.setValue(value);
    }

    public void setPercentage(int percentage) {
        setValue(percentage);
        // Selecting the whole text lets the next keystroke replace the shown number.
        selectAll();
    }

    public int getPercentage() {
        try {
            // Returns -1 when reading fails, for example if the value is not a Number.
            return ((Number) getValue()).intValue();
        } catch (Exception e) {
            return -1;
        }
    }

    public void resetValue() {
        setValue(0);
        // SpinnerNumberModel fires only when the value changes, so this explicit fire notifies
        // listeners even when the value was already 0.
        fireStateChanged();
    }

    @Override
    public void setName(String name) {
        super.setName(name);

        NumberEditor ne = (NumberEditor) super.getEditor();
        // The editor's text field is named after the spinner with a _tf suffix.
        ne.getTextField().setName(name + "_tf");
    }

    /**
     * Returns the direction (SwingConstants.NEXT or SwingConstants.PREVIOUS)
     * in which the focus was last moved out of the text field by a focus
     * traversal key.
     */
    public int getLastFocusDirection() {
        return lastFocusDirection;
    }
}
