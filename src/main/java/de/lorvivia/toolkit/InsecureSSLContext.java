package de.lorvivia.toolkit;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * An SSLContext that trusts every server certificate, for the explicit opt-out of certificate
 * checks in SSLHelper. Connections made with it are open to man-in-the-middle attacks.
 */
public final class InsecureSSLContext {

	private InsecureSSLContext() {
	}

	private static final class TrustAllManager implements X509TrustManager {
		public void checkClientTrusted(X509Certificate[] chain, String authType) {
		}

		/**
		 * Both checks are empty, so no chain is ever rejected, whatever its issuer or dates.
		 */
		public void checkServerTrusted(X509Certificate[] chain, String authType) {
		}

		public X509Certificate[] getAcceptedIssuers() {
			return new X509Certificate[0];
		}
	}

	public static SSLContext createTrustAllSSLContext() throws NoSuchAlgorithmException, KeyManagementException {
		SSLContext context = SSLContext.getInstance("TLS");
		// The nulls take the default key managers and the default random source.
		context.init(null, new TrustManager[] { new TrustAllManager() }, null);
		return context;
	}
}
