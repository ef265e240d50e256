/*
 * Builds a Swing chart view for one instrument exchange: a JFreeChart panel driven by a
 * ChartManager, a toolbar with price-renderer, indicator and drawing-tool pickers, and a property
 * panel that can be shown or hidden. The anonymous ChartManager subclass in the constructor feeds
 * range, period, renderer and history changes back into the view, and its history hooks either
 * apply a default zoom or scroll the visible window after new data arrives. XTPChartComponent
 * forwards every mouse event to the manager, paints the crosshair and axis markers, and hands axis
 * drags and wheel turns to AxisMouseHandler. When XTPMain.customer_cd is set, the layout and popup
 * menus differ and CDChartContentWrapper lays a summary pane over the chart showing instrument,
 * interval, prices and indicator rows. Settings load and save through UElement trees, including
 * the view's own indicator model and an optional shared model referenced by name.
 */
package de.lorvivia.xtpclient;

import de.lorvivia.clienttoolkit.CDPopupButton;
import de.lorvivia.clienttoolkit.MousePopupAdapter;
import de.lorvivia.clienttoolkit.OptimisedGraphics2D;
import de.lorvivia.clienttoolkit.Util;
import de.lorvivia.clienttoolkit.XTPComboBox;
import de.lorvivia.clienttoolkit.XTPSkin;
import de.lorvivia.clienttoolkit.colorchooser.GeneralColorChooser;
import de.lorvivia.clienttoolkit.layout.GBCHelper;
import de.lorvivia.clienttoolkit.layout.Lameout;
import de.lorvivia.clienttoolkit.plaf.sion.SionComboBoxRenderer;
import de.lorvivia.clienttoolkit.plaf.sion.SionUtilities;
import de.lorvivia.toolkit.UElement;
import de.lorvivia.toolkit.history.AbsoluteHistoryRange;
import de.lorvivia.toolkit.history.HistoryPeriod;
import de.lorvivia.toolkit.history.HistoryRange;
import de.lorvivia.xtpclient.chart.AbstractIndicator;
import de.lorvivia.xtpclient.chart.AggregateDataset;
import de.lorvivia.xtpclient.chart.ChartPropertyPanel;
import de.lorvivia.xtpclient.chart.ChartScrollPane;
import de.lorvivia.xtpclient.chart.IndicatorModel;
import de.lorvivia.xtpclient.chart.IndicatorModelPickerModel;
import de.lorvivia.xtpclient.chart.IndicatorPicker;
import de.lorvivia.xtpclient.chart.ToolDataset;
import de.lorvivia.xtpclient.chart.parameters.ParameterDescriptor;
import de.lorvivia.xtpclient.chart.parameters.ParameterMap;
import de.lorvivia.xtpclient.chart.tool.DrawingTool;
import de.lorvivia.xtpclient.chart.tool.MultiTool;
import de.lorvivia.xtpclient.chart.tool.TextTool;
import de.lorvivia.xtpclient.chart.tool.Tool;
import de.lorvivia.xtpclient.filter.CompositeFilter;
import de.lorvivia.xtpclient.filter.CompositeOrderFilterer;
import de.lorvivia.xtpclient.filter.Filter;
import de.lorvivia.xtpclient.lookup.Lookup;
import de.lorvivia.xtpclient.lookup.SwingInstrumentExchangeLookup;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.Paint;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.font.TextLayout;
import java.awt.geom.Path2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.MessageFormat;
import java.util.Calendar;
import java.util.Collection;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.Border;

import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.DateAxis;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.axis.Timeline;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.event.ChartChangeEvent;
import org.jfree.chart.event.ChartChangeListener;
import org.jfree.chart.event.ChartProgressEvent;
import org.jfree.chart.plot.Plot;
import org.jfree.chart.plot.PlotRenderingInfo;
import org.jfree.chart.plot.ValueAxisPlot;
import org.jfree.chart.plot.XYPlot;
import org.jfree.data.Range;
import org.jfree.data.general.DatasetChangeEvent;
import org.jfree.data.general.DatasetChangeListener;
import org.jfree.data.time.DateRange;
import org.jfree.ui.RectangleEdge;

/**
 * View which shows a chart with the data of an instrument exchange.
 */
public class ChartView extends XTPView implements IndicatorModelView {

    private static final Logger logger = Logger.getLogger(ChartView.class.getName());
    /**
     * Zoom factors handed to the ChartPanel; the out factor is the exact reciprocal of the in
     * factor, so one zoom in followed by one zoom out restores the original span, e.g. 100 becomes
     * 90 and then 100 again.
     */
    private static final double ZOOM_IN_FACTOR = 0.9;
    private static final double ZOOM_OUT_FACTOR = 1.0 / 0.9;
    /**
     * Extra gap, counted in periods, added to the right of the newest aggregate when the domain
     * range is reset or auto-scrolled; at 0.0 the gap is always zero and only the remembered old
     * distance matters when scrolling.
     */
    private static final double MINIMUM_RIGHT_GAP_PERIODS = 0.0;
    /**
     * Serves both as the settings attribute that holds the shared indicator model's name and as
     * the property name fired by setIndicatorModel.
     */
    private static final String INDICATOR_MODEL_ATTR = "indicatorModel";
    /**
     * Tag of the child element under which the view's own indicator model is saved and from which
     * loadSettings reloads it.
     */
    private static final String NEW_INDICATOR_MODEL_EL = "newIndicatorModel";
    /** Property which indicates that the renderer used by the CDPriceRendererPicker has changed. */
    private static final String RENDERER_PROPERTY = "renderer";
    /** Gets the ChartView view description instance. */
    public static Description<ChartView> getViewDescription() {
        return VIEW_DESCRIPTION;
    }

    /**
     * Owns the chart, datasets, axes, renderers and tools; almost every user action in this view
     * delegates to it, and its overridden hooks call back into the view.
     */
    private final ChartManager chartManager;
    private final ChartPanel chartComponent;
    private final ChartPropertyPanel chartPropertyPanel;
    /**
     * Picker for choosing an indicator model; it is only added to the title component when
     * XTPMain.wip_chartModels is set, yet setIndicatorModel updates its "titleContribution" client
     * property on every switch.
     */
    private final ThingPicker indicatorModelThingPicker;
    /**
     * The view's own indicator model, created once and never replaced; loadSettings clears and
     * reloads it, and it is the fallback whenever no shared model name resolves.
     */
    private final IndicatorModel newIndicatorModel;
    /**
     * The active model, either newIndicatorModel or a shared one found by name; it is only
     * assigned in setIndicatorModel, which loadSettings calls at the end of the constructor, so it
     * is non-null after construction.
     */
    private IndicatorModel indicatorModel;
    /**
     * Index 0 holds the MultiTool, followed by one tool per drawing tool descriptor in the order
     * the descriptor collection iterates.
     */
    private final Tool[] tools;
    private final Tool multiTool;
    /**
     * While true, the "toolCreationFinished" listener leaves the current drawing tool active so
     * several shapes can be drawn in a row; it is toggled only from the chart popup menu.
     */
    private boolean drawingMode;
    private final JPanel toolBar;
    private final JButton togglePropertyPanelButton;
    /**
     * Set in initComponents to the popup-button or combo-box variant depending on
     * XTPMain.customer_cd; the view only uses it to place its component in the toolbar.
     */
    private PriceRendererPicker priceRendererPicker;

