/*
 * A spinner for an integer order size whose model steps by the instrument's size step and snaps
 * each result down to a multiple of that step. Shift plus an arrow key moves by ten steps, and
 * ctrl plus an arrow key moves by the lot size. getValue and setValue commit any pending text
 * before they touch the model. The field's focus traversal keys are rebound as actions that record
 * the direction before moving focus, and callers read that direction with getLastFocusDirection.
 * Until setInstrumentExchange is called, the size step and the lot size are both 1.
 */
package de.lorvivia.xtpclient.orderentry;

import de.lorvivia.clienttoolkit.NumericFormatter;
import de.lorvivia.xtpclient.InstrumentExchange;
import de.lorvivia.xtpclient.XTPEnvironment;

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
import javax.swing.InputVerifier;
import javax.swing.JComponent;
import javax.swing.JFormattedTextField;
import javax.swing.JSpinner;
import javax.swing.KeyStroke;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;
import javax.swing.plaf.SpinnerUI;
import javax.swing.text.DefaultFormatterFactory;

public class OrderSizeSpinner extends JSpinner {
	private static final Logger logger = Logger.getLogger(OrderSizeSpinner.class.getName());

	/**
	 * Model starts at 100 and is bounded to 0..Integer.MAX_VALUE. Its own step of 50 is bypassed,
	 * because getNextValue and getPreviousValue are overridden to use getSizeStep.
	 */
	private static final class OSModel extends SpinnerNumberModel {
		private final XTPEnvironment environment;

		private InstrumentExchange instrumentExchange;

		public OSModel(XTPEnvironment environment) {
			super(100, 0, Integer.MAX_VALUE, 50);
			this.environment = environment;
		}

		public void setInstrumentExchange(InstrumentExchange instrumentExchange) {
			this.instrumentExchange = instrumentExchange;
		}

		/**
		 * Unlike getNextValue, this writes the stepped value into the model at once.
		 */
		private void add(int delta) {
			int value = (Integer) getValue();
			value = addValue(value, delta);
			setValue(value);
		}

		private int addValue(int base, int delta) {
			// Integer division truncates toward zero, so the sum is cut to a multiple of the
			// delta's size. From 130 with delta 50: 180/50*50 = 150. With delta -50: 80/-50*-50 =
			// 50. The delta is never zero, because both step helpers return at least 1.
			base = (base + delta) / delta * delta;
			// A result of zero or less, including a sum that overflowed past Integer.MAX_VALUE
			// into negatives, is replaced by the lot size, so stepping down never reaches 0.
			if (base <= 0) {
				base = getLotSize();
			}
			return base;
		}

		private int getSizeStep() {
			if (instrumentExchange == null) {
				return 1;
			}
			// The size group from the environment decides the step, and a non-positive step falls
			// back to 1.
			int sizeStep = environment.getSizeGroup(instrumentExchange).getSizeStep();
			if (sizeStep <= 0) {
				return 1;
			}
			return sizeStep;
		}

		private int getLotSize() {
			if (instrumentExchange == null) {
				return 1;
			}
			int lotSize = instrumentExchange.getExchange().getLotSize();
			if (lotSize <= 0)
				return 1;
			else {
				return lotSize;
			}
		}

		/**
		 * Only computes the candidate; JSpinner applies it through setValue. getPreviousValue does
		 * the same downward.
		 */
		public Object getNextValue() {
			int currentVal = (Integer) getValue();

			currentVal = addValue(currentVal, getSizeStep());

			return currentVal;
		}

		public Object getPreviousValue() {
			int currentVal = (Integer) getValue();

			currentVal = addValue(currentVal, -getSizeStep());

			return currentVal;
		}
	}

	/**
	 * Holds SwingConstants.NEXT or PREVIOUS once a traversal action has run, and 0 before that.
	 */
	private int lastFocusDirection;

