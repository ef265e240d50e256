package de.lorvivia.clienttoolkit;

import java.io.File;
import java.util.Date;

/**
 * Describes the running application, its brand and the customer owning the copy, for use by
 * toolkit components.
 */
public interface ClientInfo {

	/**
	 * @return long application name
	 */
	public String getAppLongName();
	
	/**
	 * @return application version as string
	 */
	public String getAppVersion();
	
	/**
	 * @return application setting dir
	 */
	public File getAppSettingsDir();
	
	/**
	 * @return application start time
	 */
	public Date getAppStartTime();
	
	/**
	 * @return application JNLP code base
	 */
	public String getAppJNLPCodeBase();
	
	/**
	 * @return application JNLP HRef
	 */
	public String getAppJNLPHref();
	
	/**
	 * @return long brand name
	 */
	public String getBrandLongName();
	
	/**
	 * @return short brand name
	 */
	public String getBrandShortName();

	/**
	 * @return client who owns the application copy long name
	 */
	public String getCustomerLongName();
	
	/**
	 * @return client who owns the application copy short name
	 */
	public String getCustomerShortName();
}
