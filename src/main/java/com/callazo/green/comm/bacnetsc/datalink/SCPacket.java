package com.callazo.green.comm.bacnetsc.datalink;

import com.callazo.green.addonsupport.bacnet.api.connection.DataAttribute;
import com.callazo.green.addonsupport.bacnet.api.connection.DataLinkPacket;
import com.callazo.green.comm.bacnetsc.common.SCUtil;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * contains variables and methods dealing with the common SC structure of BVLC messages.
 * This message is a common format to the SC Client and Server, and encodes or decodes the common message header.
 * The common header contains the:
 *  BVLCFunction - type of message
 *  VMAC source - the source sending the message
 *  VMAC dest - the destination intended to receive the message
 *  Message id - identifies the specific message to correlate responses
 *  Encoded/decoded payload - the actual content of the message
 */
public class SCPacket implements DataLinkPacket
    {
        /**
         * used for incoming packets to have a non-null reference for buffer
         */
        private static ByteBuffer EMPTY_BUFFER = ByteBuffer.allocate(0);

        /**
         * Shared by all packets; builders without withId take the next value, truncated to 16
         * bits, so ids wrap from 32767 to -32768 and repeat every 65536 packets.
         */
        private static AtomicInteger nextMessageId = new AtomicInteger(0);

        private BVLCMessageType bvlcMessageType;
        private byte[] destinationMac;
        private byte[] sourceMac;
        private ByteBuffer payload;
        /**
         * Outgoing: the fully encoded header plus payload, flipped for writing. Incoming: a
         * duplicate of the received buffer, rewound to position 0.
         */
        private ByteBuffer datalinkPacket; //raw recreated packet, encoded or original depending on incoming or outgoing
        private short messageId;
        private String logPrefix = "";

        //options
        private List<DataAttribute> dataOptions = Collections.emptyList();
        private List<DataAttribute> destinationOptions = Collections.emptyList();

        /**
         * Only use builders to create SCPacket instances.
         */
        private SCPacket()
        {
        }

        /**
         * create an incoming packet from the given buffer, expects Client BVLC format
         * @param buffer buffer containing a decoded BVLC packet
         * @return an SCPacket suitable for reading information from
         * @throws BVLCException with on reject errors
         */
        static SCPacket createFromBuffer(@NotNull ByteBuffer buffer)
            throws BVLCException
        {
            // Parses the buffer with isServer set to false.
            return new SCPacket().setIncoming(buffer);
        }

        /**
         * create an incoming packet from the given buffer
         * @param buffer buffer containing a decoded BVLC packet
         * @param isServer true if this is a server connection
         * @return an SCPacket suitable for reading information from
         * @throws BVLCException with on reject errors
         */
        static SCPacket createFromBuffer(@NotNull ByteBuffer buffer, boolean isServer)
            throws BVLCException
        {
            return new SCPacket().setIncoming(buffer, isServer);
        }

        /**
         * A helper to construct SCPackets. methods can be used in any orders.
         */
        public static class Builder
        {
            private SCPacket packet;
            private boolean built = false;
            private boolean msgIdSet = false;

            public Builder(@NotNull BVLCMessageType type, @NotNull ByteBuffer payload)
            {
                // The packet exists from the start, so every setter writes straight into it;
                // buildOutgoing then encodes it once.
                packet = createPacket(type, payload);
            }

            public Builder toVmac(byte[] destination)
            {
                assertNotBuilt();
                packet.destinationMac = destination;
                return this;
            }

            public Builder fromVmac(byte[] source)
            {
                assertNotBuilt();
                packet.sourceMac = source;
                return this;
            }

            public Builder withId(short id)
            {
                assertNotBuilt();
                packet.messageId = id;
                msgIdSet = true;
                return this;
            }

            //outputs prefix to all logging for this packet
            public Builder withLogPrefix(String logPrefix)
            {
                // Unlike the address and id setters, this one and the option setters do not check
                // built, so calling them after buildOutgoing changes fields without re-encoding
                // datalinkPacket.
                packet.logPrefix = logPrefix;
                return this;
            }

            public Builder withDataOptions(List<DataAttribute> options)
            {
                // Must be non-null: setOutgoing calls isEmpty on it and iterates over it.
                packet.dataOptions = options;
                return this;
            }

            public Builder withDestinationOptions(List<DataAttribute> options)
            {
                packet.destinationOptions = options;
                return this;
            }

            public SCPacket buildOutgoing()
            {
                assertNotBuilt();
                built = true;
                if (!msgIdSet)
                {
                    // The masking is redundant after the short cast; a counter at 65537 gives id
                    // 1.
                    packet.messageId = (short)(nextMessageId.incrementAndGet() & 0xFFFF);
                }
                return packet.setOutgoing();
            }

            private void assertNotBuilt()
            {
                if (built)
                {
                    throw new IllegalStateException("packet already built");
                }
            }

            private SCPacket createPacket(@NotNull BVLCMessageType type, @NotNull ByteBuffer payload)
            {
                SCPacket newPacket = new SCPacket();
                newPacket.bvlcMessageType = type;
                // Duplicating gives the packet its own position and limit, so rewinding and
                // reading it here leaves the caller's buffer position unchanged, though the bytes
                // are still shared.
                newPacket.payload = payload.duplicate();
                newPacket.payload.rewind();
                return newPacket;
            }
        }

        /**
         * sets an outgoing packet for sending to a remote device, encodes all relevant BVLC information
         * into the SCPacket 'datalinkPacket' buffer which can then be written
         * @return the packet
         */
        private SCPacket setOutgoing()
            {
                // Any log prefix must be set before build, because encoding happens here.
                SCUtil.debug(logPrefix + "SetOutgoing: " + bvlcMessageType
                    + " src=" + SCUtil.bytesToHex(sourceMac, "PEER")
                    + " dest=" + SCUtil.bytesToHex(getDestMacAddress(), "PEER"));
                //determine the lengths needed
                int payloadLength = payload.remaining();
                boolean hasPayload = payloadLength > 0;
                // Sizing below: 4 bytes of fixed header (type, flags, 2-byte id) plus two 6-byte
                // VMACs makes 16. For example, a 10-byte payload with no options allocates 26,
                // even when a MAC is absent and part of that space goes unused.
                int payloadAdditionalBytes = hasPayload ? payloadLength : 0;
                boolean hasDataOptions = !dataOptions.isEmpty();
                boolean hasDestinationOptions = !destinationOptions.isEmpty();

                int capacity = payloadAdditionalBytes
                            + 16 //header + 2 mac addresses
                            + countHeaderOptionsLength(dataOptions)
                            + countHeaderOptionsLength(destinationOptions);

                //decide how big the bvlc buffer is going to be
                datalinkPacket = ByteBuffer.allocate(capacity);


                byte controlFlags = 0;
                if (hasDataOptions)
                {
                    controlFlags |= ControlFlags.DATA_OPTIONS.value;
                }
                if (hasDestinationOptions)
                {
                    controlFlags |= ControlFlags.DESTINATION_OPTIONS.value;
                }
                if (sourceMac != null)
                {
                    controlFlags |= ControlFlags.SOURCE_ADDR_PRESENT.value;
                }
                if (destinationMac != null)
                {
                    controlFlags |= ControlFlags.DEST_ADDR_PRESENT.value;
                }


                // Field order is fixed: type, flags, id, source VMAC, dest VMAC, destination
                // options, data options, payload. A decoder reads them in this same order.
                datalinkPacket.put(bvlcMessageType.getValue());
                datalinkPacket.put(controlFlags);
                datalinkPacket.putShort(messageId);
                if (sourceMac != null)
                {
                    putVMacAddress(datalinkPacket, sourceMac);
                }
                if (destinationMac != null)
                {
                    putVMacAddress(datalinkPacket, destinationMac);
                }
                if (hasDestinationOptions)
                {
                    encodeHeaderOptions(datalinkPacket, destinationOptions);
                }
                if (hasDataOptions)
                {
                    encodeHeaderOptions(datalinkPacket, dataOptions);
                }
                if (hasPayload)
                {
                    // This advances the payload position to its limit; the rewind below restores
                    // it.
                    datalinkPacket.put(payload);
                }

                //ready to go
                datalinkPacket.flip();
                //reset the rewind to help facilitate any additional operations to be done with the payload
                payload.rewind();
                return this;
            }

    /**
         * encodes the 6 byte 'mac' into the buffer
         * @param bvll buffer to save to
         * @param mac  bytes to save
         */
        private void putVMacAddress(ByteBuffer bvll, byte[] mac)
            {
                // Only 6-byte VMACs fit the 16-byte sizing above; any other length is rejected
                // instead of being written.
                if (mac.length != 6) throw new IllegalArgumentException("mac must be 6 bytes.");
                for (byte b : mac) bvll.put(b);
            }


        /**
         * sets the input buffer as a datalinkPacket, parsing BVLC packet information.
         * @param data buffer containing 0 or more bytes.
         * @return this packet, for chaining
         * @throws BVLCException this packet does not meet the SC BVLC specification.
         */
        private SCPacket setIncoming(ByteBuffer data) throws BVLCException
            {
                return setIncoming(data, false);
            }

        /**
         * sets the input buffer as a datalinkPacket, parsing BVLC packet information.
         * @param data buffer containing 0 or more bytes.
         * @param isServer pass true if this packet comes from a client
         * @return this packet, for chaining
         * @throws BVLCException this packet does not meet the SC BVLC specification.
         */
        private SCPacket setIncoming(ByteBuffer data, boolean isServer) throws BVLCException
        {
            byte msgTypeByte = -1;
                try
                    {
                        //re-set the reference buffer - may be set previously if reading and rejecting
                        data.rewind();
                        // Taken after the rewind, so the duplicate keeps the whole packet from
                        // offset 0 while data is read forward.
                        datalinkPacket = data.duplicate();


                        // Kept outside the enum lookup so that exceptions can report the raw byte,
                        // even for unknown types.
                        msgTypeByte = data.get();
                        bvlcMessageType = BVLCMessageType.get(msgTypeByte);

                        byte controlFlags = data.get();
                        messageId = data.getShort();

                        //must start scanning for errors as soon as we have a success set
                        //even if these fail, if they succeed past this we must add the mac addresses to errors.
                        extractAndCheckMacs(data, controlFlags);

                        // Only the low four flag bits are defined; any higher bit gives error 80.
                        // For example, 0x10 fails and 0x0F passes.
                        if ((controlFlags & 0xf) != controlFlags)
                            throw new BVLCException(msgTypeByte, messageId, 80, "invalid control flags " + controlFlags)
                                                        .forDestination(destinationMac).forSourceMac(sourceMac);
                        boolean hasDataOptions = ControlFlags.DATA_OPTIONS.isPresent(controlFlags);
                        boolean hasDestinationOptions = (controlFlags & ControlFlags.DESTINATION_OPTIONS.value) != 0;

                        // Destination options come before data options on the wire, matching the
                        // order setOutgoing writes them.
                        if (hasDestinationOptions)
                            destinationOptions = extractHeaderOptions(data);
                        else
                            destinationOptions = Collections.emptyList();

                        if (hasDataOptions)
                            dataOptions = extractHeaderOptions(data);
                        else
                            dataOptions = Collections.emptyList();



                        // The payload is everything left after the headers, so all option parsing
                        // must finish first.
                        extractPayloadFromRemaining(data);
                        // The message type is checked after full parsing, so the exception can
                        // carry both addresses.
                        checkForInvalidBvlcFunction(msgTypeByte);
                        checkDataOptionErrors(msgTypeByte, hasDataOptions);

                        return this;
                    }
                catch (BufferUnderflowException underflow)
                    {
                        // Any read past the end, including an option length larger than what
                        // remains, is reported as truncation, code 147.
                        throw new BVLCException(msgTypeByte, messageId, 147, "message truncated");
                    }
            }

    public void assertNoOriginationOrDestinationProvided()
        throws BVLCException
    {
        if (getDestMacAddress() != null || getSourceMacAddress() != null)
        {
            throw new BVLCException(getBvlcMessageType().getValue(), getMessageId(), 0,
                                    "Destination and/or Original should not be present.");
        }
    }


    public void disallowBroadcasts()
        throws BVLCException
    {
        if (isBroadcast())
        {
            throw new BVLCException(bvlcMessageType.getValue(), getMessageId(), 0,
                                    "Message type does not allow broadcast type messages.");
        }
    }

    private int countHeaderOptionsLength(List<DataAttribute> options)
            {
                int len = 0;
                for (DataAttribute option : options)
                    {
                        // One control byte per option, plus a 2-byte length and the data when the
                        // data array is non-null. For example, an option with 3 data bytes counts
                        // 6.
                        len += 1;
                        if (option.data != null)
                            len += 2 + option.data.length;
                    }
                return len;
            }

            private void encodeHeaderOptions(ByteBuffer data, List<DataAttribute> options)
            {
                for (Iterator<DataAttribute> iterator = options.iterator(); iterator.hasNext(); )
                    {
                        DataAttribute option = iterator.next();
                        byte control = option.type;
                        // Every option except the last carries the more-options flag; the decoder
                        // stops at the first option without it.
                        boolean hasMoreOptions = iterator.hasNext();
                        if (hasMoreOptions)
                            control |= HeaderOptionFlags.MORE_OPTIONS.value;
                        if (option.mustUnderstand)
                            control |= HeaderOptionFlags.MUST_UNDERSTAND.value;
                        // A non-null empty array is counted as 3 bytes above but written here as
                        // the control byte only, so the buffer ends with unused bytes.
                        boolean hasData = option.data != null && option.data.length > 0;
                        if (hasData)
                            control |= HeaderOptionFlags.HEADER_DATA_FLAG.value;

                        data.put(control);
                        if (hasData)
                            {
                                data.putShort((short)option.data.length);
                                data.put(option.data);
                            }
                    }
            }

            private List<DataAttribute> extractHeaderOptions(ByteBuffer data)
            {
                List<DataAttribute> options = new ArrayList<DataAttribute>(1);
                boolean more = true;
                while (more)
                    {
                        byte control = data.get();
                        boolean mustUnderstand = HeaderOptionFlags.MUST_UNDERSTAND.isPresent(control);
                        more = HeaderOptionFlags.MORE_OPTIONS.isPresent(control);
                        byte type = HeaderOptionFlags.getType(control);

                        if (HeaderOptionFlags.HEADER_DATA_FLAG.isPresent(control))
                            {
                                // The length is read as unsigned, from 0 to 65535, and checked
                                // against what remains before any array is allocated.
                                int dataLen = data.getShort() & 0xFFFF;
                                if (dataLen > data.remaining())
                                    throw new BufferUnderflowException();
                                byte[] headerData = new byte[dataLen];
                                data.get(headerData);
                                options.add(new DataAttribute(type, mustUnderstand, headerData));
                            }
                        else
                            {
                                // A type 1 option without data is replaced by the shared
                                // SECURE_PATH constant.
                                if (type == 1) // secure path option
                                    {
                                        options.add(DataAttribute.SECURE_PATH);
                                    }
                                else
                                    {
                                        options.add(new DataAttribute(type, mustUnderstand));
                                    }

                            }
                    }
                return options;
            }

            private void extractAndCheckMacs(ByteBuffer data, byte controlFlags) throws BVLCException
            {
                if ((controlFlags & ControlFlags.SOURCE_ADDR_PRESENT.value) != 0)
                    {
                        sourceMac = getMacBytes(data);
                        checkForInvalidMac(sourceMac, SCConstants.NULL_ADDRESS);
                        // A source may not be the null or broadcast address; a destination may be
                        // broadcast but not null.
                        checkForInvalidMac(sourceMac, SCConstants.BROADCAST_ADDRESS);
                    }
                if ((controlFlags & ControlFlags.DEST_ADDR_PRESENT.value) != 0)
                    {
                        destinationMac = getMacBytes(data);
                        checkForInvalidMac(destinationMac, SCConstants.NULL_ADDRESS);
                    }
            }

            private void checkDataOptionErrors(byte msgTypeByte, boolean hasDataOptions) throws BVLCException
                        {
                            boolean isEncapsulatedNpdu = bvlcMessageType == BVLCMessageType.ENCAPSULATED_NPDU;
                            if (!isEncapsulatedNpdu && hasDataOptions)
                            {
                                throw new BVLCException(msgTypeByte, messageId, 150, "Only ENCAPSULATED_NPDU can have data options")
                                                            .forDestination(destinationMac).forSourceMac(sourceMac);
                            }
                        }

            private void checkForInvalidBvlcFunction(byte msgTypeByte) throws BVLCException
                        {
                            //function invalid
                            if (bvlcMessageType == BVLCMessageType.UNKNOWN)
                            {
                                throw new BVLCException(msgTypeByte, messageId, 143, msgTypeByte + " is unknown BVLC message type")
                                                            .forDestination(destinationMac).forSourceMac(sourceMac);
                            }
                        }

            private void extractPayloadFromRemaining(ByteBuffer data)
            {
                int payloadLength = data.remaining();
                if (payloadLength > 0)
                {
                    byte[] npdu = new byte[payloadLength];
                    data.get(npdu);
                    payload = ByteBuffer.wrap(npdu);
                } else {
                    payload = EMPTY_BUFFER;
                }
            }

    /**
     * will extract all 6 bytes of a VMAC from the input buffer
     * @param data buffer to read 6 bytes from
     * @return byte array containing 6 bytes
     */
    private byte[] getMacBytes(ByteBuffer data)
    {
        byte[] bvlcSsource = new byte[6];
                data.get(bvlcSsource);
                return bvlcSsource;
    }

    /**
     * checks the 'dataAddress' to see if it matches the desired address
     * @param dataAddress address to evaluate, likely from a packet
     * @param testAddress desired address to match against
     */
    private void checkForInvalidMac(byte[] dataAddress, byte[] testAddress)
        throws BVLCException
    {
        if (Arrays.equals(testAddress, dataAddress))
                    {
                        // Error 145, raised before the later MAC is read; for a bad source,
                        // destinationMac is still null at this point.
                        throw new BVLCException(bvlcMessageType, messageId, 145, "invalid mac address - " + SCUtil.bytesToHex(dataAddress))
                                                    .forDestination(destinationMac).forSourceMac(sourceMac);
                    }
    }

    public BVLCMessageType getBvlcMessageType()
            {
                return bvlcMessageType;
            }

            @Override
            public byte[] getDestMacAddress()
            {
                return destinationMac;
            }

    void setDestMacAddress(byte[] newMac)
    {
        // Each address can be filled only once, and only while it is absent.
        if (destinationMac != null)
        {
            throw new IllegalStateException("Cannot replace existing dest mac address");
        }
        destinationMac = newMac;
    }

    void setSourceMacAddress(byte[] newMac)
    {
        if (sourceMac != null)
        {
            throw new IllegalStateException("Cannot replace existing source mac address");
        }
        sourceMac = newMac;
    }

    public byte[] getSourceMacAddress()
    {
        return sourceMac;
    }

    /**
     * @return payload ByteBuffer containing the payload
     */
            @Override
            public ByteBuffer getBuffer()
                {
                    return payload;
                }


            public List<DataAttribute> getDataOptions()
            {
                return dataOptions;
            }

            public List<DataAttribute> getDestinationOptions()
            {
                return destinationOptions;
            }

            /**
             * throws a BVLCException of type 146 if any of the DESTINATION_OPTIONS
                 * has its must understand flag set.
             */
            public void checkMustUnderstandDestinationOptions() throws BVLCException
            {
                // Counts from 1, so optionCount < size is true exactly when more options follow,
                // and the more-options bit is rebuilt.
                int optionCount = 1;
                for(DataAttribute option : destinationOptions)
                                {
                                    if (option.mustUnderstand)
                                        {
                                            BVLCException e = new BVLCException(bvlcMessageType, messageId, 146,
                                                            "Unknown destination option type " + option.type);
                                            // The marker is rebuilt from parsed fields rather than
                                            // read from the raw bytes.
                                            byte headerMarker = recreateHeaderMarker(option.mustUnderstand, option.type, option.data, optionCount < destinationOptions.size());
                                            e.forHeaderMarker(headerMarker)
                                                        .forDestination(destinationMac).forSourceMac(sourceMac);
                                            throw e;
                                        }
                                    optionCount++;
                                }
            }

            byte recreateHeaderMarker(boolean mustUnderstand, byte type, byte[] data, boolean moreOptions)
            {
                byte headerMarker = type;
                if (mustUnderstand)
                  headerMarker |= HeaderOptionFlags.MUST_UNDERSTAND.value;
                // Unlike encodeHeaderOptions, this sets the data flag even for an empty non-null
                // array.
                if (data != null)
                  headerMarker |= HeaderOptionFlags.HEADER_DATA_FLAG.value;
                if (moreOptions)
                  headerMarker |= HeaderOptionFlags.MORE_OPTIONS.value;
                return headerMarker;
            }

            /**
             *  @return datalinkPacket ByteBuffer containing the BVLC header, including the payload
             */
            ByteBuffer getDatalinkPacket()
            {
                return datalinkPacket;
            }

            public short getMessageId()
            {
                return messageId;
            }

            public boolean isBroadcast()
            {
                // A missing destination is not treated as broadcast.
                return Arrays.equals(SCConstants.BROADCAST_ADDRESS, destinationMac);
            }

    @Override
    public String toString()
    {
        return "SCPacket{" +
                       "bvlcMessageType=" + bvlcMessageType +
                       ", destinationMac=" + SCUtil.bytesToHex(destinationMac, "null") +
                       ", sourceMac=" + SCUtil.bytesToHex(sourceMac, "null") +
                       ", payload=" + SCUtil.bytesToHex(payload.array()) +
                       ", messageId=" + messageId +
                       ", dataOptions=" + dataOptions +
                       ", destinationOptions=" + destinationOptions +
                       '}';
    }

    @Override
    @Nullable
    public List<DataAttribute> getDataAttributes()
    {
        return dataOptions;
    }
}
