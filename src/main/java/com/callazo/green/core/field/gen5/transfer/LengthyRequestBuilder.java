package com.callazo.green.core.field.gen5.transfer;

import com.callazo.green.comm.bacnet.protocol.ASNBuffer;
import com.callazo.green.commbase.Buffer;
import com.callazo.green.commbase.api.CommException;
import com.callazo.green.common.CJException;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * A class that encodes a lengthy request (one or more BACnet packets) whose data consists of
 * units produced by a {@code RequestUnitEncoder}.
 * <p>
 * The purpose of this class is to compose and format the head of the request that is common for each
 * packet of a multi-packet transfer.
 * <p>
 * The formatting consists of the common transfer header plus any class-specific formatting.
 */
public class LengthyRequestBuilder
{
    private final RequestFactory        requestFactory;
    private final RequestAppender       headerAppender;
    private final RequestUnitEncoder    unitEncoder;
    private final int                   serviceId;
    private final int                   maxPacketSize;
    /**
     * partNumber starts at 0 and goes up by one with each packet. The request-specific header is
     * only written for part 0.
     */
    private       int                   partNumber        = 0;
    private       int                   accumulatedSize   = 0;
    /**
     * A unit that was encoded but did not fit is held here and goes first in the next packet.
     */
    private       ASNBuffer             unitThatDidNotFit;
    private       boolean               hasMoreUnitsToEncode = true;

    public LengthyRequestBuilder(final RequestFactory     requestFactory,
                                 final RequestAppender    headerAppender,
                                 final RequestUnitEncoder unitEncoder,
                                 final int                serviceId,
                                 final int                maxPacketSize)
    {
        this.requestFactory       = requestFactory;
        this.headerAppender       = headerAppender;
        this.unitEncoder          = unitEncoder;
        this.serviceId            = serviceId;
        this.maxPacketSize        = maxPacketSize;
    }

    public boolean isFinished()
    {
        return !hasMoreUnitsToEncode && unitThatDidNotFit == null;
    }

    /**
     * Encode a packet for the next segment of the transfer.
     *
     * @param conversationId the conversation the packet belongs to.
     * @return a buffer containing the complete packet to be sent.
     * @throws CJException If any issue occurs during encoding.
     */
    public ASNBuffer next(final int conversationId) throws CJException
    {
        if (isFinished())
            throw new IllegalStateException("Request invoked after finished.");

        final ASNBuffer headerEncoder = requestFactory.startRequestBuffer(conversationId, serviceId, true);

        headerEncoder.encodeInteger(24, partNumber);
        // Tag 25 is always encoded as -1.
        headerEncoder.encodeInteger(25, -1);

        final ASNBuffer requestSpecificHeaderEncoder = new ASNBuffer(50);

        if (partNumber == 0)
            headerAppender.append(requestSpecificHeaderEncoder);

        // 10 extra bytes are counted in the preface on top of the two headers.
        final int prefaceSize = headerEncoder.getBufferSize() + requestSpecificHeaderEncoder.getBufferSize() + 10;
        accumulatedSize += prefaceSize;

        final List<ASNBuffer> unitBuffers = new ArrayList<>();
        final boolean         isFinished  = encodeData(unitBuffers);

        // The completion flag is set only after the units are encoded, because encoding decides
        // whether any units remain.
        headerEncoder.encodeBoolean(26, isFinished);

        int postHeaderSize = unitBuffers.stream().mapToInt(Buffer::getBufferSize).sum();
        // postHeaderSize covers the request-specific header and the units, but not the common
        // header.
        postHeaderSize += requestSpecificHeaderEncoder.getBufferSize();

        headerEncoder.encodeUnsigned(27, postHeaderSize);

        // The budget is counted per packet, so each call starts again from zero.
        accumulatedSize = 0; // Reset for next packet
        partNumber++;

        return createRootEncoder(headerEncoder, requestSpecificHeaderEncoder, postHeaderSize, unitBuffers);
    }

    private boolean encodeData(final List<ASNBuffer> unitBuffers) throws CJException
    {
        // If the previous unit did not fit in the segment, include it in this next segment.
        if (unitThatDidNotFit != null)
        {
            // A held unit that still does not fit into a fresh packet can never be sent, so this
            // is an error rather than an endless loop.
            if (!addUnit(unitThatDidNotFit, unitBuffers))
                throw new RuntimeException("Internal error. Unit did not fit in previous packet and does not fit in new packet. The unit is too large.");

            unitThatDidNotFit = null;
        }

        boolean moreRoomAvailable = true;

        // Units are pulled until the encoder has none left or until a unit does not fit.
        while (hasMoreUnitsToEncode && moreRoomAvailable)
        {
            moreRoomAvailable = encodeDataIfFits(unitBuffers);
        }

        return isFinished();
    }

