/*
 * Picks a help-set ID for the current focus or for a caller-given key and opens one shared
 * JavaHelp viewer window at that ID. Component names, view names and settings-panel IDs map to
 * colon-separated help IDs. The viewer window is created on the first call to any public method,
 * and that call also loads the help set. If no help set loads, every entry point opens the
 * configured web manual URL instead. openManualID accepts an unknown ID by trying shorter parent
 * IDs, so a rough ID can still land on a related page.
 */
package de.lorvivia.xtpclient;

import de.lorvivia.clienttoolkit.Util;
import de.lorvivia.niftywindow.NiftyFrame;
import de.lorvivia.niftywindow.NiftyWindowPane;
import de.lorvivia.xtpclient.settings.APISettingsEditor;
import de.lorvivia.xtpclient.settings.AlertSettingsEditor;
import de.lorvivia.xtpclient.settings.ClickTradingSettingsEditor;
import de.lorvivia.xtpclient.settings.ContactSettingsEditor;
import de.lorvivia.xtpclient.settings.EventSettingsEditor;
import de.lorvivia.xtpclient.settings.ExportSettingsEditor;
import de.lorvivia.xtpclient.settings.FilterSettingsEditor;
import de.lorvivia.xtpclient.settings.HotkeySettingsEditor;
import de.lorvivia.xtpclient.settings.OrderLineSettingsEditor;
import de.lorvivia.xtpclient.settings.PriceCheckSettingsEditor;
import de.lorvivia.xtpclient.settings.QuoteSheetSettingsEditor;
import de.lorvivia.xtpclient.settings.SizeGroupSettingsEditor;
import de.lorvivia.xtpclient.settings.SoundSettingsEditor;
import de.lorvivia.xtpclient.settings.StyleSettingsEditor;
import de.lorvivia.xtpclient.settings.ViewSettingsEditor;

import java.awt.Component;
import java.awt.Container;
import java.awt.KeyboardFocusManager;
import java.awt.Window;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.help.BadIDException;
import javax.help.HelpSet;
import javax.help.HelpSetException;
import javax.help.JHelp;
import javax.swing.JTabbedPane;

/**
 * Help viewer window and open methods to find help. A MAP is used to show the
 * correct point of the manual for views, settings and other parts of the
 * application.
 */
public class ManualWin extends NiftyWindowPane {
	private static final Logger logger = Logger.getLogger(ManualWin.class.getName());
	
    /**
     * This is both the key and the value of the fallback entry, so the lookup in
     * showManualAutomatic always ends on a page.
     */
    public static final String KEY_INDEX = "index";
    /**
     * This holds the single instance, created on first use and never reset, so a help set that
     * fails to load is not retried.
     */
    private static ManualWin mw = null;
    /**
     * Keys must equal Component.getName() of the focus owner, a getViewName result, or a settings
     * descriptor ID, because showManualAutomatic looks up exactly those values.
     */
    private static Map<String, String> nameIdMap = new HashMap<String, String>();
    
