/*
 * Provides the common base for the client's windowed views of instruments, orders and accounts:
 * each view is a NiftyWindowPane described by a Description, which holds its id, name key, flags,
 * filter and style types, and can construct it reflectively. The constructor builds the title
 * component and a wrapper panel. That panel later hosts the optional order-entry line, info pane,
 * inline filter panel and progress bar. The constructor also registers drag-and-drop import
 * flavours and binds F11. Filter, style, range, period, account, instrument/exchange lookup and
 * colour group each change through a setter that calls an overridable hook and then fires a named
 * property change. loadSettings and saveSettings round-trip this state through a UElement tree,
 * and windowClosed undoes the listener registrations made along the way.
 */
package de.lorvivia.xtpclient;

import com.ibm.icu.text.MessageFormat;

import de.lorvivia.clienttoolkit.MousePopupAdapter;
import de.lorvivia.clienttoolkit.Util;
import de.lorvivia.clienttoolkit.XTPSkin;
import de.lorvivia.clienttoolkit.cdprintdialog.CDPrintDialog;
import de.lorvivia.clienttoolkit.dnd.DataFlavorWrapper;
import de.lorvivia.clienttoolkit.dnd.DefaultTransferHandler;
import de.lorvivia.clienttoolkit.dnd.DnDSupport;
import de.lorvivia.clienttoolkit.dnd.DropLocationVisualizer;
import de.lorvivia.clienttoolkit.paintsource.PaintSource;
import de.lorvivia.clienttoolkit.plaf.sion.SionUtilities;
import de.lorvivia.clienttoolkit.print.PrintableTable;
import de.lorvivia.clienttoolkit.table.GeneralTable;
import de.lorvivia.clienttoolkit.table.GeneralTableModel;
import de.lorvivia.clienttoolkit.table.rowsorter.GeneralRowSorter;
import de.lorvivia.niftywindow.NiftyOptionPane;
import de.lorvivia.niftywindow.NiftyWindow;
import de.lorvivia.niftywindow.NiftyWindowPane;
import de.lorvivia.toolkit.UElement;
import de.lorvivia.toolkit.UNodeList;
import de.lorvivia.toolkit.history.AbsoluteHistoryRange;
import de.lorvivia.toolkit.history.HistTick;
import de.lorvivia.toolkit.history.HistoryPeriod;
import de.lorvivia.toolkit.history.HistoryRange;
import de.lorvivia.xtpclient.filter.CompositeFilter;
import de.lorvivia.xtpclient.filter.CompositeOrderFilterer;
import de.lorvivia.xtpclient.filter.Filter;
import de.lorvivia.xtpclient.filter.FilterAccount;
import de.lorvivia.xtpclient.filter.FilterInstrument;
import de.lorvivia.xtpclient.hotkey.ViewDescriptionHotkeyDefinition;
import de.lorvivia.xtpclient.layout.ViewWrapperLayout;
import de.lorvivia.xtpclient.lookup.SwingInstrumentExchangeLookup;
import de.lorvivia.xtpclient.lookup.SwingInstrumentLookup;
import de.lorvivia.xtpclient.orderentry.OrderAccountCombo;
import de.lorvivia.xtpclient.orders.Order;
import de.lorvivia.xtpclient.progressindicator.ProgressBarIndicator;
import de.lorvivia.xtpclient.progressindicator.ProgressIndicator;
import de.lorvivia.xtpclient.progressindicator.WindowTitleIconProgressIndicator;
import de.lorvivia.xtpclient.worksheet.XTPWorksheet;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.HeadlessException;
import java.awt.Rectangle;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyVetoException;
import java.lang.reflect.Constructor;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.Icon;
import javax.swing.JMenu;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.LookAndFeel;
import javax.swing.RepaintManager;
import javax.swing.SwingUtilities;
import javax.swing.TransferHandler;
import javax.swing.UIManager;

/**
 * Subclasses supply content by overriding getStyledTable, the empty hooks such as filterChanged,
 * rangeChanged and accountChanged, and the hotkey request methods. The base class owns the wrapper
 * panel, the progress display and settings persistence.
 */
public class XTPView extends NiftyWindowPane implements Printable, Filter.FilterListener {

    private static final Logger logger = Logger.getLogger(XTPView.class.getName());

    /**
     * Element and attribute names of the settings tree that saveSettings writes and loadSettings
     * reads back. Changing any of these strings stops previously saved settings from being found.
     */
    public static final String VIEW_EL = "view";
    public static final String VIEW_TYPE_ATTR = "type";
    private static final String VIEW_CONTAINER_TYPE_ATTR = "containerType";
    private static final String VIEW_INFO_SHOWN_ATTR = "infoShown";
    private static final String VIEW_COMPACT_ATTR = "compact";
    private static final String VIEW_FILTER_INLINE_ATTR = "filterInline";
    private static final String VIEW_ORDER_LINE_SHOWN_ATTR = "orderLineShown";
    private static final String VIEW_ACCOUNT_FILTER_OVERRIDDEN_ATTR = "accountFilterOverridden";
    private static final String VIEW_COLOUR_GROUP_ATTR = "colourGroup";
    private static final String VIEW_STYLE_EL = "style";
    private static final String VIEW_STYLE_TYPE_ATTR = "type";
    private static final String VIEW_STYLE_NAME_ATTR = "name";
    protected static final String VIEW_STYLE_NEW_ATTR = "new";
    private static final String FILTERS_FILTER_EL = "filter";
    private static final String FILTERS_FILTER_NAME_ATTR = "name";
    private static final String FILTERS_FILTER_TYPE_ATTR = "type";
    private static final String FILTERS_FILTER_NEW_ATTR = "new";
    protected static final String VIEW_CONTRACT_EL = "contract";
    private static final String VIEW_CONTRACT_CONTRACT_ATTR = "contract";
    private static final String VIEW_SEARCH_EL = "search";
    private static final String VIEW_SEARCH_REQUEST_ATTR = "request";
    private static final String VIEW_ACCOUNT_EL = "account";
    private static final String VIEW_ACCOUNT_ACCOUNT_ATTR = "account";
    private static final String VIEW_PERIOD_EL = "period";
    private static final String VIEW_RANGE_EL = "range";
    private static final String VIEW_COLUMNS_EL = "columns";
    private static final String VIEW_COLUMNS_FROM_VIEW_ATTR = "fromView";
    private static final String VIEW_ORDER_ENTRY_EL = "orderEntry";
    protected static final String VIEW_SPLIT_EL = "split";
    protected static final String VIEW_SPLIT_DIVIDER_ATTR = "divider";
    protected static final String VIEW_SPLIT_DIVIDER2_ATTR = "divider2";
    private static final String VIEW_SCALE_ATTR = "scale";

    /**
     * Property names passed to firePropertyChange by the setters below.
     * AccountSyncPropertyChangeHandler, for example, subscribes by ACCOUNT_PROPERTY.
     */
    public static final String FILTER_PROPERTY = "filter";
    public static final String STYLE_PROPERTY = "style";
    public static final String RANGE_PROPERTY = "range";
    public static final String PERIOD_PROPERTY = "period";
    public static final String COLOUR_GROUP_PROPERTY = "colourGroup";
    public static final String INSTRUMENTEXCHANGELOOKUP_PROPERTY = "instrumentExchangeLookup";
    public static final String ACCOUNT_PROPERTY = "account";
    public static final String ACCOUNT_FILTER_OVERRIDDEN_PROPERTY = "accountFilterOverridden";
    public static final String INFOSHOWN_PROPERTY = "infoShown";
    public static final String TITLECOMPONENT_INLINE_PROPERTY = "titleComponentInline";
    public static final String COMPACT_PROPERTY = "compact";
    public static final String DROP_TARGET_PROPERTY = "dropTarget";

    /**
     * Modes for setProgressShown, as interpreted by updateProgress. NEVER hides the indicator and
     * drops it, ALWAYS shows it, and WHENINPROGRESS shows it only while a job runs or an error is
     * set.
     */
    public static final int PROGRESSSHOWN_NEVER = 0;
    public static final int PROGRESSSHOWN_WHENINPROGRESS = 1;
    public static final int PROGRESSSHOWN_ALWAYS = 2;

    /**
     * Scale between fractional progress and indicator units: setJobProgress(0.25) sets the value
     * 2500. The same number is the maximum in indeterminate mode and the range of
     * StandardViewProgressIndicator.
     */
    private static final int PROGRESS_MULT = 10000;

    /**
     * Shows the warning only when more than five views are about to open, so a count of 6 asks and
     * a count of 5 returns at once. Without a dialog it returns OK_OPTION, which has the same
     * value as YES_OPTION, so a caller testing for YES passes in both paths.
     */
    public static int showFloodViewOpeningProtectionDialog(int viewCount) {
        if (viewCount > 5) {
            return NiftyOptionPane.showConfirmDialog(XTPEnvironment.findActiveFrame(),
                    "<html><table><tr><td align=center>"
                    + MessageFormat.format(Messages.getString("XTPView.floodViewOpeningProtectionDialogFormat"),
                            viewCount)
                    + "</td></tr></table><html>",
                    Messages.getString("XTPView.floodViewOpeningProtectionDialogTitle"), JOptionPane.YES_NO_OPTION,
                    JOptionPane.WARNING_MESSAGE, null, "floodViewOpeningProtectionDialog");
        } else {
            return JOptionPane.OK_OPTION;
        }
    }

    /**
     * Null account name or headline become empty strings, so the three header parts can always be
     * concatenated. The concatenation is used as one MessageFormat pattern for the page header.
     */
    public static void printTable(GeneralTable table, JTable.PrintMode printMode, String accountName, String headline) {
        if (accountName == null)
            accountName = "";
        if (headline == null)
            headline = "";

        String account = PrintableTable.formatHeaderText(accountName, PrintableTable.HEADER_TYPE.TOPLEFT);
        String date = PrintableTable.formatHeaderText(DateFormat.getDateTimeInstance().format(new Date()),
                PrintableTable.HEADER_TYPE.TOPRIGHT);
        headline = PrintableTable.formatHeaderText(headline, PrintableTable.HEADER_TYPE.HEADLINE);
        java.text.MessageFormat headerFormat = new java.text.MessageFormat(account + date + headline);
        // JTable printing substitutes the page number for {0}, so page 3 gets the footer "- 3 -".
        java.text.MessageFormat footerFormat = new java.text.MessageFormat("- {0} -");

        // With customer_cd the table's Printable goes to CDPrintDialog. Otherwise JTable.print
        // shows the standard print dialog and runs interactively. Headless and printer failures
        // are only logged at WARNING, never rethrown to the caller.
        if (XTPMain.customer_cd) {
            Printable printable = table.getPrintable(printMode, headerFormat, footerFormat);
            CDPrintDialog.show(table, printable);
        } else {
            try {
                table.print(printMode, headerFormat, footerFormat, true, null, true);
            } catch (HeadlessException ex) {
                logger.log(Level.WARNING, "THROW", ex);
            } catch (PrinterException ex) {
                logger.log(Level.WARNING, "THROW", ex);
            }
        }
    }

    /**
     * Metadata for one kind of view. Every field is fixed at construction except the two icons,
     * which are cached on first use.
     */
    public static final class Description<T extends XTPView> {

        // View ID, also used for icon names and to load/save settings
        private final String id;

        // Message key for the view name
        private final String nameKey;

        // Class implementing behaviour, must extend/implement XTPView
        private final Class<T> viewClass;

        // Flags
        public enum Flag {
            HAS_INSTRUMENTEXCHANGE,
            HAS_RANGE,
            HAS_PERIOD,
            HAS_SEARCH,
            HAS_ACCOUNT,
            HAS_COLOUR_GROUP,
            /**
             * OEPROHIBIT is read by isOrderEntryProhibited; the other flags are read through the
             * is/has accessors below or directly through isFlagSet.
             */
            OEPROHIBIT,
            HAS_ACCOUNT_FILTER_OVERRIDE,
            REQUIRES_ACCOUNT,
            REQUIRES_EXPLICIT_ENABLE,
            PROHIBITS_USER_CREATION,
            INSTRUMENT_EXCHANGE_HIDDEN,
            COMPACTABLE
        }