    /**
     * Add a data unit to the segment if it fits. Remember any unit that doesn't fit so that it can be processed first for the next segment.
     *
     * @param unitBuffers the units already added to the segment.
     * @return true if the unit was added and more room may be available, otherwise false.
     * @throws CJException if an encoding error occurs.
     */
    private boolean encodeDataIfFits(final List<ASNBuffer> unitBuffers) throws CJException
    {
        final int remaining = maxPacketSize - accumulatedSize;
        // The encoder receives the room that is left, so that it can size the unit to fit.
        final RequestUnitEncoder.Result result = unitEncoder.encodeUnit(remaining);

        // This is updated before the fit is checked. A unit that does not fit is kept in
        // unitThatDidNotFit, so isFinished stays false.
        hasMoreUnitsToEncode = result.hasMore;
        final ASNBuffer unitBuffer = result.buffer;
        if (unitBuffer != null)
        {
            final boolean added = addUnit(unitBuffer, unitBuffers);
            if (result.usedRemaining)
                return false; // once the unit encoder says it used all the remaining room, we want no more.
            return added;
        }

        return false; // could not encode any more units
    }

    private boolean addUnit(final ASNBuffer unitBuffer, final List<ASNBuffer> unitBuffers)
    {
        final int size = unitBuffer.getBufferSize();

        final int newSize = accumulatedSize + size;
        // A unit that ends exactly at maxPacketSize still fits.
        if (newSize> maxPacketSize)
        {
            unitThatDidNotFit = unitBuffer;
            return false;
        }

        accumulatedSize = newSize;

        unitBuffers.add(unitBuffer);

        return true;
    }

    private ASNBuffer createRootEncoder(final ASNBuffer headerEncoder,
                                        final ASNBuffer requestSpecificHeaderEncoder,
                                        final int postHeaderSize,
                                        final List<ASNBuffer> unitBuffers) throws CommException
    {
        // This is the exact size of the packet: the common header plus postHeaderSize.
        final int totalSize = headerEncoder.getBufferSize() + postHeaderSize;

        final ASNBuffer rootEncoder = new ASNBuffer(totalSize);

        appendBuffer(rootEncoder, headerEncoder);
        appendBuffer(rootEncoder, requestSpecificHeaderEncoder);

        // append all data to rootEncoder
        for (final ASNBuffer unitBuffer : unitBuffers)
        {
            appendBuffer(rootEncoder, unitBuffer);
        }

        return rootEncoder;
    }

    private void appendBuffer(final ASNBuffer destination, final ASNBuffer source) throws CommException
    {
        final byte[] bytes = source.getData();
        destination.writeBytes(bytes,0, bytes.length);
    }

    /**
     * Equality includes mutable progress state, so it changes as packets are built.
     */
    @Override
    public boolean equals(final Object o)
    {
        if (this == o)
            return true;
        if (!(o instanceof LengthyRequestBuilder))
            return false;
        final LengthyRequestBuilder that = (LengthyRequestBuilder) o;
        return serviceId              == that.serviceId              &&
               maxPacketSize          == that.maxPacketSize          &&
               partNumber             == that.partNumber             &&
               accumulatedSize        == that.accumulatedSize        &&
               hasMoreUnitsToEncode   == that.hasMoreUnitsToEncode   &&
               Objects.equals(headerAppender, that.headerAppender)   &&
               Objects.equals(unitEncoder, that.unitEncoder)         &&
               Objects.equals(unitThatDidNotFit, that.unitThatDidNotFit);
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(headerAppender, unitEncoder, serviceId, maxPacketSize, partNumber, accumulatedSize, unitThatDidNotFit, hasMoreUnitsToEncode);
    }

    @Override
    public String toString()
    {
        return "headerAppender="      + headerAppender +
               ", unitEncoder="       + unitEncoder +
               ", serviceId="         + serviceId +
               ", maxPacketSize="     + maxPacketSize +
               ", partNumber="        + partNumber +
               ", accumulatedSize="   + accumulatedSize +
               ", unitThatDidNotFit=" + unitThatDidNotFit +
               ", hasMoreUnitsToEncode=" + hasMoreUnitsToEncode;
    }
}
