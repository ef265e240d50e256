/*
 * A desktop area that keeps its own list of views, keeps a tab name in step with its component
 * name, and saves itself and its views to an element tree and loads them back. Views join through
 * addView, which first takes them out of any other worksheet, and leave through removeView,
 * removeAllViews or destroy. Each such change passes the tab name to every desktop of the
 * environment. saveSettings writes an optional desktop element and then each view in the desktop
 * pane's frame order, while loadSettings rebuilds the desktop and views and restores their
 * stacking from zOrder attributes.
 */
package de.lorvivia.xtpclient.worksheet;

import de.lorvivia.clienttoolkit.MousePopupAdapter;
import de.lorvivia.clienttoolkit.desktop.DesktopInternalFrameSwitcher;
import de.lorvivia.clienttoolkit.desktop.DesktopScrollPane;
import de.lorvivia.clienttoolkit.desktop.NiftyDesktopArea;
import de.lorvivia.clienttoolkit.desktop.NiftyDesktopPane;
import de.lorvivia.clienttoolkit.desktop.SnappingDesktopManager;
import de.lorvivia.toolkit.UDocument;
import de.lorvivia.toolkit.UElement;
import de.lorvivia.toolkit.Utility;
import de.lorvivia.xtpclient.MenuFactory;
import de.lorvivia.xtpclient.XTPDesktop;
import de.lorvivia.xtpclient.XTPEnvironment;
import de.lorvivia.xtpclient.XTPMain;
import de.lorvivia.xtpclient.XTPSettings;
import de.lorvivia.xtpclient.XTPView;

import java.awt.Dimension;
import java.awt.datatransfer.DataFlavor;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JComponent;
import javax.swing.JInternalFrame;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;
import javax.swing.TransferHandler;
import javax.xml.parsers.ParserConfigurationException;

public class XTPWorksheet extends NiftyDesktopArea {
	private static final Logger logger = Logger.getLogger(XTPWorksheet.class.getName());
	private static final String WORKSHEET_DESKTOP_EL = "desktop";
	private static final String WORKSHEET_DESKTOP_ORDERENTRY_EL = "orderEntry";
	private static final String WORKSHEET_DESKTOP_ORDERENTRY_VISIBLE_ATTR = "orderEntryVisible";
	private static final String WORKSHEET_DESKTOP_COMPACT_ATTR = "compact";
	private static final String WORKSHEET_DESKTOP_TABS_COMPACT_ATTR = "tabsCompact";

	/** Property fired when worksheet is destroyed. */
	public static final String ALIVE_PROPERTY = "alive";

	private final XTPEnvironment environment;

	private String tabName;
	private XTPDesktop desktop = null;
	private boolean alive = true;
	private final List<XTPView> views = new ArrayList<XTPView>();

	/**
	 * Creates worksheet.
	 */
	public XTPWorksheet(final XTPEnvironment environment, final String name) {
		super(new DesktopScrollPane(new NiftyDesktopPane(new SnappingDesktopManager(XTPMain.desktop_snapperFactory.create()))), DesktopInternalFrameSwitcher.TitleTextMode.LONG);

		// The cast holds because the pane built in the super call was given a
		// SnappingDesktopManager.
		SnappingDesktopManager desktopManager = (SnappingDesktopManager) getDesktopPane().getDesktopManager();
		desktopManager.setDragBeyondTopLeftAllowed(XTPMain.desktop_dragBeyondTopLeftAllowed);

		this.environment = environment;
		// Must follow the environment assignment, because setName calls updateTabName, which reads
		// the environment's desktops.
		setName(name);

		// canImport always answers false, so nothing can be dropped onto the worksheet.
		setTransferHandler(new TransferHandler(null) {
			@Override
			public boolean canImport(JComponent comp, DataFlavor[] transferFlavors) {
	        	return false;
	        }
	    });

		getDesktopScrollPane().addMouseListener(new MousePopupAdapter() {
			@Override
			public void popupTriggered(MouseEvent e) {
				// The desktop field is read when the popup fires, so it reflects any setDesktop
				// call made after construction.
				JPopupMenu menu = MenuFactory.createViewPopupMenu(environment,
						desktop, e.getX(), e.getY());
				menu.show(XTPWorksheet.this, e.getX(), e.getY());
			}
		});

		getDesktopPane().setInternalFrameCopier(new NiftyDesktopPane.InternalFrameCopier() {
			@Override
			public JInternalFrame copyInternalFrame(JInternalFrame frame) {
				// Yields null when the frame belongs to no view of this worksheet or the copy
				// fails; the pane then gets null back.
				XTPView view = copyView(findViewByInternalFrame(frame));
				if (view != null) {
					return (JInternalFrame) view.getWindowContainer();
				}
				return null;
			}
		});
	}

