/*
 * Implements one desktop window that shows a worksheet, a toolbar, a menubar and either a status
 * area at the bottom or, when XTPMain.customer_cd is set, a title bar with account figures. The
 * constructor sets the environment, the toolbar, the menubar and the title component, then
 * initComponents creates the worksheet holder that setWorksheet and updateWorksheets depend on.
 * Toggling tabsCompact swaps the holder between a tab pane and a single panel and moves the
 * current worksheet across. In the customer_cd variant, CDTitleComponent listens to the default
 * account's positions model and hides its cash-flag labels when the title is too narrow. The
 * static lastActiveDesktop is shared by all desktops and follows window activation and closing.
 */
package de.lorvivia.xtpclient;

import com.ibm.icu.text.MessageFormat;

import de.lorvivia.clienttoolkit.NetStatus;
import de.lorvivia.clienttoolkit.Util;
import de.lorvivia.clienttoolkit.XTPSkin;
import de.lorvivia.clienttoolkit.outline.Outline;
import de.lorvivia.clienttoolkit.outline.RoundRectOutline;
import de.lorvivia.clienttoolkit.plaf.sion.SionUtilities;
import de.lorvivia.niftywindow.NiftyOptionPane;
import de.lorvivia.niftywindow.NiftyRootPane;
import de.lorvivia.niftywindow.NiftyWindowPane;
import de.lorvivia.xtpclient.desktop.DesktopToolbar;
import de.lorvivia.xtpclient.desktop.DesktopToolbarConfig;
import de.lorvivia.xtpclient.desktop.DesktopToolbarDnDWrapper;
import de.lorvivia.xtpclient.events.StatusTapeEntry;
import de.lorvivia.xtpclient.positions.SumEntry;
import de.lorvivia.xtpclient.worksheet.WorksheetsTabbedPane;
import de.lorvivia.xtpclient.worksheet.XTPWorksheet;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.IllegalComponentStateException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JSeparator;
import javax.swing.JToggleButton;
import javax.swing.SwingConstants;
import javax.swing.Timer;
import javax.swing.ToolTipManager;
import javax.swing.UIManager;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;

import net.miginfocom.swing.MigLayout;

public class XTPDesktop extends NiftyWindowPane implements MenuFactory.MenuExecutor {

	private static final Logger logger = Logger.getLogger(XTPDesktop.class.getName());

	/**
	 * Delay in milliseconds of the one-shot Swing timer that JTapeLabel.setTape starts; when it
	 * fires, one entry stops being drawn in the "new" colour.
	 */
	public static final int STATUS_TAPE_ENTRY_STALE_TIME = 3000;
	private static final String DESKTOP_TITLE_INFO_LABEL_FONT_KEY = "Desktop.titleInfoLabelFont";
	private static final String DESKTOP_TITLE_INFO_LABEL_FOREGROUND_KEY = "Desktop.titleInfoLabelForeground";
	private static final String DESKTOP_TITLE_INFO_FONT_KEY = "Desktop.titleInfoFont";
	private static final String DESKTOP_TITLE_INFO_FOREGROUND_KEY = "Desktop.titleInfoForeground";
	private static final String DESKTOP_TITLE_POSITIVE_VALUE_FOREGROUND_KEY = "Desktop.titlePositiveValueForeground";
	private static final String DESKTOP_TITLE_NEGATIVE_VALUE_FOREGROUND_KEY = "Desktop.titleNegativeValueForeground";

	/**
	 * Property name fired by setCompact; compactionListener in CDTitleComponent listens for it to
	 * keep the compact toggle button in sync.
	 */
	private static final String COMPACT_PROPERTY = "compact";

	/**
	 * Property name fired by setTabsCompact; compactionListener uses it to sync the tabs toggle
	 * button.
	 */
	private static final String TABS_COMPACT_PROPERTY = "tabsCompact";

	private JPanel pane_lower;
	private JPanel pane_orderEntry;
	private JPanel paneUpper;
	private OrderEntryPanel orderEntryPanel;
	private final DesktopToolbar toolbar;

	private JProgressBar pb_status;

	private WorksheetHolder worksheetHolder;

	private JTapeLabel txt_status;
	private JMenuBar menuBar;
	private final XTPEnvironment environment;
	private final CDTitleComponent cdTitleComponent;

	/**
	 * Chooses the worksheet holder in replaceWorksheetHolder: true gives a SingleWorksheetHolder,
	 * false a WorksheetsTabbedPane.
	 */
	private boolean tabsCompact;
	/**
	 * When true, paneUpper (the toolbar wrapper, present only in the customer_cd layout) is
	 * hidden.
	 */
	private boolean compact;
	/**
	 * Paints the status tape right-aligned: the last list element sits at the right edge and older
	 * entries run leftward until the space is used up. Each paint records entry boundaries in
	 * dividerPositions, which the click, hover and tooltip handlers use for hit testing.
	 */
	private static final class JTapeLabel extends JComponent implements ActionListener {
		private static final String DIVIDER = "  \u2022  ";

		/**
		 * Index 0 holds the component width; index i holds the left x of the i-th entry counted
		 * from the newest, including its leading divider. Rebuilt on every paint.
		 */
		private final List<Integer> dividerPositions = new ArrayList<>();

		private List<StatusTapeEntry> tape;

		/**
		 * How many of the newest entries get the "new" colour. Each setTape adds one and each
		 * timer firing 3000 ms later takes one away, so three setTape calls within three seconds
		 * leave the last three entries highlighted.
		 */
		private int newEntry;

		/**
		 * -1 means the pointer is outside the component; any other value is the last hover x, used
		 * to underline a clickable entry.
		 */
		private int mouseX = -1;

		public JTapeLabel() {
			ToolTipManager.sharedInstance().registerComponent(this);
			addMouseListener(new MouseAdapter() {
				@Override
				public void mouseClicked(MouseEvent e) {
					// A double click delivers a second mouseClicked with count 2; returning here
					// keeps the entry's action from running twice.
					if (e.getClickCount() > 1) {
						return;
					}
					StatusTapeEntry entry = getStatusTapeEntryAtX(e.getX());
					if (entry != null && entry.isClickActionEnabled()) {
						// The click action gets a null event, so actions set on entries must not
						// read it.
						entry.clickAction().actionPerformed(null);
					}
				}

				@Override
				public void mouseExited(MouseEvent e) {
					mouseX = -1;
					repaint();
				}				
			});
			addMouseMotionListener(new MouseMotionAdapter() {
				@Override
				public void mouseMoved(MouseEvent e) {
					mouseX = e.getX();
					repaint();
				}
			});
		}

