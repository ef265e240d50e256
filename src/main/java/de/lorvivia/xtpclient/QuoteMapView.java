/*
 * Shows the instruments of a quote sheet twice: in a one-column table on the left and on a world
 * map on the right, where each instrument sits at its exchange's longitude and latitude with a
 * label showing its last price. The outer view owns the current sheet and the table.
 * `setQuoteSheet` swaps the sheet into the filtered table model and fires the "quotesheet"
 * property change. The inner `QuoteMap` listens for that change, re-subscribes to the new sheet
 * and rebuilds its image on the next paint. The map cuts the world image into packed segments
 * around clusters of exchanges, then draws the price labels on top. Ticker updates only redraw
 * those labels, and clicking a label fills the order entry line.
 */
package de.lorvivia.xtpclient;

import de.lorvivia.clienttoolkit.FixedListSelectionModel;
import de.lorvivia.clienttoolkit.NetStatus;
import de.lorvivia.clienttoolkit.NetStatusListener;
import de.lorvivia.clienttoolkit.Util;
import de.lorvivia.clienttoolkit.dnd.DropLocationVisualizer;
import de.lorvivia.clienttoolkit.table.GeneralTable;
import de.lorvivia.clienttoolkit.table.GeneralTableCellRenderer;
import de.lorvivia.clienttoolkit.table.GeneralTableColumnModel;
import de.lorvivia.clienttoolkit.table.GeneralTableModel;
import de.lorvivia.clienttoolkit.table.GeneralTableScrollPane;
import de.lorvivia.toolkit.UElement;
import de.lorvivia.toolkit.history.HistTick;
import de.lorvivia.xtpclient.QuoteSheetModel.QSM_Size;
import de.lorvivia.xtpclient.QuoteSheetModel.QSM_Symbol;
import de.lorvivia.xtpclient.QuoteSheetModel.QSM_Text;
import de.lorvivia.xtpclient.QuoteSheetModel.QSM_Trend;
import de.lorvivia.xtpclient.QuoteSheetModel.QSM_Val;
import de.lorvivia.xtpclient.QuoteSheetModel.TickerEntry;
import de.lorvivia.xtpclient.QuoteSheetModel.TickerGroup;
import de.lorvivia.xtpclient.filter.QuoteSheetFilter;
import de.lorvivia.xtpclient.groupingtable.GroupingListSelectionModel;
import de.lorvivia.xtpclient.marketdata.Ticker;
import de.lorvivia.xtpclient.marketdata.TickerListener;
import de.lorvivia.xtpclient.net.QuoteNetHandler;
import de.lorvivia.xtpclient.orders.Order;
import de.lorvivia.xtpclient.table.QuoteAgingTableCellRenderer;
import de.lorvivia.xtpclient.table.QuoteSymbolEditor;
import de.lorvivia.xtpclient.table.QuoteTrendRenderer;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.net.URL;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.DropMode;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.UIManager;
import javax.swing.table.TableColumnModel;

@SuppressWarnings("serial")
public class QuoteMapView extends XTPView implements QuoteView {
  private final static Logger log = Logger.getLogger(QuoteMapView.class.getName());

  /**
   * Used both as the settings attribute that names a saved sheet and as the property name fired by
   * setQuoteSheet and watched by QuoteMap.propertyChange.
   */
  private final static String QUOTESHEET_ATTR = "quotesheet";

  private final static Description<QuoteMapView> VIEW_DESCRIPTION =
      new Description<QuoteMapView>("quotemap", "QuoteMapView.viewName",
          QuoteMapView.class, EnumSet.of(Description.Flag.HAS_ACCOUNT), null, "quotemap");

  public static Description<QuoteMapView> getViewDescription() {
    return VIEW_DESCRIPTION;
  }

  /**
   * Filter whose filterOrder answers false for every order; it is installed on the table model in
   * the constructor before the model is attached to the table.
   */
  private static QuoteSheetFilter nullFilter = new QuoteSheetFilter() {
    @Override
    public boolean filterOrder(Order o) {
      return false;
    }
  };

  /**
   * Routes every popup menu item to menuSelected, using the item's action command as the key.
   */
  private final class MenuActionProxy implements ActionListener {
    @Override
    public void actionPerformed(ActionEvent e) {
      menuSelected(e.getActionCommand(), (JMenuItem) e.getSource());
    }
  }

  /**
   * Handles popup menus on the table; it also records the clicked model column, which the Copy
   * Excel item later reads.
   */
  private final class TableMouseListener extends MouseAdapter {
    /**
     * Runs on both press and release because Swing platforms differ on which of the two reports
     * isPopupTrigger.
     */
    private void checkEvent(MouseEvent e) {
      JTable tab = (JTable) e.getSource();
      int rowViewIx = tab.rowAtPoint(e.getPoint());
      int col = tab.columnAtPoint(e.getPoint());
      clickColumn = tab.convertColumnIndexToModel(col);

      if (e.isPopupTrigger()) {
        // A right-click on an unselected row first makes it the only selection, so the menu acts
        // on the clicked row rather than an older selection.
        if (rowViewIx >= 0 && !tab.isRowSelected(rowViewIx))
          tab.changeSelection(rowViewIx, -1, false, false);
        showTabPopup(tab, e.getX(), e.getY(), clickColumn);
      }
    }

    @Override
    public void mousePressed(MouseEvent e) {
      checkEvent(e);
    }

    @Override
    public void mouseReleased(MouseEvent e) {
      checkEvent(e);
    }

    @Override
    public void mouseClicked(MouseEvent e) {
      // empty
    }
  }

  private final TableMouseListener tablemouselistener = new TableMouseListener();
  private final MenuActionProxy menuactionproxy = new MenuActionProxy();
  /**
   * Model column index of the last table press or release; -1 when the click was outside any
   * column.
   */
  private int clickColumn;
  /**
   * The view's own unnamed sheet, kept for the view's whole life; setQuoteSheet(null) falls back
   * to it and windowClosing offers to save it.
   */
  private final QuoteSheetModel newQS;
  /**
   * Sheet currently shown; null only after detachQuoteSheet.
   */
  private QuoteSheetModel qs;
  private FilteredQuoteSheetModel model;
  private QuoteTable tab;
  private GeneralTableScrollPane sp_tab;
  private QuoteMap map;
  private XTPView.DatastateHandler datastateHandler = new XTPView.DatastateHandler();
  private ThingPicker quoteSheetPicker;
  private final DropLocationVisualizer dropLocationVisualizer = new DropLocationVisualizer();

  public QuoteMapView(XTPEnvironment environment, UElement viewEl) {
    this(environment, viewEl, null);
  }

