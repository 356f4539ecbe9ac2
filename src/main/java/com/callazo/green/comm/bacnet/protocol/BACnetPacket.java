package com.callazo.green.comm.bacnet.protocol;

import com.callazo.green.commbase.Buffer;
import com.callazo.green.commbase.Packet;
import com.callazo.green.commbase.api.CommException;
import com.callazo.green.common.CJTimeStamp;

import java.util.List;

/**
 * A BACnet message: an APDU (ASHRAE 135 clause 20.1), an NPDU network layer message or a data
 * link (BVLL) message, over an ASNBuffer holding the service parameters.
 * <p>
 * Outgoing: the layers write the service parameters with the encode* methods, set the PDU type,
 * invoke id, service choice and segmentation fields, and constructAPCI puts the APCI header in
 * front of the parameters. Incoming: parseIncomingAPCI reads the APCI into the received* fields
 * and leaves the read cursor on the service parameters, which the decode* methods then read.
 */
public class BACnetPacket extends Packet
{
    // PDU types (the high nibble of the first APCI octet)
    public static final byte PDU_CONFIRMED_REQUEST = 0x00;
    public static final byte PDU_UNCONFIRMED_REQUEST = 0x10;
    public static final byte PDU_SIMPLE_ACK = 0x20;
    public static final byte PDU_COMPLEX_ACK = 0x30;
    public static final byte PDU_SEGMENT_ACK = 0x40;
    public static final byte PDU_ERROR = 0x50;
    public static final byte PDU_REJECT = 0x60;
    public static final byte PDU_ABORT = 0x70;

    private static final int DEFAULT_SIZE = 50;

    // ------------------------------------------------------------ outgoing APCI
    private byte pduType = PDU_CONFIRMED_REQUEST;
    private byte invokeID;
    /**
     * The value stays -1 until set, and while it is -1 constructAPCI writes no service choice for
     * a confirmed request.
     */
    private int serviceChoice = -1;
    /** Max APDU length accepted, as the 0-5 code of the APCI. */
    private int maxAPDU = BACnet.APCI_MAX_APDU_LENGTH_ACCEPTED_MIN;
    /** Max segments accepted, as the 0-7 code of the APCI. */
    private int maxSegs;
    /** Segmentation supported by this device (0 both, 1 transmit, 2 receive, 3 none). */
    private int segSupported = 3;
    private boolean moreFollows;
    private boolean nak;
    private boolean serverBit;

    /** True for a packet sent in segments; then sequence_number and the window go in the APCI. */
    public boolean segmented_message;
    public int sequence_number;
    public int proposed_window_size;

    // ------------------------------------------------------------ received APCI
    public byte receivedPduType = -1;
    public byte receivedInvokeID;
    public int receivedServiceChoice = -1;
    public boolean receivedSEG;
    public boolean receivedMOR;
    public boolean receivedSA;
    public boolean receivedSRV;
    public boolean receivedNAK;
    public byte receivedSequenceNo;
    public byte receivedWindowSize;
    /** Max APDU length accepted by the requester, 0-5 code. */
    public int receivedMaxResp = BACnet.APCI_MAX_APDU_LENGTH_ACCEPTED_MIN;
    /** Max segments accepted by the requester, 0-7 code, -1 when none was received. */
    public int receivedMaxSegs = -1;

    // ------------------------------------------------------------ NPCI as received
    public int receivedhopCount = 255;
    public BACnetAddress receivedSource;
    public BACnetAddress receivedSInfo;
    public BACnetAddress receivedDInfo;

    // ------------------------------------------------------------ context
    /** Device the packet goes to (requests) or -1. */
    public int destinationDevid = -1;
    private int objid = -1;
    private boolean responsePacket;
    private boolean local_packet = true;
    private boolean outgoing_pkt;
    private boolean resendFlag;
    private boolean sendReplyPostponed;
    private byte[] dllSeqNum;
    public byte datalinkMaxWindowSize;
    private boolean receivedMulticast;
    private List<DataAttributeProtocol> dataAttributes;
    private PacketKey packetKey;

    /**
     * Empty packet.
     */
    public BACnetPacket()
    {
        super(new ASNBuffer(DEFAULT_SIZE));
    }

    /**
     * Empty request packet for the given device and object.
     */
    public BACnetPacket(int devid, int objid)
    {
        this();
        this.destinationDevid = devid;
        this.objid = objid;
    }

    /**
     * Packet over the first length bytes of data (not copied), e.g. as received.
     */
    public BACnetPacket(byte[] data, int length)
    {
        super(new ASNBuffer(data, 0, length));
    }

