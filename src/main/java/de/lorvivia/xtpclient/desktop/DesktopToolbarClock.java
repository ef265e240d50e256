/*
 * Shows a toolbar widget with the current time in a large label above the name of its time zone,
 * ticking on each whole wall-clock second. Static trees built once from TimeZone.getAvailableIDs()
 * feed the nested time-zone submenus of ClockContextMenu, whose subclasses decide what choosing a
 * zone or color does. A DesktopToolbarItemDefinition carries the settings as string parameters:
 * the zone ID and the color as a decimal RGB integer. The timer runs only while the panel is
 * displayable, started in addNotify and stopped in removeNotify, and every tick reformats the time
 * through the shared DateFormat.
 */
package de.lorvivia.xtpclient.desktop;

import de.lorvivia.clienttoolkit.colorchooser.GeneralColorChooser;
import de.lorvivia.clienttoolkit.layout.GBCHelper;
import de.lorvivia.clienttoolkit.layout.Lameout;
import de.lorvivia.niftywindow.NiftyOptionPane;
import de.lorvivia.xtpclient.Messages;
import de.lorvivia.xtpclient.XTPEnvironment;
import de.lorvivia.xtpclient.XTPMain;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseListener;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.TimeZone;

import javax.swing.AbstractAction;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.SwingConstants;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.MutableTreeNode;

public class DesktopToolbarClock extends JPanel implements DesktopToolbarComponent {
  /**
   * Template definition for this widget; the static block below fills in its time zone parameter
   * with the JVM default zone ID.
   */
  public static final DesktopToolbarItemDefinition DEFAULT_DEFINITION = new DesktopToolbarItemDefinition("clock", "Widget - Clock", true);
  public static final String TIME_ZONE_PARAMETER = "timezone";
  public static final String COLOR_PARAMETER = "color";

  /**
   * Same width for every clock: 123 pixels when XTPMain.customer_cd is set, otherwise 100; the
   * height comes from the layout.
   */
  private static final int FIXED_WIDTH = XTPMain.customer_cd ? 123 : 100;
  /**
   * Only the width is pinned: minimum height 0 and maximum height Integer.MAX_VALUE leave the
   * vertical size to the toolbar layout. These two objects are returned to every caller of every
   * clock.
   */
  private static final Dimension MINIMUM_SIZE = new Dimension(FIXED_WIDTH, 0);
  private static final Dimension MAXIMUM_SIZE = new Dimension(FIXED_WIDTH, Integer.MAX_VALUE);

  /**
   * Must stay declared before TIME_ZONE_TREE: static fields initialize in textual order, and
   * createTimeZoneTreeStructure adds all-uppercase three-letter IDs such as EST into this node,
   * which would otherwise still be null.
   */
  private static final SortedTimeZoneNode FIXED_TIME_ZONES_TREE = new SortedTimeZoneNode("Fixed");
  private static final SortedTimeZoneNode TIME_ZONE_TREE = createTimeZoneTreeStructure("Named");

  static {
    // Runs after the field initializers above, so the default definition starts with the zone the
    // JVM is running in.
    DEFAULT_DEFINITION.putParameter(TIME_ZONE_PARAMETER, TimeZone.getDefault().getID());
  }

  private JLabel timeLabel;
  private JLabel timeZoneLabel;
  private WallClockSyncedTimer timer;
  /**
   * Mirrors the zone set on dateFormat; setTimeZone keeps this field, the formatter and the zone
   * label in step.
   */
  private TimeZone currentTimeZone;
  private DateFormat dateFormat;

  /**
   * Popup offering time-zone and foreground-color choices; subclasses apply a choice through the
   * two abstract callbacks. The constructor reads the current zone and color from selectedItem
   * only to mark and preselect entries, and never writes to it.
   */
  public static abstract class ClockContextMenu extends JPopupMenu {
    protected abstract void setClockTimeZone(TimeZone timeZone);

    protected abstract void setClockForeground(Color color);

