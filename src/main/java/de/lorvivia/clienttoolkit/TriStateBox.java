package de.lorvivia.clienttoolkit;

import javax.swing.Icon;
import javax.swing.JCheckBox;
import javax.swing.JToggleButton;

/**
 * The partial state is stored as the model's rollover flag combined with not selected, so ordinary
 * rollover cannot be shown for this box.
 */
public class TriStateBox extends JCheckBox {

    /**
     * TRISTATE_OFF means, that the checkbox is not selected
     *
     * @see #setTriState(int)
     * @see #getTriState()
     */
    public static final int TRISTATE_OFF = -1;
    /**
     * TRISTATE_PARTIAL means, that the checkbox is in a undefined/half selected/??? state
     *
     * @see #setTriState(int)
     * @see #getTriState()
     */
    public static final int TRISTATE_PARTIAL = 0;
    /**
     * TRISTATE_ON means, that the checkbox is definetely selected
     *
     * @see #setTriState(int)
     * @see #getTriState()
     */
    public static final int TRISTATE_ON = 1;

    private boolean partialUserSettable = true;

    public TriStateBox() {
        setModel(new TriStateModel());
    }

    public TriStateBox(String text, Icon icon, boolean selected) {
        super(text, icon, selected);
        setModel(new TriStateModel());
        setSelected(selected);
    }

    public class TriStateModel extends JToggleButton.ToggleButtonModel {

        @Override
        public void setSelected(boolean b) {
            // On user toggle with partialUserSettable: off goes to partial (rollover set), and
            // partial goes to off. Without it, partial becomes whatever was requested with
            // rollover cleared.
            if (b != isSelected()) {
                if (isRollover()) {
                    setRollover(false);
                    if (partialUserSettable) {
                        super.setSelected(false);
                    } else {
                        super.setSelected(b);
                    }
                    return;
                }
                if (!b && partialUserSettable) {
                    setRollover(true);
                    super.setSelected(false); // NOT b
                    return;
                }
            }
            super.setSelected(b);
        }

        @Override
        public void setRollover(boolean b) {
            // Unlike the default implementation, this does not ignore disabled state, so partial
            // can be set while disabled.
            if (isRollover() == b) {
                return;
            }
            if (b) {
                stateMask |= ROLLOVER;
            } else {
                stateMask &= ~ROLLOVER;
            }
            fireStateChanged();
        }

        public void setTriState(int triState) {
            switch (triState) {
                case TRISTATE_OFF:
                    setRollover(false);
                    super.setSelected(false);
                    break;
                case TRISTATE_PARTIAL:
                    setRollover(true);
                    super.setSelected(false);
                    break;
                case TRISTATE_ON:
                    setRollover(false);
                    super.setSelected(true);
                    break;
            }
        }
    }

    public void setPartialUserSettable(boolean s) {
        partialUserSettable = s;
    }

    /**
     * Use this method to set the state to one of the tristate-states:
     * on, partial, off. The correct constants are given in this class.
     *
     * @param triState The state to set the box to. Use the corresponding state-constants
     *                 given in this class.
     * @see #getTriState()
     */
    public void setTriState(int triState) {
        TriStateModel m = (TriStateModel) getModel();
        m.setTriState(triState);
    }

    /**
     * @see javax.swing.Component#setEnabled(boolean)
     */
    @Override
    public void setEnabled(boolean b) {
        boolean resetRollover = false;
        // Disabling clears rollover in the base class, which would lose the partial state, so it
        // is restored afterwards.
        if (!b && model.isRollover()) {
            resetRollover = true;
        }
        super.setEnabled(b);
        if (resetRollover) {
            model.setRollover(true);
        }
    }

    /**
     * Use this method to find out what state the box is in.
     *
     * @return One of the states defined in this clss: TRISTATE_ON, TRISTATE_PARTIAL, TRISTATE_OFF
     * @see #setTriState(int)
     */
    public int getTriState() {
        TriStateModel m = (TriStateModel) getModel();
        // Rollover is checked first because partial is stored as rollover plus not selected.
        if (m.isRollover()) {
            return TRISTATE_PARTIAL;
        } else if (m.isSelected()) {
            return TRISTATE_ON;
        } else {
            return TRISTATE_OFF;
        }
    }
}
