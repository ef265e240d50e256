package de.lorvivia.toolkit;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Build properties of a component, read from the class path resource
 * "/buildinfo/&lt;component&gt;.properties", e.g. "version=1.2.3". Without that resource the
 * info is empty, so containsKey("version") is false.
 */
public class BuildInfo extends Properties {

	private static final long serialVersionUID = 1L;

	private static final Logger L = Logger.getLogger(BuildInfo.class.getName());

	private BuildInfo() {
	}

	public static BuildInfo get(String component) {
		BuildInfo info = new BuildInfo();
		// An absolute class path resource; a component without such a file yields a null stream
		// and empty info.
		InputStream is = BuildInfo.class.getResourceAsStream("/buildinfo/" + component + ".properties");
		if (is != null) {
			try {
				try {
					info.load(is);
				} finally {
					// Closed even when loading fails.
					is.close();
				}
			} catch (IOException e) {
				// A read error is only logged; the returned info may hold just the keys read
				// before it.
				L.log(Level.WARNING, "Cannot read build info of " + component, e);
			}
		}
		return info;
	}

	public String getVersion() {
		// Null when there is no version key.
		return getProperty("version");
	}
}