    /**
     * Creates a new ChartView.
     *
     * @param environment   environment where this ChartView is integrated into.
     * @param viewEl        UElement used for loading settings of this view.
     */
    public ChartView(XTPEnvironment environment, UElement viewEl) {
        // VIEW_DESCRIPTION is a static final, so it is initialised when the class loads and is
        // available here even though it is declared at the end of the class.
        super(environment, VIEW_DESCRIPTION);
        // The indicator model has to exist before the ChartManager, which receives it as a
        // constructor argument.
        newIndicatorModel = new IndicatorModel(environment.getIndicatorManager());
        // Anonymous ChartManager whose hooks push manager state into the view; its four private
        // fields carry auto-scroll measurements from historyUpdatedPreHook to
        // historyUpdatedPostHook and the pending-zoom flag from resetZoom.
        chartManager = new ChartManager(environment, newIndicatorModel) {
            // Item count of series 0 taken before a history update; the post-hook only scrolls
            // when the count afterwards differs, i.e. when aggregates were added.
            private int oldAggregateCount;
            // Timeline distance from the right edge of the newest aggregate to the visible upper
            // bound, measured before the update and reused afterwards as the right gap when
            // scrolling.
            private long oldLastAggregateDistance;
            // Whether the newest aggregate's left edge lay inside the visible range before the
            // update; scrolling only follows new data if the latest aggregate was on screen.
            private boolean oldLastAggregateVisible;
            // Set by resetZoom; makes the next history update that has data apply the default
            // initial zoom instead of auto-scrolling.
            private boolean zoomResetNeeded;

            @Override
            public void rangeChangedHook(HistoryRange range) {
                ChartView.this.setRange(range);
            }

            @Override
            public void periodChangedHook(HistoryPeriod period) {
                ChartView.this.setPeriod(period);
            }

            @Override
            protected void rendererChangedHook(XTPRenderer renderer) {
                // The old value is null so the event is never dropped as unchanged; listeners read
                // the renderer back from chartManager rather than from the event.
                ChartView.this.firePropertyChange(RENDERER_PROPERTY, null, renderer);
            }

            @Override
            public void calendarChangedHook(Calendar calendar) {
                // Hands the range picker a clone, so the picker and the manager each hold their
                // own Calendar instance.
                ChartView.this.getTBMXTitleComponent().getRangePicker().setCalendar((Calendar)calendar.clone());
            }

            @Override
            public void waitingChangedHook(boolean isWaiting) {
                // A waiting manager sets the job duration to 0 and a finished one to -1;
                // chartProgress later sets it to 100 while drawing.
                ChartView.this.setJobDuration(isWaiting ? 0 : -1);
            }

            @Override
            public void historyUpdatedPreHook() {
                // Measurements are only taken when auto-scroll is enabled and the domain range is
                // manual; with auto-range on, the axis already fits all data.
                if (XTPMain.chart_autoScroll_enabled && !domainAxis.isAutoRange()) {
                    oldAggregateCount = chartData.getItemCount(0);
                    // With no data there is no newest aggregate; marking it not visible stops the
                    // post-hook from scrolling.
                    if (oldAggregateCount == 0) {
                        oldLastAggregateVisible = false;
                        return;
                    }

                    Timeline timeline = domainAxis.getTimeline();
                    long rightmostVisibleMillis = timeline.toTimelineValue((long)domainAxis.getUpperBound());
                    // Timeline values skip excluded time, so distances match on-screen spacing.
                    // The newest item's x value is treated as its centre, so its left edge lies
                    // half a period earlier. Example: period 60000, newest centre 1,000,000, upper
                    // bound 1,100,000 gives left edge 970,000, which is visible, and a distance of
                    // 1,100,000 minus 1,030,000, i.e. 70,000.
                    long lastAggregateLeftEdgeMillis = timeline.toTimelineValue(chartData.getMaximumDomainValue().longValue()) - estimatePeriodTimelineValue()/2;
                    oldLastAggregateVisible = lastAggregateLeftEdgeMillis < rightmostVisibleMillis;
                    oldLastAggregateDistance = rightmostVisibleMillis - (lastAggregateLeftEdgeMillis+estimatePeriodTimelineValue());
                }
            }

            @Override
            public void historyUpdatedPostHook() {
                // Without data there is nothing to fit or follow; zoomResetNeeded stays set until
                // a populated update arrives.
                if (chartData.getItemCount(0) == 0) {
                    return;
                }

                if (zoomResetNeeded) {
                    // A configured initial zoom of 0 leaves the range chosen by the base resetZoom
                    // in place, but the flag is still cleared below.
                    if (XTPMain.chart_defaultInitialZoom != 0) {
                        Timeline timeline = domainAxis.getTimeline();
                        double upper = timeline.toTimelineValue(chartData.getMaximumDomainValue().longValue());
                        double lower = timeline.toTimelineValue(chartData.getMinimumDomainValue().longValue());
                        final long period = estimatePeriodTimelineValue();
                        // Only the magnitude of chart_defaultInitialZoom counts, as the number of
                        // aggregates to show. Example: zoom 50 and period 60000 give 3,000,000; if
                        // the data spans more, lower becomes upper minus 2,940,000, which covers
                        // 50 aggregate centres spaced 49 periods apart.
                        double visibleMillis = Math.abs(XTPMain.chart_defaultInitialZoom)*period;
                        if (visibleMillis < (upper-lower)) {
                            lower = upper - visibleMillis + period;
                        }
                        // leave half an aggregate of room on each side
                        upper += 0.5*period;
                        lower -= 0.5*period;

                        visibleMillis = upper-lower;
                        // The gap scales with the axis' auto-range period; with
                        // MINIMUM_RIGHT_GAP_PERIODS at 0.0 it adds nothing.
                        final double minimumRightGapMillis = MINIMUM_RIGHT_GAP_PERIODS*domainAxis.getAutoRangePeriod();
                        upper += minimumRightGapMillis;
                        // The bounds are converted from timeline values back to real milliseconds
                        // because the axis range is in real time; the two true flags turn
                        // auto-range off and notify listeners.
                        Range range = new DateRange(timeline.toMillisecond((long)lower), timeline.toMillisecond((long)upper));
                        domainAxis.setRange(range, true, true);
                    }
                    zoomResetNeeded = false;
                } else if (XTPMain.chart_autoScroll_enabled) {
                    // Scrolls only when the range is manual, the newest aggregate was visible
                    // before the update and new aggregates appeared; an update that only changes
                    // the last aggregate leaves the view where it is.
                    if (domainAxis.isAutoRange() ||
                        !oldLastAggregateVisible || oldAggregateCount == chartData.getItemCount(0)) {
                        return;
                    }
                    // Cleared so a later post-hook without a fresh pre-measurement does not scroll
                    // a second time.
                    oldLastAggregateVisible = false;

                    Timeline timeline = domainAxis.getTimeline();
                    // Right edge of the newest aggregate in timeline units; if it already lies
                    // within the visible upper bound, no scrolling is needed.
                    long upper = timeline.toTimelineValue(chartData.getMaximumDomainValue().longValue()) + estimatePeriodTimelineValue()/2;
                    long dateAxisMax = timeline.toTimelineValue((long)domainAxis.getUpperBound());
                    if (upper <= dateAxisMax) {
                        return;
                    }
                    final long minimumRightGapMillis = (long)(MINIMUM_RIGHT_GAP_PERIODS * domainAxis.getAutoRangePeriod());
                    // Restores the previous distance between the newest aggregate and the right
                    // edge, never less than the minimum gap, so a negative old distance is
                    // replaced by the gap. The window width is kept: visible 1,000,000 to
                    // 1,100,000, new right edge 1,130,000 and old distance 70,000 give 1,100,000
                    // to 1,200,000.
                    upper += Math.max(minimumRightGapMillis, oldLastAggregateDistance);
                    long dateAxisMin = timeline.toTimelineValue((long)domainAxis.getLowerBound());
                    long lower = upper - (dateAxisMax - dateAxisMin);
                    domainAxis.setRange(timeline.toMillisecond(lower), timeline.toMillisecond(upper));
                }
            }

            @Override
            protected void resetZoom() {
                // The base reset runs first; the flag then lets the next populated post-hook
                // replace the base range with the default initial zoom.
                super.resetZoom();
                zoomResetNeeded = true;
            }
        };
        chartPropertyPanel = new ChartPropertyPanel(chartManager, this);
        chartPropertyPanel.setOpaque(isChildrenOpaque());
        // Create tools
        Collection<DrawingTool.DrawingToolDescriptor> drawingToolDescriptors = DrawingTool.getDrawingToolDescriptors();
        // One slot more than there are descriptors, for the MultiTool at index 0.
        tools = new Tool[drawingToolDescriptors.size() + 1];
        int i = 0;
        tools[i++] = multiTool = new MultiTool(chartManager);
        for (DrawingTool.DrawingToolDescriptor d : drawingToolDescriptors) {
            // Each drawing tool is bound to the chart's aggregate dataset, whereas the MultiTool
            // receives the whole manager.
            tools[i++] = d.createTool(chartManager.chartData);
        }
        // The chart component must exist before initComponents, which attaches the initial tool,
        // the scroll pane and the listeners to it.
        chartComponent = new XTPChartComponent(chartManager.chart);
        indicatorModelThingPicker = new ThingPicker(new IndicatorModelPickerModel(this));
        indicatorModelThingPicker.setName("indicatorModelPicker");
        toolBar = new JPanel(new Lameout());
        togglePropertyPanelButton = new JButton();
        // initComponents must run before loadSettings, because loading changes the renderer and
        // indicator model, and the listeners that keep the pickers in step are registered in
        // initComponents.
        initComponents();
        loadSettings(viewEl);
        // The info area is forced on whenever the info button is hidden, so it can never be both
        // hidden and without a way to show it.
        setInfoShown(isInfoShown() || !XTPMain.chartView_showInfoButton);
        // add mouse listener
        if (XTPMain.customer_cd) {
            setInfoShown(false);
            MouseListener mousePopupListener = new MousePopupAdapter() {
                @Override
                public void popupTriggered(MouseEvent e) {
                    createChartPopupMenu().show((Component) e.getSource(), e.getX(), e.getY());
                }
            };
            addMouseListener(mousePopupListener);
            chartPropertyPanel.addMouseListener(mousePopupListener);
        }
    }

    @Override
    protected XTPTitleComponent createTBMXTitleComponent() {
        // Extends the base title component: the model picker only behind its flag, the range
        // picker fixed to the current time, and picker visibility driven by XTPMain settings.
        XTPTitleComponent titleComponent = super.createTBMXTitleComponent();
        if (XTPMain.wip_chartModels) {
            titleComponent.addFilterComponent(indicatorModelThingPicker);
        }
        titleComponent.getRangePicker().setFixToNow(true);
        titleComponent.getInstrumentExchangePicker().setVisible(XTPMain.chartView_showInstrumentExchange);
        titleComponent.getInfoButton().setVisible(XTPMain.chartView_showInfoButton);
        return titleComponent;
    }

    @Override
    public CompositeFilter<?> getInlineFilter() {
        return chartManager.getFilter();
    }

    @Override
    public void filterChanged(Filter filter, int changeType) {
        // When the account filter is overridden, a derived filterer replaces the incoming one and
        // is also written back into the filter panel, so the panel shows the filter the chart
        // actually applies; the incoming filter must be a CompositeOrderFilterer.
        CompositeOrderFilterer overriddenFilter;
        if (isAccountFilterOverridden()) {
            overriddenFilter = createOverriddenOrderFilterer((CompositeOrderFilterer)filter);
            if (filterPanel != null) {
                filterPanel.setFilter(overriddenFilter);
            }
        } else {
            overriddenFilter = (CompositeOrderFilterer)filter;
        }
        chartManager.setFilter(overriddenFilter);
    }

    @Override
    public void periodChanged(HistoryPeriod period) {
        chartManager.periodChanged(period);
    }

    @Override
    public void rangeChanged(HistoryRange range) {
        chartManager.rangeChanged(range);
        // The period limits below are only enforced outside customer_cd mode.
        if (!XTPMain.customer_cd) {
            updatePeriodLimitsForRange(range);
        }
    }

    @Override
    public void instrumentExchangeLookupChanged(SwingInstrumentExchangeLookup lookup) {
        // A null lookup clears the manager's instrument exchange.
        chartManager.updateInstrumentExchange(lookup == null ? null : lookup.getInstrumentExchange());
        if (XTPMain.customer_cd) {
            chartPropertyPanel.updateInstrumentExchange();
        }
    }

    @Override
    public HistoryPeriod getDefaultPeriod() {
        return new HistoryPeriod(12, 1);
    }

    @Override
    public HistoryRange getDefaultRange() {
        if (XTPMain.customer_cd) {
            return ChartManager.DEFAULT_RANGE_FOR_PERIOD;
        } else {
            return HistoryRange.TODAY;
        }
    }

    /**
     * Disables all HistoryPeriods of the period picker which are unlikely to be handled by the system.
     * For example, it would be a bad idea to show one tick per minute for a whole year.
     *
     * @param range HistoryRange which enforces restrictions on HistoryPeriods.
     */
    public void updatePeriodLimitsForRange(HistoryRange range) {
        // One Calendar is reused for every estimate. Picker index i is paired with
        // chartManager.periods[i], and a period is disabled when its estimated tick count for the
        // range exceeds 4000, the same limit isRangeAllowedForPeriod applies.
        final Calendar calendar = Calendar.getInstance();
        XTPPeriodPicker picker = getTBMXTitleComponent().getPeriodPicker();
        for (int i = 0; i < chartManager.periods.length; i++) {
            picker.setPeriodDisabled(i, ChartManager.estimateTicks(range, chartManager.periods[i], calendar) > 4000);
        }
    }

    /**
     * Determines whether a given combination of a HistoryRange and a HistoryPeriod is allowed for this view.
     * Some views have limits which must not be exceeded.
     *
     * @param range    HistoryRange to check for.
     * @param period   HistoryPeriod to check for.
     * @param calendar the tick counter will enumerate all ticks using this calendar.
     * @return true, if the combination of HistoryRange and HistoryPeriod is allowed, false otherwise
     */
    public boolean isRangeAllowedForPeriod(HistoryRange range, HistoryPeriod period, Calendar calendar) {
        // For the ALL range no tick estimate is made; only periods with an approximate granularity
        // of at least 86,400 seconds pass, so an hourly period with 3,600 is refused.
        if (range == AbsoluteHistoryRange.ALL) {
            return 60*60*24 <= period.getApproximateSecondGranularity();
        } else {
            // The limit is inclusive: exactly 4000 ticks is allowed, matching the strict
            // comparison that disables periods above 4000.
            return ChartManager.estimateTicks(range, period, calendar) <= 4000;
        }
    }

    /**
     * Used by XTPChartComponent.createGraphics2D to wrap the graphics the chart panel draws with.
     */
    protected Graphics2D createChartGraphics2D(Graphics2D g2) {
        return new OptimisedGraphics2D(g2);
    }

