/*
 * Sits between a link-layer stage and IPv4-level consumers. consumePacket parses a header, cuts
 * out the payload and offers it, with the header as its details, to the registered consumers in
 * registration order. Only those whose filter accepts the header are called. Registration keeps
 * the consumer list and the filter list in step, so the entries at the same index belong together.
 */
package de.lorvivia.toolkit.pcap;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Decodes the IPv4 header of each packet and passes the payload on to every registered consumer
 * whose filter matches. Filters are "ip.dst eq A.B.C.D", "ip.src eq A.B.C.D" or empty (all
 * packets). Fragmented packets are passed on as they are, without reassembly.
 */
public class IPv4PacketProcessor<T extends PacketDetails> implements PacketConsumer<T>, PacketProducer<IPv4PacketProcessor.IPv4Header> {
	/**
	 * Consumers and the filters at the same index belong together; both lists grow only in
	 * registerConsumer, which appends to each, so they always have equal length.
	 */
	private final List<PacketConsumer<? super IPv4Header>> consumers = new ArrayList<>();
	private final List<IPv4Filter> filters = new ArrayList<>();

	@Override
	public void consumePacket(T t, byte[] data) throws IOException {
		// Parsing checks the lengths, so the copy below stays within data; a bad header throws
		// IOException before any consumer is called.
		IPv4Header iph = new IPv4Header(t, data);
		// The total length field ends the payload, so link layer padding is dropped.
		byte[] innerData = Arrays.copyOfRange(data, iph.getHeaderLength(), iph.getTotalLength());
		Iterator<PacketConsumer<? super IPv4Header>> consumerIt = consumers.iterator();
		Iterator<IPv4Filter> filterIt = filters.iterator();
		// filterIt.next() cannot run out, because the two lists have equal length.
		while(consumerIt.hasNext()) {
			PacketConsumer<? super IPv4Header> consumer = consumerIt.next();
			IPv4Filter filter = filterIt.next();
			// The same header and payload array go to every matching consumer.
			if(filter.matches(iph)) {
				consumer.consumePacket(iph, innerData);
			}
		}
	}

	@Override
	public void streamEnded() {
		// End of stream is passed to all consumers, including those whose filter never matched.
		for(PacketConsumer<? super IPv4Header> c : consumers) {
			c.streamEnded();
		}
	}

	/**
	 * Passes the packets sent to dstAddr (dotted, e.g. "10.0.0.1") on to consumer.
	 */
	public void registerConsumer(PacketConsumer<? super IPv4Header> consumer, String dstAddr) {
		registerConsumer("ip.dst eq " + dstAddr, consumer);
	}

	/**
	 * Either empty, giving no groups, or a field and an address of one to three digits per part;
	 * group 1 is the field and group 2 the address.
	 */
	private final static Pattern IPV4_FILTER = Pattern.compile("^(?:(ip\\.(?:src|dst)) eq ([0-9]{1,3}(?:\\.[0-9]{1,3}){3}))?$");

	@Override
	public void registerConsumer(String filter, PacketConsumer<? super IPv4Header> consumer) {
		Matcher m = IPV4_FILTER.matcher(filter);
		// matches() must cover the whole string, so extra spaces or text reject the filter.
		if(!m.matches()) {
			throw new IllegalArgumentException("Cannot parse filter '" + filter + "'");
		}
		// Registering the same consumer twice makes it receive a packet once per matching filter.
		consumers.add(consumer);
		filters.add(new IPv4Filter(m.group(1), m.group(2)));
	}

	private static class IPv4Filter {
		private final String field;
		private final String addr;

		IPv4Filter(String field, String addr) {
			this.field = field;
			this.addr = addr;
		}

		boolean matches(IPv4Header h) {
			// An empty filter leaves both groups null, so it accepts every packet.
			if(field == null) {
				return true;
			}
			return addr.equals("ip.src".equals(field) ? h.getSrc() : h.getDst());
		}
	}

	public static class IPv4Header implements PacketDetails {
		private final PacketDetails encapsulationDetails;
		private final int headerLength;
		private final int totalLength;
		private final int protocol;
		private final byte[] srcAddr;
		private final byte[] dstAddr;

		IPv4Header(PacketDetails encapsulationDetails, byte[] packet) throws IOException {
			// 20 bytes is the smallest header, needed before bytes 0 to 19 are read.
			if(packet.length < 20) {
				throw new IOException("Packet too short for IPv4, length " + packet.length);
			}
			// The version is the high nibble of the first byte; e.g. 0x45 gives version 4 and a
			// header length of 5 words.
			int version = (packet[0] & 0xF0) >> 4;
			if(version != 4) {
				throw new IOException("Not an IPv4 packet, version " + version);
			}
			this.encapsulationDetails = encapsulationDetails;
			// The header length is given in 32-bit words, e.g. 5 for the 20 byte header without
			// options.
			headerLength = (packet[0] & 0x0F) * 4;
			// Big-endian 16-bit value of bytes 2 and 3, covering header and payload; masking with
			// 0xFF keeps bytes above 127 from turning negative, e.g. 0x01 0x2C gives 300.
			totalLength = (packet[2] & 0xFF) << 8 | (packet[3] & 0xFF);
			// These checks keep the payload range header to total inside the packet; a total below
			// the packet length is accepted, and the trailing bytes are dropped as padding.
			if(headerLength < 20 || totalLength < headerLength || totalLength > packet.length) {
				throw new IOException("Bad IPv4 lengths: header " + headerLength + ", total " + totalLength
						+ ", packet " + packet.length);
			}
			protocol = packet[9] & 0xFF;
			srcAddr = Arrays.copyOfRange(packet, 12, 16);
			dstAddr = Arrays.copyOfRange(packet, 16, 20);
		}

		@Override
		public PacketDetails getEncapsulationDetails() {
			return encapsulationDetails;
		}

		@Override
		public String getSrc() {
			return formatAddr(srcAddr);
		}

		@Override
		public String getDst() {
			return formatAddr(dstAddr);
		}

		/**
		 * Masking gives each byte as 0 to 255 rather than a negative number.
		 */
		private static String formatAddr(byte[] addr) {
			return (addr[0] & 0xFF) + "." + (addr[1] & 0xFF) + "." + (addr[2] & 0xFF) + "." + (addr[3] & 0xFF);
		}

		public int getHeaderLength() {
			return headerLength;
		}

		public int getTotalLength() {
			return totalLength;
		}

		@Override
		public String toString() {
			return "IPv4Header [encapsulationDetails=" + encapsulationDetails + ", src=" + getSrc() + ", dst="
					+ getDst() + ", protocol=" + protocol + ", totalLength=" + totalLength + "]";
		}
	}
}
