/*
 * Splits UDP datagrams among registered consumers: consumePacket reads the two ports from the
 * first four bytes into a UDPHeader, drops the 8-byte header and passes the payload to each
 * consumer whose port filter accepts that header. registerConsumer parses a text filter such as
 * "udp.dstport eq 53 and udp.srcport ne 1024" into a UDPFilter and stores it next to its consumer.
 * streamEnded is passed on to every registered consumer.
 */
package de.lorvivia.toolkit.pcap;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UDPPacketProcessor<T extends PacketDetails> implements PacketConsumer<T>, PacketProducer<UDPPacketProcessor.UDPHeader> {
	private static final int UDP_HEADER_LEN = 8;
	/**
	 * Kept parallel to filters: the filter at each index belongs to the consumer at the same
	 * index, so registerConsumer appends to both lists together.
	 */
	private final List<PacketConsumer<? super UDPHeader>> consumers = new ArrayList<>();
	private final List<UDPFilter> filters = new ArrayList<>();

	@Override
	public void consumePacket(T t, byte[] data) throws IOException {
		UDPHeader udph = new UDPHeader(t, data);
		Iterator<PacketConsumer<? super UDPHeader>> consumerIt = consumers.iterator();
		Iterator<UDPFilter> filterIt = filters.iterator();
		// One payload copy is shared by all consumers. Data shorter than 8 bytes makes copyOfRange
		// throw, because the start index would then exceed the end.
		byte[] innerData = Arrays.copyOfRange(data, UDP_HEADER_LEN, data.length);
		while(consumerIt.hasNext()) {
			PacketConsumer<? super UDPHeader> consumer = consumerIt.next();
			UDPFilter filter = filterIt.next();
			if(filter.matches(udph)) {
				consumer.consumePacket(udph, innerData);
			}
		}
	}

	@Override
	public void streamEnded() {
		for(PacketConsumer<? super UDPHeader> c : consumers) {
			c.streamEnded();
		}
	}

	@Override
	public void registerConsumer(String filter, PacketConsumer<? super UDPHeader> consumer) {
		Pattern p = Pattern.compile(UDP_FILTER);
		Matcher m = p.matcher(filter);
		if(!m.matches()) {
			throw new IllegalArgumentException("Cannot parse filter '" + filter + "'");
		}
		UDPFilter f = new UDPFilter(m);
		consumers.add(consumer);
		filters.add(f);
	}

	/**
	 * Accepts decimal ports 1 to 65535 with no leading zeros. Port 0 cannot be written, so
	 * UDPFilter uses 0 to mean that a clause is absent.
	 */
	private final static String UDP_PORT_PATTERN = "(?:6553[0-5])|(?:655[0-2][0-9])|(?:65[0-4][0-9]{2})|(?:6[0-4][0-9]{3})|(?:[1-5][0-9]{4})|(?:[1-9][0-9]{0,3})";
	private final static String UDP_DSTPORT_CLAUSE = "(?:(udp\\.dstport) ((?:eq)|(?:ne)) (" + UDP_PORT_PATTERN + "))";
	private final static String UDP_SRCPORT_CLAUSE = "(?:(udp\\.srcport) ((?:eq)|(?:ne)) (" + UDP_PORT_PATTERN + "))";
	private final static String UDP_PORT_CLAUSE = "(?:(udp\\.port) ((?:eq)|(?:ne)) (" + UDP_PORT_PATTERN + "))";
	private final static String UDP_CLAUSES = "(?:" + UDP_DSTPORT_CLAUSE + "|" + UDP_SRCPORT_CLAUSE + "|" + UDP_PORT_CLAUSE + ")";
	// An empty filter is accepted and matches every packet
	private final static String UDP_FILTER = "^(?:" + UDP_CLAUSES + "(?: and " + UDP_CLAUSES + ")*)?$";

	private static class UDPFilter {
		private final boolean invertDstPort;
		private final int dstPort;
		private final boolean invertSrcPort;
		private final int srcPort;
		private final boolean invertPort;
		private final int port;

		UDPFilter(Matcher m) {
			boolean parsedInvertDstPort = false;
			int parsedDstPort = 0;
			boolean parsedInvertSrcPort = false;
			int parsedSrcPort = 0;
			boolean parsedInvertPort = false;
			int parsedPort = 0;
			// Clauses are matched one at a time because a repeated group keeps only its last capture.
			m = Pattern.compile(UDP_CLAUSES).matcher(m.group());
			while(m.find()) {
			// Each find matches one clause, which has nine groups: name, eq/ne and port for each
			// of the three alternatives. The loop skips the null groups of the alternatives that
			// did not match. For "udp.srcport ne 53", groups 4 to 6 are set, so i stops at 4 and
			// records an inverted source port 53, then jumps to 7 and breaks at the null group 9.
			for(int i = 1; i <= m.groupCount(); ) {
				String criterium;
				int incr = 0;
				for(; m.group(i) == null && i < m.groupCount(); i++) {
				}
				if(m.group(i) == null) {
					break;
				}
				criterium = m.group(i);
				// A repeated clause of the same kind overwrites the earlier one, so only the last
				// clause of each kind takes effect.
				if("udp.dstport".equals(criterium)) {
					parsedInvertDstPort = "ne".equals(m.group(i + 1));
					parsedDstPort = Integer.parseInt(m.group(i + 2));
					incr = 3;
				} else if("udp.srcport".equals(criterium)) {
					parsedInvertSrcPort = "ne".equals(m.group(i + 1));
					parsedSrcPort = Integer.parseInt(m.group(i + 2));
					incr = 3;
				} else if("udp.port".equals(criterium)) {
					parsedInvertPort = "ne".equals(m.group(i + 1));
					parsedPort = Integer.parseInt(m.group(i + 2));
					incr = 3;
				} else {
					throw new IllegalStateException("Unexpected UDP filter criterium '" + m.group(i) + "'.  How did this get parsed?");
				}
				i += incr;
			}
			}
			invertDstPort = parsedInvertDstPort;
			dstPort = parsedDstPort;
			invertSrcPort = parsedInvertSrcPort;
			srcPort = parsedSrcPort;
			invertPort = parsedInvertPort;
			port = parsedPort;
		}

		/**
		 * Every clause that is present must hold. For udp.port, eq passes if either port equals
		 * the value, and ne passes only if neither does.
		 */
		boolean matches(UDPHeader h) {
			if(dstPort != 0) {
				boolean ok;
				ok = dstPort == h.getDstPort();
				if(invertDstPort) {
					ok = !ok;
				}
				if(!ok) {
					return false;
				}
			}
			if(srcPort != 0) {
				boolean ok;
				ok = srcPort == h.getSrcPort();
				if(invertSrcPort) {
					ok = !ok;
				}
				if(!ok) {
					return false;
				}
			}
			if(port != 0) {
				boolean ok;
				ok = port == h.getDstPort() || port == h.getSrcPort();
				if(invertPort) {
					ok = !ok;
				}
				if(!ok) {
					return false;
				}
			}
			return true;
		}
	}

	public static class UDPHeader implements PacketDetails {
		private final PacketDetails encapsulationDetails;
		private final int srcPort;
		private final int dstPort;

		UDPHeader(PacketDetails encapsulationDetails, byte[] packet) {
			this.encapsulationDetails = encapsulationDetails;
			// Ports are big-endian 16-bit values. Masking with 0xFF stops sign extension, so the
			// bytes 0xC0 0x00 give 49152 rather than a negative number.
			srcPort = (packet[0] & 0xFF) << 8 | (packet[1] & 0xFF);
			dstPort = (packet[2] & 0xFF) << 8 | (packet[3] & 0xFF);
		}

		@Override
		public PacketDetails getEncapsulationDetails() {
			return encapsulationDetails;
		}

		@Override
		public String getSrc() {
			return String.valueOf(srcPort);
		}

		@Override
		public String getDst() {
			return String.valueOf(dstPort);
		}

		public int getSrcPort() {
			return srcPort;
		}

		public int getDstPort() {
			return dstPort;
		}

		@Override
		public String toString() {
			return "UDPHeader [encapsulationDetails=" + encapsulationDetails + ", srcPort=" + srcPort + ", dstPort="
					+ dstPort + "]";
		}
	}
}
