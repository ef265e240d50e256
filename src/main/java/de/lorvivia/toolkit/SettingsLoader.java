/*
 * Fills JVM system properties from configuration files and command-line arguments, and reads typed
 * values back with defaults. load puts files on top of properties already set, so existing values
 * always win, and then calls migrate once to copy values between the tbmx, xtp and jnlp key
 * families. Passwords can be stored as "CRYPTED:" followed by hex; they are encrypted and
 * decrypted with AES in CBC mode under a key derived from the tbmx.passwordKey property and cached
 * on first use.
 */
package de.lorvivia.toolkit;

import java.io.File;
import java.io.FileInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.ParseException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class SettingsLoader {

    /**
     * Any failure, including a missing file, returns false so that callers can try a fallback
     * path. Keys already present are not overwritten, so earlier sources win: if cfgfile sets a=1
     * and a later file sets a=2, a stays 1.
     */
    private static boolean loadPrefs(File f) {
        try {
            FileInputStream fis = new FileInputStream(f);
            Properties p;
            try {
                p = new Properties();
                p.load(fis);
            } finally {
                fis.close();
            }
            Properties sp = System.getProperties();
            for (Map.Entry<Object, Object> e : p.entrySet()) {
                if (!sp.containsKey(e.getKey()))
                    sp.put(e.getKey(), e.getValue());
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Sources in order of precedence are the cfgfile property, then the named file under ~/etc/ or
     * else ~/, then xtpsystem.cfg, then tbmxsystem.cfg. "none" skips every file but still
     * migrates. When user.home is missing, paths start with "/etc/" or the bare file name.
     */
    public static void load(String specializedfilename) {
        String cfgfile = System.getProperty("cfgfile");
        if ("none".equals(cfgfile)) {
            migrate();
            return;
        }
        if (cfgfile != null)
            loadPrefs(new File(cfgfile));
        if (!loadPrefs(new File(System.getProperty("user.home", "") + "/etc/", specializedfilename)))
            loadPrefs(new File(System.getProperty("user.home", ""), specializedfilename));
        if (!loadPrefs(new File(System.getProperty("user.home", "") + "/etc/", "xtpsystem.cfg")))
            loadPrefs(new File(System.getProperty("user.home", ""), "xtpsystem.cfg"));

        if (!loadPrefs(new File(System.getProperty("user.home", "") + "/etc/", "tbmxsystem.cfg")))
            loadPrefs(new File(System.getProperty("user.home", ""), "tbmxsystem.cfg"));

        migrate();
    }

    /**
     * Kopiert Werte die als Kommandozeilenargumente verfügbar sind in die Systemproperties
     */
    public static void parseArgs(String[] args) {
        // Splits at the first "=", so "a=b=c" sets a to "b=c". Arguments without "=" are ignored.
        // Unlike the file loading, setProperty overwrites existing values.
        for (int i = 0; i < args.length; i++) {
            int eqPos = args[i].indexOf("=");
            if (eqPos != -1) {
                String key = args[i].substring(0, eqPos);
                String val = args[i].substring(eqPos + 1);
                System.setProperty(key, val);
            }
        }
    }

    /**
     * Makes the parameterless migrate run at most once per JVM.
     */
    private static boolean migrated = false;

    /**
     * Rewrites prefixes: jnlp.tbmx.X, xtp.X and tbmxforce.X become tbmx.X; jnlp.tbmxforce.X also
     * becomes tbmx.X; tbmx.X becomes xtp.X. Both force forms overwrite, while the others fill only
     * absent keys. For example, xtp.host=h with no tbmx.host adds tbmx.host=h. Any other key maps
     * to itself and is already present, so it is skipped.
     */
    public static void migrate() {
        if (migrated)
            return;
        migrated = true;
        Properties sp = System.getProperties();
        Enumeration<?> propertyNames = sp.propertyNames();
        Map<Object, Object> migratoryProperties = null;
        while (propertyNames.hasMoreElements()) {
            String originalKey = (String) propertyNames.nextElement();
            String key = originalKey;
            boolean force = false;
            if (key.startsWith("jnlp.tbmx.")) {
                key = "tbmx." + key.substring(10);
            } else if (key.startsWith("jnlp.tbmxforce.")) {
                key = "tbmx." + key.substring(15);
                force = true;
            } else if (key.startsWith("xtp.")) {
                key = "tbmx." + key.substring(4);
            } else if (key.startsWith("tbmx.")) {
                key = "xtp." + key.substring(5);
            } else if (key.startsWith("tbmxforce.")) {
                key = "tbmx." + key.substring(10);
                force = true;
            }
            if (force || !sp.containsKey(key)) {
                if (migratoryProperties == null)
                    migratoryProperties = new HashMap<Object, Object>();
                migratoryProperties.put(key, System.getProperty(originalKey));
            }
        }
        // Changes are collected first and applied after enumeration, so Properties is not modified
        // while it is being enumerated and new keys are not remapped in the same pass.
        if (migratoryProperties != null)
            sp.putAll(migratoryProperties);
    }

    /**
     * Copies a value only when the source exists and the target does not.
     */
    public static void migrate(String from, String to) {
        if (!System.getProperties().containsKey(from))
            return;
        if (System.getProperties().containsKey(to))
            return;
        System.getProperties().put(to, System.getProperties().get(from));
    }

    /**
     * Writes the inverse of from into to. Boolean.getBoolean is true only for a value of "true",
     * ignoring case, so from="yes" writes "true".
     */
    public static void migrateBooleanNot(String from, String to) {
        if (!System.getProperties().containsKey(from))
            return;
        if (System.getProperties().containsKey(to))
            return;
        boolean b = Boolean.getBoolean(from);
        System.getProperties().put(to, Boolean.toString(!b));
    }

    /**
     * Boolean.valueOf treats any value other than "true" (ignoring case) as false, not as the
     * default.
     */
    public static boolean getBoolean(String prop, boolean def) {
        String val = System.getProperty(prop);
        if (val == null)
            return def;
        return Boolean.valueOf(val);
    }

    /**
     * A value that does not parse returns the default, just like a missing one.
     */
    public static float getFloat(String prop, float def) {
        String val = System.getProperty(prop);
        if (val == null)
            return def;
        try {
            return Float.parseFloat(val);
        } catch (NumberFormatException e) {
            return def;
        }
    }

    public static double getDouble(String prop, double def) {
        String val = System.getProperty(prop);
        if (val == null)
            return def;
        try {
            return Double.parseDouble(val);
        } catch (NumberFormatException e) {
            return def;
        }
    }

    public static double getDouble(String prop, float def) {
        return getDouble(prop, (double) def);
    }

    /**
     * The default also passes through decryption, so a "CRYPTED:" default is decrypted too.
     */
    public static String getPassword(String prop, String def) {
        String pw = System.getProperty(prop, def);
        return possibyDecryptPassword(pw);
    }

    /**
     * A null or unprefixed value is returned unchanged.
     */
    public static String possibyDecryptPassword(String pw) {
        if ((pw != null) && pw.startsWith("CRYPTED:"))
            return decryptPassword(pw);
        return pw;
    }

    private SettingsLoader() {

    }

    private static byte[] passwordKey;
    /**
     * encryptPassword and decryptPassword share this IV, and both must use the same one.
     * encryptPassword still produces different output on each call because of the random head
     * padding.
     */
    private static byte[] iv = new byte[]{
            (byte) 0x57, (byte) 0x9a, (byte) 0x11, (byte) 0xfc,
            (byte) 0x79, (byte) 0xd8, (byte) 0x5c, (byte) 0xf6,
            (byte) 0x07, (byte) 0xa5, (byte) 0xa9, (byte) 0xa0,
            (byte) 0x21, (byte) 0x47, (byte) 0xdc, (byte) 0xdb};
    private static SecretKeySpec secretKey;

    /**
     * Parses the hex property two digits per byte; "0a1f" gives {0x0a, 0x1f}. Odd lengths are
     * rejected, and non-hex digits throw NumberFormatException. Without the property, a 32-byte
     * array is used. The result is cached in either case, so later changes to the property are
     * ignored.
     */
    private static synchronized byte[] obtainPasswordKey() {
        if (passwordKey != null)
            return passwordKey;
        String passwordKeyHex = System.getProperty("tbmx.passwordKey");
        if (passwordKeyHex == null) {
            passwordKey = new byte[32];
            return passwordKey;
        }
        int hexLength = passwordKeyHex.length();
        if ((hexLength & 1) != 0)
            throw new IllegalArgumentException("Malformed hex key");
        byte[] token = new byte[hexLength / 2];
        for (int c = 0; c < hexLength; c += 2) {
            token[c / 2] = (byte) Integer.parseInt(passwordKeyHex.substring(c, c + 2), 16);
        }
        passwordKey = token;
        return passwordKey;
    }

    /**
     * The MD5 digest of the key bytes followed by the salt string is 16 bytes, which makes a
     * 128-bit AES key. The key is cached after the first call.
     */
    private static synchronized SecretKeySpec getSecretKey() throws NoSuchAlgorithmException {
        if (secretKey != null)
            return secretKey;

        MessageDigest md = MessageDigest.getInstance("MD5");
        md.update(obtainPasswordKey());
        md.update("PLACEHOLDER_SALT".getBytes(Utility.UTF8));
        secretKey = new SecretKeySpec(md.digest(), "AES");

        return secretKey;
    }

    /**
     * Prints the stack trace and returns null on any failure, including a null pw.
     */
    public static String encryptPassword(String pw) {
        try {
            SecureRandom sr = new SecureRandom();
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            IvParameterSpec ivspec = new IvParameterSpec(iv);
            cipher.init(Cipher.ENCRYPT_MODE, getSecretKey(), ivspec);
            // random head padding; its length is kept in the low nibble of the first byte
            int paddingSize = sr.nextInt(15) + 1;
            byte[] padding = new byte[paddingSize];
            sr.nextBytes(padding);
            padding[0] = (byte) ((padding[0] & 0xf0) | paddingSize);
            // The padding is at most 15 bytes, less than the 16-byte AES block, so update emits
            // nothing and doFinal returns the whole ciphertext, padding included.
            cipher.update(padding);
            byte[] ciphertext = cipher.doFinal(pw.getBytes(Utility.UTF8));
            StringBuilder sb = new StringBuilder("CRYPTED:");
            // Two hex digits per byte: 0x0b needs the added '0' to give "0b", and negative bytes
            // are masked, so -1 gives "ff".
            for (byte c : ciphertext) {
                if ((c >= 0) && (c < 16))
                    sb.append('0');
                sb.append(Integer.toHexString(c & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    private static String decryptPassword(String password) {
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            IvParameterSpec ivspec = new IvParameterSpec(iv);
            cipher.init(Cipher.DECRYPT_MODE, getSecretKey(), ivspec);
            // The prefix has 8 characters, so an even total length means an even number of hex
            // digits; 64 digits decode to 32 bytes.
            if (!password.startsWith("CRYPTED:") || ((password.length() & 1) != 0))
                throw new ParseException("Malformed password string", 0);
            int ciphertextLength = (password.length() - 8) / 2;
            byte[] ciphertext = new byte[ciphertextLength];
            for (int c = 0; c < ciphertextLength; c++)
                ciphertext[c] = (byte) Integer.parseInt(password.substring(8 + c * 2, 8 + c * 2 + 2), 16);
            byte[] plaintext = cipher.doFinal(ciphertext);
            // Skips the head padding whose length encryptPassword stored in the low nibble of the
            // first byte.
            int headPaddingSize = plaintext[0] & 0xf;
            return new String(plaintext, headPaddingSize, plaintext.length - headPaddingSize, Utility.UTF8);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

}
