/*
 * Builds a settings window that shows, with tabs on the left, one tab per settings editor that is
 * both enabled and compatible with the window's environment. A static block fills one descriptor
 * list shared by all windows, asking XTPMain whether each descriptor is enabled. Each window
 * filters that list by compatibility and wraps each remaining descriptor in a lazy panel whose
 * editor is created only when its tab becomes selected, through the tab model's change listener.
 * editFilter and editStyle select a tab first, which builds its editor, then hand the object to
 * the editor and open the window. CD customers get custom tab title renderers instead of a close
 * button.
 */
package de.lorvivia.xtpclient;

import de.lorvivia.clienttoolkit.XTPSkin;
import de.lorvivia.clienttoolkit.layout.GBCHelper;
import de.lorvivia.clienttoolkit.layout.Lameout;
import de.lorvivia.clienttoolkit.plaf.sion.SionUtilities;
import de.lorvivia.niftywindow.NiftyWindowPane;
import de.lorvivia.xtpclient.filter.Filter;
import de.lorvivia.xtpclient.settings.APISettingsEditor;
import de.lorvivia.xtpclient.settings.AlertSettingsEditor;
import de.lorvivia.xtpclient.settings.CDEventSettingsEditor;
import de.lorvivia.xtpclient.settings.CDHotkeySettingsEditor;
import de.lorvivia.xtpclient.settings.CDOrderConfirmationSettingsEditor;
import de.lorvivia.xtpclient.settings.CDPriceVisualizationSettingsEditor;
import de.lorvivia.xtpclient.settings.CDSessionTimeoutSettingsEditor;
import de.lorvivia.xtpclient.settings.ClickTradingSettingsEditor;
import de.lorvivia.xtpclient.settings.ContactSettingsEditor;
import de.lorvivia.xtpclient.settings.DesktopSettingsEditor;
import de.lorvivia.xtpclient.settings.EventSettingsEditor;
import de.lorvivia.xtpclient.settings.ExportSettingsEditor;
import de.lorvivia.xtpclient.settings.FilterSettingsEditor;
import de.lorvivia.xtpclient.settings.HotkeySettingsEditor;
import de.lorvivia.xtpclient.settings.OrderLineSettingsEditor;
import de.lorvivia.xtpclient.settings.PriceCheckSettingsEditor;
import de.lorvivia.xtpclient.settings.QuoteSheetSettingsEditor;
import de.lorvivia.xtpclient.settings.SettingsEditorDescriptor;
import de.lorvivia.xtpclient.settings.SizeGroupSettingsEditor;
import de.lorvivia.xtpclient.settings.SoundSettingsEditor;
import de.lorvivia.xtpclient.settings.StyleSettingsEditor;
import de.lorvivia.xtpclient.settings.TwitterSettingsEditor;
import de.lorvivia.xtpclient.settings.ViewSettingsEditor;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class SettingsWin extends NiftyWindowPane {

    private static final Logger log = Logger.getLogger(SettingsWin.class.getName());
    /**
     * Filled once in the static block, in tab order: the order here is the order of the tabs.
     */
    private static final List<SettingsEditorDescriptor<?>> SETTINGS_DESCRIPTORS = new ArrayList<>();

    /**
     * Passed to every lazy panel so its editor can be created, and used to check each descriptor's
     * compatibility.
     */
    private final XTPEnvironment environment;

    /**
     * Created in initComponents; every tab component must be a LazySettingsPanel, since several
     * methods cast to it without a check.
     */
    private JTabbedPane tabs;

    /**
     * Starts false, so the constructor's setDebugMode call only does work when debug mode is on.
     */
    private boolean debugMode;
    /**
     * Non-null only while debugMode is true.
     */
    private JButton recreateButton;

    /**
     * Holds a descriptor and builds its editor on demand; settingsComponent stays null until
     * ensure succeeds, and it also stays null when createEditor returns null.
     */
    private static class LazySettingsPanel extends JPanel
    {
        private final XTPEnvironment environment;
        private SettingsEditorDescriptor<?> settingsDescriptor;
        private Component settingsComponent;

        public LazySettingsPanel(XTPEnvironment environment, SettingsEditorDescriptor<?> settingsDescriptor)
        {
            super(new BorderLayout());

            this.environment = environment;
            this.settingsDescriptor = settingsDescriptor;
        }

        public void recreate()
        {
            // Only an editor that was already built is rebuilt; a panel whose tab was never shown
            // stays empty.
            if (settingsComponent != null)
            {
                remove(settingsComponent);
                settingsComponent = null;
                // settingsComponent was just cleared, so ensure creates a fresh editor from the
                // descriptor.
                ensure();
            }
        }

        /**
         * Returns true only when a new editor was added, so the caller knows a revalidate is
         * needed; after a null from createEditor, the next call tries again.
         */
        public boolean ensure()
        {
            if (settingsComponent == null)
            {
                settingsComponent = settingsDescriptor.createEditor(environment);
                if (settingsComponent != null)
                {
                    add(settingsComponent, BorderLayout.CENTER);
                    // invalidate then validate lays out the new child at once, before the tab is
                    // painted.
                    invalidate();
                    validate();
                    return true;
                }
            }
            return false;
        }
    }

    private static void registerSettingsDescriptor(SettingsEditorDescriptor<?> settingsDescriptor)
    {
        registerSettingsDescriptor(settingsDescriptor, true);
    }

    /**
     * def is the default handed to XTPMain; an exception from the check is logged and that
     * descriptor left out, so one failing check does not stop the static block and the class from
     * loading.
     */
    private static void registerSettingsDescriptor(SettingsEditorDescriptor<?> settingsDescriptor, boolean def)
    {
        try
        {
            if (XTPMain.isSettingsDescriptorEnabled(settingsDescriptor, def))
            {
                SETTINGS_DESCRIPTORS.add(settingsDescriptor);
            }
        }
        catch (Exception e)
        {
            log.log(Level.WARNING, "THROW", e);
        }
    }

    /**
     * Registration order is the tab order. The feature flags are read once, when the class loads,
     * so changing them later adds or removes no tabs. The CD descriptors are registered with
     * default false and the rest with default true.
     */
    static
    {
        registerSettingsDescriptor(HotkeySettingsEditor.DESCRIPTOR);
        registerSettingsDescriptor(SizeGroupSettingsEditor.DESCRIPTOR);
        registerSettingsDescriptor(ClickTradingSettingsEditor.DESCRIPTOR);
        if (XTPMain.orderLine_enabled) {
            registerSettingsDescriptor(OrderLineSettingsEditor.DESCRIPTOR);
        }
        registerSettingsDescriptor(PriceCheckSettingsEditor.DESCRIPTOR);
        registerSettingsDescriptor(QuoteSheetSettingsEditor.DESCRIPTOR);
        registerSettingsDescriptor(StyleSettingsEditor.DESCRIPTOR);
        registerSettingsDescriptor(FilterSettingsEditor.DESCRIPTOR);
        registerSettingsDescriptor(SoundSettingsEditor.DESCRIPTOR);
        registerSettingsDescriptor(ExportSettingsEditor.DESCRIPTOR);
        if (XTPMain.alerts_subscription_enabled) {
            registerSettingsDescriptor(AlertSettingsEditor.DESCRIPTOR);
            registerSettingsDescriptor(ContactSettingsEditor.DESCRIPTOR);
        }
        registerSettingsDescriptor(ViewSettingsEditor.DESCRIPTOR);
        registerSettingsDescriptor(APISettingsEditor.DESCRIPTOR);
        if (XTPMain.twitter_enabled) {
            registerSettingsDescriptor(TwitterSettingsEditor.DESCRIPTOR);
        }
        registerSettingsDescriptor(EventSettingsEditor.DESCRIPTOR);
        registerSettingsDescriptor(DesktopSettingsEditor.DESCRIPTOR);

        registerSettingsDescriptor(CDHotkeySettingsEditor.DESCRIPTOR, false);
        registerSettingsDescriptor(CDOrderConfirmationSettingsEditor.DESCRIPTOR, false);
        registerSettingsDescriptor(CDPriceVisualizationSettingsEditor.DESCRIPTOR, false);
        registerSettingsDescriptor(CDSessionTimeoutSettingsEditor.DESCRIPTOR, false);
        registerSettingsDescriptor(CDEventSettingsEditor.DESCRIPTOR, false);
    }

    public void setDebugMode(boolean debugMode)
    {
        // The early return also keeps a first call with false from removing a button that was
        // never created.
        if (this.debugMode == debugMode)
        {
            return;
        }
        this.debugMode = debugMode;

        if (debugMode)
        {
            // Recreates the editor of the tab selected when the button is pressed, not when it was
            // made.
            recreateButton = new JButton(new AbstractAction("Recreate current") {
                @Override
                public void actionPerformed(ActionEvent e)
                {
                    ((LazySettingsPanel) tabs.getSelectedComponent()).recreate();
                }
            });
            // Row 1, column 1, beside the close button at column 0; the tabs above span both
            // columns.
            add(recreateButton, new GBCHelper().xy(1,1).insets(2,0,2,2));
        }
        else
        {
            remove(recreateButton);
            recreateButton = null;
        }
        // Relayouts the window after the button is added or removed.
        revalidate();
    }

    /**
     * The tab index of the descriptor's panel, or -1 for a descriptor that has no tab. Incompatible
     * descriptors get no tab, so this can differ from the index in SETTINGS_DESCRIPTORS.
     */
    private int indexOfTab(SettingsEditorDescriptor<?> descriptor)
    {
        for (int i = 0; i < tabs.getTabCount(); i++)
        {
            if (((LazySettingsPanel) tabs.getComponentAt(i)).settingsDescriptor == descriptor)
            {
                return i;
            }
        }
        return -1;
    }

    /**
     * Returns null for a descriptor that has no tab.
     */
    public LazySettingsPanel selectTabByDescriptor(SettingsEditorDescriptor<?> descriptor)
    {
        // Selecting a tab fires the change listener, which builds the editor, so the returned
        // panel already holds its editor when createEditor gave one.
        int ix = indexOfTab(descriptor);
        if (ix == -1)
        {
            return null;
        }
        tabs.setSelectedIndex(ix);
        return (LazySettingsPanel) tabs.getSelectedComponent();
    }

    /**
     * A descriptor without a tab gives index -1, and getComponentAt throws for it.
     */
    public LazySettingsPanel getLazyPanelByDescriptor(SettingsEditorDescriptor<?> descriptor)
    {
        return (LazySettingsPanel) tabs.getComponentAt(indexOfTab(descriptor));
    }

    /**
     * index is a tab index, not a position in SETTINGS_DESCRIPTORS.
     */
    public String getLazyPanelDescriptorID(int index)
    {
        return ((LazySettingsPanel) tabs.getComponentAt(index)).settingsDescriptor.id;
    }

    public void editFilter(Filter filter)
    {
        LazySettingsPanel panel = selectTabByDescriptor(FilterSettingsEditor.DESCRIPTOR);
        // The instanceof test also covers a panel whose editor could not be created; only then is
        // the window left closed.
        if (panel != null && panel.settingsComponent instanceof FilterSettingsEditor)
        {
            ((FilterSettingsEditor)panel.settingsComponent).editFilter(filter);
            open();
        }
    }

    public void editStyle(Style style)
    {
        LazySettingsPanel panel = selectTabByDescriptor(StyleSettingsEditor.DESCRIPTOR);
        if (panel != null && panel.settingsComponent instanceof StyleSettingsEditor)
        {
            ((StyleSettingsEditor)panel.settingsComponent).editStyle(style);
            open();
        }
    }

    /**
     * Debug mode is applied after initComponents because its button is added to the layout built
     * there.
     */
    public SettingsWin(XTPEnvironment environment)
    {
        this.environment = environment;
        setName("SettingsWin");
        setTitle(Messages.getString("SettingsWin.windowTitle"));
        XTPSkin.getInstance().setIcons(this, "winicon_settings");

        initComponents();

        setDebugMode(environment.getDebugSettings().isDebugMode());
    }

    public void initComponents()
    {
        setLayout(new Lameout());
        // Base constraints for column 0 with horizontal fill. The tabs use a copy that spans two
        // columns and fills both ways, and the close button reuses the base at row 1.
        GBCHelper gbc = new GBCHelper().x(0).weightx(1d).fillH();

        tabs = new JTabbedPane(JTabbedPane.LEFT);
        tabs.setName("tabs");
        // The listener is added before any tab exists, so the first tab, which JTabbedPane selects
        // as it is added, also gets its editor built.
        tabs.getModel().addChangeListener(new ChangeListener() {
            @Override
            public void stateChanged(ChangeEvent e)
            {
                if (((LazySettingsPanel) tabs.getSelectedComponent()).ensure())
                {
                    // Revalidates only when a new editor was added; switching back to a tab that
                    // was already built does nothing.
                    revalidate();
                }
            }
        });
        for (SettingsEditorDescriptor<?> sd : SETTINGS_DESCRIPTORS)
        {
            // SETTINGS_DESCRIPTORS is shared by all windows, so compatibility is checked per
            // window against its own environment.
            if (!XTPEnvironment.isSettingsDescriptorCompatible(sd, environment))
            {
                continue;
            }
            tabs.addTab(sd.getName(), new LazySettingsPanel(environment, sd));
        }
        add(tabs, gbc.copy().w(2).weighty(1d).fillBoth().insets(UIManager.getInsets("tbmx.settingsWinTabbedPane.insets")));
        putClientProperty("backgroundPaintSource", SionUtilities.getPaintSource("tbmx.view.backgroundPaintSource"));

        if (XTPMain.customer_cd)
        {
            tabs.putClientProperty("tabBorderTopEdgeOnly", Boolean.TRUE);
            for (int i = 0; i < tabs.getTabCount(); i++)
            {
                // Each renderer keeps its index i, so renderers are set after all tabs exist;
                // reordering or removing tabs would leave them drawing the wrong titles.
                tabs.setTabComponentAt(i, new CDSettingsTabRenderer(i));
            }
        }
        else
        {
            JButton closeBut = new JButton(Messages.getString("SettingsWin.closeButtonText"));
            closeBut.setName("closeBut");
            closeBut.addActionListener(new ActionListener()
            {
                @Override
                public void actionPerformed(ActionEvent e)
                {
                    close();
                }
            });
            add(closeBut, gbc.y(1).insets(2,2,2,2));
        }
    }

    /**
     * Paints a tab's title itself, choosing theme font and colour by selection state, and makes
     * every tab the same size.
     */
    private class CDSettingsTabRenderer extends JComponent
    {
        private int tabIndex;
        private Insets tabInsets;
        private Font selectedFont;
        private Font unselectedFont;
        private Color selectedForeground;
        private Color unselectedForeground;

        public CDSettingsTabRenderer(int tabIndex)
        {
            this.tabIndex = tabIndex;

            // Missing UI defaults fall back: the insets become zero, and the selected font and
            // colour take the unselected values.
            tabInsets = UIManager.getInsets("tbmx.settingsWinTabbedPane.tabInsets");
            if (tabInsets == null)
            {
                tabInsets = new Insets(0,0,0,0);
            }
            unselectedFont = UIManager.getFont("tbmx.settingsWinTabbedPane.unselectedFont");
            selectedFont = UIManager.getFont("tbmx.settingsWinTabbedPane.selectedFont");
            if (selectedFont == null)
            {
                selectedFont = unselectedFont;
            }
            unselectedForeground = UIManager.getColor("TabbedPane.foreground");
            selectedForeground = UIManager.getColor("TabbedPane.selectedForeground");

            if (selectedForeground == null)
            {
                selectedForeground = unselectedForeground;
            }
        }

        @Override
        protected void paintComponent(Graphics g)
        {
            super.paintComponent(g);

            // Chosen at each paint from the current selection, so a tab changes style on selection
            // without being rebuilt.
            Color fg = tabs.getSelectedIndex() == tabIndex ? selectedForeground : unselectedForeground;
            if (fg != null)
            {
                g.setColor(fg);
            }
            FontMetrics metrics = getFontMetrics(getFont());
            // The baseline sits at the top inset plus the ascent; for example, top 4 and ascent 12
            // draw the baseline at y 16.
            g.drawString(tabs.getTitleAt(tabIndex), tabInsets.left, tabInsets.top + metrics.getAscent());
        }

        @Override
        public Dimension getPreferredSize()
        {
            Dimension size = new Dimension();
            // Takes the largest selected and unselected title size over all tabs, so a wider
            // selected font does not change tab widths on switching. For example, unselected
            // widths 60 and 80 and a selected width of 85 make every tab 85 wide. The casts need
            // every tab component to be a CDSettingsTabRenderer.
            for (int i = 0; i < tabs.getTabCount(); i++)
            {
                // find the biggest size
                CDSettingsTabRenderer renderer = ((CDSettingsTabRenderer) tabs.getTabComponentAt(i));
                Dimension unselectedSize = renderer.computeTitleSize(false);
                Dimension selectedSize = renderer.computeTitleSize(true);

                size.width = Math.max(unselectedSize.width, size.width);
                size.width = Math.max(selectedSize.width, size.width);

                size.height = Math.max(unselectedSize.height, size.height);
                size.height = Math.max(selectedSize.height, size.height);
            }
            // Writes the common size into every renderer, so each tab is laid out alike whichever
            // one is asked.
            for (int i = 0; i < tabs.getTabCount(); i++)
            {
                // now set this size to all components
                Component c = tabs.getTabComponentAt(i);
                c.setPreferredSize(size);
                c.setMaximumSize(size);
                c.setMinimumSize(size);
            }
            return size;
        }

        @Override
        public Font getFont()
        {
            return getFont(tabs.getSelectedIndex() == tabIndex);
        }

        public Font getFont(boolean selected)
        {
            Font font = selected ? selectedFont : unselectedFont;
            // Falls back to the component's inherited font when the theme gives none.
            return font != null ? font : super.getFont();
        }

        public Dimension computeTitleSize(boolean selected)
        {
            Dimension size = new Dimension();

            Font font = getFont(selected);
            // Without any font the size stays 0 by 0, which the maximum in getPreferredSize
            // ignores.
            if (font != null)
            {
                FontMetrics metrics = getFontMetrics(font);

                // Title width plus left and right insets; for example, a width of 70 with insets 5
                // and 5 gives 80. The height is the font height plus the top and bottom insets.
                size.width = SwingUtilities.computeStringWidth(metrics, tabs.getTitleAt(tabIndex)) + tabInsets.left + tabInsets.right;
                size.height = metrics.getHeight() + tabInsets.top + tabInsets.bottom;
            }
            return size;
        }
    }
}
