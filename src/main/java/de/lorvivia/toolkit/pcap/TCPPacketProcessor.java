package de.lorvivia.toolkit.pcap;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A Packet Producer/Consumer that takes packets immediately following an IPv4 Header and produces TCP headers.
 * Also reorders segments if they arrive out of order, and maps packets to bidirectional streams.
 * <p>
 * TCP filters follow the format of Wireshark TCP display filters (tcp.dstport, tcp.srcport, tcp.port and tcp.stream).
 * Multiple requirements separated by " and " are allowed.  An empty filter matches all packets.
 */
public class TCPPacketProcessor<T extends PacketDetails> implements PacketConsumer<T>, PacketProducer<TCPPacketProcessor.TCPHeader> {
    /**
     * consumers and filters are parallel lists: the filter at index i belongs to the consumer at
     * index i. registerConsumer always adds to both together.
     */
    private final List<PacketConsumer<? super TCPHeader>> consumers = new ArrayList<PacketConsumer<? super TCPHeader>>();
    private final List<TCPFilter> filters = new ArrayList<TCPFilter>();
    private final TCPStreamMapper tcpStreamCounter = new TCPStreamMapper();

    @Override
    public void consumePacket(T t, byte[] data) throws IOException {
        // Stream lookup and reassembly run for every packet, even if no filter matches, so each
        // half stream's sequence state stays current.
        final TCPHeader tcph = new TCPHeader(t, data, tcpStreamCounter);
        // May be null when nothing in order is ready (a SYN, a bare ACK, a duplicate or a gap).
        // Matching consumers are still called with null.
        byte[] innerData = tcph.processPacket(data);
        Iterator<PacketConsumer<? super TCPHeader>> consumerIt = consumers.iterator();
        Iterator<TCPFilter> filterIt = filters.iterator();
        while (consumerIt.hasNext()) {
            PacketConsumer<? super TCPHeader> consumer = consumerIt.next();
            TCPFilter filter = filterIt.next();
            if (filter.matches(tcph)) {
                consumer.consumePacket(tcph, innerData);
            }
        }
    }

    @Override
    public void streamEnded() {
        for (PacketConsumer<? super TCPHeader> consumer : consumers) {
            consumer.streamEnded();
        }
    }

    @Override
    public void registerConsumer(String filter, PacketConsumer<? super TCPHeader> consumer) {
        Pattern p = Pattern.compile(TCP_FILTER);
        Matcher m = p.matcher(filter);
        if (! m.matches()) {
            throw new IllegalArgumentException("Cannot parse filter '" + filter + "'");
        }
        // Parse before adding, so a rejected filter leaves both lists unchanged.
        final TCPFilter f = new TCPFilter(m);
        consumers.add(consumer);
        filters.add(f);
    }

    private static class TCPFilter {
        private final int dstPort;
        private final int srcPort;
        private final int port;
        private final int stream;

        /**
         * Each clause alternative has two groups, the field name and then its value. Only the
         * captured alternatives are non-null, so the scan skips nulls to find the next name and
         * reads its value from the following group. A later clause for the same field overwrites
         * an earlier one.
         */
        TCPFilter(Matcher m) {
            int parsedDstPort = 0;
            int parsedSrcPort = 0;
            int parsedPort = 0;
            // 0 means "any port", which works because the port grammar never accepts 0. Stream IDs
            // start at 0, so "any stream" needs -1.
            int parsedStream = -1;
            int i = 1;
            while (i <= m.groupCount()) {
                // Stops at groupCount so that group(i) stays in range; a trailing null then ends
                // the scan below.
                while (m.group(i) == null && i < m.groupCount()) {
                    i++;
                }
                if (m.group(i) == null) {
                    break;
                }
                String criterium = m.group(i);
                if ("tcp.dstport".equals(criterium)) {
                    parsedDstPort = Integer.parseInt(m.group(i + 1));
                    i += 2;
                } else if ("tcp.srcport".equals(criterium)) {
                    parsedSrcPort = Integer.parseInt(m.group(i + 1));
                    i += 2;
                } else if ("tcp.port".equals(criterium)) {
                    parsedPort = Integer.parseInt(m.group(i + 1));
                    i += 2;
                } else if ("tcp.stream".equals(criterium)) {
                    parsedStream = Integer.parseInt(m.group(i + 1));
                    i += 2;
                } else {
                    throw new IllegalStateException("Unexpected TCP filter criterium '" + m.group(i) + "'.  How did this get parsed?");
                }
            }
            dstPort = parsedDstPort;
            srcPort = parsedSrcPort;
            port = parsedPort;
            stream = parsedStream;
        }