    public ClockContextMenu(final DesktopToolbarItemDefinition selectedItem) {
      JMenuItem customTimeZone = new JMenuItem(new AbstractAction(Messages
          .getString("DesktopToolbarClock.customTZMenuText")) { //$NON-NLS-1$
        @Override
        public void actionPerformed(ActionEvent e) {
          String timeZoneID = NiftyOptionPane.showInputDialog(XTPEnvironment.findActiveFrame(), Messages
              .getString("DesktopToolbarClock.changeTimezoneDialogText"), Messages //$NON-NLS-1$
              .getString("DesktopToolbarClock.changeTimezoneDialogTitle"), JOptionPane.INFORMATION_MESSAGE, "changeTimezoneDialog"); //$NON-NLS-1$
          // A cancelled (null) or empty input leaves the clock unchanged. TimeZone.getTimeZone
          // returns GMT for an ID it does not recognize, so a mistyped ID sets the clock to GMT
          // instead of failing.
          if (timeZoneID != null && timeZoneID.length() > 0) {
            setClockTimeZone(TimeZone.getTimeZone(timeZoneID));
          }
        }
      });

      JMenuItem selectForeground = new JMenuItem(new AbstractAction(Messages
          .getString("DesktopToolbarClock.changeColorMenuText")) { //$NON-NLS-1$
        @Override
        public void actionPerformed(ActionEvent e) {
          Color oldColor = null;
          // The stored color is a decimal RGB integer string, e.g. "16711680" for red, and only
          // preselects the chooser; a non-numeric value throws NumberFormatException here.
          String strColor = (String) selectedItem.getParameters().get(COLOR_PARAMETER);
          if (strColor != null) {
            oldColor = new Color(Integer.parseInt(strColor));
          }

          Color color = GeneralColorChooser.chooseColor(XTPEnvironment.findActiveFrame(), oldColor,
              Messages.getString("DesktopToolbarClock.clockColorChooserDialogTitle"), //$NON-NLS-1$
              "clockColorChooserDialog"); //$NON-NLS-1$
          if (color != null) {
            // Rebuilds the color from its packed RGB value; the Color(int) constructor makes it
            // fully opaque, dropping any alpha.
            setClockForeground(new Color(color.getRGB()));
          }
        }
      });

      // Used only to bold the matching GMT offset entry below.
      TimeZone selectedTimeZone = TimeZone.getTimeZone((String) selectedItem.getParameters().get(TIME_ZONE_PARAMETER));

      JMenu tzMenuGMT = new JMenu(Messages.getString("DesktopToolbarClock.gmtOffsetTZMenuText")); //$NON-NLS-1$
      // Builds 27 entries from GMT-14 to GMT+12, each labeled with its signed offset such as "-5"
      // or "+0" followed by the localized suffix.
      for (int i = -14; i <= 12; i++) {
        String gmtOffset = (i < 0 ? "-" : "+") + Math.abs(i); //$NON-NLS-1$ //$NON-NLS-2$
        final TimeZone tz = TimeZone.getTimeZone("GMT" + gmtOffset); //$NON-NLS-1$
        JMenuItem mi = new JMenuItem(new AbstractAction(gmtOffset + Messages
            .getString("DesktopToolbarClock.gmtOffsetTZFormat")) { //$NON-NLS-1$
          @Override
          public void actionPerformed(ActionEvent e) {
            setClockTimeZone(tz);
          }
        });
        // Compares raw offsets only, ignoring daylight saving: with Europe/Berlin selected (raw
        // offset +1 hour) the "+1" item is bold even in summer.
        if (tz.getRawOffset() == selectedTimeZone.getRawOffset()) {
          mi.setFont(mi.getFont().deriveFont(Font.BOLD));
        }
        tzMenuGMT.add(mi);
      }

      JMenu tzMenu = new JMenu(Messages.getString("DesktopToolbarClock.changeTZMenuText")); //$NON-NLS-1$
      tzMenu.add(tzMenuGMT);

      // Relabels the shared fixed-zone node and attaches it under the named tree; the sorting
      // insert then places it by this new label among the regions.
      FIXED_TIME_ZONES_TREE.setUserObject(Messages.getString("DesktopToolbarClock.fixedTZMenuText")); //$NON-NLS-1$
      TIME_ZONE_TREE.add(FIXED_TIME_ZONES_TREE);
      tzMenu.add(buildTimeZoneMenu(TIME_ZONE_TREE,
          new JMenu(Messages.getString("DesktopToolbarClock.namedTZMenuText")), selectedItem)); //$NON-NLS-1$
      tzMenu.add(customTimeZone);
      add(tzMenu);
      add(selectForeground);
    }