  /**
   * Order matters: initComponents must create tab and map before setQuoteSheet uses them, and
   * prepareColumnDefinition runs only after the model is set and column auto-creation is off, so
   * its hidden columns are not rebuilt.
   */
  public QuoteMapView(XTPEnvironment environment, UElement viewEl, QuoteSheetModel qs) {
    super(environment, VIEW_DESCRIPTION);

    model = new FilteredQuoteSheetModel(environment, false, false);
    model.addDatastateListener(datastateHandler);
    // Only an unnamed sheet is adopted as newQS; a named one is shown through setQuoteSheet while
    // newQS starts empty.
    if (qs != null && qs.getName() == null) {
      newQS = qs;
    } else {
      newQS = new QuoteSheetModel(environment);
    }

    initComponents();
    setQuoteSheet(qs);

    model.setFilter(nullFilter);
    tab.setModel(model);
    tab.setAutoCreateColumnsFromModel(false);
    tab.initialiseColumnSizes(true);
    prepareColumnDefinition();

    loadSettings(viewEl);
  }

  /**
   * Creates the sheet picker once and reuses it on later calls, wiring drag and drop and adding it
   * to the title bar.
   */
  @Override
  protected XTPTitleComponent createTBMXTitleComponent() {
    XTPTitleComponent titleComponent = super.createTBMXTitleComponent();
    if (quoteSheetPicker == null) {
      quoteSheetPicker = new ThingPicker(new QuoteSheetPickerModel(this));
    }
    new QuoteSheetView.QSPickerDnDSupport(this, quoteSheetPicker);
    titleComponent.addFilterComponent(quoteSheetPicker);
    return titleComponent;
  }

  /**
   * With unsaved changes in the unnamed sheet, the view first switches to that sheet so the
   * picker's save offer refers to it; the window closes only if offerSaveSelected returns true.
   */
  @Override
  public void windowClosing() {
    if (newQS.isChanged()) {
      if (qs != newQS) setQuoteSheet(newQS);
      if (quoteSheetPicker.offerSaveSelected())
        super.windowClosing();
    } else {
      super.windowClosing();
    }
  }

  @Override
  public void cleanup() {
    detachQuoteSheet();
  }

  /**
   * Builds the table with row-insert drops and the Delete key bound to row removal, puts it on the
   * WEST side in a scroll pane, and puts the map in the CENTER.
   */
  private void initComponents() {
    tab = new QuoteTable();
    tab.setName("tab");
    tab.setDragEnabled(true);
    tab.setDropMode(DropMode.INSERT_ROWS);
    tab.addKeyListener(new KeyAdapter() {
      @Override
      public void keyPressed(KeyEvent evt) {
        tabKeyPressed(evt);
      }
    });

    sp_tab = new GeneralTableScrollPane(tab);
    sp_tab.setPreferredSize(new Dimension(100, 300));
    dropLocationVisualizer.setDropTargetComponent(sp_tab);
    add(sp_tab, BorderLayout.WEST);

    // The quote sheet transfer handler is given the view's existing handler as its second
    // argument.
    tab.setTransferHandler(new QuoteSheetModel.QSTransferHandler(environment,
        getTransferHandler()));
    tab.addMouseListener(tablemouselistener);

    // this.qs is still null when the constructor gets here, so the map starts without a model and
    // receives the sheet through the property change that setQuoteSheet fires.
    map = new QuoteMap(qs);
    map.setName("map");
    add(new JScrollPane(map), BorderLayout.CENTER);
  }

  private void tabKeyPressed(KeyEvent evt) {
    if (evt.getKeyCode() == KeyEvent.VK_DELETE)
      deleteSelectedRows((GeneralTable) evt.getSource());
  }

  /**
   * Shows or hides both the table's own drop line and the drop location overlay on the scroll pane
   * together.
   */
  @Override
  public void showDropAtQuoteTable(boolean isVisible) {
    // Repaint is triggered inside
    tab.setDropLineVisible(isVisible);

    if (isVisible) {
      dropLocationVisualizer.showDropLocation();
    } else {
      dropLocationVisualizer.hideDropLocation();
    }
  }

  /**
   * Handles the table popup commands; Chart, Time & Sales and Delete act on every selected row,
   * while Copy Excel and Quote Request use only the lead selected row.
   */
  public void menuSelected(String cmd, JMenuItem src) {
    if ("pmChart".equals(cmd)) {
      int[] rows = tab.getSelectedRows();
      for (int c = 0; c < rows.length; c++) {
        TickerEntry tv = model.getTickerEntryAtRow(tab.convertRowIndexToModel(rows[c]));
        // Only entries whose l is 0 open a view, so selected rows of other kinds are skipped.
        if (tv.l == 0) {
          ChartView cw =
              getEnvironment().createView(getWorksheet(), ChartView.getViewDescription(),
                  null);
          cw.setInstrumentExchangeLookup(tv.getLookup(null));
        }
      }
    } else if ("pmTimeSales".equals(cmd)) {
      int[] rows = tab.getSelectedRows();
      for (int c = 0; c < rows.length; c++) {
        TickerEntry tv = model.getTickerEntryAtRow(tab.convertRowIndexToModel(rows[c]));
        if (tv.l == 0) {
          TimeSalesView tsw =
              getEnvironment().createView(getWorksheet(),
                  TimeSalesView.getViewDescription(), null);
          tsw.setInstrumentExchangeLookup(tv.getLookup(null));
        }
      }
    } else if ("pmDelete".equals(cmd)) {
      deleteSelectedRows(tab);
    } else if ("pmCopyExcel".equals(cmd)) {
      // Builds a DDE formula of the form =xquote|RT!'SYMBOL.POSTFIX' from the selected row and the
      // column last clicked; any exception is logged at WARNING and the clipboard is left
      // unchanged.
      try {
        TickerEntry tv = model.getTickerEntryAtRow(tab.convertRowIndexToModel(tab.getSelectedRow()));
        String postfix = qs.getColumnDDEPostfix(clickColumn);
        // For entries with l above 0, only postfixes starting with BID or ASK are kept and get l
        // appended; for example, a BID postfix with l of 2 ends in 2, while any other postfix
        // becomes null.
        if (postfix != null && tv.l > 0) {
          if (postfix.startsWith("BID") || postfix.startsWith("ASK")) postfix += tv.l;
          else postfix = null;
        }
        // Without a usable postfix the clipboard is set to an empty string.
        if (postfix != null) {
          Util.setClip("=xquote|RT!'" + tv.getTickerGroup().getLookup().getSymbol() + "." + postfix
              + "'");
        } else {
          Util.setClip("");
        }
      } catch (Exception e) {
        log.log(Level.WARNING, "THROW", e);
      }
    } else if ("pmQuoteRequest".equals(cmd)) {
      // With no selection the quote request view is opened with a null instrument.
      int selectedRowViewIx = tab.getSelectedRow();
      InstrumentExchange ie =
          selectedRowViewIx == -1 ? null : model.getPrimaryInstrumentExchangeAtRow(tab
              .convertRowIndexToModel(selectedRowViewIx));
      QuoteRequestView qrw =
          getEnvironment().createView(getWorksheet(),
              QuoteRequestView.getViewDescription(), null);
      qrw.setInstrumentExchange(ie);
    }
  }

