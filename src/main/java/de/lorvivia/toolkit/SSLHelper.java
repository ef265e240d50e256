package de.lorvivia.toolkit;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * All the SSL-machinations should go here.
 */
public final class SSLHelper {
	protected static final Logger L = Logger.getLogger(SSLHelper.class.getName());

	/**
	 * Singleton thread-safe {@link SecureRandom}
	 */
	protected static volatile SecureRandom rand;
	
	/**
	 * Sets up the {@link #rand} property in a background thread.
	 */
	public static void initRandom() {
		// The generator is created and seeded off the caller's thread so that startup does not
		// block; callers of getSecureRandom() wait instead.
		Thread t = new Thread() {
			@Override
			public void run() {
				SecureRandom myrand = new SecureRandom();
				// Forces the generator to seed itself before it is published.
				myrand.nextLong();
				// Published only after seeding; the volatile write makes the seeded instance
				// visible to the spinning readers in getSecureRandom().
				rand = myrand;
			}
		};
		t.setName("Secure Random Initializer");
		Utility.startThread(t);
	}
	
	/**
	 * Generates random bytes with a given length. Not used internally, just for convenience.
	 * @param length length of the generated random byte array
	 * @return random byte array
	 */
	public static byte[] makeRandomBytes(int length) {
		byte[] randd = new byte[length];
		getSecureRandom().nextBytes(randd);
		return randd;
	}

	/**
	 * @return {@link #rand}, waiting until it has been initialized
	 */
	public static SecureRandom getSecureRandom() {
		// Blocks until initRandom() has run; if it is never called this loop never ends.
		// Interrupts are swallowed, so the wait cannot be cancelled.
		while (rand == null) {
			// Spin until the initializer thread is done
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {		
			}
		}
		return rand;
	}

	/**
	 * Helper which logs the virtual 'toString()' of the certificate chain to the requested logging level.
	 * 
	 * @param chain what to dump to the log
	 * @param level loggint level of the output
	 */
	private static void logCertChain(X509Certificate[] chain, Level level) {
		if (!L.isLoggable(level))
			return;
		for(int i=0; i < chain.length; i++) {
			L.log(level, "*** Certificate " + (i+1) + "/" + chain.length + " ***");
			L.log(level, chain[i].toString());
		}
		
	}
	
	/**
	 * Loads the default truststore using the system properties
	 * <PRE>tbmx.sslhelper.truststore.path</PRE> for the filename (default: res/tstruststore.tst)
	 * and <PRE>tbmx.sslhelper.truststore.password</PRE> for the password (default: sinoag).
	 *  
	 * See {@link #loadTrustStore(Class, String, String)} for details.
	 * 
	 * @param resourceClass any class for resolving relative resource names.
	 * @return populated JRE-style truststore
	 * @throws KeyStoreException if anything wrong. Only a {@link KeyStoreException} is thrown since nothing 
	 *          to be done about it except for failure of life.
	 */
	public static KeyStore loadTrustStore(Class<?> resourceClass) throws KeyStoreException { 
		String trustStorePath = System.getProperty("tbmx.sslhelper.truststore.path", "res/tstruststore.tst");
		String trustStorePass = SettingsLoader.getPassword("tbmx.sslhelper.truststore.password", "sinoag");
		return loadTrustStore(resourceClass,  trustStorePath, trustStorePass);
	}