    /**
     * Packet over the given buffer.
     */
    public BACnetPacket(Buffer buffer)
    {
        super(toAsn(buffer));
    }

    private static ASNBuffer toAsn(Buffer buffer)
    {
        // null gives an empty buffer of DEFAULT_SIZE. An ASNBuffer is used as it is, so the packet
        // and the caller share it.
        if (buffer == null)
            return new ASNBuffer(DEFAULT_SIZE);
        if (buffer instanceof ASNBuffer)
            return (ASNBuffer) buffer;
        return new ASNBuffer(buffer.getData());
    }

    /**
     * Empty packet for a data link (BVLL) message.
     */
    public static BACnetPacket createDLPacket()
    {
        return createDLPacket(DEFAULT_SIZE);
    }

    public static BACnetPacket createDLPacket(int size)
    {
        BACnetPacket p = new BACnetPacket();
        // Replaces the constructor's DEFAULT_SIZE buffer with one of the requested size; the
        // packet type stays at its default.
        p.setBuffer(new ASNBuffer(size));
        return p;
    }

    /**
     * Empty packet for a network layer message.
     */
    public static BACnetPacket createNLPacket()
    {
        BACnetPacket p = new BACnetPacket();
        p.setPacketType(2);
        return p;
    }

    /**
     * Empty application packet with room for size bytes.
     */
    public static BACnetPacket createApduPacket(int size)
    {
        BACnetPacket p = new BACnetPacket();
        p.setBuffer(new ASNBuffer(size));
        p.setPacketType(1);
        return p;
    }

    /**
     * @return the packet's buffer as the ASN.1 codec
     */
    public ASNBuffer getAsnBuffer()
    {
        return (ASNBuffer) getBuffer();
    }

    /**
     * Sets the buffer; a plain Buffer is taken over (its unread bytes) into an ASNBuffer.
     */
    public void setBuffer(Buffer buffer)
    {
        super.setBuffer(toAsn(buffer));
    }

    // ================================================================== APCI fields

    public byte getPduType() { return pduType; }

    /**
     * Only the high nibble is kept, so flag bits passed in are dropped. constructAPCI sets the
     * flags itself from the segmentation fields, and its switch matches only the bare type values.
     */
    public void setPDUType(byte type) { pduType = (byte) (type & 0xF0); }

    public byte getInvokeID() { return invokeID; }

    public void setInvokeID(byte id) { invokeID = id; }

    public byte getReceivedInvokeID() { return receivedInvokeID; }

    public byte getReceivedPduType() { return receivedPduType; }

    public int getServiceChoice() { return serviceChoice; }

    public void setServiceChoice(int choice) { serviceChoice = choice; }

    public int getReceivedServiceChoice() { return receivedServiceChoice; }

    /**
     * @return the max APDU length accepted as the 0-5 APCI code
     */
    public int getMaxAPDU() { return maxAPDU; }

    /**
     * Sets the max APDU length accepted, given either as the 0-5 APCI code or in octets (the
     * largest code not above it is used).
     */
    public void setMaxAPDU(int value)
    {
        // Values within the table's index range are taken as codes, so an octet count that small
        // is read as a code, not as a length.
        if (value >= 0 && value < BACnet.maxResponseTranslationArray.length)
        {
            maxAPDU = value;
            return;
        }
        int code = 0;
        // Keeps the last index whose entry is not above value, which is the largest fitting code
        // while the table is in ascending order. For example, with 480 at index 3 and 1024 at
        // index 4, a value of 1000 gives 3. A value below every entry leaves 0.
        for (int i = 0; i < BACnet.maxResponseTranslationArray.length; i++)
            if (BACnet.maxResponseTranslationArray[i] <= value) code = i;
        maxAPDU = code;
    }

    /**
     * @param code max segments accepted as the 0-7 APCI code (0 unspecified)
     */
    public void setMaxSegs(byte code) { maxSegs = code & 0x07; }

    public int getMaxSegs() { return maxSegs; }

    /**
     * @param value segmentation supported by this device (0 both, 1 transmit, 2 receive, 3 none)
     */
    public void setSegSupported(byte value) { segSupported = value; }

    public int getSegSupported() { return segSupported; }

    /**
     * @return whether this packet may be sent in segments: this device can transmit segments
     * and, for a response, the requester accepts them
     */
    public boolean getSegmentsCanBeTransmitted()
    {
        boolean transmit = segSupported == 0 || segSupported == 1;
        // For a response, the requester must also have set SA; for a request, only this device's
        // own support counts.
        return responsePacket ? transmit && receivedSA : transmit;
    }

