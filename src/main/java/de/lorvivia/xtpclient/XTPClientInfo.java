/*
 * Supplies application, brand and customer information to the client toolkit through the
 * ClientInfo interface. The application, brand and customer names are static, so the static
 * setters change them for every instance at once. Start date, JNLP codebase, JNLP href and version
 * are fixed per instance by the constructor. readAppVersion is a static helper that a caller can
 * use to obtain the version string before building an instance.
 */
package de.lorvivia.xtpclient;

import de.lorvivia.clienttoolkit.ClientInfo;
import de.lorvivia.toolkit.BuildInfo;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.Date;

public class XTPClientInfo implements ClientInfo
{
    public static String DEFAULT_APP_LONG_NAME = "TradeBase MX Client";
    /**
     * Starts as DEFAULT_APP_LONG_NAME; setAppLongName replaces it for all instances.
     */
    private static String appLongName = DEFAULT_APP_LONG_NAME;
    private static String brandLongName = "TradeBase MX";
    private static String brandShortName = "TBMX";
    private static String customerLongName = "Northwind Bank";
    private static String customerShortName = "NWB";
    
    private final String appVersion;
    private final Date appStartDate;
    private final String jnlpCodebase;
    private final String jnlpHref; 

    public static void setAppLongName( String appLongName )
    {
        XTPClientInfo.appLongName = appLongName;
    }

    public static void setBrandLongName( String brandLongName )
    {
        XTPClientInfo.brandLongName = brandLongName;
    }
    public static void setBrandShortName( String brandShortName )
    {
        XTPClientInfo.brandShortName = brandShortName;
    }   
    public static void setCustomerLongName( String customerLongName )
    {
        XTPClientInfo.customerLongName = customerLongName;
    }
    public static void setCustomerShortName( String customerShortName )
    {
        XTPClientInfo.customerShortName = customerShortName;
    }    

    /**
     * Reads the first line of a classpath resource resolved against this class, where a leading
     * slash makes the path absolute. Returns null when the resource is missing, when the stream is
     * empty, or when any exception occurs while opening or reading it.
     */
    public static String getFirstLine( String specURL )
    {
        try
        {
            URL url = XTPClientInfo.class.getResource( specURL );
            if ( url == null )
                return null;
 
            BufferedReader reader = new BufferedReader(
                    new InputStreamReader( url.openStream() ) );
            return reader.readLine();
        }
        catch ( Exception e )
        {
            return null;
        }
    }

    /**
     * Prefers the version from the build info named "tbmxclient". Otherwise it falls back to the
     * first line of the /VERSION resource and marks that line internal, so a missing resource
     * yields "Unknown (internal)" and a line "1.2" yields "1.2 (internal)".
     */
    public static String readAppVersion()
    {
        BuildInfo buildInfo = BuildInfo.get( "tbmxclient" );
        if ( buildInfo.containsKey( "version" ) )
            return buildInfo.getVersion();
        
        String appVersion = getFirstLine( "/VERSION" );
        return (appVersion == null ? "Unknown" : appVersion) + " (internal)";
    }
    
    public XTPClientInfo( Date appStartDate, final String jnlpCodebase,
            final String jnlpHref, String appVersion )
    {
        this.appStartDate = appStartDate;
        this.jnlpCodebase = jnlpCodebase;
        this.jnlpHref = jnlpHref;
        this.appVersion = appVersion;
    }

    public String getAppLongName()
    {
        return appLongName;
    }
    
    public String getAppVersion()
    {
        return appVersion;
    }
    
    /**
     * Delegates to XTPSettings, so the settings directory is not stored per instance.
     */
    public File getAppSettingsDir()
    {
        return XTPSettings.getXTPDir();
    }
    
    /**
     * Returns the date when the app was started.
     */
    public Date getAppStartTime()
    {
        return appStartDate;
    }

    public String getAppJNLPCodeBase()
    {
        return jnlpCodebase;
    }

    public String getAppJNLPHref()
    {
        return jnlpHref;
    }
    
    public String getBrandLongName()
    {
        return brandLongName;
    }
    
    public String getBrandShortName()
    {
        return brandShortName;
    }
    
    public String getCustomerLongName()
    {
        return customerLongName;
    }
    
    public String getCustomerShortName()
    {
        return customerShortName;
    }
}