		/**
		 * Walks adjacent pairs of recorded boundaries and returns the entry whose span strictly
		 * contains x. Example: width 300, newest "B" 50 px wide, older "A" 40 px, divider 20 px
		 * gives [300, 230, 190]; x=260 falls in (230,300) and returns tape[size-1] = B, x=200
		 * falls in (190,230) and returns tape[0] = A. An x on a boundary or left of the last one
		 * gives null.
		 */
		private StatusTapeEntry getStatusTapeEntryAtX(int x) {
			int dividerCount = dividerPositions.size();
			if (dividerCount <= 0) {
				return null;
			}
			// Loop through the record divider's x-position.
			if (x > dividerPositions.get(dividerCount - 1)) {
				// Starts at the right edge (index 0), so the first span checked belongs to the
				// newest entry.
				int lastDividerPosition = dividerPositions.get(0);
				for (int i = 1; i < dividerCount; i++) {
					int dividerPosition = dividerPositions.get(i);
					if (x > dividerPosition && x < lastDividerPosition) {
						// We found the position...
						return tape.get(tape.size() - i);
					}
					lastDividerPosition = dividerPosition;
				}
			}
			return null;
		}

		/**
		 * Keeps the given list itself rather than a copy, so changes the caller makes to it show
		 * up on the next repaint.
		 */
		public void setTape(List<StatusTapeEntry> tape) {
			this.tape = tape;
			newEntry++;
			repaint();

			// Prepare new entry count decrease
			Timer timer = new Timer(XTPDesktop.STATUS_TAPE_ENTRY_STALE_TIME, this);
			// One timer per call with this label as listener; each firing calls actionPerformed
			// once.
			timer.setRepeats(false);
			timer.start();
		}

		@Override
		public void paintComponent(Graphics g) {
			// Nothing is painted until the first setTape call.
			if (tape == null) {
				return;
			}
			// Resets the cursor on each paint; it is set to a hand further down only while a
			// clickable entry is under the pointer.
			setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
			FontMetrics fm = g.getFontMetrics();

			// Position der aktuellen Zeichnelage (x)
			int xp = getWidth();
			// Position der Baseline (y)
			int asc = fm.getAscent();

			// Breite das Divider als Zahl
			int divWidth = fm.stringWidth(DIVIDER);

			dividerPositions.clear();
			dividerPositions.add(xp);
			// c walks from the newest entry back, nc counts drawn entries; the loop stops once xp
			// reaches the left edge, so older entries past it are neither drawn nor recorded for
			// hit testing.
			for (int c = tape.size() - 1, nc = 0; c >= 0 && xp > 0; c--, nc++) { // ab dem Ende durch die Liste
				// aktuelle Tape--Eintrag
				StatusTapeEntry entry = tape.get(c);

				// The first newEntry entries from the right count as new, matching the count kept
				// by setTape and actionPerformed.
				boolean isNew = nc < newEntry;
				Color color =  isNew ? entry.getStatusTapeNewColor() : entry.getStatusTapeOldColor();
				// An entry without its own colour falls back to the skin's status tape colour for
				// the same new/old state.
				if (color == null) {
					color = XTPSkin.getInstance().getStatusTapeInfoForeground(isNew);
				}

				g.setColor(color);

				// Tape-Eintrag
				String txt = entry.getStatusTapeLabel();
				// Breite des Tape-Eintrags
				int tw = fm.stringWidth(txt);

				xp -= tw;

				g.drawString(txt, xp, asc); // Ausgabe Text

				// Divider
				if (c > 0) {
					xp -= divWidth;
					g.setColor(Color.GRAY);
					g.drawString(DIVIDER, xp, asc); // Ausgabe Text
				}

				// Recorded after the divider, so each entry's clickable span also covers its
				// divider.
				dividerPositions.add(xp);
				// Hit testing here works on the boundaries recorded so far, which already include
				// this entry, so hover can be detected during the same paint.
				if (mouseX > -1 && entry.equals(getStatusTapeEntryAtX(mouseX)) && entry.isClickActionEnabled()) {
					int lineX = xp;
					if (c > 0) {
						lineX += divWidth;
					}
					g.setColor(color);
					// The underline skips the divider (lineX moved right by divWidth) and is drawn
					// at the fixed pixel row 14.
					g.drawLine(lineX, 14, lineX + tw, 14);
					setCursor(new Cursor(Cursor.HAND_CURSOR));
				}
			}
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			// Runs once for each setTape timer and fades the oldest highlighted entry back to the
			// old colour.
			this.newEntry--;
			repaint();
		}

		@Override
		public String getToolTipText(MouseEvent event) {
			// The tooltip comes from the entry under the pointer; null means no tooltip.
			StatusTapeEntry entry = getStatusTapeEntryAtX(event.getX());
			if (entry == null) {
				return null;
			}
			return entry.getTooltipText();
		}
	}

	/**
	 * Builds a right-aligned label whose minimum, preferred and maximum widths are raised to at
	 * least minWidth; 0 keeps the normal sizes. Font and colour come from UIManager keys and are
	 * applied only when defined.
	 */
	private static JLabel titleInfoLabel(String text, String fontKey, String foregroundKey, int minWidth) {
		JLabel label = new JLabel(text) {
			@Override
			public Dimension getMinimumSize() {
				Dimension minSize = super.getMinimumSize();
				// Example: minWidth 110 with a text that needs 60 px reports 110; a text that
				// needs 130 px keeps 130.
				if (minWidth > 0) {
					minSize.width = Math.max(minWidth, minSize.width);
				}
				return minSize;
			}

			@Override
			public Dimension getPreferredSize() {
				Dimension prefSize = super.getPreferredSize();
				if (minWidth > 0) {
					prefSize.width = Math.max(minWidth, prefSize.width);
				}
				return prefSize;
			}

			@Override
			public Dimension getMaximumSize() {
				Dimension maxSize = super.getMaximumSize();
				if (minWidth > 0) {
					maxSize.width = Math.max(minWidth, maxSize.width);
				}
				return maxSize;
			}
		};
		label.setHorizontalAlignment(SwingConstants.RIGHT);
		Font font = UIManager.getFont(fontKey);
		Color foreground = UIManager.getColor(foregroundKey);
		// new Color(int) makes an opaque plain Color, not a UIResource, so reinstalling UI
		// defaults does not replace it.
		foreground = foreground == null ? null : new Color(foreground.getRGB());
		if (font != null) {
			label.setFont(font);
		}
		if (foreground != null) {
			label.setForeground(foreground);
		}
		return label;
	}

	/**
	 * Icon label that CDTitleComponent shows when some cash-flag labels are hidden for lack of
	 * width; its tooltip lists the hidden values.
	 */
	private static JLabel titleOverflowLabel() {
		JLabel titleOverflowLabel = new JLabel(XTPSkin.getInstance().getIcon("titlebar_overflow"));
		titleOverflowLabel.setName("titleOverflowLabel");
		titleOverflowLabel.setHorizontalAlignment(SwingConstants.RIGHT);
		titleOverflowLabel.setBorder(BorderFactory.createEmptyBorder());
		return titleOverflowLabel;
	}

