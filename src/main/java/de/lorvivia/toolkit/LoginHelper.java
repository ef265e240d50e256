/*
 * Logs a client in to a login server over TLS, gets a session cookie and a random token, then uses
 * them to authenticate to a quote server or a trade server. Each login-server attempt sends
 * gzip-compressed TMsg lines: a V handshake, L with user and password, T with a fresh 20-byte
 * token, and Q. The cookie, token and sysid land in instance fields for the quote or trade login
 * to reuse. The static checkToken verifies such a cookie against a master token. AuthData packs
 * account details into an underscore-separated string that is AES-encrypted under a key derived
 * from that master token and then hex-encoded.
 */
package de.lorvivia.toolkit;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.Charset;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.logging.Logger;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.SSLContext;

/**
 * One instance holds one user's credentials; it contacts the login server only until a cookie is
 * obtained, then reuses cookie and token for every later server login.
 */
public class LoginHelper {

	/**
	 * Sent as the number after "V" in the quote server greeting.
	 */
	private static final int QS_CLIENT_PROTOCOL_VERSION = 10;
	/**
	 * Passed to sendProtocol for the trade server; the login server handshake uses protocol 1
	 * instead.
	 */
	private static final int TS_CLIENT_PROTOCOL_VERSION = 4;
	private final Logger l;
	private final KeyStore trustStore;
	private final HostInfo hostInfo;
	private final String username;
	private final String password;
	/**
	 * appid, version and startTime stay null or 0 until setAppDetails runs; sendProtocol and the
	 * quote greeting embed them, so set them before any login call.
	 */
	private String appid;
	private String version;
	private long startTime;
	/**
	 * 20 random bytes created per login-server attempt, sent there in the T message, later hashed
	 * with the quote challenge or sent as the trade TOKEN tag.
	 */
	private byte token[];
	/**
	 * A non-null cookie makes obtainLoginCookie() return at once.
	 */
	private String cookie;
	private String sysid;
	private int serverProtocolVersion;

	/**
	 * Each call builds a new helper, so nothing is cached between calls and each one contacts the
	 * login server again.
	 */
	public static BufferedReader doQuoteServerLogin(final Logger l,
			final KeyStore trustStore, final HostInfo lsHostInfo,
			final String appid, final String version, final long startTime,
			final String username, final String password,
			final InputStream qsInput, final PrintWriter qsWriter)
			throws LoginHelperException {
		final LoginHelper helper = new LoginHelper(l, trustStore, lsHostInfo,
				username, password);
		helper.setAppDetails(appid, version, startTime);
		return helper.doQuoteServerLogin(qsInput, qsWriter);
	}

	public static void doTradeServerLogin(final Logger l,
			final KeyStore trustStore, final HostInfo lsHostInfo,
			final String appid, final String version, final long startTime,
			final String username, final String password,
			final PrintWriter tsWriter) throws LoginHelperException {
		final LoginHelper helper = new LoginHelper(l, trustStore, lsHostInfo,
				username, password);
		helper.setAppDetails(appid, version, startTime);
		helper.doTradeServerLogin(tsWriter);
	}

	/**
	 * The logger may be null; every log call below is guarded. Host rotation in obtainLoginCookie
	 * runs on the result of hostInfo.clone(), not on the argument object.
	 */
	public LoginHelper(final Logger l, final KeyStore trustStore,
			final HostInfo hostInfo, final String username,
			final String password) {
		if (trustStore == null) {
			throw new NullPointerException("trustStore");
		}
		if (hostInfo == null) {
			throw new NullPointerException("hostInfo");
		}
		if (username == null) {
			throw new NullPointerException("username");
		}
		if (password == null) {
			throw new NullPointerException("password");
		}
		this.l = l;
		this.trustStore = trustStore;
		this.hostInfo = hostInfo.clone();
		this.username = username;
		this.password = password;
	}

	public void setAppDetails(final String appid, final String version,
			final long startTime) {
		this.appid = appid;
		this.version = version;
		this.startTime = startTime;
	}

	public String getSysId() {
		return sysid;
	}

	public int getServerProtocolVersion() {
		return serverProtocolVersion;
	}