        /**
         * Stored as passed in and may be null; isFlagSet then reports every flag as unset.
         */
        private final Set<Flag> flags;

        // Filter type of the view (null if no filter)
        private final String filterType;

        // Style type of the view (null if no style)
        private final String styleType;

        /**
         * View-specific hotkey definition.
         */
        private final ViewDescriptionHotkeyDefinition hkDef;

        // Lazily created icons
        private Icon activeIcon;
        private Icon inactiveIcon;

        /**
         * Shorter constructors pass null for the filter type, style type and default hotkey, so
         * such views get no filter or style handling and no default key.
         */
        public Description(String id, String nameKey, Class<T> viewClass, Set<Flag> flags) {
            this(id, nameKey, viewClass, flags, null, null, null);
        }

        public Description(String id, String nameKey, Class<T> viewClass, Set<Flag> flags, String filterType,
                String styleType) {
            this(id, nameKey, viewClass, flags, filterType, styleType, null);
        }

        public Description(String id, String nameKey, Class<T> viewClass, Set<Flag> flags, String filterType,
                String styleType, KeyStroke defaultHotkey) {
            this.id = id;
            this.nameKey = nameKey;
            this.viewClass = viewClass;
            this.flags = flags;
            this.filterType = filterType;
            this.styleType = styleType;
            // The hotkey definition gets the name id + "View", the same string the XTPView
            // constructor gives the pane through setName.
            hkDef = new ViewDescriptionHotkeyDefinition(this, id + "View", defaultHotkey);
        }

        public String getID() {
            return id;
        }

        /**
         * The name is looked up through Messages on every call rather than stored.
         */
        public String getName() {
            return Messages.getString(nameKey);
        }

        public boolean isFlagSet(Flag flag) {
            return flags != null && flags.contains(flag);
        }

        /**
         * Views with the instrument/exchange flag always count as having a colour group, even
         * without HAS_COLOUR_GROUP.
         */
        public boolean hasColourGroup() {
            return hasInstrumentExchange() || isFlagSet(Flag.HAS_COLOUR_GROUP);
        }

        public boolean hasInstrumentExchange() {
            return isFlagSet(Flag.HAS_INSTRUMENTEXCHANGE);
        }

        /**
         * Hide the instrument/exchange selector from the titlebar.
         */
        public boolean isInstrumentExchangeHidden() {
            return isFlagSet(Flag.INSTRUMENT_EXCHANGE_HIDDEN);
        }

        public boolean isRanged() {
            return isFlagSet(Flag.HAS_RANGE);
        }

        /**
         * A ranged view's range is editable only if XTPMain also allows it. installDnD and
         * saveSettings test this method, not isRanged, so a non-editable ranged view neither
         * accepts range drops nor saves its range.
         */
        public boolean isRangeEditable() {
            return isFlagSet(Flag.HAS_RANGE) && XTPMain.isViewRangeEditable(this, true);
        }

        public boolean isPeriodic() {
            return isFlagSet(Flag.HAS_PERIOD);
        }

        public boolean isSearched() {
            return isFlagSet(Flag.HAS_SEARCH);
        }

        public boolean isAccounted() {
            return isFlagSet(Flag.HAS_ACCOUNT);
        }

        public boolean isAccountFilterOverridable() {
            return isFlagSet(Flag.HAS_ACCOUNT_FILTER_OVERRIDE);
        }

        public boolean isOrderEntryProhibited() {
            return isFlagSet(Flag.OEPROHIBIT);
        }

        public boolean isCompactable() {
            return isFlagSet(Flag.COMPACTABLE);
        }

        public String getFilterType() {
            return filterType;
        }

        public String getStyleType() {
            return styleType;
        }

        public ViewDescriptionHotkeyDefinition getHotkeyDefinition() {
            return hkDef;
        }

        /**
         * The view class needs a public constructor taking (XTPEnvironment, UElement). A missing
         * constructor or any exception thrown while constructing is logged, and null is returned,
         * so callers must check the result.
         */
        public T create(XTPEnvironment environment, UElement settingsEl) {
            try {
                Constructor<T> constructor = viewClass.getConstructor(XTPEnvironment.class, UElement.class);
                return constructor.newInstance(environment, settingsEl);
            } catch (Exception e) {
                logger.log(Level.WARNING, "THROW", e);
            }
            return null;
        }

        /**
         * Caches the small ROLLOVER icon. If getIcon finds nothing, the field stays null and the
         * lookup runs again on the next call.
         */
        public Icon getActiveIcon() {
            if (activeIcon == null) {
                activeIcon = getIcon(false, XTPSkin.ButtonState.ROLLOVER);
            }
            return activeIcon;
        }

        public Icon getInactiveIcon() {
            if (inactiveIcon == null) {
                inactiveIcon = getIcon(false, XTPSkin.ButtonState.NORMAL);
            }
            return inactiveIcon;
        }

        /**
         * The skin key is "winicon_" + id + optional "_large" + state suffix. For id "quote",
         * large and PRESSED, that gives "winicon_quote_large_pressed". NORMAL and any other state
         * add no suffix.
         */
        public Icon getIcon(boolean large, XTPSkin.ButtonState buttonState) {
            String largeExtra = large ? "_large" : "";
            String extra = "";
            switch (buttonState) {
            case PRESSED:
                extra += "_pressed";
                break;
            case ROLLOVER:
                extra += "_rollover";
                break;
            default:
            }
            // try with svg-icons first
            Icon icon = XTPSkin.getInstance().getIcon("winicon_" + id + largeExtra + extra,
                    large ? XTPSkin.DEFAULT_LARGE_SVG_ICON_SIZE : XTPSkin.DEFAULT_SVG_ICON_SIZE);
            // fall back to the icon without the large suffix
            if (icon == null && large) {
                icon = XTPSkin.getInstance().getIcon("winicon_" + id + extra, new Dimension(30, 30));
            }
            return icon;
        }
    }

    /**
     * Registered on the environment only by views whose description has a filter type. Only the
     * "filters" property matters: it makes the view resolve its named filter again.
     */
    private class EnvironmentPropertyChangeHandler implements PropertyChangeListener {
        @Override
        public void propertyChange(PropertyChangeEvent evt) {
            if ("filters".equals(evt.getPropertyName())) {
                checkFilterReplaced();
            }
        }
    }

    /**
     * Ignores events from any worksheet other than the current one and any property other than
     * "alive". A dead worksheet is then dropped through setWorksheet(null).
     */
    private class WorksheetChangeHandler implements PropertyChangeListener {
        @Override
        public void propertyChange(PropertyChangeEvent e) {
            if (e.getSource() == worksheet && "alive".equals(e.getPropertyName())) {
                checkWorksheetDied();
            }
        }
    }

    /**
     * Counts nested begin/end calls so that overlapping jobs appear as one. Counting is
     * synchronized and every UI update is posted with invokeLater, so these callbacks may arrive
     * off the Swing thread.
     */
    public class DatastateHandler implements DatastateListener {

        private int runningCount;

        /**
         * A duration of 0 puts the indicator into indeterminate mode (see setJobDuration) and
         * clears any error left from the previous run.
         */
        private final Runnable beginRun = new Runnable() {
            @Override
            public void run() {
                setJobDuration(0);
                setJobError(null);
            }
        };

        /**
         * Duration -1 means no job: isInProgress turns false and updateProgress may hide the
         * indicator.
         */
        private final Runnable endRun = new Runnable() {
            @Override
            public void run() {
                setJobDuration(-1);
            }
        };

        @Override
        public synchronized void datastateBeginChange() {
            // Post-increment means only the 0 to 1 step posts beginRun. A second begin while one
            // is running (1 to 2) posts nothing.
            if (runningCount++ == 0) {
                SwingUtilities.invokeLater(beginRun);
            }
        }

