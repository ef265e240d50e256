/*
 * Reads and writes the client's settings as XML element trees, and applies the UI skin. Static
 * save/load pairs turn window bounds, worksheets, quotesheets, filters, styles, row sorting, fonts
 * and colors into attributes and child elements of a caller-supplied UElement, and back. The
 * plural loaders, loadRootStyle and loadOrderCommentHistory return false and change nothing when
 * the element's tag is not theirs, so one element can be offered to several of them in turn.
 * Remote settings go through LoginNetHandler requests, and a registered listener counts
 * unacknowledged store requests so waitSettingsSave can block on them. loadSkin reads Skin.xml,
 * converts version 1 through XSLT, and puts typed values into the UIManager defaults before
 * configuring the skin and theme.
 */
package de.lorvivia.xtpclient;

import de.lorvivia.clienttoolkit.FilteredLengthLimitedDocumentFilter;
import de.lorvivia.clienttoolkit.FontUtilites;
import de.lorvivia.clienttoolkit.XTPSkin;
import de.lorvivia.clienttoolkit.border.RoundRectBorder;
import de.lorvivia.clienttoolkit.paintsource.PaintSource;
import de.lorvivia.clienttoolkit.paintsource.PaintSourceUIResource;
import de.lorvivia.clienttoolkit.plaf.sion.SionColors;
import de.lorvivia.clienttoolkit.table.GeneralTableModel;
import de.lorvivia.clienttoolkit.table.rowsorter.GeneralDefaultRowSorter;
import de.lorvivia.clienttoolkit.table.rowsorter.GeneralRowSorter;
import de.lorvivia.clienttoolkit.table.rowsorter.GeneralSortOrder;
import de.lorvivia.niftywindow.NiftyWindow;
import de.lorvivia.toolkit.SortedList;
import de.lorvivia.toolkit.UDocument;
import de.lorvivia.toolkit.UElement;
import de.lorvivia.toolkit.UNodeList;
import de.lorvivia.toolkit.Utility;
import de.lorvivia.toolkit.history.HistoryMarker;
import de.lorvivia.toolkit.history.HistoryPeriod;
import de.lorvivia.toolkit.history.HistoryRange;
import de.lorvivia.xtpclient.filter.CompositeFilter;
import de.lorvivia.xtpclient.filter.Filter;
import de.lorvivia.xtpclient.net.LoginNetHandler;
import de.lorvivia.xtpclient.settings.XMLTools;
import de.lorvivia.xtpclient.worksheet.XTPWorksheet;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;
import java.awt.Rectangle;
import java.beans.PropertyVetoException;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.BorderFactory;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.MatteBorder;
import javax.swing.plaf.BorderUIResource;
import javax.swing.plaf.ColorUIResource;
import javax.swing.plaf.DimensionUIResource;
import javax.swing.plaf.FontUIResource;
import javax.swing.plaf.InsetsUIResource;
import javax.swing.text.DocumentFilter;

import org.apache.lucene.util.Version;

/**
 * Helper class for xml settings saving and loading.
 */
public final class XTPSettings {

    /**
     * Failures caught throughout this class are logged here at WARNING with the message "THROW"
     * and not rethrown, so callers see only a null or false result.
     */
    private static final Logger logger = Logger.getLogger(XTPSettings.class.getName());

    public static final String XTPCLIENT_SETTINGS_APPID = "XTPCLIENT";
    /**
     * Passed to XMLTools.validateSettings when getSettingsAsByteArray is asked to validate the
     * serialized environment.
     */
    public static final int XTPCLIENT_SETTINGS_VERSION = 14;

    public static final Version LUCENE_VERSION = Version.LUCENE_30;

    /**
     * Layout written by saveOrderCommentHistory: one orderCommentHistory element holding one item
     * element per remembered text, with the text in its text attribute.
     */
    private static final String ORDER_COMMENT_HISTORY_EL = "orderCommentHistory";
    private static final String ORDER_COMMENT_HISTORY_ITEM_EL = "item";
    private static final String ORDER_COMMENT_HISTORY_ITEM_TEXT_ATTR = "text";

    /**
     * Layout: a quotesheets element with one quotesheet child per model, named by its name
     * attribute, with the rest of its content written by the model itself.
     */
    private static final String QUOTESHEETS_EL = "quotesheets";
    private static final String QUOTESHEETS_QUOTESHEET_EL = "quotesheet";
    private static final String QUOTESHEETS_QUOTESHEET_NAME_ATTR = "name";

    /**
     * Same layout as quotesheets: a worksheets element with one named worksheet child per
     * worksheet.
     */
    public static final String WORKSHEETS_EL = "worksheets";
    public static final String WORKSHEETS_WORKSHEET_EL = "worksheet";
    public static final String WORKSHEETS_WORKSHEET_NAME_ATTR = "name";

    /**
     * Both the root style and its nested child styles use the tag "style", so loadRootStyle can
     * tell them apart only because it is handed the top-level element.
     */
    private static final String ROOT_STYLE_EL = "style";
    private static final String STYLE_EL = "style";
    private static final String STYLE_TYPE_ATTR = "type";
    private static final String STYLE_NAME_ATTR = "name";
    private static final String STYLE_DEFAULT_ATTR = "default";

    /**
     * A filters element holds filter elements; composite filters nest their sub-filters as further
     * filter elements inside their own.
     */
    private static final String FILTERS_EL = "filters";
    private static final String FILTERS_FILTER_EL = "filter";
    private static final String FILTERS_FILTER_NAME_ATTR = "name";
    private static final String FILTERS_FILTER_TYPE_ATTR = "type";

    /**
     * Also used by saveRectangleAttrs and loadRectangleAttrs for any rectangle, not only window
     * bounds.
     */
    private static final String WINDOW_X_ATTR = "x";
    private static final String WINDOW_Y_ATTR = "y";
    private static final String WINDOW_WIDTH_ATTR = "width";
    private static final String WINDOW_HEIGHT_ATTR = "height";
    private static final String WINDOW_MAXIMIZED_ATTR = "maximized";
    private static final String WINDOW_RESIZEABLE_ATTR = "resizable";
    private static final String WINDOW_ICONIFIED_ATTR = "iconified";
    private static final String WINDOW_ALWAYS_ON_TOP_ATTR = "alwaysOnTop";
    private static final String WINDOW_LOCKED_ATTR = "locked";
    public static final String WINDOW_Z_ORDER_ATTR = "zOrder";
    private static final String WINDOW_MOVABLE_ATTR = "movable";
    /**
     * String forms of the integer movable states 0 to 3, mapped in both directions by
     * toMovableParamString and parseMovableParamString.
     */
    private static final String WINDOW_MOVEABLE_BOTH_VALUE = "both";
    private static final String WINDOW_MOVEABLE_HORIZONTAL_VALUE = "horiz";
    private static final String WINDOW_MOVEABLE_VERTICAL_VALUE = "vert";
    private static final String WINDOW_MOVEABLE_NONE_VALUE = "none";

    /**
     * Read from the skin root and parsed as a float, then truncated to an int, so "2.0" and "2.7"
     * both count as version 2.
     */
    private static final String SKIN_VERSION_ATTR = "version";

    private static final String SKIN_APPDEF_EL = "appdef";
    private static final String SKIN_APPDEF_TITLE_ATTR = "title";
    private static final String SKIN_APPDEF_MANUAL_URL_ATTR = "manualURL";
    private static final String SKIN_PROPERTIES_EL = "properties";
    private static final String SKIN_PROPERTY_KEY_ATTR = "key";
    private static final String SKIN_PROPERTY_VALUE_ATTR = "value";

    /**
     * In the skin's properties block the tag name of each property element is its type, and
     * parseProperty picks the conversion from it.
     */
    private static final String SKIN_PROPERTIES_STRING_EL = "string";
    private static final String SKIN_PROPERTIES_FONT_EL = "font";
    private static final String SKIN_PROPERTIES_COLOR_EL = "color";
    private static final String SKIN_PROPERTIES_BORDER_EL = "border";
    private static final String SKIN_PROPERTIES_PAINT_SOURCE_EL = "paintSource";
    private static final String SKIN_PROPERTIES_INSETS_EL = "insets";
    private static final String SKIN_PROPERTIES_BOOLEAN_EL = "boolean";
    private static final String SKIN_PROPERTIES_INTEGER_EL = "integer";
    private static final String SKIN_PROPERTIES_DIMENSION_EL = "dimension";