	/**
	 * Loads a JRE-style truststore from a given path. If the first character in the filename is '/',
	 * the given filename is handled as an absolute filename.
	 * The file is handled as relative to {@link Class#getResourceAsStream(String)} if the file doesn't start
	 * with a '/'.
	 * 
	 * @param resourceClass any class for resolving relative resource names.
	 * @param trustStorePath filename of the truststore to be loaded
	 * @param trustStorePassword password for the truststore
	 * @return populated JRE-style truststore
	 * @throws KeyStoreException if anything wrong. Only a {@link KeyStoreException} is thrown since nothing 
	 *          to be done about it except for failure of life.
	 */
	private static KeyStore loadTrustStore(Class<?> resourceClass, String trustStorePath, String trustStorePassword) throws KeyStoreException {
		KeyStore ks = KeyStore.getInstance("jks");
		try {
			InputStream customKeyStoreIS;
			// A path starting with '/' is read from the file system; anything else is resolved
			// through resourceClass. An empty path fails here with an exception that is wrapped
			// below.
			if (trustStorePath.charAt(0) == '/')
				customKeyStoreIS = new FileInputStream(new File(trustStorePath));
			else
				customKeyStoreIS = resourceClass.getResourceAsStream(trustStorePath);
			
			// getResourceAsStream returns null rather than throwing for a missing resource, so it
			// is turned into an exception here to get a message naming the path.
			if (customKeyStoreIS == null)
				throw new FileNotFoundException(trustStorePath + " not found");
			try {
				ks.load(customKeyStoreIS, trustStorePassword.toCharArray());
			} finally {
				customKeyStoreIS.close();
			}
			return ks;
		} catch (Exception e) {
			throw new KeyStoreException("Unable to open keystore " + trustStorePath, e);
		}
	}
	
	
	/**
	 * Used SSLContext
	 */
	private static SSLContext sslContext;
	
	/**
	 * Loads the a SSLContext based on the default truststore for the client.
	 * If all certificates shall be trusted, set the system property 
	 * tbmx.client.net.trustStore.trustAll.iSolemnlySwearThatIKnowWhatIAmDoing
	 * to true to switch off SSL verification. 
	 * 
	 * @param resourceClass any class in your classpath for resolving relative file names.
	 * @return the loaded SSLContext for real use
	 * @throws KeyStoreException if anything wrong with the truststore.
	 * @throws NoSuchAlgorithmException
	 * @throws KeyManagementException
	 */
	public static SSLContext getSSLContext(Class<?> resourceClass) throws KeyStoreException, NoSuchAlgorithmException, KeyManagementException {
		// Both getSSLContext overloads lock the class and share one cached context, so whichever
		// call runs first decides the context for all later callers, whatever they pass.
		synchronized(SSLHelper.class) {
			if (sslContext != null)
				return sslContext;
			
			String noTrustCertCheck = "tbmx.client.net.trustStore.trustAll.iSolemnlySwearThatIKnowWhatIAmDoing";
			// Boolean.getBoolean reads the system property of this name and is true only for the
			// text "true", ignoring case.
			if (Boolean.getBoolean(noTrustCertCheck)) {
				sslContext = InsecureSSLContext.createTrustAllSSLContext();
				return sslContext;
			}
			
			KeyStore keyStore = loadTrustStore(resourceClass);
			// Called while holding the class lock; the inner synchronized block re-enters it,
			// which Java monitors allow.
			return getSSLContext(keyStore);
		}
	}
	
	/**
	 * Loads the a SSLContext based on the a given truststore
	 * 
	 * @param trustStore the truststore whose certificates are trusted.
	 * @return the loaded SSLContext for real use
	 * @throws KeyStoreException if anything wrong with the truststore.
	 * @throws NoSuchAlgorithmException
	 * @throws KeyManagementException
	 */
	public static SSLContext getSSLContext(KeyStore trustStore) throws KeyStoreException, NoSuchAlgorithmException, KeyManagementException {
		synchronized(SSLHelper.class) {
			if (sslContext != null)
				return sslContext;
			
			TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance("SunX509");
			trustManagerFactory.init(trustStore);
			TrustManager tms[] = trustManagerFactory.getTrustManagers();	
			
			//initialize SSLContext
			sslContext = SSLContext.getInstance("TLS");
	
			// Only the first trust manager is wrapped; this assumes the factory puts its
			// X509TrustManager at index 0.
			final X509TrustManager defaultTrustManager = (X509TrustManager)tms[0];
			TrustManager loggingTrustManager = new X509TrustManager() {
				@Override
				public void checkClientTrusted(X509Certificate[] chain, String authType)
						throws CertificateException {
					L.info("checkClientTrusted("+authType+")");
					defaultTrustManager.checkClientTrusted(chain, authType);
					L.info("checkClientTrusted("+authType+") done");
				}

				@Override
				public void checkServerTrusted(X509Certificate[] chain, String authType)
						throws CertificateException {
					L.info("checkServerTrusted("+authType+")");
					// The chain is logged at FINE on every check, and again at INFO only when
					// validation fails, so failures can be diagnosed without verbose logging.
					logCertChain(chain, Level.FINE);
					try {
						defaultTrustManager.checkServerTrusted(chain, authType);
					} catch (CertificateException e) {
						logCertChain(chain, Level.INFO);
						// The original exception is rethrown so that the handshake still fails;
						// the wrapper only adds logging.
						throw e;
					}
					L.info("checkServerTrusted("+authType+") done");
				}

				@Override
				public X509Certificate[] getAcceptedIssuers() {
					L.info("getAcceptedIssuers()");
					return defaultTrustManager.getAcceptedIssuers();
				}
			};
			// The wrapper replaces the entry in the array handed to init, so the context sees only
			// the logging manager.
			tms[0] = loggingTrustManager;
	
			SecureRandom contextRand = getSecureRandom();
			// This may block until initRandom() has produced the generator.
			sslContext.init(null, tms, contextRand);
	
			return sslContext;
		}
	}