	/**
	 * Reads the two known cash flags from a string map into Doubles; any other key is ignored, and
	 * a missing, blank or non-numeric value becomes null.
	 */
	private static final class CDCashFlags {
		private final Double intradayCredit;
		private final Double reconciliationAmount;

		private static Double parseFlag(String flagName, String flagValue) {
			// Blank counts as absent, so "  " yields null without a warning; only text that fails
			// to parse is logged.
			if (flagValue == null || flagValue.trim().isEmpty()) {
				return null;
			}
			try {
				return Double.valueOf(flagValue);
			} catch (NumberFormatException e) {
				logger.warning("Cash flag '" + flagName + "' value '" + flagValue + "' is not a double");
				return null;
			}
		}

		private CDCashFlags(Map<String, String> flags) {
			// The assert is checked only when assertions are enabled; without that, a null map
			// fails with NullPointerException in the loop below.
			assert flags != null;
			Double intradayCredit = null;
			Double reconciliationAmount = null;

			for (Map.Entry<String, String> entry : flags.entrySet()) {
				String key = entry.getKey();
				if ("INTRADAY_CREDIT".equals(key)) {
					intradayCredit = parseFlag(key, entry.getValue());
				} else if ("RECONCILIATION_AMOUNT".equals(key)) {
					reconciliationAmount = parseFlag(key, entry.getValue());
				}
			}

			this.intradayCredit = intradayCredit;
			this.reconciliationAmount = reconciliationAmount;
		}

		Double getIntradayCredit() {
			return intradayCredit;
		}

		Double getReconciliationAmount() {
			return reconciliationAmount;
		}
	}

	/**
	 * Title bar for the customer_cd layout: status button, account id, portfolio value and
	 * available cash, two cash-flag pairs that can overflow, and the compact toggles. A
	 * TableModelListener on the default account's positions refreshes the figures, and setBounds
	 * decides which cash-flag pairs fit.
	 */
	private final class CDTitleComponent extends JPanel {
		private TableModelListener positionsChangeListener;
		private JToggleButton compactToggleButton;
		private JToggleButton tabsCompactToggleButton;
		private JLabel overflowLabel;
		private JLabel portfolioNetValueLabel;
		private JLabel availableSystemCurrencyCashLabel;

		private final DecimalFormat explicitSignDecimalFormat = CDPositionsSummaryPanel.createExplicitSignDecimalFormat();
		private final DecimalFormat reconciliationAmountDecimalFormat = new DecimalFormat(Messages.getString("CDTitleComponent.reconciliationAmountDecimalFormat"));
		private JLabel intradayCreditTextLabel;
		private JLabel intradayCreditLabel;
		private JLabel reconciliationAmountTextLabel;
		private JLabel reconciliationAmountLabel;

		/**
		 * Constant true, so both cash-flag label pairs are created and updated.
		 */
		private final boolean cashFlagsEnabled = true;

		/**
		 * Key is the panel's preferred width measured right after a group was added, so it is the
		 * width needed to show everything up to and including that group. Two groups with equal
		 * widths would share one key, and the later one replaces the earlier.
		 */
		private final Map<Double, Set<Component>> overflowableComponentsByWidth = new HashMap<>();
		private PropertyChangeListener compactionListener;
		/**
		 * Preferred width the overflow label adds to the panel, measured in initComponents; added
		 * to each group's key before comparing with the title width.
		 */
		private double overflowWidthBuffer;

		private CDTitleComponent() {
			super(new MigLayout("insets 0, fillx, nogrid"));
			setName("cdTitleComponent");
			setOpaque(false);
			initComponents();
		}

		@Override
		public void setBounds(int x, int y, int width, int height) {
			updateOverflowableComponents(width);
			super.setBounds(x, y, width, height);
		}

		/**
		 * Each group is shown when its key plus the buffer is below the title width; the overflow
		 * label is shown if any group is hidden. Example: key 700, buffer 60 gives 760, so a width
		 * of 800 shows the group and 750 hides it.
		 */
		private void updateOverflowableComponents(int titleWidth) {
			// Without an account there are no overflowable components
			if (overflowLabel == null) {
				return;
			}
			// While the overflow label is visible the buffer also gets its preferred width, so a
			// hidden group needs more room to reappear than it needed to stay visible. With a 40
			// px label the group above returns only once the width passes 800.
			double widthBuffer = isOverflowActive() ? overflowWidthBuffer + overflowLabel.getPreferredSize().getWidth() : overflowWidthBuffer;
			boolean showOverflowLabel = false;
			for (Map.Entry<Double, Set<Component>> compEntry : overflowableComponentsByWidth.entrySet()) {
				double requiredVisibleWidth = compEntry.getKey() + widthBuffer;
				boolean showComponents = requiredVisibleWidth < titleWidth;
				showOverflowComponents(compEntry.getValue(), showComponents);
				showOverflowLabel |= !showComponents;
			}
			// Called even when every group fits, which hides the label again after a widening.
			showOverflowLabel(showOverflowLabel);
		}

