package de.lorvivia.toolkit.pcap;

/**
 * Details necessary for the {@link PacketConsumer} type specified for that type of packet consumer
 *
 */
public interface PacketDetails {
    /**
     * Get the packet details for the encapsulating protocol
     *
     * @return encapsulating protocol packet details
     */
    public PacketDetails getEncapsulationDetails();

    /**
     * Get the source information for this packet.  Useful primarily only for debugging
     *
     * @return the source of the packet, in protocol-specific format
     */
    public String getSrc();

    /**
     * Get the destination information for this packet.  Useful primarily only for debugging
     *
     * @return the destination of the packet, in protocol-specific format
     */
    public String getDst();
}