	@SuppressWarnings("unchecked")
	public OrderSizeSpinner(final XTPEnvironment environment, InputVerifier verifier) {
		super(new OSModel(environment));
		JFormattedTextField tf = getTextField();
		if (verifier != null)
			tf.setInputVerifier(verifier);

		JFormattedTextField.AbstractFormatter formatter = new NumericFormatter(Integer.class);
		DefaultFormatterFactory factory = new DefaultFormatterFactory(formatter);
		tf.setFormatterFactory(factory);

		tf.getDocument().addDocumentListener(new AutoCommitDocumentListener(tf));

		// special keys for inc/decrement
		InputMap imap = new InputMap();
		// Chaining to the field's existing map keeps the default bindings while the four modifier
		// keystrokes are added on top.
		imap.setParent(tf.getInputMap(JComponent.WHEN_FOCUSED));
		imap.put(KeyStroke.getKeyStroke("shift UP"), "shiftInc");
		imap.put(KeyStroke.getKeyStroke("shift DOWN"), "shiftDec");
		imap.put(KeyStroke.getKeyStroke("ctrl UP"), "ctrlInc");
		imap.put(KeyStroke.getKeyStroke("ctrl DOWN"), "ctrlDec");
		tf.setInputMap(JComponent.WHEN_FOCUSED, imap);

		ActionMap amap = new ActionMap();
		amap.setParent(tf.getActionMap());
		amap.put("shiftInc", new AbstractAction() {
			public void actionPerformed(ActionEvent ae) {
				// The cast holds only while the OSModel installed by the constructor stays the
				// model. Replacing it through setModel would make these actions throw.
				OSModel model = (OSModel) getModel();
				model.add(model.getSizeStep() * 10);
			}
		});
		amap.put("shiftDec", new AbstractAction() {
			public void actionPerformed(ActionEvent ae) {
				OSModel model = (OSModel) getModel();
				model.add(model.getSizeStep() * -10);
			}
		});
		amap.put("ctrlInc", new AbstractAction() {
			public void actionPerformed(ActionEvent ae) {
				OSModel model = (OSModel) getModel();
				model.add(model.getLotSize());
			}
		});
		amap.put("ctrlDec", new AbstractAction() {
			public void actionPerformed(ActionEvent ae) {
				OSModel model = (OSModel) getModel();
				model.add(-model.getLotSize());
			}
		});

		// special forward/backward tab keys
		amap.put("focusFwd", new AbstractAction() {
			public void actionPerformed(ActionEvent ae) {
				lastFocusDirection = SwingConstants.NEXT;
				KeyboardFocusManager.getCurrentKeyboardFocusManager().focusNextComponent(tf);
			}
		});
		amap.put("focusBackwd", new AbstractAction() {
			public void actionPerformed(ActionEvent ae) {
				lastFocusDirection = SwingConstants.PREVIOUS;
				KeyboardFocusManager.getCurrentKeyboardFocusManager().focusPreviousComponent(tf);
			}
		});
		tf.setActionMap(amap);

		// forward traverse keys manually added
		for (AWTKeyStroke aks: tf.getFocusTraversalKeys(KeyboardFocusManager.FORWARD_TRAVERSAL_KEYS)) {
			KeyStroke ks = KeyStroke.getKeyStroke(aks.getKeyCode(), aks.getModifiers(), aks.isOnKeyRelease());
			imap.put(ks, "focusFwd");
		}
		Set<AWTKeyStroke> emptySet = Collections.emptySet();
		tf.setFocusTraversalKeys(KeyboardFocusManager.FORWARD_TRAVERSAL_KEYS, emptySet);
		// backward traverse keys manually added
		for (AWTKeyStroke aks: tf.getFocusTraversalKeys(KeyboardFocusManager.BACKWARD_TRAVERSAL_KEYS)) {
			KeyStroke ks = KeyStroke.getKeyStroke(aks.getKeyCode(), aks.getModifiers(), aks.isOnKeyRelease());
			imap.put(ks, "focusBackwd");
		}
		tf.setFocusTraversalKeys(KeyboardFocusManager.BACKWARD_TRAVERSAL_KEYS, emptySet);
	}

	public JFormattedTextField getTextField() {
		return ((NumberEditor) getEditor()).getTextField();
	}

	public void setInstrumentExchange(InstrumentExchange instrumentExchange) {
		OSModel model = (OSModel) getModel();
		model.setInstrumentExchange(instrumentExchange);
	}

	@Override
	public boolean requestFocusInWindow() {
		final NumberEditor ne = (NumberEditor) getEditor();
		return ne.getTextField().requestFocusInWindow();
	}

	@Override
	public void setUI(SpinnerUI ui) {
		super.setUI(ui);
		// Each time a UI is installed, listeners get an "arrowsShown" change from true to false.
		firePropertyChange("arrowsShown", true, false);
	}

	public void selectAll() {
		NumberEditor ne = (NumberEditor) getEditor();
		ne.getTextField().selectAll();
	}

	/**
	 * Text that was typed but not yet committed is parsed first. On a parse error it is logged and
	 * the last model value is returned.
	 */
	public Object getValue() {
		try {
			commitEdit();
		} catch (ParseException e) {
			logger.log(Level.WARNING, "THROW", e);
		}
		return super.getValue();
	}

	public void setValue(Object value) {
		try {
			commitEdit();
		} catch (ParseException e) {
			logger.log(Level.WARNING, "THROW", e);
		}
		super.setValue(value);
	}

	/**
	 * Also selects all text, so the next keystroke replaces the new value.
	 */
	public void setValue(int i) {
		setValue(Integer.valueOf(i));
		selectAll();
	}

	/**
	 * Any failure while reading or converting the value yields -1.
	 */
	public int getSizeAsInt() {
		try {
			return ((Number) getValue()).intValue();
		} catch (Exception e) {
			return -1;
		}
	}

	public void resetValue() {
		// The model fires only when the value actually changes, so the explicit fireStateChanged
		// notifies listeners even if the value was already 0.
		setValue(Integer.valueOf(0));
		fireStateChanged();
	}

	@Override
	public void setName(String name) {
		super.setName(name);
		((NumberEditor) super.getEditor()).getTextField().setName(name + "_tf");
	}

	public int getLastFocusDirection() {
		return lastFocusDirection;
	}
}