	/**
	 * Greets with "V10|appid version@javaVersion", then a C challenge and an L response; the
	 * returned reader continues after the server's L reply.
	 */
	public BufferedReader doQuoteServerLogin(final InputStream qsInput,
			final PrintWriter qsWriter) throws LoginHelperException {
		obtainLoginCookie();

		qsWriter.println("V" + QS_CLIENT_PROTOCOL_VERSION + "|" + appid + " "
				+ version + "@" + System.getProperty("java.version"));
		qsWriter.flush();

		int firstChar;
		try {
			firstChar = qsInput.read();
		} catch (final IOException ioe) {
			throw new LoginHelperException(ioe);
		}
		if (firstChar == -1) {
			throw new LoginHelperException("No first char to read");
		}
		InputStream is;
		InputStreamReader isr;
		String line;
		// A leading 'Z' means everything after it is gzip data, so no character of the V reply has
		// been consumed yet; any other byte is the reply's first character and is put back in
		// front of the line.
		if (firstChar == 'Z') {
			if (l != null) {
				l.info("Compressed quoteserver stream detected");
			}
			try {
				is = new SaneGZIPInputStream(qsInput);
			} catch (final IOException ioe) {
				throw new LoginHelperException(ioe);
			}
			isr = new InputStreamReader(is, Utility.UTF8);
			line = "";
		} else {
			if (l != null) {
				l.info("Uncompressed quoteserver stream detected");
			}
			isr = new InputStreamReader(qsInput, Utility.UTF8);
			line = Character.toString((char) firstChar);
		}
		final BufferedReader qsReader = new BufferedReader(isr);
		// Concatenation turns a null read into the text "null", which fails the 'V' test when line
		// started empty.
		line += wrappedReadLine(qsReader);
		if (line.length() == 0 || line.charAt(0) != 'V') {
			throw new LoginHelperException("Protocol error (1): " + line);
		}
		// The first token after 'V' is the server protocol version, exposed by
		// getServerProtocolVersion().
		CmdTokenizer cmd = new CmdTokenizer(line.substring(1));
		serverProtocolVersion = cmd.nextTokenAsInt(0);
		if (l != null) {
			l.info("Server protocol version=" + serverProtocolVersion);
		}

		// The reply "C..." carries the challenge as comma-separated signed decimal bytes, decoded
		// by parseBytes.
		qsWriter.println("C");
		qsWriter.flush();
		line = LoginHelper.wrappedReadLine(qsReader);
		if (line == null || line.charAt(0) != 'C') {
			throw new LoginHelperException("Protocol error (2): " + line);
		}
		final byte[] chresp = parseBytes(line.substring(1));
		MessageDigest sha1;
		try {
			sha1 = MessageDigest.getInstance("SHA1");
		} catch (final NoSuchAlgorithmException nsae) {
			throw new LoginHelperException(nsae);
		}
		// Response is SHA-1 of challenge then token, in that order, sent as
		// "L<user>|<cookie>|<digest bytes>"; the token itself never goes to the quote server.
		sha1.update(chresp);
		sha1.update(token);
		final byte[] resp = sha1.digest();
		final StringBuilder sb = new StringBuilder("L");
		sb.append(username);
		sb.append('|');
		sb.append(cookie);
		sb.append('|');
		bytesToBuffer(resp, sb);
		qsWriter.println(sb);
		qsWriter.flush();

		line = LoginHelper.wrappedReadLine(qsReader);
		if (line == null || line.charAt(0) != 'L') {
			// A 'Q' reply is stripped of its prefix so the exception carries the server's own
			// text.
			if (line != null && line.charAt(0) == 'Q') {
				line = line.substring(1);
			}
			throw new LoginHelperException("Protocol error (3): " + line);
		}
		// Server version and timezone are only logged; for a compressed stream the returned reader
		// decompresses.
		cmd = new CmdTokenizer(line.substring(1));
		final String serverVersion = cmd.nextTokenAsNewString();
		final String serverTimezone = cmd.nextTokenAsNewString();

		if (l != null) {
			l.info("Server information received: version=" + serverVersion
					+ ", timezone=" + serverTimezone);
		}

		return qsReader;
	}

	/**
	 * Writes the V handshake before obtaining the cookie, so a login-server failure happens after
	 * V has already gone out.
	 */
	public void doTradeServerLogin(final PrintWriter tsWriter)
			throws LoginHelperException {
		sendProtocol(tsWriter, TS_CLIENT_PROTOCOL_VERSION);

		final TMsg msg = new TMsg("L");
		addTradeServerLoginToTMsg(msg);
		tsWriter.println(msg.toString());
		tsWriter.flush();
	}

