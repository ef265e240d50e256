/*
 * Formats Number cell values through a DecimalFormat that is built lazily, using configurable
 * fraction digits and grouping, with optional zero hiding and a percent suffix. It also supplies a
 * property editor panel for changing these settings. The style-based constructor reads each
 * setting from the cell style for a style and column ID and falls back to the supplied defaults.
 * The nested editor builds its Swing panel on demand, copies the formatting's settings into its
 * controls, and writes the control values back in updateFormatting. Settings are saved to and
 * loaded from element attributes. With noFraction the minimum digit count is forced to 0, and the
 * fraction controls are hidden and never written back.
 */
package de.lorvivia.xtpclient.table;

import de.lorvivia.clienttoolkit.table.GeneralTableCellFormatting;
import de.lorvivia.toolkit.UElement;
import de.lorvivia.xtpclient.XTPMain;

import java.awt.FlowLayout;
import java.beans.PropertyEditorManager;
import java.text.DecimalFormat;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class NumberCellFormatting extends GeneralTableCellFormatting {

	static {
		// Runs when the class is initialized and registers NumberFormattingEditor with the
		// java.beans PropertyEditorManager as the editor for this class.
		PropertyEditorManager.registerEditor(NumberCellFormatting.class, NumberFormattingEditor.class);
	}

	public static final boolean DEFAULT_GROUPING_USED = false;
	/**
	 * Both spinners are bounded to the range 0 to 9. The defaults are the spinners' starting
	 * values and the settings the no-arg constructor uses.
	 */
	public static final int ALLOWED_FRACTION_MIN_DIGITS = 0;
	public static final int DEFAULT_FRACTION_MIN_DIGITS = 2;
	public static final int DEFAULT_FRACTION_MAX_DIGITS = 6;
	public static final int ALLOWED_FRACTION_MAX_DIGITS = 9;
	public static final boolean DEFAULT_HIDE_ZERO = false;

	public static class NumberFormattingEditor extends DefaultFormattingEditor {
		private JPanel swingComponent;
		private JSpinner fractionMinDigitsSpinner, fractionMaxDigitsSpinner;
		private JPanel fractionDigitsPanel;
		private JCheckBox grouping;
		/**
		 * Tracks whether fractionDigitsPanel currently sits inside swingComponent, so it is never
		 * added or removed twice.
		 */
		private boolean fractionSpinnersAdded = false;

		private void ensureFractionSpinners() {
			// The spinners are built only once; later calls return here because the panel already
			// exists.
			if (fractionDigitsPanel != null)
				return;
			fractionDigitsPanel = new JPanel();
			((FlowLayout)fractionDigitsPanel.getLayout()).setVgap(0);
			fractionMinDigitsSpinner = new JSpinner(new SpinnerNumberModel(DEFAULT_FRACTION_MIN_DIGITS, ALLOWED_FRACTION_MIN_DIGITS, ALLOWED_FRACTION_MAX_DIGITS, 1));
			fractionMinDigitsSpinner.addChangeListener(new ChangeListener() {
				@Override
				public void stateChanged(ChangeEvent e) {
					int min = (Integer)fractionMinDigitsSpinner.getValue(), max = (Integer)fractionMaxDigitsSpinner.getValue();
					// Keeps min at or below max by raising max. For example, min 7 with max 6 sets
					// max to 7. The other spinner's listener then sees min equal to max and
					// changes nothing more.
					if (min > max)
						fractionMaxDigitsSpinner.setValue(min);
					firePropertyChanged("fractionMinDigits", Boolean.TRUE, Boolean.FALSE); //$NON-NLS-1$
				}
			});
			fractionDigitsPanel.add(new JLabel("Fraction minimum digits:")); //$NON-NLS-1$
			fractionDigitsPanel.add(fractionMinDigitsSpinner);
			fractionMaxDigitsSpinner = new JSpinner(new SpinnerNumberModel(DEFAULT_FRACTION_MAX_DIGITS, ALLOWED_FRACTION_MIN_DIGITS, ALLOWED_FRACTION_MAX_DIGITS, 1));
			fractionMaxDigitsSpinner.addChangeListener(new ChangeListener() {
				@Override
				public void stateChanged(ChangeEvent e) {
					int min = (Integer)fractionMinDigitsSpinner.getValue(), max = (Integer)fractionMaxDigitsSpinner.getValue();
					// The mirror rule lowers min instead. For example, max 1 with min 2 sets min
					// to 1.
					if (max < min)
						fractionMinDigitsSpinner.setValue(max);
					firePropertyChanged("fractionMaxDigits", Boolean.TRUE, Boolean.FALSE); //$NON-NLS-1$
				}
			});
			fractionDigitsPanel.add(new JLabel("Fraction maximum digits:")); //$NON-NLS-1$
			fractionDigitsPanel.add(fractionMaxDigitsSpinner);
		}

		private void showFractionDigitsPanel(boolean show) {
			// Adds or removes the panel only when its state actually changes, so repeated calls do
			// nothing.
			if (show && !fractionSpinnersAdded) {
				ensureFractionSpinners();
				swingComponent.add(fractionDigitsPanel);
				fractionSpinnersAdded = true;
			}
			else if (!show && fractionSpinnersAdded) {
				swingComponent.remove(fractionDigitsPanel);
				fractionSpinnersAdded = false;
			}
		}

		@Override
		public JComponent getSwingComponent() {
			swingComponent = (JPanel)super.getSwingComponent();
			// The checkbox is created and added once, guarded by grouping being null.
			if (grouping == null) {
				grouping = new JCheckBox("Use separator"); //$NON-NLS-1$
				grouping.setVerticalAlignment(SwingConstants.TOP);
				grouping.addChangeListener(new ChangeListener() {
					@Override
					public void stateChanged(ChangeEvent e) {
						firePropertyChanged("groupingUsed", Boolean.TRUE, Boolean.FALSE); //$NON-NLS-1$
					}
				});
				swingComponent.add(grouping);
			}
			// With a formatting set, the fraction panel is shown unless noFraction is true. With
			// no formatting, the panel is left as it is.
			if (formatting != null) {
				boolean noFraction = ((NumberCellFormatting)formatting).noFraction;
				showFractionDigitsPanel(!noFraction);
			}
			updateSwingComponent();
			return swingComponent;
		}

		private void updateSwingComponent() {
			// Returns early until both the panel and a formatting exist. A setFormatting call made
			// before getSwingComponent only stores the formatting, and a later getSwingComponent
			// call fills in the controls.
			if (swingComponent == null || formatting == null)
				return;
			swingComponent.setLayout(new FlowLayout());
			NumberCellFormatting nFormatting = (NumberCellFormatting)formatting;
			grouping.setSelected(nFormatting.groupingUsed);
			showFractionDigitsPanel(!nFormatting.noFraction);
			if (!nFormatting.noFraction) {
				// Min is set first, and its listener may push max up. Going from spinners at 2 and
				// 6 to a formatting of 8 and 9, min 8 lifts max to 8, and then max is set to 9, so
				// the end values are correct.
				fractionMinDigitsSpinner.setValue(nFormatting.fractionMinDigits);
				fractionMaxDigitsSpinner.setValue(nFormatting.fractionMaxDigits);
			}
		}

		@Override
		public void setFormatting(GeneralTableCellFormatting formatting) {
			super.setFormatting(formatting);
			updateSwingComponent();
		}

		@Override
		protected void updateFormatting(GeneralTableCellFormatting formatting) {
			super.updateFormatting(formatting);
			NumberCellFormatting ncf = (NumberCellFormatting)formatting;
			// The spinners are read only when fractions are enabled, because they may not have
			// been built otherwise.
			if (!ncf.noFraction) {
				ncf.fractionMinDigits = (Integer)fractionMinDigitsSpinner.getValue();
				ncf.fractionMaxDigits = (Integer)fractionMaxDigitsSpinner.getValue();
			}
			ncf.groupingUsed = grouping.isSelected();
		}

		@Override
		protected GeneralTableCellFormatting createFormatting() {
			// The no-arg constructor gives no grouping, 2 to 6 fraction digits, zeros shown and no
			// percent sign.
			return new NumberCellFormatting();
		}

		@Override
		public String getAsText() {
			final String FS = ", ";
			String text = super.getAsText();
			NumberCellFormatting formatting = (NumberCellFormatting)getFormatting();
			// For example, grouping on with digits 2 and 6 appends ", S, 2, 6" to the superclass
			// text.
			if (formatting.groupingUsed)
				text += FS+"S"; //$NON-NLS-1$
			if (!formatting.noFraction) {
				text += FS+formatting.fractionMinDigits;
				text += FS+formatting.fractionMaxDigits;
			}
			return text;

		}
	}


	/**
	 * The digit counts and grouping stay mutable because the editor and loadSettings change them.
	 * noFraction, hideZero and percent are fixed at construction.
	 */
	private int fractionMinDigits = DEFAULT_FRACTION_MIN_DIGITS, fractionMaxDigits = DEFAULT_FRACTION_MAX_DIGITS;
	private final boolean noFraction;
	private final boolean hideZero;
	private final boolean percent;
	private boolean groupingUsed = DEFAULT_GROUPING_USED;
	/**
	 * Created on first use and reconfigured on every call, so later changes to the settings take
	 * effect.
	 */
	private DecimalFormat df;

	public NumberCellFormatting() {
		this(DEFAULT_GROUPING_USED,
				DEFAULT_FRACTION_MIN_DIGITS,
				DEFAULT_FRACTION_MAX_DIGITS,
				DEFAULT_HIDE_ZERO, false, false);
	}

	public NumberCellFormatting(String styleID, String columnID, boolean defaultGroupingUsed, int defaultFractionMinDigits, int defaultFractionMaxDigits, boolean defaultHideZero, boolean noFraction, boolean percent) {
		this(CellStyleDescriptor.getThemeFormattingGroupingUsed(styleID, columnID, defaultGroupingUsed)
			, CellStyleDescriptor.getThemeFormattingFractionMinDigits(styleID, columnID, defaultFractionMinDigits)
			, CellStyleDescriptor.getThemeFormattingFractionMaxDigits(styleID, columnID, defaultFractionMaxDigits)
			, CellStyleDescriptor.getThemeFormattingHideZero(styleID, columnID, defaultHideZero), noFraction, percent);
	}

	/**
	 * With noFraction, the minimum is forced to 0 while the maximum keeps the given value.
	 * LongCellFormatting passes a default maximum of 0.
	 */
	private NumberCellFormatting(boolean groupingUsed, int fractionMinDigits, int fractionMaxDigits, boolean hideZero, boolean noFraction, boolean percent) {
		this.groupingUsed = groupingUsed;
		this.noFraction = noFraction;
		if (noFraction) {
			this.fractionMinDigits = 0;
			this.fractionMaxDigits = fractionMaxDigits;
		}
		else {
			this.fractionMinDigits = fractionMinDigits;
			this.fractionMaxDigits = fractionMaxDigits;
		}
		this.hideZero = hideZero;
		this.percent = percent;
		setHorizontalAlignment(SwingConstants.RIGHT);
	}

	public int getFractionMinDigits() {
		return fractionMinDigits;
	}

	public int getFractionMaxDigits() {
		return fractionMaxDigits;
	}

	@Override
	public Class<? extends NumberCellFormatting> getRegisteredClass() {
		return NumberCellFormatting.class;
	}

	@Override
	public FormattingEditor getEditor() {
		return new NumberFormattingEditor();
	}

	@Override
	public Object processValue(Object value) {
		// null becomes an empty string, and a value that is not a Number passes through unchanged.
		if (value == null)
			return ""; //$NON-NLS-1$
		if (!(value instanceof Number))
			return value;
		Number num = (Number)value;
		// A zero of any Number type becomes an empty string when hideZero is set.
		if (hideZero && num.doubleValue() == 0)
			value = ""; //$NON-NLS-1$
		else {
			if (df == null)
				df = new DecimalFormat();
			df.setMinimumFractionDigits(fractionMinDigits);
			df.setMaximumFractionDigits(fractionMaxDigits);
			df.setGroupingUsed(groupingUsed);
			// The suffix is also added when XTPMain.customer_cd is true and the value is an
			// ExtendedNumber whose priceFactor is exactly 0.01.
			boolean addPercent = percent || (XTPMain.customer_cd
					&& value instanceof ExtendedNumber
					&& ((ExtendedNumber) value).priceFactor == 0.01);
			// The number is not scaled. For example, 1234.5 with 2 to 6 digits and no grouping
			// gives "1234.50", or "1234.50 %" with the suffix; the separators follow the default
			// locale.
			value = df.format(num);
			if (addPercent)
				value += " %"; //$NON-NLS-1$
		}
		return value;
	}

	@Override
	public String toString() {
		String str = "[NumberCellFormatting: horizontalAlignment=" + getHorizontalAlignment() + ", groupingUsed=" + groupingUsed; //$NON-NLS-1$ //$NON-NLS-2$
		if (!noFraction)
			str += ", fractionMinDigits=" + fractionMinDigits + ", fractionMaxDigits=" + fractionMaxDigits; //$NON-NLS-1$ //$NON-NLS-2$
		str += "]";
		return str;
	}

	@Override
	public NumberCellFormatting clone() {
		return (NumberCellFormatting)super.clone();
	}

	@Override
	public void saveSettings(UElement formattingEl) {
		super.saveSettings(formattingEl);
		// Only the digit counts and grouping are written. hideZero and percent come from the
		// constructor.
		formattingEl.setAttribute("fractionMinDigits", fractionMinDigits); //$NON-NLS-1$
		formattingEl.setAttribute("fractionMaxDigits", fractionMaxDigits); //$NON-NLS-1$
		formattingEl.setAttribute("groupingUsed", groupingUsed); //$NON-NLS-1$
	}

	@Override
	public void loadSettings(UElement formattingEl) {
		super.loadSettings(formattingEl);
		// The single legacy "fractionDigits" attribute sets both counts first, and the specific
		// attributes override it when present. For example, fractionDigits=3 with
		// fractionMaxDigits=5 yields 3 to 5.
		Integer digits = formattingEl.getIntegerAttribute("fractionDigits"); //$NON-NLS-1$
		if (digits != null)
			fractionMaxDigits = fractionMinDigits = digits;
        digits = formattingEl.getIntegerAttribute("fractionMinDigits"); //$NON-NLS-1$
		if (digits != null)
			fractionMinDigits = digits;
		digits = formattingEl.getIntegerAttribute("fractionMaxDigits"); //$NON-NLS-1$
		if (digits != null)
			fractionMaxDigits = digits;
		// Unlike the digit counts, grouping is always assigned, taking DEFAULT_GROUPING_USED when
		// the attribute gives no value.
		groupingUsed = formattingEl.getBooleanAttribute("groupingUsed", DEFAULT_GROUPING_USED); //$NON-NLS-1$
	}
}