        boolean matches(TCPHeader h) {
            TCPStream s = h.getStream();
            if (dstPort != 0 && dstPort != h.getDstPort()) {
                return false;
            }
            if (srcPort != 0 && srcPort != h.getSrcPort()) {
                return false;
            }
            // tcp.port matches the port in either direction.
            if (port != 0 && port != h.getSrcPort() && port != h.getDstPort()) {
                return false;
            }
            if (stream != -1 && stream != s.getId()) {
                return false;
            }
            return true;
        }
    }

    /**
     * Accepts 1..65535 with no leading zero: "65535" matches, while "65536", "0" and "080" do not.
     */
    private static final String TCP_PORT_PATTERN = "(?:6553[0-5])|(?:655[0-2][0-9])|(?:65[0-4][0-9]{2})|(?:6[0-4][0-9]{3})|(?:[1-5][0-9]{4})|(?:[1-9][0-9]{0,3})";
    private static final String TCP_DSTPORT_CLAUSE = "(?:(tcp\\.dstport) eq (" + TCP_PORT_PATTERN + "))";
    private static final String TCP_SRCPORT_CLAUSE = "(?:(tcp\\.srcport) eq (" + TCP_PORT_PATTERN + "))";
    private static final String TCP_PORT_CLAUSE = "(?:(tcp\\.port) eq (" + TCP_PORT_PATTERN + "))";
    /**
     * Any digit string is accepted here. A value beyond int range, such as "99999999999", makes
     * Integer.parseInt throw NumberFormatException during registration.
     */
    private static final String TCP_STREAM_CLAUSE = "(?:(tcp\\.stream) eq ([0-9]+))";
    private static final String TCP_CLAUSES = "(?:" + TCP_DSTPORT_CLAUSE + "|" + TCP_SRCPORT_CLAUSE + "|" + TCP_PORT_CLAUSE + "|" + TCP_STREAM_CLAUSE + ")";
    /**
     * The whole clause list is optional, so "" matches and gives a filter with no constraints.
     * Clauses must be joined by exactly " and ".
     */
    private static final String TCP_FILTER = "^(?:" + TCP_CLAUSES + "(?: and " + TCP_CLAUSES + ")*)?$";

    /**
     * A mapper from low-level TCP-level streams with separate IP addresses and ports to a single reversible TCP stream
     */
    public static class TCPStreamMapper {
        private final Map<String, TCPStream> knownStreams = new HashMap<String, TCPStream>();
        private int nextStreamID;

        TCPStreamMapper() { }

        /**
         * Returns one stream per pair of endpoints, whichever way the packet travels. IDs are
         * assigned 0, 1, 2, ... in order of first sight.
         */
        TCPStream getStream (String srcAddr, String dstAddr, int srcPort, int dstPort) {
            String src = srcAddr + ":" + srcPort;
            String dst = dstAddr + ":" + dstPort;
            String sorted;
            if (src.compareTo(dst) < 0) {
                sorted = src + "/" + dst;
            } else {
                sorted = dst + "/" + src;
            }
            TCPStream s = knownStreams.get(sorted);
            if (s != null) {
                return s;
            }
            // The sender of the first packet seen becomes the client of the stream.
            s = new TCPStream(nextStreamID++, srcAddr, dstAddr, srcPort, dstPort);
            knownStreams.put(sorted, s);
            return s;
        }
    }