	/**
	 * Lets callers put the login tags into a message of their own; the token travels as
	 * comma-separated bytes, the form checkToken parses.
	 */
	public void addTradeServerLoginToTMsg(final TMsg msg)
			throws LoginHelperException {
		obtainLoginCookie();
		msg.addTag("USER", username);
		msg.addTag("COOKIE", cookie);
		msg.addTag("TOKEN", bytesToBuffer(token, new StringBuilder()));
	}

	/**
	 * One attempt against one host: a TCP connect with a 10 s timeout, TLS layered over it, a 90 s
	 * read timeout and gzip in both directions. Each println is followed by flush because the next
	 * readLine blocks for the server's reply.
	 */
	private void obtainLoginCookie(final HostInfo.HostSpec hostSpec,
			final SSLContext ctx) throws IOException, LoginHelperException {
		Socket s = new Socket();
		s.connect(new InetSocketAddress(hostSpec.hostname, hostSpec.port),
				10000);
		// Wrapping the already connected socket keeps the connect timeout; true makes closing the
		// TLS socket close the plain one.
		s = ctx.getSocketFactory().createSocket(s, hostSpec.hostname,
				hostSpec.port, true);
		s.setSoTimeout(90000);

		final BufferedReader read = new BufferedReader(new InputStreamReader(
				new SaneGZIPInputStream(s.getInputStream()), Utility.UTF8));
		final PrintWriter write = new PrintWriter(new OutputStreamWriter(
				new FlushableGZIPOutputStream(s.getOutputStream(), 64 * 1024),
				Charset.forName("UTF-8")));
		sendProtocol(write, 1);

		// The handshake reply is read in any case but only parsed for logging.
		final String vReply = read.readLine();
		if (l != null) {
			final TMsgParser tmp = new TMsgParser(vReply);
			l.fine("Connected to loginserver " + tmp.getTag("SERVERNAME")
					+ " with protocol " + tmp.getTag("PROTOCOL"));
		}

		TMsg msg = new TMsg("L");
		msg.addTag("USER", username);
		msg.addTag("PASS", password);
		write.println(msg.toString());
		write.flush();

		TMsgParser tmp = new TMsgParser(read.readLine());
		// A non-zero ERROR closes both streams and throws with ERRORTEXT; the caller's loop treats
		// this like any other failed host and moves on.
		final int err = tmp.getTagAsInt("ERROR", 0);
		if (err != 0) {
			final String errtxt = tmp.getTag("ERRORTEXT");
			final String errlog = "Login error " + err + ", " + errtxt;
			if (l != null) {
				l.warning(errlog);
			} else {
				System.err.println(errlog);
			}
			write.close();
			read.close();
			throw new LoginHelperException(errtxt);
		}

		if (l != null) {
			l.fine("Logged in to loginserver");
		}

		msg = new TMsg("T");
		// A fresh token on every attempt, 20 bytes long to match the length checkToken requires.
		token = SSLHelper.makeRandomBytes(20);
		msg.addTag("TOKEN", bytesToBuffer(token, new StringBuilder()));
		write.println(msg.toString());
		write.flush();

		tmp = new TMsgParser(read.readLine());
		cookie = tmp.getTag("COOKIE");
		sysid = tmp.getTag("SYSID");
		if (l != null) {
			l.finest("Received cookied");
		}

		// Q ends the session; the last readLine waits for the server's answer before both streams
		// close.
		msg = new TMsg("Q");
		write.println(msg.toString());
		write.flush();

		read.readLine();
		read.close();
		write.close();
	}

	/**
	 * Tries each configured host once until one succeeds; IOExceptions are wrapped, and only the
	 * last host's error is thrown. Example: with three hosts where the first two refuse
	 * connections and the third logs in, lastException is reset to null and nothing is thrown.
	 */
	private void obtainLoginCookie() throws LoginHelperException {
		if (cookie != null) {
			return;
		}
		SSLContext ctx;
		try {
			ctx = SSLHelper.getSSLContext(trustStore);
		} catch (final NoSuchAlgorithmException nsae) {
			throw new LoginHelperException(nsae);
		} catch (final KeyManagementException kme) {
			throw new LoginHelperException(kme);
		} catch (final KeyStoreException kse) {
			throw new LoginHelperException(kse);
		}
		// With zero hosts the loop would not run and would return with cookie still null and no
		// error.
		if (hostInfo.numHosts() == 0) {
			throw new LoginHelperException("No LoginServer hosts specified");
		}
		hostInfo.resetPossibly();
		LoginHelperException lastException = null;
		for (int i = 0; i < hostInfo.numHosts(); i++) {
			final HostInfo.HostSpec hostSpec = hostInfo.nextHost();
			try {
				obtainLoginCookie(hostSpec, ctx);
				lastException = null;
				break;
			} catch (final LoginHelperException e) {
				lastException = e;
			} catch (final IOException e) {
				lastException = new LoginHelperException(e);
			}
		}
		if (lastException != null) {
			throw lastException;
		}
	}

