/*
 * Reads a libpcap capture stream and pushes each captured record to the consumers registered for
 * the capture's link type. The first producePacket call reads the magic number, which fixes the
 * byte order for all later header reads. That call then reads the global header, which must be
 * version 2.4 with the Ethernet link type and supplies the snapshot length used to bound each
 * record. Each call reads one record header and its bytes and passes them to the selected
 * consumers. It returns true once the stream has ended, after notifying every registered consumer,
 * and false otherwise. At least one Ethernet consumer must be registered before the first call, or
 * that call throws an IOException.
 */
package de.lorvivia.toolkit.pcap;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PCapPacketProcessor implements PacketProducer<PCapPacketProcessor.PCapHeader> {
    private static final int LINK_LAYER_ETHERNET = 1;

    /**
     * The constructor reads the 16-byte record header from the enclosing processor's stream in the
     * byte order given by the magic number; a record has no outer layer or addresses, so those
     * getters return null.
     */
    public class PCapHeader implements PacketDetails {
        private final int tsSec;
        private final int tsUSec;
        /**
         * The captured length sizes the byte array read after the header; the original length is
         * only reported.
         */
        private final int packetSnapLen;
        private final int packetOrigLen;
        PCapHeader() throws IOException {
            tsSec = getSwappedInt();
            tsUSec = getSwappedInt();
            packetSnapLen = getSwappedInt();
            packetOrigLen = getSwappedInt();
        }
        @Override
        public PacketDetails getEncapsulationDetails() {
            return null;
        }
        @Override
        public String getSrc() {
            return null;
        }
        @Override
        public String getDst() {
            return null;
        }
        public int getTsSec() {
            return tsSec;
        }
        public int getTsUSec() {
            return tsUSec;
        }
        public int getPacketSnapLen() {
            return packetSnapLen;
        }
        public int getPacketOrigLen() {
            return packetOrigLen;
        }
        @Override
        public String toString() {
            return "PCapHeader [tsSec=" + tsSec + ", tsUSec=" + tsUSec + ", packetSnapLen=" + packetSnapLen
                    + ", packetOrigLen=" + packetOrigLen + "]";
        }
    }

    private final Logger logger;
    private final DataInputStream stream;
    private final boolean toleratePartialPackets;
    private final Map<Integer, List<PacketConsumer<? super PCapHeader>>> consumersByLinkType;

    /**
     * doneGlobalInit, swapped, globalSnapLen and linkTypeConsumers are set by doGlobalInit during
     * the first producePacket call.
     */
    private boolean doneGlobalInit;
    private boolean swapped;
    private int globalSnapLen;
    private List<PacketConsumer<? super PCapHeader>> linkTypeConsumers;

    public PCapPacketProcessor(Logger logger, InputStream in) {
        this(logger, in, true);
    }

    public PCapPacketProcessor(Logger logger, InputStream in, boolean toleratePartialPackets) {
        this.logger = logger;
        this.stream = new DataInputStream(in);
        this.toleratePartialPackets = toleratePartialPackets;
        this.consumersByLinkType = new HashMap<Integer, List<PacketConsumer<? super PCapHeader>>>();
    }

    protected int getSwappedInt() throws IOException {
        int i = stream.readInt();
        if(swapped)
            i = ((i>>>24))|((i>>8)&0xFF00)|((i<<8)&0xFF0000)|(i<<24);
        return i;
    }

    private int getSwappedShort() throws IOException {
        int i = stream.readShort();
        // Example: version 2 stored in the other byte order reads as 0x0200 (512) and swaps to 2.
        if(swapped)
            i = (i>>>8)|((i<<8)&0xFF00);
        return i;
    }

    private boolean readMagic() throws IOException {
        final int magicNumber = stream.readInt();
        // A magic number that reads as written means no swapping; its byte-reversed form means
        // every later field is swapped; any other value is rejected.
        if(magicNumber == 0xA1B2C3D4)
            return false;
        if(magicNumber == 0xD4C3B2A1)
            return true;
        throw new IOException("Invalid magic number " + magicNumber);
    }

    private int readGlobalHeader() throws IOException {
        int versionMajor = getSwappedShort();
        int versionMinor = getSwappedShort();

        if(versionMajor!=2 || versionMinor!=4)
            throw new IOException("Unexpected PCAP Version " + versionMajor + "." + versionMinor);

        int gmtToLocal = getSwappedInt();
        int sigFigs    = getSwappedInt();
        int snapLen    = getSwappedInt();
        int llinkLayer = getSwappedInt();

        if(logger!=null)
            logger.info("PCAP: gmtToLocal " + gmtToLocal + ", sigFigs " + sigFigs + ", snapLen " + snapLen +
                    ", linkLayer " + llinkLayer);

        // Captures of any link type other than 1 fail here, including the cooked type 113 that
        // registerConsumer accepts.
        if(llinkLayer != LINK_LAYER_ETHERNET)
            throw new IOException("Unsupported link layer " + llinkLayer);

        globalSnapLen = snapLen;

        return llinkLayer;
    }

    private void doGlobalInit() throws IOException {
        // The flag is set before reading, so if the header read fails, a later call does not try
        // the global init again.
        doneGlobalInit = true;
        swapped = readMagic();
        int linkLayer = readGlobalHeader();

        List<PacketConsumer<? super PCapHeader>> consumersForLinkType = consumersByLinkType.get(linkLayer);
        if(consumersForLinkType==null || consumersForLinkType.isEmpty())
            throw new IOException("No consumers registered for link type '" + linkLayer + "'");

        this.linkTypeConsumers = consumersForLinkType;
    }

    private void broadcastStreamEnded() {
        for(List<PacketConsumer<? super PCapHeader>> linkTypeList: consumersByLinkType.values()) {
            for(PacketConsumer<? super PCapHeader> consumer: linkTypeList)
                consumer.streamEnded();
        }
    }

    public boolean producePacket() throws IOException {
        if(!doneGlobalInit)
            doGlobalInit();

        PCapHeader header;
        // An EOF while reading a record header is the normal end of the capture.
        try {
            header = new PCapHeader();
        } catch(EOFException eofe) {
            broadcastStreamEnded();
            return true;
        }

        int packetLen = header.getPacketSnapLen();
        // A negative captured length, or one above a positive snapshot length, is rejected, and a
        // snapshot length of 0 disables the upper bound; with snapLen 65535, a record of 70000
        // bytes throws.
        if(packetLen < 0 || (globalSnapLen > 0 && packetLen > globalSnapLen))
            throw new IOException("Invalid packet length " + packetLen + " (snapLen " + globalSnapLen + ")");

        byte[] packet = new byte[packetLen];

        // A record cut short by EOF ends the stream when partial packets are tolerated, which is
        // the default of the two-argument constructor; otherwise the EOFException propagates.
        try {
            stream.readFully(packet);
        } catch(EOFException eofe) {
            if(toleratePartialPackets) {
                broadcastStreamEnded();
                return true;
            } else {
                throw eofe;
            }
        }

        // Every consumer gets the same header object and the same byte array.
        for(PacketConsumer<? super PCapHeader> c: linkTypeConsumers)
            c.consumePacket(header, packet);
        return false;
    }

    public void registerConsumer(EthernetPacketProcessor<? super PCapHeader> consumer) {
        registerConsumer("frame.link_type eq 1", consumer);
    }

    @Override
    public void registerConsumer(String filter, PacketConsumer<? super PCapHeader> consumer) {
        // Only lower-case names and digits pass the pattern: "ethernet", "eth" or "1" select link
        // type 1, and "cooked" or "113" select 0x71.
        Pattern p = Pattern.compile("^frame\\.link_type eq ([a-z0-9]+)$");
        Matcher m = p.matcher(filter);
        if(!m.matches())
            throw new IllegalArgumentException("Cannot parse filter '" + filter + "'");

        String linkType = m.group(1);
        int linkTypeCode;
        if("ethernet".equals(linkType) || "eth".equals(linkType) || "1".equals(linkType))
            linkTypeCode = 0x1;
        else if("cooked".equals(linkType) || "113".equals(linkType))
            linkTypeCode = 0x71;
        else
            throw new IllegalArgumentException("Don't know frame.link_type '" + linkType + "'");

        List<PacketConsumer<? super PCapHeader>> consumerList = consumersByLinkType.get(linkTypeCode);
        if(consumerList==null) {
            consumerList = new ArrayList<PacketConsumer<? super PCapHeader>>();
            consumersByLinkType.put(linkTypeCode, consumerList);
        }
        consumerList.add(consumer);
    }
}
