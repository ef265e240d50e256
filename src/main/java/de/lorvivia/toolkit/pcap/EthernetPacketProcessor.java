/*
 * Parses the 14-byte Ethernet header at the front of each frame and hands the rest of the frame,
 * with the parsed header as its details, to every consumer registered for the frame's EtherType.
 * Consumers register with a filter of the form "eth.type eq X", where X names IPv4, IPv6 or ARP by
 * name, hex or decimal. Registrations are grouped by EtherType code in a map. Frames whose
 * EtherType has no consumer are dropped silently, and the end of the stream is passed on to every
 * registered consumer.
 */
package de.lorvivia.toolkit.pcap;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class EthernetPacketProcessor<T extends PacketDetails> implements PacketConsumer<T>,
        PacketProducer<EthernetPacketProcessor.EthernetHeader> {
    /**
     * Header of one frame; it keeps the details of the carrying layer, returned by
     * getEncapsulationDetails.
     */
    public static class EthernetHeader implements PacketDetails {
        private final PacketDetails encapsulationDetails;
        private final byte[] srcMAC;
        private final byte[] dstMAC;
        private final int etherType;

        public EthernetHeader(PacketDetails encapsulationDetails, byte[] packet)
                throws IOException {
            // A frame shorter than the header is rejected with an IOException, which propagates
            // out of consumePacket.
            if(packet.length < 14)
                throw new IOException("Packet too short for ethernet, length " + packet.length);

            this.encapsulationDetails = encapsulationDetails;

            // The destination comes first in the frame, then the source, six bytes each.
            this.dstMAC = Arrays.copyOfRange(packet, 0, 6);
            this.srcMAC = Arrays.copyOfRange(packet, 6, 12);
            // The EtherType is big-endian: bytes 0x86 and 0xDD give 0x86DD (34525), and masking
            // with 0xFF stops bytes above 0x7F from sign-extending into negative values.
            this.etherType = (((int)packet[12]&0xFF)<<8) | ((int)packet[13]&0xFF);
        }

        @Override
        public PacketDetails getEncapsulationDetails() {
            return encapsulationDetails;
        }

        @Override
        public String getSrc() {
            return formatMACAsString(srcMAC);
        }

        @Override
        public String getDst() {
            return formatMACAsString(dstMAC);
        }

        private static String formatMACAsString(byte[] mac) {
            // Each byte is masked to 0..255 so %02X prints two digits; unmasked, a byte of -1
            // would print as FFFFFFFF instead of FF.
            return String.format("%02X:%02X:%02X:%02X:%02X:%02X",
                    mac[0]&0xFF, mac[1]&0xFF, mac[2]&0xFF, mac[3]&0xFF, mac[4]&0xFF, mac[5]&0xFF);
        }

        /**
         * Returns the internal array, not a copy; getDstMAC does the same.
         */
        public byte[] getSrcMAC() {
            return srcMAC;
        }

        public byte[] getDstMAC() {
            return dstMAC;
        }

        public int getEtherType() {
            return etherType;
        }

        @Override
        public String toString() {
            return "EthernetHeader [encapsulationDetails=" + encapsulationDetails + ", srcMAC="
                    + formatMACAsString(srcMAC) + ", dstMAC=" + formatMACAsString(dstMAC) + ", etherType=" + etherType
                    + "]";
        }
    }

    /**
     * Keyed by EtherType code; a list is created on the first registration for its code and is
     * never removed.
     */
    private final Map<Integer, List<PacketConsumer<? super EthernetHeader>>> consumersByEtherType;

    @Override
    public void consumePacket(T t, byte[] data)
            throws IOException {
        EthernetHeader eh = new EthernetHeader(t, data);
        int etherType = eh.getEtherType();
        List<PacketConsumer<? super EthernetHeader>> consumersForEtherType = consumersByEtherType.get(etherType);
        if(consumersForEtherType==null || consumersForEtherType.isEmpty())
            return;

        // The payload is copied only when some consumer is registered, and all consumers share
        // that one copy.
        byte[] innerData = Arrays.copyOfRange(data, 14, data.length);
        for(PacketConsumer<? super EthernetHeader> c: consumersForEtherType)
            c.consumePacket(eh, innerData);
    }

    @Override
    public void streamEnded() {
        // The end notice goes to consumers of every EtherType, including those that never received
        // a frame.
        for(List<PacketConsumer<? super EthernetHeader>> etherTypeList: consumersByEtherType.values()) {
            for(PacketConsumer<? super EthernetHeader> consumer: etherTypeList)
                consumer.streamEnded();
        }
    }

    /**
     * Shortcut that binds an IPv4 processor to EtherType 0x0800.
     */
    public void registerConsumer(IPv4PacketProcessor<? super EthernetHeader> consumer) {
        registerConsumer("eth.type eq 0x0800", consumer);
    }

    public EthernetPacketProcessor() {
        consumersByEtherType = new HashMap<Integer, List<PacketConsumer<? super EthernetHeader>>>();
    }

    @Override
    public void registerConsumer(String filter,
            PacketConsumer<? super EthernetHeader> consumer) {
        // The value after "eq" must be letters and digits, and the lookup below is exact and
        // case-sensitive: "0x86dd" is accepted but "0x86DD" fails with "Don't know eth.type".
        Pattern p = Pattern.compile("^eth\\.type eq ([A-Za-z0-9]+)$");
        Matcher m = p.matcher(filter);
        if(!m.matches())
            throw new IllegalArgumentException("Cannot parse filter '" + filter + "'");

        String etherType = m.group(1);
        int etherTypeCode;
        if("IPv4".equals(etherType) || "IP".equals(etherType) ||
                "0x800".equals(etherType) || "0x0800".equals(etherType) || "2048".equals(etherType))
            etherTypeCode = 0x0800;
        else if("IPv6".equals(etherType) || "0x86dd".equals(etherType) || "34525".equals(etherType))
            etherTypeCode = 0x86DD;
        else if("ARP".equals(etherType) || "0x806".equals(etherType) || "0x0806".equals(etherType) || "2054".equals(etherType))
            etherTypeCode = 0x0806;
        else
            throw new IllegalArgumentException("Don't know eth.type '" + etherType + "'");

        // Registering the same consumer twice adds it twice, so it then receives each frame twice.
        List<PacketConsumer<? super EthernetHeader>> consumerList = consumersByEtherType.get(etherTypeCode);
        if(consumerList==null) {
            consumerList = new ArrayList<PacketConsumer<? super EthernetHeader>>();
            consumersByEtherType.put(etherTypeCode, consumerList);
        }
        consumerList.add(consumer);
    }
}
