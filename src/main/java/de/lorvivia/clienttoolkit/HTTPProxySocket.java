/*
 * Tunnels a socket's traffic through HTTP POST requests to a forwarder URL. The constructor sends
 * CONNECT and takes a session ID from the reply. The output stream sends each write as a WRITE
 * request. The input stream polls with READ requests and buffers one response body at a time, and
 * close sends CLOSE. Every request goes through sendRequest, which checksums the command plus
 * payload; checkResponse maps status codes to errors or end of stream and verifies the reply
 * checksum when one is sent.
 */
package de.lorvivia.clienttoolkit;

import de.lorvivia.toolkit.Utility;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketImpl;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.CRC32;

public class HTTPProxySocket extends Socket {
	private final static Logger L = Logger.getLogger(HTTPProxySocket.class.getName());

	private final URL proxyForwarder;
	private final String sessionID;
	private final String destinationHost;
	private final int destinationPort;
	private final InputStream socketInputStream;
	private final OutputStream socketOutputStream;

	/**
	 * Holds the last READ body in baos; available counts its unread tail, so the next byte sits at
	 * index size() - available.
	 */
	private final class HTTPInputStream extends InputStream {
		private final byte[] scratchBuffer = new byte[4096];
		private final CRC32 crc32 = new CRC32();
		/**
		 * Returns the internal array without copying so reads can index it directly; only its
		 * first size() bytes are valid.
		 */
		private final ByteArrayOutputStream baos = new ByteArrayOutputStream(4096) {
			@Override
			public synchronized byte[] toByteArray() {
				return buf;
			}
		};
		private int available;

		@Override
		public synchronized int read(byte[] buffer, int offset, int length) throws IOException {
			if (isClosed())
				throw new SocketException("Socket is closed");

			if (buffer == null)
				throw new NullPointerException();
			if (offset < 0 || length < 0 || length > buffer.length - offset)
				throw new IndexOutOfBoundsException();
			if (length == 0)
				return 0;

			// A drained buffer triggers a new poll; false from receive means the forwarder
			// reported end of stream, which becomes -1. The second closed check catches a close
			// that happened during the poll.
			if (available <= 0 && !receive())
				return -1;
			if (isClosed())
				return -1;

			// Example: 10 bytes buffered, length 4 copies the bytes at size()-10 through size()-7
			// and leaves available at 6.
			int count = Math.min(available, length);
			System.arraycopy(baos.toByteArray(), baos.size() - available, buffer, offset, count);
			available -= count;
			return count;
		}

		@Override
		public synchronized int read() throws IOException {
			if (isClosed())
				throw new SocketException("Socket is closed");

			if (available <= 0 && !receive())
				return -1;
			if (isClosed())
				return -1;

			int c = baos.toByteArray()[baos.size() - available] & 0xFF;
			available--;
			return c;
		}

		@Override
		public int available() throws IOException {
			if (isClosed())
				throw new SocketException("Socket is closed");
			return available;
		}

		@Override
		public void close() throws IOException {
			HTTPProxySocket.this.close();
		}

		/**
		 * Must run under the stream's lock, as both read methods hold it. Empty bodies make the
		 * loop issue another READ at once, so this returns only with data, on end of stream, or
		 * once closed.
		 */
		private boolean receive() throws IOException {
			assert Thread.holdsLock(this);
			if (available > 0)
				return true;
			if (baos.size() > 0)
				baos.reset();

			while (isConnected() && baos.size() == 0) {
				final long requestTimeNanos = System.nanoTime();
				HttpURLConnection connection = sendRequest(crc32, "READ " + sessionID, null, 0);
				if (!checkResponse(crc32, scratchBuffer, connection, "READ", baos, requestTimeNanos)) {
					return false;
				}
			}
			available = baos.size();
			return true;
		}
	}

	private final class HTTPOutputStream extends OutputStream {
		@Override
		public void write(byte[] buffer, int offset, int length) throws IOException {
			if (isClosed())
				throw new SocketException("Socket is closed");

			if (buffer == null)
				throw new NullPointerException();
			if (offset < 0 || length < 0 || length > buffer.length - offset)
				throw new IndexOutOfBoundsException();
			if (length == 0)
				return;

			// A fresh CRC32 per call, because this stream has no lock and writes may overlap.
			CRC32 crc32 = new CRC32();
			String cmdStr = "WRITE " + sessionID;

			final long requestTimeNanos = System.nanoTime();
			// With offset 0 the whole array is passed, but only the first length bytes are
			// checksummed and sent.
			HttpURLConnection connection = sendRequest(crc32, cmdStr, offset == 0 ? buffer : Arrays.copyOfRange(buffer, offset, offset + length), length);
			checkResponse(crc32, buffer, connection, "WRITE", null, requestTimeNanos);
		}

