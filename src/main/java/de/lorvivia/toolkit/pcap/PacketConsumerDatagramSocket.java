/*
 * Exposes packets pushed through a capture-processing chain as a receive-only DatagramSocket. A
 * one-slot buffer guarded by the object's monitor hands each payload from the producing thread in
 * consumePacket to a reader in receive. Each side waits until the slot is empty or filled.
 * streamEnded marks the end, so a reader waiting on an empty slot gets an EOFException.
 * replayPCapFile wires a pcap file through Ethernet, IPv4 and UDP processors into a new socket and
 * replays it on a daemon thread.
 */
package de.lorvivia.toolkit.pcap;

import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class PacketConsumerDatagramSocket extends DatagramSocket implements PacketConsumer<PacketDetails> {
    private byte[] packet;
    private boolean streamClosed;
    public PacketConsumerDatagramSocket() throws SocketException {
        super();
    }
    @Override
    public void consumePacket(PacketDetails t, byte[] data) throws IOException {
        synchronized(this) {
            // Blocks the producer until the previous packet has been taken, so at most one packet
            // is ever buffered.
            while(packet != null) {
                try {
                    wait();
                } catch (InterruptedException e) { }
            }
            this.packet = data;
            notifyAll();
        }
    }
    @Override
    public void send(DatagramPacket p) throws IOException {
        throw new UnsupportedOperationException("Receive-only socket");
    }
    @Override
    public synchronized void receive(DatagramPacket p) throws IOException {
        // Waits for a packet or the end of the stream; a packet already buffered is still
        // delivered after streamEnded.
        while(packet==null && !streamClosed) {
            try {
                wait();
            } catch (InterruptedException e) { }
        }
        if(packet==null && streamClosed) {
            throw new EOFException("No more packets");
        }
        // A payload longer than the DatagramPacket's length is cut to fit: a 1500-byte payload
        // into a packet of length 1024 delivers 1024 bytes, and the rest is dropped.
        int copy = Math.min(packet.length, p.getLength());
        byte[] dpData = p.getData();
        int dpOffset  = p.getOffset();
        System.arraycopy(packet, 0, dpData, dpOffset, copy);
        p.setLength(copy);
        // Emptying the slot and notifying wakes a producer blocked in consumePacket.
        packet = null;
        notifyAll();
    }
    @Override
    public boolean isClosed() {
        synchronized(this) {
            return streamClosed;
        }
    }
    @Override
    public void streamEnded() {
        synchronized(this) {
            streamClosed = true;
            notifyAll();
        }
    }

    public static PacketConsumerDatagramSocket replayPCapFile(final Logger logger, File f,
            String dstAddr, int dstPort) throws FileNotFoundException, SocketException {
        FileInputStream fis = new FileInputStream(f);
        // The pcap reader gets no logger, so its global header is not logged.
        final PCapPacketProcessor pcpp = new PCapPacketProcessor(null, fis);
        final EthernetPacketProcessor<PacketDetails> epp = new EthernetPacketProcessor<PacketDetails>();
        pcpp.registerConsumer(epp);
        IPv4PacketProcessor<PacketDetails> ipv4pp = new IPv4PacketProcessor<PacketDetails>();
        epp.registerConsumer(ipv4pp);

        UDPPacketProcessor<IPv4PacketProcessor.IPv4Header> udppp = new UDPPacketProcessor<IPv4PacketProcessor.IPv4Header>();
        // The IPv4 and UDP registrations decide, from dstAddr and dstPort, which datagrams reach
        // the socket.
        ipv4pp.registerConsumer(udppp, dstAddr);

        PacketConsumerDatagramSocket pcis = new PacketConsumerDatagramSocket();
        udppp.registerConsumer("udp.dstport eq " + dstPort, pcis);

        Runnable r = new Runnable() {
            @Override
            public void run() {
                try {
                    while(!pcpp.producePacket());
                } catch (IOException ioe) {
                    logger.log(Level.SEVERE, "IOException while replaying PCap file", ioe);
                }
            }
        };

        Thread t = new Thread(r, "PCDSThread-" + f.getName());
        // As a daemon, the replay thread does not keep the JVM running.
        t.setDaemon(true);
        t.start();

        return pcis;
    }
}
