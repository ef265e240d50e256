/*
 * Shows and edits the settings of whichever chart element is being edited: the main chart data, a
 * visible indicator or a tool series. ChartManager's editing and structure listeners call
 * setTarget and updateChartElementCombo. setTarget finds the dataset and renderer ParameterMaps
 * for the target, moves one shared listener onto them, and rebuildComponents creates a label and
 * editor pair for each parameter descriptor. Each editor writes the user's changes straight into
 * its ParameterMap, and every map change calls updateComponents, which refreshes all editors and
 * shows only the renderer parameters that match the current rendererID. Listeners are added in
 * addNotify and removed in removeNotify. When XTPMain.customer_cd is set, a title label is shown
 * instead of the combo box, and instrument and exchange pickers head the main data's parameters.
 */
package de.lorvivia.xtpclient.chart;

import de.lorvivia.clienttoolkit.CDPopupButton;
import de.lorvivia.clienttoolkit.GeneralComboBox;
import de.lorvivia.clienttoolkit.PopupButton;
import de.lorvivia.clienttoolkit.Util;
import de.lorvivia.clienttoolkit.colorchooser.GeneralColorChooser;
import de.lorvivia.clienttoolkit.layout.GBCHelper;
import de.lorvivia.clienttoolkit.layout.Lameout;
import de.lorvivia.clienttoolkit.paintsource.ComponentBackgroundPaintSource;
import de.lorvivia.clienttoolkit.plaf.sion.SionColors;
import de.lorvivia.clienttoolkit.plaf.sion.SionUtilities;
import de.lorvivia.clienttoolkit.propertyeditors.SwingFontEditor;
import de.lorvivia.xtpclient.ChartManager;
import de.lorvivia.xtpclient.Exchange;
import de.lorvivia.xtpclient.Instrument;
import de.lorvivia.xtpclient.InstrumentExchange;
import de.lorvivia.xtpclient.InstrumentPicker;
import de.lorvivia.xtpclient.Messages;
import de.lorvivia.xtpclient.XTPMain;
import de.lorvivia.xtpclient.XTPView;
import de.lorvivia.xtpclient.chart.parameters.BooleanParameterDescriptor;
import de.lorvivia.xtpclient.chart.parameters.ColorParameterDescriptor;
import de.lorvivia.xtpclient.chart.parameters.FontParameterDescriptor;
import de.lorvivia.xtpclient.chart.parameters.NumberParameterDescriptor;
import de.lorvivia.xtpclient.chart.parameters.ParameterDescriptor;
import de.lorvivia.xtpclient.chart.parameters.ParameterMap;
import de.lorvivia.xtpclient.chart.parameters.SelectionParameterDescriptor;
import de.lorvivia.xtpclient.chart.parameters.TextParameterDescriptor;
import de.lorvivia.xtpclient.lookup.Lookup;
import de.lorvivia.xtpclient.lookup.SwingInstrumentExchangeLookup;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.event.ActionEvent;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JSeparator;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import org.jfree.chart.plot.XYPlot;
import org.jfree.data.general.Dataset;

public class ChartPropertyPanel extends JPanel {
	private static final Logger LOGGER  = Logger.getLogger(ChartPropertyPanel.class.getName());;

	// ---- Parameter descriptor components

	private static class PDPair {
		public final JLabel label;
		public final JComponent editor;
		public PDPair(JLabel label, JComponent editor) {
			this.label = label;
			this.editor = editor;
		}
	}

	/**
	 * Reloads the editor from its ParameterMap; updateComponents calls it after each change of a
	 * target map.
	 */
	private static interface PDComponent {
		public void update();
	}

	/**
	 * Spinner bounded by the descriptor's minimum, maximum and step. It always works in doubles
	 * and converts back to the descriptor's type when writing.
	 */
	private static class NumberPDComponent extends JSpinner implements PDComponent {
		private final ParameterMap parameterMap;
		private final NumberParameterDescriptor<?> parameterDescriptor;

		public NumberPDComponent(final ParameterMap parameterMap, final NumberParameterDescriptor<?> parameterDescriptor) {
			this.parameterMap = parameterMap;
			this.parameterDescriptor = parameterDescriptor;

			// SpinnerNumberModel throws IllegalArgumentException unless min <= initial <= max, so
			// the stored value must lie within the descriptor's range.
			double initial = ((Number)parameterMap.getParameterValue(parameterDescriptor)).doubleValue();
			double max = parameterDescriptor.getMaximumValue().doubleValue();
			double min = parameterDescriptor.getMinimumValue().doubleValue();
			double step = parameterDescriptor.getStep().doubleValue();
			setModel(new SpinnerNumberModel(initial, min, max, step));
			setPreferredSize(new Dimension(80, 20));
			addChangeListener(new ChangeListener() {
				public void stateChanged(ChangeEvent evt) {
					double value = ((Number)NumberPDComponent.this.getValue()).doubleValue();
					// For INT the cast truncates toward zero, so a spinner value of 2.9 is stored
					// as 2. Any other type is only logged and nothing is written.
					switch (parameterDescriptor.getType()) {
					case DOUBLE:
						parameterMap.setParameterValue(parameterDescriptor.id, Double.class, value);
						break;
					case INT:
						parameterMap.setParameterValue(parameterDescriptor.id, Integer.class, (int)value);
						break;
					default:
						LOGGER.severe("Unsupported type: " + parameterDescriptor.getType());
					}
				}
			});
		}

