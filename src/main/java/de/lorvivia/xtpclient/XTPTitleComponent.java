/*
 * Builds the title bar of an XTPView: a first tool bar of pickers for instrument/exchange, range,
 * period, search and account, plus the order-line toggle and any added filter components, and a
 * second tool bar created on first use for style and filter pickers, zoom, compact, colour group
 * and settings buttons. The constructor reads the view's description to decide which pickers
 * exist, mostly through setters that add or remove a widget and its listener only when their flag
 * flips. Picker changes reach the view through propertyChange and then feed updateTitle, which
 * builds the view's title from the pickers' current values, while view property changes are pushed
 * back into the pickers. Zoom buttons step the root pane's scale factor along a fixed ladder, and
 * the account and scale-factor listeners are attached in addNotify and detached in removeNotify.
 */
package de.lorvivia.xtpclient;

import de.lorvivia.clienttoolkit.CDPopupButton;
import de.lorvivia.clienttoolkit.XTPSkin;
import de.lorvivia.clienttoolkit.dnd.DnDSupport;
import de.lorvivia.clienttoolkit.dnd.DropLocationVisualizer;
import de.lorvivia.clienttoolkit.layout.GBCHelper;
import de.lorvivia.clienttoolkit.layout.Lameout;
import de.lorvivia.clienttoolkit.plaf.sion.ScalableUISupport;
import de.lorvivia.clienttoolkit.plaf.sion.SionBorders;
import de.lorvivia.niftywindow.NiftyRootPane;
import de.lorvivia.toolkit.history.AbsoluteHistoryRange;
import de.lorvivia.toolkit.history.HistoryMarker;
import de.lorvivia.toolkit.history.HistoryPeriod;
import de.lorvivia.toolkit.history.HistoryRange;
import de.lorvivia.xtpclient.filter.CompositeOrderFilterer;
import de.lorvivia.xtpclient.filter.Filter;
import de.lorvivia.xtpclient.filter.OrderFilterer;
import de.lorvivia.xtpclient.layout.SeparatedLayout;
import de.lorvivia.xtpclient.orderentry.OrderAccountCombo;

import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Point;
import java.awt.datatransfer.DataFlavor;
import java.awt.dnd.DnDConstants;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JToggleButton;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.TransferHandler;
import javax.swing.UIManager;
import javax.swing.border.Border;

/**
 * Implements four listener roles at once: propertyChange takes events from its pickers and from
 * the view, actionPerformed handles the search box, info button and account-filter override,
 * visibilityChanged mirrors order-line visibility, and accountListChanged reacts to the number of
 * accounts.
 */
public class XTPTitleComponent extends JComponent implements PropertyChangeListener, ActionListener, XTPView.OEPChangeListener, AccountManager.AccountChangeListener
{
    /**
     * Client property name under which a filter component supplies its contribution to the
     * {@link XTPView} title.
     */
    public static final String TITLE_CONTRIBUTION_CLIENT_PROPERTY = "titleContribution";

    /**
     * These names go on the matching widgets through setName, and updateDropTarget compares the
     * view's "dropTarget" value against them to find the widget to highlight.
     */
    public static final String NAME_ACCOUNTPICKER = "accountPicker";
    public static final String NAME_ACCOUNTFILTEROVERRIDE = "accountFilterOverride";
    public static final String NAME_INFOBUTTON = "infoButton";
    public static final String NAME_RANGEPICKER = "rangePicker";
    public static final String NAME_CONTRACTPICKER = "contractPicker";
    public static final String NAME_FILTERPICKER = "filterPicker";
    public static final String NAME_STYLEPICKER = "stylePicker";
    public static final String NAME_PERIODPICKER = "periodPicker";
    /**
     * Drop target name for filter components with a title contribution.
     */
    public static final String NAME_QUOTESHEETPICKER = "quoteSheetPicker";

    /**
     * Flavors exported by the drag support on the style and filter pickers; the exported object is
     * the view's current Style or Filter instance.
     */
    public static final DataFlavor STYLE_FLAVOR = DnDSupport.createLocalDataFlavor(Style.class);
    public static final DataFlavor FILTER_FLAVOR = DnDSupport.createLocalDataFlavor(Filter.class);

    /**
     * Duration for 30 days.
     */
    public static final HistoryPeriod CD_30_DAYS_HISTORY_PERIOD = new HistoryPeriod(Calendar.DAY_OF_MONTH, 30);
    /**
     * Component names given to the toggle buttons from the two no-argument compact-button
     * factories.
     */
    private static final String COMPACT_TOGGLE_BUTTON_NAME = "compactToggleButton";
    private static final String TABS_COMPACT_TOGGLE_BUTTON_NAME = "tabsCompactToggleButton";

    /**
     * Zoom ladder in ascending order; each zoom step moves one index, and index 2 is the unscaled
     * factor 1. getScaleFactorIndex returns the first entry not below a value, so the entries must
     * stay sorted.
     */
    private static final double[] ALLOWED_SCALE_FACTORS = new double[] { 0.8d, 0.9d, 1d, 1.1d, 1.2d, 1.33d, 1.5d, 1.7d, 2d, 2.4d, 3d };

    /**
     * The view whose attributes are controled by this title bar.
     */
    public XTPView view;

    /**
     * When true, initComponents creates no toolBar and updateTitle returns at once; the picker
     * setters add to toolBar and so need an instance built with this flag false.
     */
    private final boolean zoomOnly;

    /**
     * Each flag records whether its picker currently exists; the setters compare the new value to
     * the stored flag so that repeated calls with the same value add nothing twice and remove
     * nothing twice.
     */
    private boolean instrumentExchanged = false;
    /**
     * When true, the instrument/exchange picker and info button are created and listened to but
     * never placed in toolBar, and the request is left out of the title.
     */
    private boolean instrumentExchangeHidden = false;
    private boolean ranged = false;
    private boolean periodic;
    private boolean searched;
    private boolean accounted = false;
    private boolean accountFilterOverridable = false;
    private boolean styled = false;
    private boolean filtered = false;
    /**
     * toolBar is created in initComponents; toolBar2 stays null until ensureToolBar2 first runs,
     * and is then added to this component after toolBar.
     */
    private JComponent toolBar;
    private JComponent toolBar2;
    private XTPContractPicker instrumentExchangePicker;

    /**
     * rangePicker exists whenever ranged is true and holds the current range in both modes; with
     * customer_cd set it is not placed in the tool bar, and cdRangePicker is shown instead and
     * forwards menu choices to it.
     */
    private XTPRangePicker rangePicker;
    private CDRangePickerPopup cdRangePicker;

    private XTPPeriodPicker periodPicker;
    private XTPSearchComboBox searchComboBox;
    private OrderAccountCombo accountPicker;
    private JToggleButton accountFilterOverride;
    /**
     * One border instance shared by every order-line toggle and used as the info button's border
     * when the look and feel supplies none.
     */
    private static SionBorders.AdaptiveBorder SMALL_BORDER = new SionBorders.AdaptiveBorder(new Insets(2, 2, 2, 2));
    private ThingPicker stylePicker;
    private ThingPicker filterPicker;
    /**
     * Additional filter components that may contribute to the title.
     */
    private List<JComponent> filterComponents;
    /**
     * Highlights the widget named by the view's "dropTarget" property; updateDropTarget decides
     * which one.
     */
    private final DropLocationVisualizer dropLocationVisualizer = new DropLocationVisualizer(this);
    private JToggleButton infoButton;
    private JToggleButton orderButton;