    private void initComponents() {
        chartComponent.setName("chartComponent");
        chartComponent.setZoomInFactor(ZOOM_IN_FACTOR);
        chartComponent.setZoomOutFactor(ZOOM_OUT_FACTOR);
        // The MultiTool at index 0 becomes the initial tool.
        chartManager.setCurrentTool(tools[0], chartComponent);
        // The scroll pane wraps the chart component together with the main plot; in customer_cd
        // mode it is wrapped once more in the overlay pane.
        ChartScrollPane chartScrollPane = new ChartScrollPane(chartComponent, chartManager.mainPlot, null);
        chartScrollPane.setName("csp");
        chartScrollPane.setOpaque(isChildrenOpaque());
        final Component chartPane = XTPMain.customer_cd ? new CDChartContentWrapper(chartScrollPane) : chartScrollPane;

        if (!XTPMain.customer_cd) {
            // Adds a 'Delete all indicators' popup menu item which is enabled only while the chart has
            // indicators or tool shapes.
            final Action deleteAllIndicatorsAction = new AbstractAction(Messages.getString("ChartView.deleteAllIndicatorsMenuText")) {
                public void actionPerformed(ActionEvent e) {
                    // Removes indicators from the active model, which may be a shared one, and
                    // also every tool shape.
                    indicatorModel.removeAllIndicators();
                    chartManager.removeAllToolDatasets();
                }
            };
            chartComponent.getPopupMenu().add(new JMenuItem(deleteAllIndicatorsAction));
            // The enabled state is refreshed after every chart change; invokeLater moves the check
            // to a later turn of the event dispatch thread.
            chartManager.chart.addChangeListener(new ChartChangeListener() {
                public void chartChanged(ChartChangeEvent event) {
                    SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            boolean chartHasIndicators = chartManager.hasIndicatorsOrToolShapes();
                            deleteAllIndicatorsAction.setEnabled(chartHasIndicators);
                        }
                    });
                }
            });
        }

        IndicatorPicker indicatorPicker = new IndicatorPicker(chartManager);
        final JComponent toolsPicker;
        if (XTPMain.customer_cd) {
            // The customer_cd variant uses popup buttons that show the current choice as text; the
            // RENDERER_PROPERTY listener keeps that text in step when the renderer changes
            // elsewhere, for example during loadSettings.
            CDPriceRendererPicker typePopupButton = new CDPriceRendererPicker();
            addPropertyChangeListener(RENDERER_PROPERTY, new PropertyChangeListener() {
                @Override
                public void propertyChange(PropertyChangeEvent evt) {
                    typePopupButton.setText(chartManager.getCurrentRenderer().getName());
                }
            });
            typePopupButton.setText(chartManager.getCurrentRenderer().getName());
            priceRendererPicker = typePopupButton;

            CDPopupButton toolsPopupButton = new CDPopupButton() {
                @Override
                protected JPopupMenu createPopup() {
                    JPopupMenu popupMenu = new JPopupMenu();
                    // One menu item per tool; choosing one activates the tool on the chart
                    // component and shows its name on the button.
                    for (final Tool tool : tools) {
                        popupMenu.add(new AbstractAction(tool.getName()) {
                            @Override
                            public void actionPerformed(ActionEvent e) {
                                chartManager.setCurrentTool(tool, chartComponent);
                                setText(tool.getName());
                            }
                        });
                    }
                    return popupMenu;
                }
            };
            toolsPopupButton.setText(multiTool.getName());
            toolsPicker = toolsPopupButton;
        } else {
            // The combo variant keeps its selected item matched to the manager's renderer through
            // the same RENDERER_PROPERTY event.
            XTPPriceRendererPicker typeCombo = new XTPPriceRendererPicker();
            addPropertyChangeListener(RENDERER_PROPERTY, new PropertyChangeListener() {
                @Override
                public void propertyChange(PropertyChangeEvent evt) {
                    typeCombo.setSelectedItem(chartManager.getCurrentRenderer());
                }
            });
            typeCombo.setOpaque(true);
            priceRendererPicker = typeCombo;

            // The combo holds the Tool objects themselves; the renderer below swaps each value for
            // its name before delegating.
            JComboBox toolsCombo = new JComboBox(tools);
            toolsCombo.setRenderer(new SionComboBoxRenderer() {
                @Override
                public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
                    value = ((Tool)value).getName();
                    return super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
                }
            });
            toolsCombo.addItemListener(new ItemListener() {
                @Override
                public void itemStateChanged(ItemEvent e) {
                    // Only SELECTED events switch tools; the DESELECTED event for the previous
                    // item is ignored, so one change calls setCurrentTool once.
                    if (e.getStateChange() == ItemEvent.SELECTED) {
                        chartManager.setCurrentTool((Tool)e.getItem(), chartComponent);
                    }
                }
            });
            toolsPicker = toolsCombo;
        }

        // The property panel starts hidden; in customer_cd mode it is shown on a later
        // event-dispatch turn only if no instrument exchange lookup is set by then.
        chartPropertyPanel.setVisible(false);
        if (XTPMain.customer_cd) {
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    chartPropertyPanel.setVisible(instrumentExchangeLookup == null);
                }
            });
        }

        // The icon is swapped by a component listener rather than by the button, so it follows
        // every visibility change, including the deferred one above.
        final Icon showPropertyPanelIcon = XTPSkin.getInstance().getIcon("but_chartPropertiesShow");
        final Icon hidePropertyPanelIcon = XTPSkin.getInstance().getIcon("but_chartPropertiesHide");
        togglePropertyPanelButton.setIcon(showPropertyPanelIcon);
        togglePropertyPanelButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                chartPropertyPanel.setVisible(!chartPropertyPanel.isVisible());
            }
        });
        togglePropertyPanelButton.setToolTipText(Messages.getString("ChartView.togglePropertyPanelButtonText"));
        chartPropertyPanel.addComponentListener(new ComponentAdapter() {
            @Override
            public void componentShown(ComponentEvent e) {
                togglePropertyPanelButton.setIcon(hidePropertyPanelIcon);
            }

            @Override
            public void componentHidden(ComponentEvent e) {
                togglePropertyPanelButton.setIcon(showPropertyPanelIcon);
            }
        });

        // Toolbar cells share weighty 1 and vertical fill; outside customer_cd the toggle button
        // takes the first cell with 2-pixel top and left insets, while in customer_cd it is placed
        // in the view's own row instead.
        GBCHelper gbc = new GBCHelper().xy(0, 0).weighty(1).fillV();
        if (XTPMain.customer_cd) {
            gbc.insets.right = 2;
        } else {
            gbc.insets(2, 2, 0, 0);
            toolBar.add(togglePropertyPanelButton, gbc);
            gbc.addX(1);
        }
        toolBar.setName("toolBar");
        toolBar.setOpaque(isChildrenOpaque());
        // addX(1) moves to the next column and keeps the insets already set.
        toolBar.add(priceRendererPicker.getComponent(), gbc);
        toolBar.add(indicatorPicker, gbc.addX(1));
        // The right inset of 2 only applies to the tools picker, the last toolbar cell.
        gbc.insets.right = 2;
        toolBar.add(toolsPicker, gbc.addX(1));
        final JPanel contentPanel = new JPanel(new BorderLayout());
        contentPanel.setOpaque(isChildrenOpaque());
        // The view uses a grid with row 0 for controls and row 1 for the content panel that holds
        // the chart and the property panel.
        setLayout(new Lameout());
        gbc = new GBCHelper();
        // In customer_cd mode the title is not inline; period picker, range picker, toolbar and
        // toggle button sit left to right in row 0, and the property panel docks east of the
        // chart. Otherwise the toolbar fills row 0 and the panel docks west.
        if (XTPMain.customer_cd) {
            indicatorPicker.setHorizontalTextPosition(JButton.LEFT);
            indicatorPicker.setIcon(XTPSkin.getInstance().getFilterStateIcon(false));
            setTitleComponentInline(false);
            gbc.insets.left = 8;
            gbc.insets.right = 2;
            add(getTBMXTitleComponent().getPeriodPicker(), gbc.xy(0, 0).west().weightx(0));
            gbc.insets.left = 0;
            add(getTBMXTitleComponent().getCDRangePickerComponent(), gbc.addX(1));
            gbc.insets.right = 0;
            add(toolBar, gbc.addX(1));
            // copy() keeps the east anchor, weight, fill and padding for this cell from leaking
            // into the shared helper that row 1 reuses.
            add(togglePropertyPanelButton, gbc.copy().addX(1).east().weightx(1).fillV().insets(0, 0, 0, 2).ipadx(9));
            contentPanel.add(chartPropertyPanel, BorderLayout.EAST);
        } else {
            add(toolBar, gbc.xy(0, 0).fillH());
            contentPanel.add(chartPropertyPanel, BorderLayout.WEST);
        }
        contentPanel.add(chartPane, BorderLayout.CENTER);
        // Row 1 takes all remaining width and height, with a 2-pixel gap above the content.
        add(contentPanel, gbc.xy(0, 1).weightxy(1, 1).fillBoth().center().insets(2, 0, 0, 0).wRemainder());

        chartComponent.addMouseListener(new XTPUtilities.ToolTipCustomDelayHandler(Integer.MAX_VALUE, 500, 50));
        chartComponent.setOpaque(isChildrenOpaque());

        // Switch back to the MultiTool after a tool has been created, unless drawing mode is on.
        if (XTPMain.chart_multitoolAfterToolCreation_enabled) {
            chartComponent.addPropertyChangeListener(new PropertyChangeListener() {
                @Override
                public void propertyChange(PropertyChangeEvent e) {
                    // Every other property change is ignored, and in drawing mode the current
                    // drawing tool stays active.
                    if (drawingMode || !"toolCreationFinished".equals(e.getPropertyName())) {
                        return;
                    }
                    // Captured before switching, so the TextTool check below refers to the tool
                    // that just finished a shape.
                    final Tool currentTool = chartManager.getCurrentTool();
                    chartManager.setCurrentTool(multiTool, chartComponent);
                    // The picker display is updated here as well: the popup-button variant through
                    // its text, the combo variant through its selected item.
                    if (toolsPicker instanceof JButton) {
                        ((JButton)toolsPicker).setText(multiTool.getName());
                    } else {
                        ((JComboBox)toolsPicker).setSelectedItem(multiTool);
                    }

                    // The last tool series is taken as the shape just created and opened for
                    // editing; with no series the index is -1 and nothing is edited.
                    final ToolDataset toolDataset = chartManager.getToolDataset();
                    final int series = toolDataset.getSeriesCount() - 1;
                    if (series < 0) {
                        return;
                    }
                    chartManager.setEditing(chartManager.mainPlot, toolDataset, series, toolDataset.getToolSeries(series), null, false);
                    // After a text tool finishes, focus moves to the first text field of the
                    // property panel so typing can start at once.
                    if (currentTool instanceof TextTool) {
                        chartPropertyPanel.requestFocusOnFirstTextField();
                    }
                }
            });

            // Only additions to the view's own model react here; the handler is deferred with
            // invokeLater, and the last visible indicator is taken as the one just added.
            newIndicatorModel.addListener(new IndicatorModel.Listener() {
                @Override
                public void indicatorModelChanged() {
                }

                @Override
                public void indicatorModelIndicatorAdded(IndicatorModel.IndicatorSpec indicatorSpec) {
                    SwingUtilities.invokeLater(new Runnable() {
                        @Override
                        public void run() {
                            final List<AbstractIndicator.Instance> indicatorList = chartManager.getVisibleIndicators();
                            if (indicatorList.isEmpty()) {
                                return;
                            }
                            final AbstractIndicator.Instance indicatorInstance = indicatorList.get(indicatorList.size()-1);
                            // Series -1 with no tool series edits the indicator's plot and dataset
                            // as a whole.
                            chartManager.setEditing(indicatorInstance.plot, indicatorInstance.dataset, -1, null, null, false);
                        }
                    });
                }

                @Override
                public void indicatorModelIndicatorRemoved(IndicatorModel.IndicatorSpec indicatorSpec) {
                }
            });
        }
    }

    @Override
    protected JPopupMenu createSettingsPopup() {
        // Three chart entries are inserted at positions 0 to 2, above the items of the base
        // settings popup.
        JPopupMenu popupMenu = super.createSettingsPopup();

        Action selectChartBackgroundAction = new AbstractAction(Messages.getString("ChartView.selectChartBackgroundActionName")) {
            public void actionPerformed(ActionEvent e) {
                // The chooser returns null when cancelled, and then the background stays
                // unchanged.
                Color color = GeneralColorChooser.chooseColor(ChartView.this, chartManager.getMainPlotBackgroundPaint(),
                                                        Messages.getString("ChartView.selectChartBackgroundDialogTitle"),
                                                        null);
                if (color != null) {
                    chartManager.setMainPlotBackgroundPaint(color);
                }
            }
        };

        // Construct 'show grid checkbox'
        final JCheckBoxMenuItem showGridCBMI = new JCheckBoxMenuItem();
        showGridCBMI.setSelected(chartManager.chartData.getRendererParameterMap().getParameterValue(AggregateDataset.GRIDLINES_ENABLED_PD));
        showGridCBMI.setAction(new AbstractAction(Messages.getString("ChartView.showChartGridActionName")) {
            public void actionPerformed(ActionEvent e) {
                // Writes the checkbox state straight into the aggregate dataset's renderer
                // parameters; a new item is built with each popup, so its initial state is read
                // from the same map.
                chartManager.chartData.getRendererParameterMap().setParameterValue(AggregateDataset.GRIDLINES_ENABLED_PD, showGridCBMI.isSelected());
            }
        });
        showGridCBMI.setSelected(chartManager.chartData.getRendererParameterMap().getParameterValue(AggregateDataset.GRIDLINES_ENABLED_PD));

        Action selectGridlineColorAction = new AbstractAction(Messages.getString("ChartView.selectGridlineColorActionName")) {
            public void actionPerformed(ActionEvent e) {
                // The current gridline colour pre-selects the chooser; a null result leaves the
                // colour unchanged.
                Color paint = chartManager.chartData.getRendererParameterMap().getParameterValue(AggregateDataset.GRIDLINE_COLOR_PD);
                paint = GeneralColorChooser.chooseColor(ChartView.this, paint,
                                                        Messages.getString("ChartView.selectGridlineColorDialogTitle"),
                                                        null);
                if (paint != null) {
                    chartManager.chartData.getRendererParameterMap().setParameterValue(AggregateDataset.GRIDLINE_COLOR_PD, paint);
                }
            }
        };

        popupMenu.add(new JMenuItem(selectChartBackgroundAction), 0);
        popupMenu.add(showGridCBMI, 1);
        popupMenu.add(new JMenuItem(selectGridlineColorAction), 2);
        return popupMenu;
    }

    @Override
    public void cleanup() {
        // Clearing the instrument exchange is the only cleanup step.
        chartManager.updateInstrumentExchange(null);
    }

    @Override
    public IndicatorModel getIndicatorModel() {
        return indicatorModel;
    }

    @Override
    public IndicatorModel getNewIndicatorModel() {
        return newIndicatorModel;
    }

    @Override
    public void setIndicatorModel(IndicatorModel indicatorModel) {
        IndicatorModel oldIndicatorModel = this.indicatorModel;
        // Setting the same instance again returns without updating the picker, the manager or
        // firing an event.
        if (oldIndicatorModel == indicatorModel) {
            return;
        }
        this.indicatorModel = indicatorModel;
        // The argument must not be null because its name is read here; an unnamed model shows the
        // "new indicator" text in the picker title.
        indicatorModelThingPicker.putClientProperty(
            "titleContribution",
            indicatorModel.getName() == null ? Messages.getString("ChartView.newIndicatorPickerText") : indicatorModel.getName()
        );

        chartManager.setIndicatorModel(indicatorModel);

        // Fired after the manager has switched, so listeners see the chart already using the new
        // model.
        firePropertyChange(INDICATOR_MODEL_ATTR, oldIndicatorModel, indicatorModel);
    }

    public JPopupMenu createChartPopupMenu() {
        SwingInstrumentExchangeLookup lookup = getInstrumentExchangeLookup();
        // A new menu is built on every call; the chart items are appended right after the order
        // items of CDViewPopupMenu.
        CDViewPopupMenu popupMenu = new CDViewPopupMenu(this, lookup == null ? null : lookup.getInstrumentExchange()) {
            @Override
            protected void addCreateOrderPopupMenuItems() {
                super.addCreateOrderPopupMenuItems();
                addChartMenuItems();
            }

            private void addChartMenuItems() {
                // The label reflects drawing mode as it is when the menu is built.
                String toggleDrawingModeText = drawingMode ? Messages.getString("ChartView.drawingModeOffActionName") : Messages.getString("ChartView.drawingModeOnActionName");
                JMenuItem item = add(new AbstractAction(toggleDrawingModeText) {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        // Turning drawing mode off fires a synthetic "toolCreationFinished" event,
                        // so the listener from initComponents, when installed, returns to the
                        // MultiTool and opens the last shape for editing.
                        drawingMode = !drawingMode;
                        if (!drawingMode) {
                            chartComponent.firePropertyChange("toolCreationFinished", false, true);
                        }
                    }
                });
                item.setName("toggleDrawingModeItem");
                item = add(new AbstractAction(Messages.getString("ChartView.removeAllIndicatorsActionName")) {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        indicatorModel.removeAllIndicators();
                    }
                });
                item.setName("removeAllIndicatorsItem");
                // Enabled only while indicators are visible; removal acts on the active model,
                // which can be a shared one.
                item.setEnabled(!chartManager.getVisibleIndicators().isEmpty());
                item = add(new AbstractAction(Messages.getString("ChartView.removeAllToolsActionName")) {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        chartManager.removeAllToolDatasets();
                    }
                });
                item.setName("removeAllToolsItem");
                // Enabled only while the tool dataset holds at least one series.
                item.setEnabled(chartManager.getToolDataset().getSeriesCount() > 0);
                addSeparator();
                item = add(new AbstractAction(Messages.getString("ChartView.printChartActionName")) {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        chartComponent.createChartPrintJob();
                    }
                });
                item.setName("printItem");
                addSeparator();
            }
        };

        return popupMenu;
    }

    /**
     * Returns true when the default range for the selected period is selected, false otherwise.
     *
     * @return true when the default range for the selected period is selected, false otherwise.
     */
    public boolean isDefaultRangeForPeriodEnabled() {
        return chartManager.isDefaultRangeForPeriodEnabled();
    }

    /**
     * Selects the default range for the selected period if <tt>defaultRangeForPeriodEnabled</tt> is true; the default range for the selected period is cleared otherwise.
     *
     * @param defaultRangeForPeriodEnabled true when the default range for the selected period should be selected, false otherwise.
     */
    public void setDefaultRangeForPeriodEnabled(boolean defaultRangeForPeriodEnabled) {
        chartManager.setDefaultRangeForPeriodEnabled(defaultRangeForPeriodEnabled);
    }

    @Override
    public void loadSettings(UElement viewEl) {
        super.loadSettings(viewEl);
        // if we have no settings for this view, load the global view defaults or use the factory defaults otherwise
        if (viewEl == null) {
            // The base class already received the original, possibly null, element; the view-wide
            // defaults only feed this class's part of the settings.
            viewEl = environment.getViewDefaultsSettings().getViewDefaultsEl(this);
            if (viewEl == null) {
                // Factory defaults: the first renderer and every price renderer parameter reset to
                // its descriptor default.
                chartManager.setCurrentRenderer(chartManager.renderers[0]);
                // reset the price renderer parameters to their defaults
                ParameterMap parameterMap = newIndicatorModel.getPriceRendererParameterMap();
                for (ParameterDescriptor<?> pd : parameterMap.getParameterDescriptors()) {
                    // The unchecked cast lets each descriptor's own default value be passed back
                    // through the typed setter.
                    ParameterDescriptor<Object> opd = ((ParameterDescriptor<Object>)pd);
                    parameterMap.setParameterValue(opd, pd.getDefaultValue());
                }
            }
        }
        // Existing tool shapes are removed before loading, so a reload replaces shapes instead of
        // adding to them.
        chartManager.removeAllToolDatasets();
        chartManager.loadSettings(viewEl);

        // The view's own model is the fallback; it is cleared and then refilled from its child
        // element if one exists.
        IndicatorModel indicatorModel = newIndicatorModel;
        newIndicatorModel.removeAllIndicators();
        if (viewEl != null) {
            UElement newIndicatorModelEl = viewEl.getUElementByTagNameIndex(NEW_INDICATOR_MODEL_EL, 0);
            if (newIndicatorModelEl != null) {
                newIndicatorModel.loadSettings(newIndicatorModelEl);
            }
            // A missing or empty name, or a name not found in the environment's list, leaves the
            // view's own model active.
            String sharedIndicatorModelName = viewEl.getAttributeValue(INDICATOR_MODEL_ATTR);
            if (sharedIndicatorModelName != null && sharedIndicatorModelName.length() > 0) {
                IndicatorModel sharedIndicatorModel = getEnvironment().getIndicatorModelListModel().findIndicatorModel(sharedIndicatorModelName);
                if (sharedIndicatorModel != null) {
                    indicatorModel = sharedIndicatorModel;
                }
            }
        }

        // Called even when nothing was loaded, which is how the active model is first set during
        // construction.
        setIndicatorModel(indicatorModel);
    }

    @Override
    public UElement saveSettings(UElement parentEl) {
        UElement viewEl = super.saveSettings(parentEl);
        IndicatorModel im = getIndicatorModel();
        // The shared model's name is only stored when the active model has one; the view's own
        // model is always saved as a child element.
        if (im.getName() != null) {
            viewEl.setAttribute(INDICATOR_MODEL_ATTR, im.getName());
        }
        newIndicatorModel.saveSettings(viewEl.createChildElement(NEW_INDICATOR_MODEL_EL));
        // When saving into a view-defaults element, the manager's settings are left out, so
        // defaults carry only base settings and indicator models.
        if (environment.getViewDefaultsSettings().isDefaultsEl(parentEl)) {
            return viewEl;
        }
        return chartManager.saveSettings(viewEl);
    }

    @Override
    public void setCompact(boolean compact) {
        // Each component is null-checked, so the method also works when called before the
        // constructor has assigned these fields. Compact mode hides the toolbar, toggle button and
        // both pickers and disallows the property panel.
        if (toolBar != null) {
            toolBar.setVisible(!compact);
        }
        if (togglePropertyPanelButton != null) {
            togglePropertyPanelButton.setVisible(!compact);
        }
        if (getTBMXTitleComponent().getPeriodPicker() != null) {
            getTBMXTitleComponent().getPeriodPicker().setVisible(!compact);
        }
        if (getTBMXTitleComponent().getCDRangePickerComponent() != null) {
            getTBMXTitleComponent().getCDRangePickerComponent().setVisible(!compact);
        }
        if (chartPropertyPanel != null) {
            chartPropertyPanel.setVisibleAllowed(!compact);
        }
        super.setCompact(compact);
    }

    /**
     * Finds the time of the candle nearest to the given position.
     *
     * @param p position
     * @return the time in milliseconds of the candle nearest to the given position
     */
    private static long findNearestCandleMillis(Point2D p, Rectangle2D dataArea, ChartManager chartManager) {
        // The x position is turned into a time; the method returns whichever item boundary, before
        // or after that time, lies closer on the timeline.
        long millis = (long)chartManager.domainAxis.java2DToValue(p.getX(), dataArea, chartManager.mainPlot.getDomainAxisEdge());
        HistoryPeriod period = chartManager.chartData.getPeriod();
        long startOfItemBefore, startOfItemAfter;
        // Months and years vary in length, so their boundaries come from the calendar rather than
        // from a fixed step.
        if (period.getField() == Calendar.MONTH || period.getField() == Calendar.YEAR) {
            Calendar calendar = chartManager.chartData.getCalendar();
            // A clone is used, so the period calculations cannot change the dataset's own
            // calendar; without one, a default calendar is used.
            calendar = calendar == null ? Calendar.getInstance() : (Calendar)calendar.clone();
            startOfItemBefore = period.getStartTime(calendar, millis);
            startOfItemAfter = period.getNextTime(calendar, startOfItemBefore);
        } else {
            // Fixed-length periods use a grid anchored at the first data item, or at the axis
            // minimum when there is no data.
            long periodMillis = period.getCommonMillisecondGranularity();
            long startMillis = chartManager.chartData.getMinimumDomainValue().longValue();
            if (chartManager.chartData.getItemCount(0) == 0) {
                startMillis = chartManager.domainAxis.getMinimumDate().getTime();
            }
            // Java's % keeps the sign of the dividend, so times left of the anchor give a negative
            // remainder, which is shifted into 0 to period-1. Example: anchor 1000, period 60,
            // time 970 gives -30, corrected to 30, so the boundaries are 940 and 1000.
            long remainder = (millis - startMillis) % periodMillis;
            if (remainder < 0) {
                remainder += periodMillis;
            }
            startOfItemBefore = millis - remainder;
            startOfItemAfter = millis - remainder + periodMillis;
        }
        Timeline timeline = chartManager.domainAxis.getTimeline();
        long timelineValue = timeline.toTimelineValue(millis);
        long timelineValueBefore = timeline.toTimelineValue(startOfItemBefore);
        long timelineValueAfter = timeline.toTimelineValue(startOfItemAfter);
        // Distances are compared in timeline units; on a tie the later boundary wins because the
        // comparison is strict, so 970 between 940 and 1000 returns 1000.
        return timelineValue - timelineValueBefore < timelineValueAfter - timelineValue ? timeline.toMillisecond(timelineValueBefore) : timeline.toMillisecond(timelineValueAfter);
    }

    /**
     * Lets the view place either renderer picker variant in the toolbar through one type.
     */
    private interface PriceRendererPicker {
        JComponent getComponent();
    }

    /**
     * ChartPanel that adds the crosshair and axis markers, a semi-transparent zoom rectangle, axis
     * dragging and forwarding of mouse events to the ChartManager.
     */
    private class XTPChartComponent extends ChartPanel {

        /**
         * Latest zoom rectangle handed to updateZoom; painted as a fill when XOR zoom rendering is
         * off, null when no zoom drag is shown.
         */
        private Rectangle2D zoomRect;
        /**
         * Screen position of the crosshair; mouseMoved only updates it while the crosshair is or
         * was just visible.
         */
        private Point lastMousePosition = new Point();
        private boolean crosshairVisible;
        /**
         * True only inside paintComponent, so updateZoom can tell whether it was reached during
         * painting.
         */
        private boolean painting;
        /**
         * Null when axis zooming is disabled; every mouse method checks it before forwarding.
         */
        private final AxisMouseHandler axisMouseHandler = XTPMain.chart_zoomableAxes_enabled ? new AxisMouseHandler() : null;

        public XTPChartComponent(JFreeChart chart) {
            // Preferred size 680 by 420, minimum draw size 300 by 200, no maximum draw size; the
            // boolean flags follow ChartPanel's constructor order.
            super(chart, 680, 420, 300, 200, Integer.MAX_VALUE, Integer.MAX_VALUE, false, false, false, true, false, true);
            setFillZoomRectangle(true);
            if (axisMouseHandler != null) {
                addMouseWheelListener(axisMouseHandler);
            }
        }

        public void paintComponent(Graphics g) {
            // The finally block resets the flag even if painting throws.
            painting = true;
            try {
                super.paintComponent(g);
                Graphics2D g2 = (Graphics2D)g;
                // An alpha of 128 out of 255 makes the zoom fill about half transparent so the
                // chart stays visible beneath it.
                if (!XTPMain.chart_zoom_xorRendering_enabled && zoomRect != null) {
                    Color acc = SystemColor.activeCaption;
                    // semitransparent active caption color
                    Color zoomColor = new Color(acc.getRed(), acc.getGreen(), acc.getBlue(), 128);
                    g2.setColor(zoomColor);
                    g2.fill(zoomRect);
                }
                // Crosshair lines span the whole scaled data area through the last mouse position;
                // axis markers are drawn on top when their flag is set.
                if (XTPMain.chart_crosshair_enabled && crosshairVisible) {
                    g2.setColor(XTPSkin.getInstance().getChartCrosshair());
                    Rectangle2D dataArea = getScaledDataArea();
                    g2.drawLine(lastMousePosition.x, (int)dataArea.getMinY(), lastMousePosition.x, (int)dataArea.getMaxY());
                    g2.drawLine((int)dataArea.getMinX(), lastMousePosition.y, (int)dataArea.getMaxX(), lastMousePosition.y);

                    if (XTPMain.chart_crosshairAxisMarkers_enabled) {
                        drawDomainAxisMarker(g2, dataArea);
                        drawRangeAxisMarker(g2, dataArea);
                    }
                }
            } finally {
                painting = false;
            }
        }

        /**
         * Zooms the currently visible area to the given selection.
         * @param selection The selection to be visible.
         */
        @Override
        public void zoom(Rectangle2D selection) {
            double hLower = 0;
            double hUpper = 0;
            double vLower = 0;
            double vUpper = 0;
            // A selection with zero width or height changes nothing.
            if (selection.getHeight() > 0 && selection.getWidth() > 0) {
                Rectangle2D scaledDataArea = getScaledDataArea();
                // Screen coordinates become fractions of the data area. Example: data area x 100
                // to 500 and selection 200 to 300 give 0.25 to 0.5. Vertical fractions count from
                // the bottom because screen y grows downward.
                hLower = (selection.getMinX()-scaledDataArea.getMinX())/scaledDataArea.getWidth();
                hUpper = (selection.getMaxX()-scaledDataArea.getMinX())/scaledDataArea.getWidth();
                vLower = (scaledDataArea.getMaxY()-selection.getMaxY())/scaledDataArea.getHeight();
                vUpper = (scaledDataArea.getMaxY()-selection.getMinY())/scaledDataArea.getHeight();
                Plot p = getChart().getPlot();
                if (p instanceof ValueAxisPlot) {
                    ValueAxisPlot plot = (ValueAxisPlot)p;
                    // A selection spanning more than one period zooms as drawn; a narrower one is
                    // widened below.
                    if ((hUpper-hLower)*(chartManager.domainAxis.getUpperBound() - chartManager.domainAxis.getLowerBound()) > chartManager.chartData.getPeriod().getApproximateMillisecondGranularity()) {
                        plot.zoomHorizontalAxes(hLower, hUpper);
                    } else {
                        // offset is one period as a fraction of the axis span, and the new window
                        // is centred on the selection's midpoint. Example: an axis of 10 periods
                        // and a selection of 0.25 to 0.3 give offset 0.1 and a window of 0.225 to
                        // 0.325.
                        double offset = chartManager.chartData.getPeriod().getApproximateMillisecondGranularity()/(chartManager.domainAxis.getUpperBound() - chartManager.domainAxis.getLowerBound());
                        hLower = (hLower+hUpper-offset)/2.0;
                        hUpper = hLower + offset;
                        plot.zoomHorizontalAxes(hLower, hUpper);
                    }
                    plot.zoomVerticalAxes(vLower, vUpper);
                }
            }
        }

        /**
         * With XOR rendering off, the rectangle is stored and a repaint requested, except while
         * painting, where paintComponent is about to draw it anyway.
         */
        public void updateZoom(Graphics2D g2, Rectangle2D oldZoom, Rectangle2D newZoom) {
            if (!XTPMain.chart_zoom_xorRendering_enabled) {
                zoomRect = newZoom;
                if (!painting) {
                    repaint();
                }
            }
        }

        /**
         * Mouse events go on to the plot under the mouse and its current tool.
         */
        @Override
        protected void processMouseEvent(MouseEvent e) {
            // The base ChartPanel handles the event first; every mouse event then also goes to the
            // manager.
            super.processMouseEvent(e);
            chartManager.handleMouseEvent(this, e);
        }

        @Override
        protected void processMouseMotionEvent(MouseEvent e) {
            super.processMouseMotionEvent(e);
            chartManager.handleMouseEvent(this, e);
        }

        /**
         * Reports drawing progress as a job with duration 100 and the event's percent; the start
         * and intermediate steps are logged, the finish is not.
         */
        public void chartProgress(ChartProgressEvent event) {
            ChartView.this.setJobDuration(100);
            ChartView.this.setJobCompletion(event.getPercent());
            if (event.getType() == ChartProgressEvent.DRAWING_STARTED) {
                logger.info("Updating chart... ");
            } else if (event.getType() != ChartProgressEvent.DRAWING_FINISHED) {
                logger.info(event.getPercent() + "%... ");
            }
        }

        public Graphics2D createGraphics2D(Graphics2D g2) {
            return ChartView.this.createChartGraphics2D(g2);
        }

        @Override
        public void setOpaque(boolean isOpaque) {
            super.setOpaque(isOpaque);
            // The chart may still be null here, so it is checked; an opaque panel gets the skin's
            // chart background, a transparent one none.
            JFreeChart chart = getChart();
            if (chart != null) {
                chart.setBackgroundPaint(isOpaque ? XTPSkin.getInstance().getChartBackground() : null);
            }
        }

        @Override
        protected void displayPopupMenu(int x, int y) {
            // In customer_cd mode the chart popup menu replaces ChartPanel's own menu.
            if (XTPMain.customer_cd) {
                createChartPopupMenu().show(this, x, y);
                return;
            }
            super.displayPopupMenu(x, y);
        }

        @Override
        public void mouseExited(MouseEvent e) {
            // Exits, presses and drags hide the crosshair, and the axis handler sees each event
            // before the base ChartPanel does.
            hideCrosshair();
            super.mouseExited(e);
        }

        @Override
        public void mousePressed(MouseEvent e) {
            hideCrosshair();
            if (axisMouseHandler != null) {
                axisMouseHandler.mousePressed(e);
            }
            super.mousePressed(e);
        }

        @Override
        public void mouseReleased(MouseEvent e) {
            if (axisMouseHandler != null) {
                axisMouseHandler.mouseReleased(e);
            }
            super.mouseReleased(e);
        }

        @Override
        public void mouseClicked(MouseEvent e) {
            if (axisMouseHandler != null) {
                axisMouseHandler.mouseClicked(e);
            }
            super.mouseClicked(e);
        }

        @Override
        public void mouseDragged(MouseEvent e) {
            hideCrosshair();
            if (axisMouseHandler != null) {
                axisMouseHandler.mouseDragged(e);
            }
            super.mouseDragged(e);
        }

        @Override
        public void mouseMoved(MouseEvent e) {
            if (XTPMain.chart_crosshair_enabled) {
                boolean oldCrosshairVisible = crosshairVisible;
                Rectangle2D dataArea = getScaledDataArea();
                // Visible only when the mouse is strictly inside the data area, with bounds
                // truncated to int.
                crosshairVisible = (int)dataArea.getMinX() < e.getX() && e.getX() < (int)dataArea.getMaxX() &&
                        (int)dataArea.getMinY() < e.getY() && e.getY() < (int)dataArea.getMaxY();
                // A repaint also happens when the crosshair has just left the data area, so the
                // old lines are erased.
                if (crosshairVisible || oldCrosshairVisible) {
                    lastMousePosition.x = e.getX();
                    lastMousePosition.y = e.getY();
                    repaint();
                }
            }
            if (axisMouseHandler != null) {
                axisMouseHandler.mouseMoved(e);
            }
            super.mouseMoved(e);
        }

        private void hideCrosshair() {
            if (XTPMain.chart_crosshair_enabled && crosshairVisible) {
                // The repaint is only queued here; it runs after the flag is cleared, so the
                // crosshair is not drawn again.
                repaint();
                crosshairVisible = false;
            }
        }

        private void drawDomainAxisMarker(Graphics2D g2, Rectangle2D dataArea) {
            // The marker snaps to the nearest item boundary, so it shows an item's time rather
            // than the exact mouse time.
            long millis = findNearestCandleMillis(lastMousePosition, dataArea, chartManager);
            double x = chartManager.domainAxis.valueToJava2D(millis, dataArea, chartManager.mainPlot.getDomainAxisEdge());
            double y = dataArea.getMaxY();
            // The label uses the axis' current tick unit, so it is formatted like the axis labels.
            String labelText = chartManager.domainAxis.getTickUnit().valueToString(millis);
            TextLayout tl = new TextLayout(labelText, g2.getFont(), g2.getFontRenderContext());
            Rectangle2D textBounds = tl.getBounds();
            double textWidth = textBounds.getWidth() + 6;
            double textHeight = textBounds.getHeight() + 6;
            // Callout above the bottom of the data area: its tip sits at the snapped x, an 8-pixel
            // pointer rises to a box that is 6 pixels larger than the text, centred on the tip.
            Path2D path = new Path2D.Double();
            path.moveTo(x, y);
            y-=8;
            path.lineTo(x-8, y);
            x-=textWidth/2;
            path.lineTo(x, y);
            y-=textHeight;
            path.lineTo(x, y);
            x+=textWidth;
            path.lineTo(x, y);
            y+=textHeight;
            path.lineTo(x, y);
            x-=textWidth/2;
            path.lineTo(x+8, y);
            path.closePath();
            // x ends at the box's left edge and y at its bottom, the reference point for drawing
            // the text.
            x-=textWidth/2;

            // White fill first, then black text, then the outline in the previous paint; the paint
            // and rendering hints are restored afterwards.
            Paint oldPaint = g2.getPaint();
            g2.setPaint(Color.WHITE);
            g2.fill(path);

            RenderingHints oldHints = g2.getRenderingHints();
            if (getChart().getAntiAlias()) {
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            }
            g2.setPaint(Color.BLACK);
            tl.draw(g2, (float)x+2, (float)y-tl.getDescent()-1);
            g2.setPaint(oldPaint);
            g2.draw(path);
            g2.setRenderingHints(oldHints);
        }

        private void drawRangeAxisMarker(Graphics2D g2, Rectangle2D dataArea) {
            double x = dataArea.getMaxX();
            // Subplot data areas are stored in unscaled chart coordinates, so the mouse position
            // is converted before they are compared.
            Point2D unscaledMousePosition = translateScreenToJava2D(lastMousePosition);
            double y = unscaledMousePosition.getY();

            // Finds the subplot under the mouse; without one, or when its range axis is not a
            // NumberAxis, no marker is drawn.
            List<?> subPlots = chartManager.combinedPlot.getSubplots();
            XYPlot plot = null;
            for (int i = 0; i < subPlots.size(); i++) {
                PlotRenderingInfo plotInfo = getChartRenderingInfo().getPlotInfo().getSubplotInfo(i);
                if (plotInfo.getDataArea().contains(unscaledMousePosition)) {
                    dataArea = plotInfo.getDataArea();
                    plot = (XYPlot)subPlots.get(i);
                    break;
                }
            }

            if (plot == null || !(plot.getRangeAxis() instanceof NumberAxis)) {
                return;
            }
            NumberAxis axis = (NumberAxis)plot.getRangeAxis();
            // Every subplot's axis is read with the main plot's range axis edge.
            double value = axis.java2DToValue(y, dataArea, chartManager.mainPlot.getRangeAxisEdge());
            // On the main plot the value is rounded through addPriceSteps with 0 steps, and y is
            // recomputed, so the marker sits on that rounded price.
            if (plot == chartManager.mainPlot) {
                InstrumentExchange ie = chartManager.chartData.getInstrumentExchange();
                if (ie != null) {
                    value = ie.addPriceSteps(value, 0);
                    y = axis.valueToJava2D(value, dataArea, chartManager.mainPlot.getRangeAxisEdge());
                }
            }
            // Converted back to screen coordinates, because painting happens in screen space.
            y = translateJava2DToScreen(new Point2D.Double(x, y)).getY();
            String labelText = axis.getTickUnit().valueToString(value);
            TextLayout tl = new TextLayout(labelText, g2.getFont(), g2.getFontRenderContext());
            Rectangle2D textBounds = tl.getBounds();
            double textWidth = textBounds.getWidth() + 6;
            double textHeight = textBounds.getHeight() + 6;

            Path2D path = new Path2D.Double();
            // Tag right of the data area: a point reaching half the box height to the left, a box
            // 6 pixels larger than the text, drawn centred on y.
            path.moveTo(x - textHeight/2, y);
            y-=textHeight/2;
            path.lineTo(x, y);
            x+=textWidth;
            path.lineTo(x, y);
            y+=textHeight;
            path.lineTo(x, y);
            x-=textWidth;
            path.lineTo(x, y);
            path.closePath();

            Paint oldPaint = g2.getPaint();
            g2.setPaint(Color.WHITE);
            g2.fill(path);

            RenderingHints oldHints = g2.getRenderingHints();
            if (getChart().getAntiAlias()) {
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            }
            g2.setPaint(Color.BLACK);
            tl.draw(g2, (float) x + 2, (float) y - tl.getDescent()-1);
            g2.setPaint(oldPaint);
            g2.draw(path);
            g2.setRenderingHints(oldHints);
        }
    }

    /**
     * Dragging in a 50-pixel strip below the data area rescales the time axis, and in a strip
     * right of the main plot the price axis; a double-click auto-ranges that axis, and the wheel
     * zooms the price axis only.
     */
    private class AxisMouseHandler implements MouseWheelListener {

        /**
         * Thickness in pixels of both axis strips.
         */
        private static final int AXIS_DRAG_THICKNESS = 50;
        /**
         * Smallest time span allowed when dragging, 60,000 milliseconds.
         */
        private static final int MIN_ZOOM_TIMERANGE = 60*1000;
        /**
         * Each wheel notch scales the price range by 0.8 or by its reciprocal 1.25.
         */
        private static final double ZOOM_FACTOR_PER_WHELL_UNIT_SCROLL = 0.8;

        private boolean timeAxisDraggable;
        private boolean priceAxisDraggable;
        private boolean inLowerHalfAxis;

        private ValueAxis axis;
        private Point2D currentPoint;
        private Range startRange;
        private Range dataRange;
        private double startPosition;
        private double centerPosition;
        private double minimumRangeLength;
        private double maximumRangeLength;

        public AxisMouseHandler() {
            assert chartManager.combinedPlot.getDomainAxisEdge() == RectangleEdge.BOTTOM || chartManager.mainPlot.getRangeAxisEdge() == RectangleEdge.RIGHT;
            // NaN means no drag is in progress; mouseDragged and mouseWheelMoved check for it.
            startPosition = Double.NaN;
        }

        public void mouseReleased(MouseEvent e) {
            startPosition = Double.NaN;
        }

        public void mousePressed(MouseEvent e) {
            update(e.getPoint());
            if (timeAxisDraggable) {
                axis = chartManager.domainAxis;
                // Time ranges are kept in timeline units, so excluded time does not count toward
                // lengths; the zoom centre is the centre of the combined data area.
                dataRange = recalcTimelineRange((DateAxis)axis, chartManager.combinedPlot.getDataRange(axis));
                startPosition = currentPoint.getX();
                Rectangle2D dataArea = chartComponent.getChartRenderingInfo().getPlotInfo().getDataArea();
                startRange = recalcTimelineRange((DateAxis)axis, axis.getRange());
                centerPosition = dataArea.getCenterX();
                minimumRangeLength = MIN_ZOOM_TIMERANGE;
                maximumRangeLength = calculateMaximumAxisRange(axis, dataRange);
            } else if (priceAxisDraggable) {
                // Price drags use the main subplot, index 0, for the centre, and the instrument
                // exchange's price at step index 1 as the smallest range.
                axis = chartManager.priceAxis;
                dataRange = chartManager.mainPlot.getDataRange(axis);
                startPosition = currentPoint.getY();
                Rectangle2D mainPlotArea = chartComponent.getChartRenderingInfo().getPlotInfo().getSubplotInfo(0).getDataArea();
                startRange = axis.getRange();
                centerPosition = mainPlotArea.getCenterY();
                minimumRangeLength = chartManager.chartData.getInstrumentExchange().getPriceFromPriceStepIndex(1);
                maximumRangeLength = calculateMaximumAxisRange(axis, dataRange);
            } else {
                startPosition = Double.NaN;
            }
            // A start within half a pixel of the centre is pushed out to 0.5 in the same
            // direction, so the scale ratio does not start near zero; a start exactly on the
            // centre stays there because signum returns 0.
            if (!Double.isNaN(startPosition) && Math.abs(startPosition - centerPosition) < 0.5) {
                // Keep the start position at least half a unit away from the center:
                startPosition = centerPosition + 0.5*Math.signum(startPosition - centerPosition);
            }
        }

        public void mouseClicked(MouseEvent e) {
            // A double-click with the first button on an axis strip turns auto-range on for that
            // axis.
            if (e.getButton() == MouseEvent.BUTTON1 && e.getClickCount() > 1) {
                update(e.getPoint());
                // Autoscale axis:
                if (timeAxisDraggable) {
                    chartManager.domainAxis.setAutoRange(true);
                } else if (priceAxisDraggable) {
                    chartManager.priceAxis.setAutoRange(true);
                }
            }
        }

        public void mouseMoved(MouseEvent e) {
            // Any plain move ends a drag state and sets a resize cursor pointing toward the half
            // of the strip under the mouse.
            startPosition = Double.NaN;
            update(e.getPoint());
            int cursor;
            if (timeAxisDraggable) {
                cursor = inLowerHalfAxis ? Cursor.W_RESIZE_CURSOR : Cursor.E_RESIZE_CURSOR;
            } else if (priceAxisDraggable) {
                cursor = inLowerHalfAxis ? Cursor.S_RESIZE_CURSOR : Cursor.N_RESIZE_CURSOR;
            } else {
                cursor = Cursor.DEFAULT_CURSOR;
            }
            chartComponent.setCursor(Cursor.getPredefinedCursor(cursor));
        }

        public void mouseDragged(MouseEvent e) {
            if (Double.isNaN(startPosition)) {
                return;
            }
            currentPoint = chartComponent.translateScreenToJava2D(e.getPoint());
            // The scale is the start's distance from the centre divided by the current distance:
            // moving half-way toward the centre gives 2 and doubles the range, moving outward
            // shrinks it, and crossing the centre gives a negative scale, which selects the
            // largest range.
            double currentPosition = timeAxisDraggable ? currentPoint.getX() : currentPoint.getY();

            // Scale range
            double scale = (startPosition - centerPosition)/(currentPosition - centerPosition);
            // Check bounds
            double rangeCenter = startRange.getCentralValue();
            // The length is clamped between the minimum length and the data span plus margins.
            double rangeLength = scale < 0 ? maximumRangeLength : startRange.getLength()*scale;
            if (rangeLength < minimumRangeLength) {
                rangeLength = minimumRangeLength;
            }
            if (maximumRangeLength < rangeLength) {
                rangeLength = maximumRangeLength;
            }

            // New range
            double rangeHalfLength = 0.5*rangeLength;
            // The range stays centred on the old centre. If it lies entirely outside the data, it
            // is widened around that centre until its near end touches the data bound.
            double lower = rangeCenter-rangeHalfLength;
            double upper = rangeCenter+rangeHalfLength;
            if (upper < dataRange.getLowerBound()) {
                upper = dataRange.getLowerBound();
                lower = 2.0*rangeCenter-upper;
            }
            if (dataRange.getUpperBound() < lower) {
                lower = dataRange.getUpperBound();
                upper = 2.0*rangeCenter-lower;
            }
            // Timeline values go back to real milliseconds before being applied to the date axis.
            if (timeAxisDraggable) {
                Timeline timeline = ((DateAxis)axis).getTimeline();
                lower = timeline.toMillisecond((long)lower);
                upper = timeline.toMillisecond((long)upper);
            }
            axis.setRange(lower, upper);
        }

        @Override
        public void mouseWheelMoved(MouseWheelEvent e) {
            // A zero rotation or a turn during a drag is ignored.
            if (e.getWheelRotation() == 0 || !Double.isNaN(startPosition)) {
                return;
            }
            update(e.getPoint());
            // A negative rotation zooms in by 0.8 and a positive one zooms out by 1.25.
            if (priceAxisDraggable) {
                zoomPriceAxis(e.getWheelRotation() < 0 ? ZOOM_FACTOR_PER_WHELL_UNIT_SCROLL : 1/ ZOOM_FACTOR_PER_WHELL_UNIT_SCROLL);
            }
        }

        /**
         * Without data neither strip is active and currentPoint is left unchanged.
         */
        private void update(Point point) {
            // Stop if no data:
            if (chartManager.chartData.getItemCount(0) == 0) {
                timeAxisDraggable = false;
                priceAxisDraggable = false;
                return;
            }
            currentPoint = chartComponent.translateScreenToJava2D(point);
            Rectangle2D dataArea = chartComponent.getChartRenderingInfo().getPlotInfo().getDataArea();
            Rectangle2D mainPlotArea = chartComponent.getChartRenderingInfo().getPlotInfo().getSubplotInfo(0).getDataArea();

            Rectangle2D rect;
            // The time strip spans the combined data area's width directly below it; the price
            // strip spans the main plot's height directly to its right.
            rect = new Rectangle2D.Double(dataArea.getX(), dataArea.getY()+dataArea.getHeight(), dataArea.getWidth(), AXIS_DRAG_THICKNESS);
            timeAxisDraggable = rect.contains(currentPoint);
            rect = new Rectangle2D.Double(mainPlotArea.getX()+mainPlotArea.getWidth(), mainPlotArea.getY(), AXIS_DRAG_THICKNESS, mainPlotArea.getHeight());
            priceAxisDraggable = rect.contains(currentPoint);
            // inLowerHalfAxis means the left half of the time strip or the lower half of the price
            // strip, since y grows downward; it only picks the cursor direction.
            if (timeAxisDraggable) {
                assert !priceAxisDraggable;
                inLowerHalfAxis = currentPoint.getX() - dataArea.getX() < dataArea.getWidth()/2;
            } else if (priceAxisDraggable) {
                inLowerHalfAxis = currentPoint.getY() - mainPlotArea.getY() > mainPlotArea.getHeight()/2;
            }
        }

        /**
         * Converts a millisecond range into timeline values so that excluded time does not count
         * toward its length.
         */
        private Range recalcTimelineRange(DateAxis axis, Range range) {
            Timeline timeline = axis.getTimeline();
            double timelineRangeMin = timeline.toTimelineValue((long)range.getLowerBound());
            double timelineRangeMax = timeline.toTimelineValue((long)range.getUpperBound());
            return new Range(timelineRangeMin, timelineRangeMax);
        }

        /**
         * Zooms around the price under the mouse, which stays at the same screen position.
         * Example: range 100 to 200, anchor 150 and factor 0.8 give 110 to 190.
         */
        private void zoomPriceAxis(double zoomFactor) {
            Rectangle2D mainPlotArea = chartComponent.getChartRenderingInfo().getPlotInfo().getSubplotInfo(0).getDataArea();
            double anchor = chartManager.priceAxis.java2DToValue(currentPoint.getY(), mainPlotArea, chartManager.mainPlot.getRangeAxisEdge());
            Range range = chartManager.priceAxis.getRange();
            Range dataRange = chartManager.mainPlot.getDataRange(chartManager.priceAxis);
            double minimumRangeLength = chartManager.chartData.getInstrumentExchange().getPriceFromPriceStepIndex(1);
            assert range.contains(anchor);
            double rangeLength = range.getLength()*zoomFactor;
            // When clamped to the minimum length, the factor is recomputed so the anchor formula
            // below still matches the new length.
            if (rangeLength < minimumRangeLength) {
                rangeLength = minimumRangeLength;
                zoomFactor = rangeLength/range.getLength();
            }
            // A range longer than the data hands the axis back to auto-range.
            if (dataRange.getLength() < rangeLength) {
                chartManager.priceAxis.setAutoRange(true);
                return;
            }
            // A range that ends up entirely outside the data is shifted, keeping its length, until
            // its near end meets the data bound.
            double lower = anchor - (anchor - range.getLowerBound())*zoomFactor;
            double upper = lower + rangeLength;
            // Clip to dataRange
            if (upper < dataRange.getLowerBound()) {
                upper = dataRange.getLowerBound();
                lower = upper - rangeLength;
            }
            if (dataRange.getUpperBound() < lower) {
                lower = dataRange.getUpperBound();
                upper = lower + rangeLength;
            }
            chartManager.priceAxis.setRange(lower, upper);
        }

        /**
         * The data span enlarged by the axis margins; a span of 100 with margins of 0.05 each
         * gives 110.
         */
        private double calculateMaximumAxisRange(ValueAxis axis, Range dataRange) {
            double length = dataRange.getLength();
            return length*(1+axis.getLowerMargin()+axis.getUpperMargin());
        }

    }

    /**
     * Layered pane that fills itself with the chart scroll pane and floats a summary pane above
     * it, kept inside the chart's data area.
     */
    private class CDChartContentWrapper extends JLayeredPane {

        private class CDChartContentWrapperLayout implements LayoutManager {

            /**
             * The scroll pane fills the whole container; the summary pane is placed on a later
             * event-dispatch turn using the chart's scaled data area at that time.
             */
            public void layoutContainer(Container target) {
                Rectangle rect = target.getBounds();
                rect.setLocation(0, 0);
                chartScrollPane.setBounds(rect);
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        Insets insets = SionUtilities.getUIProperty(Insets.class, "ChartView.CDContentSummaryPane.externalMargin", new Insets(4, 4, 4, 4));
                        Rectangle rect = new Rectangle();
                        rect.setLocation(contentSummaryPaneLocation);
                        rect.setSize(cdContentSummaryPane.getPreferredSize());
                        Rectangle dataArea = chartComponent.getScaledDataArea().getBounds();
                        // The pane is pulled back left or up if it would cross the data area's
                        // right or bottom edge plus margin. Example: data area right edge 400,
                        // margin 4, pane at x 300 and 150 wide gives x 246.
                        if (dataArea.getMaxX() + insets.right < rect.getMaxX()) {
                            rect.x = (int)dataArea.getMaxX() - rect.width - insets.right;
                        }
                        if (dataArea.getMaxY() + insets.bottom < rect.getMaxY()) {
                            rect.y = (int)dataArea.getMaxY() - rect.height - insets.bottom;
                        }
                        // Then it is pushed inside the left and top margins and shrunk to fit the
                        // data area minus margins, so the left and top limits win when the pane is
                        // too big.
                        rect.x = Math.max(rect.x, dataArea.x + insets.left);
                        rect.y = Math.max(rect.y, dataArea.y + insets.top);
                        rect.width = Math.min(rect.width, dataArea.width - (insets.left + insets.right));
                        rect.height = Math.min(rect.height, dataArea.height - (insets.top + insets.bottom));
                        cdContentSummaryPane.setBounds(rect);
                    }
                });
            }

            /**
             * Sizes come from the scroll pane alone, as the summary pane floats above it.
             */
            public Dimension preferredLayoutSize(Container target) {
                return chartScrollPane.getPreferredSize();
            }

            public Dimension minimumLayoutSize(Container target) {
                return chartScrollPane.getMinimumSize();
            }

            public void addLayoutComponent(String name, Component comp) {}

            public void removeLayoutComponent(Component comp) {}
        }

        /**
         * One summary row per indicator spec: a name label coloured like the indicator, a
         * properties button and a remove button.
         */
        private class IndicatorRow extends JPanel {

            private final IndicatorModel.IndicatorSpec indicatorSpec;

            /**
             * Listeners on the spec's parameter maps keep the label text and colour current.
             */
            public IndicatorRow(final IndicatorModel.IndicatorSpec indicatorSpec) {
                this.indicatorSpec = indicatorSpec;
                setLayout(new Lameout());
                setOpaque(false);

                GBCHelper gbc = new GBCHelper();
                gbc.insets.right = 3;

                final JLabel nameLabel = new JLabel(createIndicatorName());
                updateNameLabelForeground(nameLabel);
                add(nameLabel, gbc);

                // Looks up the live instance for the spec and opens it for editing; without an
                // instance nothing happens.
                JButton propertyButton = new JButton(new AbstractAction() {
                    public void actionPerformed(ActionEvent e) {
                        AbstractIndicator.Instance indicatorInstance = chartManager.findIndicatorInstance(indicatorSpec);
                        if (indicatorInstance != null) {
                            chartManager.setEditing(indicatorInstance.plot, indicatorInstance.dataset, -1, null, null, true);
                        }
                    }
                });
                installButtonIcons(propertyButton, "but_chartIndicatorProperties", "O");
                propertyButton.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
                propertyButton.setBorder(null);
                propertyButton.setOpaque(false);
                propertyButton.putClientProperty("paintBackgroundEnabled", Boolean.FALSE);
                add(propertyButton, gbc);

                // Removes the spec from the active model; the row itself is removed from the pane
                // by the model's removal listener, which matches rows by spec identity.
                JButton removeButton = new JButton(new AbstractAction() {
                    public void actionPerformed(ActionEvent e) {
                        indicatorRows.remove(this);
                        indicatorModel.removeIndicator(indicatorSpec);
                    }
                });
                installButtonIcons(removeButton, "but_chartIndicatorRemove", "X");
                removeButton.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
                removeButton.setBorder(null);
                removeButton.setOpaque(false);
                removeButton.putClientProperty("paintBackgroundEnabled", Boolean.FALSE);
                gbc.insets.right = 0;
                add(removeButton, gbc);

                indicatorSpec.datasetParameterMap.addListener(new ParameterMap.Listener() {
                    public void parameterMapChanged(ParameterMap parameterMap) {
                        nameLabel.setText(createIndicatorName());
                    }
                });

                indicatorSpec.rendererParameterMap.addListener(new ParameterMap.Listener() {
                    public void parameterMapChanged(ParameterMap parameterMap) {
                        updateNameLabelForeground(nameLabel);
                    }
                });
            }

            /**
             * The short name, followed by the parameter string in parentheses when that string is
             * not empty.
             */
            private String createIndicatorName() {
                AbstractIndicator indicator = indicatorSpec.indicator;
                String indicatorParameterString = indicator.makeParameterString(indicatorSpec.datasetParameterMap);
                return indicatorParameterString.isEmpty() ?
                        indicator.getShortName() :
                        MessageFormat.format("{0} ({1})", indicator.getShortName(), indicatorParameterString);
            }

            /**
             * The first COLOR or ALPHACOLOR descriptor sets the colour; without one the label
             * keeps its default foreground.
             */
            private void updateNameLabelForeground(JLabel nameLabel) {
                ParameterDescriptor<?>[] pds = indicatorSpec.rendererParameterMap.getParameterDescriptors();
                for (ParameterDescriptor<?> pd : pds) {
                    if (pd.getType() == ParameterDescriptor.Type.COLOR || pd.getType() == ParameterDescriptor.Type.ALPHACOLOR) {
                        nameLabel.setForeground((Color)indicatorSpec.rendererParameterMap.getParameterValue(pd));
                        break;
                    }
                }
            }

            /**
             * Text is shown when the skin has no icon; a rollover icon is optional and looked up
             * with the "_rollover" suffix.
             */
            private void installButtonIcons(JButton button, String iconName, String fallbackText) {
                Icon icon = XTPSkin.getInstance().getIcon(iconName);
                if (icon != null) {
                    button.setIcon(icon);
                    icon = XTPSkin.getInstance().getIcon(iconName + "_rollover");
                    if (icon != null) {
                        button.setRolloverEnabled(true);
                        button.setRolloverIcon(icon);
                    }
                } else {
                    button.setText(fallbackText);
                }
            }
        }

        /**
         * Keeps the rows in insertion order; it is cleared and refilled when the model changes as
         * a whole.
         */
        private final Set<IndicatorRow> indicatorRows = new LinkedHashSet<IndicatorRow>();
        private final ChartScrollPane chartScrollPane;
        private final JPanel cdContentSummaryPane;
        /**
         * Top-left point the layout starts from when placing the summary pane; it starts at (0,
         * 0).
         */
        private final Point contentSummaryPaneLocation;
        /**
         * Mouse position over the chart component; null after the mouse exits, which makes the
         * price label show the newest aggregate.
         */
        private Point lastMousePosition;

        public CDChartContentWrapper(ChartScrollPane chartScrollPane) {
            this.chartScrollPane = chartScrollPane;
            cdContentSummaryPane = createContentSummaryPane();
            contentSummaryPaneLocation = new Point();
            setLayout(new CDChartContentWrapperLayout());
            // The chart sits on the content layer and the summary pane on the palette layer above
            // it.
            add(chartScrollPane, JLayeredPane.FRAME_CONTENT_LAYER);
            add(cdContentSummaryPane, JLayeredPane.PALETTE_LAYER);
        }

        private JPanel createContentSummaryPane() {
            JPanel cdContentSummaryPane = new JPanel(new Lameout()) {
                // Clip the children to the area inside the border
                protected void paintChildren(Graphics g) {
                    Insets insets = getInsets();
                    g.clipRect(insets.left, insets.top, getWidth() - (insets.left + insets.right), getHeight() - (insets.top + insets.bottom));
                    super.paintChildren(g);
                }
            };
            // Most look settings come from UI properties with built-in fallbacks, for example
            // 5-pixel insets.
            GBCHelper gbc = new GBCHelper().insets(SionUtilities.getUIProperty(Insets.class, "ChartView.CDContentSummaryPane.insets", new Insets(5, 5, 5, 5)));
            // Opacity and background are taken from UIManager; the background is only applied when
            // one is defined.
            cdContentSummaryPane.setOpaque(UIManager.getBoolean("ChartView.CDContentSummaryPane.opaque"));
            Color bg = cdContentSummaryPane.getBackground();
            bg = UIManager.getColor("ChartView.CDContentSummaryPane.background");
            if (bg != null) {
                cdContentSummaryPane.setBackground(bg);
                cdContentSummaryPane.putClientProperty("paintBackgroundEnabled", Boolean.TRUE);
            }
            // Border from the UI properties, falling back to a 4-pixel line border.
            cdContentSummaryPane.setBorder(SionUtilities.getUIProperty(Border.class, "ChartView.CDContentSummaryPane.border", BorderFactory.createLineBorder(new Color(0xFFC000), 4)));
            final JLabel instrumentExchangeLabel = new JLabel(Messages.getString("ChartView.emptyInstrumentExchangeLabelText"));
            instrumentExchangeLabel.setForeground(SionUtilities.getUIProperty(Color.class, "ChartView.CDContentSummaryPane.instrumentLabelForeground", Color.BLACK));
            instrumentExchangeLabel.setFont(SionUtilities.getUIProperty(Font.class, "ChartView.CDContentSummaryPane.instrumentLabelFont", instrumentExchangeLabel.getFont().deriveFont(Font.BOLD)));
            cdContentSummaryPane.add(instrumentExchangeLabel, gbc);
            final JLabel intervalLabel = new JLabel();
            intervalLabel.setForeground(SionUtilities.getUIProperty(Color.class, "ChartView.CDContentSummaryPane.intervalLabelForeground", Color.BLACK));
            intervalLabel.setFont(SionUtilities.getUIProperty(Font.class, "ChartView.CDContentSummaryPane.intervalLabelFont", intervalLabel.getFont()));
            cdContentSummaryPane.add(intervalLabel, gbc);

            // Refreshed on renderer changes, dataset changes and mouse movement.
            final JLabel statLabel = new JLabel(createStatLabelText()); // shows the prices of the selected candle
            statLabel.setForeground(SionUtilities.getUIProperty(Color.class, "ChartView.CDContentSummaryPane.statLabelForeground", Color.GREEN.darker()));
            statLabel.setFont(SionUtilities.getUIProperty(Font.class, "ChartView.CDContentSummaryPane.statLabelFont", statLabel.getFont()));
            cdContentSummaryPane.add(statLabel, gbc);
            // One listener on the view handles three properties: the instrument exchange lookup,
            // the renderer and the period.
            ChartView.this.addPropertyChangeListener(new PropertyChangeListener() {
                Lookup.ChangeListener lookupListener = new Lookup.ChangeListener() {
                    public void lookupChanged(Lookup lookup) {
                        checkLookup();
                    }
                };

                // A resolved instrument shows its name and exchange symbol; while the lookup is
                // still LOOKING, lookupListener is registered so the check runs again once it
                // changes; until then, or without a lookup, the empty text is shown.
                private void checkLookup() {
                    SwingInstrumentExchangeLookup lookup = getInstrumentExchangeLookup();
                    if (lookup != null) {
                        Instrument instrument = lookup.getInstrument();
                        if (instrument != null) {
                            instrumentExchangeLabel.setText(MessageFormat.format(Messages.getString("ChartView.instrumentExchangeLabelFormat"), instrument.getName(), lookup.getInstrumentExchange().getExchangeSymbol()));
                            return;
                        } else {
                            if (lookup.getState() == Lookup.State.LOOKING) {
                                lookup.addLookupChangeListener(lookupListener);
                            }
                        }
                    }
                    instrumentExchangeLabel.setText(Messages.getString("ChartView.emptyInstrumentExchangeLabelText"));
                }

                public void propertyChange(PropertyChangeEvent e) {
                    if ("instrumentExchangeLookup".equals(e.getPropertyName())) {
                        checkLookup();
                    } else
                    if (RENDERER_PROPERTY.equals(e.getPropertyName())) {
                        statLabel.setText(createStatLabelText());
                    } else
                    if ("period".equals(e.getPropertyName())) {
                        HistoryPeriod period = (HistoryPeriod)e.getNewValue();
                        String periodText = null;
                        if (period != null) {
                            // The fall-through is deliberate: daily, weekly and monthly each set
                            // their fixed word only if none is set yet, and share one count check,
                            // so a count of 1 keeps the word while any other count uses the
                            // formatted period. A null period leaves the label empty.
                            switch (period.getField()) {
                                case Calendar.DAY_OF_MONTH:
                                    periodText = Messages.getString("ChartView.dailyIntervalLabelText");
                                case Calendar.WEEK_OF_YEAR:
                                    if (periodText == null) {
                                        periodText = Messages.getString("ChartView.weeklyIntervalLabelText");
                                    }
                                case Calendar.MONTH:
                                    if (periodText == null) {
                                        periodText = Messages.getString("ChartView.monthlyIntervalLabelText");
                                    }
                                    if (period.getCount() != 1) {
                                        periodText = XTPUtilities.formatHistoryPeriod(period);
                                    }
                                    break;
                                case Calendar.HOUR_OF_DAY:
                                    periodText = MessageFormat.format(Messages.getString("ChartView.hourIntervalLabelFormat"), Integer.toString(period.getCount()));
                                    break;
                                case Calendar.MINUTE:
                                    periodText = MessageFormat.format(Messages.getString("ChartView.minuteIntervalLabelFormat"), Integer.toString(period.getCount()));
                                    break;
                                case Calendar.SECOND:
                                    periodText = MessageFormat.format(Messages.getString("ChartView.secondIntervalLabelFormat"), Integer.toString(period.getCount()));
                                    break;
                                default:
                                    periodText = XTPUtilities.formatHistoryPeriod(period);
                                    break;
                            }
                        }
                        intervalLabel.setText(periodText);
                    }
                }
            });
            // Rows follow the view's own model: an added spec adds a row, a removed spec removes
            // the first row holding that spec, and a wholesale change rebuilds all rows.
            newIndicatorModel.addListener(new IndicatorModel.Listener() {
                public void indicatorModelIndicatorAdded(IndicatorModel.IndicatorSpec indicatorSpec) {
                    addIndicatorRow(indicatorSpec);
                }

                public void indicatorModelIndicatorRemoved(IndicatorModel.IndicatorSpec indicatorSpec) {
                    Iterator<IndicatorRow> iterator = indicatorRows.iterator();
                    while (iterator.hasNext()) {
                        IndicatorRow ir = iterator.next();
                        if (ir.indicatorSpec == indicatorSpec) {
                            iterator.remove();
                            cdContentSummaryPane.remove(ir);
                            cdContentSummaryPane.revalidate();
                            break;
                        }
                    }
                }

                public void indicatorModelChanged() {
                    updateIndicatorRows();
                }
            });
            // Every dataset change refreshes the label, so the newest prices appear when no item
            // is hovered.
            chartManager.chartData.addChangeListener(new DatasetChangeListener() {
                public void datasetChanged(DatasetChangeEvent e) {
                    statLabel.setText(createStatLabelText());
                }
            });
            // Tracks the mouse over the chart so the label shows the item under it.
            MouseAdapter chartComponentMouseHandler = new MouseAdapter() {

                @Override public void mouseExited(MouseEvent e) {
                    lastMousePosition = null;
                    statLabel.setText(createStatLabelText());
                }

                @Override public void mouseMoved(MouseEvent e) {
                    lastMousePosition = e.getPoint();
                    statLabel.setText(createStatLabelText());
                }
            };
            chartComponent.addMouseListener(chartComponentMouseHandler);
            chartComponent.addMouseMotionListener(chartComponentMouseHandler);
            // Adds rows for the specs the model already holds when the pane is built.
            addIndicatorRows();

            return cdContentSummaryPane;
        }

        private boolean isCandlestickOrBarRenderer() {
            return ChartManager.isOHLCRenderer(chartManager.getCurrentRenderer());
        }

        /**
         * OHLC renderers get the four-value format filled with dashes; other renderers a single
         * dash.
         */
        private String createEmptyStatLabelText() {
            return isCandlestickOrBarRenderer() ? MessageFormat.format(Messages.getString("ChartView.ohlcLabelFormat"), "-", "-", "-", "-") : "-";
        }

        /**
         * Always reads series 0; with no data the empty text is returned.
         */
        private String createStatLabelText() {
            if (chartManager.chartData.getItemCount(0) == 0) {
                return createEmptyStatLabelText();
            }
            int series = 0;
            int itemIx;
            Rectangle2D dataArea = chartComponent.getScaledDataArea();
            // Outside the data area, or when the mouse has left, the newest item is shown;
            // otherwise the item found at the nearest boundary time.
            if (lastMousePosition == null || !dataArea.contains(lastMousePosition)) {
                itemIx = chartManager.chartData.getItemCount(series) - 1;
            } else {
                long millis = findNearestCandleMillis(lastMousePosition, dataArea, chartManager);
                itemIx = chartManager.chartData.findAggregateByTime(millis);
            }
            // A negative index means no item matches that time, so the empty text is shown.
            if (itemIx < 0) {
                return createEmptyStatLabelText();
            }
            double close = chartManager.chartData.getCloseValue(series, itemIx);
            // OHLC renderers show open, high, low and close; other renderers only the close.
            if (isCandlestickOrBarRenderer()) {
                double open = chartManager.chartData.getOpenValue(series, itemIx);
                double high = chartManager.chartData.getHighValue(series, itemIx);
                double low = chartManager.chartData.getLowValue(series, itemIx);
                return MessageFormat.format(Messages.getString("ChartView.ohlcLabelFormat"), Util.formatPrice(open), Util.formatPrice(high), Util.formatPrice(low), Util.formatPrice(close));
            } else {
                return Util.formatPrice(close);
            }
        }

        /**
         * Each row is placed in a new grid row, spanning the remaining columns and anchored west.
         */
        private void addIndicatorRow(IndicatorModel.IndicatorSpec indicatorSpec) {
            IndicatorRow ir = new IndicatorRow(indicatorSpec);
            indicatorRows.add(ir);
            cdContentSummaryPane.add(ir,
                new GBCHelper().x(0).wRemainder().west().insets(SionUtilities.getUIProperty(Insets.class, "ChartView.CDContentSummaryPane.indicatorRowInsets", new Insets(2, 5, 2, 5)))
            );
            cdContentSummaryPane.revalidate();
        }

        private void addIndicatorRows() {
            for (IndicatorModel.IndicatorSpec indicatorSpec : newIndicatorModel.getIndicatorSpecs()) {
                addIndicatorRow(indicatorSpec);
            }
        }

        /**
         * Removes every row from the pane, empties the set and re-adds rows from the model's
         * current specs.
         */
        private void updateIndicatorRows() {
            for (IndicatorRow ir : indicatorRows) {
                cdContentSummaryPane.remove(ir);
            }
            cdContentSummaryPane.revalidate();
            indicatorRows.clear();
            addIndicatorRows();
        }
    }

    /**
     * Combo with one Item per manager renderer, in the manager's order; selecting an item makes
     * its renderer current.
     */
    private class XTPPriceRendererPicker extends XTPComboBox implements PriceRendererPicker {
        /**
         * Wraps a renderer so the combo displays its name through toString.
         */
        private class Item {

            public final ChartManager.XTPRenderer renderer;

            public Item(ChartManager.XTPRenderer renderer) {
                this.renderer = renderer;
            }

            @Override
            public String toString() {
                return renderer.getName();
            }
        }

        public XTPPriceRendererPicker() {
            for (int i = 0; i < chartManager.renderers.length; i++) {
                addItem(new Item(chartManager.renderers[i]));
            }
            addItemListener(new ItemListener() {
                public void itemStateChanged(ItemEvent event) {
                    Item currentItem = (Item)getSelectedItem();
                    // The selection can be null, and then the renderer stays as it is.
                    if (currentItem != null) {
                        chartManager.setCurrentRenderer(currentItem.renderer);
                    }
                }
            });
        }

        public JComponent getComponent() {
            return this;
        }

        /**
         * Finds the item wrapping the same renderer instance; an unknown renderer leaves the
         * selection unchanged.
         */
        public void setSelectedItem(ChartManager.XTPRenderer renderer) {
            for (int i = 0; i < getItemCount(); i++) {
                Item item = (Item)getItemAt(i);
                if (item.renderer == renderer) {
                    setSelectedItem(item);
                    break;
                }
            }
        }
    }

    /**
     * Popup button with one action per renderer; choosing one makes it current and shows its name
     * on the button.
     */
    private class CDPriceRendererPicker extends CDPopupButton implements PriceRendererPicker {

        /**
         * The actions are created once in the constructor and reused by every popup built by
         * createPopup.
         */
        private final Action[] actions = new Action[chartManager.renderers.length];

        public CDPriceRendererPicker() {
            for (int i = 0; i < chartManager.renderers.length; i++) {
                final ChartManager.XTPRenderer renderer = chartManager.renderers[i];
                actions[i] = new AbstractAction(renderer.getName()) {
                    public void actionPerformed(ActionEvent e) {
                        chartManager.setCurrentRenderer(renderer);
                        setText(renderer.getName());
                    }
                };
            }
        }

        protected JPopupMenu createPopup() {
            JPopupMenu popupMenu = new JPopupMenu();
            for (int i = 0; i < chartManager.renderers.length; i++) {
                popupMenu.add(actions[i]);
            }
            return popupMenu;
        }

        @Override
        public JComponent getComponent() {
            return this;
        }
    }

    /**
     * Registers the view under the id "chart" with the flags for instrument exchange, range,
     * period, account, account filter override and compact mode; getViewDescription and the
     * constructor both use this instance.
     */
    private static final Description<ChartView> VIEW_DESCRIPTION =
        new Description<ChartView>(
            "chart",
            "ChartView.viewName",
            ChartView.class,
            EnumSet.of(Description.Flag.HAS_INSTRUMENTEXCHANGE, Description.Flag.HAS_RANGE, Description.Flag.HAS_PERIOD, Description.Flag.HAS_ACCOUNT, Description.Flag.HAS_ACCOUNT_FILTER_OVERRIDE, Description.Flag.COMPACTABLE),
            "chart",
            null
        );
}
