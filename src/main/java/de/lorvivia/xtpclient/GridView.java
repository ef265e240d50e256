package de.lorvivia.xtpclient;

import de.lorvivia.toolkit.UElement;
import de.lorvivia.toolkit.history.HistoryRange;
import de.lorvivia.xtpclient.filter.DepthTradingFilter;
import de.lorvivia.xtpclient.filter.Filter;
import de.lorvivia.xtpclient.filter.FilterAccount;
import de.lorvivia.xtpclient.filter.FilterInstrument;
import de.lorvivia.xtpclient.grid.GridDisplay;
import de.lorvivia.xtpclient.grid.GridTimeSalesView;
import de.lorvivia.xtpclient.hotkey.AbstractHotkeyListener;
import de.lorvivia.xtpclient.hotkey.HotkeyDefinition;
import de.lorvivia.xtpclient.hotkey.HotkeyManager;
import de.lorvivia.xtpclient.lookup.SwingInstrumentExchangeLookup;
import de.lorvivia.xtpclient.positions.PosEntry;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.KeyEventPostProcessor;
import java.awt.KeyboardFocusManager;
import java.awt.Point;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.EnumSet;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.event.MouseInputAdapter;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.plaf.basic.BasicSplitPaneDivider;
import javax.swing.plaf.basic.BasicSplitPaneUI;

/**
 * A XTPView for the grid.
 */
public final class GridView extends XTPView {

    /**
     * The description object for the grid view.
     */
    private static final Description<GridView> VIEW_DESCRIPTION = new Description<GridView>(
            "grid",
            "GridView.viewName",
            GridView.class,
            EnumSet.of(
                    Description.Flag.HAS_INSTRUMENTEXCHANGE,
                    Description.Flag.HAS_ACCOUNT,
                    Description.Flag.HAS_RANGE,
                    Description.Flag.REQUIRES_ACCOUNT
            ),
            null, "grid"
    );

    /**
     * Retrieve the view description for the grid view.
     *
     * @return the view description of the grid view
     */
    static public Description<GridView> getViewDescription() {
        return VIEW_DESCRIPTION;
    }

    /**
     * the width, the view should not exceed.
     */
    private static final int MAXWIDTH = 3000;

    /**
     * the minimum dimension to return for GUI elements, during the divider
     * is moved around.
     * With this trick we can achieve very small sized elements.
     * It is possible to minimize the divider to the left side, by
     * dragging the divider to left border.
     */
    private static final Dimension MINIMUM_DIMENSION = new Dimension();

    /**
     * element name of the stored time and sales settings.
     */
    private static final String TIMESALES_EL = "timesales";

    /**
     * attribute name of the stored time and sales minimum size filter.
     */
    private static final String TIMESALES_MINIMUMSIZE_ATTR = "minimumSize";

    /**
     * this JSplitPane allows snapping to a position, when the divider is dragged
     * to the right side. A click on the divider makes the right component
     * as big as needed to fit its contents.
     */
    private class GridViewSplitPane extends JSplitPane {
        /**
         * adapter to react on mouse events of divider.
         * it controls the snapping feature and the functionality
         * of the arrow buttons.
         */
        private SplitPaneDividerMouseAdapter splitDividerMouseAdapter;

        /**
         * constructs a JSplitPane with default orientation and a allows
         * snapping feature.
         * After construction of super JSplitPane, mouse handling features
         * are added to the internal divider.
         * @param newLeftComponent  the left component that should be filled first.
         * @param newRightComponent the right component that should be sized to needed width.
         */
        public GridViewSplitPane(Component newLeftComponent, Component newRightComponent) {
            super(JSplitPane.HORIZONTAL_SPLIT, true, newLeftComponent, newRightComponent);

            setOneTouchExpandable(true);

            // With a weight of 1.0, all extra space on a resize goes to the left component, so the
            // right component keeps its width while the window grows or shrinks.
            setResizeWeight(1.0);
            setBorder(null);

            BasicSplitPaneDivider divider = ((BasicSplitPaneUI) getUI()).getDivider();

            splitDividerMouseAdapter = new SplitPaneDividerMouseAdapter(this);

            // Divider mouse handling must run before the UI's own divider listeners, so
            // mousePressed records the location before the UI starts a drag and mouseReleased sees
            // the final location.
            addMouseListenerBefore(divider, splitDividerMouseAdapter);
            // The one-touch arrow buttons are child components of the divider. Listening on them
            // lets mouseClicked treat a button click like a double click on the divider.
            for (Component c : divider.getComponents()) {
                c.addMouseListener(splitDividerMouseAdapter);
            }
            divider.addMouseMotionListener(splitDividerMouseAdapter);

            checkArrowButtonsUsability();
        }