    /**
     * @return true for a segmented response accepted by the requester (SA bit)
     */
    public boolean isSegmentedResponseSupported() { return receivedSA; }

    /**
     * @return the max segments accepted by the requester as a count (0 unspecified, -1 none
     * received)
     */
    public int getReceivedMaxSegs()
    {
        // -1 means no confirmed request set the value. 0 means unspecified and has no count.
        if (receivedMaxSegs < 0) return -1;
        if (receivedMaxSegs == 0) return 0;
        return BACnet.maxSegsTranslationArray[receivedMaxSegs & 0x07];
    }

    /**
     * @return the max APDU length accepted by the requester in octets
     */
    public int getReceivedMaxResponse()
    {
        int code = receivedMaxResp;
        // Codes outside the table, possible because the received field is 4 bits wide, fall back
        // to code 0.
        if (code < 0 || code >= BACnet.maxResponseTranslationArray.length) code = 0;
        return BACnet.maxResponseTranslationArray[code];
    }

    public void setNak(boolean value) { nak = value; }

    public void setServerBit(boolean value) { serverBit = value; }

    /**
     * Segmentation fields of the next APCI: more follows, sequence number and window size (the
     * actual window size in a Segment-ACK).
     */
    public void setSegmentationData(boolean moreFollows, byte sequenceNumber, byte windowSize)
    {
        this.moreFollows = moreFollows;
        // Stored unsigned, 0-255, so a byte of -1 becomes 255.
        this.sequence_number = sequenceNumber & 0xFF;
        this.proposed_window_size = windowSize & 0xFF;
    }

    /**
     * Sends the packet in one piece.
     */
    public void setNotSegmented()
    {
        segmented_message = false;
        moreFollows = false;
    }

    // ================================================================== kinds

    /**
     * @return true for a received request to this device: a confirmed or unconfirmed request, or
     * a Segment-ACK or Abort sent by a client
     */
    public boolean isIncomingRequest()
    {
        // Segment-ACK and Abort travel both ways. With SRV clear they come from a client, so they
        // belong to a transaction this device serves.
        switch (receivedPduType)
        {
            case PDU_CONFIRMED_REQUEST:
            case PDU_UNCONFIRMED_REQUEST:
                return true;
            case PDU_SEGMENT_ACK:
            case PDU_ABORT:
                return !receivedSRV;
            default:
                return false;
        }
    }

    /**
     * @return true for a response made by createResponsePacket
     */
    public boolean isResponsePacket() { return responsePacket; }

    /**
     * @return true when the packet comes from a server: the SRV bit of a received Segment-ACK or
     * Abort, or an outgoing response or packet with the server bit set
     */
    public boolean isFromServer() { return receivedSRV || serverBit || responsePacket; }

    /**
     * @return true for a received broadcast
     */
    public boolean isReceivedBroadcast()
    {
        if (isBroadcast()) return true;
        if (getDestinationAddress() instanceof BACnetAddress)
        {
            BACnetAddress d = (BACnetAddress) getDestinationAddress();
            // Network 65535 is the global broadcast network. A missing or empty MAC is a broadcast
            // on the given network; readNpciAddress yields null for DLEN 0.
            return d.getNetwork() == 65535 || d.getMacAddress() == null || d.getMacAddress().length == 0;
        }
        return false;
    }

    /**
     * A response to this received request: addressed back to its sender, with the invoke id,
     * service choice and limits of the request, and the key of the server transaction.
     */
    public BACnetPacket createResponsePacket()
    {
        BACnetPacket r = new BACnetPacket();
        r.responsePacket = true;
        r.setDestinationAddress(getSourceAddress());
        r.setSourceAddress(getDestinationAddress());
        r.setSourceInterface(getSourceInterface());
        r.setDataAttributes(getDataAttributes());
        // the response is not itself a received request, so its received PDU type stays unset
        r.receivedInvokeID = receivedInvokeID;
        r.receivedServiceChoice = receivedServiceChoice;
        r.receivedMaxResp = receivedMaxResp;
        r.receivedMaxSegs = receivedMaxSegs;
        // SA is copied so that getSegmentsCanBeTransmitted can decide for the response.
        r.receivedSA = receivedSA;
        r.receivedSource = receivedSource;
        // The outgoing fields repeat the request's invoke id and service choice, which the ACK,
        // Error or Reject must carry back.
        r.invokeID = receivedInvokeID;
        r.serviceChoice = receivedServiceChoice;
        // The response may not exceed the max APDU length the requester accepts.
        r.maxAPDU = receivedMaxResp;
        r.destinationDevid = destinationDevid;
        r.objid = objid;
        r.local_packet = local_packet;
        // This is the request's key (its source and invoke id), cached on the request as well, so
        // the request and the response find the same server transaction.
        r.packetKey = createOrGetPacketKey(true);
        return r;
    }