    /**
     * Layout written by saveRowSorter: one rowSorting element with an optional sortOnUpdates flag
     * and one sortKey child per active key, in priority order.
     */
    private static final String ROW_SORTING_EL = "rowSorting";
    private static final String ROW_SORTING_SORT_ON_UPDATES_ATTR = "sortOnUpdates";
    private static final String ROW_SORTING_SORT_KEY_EL = "sortKey";
    private static final String ROW_SORTING_SORT_KEY_COLUMN_ID_ATTR = "columnID";
    private static final String ROW_SORTING_SORT_KEY_SORT_ORDER_ATTR = "sortOrder";
    private static final String ROW_SORTING_SORT_KEY_SORT_ORDER_ASCENDING_VAL = "ascending";
    private static final String ROW_SORTING_SORT_KEY_SORT_ORDER_DESCENDING_VAL = "descending";

    /**
     * Layout written by saveRowSorterState inside rowSorting: a sorterState element with one row
     * child per view row, whose index attribute is the model row shown there.
     */
    private static final String ROW_SORTING_SORTER_STATE_EL = "sorterState";
    private static final String ROW_SORTING_SORTER_STATE_ROW_EL = "row";
    private static final String ROW_SORTING_SORTER_STATE_ROW_INDEX_ATTR = "index";

    //~ TBMX directory compatibility
    public static final String[] TBMX_DIRECTORIES = { ".TBMX", "TBMX", ".LorviVia" };
    //~

    public static final DocumentFilter SETTINGS_NAME_DOCUMENT_FILTER =
                new FilteredLengthLimitedDocumentFilter(LoginNetHandler.FORBIDDEN_CHARACTERS_PATTERN, 100);

    /**
     * Filled lazily by the getters below and then reused; once set, none of them changes for the
     * life of the process.
     */
    private static File tbmxDir = null;
    private static File logDir = null;
    private static File xtpEnvironmentSettingsFile = null;
    private static File xtpLoginSettingsFile = null;

    /**
     * The only instance; counts store requests sent by storeSettings against acknowledgments
     * delivered by LoginNetHandler.
     */
    private static final LoginSettingsSyncher LOGIN_SETTINGS_SYNCHER = new LoginSettingsSyncher();

    static {
        // Registered in the static initializer, so the listener is in place before any
        // storeSettings call can raise the pending count.
        LoginNetHandler.addLoginListener(LOGIN_SETTINGS_SYNCHER);
    }

    /**
     * Pairs storeSettings with its acknowledgment: addReq raises the count,
     * loginUpdateSettingsStore lowers it and wakes any thread in dowait.
     */
    private static class LoginSettingsSyncher extends LoginNetHandler.LoginAdapter {

        /**
         * Requests sent minus acknowledgments received; dowait blocks only while it is above zero.
         */
        public int reqs = 0;

        public void addReq() {
            ++reqs;
        }

        /**
         * Waits at most once, so it returns on the first acknowledgment even if further stores are
         * still pending, or after the timeout; a timeout of 0 waits with no limit, as Object.wait
         * defines. An interrupt is logged and the method returns.
         */
        public synchronized void dowait(long timeout) {
            if (reqs > 0) {
                try {
                    wait(timeout);
                } catch (InterruptedException e) {
                    logger.log(Level.WARNING, "THROW", e);
                }
            }
        }

        @Override
        public synchronized void loginUpdateSettingsStore(int error, String errorText) {
            // The error code and text are ignored, so a store that the server reports as failed
            // still counts as finished.
            --reqs;
            notifyAll();
        }

    }

    /**
     * The count is raised before the request is queued, so an acknowledgment can never arrive for
     * a request that has not yet been counted; processRequests then sends what is queued.
     */
    public static void storeSettings(String appID, int version, String name, byte[] data) {
        LOGIN_SETTINGS_SYNCHER.addReq();
        LoginNetHandler.requestSettingsStore(appID, version, name, data);
        LoginNetHandler.processRequests();
    }

    /**
     * Like the other settings requests below, this only queues a request and flushes it with
     * processRequests; it returns no result itself.
     */
    public static void loadEnvironmentSettingsList() {
        LoginNetHandler.requestSettingsList(XTPCLIENT_SETTINGS_APPID);
        LoginNetHandler.processRequests();
    }

    /**
     * The saved entry to rename is identified by its timestamp, not by its current name.
     */
    public static void renameEnvironmentSettings(Date date, String newName) {
        LoginNetHandler.requestSettingsRename(XTPCLIENT_SETTINGS_APPID, newName, date);
        LoginNetHandler.processRequests();
    }

    /**
     * All entries whose timestamps are in the array are deleted with a single request.
     */
    public static void deleteEnvironmentSettings(Date[] dates) {
        LoginNetHandler.requestSettingsDelete(XTPCLIENT_SETTINGS_APPID, dates);
        LoginNetHandler.processRequests();
    }

    public static void loadSpecificEnvironmentSettings(Date time) {
        LoginNetHandler.requestSpecificSettings(XTPCLIENT_SETTINGS_APPID, time);
        LoginNetHandler.processRequests();
    }

    public static void waitSettingsSave(long timeout) {
        LOGIN_SETTINGS_SYNCHER.dowait(timeout);
    }

    /**
     * Synchronized so concurrent first callers resolve the directory only once. It prefers an
     * existing candidate under user.home in list order, then the first candidate that mkdir can
     * create, and as a last resort returns the first candidate path, which then may not exist.
     */
    public synchronized static File getXTPDir() {

        if (tbmxDir == null) {

            String userHome = System.getProperty("user.home");

            //~ TBMX directory compatibility
            for (String tbmxChildDir : TBMX_DIRECTORIES) {
                // First pass: an already existing directory wins, so a user with an older
                // directory name keeps using it.
                File attemptDir = new File(userHome, tbmxChildDir);
                if (attemptDir.isDirectory()) {
                    tbmxDir = attemptDir;
                    break;
                }
            }

            if (tbmxDir == null) {
                // Second pass runs only if none exists; mkdir returns false for a path it cannot
                // create, and the next candidate is tried.
                for (String tbmxChildDir : TBMX_DIRECTORIES) {
                    File attemptDir = new File(userHome, tbmxChildDir);
                    if (attemptDir.mkdir()) {
                        tbmxDir = attemptDir;
                        break;
                    }
                }
            }
            //~

            if (tbmxDir == null) {
                // Reached only when no candidate exists or can be created; callers get a path that
                // may not be a directory.
                tbmxDir = new File(userHome, TBMX_DIRECTORIES[0]);
            }
        }

        return tbmxDir;
    }

    /**
     * Creates a "Logs" directory under the application directory on first call; mkdir's false
     * result when the directory already exists is ignored.
     */
    public static File getLogDir() {

        if (logDir != null)
            return logDir;

        File appDir = getXTPDir();

        File newLogDir = new File(appDir, "Logs");

        newLogDir.mkdir();

        logDir = newLogDir;
        return logDir;
    }

    /**
     * The local environment settings file, "Environment.xml" in the application directory.
     */
    public static File getEnvironmentSettingsFile() {
        if (xtpEnvironmentSettingsFile == null)
            xtpEnvironmentSettingsFile = new File(getXTPDir(), "Environment.xml");
        return xtpEnvironmentSettingsFile;
    }

    /**
     * The file name can be overridden with the system property tbmx.client.login.xml; it is read
     * only on the first call, since the result is cached.
     */
    public static File getXTPLoginSettingsFile() {
        if (xtpLoginSettingsFile == null)
            xtpLoginSettingsFile = new File(getXTPDir(), System.getProperty("tbmx.client.login.xml", "Login.xml"));
        return xtpLoginSettingsFile;
    }

