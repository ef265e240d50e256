/*
 * Provides an XTP view that embeds a web browser panel with its own menu bar and opens a fixed
 * home page when it is constructed. The constructor reads the saved view settings, builds the
 * browser panel, connects the menu bar to the panel's actions, places the panel in the view's
 * center and then navigates home. Saving settings passes straight through to the base class.
 */
package de.lorvivia.xtpclient;

import de.lorvivia.toolkit.UElement;
import de.lorvivia.webbrowser.BrowserMenuBar;
import de.lorvivia.webbrowser.BrowserPanel;

import java.awt.BorderLayout;
import java.util.EnumSet;

import javax.swing.border.EtchedBorder;

public class WebView extends XTPView
{
    public static final Description<WebView> VIEW_DESCRIPTION
            = new Description<WebView>(
                "web",
                "WebView.viewName",
                WebView.class,
                EnumSet.of( Description.Flag.REQUIRES_EXPLICIT_ENABLE ),
                null,
                null );

    
    public static final String HOME_PAGE = "http://home.example/";
    
    private static class FrameBrowserPanelListener implements BrowserPanel.Listener
    {         
        @Override
        public void pageLoadSuccess( String newUrl, String title )
        {
        }
    }
    
    public WebView(XTPEnvironment env, UElement viewEl) 
    {
        super(env, VIEW_DESCRIPTION);
      
        loadSettings(viewEl);
        
        BrowserPanel browserPanel = new BrowserPanel( new FrameBrowserPanelListener() ); 
        browserPanel.setBorder(new EtchedBorder(EtchedBorder.LOWERED));        
        browserPanel.homePage = HOME_PAGE;
        
        // The menu bar is built from the panel's own action set, so its items act on this browser
        // panel.
        BrowserMenuBar menuBar = new BrowserMenuBar(browserPanel.actions);        
        setJMenuBar(menuBar);
        
        add(browserPanel, BorderLayout.CENTER );

        // The home page has to be assigned before this call, which navigates to it.
        browserPanel.goHome();
    }

    
    @Override
    public void cleanup() 
    {
    }
    
    @Override
    public void loadSettings(UElement viewEl) 
    {
        super.loadSettings(viewEl);
    }

    @Override
    public UElement saveSettings(UElement parentEl) 
    {
        UElement viewEl = super.saveSettings(parentEl);
  
        return viewEl;
    }
    
    
}