    static class TCPHalfStream {
        /**
         * Index 0 of oooBuf always holds the byte at seq, the next expected sequence number. A
         * buffered fragment [s, e) sits at oooBuf[s - seq .. e - seq).
         */
        private static final int OOO_BUF_SIZE = 256 * 1024;
        private static class TCPFragment implements Comparable<TCPFragment> {
            final int seqStart;
            final int seqEnd;

            TCPFragment(int seqStart, int seqEnd) {
                this.seqStart = seqStart;
                this.seqEnd = seqEnd;
            }

            @Override
            public int compareTo(TCPFragment other) {
                if (seqStart < other.seqStart) {
                    return -1;
                }
                if (seqStart > other.seqStart) {
                    return 1;
                }
                // This is reversed because you want the longest of the fragments starting at the same point to be processed first
                if (seqEnd > other.seqEnd) {
                    return -1;
                }
                if (seqEnd < other.seqEnd) {
                    return 1;
                }
                return 0;
            }

            @Override
            public boolean equals(Object o) {
                if (! (o instanceof TCPFragment)) {
                    return false;
                }
                if (o == this) {
                    return true;
                }
                TCPFragment other = (TCPFragment) o;
                return other.seqStart == seqStart && other.seqEnd == seqEnd;
            }

            @Override
            public int hashCode() {
                // Uses the same two fields as equals, so equal fragments hash alike.
                return Integer.reverse(seqEnd) ^ seqStart;
            }
        }
        private final byte[] oooBuf = new byte[OOO_BUF_SIZE];
        private final List<TCPFragment> fragments = new ArrayList<TCPFragment>();
        private boolean seqValid;
        private int seq;

        private void sortAndMergeFragments() {
            Collections.sort(fragments);
            // There is at least one fragment when this is called
            TCPFragment f1 = fragments.get(0);
            for (int i = 1; i < fragments.size(); i++) {
                TCPFragment f2 = fragments.get(i);
                // ">=" also merges fragments that just touch (end == next start) into one
                // contiguous run.
                if (f1.seqEnd >= f2.seqStart) {
                    // Overlap (or same) -- merge segments.  Fragments starting at the same point are sorted longest to shortest, as sorting is done by seqStart then reverse seqEnd.
                    f1 = new TCPFragment(f1.seqStart, Math.max(f1.seqEnd, f2.seqEnd));
                    fragments.set(i - 1, f1);
                    fragments.remove(i);
                    // Recheck the same index, since the next fragment may also overlap the merged
                    // one.
                    i--;
                } else {
                    f1 = f2;
                }
            }
        }

