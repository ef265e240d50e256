/*
 * Receives decoded packets one at a time with their header details, and a notice when the stream
 * ends.
 */
package de.lorvivia.toolkit.pcap;

import java.io.IOException;

public interface PacketConsumer<T extends PacketDetails> {
    public abstract void consumePacket(T details, byte[] data) throws IOException;
    public void streamEnded();
}
