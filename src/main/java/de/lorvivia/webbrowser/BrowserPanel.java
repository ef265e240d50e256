package de.lorvivia.webbrowser;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.JToolBar;

import org.xhtmlrenderer.simple.FSScrollPane;
import org.xhtmlrenderer.simple.XHTMLPanel;
import org.xhtmlrenderer.simple.extend.XhtmlNamespaceHandler;
import org.xhtmlrenderer.swing.BasicPanel;
import org.xhtmlrenderer.swing.LinkListener;

/**
 * A small browser: a tool bar with the navigation buttons and the address field above a
 * flying-saucer view of the page. Pages visited are kept in a history for going back and
 * forward; following a link or loading an address drops the pages ahead.
 */
public class BrowserPanel extends JPanel {
    private static final Logger logger = Logger.getLogger(BrowserPanel.class.getName());

    /**
     * Preferred size of the page area. A page is laid out only when painted, to the width it is
     * given, so it has no size of its own to pack a window around.
     */
    private static final Dimension PAGE_AREA_SIZE = new Dimension(480, 360);

    /**
     * Told of every page shown.
     */
    public interface Listener {
        void pageLoadSuccess(String url, String title);
    }

    public final XHTMLPanel view = new XHTMLPanel();
    public final JTextField url = new JTextField();
    public final BrowserActions actions;
    /**
     * The page {@link #goHome()} opens.
     */
    public String homePage;

    private final Listener listener;
    private final List<String> history = new ArrayList<String>();
    /**
     * Index of the page shown in the history, -1 before the first.
     */
    private int historyIndex = -1;

    public BrowserPanel(Listener listener) {
        super(new BorderLayout());
        this.listener = listener;
        this.actions = new BrowserActions(this);

        // links open through the history, not by the view itself
        for (Object trackingListener : view.getMouseTrackingListeners()) {
            if (trackingListener instanceof LinkListener) {
                view.removeMouseTrackingListener((LinkListener) trackingListener);
            }
        }
        view.addMouseTrackingListener(new LinkListener() {
            @Override
            public void linkClicked(BasicPanel panel, String uri) {
                // The link is resolved against the page shown, so relative links land in the
                // history as full addresses.
                loadPage(panel.getSharedContext().getUac().resolveURI(uri));
            }
        });

        JToolBar toolBar = new JToolBar();
        toolBar.setFloatable(false);
        toolBar.add(new JButton(actions.backward));
        toolBar.add(new JButton(actions.forward));
        toolBar.add(new JButton(actions.reload));
        toolBar.add(new JButton(actions.goHome));
        toolBar.add(url);
        toolBar.add(new JButton(actions.goToPage));
        // With the action set, Enter in the address field also opens the page.
        url.setAction(actions.goToPage);

        add(toolBar, BorderLayout.NORTH);
        // FSScrollPane takes the view's present size, still none, as its preferred size
        FSScrollPane pageArea = new FSScrollPane(view);
        pageArea.setPreferredSize(PAGE_AREA_SIZE);
        add(pageArea, BorderLayout.CENTER);
    }

    /**
     * Opens the page and makes it the newest in the history.
     */
    public void loadPage(String pageUrl) {
        // Drops the pages ahead of the one shown, so a new page ends the forward history.
        while (history.size() > historyIndex + 1) {
            history.remove(history.size() - 1);
        }
        history.add(pageUrl);
        // The index now points at the page just added, the last entry.
        historyIndex++;
        showPage(pageUrl);
    }

    public void goHome() {
        loadPage(homePage);
    }

    public void goBack() {
        if (historyIndex > 0) {
            // Going back and forth only moves the index; the history keeps its entries.
            showPage(history.get(--historyIndex));
        }
    }

    public void goForward() {
        if (historyIndex + 1 < history.size()) {
            showPage(history.get(++historyIndex));
        }
    }

    public void reloadPage() {
        if (historyIndex >= 0) {
            showPage(history.get(historyIndex));
        }
    }

    /**
     * Shows the page; a page that cannot be loaded is replaced by a note saying so.
     */
    private void showPage(String pageUrl) {
        url.setText(pageUrl);
        // The buttons follow the index before loading, so they are right even when the page fails.
        actions.backward.setEnabled(historyIndex > 0);
        actions.forward.setEnabled(historyIndex + 1 < history.size());
        try {
            view.setDocument(pageUrl);
        } catch (Exception e) {
            logger.log(Level.WARNING, "Could not load " + pageUrl, e);
            // String.valueOf turns a null message into "null". "&" is escaped first so the "&" of
            // "&lt;" is not escaped again.
            String message = String.valueOf(e.getMessage()).replace("&", "&amp;").replace("<", "&lt;");
            // A page that fails stays in the history, and the listener is not told of it.
            view.setDocumentFromString("<html><body><p>" + message + "</p></body></html>", null, new XhtmlNamespaceHandler());
            return;
        }
        if (listener != null) {
            listener.pageLoadSuccess(pageUrl, view.getDocumentTitle());
        }
    }
}