    /**
     * Rotates up to five numbered backups. For path "/u/Env" and ext ".xml": Env.5.xml is deleted,
     * Env.4.xml becomes Env.5.xml, and so on down to Env.xml becoming Env.1.xml. Missing files
     * make renameTo return false, which is ignored. Afterwards nothing is left at path+ext, so the
     * caller must write a fresh file.
     */
    public static void backup5(String path, String ext) {
        File from, to;
        for (int back = 5; back > 0; back--) {
            if (back == 1) {
                from = new File(path + ext);
            } else {
                from = new File(path + "." + (back - 1) + ext);
            }
            to = new File(path + "." + back + ext);
            // The oldest backup is deleted first, because File.renameTo may fail when the target
            // already exists.
            if (back == 5) {
                to.delete();
            }
            from.renameTo(to);
        }
    }

    /**
     * The canonical path is used so numbered backups sit beside the real file; if it cannot be
     * resolved the error is logged and nothing is rotated.
     */
    public static void backup5(File settingsFile, String ext) {
        try {
            backup5(settingsFile.getCanonicalPath(), ext);
        } catch (IOException ioe) {
            logger.log(Level.WARNING, "THROW", ioe);
        }
    }

    public static void backup5(File settingsFile) {
        backup5(settingsFile, "");
    }

    /**
     * Opaque colors become uppercase "#RRGGBB", e.g. Color(255, 128, 0) gives "#FF8000".
     * Translucent colors become rgba with the alpha as a fraction to three places, e.g. alpha 128
     * gives 128/255 = 0.502. Locale.US forces a period as the decimal separator. Null gives null.
     */
    public static String colorToStr(Color color) {
        if (color == null)
            return null;
        if (color.getAlpha() != 255)
            return String.format(Locale.US, "rgba(%d, %d, %d, %.3f)",
                        color.getRed(), color.getGreen(), color.getBlue(), color.getAlpha() / 255.0);
        return String.format(Locale.US, "#%06X", color.getRGB() & 0xFFFFFF);
    }

    /**
     * Like the two helpers after it: a null value writes nothing and returns false, otherwise the
     * value writes its own attributes and true is returned.
     */
    public static boolean saveMarkerAttr(UElement markerEl, HistoryMarker marker, String name) {
        if (marker == null)
            return false;
        marker.saveSettings(markerEl, name);
        return true;
    }

    public static boolean savePeriodAttrs(UElement periodEl, HistoryPeriod period) {
        if (period == null)
            return false;
        period.saveSettings(periodEl);
        return true;
    }

    public static boolean saveRangeAttrs(UElement rangeEl, HistoryRange range) {
        if (range == null)
            return false;
        range.saveSettings(rangeEl);
        return true;
    }

    /**
     * Writes x, y, width and height as decimal strings; the counterpart loadRectangleAttrs reads
     * the same four attributes.
     */
    public static boolean saveRectangleAttrs(UElement rectangleEl, Rectangle rectangle) {
        if (rectangle == null)
            return false;
        rectangleEl.setAttribute(WINDOW_X_ATTR, Integer.toString(rectangle.x));
        rectangleEl.setAttribute(WINDOW_Y_ATTR, Integer.toString(rectangle.y));
        rectangleEl.setAttribute(WINDOW_WIDTH_ATTR, Integer.toString(rectangle.width));
        rectangleEl.setAttribute(WINDOW_HEIGHT_ATTR, Integer.toString(rectangle.height));
        return true;
    }

    /**
     * All or nothing: if any of the four attributes is missing the result is null. A present but
     * non-numeric value throws NumberFormatException out of this method.
     */
    public static Rectangle loadRectangleAttrs(UElement rectangleEl) {
        Rectangle rectangle = new Rectangle();

        String temp = rectangleEl.getAttributeValue(WINDOW_X_ATTR);
        if (temp == null)
            return null;
        rectangle.x = Integer.parseInt(temp);

        temp = rectangleEl.getAttributeValue(WINDOW_Y_ATTR);
        if (temp == null)
            return null;
        rectangle.y = Integer.parseInt(temp);

        temp = rectangleEl.getAttributeValue(WINDOW_WIDTH_ATTR);
        if (temp == null)
            return null;
        rectangle.width = Integer.parseInt(temp);

        temp = rectangleEl.getAttributeValue(WINDOW_HEIGHT_ATTR);
        if (temp == null)
            return null;
        rectangle.height = Integer.parseInt(temp);

        return rectangle;
    }

    /**
     * Creates the child element only for a non-null rectangle; returns null, and adds nothing,
     * otherwise.
     */
    public static UElement saveRectangle(UElement parentEl, Rectangle rectangle, String name) {
        if (rectangle == null)
            return null;
        UElement rectangleEl = parentEl.createChildElement(name);
        saveRectangleAttrs(rectangleEl, rectangle);
        return rectangleEl;
    }

    /**
     * Applies saved window state. The bounds are set as normal bounds before maximizing. Missing
     * attributes fall back to not maximized, resizable and not locked; a missing movable value
     * becomes 3 through parseMovableParamString. alwaysOnTop, iconified and zOrder, which
     * saveFromWindow writes, are not applied here.
     */
    public static void loadToWindow(UElement windowEl, NiftyWindow window) {
        Rectangle bounds = loadRectangleAttrs(windowEl);
        boolean maximized = windowEl.getBooleanAttribute(WINDOW_MAXIMIZED_ATTR, false);
        if (bounds != null) {
            window.setNormalBounds(bounds);
        }
        if (maximized) {
            try {
                window.setMaximized(NiftyWindow.MAXIMIZED_BOTH);
            } catch (PropertyVetoException e) {
                logger.log(Level.WARNING, "THROW", e);
            }
        }

        boolean resizable = windowEl.getBooleanAttribute(WINDOW_RESIZEABLE_ATTR, true);
        window.setResizable(resizable);

        String movableStr = windowEl.getAttributeValue(WINDOW_MOVABLE_ATTR);
        window.setMovable(parseMovableParamString(movableStr));

        boolean locked = windowEl.getBooleanAttribute(WINDOW_LOCKED_ATTR, false);
        window.setLocked(locked);
    }

    /**
     * 0 = none, 1 = horizontal, 2 = vertical, 3 = both; any other value is logged and written as
     * "none".
     */
    static String toMovableParamString(int movable) {
        switch (movable) {
        case 0:
            return WINDOW_MOVEABLE_NONE_VALUE;

        case 1:
            return WINDOW_MOVEABLE_HORIZONTAL_VALUE;

        case 2:
            return WINDOW_MOVEABLE_VERTICAL_VALUE;

        case 3:
            return WINDOW_MOVEABLE_BOTH_VALUE;
        default:
            logger.warning("Unknown movable state: " + movable);
            return WINDOW_MOVEABLE_NONE_VALUE;
        }
    }

    /**
     * Case-insensitive. equalsIgnoreCase returns false for null, so a missing attribute falls to
     * the last branch, which logs it and allows movement both ways (3).
     */
    static int parseMovableParamString(String movableStr) {
        if (WINDOW_MOVEABLE_BOTH_VALUE.equalsIgnoreCase(movableStr)) {
            return 3;
        } else if (WINDOW_MOVEABLE_HORIZONTAL_VALUE.equalsIgnoreCase(movableStr)) {
            return 1;
        } else if (WINDOW_MOVEABLE_VERTICAL_VALUE.equalsIgnoreCase(movableStr)) {
            return 2;
        } else if (WINDOW_MOVEABLE_NONE_VALUE.equalsIgnoreCase(movableStr)) {
            return 0;
        } else {
            logger.warning("Unknown movable string: " + movableStr);
            return 3;
        }
    }