	/**
	 * Helper for returning an acceptable list of protocols. 
	 * 
	 * @param propertyPrefix Different backends must be configurable independent from each other.
	 *                       That's why there is an property prefix. The restriction is done for properties
	 *                       "'propertyPrefix'.ssl.protocols" (default is defaultProtocols) and
	 *                       "'propertyPrefix'.ssl.protocols.excludelist" (default is '^$').
	 * @param haveProtocols available protocols on socket
	 * @param defaultProtocols default pattern for accepted protocols
	 * @return the list of acceptable protocols. The array is a new String[] and can be
	 *           modified safely.
	 *           
	 */
	private static String[] calculateAcceptableProtocols(String propertyPrefix, String[] haveProtocols, String defaultProtocols) {
		// Both property values are comma-separated regular expressions matched against the whole
		// protocol name. Example: "TLSv1.2,TLSv1.3" keeps exactly those two names.
		String[] acceptableProtocols = System.getProperty(propertyPrefix + ".ssl.protocols", defaultProtocols).split(",");
		// The default "^$" matches only an empty name, so nothing is excluded unless the property
		// is set.
		String skipProtocolPattern = System.getProperty(propertyPrefix + ".ssl.protocols.excludelist", "^$");
		
		List<String> wantProtocols = new ArrayList<String>();
		
		for (String haveProtocol: haveProtocols) {
			// The exclude pattern is checked first, so it wins over any accepted pattern.
			if (haveProtocol.matches(skipProtocolPattern))	// Skip known-to-be-bad protocols.. 
				continue;
			for (String acceptableProtocol: acceptableProtocols) {
				// No break: a name matching two accepted patterns is added twice.
				if (haveProtocol.matches(acceptableProtocol)) {
					wantProtocols.add(haveProtocol);
				}
			}
		}
		// The result may be empty when nothing matches, which leaves the socket with no enabled
		// protocols.
		return wantProtocols.toArray(new String[wantProtocols.size()]);
	}
	
	/**
	 * Helper for returning an acceptable list of suites. 
	 * 
	 * @param propertyPrefix Different backends must be configurable independent from each other.
	 *                       That's why there is an property prefix. The restriction is done for properties
	 *                       '"propertyPrefix".ssl.suites" (default is '.*_AES_.*,.*_3DES_.*') and
	 *                       '"propertyPrefix".ssl.suites.excludelist" (default is '^$').
	 * @param haveSuites available suites on socket
	 * @return the list of acceptable suites. The array is a new String[] and can be
	 *           modified safely.
	 *           
	 */
	private static String[] calculateAcceptableSuites(String propertyPrefix, String[] haveSuites) {
		// Same rules as for protocols: comma-separated regexes, the exclude pattern is checked
		// first, and duplicates are possible when a suite matches several patterns.
		String[] acceptableSuites = System.getProperty(propertyPrefix + ".ssl.suites", ".*_AES_.*,.*_3DES_.*").split(",");
		String skipSuitePattern = System.getProperty(propertyPrefix + ".ssl.suites.excludelist", "^$");
		
		List<String> wantSuites = new ArrayList<String>();
		
		for (String haveSuite: haveSuites) {
			if (haveSuite.matches(skipSuitePattern))	// Skip known-to-be-bad ciphers..
				continue;
			for (String acceptableSuite: acceptableSuites) {
				if (haveSuite.matches(acceptableSuite)) {
					wantSuites.add(haveSuite);
				}
			}
		}
		return wantSuites.toArray(new String[wantSuites.size()]);
	}