    // ================================================================== APCI building / parsing

    /**
     * Writes the APCI for the PDU type in front of the service parameters.
     */
    public void constructAPCI()
    {
        // header bytes are pushed in front of the contents, so they are written last to first
        switch (pduType)
        {
            case PDU_CONFIRMED_REQUEST:
            {
                // With the default of -1, no service choice octet is written.
                if (serviceChoice >= 0) writeHeaderByte((byte) serviceChoice);
                if (segmented_message)
                {
                    // The window is pushed before the sequence number, so on the wire the sequence
                    // number comes first and the window second.
                    writeHeaderByte((byte) proposed_window_size);
                    writeHeaderByte((byte) sequence_number);
                }
                writeHeaderByte(invokeID);
                // Second octet: the max segments code in bits 4-6 and the max APDU code in bits
                // 0-3. For example, maxSegs 2 and maxAPDU 5 give 0x25. Higher bits of either value
                // are masked away.
                writeHeaderByte((byte) (((maxSegs & 0x07) << 4) | (maxAPDU & 0x0F)));
                int first = PDU_CONFIRMED_REQUEST;
                if (segmented_message) first |= 0x08;
                // MOR is only set in a segmented message, so a moreFollows left true has no effect
                // once segmented_message is false.
                if (segmented_message && moreFollows) first |= 0x04;
                // SA tells the peer that this device accepts a segmented response. That holds when
                // it can receive segments (0 both, 2 receive).
                if (segSupported == 0 || segSupported == 2) first |= 0x02;
                writeHeaderByte((byte) first);
                break;
            }
            case PDU_UNCONFIRMED_REQUEST:
                writeHeaderByte((byte) serviceChoice);
                writeHeaderByte(PDU_UNCONFIRMED_REQUEST);
                break;
            case PDU_SIMPLE_ACK:
                writeHeaderByte((byte) serviceChoice);
                writeHeaderByte(invokeID);
                writeHeaderByte(PDU_SIMPLE_ACK);
                break;
            case PDU_COMPLEX_ACK:
            {
                writeHeaderByte((byte) serviceChoice);
                if (segmented_message)
                {
                    writeHeaderByte((byte) proposed_window_size);
                    writeHeaderByte((byte) sequence_number);
                }
                writeHeaderByte(invokeID);
                // A Complex-ACK carries no SA bit; only a confirmed request states whether
                // segments are accepted.
                int first = PDU_COMPLEX_ACK;
                if (segmented_message) first |= 0x08;
                if (segmented_message && moreFollows) first |= 0x04;
                writeHeaderByte((byte) first);
                break;
            }
            case PDU_SEGMENT_ACK:
                writeHeaderByte((byte) proposed_window_size);
                writeHeaderByte((byte) sequence_number);
                writeHeaderByte(invokeID);
                // 0x02 is NAK and 0x01 is SRV. isIncomingRequest reads SRV to tell a client's
                // Segment-ACK from a server's.
                writeHeaderByte((byte) (PDU_SEGMENT_ACK | (nak ? 0x02 : 0) | (serverBit ? 0x01 : 0)));
                break;
            case PDU_ERROR:
                writeHeaderByte((byte) serviceChoice);
                writeHeaderByte(invokeID);
                writeHeaderByte(PDU_ERROR);
                break;
            case PDU_REJECT:
                // the reject reason is the contents
                writeHeaderByte(invokeID);
                writeHeaderByte(PDU_REJECT);
                break;
            case PDU_ABORT:
                // the abort reason is the contents
                writeHeaderByte(invokeID);
                // With SRV set, the receiver's isIncomingRequest treats the Abort as coming from
                // the server.
                writeHeaderByte((byte) (PDU_ABORT | (serverBit ? 0x01 : 0)));
                break;
            default:
                break;
        }
    }

