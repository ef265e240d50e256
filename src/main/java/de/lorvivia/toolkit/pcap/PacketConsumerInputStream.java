package de.lorvivia.toolkit.pcap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * An InputStream implementation whose data is supplied by the packets it consumes
 */
public class PacketConsumerInputStream extends InputStream implements PacketConsumer<PacketDetails> {
    /** Current packet; null when buffer is fully consumed or no data yet available */
    private byte[] packet;
    /** Bytes consumed from the packet.  Undefined if packet == null */
    private int packetConsumed;
    /** Whether the stream has had streamEnded callback executed */
    private boolean streamClosed;

    @Override
    public void consumePacket(PacketDetails details, byte[] data)
            throws IOException {
        // Hands over one packet at a time: the producer blocks here until the reader has drained
        // the previous packet and set it back to null. No data is dropped, but the producer runs
        // no further ahead than one packet.
        synchronized (this) {
            while (packet != null) {
                try {
                    this.wait();
                } catch (InterruptedException ex) {
                    // Ignore
                }
            }
            // The array is kept as given, not copied, so the caller must not change it after this
            // call.
            packet = data;
            packetConsumed = 0;
            this.notifyAll();
        }
    }

    @Override
    public void streamEnded() {
        synchronized (this) {
            // Setting this does not discard buffered data; readers see -1 only after the current
            // packet is exhausted.
            streamClosed = true;
            this.notifyAll();
        }
    }

    @Override
    public int read() throws IOException {
        synchronized (this) {
            while ((packet == null || packetConsumed == packet.length) &&
                    ! streamClosed) {
                try {
                    this.wait();
                } catch (InterruptedException ex) {
                    // Ignore
                }
            }
            // Only report end of stream once the remaining data has been read
            if (packet == null || packetConsumed == packet.length) {
                return -1;
            }
            // Masking yields 0..255, so a data byte is never mistaken for the -1 end marker.
            int ret = packet[packetConsumed] & 0xFF;
            packetConsumed++;
            if (packetConsumed == packet.length) {
                packet = null;
                // Wakes a producer blocked in consumePacket, now that the slot is free.
                this.notifyAll();
            }
            return ret;
        }
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        synchronized (this) {
            while ((packet == null || packetConsumed == packet.length) &&
                    ! streamClosed) {
                try {
                    this.wait();
                } catch (InterruptedException ex) {
                    // Ignore
                }
            }
            // Only report end of stream once the remaining data has been read
            if (packet == null || packetConsumed == packet.length) {
                return -1;
            }
            int avail = packet.length - packetConsumed;
            // This is a short read: it never spans packets, and it returns at most the rest of the
            // current packet. If len is 0, this still waits for data or the end, then returns 0.
            int copy = Math.min(avail, len);
            System.arraycopy(packet, packetConsumed, b, off, copy);
            packetConsumed += copy;
            if (packetConsumed == packet.length) {
                packet = null;
                this.notifyAll();
            }
            return copy;
        }
    }

    /**
     * Mechanism to replay an embedded stream from a PCap file
     *
     * @param logger - logger for errors while replaying
     * @param f - PCap file to process
     * @param streamIndex - TCP stream index (used in a 'tcp.stream eq ?' filter)
     * @param dstAddr - IPv4 destination address of packets to process
     * @param dstPort - TCP destination port of packets to process (used in a 'tcp.dstport eq ?' filter)
     * @return PacketConsumerInputStream that represents the stream data
     * @exception FileNotFoundException typically if file does not exist
     */
    public static PacketConsumerInputStream replayPCapFile(final Logger logger, File f, int streamIndex, String dstAddr, int dstPort) throws FileNotFoundException {
        FileInputStream fis = new FileInputStream(f);
        // Pipeline: PCap records, then Ethernet, then IPv4 (restricted to dstAddr), then TCP
        // (filtered), then this stream.
        final PCapPacketProcessor pcpp = new PCapPacketProcessor(null, fis);
        EthernetPacketProcessor<PacketDetails> epp = new EthernetPacketProcessor<PacketDetails>();
        pcpp.registerConsumer(epp);
        IPv4PacketProcessor<PacketDetails> ipv4pp = new IPv4PacketProcessor<PacketDetails>();
        epp.registerConsumer(ipv4pp);
        TCPPacketProcessor<IPv4PacketProcessor.IPv4Header> tcppp = new TCPPacketProcessor<IPv4PacketProcessor.IPv4Header>();
        ipv4pp.registerConsumer(tcppp, dstAddr);
        PacketConsumerInputStream pcis = new PacketConsumerInputStream();
        // The filter must parse under TCPPacketProcessor's grammar. A negative streamIndex, or a
        // dstPort outside 1..65535, makes registerConsumer throw IllegalArgumentException.
        tcppp.registerConsumer("tcp.stream eq " + streamIndex + " and tcp.dstport eq " + dstPort, pcis);
        Runnable r = new Runnable() {
            @Override
            public void run() {
                try {
                    //noinspection StatementWithEmptyBody
                    while (! pcpp.producePacket()) {
                    }
                } catch (IOException ioe) {
                    // The failure is only logged; this method does not end the stream here.
                    logger.log(Level.SEVERE, "IOException while replaying PCap file", ioe);
                }
            }
        };
        Thread t = new Thread(r, "PCISThread-" + f.getName());
        // A daemon thread, so that a producer blocked on an unread stream cannot keep the JVM
        // alive.
        t.setDaemon(true);
        t.start();
        return pcis;
    }
}