	public XTPView copyView(XTPView view) {
		if (view == null) {
			return null;
		}
		XTPView newView = null;
		try {
			// Copies by round trip: the view writes its settings into a scratch worksheet element,
			// and a new view owned by this worksheet is built from them.
			UDocument doc = Utility.createUDocument();
			UElement wsEl = doc.createChildElement("worksheet");
			view.saveSettings(wsEl);
			// wsEl starts empty, so index 0 is the first element the view's saveSettings appended.
			UElement viewEl = wsEl.getChildUElements().getElement(0);
			newView = environment.createView(this, view.getDescription(), viewEl);
		} catch (ParserConfigurationException e) {
			// On parser setup failure the warning is logged and null is returned.
			logger.log(Level.WARNING, "THROW", e);
		}
		return newView;
	}

	public XTPView findViewByInternalFrame(JInternalFrame frame) {
		for (XTPView view : views) {
			// Matches by identity, not equality.
			if (view.getWindowContainer() == frame) {
				return view;
			}
		}
		return null;
	}

	public void allDetachedViewsToFront() {
		for (XTPView v : views) {
			if (v.isDetached()) {
				v.toFront();
			}
		}
		// Deferred to the event queue so that focus goes back to the last active desktop after the
		// toFront calls above.
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				XTPDesktop.getLastActiveDesktop().requestFocusInWindow();
			}
		});
	}

	private void updateTabName() {
		tabName = getName();
		for (XTPDesktop desktop : environment.getDesktops()) {
			desktop.updateWorkSheetTitles(this);
		}
	}

	public String getTabName() {
		return tabName;
	}

	@Override
	public void setName(String name) {
		super.setName(name);
		updateTabName();
	}

	public XTPEnvironment getEnvironment() {
		return environment;
	}

	public XTPDesktop getDesktop() {
		return desktop;
	}

	public void setDesktop(XTPDesktop desktop) {
		this.desktop = desktop;
	}

	public XTPView[] getViews() {
		// Returns a copy, so callers cannot change the worksheet's list through it.
		return views.toArray(new XTPView[views.size()]);
	}

	public int getViewCount() {
		if (views != null) {
			return views.size();
		}
		return 0;
	}

	public <T extends XTPView> T findFirstViewOfType(Class<T> type) {
		for (XTPView v : views) {
			// Exact class match: a view of a subclass of type is not returned.
			if (v.getClass() == type) {
				return type.cast(v);
			}
		}
		return null;
	}

	public void addView(XTPView view) {
		// Adding a view that is already here does nothing, so it is neither opened nor listed
		// twice.
		if (view.getWorksheet() == this) {
			return;
		}
		if (view.getWorksheet() != null) {
			// The view is taken out of its old worksheet first, so it stays in one worksheet's
			// list.
			view.getWorksheet().removeView(view);
		}
		view.setWorksheet(this);
		views.add(view);
		view.open();
		updateTabName();
	}

	public void removeView(XTPView view) {
		// Only unlists the view; it is not disposed or closed here.
		views.remove(view);
		updateTabName();
	}

	public boolean isAlive() {
		return alive;
	}


	public void removeAllViews() {
		// Works on a snapshot, so any change to the list while views close does not disturb the
		// loop.
		XTPView[] viewsA = getViews();
		for (int i=0;i<viewsA.length;i++) {
			XTPView view = viewsA[i];
			view.dispose();
			view.windowClosed();
		}
		views.clear();
		updateTabName();
	}

	/**
     * Marks this tab and all that's been opened in it as not "alive".
     * Also closes all associated views.
     */
	public void destroy() {
		// Views are closed before the flag changes, so listeners of ALIVE_PROPERTY see an empty
		// worksheet.
		removeAllViews();
		alive = false;
		firePropertyChange(ALIVE_PROPERTY, true, false);
	}

	@Override
	public Dimension getPreferredSize() {
		return new Dimension(600, 400);
	}

	public void sortViews(List<XTPView> views) {
		final List<JInternalFrame> frameList = Arrays.asList(getDesktopPane().getOrderedFrames());
		Collections.sort(views, new Comparator<XTPView>() {
			@Override
			public int compare(XTPView view1, XTPView view2) {
				// Views whose frame is absent from the ordered list get -1 and sort first; with
				// frames [A, B], a view on A (0) comes before a view on B (1).
				int view1Order = frameList.indexOf(view1.getWindowContainer());
				int view2Order = frameList.indexOf(view2.getWindowContainer());
				return ((view1Order < view2Order) ? -1 : ((view1Order > view2Order) ? +1 : 0));
			}
		});
	}

	public void saveSettings(UElement worksheetEl) {
		// The desktop element is written only when a desktop is set.
		if (desktop != null) {
			UElement desktopEl = worksheetEl.createChildElement(WORKSHEET_DESKTOP_EL);
			XTPSettings.saveFromWindow(desktopEl, desktop.getWindowContainer());
			desktopEl.setAttribute(WORKSHEET_DESKTOP_ORDERENTRY_VISIBLE_ATTR, Boolean.toString(desktop.isOrderEntryPanelVisible()));
			desktopEl.setAttribute(WORKSHEET_DESKTOP_COMPACT_ATTR, desktop.isCompact());
			desktopEl.setAttribute(WORKSHEET_DESKTOP_TABS_COMPACT_ATTR, desktop.isTabsCompact());
			if (desktop.getOrderEntryPanel() != null) {
				desktop.getOrderEntryPanel().saveOEPSettings(desktopEl, WORKSHEET_DESKTOP_ORDERENTRY_EL);
			}
		}
		// Null entries are dropped before sorting so that the comparator never sees them.
		List<XTPView> sortedViews = new ArrayList<XTPView>(Arrays.asList(getViews()));
		for (Iterator<XTPView> it = sortedViews.iterator(); it.hasNext(); ) {
			if (it.next() == null) {
				it.remove();
			}
		}
		sortViews(sortedViews);
		for (XTPView view : sortedViews) {
			view.saveSettings(worksheetEl);
		}
	}

	public void loadSettings(UElement worksheetEl) {
		// Reverse order makes the loop below visit the highest zOrder first; for zOrders 0, 2, 1
		// it visits 2, 1, 0, so the view with zOrder 0 is raised last, ends frontmost and becomes
		// active.
		SortedMap<Integer, XTPView> zViews = new TreeMap<Integer, XTPView>(Collections.reverseOrder());
		for (UElement element : worksheetEl.getChildUElements()) {
			try {
				if (WORKSHEET_DESKTOP_EL.equals(element.getNodeName())) {
					// A desktop element is applied only when no desktop is set; the one created is
					// held in a local that shadows the field, and the field is not assigned here.
					if (desktop == null) {
						XTPDesktop desktop = getEnvironment().createDesktop(this, false);
						desktop.setOrderEntryPanelVisible(element.getBooleanAttribute(WORKSHEET_DESKTOP_ORDERENTRY_VISIBLE_ATTR, false));
						desktop.setCompact(element.getBooleanAttribute(WORKSHEET_DESKTOP_COMPACT_ATTR, false));
						desktop.setTabsCompact(element.getBooleanAttribute(WORKSHEET_DESKTOP_TABS_COMPACT_ATTR, false));
						UElement oepEl = element.getUElementByTagNameIndex(WORKSHEET_DESKTOP_ORDERENTRY_EL, 0);
						if (desktop.getOrderEntryPanel() != null && oepEl != null) {
							desktop.getOrderEntryPanel().loadOEPSettings(oepEl);
						}
						XTPSettings.loadToWindow(element, desktop);
					}
				} else if ("view".equals(element.getNodeName())) {
					UElement viewEl = element;
					String temp = viewEl.getAttributeValue("type");
					// View elements without a type attribute are skipped.
					if (temp != null) {
						XTPView view = getEnvironment().createView(this, temp, viewEl);
						if (view != null) {
							int zOrder = viewEl.getIntegerAttribute("zOrder", -1);
							// Views with a missing or negative zOrder are opened but not
							// restacked; with a duplicate zOrder, the later view replaces the
							// earlier one in the map.
							if (zOrder >= 0) {
								zViews.put(zOrder, view);
							}
							view.open();
						}
					}
				}
			} catch (Exception e) {
				// A failing child element is logged and loading goes on with the next one.
				logger.log(Level.WARNING, "THROW", e);
			}
		}
		XTPView frontmostView = null;
		for (XTPView view : zViews.values()) {
			view.toFront();
			frontmostView = view;
		}
		if (frontmostView != null) {
			frontmostView.setActive(true);
		}
	}

}