        @Override
        public void datastateProgress(final double progress) {
            // Each report posts its own Runnable with the value captured, so progress updates
            // reach the indicator in the order they were posted.
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    setJobProgress(progress);
                }
            });
        }

        @Override
        public synchronized void datastateEndChange() {
            // Pre-decrement means only reaching 0 posts endRun. Ending one of two jobs (2 to 1)
            // leaves the indicator running.
            if (--runningCount == 0) {
                SwingUtilities.invokeLater(endRun);
            }
        }

        @Override
        public void datastateError(final String errorText) {
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    setJobError(errorText);
                }
            });
        }
    }

    /**
     * Keeps the view's account and the order-entry panel's account combo in step, except while the
     * panel holds an order.
     */
    private class AccountSyncPropertyChangeHandler implements PropertyChangeListener {
        // Avoid reentrancy issues: a property change received while
        // handling a property change is ignored.
        private boolean noSync;

        private OrderEntryPanel oep;
        private OrderAccountCombo oepAccountCombo;

        /**
         * Create an account-sync property change handler that keeps the account of
         * the oep and the view synchronized
         *
         */
        public AccountSyncPropertyChangeHandler(OrderEntryPanel oep) {
            this.oep = oep;
            oepAccountCombo = oep.getAccountPicker();
            // Registers on three sources: the view's account property, the panel's "order"
            // property and the combo's account property. The registrations keep the handler
            // reachable, so createOrderLine does not need to store it.
            XTPView.this.addPropertyChangeListener(ACCOUNT_PROPERTY, this);
            oep.addPropertyChangeListener("order", this);
            oepAccountCombo.addPropertyChangeListener(ACCOUNT_PROPERTY, this);
        }

        @Override
        public void propertyChange(PropertyChangeEvent evt) {
            if (noSync)
                return;
            // Setting the account on one side fires back into this handler. The flag makes those
            // nested events return at once, and the finally block clears it even if a setter
            // throws.
            noSync = true;
            try {
                if (evt.getSource() == oepAccountCombo) {
                    if (ACCOUNT_PROPERTY.equals(evt.getPropertyName())) {
                        // A user change in the combo moves the view to that account. While an
                        // order is loaded, the view takes the order's account instead.
                        if (oep.getOrder() == null) {
                            XTPView.this.setAccount(oepAccountCombo.getAccount());
                        } else {
                            XTPView.this.setAccount(oep.getOrder().getAccount());
                        }
                    }
                } else if (evt.getSource() == oep) {
                    if ("order".equals(evt.getPropertyName())) {
                        // Reacts only when an order is cleared (the old value is non-null and the
                        // panel now holds no order). It then resets the combo to the view's
                        // account; loading an order leaves the combo alone.
                        if (evt.getOldValue() != null) {
                            if (oep.getOrder() == null) {
                                oepAccountCombo.setAccount(XTPView.this.getAccount());
                            }
                        }
                    }

                } else if (evt.getSource() == XTPView.this) {
                    if (XTPView.ACCOUNT_PROPERTY.equals(evt.getPropertyName())) {
                        // A new view account reaches the combo only when no order is being edited,
                        // so an open order keeps its own account.
                        if (oep.getOrder() == null) {
                            oepAccountCombo.setAccount(XTPView.this.getAccount());
                        }
                    }

                }
            } finally {
                noSync = false;
            }

        }
    }

    /**
     * Progress bar placed in the wrapper panel. Having a parent counts as visible, so repeated
     * showProgress or hideProgress calls change nothing.
     */
    private class StandardViewProgressIndicator extends ProgressBarIndicator {

        public StandardViewProgressIndicator(int min, int max) {
            super(min, max);
        }

        @Override
        public boolean isProgressVisible() {
            return getParent() != null;
        }

        @Override
        public void showProgress() {
            if (isProgressVisible()) {
                return;
            }
            // The wrapper panel may not exist yet when the first job starts, so it is installed
            // before the bar is added.
            installWrapperPanel();
            wrapperPanel.add(this);
            wrapperPanel.revalidate();
        }

        @Override
        public void hideProgress() {
            if (isProgressVisible()) {
                wrapperPanel.remove(this);
                wrapperPanel.revalidate();
            }
        }

    }

    private final Description<?> description;

    /**
     * Notified in the order listeners were added. A listener added twice is called twice, and
     * remove takes out one occurrence.
     */
    private WorksheetChangeHandler worksheetChangeHandler = new WorksheetChangeHandler();
    private List<OEPChangeListener> oepChangeListener = new ArrayList<>();

    /**
     * One listener instance is added to and removed from the colour group by addNotify,
     * removeNotify, setColourGroup and loadSettings, so each removal matches an earlier add.
     */
    private ColourGroup.ColourGroupListener colourGroupListener = new ColourGroup.ColourGroupListener() {
        // When a lookup changed, sync
        @Override
        public void lookupsChanged(SwingInstrumentExchangeLookup instrumentExchangeLookup,
                SwingInstrumentLookup instrumentLookup) {
            syncFromColourGroup();
        }
    };

    /**
     * Created in the constructor only when the description has a filter type. Otherwise it stays
     * null, and windowClosed then has nothing to remove.
     */
    private EnvironmentPropertyChangeHandler environmentPropertyChangeHandler;

    private XTPWorksheet worksheet;

    // Infrastructure fields
    // Environment-created and assigned filter
    protected Filter filter;

    // Wraps the view together with its additional panels
    protected JPanel wrapperPanel = null;

    // "Scratch" filter for use if no filter present
    // or if overridden by view instance
    protected Filter newFilter;

    // "Scratch" style for use if no style present
    // or if overridden by view instance
    protected Style newStyle;

    /**
     * Final and shared with helpers such as OrderEntryPanel, InfoPane and the defaults store.
     */
    protected final XTPEnvironment environment;
    /**
     * Created on the first request to show it and kept after hiding, so its state survives
     * toggling. Stays null when order lines are disabled or the account manager is accountless.
     */
    protected OrderEntryPanel orderLine = null;
    protected boolean orderLineShown;
    protected InfoPane infoPanel = null;
    protected boolean infoShown;
    protected ProgressIndicator progressIndicator;
    /**
     * -1 means no job, 0 an indeterminate job, and a positive value the indicator maximum (see
     * setJobDuration).
     */
    protected int jobDuration = -1;
    /**
     * Compared by reference in setJobError; a non-null value keeps the indicator shown under
     * WHENINPROGRESS.
     */
    protected String jobError = null;
    protected int progressShown = PROGRESSSHOWN_WHENINPROGRESS;
    protected FilterPanel filterPanel;
    protected boolean filterInline;

    // The range of history displayed in this view
    protected HistoryRange range;

    protected HistoryPeriod period;

    protected ColourGroup colourGroup;

    // Guards against reentrant updates of the instrument/exchange lookup
    protected boolean instrumentExchangeLookupUpdating;
    /**
     * Mirrored into the info pane and the colour group by setInstrumentExchangeLookup.
     */
    protected SwingInstrumentExchangeLookup instrumentExchangeLookup;
    protected Account account;
    /**
     * While true, setAccount calls filterChanged with CHANGETYPE_REPLACEMENT and refreshes the
     * inline filter panel; createOverriddenOrderFilterer builds an account-restricted order
     * filterer.
     */
    protected boolean accountFilterOverridden;
    /**
     * When set, this view forwards order-line handling to the other view. setOrderLineShown(true),
     * getOrderLine and getWorksheet delegate to it, and this view never builds its own order line.
     */
    private XTPView viewForOEP;

    /**
     * Turns false once a background paint source is installed. Filter panels created later copy
     * this value as their opacity.
     */
    private boolean childrenOpaque = true;

    private XTPTitleComponent tbmxTitleComponent;
    protected boolean titleComponentInline;
    /**
     * While true, the inline filter panel, info pane and inline title component are hidden
     * regardless of their own flags; turning it off restores them.
     */
    private boolean compact;

    public XTPView(XTPEnvironment environment, Description<?> description) {
        super();
        // Checked only when assertions are enabled. Without them, a null description fails at the
        // next line.
        assert description != null;
        this.environment = environment;
        this.description = description;

        this.setName(description.getID() + "View");

        // An override of createTBMXTitleComponent runs here, before any subclass field
        // initialisers, so it must not depend on subclass fields.
        tbmxTitleComponent = createTBMXTitleComponent();
        if (tbmxTitleComponent != null) {
            // With customer_cd the full title component sits inline in the wrapper panel, and the
            // window title gets a second XTPTitleComponent. That second component carries only the
            // colour group picker (when the description has one), the settings button, the scale
            // buttons and the compact toggle.
            if (XTPMain.customer_cd) {
                installWrapperPanel();
                wrapperPanel.add(tbmxTitleComponent);
                setTitleComponentInline(true);
                XTPTitleComponent zoomOnlyTitleComponent = new XTPTitleComponent(this, true);
                if (description.hasColourGroup())
                    zoomOnlyTitleComponent.addColourGroupPicker();
                zoomOnlyTitleComponent.addViewSettingsButton();
                zoomOnlyTitleComponent.addScaleButtons();
                if (description.isCompactable())
                    zoomOnlyTitleComponent.addCompactToggleButton();
                setTitleComponent(zoomOnlyTitleComponent);
            } else {
                tbmxTitleComponent.addScaleButtons();
                setTitleComponent(tbmxTitleComponent);
            }
        }

        setActiveIcon(description.getActiveIcon());
        setInactiveIcon(description.getInactiveIcon());
        setShortTitle(description.getName());
        setTitle(description.getName());

        // Also reached in the customer_cd branch; installWrapperPanel creates the panel only once,
        // so calling it again is harmless.
        installWrapperPanel();

        /* Hook up environment listener to update from filter replacement */
        if (description.getFilterType() != null) {
            if (environmentPropertyChangeHandler == null) {
                environmentPropertyChangeHandler = new EnvironmentPropertyChangeHandler();
            }
            getEnvironment().addPropertyChangeListener(environmentPropertyChangeHandler);
        }

        installDnD();
        // F11 toggles the view between its place and full screen
        activeMaximumWindowAction();

        // Install a border
        LookAndFeel.installBorder(this, "tbmx.view.border");
        installBackgroundPaintSource(SionUtilities.getPaintSource("tbmx.view.backgroundPaintSource"));
    }

    /**
     * Builds two actions that each ask for confirmation, using the localized confirm label as the
     * first of two options. Reset runs through invokeLater after the dialog returns; storing
     * defaults runs immediately.
     */
    protected JPopupMenu createSettingsPopup() {
        JPopupMenu popupMenu = new JPopupMenu();
        final String[] confirmationDialogOptions = { Messages.getString("XTPTitleComponent.confirmActionName"),
                UIManager.getString("OptionPane.cancelButtonText") };
        Action action = new AbstractAction(Messages.getString("XTPTitleComponent.resetSettingsToDefaultsActionName")) {

            @Override
            public void actionPerformed(ActionEvent e) {
                int res = NiftyOptionPane.showOptionDialog(XTPView.this,
                        Messages.getString("XTPTitleComponent.resetSettingsToDefaultsDialogText"),
                        Messages.getString("XTPTitleComponent.resetSettingsToDefaultsDialogTitle"),
                        JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE, null, confirmationDialogOptions,
                        null, "confirmResettingViewSettingsToDefaults");
                if (res == JOptionPane.OK_OPTION) {
                    SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            // A null element makes loadSettings take the stored defaults, so reset
                            // goes through the same path as loading.
                            getEnvironment().getViewDefaultsSettings().restoreViewSettingsFromDefaults(XTPView.this);
                        }
                    });
                }
            }
        };
        popupMenu.add(action);
        action = new AbstractAction(Messages.getString("XTPTitleComponent.storeDefaultSettingsActionName")) {

            @Override
            public void actionPerformed(ActionEvent e) {
                int res = NiftyOptionPane.showOptionDialog(XTPView.this,
                        Messages.getString("XTPTitleComponent.storeDefaultSettingsDialogText"),
                        Messages.getString("XTPTitleComponent.storeDefaultSettingsDialogTitle"),
                        JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE, null, confirmationDialogOptions,
                        null, "confirmStoringDefaultSettings");
                if (res == JOptionPane.OK_OPTION) {
                    getEnvironment().getViewDefaultsSettings().saveViewSettingsAsDefaults(XTPView.this);
                }
            }
        };
        popupMenu.add(action);
        return popupMenu;
    }

    /**
     * Returns null unless the filter is a CompositeFilter whose "instrument" sub-filter exists and
     * is user-editable. The cast assumes a sub-filter of that name is a FilterInstrument. A null
     * filter fails the instanceof test.
     */
    private FilterInstrument getEditableInstrumentFilter() {
        if (!(getFilter() instanceof CompositeFilter)) {
            return null;
        }
        final FilterInstrument instrumentFilter = (FilterInstrument) ((CompositeFilter) getFilter())
                .getSubFilter("instrument");
        return instrumentFilter != null && instrumentFilter.isUserEditable() ? instrumentFilter : null;
    }

    /**
     * Returns whether the lookup was applied. A view with the instrument/exchange flag takes the
     * whole lookup unless it is not modifiable. Any other view can only narrow an editable
     * instrument filter: a lookup naming instrument X makes the filter accept X alone. A lookup
     * without an instrument returns false.
     */
    private boolean handleInstrumentExchangeLookup(SwingInstrumentExchangeLookup lookup) {
        if (description.hasInstrumentExchange()) {
            if (!isInstrumentExchangeModifiable()) {
                return false;
            }
            setInstrumentExchangeLookup(lookup);
            return true;
        } else {
            final FilterInstrument instrumentFilter = getEditableInstrumentFilter();
            if (lookup.getInstrument() != null && instrumentFilter != null) {
                instrumentFilter.rejectAllInstruments();
                instrumentFilter.acceptInstrument(lookup.getInstrument());
                return true;
            }
        }
        return false;
    }

    /**
     * The import flavours follow the description flags, so each view accepts only what it can
     * apply. A QuoteView also accepts quote-table and quote-sheet data.
     */
    private void installDnD() {
        final List<DataFlavorWrapper> importFlavors = new ArrayList<>();

        // Create the list of data flavors the view can import,
        // based on the type of view and its components
        if (description.hasInstrumentExchange()) {
            importFlavors.add(INSTRUMENT_EXCHANGE_FLAVOR_WRAPPER);
        }
        if (description.isRangeEditable()) {
            importFlavors.add(HISTORY_RANGE_FLAVOR_WRAPPER);
        }
        if (description.isAccounted()) {
            importFlavors.add(ACCOUNT_FLAVOR_WRAPPER);
        }
        if (description.getStyleType() != null) {
            importFlavors.add(STYLE_FLAVOR_WRAPPER);
        }
        if (description.getFilterType() != null) {
            importFlavors.add(FILTER_FLAVOR_WRAPPER);
        }
        if (this instanceof QuoteView) {
            importFlavors.addAll(QUOTETABLE_FLAVOR_WRAPPERS);
            importFlavors.add(QUOTESHEET_FLAVOR_WRAPPER);
        }

        if (XTPMain.customer_cd) {
            if (this instanceof OrderBookView || this instanceof NewsView) {
                importFlavors.add(INSTRUMENT_EXCHANGE_FLAVOR_WRAPPER);
            }
        }

        // The anonymous handler's state (current drop target and visualizer) belongs to this view
        // and lives as long as the handler.
        setTransferHandler(new DefaultTransferHandler(importFlavors.toArray(new DataFlavorWrapper[0])) {

            // Name of the title-bar picker that matches the hovered flavour. Listeners of
            // DROP_TARGET_PROPERTY receive the old and new names.
            private String currentDropTarget = "";
            private DropLocationVisualizer dlv;

            @Override
            protected boolean canAcceptDrop(TransferHandler.TransferSupport support, DataFlavorWrapper flavor) {
                if (TickerTransferable.SWING_INSTRUMENT_EXCHANGE_LOOKUP_FLAVOR.equals(flavor.getDataFlavor())) {
                    if (!isInstrumentExchangeModifiable()) {
                        return false;
                    }
                }
                if (flavor == STYLE_FLAVOR_WRAPPER || flavor == FILTER_FLAVOR_WRAPPER) {
                    final Transferable transferable = support.getTransferable();
                    final Object data = DnDSupport.getTransferData(transferable, flavor.getDataFlavor());
                    if (data == null) {
                        return false;
                    }
                    if (data instanceof Style) {
                        return ((Style) data).getDescriptor() == XTPView.this.getStyleDescriptor();
                    }
                    if (data instanceof Filter) {
                        return ((Filter) data).getFilterType() == XTPView.this.getFilterType();
                    }
                    return false;
                }
                return true;
            }

            @Override
            protected boolean handleDrop(int dropAction, DataFlavorWrapper flavor, Object data,
                    TransferHandler.DropLocation dropLocation) {
                // For a QuoteView an instrument lookup skips this branch and reaches the generic
                // quote-table import at the end.
                if (TickerTransferable.SWING_INSTRUMENT_EXCHANGE_LOOKUP_FLAVOR.equals(flavor.getDataFlavor())
                        && !(XTPView.this instanceof QuoteView)) {
                    final SwingInstrumentExchangeLookup lookup = (SwingInstrumentExchangeLookup) data;
                    return handleInstrumentExchangeLookup(lookup);
                } else if (XTPRangePicker.HISTORY_RANGE_FLAVOR.equals(flavor.getDataFlavor())) {
                    setRange((HistoryRange) data);
                    return true;
                } else if (XTPTitleComponent.STYLE_FLAVOR.equals(flavor.getDataFlavor())) {
                    final Style style = (Style) data;
                    // COPY copies the dropped style into this view's own scratch style. LINK
                    // shares the dropped style object itself, and any other action is refused.
                    switch (dropAction) {
                    case TransferHandler.COPY: {
                        Style newStyle = XTPView.this.getNewStyle();
                        // setStyle ignores the style that is already current. Clearing first makes
                        // the later setStyle(newStyle) reach the tables and fire STYLE_PROPERTY
                        // even when the scratch style was already applied.
                        setStyle(null);
                        style.copyTo(newStyle);
                        setStyle(newStyle);
                        return true;
                    }
                    case TransferHandler.LINK:
                        setStyle(style);
                        return true;
                    default:
                        return false;
                    }
                } else if (XTPTitleComponent.FILTER_FLAVOR.equals(flavor.getDataFlavor())) {
                    final Filter filter = (Filter) data;
                    switch (dropAction) {
                    case TransferHandler.COPY: {
                        Filter newFilter = XTPView.this.getNewFilter();
                        // Copying the scratch filter onto itself is refused, and false reports
                        // that the drop did nothing.
                        if (filter == newFilter) {
                            return false;
                        }
                        // Cleared for the same reason as the style: setFilter ignores the current
                        // filter, and this ensures filterChanged runs after copyFrom.
                        setFilter(null);
                        newFilter.copyFrom(filter);
                        setFilter(newFilter);
                        return true;
                    }
                    case TransferHandler.LINK:
                        setFilter(filter);
                        return true;
                    default:
                        return false;
                    }
                } else if (OrderAccountCombo.ACCOUNT_FLAVOR.equals(flavor.getDataFlavor())) {
                    setAccount((Account) data);
                    return true;
                } else if (QuoteSheetView.QUOTESHEET_FLAVOR.equals(flavor.getDataFlavor())) {
                    // The cast holds because QUOTESHEET_FLAVOR_WRAPPER is registered only for
                    // QuoteView instances in installDnD.
                    final QuoteSheetModel model = (QuoteSheetModel) data;
                    final QuoteView view = (QuoteView) XTPView.this;
                    switch (dropAction) {
                    case TransferHandler.COPY: {
                        QuoteSheetModel newModel = view.getNewQuoteSheet();
                        if (model == newModel) {
                            return false;
                        }
                        // COPY clones the ticker entries into the view's own new sheet; dropping
                        // that same sheet returns false.
                        model.cloneTickerEntriesTo(newModel);
                        view.setQuoteSheet(newModel);
                        return true;
                    }
                    case TransferHandler.LINK:
                        view.setQuoteSheet(model);
                        return true;
                    default:
                        return false;
                    }
                } else if (XTPView.this instanceof QuoteView) {
                    // Any other flavour on a QuoteView goes to the quote sheet's transfer handler
                    // with row -1.
                    return QuoteSheetModel.QSTransferHandler.doImportData(getStyledTable(), -1, data,
                            flavor.getDataFlavor(), environment);
                }
                return false;
            }

            @Override
            protected void showDropLocation(TransferHandler.DropLocation dropLocation, DataFlavor flavor) {
                final String oldDropTarget = currentDropTarget;
                // Quote sheet views skip this branch. A view with the instrument/exchange flag
                // highlights its contract picker. Other views highlight the instrument picker and
                // also show an indicator over the instrument filter component.
                if (flavor.equals(TickerTransferable.SWING_INSTRUMENT_EXCHANGE_LOOKUP_FLAVOR)
                        && !(XTPView.this instanceof QuoteSheetView)) {
                    if (description.hasInstrumentExchange()) {
                        currentDropTarget = "contractPicker";
                    } else {
                        currentDropTarget = "instrumentPicker";
                        ensureDLV();
                        if (dlv != null) {
                            dlv.showDropLocation();
                        }
                    }
                } else if (flavor.equals(XTPTitleComponent.STYLE_FLAVOR)) {
                    currentDropTarget = "stylePicker";
                } else if (flavor.equals(XTPTitleComponent.FILTER_FLAVOR)) {
                    currentDropTarget = "filterPicker";
                } else if (flavor.equals(XTPRangePicker.HISTORY_RANGE_FLAVOR)) {
                    currentDropTarget = "rangePicker";
                } else if (flavor.equals(OrderAccountCombo.ACCOUNT_FLAVOR)) {
                    currentDropTarget = "accountPicker";
                } else if (flavor.equals(QuoteSheetView.QUOTESHEET_FLAVOR)) {
                    currentDropTarget = "quoteSheetPicker";
                } else if (XTPView.this instanceof QuoteView) {
                    // The quote table draws its own drop indicator. The early return skips the
                    // property change, so no picker is highlighted.
                    currentDropTarget = NAME_QUOTETABLE;
                    ((QuoteView) XTPView.this).showDropAtQuoteTable(true);
                    return;
                } else {
                    currentDropTarget = "";
                }
                // Every value assigned above is a string literal or a constant, which Java
                // interns. Hovering repeatedly over the same target therefore fires no further
                // events.
                if (oldDropTarget != currentDropTarget) {
                    firePropertyChange(DROP_TARGET_PROPERTY, oldDropTarget, currentDropTarget);
                }
            }

            @Override
            public void hideDropLocation() {
                // The two special targets remove their own indicators. Other targets fire a change
                // back to "", and the target is reset for the next drag.
                if (currentDropTarget.equals(NAME_QUOTETABLE)) {
                    ((QuoteView) XTPView.this).showDropAtQuoteTable(false);
                } else if (currentDropTarget.equals(NAME_INSTRUMENT_PICKER)) {
                    if (dlv != null) {
                        dlv.hideDropLocation();
                    }
                } else {
                    firePropertyChange(DROP_TARGET_PROPERTY, currentDropTarget, "");
                }
                currentDropTarget = "";
            }

            // Built once, around the filter panel component that shows the editable instrument
            // filter, and reused for later drags.
            private void ensureDLV() {
                if (dlv != null) {
                    return;
                }
                FilterInstrument instrumentFilter = getEditableInstrumentFilter();
                dlv = new DropLocationVisualizer(filterPanel.getFilterComponent(instrumentFilter));
            }
        });
    }

    public Description<?> getDescription() {
        return this.description;
    }

    public XTPEnvironment getEnvironment() {
        return this.environment;
    }

    /**
     * Default hotkey hooks: no orders and no instrument/exchange. Views that support hotkeys
     * override these.
     */
    public int requestHotkeyOrderCount() {
        return 0;
    }

    public Order requestHotkeyOrder() {
        return null;
    }

    public InstrumentExchange requestHotkeyInstrumentExchange() {
        return null;
    }

    public Order getOrder() {
        return null;
    }

    /**
     * Returns null only for a null description, which the constructor asserts against. Other code
     * still checks tbmxTitleComponent for null in case an override returns none.
     */
    protected XTPTitleComponent createTBMXTitleComponent() {
        if (this.description != null) {
            return new XTPTitleComponent(this);
        }
        return null;
    }

    @Override
    public Container getContentPane() {
        if (wrapperPanel != null) {
            return wrapperPanel;
        }
        return this;
    }

    public void setViewForOEP(XTPView viewForOEP) {
        this.viewForOEP = viewForOEP;
    }

    /**
     * The panel's account is the view's account. If that is null and the view has no account of
     * its own, the default account is used; an accounted view without an account passes null.
     */
    protected OrderEntryPanel createOrderLine() {
        OrderEntryPanel oep = new OrderEntryPanel(getEnvironment(), this);
        oep.setBaseClientSource(getDescription().getID());
        Account acc = getAccount();
        if (acc == null)
            if (!getDescription().isAccounted()) {
                acc = environment.getAccountManager().getDefaultAccount();
            }

        // Use the view's account, else the default account for views without one
        oep.setAccount(acc);

        new AccountSyncPropertyChangeHandler(oep);

        return oep;
    }

    /**
     * Marks children non-opaque so the background shows through them. The paint source is stored
     * as a client property on the outermost panel, the wrapper when it exists, otherwise on the
     * view.
     */
    protected void installBackgroundPaintSource(PaintSource backgroundPaintSource) {
        if (backgroundPaintSource != null) {
            childrenOpaque = false;
            setOpaque(isChildrenOpaque());
            if (this.wrapperPanel != null) {
                this.wrapperPanel.putClientProperty("backgroundPaintSource", backgroundPaintSource);
            } else {
                this.putClientProperty("backgroundPaintSource", backgroundPaintSource);
            }
        }
    }

    protected boolean isChildrenOpaque() {
        return childrenOpaque;
    }

    /**
     * Idempotent: the wrapper is created once with the view as its first child. If the view is
     * already in a window container showing another content pane, the container switches to the
     * wrapper.
     */
    protected void installWrapperPanel() {
        if (wrapperPanel == null) {
            wrapperPanel = new JPanel(new ViewWrapperLayout());
            wrapperPanel.add(this);
        }
        if (windowContainer != null && windowContainer.getContentPane() != getContentPane()) {
            windowContainer.setContentPane(getContentPane());
        }
    }

    /**
     * Bound in the WHEN_IN_FOCUSED_WINDOW input map, so F11 works wherever focus is inside the
     * window. A veto of the state change is swallowed, and open() is called after every successful
     * change.
     */
    protected Action activeMaximumWindowAction() {
        Action action = new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                try {
                    // Container type 1 is taken to MAXIMIZED_BOTH in container 2. From MAXIMIZED_BOTH it goes
                    // back to container 1 and not maximized. Any other state is simply maximized
                    // as MAXIMIZED_BOTH.
                    if (XTPView.this.getWindowContainerType() == 1) {
                        XTPView.this.setWindowContainerType(2);
                        XTPView.this.setMaximized(NiftyWindow.MAXIMIZED_BOTH);
                    } else if (XTPView.this.getMaximized() == NiftyWindow.MAXIMIZED_BOTH) {
                        XTPView.this.setWindowContainerType(1);
                        XTPView.this.setMaximized(NiftyWindow.MAXIMIZED_NONE);
                    } else {
                        XTPView.this.setMaximized(NiftyWindow.MAXIMIZED_BOTH);
                    }
                    XTPView.this.open();
                } catch (PropertyVetoException e1) {
                }
            }
        };
        action.putValue(Action.ACTION_COMMAND_KEY, "Maximum Screen");
        action.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke("F11"));

        // Bind the accelerator to the action
        Object command = action.getValue(Action.ACTION_COMMAND_KEY);
        KeyStroke stroke = (KeyStroke) action.getValue(Action.ACCELERATOR_KEY);
        getInputMap(WHEN_IN_FOCUSED_WINDOW).put(stroke, command);
        ActionMap am = getActionMap();
        am.put(command, action);
        setActionMap(am);
        return action;
    }

    public void setOrderLineShown(boolean orderLineShown) {
        // When order lines are disabled or the account manager is accountless, a request to show
        // only sets the flag. No panel is built and listeners are not told, but saveSettings still
        // stores true.
        if (orderLineShown && (!XTPMain.orderLine_enabled || environment.getAccountManager().isAccountless())) {
            this.orderLineShown = orderLineShown;
            return;
        }
        // Hide requests are ignored when delegating and this view's own flag is never touched, so
        // the delegate's order line stays shown.
        if (viewForOEP != null) {
            if (orderLineShown) {
                viewForOEP.setOrderLineShown(orderLineShown); // recurse using
                                                              // other view
            }
            return;
        }
        if (orderLineShown == this.orderLineShown) {
            return;
        }
        if (orderLineShown) {
            installWrapperPanel();
            // Created once and reused across hide and show, so entered order data survives
            // toggling.
            if (orderLine == null) {
                orderLine = createOrderLine();
            }
            wrapperPanel.add(orderLine);
            wrapperPanel.revalidate();
        } else if (orderLine != null && wrapperPanel != null) {
            wrapperPanel.remove(orderLine);
            wrapperPanel.revalidate();
        }
        this.orderLineShown = orderLineShown;
        this.fireOEPVisibilityChanged(orderLineShown);
    }

    public void addOEPChangeListener(OEPChangeListener listener) {
        oepChangeListener.add(listener);
    }

    public void removeOEPChangeListener(OEPChangeListener listener) {
        oepChangeListener.remove(listener);
    }

    private void fireOEPVisibilityChanged(boolean visibility) {
        for (OEPChangeListener listener : oepChangeListener) {
            listener.visibilityChanged(visibility);
        }
    }

    public boolean isInfoShown() {
        return infoShown;
    }

    public boolean isAccountFilterOverridden() {
        return accountFilterOverridden;
    }

    /**
     * Re-announces the current filter as a replacement so subclasses can re-apply it. The inline
     * panel is refreshed with getInlineFilter, which an override may make depend on the override
     * flag.
     */
    public void setAccountFilterOverridden(boolean accountFilterOverridden) {
        if (accountFilterOverridden == this.accountFilterOverridden) {
            return;
        }
        this.accountFilterOverridden = accountFilterOverridden;
        if (getFilter() != null) {
            filterChanged(getFilter(), Filter.CHANGETYPE_REPLACEMENT);
            if (filterPanel != null) {
                filterPanel.setFilter(getInlineFilter());
            }
        }
        firePropertyChange(ACCOUNT_FILTER_OVERRIDDEN_PROPERTY, !accountFilterOverridden, accountFilterOverridden);
    }

    /**
     * Returns early when the flag is unchanged, so no property change fires for a no-op call.
     */
    public void setInfoShown(boolean infoShown) {
        if (this.infoShown == infoShown) {
            return;
        }
        this.infoShown = infoShown;
        updateInfoShown();
        firePropertyChange(INFOSHOWN_PROPERTY, !infoShown, infoShown);
    }

    /**
     * Compares the wanted state with the actual one (attached or not), so repeated calls are
     * harmless. updateFilterInline and updateTitleComponentInline work the same way. The info pane
     * is created once with the current lookup and kept while removed.
     */
    private void updateInfoShown() {
        final boolean shouldShowInfo = infoShown && !compact;
        final boolean infoAlreadyShown = infoPanel != null && infoPanel.getParent() != null;
        if (shouldShowInfo == infoAlreadyShown) {
            return;
        }
        if (shouldShowInfo) {
            installWrapperPanel();
            if (infoPanel == null) {
                infoPanel = new InfoPane(environment);
                infoPanel.setInstrumentExchangeLookup(instrumentExchangeLookup);
            }
            wrapperPanel.add(infoPanel);
            wrapperPanel.revalidate();
        } else if (infoPanel != null && wrapperPanel != null) {
            wrapperPanel.remove(infoPanel);
            wrapperPanel.revalidate();
        }
    }

    /**
     * Created on first need. Under PROGRESSSHOWN_NEVER updateProgress discards it, so a later call
     * creates a fresh one.
     */
    private void ensureProgress() {
        if (progressIndicator == null) {
            // Customer CD shows progress in the window title icon instead of a progress bar
            progressIndicator = XTPMain.customer_cd ? new WindowTitleIconProgressIndicator(this)
                    : new StandardViewProgressIndicator(0, 10000);
        }
    }

    /**
     * Example: under WHENINPROGRESS with jobDuration -1 and no error, the indicator is hidden but
     * kept. With jobDuration 0 or an error set, it is created if needed and shown.
     */
    private void updateProgress() {
        if (progressShown == PROGRESSSHOWN_ALWAYS) {
            ensureProgress();
            progressIndicator.showProgress();
        } else if (progressShown == PROGRESSSHOWN_NEVER) {
            if (progressIndicator != null) {
                progressIndicator.hideProgress();
                progressIndicator = null;
            }
        } else if (!isInProgress() && !isError()) {
            if (progressIndicator != null) {
                progressIndicator.hideProgress();
            }
        } else {
            // In progress or in error: show the indicator
            ensureProgress();
            progressIndicator.showProgress();
        }
    }

    public boolean isInProgress() {
        return jobDuration >= 0;
    }

    public boolean isError() {
        return jobError != null;
    }

    /**
     * Example: 0 gives value 0, indeterminate, maximum 10000. 250 gives value 0, determinate,
     * maximum 250. -1 leaves value and maximum alone and only turns off indeterminate mode.
     * Nothing happens if the duration is unchanged.
     */
    public void setJobDuration(int jobDuration) {
        if (this.jobDuration != jobDuration) {
            this.jobDuration = jobDuration;
            ensureProgress();
            if (jobDuration >= 0) {
                progressIndicator.setValue(0);
            }
            if (jobDuration == 0) {
                progressIndicator.setIndeterminate(true);
                progressIndicator.setMaximum(PROGRESS_MULT);
            } else {
                progressIndicator.setIndeterminate(false);
                if (jobDuration > 0) {
                    progressIndicator.setMaximum(jobDuration);
                }
            }
            updateProgress();
        }
    }

    /**
     * Takes a fraction: 0.4 becomes 4000. Any report switches the indicator to determinate mode.
     * The value is not clamped.
     */
    public void setJobProgress(double progress) {
        ensureProgress();
        progressIndicator.setIndeterminate(false);
        progressIndicator.setValue((int) (progress * PROGRESS_MULT));
    }

    /**
     * Compared by reference, so an equal but distinct string still updates. A non-null error shows
     * the indicator even with no job running, resets its value to 0 and displays the text; null
     * clears the message. Under NEVER updateProgress drops the indicator, so no message is set.
     */
    public void setJobError(String errorText) {
        if (this.jobError != errorText) {
            this.jobError = errorText;
            ensureProgress();
            updateProgress();
            if (progressIndicator != null) {
                if (errorText != null) {
                    progressIndicator.setValue(0);
                }
                progressIndicator.showMessage(errorText);
            }
        }
    }

    public void setJobCompletion(int jobCompletion) {
        // progressIndicator may be null here, for example while progress is never shown. Unlike
        // the other setters, this method does not call ensureProgress, so nothing is set then.
        if (progressIndicator != null) {
            progressIndicator.setValue(jobCompletion);
        }
    }

    public void setProgressShown(int progressShown) {
        if (progressShown == this.progressShown) {
            return;
        }
        // Only a real change re-evaluates visibility through updateProgress.
        this.progressShown = progressShown;
        updateProgress();
    }

    public void toggleOrderEntry() {
        setOrderLineShown(!orderLineShown);
    }

    /**
     * May return null: the flag can be set without a panel when order lines are unavailable. With
     * viewForOEP set, it returns the other view's line.
     */
    public OrderEntryPanel ensureOrderLine() {
        setOrderLineShown(true);
        return getOrderLine();
    }

    public OrderEntryPanel getOrderLine() {
        if (viewForOEP != null) {
            return viewForOEP.getOrderLine();
        } else {
            return orderLine;
        }
    }

    public XTPTitleComponent getTBMXTitleComponent() {
        return tbmxTitleComponent;
    }

    /**
     * The view's own scratch filter is never replaced. A named filter is looked up again by type
     * and name. If it is gone, the view falls back to its scratch filter. If another object now
     * carries that name, the view switches to it. The boolean result is not used by the
     * environment handler.
     */
    private boolean checkFilterReplaced() {
        Filter ourFilter = getFilter();
        if (ourFilter == null) {
            return false;
        }

        // new filter is the filter
        if (ourFilter == getNewFilter()) {
            return false;
        }

        Filter replacementFilter = getEnvironment().findFilter(ourFilter.getFilterType(),
                ourFilter.getFilterName());
        if (replacementFilter == null) {
            replacementFilter = getNewFilter();
        }
        if (replacementFilter != ourFilter) {
            setFilter(replacementFilter);
            return true;
        }
        return false;
    }

    private void checkWorksheetDied() {
        if (this.worksheet != null) {
            if (!this.worksheet.isAlive()) {
                setWorksheet(null);
            }
        }
    }

    /**
     * Worksheet and colour group listeners are registered only while displayable. A worksheet that
     * died in the meantime is dropped first, so it is not subscribed, and the view then picks up
     * the colour group's current lookup.
     */
    @Override
    public void addNotify() {
        super.addNotify();
        if (worksheet != null) {
            checkWorksheetDied();
            if (worksheet != null) {
                worksheet.addPropertyChangeListener(worksheetChangeHandler);
            }
        }
        if (colourGroup != null) {
            colourGroup.addListener(colourGroupListener);
        }
        syncFromColourGroup();
    }

    /**
     * Mirrors addNotify, so no listener keeps a reference to a view that is not displayable.
     */
    @Override
    public void removeNotify() {
        super.removeNotify();
        if (worksheet != null) {
            worksheet.removePropertyChangeListener(worksheetChangeHandler);
        }
        if (colourGroup != null) {
            colourGroup.removeListener(colourGroupListener);
        }
    }

    /**
     * The listener moves only while displayable, matching addNotify and removeNotify. The desktop
     * pane is set even when worksheet is null.
     */
    public void setWorksheet(XTPWorksheet worksheet) {
        if (this.worksheet != null && this.isDisplayable()) {
            this.worksheet.removePropertyChangeListener(worksheetChangeHandler);
        }
        this.worksheet = worksheet;
        if (worksheet != null && this.isDisplayable()) {
            worksheet.addPropertyChangeListener(worksheetChangeHandler);
        }
        setDesktopPane(worksheet);
    }

    /**
     * With viewForOEP set, this reports the other view's worksheet, which attach and windowClosed
     * then use.
     */
    public XTPWorksheet getWorksheet() {
        if (viewForOEP != null) {
            return viewForOEP.getWorksheet();
        }
        return worksheet;
    }

    /**
     * Container type 1 is chosen only when a worksheet is found through getWorksheet; otherwise
     * type 2, the same value isDetached tests for.
     */
    public void attach() {
        if (getWorksheet() != null) {
            setWindowContainerType(1);
            setDesktopPane(this.worksheet);
        } else {
            setWindowContainerType(2);
        }
    }

    public void detach() {
        setWindowContainerType(2);
    }

    public boolean isDetached() {
        return getWindowContainerType() == 2;
    }

    /**
     * Prints exactly one page, scaled uniformly to fit. Example: an imageable area of 468x648 with
     * the view at 936x600 gives scaleW 0.5 and scaleH 1.08, so 0.5 is used. Double buffering is
     * switched off while painting and restored only if it was on.
     */
    @Override
    public int print(Graphics g, PageFormat pageFormat, int pageIndex) throws PrinterException {
        if (pageIndex >= 1)
            return Printable.NO_SUCH_PAGE;
        Graphics2D g2d = (Graphics2D) g;
        g2d.translate(pageFormat.getImageableX(), pageFormat.getImageableY());
        double scaleW = pageFormat.getImageableWidth() / getWidth();
        double scaleH = pageFormat.getImageableHeight() / getHeight();
        double scale = Math.min(scaleW, scaleH);
        g2d.scale(scale, scale);
        RepaintManager repaintManager = RepaintManager.currentManager(this);
        boolean dbEnabled = repaintManager.isDoubleBufferingEnabled();
        if (dbEnabled)
            repaintManager.setDoubleBufferingEnabled(false);
        paint(g2d);
        if (dbEnabled)
            repaintManager.setDoubleBufferingEnabled(true);
        return Printable.PAGE_EXISTS;
    }

    /**
     * Runs the subclass cleanup hook and this view's own order-line cleanup (not a delegate's)
     * before the superclass handling. It then detaches the filter and environment listeners,
     * disposes the info pane, leaves the worksheet and clears the table styles.
     */
    @Override
    public void windowClosed() {
        cleanup();
        if (orderLine != null) {
            orderLine.cleanup();
        }
        super.windowClosed();
        if (filter != null) {
            filter.removeFilterListener(this);
        }
        if (environmentPropertyChangeHandler != null) {
            getEnvironment().removePropertyChangeListener(environmentPropertyChangeHandler);
        }
        if (infoPanel != null) {
            infoPanel.dispose();
        }
        if (getWorksheet() != null) {
            getWorksheet().removeView(this);
        }
        if (getStyledTable() != null) {
            getStyledTable().setStyle(null);
        }
        if (getSecondaryStyledTable() != null) {
            getSecondaryStyledTable().setStyle(null);
        }
    }

    /**
     * When restoring defaults over an open view, the window keeps its x/y position and takes the
     * stored size. If no normal bounds exist after loading, the current bounds are used.
     */
    private void loadToWindow(UElement viewEl, boolean preserveWindowLocation) {
        Rectangle oldNormalBounds = preserveWindowLocation ? getNormalBounds() : null;
        XTPSettings.loadToWindow(viewEl, this);
        if (oldNormalBounds != null) {
            Rectangle newNormalBounds = getNormalBounds();
            if (newNormalBounds == null) {
                newNormalBounds = getBounds();
            }
            newNormalBounds.x = oldNormalBounds.x;
            newNormalBounds.y = oldNormalBounds.y;
            setNormalBounds(newNormalBounds);
        }
    }

    /**
     * A null element means restoring the stored defaults. Values are first collected into locals
     * and applied only after the whole element is parsed, in a fixed order, so later setters see
     * the earlier results.
     */
    public void loadSettings(UElement viewEl) {
        int containerType = 0;
        Filter filter = null;
        Style style = null;
        String instrumentExchangeRequest = null;
        HistoryPeriod period = null;
        HistoryRange range = null;
        String search = null;
        Account account = null;
        boolean filterInline = true;
        boolean infoShown = false;
        boolean compact = false;
        boolean accountFilterOverridden = true;
        UElement columnsNotFromViewElement = null;
        boolean preserveWindowLocation = false;
        boolean restoringFromDefaults = false;
        ColourGroup colourGroup = null;

        if (viewEl == null) {
            restoringFromDefaults = true;
            viewEl = environment.getViewDefaultsSettings().getViewDefaultsEl(this);
            // Position is kept only when defaults exist. Without them, scale resets to 1.0, the
            // window packs to its preferred size, and the scratch style is dropped so getNewStyle
            // rebuilds it from the root style.
            preserveWindowLocation = viewEl != null;

            // Restoring defaults keeps the current container type unless the defaults element
            // carries one.
            containerType = this.getWindowContainerType();
            if (viewEl == null) {
                // No stored defaults: reset scale and size
                this.setScaleFactor(1.0);
                this.pack();

                // reset style to view default, do not keep the current one!
                this.newStyle = null;
            }
        }
        if (viewEl != null) {
            loadToWindow(viewEl, preserveWindowLocation);

            this.setScaleFactor(viewEl.getDoubleAttribute(VIEW_SCALE_ATTR, 1.0));
            containerType = viewEl.getIntegerAttribute(VIEW_CONTAINER_TYPE_ATTR, containerType);
            // Showing the order line first ensures getOrderLine has a panel to load the orderEntry
            // element into.
            setOrderLineShown(viewEl.getBooleanAttribute(VIEW_ORDER_LINE_SHOWN_ATTR, false));
            UElement orderLineEl = viewEl.getUElementByTagNameIndex(VIEW_ORDER_ENTRY_EL, 0);

            filterInline = viewEl.getBooleanAttribute(VIEW_FILTER_INLINE_ATTR, filterInline);

            OrderEntryPanel orderLine = getOrderLine();
            if (orderLine != null && orderLineEl != null) {
                orderLine.loadOEPSettings(orderLineEl);
            }
            infoShown = viewEl.getBooleanAttribute(VIEW_INFO_SHOWN_ATTR, infoShown);
            // Without the attribute the override defaults to true only for PortfolioView.
            if (viewEl.hasAttribute(VIEW_ACCOUNT_FILTER_OVERRIDDEN_ATTR)) {
                accountFilterOverridden = viewEl.getBooleanAttribute(VIEW_ACCOUNT_FILTER_OVERRIDDEN_ATTR,
                        accountFilterOverridden);
            } else {
                accountFilterOverridden = this instanceof PortfolioView;
            }
            if (description.hasColourGroup()) {
                String colourGroupID = viewEl.getAttributeValue(VIEW_COLOUR_GROUP_ATTR);
                // An unknown colour group id is logged and leaves the group null, and the
                // assignment at the end then clears any current group.
                if (colourGroupID != null) {
                    colourGroup = environment.getColourGroupManager().find(colourGroupID);
                    if (colourGroup == null) {
                        logger.warning("No such colour group " + colourGroupID);
                    }
                }
            }
            UNodeList nodes = viewEl.getChildUElements();
            for (int i = 0; i < nodes.size(); i++) {
                UElement element = nodes.getElement(i);

                if (VIEW_CONTRACT_EL.equals(element.getNodeName())) {
                    // Contract requests are never restored from defaults. saveSettings likewise
                    // never writes them when storing defaults.
                    if (restoringFromDefaults) {
                        // contracts are not restored from defaults
                        continue;
                    }
                    instrumentExchangeRequest = element.getAttributeValue(VIEW_CONTRACT_CONTRACT_ATTR);
                } else if (VIEW_PERIOD_EL.equals(element.getNodeName())) {
                    period = HistoryPeriod.loadHistoryPeriod(element);
                } else if (VIEW_RANGE_EL.equals(element.getNodeName())) {
                    range = HistoryRange.loadHistoryRange(element);
                } else if (VIEW_SEARCH_EL.equals(element.getNodeName())) {
                    search = element.getAttributeValue(VIEW_SEARCH_REQUEST_ATTR);
                } else if (VIEW_ACCOUNT_EL.equals(element.getNodeName())) {
                    account = Account.findAccount(element.getAttributeValue(VIEW_ACCOUNT_ACCOUNT_ATTR));

                } else if (VIEW_STYLE_EL.equals(element.getNodeName())) {
                    // A style marked new becomes this view's scratch style, so saveSettings later
                    // stores it in full again.
                    if (element.getBooleanAttribute(VIEW_STYLE_NEW_ATTR, false)) {
                        style = newStyle = XTPSettings.loadStyle(environment, element, this.getRootStyle());
                    } else {
                        String temp = element.getAttributeValue(VIEW_STYLE_TYPE_ATTR);
                        String name = element.getAttributeValue(VIEW_STYLE_NAME_ATTR);
                        if (temp != null && name != null) {
                            style = getEnvironment().findStyle(temp, name);
                        }
                    }
                } else if (VIEW_COLUMNS_EL.equals(element.getNodeName())) {
                    // Columns marked fromView come from the style and are skipped. Any other
                    // columns element is loaded into the table after the title-component steps.
                    if (!element.getBooleanAttribute(VIEW_COLUMNS_FROM_VIEW_ATTR, false)) {
                        columnsNotFromViewElement = element;
                    }
                } else if (FILTERS_FILTER_EL.equals(element.getNodeName())) {
                    if (element.getBooleanAttribute(FILTERS_FILTER_NEW_ATTR, false)) {
                        filter = newFilter = XTPSettings.loadFilter(environment, element);
                    } else {
                        String temp = element.getAttributeValue(FILTERS_FILTER_TYPE_ATTR);
                        // A named filter of another filter type is ignored, and the view then
                        // falls back to its scratch filter below.
                        if (temp != null && getFilterType() != null && getFilterType().equals(temp)) {
                            String name = element.getAttributeValue(FILTERS_FILTER_NAME_ATTR);
                            filter = getEnvironment().findFilter(temp, name);
                        }
                    }
                }
            }

            GeneralTable styledTable = getStyledTable();
            if (styledTable != null) {
                GeneralRowSorter<? extends GeneralTableModel> rowSorter = styledTable.getGeneralRowSorter();
                if (rowSorter != null) {
                    XTPSettings.loadRowSorter(rowSorter, viewEl);
                }
            }
            this.setCompact(viewEl.getBooleanAttribute(VIEW_COMPACT_ATTR, compact));
        }
        // Applied in order: instrument request, info pane, period, range, account and its
        // override, filter and inline mode, style, search. Each missing value falls back to a
        // default, such as getDefaultPeriod, XTPMain's default range or the default account.
        if (tbmxTitleComponent != null) {
            if (tbmxTitleComponent.hasInstrumentExchange()) {
                if (instrumentExchangeRequest != null) {
                    instrumentExchangeRequest = instrumentExchangeRequest.trim();
                    if (instrumentExchangeRequest.length() > 0) {
                        tbmxTitleComponent.getInstrumentExchangePicker()
                                .setInstrumentExchangeRequest(instrumentExchangeRequest);
                    }
                }
                // The info pane flag is applied only to views with an instrument/exchange picker;
                // other views leave it unchanged.
                setInfoShown(infoShown);
            }
            if (tbmxTitleComponent.isPeriodic()) {
                if (period == null)
                    period = getDefaultPeriod();
                setPeriod(period);
            }
            if (this.getDescription().isRanged()) {
                if (range == null)
                    range = XTPMain.getViewDefaultRange(getDescription(), this.getDefaultRange());
                setRange(range);
            }
            if (tbmxTitleComponent.isAccounted()) {
                if (account == null)
                    account = environment.getAccountManager().getDefaultAccount();
                setAccount(account);
                if (tbmxTitleComponent.isAccountFilterOverridable()) {
                    setAccountFilterOverridden(accountFilterOverridden);
                }
            }
            if (tbmxTitleComponent.isFiltered()) {
                if (filter == null)
                    filter = getNewFilter();
                setFilter(filter);
                setFilterInline(filterInline);
            }
            if (tbmxTitleComponent.isStyled()) {
                if (style == null)
                    style = getNewStyle();

                setStyle(style);
            }
            if (tbmxTitleComponent.isSearched()) {
                if (search != null && search.length() > 0 && this instanceof SearchView) {
                    ((SearchView) this).startSearch(search);
                }
            }
        }

        // Switching columns off the style first stops the style's column model from replacing the
        // loaded column settings.
        if (columnsNotFromViewElement != null) {
            GeneralTable table = getStyledTable();
            if (table != null) {
                setColumnModelFromStyle(false);
                table.getGeneralColumnModel().loadSettings(columnsNotFromViewElement);
            }
        }
        this.setWindowContainerType(containerType);
        // The colour group is assigned directly, without setColourGroup: no event is fired. While
        // displayable the listener is moved here; otherwise addNotify registers it later.
        if (this.isDisplayable() && this.colourGroup != null) {
            this.colourGroup.removeListener(colourGroupListener);
        }
        // This assignment replaces any current group even when the element named none.
        this.colourGroup = colourGroup;
        if (this.isDisplayable() && colourGroup != null) {
            colourGroup.addListener(colourGroupListener);
            syncFromColourGroup();
        }
    }

    /**
     * Defaults are detected from the parent element. A defaults element omits container type,
     * contract and search, and gets position -1/-1, so loading defaults later keeps the window's
     * current place.
     */
    public UElement saveSettings(UElement parentEl) {
        boolean storingDefaults = environment.getViewDefaultsSettings().isDefaultsEl(parentEl);
        UElement viewEl = parentEl.createChildElement(VIEW_EL);
        viewEl.setAttribute(VIEW_TYPE_ATTR, description.id);
        if (!storingDefaults) {
            viewEl.setAttribute(VIEW_CONTAINER_TYPE_ATTR, this.getWindowContainerType());
        }
        viewEl.setAttribute(VIEW_ORDER_LINE_SHOWN_ATTR, orderLineShown);
        viewEl.setAttribute(VIEW_INFO_SHOWN_ATTR, isInfoShown());
        viewEl.setAttribute(VIEW_FILTER_INLINE_ATTR, isFilterInline());
        viewEl.setAttribute(VIEW_COMPACT_ATTR, isCompact());
        if (description.isAccountFilterOverridable()) {
            viewEl.setAttribute(VIEW_ACCOUNT_FILTER_OVERRIDDEN_ATTR, isAccountFilterOverridden());
        }
        if (description.hasColourGroup() && colourGroup != null) {
            viewEl.setAttribute(VIEW_COLOUR_GROUP_ATTR, colourGroup.getID());
        }
        OrderEntryPanel orderLine = getOrderLine();
        if (orderLine != null) {
            orderLine.saveOEPSettings(viewEl, VIEW_ORDER_ENTRY_EL);
        }
        XTPSettings.saveFromWindow(viewEl, this.getWindowContainer());
        if (storingDefaults) {
            // un-ask for a position
            Rectangle normalBounds = getNormalBounds();
            if (normalBounds != null) {
                // -1 coordinates are written here in place of the real position for a defaults
                // element.
                normalBounds.x = -1;
                normalBounds.y = -1;
                XTPSettings.saveRectangleAttrs(viewEl, normalBounds);
            }
        }
        viewEl.setAttribute(VIEW_SCALE_ATTR, this.getScaleFactor());

        if (tbmxTitleComponent != null) {
            if (tbmxTitleComponent.hasInstrumentExchange() && tbmxTitleComponent.getInstrumentExchangeRequest() != null
                    && tbmxTitleComponent.getInstrumentExchangeRequest().length() != 0 && !storingDefaults) {
                UElement instrumentExchangeRequestEl = viewEl.createChildElement(VIEW_CONTRACT_EL);
                instrumentExchangeRequestEl.setAttribute(VIEW_CONTRACT_CONTRACT_ATTR,
                        tbmxTitleComponent.getInstrumentExchangeRequest());
            }
            // The condition checks the title component's period, but the field period is what gets
            // written.
            if (tbmxTitleComponent.isPeriodic() && tbmxTitleComponent.getPeriod() != null) {
                UElement periodEl = viewEl.createChildElement(VIEW_PERIOD_EL);
                XTPSettings.savePeriodAttrs(periodEl, period);
            }
            if (this.getDescription().isRangeEditable() && range != null) {
                UElement rangeEl = viewEl.createChildElement(VIEW_RANGE_EL);
                XTPSettings.saveRangeAttrs(rangeEl, range);
            }
            if (!storingDefaults && tbmxTitleComponent.isSearched() && tbmxTitleComponent.getSearch() != null) {
                UElement searchEl = viewEl.createChildElement(VIEW_SEARCH_EL);
                searchEl.setAttribute(VIEW_SEARCH_REQUEST_ATTR, tbmxTitleComponent.getSearch());
            }
            if (tbmxTitleComponent.isAccounted() && tbmxTitleComponent.getAccount() != null) {
                UElement accountEl = viewEl.createChildElement(VIEW_ACCOUNT_EL);
                accountEl.setAttribute(VIEW_ACCOUNT_ACCOUNT_ATTR, tbmxTitleComponent.getAccount().toString());
            }
            // The root style is not stored, because loading falls back to it anyway. The scratch
            // style is stored in full with new=true; any other style is stored by descriptor id
            // and name.
            if (tbmxTitleComponent.isStyled() && getStyle() != getRootStyle()) {
                if (getStyle() == newStyle) {
                    UElement styleEl = XTPSettings.saveStyle(viewEl, getStyle(), VIEW_STYLE_EL);
                    styleEl.setAttribute(VIEW_STYLE_NEW_ATTR, true);
                } else {
                    UElement styleEl = viewEl.createChildElement(VIEW_STYLE_EL);
                    styleEl.setAttribute(VIEW_STYLE_TYPE_ATTR, getStyle().getDescriptor().getID());
                    styleEl.setAttribute(VIEW_STYLE_NAME_ATTR, getStyle().getName());
                }
            }
            if (tbmxTitleComponent.isFiltered()) {
                // The scratch filter is stored in full with new=true. Any other filter is stored
                // as a reference by type and, when present, name, which loadSettings resolves
                // through findFilter.
                if (getFilter() == newFilter) {
                    UElement filterEl = XTPSettings.saveFilter(viewEl, getFilter());
                    filterEl.setAttribute(FILTERS_FILTER_NEW_ATTR, true);
                } else {
                    UElement filterEl = viewEl.createChildElement(FILTERS_FILTER_EL);
                    filterEl.setAttribute(FILTERS_FILTER_TYPE_ATTR, getFilterType());
                    // Filter name might be null
                    if (getFilter().getFilterName() != null) {
                        filterEl.setAttribute(FILTERS_FILTER_NAME_ATTR, getFilter().getFilterName());
                    }
                }
            }
        }
        GeneralTable table = getStyledTable();
        if (table != null)

        {
            // When the columns come from the style, only a fromView marker is written, so
            // loadSettings leaves the style's columns in place.
            if (!table.isColumnModelFromStyle()) {
                table.getGeneralColumnModel().saveSettings(viewEl);
            } else {
                // Tell loader we didn't save columns because they are from the
                // style
                UElement columnsEl = viewEl.createChildElement(VIEW_COLUMNS_EL);
                columnsEl.setAttribute(VIEW_COLUMNS_FROM_VIEW_ATTR, true);
            }
            GeneralRowSorter<? extends GeneralTableModel> rowSorter = table.getGeneralRowSorter();
            if (rowSorter != null) {
                XTPSettings.saveRowSorter(rowSorter, viewEl);
            }
        }
        return viewEl;
    }

    /**
     * Resolved through the environment on each call, using the description's style type.
     */
    public StyleDescriptor getStyleDescriptor() {
        if (description != null) {
            return environment.getStyleDescriptor(description.getStyleType());
        }
        return null;
    }

    public Style getRootStyle() {
        if (this.getStyleDescriptor() != null) {
            return getEnvironment().getDefaultStyleByDescriptor(this.getStyleDescriptor());
        }
        return null;
    }

    /**
     * Base views have no table, so getStyle returns null, and setStyle only calls the hook and
     * fires an event.
     */
    public GeneralTable getStyledTable() {
        return null;
    }

    public GeneralTable getSecondaryStyledTable() {
        return null;
    }

    public Style getStyle() {
        GeneralTable table = getStyledTable();
        if (table == null)
            return null;
        return (Style) table.getStyle();
    }

    /**
     * Compared by identity with the primary table's current style. Both tables receive the same
     * style, and styleChanged runs before STYLE_PROPERTY fires.
     */
    public void setStyle(Style style) {
        Style oldStyle = this.getStyle();
        if (oldStyle != style) {
            GeneralTable table = getStyledTable();
            if (table != null)
                table.setStyle(style);
            table = getSecondaryStyledTable();
            if (table != null)
                table.setStyle(style);
            styleChanged(style);
            firePropertyChange(STYLE_PROPERTY, oldStyle, style);
        }
    }

    public boolean isColumnModelFromStyle() {
        GeneralTable table = getStyledTable();
        if (table != null)
            return table.isColumnModelFromStyle();
        return false;
    }

    /**
     * The secondary table is given the primary's column model object, so both show the same
     * columns. Nothing happens without a primary table.
     */
    public void setColumnModelFromStyle(boolean columnModelFromStyle) {
        GeneralTable table = getStyledTable();
        if (table != null) {
            table.setColumnModelFromStyle(columnModelFromStyle);
            GeneralTable table2 = getSecondaryStyledTable();
            if (table2 != null) {
                table2.setColumnModel(table.getColumnModel());
                table2.setColumnModelFromStyle(columnModelFromStyle);
            }
        }
    }

    /**
     * A new period object on every call, accepting LAST, BID, ASK and IND ticks.
     */
    public HistoryPeriod getDefaultPeriod() {
        return new HistoryPeriod(EnumSet.of(HistTick.Type.LAST, HistTick.Type.BID, HistTick.Type.ASK,
                HistTick.Type.IND));
    }

    public HistoryPeriod getPeriod() {
        return this.period;
    }

    /**
     * Compared by identity, so an equal but distinct period still triggers periodChanged and the
     * event.
     */
    public void setPeriod(HistoryPeriod period) {
        HistoryPeriod oldPeriod = this.period;
        if (period != oldPeriod) {
            this.period = period;
            periodChanged(period);
            firePropertyChange(PERIOD_PROPERTY, oldPeriod, period);
        }
    }

    public ColourGroup getColourGroup() {
        return colourGroup;
    }

    /**
     * Moves the shared listener from the old group to the new one and syncs at once. The property
     * change fires even when the same group is set again.
     */
    public void setColourGroup(ColourGroup colourGroup) {
        final ColourGroup oldColourGroup = this.colourGroup;
        if (oldColourGroup != null) {
            oldColourGroup.removeListener(colourGroupListener);
        }
        this.colourGroup = colourGroup;
        if (colourGroup != null) {
            colourGroup.addListener(colourGroupListener);
            syncFromColourGroup();
        }
        firePropertyChange(COLOUR_GROUP_PROPERTY, oldColourGroup, colourGroup);
    }

    /**
     * An unset group adopts this view's lookup. A set group pushes its lookup into the view
     * through handleInstrumentExchangeLookup, which may also narrow an instrument filter.
     */
    private void syncFromColourGroup() {
        if (colourGroup == null) {
            return;
        }
        if (colourGroup.isUnset()) {
            colourGroup.setInstrumentExchangeLookup(instrumentExchangeLookup);
        } else {
            handleInstrumentExchangeLookup(colourGroup.getInstrumentExchangeLookup());
        }
    }

    public HistoryRange getDefaultRange() {
        return new AbsoluteHistoryRange();
    }

    public HistoryRange getRange() {
        return this.range;
    }

    public void setRange(HistoryRange range) {
        HistoryRange oldRange = this.range;
        if (range != oldRange) {
            this.range = range;
            rangeChanged(range);
            firePropertyChange(RANGE_PROPERTY, oldRange, range);
        }
    }

    public SwingInstrumentExchangeLookup getInstrumentExchangeLookup() {
        return instrumentExchangeLookup;
    }

    public void setInstrumentExchangeLookup(SwingInstrumentExchangeLookup lookup) {
        // Pushing the lookup to the colour group calls back through lookupsChanged,
        // syncFromColourGroup and handleInstrumentExchangeLookup into this method. The flag makes
        // that nested call return, breaking the cycle.
        if (instrumentExchangeLookupUpdating) {
            return;
        }
        instrumentExchangeLookupUpdating = true;
        SwingInstrumentExchangeLookup oldLookup = instrumentExchangeLookup;
        this.instrumentExchangeLookup = lookup;
        if (infoPanel != null) {
            infoPanel.setInstrumentExchangeLookup(lookup);
        }
        instrumentExchangeLookupChanged(lookup);
        firePropertyChange(INSTRUMENTEXCHANGELOOKUP_PROPERTY, oldLookup, lookup);
        if (colourGroup != null) {
            colourGroup.setInstrumentExchangeLookup(lookup);
        }
        instrumentExchangeLookupUpdating = false;
    }

    public Account getAccount() {
        return this.account;
    }

    /**
     * Compared by identity. The hook runs first, then the override filter and inline panel are
     * refreshed, and the event fires last.
     */
    public void setAccount(Account account) {
        if (account != this.account) {
            Account oldAccount = this.account;
            this.account = account;
            accountChanged(account);
            if (isAccountFilterOverridden()) {
                filterChanged(getFilter(), Filter.CHANGETYPE_REPLACEMENT);
                if (filterPanel != null) {
                    filterPanel.setFilter(getInlineFilter());
                }
            }
            firePropertyChange(ACCOUNT_PROPERTY, oldAccount, account);
        }
    }

    public String getFilterType() {
        if (description != null) {
            return description.getFilterType();
        }
        return null;
    }

    /**
     * Null when the description has no filter type.
     */
    public Filter getDefaultFilter() {
        if (this.getFilterType() != null) {
            return getEnvironment().getDefaultFilter(this.getFilterType());
        }
        return null;
    }

    /**
     * Built on first use from the root style and descriptor, and kept until loadSettings clears it
     * on a default reset.
     */
    public Style getNewStyle() {
        if (this.newStyle == null) {
            this.newStyle = new Style(this.getRootStyle(), this.getStyleDescriptor(), false);
        }
        return this.newStyle;
    }

    /**
     * A clone of the default filter, made once and kept. COPY drops and checkFilterReplaced rely
     * on it being the same object across calls.
     */
    public Filter getNewFilter() {
        if (this.newFilter == null) {
            // Start from a copy of the default filter
            this.newFilter = getDefaultFilter().clone();
        }
        return this.newFilter;
    }

    public Filter getFilter() {
        return this.filter;
    }

    /**
     * The listener moves from the old filter to the new one, so filterChanged callbacks come only
     * from the current filter. A null filter is allowed.
     */
    public void setFilter(Filter filter) {
        if (filter != this.filter) {
            Filter oldFilter = this.filter;
            if (this.filter != null) {
                this.filter.removeFilterListener(this);
            }
            this.filter = filter;
            if (filter != null) {
                filter.addFilterListener(this);
            }
            filterChanged(filter, Filter.CHANGETYPE_REPLACEMENT);
            if (filterPanel != null) {
                filterPanel.setFilter(getInlineFilter());
            }
            firePropertyChange(FILTER_PROPERTY, oldFilter, filter);
        }
    }

    /**
     * Filter shown in the inline panel. The base returns the view's filter; overrides may return a
     * derived one.
     */
    public Filter getInlineFilter() {
        return filter;
    }

    public boolean isFilterInline() {
        return filterInline;
    }

    public void setFilterInline(boolean filterInline) {
        if (this.filterInline == filterInline) {
            return;
        }
        this.filterInline = filterInline;
        updateFilterInline();
    }

    /**
     * A null or non-editable inline filter returns before any comparison, so nothing is added or
     * removed. The panel is created once; later shows hand it the current filter.
     */
    private void updateFilterInline() {
        final Filter inlineFilter = getInlineFilter();
        if (inlineFilter == null || !inlineFilter.isUserEditable()) {
            return;
        }
        final boolean shouldShowFilterInline = filterInline && !compact;
        final boolean filterInlineAlreadyShown = filterPanel != null && filterPanel.getParent() != null;
        if (shouldShowFilterInline == filterInlineAlreadyShown) {
            return;
        }
        if (shouldShowFilterInline) {
            installWrapperPanel();
            if (filterPanel == null) {
                filterPanel = new FilterPanel(inlineFilter);
                filterPanel.setOpaque(isChildrenOpaque());
                filterPanel.setBorder(UIManager.getBorder("FilterPanel.border"));
            } else {
                filterPanel.setFilter(inlineFilter);
            }
            wrapperPanel.add(filterPanel);
            wrapperPanel.revalidate();
        } else if (wrapperPanel != null && filterPanel != null) {
            wrapperPanel.remove(filterPanel);
            wrapperPanel.revalidate();
        }
    }

    /**
     * Works on a shallow clone with a cloned account sub-filter, locked against user editing.
     * Example: with account A the result accepts only A; with no account it accepts none. Null
     * input returns null.
     */
    protected CompositeOrderFilterer createOverriddenOrderFilterer(CompositeOrderFilterer filter) {
        if (filter == null) {
            return null;
        }
        filter = filter.shallowClone();
        FilterAccount accountFilter = (FilterAccount) filter.getSubFilter("account").clone();
        accountFilter.setUserEditable(false);
        accountFilter.rejectAllAccounts();
        final Account account = getAccount();
        if (account != null) {
            accountFilter.acceptAccount(account);
        }
        filter.replaceSubFilter(accountFilter);
        return filter;
    }

    /**
     * Empty default hooks, overridden by subclasses that react to these changes.
     */
    public void cleanup() {
    }

    @Override
    public void filterChanged(Filter filter, int type) {
    }

    public void periodChanged(HistoryPeriod historyPeriod) {
    }

    public void rangeChanged(HistoryRange historyRange) {
    }

    protected boolean isInstrumentExchangeModifiable() {
        return true;
    }

    public void instrumentExchangeLookupChanged(SwingInstrumentExchangeLookup lookup) {
    }

    public void accountChanged(Account account) {
    }

    public void styleChanged(Style style) {
    }

    public void addPrintTableToPopupMenu(final GeneralTable table, JPopupMenu addTo) {
        addPrintTableToPopupMenu(table, addTo, true);
    }

    /**
     * Offers fit-to-width and column-breaking print modes. The account name is read when clicked,
     * not when the menu is built. With no menu given, a popup is installed on the table through a
     * new mouse listener on every call.
     */
    public void addPrintTableToPopupMenu(final GeneralTable table, JPopupMenu addTo, final boolean showAccountInfo) {
        final JMenu subprint = new JMenu(Messages.getString("XTPView.printTableMenuText"));
        subprint.add(new AbstractAction(Messages.getString("XTPView.scaleTableToFitMenuText")) {
            public void actionPerformed(ActionEvent e) {
                String accountName = null;
                if (showAccountInfo && account != null)
                    accountName = XTPUtilities.makeAccountDisplayText(account);
                XTPView.printTable(table, JTable.PrintMode.FIT_WIDTH, accountName, description.getName());
            }
        });
        subprint.add(new AbstractAction(Messages.getString("XTPView.breakColumnOnPageBorderMenuText")) {
            public void actionPerformed(ActionEvent e) {
                String accountName = null;
                if (showAccountInfo && account != null)
                    accountName = XTPUtilities.makeAccountDisplayText(account);
                XTPView.printTable(table, JTable.PrintMode.NORMAL, accountName, description.getName());
            }
        });

        if (addTo != null) {
            addTo.add(subprint);
        } else {
            final JPopupMenu tableMenu = new JPopupMenu();
            tableMenu.add(subprint);
            table.addMouseListener(new MousePopupAdapter() {
                @Override
                public void popupTriggered(MouseEvent e) {
                    tableMenu.show(e.getComponent(), e.getX(), e.getY());
                }
            });
        }
    }

    public void addCopyToClipboardToPopupMenu(final GeneralTable table, JPopupMenu addTo, int clickedRow,
            int clickedCol) {
        // The clicked cell's formatted value is what the copy item shows and copies.
        addCopyToClipboardToPopupMenu(table, addTo, table.getFormattedValueAt(clickedRow, clickedCol));
    }

    /**
     * The single-cell item appears only for non-empty text. The rows item invokes the table's
     * standard Swing copy action, which uses the table's own transfer handler and selection.
     */
    public void addCopyToClipboardToPopupMenu(final GeneralTable table, JPopupMenu addTo, final Object cellContent) {
        if (addTo == null) {
            return;
        }
        final String cellContentStr = cellContent == null ? null : cellContent.toString();
        if (cellContentStr != null && cellContentStr.length() > 0) {
            addTo.add(new AbstractAction(java.text.MessageFormat
                    .format(Messages.getString("XTPView.copyToClipboardMenuFormat"), cellContentStr)) {
                public void actionPerformed(ActionEvent e) {
                    Util.setClip(cellContentStr);
                }
            });
        }
        addTo.add(new AbstractAction(Messages.getString("XTPView.copyRowsMenuText")) {
            public void actionPerformed(ActionEvent e) {
                TransferHandler.getCopyAction().actionPerformed(new ActionEvent(table, 1, "Copy"));
            }
        });
    }

    /**
     * Updates visibility before firing, so listeners see the new layout.
     */
    public void setTitleComponentInline(boolean titleComponentInline) {
        if (this.titleComponentInline == titleComponentInline) {
            return;
        }
        this.titleComponentInline = titleComponentInline;
        updateTitleComponentInline();
        firePropertyChange(TITLECOMPONENT_INLINE_PROPERTY, !titleComponentInline, titleComponentInline);
    }

    public boolean isTitleComponentInline() {
        return titleComponentInline;
    }

    /**
     * The null title component is checked after the comparison. That comparison already treats a
     * null component as not shown, so a show request returns here without touching the wrapper.
     */
    private void updateTitleComponentInline() {
        final boolean shouldShowTitleComponentInline = titleComponentInline && !compact;
        final boolean titleComponentInlineAreadyShown = tbmxTitleComponent != null
                && tbmxTitleComponent.getParent() != null;
        if (shouldShowTitleComponentInline == titleComponentInlineAreadyShown) {
            return;
        }
        if (tbmxTitleComponent == null) {
            return;
        }
        if (shouldShowTitleComponentInline) {
            installWrapperPanel();
            wrapperPanel.add(tbmxTitleComponent);
            wrapperPanel.revalidate();
        } else if (wrapperPanel != null) {
            wrapperPanel.remove(tbmxTitleComponent);
            wrapperPanel.revalidate();
        }
    }

    /**
     * Re-evaluates all three optional panels, each against its own flag; turning compact off
     * restores exactly the panels whose flags are still on.
     */
    public void setCompact(boolean compact) {
        if (this.compact == compact) {
            return;
        }
        this.compact = compact;
        updateFilterInline();
        updateInfoShown();
        updateTitleComponentInline();
        firePropertyChange(COMPACT_PROPERTY, !compact, compact);
    }

    public boolean isCompact() {
        return compact;
    }

    /**
     * Told only when the order line of this view really appears or disappears, not for requests
     * that are ignored or delegated.
     */
    public interface OEPChangeListener {
        public void visibilityChanged(boolean visibility);
    }

    /**
     * Wrappers shared by every view. Each pairs a flavour with the second constructor value, which
     * is passed to DataFlavorWrapper as given.
     */
    private static final DataFlavorWrapper INSTRUMENT_EXCHANGE_FLAVOR_WRAPPER = new DataFlavorWrapper(
            TickerTransferable.SWING_INSTRUMENT_EXCHANGE_LOOKUP_FLAVOR, 1);
    private static final DataFlavorWrapper HISTORY_RANGE_FLAVOR_WRAPPER = new DataFlavorWrapper(
            XTPRangePicker.HISTORY_RANGE_FLAVOR, 1);
    private static final DataFlavorWrapper STYLE_FLAVOR_WRAPPER = new DataFlavorWrapper(XTPTitleComponent.STYLE_FLAVOR,
            1073741825);
    private static final DataFlavorWrapper FILTER_FLAVOR_WRAPPER = new DataFlavorWrapper(
            XTPTitleComponent.FILTER_FLAVOR, 1073741825);
    private static final DataFlavorWrapper ACCOUNT_FLAVOR_WRAPPER = new DataFlavorWrapper(
            OrderAccountCombo.ACCOUNT_FLAVOR, 1073741824);
    private static final DataFlavorWrapper QUOTESHEET_FLAVOR_WRAPPER = new DataFlavorWrapper(
            QuoteSheetView.QUOTESHEET_FLAVOR, 1073741825);

    private static final DataFlavorWrapper GROUP_FLAVOR_WRAPPER = new DataFlavorWrapper(
            TickerTransferable.LOOKUP_GROUP_LIST_FLAVOR, 3);
    private static final DataFlavorWrapper LOOKUP_ID_LIST_FLAVOR_WRAPPER = new DataFlavorWrapper(
            TickerTransferable.LOOKUP_ID_LIST_FLAVOR, 1);
    private static final DataFlavorWrapper STRING_FLAVOR_WRAPPER = new DataFlavorWrapper(DataFlavor.stringFlavor,
            1);
    /**
     * Flavours a QuoteView imports into its table. Unknown ones fall through to QuoteSheetModel's
     * handler in handleDrop.
     */
    private static final List<DataFlavorWrapper> QUOTETABLE_FLAVOR_WRAPPERS = Arrays.asList(GROUP_FLAVOR_WRAPPER,
            INSTRUMENT_EXCHANGE_FLAVOR_WRAPPER, LOOKUP_ID_LIST_FLAVOR_WRAPPER, STRING_FLAVOR_WRAPPER);

    /**
     * These must equal the names set in showDropLocation, because hideDropLocation compares with
     * equals to pick the indicator to remove.
     */
    private static final String NAME_QUOTETABLE = "quoteTable";
    private static final String NAME_INSTRUMENT_PICKER = "instrumentPicker";

}