    /**
     * The maximized flag is written only when true, relying on loadToWindow's default of false.
     * zOrder is written only when non-negative, so a negative value leaves the attribute out.
     */
    public static void saveFromWindow(UElement windowEl, NiftyWindow window) {
        saveRectangleAttrs(windowEl, window.getNormalBounds());
        if (window.getMaximized() == NiftyWindow.MAXIMIZED_BOTH)
            windowEl.setAttribute(WINDOW_MAXIMIZED_ATTR, true);
        windowEl.setAttribute(WINDOW_MOVABLE_ATTR, toMovableParamString(window.getMovable()));
        windowEl.setAttribute(WINDOW_RESIZEABLE_ATTR, window.isResizable());
        windowEl.setAttribute(WINDOW_ALWAYS_ON_TOP_ATTR, window.isAlwaysOnTop());
        windowEl.setAttribute(WINDOW_ICONIFIED_ATTR, window.isIconified());
        windowEl.setAttribute(WINDOW_LOCKED_ATTR, window.isLocked());
        int zOrder = window.getZOrder();
        if (zOrder >= 0)
            windowEl.setAttribute(WINDOW_Z_ORDER_ATTR, zOrder);
    }

    /**
     * The name goes on the element first; the worksheet then writes its own settings into the same
     * element.
     */
    public static void saveWorksheet(XTPWorksheet worksheet, UElement parentEL) {
        UElement worksheetEl = parentEL.createChildElement(WORKSHEETS_WORKSHEET_EL);
        worksheetEl.setAttribute(WORKSHEETS_WORKSHEET_NAME_ATTR, worksheet.getName());
        worksheet.saveSettings(worksheetEl);
    }

    /**
     * A worksheet without a name attribute is created under the name "?" and then loads its own
     * settings.
     */
    public static void loadWorksheet(XTPEnvironment env, UElement worksheetEl) {
        XTPWorksheet worksheet = env.createWorksheet(worksheetEl.getAttribute(WORKSHEETS_WORKSHEET_NAME_ATTR, "?"));
        worksheet.loadSettings(worksheetEl);
    }

    /**
     * An empty collection writes no worksheets element at all, so loading later simply finds
     * nothing.
     */
    public static void saveWorksheets(Collection<XTPWorksheet> worksheets, UElement parentEL) {
        if (worksheets.size() > 0) {
            UElement worksheetsEl = parentEL.createChildElement(WORKSHEETS_EL);
            for (XTPWorksheet worksheet : worksheets) {
                saveWorksheet(worksheet, worksheetsEl);
            }
        }
    }

    /**
     * Every child element is treated as a worksheet, whatever its tag.
     */
    public static boolean loadWorksheets(XTPEnvironment env, UElement worksheetsEl) {
        boolean handled = false;
        if (WORKSHEETS_EL.equals(worksheetsEl.getNodeName())) {
            handled = true;
            for (UElement worksheetEl : worksheetsEl.getChildUElements()) {
                loadWorksheet(env, worksheetEl);
            }
        }
        return handled;
    }

    /**
     * Nothing is written for an empty list; each quotesheet is written under its name, followed by
     * its own settings.
     */
    public static void saveQuotesheets(SortedList<QuoteSheetModel> quoteSheetModels, UElement parentEL) {
        if (quoteSheetModels.size() > 0) {
            UElement quotesheetsEl = parentEL.createChildElement(QUOTESHEETS_EL);
            for (QuoteSheetModel quotesheet : quoteSheetModels) {
                UElement quotesheetEl = quotesheetsEl.createChildElement(QUOTESHEETS_QUOTESHEET_EL);
                quotesheetEl.setAttribute(QUOTESHEETS_QUOTESHEET_NAME_ATTR, quotesheet.getName());
                quotesheet.saveSettings(quotesheetEl);
            }
        }
    }

    /**
     * Each child is first parsed into a new model. If a quotesheet with that name already exists,
     * it is skipped unless mergeExisting is set, in which case the parsed ticker entries are
     * copied into the existing one. Otherwise the new model is named and added, so a later child
     * with the same name in the same document meets it as existing.
     */
    public static boolean loadQuotesheets(XTPEnvironment env, UElement quotesheetsEl, boolean mergeExisting) {
        boolean handled = false;
        if (QUOTESHEETS_EL.equals(quotesheetsEl.getNodeName())) {
            handled = true;
            for (UElement quotesheetEl : quotesheetsEl.getChildUElements()) {
                String name = quotesheetEl.getAttribute(QUOTESHEETS_QUOTESHEET_NAME_ATTR, "?");
                QuoteSheetModel qs = new QuoteSheetModel(env);
                qs.loadSettings(quotesheetEl);
                QuoteSheetModel existing = env.findQuotesheet(name);
                if (existing != null) {
                    if (!mergeExisting) {
                        continue;
                    }
                    qs.cloneTickerEntriesTo(existing);
                    qs = existing;
                } else {
                    qs.setName(name);
                    env.addQuotesheet(qs);
                }
            }
        }
        return handled;
    }

    /**
     * A null sorter writes nothing; otherwise a rowSorting element is always created, even when
     * there are no keys. Columns are stored by ID, not by index. The first UNSORTED key ends the
     * method, so keys after it are not written.
     */
    public static void saveRowSorter(GeneralRowSorter<? extends GeneralTableModel> rowSorter, UElement settingsEl) {
        if(rowSorter == null) {
            return;
        }

        List<? extends GeneralRowSorter.SortKey> sortKeys = rowSorter.getSortKeys();
        UElement rowSortingEl = settingsEl.createChildElement(ROW_SORTING_EL);
        if (sortKeys == null) {
            return;
        }

        if (rowSorter instanceof GeneralDefaultRowSorter) {
            // Only GeneralDefaultRowSorter has the sort-on-updates flag; other sorters are saved
            // without it.
            rowSortingEl.setAttribute(ROW_SORTING_SORT_ON_UPDATES_ATTR,
                    ((GeneralDefaultRowSorter<?>) rowSorter).getSortsOnUpdates());
        }

        for (GeneralRowSorter.SortKey sortKey : sortKeys) {
            if (sortKey.getSortOrder() == GeneralSortOrder.UNSORTED)
                return;

            UElement sortKeyEl = rowSortingEl.createChildElement(ROW_SORTING_SORT_KEY_EL);
            sortKeyEl.setAttribute(ROW_SORTING_SORT_KEY_COLUMN_ID_ATTR,
                    rowSorter.getModel().getColumnID(sortKey.getColumn()));
            sortKeyEl.setAttribute(ROW_SORTING_SORT_KEY_SORT_ORDER_ATTR,
                    sortKey.getSortOrder() == GeneralSortOrder.ASCENDING
                            ? ROW_SORTING_SORT_KEY_SORT_ORDER_ASCENDING_VAL
                            : ROW_SORTING_SORT_KEY_SORT_ORDER_DESCENDING_VAL);
        }
    }

