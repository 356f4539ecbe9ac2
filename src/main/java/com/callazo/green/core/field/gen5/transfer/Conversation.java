package com.callazo.green.core.field.gen5.transfer;

import com.callazo.green.comm.bacnet.protocol.ASNBuffer;
import com.callazo.green.comm.bacnet.service.BACnetPTContainer;
import com.callazo.green.common.CJException;
import com.callazo.green.core.data.CoreNode;

import java.nio.ByteBuffer;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Conversation is a semi-persistent container for state information during a CPT35 request.
 * The request and response may be more than one packet. In addition, the handler/responder
 * may need to maintain state information between the multiple request/response pairs, such as what
 * has been done so far or what needs to be asked for next.
 * <p>
 * The conversation identifier is carried forward for each of the request/response messages.
 * If no identifier has been set yet, the one received in the first response is adopted.
 */
public class Conversation
{
    private final RequestFactory                requestFactory;
    private final CoreNode node;
    private final int                           serviceId;
    private int                                 conversationId;
    private Object                              handlerData;
    private final Map<Integer, byte[]>          lengthyResponseDataMap = new LinkedHashMap<>();

    public Conversation(final RequestFactory requestFactory,
                        final CoreNode node,
                        final int serviceId)
    {
        this.requestFactory     = requestFactory;
        this.node               = node;
        this.serviceId          = serviceId;
    }

    public int getId()
    {
        return conversationId;
    }

    public void setId(final int conversationId)
    {
        this.conversationId = conversationId;
    }

    /**
     * The part number is the key, so a repeated part number replaces the data stored earlier.
     */
    public void addLengthyResponseData(final int partNumber, final byte[] data)
    {
        synchronized (this)
        {
            lengthyResponseDataMap.put(partNumber, data);
        }
    }

    /**
     * Combine all of the lengthy response data byte arrays into a single array. Also, clear
     * the multipart data so as to be ready for a subsequent request.
     *
     * This method must be called at a time when no part of the response data is currently in process
     * to be added.
     *
     * @return the combined byte array containing all the accumulated data.
     */
    public byte[] combineAndClearMultipartData()
    {
        synchronized (this)
        {
            // Parts must be numbered from 0 through the highest number received. For example, keys
            // {0, 1, 3} fail on part 2.
            final int totalParts = lengthyResponseDataMap.keySet().stream().mapToInt(Integer::intValue).max().orElse(0);
            // The byte sizes are added up in advance, so the buffer is filled exactly. Parts of
            // 100 and 40 bytes give 140 bytes.
            final int totalSize  = lengthyResponseDataMap.values().stream().mapToInt(b -> b.length).sum();

            final ByteBuffer buffer = ByteBuffer.allocate(totalSize);

            for (int partNumber = 0; partNumber <= totalParts; partNumber++)
            {
                final byte[] bytes = lengthyResponseDataMap.get(partNumber);
                if (bytes == null)
                {
                    // When a part is missing, the map is not cleared, so the parts received so far
                    // stay in place.
                    throw new IllegalStateException("Missing part " + partNumber + " out of " + totalParts + " in multipart response.");
                }

                buffer.put(bytes);
            }

            lengthyResponseDataMap.clear();

            return buffer.array();
        }
    }

    public <T> void setHandlerData(final T data)
    {
        synchronized (this)
        {
            this.handlerData = data;
        }
    }

    @SuppressWarnings("unchecked")
    public <T> T getHandlerData()
    {
        synchronized (this)
        {
            return (T) handlerData;
        }
    }

    /**
     * Sends one request in this conversation. The id is 0 until the first response supplies one.
     */
    public void sendRequest(final RequestAppender requestAppender, final TransferHandler responseHandler) throws CJException
    {
        final CPT35ServiceCallback    callback  = createCallback(requestFactory, node, serviceId, responseHandler);
        // Because clone(null) is called first, the factory itself is not used for building this
        // buffer.
        final ASNBuffer               buffer    = requestFactory.clone(null).startRequestBuffer(conversationId, serviceId);
        requestAppender.append(buffer);
        final BACnetPTContainer       container = requestFactory.createContainer(buffer);
        requestFactory.send(node, container, callback);
    }

    /**
     * The callback is bound to this conversation, so every response updates and checks the same
     * state.
     */
    CPT35ServiceCallback createCallback(final RequestFactory requestFactory,
                                        final CoreNode node,
                                        final int serviceId,
                                        final TransferHandler handler)
    {
        return new CPT35ServiceCallback(requestFactory, node, serviceId, Conversation.this, handler);
    }
}