    /**
     * Walks the sorted tree depth-first, turning each node with two or more children into a
     * submenu and each other node into a menu item. A node with exactly one child also becomes a
     * single item, labeled with its own name and using its own time zone, which is the full ID
     * that first created the node.
     */
    private JMenu buildTimeZoneMenu(final SortedTimeZoneNode rootNode, JMenu rootMenu, DesktopToolbarItemDefinition selectedItem) {
      for (int i = 0; i < rootNode.getChildCount(); i++) {
        if (rootNode.getChildAt(i).getChildCount() <= 1) {
          final TimeZone tz = ((SortedTimeZoneNode) rootNode.getChildAt(i)).getTimeZone();
          rootMenu.add(new JMenuItem(new AbstractAction(rootNode.getChildAt(i).toString()) {
            @Override
            public void actionPerformed(ActionEvent e) {
              ClockContextMenu.this.setClockTimeZone(tz);
            }
          }));
        } else {
          rootMenu.add(buildTimeZoneMenu((SortedTimeZoneNode) rootNode.getChildAt(i),
              new JMenu(rootNode.getChildAt(i).toString()), selectedItem));
        }
      }
      return rootMenu;
    }

  }


  /**
   * Tree node whose children stay sorted by label, case-insensitively, after every insertion.
   * Leaves and intermediate nodes alike hold a TimeZone built from the full split ID they were
   * created with; nodes made without one hold null.
   */
  private static class SortedTimeZoneNode extends DefaultMutableTreeNode implements Comparable<SortedTimeZoneNode> {
    private TimeZone timeZone = null;

    public SortedTimeZoneNode(Object userObject) {
      this(userObject, null);
    }

    public SortedTimeZoneNode(Object userObject, String[] tzSplit) {
      super(userObject);
      if (tzSplit != null) {
        // Rejoins the split parts, so ["America", "Argentina", "Salta"] gives back
        // America/Argentina/Salta.
        String tzStr = tzSplit[0];
        for (int i = 1; i < tzSplit.length; i++) {
          tzStr += "/" + tzSplit[i]; //$NON-NLS-1$
        }
        timeZone = TimeZone.getTimeZone(tzStr);
      }
    }

    public TimeZone getTimeZone() {
      return timeZone;
    }


    @Override
    public void insert(MutableTreeNode newChild, int childIndex) {
      super.insert(newChild, childIndex);
      // DefaultMutableTreeNode.add goes through insert, so every add re-sorts the whole child list
      // with compareTo; children is the superclass's raw child vector.
      Collections.sort((java.util.List) children);
    }

    @Override
    public int compareTo(SortedTimeZoneNode sn) {
      return toString().compareToIgnoreCase(sn.toString());
    }
  }

  /**
   * One-shot Swing timer rescheduled on every tick so each firing lands on a whole wall-clock
   * second instead of drifting by the listener's run time.
   */
  private static class WallClockSyncedTimer {
    private final Timer timer;
    private final Calendar calendar = Calendar.getInstance();

    public WallClockSyncedTimer(final ActionListener listener) {
      timer = new Timer(1000, new ActionListener() {
        @Override
        public void actionPerformed(ActionEvent e) {
          // Scheduling before calling the listener keeps the time spent in the listener from
          // delaying the next tick.
          start(); // schedule the next run in sync with the wall clock
          listener.actionPerformed(e);
          if (!timer.isRunning()) { // and reschedule in sync with the
            // wall clock if the timer got stopped
            start();
          }
        }
      });
      timer.setRepeats(false);
    }

    /**
     * Delay to the next second boundary: at 12:00:00.250 millis is 250, the delay is 750, and the
     * tick lands at 12:00:01.000. The delay always falls between 1 and 1000 ms.
     */
    public void start() {
      calendar.setTimeInMillis(System.currentTimeMillis());
      int millis = calendar.get(Calendar.MILLISECOND);
      timer.setInitialDelay(1000 - millis);
      timer.start();
    }

    public void stop() {
      timer.stop();
    }
  }