		/**
		 * Order matters: each addOverflowableComponents call measures the panel right after its
		 * pair is added, and minWidthNoOverflow is taken before the overflow label is added so
		 * their difference is that label's share. Reads environment, compact and tabsCompact from
		 * the enclosing desktop, which the constructor has set before creating this component.
		 */
		private void initComponents() {
			StatusButton cdStatusButton = new StatusButton(NetStatus.NetType.COMPOSITE);
			add(cdStatusButton, "gaptop 9, gapleft 13");
			// Without an account only the status button and toggles are added; overflowLabel stays
			// null, which makes updateOverflowableComponents return at once.
			if (!environment.getAccountManager().isAccountless()) {
				String labelFont = DESKTOP_TITLE_INFO_LABEL_FONT_KEY;
				String labelForeground = DESKTOP_TITLE_INFO_LABEL_FOREGROUND_KEY;
				String valueFont = DESKTOP_TITLE_INFO_FONT_KEY;
				String valueForeground = DESKTOP_TITLE_INFO_FOREGROUND_KEY;
				// Used as both preferred and maximum in the MigLayout "width min:pref:max"
				// constraint of the cash-flag value labels, with minimum 0.
				int prefValueWidth = 96;
				add(titleInfoLabel("Depot:", labelFont, labelForeground, 0), "gaptop 9lp, gapleft 10lp");
				add(titleInfoLabel(environment.getAccountManager().getDefaultAccount().getID(), valueFont, valueForeground, 0), "gaptop 9lp, gapleft 8lp");

				add(titleInfoLabel(MessageFormat.format("Depotwert ({0}):", Currencies.getSystemCurrency()), labelFont, labelForeground, 0), "gaptop 9lp, gapleft 20lp");
				portfolioNetValueLabel = titleInfoLabel("?", valueFont, valueForeground, 110);
				portfolioNetValueLabel.setName("portfolioNetValueLabel");
				add(portfolioNetValueLabel, "gaptop 9lp, gapleft 8lp");

				add(titleInfoLabel(MessageFormat.format("verf\u00fcgbar ({0}):", Currencies.getSystemCurrency()), labelFont, labelForeground, 0), "gaptop 9lp, gapleft 20lp");
				availableSystemCurrencyCashLabel = titleInfoLabel("?", valueFont, valueForeground, 96);
				availableSystemCurrencyCashLabel.setName("availableCashLabel");
				add(availableSystemCurrencyCashLabel, "gaptop 9lp, gapleft 8lp");

				if (cashFlagsEnabled) {
					intradayCreditTextLabel = titleInfoLabel(MessageFormat.format("Intraday-Kredit ({0}):", Currencies.getSystemCurrency()), labelFont, labelForeground, 0);
					// hidemode 3 lets a hidden label give up its space and gaps, which is what
					// lets overflow free up width.
					add(intradayCreditTextLabel, "width 0:180:180, gaptop 9lp, hidemode 3");
					intradayCreditLabel = titleInfoLabel("-", valueFont, valueForeground, 0);
					intradayCreditLabel.setName("intradayCreditLabel");
					add(intradayCreditLabel, "width 0:" + prefValueWidth + ":" + prefValueWidth + ", gaptop 9lp, hidemode 3");
					addOverflowableComponents(intradayCreditTextLabel, intradayCreditLabel);

					reconciliationAmountTextLabel = titleInfoLabel(MessageFormat.format("Auszugleichender Betrag ({0}):", Currencies.getSystemCurrency()), labelFont, labelForeground, 0);
					add(reconciliationAmountTextLabel, "width 0:220:220, gaptop 9lp, hidemode 3");
					reconciliationAmountLabel = titleInfoLabel("-", valueFont, valueForeground, 0);
					reconciliationAmountLabel.setName("reconciliationAmountLabel");
					add(reconciliationAmountLabel, "width 0:" + prefValueWidth + ":" + prefValueWidth + ", gaptop 9lp, hidemode 3");
					addOverflowableComponents(reconciliationAmountTextLabel, reconciliationAmountLabel);
				}

				// Preferred width with all info labels but before the overflow label.
				double minWidthNoOverflow = getPreferredSize().getWidth();

				overflowLabel = titleOverflowLabel();
				add(overflowLabel, "width 40!, gaptop 10lp, growy, hidemode 3");
				// The difference is the width the overflow label with its gap adds.
				overflowWidthBuffer = getPreferredSize().getWidth() - minWidthNoOverflow;

				positionsChangeListener = createPositionsTableModelListener();
				// The listener is attached before startUpdate, so updates the model reports once
				// it starts updating reach the labels.
				environment.getDefaultAccountPortfolioPositions().addTableModelListener(positionsChangeListener);
				environment.getDefaultAccountPortfolioPositions().startUpdate();
			}
			compactToggleButton = XTPTitleComponent.createCompactToggleButton();
			// Starts from the desktop's current state; the constructor creates this component
			// before anything can change compact.
			compactToggleButton.setSelected(compact);
			// The round trip through setCompact and the property listener ends because setCompact
			// returns at once when the value has not changed.
			compactToggleButton.addItemListener(new ItemListener() {
				@Override
				public void itemStateChanged(ItemEvent e) {
					setCompact(compactToggleButton.isSelected());
				}
			});
			tabsCompactToggleButton = XTPTitleComponent.createTabsCompactToggleButton();
			tabsCompactToggleButton.setSelected(tabsCompact);
			tabsCompactToggleButton.addItemListener(new ItemListener() {
				@Override
				public void itemStateChanged(ItemEvent e) {
					setTabsCompact(tabsCompactToggleButton.isSelected());
				}
			});
			// Keeps both toggle buttons in step when compact state is changed by other callers
			// than the buttons.
			compactionListener = new PropertyChangeListener() {
				@Override
				public void propertyChange(PropertyChangeEvent evt) {
					if (COMPACT_PROPERTY.equals(evt.getPropertyName())) {
						compactToggleButton.setSelected(isCompact());
					} else if (TABS_COMPACT_PROPERTY.equals(evt.getPropertyName())) {
						tabsCompactToggleButton.setSelected(isTabsCompact());
					}
				}
			};
			XTPDesktop.this.addPropertyChangeListener(compactionListener);
			// gapleft push moves the two toggles to the right edge of the title.
			add(compactToggleButton, "gaptop 10lp, gapleft push, growy");
			add(tabsCompactToggleButton, "gaptop 10lp, gapright 10lp, growy");
		}

		/**
		 * Stores the pair under the panel's current preferred width, so it must be called right
		 * after the pair is added.
		 */
		private void addOverflowableComponents(Component... components) {
			Double preferredWidth = getPreferredSize().getWidth();
			overflowableComponentsByWidth.put(preferredWidth, new HashSet<>(Arrays.asList(components)));
		}

		/**
		 * Recomputes every label from the account's sum entry on each table change, whatever rows
		 * the event names.
		 */
		private TableModelListener createPositionsTableModelListener() {
			return new TableModelListener() {
				@Override
				public void tableChanged(TableModelEvent e) {
					PositionsModel defaultAccountPortfolioPositions = environment.getDefaultAccountPortfolioPositions();
					Account account = environment.getAccountManager().getDefaultAccount();
					SumEntry accountSumEntry = defaultAccountPortfolioPositions.getSumEntry(account);
					// No sum entry for the account yet: values show "?", cash flags "-", with the
					// inherited colour.
					if (accountSumEntry == null) {
						updateCashLabel(portfolioNetValueLabel, "?", null);
						updateCashLabel(availableSystemCurrencyCashLabel, "?", null);
						updateCashLabel(intradayCreditLabel, "-", null);
						updateCashLabel(reconciliationAmountLabel, "-", null);
						updateOverflowLabelTooltip();
						return;
					}

					// The portfolio figure is net value minus all cash, e.g. net 10000 and cash
					// 2500 show +7500.
					double netValue = accountSumEntry.getSystemNetValue().value;
					double cash = accountSumEntry.getCash();
					netValue -= cash;
					updateCashLabel(portfolioNetValueLabel, ValidatedValue.getText(accountSumEntry.getProfitValidity(), netValue, explicitSignDecimalFormat), getLabelColor(netValue));

					// Available cash counts only the system currency, unlike the total subtracted
					// above.
					double systemCurrencyCash = accountSumEntry.getCash(Currencies.getSystemCurrency());
					updateCashLabel(availableSystemCurrencyCashLabel, explicitSignDecimalFormat.format(systemCurrencyCash), getLabelColor(systemCurrencyCash));

					if (cashFlagsEnabled) {
						Map<String, String> cashFlags = accountSumEntry.getCashFlags(Currencies.getSystemCurrency());
						CDCashFlags cdCashFlags = new CDCashFlags(cashFlags);
						Double intradayCredit = cdCashFlags.getIntradayCredit();
						// A flag that is absent or unparsable shows "-" and gets a null colour.
						String intradayCreditText = intradayCredit != null ? explicitSignDecimalFormat.format(intradayCredit.doubleValue()) : "-";
						updateCashLabel(intradayCreditLabel, intradayCreditText, getLabelColor(intradayCredit));
						Double reconciliationAmount = cdCashFlags.getReconciliationAmount();
						String reconciliationAmountText = reconciliationAmount != null ? reconciliationAmountDecimalFormat.format(reconciliationAmount.doubleValue()) : "-";
						Color reconciliationAmountColor = null;
						if (reconciliationAmount != null) {
							// A reconciliation amount above zero gets the negative-value colour;
							// zero or below gets the positive-value colour.
							reconciliationAmountColor = UIManager.getColor(reconciliationAmount > 0 ? DESKTOP_TITLE_NEGATIVE_VALUE_FOREGROUND_KEY : DESKTOP_TITLE_POSITIVE_VALUE_FOREGROUND_KEY);
						}
						updateCashLabel(reconciliationAmountLabel, reconciliationAmountText, reconciliationAmountColor);
					}

					// Label texts changed, so the overflow tooltip is rebuilt to show current
					// values for hidden labels.
					updateOverflowLabelTooltip();
				}
			};
		}