    static {
    	// These are order-line component names. They only match if the fields carry these names
    	// through setName.
    	nameIdMap.put("c_symbol", "gui:OrderLine:OrderElements:Symbol");
        nameIdMap.put("c_size_tf", "gui:OrderLine:OrderElements:Size");
        nameIdMap.put("c_limit_tf", "gui:OrderLine:OrderElements:Limit");
        nameIdMap.put("c_exchange", "gui:OrderLine:OrderElements:Exchange");
        nameIdMap.put("c_route", "gui:OrderLine:OrderElements:Route");
        nameIdMap.put("c_stopmode", "gui:OrderLine:OrderElements:Stopmode");
        nameIdMap.put("c_account", "gui:OrderLine:OrderElements:Account");
        nameIdMap.put("c_active", "gui:OrderLine:OrderElements:Activation");
        nameIdMap.put("c_limit2_tf", "gui:OrderLine:OrderElements:Limit2");
        nameIdMap.put("c_limit_ifDone_stop", "gui:OrderLine:OrderElements:IfDoneStop");
        nameIdMap.put("c_limit_ifDone_profit", "gui:OrderLine:OrderElements:IfDoneProfit");
        nameIdMap.put("c_ifDone_moc", "gui:OrderLine:OrderElements:IfDoneMOC");
        nameIdMap.put("c_limit_oco_stop", "gui:OrderLine:OrderElements:OCOStop");
        nameIdMap.put("c_restrictions", "gui:OrderLine:OrderElements:IOCFOK");
        nameIdMap.put("c_size2_tf", "gui:OrderLine:OrderElements:Size2");
        nameIdMap.put("c_phase", "gui:OrderLine:OrderElements:ValidPhase");
        nameIdMap.put("c_valid_tf", "gui:OrderLine:OrderElements:ValidUntil");
        nameIdMap.put("c_strategy", "gui:OrderLine:OrderElements:Strategy");
        nameIdMap.put("c_strategy_execstyle", "gui:OrderLine:OrderElements:Strategy:StrExStyle");
        nameIdMap.put("c_strategy_starttime_tf", "gui:OrderLine:OrderElements:Strategy:StrStart");
        nameIdMap.put("c_strategy_endtime_tf", "gui:OrderLine:OrderElements:Strategy:StrEnd");
        nameIdMap.put("c_strategy_minperc_tf", "gui:OrderLine:OrderElements:Strategy:StrMinVol");
        nameIdMap.put("c_strategy_maxperc_tf", "gui:OrderLine:OrderElements:Strategy:StrMaxVol");
        nameIdMap.put("c_strategy_trigger", "gui:OrderLine:OrderElements:Strategy:StrTrigger");
        nameIdMap.put("c_comment", "gui:OrderLine:OrderElements:Comment");
        // View keys use getViewName, which is also applied to the active view in
        // showManualAutomatic, so both sides produce the same string.
        nameIdMap.put(getViewName(AccountMessagesView.getViewDescription()), "gui:Views:AccountMessagesView");
        nameIdMap.put(getViewName(CashView.getViewDescription()), "gui:Views:CashView");
        nameIdMap.put(getViewName(ChartView.getViewDescription()), "gui:Views:ChartView");
        nameIdMap.put(getViewName(LoansView.getViewDescription()), "gui:Views:EquityBorrowingView");
        nameIdMap.put(getViewName(EventsView.getViewDescription()), "gui:Views:EventsView");
        nameIdMap.put(getViewName(ExchangesView.getViewDescription()), "gui:Views:ExchangesView");
        nameIdMap.put(getViewName(FXQuoteRequestView.getViewDescription()), "gui:Views:FXQuoteRequestView");
        nameIdMap.put(getViewName(FXTradeView.getViewDescription()), "gui:Views:FXTradingView");
        nameIdMap.put(getViewName(GridView.getViewDescription()), "gui:Views:GridView");
        nameIdMap.put(getViewName(LevelTwoView.getViewDescription()), "gui:Views:LevelTwoView");
        nameIdMap.put(getViewName(NewsView.getViewDescription()), "gui:Views:NewsView");
        nameIdMap.put(getViewName(OptionView.getViewDescription()), "gui:Views:OptionSheetView");
        nameIdMap.put(getViewName(OrderBookView.getViewDescription()), "gui:Views:OrderBookView");
        nameIdMap.put(getViewName(PortfolioView.getViewDescription()), "gui:Views:PortfolioView");
        nameIdMap.put(getViewName(PositionAdjustmentView.getViewDescription()), "gui:Views:PositionAdjustmentView");
        nameIdMap.put(getViewName(QuoteMapView.getViewDescription()), "gui:Views:QuoteMapView");
        nameIdMap.put(getViewName(QuoteRequestView.getViewDescription()), "gui:Views:QuoteRequestView");
        nameIdMap.put(getViewName(QuoteSheetView.getViewDescription()), "gui:Views:QuoteSheetView");
        nameIdMap.put(getViewName(SearchView.getViewDescription()), "gui:Views:SearchView");
        nameIdMap.put(getViewName(TimeSalesView.getViewDescription()), "gui:Views:TimeAndSalesView");
        nameIdMap.put(getViewName(PositionsView.getViewDescription()), "gui:Views:TradeStatsView");
        nameIdMap.put(getViewName(TradesView.getViewDescription()), "gui:Views:TradesView");
        // Settings keys are the descriptor IDs that SettingsWin returns for a tab index.
        nameIdMap.put(AlertSettingsEditor.DESCRIPTOR.id, "gui:Settings:Alerts");
        nameIdMap.put(APISettingsEditor.DESCRIPTOR.id, "gui:Settings:API");
        nameIdMap.put(ClickTradingSettingsEditor.DESCRIPTOR.id, "gui:Settings:ClickTrading");
        nameIdMap.put(ContactSettingsEditor.DESCRIPTOR.id, "gui:Settings:Contact");
        nameIdMap.put(EventSettingsEditor.DESCRIPTOR.id, "gui:Settings:Events");
        nameIdMap.put(ExportSettingsEditor.DESCRIPTOR.id, "gui:Settings:DataExport");
        nameIdMap.put(FilterSettingsEditor.DESCRIPTOR.id, "gui:Settings:Filters");
        nameIdMap.put(HotkeySettingsEditor.DESCRIPTOR.id, "gui:Settings:Hotkeys");
        nameIdMap.put(OrderLineSettingsEditor.DESCRIPTOR.id, "gui:Settings:OrderLines");
        nameIdMap.put(PriceCheckSettingsEditor.DESCRIPTOR.id, "gui:Settings:PriceCheck");
        nameIdMap.put(QuoteSheetSettingsEditor.DESCRIPTOR.id, "gui:Settings:QuoteSheets");
        nameIdMap.put(SizeGroupSettingsEditor.DESCRIPTOR.id, "gui:Settings:SizeGroups");
        nameIdMap.put(SoundSettingsEditor.DESCRIPTOR.id, "gui:Settings:Sounds");
        nameIdMap.put(StyleSettingsEditor.DESCRIPTOR.id, "gui:Settings:Styles");
        nameIdMap.put(ViewSettingsEditor.DESCRIPTOR.id, "gui:Settings:Views");
        // These are names of title-bar components shared by the views. They match when such a
        // component owns the focus.
        nameIdMap.put("filterPicker", "gui:Views:CommonTitleBarElements:FilterPicker");
        nameIdMap.put("orderButton", "gui:Views:CommonTitleBarElements:OrderLineSwitch");
        nameIdMap.put("stylePicker", "gui:Views:CommonTitleBarElements:StylePicker");
        nameIdMap.put("rangePicker", "gui:Views:CommonTitleBarElements:RangePicker");
        nameIdMap.put("periodPicker", "gui:Views:CommonTitleBarElements:PeriodPicker");
        nameIdMap.put("contractPicker", "gui:Views:CommonTitleBarElements:InstrumentExchangePicker");
        nameIdMap.put("infoButton", "gui:Views:CommonTitleBarElements:InstrumentExchangeInfoSwitch");
        nameIdMap.put("accountPicker", "gui:Views:CommonTitleBarElements:AccountPicker");
        nameIdMap.put("accountFilterOverride", "gui:Views:CommonTitleBarElements:AccountPickerOverride");
        nameIdMap.put("indicatorModelPicker", "gui:Views:ChartView:IndicatorModelPicker");
        nameIdMap.put("quoteSheetPicker", "gui:Views:QuoteSheetView:QuoteSheetPicker");
        // Mapping the index key to itself lets the fallback lookup return a real help ID and never
        // null.
        nameIdMap.put(KEY_INDEX, KEY_INDEX);
        // This search field points into the appendix tree instead of the gui tree.
        nameIdMap.put("eventsFilterField", "appendix:Lucene");
    }
    