    /**
     * Reads two formats. Without a rowSorting element it uses the attributes primarySortColumn and
     * primarySortDirection, giving one key by column index if that column is sortable. With one,
     * it builds the keys from sortKey children and stops at the first incomplete or unknown key,
     * keeping the ones before it.
     */
    public static void loadRowSorter(GeneralRowSorter<? extends GeneralTableModel> rowSorter, UElement settingsEl) {
        if (settingsEl == null) {
            return;
        }

        // Only the first rowSorting element is used; any further ones are ignored.
        UElement rowSortingEl = settingsEl.getUElementByTagNameIndex(ROW_SORTING_EL, 0);
        if (rowSortingEl == null) {
            //note: current (new) version does not store with these attributes, so we won't break
            //anything here by including these
            Integer primarySortColumn = settingsEl.getIntegerAttribute("primarySortColumn");
            if (primarySortColumn == null) {
                return;
            }

            String primarySortDirectionStr = settingsEl.getAttributeValue("primarySortDirection");
            if (primarySortDirectionStr == null) {
                return;
            }

            GeneralSortOrder primarySortOrder;
            if ("ascending".equals(primarySortDirectionStr)) {
                primarySortOrder = GeneralSortOrder.ASCENDING;
            } else if ("descending".equals(primarySortDirectionStr)) {
                primarySortOrder = GeneralSortOrder.DESCENDING;
            } else {
                return;
            }

            if (!rowSorter.isSortable(primarySortColumn)) {
                return;
            }

            GeneralRowSorter.SortKey sortKey = new GeneralRowSorter.SortKey(primarySortColumn, primarySortOrder);
            List<GeneralRowSorter.SortKey> sortKeys = new ArrayList<>(1);
            sortKeys.add(sortKey);

            rowSorter.setSortKeys(sortKeys);
            return;
        }

        //note: does not load sorted columns not present in model!
        Boolean sortOnUpdates = rowSortingEl.getBooleanAttribute(ROW_SORTING_SORT_ON_UPDATES_ATTR);
        if (sortOnUpdates != null && rowSorter instanceof GeneralDefaultRowSorter) {
            ((GeneralDefaultRowSorter<?>) rowSorter).setSortsOnUpdates(sortOnUpdates);
        }

        List<GeneralRowSorter.SortKey> sortKeys = new ArrayList<>();
        UNodeList nodes = rowSortingEl.getUElementsByTagName(ROW_SORTING_SORT_KEY_EL);
        // Example: stored keys price ascending, volume descending, then a column no longer in the
        // model: price and volume are loaded, and loading stops at the third key.
        for (int i = 0; i < nodes.size(); ++i) {
            UElement sortKeyEl = nodes.getElement(i);
            String columnID = sortKeyEl.getAttributeValue(ROW_SORTING_SORT_KEY_COLUMN_ID_ATTR);
            if (columnID == null) {
                break;
            }

            int columnModelIx;
            int columnCount = rowSorter.getModel().getColumnCount();
            // Linear search with an empty body; columnModelIx ends equal to columnCount when no
            // column has that ID.
            for (columnModelIx = 0;
                    columnModelIx < columnCount
                            && !columnID.equals(rowSorter.getModel().getColumnID(columnModelIx));
                    ++columnModelIx){ }

            if (columnModelIx == columnCount) {
                // Could not find column.
                break;
            }

            String sortOrderVal = sortKeyEl.getAttributeValue(ROW_SORTING_SORT_KEY_SORT_ORDER_ATTR);
            if (sortOrderVal == null) {
                break;
            }

            GeneralSortOrder sortOrder;
            if (ROW_SORTING_SORT_KEY_SORT_ORDER_ASCENDING_VAL.equals(sortOrderVal)) {
                sortOrder = GeneralSortOrder.ASCENDING;
            } else if (ROW_SORTING_SORT_KEY_SORT_ORDER_DESCENDING_VAL.equals(sortOrderVal)) {
                sortOrder = GeneralSortOrder.DESCENDING;
            } else {
                break;
            }

            sortKeys.add(new GeneralRowSorter.SortKey(columnModelIx, sortOrder));
        }
        // The list is handed over even when empty, which happens when the first stored key is
        // already invalid.
        rowSorter.setSortKeys(sortKeys);
    }

    /**
     * Must run after saveRowSorter, whose rowSorting element it appends to; if that element is
     * missing it is created with a warning. Nothing is written unless there are sort keys and
     * sortsOnUpdates is off.
     */
    public static void saveRowSorterState(
            GeneralDefaultRowSorter<? extends GeneralTableModel> rowSorter, UElement settingsEl) {
        /*
         * Only store the state if sorted and not sorting on updates.
         */
        if (rowSorter.getSortKeys().isEmpty() || rowSorter.getSortsOnUpdates()) {
            return;
        }

        UElement rowSortingEl = settingsEl.getUElementByTagNameIndex(ROW_SORTING_EL, 0);
        if (rowSortingEl == null) {
            logger.warning(ROW_SORTING_EL + " is missing, creating...");
            rowSortingEl = settingsEl.createChildElement(ROW_SORTING_EL);
        }
        // Created before the mapping is checked, so a null mapping leaves an empty sorterState
        // element, whose zero rows loadRowSorterState then ignores unless the model has zero rows.
        UElement sorterStateEl = rowSortingEl.createChildElement(ROW_SORTING_SORTER_STATE_EL);

        int[] sorterState = rowSorter.getViewToModelMapping();
        if (sorterState == null) {
            return;
        }

        // One row element per view position, in view order; mapping [2, 0, 1] means view row 0
        // shows model row 2, view row 1 shows model row 0, and so on.
        for (int rowIx : sorterState) {
            UElement rowEl = sorterStateEl.createChildElement(ROW_SORTING_SORTER_STATE_ROW_EL);
            rowEl.setAttribute(ROW_SORTING_SORTER_STATE_ROW_INDEX_ATTR, rowIx);
        }
    }

    /**
     * Meant to run after loadRowSorter and after the model has its rows: it does nothing unless
     * sort keys are set and sortsOnUpdates is off, and the stored row count must match the
     * model's.
     */
    public static void loadRowSorterState(
            GeneralDefaultRowSorter<? extends GeneralTableModel> rowSorter, UElement settingsEl) {
        /*
         * Only load the state if sorted and not sorting on updates.
         */
        if (rowSorter.getSortKeys().isEmpty() || rowSorter.getSortsOnUpdates()) {
            return;
        }

        UElement rowSortingEl = settingsEl.getUElementByTagNameIndex(ROW_SORTING_EL, 0);
        if (rowSortingEl == null) {
            return;
        }

        UElement sorterStateEl = rowSortingEl.getUElementByTagNameIndex(ROW_SORTING_SORTER_STATE_EL, 0);
        if (sorterStateEl == null) {
            return;
        }

        UNodeList rowNodes = sorterStateEl.getUElementsByTagName(ROW_SORTING_SORTER_STATE_ROW_EL);
        // For example, 10 stored rows against a model of 12 rows means the stored order is
        // dropped, with an info log.
        if (rowNodes.size() != rowSorter.getModelRowCount()) {
            logger.info("Ignoring stored RowSorter state since mapping size ("
                    + rowNodes.size() + ") does not match row count ("
                    + rowSorter.getModelRowCount() + ")");
            return;
        }

        int[] sorterState = new int[rowNodes.size()];

        for (int i = 0; i < rowNodes.size(); ++i) {
            // A missing or unparsable index becomes -1; the entries are passed to
            // setViewToModelMapping as they are.
            sorterState[i] = rowNodes.get(i).getIntegerAttribute(ROW_SORTING_SORTER_STATE_ROW_INDEX_ATTR, -1);
        }

        rowSorter.setViewToModelMapping(sorterState);
    }

    /**
     * The attribute holds the packed ARGB int from saveColor, read with hasAlpha true so
     * transparency is kept; e.g. half-transparent red 0x80FF0000 is stored as -2130771968. A
     * missing attribute gives null.
     */
    public static Color loadColor(UElement colorEl, String attr) {
        Integer srgbInt = colorEl.getIntegerAttribute(attr);
        if (srgbInt == null)
            return null;
        Color color = null;
        try {
            color = new Color(srgbInt, true);
        } catch (Exception e) {
            logger.log(Level.WARNING, "THROW", e);
        }
        return color;
    }

    /**
     * color must not be null, since getRGB is called on it; the alpha byte is stored along with
     * RGB.
     */
    public static void saveColor(UElement colorEl, String attr, Color color) {
        colorEl.setAttribute(attr, color.getRGB());
    }

    /**
     * A missing attribute gives null; otherwise the value is parsed as "name;style;size" by
     * parseFont.
     */
    public static Font loadFont(UElement fontEl, String attr) {
        String fontAttr = fontEl.getAttributeValue(attr);
        if (fontAttr == null)
            return null;
        return parseFont(fontAttr);
    }

    /**
     * Splits from the right so the font name itself may contain ';'. Example "Dialog;1;12": the
     * last ';' is at 8 giving size "12", the one before at 6 giving style "1" and name "Dialog".
     * No ';' or a leading one gives null; parse errors inside the try are logged and give null.
     */
    public static Font parseFont(String fontAttr) {
        int ix = fontAttr.lastIndexOf(';');
        if (ix <= 0)
            return null;
        String sizeStr = fontAttr.substring(ix + 1);
        int ix2 = fontAttr.lastIndexOf(';', ix - 1);
        String styleStr = fontAttr.substring(ix2 + 1, ix);
        String nameStr = fontAttr.substring(0, ix2);
        Font font = null;
        try {
            font = FontUtilites.createFont(
                    nameStr,
                    FontUtilites.decodeFontStyle(Integer.parseInt(styleStr)),
                    Integer.parseInt(sizeStr));
        } catch (Exception e) {
            logger.log(Level.WARNING, "THROW", e);
        }
        return font;
    }