        /**
         * Returns the payload bytes now deliverable in order, or null when nothing new is ready.
         */
        byte[] processPacket(boolean syn, int packetSeq, byte[] packet, int headerLen) throws IOException {
            if (syn) {
                // Synchronize seq; the SYN itself consumes one sequence number
                seq = packetSeq + 1;
                if (packet.length > headerLen) {
                    throw new IOException("Unexpected data in syn packet, headerLen " + headerLen + ", packet " + packet.length + ", seq " + seq);
                }
                seqValid = true;
                return null;
            }
            // With no SYN seen (capture began mid-connection), the first segment fixes the
            // starting sequence.
            if (! seqValid) {
                seq = packetSeq;
                seqValid = true;
            }
            if (packet.length == headerLen) {
                // Can happen with non-syn ACKs
                return null;
            }
            // Fast path: an in-order segment with nothing pending is returned directly, without
            // the buffer.
            if (packetSeq == seq && fragments.size() == 0) {
                seq += packet.length - headerLen;
                return Arrays.copyOfRange(packet, headerLen, packet.length);
            }
            final int packetLen;
            if (packetSeq < seq) {
                if (packetSeq + packet.length - headerLen <= seq) {
                    // Already seen full segment
                    return null;
                }
                // Beginning of segment has already been transmitted -- discard that and just process the rest
                long alreadySeen = (long) seq - packetSeq;
                if (alreadySeen >= packet.length - headerLen) {
                    throw new IOException("Invalid segment, seq " + seq + ", packet seq " + packetSeq + ", length " + (packet.length - headerLen));
                }
                int offset = headerLen + (int) alreadySeen;
                packetLen = packet.length - offset;
                if (packetLen > OOO_BUF_SIZE) {
                    throw new IOException("Segment exceeds reordering buffer, seq " + seq + ", packet seq " + packetSeq + ", length " + packetLen);
                }
                System.arraycopy(packet, offset, oooBuf, 0, packetLen);
                packetSeq = seq;
            } else {
                packetLen = packet.length - headerLen;
                // Example: seq=1000, packetSeq=1500, payload 100 gives oooBuf[500..600). Anything
                // ending past 262144 bytes ahead of seq is rejected.
                long bufOffset = (long) packetSeq - seq;
                if (bufOffset + packetLen > OOO_BUF_SIZE) {
                    throw new IOException("Segment exceeds reordering buffer, seq " + seq + ", packet seq " + packetSeq + ", length " + packetLen);
                }
                System.arraycopy(packet, headerLen, oooBuf, (int) bufOffset, packetLen);
            }
            fragments.add(new TCPFragment(packetSeq, packetSeq + packetLen));
            sortAndMergeFragments();
            TCPFragment first = fragments.get(0);
            // A gap remains before the earliest fragment, so keep buffering.
            if (first.seqStart != seq) {
                return null;
            }
            byte[] ret = Arrays.copyOfRange(oooBuf, 0, first.seqEnd - seq);
            // Shifts the buffer left so that index 0 again matches the new seq; this copies the
            // whole buffer on each delivery.
            System.arraycopy(oooBuf, ret.length, oooBuf, 0, OOO_BUF_SIZE - ret.length);
            seq = first.seqEnd;
            fragments.remove(0);
            return ret;
        }
    }

    /**
     * A high-level TCP stream, which has segments in two TCP streams (client-bound and server-bound)
     */
    public static class TCPStream {
        private final int id;
        private final String clientAddr;
        private final String serverAddr;
        private final int clientPort;
        private final int serverPort;
        private final TCPHalfStream clientServer;
        private final TCPHalfStream serverClient;

        TCPStream(int id, String clientAddr, String serverAddr, int clientPort, int serverPort) {
            this.id = id;
            this.clientAddr = clientAddr;
            this.serverAddr = serverAddr;
            this.clientPort = clientPort;
            this.serverPort = serverPort;
            clientServer = new TCPHalfStream();
            serverClient = new TCPHalfStream();
        }

        byte[] processPacket(String packetSrcAddr, String packetDstAddr, int packetSrcPort, int packetDstPort, boolean syn, int seq, byte[] packet, int headerLen) throws IOException {
            // Direction is judged only against the client endpoint; a packet from the client goes
            // to clientServer, and one to the client goes to serverClient.
            if (clientPort == packetSrcPort && clientAddr.equals(packetSrcAddr)) {
                return clientServer.processPacket(syn, seq, packet, headerLen);
            } else if (clientPort == packetDstPort && clientAddr.equals(packetDstAddr)) {
                return serverClient.processPacket(syn, seq, packet, headerLen);
            } else {
                throw new IOException("Invalid packet addresses.  Stream has src " + clientAddr + ":" + clientPort + ", dst " + serverAddr + ":" + serverPort + ", packet has src " + packetSrcAddr + ":" + packetSrcPort + ", dst " + packetDstAddr + ":" + packetDstPort);
            }
        }

        /**
         * Get the stream ID.  This is an integer, stable over the lifetime of these classes, and is the value matched by a tcp.stream filter
         *
         * @return the stream ID
         */
        public int getId() {
            return id;
        }

        /**
         * Get the client's IP address for this stream
         *
         * @return the client's IP address
         */
        public String getClientAddr() {
            return clientAddr;
        }

        /**
         * Get the server's IP address for this stream
         *
         * @return the server's IP address
         */
        public String getServerAddr() {
            return serverAddr;
        }