	/**
	 * Shared handshake: protocol 1 for the login server, 4 for the trade server; both Java version
	 * tags come from java.version, and T is the client clock in milliseconds.
	 */
	private void sendProtocol(final PrintWriter write, final int version) {
		TMsg msg = new TMsg("V");
		msg.addTag("PROTOCOL", version);
		msg.addTag("CLIENTNAME", appid);
		msg.addTag("CLIENTVERSION", this.version);
		msg.addTag("CLIENTSTARTTIME", startTime);
		msg.addTag("OSNAME", System.getProperty("os.name"));
		msg.addTag("OSVERSION", System.getProperty("os.version"));
		msg.addTag("JAVAVMVERSION", System.getProperty("java.version"));
		msg.addTag("JAVAVERSION", System.getProperty("java.version"));
		msg.addTag("TIMEZONE", TimeZone.getDefault().getID());
		msg.addTag("T", System.currentTimeMillis());
		write.println(msg.toString());
		write.flush();
	}

	/**
	 * Checks a cookie of the form "auth:middle:time" against SHA-1 of masterToken, UTF-8 user,
	 * UTF-8 time text and token; any mismatch logs a warning and returns false, and L must not be
	 * null. Example: with validity 3,600,000 and now 10,000,000, a time of 6,000,000 is below
	 * 6,400,000 and counts as expired.
	 */
	public static boolean checkToken(final String tokenStr,
			final String cookie, final byte[] masterToken,
			final long cookieValidMillis, final Logger L,
			final String logPrefix, final String user)
			throws LoginHelperException {
		final StringTokenizer stz = new StringTokenizer(cookie, ":");
		if (stz.countTokens() != 3) {
			L.warning(logPrefix
					+ " Bad login: "
					+ user
					+ ": Malformed cookie (number of tokens != 3)");
			return false;
		}
		final String authStr = stz.nextToken();
		stz.nextToken(); // middle field is not checked
		final String timeStr = stz.nextToken();
		// Byte.parseByte throws NumberFormatException on a non-numeric field, which propagates
		// rather than returning false.
		final byte[] auth = parseBytes(authStr);
		if (auth.length != 20) {
			L.warning(logPrefix + " Bad login: " + user
					+ ": Malformed cookie (auth.length != 20)");
			return false;
		}
		final byte token[] = parseBytes(tokenStr);
		if (token.length != 20) {
			L.warning(logPrefix + " Bad login: " + user
					+ ": Malformed token (bad length)");
			return false;
		}
		long time;
		try {
			time = Long.parseLong(timeStr);
		} catch (final NumberFormatException e) {
			L.warning(logPrefix + " Bad login: " + user
					+ ": Malformed time");
			return false;
		}
		if (time < System.currentTimeMillis() - cookieValidMillis) {
			L.warning(logPrefix + " Bad login: " + user
					+ ": Cookie expired");
			return false;
		}
		MessageDigest sha1;
		try {
			sha1 = MessageDigest.getInstance("SHA1");
		} catch (final NoSuchAlgorithmException nsae) {
			throw new LoginHelperException("Unable to get SHA1?", nsae);
		}
		sha1.update(masterToken);
		sha1.update(Utility.toUTF8Bytes(user));
		// The time is hashed as its raw text, so "0123" and "123" give different digests.
		sha1.update(Utility.toUTF8Bytes(timeStr));
		sha1.update(token);
		final byte[] realAuth = sha1.digest();

		// realAuth is 20 bytes, matching the auth length checked above.
		for (int i = 0; i < realAuth.length; i++) {
			if (auth[i] != realAuth[i]) {
				L.warning(logPrefix + " Bad login: " + user
						+ ": Auth doesn't match expected");
				return false;
			}
		}

		return true;
	}