    /**
     * Reads the APCI of a received APDU into the received* fields; the read cursor is left on
     * the service parameters (the reason of a Reject or Abort).
     * @throws CommException for an unknown PDU type or a truncated APCI
     */
    public void parseIncomingAPCI() throws CommException
    {
        // If readByte throws on a short buffer, the received* fields set before that point keep
        // their new values.
        int first = readByte() & 0xFF;
        byte type = (byte) (first & 0xF0);
        // The type is stored before the switch, so an unknown type is still recorded when the
        // reject is thrown.
        receivedPduType = type;
        switch (type)
        {
            case PDU_CONFIRMED_REQUEST:
            {
                receivedSEG = (first & 0x08) != 0;
                receivedMOR = (first & 0x04) != 0;
                receivedSA = (first & 0x02) != 0;
                int second = readByte() & 0xFF;
                receivedMaxSegs = (second >> 4) & 0x07;
                // This field is 4 bits wide, so codes above 5 can arrive; getReceivedMaxResponse
                // falls back to code 0 for any code outside its table.
                receivedMaxResp = second & 0x0F;
                maxAPDU = receivedMaxResp;
                receivedInvokeID = readByte();
                // The sequence number and window are present only when SEG is set; reading them
                // otherwise would take the service choice octet as the sequence number.
                if (receivedSEG)
                {
                    receivedSequenceNo = readByte();
                    receivedWindowSize = readByte();
                }
                receivedServiceChoice = readByte() & 0xFF;
                break;
            }
            case PDU_UNCONFIRMED_REQUEST:
                receivedServiceChoice = readByte() & 0xFF;
                break;
            case PDU_SIMPLE_ACK:
            // An Error carries the invoke id and then the service choice of the failed request,
            // the same layout as a Simple-ACK.
            case PDU_ERROR:
                receivedInvokeID = readByte();
                receivedServiceChoice = readByte() & 0xFF;
                break;
            case PDU_COMPLEX_ACK:
                receivedSEG = (first & 0x08) != 0;
                receivedMOR = (first & 0x04) != 0;
                receivedInvokeID = readByte();
                if (receivedSEG)
                {
                    receivedSequenceNo = readByte();
                    receivedWindowSize = readByte();
                }
                receivedServiceChoice = readByte() & 0xFF;
                break;
            case PDU_SEGMENT_ACK:
                receivedNAK = (first & 0x02) != 0;
                receivedSRV = (first & 0x01) != 0;
                receivedInvokeID = readByte();
                receivedSequenceNo = readByte();
                receivedWindowSize = readByte();
                break;
            case PDU_REJECT:
                receivedInvokeID = readByte();
                break;
            case PDU_ABORT:
                receivedSRV = (first & 0x01) != 0;
                receivedInvokeID = readByte();
                break;
            default:
                // first is 0-255, so the number shown is the high nibble, 8-15 for the types not
                // handled above.
                throw new BACnetRejectException(BACnetRejectException.REJECT_OTHER, "Unknown PDU type " + (first >> 4));
        }
    }

    /**
     * The piece of this packet's service parameters sent as segment sequenceNum: a copy holding
     * octets sequenceNum*(maxAPDU-6) onwards, at most maxAPDU-6 of them (6 octets are left for
     * the APCI), flagged as segmented with more-follows set unless it is the last piece.
     */
    public BACnetPacket getSegment(int sequenceNum, int windowSize, int maxAPDU) throws CommException
    {
        // Six octets is the largest segmented APCI: type, limits, invoke id, sequence number,
        // window and service choice of a confirmed request. The floor of 1 keeps the piece size
        // positive when maxAPDU is 6 or less.
        int segmentSize = Math.max(1, maxAPDU - 6);
        byte[] data = getData();
        // Only the low 8 bits of sequenceNum are used, so sequence 256 selects the same piece as
        // sequence 0.
        int seq = sequenceNum & 0xFF;
        // Example: with 1000 octets and maxAPDU 480, the pieces are 474 octets. Sequence 2 then
        // covers octets 948-999, with moreFollows false. A sequence past the end gives an empty
        // piece, also with moreFollows false.
        int start = Math.min(data.length, seq * segmentSize);
        int end = Math.min(data.length, start + segmentSize);
        // The clone keeps the APCI fields and the transaction key. Only the buffer and the
        // segmentation fields are replaced below.
        BACnetPacket segment = (BACnetPacket) clone();
        ASNBuffer buf = new ASNBuffer(end - start);
        buf.writeBytes_fast(data, start, end - start);
        segment.setBuffer(buf);
        segment.segmented_message = true;
        segment.moreFollows = end < data.length;
        segment.sequence_number = seq;
        segment.proposed_window_size = windowSize & 0xFF;
        return segment;
    }

    // ================================================================== NPCI helpers

    /**
     * Reads a network number and MAC address (DNET/DLEN/DADR or SNET/SLEN/SADR) of the NPCI.
     */
    public BACnetAddress readNpciAddress() throws CommException
    {
        int network = readNetwork();
        int length = readByte() & 0xFF;
        // DLEN 0 gives a null MAC, which isReceivedBroadcast counts as a broadcast.
        byte[] mac = length == 0 ? null : getBuffer().readBytes(length);
        return new BACnetAddress(network, mac);
    }