	/**
	 * Helper for composing a list of restricted Ciphers/Protocols.
	 * 
	 * @param haveSuites the acceptable suites
	 * @param haveProtocols the acceptable protocols
	 * @return A formatted list of settings.
	 */
	private static String messageForSuitesAndProtocols(String[] haveSuites, String[] haveProtocols) {
		StringBuilder sb = new StringBuilder(2048);
		sb.append("Enabled cipher suites: \n");
		for (String suite: haveSuites) {
			sb.append('\t');
			sb.append(suite);
			sb.append('\n');
		}
		sb.append("\nEnabled protocols: \n");
		for (String protocol: haveProtocols) {
			sb.append('\t');
			sb.append(protocol);
			sb.append('\n');
		}
		return sb.toString();
	}
	
	/**
	 * Restricts the available Ciphers and Protocols for a {@link SSLServerSocket} using parameters in the Java system properties.
	 *
	 * The restriction is done for properties
	 * '"propertyPrefix".ssl.protocols" (default is ".*TLS.*,.*SSL.*") and
	 * '"propertyPrefix".ssl.protocols.excludelist" (default is "^$")
	 * and '"propertyPrefix".ssl.suites' (default is '.*_AES_.*,.*_3DES_.*') and
	 * '"propertyPrefix".ssl.suites.excludelist' (default is '^$').
	 * 
	 * @param propertyPrefix Used prefix for property names. This is necessary to have different backends 
	 *                       with their own restrictions.
	 * @param s the configured {@link SSLServerSocket}
	 * @return a human-readable message with the effective settings. Ignore it or write it to the logfile. 
	 */
	public static String restrictAvailableCiphersAndProtocols(String propertyPrefix, SSLServerSocket s) {
		String[] haveProtocols = s.getEnabledProtocols();
		// The server default also admits SSL-named protocols; the client overload below defaults
		// to TLSv1 variants only.
		String[] wantProtocols = calculateAcceptableProtocols(propertyPrefix, haveProtocols, ".*TLS.*,.*SSL.*");

		// Protocols are narrowed before suites are read, so the suite list is taken from a socket
		// that already has the restricted protocols.
		s.setEnabledProtocols(wantProtocols);
		
		String[] haveSuites = s.getEnabledCipherSuites();
		String[] wantSuites = calculateAcceptableSuites(propertyPrefix, haveSuites);
		s.setEnabledCipherSuites(wantSuites);
		
		// The enabled lists are read back from the socket so the message shows what the socket
		// actually took, not what was requested.
		haveSuites = s.getEnabledCipherSuites();
		haveProtocols = s.getEnabledProtocols();
		
		return messageForSuitesAndProtocols(haveSuites, haveProtocols);
	}

	/**
	 * Reads list of protocols and cipher-suites from a property-overloadable list of regexes
	 * and restricts the {@link SSLSocket} s to that subset of suites and protocol.
	 * The default protocol pattern is ".*TLSv1.*".
	 *  
	 * @param propertyPrefix Used prefix for property names.
	 * @param s the {@link SSLSocket} for which the supported algorithms list shall be restricted.
	 * @return a human-readable message with the effective settings.
	 */
	public static String restrictAvailableCiphersAndProtocols(String propertyPrefix, SSLSocket s) {
		String[] haveProtocols = s.getEnabledProtocols();
		// The default ".*TLSv1.*" also matches TLSv1.1, TLSv1.2 and TLSv1.3, since the whole name
		// is matched.
		String[] wantProtocols = calculateAcceptableProtocols(propertyPrefix, haveProtocols, ".*TLSv1.*");
		
		s.setEnabledProtocols(wantProtocols);
		
		String[] haveSuites = s.getEnabledCipherSuites();
		String[] wantSuites = calculateAcceptableSuites(propertyPrefix, haveSuites);
		s.setEnabledCipherSuites(wantSuites);
		
		haveSuites = s.getEnabledCipherSuites();
		haveProtocols = s.getEnabledProtocols();
		
		return messageForSuitesAndProtocols(haveSuites, haveProtocols);
	}
	
