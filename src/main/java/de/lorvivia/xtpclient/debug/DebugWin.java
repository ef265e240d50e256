/*
 * Debug window that holds a tabbed pane with one diagnostic panel per tab, each given the same
 * environment. The constructor stores the environment before calling initComponents, which matters
 * because every panel is built from that field. All panels are created at once when the window is
 * constructed, not when a tab is first opened.
 */
package de.lorvivia.xtpclient.debug;

import de.lorvivia.niftywindow.NiftyWindowPane;
import de.lorvivia.xtpclient.XTPEnvironment;

import java.awt.BorderLayout;

import javax.swing.JTabbedPane;

/**
 * The debug window is rather a collection of tabs.
 */
public class DebugWin extends NiftyWindowPane
{
    private final XTPEnvironment environment;

    public DebugWin(XTPEnvironment environment)
    {
        this.environment = environment;
        setTitle("Debug");
        initComponents();
    }

    private void initComponents()
    {
        JTabbedPane tabbedPane = new JTabbedPane();
        // Tabs appear in the order they are added below.
        add(tabbedPane, BorderLayout.CENTER);

        tabbedPane.addTab("Graveyard", new GraveyardPanel(environment));
        tabbedPane.addTab("Layout", new LayoutPanel(environment));
        tabbedPane.addTab("History", new HistoryPanel(environment));
        tabbedPane.addTab("Book Requests", new BookRequestsPanel(environment));
        tabbedPane.addTab("News", new NewsPanel(environment));
        tabbedPane.addTab("News Requests", new NewsRequestsPanel(environment));
        tabbedPane.addTab("Settings", new SettingsPanel(environment));
        tabbedPane.addTab("Script", new ScriptPanel(environment));
        tabbedPane.addTab("Graphics", new GraphicsEnvironmentPanel(environment));
        tabbedPane.addTab("Exchanges", new ExchangesPanel(environment));
        tabbedPane.addTab("Frames", new FramesPanel(environment));
        tabbedPane.addTab("Account Msg", new AccountMessagesPanel(environment));
        tabbedPane.addTab("Loan Portfolio", new LoanPortfolioPanel(environment));
    }
}