	/**
	 * Signed decimals joined by commas, e.g. {-1, 0, 127} becomes "-1,0,127"; appends to the given
	 * builder and returns it.
	 */
	private static StringBuilder bytesToBuffer(final byte[] bytes,
			final StringBuilder sb) {
		for (int c = 0; c < bytes.length; c++) {
			if (c > 0) {
				sb.append(',');
			}
			sb.append(bytes[c]);
		}
		return sb;
	}

	/**
	 * Inverse of bytesToBuffer; an empty string yields an empty array, and values outside
	 * -128..127 throw NumberFormatException.
	 */
	private static byte[] parseBytes(final String byteStr) {
		final StringTokenizer stz = new StringTokenizer(byteStr, ",");
		final byte bytes[] = new byte[stz.countTokens()];
		int c = 0;
		while (stz.hasMoreTokens()) {
			bytes[c] = Byte.parseByte(stz.nextToken());
			c++;
		}
		return bytes;
	}

	/**
	 * Returns null at end of stream and wraps I/O errors.
	 */
	static String wrappedReadLine(final BufferedReader reader)
			throws LoginHelperException {
		try {
			return reader.readLine();
		} catch (final IOException ioe) {
			throw new LoginHelperException(ioe);
		}
	}

	public static class LoginHelperException extends Exception {
		public LoginHelperException(final String message) {
			super(message);
		}

		public LoginHelperException(final Throwable cause) {
			super(cause);
		}

		public LoginHelperException(final String message, final Throwable cause) {
			super(message, cause);
		}
	}

	/**
	 * Immutable holder for account data carried as encrypted hex text; properties never travel in
	 * that text.
	 */
	public static class AuthData {

		public final String username, account, quoteGroups[], pluginData1, pluginData2;

		public final Map<String,String> properties;

		/**
		 * Hex to bytes, decrypt, then parse; odd length, bad digits or failed decryption each
		 * become a ParseException.
		 */
		public static AuthData parseEncryptedHexStr(
				final String encryptedAuthDataHexStr) throws ParseException {

			if ((encryptedAuthDataHexStr.length() % 2) != 0) {
				throw new ParseException(
						"Odd encrypted auth data hex string length", 0);
			}
			final byte[] encryptedAuthDataBytes = new byte[encryptedAuthDataHexStr
					.length() / 2];
			try {
				for (int c = 0; c < encryptedAuthDataHexStr.length(); c += 2) {
					encryptedAuthDataBytes[c / 2] = (byte) Integer.parseInt(
							encryptedAuthDataHexStr.substring(c, c + 2), 16);
				}
			} catch (final NumberFormatException e) {
				throw new ParseException(
						"Invalid characters in encrypted auth data hex string",
						0);
			}

			final byte[] decryptedAuthDataBytes = decryptUsingMasterToken(encryptedAuthDataBytes);
			if (decryptedAuthDataBytes == null) {
				throw new ParseException("Auth data decryption failed", 0);
			}

			final String decryptedAuthdata = new String(
					decryptedAuthDataBytes, Utility.UTF8);
			return parse(decryptedAuthdata);
		}

		private static AuthData parse(final String authDataStr)
				throws ParseException {

			// Limit 5 keeps any further '_' in the last field, so fields before it must not
			// contain '_'. Example: "acc_bob___g1$g2$" gives account acc, user bob, two empty
			// plugin fields and groups [g1, g2], since split drops the trailing empty string.
			final String[] authparts = authDataStr.split("_", 5);
			if (authparts.length != 5) {
				throw new ParseException("Invalid auth data", 0);
			}

			final String account = authparts[0];
			final String username = authparts[1];
			final String pluginData1 = authparts[2];
			final String pluginData2 = authparts[3];
			final String[] quoteGroups = authparts[4].split("\\$");

			return new AuthData(username, account, quoteGroups, pluginData1, pluginData2);
		}

		public AuthData(final String username, final String account,
				final String[] quoteGroups,
				final String pluginData1,
				final String pluginData2, final Map<String,String> properties) {
			this.username = username;
			this.account = account;
			this.quoteGroups = quoteGroups;
			this.pluginData1 = pluginData1;
			this.pluginData2 = pluginData2;
			this.properties = properties;
		}

		public AuthData(final String username, final String account,
						final String[] quoteGroups,
						final String pluginData1,
						final String pluginData2) {
			this.username = username;
			this.account = account;
			this.quoteGroups = quoteGroups;
			this.pluginData1 = pluginData1;
			this.pluginData2 = pluginData2;
			this.properties = null;
		}