		/**
		 * Detaches the two listeners registered in initComponents; windowClosing calls it in the
		 * customer_cd layout. The null checks cover the accountless case, where no positions
		 * listener exists.
		 */
		private void close() {
			if (compactionListener != null) {
				XTPDesktop.this.removePropertyChangeListener(compactionListener);
			}
			if (positionsChangeListener != null) {
				XTPDesktop.this.getEnvironment().getDefaultAccountPortfolioPositions().removeTableModelListener(positionsChangeListener);
			}
		}

		/**
		 * Zero counts as positive. The UIManager colour is copied into a plain opaque Color, as in
		 * titleInfoLabel.
		 */
		private Color getLabelColor(double value) {
			Color c = value < 0 ? UIManager.getColor(DESKTOP_TITLE_NEGATIVE_VALUE_FOREGROUND_KEY) : UIManager.getColor(DESKTOP_TITLE_POSITIVE_VALUE_FOREGROUND_KEY);
			return c == null ? null : new Color(c.getRGB());
		}

		/**
		 * A null value, i.e. an absent cash flag, gives a null colour.
		 */
		private Color getLabelColor(Double value) {
			return value == null ? null : getLabelColor(value.doubleValue());
		}

		/**
		 * A null colour clears the label's own foreground, so it inherits its parent's.
		 */
		private void updateCashLabel(JLabel label, String value, Color foregroundColor) {
			label.setText(value);
			label.setForeground(foregroundColor);
		}

		/**
		 * The tooltip lists only cash-flag pairs whose value label is hidden, each formatted with
		 * the message pattern from the text label and value label; with none hidden it is an empty
		 * html string.
		 */
		private void updateOverflowLabelTooltip() {
			String tooltipPattern = Messages.getString("CDTitleComponent.overflowLabelTooltipFormat");
			StringBuilder tooltipBuilder = new StringBuilder("<html>");
			if (!intradayCreditLabel.isVisible()) {
				tooltipBuilder.append(String.format(tooltipPattern, intradayCreditTextLabel.getText(), intradayCreditLabel.getText()));
			}
			if (!reconciliationAmountLabel.isVisible()) {
				tooltipBuilder.append(String.format(tooltipPattern, reconciliationAmountTextLabel.getText(), reconciliationAmountLabel.getText()));
			}
			tooltipBuilder.append("</html>");
			overflowLabel.setToolTipText(tooltipBuilder.toString());
		}

		/**
		 * The tooltip is refreshed before the label is shown so it reflects the groups just
		 * hidden.
		 */
		private void showOverflowLabel(boolean show) {
			if (show) {
				updateOverflowLabelTooltip();
			}
			overflowLabel.setVisible(show);
		}

		private void showOverflowComponents(Set<Component> componentSet, boolean show) {
			for (Component component : componentSet) {
				component.setVisible(show);
			}
		}

		private boolean isOverflowActive() {
			return overflowLabel.isVisible();
		}
	}

	/**
	 * The desktop sends all worksheet calls through this interface, so the single-panel and tabbed
	 * displays can be swapped; getComponent is what gets added to the desktop.
	 */
	public interface WorksheetHolder {
		XTPWorksheet getWorksheet();
		void setWorksheet(XTPWorksheet worksheet);
		void updateWorksheets();
		boolean requestFocusInWindow();
		void updateWorkSheetTitles(XTPWorksheet worksheet);
		void setTabExtensionsShown(boolean tabExtensionsShown);
		JComponent getComponent();
	}

	/**
	 * Shows one worksheet in the center with no tabs, so the tab-related update methods do
	 * nothing.
	 */
	private static final class SingleWorksheetHolder extends JPanel implements WorksheetHolder {
		private XTPWorksheet worksheet;

		public SingleWorksheetHolder() {
			setLayout(new BorderLayout());
		}

		@Override
		public XTPWorksheet getWorksheet() {
			return worksheet;
		}

		@Override
		public void setWorksheet(XTPWorksheet worksheet) {
			// The old worksheet is removed before the new one is added; null leaves the panel
			// empty.
			if (this.worksheet != null) {
				remove(this.worksheet);
			}
			this.worksheet = worksheet;
			if (worksheet != null) {
				add(worksheet, BorderLayout.CENTER);
			}
			revalidate();
			repaint();
		}

		@Override
		public JComponent getComponent() {
			return this;
		}

		@Override
		public void updateWorksheets() {
		}

		@Override
		public void updateWorkSheetTitles(XTPWorksheet worksheet) {
		}

		@Override
		public void setTabExtensionsShown(boolean tabExtensionsShown) {
		}
	}

	/**
	 * Shared by all desktops: set in windowActivated and cleared in windowClosed only when the
	 * closing desktop is still the one stored.
	 */
	private static XTPDesktop lastActiveDesktop;