    /**
     * Reads a 2 octet network number.
     */
    public int readNetwork() throws CommException
    {
        int high = readByte() & 0xFF;
        int low = readByte() & 0xFF;
        // The network number is big-endian: octets 0x01 0x02 give network 258.
        return (high << 8) | low;
    }

    /**
     * @return the hop count of the NPCI as received (0-255 as an octet)
     */
    public byte getReceivedHopCount() { return (byte) receivedhopCount; }

    /**
     * The hop count is stored as 0-255, but the getter returns a byte, so 255 (the default) reads
     * as -1 unless masked with 0xFF.
     */
    public void setReceivedHopCount(byte hopCount) { receivedhopCount = hopCount & 0xFF; }

    // ================================================================== transaction keys

    /**
     * The key of the server transaction of this packet: for a received request its sender and
     * invoke id; a response keeps the key of its request.
     */
    public PacketKey createOrGetPacketKey(boolean server)
    {
        // The key is computed once and cached, so a later change of source address or received
        // invoke id does not change it.
        if (packetKey == null)
            packetKey = createFromSource();
        return packetKey;
    }

    /**
     * @return the key made of the source address and the received invoke id
     */
    public PacketKey createFromSource()
    {
        // The source address is cast, so a source that is not a BACnetAddress throws
        // ClassCastException.
        return new PacketKey((BACnetAddress) getSourceAddress(), receivedInvokeID);
    }

    /**
     * Device id of the requester: the one set with setDevid, else the one named in an incoming
     * confirmed request, where the service carries one (the initiating device identifier of COV
     * and event notifications), else -1.
     */
    public int determineDevIdFromConfirmedIncomingPacket()
    {
        // a handler that already knows the sender's device sets it first (I-Have does)
        if (destinationDevid != -1)
            return destinationDevid;
        // Service choices 1 and 2 are ConfirmedCOVNotification and ConfirmedEventNotification. In
        // both, context 1 holds the initiating device identifier after the context 0 process
        // identifier.
        if (receivedServiceChoice != 1 && receivedServiceChoice != 2)
            return -1;
        try
        {
            // This reads a copy, so the packet's read cursor stays on the service parameters for
            // the handler.
            ASNBuffer copy = (ASNBuffer) getAsnBuffer().clone();
            if (copy.isContext(0))
                copy.skipContext(0);
            if (copy.isContext(1))
                return copy.decodeObjectId(1);
        }
        catch (CommException e)
        {
            // not decodable: unknown
        }
        // Other services, a missing context 1 or undecodable parameters all give -1.
        return -1;
    }

    /**
     * Identifies a transaction: the peer address and the invoke id.
     */
    public static class PacketKey implements Comparable<PacketKey>
    {
        /**
         * address may be null; equals and hashCode allow for that.
         */
        public final BACnetAddress address;
        public final byte invokeID;

        public PacketKey(BACnetAddress address, byte invokeID)
        {
            this.address = address;
            this.invokeID = invokeID;
        }

        public BACnetAddress getAddress() { return address; }

        public byte getInvokeID() { return invokeID; }

        public boolean equals(Object o)
        {
            if (!(o instanceof PacketKey)) return false;
            PacketKey that = (PacketKey) o;
            if (invokeID != that.invokeID) return false;
            return address == null ? that.address == null : address.equals(that.address);
        }

        public int hashCode()
        {
            // The unsigned invoke id is used here; equal keys hash alike because equals compares
            // the same byte.
            return 31 * (address == null ? 0 : address.hashCode()) + (invokeID & 0xFF);
        }

        public int compareTo(PacketKey that)
        {
            // Keys are ordered by their text form, so with one address invoke id 10 sorts before 9
            // ("[10]" < "[9]"). The numeric tie-break only matters when the texts are equal.
            int c = toString().compareTo(that.toString());
            return c != 0 ? c : (invokeID & 0xFF) - (that.invokeID & 0xFF);
        }

        public String toString()
        {
            return address + "[" + (invokeID & 0xFF) + "]";
        }
    }

    // ================================================================== other state

    public int getDevid() { return destinationDevid; }

    public void setDevid(int devid) { destinationDevid = devid; }

    public int getObjid() { return objid; }

    public void setObjid(int objid) { this.objid = objid; }

    public boolean getLocal_packet() { return local_packet; }

    public void setLocal_packet(boolean value) { local_packet = value; }