    /**
     * Inverse of parseFont: name, encoded style code and point size joined by ';'; null gives
     * null.
     */
    public static String fontToString(Font font) {
        return (font == null) ? null
                : font.getName() + ';'
                        + FontUtilites.encodeFontStyle(FontUtilites.getFontStyle(font)) + ';'
                        + font.getSize();
    }

    /**
     * A null or empty array writes no filters element.
     */
    public static void saveFilters(Filter[] filters, UElement parentEL) {
        if (filters != null && filters.length > 0) {
            UElement filtersEl = parentEL.createChildElement(FILTERS_EL);
            for (Filter filter : filters) {
                saveFilter(filtersEl, filter);
            }
        }
    }

    /**
     * Every child is tried as a filter whatever its tag; ones that loadFilter rejects are skipped
     * and the rest are added to the environment.
     */
    public static boolean loadFilters(XTPEnvironment env, UElement filtersEL) {
        boolean handled = false;
        if (FILTERS_EL.equals(filtersEL.getNodeName())) {
            handled = true;
            for (UElement filterEl : filtersEL.getChildUElements()) {
                Filter filter = loadFilter(env, filterEl);
                if (filter != null)
                    env.addFilter(filter);
            }
        }
        return handled;
    }

    /**
     * Writes the optional name, the type, then the filter's own settings; for a composite, each
     * sub-filter is written recursively as a nested filter element inside this one.
     */
    public static UElement saveFilter(UElement rootEl, Filter filter) {
        UElement filterEl = rootEl.createChildElement(FILTERS_FILTER_EL);
        if (filter.getFilterName() != null)
            filterEl.setAttribute(FILTERS_FILTER_NAME_ATTR, filter.getFilterName());
        filterEl.setAttribute(FILTERS_FILTER_TYPE_ATTR, filter.getFilterType());
        filter.saveSettings(filterEl);
        if (filter instanceof CompositeFilter) {
            CompositeFilter<?> cFilter = (CompositeFilter<?>) filter;
            Collection<? extends Filter> subFilters = cFilter.getSubFilters();
            if (subFilters != null)
                for (Filter child : subFilters)
                    saveFilter(filterEl, child);
        }
        return filterEl;
    }

    /**
     * The type attribute is required and is turned into an instance by env.createFilter; an
     * unknown type is logged and gives null. The name is set before the filter loads its own
     * settings. For composites, each nested filter element is loaded recursively and handed to
     * replaceUserEditableSubFilter, and failed ones are dropped.
     */
    public static Filter loadFilter(XTPEnvironment env, UElement filterEl) {
        if (filterEl == null) {
            logger.warning("filterEl=<null>");
            return null;
        }
        String type = filterEl.getAttributeValue(FILTERS_FILTER_TYPE_ATTR);
        if (type == null) {
            logger.warning("filterEl.type=<null>");
            return null;
        }
        Filter filter = env.createFilter(type);
        if (filter == null) {
            logger.warning("filterEl.type=" + type + " (unknown)");
            return null;
        }
        String name = filterEl.getAttributeValue(FILTERS_FILTER_NAME_ATTR);
        if (name != null)
            filter.setFilterName(name);
        filter.loadSettings(filterEl);
        if (filter instanceof CompositeFilter) {
            CompositeFilter cFilter = (CompositeFilter) filter;
            UNodeList nodes = filterEl.getUElementsByTagName(FILTERS_FILTER_EL);
            final int nl = nodes.size();
            for (int i = 0; i < nl; ++i) {
                UElement subFilterEl = nodes.getElement(i);
                Filter subFilter = loadFilter(env, subFilterEl);
                if (subFilter != null) {
                    cFilter.replaceUserEditableSubFilter(subFilter);
                }
            }
        }
        return filter;
    }

    /**
     * The root style is written with the same "style" tag as its descendants.
     */
    public static UElement saveRootStyle(Style rootStyle, UElement rootEl) {
        return saveStyle(rootEl, rootStyle, ROOT_STYLE_EL);
    }

    /**
     * Returns true for any element tagged "style", but installs the parsed style as the root only
     * when its descriptor ID is "standard"; otherwise the parsed style is discarded.
     */
    public static boolean loadRootStyle(XTPEnvironment env, UElement rootStyleEL) {
        boolean handled = false;
        if (ROOT_STYLE_EL.equals(rootStyleEL.getNodeName())) {
            handled = true;
            Style style = loadStyle(env, rootStyleEL, null);
            if (logger.isLoggable(Level.FINEST))
                logger.finest("style=" + style + ", descriptor ID=" + (style == null ? null : style.getDescriptor().getID()));
            if (style != null && "standard".equals(style.getDescriptor().getID())) {
                env.getStyleTreeModel().setRootStyle(style);
            }
        }

        return handled;
    }

    /**
     * Writes the optional name, the descriptor ID as type, the default flag and the style's own
     * settings, then each child recursively as a "style" element.
     */
    public static UElement saveStyle(UElement rootEl, Style style, String tagName) {
        UElement styleEl = rootEl.createChildElement(tagName);
        if (style.getName() != null)
            styleEl.setAttribute(STYLE_NAME_ATTR, style.getName());
        styleEl.setAttribute(STYLE_TYPE_ATTR, style.getDescriptor().getID());
        styleEl.setAttribute(STYLE_DEFAULT_ATTR, style.isDefaultHandler());
        style.saveSettings(styleEl);
        Collection<Style> children = style.getChildren();
        for (Style child : children)
            saveStyle(styleEl, child, STYLE_EL);
        return styleEl;
    }

    /**
     * Returns null when the type is missing or unknown, or when a non-default style has no name; a
     * default handler's name is always dropped. Child "style" elements are loaded recursively with
     * this style as their rootStyle argument, and rejected children are skipped silently. Every
     * other child element goes to style.loadSettings.
     */
    public static Style loadStyle(XTPEnvironment env, UElement styleEl, Style rootStyle) {
        String type = styleEl.getAttributeValue(STYLE_TYPE_ATTR);
        if (type == null)
            return null;
        StyleDescriptor styleDescriptor = env.getStyleDescriptor(type);
        if (styleDescriptor == null)
            return null;
        boolean defaultHandler = styleEl.getBooleanAttribute(STYLE_DEFAULT_ATTR, false);
        String name = styleEl.getAttributeValue(STYLE_NAME_ATTR);
        if (defaultHandler) {
            name = null;
        } else {
            if (name == null)
                return null;
        }
        Style style = new Style(rootStyle, styleDescriptor, defaultHandler, name);
        style.loadStyleAttributes(styleEl);
        for (UElement element : styleEl.getChildUElements()) {
            if (STYLE_EL.equals(element.getNodeName())) {
                Style child = loadStyle(env, element, style);
                if (child != null)
                    style.addChild(child);
            } else {
                style.loadSettings(element);
            }
        }
        return style;
    }

    /**
     * One capture group holding a non-negative decimal integer.
     */
    private static final String INT_RE = "([0-9]+)";

    /**
     * One capture group: lowercase "#rrggbb" or rgba(r, g, b, a). The inner groups are
     * non-capturing so each COLOR_RE adds exactly one group, which parseBorder's group numbers
     * depend on.
     */
    private static final String COLOR_RE =
            "((?:#[0-9a-f]{6})|(?:rgba\\(\\s*(?:[0-9]+)\\s*,\\s*(?:[0-9]+)\\s*,\\s*(?:[0-9]+)\\s*,\\s*(?:[0-9]*\\.?[0-9]*)\\s*\\)))";

    /**
     * One capture group with one to four integers separated by spaces, later interpreted by
     * parseInsets.
     */
    private static final String INSETS_RE = "([0-9]+(?: *[0-9]+){0,3})";

    /**
     * Separator between border arguments: a comma directly after the previous argument, then
     * optional spaces.
     */
    private static final String SEP_RE = ", *";

