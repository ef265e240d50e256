package de.lorvivia.toolkit.pcap;

/**
 * The basic interface to all packet producers
 *
 * @param <T> the type of {@link PacketDetails} that this producer emits
 */
public interface PacketProducer<T extends PacketDetails> {
    /**
     * Register a new consumer of packets from this producer.
     *
     * @param filter a protocol-specific string describing which packets are to be sent to this new consumer.  Empty matches all packets from this producer
     * @param consumer the consumer of packets matching the filter
     */
    public void registerConsumer(String filter, PacketConsumer<? super T> consumer);
}