		/**
		 * The spinner model fires a change only when the new value differs from its current one,
		 * so reloading the map's own value does not write it back again.
		 */
		public void update() {
			setValue(((Number)parameterMap.getParameterValue(parameterDescriptor)).doubleValue());
		}
	}

	private static class BooleanPDComponent extends JCheckBox implements PDComponent {
		private final ParameterMap parameterMap;
		private final BooleanParameterDescriptor parameterDescriptor;

		public BooleanPDComponent(final ParameterMap parameterMap, final BooleanParameterDescriptor parameterDescriptor) {
			this.parameterMap = parameterMap;
			this.parameterDescriptor = parameterDescriptor;

			// Fires on every toggle, including those made by setSelected in update, and writes the
			// new state to the map.
			addItemListener(new ItemListener() {
				public void itemStateChanged(ItemEvent e) {
					parameterMap.setParameterValue(parameterDescriptor.id, Boolean.class, isSelected());
				}
			});
			// Runs after the listener is added, so a stored true selects the box and that
			// selection is echoed back into the map once.
			update();
		}

		public void update() {
			// Unboxing requires the map to hold a non-null Boolean for this descriptor.
			setSelected(parameterMap.getParameterValue(parameterDescriptor).booleanValue());
		}
	}

	/**
	 * Button whose background shows the stored color; the popup holds a color chooser with OK and
	 * Cancel.
	 */
	private static class ColorPDComponent extends PopupButton implements PDComponent {
		private final ParameterMap parameterMap;
		private final ColorParameterDescriptor parameterDescriptor;

		public ColorPDComponent(ParameterMap parameterMap, ColorParameterDescriptor parameterDescriptor) {
			this.parameterMap = parameterMap;
			this.parameterDescriptor = parameterDescriptor;

			putClientProperty("backgroundPaintSource", ComponentBackgroundPaintSource.INSTANCE);
			// Text of blanks only gives the button a width; the color itself is the background.
			setText("      ");
			update();
		}

		public void update() {
			Color color = parameterMap.getParameterValue(parameterDescriptor);
			setBackground(color);
		}

		/**
		 * Unbounded maximum lets the layout stretch the button across the editor column.
		 */
		public Dimension getMaximumSize() {
			return new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE);
		}

		/**
		 * A new chooser is built on each opening and seeded with the stored color. OK writes the
		 * accepted color, Cancel closes without touching the map.
		 */
		protected JComponent createPopup() {
			final GeneralColorChooser chooser = new GeneralColorChooser();
			chooser.setSelectedColor(parameterMap.getParameterValue(parameterDescriptor));
			final AbstractAction okAction = new AbstractAction() {
				public void actionPerformed(ActionEvent e) {
					// Accepting first makes getAcceptedColor return the color chosen in the
					// dialog.
					chooser.acceptColors();
					// The map's change notice reaches update through the panel's listener, which
					// repaints the background.
					ColorPDComponent.this.parameterMap.setParameterValue(ColorPDComponent.this.parameterDescriptor, chooser.getAcceptedColor());
					ColorPDComponent.this.closePopup();
				}
			};
			final AbstractAction cancelAction = new AbstractAction() {
				public void actionPerformed(ActionEvent e) {
					ColorPDComponent.this.closePopup();
				}
			};
			return GeneralColorChooser.createDialogPanel(chooser, okAction, cancelAction);
		}

		/**
		 * The gray line border is set only when the UIManager flag CDColorChooser.enabled is true.
		 */
		protected void setupPopupWindow() {
			if (UIManager.getBoolean("CDColorChooser.enabled")) {
				((JComponent)popWindow.getContentPane()).setBorder(
					BorderFactory.createLineBorder(Color.GRAY));
			}
		}