  /**
   * Builds the named-zone tree from every available ID, splitting on slashes into a region
   * hierarchy. Single-segment three-letter all-uppercase IDs such as EST go to
   * FIXED_TIME_ZONES_TREE instead, while other single-segment three-letter IDs go into the named
   * tree. IDs whose first segment has three characters and that contain a slash, such as Etc/UTC,
   * are added to neither tree.
   */
  private static SortedTimeZoneNode createTimeZoneTreeStructure(String menuLabel) {
    SortedTimeZoneNode root = new SortedTimeZoneNode(menuLabel);
    // create structure
    for (String s : TimeZone.getAvailableIDs()) {
      String[] split = s.split("/"); //$NON-NLS-1$
      if (split.length < 1 || split[0].length() == 3) {
        // fixed ones
        if (split.length == 1) {
          boolean allUpper = true;
          for (char c : split[0].toCharArray()) {
            if (!Character.isUpperCase(c)) {
              allUpper = false;
              break;
            }
          }
          if (allUpper) {
            FIXED_TIME_ZONES_TREE.add(new SortedTimeZoneNode(split[0], split));
          } else {
            addTimeZoneNode(root, split, 0);
          }
        }
      } else {
        // common ones
        addTimeZoneNode(root, split, 0);
      }
    }
    return root;
  }

  /**
   * Descends one path segment per recursion level, reusing the child whose user object equals the
   * segment or creating it. For Europe/Berlin at depth 0 it finds or creates Europe, then at depth
   * 1 reaches the last segment and adds the leaf Berlin. A newly created intermediate node gets
   * the TimeZone of the ID that created it.
   */
  private static void addTimeZoneNode(SortedTimeZoneNode root, String[] tzSplit, int depth) {
    // Last segment reached: adds the leaf node for the full ID.
    if (depth + 1 >= tzSplit.length) {
      root.add(new SortedTimeZoneNode(tzSplit[depth], tzSplit));
    } else {
      String tzSplitPart = tzSplit[depth];
      boolean found = false;
      for (int i = 0; i < root.getChildCount(); i++) {
        SortedTimeZoneNode tn = (SortedTimeZoneNode) root.getChildAt(i);
        if (tn.getUserObject().equals(tzSplitPart)) {
          addTimeZoneNode(tn, tzSplit, ++depth);
          --depth;
          found = true;
          break;
        }
      }
      if (!found) {
        SortedTimeZoneNode newSubNode = new SortedTimeZoneNode(tzSplitPart, tzSplit);
        root.add(newSubNode);
        addTimeZoneNode(newSubNode, tzSplit, ++depth);
        --depth;
      }

    }
  }

  public DesktopToolbarClock(DesktopToolbarItemDefinition definition) {
    // Runs the default setup first, so both labels exist before the color and zone from the
    // definition are applied.
    this();
    try {
      // A missing color parameter makes parseInt(null) throw NumberFormatException too, so the
      // catch covers both absent and malformed colors.
      Color c = new Color(Integer.parseInt((String) definition.getParameters().get(COLOR_PARAMETER)));
      timeLabel.setForeground(c);
      timeZoneLabel.setForeground(c);
    } catch (NumberFormatException e) {
      if (XTPMain.customer_cd) {
        // Theme colors are copied into plain Color objects because the look and feel replaces
        // UIResource colors on a UI update.
        Color c = UIManager.getColor("XTP.desktopToolbarClockTimeForeground"); //$NON-NLS-1$
        if (c != null) {
          timeLabel.setForeground(new Color(c.getRGB()));
        }
        c = UIManager.getColor("XTP.desktopToolbarClockTimeZoneForeground"); //$NON-NLS-1$
        if (c != null) {
          timeZoneLabel.setForeground(new Color(c.getRGB()));
        }
      }
    }
    // An unknown or unrecognized ID yields GMT from TimeZone.getTimeZone.
    TimeZone tz = TimeZone.getTimeZone((String) definition.getParameters().get(TIME_ZONE_PARAMETER));
    if (tz != null) {
      setTimeZone(tz);
    }
  }