    /**
     * The view name is the description ID with "View" appended, so an ID of "X" becomes the key
     * "XView".
     */
    private static String getViewName(XTPView.Description<? extends XTPView> description) {
    	return description.getID() + "View";
    }
    
    /**
     * The first call runs the constructor, which tries to load the help set. This happens even
     * when only availability is asked for.
     */
    private static ManualWin getManualWin() {
    	if(mw == null) {
    		mw = new ManualWin();
    	}
		return mw;
	}

    /**
     * Returns false when no URL is configured. Otherwise it returns whatever Util.showURL reports.
     */
    private static boolean showWebManual() {
        if (XTPMain.manualURL == null) {
            return false;
        }
        return Util.showURL(XTPMain.manualURL);
    }
    
	/**
     * Open the manual with ID, if ID is available.
     * @param id of the ID form MAP
     * @return true if successful
     */
    public static boolean showManual(String id) {
    	// Without a help set the ID is ignored and only the general web manual can be shown.
    	if(!isManualAvailable()) {
    		return showWebManual();
    	}
    	// Returns false for a null ID or when neither the ID nor any of its parent IDs exists in
    	// the help set.
    	return getManualWin().openManualID(id);
    }
	
    /**
     * Open manual with found ID in Map. Based on the focus and
     * the application environment, an ID is calculated and
     * the manual-ID in the MAP is opened. If all attempts fail,
     * the default ID (KEY_INDEX) is opened.
     */
	public static void showManualAutomatic() {
    	// The web fallback's result is discarded here, so a missing URL fails silently.
    	if(!isManualAvailable()) {
    		showWebManual();
    		return;
    	}
    	String manualID = null;
    	String mapKey = null;
    	String focusedWindowName = null;
    	// The focused window's name decides whether the settings-tab path below is used.
    	Window w = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusedWindow();
        if (w != null) {
    		focusedWindowName = w.getName();
        }
        String focusedComponentName = null;
        // The focus owner's name becomes the first candidate map key when the settings path is not
        // taken.
        Component focComp = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();
        if(focComp != null) {
        	focusedComponentName = focComp.getName();
        }
        // In the settings window the ID starts as the general settings page. The loop then climbs
        // from the focus owner to the nearest enclosing JTabbedPane and refines the ID from that
        // pane's selected tab. Because manualID is then non-null, the component and view lookups
        // below are skipped.
        if("SettingsWin".equals(focusedWindowName)) {
        	manualID = "gui:Settings";
	        while(focComp != null) {
	        	if(focComp instanceof JTabbedPane) {
	        		JTabbedPane tabbedPane = (JTabbedPane)focComp;
	        		int index = tabbedPane.getSelectedIndex();
	        		// The tab index can only be turned into a descriptor ID when the frame's
	        		// content pane is the SettingsWin itself. Otherwise the general settings page
	        		// stays.
	        		if(w instanceof NiftyFrame) {
	        			Container c = ((NiftyFrame)w).getRootPane().getContentPane();
	        			if(c instanceof SettingsWin) {
	        				String id = ((SettingsWin)c).getLazyPanelDescriptorID(index);
	        				String settingsManualID = nameIdMap.get(id);
			        		if(settingsManualID != null) {
			        			manualID = settingsManualID;
			        		}
	        			}
	        		}
	        		// Only the innermost tabbed pane is considered, even when its tab has no map
	        		// entry.
	        		break;
	        	}
	        	// If no tabbed pane encloses the focus owner, the loop ends at a null parent and
	        	// the general settings page is used.
	        	focComp = focComp.getParent();
	        }
        }
        // This runs only outside the settings window.
        if(manualID == null) {
	        // A named focus owner takes priority over the active view even when its name is not in
	        // the map. In that case the result falls back to the index page instead of the view's
	        // page.
	        if(focusedComponentName != null) {
	        	mapKey = focusedComponentName;
	    	}
	        // Without a named focus owner, the active view of the current environment supplies the
	        // key through getViewName.
	        if(mapKey == null) {
		    	XTPView view = XTPEnvironment.getCurrentEnvironment().findActiveView();
		    	if(view != null) {
		    		mapKey = getViewName(view.getDescription());
		    	}
	        }
	    	// A null mapKey finds nothing, because no null key is ever stored, so it also ends at
	    	// the index page.
	    	manualID = nameIdMap.get(mapKey);
	    	if(manualID == null) {
	    		// uses the default index ID when manualID is not found
	    		manualID = nameIdMap.get(KEY_INDEX);
	    	}
        }
    	// The label depends only on whether mapKey was set, not on which branch chose the ID.
    	if(logger.isLoggable(Level.FINE)) {
    		logger.fine(" - -");
            if (w != null) {
            	logger.fine("Focused Win Name:  " + w.getName());
            }
            logger.fine("Focused Comp Name: " + focusedComponentName);
            logger.fine("Manual ID:         " 
            		+ (mapKey != null ? "from Map (" + mapKey + ") -> " : "from Settings Win TabName -> ") + manualID);
    	}
    	// Only a warning is logged. This happens only when no ancestor of the ID is known either.
    	if(!getManualWin().openManualID(manualID)) {
    		logger.warning("Manual ID (" + manualID + ") not found.");
    	}
	}
	