    /**
     * Steps one entry up the zoom ladder; its enabled state is kept by scaleFactorChangeListener,
     * and both zoom buttons reuse these two actions so they share that state.
     */
    private final Action zoomInAction = new AbstractAction(
            Messages.getString("XTPTitleComponent.zoomInButtonText"), //$NON-NLS-1$
            XTPSkin.getInstance().getZoomButtonIcon(true, XTPSkin.ButtonState.NORMAL)) {
        @Override
        public void actionPerformed(ActionEvent e)
        {
            zoomView(false);
        }
    };

    /**
     * Steps one entry down the zoom ladder.
     */
    private final Action zoomOutAction = new AbstractAction(
            Messages.getString("XTPTitleComponent.zoomOutButtonText"), //$NON-NLS-1$
            XTPSkin.getInstance().getZoomButtonIcon(false, XTPSkin.ButtonState.NORMAL)) {
        @Override
        public void actionPerformed(ActionEvent e)
        {
            zoomView(true);
        }
    };

    /**
     * Re-evaluates the zoom actions whenever the root pane's scale factor changes. Example: factor
     * 0.8 maps to index 0, so zoom out is disabled; factor 3 maps to index 10, so zoom in is
     * disabled; factor 1.25 maps to index 5 and both stay enabled.
     */
    private final PropertyChangeListener scaleFactorChangeListener = new PropertyChangeListener() {
        @Override
        public void propertyChange(PropertyChangeEvent evt)
        {
            double scaleFactor = ScalableUISupport.getScaleFactorValue(view.getRootPane().getClientProperty("JComponent.scaleFactor"));
            int currentScaleFactorIndex = getScaleFactorIndex(scaleFactor);

            zoomOutAction.setEnabled(currentScaleFactorIndex > 0);
            zoomInAction.setEnabled(currentScaleFactorIndex < ALLOWED_SCALE_FACTORS.length - 1);
        }
    };

    /**
     * Builds a full title bar, with pickers taken from the view's description.
     */
    public XTPTitleComponent(XTPView view)
    {
        this(view, false);
    }

    public XTPTitleComponent(XTPView view, boolean zoomOnly)
    {
        // view must be assigned before initComponents, which reads its description and
        // environment.
        this.view = view;
        this.zoomOnly = zoomOnly;
        initComponents();

        // Listening to the view lets external range, period, account, filter, info and drop-target
        // changes reach the pickers after construction.
        view.addPropertyChangeListener(this);
    }

    /**
     * Returns the index of the first ladder entry not below scaleFactor, so values between steps
     * round up and values above the top clamp to it. Example: 1.25 gives 5 (1.33), 0.5 gives 0,
     * 4.0 gives 10.
     */
    private static int getScaleFactorIndex(double scaleFactor)
    {
        for (int i = 0; i < ALLOWED_SCALE_FACTORS.length; i++) {
            if (scaleFactor <= ALLOWED_SCALE_FACTORS[i])
                return i;
        }
        return ALLOWED_SCALE_FACTORS.length - 1;
    }

    /**
     * Clamps the index into the ladder, then moves one step in the requested direction unless
     * already at that end. Example: index 5 zooming out gives 1.2, index 10 zooming in stays at
     * 3.0.
     */
    private static double calcZoom(int currentScaleFactorIndex, boolean zoomOut)
    {
        if (currentScaleFactorIndex < 0)
            currentScaleFactorIndex = 0;
        if (ALLOWED_SCALE_FACTORS.length - 1 < currentScaleFactorIndex)
            currentScaleFactorIndex = ALLOWED_SCALE_FACTORS.length - 1;

        if (zoomOut && 0 < currentScaleFactorIndex)
            currentScaleFactorIndex--;
        else if (!zoomOut && currentScaleFactorIndex < ALLOWED_SCALE_FACTORS.length - 1)
            currentScaleFactorIndex++;

        return ALLOWED_SCALE_FACTORS[currentScaleFactorIndex];
    }

    /**
     * Reads the root pane's current factor, snaps it onto the ladder and writes back the
     * neighbouring step. Example: a factor of 1.25 snaps to index 5, so zoom out yields 1.2 and
     * zoom in yields 1.5. The write fires the property change that scaleFactorChangeListener uses
     * to update the actions.
     */
    private void zoomView(boolean zoomOut)
    {
        NiftyRootPane rootPane = view.getNiftyRootPane();
        double oldScaleFactor = ScalableUISupport.getScaleFactorValue(rootPane.getClientProperty("JComponent.scaleFactor"));
        double newScaleFactor = calcZoom(getScaleFactorIndex(oldScaleFactor), zoomOut);
        rootPane.putClientProperty("JComponent.scaleFactor", newScaleFactor);
    }