  public DesktopToolbarClock() {
    // Must be set before initComponents, which uses this name as the prefix for the child label
    // names.
    setName(DEFAULT_DEFINITION.getType() + "DesktopToolbar"); //$NON-NLS-1$

    setOpaque(false);
    if (XTPMain.customer_cd) {
      setBorder(new EmptyBorder(0, 1, 0, 1));
    }

    /*
     * remove default mouse handler
     */
    for (MouseListener ml : getMouseListeners()) {
      removeMouseListener(ml);
    }

    /*
     * update vars
     */
    timer = new WallClockSyncedTimer(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        updateTime();
      }
    });
    // Must be set before initComponents, which reads it for the zone label text.
    currentTimeZone = TimeZone.getDefault();
    if (XTPMain.customer_cd) {
      // Pattern comes from the message bundle in this mode; otherwise the locale's default time
      // format is used.
      dateFormat = new SimpleDateFormat(Messages.getString("DesktopToolbarClock.simpleDateFormat")); //$NON-NLS-1$
    } else {
      dateFormat = DateFormat.getTimeInstance();
    }
    dateFormat.setTimeZone(currentTimeZone);

    initComponents();
  }

  @Override
  public boolean isValidateRoot() {
    return true;
  }

  private void initComponents() {
    timeLabel = new JLabel();
    timeLabel.setName(getName() + ".timeLabel"); //$NON-NLS-1$
    Font timeFont = UIManager.getFont("XTP.desktopToolbarClockTimeFont"); //$NON-NLS-1$
    if (timeFont != null) {
      timeLabel.setFont(timeFont);
    } else {
      // Fallback when the theme defines no font: the label's default font in bold at 20 points.
      timeLabel.setFont(timeLabel.getFont().deriveFont(Font.BOLD, 20f));
    }
    timeLabel.setHorizontalAlignment(SwingConstants.CENTER);
    timeLabel.setVerticalAlignment(SwingConstants.CENTER);

    timeZoneLabel = new JLabel(currentTimeZone.getID());
    timeZoneLabel.setName(getName() + ".timeZoneLabel"); //$NON-NLS-1$
    Font timeZoneFont = UIManager.getFont("XTP.desktopToolbarClockTimeZoneFont"); //$NON-NLS-1$
    if (timeZoneFont != null) {
      timeZoneLabel.setFont(timeZoneFont);
    } else {
      timeZoneLabel.setFont(timeZoneLabel.getFont().deriveFont(10f));
    }
    timeZoneLabel.setHorizontalAlignment(SwingConstants.CENTER);

    setLayout(new Lameout().center());
    GBCHelper gbc = new GBCHelper().xy(0, 0).weightx(1).fillH();
    add(timeLabel, gbc);
    add(timeZoneLabel, gbc.addY(1));
  }

  private void updateTime() {
    // Formats the current instant in currentTimeZone; called on each tick, in addNotify and from
    // setTimeZone.
    timeLabel.setText(dateFormat.format(new Date()));
  }

  /**
   * Sets the current time zone of this clock to the given
   * <code>timeZone</code>.
   *
   * @param timeZone time zone to set
   */
  public void setTimeZone(TimeZone timeZone) {
    currentTimeZone = timeZone;
    dateFormat.setTimeZone(timeZone);
    timeZoneLabel.setText(timeZone.getID());
    // Redraws immediately instead of waiting up to a second for the next tick.
    updateTime();
  }

  @Override
  public void addToToolbar(DesktopToolbar toolbar) {
    toolbar.add(this);
  }

  @Override
  public WidthType getWidthType() {
    return WidthType.OWN_WIDTH;
  }

  @Override
  public void addNotify() {
    super.addNotify();
    // Shows the time at once, since the timer's first tick may be up to a second away.
    updateTime();
    timer.start();
  }

  @Override
  public void removeNotify() {
    super.removeNotify();
    // Stops ticking while the clock is not displayable; addNotify restarts it when the clock is
    // shown again.
    timer.stop();
  }

  @Override
  public Dimension getPreferredSize() {
    Dimension preferredSize = super.getPreferredSize();
    // Keeps the layout's height but forces the fixed width.
    preferredSize.width = FIXED_WIDTH;
    return preferredSize;
  }

  @Override
  public Dimension getMinimumSize() {
    return MINIMUM_SIZE;
  }

  @Override
  public Dimension getMaximumSize() {
    return MAXIMUM_SIZE;
  }

  @Override
  public boolean isDragable() {
    return true;
  }

  @Override
  public void attachDndWrapper(DesktopToolbarDnDWrapper dndWrapper) {
    if (dndWrapper != null) {
      // No reference to the created support object is kept here.
      new DesktopToolbarDnDWrapper.ComponentDnDSupport(this, dndWrapper);
    }
  }
}