        /**
         * Get the client's source port for this stream
         *
         * @return the client's source port
         */
        public int getClientPort() {
            return clientPort;
        }

        /**
         * Get the server's destination port for this stream
         *
         * @return the server's destination port
         */
        public int getServerPort() {
            return serverPort;
        }
    }

    /**
     * The parsed header of a TCP segment
     */
    public static class TCPHeader implements PacketDetails {
        private final PacketDetails encapsulationDetails;
        private final int srcPort;
        private final int dstPort;
        private final String srcAddr;
        private final String dstAddr;
        private final int headerLen;
        private final TCPStream stream;
        private final boolean syn;
        private final int seq;

        /**
         * packet starts at the TCP header. getSrc/getDst of the encapsulating details serve as the
         * addresses that key the stream.
         */
        TCPHeader(PacketDetails encapsulationDetails, byte[] packet, TCPStreamMapper counter) throws IOException {
            this.encapsulationDetails = encapsulationDetails;
            if (packet.length < 20) {
                throw new IOException("Packet too short for TCP, length: " + packet.length);
            }
            srcPort = ((packet[0] & 0xFF) << 8) | (packet[1] & 0xFF);
            dstPort = ((packet[2] & 0xFF) << 8) | (packet[3] & 0xFF);
            // The data offset is the upper nibble of byte 12, in 32-bit words, so (b & 0xF0) >> 2
            // equals words * 4. Example: 0x50 is 5 words, i.e. 20 bytes; the most is 60.
            headerLen = (packet[12] & 0xF0) >> 2;
            if (headerLen < 20 || headerLen > packet.length) {
                throw new IOException("Invalid TCP header length " + headerLen + ", packet length: " + packet.length);
            }
            srcAddr = encapsulationDetails.getSrc();
            dstAddr = encapsulationDetails.getDst();
            stream = counter.getStream(srcAddr, dstAddr, srcPort, dstPort);
            syn = (packet[13] & 0x02) != 0;
            // Big-endian bytes 4..7. Values of 2^31 or more come out negative in an int.
            seq = ((packet[4] & 0xFF) << 24) | ((packet[5] & 0xFF) << 16) | ((packet[6] & 0xFF) << 8) | (packet[7] & 0xFF);
        }

        byte[] processPacket(byte[] packet) throws IOException {
            return stream.processPacket(srcAddr, dstAddr, srcPort, dstPort, syn, seq, packet, headerLen);
        }

        @Override
        public PacketDetails getEncapsulationDetails() {
            return encapsulationDetails;
        }

        @Override
        public String getSrc() {
            // Ports, not addresses, are this layer's source and destination.
            return String.valueOf(srcPort);
        }

        @Override
        public String getDst() {
            return String.valueOf(dstPort);
        }

        /**
         * Get the source port of this packet
         *
         * @return the source port
         */
        public int getSrcPort() {
            return srcPort;
        }

        /**
         * Get the destination port of this packet
         *
         * @return the destination port
         */
        public int getDstPort() {
            return dstPort;
        }

        /**
         * Get the header length of this packet
         *
         * @return the header length, in bytes
         */
        public int getHeaderLen() {
            return headerLen;
        }

        /**
         * Get the stream this packet belongs to
         *
         * @return the stream this packet belongs to
         */
        public TCPStream getStream() {
            return stream;
        }

        /**
         * Get whether this packet is a synchronization packet
         *
         * @return whether this packet is a synchronization packet
         */
        public boolean isSyn() {
            return syn;
        }

        /**
         * Get the current sequence for the packet.  Mostly useful for debugging
         *
         * @return the current sequence
         */
        public int getSeq() {
            return seq;
        }

        @Override
        public String toString() {
            return "TCPHeader [encapsulationDetails=" + encapsulationDetails
                    + ", srcPort=" + srcPort + ", dstPort=" + dstPort
                    + ", srcAddr=" + srcAddr + ", dstAddr=" + dstAddr
                    + ", headerLen=" + headerLen + ", stream=" + stream
                    + ", syn=" + syn + ", seq=" + seq + "]";
        }
    }
}