    /**
     * Examples the patterns accept: "empty(4)", "line(#000000, 1)", "matte(#ff0000, 1 0 1 0)".
     */
    private static final Pattern BORDER_EMPTY_PATTERN = createBorderPattern(
            "empty",
            INSETS_RE);

    private static final Pattern BORDER_LINE_PATTERN = createBorderPattern(
            "line",
            COLOR_RE,
            INT_RE);

    private static final Pattern BORDER_MATTE_PATTERN = createBorderPattern(
            "matte",
            COLOR_RE,
            INSETS_RE);

    /**
     * The two round-rect patterns differ only in argument count, four with one color and five with
     * two; since matching must cover the whole string, at most one of them fits a given input.
     */
    private static final Pattern BORDER_ROUND_RECT_PATTERN = createBorderPattern(
            "round-rect",
            COLOR_RE,
            INSETS_RE,
            INT_RE,
            INT_RE);

    private static final Pattern BORDER_ROUND_RECT_FOCUSABLE_PATTERN = createBorderPattern(
            "round-rect",
            COLOR_RE,
            COLOR_RE,
            INSETS_RE,
            INT_RE,
            INT_RE);

    /**
     * Builds name, "(", the argument patterns joined by SEP_RE, then ")", allowing spaces just
     * inside the parentheses; e.g. ("line", COLOR_RE, INT_RE) gives line\( *COLOR, *INT *\).
     */
    private static Pattern createBorderPattern(String name, String... args) {
        StringBuilder sb = new StringBuilder(name);
        sb.append("\\( *");
        boolean first = true;
        for (String arg : args) {
            if (first) {
                first = false;
            } else {
                sb.append(SEP_RE);
            }
            sb.append(arg);
        }
        sb.append(" *\\)");
        return Pattern.compile(sb.toString());
    }

    /**
     * Trims and lowercases first, so uppercase hex from colorToStr still fits COLOR_RE. The
     * patterns are tried in a fixed order and the first full match builds the border; no match is
     * logged and gives null.
     */
    public static Border parseBorder(String borderStr) {
        borderStr = borderStr.trim().toLowerCase();
        Matcher m;
        m = BORDER_EMPTY_PATTERN.matcher(borderStr);
        if (m.matches()) {
            Insets insets = parseInsets(m.group(1));
            return BorderFactory.createEmptyBorder(insets.top, insets.left, insets.bottom, insets.right);
        }
        m = BORDER_LINE_PATTERN.matcher(borderStr);
        if (m.matches()) {
            return BorderFactory.createLineBorder(PaintSource.parseColor(m.group(1)), Integer.parseInt(m.group(2)));
        }
        m = BORDER_ROUND_RECT_PATTERN.matcher(borderStr);
        if (m.matches()) {
            return new RoundRectBorder(
                    PaintSource.parseColor(m.group(1)),
                    parseInsets(m.group(2)),
                    Integer.parseInt(m.group(3)),
                    Integer.parseInt(m.group(4)));
        }
        m = BORDER_ROUND_RECT_FOCUSABLE_PATTERN.matcher(borderStr);
        if (m.matches()) {
            return new RoundRectBorder(
                    PaintSource.parseColor(m.group(1)),
                    PaintSource.parseColor(m.group(2)),
                    parseInsets(m.group(3)),
                    Integer.parseInt(m.group(4)),
                    Integer.parseInt(m.group(5)));
        }
        m = BORDER_MATTE_PATTERN.matcher(borderStr);
        if (m.matches()) {
            // In the matte pattern the color is group 1 and the insets are group 2, the reverse of
            // MatteBorder's argument order.
            return new MatteBorder(parseInsets(m.group(2)), PaintSource.parseColor(m.group(1)));
        }
        logger.warning("Unable to create a border from: " + borderStr);
        return null;
    }

    /**
     * CSS-style shorthand: 1 value for all sides; 2 for vertical then horizontal; 3 for top,
     * horizontal, bottom; 4 for top, right, bottom, left. Example "1 2 3 4" gives Insets(top 1,
     * left 4, bottom 3, right 2). Values after the fourth are ignored. Splitting on a single space
     * turns a double space into an empty piece, which fails to parse, so the result is logged and
     * null.
     */
    public static Insets parseInsets(String insetsStr) {
        String[] valStrs = insetsStr.split(" ");
        try {
            int[] valInts = new int[valStrs.length];
            for (int i = 0; i < valStrs.length; ++i) {
                valInts[i] = Integer.parseInt(valStrs[i]);
            }
            if (valInts.length == 1) {
                return new Insets(valInts[0], valInts[0], valInts[0], valInts[0]);
            } else if (valInts.length == 2) {
                return new Insets(valInts[0], valInts[1], valInts[0], valInts[1]);
            } else if (valInts.length == 3) {
                return new Insets(valInts[0], valInts[1], valInts[2], valInts[1]);
            } else {
                return new Insets(valInts[0], valInts[3], valInts[2], valInts[1]);
            }
        } catch (Exception e) {
            logger.warning("Failed to parse insets: " + insetsStr);
        }
        return null;
    }

    /**
     * Accepts exactly "width height" separated by one space; any other shape or a non-number is
     * logged with its exception and gives null.
     */
    public static Dimension parseDimension(String dimension) {
        String[] dimensionStrings = dimension.split(" ");
        try {
            int length = dimensionStrings.length;
            if (length == 2) {
                int width = Integer.parseInt(dimensionStrings[0]);
                int height = Integer.parseInt(dimensionStrings[1]);
                return new Dimension(width, height);
            }
            throw new IllegalArgumentException("Malformed dimension string.");
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Failed to parse dimension: " + dimension, ex);
        }
        return null;
    }

    /**
     * Converts a skin value according to its type tag, wrapping results in Swing's UIResource
     * classes so a look-and-feel can tell them apart from values set by the application.
     * "adaptive" (any case) as a color gives the shared adaptive foreground color. Boolean.valueOf
     * turns anything but "true" into false; a bad integer throws NumberFormatException to the
     * caller. An unknown type or a failed parse gives null.
     */
    public static Object parseProperty(String typeID, String valueStr) {
        if (typeID.equals(SKIN_PROPERTIES_STRING_EL)) {
            return valueStr;
        } else if (typeID.equals(SKIN_PROPERTIES_COLOR_EL)) {
            if ("adaptive".equals(valueStr.toLowerCase())) {
                return SionColors.ADAPTIVE_FOREGROUND_COLOR;
            }
            return new ColorUIResource(PaintSource.parseColor(valueStr));
        } else if (typeID.equals(SKIN_PROPERTIES_BOOLEAN_EL)) {
            return Boolean.valueOf(valueStr);
        } else if (typeID.equals(SKIN_PROPERTIES_INTEGER_EL)) {
            return Integer.valueOf(valueStr);
        } else if (typeID.equals(SKIN_PROPERTIES_PAINT_SOURCE_EL)) {
            PaintSource paintSource = PaintSource.parsePaintSource(valueStr);
            if (paintSource == null) {
                logger.warning("Error parsing paintSource: " + valueStr);
                return null;
            }
            return new PaintSourceUIResource(paintSource);
        } else if (typeID.equals(SKIN_PROPERTIES_INSETS_EL)) {
            Insets insets = parseInsets(valueStr);
            if (insets == null)
                return null;
            return new InsetsUIResource(insets.top, insets.left, insets.bottom, insets.right);
        } else if (typeID.equals(SKIN_PROPERTIES_FONT_EL)) {
            Font font = parseFont(valueStr);
            if (font == null)
                return null;
            return new FontUIResource(font);
        } else if (typeID.equals(SKIN_PROPERTIES_BORDER_EL)) {
            Border border = parseBorder(valueStr);
            if (border == null)
                return null;
            return new BorderUIResource(border);
        } else if (typeID.equals(SKIN_PROPERTIES_DIMENSION_EL)) {
            Dimension dimension = parseDimension(valueStr);
            if (null == dimension) {
                return null;
            } else {
                return new DimensionUIResource(dimension.width, dimension.height);
            }
        } else {
            return null;
        }
    }