    /**
     * Returns the KeyManagers for the given keystore, restricted to the given alias if it is not null.
     */
    private static KeyManager[] getKeyManagers(String keystore, String keystorepw, String alias) throws IOException, GeneralSecurityException {
        //First, get the default KeyManagerFactory.
        String alg = KeyManagerFactory.getDefaultAlgorithm();
	    KeyManagerFactory kmFact = KeyManagerFactory.getInstance(alg);

	    //Next, set up the KeyStore to use. We need to load the file into
	    // a KeyStore instance.
	    FileInputStream fis = new FileInputStream(keystore);
	    KeyStore ks = KeyStore.getInstance("jks");
	    ks.load(fis, keystorepw.toCharArray());
	    fis.close();

	    if (alias != null) {
	    	// remove all aliases except the alias we want
	    	for (String entryAlias: Collections.list(ks.aliases())) {
	    		// Entries are deleted only from the in-memory KeyStore, never from the file, so
	    		// the factory offers only the key under the given alias. A missing alias leaves no
	    		// keys at all.
	    		if (!alias.equals(entryAlias))
	    			ks.deleteEntry(entryAlias);
	    	}
	    }
	    //Now we initialise the KeyManagerFactory with this KeyStore
	    kmFact.init(ks, keystorepw.toCharArray());

	    //And now get the KeyManagers
	    return kmFact.getKeyManagers();

    }
    
    /**
     * Returns the TrustManagers for the given keystore.
     */
    private static TrustManager[] getTrustManagers(String keystore, String keystorepw) throws IOException, GeneralSecurityException {
        //First, get the default TrustManagerFactory.
        String alg = TrustManagerFactory.getDefaultAlgorithm();
	    TrustManagerFactory tmFact = TrustManagerFactory.getInstance(alg);

	    //Next, set up the TrustStore to use. We need to load the file into
	    // a KeyStore instance.
	    FileInputStream fis = new FileInputStream(keystore);
	    KeyStore ks = KeyStore.getInstance("jks");
	    ks.load(fis, keystorepw.toCharArray());
	    fis.close();

	    //Now we initialise the TrustManagerFactory with this KeyStore
	    tmFact.init(ks);

	    //And now get the TrustManagers
	    return tmFact.getTrustManagers();
    }
    
    /**
     * Creates a server socket factory from a keystore which is used both for the keys and the trusted certificates.
	 *  * keystore = path to keystore
	 *  * keystorepw = password for keystore
	 *  * alias = name of keystore alias to handout to client, or null for all
     * 
     * @return the SSLServerSocketFactory usable to create secure {@link SSLServerSocket}s.
     * @throws IOException if there are problems
     * @throws GeneralSecurityException
     */
    public static SSLServerSocketFactory getSSLSocketFactory(String keystore, String keystorepw, String alias) throws IOException, GeneralSecurityException {
    	
    	// The same file serves as both trust store and key store; it is read twice, once for each.
    	TrustManager[] tms = getTrustManagers(keystore, keystorepw);
    	KeyManager[] kms = getKeyManagers(keystore, keystorepw, alias);
    	
		SSLContext context = SSLContext.getInstance("TLS"); 
		// This reads the field directly instead of calling getSecureRandom(), so it passes null if
		// initRandom() has not finished, and the JSSE default source is used then.
		context.init(kms, tms, rand);
		
		return context.getServerSocketFactory();
    }
    
    private SSLHelper() { /* private constructor */ }
}