	/**
	 * Returns a current desktop window that can reasonably be considered to be the last active one.
	 *
	 * @return the last active desktop window, or {@code null}
	 */
	public static XTPDesktop getLastActiveDesktop() {
		return lastActiveDesktop;
	}
	/**
	 * Erzeugt ein neues Desktop-Fenster zum darstellen des XTPWorksheet
	 *
	 * @param worksheet Worksheet
	 * @param num Index
	 */
	public XTPDesktop(XTPWorksheet worksheet, int num) {
		// The worksheet must not be null because its environment is read here.
		environment = worksheet.getEnvironment();
		setTitle(Util.makeTitleString(MessageFormat.format(Messages.getString("XTPDesktop.titleFormat"), //$NON-NLS-1$
				Integer.valueOf(num), LoginManager.getInstance()
				.getCurrentUsername()))); // Caption
		setSkinID("Desktop");
		setName("XTPDesktop" + num);
		XTPSkin.getInstance().setIcons(this, "winicon_desktop"); // Icons

		// The configuration is looked up by name and title, so setTitle and setName have to run
		// first.
		final DesktopToolbarConfig toolbarConfig = getEnvironment().getDesktopSettings().getConfiguration(getName(), getTitle());
		toolbar = new DesktopToolbar(this, toolbarConfig);
		toolbar.setName("viewsToolbar");// Toolbar
		// With the flag set, the toolbar is wrapped for drag and drop and reordering is written to
		// toolbarConfig; otherwise it is refreshed and used as the title component directly.
		if (XTPMain.wip_desktopSettings) {
			DesktopToolbarDnDWrapper dndWrapper = new DesktopToolbarDnDWrapper(toolbar) {
				@Override
				public void moveComponent(int oldIndex, int newIndex) {
					toolbarConfig.moveItem(oldIndex, newIndex);
				}
			};
			setTitleComponent(dndWrapper);
		} else {
			toolbar.refresh();
			setTitleComponent(toolbar);
		}
		
		menuBar = MenuFactory.createMenubar(this);// Menubar
		// The customer_cd layout replaces the toolbar title with CDTitleComponent and hides the
		// window title; initComponents then places the toolbar in paneUpper.
		if (XTPMain.customer_cd) {
			this.cdTitleComponent = new CDTitleComponent();
			setTitleComponent(this.cdTitleComponent);
			setTitleVisible(false);
		} else {
			this.cdTitleComponent = null;
		}
		setJMenuBar(menuBar);// Menubar

		// Must precede setWorksheet, which reads worksheetHolder that initComponents creates.
		initComponents();// UI
		setWorksheet(worksheet); // Durchreichen
		updateWorksheets();
		setActiveBackground(XTPSkin.getInstance().getUIColor("desktopTitlePaneActiveBackground", null));
		setInactiveBackground(XTPSkin.getInstance().getUIColor("desktopTitlePaneInactiveBackground", null));
	}

	@Override
	public void addNotify() {
		// Runs once the component has a peer and root pane, which installDesktopOutline needs.
		super.addNotify();
		installDesktopOutline();
		worksheetHolder.requestFocusInWindow();
	}

	/**
	 * Returns the desktop toolbar.
	 *
	 * @return the desktop toolbar
	 */
	public DesktopToolbar getToolbar() {
		return toolbar;
	}

	/**
	 * Setzt die Darzustellene XTPWorksheet
	 *
	 * @param worksheet XTPWorksheet
	 */
	public void setWorksheet(XTPWorksheet worksheet) {
		// The previous worksheet is detached from this desktop before the new one is attached; a
		// null worksheet just clears the display.
		XTPWorksheet oldWorksheet = this.worksheetHolder.getWorksheet();
		if (oldWorksheet != null) {
			oldWorksheet.setDesktop(null);
		}
		if (worksheet != null) {
			worksheet.setDesktop(this);
		}
		worksheetHolder.setWorksheet(worksheet);

		// Searchcombo in TB um das Worksheet erweitern
		toolbar.getSearchComboBox().setWorksheet(worksheet);
	}

	/**
	 * Gibt die Darzustellene XTPWorkSheet aus
	 *
	 * @return XTPWorkSheet worksheet
	 */
	public XTPWorksheet getWorksheet() {
		return this.worksheetHolder.getWorksheet();
	}

	/**
	 * @return Umgebungsobjekt
	 */
	@Override
	public XTPEnvironment getEnvironment() {
		return environment;
	}

	/**
	 * Schaltet den kompakten Modus ein oder aus
	 * @param compact the compact state
	 */
	public void setCompact(boolean compact) {
		// Returning on an unchanged value avoids a needless property event and ends the
		// toggle-button round trip.
		if (this.compact == compact) {
			return;
		}
		if (this.paneUpper != null) {
			this.paneUpper.setVisible(!compact);
		}
		this.compact = compact;
		// The old value passed is always the opposite of the new one, since equal values returned
		// above.
		firePropertyChange(COMPACT_PROPERTY, !compact, compact);
	}

	public boolean isCompact() {
		return compact;
	}

	public void setTabsCompact(boolean tabsCompact) {
		if (this.tabsCompact == tabsCompact) {
			return;
		}
		// The field is set first because replaceWorksheetHolder reads it to choose the holder
		// type.
		this.tabsCompact = tabsCompact;
		replaceWorksheetHolder();
		firePropertyChange(TABS_COMPACT_PROPERTY, !tabsCompact, tabsCompact);
	}

	public boolean isTabsCompact() {
		return tabsCompact;
	}

	private void installDesktopOutline() {
		// addNotify can run more than once; the "outline" client property on the root pane acts as
		// a marker, so an outline is set up only once. A missing UI setting does nothing.
		Boolean enabled = (Boolean) UIManager.get("Desktop.roundRectOutline.enabled");
		NiftyRootPane root = getNiftyRootPane();
		if (enabled == null || root == null || root.getClientProperty("outline") != null) {
			return;
		}
		// When disabled, Boolean.FALSE is stored under the same key only to mark the check as
		// done.
		if (enabled == Boolean.FALSE) {
			root.putClientProperty("outline", enabled);
			return;
		}

		// Outline parameters come from UIManager keys that start with this prefix.
		Outline outline = RoundRectOutline.createRoundRectOutline("Desktop.roundRectOutline.");
		try {
			root.putClientProperty("outline", outline);
			root.putClientProperty("titleOutlineEnabled", UIManager.get("Desktop.roundRectOutline.titleOutlineEnabled"));
		} catch (IllegalComponentStateException e) {
			logger.info("Failed to set outline: " + e.getMessage());
		}
	}

	private void replaceWorksheetHolder() {
		// Removes the current holder's component, builds the type tabsCompact asks for, moves the
		// worksheet over and adds it in the center. On the first call from initComponents there is
		// no holder yet.
		XTPWorksheet oldWorksheet = null;
		if (worksheetHolder != null) {
			oldWorksheet = worksheetHolder.getWorksheet();
			remove(worksheetHolder.getComponent());
		}
		if (tabsCompact) {
			worksheetHolder = new SingleWorksheetHolder();
		} else {
			WorksheetsTabbedPane worksheetsTabbedPane = new WorksheetsTabbedPane(this);
			worksheetsTabbedPane.setName("worksheetsTabbedPane");
			worksheetHolder = worksheetsTabbedPane;
		}
		worksheetHolder.setTabExtensionsShown(environment.getDesktopSettings().isTabExtensionsEnabled());
		// Moves the worksheet across without calling setDesktop again, since it stays on this
		// desktop.
		if (oldWorksheet != null) {
			worksheetHolder.setWorksheet(oldWorksheet);
		}
		add(worksheetHolder.getComponent(), BorderLayout.CENTER);
		revalidate();
		repaint();
	}