    public boolean isOutgoing_pkt() { return outgoing_pkt; }

    public void setOutgoing_pkt(boolean value) { outgoing_pkt = value; }

    public boolean getResendFlag() { return resendFlag; }

    public void setResendFlag(boolean value) { resendFlag = value; }

    public boolean getSendReplyPostponed() { return sendReplyPostponed; }

    public void setSendReplyPostponed(boolean value) { sendReplyPostponed = value; }

    public byte[] getDllSeqNum() { return dllSeqNum; }

    public void setDllSeqNum(byte[] value) { dllSeqNum = value; }

    public byte getDatalinkMaxWindowSize() { return datalinkMaxWindowSize; }

    /**
     * Only the low 8 bits are kept, so 256 becomes 0.
     */
    public void setDatalinkMaxWindowSize(int value) { datalinkMaxWindowSize = (byte) value; }

    /**
     * @return true when the packet came in as a multicast (BACnet/IPv6 broadcast)
     */
    public boolean isReceivedMulticast() { return receivedMulticast; }

    public void setReceivedMulticast(boolean value) { receivedMulticast = value; }

    public List<DataAttributeProtocol> getDataAttributes() { return dataAttributes; }

    public void setDataAttributes(List<DataAttributeProtocol> attributes) { dataAttributes = attributes; }

    // ================================================================== buffer access

    public void setWriteCursor(int position) { getBuffer().setWriteCursor(position); }

    public int getWriteCursor() { return getBuffer().getWriteCursor(); }

    public void writeBytes(byte[] bytes) throws CommException { getBuffer().writeBytes(bytes); }

    public byte[] readBytes(int count) throws CommException { return getBuffer().readBytes(count); }

    public Object clone()
    {
        BACnetPacket copy = (BACnetPacket) super.clone();
        // the copy keeps the same transaction but not a key cached from other addresses
        copy.packetKey = packetKey;
        return copy;
    }

    // ================================================================== ASN.1 (delegates)

    public void encodeOpen(int context) throws CommException { getAsnBuffer().encodeOpen(context); }
    public void encodeClose(int context) throws CommException { getAsnBuffer().encodeClose(context); }
    public void decodeOpen(int context) throws CommException { getAsnBuffer().decodeOpen(context); }
    public void decodeClose(int context) throws CommException { getAsnBuffer().decodeClose(context); }
    public boolean isContext(int context) throws CommException { return getAsnBuffer().isContext(context); }
    public boolean isOpen(int context) throws CommException { return getAsnBuffer().isOpen(context); }
    public boolean isClose(int context) throws CommException { return getAsnBuffer().isClose(context); }
    public boolean isTagType(byte type) throws CommException { return getAsnBuffer().isTagType(type); }
    public void peekTag() throws CommException { getAsnBuffer().peekTag(); }
    public int getTagType() { return getAsnBuffer().getTagType(); }
    public int getContext() throws CommException { return getAsnBuffer().getContext(); }
    public void skipContext(int context) throws CommException { getAsnBuffer().skipContext(context); }
    public void skipEncoding() throws CommException { getAsnBuffer().skipEncoding(); }