		/**
		 * Each byte becomes two lowercase hex digits, e.g. 0x0a becomes "0a", matching the pairs
		 * parseEncryptedHexStr reads back.
		 */
		public String toEncryptedHexStr() {

			final String authDataStr = encode();
			final byte[] authDataBytes = Utility.toUTF8Bytes(authDataStr);
			final byte[] authDataEncryptedBytes = encryptUsingMasterToken(authDataBytes);
			final StringBuilder hexStr = new StringBuilder(authDataEncryptedBytes.length * 2);

			for (final byte authDataEncryptedByte : authDataEncryptedBytes) {
				final String s = Integer.toString(0xff
						& authDataEncryptedByte, 16);
				if (s.length() == 1) {
					hexStr.append('0');
				}
				hexStr.append(s);
			}

			return hexStr.toString();
		}

		/**
		 * Null plugin data is written as empty text, so it reads back as "" rather than null.
		 */
		private String encode() {

			final StringBuilder authDataStr = new StringBuilder();

			authDataStr.append(account);
			authDataStr.append('_');
			authDataStr.append(username);
			authDataStr.append('_');
			if(pluginData1 != null)
			{
				authDataStr.append(pluginData1);
			}
			authDataStr.append('_');
			if(pluginData2 != null)
			{
				authDataStr.append(pluginData2);
			}
			authDataStr.append('_');
			for (final String quoteGroup : quoteGroups) {
				authDataStr.append(quoteGroup).append('$');
			}

			return authDataStr.toString();
		}
	}

	/**
	 * JVM-wide state shared by all callers; master token and key are computed once and cached.
	 */
	private static String defaultToken = null;
	private static byte masterToken[] = null;
	private static SecretKeySpec secretKey;

	/**
	 * Only effective before the first obtainMasterToken call, and only when no tbmx system
	 * property is set.
	 */
	public static void setDefaultMasterToken(final String newDefaultToken) {
		defaultToken = newDefaultToken;
	}

	/**
	 * Priority: tbmx.masterTokenHex decoded as hex, else tbmx.mastertoken or the default as UTF-8
	 * bytes; the cached array itself is returned to every caller.
	 */
	public static synchronized byte[] obtainMasterToken() {
		if (masterToken != null) {
			return masterToken;
		}
		final String masterTokenHex = System.getProperty("tbmx.masterTokenHex",
				null);
		if (masterTokenHex != null) {
			final int l = masterTokenHex.length();
			// An odd hex length is rejected; bad digits throw NumberFormatException from
			// Integer.parseInt.
			if ((l & 1) != 0) {
				throw new IllegalArgumentException("Malformed hex token");
			}
			final byte token[] = new byte[l / 2];
			for (int c = 0; c < l; c += 2) {
				token[c / 2] = (byte) Integer.parseInt(masterTokenHex.substring(c,
						c + 2), 16);
			}
			masterToken = token;
		} else {
			masterToken = Utility.toUTF8Bytes(System
					.getProperty("tbmx.mastertoken", defaultToken));
		}

		return masterToken;
	}

	/**
	 * MD5 of master token plus a fixed salt gives 16 bytes, used as an AES-128 key; getBytes()
	 * uses the platform charset.
	 */
	private static synchronized SecretKeySpec getSecretKey()
			throws NoSuchAlgorithmException {
		if (secretKey != null) {
			return secretKey;
		}
		final MessageDigest md = MessageDigest.getInstance("MD5");
		md.update(obtainMasterToken());
		md.update("SALT_PLACEHOLDER".getBytes());
		secretKey = new SecretKeySpec(md.digest(), "AES");
		return secretKey;
	}

	/**
	 * A new Cipher per call; any failure prints a stack trace and returns null.
	 */
	public static byte[] encryptUsingMasterToken(final byte[] plaintext) {
		try {
			final Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
			cipher.init(Cipher.ENCRYPT_MODE, getSecretKey());
			return cipher.doFinal(plaintext);
		} catch (final Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Any failure, such as a padding error from a different key, returns null without logging;
	 * parseEncryptedHexStr turns that into a ParseException.
	 */
	public static byte[] decryptUsingMasterToken(final byte[] ciphertext) {
		try {
			final Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
			cipher.init(Cipher.DECRYPT_MODE, getSecretKey());
			return cipher.doFinal(ciphertext);
		} catch (final Exception e) {
			return null;
		}
	}
}