    /**
     * Loads the named skin resource and returns its root in version 2 form: version 2 is returned
     * as is, version 1 is converted, and any other version, a missing version attribute or a load
     * error gives null.
     */
    private static UElement ensureSkinFormat(String skinFileName) {
        InputStream skinStream = XTPSkin.getInstance().getSkinResourceAsStream(skinFileName);

        UDocument doc = null;
        UElement rootEl = null;

        try {
            doc = Utility.loadUDocument(skinStream);
            skinStream.close();
            rootEl = doc.getDocumentUElement();
        } catch (Exception e) {
            logger.log(Level.WARNING, "THROW", e);
        }

        if (rootEl != null) {
            try {
                // A missing attribute makes Float.parseFloat throw NullPointerException, which the
                // catch below turns into a null result.
                int version = (int) Float.parseFloat(rootEl.getAttributeValue(SKIN_VERSION_ATTR));
                switch (version) {
                case 1:
                    logger.info("Converting from skin version: " + Integer.toString(version));

                    // The parsed document is serialized back to bytes because the XSLT helper
                    // works on bytes; the transformed bytes are parsed again and returned without
                    // checking their version attribute.
                    ByteArrayOutputStream bs = new ByteArrayOutputStream();
                    Utility.saveUDocument(doc, bs);

                    byte[] transformed = bs.toByteArray();
                    transformed = XMLTools.transform("/de/lorvivia/xtpclient/res/xslt/skinVersion1To2.xsl",
                                    transformed);

                    return Utility.createUDocument(transformed).getDocumentUElement();

                case 2:
                    return rootEl;

                default:
                    logger.warning("Unsupported skin version: " + Integer.toString(version));
                    return null;
                }
            } catch (Exception e) {
                logger.log(Level.WARNING, "THROW", e);
                return null;
            }
        }
        return null;
    }

    /**
     * Applies the skin: appdef supplies the long app name and, only if none is set yet, the manual
     * URL; each property element becomes a typed UIManager default. Properties without a key or
     * value, or whose value does not parse, are skipped. The skin is then configured and its font
     * and colors copied into the theme, even when Skin.xml could not be loaded.
     */
    public static void loadSkin() {
        UElement rootEl = ensureSkinFormat("Skin.xml");

        if (rootEl != null) {
            for (UElement element : rootEl.getChildUElements()) {
                if (SKIN_APPDEF_EL.equals(element.getNodeName())) {
                    String name = element.getAttributeValue(SKIN_APPDEF_TITLE_ATTR);
                    if (name != null) {
                        XTPClientInfo.setAppLongName(name);
                    }
                    if (XTPMain.manualURL == null) {
                        String manualURLStr = element.getAttributeValue(SKIN_APPDEF_MANUAL_URL_ATTR);
                        if (manualURLStr != null) {
                            try {
                                // A malformed URL is logged and manualURL stays null.
                                XTPMain.manualURL = new URL(manualURLStr);
                            } catch (Exception e) {
                                logger.log(Level.WARNING, "THROW", e);
                            }
                        }
                    }
                } else if (SKIN_PROPERTIES_EL.equals(element.getNodeName())) {
                    for (UElement propertyEl : element.getChildUElements()) {
                        String typeID = propertyEl.getNodeName();
                        String key = propertyEl.getAttributeValue(SKIN_PROPERTY_KEY_ATTR);
                        if (key == null)
                            continue;
                        String valueStr = propertyEl.getAttributeValue(SKIN_PROPERTY_VALUE_ATTR);
                        if (valueStr == null)
                            continue;
                        try {
                            Object value = parseProperty(typeID, valueStr);
                            if (value == null)
                                continue;
                            // Stored in both tables so the value is seen both by lookups through
                            // UIManager and by code that reads the look-and-feel table directly.
                            UIManager.getLookAndFeelDefaults().put(key, value);
                            UIManager.getDefaults().put(key, value);
                        } catch (Exception e) {
                            logger.log(Level.WARNING, "THROW", e);
                        }
                    }
                }
            }
        }

        XTPSkin skin = XTPSkin.getInstance();
        skin.configureUI();
        // The theme is updated only when one exists; the values come from the skin after
        // configureUI has run.
        if (XTPMain.sionMetalTheme != null) {
            XTPMain.sionMetalTheme.setMyFont(skin.getDefaultFont());
            XTPMain.sionMetalTheme.setPrimary1(skin.getPrimary1());
            XTPMain.sionMetalTheme.setPrimary2(skin.getPrimary2());
            XTPMain.sionMetalTheme.setPrimary3(skin.getPrimary3());
            XTPMain.sionMetalTheme.setSecondary1(skin.getSecondary1());
            XTPMain.sionMetalTheme.setSecondary2(skin.getSecondary2());
            XTPMain.sionMetalTheme.setSecondary3(skin.getSecondary3());
        }
    }

    /**
     * Parses the stream and returns its root only when that root is an "environment" element; any
     * other root, or a parse error (which is logged), gives null. The stream is not closed here.
     */
    public static UElement getEnvironmentSettings(InputStream inputStream) {
        UDocument doc;
        try {
            doc = Utility.loadUDocument(inputStream);

            UElement rootEl = doc.getDocumentUElement();
            if (rootEl == null || !"environment".equals(rootEl.getNodeName()))
                return null;

            return rootEl;
        } catch (Exception e) {
            logger.log(Level.WARNING, "THROW", e);
            return null;
        }
    }

    /**
     * Writes one item per entry in the set's iteration order; an empty set writes nothing.
     */
    public static void saveOrderCommentHistory(Set<String> set, UElement parentEL) {
        if (set.size() > 0) {
            UElement orderCommentHistoryEl = parentEL.createChildElement(ORDER_COMMENT_HISTORY_EL);
            for (String text : set) {
                UElement itemEl = orderCommentHistoryEl.createChildElement(ORDER_COMMENT_HISTORY_ITEM_EL);
                itemEl.setAttribute(ORDER_COMMENT_HISTORY_ITEM_TEXT_ATTR, text);
            }
        }
    }

    /**
     * Adds to the given set without clearing it, so loading merges with what is already there and
     * duplicates collapse; items without a text attribute are skipped.
     */
    public static boolean loadOrderCommentHistory(Set<String> orderCommentHistory, UElement currentEL) {
        boolean handled = false;

        if (ORDER_COMMENT_HISTORY_EL.equals(currentEL.getNodeName())) {
            handled = true;
            for (UElement orderCommentItem : currentEL.getUElementsByTagName(ORDER_COMMENT_HISTORY_ITEM_EL)) {
                String text = orderCommentItem.getAttributeValue(ORDER_COMMENT_HISTORY_ITEM_TEXT_ATTR);
                if (text != null)
                    orderCommentHistory.add(text);
            }
        }

        return handled;
    }

    /**
     * The environment writes itself into a fresh document, which is serialized; with validate set,
     * the bytes are checked against XTPCLIENT_SETTINGS_VERSION first. Any exception, including one
     * from validation, is logged and gives null instead of bytes.
     */
    public static byte[] getSettingsAsByteArray(XTPEnvironment environment, boolean validate) {
        ByteArrayOutputStream bs = new ByteArrayOutputStream();

        try {
            UDocument doc = Utility.createUDocument();
            environment.saveSettings(doc);
            Utility.saveUDocument(doc, bs);

            if (validate) {
                XMLTools.validateSettings(XTPCLIENT_SETTINGS_VERSION, bs.toByteArray());
            }

            return bs.toByteArray();
        } catch (Exception e) {
            logger.log(Level.WARNING, "THROW", e);
        }

        return null;
    }

    /**
     * No instances: every member is static.
     */
    private XTPSettings() { }

    /**
     * Contract for objects that write their state into a UElement and read it back; load reports
     * whether it succeeded.
     */
    public static interface SettingsStorable {

        /**
         * Attempt to save this object's settings to a UElement.
         * @param uElement
         */
        public abstract void save(UElement uElement);

        /**
         * Attempt to load this object's settings from a UElement.
         * @param uElement
         * @return The success or failure of the settings load
         */
        public abstract boolean load(UElement uElement);

    }

}