  /**
   * The Copy Excel item's text names the clicked column, so the menu is rebuilt for each popup.
   */
  private void addMenuItems(JPopupMenu jpop, int clickColumn) {
    JMenuItem mit = jpop.add("Copy Excel DDE Link (for " + qs.getColumnName(clickColumn) + ")");
    mit.setActionCommand("pmCopyExcel");
    mit.addActionListener(menuactionproxy);
    jpop.addSeparator();
    mit = jpop.add("Chart...");
    mit.setActionCommand("pmChart");
    mit.addActionListener(menuactionproxy);
    mit = jpop.add(Messages.getString("QuoteMapView.timeAndSalesMenuText"));
    mit.setActionCommand("pmTimeSales");
    mit.addActionListener(menuactionproxy);
    jpop.addSeparator();
    mit = jpop.add(Messages.getString("QuoteMapView.removeSymbolsMenuText"));
    mit.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0));
    mit.setActionCommand("pmDelete");
    mit.addActionListener(menuactionproxy);
    jpop.addSeparator();
    mit = jpop.add(Messages.getString("QuoteMapView.quoteRequestMenuText"));
    mit.setActionCommand("pmQuoteRequest");
    mit.addActionListener(menuactionproxy);
  }

  private void showTabPopup(JTable src, int x, int y, int clickColumn) {
    JPopupMenu jpop = new JPopupMenu();
    addMenuItems(jpop, clickColumn);
    jpop.show(src, x, y);
  }

  /**
   * A negative size or price leaves that field as reset; zero counts as a value and is set.
   * Nothing happens if ensureOrderLine returns null.
   */
  public void fillOrderBook(InstrumentExchange instrumentExchange, int type, double price, int size,
      String restrictions) {
    OrderEntryPanel orderLine = ensureOrderLine();
    if (orderLine == null) return;
    orderLine.resetAllButSymbol();
    orderLine.setType(type);
    orderLine.setSymbol(instrumentExchange);
    orderLine.setRestrictions(restrictions);
    if (size >= 0) orderLine.setSize(size);
    if (price >= 0.0) orderLine.setPrice(price);
    orderLine.setFocusToSize();
  }

  /**
   * Compares by identity; the line is reset only when it shows a different instrument, and a null
   * argument resets any line that holds one.
   */
  public void maybeResetOEP(InstrumentExchange instrumentExchange) {
    OrderEntryPanel orderLine = getOrderLine();
    if (orderLine == null) return;
    if (orderLine.getInstrumentExchange() != instrumentExchange) {
      orderLine.resetEntryLine(false);
      orderLine.setSymbol(instrumentExchange);
    }
  }

  /**
   * Returns the single instrument shared by all selected rows; it returns null for no selection,
   * for a row without a primary instrument, or for rows that differ.
   */
  @Override
  public InstrumentExchange requestHotkeyInstrumentExchange() {
    InstrumentExchange instrumentExchange = null;
    int[] rows = tab.getSelectedRows();
    for (int i = 0; i < rows.length; i++) {
      InstrumentExchange rowInstrumentExchange =
          model.getPrimaryInstrumentExchangeAtRow(tab.convertRowIndexToModel(rows[i]));
      if (instrumentExchange == null) {
        instrumentExchange = rowInstrumentExchange;
        if (instrumentExchange == null) return null;
      } else if (rowInstrumentExchange != instrumentExchange) return null;
    }

    // The selection is cleared only when an instrument was found and the environment does not keep
    // hotkey selections.
    if (!getEnvironment().isHotkeySelectionKept() && instrumentExchange != null)
      tab.getSelectionModel().clearSelection();

    return instrumentExchange;
  }

  /**
   * Converts view rows to model rows so that sorting or filtering in the table does not delete the
   * wrong entries.
   */
  private void deleteSelectedRows(GeneralTable tab) {
    int[] rows = tab.getSelectedRows();
    for (int i = 0; i < rows.length; i++)
      rows[i] = tab.convertRowIndexToModel(rows[i]);
    // Row conversion can reorder indexes, so the model receives them in ascending order.
    Arrays.sort(rows);
    model.removeRows(rows);
  }

  /**
   * The map view's table shows only the first model column.
   */
  private void prepareColumnDefinition() {
    GeneralTableColumnModel cm = tab.getGeneralColumnModel();

    cm.hideColumns();
    cm.showColumn(0);
  }

  @Override
  public QuoteSheetModel getQuoteSheet() {
    return qs;
  }

  @Override
  public QuoteSheetModel getNewQuoteSheet() {
    return newQS;
  }

  /**
   * Installs a fixed selection model so the table holds no selection into the detached sheet; no
   * property change is fired, so the map keeps its current model.
   */
  private void detachQuoteSheet() {
    if (qs != null) {
      model.setQuoteSheet(null);
      ListSelectionModel dummySelectionModel = new FixedListSelectionModel();
      tab.setSelectionModel(dummySelectionModel);
      qs = null;
    }
  }

  /**
   * Does nothing but record the last active sheet when the sheet is unchanged; otherwise it
   * refreshes the picker title, table model, selection model and listeners, in that order.
   */
  @Override
  public void setQuoteSheet(QuoteSheetModel qs) {
    // A null argument means the view's own unnamed sheet, so qs is never null after this call.
    if (qs == null) qs = newQS;

    if (this.qs != qs) {
      QuoteSheetModel oldQS = this.qs;
      this.qs = qs;

      // Unnamed sheets show a localized placeholder in the title instead of a name.
      quoteSheetPicker.putClientProperty("titleContribution",
          qs.getName() == null ? Messages.getString("QuoteMapView.newQuoteSheetPickerText") : qs
              .getName());
      getTBMXTitleComponent().updateTitle();

      model.setQuoteSheet(qs);
      // Each sheet gets a fresh grouping selection model bound to the table.
      tab.setSelectionModel(new GroupingListSelectionModel(tab));
      // Notifies QuoteMap, which moves its subscription listener to the new sheet.
      firePropertyChange(QUOTESHEET_ATTR, oldQS, qs);
    }
    getEnvironment().storeLastActiveQuotesheet(qs);
  }

  @Override
  public void windowActivated() {
    getEnvironment().storeLastActiveQuotesheet(qs);
  }

  /**
   * Draws the world map with the current sheet's tickers; all layout is computed lazily in paint
   * and the result is cached as an image.
   */
  public class QuoteMap extends JComponent implements PropertyChangeListener,
      QuoteSheetModel.TickerSubscriptionListener, TickerListener, MouseListener {
    /**
     * Half-width and half-height of the map box cut around each ticker, so each starts as a 160 by
     * 200 pixel area.
     */
    private static final int PAD_X = 80, PAD_Y = 100;
    /**
     * The map covers latitudes from 60 north to 60 south; latToY clamps to this band.
     */
    private static final double MAP_START_LAT = 60.0, MAP_END_LAT = -60.0;

    private QuoteSheetModel model;

    private Image mapImage;
    private BufferedImage mapPart;
    private int mapHeight, mapWidth;
    /**
     * Mercator values of the two clamp latitudes, used to scale any latitude to the image height.
     */
    private double mapTop, mapBottom;
    private List<TickerEntry> tickers;
    private List<Area> areas;
    /**
     * Label rectangles keyed to their entries, stored in map image coordinates until the first
     * click shifts them into window coordinates.
     */
    private Map<Rectangle, TickerEntry> tickerTextAreas;
    /**
     * True once mouseReleased has shifted the label rectangles; reset by each full recalculation.
     */
    private boolean textAreasOffset;
    private Map<TickerEntry, Area> tickerAreas;
    private Map<TickerEntry, Point> tickerPoints;
    /**
     * Final image with map segments and price labels; null means paint must recalculate
     * everything.
     */
    private ImageIcon mapTicksIcon;
    /**
     * Set by listeners and cleared by paint once an image exists.
     */
    private boolean tickersChanged;
    private boolean ticksChanged;
    /**
     * Two Dimension objects that paint swaps each time, so lastSize holds the size from the latest
     * paint.
     */
    private Dimension lastSize, newSize;
    /**
     * Offsets that center the image in the component, reused by mouseReleased to map clicks back
     * to the image.
     */
    private int xOffset, yOffset;
    private TickerLocationComparator tickerLocationComparator;

    /**
     * The model may be null; listeners for property changes and mouse clicks are registered either
     * way.
     */
    QuoteMap(QuoteSheetModel model) {
      this.model = model;
      lastSize = new Dimension();
      newSize = new Dimension();
      initMapImage();
      QuoteMapView.this.addPropertyChangeListener(this);
      if (model != null) model.addTickerSubscriptionListener(this);
      addMouseListener(this);
    }

    /**
     * Computes the Mercator bounds and loads the bundled world map image.
     */
    private void initMapImage() {
      mapTop = Math.toRadians(MAP_START_LAT);
      // Mercator y = ln(tan φ + sec φ); at 60 degrees this is ln(1.732 + 2), about 1.317.
      mapTop = Math.log(Math.tan(mapTop) + 1 / Math.cos(mapTop));

      mapBottom = Math.toRadians(MAP_END_LAT);
      mapBottom = Math.log(Math.tan(mapBottom) + 1 / Math.cos(mapBottom));

      URL url = QuoteMapView.class.getResource("quotemap/worldmap.jpg");
      Toolkit toolkit = Toolkit.getDefaultToolkit();

      mapImage = toolkit.getImage(url);
      try {
        // Waits for the image to load fully, so getWidth and getHeight return its real size rather
        // than -1.
        MediaTracker tracker = new MediaTracker(this);
        tracker.addImage(mapImage, 0);
        tracker.waitForID(0);
      } catch (InterruptedException ie) {
        log.log(Level.WARNING, "THROW", ie);
      }
      mapWidth = mapImage.getWidth(this);
      mapHeight = mapImage.getHeight(this);
    }

    /**
     * Maps a latitude to an image row using the Mercator curve: 60 north gives row 0, the equator
     * gives mapHeight/2, and 60 south gives mapHeight. For a 600 pixel image, 30 north has
     * Mercator value 0.549, ratio 0.417 to 1.317, giving row 300 - 125 = 175.
     */
    private int latToY(double lat) {
      if (lat > MAP_START_LAT)
        lat = MAP_START_LAT;
      else if (lat < MAP_END_LAT) lat = MAP_END_LAT;
      lat = Math.toRadians(lat);
      lat = Math.log(Math.tan(lat) + 1 / Math.cos(lat));

      int y;
      // North and south halves are scaled separately; mapBottom is negative, so the southern ratio
      // is still positive and moves the row down.
      if (lat > 0.0) {
        lat = lat / mapTop;
        y = (int) ((mapHeight / 2.0) - lat * (mapHeight / 2.0) + 0.5);
      } else {
        lat = lat / mapBottom;
        y = (int) ((mapHeight / 2.0) + lat * (mapHeight / 2.0) + 0.5);
      }
      return y;
    }

    /**
     * Linear longitude scale: -180 maps to x 0, 0 to the middle, 180 to the right edge; on a 1000
     * pixel image, 90 east gives x 750.
     */
    private int lonToX(double lon) {
      return (int) (mapWidth / 2.0 + (lon / 180.0) * (mapWidth / 2.0) + 0.5);
    }

    /**
     * A rectangle of the source map (mapRect) paired with where it is drawn in the packed output
     * (winRect).
     */
    private final class Area {
      String name;
      Rectangle mapRect;
      Rectangle winRect;
      Rectangle origMapRect;
      /**
       * True when layoutX placed this area in a column it shares with another area.
       */
      boolean horizIntersect;

      public Area(String name, int rx1, int ry1, int rx2, int ry2) {
        this.name = name;
        // The last two arguments are used as width and height of the Rectangle.
        mapRect = new Rectangle(rx1, ry1, rx2, ry2);
      }
    }

    /**
     * Debug output of each area's corners, either in map or in window coordinates.
     */
    private void dumpAreas(boolean win) {
      log.info("S------");
      for (Area a : areas) {
        Rectangle r;
        if (win) r = a.winRect;
        else r = a.mapRect;
        log.info("Area " + a.name + ": " + r.x + "," + r.y + "," + (r.x + r.width) + ","
            + (r.y + r.height));
      }
      log.info("E------");
    }

    /**
     * Orders tickers west to east and then north to south by exchange position, falling back to
     * symbol order when a ticker is missing or both are on the same exchange; this order decides
     * which labels are pushed down when they overlap.
     */
    private final class TickerLocationComparator implements Comparator<TickerEntry> {
      @Override
      public int compare(TickerEntry te1, TickerEntry te2) {
        Ticker t1 = te1.getTickerGroup().getTicker(environment, null);
        Ticker t2 = te2.getTickerGroup().getTicker(environment, null);
        if (t1 == null || t2 == null) return (te1.getTickerGroup().getLookup().getSymbol()
            .compareTo(te2.getTickerGroup().getLookup().getSymbol()));
        Exchange e1 = t1.getInstrumentExchange().getExchange();
        Exchange e2 = t2.getInstrumentExchange().getExchange();
        if (e1 == e2) return (te1.getTickerGroup().getLookup().getSymbol().compareTo(te2
            .getTickerGroup().getLookup().getSymbol()));
        // Compares projected pixels rather than raw degrees, so exchanges that land on the same
        // pixel column are then ordered by row and finally by exchange ID.
        int x1 = lonToX(e1.getLongitude());
        int x2 = lonToX(e2.getLongitude());
        if (x1 != x2) return (x1 - x2);
        int y1 = latToY(e1.getLatitude());
        int y2 = latToY(e2.getLatitude());
        if (y1 != y2) return (y1 - y2);
        return (e1.getID().compareTo(e2.getID()));
      }
    }

    private final class EastToWestComparator implements Comparator<Area> {
      @Override
      public int compare(Area a1, Area a2) {
        return (a1.mapRect.x - a2.mapRect.x);
      }
    }

    private final class NorthToSouthComparator implements Comparator<Area> {
      @Override
      public int compare(Area a1, Area a2) {
        return (a1.mapRect.y - a2.mapRect.y);
      }
    }

    /**
     * Rebuilds the whole map layout: listener bookkeeping, label placement, area merging, packing,
     * and rendering of the base image. It returns early when the ticker set is unchanged and
     * resized is false.
     */
    private void calculateMapSegments(boolean resized) {
      boolean debug = Boolean.getBoolean("tbmx.client.quotemapview.debug");
      // Without a sheet the ticker list is emptied; the image stays null, so paint draws nothing.
      if (model == null) {
        tickers = new ArrayList<TickerEntry>();
        return;
      }
      Set<TickerEntry> oldTickers;
      if (tickers == null)
        oldTickers = new HashSet<TickerEntry>();
      else
        oldTickers = new HashSet<TickerEntry>(tickers);
      tickers = new ArrayList<TickerEntry>(model.getTickerEntries());
      Set<TickerEntry> newTickers = new HashSet<TickerEntry>(tickers);
      newTickers.removeAll(oldTickers);
      oldTickers.removeAll(tickers);
      // Sets of removed and added entries are computed first so listeners are moved only for the
      // difference.
      if (!resized && oldTickers.size() == 0 && newTickers.size() == 0) return;

      for (TickerEntry te : oldTickers) {
        Ticker t = te.getTickerGroup().getTicker(environment, null);
        if (t != null) t.removeListener(this);
      }
      // An empty sheet clears the image after detaching listeners, so later paints recalculate
      // from scratch.
      if (tickers.size() == 0) {
        mapTicksIcon = null;
        return;
      }
      for (TickerEntry te : newTickers) {
        Ticker t = te.getTickerGroup().getTicker(environment, null);
        if (t != null) t.addL1Listener(this);
      }

      areas = new ArrayList<Area>();
      tickerAreas = new HashMap<TickerEntry, Area>();
      tickerPoints = new HashMap<TickerEntry, Point>();
      tickerTextAreas = new HashMap<Rectangle, TickerEntry>();
      textAreasOffset = false;

      Map<Exchange, Point> exchangePoints = new HashMap<Exchange, Point>();

      if (tickerLocationComparator == null) tickerLocationComparator = new TickerLocationComparator();
      Collections.sort(tickers, tickerLocationComparator);

      // A small scratch image supplies font metrics when no rendered map exists yet.
      if (mapPart == null)
        mapPart = new BufferedImage(10, 10, BufferedImage.TYPE_INT_RGB);
      Graphics2D fontGraphics = mapPart.createGraphics();
      Font tickerFont = fontGraphics.getFont();

      for (Iterator<TickerEntry> it = tickers.iterator(); it.hasNext();) {
        TickerEntry te = it.next();
        // Entries whose l is above 0, or whose group has no ticker, are dropped from the list and
        // get neither label nor area.
        if (te.l <= 0 && te.getTickerGroup().getTicker(environment, null) != null) {
          Ticker ticker = te.getTickerGroup().getTicker(environment, null);
          InstrumentExchange instrumentExchange = ticker.getInstrumentExchange();
          Exchange e = instrumentExchange.getExchange();
          String symbol = XTPMain.getPreferredSymbol(instrumentExchange);
          int x = lonToX(e.getLongitude());
          int y = latToY(e.getLatitude());
          Point p;
          Rectangle tickRect;
          do {
            p = new Point(x, y);
            int lastval;
            // Only the integer part of the last price, or of the previous price when no last tick
            // exists, is used to size the label.
            if (te.getLastTick(environment, null) != null)
              lastval = (int) te.getLastTick(environment, null).val;
            else if (ticker.getPre() != null)
              lastval = (int) ticker.getPre().val;
            else
              lastval = 0;
            // The label width is estimated from the symbol, the integer price and four placeholder
            // fraction digits, matching the four-digit format used in addTicksToImage.
            tickRect =
                tickerFont.getStringBounds(symbol + " " + lastval + ".8888",
                    fontGraphics.getFontRenderContext()).getBounds();
            // Padding of 3 pixels on each side matches the dark box that addTicksToImage draws
            // behind the text.
            tickRect.translate(x - 3, y);
            tickRect.width += 6;
            for (Rectangle r : tickerTextAreas.keySet()) {
              if (r.intersects(tickRect)) {
                // Moves the baseline so the new label's top sits on the colliding label's bottom;
                // a label with bounds 188 to 203 pushes a collider with ascent 12 to baseline 215,
                // and the loop repeats until no overlap remains.
                y = (r.y + r.height) + (y - tickRect.y);
                if (debug) {
                  log.info("Intersection between ");
                  log.info(r.toString() + ": "
                      + tickerTextAreas.get(r).getTickerGroup().getLookup().getSymbol() + " and");
                  log.info(tickRect.toString() + ": " + te.getTickerGroup().getLookup().getSymbol());
                  log.info("Y reset from " + p.y + " to " + y);
                }
                p = null;
                break;
              }
            }
          } while (p == null);

          if (debug) log.info(e.getID() + ": " + x + "," + y);

          tickerPoints.put(te, p);

          // Only the first ticker placed for an exchange gives that exchange's cross marker and
          // ID.
          if (!exchangePoints.containsKey(e)) exchangePoints.put(e, p);

          tickerTextAreas.put(tickRect, te);
          // Each ticker gets a box centered on its possibly shifted label point.
          areas.add(new Area(e.getID(), x - PAD_X, y - PAD_Y, 2 * PAD_X, 2 * PAD_Y));
        } else {
          it.remove();
        }
      }

      if (tickers.size() == 0) return;

      if (debug) {
        log.info("Generated:");
        dumpAreas(false);
      }

      boolean added;
      // Repeatedly merges any two intersecting boxes into their union and restarts, until no pair
      // intersects; each merge shrinks the list, so the loop ends.
      do {
        added = false;
        outer: for (Area a1 : areas) {
          for (Iterator<Area> it1 = areas.iterator(); it1.hasNext();) {
            Area a2 = it1.next();
            if (a2 != a1 && a2.mapRect.intersects(a1.mapRect)) {
              a1.mapRect.add(a2.mapRect);
              it1.remove();
              added = true;
              break outer;
            }
          }
        }
      } while (added);

      if (debug) {
        log.info("Agglomerated:");
        dumpAreas(false);
      }

      // Packs horizontally first and then vertically; both passes rewrite mapRect and winRect in
      // place.
      int curx = layoutX(areas);
      if (debug) {
        log.info("X laid out:");
        dumpAreas(true);
      }
      int cury = layoutY(areas, debug);
      if (debug) {
        log.info("Y laid out:");
        dumpAreas(true);
        log.info("curx = " + curx + ", cury = " + cury);
      }

      // Areas alone in their column are stretched to the full output height, showing the map above
      // and below them. Areas sharing a column are extended upward to close gaps between them.
      for (Area a1 : areas) {
        if (!a1.horizIntersect) {
          a1.mapRect.y -= a1.winRect.y;
          a1.mapRect.height = cury;
          a1.winRect.y = 0;
          a1.winRect.height = cury;
        } else {
          // Collects the areas drawn at the same window x and closes vertical gaps by growing each
          // area up to the bottom of the one above it.
          List<Area> col = new ArrayList<Area>();
          for (Area a2 : areas) {
            if (a2.winRect.x == a1.winRect.x) col.add(a2);
          }
          if (col.size() == 1) continue;
          Collections.sort(col, new NorthToSouthComparator());
          Area last = null;
          for (Area a2 : col) {
            if (last != null && last.winRect.y + last.winRect.height != a2.winRect.y) {
              int newy = last.winRect.y + last.winRect.height;
              a2.mapRect.y -= (a2.winRect.y - newy);
              a2.mapRect.height += (a2.winRect.y - newy);
              a2.winRect.height += (a2.winRect.y - newy);
              a2.winRect.y = newy;
            }
            last = a2;
          }
        }
      }

      if (debug) {
        log.info("Extended:");
        dumpAreas(true);
        log.info("curx = " + curx + ", cury = " + cury);
      }

      // Each ticker belongs to the first area whose map rectangle contains its point; labels use
      // this to move from map to window coordinates.
      for (TickerEntry te : tickerPoints.keySet()) {
        Point p = tickerPoints.get(te);
        for (Area a1 : areas) {
          if (a1.mapRect.contains(p)) {
            tickerAreas.put(te, a1);
            break;
          }
        }
      }

      if (debug) {
        log.info("Map areas:");
        dumpAreas(false);
      }

      // Bounds are set directly as well, so the enclosing scroll pane sees the new size at once.
      Dimension ps = getPreferredSize();
      if (curx != ps.width || cury != ps.height) {
        setPreferredSize(new Dimension(curx, cury));
        Rectangle r = getBounds();
        r.width = curx;
        r.height = cury;
        setBounds(r);
      }
      mapPart = new BufferedImage(curx, cury, BufferedImage.TYPE_INT_RGB);
      Graphics2D big = mapPart.createGraphics();
      big.setColor(getBackground());
      big.fillRect(0, 0, curx, cury);
      big.setColor(Color.RED);
      // Each area copies its map rectangle, scaled, into its window rectangle, with red dividers
      // on the right and bottom edges unless the edge is the image border.
      for (Area a1 : areas) {
        big.drawImage(mapImage, a1.winRect.x, a1.winRect.y, a1.winRect.x + a1.winRect.width,
            a1.winRect.y + a1.winRect.height, a1.mapRect.x, a1.mapRect.y, a1.mapRect.x
                + a1.mapRect.width, a1.mapRect.y + a1.mapRect.height, this);
        if (a1.winRect.x + a1.winRect.width != curx) {
          big.drawLine(a1.winRect.x + a1.winRect.width - 1, a1.winRect.y, a1.winRect.x
              + a1.winRect.width - 1, a1.winRect.y + a1.winRect.height);
        }
        if (a1.winRect.y + a1.winRect.height != cury) {
          big.drawLine(a1.winRect.x, a1.winRect.y + a1.winRect.height - 1, a1.winRect.x
              + a1.winRect.width, a1.winRect.y + a1.winRect.height - 1);
        }
      }
      Font origFont = big.getFont();
      Font derivFont = origFont.deriveFont(9.0f);
      big.setFont(derivFont);
      // Draws a red cross of plus or minus 5 pixels at each exchange, with its ID in a 9 point
      // yellow font to the left of the cross.
      for (Exchange e : exchangePoints.keySet()) {
        Point p = exchangePoints.get(e);
        Area a1 = null;
        for (Iterator<Area> it1 = areas.iterator(); it1.hasNext();) {
          a1 = it1.next();
          if (a1.mapRect.contains(p)) break;
        }
        if (a1 != null) {
          big.setColor(Color.RED);
          big.drawLine(a1.winRect.x + (p.x - a1.mapRect.x) - 5, a1.winRect.y + (p.y - a1.mapRect.y)
              - 5, a1.winRect.x + (p.x - a1.mapRect.x) + 5, a1.winRect.y + (p.y - a1.mapRect.y) + 5);
          big.drawLine(a1.winRect.x + (p.x - a1.mapRect.x) - 5, a1.winRect.y + (p.y - a1.mapRect.y)
              + 5, a1.winRect.x + (p.x - a1.mapRect.x) + 5, a1.winRect.y + (p.y - a1.mapRect.y) - 5);
          big.setColor(Color.YELLOW);
          // The text width shifts the ID so it ends 5 pixels left of the cross.
          Rectangle2D r = derivFont.getStringBounds(e.getID(), big.getFontRenderContext());
          big.drawString(e.getID(), a1.winRect.x + (p.x - a1.mapRect.x)
              - ((int) r.getWidth() + 5), a1.winRect.y + (p.y - a1.mapRect.y) + 5);
        }
      }
      big.setFont(origFont);
      addTicksToImage();
    }

    /**
     * Sorts by map y and assigns window rows. An area overlapping the previous one vertically
     * joins that row, both get the larger height, and cury tracks the tallest bottom. A
     * non-overlapping area starts a new row.
     */
    private int layoutY(List<Area> areas, boolean debug) {
      int cury = 0;
      Collections.sort(areas, new NorthToSouthComparator());
      Map<Integer, Area> currentIntersects = new HashMap<Integer, Area>();
      Area a1 = null;
      for (Iterator<Area >it = areas.iterator(); it.hasNext(); ) {
        Area a2 = it.next();
        // Example: map y 50 to 250 at window row 0, then map y 150 to 350; the second is aligned
        // to y 50 with height 300, both get 300, and cury becomes 300.
        if (a1 != null && a1.mapRect.y + a1.mapRect.height > a2.mapRect.y) {
          if (debug) log.info(a1.name + " and " + a2.name + " intersect");
          // A second area in the same column of the current overlapping run is absorbed into the
          // one above, which grows to cover it, and is dropped from the list.
          if (currentIntersects.containsKey(a2.mapRect.x)) {
            if (debug) log.info("... looping intersection");
            Area abovea = currentIntersects.get(a2.mapRect.x);
            abovea.mapRect.height = (a2.mapRect.y + a2.mapRect.height) - abovea.mapRect.y;
            abovea.winRect.height = abovea.mapRect.height;
            if (abovea.winRect.y + abovea.winRect.height > cury)
              cury = abovea.winRect.y + abovea.winRect.height;
            it.remove();
            continue;
          }
          int diff = a2.mapRect.y - a1.mapRect.y;
          a2.winRect.y = a1.winRect.y;
          a2.mapRect.y -= diff;
          a2.mapRect.height += diff;
          a2.mapRect.height = a1.mapRect.height = Math.max(a1.mapRect.height, a2.mapRect.height);
          a1.winRect.height = a1.mapRect.height;
          cury = a2.winRect.y + a2.mapRect.height;

          currentIntersects.put(a1.mapRect.x, a1);
          currentIntersects.put(a2.mapRect.x, a2);
        } else {
          if (debug) log.info(a2.name + " is independent");
          // A new independent row ends the current run of overlapping areas.
          currentIntersects.clear();
          a2.winRect.y = cury;
          cury += a2.mapRect.height;
        }
        a2.winRect.height = a2.mapRect.height;
        a1 = a2;
      }
      return cury;
    }

    /**
     * Sorts by map x and packs areas left to right, removing empty longitudes; returns the total
     * width. An area overlapping the previous one in x shares its column, which widens when the
     * newer area reaches further right.
     */
    private int layoutX(List<Area> areas) {
      Collections.sort(areas, new EastToWestComparator());
      int curx = 0;
      Area a1 = null;
      for (Area a2 : areas) {
        a2.origMapRect = new Rectangle(a2.mapRect);
        a2.winRect = new Rectangle();
        // Overlap is tested on origMapRect, the area before this pass changed it, because mapRect
        // of the previous area may already be widened.
        if (a1 != null && a1.origMapRect.x + a1.origMapRect.width > a2.origMapRect.x) {
          int diff = a2.mapRect.x - a1.mapRect.x;
          a2.winRect.x = a1.winRect.x;
          a2.mapRect.x -= diff;
          // Example: map x 100 to 260, then 200 to 360; diff is 100, the column and curx grow by
          // 100 to a width of 260, and both map rects start at x 100.
          if (a2.origMapRect.width + diff > a1.origMapRect.width) {
            a1.winRect.width += (a2.origMapRect.width - a1.origMapRect.width + diff);
            a1.mapRect.width += (a2.origMapRect.width - a1.origMapRect.width + diff);
            curx += (a2.origMapRect.width - a1.origMapRect.width + diff);
            a2.mapRect.width += diff;
          } else {
            a2.mapRect.width = a1.mapRect.width;
          }
          a1.horizIntersect = true;
          a2.horizIntersect = true;
        } else {
          a2.winRect.x = curx;
          curx += a2.mapRect.width;
          a2.horizIntersect = false;
        }
        a2.winRect.width = a2.mapRect.width;
        a1 = a2;
      }
      return curx;
    }

    /**
     * Redraws only the price labels onto a copy of the base map, so ticker updates avoid the full
     * layout.
     */
    private void addTicksToImage() {
      if (tickers.size() == 0) return;

      if (mapPart == null) {
        log.info("Weird?");
        return;
      }

      BufferedImage mapTicks =
          new BufferedImage(mapPart.getWidth(), mapPart.getHeight(), BufferedImage.TYPE_INT_RGB);
      Graphics2D ticksG = mapTicks.createGraphics();
      ticksG.drawImage(mapPart, 0, 0, this);
      Font origFont = ticksG.getFont();

      // Prices are shown with at least four fraction digits and no grouping separators.
      NumberFormat nf = NumberFormat.getInstance();
      nf.setGroupingUsed(false);
      nf.setMinimumFractionDigits(4);
      for (TickerEntry te : tickers) {
        TickerGroup tg = te.getTickerGroup();
        Ticker t = tg.getTicker(environment, null);
        HistTick last = t.getLast();
        Double d;
        // With no last tick 0 is shown; with a group currency the last price is converted from the
        // instrument's currency to that currency.
        if (last == null)
          d = 0.0;
        else if (tg.getCurrency() != null) {
          d = Currencies.convertCurrency(
              t.getInstrumentExchange().getCurrency(),
              tg.getCurrency(), 
              last.getValAsDouble());
        } else 
          d = last.getValAsDouble();

        Area a = tickerAreas.get(te);
        if (a != null && a.winRect != null) {
          Point p = tickerPoints.get(te);
          ticksG.setColor(new Color(0, 0, 0, 104));
          String symbol = XTPMain.getPreferredInstrumentSymbol(t.getInstrumentExchange());
          Rectangle2D r =
              origFont.getStringBounds(symbol + " " + nf.format(d), ticksG.getFontRenderContext());
          // The translucent black box (alpha 104) and the text both use the map-to-window shift of
          // the ticker's area; tickers without an area get no label.
          ticksG.fillRect(a.winRect.x + (p.x - a.mapRect.x) - 3, a.winRect.y + (p.y - a.mapRect.y)
              + (int) r.getMaxY() - (int) r.getHeight(), (int) r.getWidth() + 6,
              (int) r.getHeight());
          ticksG.setColor(Color.WHITE);
          ticksG.drawString(symbol + " " + nf.format(d), a.winRect.x + (p.x - a.mapRect.x), a.winRect.y
              + (p.y - a.mapRect.y));
        }
      }
      mapTicksIcon = new ImageIcon(mapTicks);
    }

    /**
     * Chooses the cheapest refresh: a full layout when no image exists, a ticker-set check when
     * the sheet changed, or a label redraw when only prices changed. It then centers the cached
     * image.
     */
    @Override
    public void paint(Graphics g) {
      getSize(newSize);
      if (mapTicksIcon == null) {
        calculateMapSegments(true);
      } else if (tickersChanged) {
        calculateMapSegments(false);
      } else if (ticksChanged) {
        addTicksToImage();
      }
      // Swapping reuses the two Dimension objects, so lastSize now holds the current size.
      Dimension tmp = newSize;
      newSize = lastSize;
      lastSize = tmp;
      if (mapTicksIcon == null) return;

      tickersChanged = false;
      ticksChanged = false;
      // Negative offsets, when the image is larger than the component, place it from its center
      // outward.
      xOffset = (lastSize.width - mapTicksIcon.getIconWidth()) / 2;
      yOffset = (lastSize.height - mapTicksIcon.getIconHeight()) / 2;
      mapTicksIcon.paintIcon(this, g, xOffset, yOffset);
    }

    /**
     * Reacts only to the outer view's "quotesheet" change and moves the subscription listener from
     * the old sheet to the current one.
     */
    @Override
    public void propertyChange(PropertyChangeEvent pce) {
      if (!QUOTESHEET_ATTR.equals(pce.getPropertyName())) return;
      if (model != null) model.removeTickerSubscriptionListener(this);
      model = getQuoteSheet();
      tickersChanged = true;
      repaint();
      if (model != null) model.addTickerSubscriptionListener(this);
    }

    @Override
    public void tickersSubscribed() {
      tickersChanged = true;
      repaint();
    }

    @Override
    public void tickersUnsubscribed() {
      tickersChanged = true;
      repaint();
    }

    @Override
    public void tickerChanged(Ticker which, int what, BitSet l2Bid, BitSet l2Ask) {
      // Only updates with TICKERCHANGED_LAST set cause a price redraw.
      if ((what & TICKERCHANGED_LAST) == 0) return;
      ticksChanged = true;
      repaint();
    }

    @Override
    public void mouseClicked(MouseEvent e) {
      // empty
    }

    @Override
    public void mouseEntered(MouseEvent e) {
      // empty
    }

    @Override
    public void mouseExited(MouseEvent e) {
      // empty
    }

    @Override
    public void mousePressed(MouseEvent e) {
      // empty
    }

    /**
     * Hit-tests the click against label rectangles; a hit fills the order line with the ticker's
     * instrument and size and price 0, and a miss calls maybeResetOEP(null).
     */
    @Override
    public void mouseReleased(MouseEvent e) {
      if (tickerTextAreas == null) return;
      Point p = e.getPoint();
      // The click is made relative to the centered image before comparison.
      p.translate(-xOffset, -yOffset);
      // Label rectangles are shifted in place into window coordinates once per layout; a label
      // without an area is shrunk to zero so nothing matches it.
      if (!textAreasOffset) {
        for (Map.Entry<Rectangle, TickerEntry> me : tickerTextAreas.entrySet()) {
          Rectangle r = me.getKey();
          TickerEntry te = me.getValue();
          Area a = tickerAreas.get(te);

          if (a != null) r.translate(a.winRect.x - a.mapRect.x, a.winRect.y - a.mapRect.y);
          else r.setSize(0, 0); // no area, so the label is not drawn and cannot be clicked
        }
        textAreasOffset = true;
      }
      for (Map.Entry<Rectangle, TickerEntry> me : tickerTextAreas.entrySet()) {
        Rectangle r = me.getKey();
        if (r.contains(p)) {
          TickerEntry te = me.getValue();
          fillOrderBook(te.getTickerGroup().getInstrumentExchange(null),
              0, 0, 0, null);
          return;
        }
      }
      maybeResetOEP(null);
    }
  }

  /**
   * Table for the left side: cell renderers chosen by value class, a drop line for drag and drop,
   * and a grayed foreground while the quote connection is not ready.
   */
  public class QuoteTable extends GeneralTable implements NetStatusListener {
    private boolean inactiveMode;
    private boolean isDropLineVisible = false;

    public QuoteTable() {
      super();
      qtInit();
    }

    public QuoteTable(GeneralTableModel tm) {
      super();
      qtInit();
      setModel(tm);
    }

    public QuoteTable(GeneralTableModel tm, TableColumnModel cm) {
      super();
      qtInit();
      setModel(tm);
      setColumnModel(cm);
    }

    @Override
    public void setColumnModelFromStyle(boolean columnModelFromStyle) {
      super.setColumnModelFromStyle(columnModelFromStyle);
    }

    /**
     * Symbols use the same editor class for rendering and for editing; the renderer receives this
     * table while the editor receives null.
     */
    private void qtInit() {
      setAutoResizeMode(JTable.AUTO_RESIZE_OFF);

      setDefaultRenderer(QSM_Symbol.class, new QuoteSymbolEditor(environment, this, 0, false,
          QuoteSymbolEditor.SymbolType.TBMX, true));
      setDefaultEditor(QSM_Symbol.class, new QuoteSymbolEditor(environment, null, 0, false,
          QuoteSymbolEditor.SymbolType.TBMX, true));

      setDefaultRenderer(QSM_Val.class, new QuoteAgingTableCellRenderer(environment));
      setDefaultRenderer(QSM_Size.class, new GeneralTableCellRenderer());
      setDefaultRenderer(QSM_Trend.class, new QuoteTrendRenderer());
      setDefaultRenderer(QSM_Text.class, new GeneralTableCellRenderer());

      QuoteNetHandler.getNetStatus().addNetStatusListener(this);
    }

    @Override
    public String getToolTipText(MouseEvent e) {
      int rowViewIx = rowAtPoint(e.getPoint());
      TickerEntry tv = model.getTickerEntryAtRow(convertRowIndexToModel(rowViewIx));
      if (tv != null) {
        InstrumentExchange ie = tv.getLookup(null).getInstrumentExchange();
        if (ie != null) return (ie.getInstrument().getName());
      }
      return (null);
    }

    /**
     * The cast requires the GroupingListSelectionModel installed by setQuoteSheet; individual-row
     * mode is switched off before the normal selection change runs.
     */
    @Override
    public void changeSelection(int rowIndex, int columnIndex, boolean toggle, boolean extend) {
      ((GroupingListSelectionModel) getSelectionModel()).setIndividualRowsSelected(false);
      super.changeSelection(rowIndex, columnIndex, toggle, extend);
    }

    /**
     * Gray text signals that the connection is not ready; the flag is updated in
     * netConnStateUpdated.
     */
    @Override
    public Color getForeground() {
      if (inactiveMode) return (Color.lightGray);
      else return (super.getForeground());
    }

    private void setDropLineVisible(boolean isDropLineVisible) {
      this.isDropLineVisible = isDropLineVisible;
      // Trigger a repaint
      repaint();
    }

    /**
     * Draws a 3 pixel line in the look-and-feel drop line color across the table, along the top
     * edge of the last row's cell.
     */
    @Override
    protected void paintComponent(Graphics g) {
      super.paintComponent(g);
      if (!isDropLineVisible) {
        return;
      }
      g.setColor(UIManager.getColor("Table.dropLineColor"));
      Rectangle rect = getCellRect(getRowCount() - 1, 0, true);
      g.fillRect(0, rect.y - 1, getWidth(), 3);
    }

    // --- NetStatusListener interface -------------------------------------------------------------

    @Override
    public void netStatusUpdated(NetStatus netStatus) {
    }

    @Override
    public void netLatencyInfoUpdated(NetStatus netStatus) {
    }

    /**
     * Only connection state changes affect the table; the other two net status callbacks do
     * nothing.
     */
    @Override
    public void netConnStateUpdated(NetStatus netStatus) {
      inactiveMode = !netStatus.isReady();
      repaint();
    }
  }

  @Override
  public GeneralTable getStyledTable() {
    return tab;
  }

  /**
   * A named sheet found in the environment replaces the current one; otherwise the current sheet,
   * normally the unnamed one, loads its contents from the same element.
   */
  @Override
  public void loadSettings(UElement viewEl) {
    super.loadSettings(viewEl);
    if (viewEl != null) {
      String name = viewEl.getAttributeValue(QUOTESHEET_ATTR);
      boolean named = false;
      if (name != null && name.length() > 0) {
        QuoteSheetModel quotesheet = getEnvironment().findQuotesheet(name);
        if (quotesheet != null) {
          named = true;
          setQuoteSheet(quotesheet);
        }
      }
      // Covers a missing, empty or unknown name, so unnamed sheets are restored from the view's
      // own settings.
      if (!named) qs.loadSettings(viewEl);
    }
  }

  /**
   * Mirrors loadSettings: a named sheet is saved only as its name, and an unnamed sheet is written
   * in full into the view element.
   */
  @Override
  public UElement saveSettings(UElement parentEl) {
    UElement viewEl = super.saveSettings(parentEl);
    if (viewEl != null) {
      QuoteSheetModel qs = getQuoteSheet();
      if (qs.getName() != null) viewEl.setAttribute(QUOTESHEET_ATTR, qs.getName());
      else qs.saveSettings(viewEl);
    }
    return viewEl;
  }
}