	/**
	 * This triggers creation and help-set loading on the first call, so later calls answer from
	 * the same instance.
	 */
	public static boolean isManualAvailable() {
    	return getManualWin().helpViewer != null;
	}

	// instance members
    private JHelp helpViewer = null;
    
	/**
	 * The help set is looked up through XTPMain's class loader. On a missing or unloadable help
	 * set the constructor returns early, leaving helpViewer null with no title or content.
	 * isManualAvailable reports that state.
	 */
	private ManualWin() {
        try {
            ClassLoader cl = XTPMain.class.getClassLoader();
            URL helpsetURL = HelpSet.findHelpSet(cl, "tbmxclient.hs");
            if (helpsetURL == null) {
            	logger.warning("TBMXClient HelpSet not found");
                return;
            }
            helpViewer = new JHelp(new HelpSet(cl, helpsetURL));
        } catch (HelpSetException ex) {
        	logger.log(Level.WARNING, "Exception while loading HelpSet", ex);
            return;
        }
        // Title and content are set only after the viewer was built.
        setTitle("TBMX Manual");
        add(helpViewer);
    }
	
    /**
     * Open helpViewer at position "id".
     * @param id MAP ID of helpViewer.
     * @return true, if successful.
     */
    private boolean openManualID(String id) {
    	// An unknown ID is retried without its last colon segment. For example,
    	// "gui:Views:ChartView:IndicatorModelPicker" tries "gui:Views:ChartView", then
    	// "gui:Views", then "gui", and fails once no colon is left.
    	if (helpViewer != null && id != null) {
    		try {
    			helpViewer.setCurrentID(id);
    		} catch(BadIDException e) {
    			// expected - try parent folders
    			int index = id.lastIndexOf(":");
    			if(index >= 0) {
    				return openManualID(id.substring(0, index));
    			} else {
    				return false;
    			}
    		}
    		// The window is opened only after the viewer accepted an ID.
    		getManualWin().open();
    		return true;
    	}
    	return false;
    }
}