        public SplitPaneDividerMouseAdapter getSplitPaneDividerMouseAdapter() {
            return splitDividerMouseAdapter;
        }

        /**
         * Swing calls mouse listeners in the order they were added, so all existing listeners are
         * removed, the new one is added first and the old ones are re-added in their original
         * order.
         */
        private void addMouseListenerBefore(Component component, MouseListener ml) {
            MouseListener[] oldListeners = component.getMouseListeners();
            for (MouseListener l : oldListeners) {
                component.removeMouseListener(l);
            }
            component.addMouseListener(ml);
            for (MouseListener l : oldListeners) {
                component.addMouseListener(l);
            }
        }

        /**
         * checks the right size of the right component. If it has no width,
         * it should not be visible, and the left button should be disabled,
         * because of a click on it would not result in an action.
         * The left button should be enabled and the right button should be disabled,
         * if the right component has a valid width.
         */
        public void checkArrowButtonsUsability() {
            // Deferred to the event queue, because the right component's width only reflects a new
            // divider location after the pending layout pass has run.
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    BasicSplitPaneDivider divider = ((BasicSplitPaneUI) getUI()).getDivider();
                    // Index 0 is the left (expand) arrow and 1 the right (collapse) arrow. This
                    // relies on setOneTouchExpandable(true) having created both buttons, otherwise
                    // getComponent throws.
                    if (GridViewSplitPane.this.getRightComponent().getWidth() <= 0) {
                        divider.getComponent(0).setEnabled(true);  // one-touch expand button - left
                        divider.getComponent(1).setEnabled(false); // one-touch collapse button - right
                    } else {
                        divider.getComponent(0).setEnabled(false);
                        divider.getComponent(1).setEnabled(true);
                    }
                }
            });
        }
    }

    /**
     * this mouse adapter react on mouse events of the split pane divider for the GridView.
     * it controls the snapping feature and the functionality of the arrow buttons (one touch buttons).
     */
    private class SplitPaneDividerMouseAdapter extends MouseInputAdapter {
        /**
         * minimum pixel distance, where the right component should be moved, if its needed
         * width differs less than this from its actual width.
         */
        private static final int SNAP_RANGE = 15;
        /**
         * the split pane, where this mouse adapter is used
         */
        private final GridViewSplitPane splitPane;
        /**
         * the divider position, before dragging it around with the mouse
         */
        private int startDividerLocation = 0;
        /**
         * the last height, before alterations of splitPane
         */
        private int lastHeight = 0;

        /**
         * initialize the SplitPaneDividerMouseAdapter for the given GridViewSplitPane
         *
         * @param sp associated GridViewSplitPane
         */
        public SplitPaneDividerMouseAdapter(GridViewSplitPane sp) {
            splitPane = sp;
        }

        /**
         * set the divider location to make the right component as wide, as needed to fit its contents.
         */
        public void setDividerToRightComponentNeededWidth() {
            Border border = splitPane.getBorder();
            int additionalSpace = 0;
            if (border != null) {
                additionalSpace += border.getBorderInsets(splitPane).right;
            }
            // Example: pane width 800, preferred right width 200, divider size 10, right border
            // inset 2 gives divider location 800 - 200 - 10 - 2 = 588.
            splitPane.setDividerLocation(
                    splitPane.getWidth() - splitPane.getRightComponent().getPreferredSize().width
                            - splitPane.getDividerSize() - additionalSpace
            );
        }

        /**
         * check if width is already minimized
         *
         * @return boolean - if width is minimal
         */
        private boolean isWidthMinimized() {
            if (GridView.this.gridDisplay.getWidth() <= GridView.this.gridDisplay.getMinimumSize().width) {
                return true;
            }
            return false;
        }

        @Override
        public void mousePressed(MouseEvent e) {
            // While this flag is set, the getMinimumSize overrides return an empty dimension, so
            // the divider can be dragged over components that would otherwise block it.
            GridView.this.manualDividerMoving = true;
            startDividerLocation = splitPane.getDividerLocation();
        }

        @Override
        public void mouseReleased(MouseEvent e) {
            GridView.this.manualDividerMoving = false;
            if (startDividerLocation != splitPane.getDividerLocation()) {
                // If the dragged divider leaves less than SNAP_RANGE pixels for the right
                // component, it is collapsed completely. If it is wider than that but still
                // narrower than its preferred width, it is widened to fit its contents.
                if (splitPane.getWidth() - splitPane.getDividerLocation() - splitPane.getDividerSize() < SNAP_RANGE) {
                    splitPane.setDividerLocation(1.0);
                } else if (splitPane.getWidth() - splitPane.getDividerLocation() <
                        splitPane.getRightComponent().getPreferredSize().width) {
                    setDividerToRightComponentNeededWidth();
                }
                GridView.this.revalidate();
                splitPane.checkArrowButtonsUsability();
            }
        }

        @Override
        public void mouseClicked(MouseEvent e) {
            // Clicks on a disabled arrow button are ignored, so checkArrowButtonsUsability decides
            // which direction a button click may take.
            if (!e.getComponent().isEnabled()) {
                return;
            }
            // Only an arrow button click or an even click count (a double click) toggles the
            // panel. A single click on the divider itself does nothing.
            if (e.getSource() instanceof JButton || e.getClickCount() % 2 == 0) {
                Component comp = splitPane.getRightComponent();
                if (comp.getWidth() == 0) {
                    // expand the right component to its needed width
                    lastHeight = GridView.this.windowContainer.getHeight();
                    setDividerToRightComponentNeededWidth();
                    comp.setSize(comp.getPreferredSize().width, comp.getHeight());
                } else {
                    // collapse the right component and shrink the window accordingly
                    int w = GridView.this.windowContainer.getWidth();
                    // If the grid display is already at its minimum width, collapsing cannot give
                    // the freed width to the grid. The window is shrunk by the right component's
                    // width instead.
                    if (isWidthMinimized()) {
                        w -= comp.getWidth();
                    }
                    int h = GridView.this.windowContainer.getHeight();
                    // The remembered height is restored only when the window is at least as tall
                    // as it was on expansion, so collapsing never makes the window taller.
                    if (lastHeight > 0 &&
                            GridView.this.windowContainer.getHeight() >= lastHeight) {
                        h = lastHeight;
                    }
                    Point p = GridView.this.windowContainer.getLocation();
                    GridView.this.resizeFrame(p.x, p.y, w, h);
                    splitPane.setDividerLocation(1.0d);
                }
                GridView.this.revalidate();
                splitPane.checkArrowButtonsUsability();
            }
        }

        public void mouseDragged(MouseEvent e) {
            int rightCompPrefWidth = splitPane.getRightComponent().getPreferredSize().width;
            // The free width right of the divider. When it comes within SNAP_RANGE of the
            // preferred width, the divider snaps to the exact fit. For example, with a preferred
            // width of 200, any width from 186 to 214 snaps.
            int calculatedWidth = splitPane.getWidth() - splitPane.getDividerSize() - splitPane.getDividerLocation();
            if (calculatedWidth < SNAP_RANGE) {
                splitPane.setDividerLocation(1.0);
            } else if (calculatedWidth + SNAP_RANGE > rightCompPrefWidth &&
                    calculatedWidth - SNAP_RANGE < rightCompPrefWidth) {
                setDividerToRightComponentNeededWidth();
            }

            splitPane.checkArrowButtonsUsability();
        }
    }

    /**
     * this state variable indicate whether a split pane divider is being
     * moved by the user or not. It is used in getMinimumSize().
     */
    private boolean manualDividerMoving = false;

    /**
     * the grid display for displaying the data, to be viewed and manipulated.
     */
    private GridDisplay gridDisplay;

    /**
     * the instrument for which the data should be displayed.
     */
    private InstrumentExchange instrumentExchange;

    /**
     * the time and sale view on instrumentExchange.
     */
    private TimeSalesView timeSalesView;

    /**
     * model for showing portfolio positions in gridDisplay.
     */
    private PositionsModel portfolioPositionsModel;

    /**
     * model for showing positions in selected range in gridDisplay.
     */
    private PositionsModel rangePositionsModel;

    private GridViewSplitPane timeSalesSplit;

    /**
     * this split pane only holds the grid display and the right buttons container.
     * this is the second level of the split pane hierarchy i.e.:
     * *(1) timeSalesSplit:     contains gridControlsSplit and the timeSalesView
     * *(2) gridControlsSplit:  contains (gd) gridDisplay and right buttons container
     */
    private GridViewSplitPane gridControlsSplit;

    private final AbstractHotkeyListener hkCentre
            = new AbstractHotkeyListener(environment, HotkeyManager.GRID_CENTRE) {
        @Override
        public boolean hotkeyTriggered(HotkeyDefinition hotkeyDefinition,
                                       XTPView owner, KeyStroke triggerKeyStroke) {
            // The hotkey listener is shared across views, so it acts only when this view owns the
            // keystroke. Returning false leaves the keystroke to other handlers.
            if (GridView.this == owner) {
                gridDisplay.recentreAndMark();
                return true;
            }
            return false;
        }
    };

    /**
     * key event post processor to handle key events
     */
    private KeyEventPostProcessor keyEventPostProcessor = new KeyEventPostProcessor() {
        @Override
        public boolean postProcessKeyEvent(KeyEvent e) {
            // Only the active grid view receives typed characters, and only those not consumed by
            // a focused component. Returning false lets other post processors still see the event.
            if (GridView.this.equals(GridView.this.environment.findActiveView())
                    && !e.isConsumed() && e.getID() == KeyEvent.KEY_TYPED) {
                // forward unconsumed typed characters of the active view to the grid display
                gridDisplay.doPostProcessKeyEvent(e.getKeyChar());
            }
            return false;
        }
    };

    /**
     * Construct a grid view.
     *
     * @param environment the enclosing environment for this grid view
     * @param viewEl      the element from which the view should be initialized from
     */
    public GridView(XTPEnvironment environment, UElement viewEl) {
        super(environment, VIEW_DESCRIPTION);

        initComponents();

        loadSettings(viewEl);

        updateFilter();

        // The processor is registered globally with the focus manager, so cleanup must remove it.
        // Otherwise the view stays reachable after disposal.
        KeyboardFocusManager.getCurrentKeyboardFocusManager()
                .addKeyEventPostProcessor(keyEventPostProcessor);
    }

    /**
     * Retrieve the contained grid display.
     *
     * @return the contained grid display
     */
    public GridDisplay getGridDisplay() {
        return gridDisplay;
    }

    /**
     * Cleanup when view is disposed (e.g. time sales view used listeners on the instrumentExchange,
     * need to be removed and unsubscribed).
     */
    public void cleanup() {
        KeyboardFocusManager.getCurrentKeyboardFocusManager()
                .removeKeyEventPostProcessor(keyEventPostProcessor);
        hkCentre.cleanup();
        gridDisplay.cleanup();
        timeSalesView.windowClosed();
        portfolioPositionsModel.dispose();
        rangePositionsModel.dispose();
    }

    /**
     * Set the instrument for which the data should be displayed.
     *
     * @param instrumentExchange the instrument exchange combinaton
     */
    public void setInstrumentExchange(InstrumentExchange instrumentExchange) {
        this.instrumentExchange = instrumentExchange;
        gridDisplay.setInstrumentExchange(instrumentExchange);
    }

    /**
     * Initialize all sub components.
     */
    private void initComponents() {
        // The order matters. The split panes wrap the time and sales view and the grid display, so
        // both must exist before initSplitPanes, and updateFilter later needs both positions
        // models.
        initGridTimeSalesView();
        initGridDisplay();
        initSplitPanes();
        initPortfolioPositionsModel();
        initRangePositionsModel();
    }

    /**
     * Initialize the time and sales view.
     */
    private void initGridTimeSalesView() {
        // init time sales table
        timeSalesView = new GridTimeSalesView(getEnvironment()) {
            @Override
            public Dimension getMinimumSize() {
                // A zero width means the pane is collapsed. Reporting the preferred width with a
                // 100 pixel height otherwise keeps the divider from being pushed over the visible
                // table.
                if (manualDividerMoving || getWidth() == 0) {
                    return MINIMUM_DIMENSION;
                } else {
                    Dimension dim = getPreferredSize();
                    dim.height = 100;
                    return dim;
                }
            }
        };
        timeSalesView.setName("timeSalesView");
        timeSalesView.setColumnMap(TimeSalesView.COLUMNMAP_COMPACT);
        Style timeSalesViewStyle = new Style(
                environment.getDefaultStyleByDescriptor(
                        TimeSalesModel.STYLE_DESCRIPTOR), TimeSalesModel.STYLE_DESCRIPTOR, false);
        // Alternating row colours are switched off on a private copy of the default time and sales
        // style.
        for (int i = 0; i < timeSalesViewStyle.getCellStyleCount(); i++) {
            timeSalesViewStyle.setTableCellAlternating(i, false);
        }
        timeSalesView.setStyle(timeSalesViewStyle);
        timeSalesView.setTransferHandler(null);
    }

    /**
     * Initialize the grid display.
     */
    private void initGridDisplay() {
        gridDisplay = new GridDisplay(environment);
        gridDisplay.setName("gd");
    }

    /**
     * This method initializes the JSplitPanes and makes the layout of the view.
     * The given GridDisplay and a scrollable controls panel are added to the gridControlsSplit.
     * The gridControlsSplit and timeSalesView are added to the main timeSalesSplit,
     * which is then added to this view.
     * A component listener on the grid display's size and option panel resizes the
     * controls split divider whenever that panel changes its size.
     */
    private void initSplitPanes() {
        // button bar for grid
        JPanel controlPanel = new JPanel() {
            @Override
            public Dimension getMinimumSize() {
                // An empty minimum while collapsed or while dragging lets the divider move fully
                // to the right.
                if (getWidth() == 0 || manualDividerMoving) {
                    return MINIMUM_DIMENSION;
                } else {
                    return super.getMinimumSize();
                }
            }
        };
        gridDisplay.addControlsToPanel(controlPanel);

        gridControlsSplit = new GridViewSplitPane(gridDisplay, new ControlsScrollPane(controlPanel));

        // fit the controls split divider to the controls when the size and option panel is resized
        gridDisplay.addSizeAndOptionPanelComponentListener(new ComponentAdapter() {
            public void componentResized(ComponentEvent e) {
                gridControlsSplit.getSplitPaneDividerMouseAdapter().setDividerToRightComponentNeededWidth();
            }
        });

        timeSalesSplit = new GridViewSplitPane(gridControlsSplit, timeSalesView);
        // This bevel border is the only border on the outer split.
        // setDividerToRightComponentNeededWidth adds its right inset to the fitted location.
        timeSalesSplit.setBorder(BorderFactory.createLoweredBevelBorder());

        add(timeSalesSplit);
    }

    /**
     * Initialize the model for showing only portfolio positions (depth trading view).
     */
    private void initPortfolioPositionsModel() {
        portfolioPositionsModel = new PositionsModel(environment);

        portfolioPositionsModel.addTableModelListener(positionsModelListener);
        portfolioPositionsModel.addDatastateListener(new DatastateHandler());
        portfolioPositionsModel.setIncludePortfolio(true);
    }

    /**
     * Initialize the model for showing all positions in range.
     */
    private void initRangePositionsModel() {
        rangePositionsModel = new PositionsModel(environment);

        rangePositionsModel.addTableModelListener(positionsModelListener);
        rangePositionsModel.addDatastateListener(new DatastateHandler());
        rangePositionsModel.setIncludePortfolio(false);
    }

    /**
     * Load the settings from the view. If the parameter is <code>null</code> this will be translated as the
     * need to load preferred settings not taking previously saved settings into account.
     *
     * @param viewEl the element from which the view should be initialized from
     */
    public void loadSettings(UElement viewEl) {
        super.loadSettings(viewEl);

        // A null element means preferred settings: the defaults from the constructor are kept.
        if (viewEl == null) {
            return;
        }

        UElement splitEl = viewEl.getUElementByTagNameIndex("split", 0);
        if (splitEl != null) {
            // A missing attribute yields -1, which JSplitPane treats as "no explicit location" and
            // so falls back to its preferred layout.
            timeSalesSplit.setDividerLocation(splitEl.getIntegerAttribute("divider", -1));
            gridControlsSplit.setDividerLocation(splitEl.getIntegerAttribute("divider2", -1));
        }
        UElement ts = viewEl.getUElementByTagNameIndex(TIMESALES_EL, 0);
        if (ts != null) {
            timeSalesView.getStyledTable().getGeneralColumnModel().loadSettings(ts);
            String minSize = ts.getAttributeValue(TIMESALES_MINIMUMSIZE_ATTR);
            if (minSize != null) {
                timeSalesView.setMinSizeFilter(minSize);
            }
        }
        gridDisplay.loadSettings(viewEl);
    }

    /**
     * Save the view's individual settings.
     *
     * @param parentEl the parent element representing the variable part of the stored desktop
     * @return the newly created element holding the view's individual settings
     */
    public UElement saveSettings(UElement parentEl) {
        UElement viewEl = super.saveSettings(parentEl);

        UElement splitEl = viewEl.createChildElement("split");
        splitEl.setAttribute("divider", timeSalesSplit.getDividerLocation());
        splitEl.setAttribute("divider2", gridControlsSplit.getDividerLocation());

        UElement timesalesEl = viewEl.createChildElement(TIMESALES_EL);
        timeSalesView.getStyledTable().getGeneralColumnModel().saveSettings(timesalesEl);
        timesalesEl.setAttribute(TIMESALES_MINIMUMSIZE_ATTR, timeSalesView.getMinSizeFilter());

        gridDisplay.saveSettings(viewEl);

        return viewEl;
    }

    /**
     * Is called on disconnect of the quote session.
     */
    public void quoteDisconnected() {
    }

    /**
     * called from XTPView to inform GridView of instrument exchange change
     *
     * @param lookup - ILookup object containing the newly selected InstrumentExchange
     */
    @Override
    public void instrumentExchangeLookupChanged(SwingInstrumentExchangeLookup lookup) {
        setInstrumentExchange(lookup == null ? null : lookup.getInstrumentExchange());
        timeSalesView.instrumentExchangeLookupChanged(lookup);
        updateFilter();
    }

    /**
     * filter modified
     *
     * @param filter     this filter
     * @param changeType the type of change
     */
    @Override
    public void filterChanged(Filter filter, int changeType) {
        updateFilter();
    }

    boolean updateInProgress;

    /**
     * called to apply a change in the filter to the positions models
     */
    private void updateFilter() {
        // This guard prevents re-entry when setting a filter on a model triggers filterChanged
        // again while an update is still running.
        if (updateInProgress) {
            return;
        }
        updateInProgress = true;

        DepthTradingFilter depthTradingFilter = setupDepthTradingFilter();

        // Both models share one filter instance, so a change in the instrument or account is seen
        // by both.
        portfolioPositionsModel.setFilter(depthTradingFilter);
        rangePositionsModel.setFilter(depthTradingFilter);

        updateInProgress = false;
    }

    /**
     * get filter setting for this view
     *
     * @return and instance of <code>DepthTradingFilter</code>
     */
    private DepthTradingFilter setupDepthTradingFilter() {
        // The view's filter is created on first use, so the cast to DepthTradingFilter holds for
        // the filter built here.
        if (filter == null) {
            filter = new DepthTradingFilter();
        }
        DepthTradingFilter depthTradingFilter = (DepthTradingFilter) getFilter();

        setCurrentInstrumentFilter((FilterInstrument) depthTradingFilter.getSubFilter("instrument"));
        setCurrentAccountFilter((FilterAccount) depthTradingFilter.getSubFilter("account"));

        return depthTradingFilter;
    }

    /**
     * reject all instruments, accept current instrument exchange instrument
     *
     * @param filterInstrument current instrument filter
     */
    private void setCurrentInstrumentFilter(FilterInstrument filterInstrument) {
        InstrumentExchange ie = getCurrentInstrumentExchange();
        // Rejecting all instruments first means that, without an instrument exchange, the models
        // match no instrument at all instead of every instrument.
        filterInstrument.rejectAllInstruments();
        if (ie != null) {
            filterInstrument.acceptInstrument(ie.getInstrument());
        }
    }

    /**
     * retrieve the instrument exchange of the current lookup
     *
     * @return the current instrument exchange or <code>null</code> if there is none
     */
    private InstrumentExchange getCurrentInstrumentExchange() {
        InstrumentExchange ie;
        SwingInstrumentExchangeLookup iel = getInstrumentExchangeLookup();
        if (iel == null) {
            ie = null;
        } else {
            ie = iel.getInstrumentExchange();
        }
        return ie;
    }

    /**
     * reject all account accept current account
     *
     * @param filterAccount current account filter
     */
    private void setCurrentAccountFilter(FilterAccount filterAccount) {
        // Likewise, a null account rejects every account.
        filterAccount.rejectAllAccounts();
        Account account = getAccount();
        if (account != null) {
            filterAccount.acceptAccount(account);
        }
    }

    /**
     * table model listener, to listen to changes in the position models.
     */
    private TableModelListener positionsModelListener = new TableModelListener() {
        public void tableChanged(TableModelEvent e) {
            Object model = e.getSource();
            // The listener is shared between both models, so the event source decides which
            // position entry in the grid display is refreshed.
            if (model == portfolioPositionsModel) {
                gridDisplay.setPortfolioPosEntry(getPortfolioPosEntry());
            } else if (model == rangePositionsModel) {
                gridDisplay.setRangePosEntry(getRangePosEntry());
            }
        }
    };

    /**
     * fetches the actual posEntry from the portfolio model.
     *
     * @return the posEntry as PosEntry of the GridView instrumentExchange
     */
    PosEntry getPortfolioPosEntry() {
        // Without an instrument exchange there is no entry, and the grid receives null.
        if (instrumentExchange == null) {
            return null;
        }
        return portfolioPositionsModel.getPosEntry(instrumentExchange.getInstrument());
    }

    /**
     * fetches the actual posEntry from the range model.
     *
     * @return the posEntry as PosEntry of the GridView instrumentExchange
     */
    PosEntry getRangePosEntry() {
        if (instrumentExchange == null) {
            return null;
        }
        return rangePositionsModel.getPosEntry(instrumentExchange.getInstrument());
    }

    /**
     * Retrieve the default range's <code>HistoryRange</code>.
     *
     * @return the default range's <code>HistoryRange</code>, i.e. <code>HistoryRange.TODAY</code>
     */
    public HistoryRange getDefaultRange() {
        return HistoryRange.TODAY;
    }

    /**
     * Implementation of range change notification.
     *
     * @param range the new range
     */
    public void rangeChanged(HistoryRange range) {
        gridDisplay.setRange(range);
        rangePositionsModel.setRange(range);
    }

    /**
     * Implementation of account change notification.
     *
     * @param account the new account
     */
    public void accountChanged(Account account) {
        gridDisplay.setAccount(account);
        updateFilter();
    }

    /**
     * Retrieve the maximum size. This method is needed to allow this component to be extended to the maximum
     * possible size and not only to the desktop size.
     */
    public Dimension getMaximumSize() {
        Dimension d = super.getMaximumSize();
        // Only the width is raised to MAXWIDTH, so the view can be stretched beyond the desktop
        // width. The inherited height limit is kept.
        d.width = MAXWIDTH;
        return d;
    }

    /**
     * Implementation of style change notification.
     *
     * @param style the new style
     */
    public void styleChanged(Style style) {
        gridDisplay.setStyle(style);
    }

    /**
     * Return the current style of this view
     *
     * @return the current style of this view
     */
    public Style getStyle() {
        return gridDisplay.getStyle();
    }

    /**
     * enables to scroll right buttons container to keep buttons visible
     */
    private class ControlsScrollPane extends JScrollPane {
        private final JPanel controlsPanel;

        public ControlsScrollPane(JPanel controlsPanel) {
            super(controlsPanel);
            this.controlsPanel = controlsPanel;
            setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
            getVerticalScrollBar().setUnitIncrement(5);
            setBorder(null);
        }

        public Dimension getPreferredSize() {
            // The height comes from the minimum size, and the width is that of the controls plus
            // the vertical scroll bar, so the buttons are not clipped when the bar appears.
            Dimension d = super.getMinimumSize();
            d.width = controlsPanel.getPreferredSize().width + getVerticalScrollBar().getWidth();
            return d;
        }

        public Dimension getMinimumSize() {
            // The minimum width equals the preferred width, so the divider cannot squeeze the
            // controls unless the pane is collapsed or the divider is being dragged.
            if (getWidth() == 0 || manualDividerMoving) {
                return MINIMUM_DIMENSION;
            } else {
                Dimension d = super.getMinimumSize();
                d.width = getPreferredSize().width;
                return d;
            }
        }
    }
}