    public void encodeNull(int context) throws CommException { getAsnBuffer().encodeNull(context); }
    public void decodeNull(int context) throws CommException { getAsnBuffer().decodeNull(context); }
    public void encodeBoolean(int context, boolean value) throws CommException { getAsnBuffer().encodeBoolean(context, value); }
    public boolean decodeBoolean(int context) throws CommException { return getAsnBuffer().decodeBoolean(context); }
    public void encodeUnsigned(int context, int value) throws CommException { getAsnBuffer().encodeUnsigned(context, value); }
    public void encodeUnsignedAsLong(int context, long value) throws CommException { getAsnBuffer().encodeUnsignedAsLong(context, value); }
    public int decodeUnsigned(int context) throws CommException { return getAsnBuffer().decodeUnsigned(context); }
    public long decodeUnsignedAsLong(int context) throws CommException { return getAsnBuffer().decodeUnsignedAsLong(context); }
    public void encodeInteger(int context, int value) throws CommException { getAsnBuffer().encodeInteger(context, value); }
    public void encodeIntegerAsLong(int context, long value) throws CommException { getAsnBuffer().encodeIntegerAsLong(context, value); }
    public int decodeInteger(int context) throws CommException { return getAsnBuffer().decodeInteger(context); }
    public void encodeEnumerated(int context, int value) throws CommException { getAsnBuffer().encodeEnumerated(context, value); }
    public int decodeEnumerated(int context) throws CommException { return getAsnBuffer().decodeEnumerated(context); }
    public void encodeReal(int context, float value) throws CommException { getAsnBuffer().encodeReal(context, value); }
    public float decodeReal(int context) throws CommException { return getAsnBuffer().decodeReal(context); }
    public void encodeDouble(int context, double value) throws CommException { getAsnBuffer().encodeDouble(context, value); }
    public double decodeDouble(int context) throws CommException { return getAsnBuffer().decodeDouble(context); }
    public void encodeOctetString(int context, byte[] value, int length) throws CommException { getAsnBuffer().encodeOctetString(context, value, length); }
    public void encodeOctetString(int context, byte[] value) throws CommException { getAsnBuffer().encodeOctetString(context, value); }
    public byte[] decodeOctetString(int context) throws CommException { return getAsnBuffer().decodeOctetString(context); }
    public int decodeOctetStringOpen(int context) throws CommException { return getAsnBuffer().decodeOctetStringOpen(context); }
    public void encodeCharacterString(int context, String value, byte encoding) throws CommException { getAsnBuffer().encodeCharacterString(context, value, encoding); }
    public void encodeCharacterString(int context, String value) throws CommException { getAsnBuffer().encodeCharacterString(context, value); }
    public String decodeCharacterString(int context) throws CommException { return getAsnBuffer().decodeCharacterString(context); }
    public void encodeBitString(int context, boolean[] bits) throws CommException { getAsnBuffer().encodeBitString(context, bits); }
    public void encodeBitString(int context, byte[] bits) throws CommException { getAsnBuffer().encodeBitString(context, bits); }
    public void encodeBitString(int context, byte[] bits, int count) throws CommException { getAsnBuffer().encodeBitString(context, bits, count); }
    public void encodeBitStringFromString(int context, String bits) throws CommException { getAsnBuffer().encodeBitStringFromString(context, bits); }
    public byte[] decodeBitString(int context) throws CommException { return getAsnBuffer().decodeBitString(context); }
    public boolean[] decodeBitStringAsBoolArray(int context) throws CommException { return getAsnBuffer().decodeBitStringAsBoolArray(context); }
    public long decodeBitStringAsLong(int context) throws CommException { return getAsnBuffer().decodeBitStringAsLong(context); }
    public String decodeBitStringIntoString(int context) throws CommException { return getAsnBuffer().decodeBitStringIntoString(context); }
    public void encodeDate(int context, byte[] date, int length) throws CommException { getAsnBuffer().encodeDate(context, date, length); }
    public byte[] decodeDate(int context) throws CommException { return getAsnBuffer().decodeDate(context); }
    public void encodeTime(int context, byte[] time, int length) throws CommException { getAsnBuffer().encodeTime(context, time, length); }
    public byte[] decodeTime(int context) throws CommException { return getAsnBuffer().decodeTime(context); }
    public void encodeDateTime(int context, CJTimeStamp timestamp) throws CommException { getAsnBuffer().encodeDateTime(context, timestamp); }
    public CJTimeStamp decodeDateTime(int context) throws CommException { return getAsnBuffer().decodeDateTime(context); }
    public void encodeObjectId(int context, int value) throws CommException { getAsnBuffer().encodeObjectId(context, value); }
    public int decodeObjectId(int context) throws CommException { return getAsnBuffer().decodeObjectId(context); }
    public void encodeError(int context, int reason) throws CommException { getAsnBuffer().encodeError(context, reason); }
    public int decodeError(int context) throws CommException { return getAsnBuffer().decodeError(context); }
    public void encodeAddress(int context, BACnetAddress address) throws CommException { getAsnBuffer().encodeAddress(context, address); }
    public BACnetAddress decodeAddress(int context) throws CommException { return getAsnBuffer().decodeAddress(context); }
    public void encodeAddressBinding(int context, BACnetAddressBinding binding) throws CommException { getAsnBuffer().encodeAddressBinding(context, binding); }
    public BACnetAddressBinding decodeAddressBinding(int context) throws CommException { return getAsnBuffer().decodeAddressBinding(context); }
    public void encodeAny(int context, BACnetAnyType value) throws CommException { getAsnBuffer().encodeAny(context, value); }
    public void encodeAnyFromString(int context, String value, int datatype) throws CommException { getAsnBuffer().encodeAnyFromString(context, value, datatype); }
    public BACnetAnyType decodeAny(int context) throws CommException { return getAsnBuffer().decodeAny(context); }
    public String decodeAnyIntoString(int context) throws CommException { return getAsnBuffer().decodeAnyIntoString(context); }
}