		@Override
		public void write(int b) throws IOException {
			write(new byte[]{ (byte) b }, 0, 1);
		}

		@Override
		public void close() throws IOException {
			HTTPProxySocket.this.close();
		}
	}

	/**
	 * Volatile so isClosed sees a close from another thread without locking.
	 */
	private volatile boolean closed = false;

	public HTTPProxySocket(URL proxyForwarder, String destinationHost, int destinationPort) throws IOException {
		// A null SocketImpl leaves all socket behaviour to the overrides in this class.
		super((SocketImpl) null);
		this.proxyForwarder = proxyForwarder;
		this.destinationHost = destinationHost;
		this.destinationPort = destinationPort;

		try {
			String cmdStr = "CONNECT " + destinationHost + " " + destinationPort;
			CRC32 crc32 = new CRC32();
			long requestTimeNanos = System.nanoTime();
			HttpURLConnection connection = sendRequest(crc32, cmdStr, null, 0);
			ByteArrayOutputStream baos = new ByteArrayOutputStream(512);
			checkResponse(crc32, new byte[512], connection, "CONNECT", baos, requestTimeNanos);
			// A reply such as "SID: s1\r\nIP: a" splits into SID:, s1, an empty token between CR
			// and LF, IP:, a: five tokens, with the ID at index 1 and the address at index 4.
			String[] response = baos.toString("UTF-8").split("[ \r\n]");
			if (response.length != 5 || !"SID:".equals(response[0]) || !"IP:".equals(response[3])) {
				dumpHeaders(connection, "CONNECT");
				throw new IOException("Forwarder responded: " + Arrays.toString(response));
			}
			sessionID = response[1];
			L.info("Connected to " + destinationHost + "/" + response[4] + ":" + destinationPort + " via " + proxyForwarder + " with sessionID: " + sessionID);

			socketInputStream = new HTTPInputStream();
			socketOutputStream = new HTTPOutputStream();
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			throw new IOException(e);
		}
	}

	private void dumpHeaders(HttpURLConnection connection, String connectionID) {
		Map<String, List<String>> headers = connection.getHeaderFields();
		for (Map.Entry<String, List<String>> entry : headers.entrySet()) {
			for (String value : entry.getValue())
				L.info("[" + sessionID + " " + connectionID + "] " + entry.getKey() + ": " + value);
		}
	}

	/**
	 * The request body is closed before returning, so the caller must follow with checkResponse to
	 * read the reply. A CRLF separates the command from the payload only when a payload exists,
	 * and the checksum header covers both.
	 */
	private final HttpURLConnection sendRequest(CRC32 crc32, String cmdStr, byte[] data, int dataLen) throws IOException {
		if (L.isLoggable(Level.FINE))
			L.fine("Sending request with data length " + (data == null ? 0 : dataLen) + ": " + cmdStr);

		if (data != null)
			cmdStr = cmdStr + "\r\n";
		byte[] cmd = cmdStr.getBytes(Utility.UTF8);
		HttpURLConnection connection = (HttpURLConnection) proxyForwarder.openConnection();
		connection.setDoOutput(true);
		connection.setUseCaches(false);
		connection.setRequestMethod("POST");
		connection.setRequestProperty("Content-type", "application/octet-stream");
		crc32.reset();
		crc32.update(cmd);
		if (data != null)
			crc32.update(data, 0, dataLen);
		connection.setRequestProperty("X-TBMX-CRC32", Long.toHexString(crc32.getValue()));
		OutputStream os = connection.getOutputStream();
		os.write(cmd);
		if (data != null)
			os.write(data, 0, dataLen);
		os.flush();
		os.close();
		return connection;
	}