	/**
	 * Generiert die Komponenten der Benutzeroberflaeche (GUI)
	 */
	private void initComponents() {
		// Creates the worksheet holder before the other panes, for both layouts.
		replaceWorksheetHolder();

		// Panes
		if (XTPMain.customer_cd) {
			// The customer_cd layout puts the toolbar in an upper panel that setCompact shows or
			// hides, and returns early, so pane_lower, pb_status and txt_status stay null.
			paneUpper = new JPanel(new BorderLayout());
			paneUpper.setName("CDDesktopToolbarWrapper");
			paneUpper.putClientProperty("backgroundPaintSource", SionUtilities.getPaintSource("XTP.desktopToolbarBackgroundPaintSource"));
			paneUpper.add(toolbar, BorderLayout.CENTER);
			paneUpper.setVisible(!compact);

			Icon rightIcon = XTPSkin.getInstance().getIcon("desktop_rightTitleIcon", XTPSkin.NATURAL_SVG_ICON_SIZE);
			if (rightIcon != null) {
				JComponent rightTitleComponent = new JLabel(rightIcon);
				rightTitleComponent.setBorder(UIManager.getBorder("Desktop.rightTitleComponent.border"));
				paneUpper.add(rightTitleComponent, BorderLayout.EAST);
			}
			add(paneUpper, BorderLayout.NORTH);
			return;
		}

		// Standard layout: a lower pane holding the progress bar, the status panel on the right
		// and later the order entry panel on top.
		pane_lower = new JPanel();

		pb_status = new JProgressBar();
		pb_status.setName("pb_status");
		txt_status = new JTapeLabel();
		txt_status.setName("txt_status");

		// Layout
		pane_lower.setLayout(new BorderLayout());

		// Ladebalken
		pb_status.setString("");
		// An empty painted string keeps the text area of the bar without showing text.
		pb_status.setStringPainted(true);
		pane_lower.add(pb_status, BorderLayout.CENTER);

		StatusPanel statusPanel = new StatusPanel();

		pane_lower.add(statusPanel, BorderLayout.EAST);
		add(pane_lower, BorderLayout.SOUTH);

		// Statuszeile
		txt_status.setVisible(false);
		// txt_status shares the center region with pb_status and starts hidden; setStatusTape
		// switches from bar to tape, and the tape uses the bar's bold 12 pt font.
		pb_status.setFont(pb_status.getFont().deriveFont(Font.BOLD).deriveFont(12f));
		txt_status.setFont(pb_status.getFont());
		pane_lower.add(txt_status, BorderLayout.CENTER);
	}

	/**
	 * Aktualisiert die Toolbarbuttons
	 */
	public void refreshToolbar() {
		toolbar.refresh();
	}

	/**
	 * Zeigt die übergebene Liste von Meldungen in der Statuszeile an
	 * @param statusTape Liste der anzuzeigenden Meldungen
	 */
	public void setStatusTape(List<StatusTapeEntry> statusTape) {
		// The customer_cd layout has no status area, so the tape is ignored.
		if (XTPMain.customer_cd) {
			return;
		}
		pb_status.setVisible(false);
		txt_status.setVisible(true);
		txt_status.setTape(statusTape);
	}

	/**
	 * Gibt das OEP wieder aus
	 *
	 * @return Order-Entry-Panel, kann <code>null</code> sein
	 */
	public OrderEntryPanel getOrderEntryPanel() {
		return orderEntryPanel;
	}

	/**
	 * Legt eine neues Worksheet mit Namen name an
	 *
	 * @param name Name
	 */
	public XTPWorksheet newWorksheet(String name, boolean showInlineTitleEditor) {
		// A null name is replaced by a unique default name; the longer overload, given this
		// desktop, can yield null, in which case nothing is created.
		if (name == null) {
			if (showInlineTitleEditor) {
				name = UniqueNameUtil.createUniqueName(
						Messages.getString("XTPDesktop.newWorksheetName"), //$NON-NLS-1$
						environment.getWorksheetNames());
			} else {
				name = UniqueNameUtil.createUniqueName(
						Messages.getString("XTPDesktop.newWorksheetName"), //$NON-NLS-1$
						environment.getWorksheetNames(), true, false,
						Messages.getString("XTPDesktop.worksheetTypeName"), //$NON-NLS-1$
						this);
			}
		}
		// A null name at this point creates nothing and returns null.
		if (name == null) {
			return null;
		}
		// The new worksheet is shown at once in this desktop.
		XTPWorksheet ws = environment.createWorksheet(name);
		setWorksheet(ws);
		return ws;
	}

	public void renameWorksheet(XTPWorksheet worksheet, String name) {
		// A null name is derived from the current one; if that also gives null, the worksheet
		// keeps its name.
		if (name == null) {
			name = UniqueNameUtil.createUniqueName(
					worksheet.getName(),
					environment.getWorksheetNames(), false, false,
					Messages.getString("XTPDesktop.worksheetTypeName"), this);
		}
		if (name != null) {
			environment.renameWorksheet(worksheet, name);
		}
	}

	public void deleteWorksheet(XTPWorksheet worksheet) {
		// The last remaining worksheet is never destroyed; it can only have its views removed, and
		// an empty one is left untouched.
		if (getEnvironment().getWorksheets().size() == 1) {
			// must clear last worksheet
			if (worksheet.getViewCount() == 0) {
				// An empty last worksheet needs no dialog.
				return;
			}
			String message = Messages.getString("XTPDesktop.clearLastWorksheetDialogText");
			String title = Messages.getString("XTPDesktop.clearLastWorksheetDialogTitle");
			String[] options = { Messages.getString("XTPDesktop.removeAllViewsButtonText"), UIManager.getString("OptionPane.cancelButtonText") };
			// Index 0 is the "remove all views" option; cancel or closing the dialog keeps the
			// views.
			if (NiftyOptionPane.showOptionDialog(XTPDesktop.this, message, title, JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE, null, options, null, "WorksheetDeleteDialog") == 0) {
				worksheet.removeAllViews();
			}
		} else {
			// An empty worksheet is destroyed without asking.
			if (worksheet.getViewCount() == 0) {
				getEnvironment().destroyWorksheet(worksheet);
			} else {
				String message = MessageFormat.format(Messages.getString("XTPDesktop.confirmDeleteWorksheetDialogFormat"), worksheet.getName());
				String title = Messages.getString("XTPDesktop.confirmDeleteWorksheetDialogTitle");
				String[] options = { UIManager.getString("OptionPane.yesButtonText"), UIManager.getString("OptionPane.noButtonText") };
				// The customer_cd variant preselects "No" in the confirmation dialog, the others
				// "Yes".
				Object initialValue = XTPMain.customer_cd ? options[1] : options[0];
				if (NiftyOptionPane.showOptionDialog(XTPDesktop.this, message, title, JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, null, options, initialValue, "WorksheetDeleteDialog") == 0) {
					getEnvironment().destroyWorksheet(worksheet);
				}
			}
		}
	}

