package de.lorvivia.clienttoolkit;

import de.lorvivia.toolkit.SSLHelper;

import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.net.ssl.SSLContext;

/**
 * Thin wrappers kept for existing callers; each one delegates directly to SSLHelper.
 */
public final class XTPSecurity {

    /**
     * No instances of this class are needed.
     */
    private XTPSecurity() {
    }
    
    /**
     * Initializes the random functions.
     *
     * @deprecated Use {@link de.lorvivia.toolkit.SSLHelper} instead
     */
    @Deprecated
    public static void initRandom() {
        SSLHelper.initRandom();
    }

    /**
     * Will create n bytes of random data and return it.
     *
     * @param numbytes The number of random bytes to create
     * @return The produced bytes
     * @deprecated Use {@link de.lorvivia.toolkit.SSLHelper} instead
     */
    @Deprecated
    public static byte[] makeRandomBytes(int numbytes) {
        return SSLHelper.makeRandomBytes(numbytes);
    }

    /**
     * Will return a {@link SecureRandom}.
     *
     * @return An instance of SecureRandom
     * @deprecated Use {@link de.lorvivia.toolkit.SSLHelper} instead
     */
    @Deprecated
    public static SecureRandom getSecureRandom() {
        return SSLHelper.getSecureRandom();
    }

    /**
     * Returns an {@link SSLContext} for the class of the client info.
     *
     * @return An instance of SSLContext
     * @throws KeyStoreException         if the key store cannot be used
     * @throws NoSuchAlgorithmException  if a required algorithm is not available
     * @throws KeyManagementException    if the SSLContext cannot be initalized
     * @deprecated Use {@link de.lorvivia.toolkit.SSLHelper} instead
     */
    @Deprecated
    public static SSLContext getSSLContext() throws KeyStoreException, NoSuchAlgorithmException, KeyManagementException {
        // The context is selected by the runtime class of the client info object.
        return SSLHelper.getSSLContext(Util.getClientInfo().getClass());
    }
}