    /**
     * Creates an empty, transparent tool bar panel.
     */
    private JComponent makeToolBar()
    {
        // Tool bars are transparent so the title bar's own background shows through, and have
        // unbounded maximum size so the title layout decides their width.
        JPanel tb = new JPanel();
        tb.setLayout(new Lameout());
        tb.setOpaque(false);
        tb.setMaximumSize(new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE));
        return tb;
    }

    /**
     * Creates the second tool bar once, with 2 pixels of right padding, and adds it to this
     * component; every method that places buttons in toolBar2 calls this first.
     */
    private JComponent ensureToolBar2()
    {
      if (toolBar2 == null) {
        toolBar2 = makeToolBar();
        toolBar2.setBorder(BorderFactory.createEmptyBorder(0,0,0,2));
        add(toolBar2);
      }
      return toolBar2;
    }

    private void initComponents()
    {
        // Lays out toolBar and toolBar2 in the order they are added.
        setLayout(new SeparatedLayout(true, false, true, false));
        setOpaque(false);

        // A zoom-only bar has only glue here; buttons added later through addScaleButtons land in
        // toolBar2 after it.
        if (zoomOnly) {
            add(Box.createHorizontalGlue());
        } else {
            toolBar = makeToolBar();

            // The setters run in a fixed order, which becomes the order of widgets in toolBar:
            // instrument/exchange, period, range, search, account, account-filter override, and
            // finally the order button.
            final XTPView.Description<?> description = view.getDescription();
            if (description.hasInstrumentExchange())
                setInstrumentExchanged(true, description.isInstrumentExchangeHidden());
            if (description.isPeriodic()) setPeriodic(true);
            if (description.isRangeEditable()) setRanged(true);
            if (description.isSearched()) setSearched(true);
            if (description.isAccounted()) {
                setAccounted(true);
                // The override toggle is only offered when the view is accounted at all.
                if (description.isAccountFilterOverridable())
                    setAccountFilterOverridable(true);
            }
            // Unless order entry is prohibited, the order-line toggle goes last and this bar
            // listens to the view so visibilityChanged can keep the toggle's selection in step;
            // addFilterComponent relies on the button being last.
            if (!description.isOrderEntryProhibited()) {
                orderButton = createOEPToggleButton(view);
                orderButton.setName("orderButton");
                toolBar.add(orderButton, new GBCHelper().fillV().insets(2, 0, 2, 2));
                view.addOEPChangeListener(this);
            }
            add(toolBar);

            // Filter and style pickers go into toolBar2, so they are created only after toolBar
            // has been added and toolBar2 therefore follows it.
            if (description.getFilterType() != null)
                setFiltered(true);
            if (description.getStyleType() != null)
                setStyled(true);
        }

    }

    /**
     * Factory hook for the colour group button; subclasses may supply a different CDPopupButton.
     */
    protected CDPopupButton createColourGroupPicker()
    {
        return new ColourGroupPicker(view);
    }

    /**
     * Appends the colour group button to the second tool bar, creating that bar if needed.
     */
    public void addColourGroupPicker()
    {
        CDPopupButton colourGroupButton = createColourGroupPicker();
        colourGroupButton.setFocusable(false);
        colourGroupButton.setName("colourGroupButton");
        ensureToolBar2();
        toolBar2.add(colourGroupButton, new GBCHelper().fillBoth().insets(2, 0, 2, 2));
    }

    /**
     * Factory hook for the settings button; the default one shows the view's settings popup.
     */
    protected CDPopupButton createViewSettingsButton()
    {
        return new ViewSettingsButton();
    }

    /**
     * Uses the skin's settings icon, plus its rollover variant, when the skin has one, and
     * otherwise falls back to a text label.
     */
    public void addViewSettingsButton()
    {
        CDPopupButton viewSettingsButton = createViewSettingsButton();
        viewSettingsButton.setFocusable(false);
        viewSettingsButton.setName("viewSettingsButton");
        Icon icon = XTPSkin.getInstance().getIcon("but_viewSettings");
        if (icon != null) {
            viewSettingsButton.setIcon(icon);
            viewSettingsButton.setRolloverIcon(XTPSkin.getInstance().getIcon("but_viewSettings_rollover"));
        } else {
            viewSettingsButton.setText(Messages.getString("XTPTitleComponent.viewSettingsButton"));
        }
        ensureToolBar2();
        toolBar2.add(viewSettingsButton, new GBCHelper().fillBoth().insets(2, 0, 2, 2));
    }

    /**
     * Adds zoom-in then zoom-out to the second tool bar; both buttons are driven by the shared
     * actions, so their enabled state follows scaleFactorChangeListener once this bar is
     * displayable.
     */
    public void addScaleButtons()
    {
        {
            JButton zoomInButton = new JButton(zoomInAction);
            zoomInButton.setRolloverIcon(XTPSkin.getInstance().getZoomButtonIcon(true, XTPSkin.ButtonState.ROLLOVER));
            zoomInButton.setPressedIcon(XTPSkin.getInstance().getZoomButtonIcon(true, XTPSkin.ButtonState.PRESSED));
            zoomInButton.setFocusable(false);
            zoomInButton.setName("zoomInButton");

            // Show only the icon if one is available
            if (zoomInButton.getIcon() != null)
                zoomInButton.setText(null);

            JButton zoomOutButton = new JButton(zoomOutAction);
            zoomOutButton.setRolloverIcon(XTPSkin.getInstance().getZoomButtonIcon(false, XTPSkin.ButtonState.ROLLOVER));
            zoomOutButton.setPressedIcon(XTPSkin.getInstance().getZoomButtonIcon(false, XTPSkin.ButtonState.PRESSED));
            zoomOutButton.setFocusable(false);
            zoomOutButton.setName("zoomOutButton");

            // Show only the icon if one is available
            if (zoomOutButton.getIcon() != null)
                zoomOutButton.setText(null);

            ensureToolBar2();
            toolBar2.add(zoomInButton, new GBCHelper().fillBoth().insets(2, 0, 2, 2));
            toolBar2.add(zoomOutButton, new GBCHelper().fillBoth().insets(2, 0, 2, 2));
        }
    }

    /**
     * Keeps a compact toggle and the view's "compact" property in two-way sync: toggling calls
     * view.setCompact, and a "compact" change on the view resets the selection.
     */
    public void addCompactToggleButton()
    {
        final JToggleButton compactToggleButton = createCompactToggleButton();
        // Starts from the view's current state so the toggle does not contradict it before the
        // first change.
        compactToggleButton.setSelected(view.isCompact());

        compactToggleButton.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent e)
            {
                view.setCompact(e.getStateChange() == ItemEvent.SELECTED);
            }
        });

        view.addPropertyChangeListener(new PropertyChangeListener() {
            @Override
            public void propertyChange(PropertyChangeEvent evt)
            {
                if ("compact".equals(evt.getPropertyName())) {
                    // Setting a toggle to the selection it already has fires no ItemEvent, so this
                    // echo of the button's own change stops here instead of looping.
                    compactToggleButton.setSelected(view.isCompact());
                }
            }
        });

        ensureToolBar2();
        toolBar2.add(compactToggleButton, new GBCHelper().fillBoth().insets(2, 0, 2, 2));
    }
    
    /**
     * Adds a component to the filter pane, keeping the order button last:
     * remove orderButton,
     * add component,
     * add orderButton.
     * 
     * @param component the filter component to add
     */
    public void addFilterComponent(JComponent component) {
    	// Detaching the order button and its listener before the add, then reattaching them after
    	// it, keeps the order button last in toolBar. The title is not rebuilt here; the
    	// component's contribution appears at the next updateTitle and counts for quote-sheet drop
    	// targets.
    	if (!view.getDescription().isOrderEntryProhibited()) {
            toolBar.remove(orderButton);
            view.removeOEPChangeListener( this );
        }
    	toolBar.add(component,new GBCHelper().fillV().insets(2, 0, 2, 2));
    	if (!view.getDescription().isOrderEntryProhibited()) {
            toolBar.add(orderButton, new GBCHelper().fillV().insets(2, 0, 2, 2));
            view.addOEPChangeListener(this);
        }
    	if (filterComponents == null) {
    	    filterComponents = new ArrayList<JComponent>();
    	}
    	filterComponents.add(component);
    }

    /**
     * Builds the order-line toggle used here and by other callers: its selection is pushed to
     * view.setOrderLineShown. Its minimum width is cut to the insets plus the icon width, or plus
     * 10 pixels without an icon. Example: 2+2 insets and a 16-pixel icon give 20.
     */
    public static JToggleButton createOEPToggleButton(final XTPView view)
    {
    		final String SELECTED_TEXT   = "";
    		final String DESELECTED_TEXT = "";
            final Icon icon = XTPSkin.getInstance().getOEPToggleIcon();
            final JToggleButton but = new JToggleButton((icon == null ? DESELECTED_TEXT : ""), icon) {
    			@Override
                public Dimension getMinimumSize()
    			{
    				Dimension minD = super.getMinimumSize();
    				Insets insets = getInsets();
    				minD.width = insets.left + insets.right;
    				if (icon != null)
                        minD.width += icon.getIconWidth();
                    else
                        minD.width += 10;
    				return minD;
    			}
            };
            but.setBorder(SMALL_BORDER);
            but.setHorizontalAlignment(JButton.LEFT);
            but.addItemListener(new ItemListener(){
            	public void itemStateChanged(ItemEvent e)
            	{
            		// Every selection change both resets the label and shows or hides the view's
            		// order line.
            		but.setText(but.isSelected() ? SELECTED_TEXT : DESELECTED_TEXT);
            		view.setOrderLineShown(but.isSelected());
            	}
            });
            // Visibility is decided once at creation: the global order-line switch must be on and
            // the account manager must not be accountless.
            but.setVisible(XTPMain.orderLine_enabled && !view.getEnvironment().getAccountManager().isAccountless());
            return but;
    }

    /**
     * Header variant: unselected shows the "reduce_header" icon, selected shows "expand_header".
     */
    public static JToggleButton createCompactToggleButton()
    {
        return createCompactToggleButton("reduce_header", "expand_header", COMPACT_TOGGLE_BUTTON_NAME);
    }

    /**
     * Tab variant of the same toggle, with tab icons and its own component name.
     */
    public static JToggleButton createTabsCompactToggleButton()
    {
        return createCompactToggleButton("reduce_tab", "expand_tab", TABS_COMPACT_TOGGLE_BUTTON_NAME);
    }

    /**
     * Icon names are looked up in the skin, and each rollover icon uses the same name with
     * "_rollover" appended; the empty border leaves only the icon visible.
     */
    public static JToggleButton createCompactToggleButton(String defaultIconName, String selectedIconName, String name)
    {
        final JToggleButton toggleButton = new JToggleButton();
        toggleButton.setIcon(XTPSkin.getInstance().getIcon(defaultIconName));
        toggleButton.setRolloverIcon(XTPSkin.getInstance().getIcon(defaultIconName + "_rollover"));
        toggleButton.setSelectedIcon(XTPSkin.getInstance().getIcon(selectedIconName));
        toggleButton.setRolloverSelectedIcon(XTPSkin.getInstance().getIcon(selectedIconName + "_rollover"));
        toggleButton.setBorder(BorderFactory.createEmptyBorder());
        toggleButton.setName(name);

        return toggleButton;
    }

    @Override
    public Dimension getMaximumSize()
    {
        // Capping the maximum at the preferred size keeps layouts that honour maximum sizes from
        // stretching the title bar.
        return getPreferredSize();
    }

    public XTPView getView()
    {
        return view;
    }

    public boolean isRanged()
    {
        return ranged;
    }

    /**
     * Creating the range picker always also listens to it; with customer_cd set, only the popup
     * button is placed in the tool bar, while the hidden picker still holds the range and fires
     * the "range" events handled in propertyChange.
     */
    public void setRanged(boolean ranged)
    {
        if (ranged && !this.ranged) {
            // Overrides the minimum width to 30 pixels so the picker can shrink far when the bar
            // is narrow.
            rangePicker = new XTPRangePicker(view.getEnvironment()) {
            	@Override
            	public Dimension getMinimumSize() {
            		Dimension min = super.getMinimumSize();
            		min.width = 30;
            		return min;
            	}
            };
            rangePicker.setName(NAME_RANGEPICKER);
            if (XTPMain.customer_cd) {
                cdRangePicker = new CDRangePickerPopup();
                toolBar.add(cdRangePicker, new GBCHelper().fillV().insets(2, 0, 2, 2));
            } else {
                toolBar.add(rangePicker, new GBCHelper().fillV().insets(2, 0, 2, 2));
            }

            rangePicker.addPropertyChangeListener(this);

            updateTitle();
            if (XTPMain.customer_cd) {
                // In customer_cd mode the picker shows its text left of a filter-state icon.
                rangePicker.setHorizontalTextPosition(SwingConstants.LEFT);
                rangePicker.setIcon(XTPSkin.getInstance().getFilterStateIcon(false));
            }
        } else if (!ranged && this.ranged) {
            // Teardown mirrors creation: stop listening first, remove whichever widget was placed
            // in the tool bar, then drop the references.
            rangePicker.removePropertyChangeListener(this);
            if (XTPMain.customer_cd) {
                toolBar.remove(cdRangePicker);
                cdRangePicker = null;
            } else {
                toolBar.remove(rangePicker);
            }
            rangePicker = null;
            updateTitle();
        }

        // The flag is set only after the widgets have been added or removed; a call that does not
        // change the flag skips both branches.
        this.ranged = ranged;
    }

    public XTPRangePicker getRangePicker()
    {
        return rangePicker;
    }

    public JComponent getCDRangePickerComponent()
    {
        return cdRangePicker;
    }

    public boolean isPeriodic()
    {
        return periodic;
    }

    public void setPeriodic(boolean periodic)
    {
        if (periodic && !this.periodic) {
            // Only outside customer_cd mode is the picker's minimum width forced down to 30
            // pixels.
            periodPicker = XTPMain.customer_cd ? new XTPPeriodPicker() : new XTPPeriodPicker() {
            	@Override
            	public Dimension getMinimumSize()
            	{
            		Dimension min = super.getMinimumSize();
            		min.width = 30;
            		return min;
            	}
            };
            periodPicker.setName(NAME_PERIODPICKER);
            toolBar.add(periodPicker, new GBCHelper().fillV().insets(2, 0, 2, 2));
            periodPicker.addPropertyChangeListener(this);

            updateTitle();
            if (XTPMain.customer_cd) {
                periodPicker.setHorizontalTextPosition(SwingConstants.LEFT);
                periodPicker.setIcon(XTPSkin.getInstance().getFilterStateIcon(false));
            }
        } else if (!periodic && this.periodic) {
            // The listener is removed before the picker is dropped so no late event reaches
            // propertyChange with a stale source.
            periodPicker.removePropertyChangeListener(this);
            toolBar.remove(periodPicker);
            periodPicker = null;
            updateTitle();
        }

        this.periodic = periodic;
    }

    public XTPPeriodPicker getPeriodPicker()
    {
        return periodPicker;
    }

    public boolean hasInstrumentExchange()
    {
        return instrumentExchanged;
    }

    public boolean isAccounted()
    {
        return accounted;
    }

    public boolean isAccountFilterOverridable()
    {
        return accountFilterOverridable;
    }

    public boolean isStyled()
    {
        return styled;
    }

    public boolean isFiltered()
    {
        return filtered;
    }

    public JToggleButton getInfoButton()
    {
        return infoButton;
    }

    public JToggleButton getOrderButton()
    {
        return orderButton;
    }

    /**
     * The style picker is always created and listened to, but placed in toolBar2 only when the
     * global style-picker switch is on.
     */
    public void setStyled(boolean styled)
    {
        if (styled && !this.styled) {
            stylePicker = new ThingPicker(new StylePickerModel(view)) {
            	@Override
            	public Dimension getMinimumSize() {
            		Dimension min = super.getMinimumSize();
            		min.width = 30;
            		return min;
            	}
            };
            stylePicker.setName(NAME_STYLEPICKER);
            if (XTPMain.viewTitleBar_stylePicker_enabled) {
              ensureToolBar2();
              toolBar2.add(stylePicker);
            }
            stylePicker.addPropertyChangeListener(this);

            // Enable drag & drop
            new DnDSupport(stylePicker, DnDConstants.ACTION_COPY | DnDConstants.ACTION_LINK) {
                @Override
                protected DataFlavor[] createExportFlavors()
                {
                    return new DataFlavor[] {STYLE_FLAVOR};
                }

                @Override
                protected Object exportData(DataFlavor flavor)
                {
                    return view.getStyle();
                }

                @Override
                protected int canStartDrag(Point origin)
                {
                    // Disarming before releasing the pressed state means the picker fires no click
                    // action when the drag begins from it.
                    stylePicker.getModel().setArmed(false);
                    stylePicker.getModel().setPressed(false);

                    final Style style = view.getStyle();
                    // Comparing by identity: an untouched new style is offered as a copy, any
                    // other style as a link.
                    if (style == view.getNewStyle())
                        return DnDConstants.ACTION_COPY;
                    else
                        return DnDConstants.ACTION_LINK;
                }

                @Override
                protected TransferHandler createTransferHandler()
                {
                    // No transfer handler is installed on the picker
                    return null;
                }
            };
        } else if (!styled && this.styled) {
            stylePicker.removePropertyChangeListener(this);
            toolBar2.remove(stylePicker);
            stylePicker = null;
        }
        this.styled = styled;
    }

    public void setFiltered(boolean filtered)
    {
        if (filtered && !this.filtered) {
            // Same structure as the style picker: always created, placed in toolBar2 only when the
            // global filter-picker switch is on, and its visibility comes from
            // checkFilterPickerVisible.
            filterPicker = new ThingPicker(new FilterPickerModel(view)) {
            	@Override
            	public Dimension getMinimumSize() {
            		Dimension min = super.getMinimumSize();
            		min.width = 30;
            		return min;
            	}
            };
            filterPicker.setName(NAME_FILTERPICKER);
            if (XTPMain.viewTitleBar_filterPicker_enabled) {
              ensureToolBar2();
              toolBar2.add(filterPicker, new GBCHelper().fillV().insets(2, 0, 2, 2));
            }
            filterPicker.addPropertyChangeListener(this);
            filterPicker.setVisible(checkFilterPickerVisible());

            // Enable drag & drop
            new DnDSupport(filterPicker, DnDConstants.ACTION_COPY | DnDConstants.ACTION_LINK) {
                @Override
                protected DataFlavor[] createExportFlavors()
                {
                    // Exports the view's current Filter under FILTER_FLAVOR.
                    return new DataFlavor[] {FILTER_FLAVOR};
                }

                @Override
                protected Object exportData(DataFlavor flavor)
                {
                    return view.getFilter();
                }

                @Override
                protected int canStartDrag(Point origin)
                {
                    filterPicker.getModel().setArmed(false);
                    filterPicker.getModel().setPressed(false);

                    final Filter filter = view.getFilter();
                    // The view's untouched new filter instance is dragged as a copy, any other
                    // filter as a link.
                    if (filter == view.getNewFilter())
                        return DnDConstants.ACTION_COPY;
                    else
                        return DnDConstants.ACTION_LINK;
                }

                @Override
                protected TransferHandler createTransferHandler()
                {
                    // No transfer handler is installed on the picker
                    return null;
                }
            };
        } else if (!filtered && this.filtered) {
            filterPicker.removePropertyChangeListener(this);
            toolBar2.remove(filterPicker);
            filterPicker = null;
        }
        this.filtered = filtered;
    }

    public ThingPicker getStylePicker()
    {
        return stylePicker;
    }

    public ThingPicker getFilterPicker()
    {
        return filterPicker;
    }

    public void setInstrumentExchanged(boolean instrumentExchanged, boolean instrumentExchangeHidden)
    {
        // The hidden flag is stored even when the exchange flag itself does not change, so a later
        // updateTitle sees the latest value.
        this.instrumentExchangeHidden = instrumentExchangeHidden;
        if (instrumentExchanged && !this.instrumentExchanged) {
            // The picker's minimum width is widened by 12 pixels over its own default.
            instrumentExchangePicker = new XTPContractPicker() {
            	@Override
            	public Dimension getMinimumSize()
            	{
            		Dimension min = super.getMinimumSize();
            		min.width += 12;
            		return min;
            	}
            };
            instrumentExchangePicker.setName(NAME_CONTRACTPICKER);
            // A hidden picker and info button are still created and listened to, but not placed in
            // the tool bar.
            if (!instrumentExchangeHidden)
              toolBar.add(instrumentExchangePicker, new GBCHelper().fillV().insets(2, 0, 2, 0));
            instrumentExchangePicker.addPropertyChangeListener(this);

            infoButton = new JToggleButton(XTPSkin.getInstance().getInfoToggleIcon());
            infoButton.setName(NAME_INFOBUTTON);
            // The look and feel may supply the info button's border under this key; SMALL_BORDER
            // is used otherwise.
            Border border = UIManager.getBorder("tbmx.viewToolbar.ieInfoToggle.border"); //$NON-NLS-1$
            if (border == null)
                border = SMALL_BORDER;
            infoButton.setBorder(border);
            if (!instrumentExchangeHidden)
              toolBar.add(infoButton, new GBCHelper().fillV().insets(2, 0, 2, 2));
            infoButton.addActionListener(this);

            updateTitle();
        } else if (!instrumentExchanged && this.instrumentExchanged) {
            // Removing from toolBar widgets that were never added because they were hidden leaves
            // the tool bar unchanged, as Container.remove ignores non-children.
            instrumentExchangePicker.removePropertyChangeListener(this);
            toolBar.remove(instrumentExchangePicker);
            instrumentExchangePicker = null;

            infoButton.removeActionListener(this);
            toolBar.remove(infoButton);
            infoButton = null;

            updateTitle();
        }

        this.instrumentExchanged = instrumentExchanged;
    }

    public XTPContractPicker getInstrumentExchangePicker()
    {
        return instrumentExchangePicker;
    }

    public boolean isSearched()
    {
        return searched;
    }

    /**
     * The search box is placed with horizontal and vertical weight 1 and full fill, unlike the
     * other pickers, and reports changes through ActionListener, so its text reaches the title
     * through actionPerformed.
     */
    public void setSearched(boolean searched)
    {
        if (searched && !this.searched) {
            searchComboBox = new XTPSearchComboBox(view);
            searchComboBox.setName("searchComboBox");
            toolBar.add(searchComboBox, new GBCHelper().weightx(1).weighty(1).fillBoth().insets(2, 0, 2, 2));
            searchComboBox.addActionListener(this);

            updateTitle();
        } else if (!searched && this.searched) {
            searchComboBox.removeActionListener(this);
            toolBar.remove(searchComboBox);
            searchComboBox = null;

            updateTitle();
        }

        this.searched = searched;
    }

    public XTPSearchComboBox getSearchComboBox()
    {
        return searchComboBox;
    }

    /**
     * The account combo reports its selection through the "account" property change, which
     * propertyChange forwards to view.setAccount.
     */
    public void setAccounted(boolean accounted)
    {
        if (accounted && !this.accounted) {
            accountPicker = new OrderAccountCombo(view.getEnvironment());
            accountPicker.setName(NAME_ACCOUNTPICKER);
            toolBar.add(accountPicker, new GBCHelper().fillBoth().insets(2, 0, 2, 2));
            accountPicker.addPropertyChangeListener(this);

            updateTitle();
        } else if (!accounted && this.accounted) {
            accountPicker.removePropertyChangeListener(this);
            toolBar.remove(accountPicker);
            accountPicker = null;

            updateTitle();
        }
        this.accounted = accounted;
    }

    /**
     * The override toggle is wired to actionPerformed, which pushes its selection to
     * view.setAccountFilterOverridden; its visibility depends on the account count.
     */
    public void setAccountFilterOverridable(boolean accountFilterOverridable)
    {
        if (accountFilterOverridable && !this.accountFilterOverridable) {
            accountFilterOverride = new JToggleButton(Messages.getString("XTPTitleComponent.accountFilterOverrideButtonText")); //$NON-NLS-1$
            accountFilterOverride.setBorder(new SionBorders.AdaptiveBorder(new Insets(2, 4, 2, 4)));
            accountFilterOverride.setToolTipText(Messages.getString("XTPTitleComponent.accountFilterOverrideButtonTooltipText")); //$NON-NLS-1$
            accountFilterOverride.setName(NAME_ACCOUNTFILTEROVERRIDE);
            toolBar.add(accountFilterOverride, new GBCHelper().fillV().insets(2, 0, 2, 2));
            accountFilterOverride.addActionListener(this);
        } else if (!accountFilterOverridable && this.accountFilterOverridable) {
            accountFilterOverride.removeActionListener(this);
            toolBar.remove(accountFilterOverride);
            accountFilterOverride = null;
        }
        checkAccountFilterOverrideVisibility();
        this.accountFilterOverridable = accountFilterOverridable;
    }

    /**
     * Each of these getters returns null while its picker is switched off, so callers can treat
     * the feature's absence like an empty value.
     */
    public String getInstrumentExchangeRequest()
    {
        if (hasInstrumentExchange()) {
            return instrumentExchangePicker.getInstrumentExchangeRequest();
        } else
            return null;
    }

    public HistoryRange getRange()
    {
        if (isRanged()) {
            return rangePicker.getRange();
        } else
            return null;
    }

    public HistoryPeriod getPeriod()
    {
        if (isPeriodic()) {
            return periodPicker.getPeriod();
        } else
            return null;
    }

    public String getSearch()
    {
        if (isSearched()) {
            return (String) searchComboBox.getSelectedItem();
        } else
            return null;
    }

    public Account getAccount()
    {
        if (isAccounted()) {
            return accountPicker.getAccount();
        } else
            return null;
    }

    /**
     * Joins the non-empty parts with single spaces in a fixed order: filter component
     * contributions, instrument/exchange request, filter name, range, period, search, account.
     * Example: a contribution "A", an empty request and a range give "A", then the new-request
     * text, then the formatted range. With no parts, the view's description name becomes the
     * title.
     */
    public void updateTitle()
    {
    	if (zoomOnly)
    		return;

        final StringBuilder titleSB = new StringBuilder();

        if (filterComponents != null) {
            for (JComponent filterComponent : filterComponents) {
                final String titleContribution = (String) filterComponent.getClientProperty(TITLE_CONTRIBUTION_CLIENT_PROPERTY);
                if (titleContribution != null && titleContribution.length() > 0) {
                    if (titleSB.length() > 0)
                        titleSB.append(' ');
                    titleSB.append(titleContribution);
                }
            }
        }
        // The exchange part is always present when shown; an empty or null request is replaced by
        // the localized new-request text.
        if (hasInstrumentExchange() && !instrumentExchangeHidden) {
            final String instrumentExchangeRequest = getInstrumentExchangeRequest();
            if (titleSB.length() > 0)
                titleSB.append(' ');
            if (instrumentExchangeRequest == null || instrumentExchangeRequest.length() == 0) {
                titleSB.append(Messages.getString("XTPTitleComponent.newInstrumentExchangeRequest")); //$NON-NLS-1$
            } else {
                titleSB.append(instrumentExchangeRequest);
            }
        }

        if (isFiltered() && view.getFilter() != null && view.getFilter().getFilterName() != null) {
      	  if (titleSB.length() > 0)
      		  titleSB.append(' ');
      	  titleSB.append(view.getFilter().getFilterName());
        }
        if (isRanged() && getRange() != null) {
            if (titleSB.length() > 0)
                titleSB.append(' ');
            titleSB.append(XTPUtilities.formatHistoryRange(getRange()));
        }
        if (isPeriodic() && getPeriod() != null) {
            if (titleSB.length() > 0)
                titleSB.append(' ');
            titleSB.append(XTPUtilities.formatHistoryPeriod(getPeriod()));
        }
        if (isSearched() && getSearch() != null) {
            if (titleSB.length() > 0)
                titleSB.append(' ');
            titleSB.append(getSearch());
        }
        // The account only adds information when more than one account exists.
        if (Account.getAccountCount() > 1 && isAccounted() && getAccount() != null) {
            if (titleSB.length() > 0)
                titleSB.append(' ');
            titleSB.append(getAccount().toString());
        }
        final String title = titleSB.length() > 0 ? titleSB.toString() : view.getDescription().getName();
        view.setTitle(title);
    }

    /**
     * Handles two directions. Events from the pickers are matched on property name, pushed into
     * the view and followed by a title rebuild; other picker properties, and every search box
     * event, leave updated false. Events from the view are copied back into whichever pickers
     * exist, each guarded against null.
     */
    public void propertyChange(PropertyChangeEvent propertyChangeEvent)
    {
        final Object source = propertyChangeEvent.getSource();
        if (source == instrumentExchangePicker || source == rangePicker || source == periodPicker || source == searchComboBox || source == accountPicker) {
            boolean updated = true;
            if (source == rangePicker && "range".equals(propertyChangeEvent.getPropertyName())) { //$NON-NLS-1$
                if (XTPMain.customer_cd) {
                    // The popup button's label and enabled presets are refreshed from the hidden
                    // picker's new range before the view is told.
                    cdRangePicker.rangeChanged(rangePicker.getRange());
                }
                view.setRange(rangePicker.getRange());
            } else if (source == periodPicker && "period".equals(propertyChangeEvent.getPropertyName())) {
                view.setPeriod(periodPicker.getPeriod());
            } else if (source == instrumentExchangePicker && "instrumentExchangeLookup".equals(propertyChangeEvent.getPropertyName())) {
                view.setInstrumentExchangeLookup(instrumentExchangePicker.getInstrumentExchangeLookup());
            } else if (source == accountPicker && "account".equals(propertyChangeEvent.getPropertyName())) {
                view.setAccount(accountPicker.getAccount());
            } else
                updated = false;
            if (updated)
                updateTitle();
        } else if (source == view) {
            if ("period".equals(propertyChangeEvent.getPropertyName())) { //$NON-NLS-1$
                if (periodPicker != null)
                    periodPicker.setPeriod(view.getPeriod());
            } else if ("range".equals(propertyChangeEvent.getPropertyName())) { //$NON-NLS-1$
                if (rangePicker != null)
                    rangePicker.setRange(view.getRange());
            } else if ("instrumentExchangeLookup".equals(propertyChangeEvent.getPropertyName())) { //$NON-NLS-1$
                if (instrumentExchangePicker != null)
                    instrumentExchangePicker.setInstrumentExchangeLookup(view.getInstrumentExchangeLookup());
            } else if ("account".equals(propertyChangeEvent.getPropertyName())) { //$NON-NLS-1$
                if (accountPicker != null)
                    accountPicker.setAccount(view.getAccount());
            } else if ("accountFilterOverridden".equals(propertyChangeEvent.getPropertyName())) {
                // Besides mirroring the override state, the filter picker's visibility is
                // recomputed, since checkFilterPickerVisible depends on it.
                if (accountFilterOverride != null) {
                    accountFilterOverride.setSelected(view.isAccountFilterOverridden());
                    filterPicker.setVisible(checkFilterPickerVisible());
                }
            } else if ("infoShown".equals(propertyChangeEvent.getPropertyName())) {
                if (infoButton != null) {
                    infoButton.setSelected(view.isInfoShown());
                }
            } else if ("filter".equals(propertyChangeEvent.getPropertyName())) {
            	updateTitle();
            } else if ("dropTarget".equals(propertyChangeEvent.getPropertyName())) {
                // The old drop-target value is passed along but only the new one selects the
                // highlighted widget.
                updateDropTarget(propertyChangeEvent.getOldValue(), propertyChangeEvent.getNewValue());
            }
        }
    }

    /**
     * Actions from pickers, chiefly the search box, only rebuild the title; the info button and
     * override toggle push their selection into the view.
     */
    public void actionPerformed(ActionEvent e)
    {
        final Object source = e.getSource();
        if (source == instrumentExchangePicker || source == rangePicker || source == periodPicker || source == searchComboBox || source == accountPicker) {
            updateTitle();
        } else if (source == infoButton) {
            view.setInfoShown(infoButton.isSelected());
        } else if (source == accountFilterOverride) {
            view.setAccountFilterOverridden(accountFilterOverride.isSelected());
        }
    }

    /**
     * Called by the view when order-line visibility changes, so the toggle follows changes made
     * elsewhere.
     */
    public void visibilityChanged(boolean visibility)
    {
        if (orderButton != null) {
            orderButton.setSelected(visibility);
        }
    }

    /**
     * The override toggle only makes sense, and is only shown, when more than one account exists.
     */
    private void checkAccountFilterOverrideVisibility()
    {
        if (accountFilterOverride != null) {
            accountFilterOverride.setVisible(Account.getAccountCount() > 1);
        }
    }

    /**
     * Defers the check to the Swing event dispatch thread, where component visibility is to be
     * changed.
     */
    public void accountListChanged()
    {
        SwingUtilities.invokeLater(new Runnable() {
            public void run()
            {
                checkAccountFilterOverrideVisibility();
            }
        });
    }

    /**
     * Both external listeners are attached only while displayable, and visibility is rechecked
     * because the account count may have changed while this bar was detached.
     */
    @Override
    public void addNotify()
    {
        super.addNotify();
        view.getEnvironment().getAccountManager().addAccountChangeListener(this);
        checkAccountFilterOverrideVisibility();

        view.getRootPane().addPropertyChangeListener("JComponent.scaleFactor", scaleFactorChangeListener);
    }

    /**
     * Detaches exactly what addNotify attached, so a removed title bar no longer receives account
     * or scale-factor events.
     */
    @Override
    public void removeNotify()
    {
        super.removeNotify();
        view.getEnvironment().getAccountManager().removeAccountChangeListener(this);

        view.getRootPane().removePropertyChangeListener(scaleFactorChangeListener);
    }

    /**
     * Maps the drop-target name to the widget to highlight; a name with no match, or a feature
     * whose picker does not exist, leaves the result null and hides the highlight. Names are
     * compared by reference, so the view must pass these constants or equal interned literals.
     */
    private void updateDropTarget(Object oldValue, Object newValue)
    {
        String newDropTarget = (String) newValue;

        JComponent dropTargetComponent = null;
        if (newDropTarget == NAME_CONTRACTPICKER)
            dropTargetComponent = instrumentExchangePicker;
        else if (newDropTarget == NAME_STYLEPICKER)
            dropTargetComponent = stylePicker;
        else if (newDropTarget == NAME_FILTERPICKER)
            dropTargetComponent = filterPicker;
        else if (newDropTarget == NAME_RANGEPICKER)
            dropTargetComponent = rangePicker;
        else if (newDropTarget == NAME_ACCOUNTPICKER)
            dropTargetComponent = accountPicker;
        else if (newDropTarget == NAME_QUOTESHEETPICKER && filterComponents != null)
            for (JComponent filterComponent : filterComponents) {
                // For quote-sheet targets each filter component with a non-empty title
                // contribution overwrites the previous match.
                final String titleContribution = (String) filterComponent.getClientProperty(TITLE_CONTRIBUTION_CLIENT_PROPERTY);
                if (titleContribution != null && titleContribution.length() > 0) {
                    dropTargetComponent = filterComponent;  // the last filter component with a title contribution wins
                }
        }        
        if (dropTargetComponent != null) {
            dropLocationVisualizer.setDropTargetComponent(dropTargetComponent);
            dropLocationVisualizer.showDropLocation();
        } else {
            dropLocationVisualizer.hideDropLocation();
        }
    }

    /**
     * With a composite default filter, the picker shows if any user-editable sub-filter other than
     * the account one exists, otherwise only while the account filter is not overridden. Any other
     * default filter, including null, defers to the environment's editability of the description's
     * filter type.
     */
    private boolean checkFilterPickerVisible()
    {
        final Filter filter = view.getDefaultFilter();
        if (filter != null && filter instanceof CompositeOrderFilterer) {
            final CompositeOrderFilterer compositeOrderFilterer = (CompositeOrderFilterer) filter;
            final Collection<OrderFilterer> subFilters = compositeOrderFilterer.getSubFilters();
            for (OrderFilterer f : subFilters) {
                if (f.isUserEditable() && f.getFilterType() != "account") {
                    return true;
                }
            }
            return !view.isAccountFilterOverridden();
        } else {
            return view.getEnvironment().isFilterTypeUserEditable(view.getDescription().getFilterType());
        }
    }

    /**
     * Settings button whose popup is built afresh by the view each time it is requested.
     */
    protected class ViewSettingsButton extends CDPopupButton
    {
        @Override
        protected JPopupMenu createPopup()
        {
            return view.createSettingsPopup();
        }
    }

    /**
     * Popup button used in customer_cd mode instead of the range picker: its menu offers preset
     * ranges, and choosing one sets the hidden rangePicker, whose "range" event then updates the
     * view and this button's label.
     */
    private class CDRangePickerPopup extends CDPopupButton
    {
        /**
         * Menu action for one preset range, labelled with the same display text the button uses.
         */
        private class RangeAction extends AbstractAction
        {
            private final HistoryRange range;

            public RangeAction(HistoryRange range)
            {
                super(getDisplayText(range));
                this.range = range;
            }

            public void actionPerformed(ActionEvent e)
            {
                // For charts, choosing the default-for-period entry switches that mode on and any
                // other entry switches it off, but the setter is called only when the mode
                // actually changes.
                if (view instanceof ChartView) {
                    final ChartView chartView = (ChartView) view;
                    boolean newDefaultRangeForPeriodEnabled = range == ChartManager.DEFAULT_RANGE_FOR_PERIOD;
                    if (newDefaultRangeForPeriodEnabled != chartView.isDefaultRangeForPeriodEnabled()) {
                        chartView.setDefaultRangeForPeriodEnabled(newDefaultRangeForPeriodEnabled);
                    }
                }
                // Setting the range on the picker, not the view, lets the normal propertyChange
                // path update the view and the title.
                rangePicker.setRange(range);
            }
        }

        /**
         * Every action created by createPopup is kept so rangeChanged can enable or disable it for
         * the chart's current period.
         */
        private final List<RangeAction> rangeActions = new ArrayList<RangeAction>();

        @Override
        public void addNotify()
        {
            super.addNotify();
            // Shows the view's current range as soon as the button becomes displayable.
            rangeChanged(view.getRange());
        }

        /**
         * For a chart in default-for-period mode the label shows the default entry whatever range
         * is passed; each preset is enabled only if the chart allows it for its current period,
         * checked with one shared Calendar.
         */
        public void rangeChanged(HistoryRange range)
        {
            if (view instanceof ChartView) {
                final ChartView chartView = (ChartView) view;
                if (chartView.isDefaultRangeForPeriodEnabled()) {
                    range = ChartManager.DEFAULT_RANGE_FOR_PERIOD;
                }

                final HistoryPeriod period = chartView.getPeriod();
                final Calendar calendar = Calendar.getInstance();
                for (RangeAction rangeAction : rangeActions) {
                    rangeAction.setEnabled(chartView.isRangeAllowedForPeriod(rangeAction.range, period, calendar));
                }
            }

            setText(getDisplayText(range));
        }

        /**
         * Presets depend on the view type: four for news views, ten for charts, four for all
         * others; after the menu is built, enablement and label are synced with the current range.
         */
        @Override
        protected JPopupMenu createPopup()
        {
            final HistoryRange[] presets;
            if (XTPTitleComponent.this.getView() instanceof NewsView) {
                presets = new HistoryRange[4];
                int i = 0;
                presets[i++] = HistoryRange.TODAY;
                presets[i++] = HistoryRange.endRelative(HistoryMarker.NOW, new HistoryPeriod(Calendar.DAY_OF_MONTH, 1));
                // A week distance of 0 ending now is labelled through getDisplayText as the "this"
                // text followed by the singular week text.
                presets[i++] = HistoryRange.endRelative(HistoryMarker.NOW, new HistoryPeriod(Calendar.WEEK_OF_YEAR, 0));
                presets[i++] = HistoryRange.endRelative(HistoryMarker.NOW, new HistoryPeriod(Calendar.WEEK_OF_YEAR, 1));
            } else if (XTPTitleComponent.this.getView() instanceof ChartView) {
                presets = new HistoryRange[10];
                int i = 0;
                presets[i++] = ChartManager.DEFAULT_RANGE_FOR_PERIOD;
                presets[i++] = HistoryRange.TODAY;
                presets[i++] = HistoryRange.endRelative(HistoryMarker.NOW, new HistoryPeriod(Calendar.DAY_OF_MONTH, 5));
                presets[i++] = HistoryRange.endRelative(HistoryMarker.NOW, new HistoryPeriod(Calendar.DAY_OF_MONTH, 10));
                presets[i++] = HistoryRange.endRelative(HistoryMarker.NOW, CD_30_DAYS_HISTORY_PERIOD);
                presets[i++] = HistoryRange.endRelative(HistoryMarker.NOW, new HistoryPeriod(Calendar.MONTH, 3));
                presets[i++] = HistoryRange.endRelative(HistoryMarker.NOW, new HistoryPeriod(Calendar.MONTH, 6));
                presets[i++] = HistoryRange.endRelative(HistoryMarker.NOW, new HistoryPeriod(Calendar.YEAR, 1));
                presets[i++] = HistoryRange.endRelative(HistoryMarker.NOW, new HistoryPeriod(Calendar.YEAR, 5));
                // The chart list ends with the unbounded range.
                presets[i++] = AbsoluteHistoryRange.ALL;
            } else {
                presets = new HistoryRange[4];
                int i = 0;
                presets[i++] = HistoryRange.endRelative(HistoryMarker.NOW, new HistoryPeriod(Calendar.MINUTE, 10));
                presets[i++] = HistoryRange.endRelative(HistoryMarker.NOW, new HistoryPeriod(Calendar.MINUTE, 60));
                presets[i++] = HistoryRange.TODAY;
                presets[i++] = HistoryRange.endRelative(HistoryMarker.NOW, new HistoryPeriod(Calendar.DAY_OF_MONTH, 1));
            }
            final JPopupMenu popup = new JPopupMenu();
            for (HistoryRange range : presets) {
                RangeAction action = new RangeAction(range);
                rangeActions.add(action);
                popup.add(new JMenuItem(action));
            }

            rangeChanged(XTPTitleComponent.this.getRange());
            return popup;
        }

        /**
         * Turns a range into its button label. The default-for-period sentinel has a fixed text;
         * absolute ranges show "all", "now" or start-end; now-anchored end-relative ranges show
         * "today", "this <unit>", the 30-day text or a count with a unit. Example: 5 days ending
         * now gives "5" plus the plural day text, while 1 year gives "1" plus the singular year
         * text.
         */
        private String getDisplayText(HistoryRange range)
        {
            if (range == ChartManager.DEFAULT_RANGE_FOR_PERIOD)
                return Messages.getString("CDRangePickerPopup.defaultForPeriodText"); //$NON-NLS-1$
            final HistoryRange.AnchorMode mode = range.getMode();
            final HistoryMarker start = range.getStart(null);
            final HistoryMarker end = range.getEnd(null);
            final HistoryPeriod distance = range.getDistance();
            if (mode == HistoryRange.AnchorMode.ABSOLUTE) {
                // A start of Long.MIN_VALUE together with an end of Long.MAX_VALUE means no bound
                // on either side.
                if (start.getTime() == Long.MIN_VALUE && end.getTime() == Long.MAX_VALUE)
                    return Messages.getString("CDRangePickerPopup.allText"); //$NON-NLS-1$
                if (start.isNow())
                    return Messages.getString("CDRangePickerPopup.nowText"); //$NON-NLS-1$
                return start.getText() + "-" + end.getText(); //$NON-NLS-1$
            } else {
                final HistoryMarker anchor = range.getAnchor();
                if (anchor.isNow()) {
                    // Now relative
                    if (mode == HistoryRange.AnchorMode.START_RELATIVE) {
                        return Messages.getString("CDRangePickerPopup.nowText"); //$NON-NLS-1$
                    } else if (mode == HistoryRange.AnchorMode.END_RELATIVE) {
                        if (distance == null)
                            return Messages.getString("CDRangePickerPopup.nowText"); //$NON-NLS-1$
                        if (distance.getCount() == 0) {
                            if (distance.getField() == Calendar.DAY_OF_MONTH)
                                return Messages.getString("CDRangePickerPopup.todayText"); //$NON-NLS-1$
                            return Messages.getString("CDRangePickerPopup.thisText") + " " + historyFieldToText(distance.getField(), false); //$NON-NLS-1$ //$NON-NLS-2$
                        } else {
                            // The 30-day preset has its own label instead of "30" plus the day
                            // text.
                            if (distance.equals(CD_30_DAYS_HISTORY_PERIOD)) {
                                return Messages.getString("CDRangePickerPopup.period30DaysText"); //$NON-NLS-1$
                            }
                            return "" + distance.getCount() + " " + historyFieldToText(distance.getField(), distance.getCount() != 1); //$NON-NLS-1$ //$NON-NLS-2$
                        }
                    }
                }
                // Anchors other than now, and now-anchored ranges in any other mode, fall back to
                // anchor text, a slash and the distance text, with "~ " before a positive
                // distance.
                return anchor.getText() + "/" + (distance.getCount() > 0 ? "~ " : "") + distance.getText(); //$NON-NLS-1$ //$NON-NLS-2$
            }
        }

        /**
         * Maps a Calendar field to its localized singular or plural unit; any other field is shown
         * as its numeric constant.
         */
        private String historyFieldToText(int field, boolean plural)
        {
            switch (field) {
            case Calendar.YEAR:
                return plural ? Messages.getString("CDRangePickerPopup.yearsText") : Messages.getString("CDRangePickerPopup.yearText"); //$NON-NLS-1$ //$NON-NLS-2$
            case Calendar.MONTH:
                return plural ? Messages.getString("CDRangePickerPopup.monthsText") : Messages.getString("CDRangePickerPopup.monthText"); //$NON-NLS-1$ //$NON-NLS-2$
            case Calendar.WEEK_OF_YEAR:
                return plural ? Messages.getString("CDRangePickerPopup.weeksText") : Messages.getString("CDRangePickerPopup.weekText"); //$NON-NLS-1$ //$NON-NLS-2$
            case Calendar.DAY_OF_MONTH:
                return plural ? Messages.getString("CDRangePickerPopup.daysText") : Messages.getString("CDRangePickerPopup.dayText"); //$NON-NLS-1$ //$NON-NLS-2$
            case Calendar.HOUR_OF_DAY:
                return plural ? Messages.getString("CDRangePickerPopup.hoursText") : Messages.getString("CDRangePickerPopup.hourText"); //$NON-NLS-1$ //$NON-NLS-2$
            case Calendar.MINUTE:
                return plural ? Messages.getString("CDRangePickerPopup.minutesText") : Messages.getString("CDRangePickerPopup.minuteText"); //$NON-NLS-1$ //$NON-NLS-2$
            case Calendar.SECOND:
                return plural ? Messages.getString("CDRangePickerPopup.secondsText") : Messages.getString("CDRangePickerPopup.secondText"); //$NON-NLS-1$ //$NON-NLS-2$
            case Calendar.MILLISECOND:
                return plural ? Messages.getString("CDRangePickerPopup.ticksText") : Messages.getString("CDRangePickerPopup.tickText"); //$NON-NLS-1$ //$NON-NLS-2$
            default:
                return Integer.toString(field);
            }
        }
    }
}