	/**
	 * Erzeugt ein neues (Empfänger) View
	 *
	 * @param viewDescription Description des zu erzeugenden Views
	 * @param <T> erwarteter View-Typ
	 * @return Neu erzeugtes View, kann null sein
	 */
	public <T extends XTPView> T newView(XTPView.Description<T> viewDescription) {
		// The view goes into the worksheet currently shown; the null third argument is passed to
		// createView as is.
		return getEnvironment().createView(getWorksheet(), viewDescription, null);
	}

	/**
	 * Erzeugt ein leeres Desktop für das Worksheet worksheet
	 *
	 * @param worksheet XTPWorksheet, kann null sein
	 */
	XTPDesktop newDesktop(XTPWorksheet worksheet) {
		// create
		final XTPDesktop newDesktop = getEnvironment().createDesktop(worksheet);

		// visualize
		if (newDesktop == null) {
			// A failed creation only shows a message; callers still get null.
			NiftyOptionPane.showMessageDialog(XTPDesktop.this, Messages.getString("XTPDesktop.cannotCreateWorksheetDialogText"), "NoNewEmptyDesktopDialog");
		}

		// May be null, see above.
		return newDesktop;
	}

	/**
	 * Kaskadierte Entfernung des Dektops
	 *
	 */
	@Override
    public void windowClosing() {
		// In the customer_cd layout, the title component's listeners are removed before the
		// desktop is destroyed.
		if (XTPMain.customer_cd) {
			cdTitleComponent.close();
			setTitleComponent(null);
		}
		// The environment is told before the superclass handles the close.
		getEnvironment().destroyDesktop(this);
		super.windowClosing();
	}

	/**
	 * Gibt den Container des OEP zurück
	 *
	 * @return JComponent OEP-Container
	 */
	public JComponent getOEPContainer() {
		return pane_lower;
	}

	/**
	 * Gibt an, ob das OrderEntryPanel angezeigt wird
	 */
	public boolean isOrderEntryPanelVisible() {
		// Visible means the panel has been created and is currently attached to the lower pane.
		return orderEntryPanel != null && pane_orderEntry.getParent() == getOEPContainer();
	}

	/**
	 * Zeigt/versteckt das OrderEntryPanel entsprechend des Menukommandos
	 *
	 * @param order
	 *            true zeige OE-Panel, sonst verstecke es
	 */
	public void setOrderEntryPanelVisible(boolean order) {
		// get the menubar for the desktop
		for (int i = 0; i < menuBar.getMenuCount(); i++) {
			// and search for the menuitem with the commandid
			JMenu menu = menuBar.getMenu(i);
			// Only direct items of each top-level menu are searched for the "ORToggle" item; its
			// check state is set to match, then the panel is shown or hidden. If no such item
			// exists, the panel is still updated below.
			if (menu == null)
				continue;
			for (int j = 0; j < menu.getItemCount(); j++) {
				JMenuItem item = menu.getItem(j);
				// A matching item ends the search after the first hit.
				if (item != null
						&& "ORToggle".equals(item.getModel().getActionCommand())) {
					item.setSelected(order);
					this.doOrderEntryPanelVisible(order);
					return;
				}
			}
		}
		this.doOrderEntryPanelVisible(order);
	}

	/**
	 * Zeigt oder versteckt das OrderEntryPanel
	 *
	 * @param visible
	 *            true = zeige
	 */
	public void doOrderEntryPanelVisible(boolean visible) {
		// Showing requires order lines to be enabled and an account; otherwise a show request acts
		// like a hide.
		if (visible && XTPMain.orderLine_enabled && !environment.getAccountManager().isAccountless()) {
			// The panel is built once and kept; later hides only detach it from the lower pane.
			if (orderEntryPanel == null) {
				pane_orderEntry = new JPanel(new BorderLayout(0, 5));
				orderEntryPanel = new OrderEntryPanel(getEnvironment(), this);
				orderEntryPanel.setAccount(environment.getAccountManager().getDefaultAccount());
				pane_orderEntry.add(orderEntryPanel, BorderLayout.CENTER);
				pane_orderEntry.add(new JSeparator(SwingConstants.HORIZONTAL),
						BorderLayout.SOUTH);
			}
			// A parent check prevents adding the panel twice when it is already shown.
			if (pane_orderEntry.getParent() == null) {
				getOEPContainer().add(pane_orderEntry, BorderLayout.NORTH);
				getOEPContainer().revalidate();
			}
		} else {
			// Hiding before the panel exists, or while it is detached, does nothing.
			if (orderEntryPanel != null
					&& pane_orderEntry.getParent() == getOEPContainer()) {
				getOEPContainer().remove(pane_orderEntry);
				getOEPContainer().revalidate();
			}
		}
	}

	public void updateWorksheets() {
		// The holder is told about the tab-extension setting before it refreshes its worksheets.
		worksheetHolder.setTabExtensionsShown(environment.getDesktopSettings().isTabExtensionsEnabled());
		worksheetHolder.updateWorksheets();
	}

	public void updateWorkSheetTitles(XTPWorksheet worksheet) {
		// Only the tabbed holder does anything with this; the single holder ignores it.
		worksheetHolder.updateWorkSheetTitles(worksheet);
	}

	/**
	 * MenuExecutor-Interface für den Menubar des Desktops
	 */
	@Override
	public void menuSelected(final String cmd, final JMenuItem src) {
		// Toggle des OEP
		if (cmd.equals("ORToggle")) { // cmd
			// The item's own check state, already toggled by the menu, decides whether the panel
			// is shown; other commands are ignored.
			this.doOrderEntryPanelVisible(src.isSelected());
		}
	}

	@Override
	public void windowActivated() {
		super.windowActivated();
		// Any window activation makes this desktop the one getLastActiveDesktop returns.
		lastActiveDesktop = this;
	}

	@Override
	public void windowClosed() {
		super.windowClosed();
		// Another desktop activated since then stays stored; only a closing desktop that is still
		// stored clears the field.
		if (lastActiveDesktop == this) {
			lastActiveDesktop = null;
		}
	}
}
