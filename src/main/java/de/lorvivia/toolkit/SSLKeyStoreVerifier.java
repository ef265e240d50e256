package de.lorvivia.toolkit;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.text.DateFormat;
import java.util.Enumeration;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SSLKeyStoreVerifier {
	/**
	 * Helper for returning number of days a certificate is vallid
	 * @param x509 the certificate which shall be checked.
	 * @return the number of (whole) days valid
	 */
	private static int getValidDays(X509Certificate x509) {
		// Whole days are truncated toward zero. Example: 36 hours left gives 1; an expired
		// certificate gives zero or a negative value.
		return (int)((x509.getNotAfter().getTime() - System.currentTimeMillis()) / (24*60*60*1000L));
	}
	
	private static String certSummary(Certificate cert) {
		DateFormat df = DateFormat.getDateTimeInstance();
		if (cert instanceof X509Certificate) {
			X509Certificate x509 = (X509Certificate)cert;
			return "[" + x509.getSubjectX500Principal()
			+ ":" + df.format(x509.getNotBefore())
			+ "->" + df.format(x509.getNotAfter())
			+ "(" + getValidDays(x509) + " days)"
			+ "]";
		}
		return "[Unknwon cert type: "+cert.getType()+"]";
	}

	/**
	 * Helper for logging some information about the supplied keystore and verifying its certificates.
	 * The keystore is also set as the default TLS keystore via the system properties.
	 * 
	 * @param logger logger for what this is doing
	 * @param filename of the Java KeyStore
	 * @param password the password to the Java KeyStore
	 * @deprecated  setting TLS keystore should not be done with logging, see #verifyKeyStore
	 */
	@Deprecated
	public static void setupKeyStore(Logger logger, String filename, String password) {
		System.setProperty("javax.net.ssl.keyStore", filename); 
		System.setProperty("javax.net.ssl.keyStorePassword", password);
		verifyKeyStore(logger, filename, password);
	}
	
	/**
	 * Helper for logging some information about the supplied keystore.
	 * 
	 * @param logger logger for what this is doing
	 * @param filename of the Java KeyStore
	 * @param password the password to the Java KeyStore
	 */
	public static void verifyKeyStore(Logger logger, String filename, String password) {
		try {
	        KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
	        InputStream kis = new FileInputStream(filename);
	        ks.load(kis, password.toCharArray());
	        for (Enumeration<String> e= ks.aliases(); e.hasMoreElements();) {
	        	String alias = e.nextElement();
	        	if (ks.isKeyEntry(alias)) {
		        	// Only key entries are inspected, and only the first certificate of each
		        	// chain, which is the entry's own certificate.
		        	Certificate cert = ks.getCertificateChain(alias)[0];
		        	if (cert instanceof X509Certificate) {
		        		X509Certificate x509 = (X509Certificate)cert;
		        		try {
		        			int validDays=-1;
		        			try {
		        				// checkValidity throws for both expired and not-yet-valid
		        				// certificates; the error is logged as SEVERE and rethrown to the
		        				// outer handler, which logs it once more as a warning.
		        				x509.checkValidity();
		        				validDays = getValidDays(x509);
		        			} catch (CertificateException ce) {
		        				logger.severe("Certificate " + alias + " " + certSummary(x509) + " is currently not valid: " + ce);
		        				throw ce;
		        			}
		        			// More than 30 days is logged as info, 15 to 30 days as a warning, and
		        			// 14 or fewer as severe.
		        			if (validDays > 30)
		        				logger.info("Certificate " + alias + " " + certSummary(x509) + " is valid");
		        			else {
		        				logger.log(validDays > 14 ? Level.WARNING: Level.SEVERE, "Certificate " + alias + " " + certSummary(x509) + " is only valid for " + validDays + " more days!");
		        			}
		        		} catch (CertificateException ce) {
		        			logger.log(Level.WARNING, "Error analyzing entry", ce);
		        		}
		        	} else
		        		logger.warning("Unable to analyze " + alias + ": " + certSummary(cert));
	        	}
	        }
	        // The stream is closed only on success; when an exception is thrown the stream is left
	        // open.
	        kis.close();
		} catch (Exception e) {
			// Every failure is logged and never thrown, so a broken keystore does not stop the
			// caller.
			logger.log(Level.SEVERE, "Unable to verify keystore " + filename, e);
		}
	}
	
}