		/**
		 * Both references are cleared after closing, so no chooser from an earlier opening is
		 * kept.
		 */
		protected void closePopup() {
			super.closePopup();
			popWindow = null;
			popup = null;
		}
	}

	/**
	 * Button whose face is painted by the font editor with the stored font; the popup shows the
	 * editor's own custom editor.
	 */
	private static class FontPDComponent extends PopupButton implements PDComponent {
		private final ParameterMap parameterMap;
		private final FontParameterDescriptor parameterDescriptor;
		/**
		 * One editor serves both the painted face and the popup, so update has to reset it to the
		 * map value after any unsaved edits.
		 */
		private final SwingFontEditor fontEditor = new SwingFontEditor();

		public FontPDComponent(final ParameterMap parameterMap, final FontParameterDescriptor parameterDescriptor) {
			this.parameterMap = parameterMap;
			this.parameterDescriptor = parameterDescriptor;

			// Blanks give the button room for the painted font sample.
			setText("            ");
			update();
		}

		public void update() {
			Font font = parameterMap.getParameterValue(parameterDescriptor);
			fontEditor.setValue(font);
		}

		/**
		 * OK writes the edited font only when the editor holds one; a null value leaves the map
		 * unchanged.
		 */
		protected JComponent createPopup() {
			Action okAction = new AbstractAction() {
				public void actionPerformed(ActionEvent evt) {
					Font font = (Font)fontEditor.getValue();
					if (font != null) {
						parameterMap.setParameterValue(parameterDescriptor, font);
					}
					closePopup();
				}
			};
			Action cancelAction = new AbstractAction() {
				public void actionPerformed(ActionEvent e) {
					closePopup();
				}
			};
			return createPDComponentPopup(fontEditor.getCustomEditor(), okAction, cancelAction);
		}

		/**
		 * Reloading after every close discards edits left in the shared editor by Cancel, so the
		 * button shows the stored font again.
		 */
		protected void closePopup() {
			super.closePopup();
			update();
		}

		/**
		 * Clips and shifts the graphics to the content box before the editor paints the value,
		 * then restores the shift and the clip for later painting.
		 */
		protected void paintComponent(Graphics g) {
			super.paintComponent(g);
			Rectangle r = SionUtilities.getContentBox(this);
			Shape oldClip = g.getClip();
			g.clipRect(r.x, r.y, r.width, r.height);
			g.translate(r.x, 0);
			g.setColor(SionColors.getButtonForeground(this, g.getColor()));
			fontEditor.paintValue(g, r);
			g.translate(-r.x, 0);
			g.setClip(oldClip);
		}
	}

	/**
	 * Text field bound to a text parameter; an empty field falls back to the descriptor's default
	 * value.
	 */
	private static class TextPDComponent extends JTextField implements PDComponent {
		private final ParameterMap parameterMap;
		private final TextParameterDescriptor parameterDescriptor;

		public TextPDComponent(final ParameterMap parameterMap, final TextParameterDescriptor parameterDescriptor) {
			// Initial blanks give the field a starting width before update sets the real text.
			super("      ");
			this.parameterMap = parameterMap;
			this.parameterDescriptor = parameterDescriptor;

			// Loaded before the document listener is added, so the first setText does not write
			// back to the map.
			update();
			getDocument().addDocumentListener(new DocumentListener() {
				public void removeUpdate(DocumentEvent e) {
					changedUpdate(e);
				}
				public void insertUpdate(DocumentEvent e) {
					changedUpdate(e);
				}
				// Insert, remove and attribute changes all end up here.
				public void changedUpdate(DocumentEvent e) {
					// Deferred so the document is not modified during its own notification
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							// A cleared field gets the default text, selected so the next
							// keystroke replaces it. That setText fires new document events, and
							// the run they schedule then finds non-empty text.
							String text = getText();
							if (text == null || text.isEmpty()) {
								text = parameterDescriptor.getDefaultValue();
								setText(text);
								selectAll();
							}
							// Writes only when the text differs from the stored value, which
							// avoids a map notice that would come straight back through update.
							if (!text.equals(parameterMap.getParameterValue(parameterDescriptor))) {
								parameterMap.setParameterValue(parameterDescriptor, text);
							}
						}
					});
				}
			});
		}

		/**
		 * Each write to the map triggers updateComponents, so setText is skipped when the text
		 * already matches; this keeps the caret and avoids new document events while the user
		 * types.
		 */
		public void update() {
			String newText = parameterMap.getParameterValue(parameterDescriptor);
			if (newText == null || newText.isEmpty()) {
				setText(parameterDescriptor.getDefaultValue());
				selectAll();
			} else if (!newText.equals(getText())) {
				setText(newText);
			}
		}
	}

	/**
	 * Items are added in option order, with the icon preferred over the display name, so combo
	 * index i matches getSelectionAt(i).
	 */
	private static class SelectionPDComponent extends JComboBox implements PDComponent {
		private final ParameterMap parameterMap;
		private final SelectionParameterDescriptor parameterDescriptor;

		@SuppressWarnings("unchecked")
		public SelectionPDComponent(ParameterMap parameterMap, SelectionParameterDescriptor parameterDescriptor) {
			// Runs before the listener exists; adding the first item selects it without reaching
			// the map.
			for (SelectionParameterDescriptor.Selection s : parameterDescriptor.getOptions()) {
				Icon icon = s.getIcon();
				if (icon != null) {
					addItem(icon);
				} else {
					addItem(s.getDisplayName());
				}
			}

			this.parameterMap = parameterMap;
			this.parameterDescriptor = parameterDescriptor;
			addItemListener(new ItemListener() {
				public void itemStateChanged(ItemEvent e) {
					// Index -1, meaning nothing is selected, resets the parameter to the
					// descriptor's default.
					int index = getSelectedIndex();
					if (index < 0) {
						parameterMap.setParameterValue(parameterDescriptor, parameterDescriptor.getDefaultValue());
					} else {
						SelectionParameterDescriptor.Selection oldSelection = parameterMap.getParameterValue(parameterDescriptor);
						SelectionParameterDescriptor.Selection newSelection = parameterDescriptor.getSelectionAt(index);
						// Identity check: only a different Selection instance is written, so
						// reselecting the stored option is a no-op.
						if (newSelection != oldSelection) {
							parameterMap.setParameterValue(parameterDescriptor, newSelection);
						}
					}
				}
			});
			update();
		}

		public void update() {
			SelectionParameterDescriptor.Selection selection = parameterMap.getParameterValue(parameterDescriptor);
			// Converts the stored Selection back to its position and selects it only if different,
			// avoiding needless item events.
			int selectionIndex = parameterDescriptor.getSelectionIndex(selection);
			if (getSelectedIndex() != selectionIndex) {
				setSelectedIndex(selectionIndex);
			}
		}
	}

	/**
	 * Read-only fallback for unsupported types: shows the value's toString, or an empty text for
	 * null.
	 */
	private static class UnknownPDComponent extends JLabel implements PDComponent {
		private final ParameterMap parameterMap;
		private final ParameterDescriptor<?> parameterDescriptor;

		public UnknownPDComponent(final ParameterMap parameterMap, final ParameterDescriptor<?> parameterDescriptor) {
			super("        ");
			this.parameterMap = parameterMap;
			this.parameterDescriptor = parameterDescriptor;

			update();
		}

		public void update() {
			Object value = parameterMap.getParameterValue(parameterDescriptor);
			setText(value == null ? "" : value.toString());
		}
	}

	/**
	 * One entry of the target combo. seriesIndex -1 stands for a whole dataset (main data or
	 * indicator); 0 or more picks a tool series of the tool dataset. toString returns the name so
	 * the combo shows it.
	 */
	private final static class ChartTarget {
		public final XYPlot plot;
		public final Dataset dataset;
		public final int seriesIndex;
		public final ToolDataset.ToolSeries toolSeries;
		public final String name;

		public ChartTarget(XYPlot plot, Dataset dataset, int seriesIndex, ToolDataset.ToolSeries toolSeries, String name) {
			this.plot = plot;
			this.dataset = dataset;
			this.seriesIndex = seriesIndex;
			this.toolSeries = toolSeries;
			this.name = name;
		}

		public String toString() {
			return name;
		}
	}

	/**
	 * Chooses the editor by descriptor type and casts the descriptor to the matching class, so
	 * each type must come with its descriptor subclass. DOUBLE and INT share the spinner, COLOR
	 * and ALPHACOLOR the color button, and other types get a read-only label.
	 */
	private static PDPair createPDPair(ParameterMap targetParameterMap, ParameterDescriptor<?> parameterDescriptor) {
		JComponent editorComponent;
		switch (parameterDescriptor.getType()) {
			case DOUBLE:
			case INT:
				editorComponent = new NumberPDComponent(targetParameterMap, (NumberParameterDescriptor<?>)parameterDescriptor);
				break;
			case BOOLEAN:
				editorComponent = new BooleanPDComponent(targetParameterMap, (BooleanParameterDescriptor)parameterDescriptor);
				break;
			case COLOR:
			case ALPHACOLOR:
				editorComponent = new ColorPDComponent(targetParameterMap, (ColorParameterDescriptor)parameterDescriptor);
				break;
			case FONT:
				editorComponent = new FontPDComponent(targetParameterMap, (FontParameterDescriptor)parameterDescriptor);
				break;
			case TEXT:
				editorComponent = new TextPDComponent(targetParameterMap, (TextParameterDescriptor)parameterDescriptor);
				break;
			case SELECTION:
				editorComponent = new SelectionPDComponent(targetParameterMap, (SelectionParameterDescriptor)parameterDescriptor);
				break;
			default:
				editorComponent = new UnknownPDComponent(targetParameterMap, parameterDescriptor);
				break;
		}
		// The label text is the display name followed by a colon, e.g. "Period:".
		JLabel label = new JLabel(parameterDescriptor.getDisplayName() + ":");
		return new PDPair(label, editorComponent);
	}

	/**
	 * Lays out the editor across the full width on row 0 with OK and Cancel below it. The passed
	 * actions are changed: their names come from the look-and-feel's option pane texts, and Enter
	 * and Escape become their keys while focus is inside the panel.
	 */
	private static JComponent createPDComponentPopup(Component editorComponent, Action okAction, Action cancelAction) {
		JPanel parameterEditorPanel = new JPanel(new Lameout());
		GBCHelper gbc = new GBCHelper();
		okAction.putValue(Action.NAME, UIManager.getString("OptionPane.okButtonText"));
		okAction.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0));
		cancelAction.putValue(Action.NAME, UIManager.getString("OptionPane.cancelButtonText"));
		cancelAction.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0));
		JButton okButton = new JButton(okAction);
		JButton cancelButton = new JButton(cancelAction);
		Util.addKeyAction(parameterEditorPanel, okAction, JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
		Util.addKeyAction(parameterEditorPanel, cancelAction, JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
		parameterEditorPanel.add(editorComponent, gbc.xy(0, 0).wRemainder().insets(5, 5, 5, 5));
		parameterEditorPanel.add(okButton, gbc.xy(0, 1).w(1).weightx(1).fillH());
		parameterEditorPanel.add(cancelButton, gbc.addX(1));
		return parameterEditorPanel;
	}

	// ---- Instance

	private class CDInstrumentPicker extends InstrumentPicker {
		private final XTPView view;

		/**
		 * Picker that turns the user's instrument or instrument-exchange choice into the view's
		 * instrument exchange lookup.
		 */
		public CDInstrumentPicker(XTPView view) {
			this.view = view;

			// Select all text of the editor when it gains focus.
			JComponent editor = (JComponent)getEditor().getEditorComponent();
			setDefaultPromptText();
			editor.addFocusListener(new FocusAdapter() {
				public void focusGained(FocusEvent e) {
					// Selecting all text on focus lets typing replace the shown instrument.
					getEditor().selectAll();
				}
			});

			addItemListener(new ItemListener() {
				public void itemStateChanged(ItemEvent e) {
					// Selections made while the editor has focus, such as during typing, are not
					// applied here; the acknowledgement listener applies them.
					if (!getEditor().getEditorComponent().isFocusOwner()) {
						updateViewInstrumentExchangeLookup();
					}
				}
			});

			addAcknowledgementListener(new AcknowledgementListener() {
				public void acknowledged(Object source) {
					updateViewInstrumentExchangeLookup();
				}
			});
		}

		/**
		 * Builds the view's lookup from the picker state. An explicit pair wins; otherwise the
		 * instrument is combined with an exchange. Example: old lookup is instrument A on exchange
		 * X and B is chosen; if B lists X the lookup becomes (B, X), otherwise B's home exchange
		 * is used, then B's first listed exchange, and if B lists none the lookup is cleared.
		 */
		private void updateViewInstrumentExchangeLookup() {
			SwingInstrumentExchangeLookup oldLookup = view.getInstrumentExchangeLookup();
			InstrumentExchange oldInstrumentExchange = oldLookup == null ? null : oldLookup.getInstrumentExchange();
			InstrumentExchange ie = getInstrumentExchange();
			// Special lookup for user selected instrument-exchange pair.
			// On the other hand if no explicit instrument exchange pair was selected, just use instrument
			// and a best matching exchange.
			if (ie != null) {
				// Identity check: the same pair object keeps the existing lookup.
				if (oldInstrumentExchange != ie) {
					view.setInstrumentExchangeLookup(new SwingInstrumentExchangeLookup(ie));
				}
				return;
			}

			Instrument instrument = getInstrument();
			if (instrument == null) {
				// Clears only when a lookup for some pair existed, so an empty picker does not
				// reset the view again.
				if (oldInstrumentExchange != null) {
					view.setInstrumentExchangeLookup(null);
				}
				return;
			}

			Exchange exchange = null;
			if (oldInstrumentExchange != null) {
				// If same instrument just reuse old lookup completely
				if (oldInstrumentExchange.getInstrument() == instrument) {
					return;
				}

				// If old exchange is listed for new instrument reuse it
				Exchange oldExchange = oldInstrumentExchange.getExchange();
				if (instrument.getExchanges().contains(oldExchange)) {
					exchange = oldExchange;
				}
			}
			if (exchange == null) {
				exchange = instrument.getHomeExchange();
				if (exchange == null) {
					List<Exchange> exchanges = instrument.getExchanges();
					if (exchanges.isEmpty()) {
						view.setInstrumentExchangeLookup(null);
						return;
					}
					exchange = exchanges.get(0);
				}
			}
			view.setInstrumentExchangeLookup(new SwingInstrumentExchangeLookup(instrument, exchange));
		}
	}

	/**
	 * Button whose popup lists the other exchanges of the found instrument; choosing one points
	 * the view's lookup at that instrument and exchange.
	 */
	private class CDExchangePicker extends CDPopupButton {
		private final XTPView view;

		public CDExchangePicker(XTPView view) {
			this.view = view;
			setIcon(null);
		}

		protected JPopupMenu createPopup() {
			SwingInstrumentExchangeLookup lookup = view.getInstrumentExchangeLookup();
			// No menu unless the view's lookup has reached the FOUND state.
			if (lookup == null || lookup.getState() != Lookup.State.FOUND) {
				return null;
			}
			final InstrumentExchange ie = lookup.getInstrumentExchange();
			List<Exchange> exchanges = ie.getInstrument().getExchanges();
			if (exchanges.isEmpty()) {
				return null;
			}

			JPopupMenu menu = new JPopupMenu();
			for (final Exchange exchange : exchanges) {
				// The current exchange is left out of the menu.
				if (exchange == ie.getExchange()) {
					continue;
				}
				menu.add(new AbstractAction(exchange.getNameAndID()) {
					public void actionPerformed(ActionEvent e) {
						view.setInstrumentExchangeLookup(
							new SwingInstrumentExchangeLookup(ie.getInstrument(), exchange));
					}
				});
			}
			// Returns null when nothing was added, e.g. for an instrument listed on a single
			// exchange.
			return menu.getComponentCount() == 0 ? null : menu;
		}
	}

	private final ChartManager chartManager;
	private final JPanel parameterPanel;
	private final GeneralComboBox<ChartTarget> indicatorCombo;
	private final JLabel editingTitle;
	private final CDInstrumentPicker instrumentPicker;
	private final CDExchangePicker exchangePicker;
	/**
	 * The dataset being edited, or null; targetSeries is -1 for a whole dataset and is passed to
	 * chartManager.remove by the delete button.
	 */
	private Dataset targetDataset;
	private int targetSeries;
	private ParameterMap targetDatasetParameterMap;
	private ParameterMap targetRendererParameterMap;
	/**
	 * Maps each shown descriptor to its row; refilled by rebuildComponents and walked by
	 * updateComponents.
	 */
	private Map<ParameterDescriptor<?>, PDPair> pdPairs = new HashMap<ParameterDescriptor<?>, ChartPropertyPanel.PDPair>();
	/**
	 * Set while the combo is changed by code: it stops the combo listener from calling setEditing
	 * and makes updateChartElementCombo return at once.
	 */
	private boolean disableComboNotify;
	/**
	 * When false, setVisible always hides the panel.
	 */
	private boolean visibleAllowed = true;

	/**
	 * One listener serves both target maps; any change to either refreshes every editor.
	 */
	private final ParameterMap.Listener targetParameterMapListener = new ParameterMap.Listener() {
		public void parameterMapChanged(ParameterMap parameterMap) {
			updateComponents();
		}
	};

	private final ChartManager.ChartStructureListener chartStructureListener = new ChartManager.ChartStructureListener() {
		public void chartStructureUpdated() {
			updateChartElementCombo();
		}
	};

	private final ChartManager.EditingListener editingListener = new ChartManager.EditingListener() {
		// Uses the editing dataset, or else the plot's primary dataset; with neither it falls back
		// to null, which setTarget turns into the main data. The panel is shown only when the flag
		// asks for it, and still subject to visibleAllowed.
		public void editingChanged(boolean affectChartPropertyPanelVisibility) {
			ChartManager.Editing editing = chartManager.getEditing();
			if (editing == null) {
				setTarget(null, -1, null);
			} else if (editing.dataset != null) {
				setTarget(editing.dataset, editing.seriesIndex, editing.toolSeries);
			} else if (editing.plot != null) {
				setTarget(editing.plot.getDataset(), editing.seriesIndex, editing.toolSeries);
			} else {
				setTarget(null, -1, null);
			}
			if (affectChartPropertyPanelVisibility) {
				setVisible(true);
			}
		}
	};

	public ChartPropertyPanel(final ChartManager chartManager, XTPView view) {
		super(new Lameout());
		this.chartManager = chartManager;

		parameterPanel = new JPanel(new Lameout());
		indicatorCombo = new GeneralComboBox<ChartTarget>();
		// A user pick is passed to chartManager.setEditing, whose editing listener then calls
		// setTarget; code-made changes are filtered out by disableComboNotify.
		indicatorCombo.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				if (disableComboNotify) {
					return;
				}
				ChartTarget target = indicatorCombo.getSelectedItem();
				if (target != null) {
					chartManager.setEditing(target.plot, target.dataset, target.seriesIndex, target.toolSeries, null, false);
				}
			}
		});

		// Base constraints: full width, two-pixel insets, starting at cell 0,0.
		GBCHelper gbc = new GBCHelper().weightx(1.0).fillH().center().insets(2, 2, 2, 2).xy(0, 0);
		if (XTPMain.customer_cd) {
			// Vertical separator spanning the remaining rows at the left edge.
			add(new JSeparator(SwingConstants.VERTICAL), gbc.copy().fillV().hRemainder());
			editingTitle = new JLabel();
			editingTitle.setHorizontalAlignment(JLabel.CENTER);
			editingTitle.setFont(getFont().deriveFont(Font.BOLD));
			add(editingTitle, gbc.addX(1));
			// The pickers are created here but only placed in the parameter panel by
			// rebuildComponents when the main data is the target.
			instrumentPicker = new CDInstrumentPicker(view);
			exchangePicker = new CDExchangePicker(view);
		} else {
			editingTitle = null;
			add(indicatorCombo, gbc);
			add(new JSeparator(), gbc.addY(1));
			instrumentPicker = null;
			exchangePicker = null;
		}
		// The parameter area takes all extra height.
		add(parameterPanel, gbc.addY(1).weighty(1.0).fillBoth());
	}

	/**
	 * Selects the first combo entry with the same dataset and tool series objects whose
	 * seriesIndex is -1 or equal, without calling setEditing. The old flag is restored rather than
	 * cleared, so a call made during updateChartElementCombo keeps it set. Returns false when no
	 * entry matches.
	 */
	private boolean setChartTargetSilently(Dataset dataset, int seriesIndex, ToolDataset.ToolSeries toolSeries) {
		for (int i = 0; i < indicatorCombo.getModel().getSize(); i++) {
			ChartTarget target = indicatorCombo.getItemAt(i);
			if (target.dataset == dataset &&
				(target.seriesIndex < 0 || target.seriesIndex == seriesIndex) &&
				target.toolSeries == toolSeries)
			{
				boolean oldDisableComboNotify =	disableComboNotify;
				disableComboNotify = true;
				indicatorCombo.setSelectedIndex(i);
				if (editingTitle != null) {
					editingTitle.setText(target.toString());
				}
				disableComboNotify = oldDisableComboNotify;
				return true;
			}
		}
		return false;
	}

	/**
	 * Refills the combo in the order main data, visible indicators, tool series, then reselects
	 * the old target or falls back to the main data.
	 */
	private void updateChartElementCombo() {
		if (disableComboNotify) {
			return;
		}
		disableComboNotify = true;
		ChartTarget oldTarget = indicatorCombo.getSelectedItem();
		// Removing items fires item events, which disableComboNotify keeps away from setEditing.
		indicatorCombo.removeAllItems();

		String mainItemName;
		if (XTPMain.customer_cd) {
			InstrumentExchange ie = chartManager.chartData.getInstrumentExchange();
			if (ie != null) {
				mainItemName = ie.getInstrument().getName();
				instrumentPicker.setInstrumentExchange(ie);
				exchangePicker.setText(ie.getExchange().getID());
			} else {
				mainItemName = Messages.getString("ChartPropertyPanel.unknownInstrumentName");
				instrumentPicker.setInstrument(null);
				exchangePicker.setText(null);
			}
		} else {
			mainItemName = Messages.getString("ChartPropertyPanel.mainItemText");
		}
		indicatorCombo.addSafeItem(new ChartTarget(chartManager.mainPlot, chartManager.chartData, -1, null, mainItemName));
		for (AbstractIndicator.Instance indicatorInstance : chartManager.getVisibleIndicators()) {
			// Example: short name "SMA" with parameter string "20" gives "SMA (20)"; an empty
			// parameter string gives just "SMA".
			String itemName = indicatorInstance.indicator.makeParameterString(indicatorInstance.datasetParameterMap);
			if (itemName.length() > 0) {
				itemName = indicatorInstance.indicator.getShortName() + " (" + itemName + ")";
			} else {
				itemName = indicatorInstance.indicator.getShortName();
			}
			indicatorCombo.addSafeItem(new ChartTarget(indicatorInstance.plot, indicatorInstance.dataset, -1, null, itemName));
		}

		ToolDataset toolDataset = chartManager.getToolDataset();
		for (int i = 0; i < toolDataset.getSeriesCount(); i++) {
			indicatorCombo.addSafeItem(new ChartTarget(
				chartManager.mainPlot, toolDataset, i, toolDataset.getToolSeries(i), toolDataset.getSeriesName(i)));
		}

		// Keep the old selection if possible.
		// Otherwise show main item.
		if (oldTarget == null || !setChartTargetSilently(oldTarget.dataset, oldTarget.seriesIndex, oldTarget.toolSeries)) {
			// setTarget selects the main entry and rebuilds the editors for it.
			setTarget(chartManager.chartData, -1, null);
		}
		// Cleared rather than restored, because the method returns early unless the flag was false
		// on entry.
		disableComboNotify = false;
	}

	/**
	 * JPanel's constructor can reach this override before parameterPanel is assigned, hence the
	 * null check.
	 */
	public void setOpaque(boolean isOpaque) {
		super.setOpaque(isOpaque);
		if (parameterPanel != null) {
			parameterPanel.setOpaque(isOpaque);
		}
	}

	/**
	 * Map listeners are only added by setTarget while the panel is displayable, so maps set while
	 * it was not are registered and their editors rebuilt here.
	 */
	public void addNotify() {
		super.addNotify();
		chartManager.addChartStructureListener(chartStructureListener);
		chartManager.addEditingListener(editingListener);

		boolean rebuild = false;
		if (targetDatasetParameterMap != null) {
			targetDatasetParameterMap.addListener(targetParameterMapListener);
			rebuild = true;
		}
		if (targetRendererParameterMap != null) {
			targetRendererParameterMap.addListener(targetParameterMapListener);
			rebuild = true;
		}
		if (rebuild) {
			rebuildComponents();
		}
		// After the maps above are registered: a fallback to setTarget here moves their listener
		// instead of registering the new maps a second time.
		updateChartElementCombo();
	}

	/**
	 * The target maps are kept, so addNotify can register them again when the panel is shown
	 * again.
	 */
	public void removeNotify() {
		super.removeNotify();
		chartManager.removeChartStructureListener(chartStructureListener);
		chartManager.removeEditingListener(editingListener);

		if (targetDatasetParameterMap != null) {
			targetDatasetParameterMap.removeListener(targetParameterMapListener);
		}
		if (targetRendererParameterMap != null) {
			targetRendererParameterMap.removeListener(targetParameterMapListener);
		}
	}

	public boolean hasTarget() {
		return targetDataset != null;
	}

	/**
	 * Shows a renderer parameter only if it belongs to the current renderer, then reloads every
	 * editor. Example with rendererID "line": "renderer.line.color" is shown, "renderer.bar.width"
	 * hidden, "rendererID" always hidden, and ids outside "renderer." shown. With no rendererID
	 * every parameter but "rendererID" is shown.
	 */
	private void updateComponents() {
		if (targetDatasetParameterMap == null && targetRendererParameterMap == null) {
			return;
		}

		String rendererID = targetRendererParameterMap == null
			? null : targetRendererParameterMap.getParameterValue("rendererID", String.class, null);
		for (Map.Entry<ParameterDescriptor<?>, PDPair> entry : pdPairs.entrySet()) {
			PDPair pdPair = entry.getValue();
			boolean enable;
			if (rendererID != null && entry.getKey().id.startsWith("renderer.")) {
				enable = entry.getKey().id.startsWith("renderer." + rendererID + ".");
			} else {
				enable = !entry.getKey().id.equals("rendererID");
			}
			pdPair.label.setVisible(enable);
			pdPair.editor.setVisible(enable);
			if (pdPair.editor instanceof PDComponent) {
				((PDComponent)pdPair.editor).update();
			}
		}
	}

	/**
	 * Adds one row per descriptor: the label right-aligned in column 0, the editor stretched in
	 * column 1. The shared gbc is moved down each row, so a second map continues below the first.
	 */
	private void addParameterMapComponents(JPanel parameterPanel, ParameterMap parameterMap, GBCHelper gbc) {
		if (parameterMap == null) {
			return;
		}

		ParameterDescriptor<?>[] parameterDescriptors = parameterMap.getParameterDescriptors();
		for (ParameterDescriptor<?> parameterDescriptor : parameterDescriptors) {
			PDPair pdPair = createPDPair(parameterMap, parameterDescriptor);
			parameterPanel.add(pdPair.label, gbc.x(0).east().insets(2, 0, 2, 2));
			// The clone keeps the weight, fill and insets of the editor out of the next label's
			// constraints.
			parameterPanel.add(pdPair.editor, gbc.x(1).west().clone().weightx(1.0).fillH().insets(2, 2, 2, 0));
			pdPairs.put(parameterDescriptor, new PDPair(pdPair.label, pdPair.editor));
			gbc.addY(1);
		}
	}

	/**
	 * Recreates all rows from the current target: pickers for the main data when
	 * XTPMain.customer_cd is set, then the parameter editors, then a delete button for any target
	 * but the main data.
	 */
	private void rebuildComponents() {
		parameterPanel.removeAll();
		pdPairs.clear();
		int y = 0;
		if (XTPMain.customer_cd && targetDataset == chartManager.chartData) {
			GBCHelper gbc = new GBCHelper().xy(0, y).weightxy(1.0, 1.0).insets(2, 2, 2, 2);
			parameterPanel.add(instrumentPicker, gbc);
			// Only the exchange picker and the separator below lose the right inset.
			gbc.insets.right = 0;
			parameterPanel.add(exchangePicker, gbc.addX(1).fillBoth());
			parameterPanel.add(new JSeparator(), gbc.xy(0, 1).fillH().w(2));
			y = 2;
		}
		if (targetDataset != null) {
			GBCHelper gbc = new GBCHelper().y(y);
			if (targetDatasetParameterMap != null || targetRendererParameterMap != null) {
				// Parameter rows start one row below y.
				gbc.addY(1);
				addParameterMapComponents(parameterPanel, targetDatasetParameterMap, gbc);
				addParameterMapComponents(parameterPanel, targetRendererParameterMap, gbc);
			}

			// Sets visibility and values of the new editors before the first paint.
			updateComponents();

			final AbstractAction deleteAction = new AbstractAction(Messages.getString("ChartPropertyPanel.deleteItemText")) {
				public void actionPerformed(ActionEvent e) {
					// Reads targetDataset and targetSeries at click time, so it removes whatever
					// is the target then.
					chartManager.remove(targetDataset, targetSeries);
				}
			};
			// The main data has no delete button.
			if (targetDataset != chartManager.chartData) {
				parameterPanel.add(new JButton(deleteAction) {
					public Dimension getMaximumSize() {
						return new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE);
					}
				}, gbc.x(0).w(2).weightx(1).fillH().insets(2, 0, 2, 0));
			}
		}
		revalidate();
		repaint();
	}

	/**
	 * Moves the shared listener from the old maps to the new ones only while displayable;
	 * otherwise addNotify registers them later. The editors are rebuilt in both cases.
	 */
	private void setTarget(
		Dataset dataset, int series, ParameterMap targetDatasetParameterMap, ParameterMap targetRendererParameterMap)
	{
		targetDataset = dataset;
		targetSeries = series;
		if (isDisplayable()) {
			if (this.targetDatasetParameterMap != null) {
				this.targetDatasetParameterMap.removeListener(targetParameterMapListener);
			}
			if (this.targetRendererParameterMap != null) {
				this.targetRendererParameterMap.removeListener(targetParameterMapListener);
			}
		}
		this.targetDatasetParameterMap = targetDatasetParameterMap;
		this.targetRendererParameterMap = targetRendererParameterMap;
		if (isDisplayable()) {
			if (this.targetDatasetParameterMap != null) {
				this.targetDatasetParameterMap.addListener(targetParameterMapListener);
			}
			if (this.targetRendererParameterMap != null) {
				this.targetRendererParameterMap.addListener(targetParameterMapListener);
			}
		}
		rebuildComponents();
	}

	/**
	 * Selects the matching combo entry or falls back to the main data, then picks the maps by
	 * dataset kind. An indicator dataset gives its own map plus its instance's renderer map (null
	 * if no instance is found), an aggregate dataset only its renderer map, a tool series only its
	 * renderer map, and anything else none.
	 */
	public void setTarget(Dataset dataset, int series, ToolDataset.ToolSeries toolSeries) {
		if (dataset == null || !setChartTargetSilently(dataset, series, toolSeries)) {
			// If target selection failed revert to main data.
			dataset = chartManager.chartData;
			series = -1;
			toolSeries = null;
			setChartTargetSilently(dataset, series, toolSeries);
		}
		ParameterMap datasetParameterMap;
		ParameterMap rendererParameterMap;
		if (dataset instanceof IndicatorDataset) {
			IndicatorDataset indicatorDataset = (IndicatorDataset)dataset;
			AbstractIndicator.Instance indicatorInstance = chartManager.findIndicatorInstanceForDataset(indicatorDataset);
			datasetParameterMap = indicatorDataset.getParameterMap();
			rendererParameterMap = indicatorInstance == null ? null : indicatorInstance.getRendererParameterMap();
		} else if (dataset instanceof AggregateDataset) {
			AggregateDataset aggregateDataset = (AggregateDataset)dataset;
			datasetParameterMap = null;
			rendererParameterMap = aggregateDataset.getRendererParameterMap();
		} else {
			if (toolSeries != null) {
				datasetParameterMap = null;
				rendererParameterMap = toolSeries.getRendererParameterMap();
			} else {
				datasetParameterMap = null;
				rendererParameterMap = null;
			}
		}
		setTarget(dataset, series, datasetParameterMap, rendererParameterMap);
	}

	/**
	 * Only direct children of the parameter panel are searched and only the first text field is
	 * used; the panel is made visible first, since a hidden component cannot take focus.
	 */
	public void requestFocusOnFirstTextField() {
		for (Component c : parameterPanel.getComponents()) {
			if (c instanceof JTextField) {
				setVisible(true);
				c.requestFocusInWindow();
				JTextField tf = (JTextField)c;
				tf.selectAll();
				break;
			}
		}
	}

	/**
	 * Rebuilding the combo also refreshes the pickers and the main entry's instrument name.
	 */
	public void updateInstrumentExchange() {
		updateChartElementCombo();
	}

	/**
	 * Disallowing hides the panel at once; allowing again does not show it.
	 */
	public void setVisibleAllowed(boolean visibleAllowed) {
		this.visibleAllowed = visibleAllowed;
		if (!visibleAllowed) {
			setVisible(false);
		}
	}

	/**
	 * The request is combined with visibleAllowed, e.g. setVisible(true) from the editing listener
	 * leaves the panel hidden while it is disallowed.
	 */
	public void setVisible(boolean aFlag) {
		super.setVisible(aFlag && visibleAllowed);
	}
	
}