	/**
	 * A non-2xx status returns false only for the forwarder's "End of stream" error; any other
	 * failure is logged with the elapsed nanoseconds and thrown. For a 2xx reply the body is
	 * streamed through scratchBuffer into outputStream. When there is no checksum header and no
	 * outputStream, the body is left unread and true is returned.
	 */
	private boolean checkResponse(CRC32 crc32, byte[] scratchBuffer, HttpURLConnection connection, String connectionID, OutputStream outputStream, long requestTimeNanos) throws IOException {
		final int responseCode = connection.getResponseCode();

		if (responseCode < 200 || responseCode >= 300) {
			final long responseTimeNanos = System.nanoTime();
			dumpHeaders(connection, connectionID);
			String tbmxError = connection.getHeaderField("X-TBMX-Error");

			if ("End of stream".equals(tbmxError))
				return false;

			String errorText = "Forwarder error: " + responseCode;
			if (tbmxError != null)
				errorText += ": " + tbmxError;
			IOException exception = new IOException(errorText);
			L.log(Level.INFO, "Forwarder reported an error after " + (responseTimeNanos - requestTimeNanos) + "ns", exception);
			throw exception;
		}

		// A 204 or a zero Content-Length skips the body; an unknown length (-1) still reads it.
		if (responseCode != HttpURLConnection.HTTP_NO_CONTENT && connection.getContentLength() != 0) {
			String expectedCRC32Str = connection.getHeaderField("X-TBMX-CRC32");
			long expectedCRC32Value = 0;
			if (expectedCRC32Str != null) {
				expectedCRC32Value = Long.parseLong(expectedCRC32Str, 16);
				// The CRC32 still holds the request checksum, so it is cleared before summing the
				// reply.
				crc32.reset();
			} else if (outputStream == null)
				return true;

			InputStream is = connection.getInputStream();
			while (true) {
				final int readLen = is.read(scratchBuffer);
				if (readLen <= 0) {
					break;
				}
				if (outputStream != null)
					outputStream.write(scratchBuffer, 0, readLen);
				if (expectedCRC32Str != null)
					crc32.update(scratchBuffer, 0, readLen);
			}
			if (outputStream != null)
				outputStream.flush();
			is.close();
			if (expectedCRC32Str != null && crc32.getValue() != expectedCRC32Value)
				throw new IOException("CRC32 mismatch");
		}
		return true;
	}

	public synchronized void close() throws IOException {
		if (!closed) {
			// The flag is set before CLOSE is sent, so the socket counts as closed even if that
			// request throws, and a second close sends nothing.
			closed = true;
			CRC32 crc32 = new CRC32();
			byte[] buffer = new byte[4096];
			final long requestTimeNanos = System.nanoTime();
			HttpURLConnection connection = sendRequest(crc32, "CLOSE " + sessionID, null, 0);
			checkResponse(crc32, buffer, connection, "CLOSE", null, requestTimeNanos);
		}
	}

	public boolean isClosed() {
		return closed;
	}

	/**
	 * Connected simply means not yet closed; there is no separate connect step after construction.
	 */
	public boolean isConnected() {
		return !closed;
	}

	public boolean isInputShutdown() {
		return closed;
	}

	public boolean isOutputShutdown() {
		return closed;
	}

	/**
	 * If the destination name cannot be resolved, an address carrying that name with loopback
	 * bytes is built instead, so callers usually get a non-null value.
	 */
	public InetAddress getInetAddress() {
		try {
			return InetAddress.getByName(destinationHost);
		} catch (UnknownHostException e) {
		}
		try {

			return InetAddress.getByAddress(destinationHost, new byte[] {
					127, 0, 0, 1
			});
		} catch (UnknownHostException e) {
			L.log(Level.SEVERE, "Couldn't get fake InetAdress by name: " + destinationHost, e);
			return null;
		}
	}

	public InetAddress getLocalAddress() {
		try {
			return InetAddress.getLocalHost();
		} catch (UnknownHostException e) {
			return null;
		}
	}

	public int getPort() {
		return destinationPort;
	}

	/**
	 * TCP options have no effect here; the getters report fixed values.
	 */
	public void setTcpNoDelay(boolean on) throws SocketException {
	}

	public boolean getTcpNoDelay() throws SocketException {
		return false;
	}

	public void setSoLinger(boolean on, int linger) throws SocketException {
	}

	public int getSoLinger() throws SocketException {
		return -1;
	}

	/**
	 * Timeouts are ignored, and reads block for as long as the HTTP requests take.
	 */
	public synchronized void setSoTimeout(int timeout) throws SocketException {
	}

	public synchronized int getSoTimeout() throws SocketException {
		return 0;
	}

	public OutputStream getOutputStream() throws IOException {
		if (isClosed())
			throw new SocketException("Socket is closed");
		return socketOutputStream;
	}

	public InputStream getInputStream() throws IOException {
		if (isClosed())
			throw new SocketException("Socket is closed");
		return socketInputStream;
	}
}
