/*
 * Processes each response to a CPT35 transfer request. It decodes a fixed header from the ASN
 * buffer carried in the service request's BACnet container, then routes on the header's result
 * code to the TransferHandler's success or failure path, or sends a follow-up request. It shares a
 * Conversation with the request side. The conversation ID is adopted from the first response, and
 * multi-part chunks build up there until the device marks the data complete. The "still working"
 * case and incomplete multi-part replies pass this same callback to the next request, so the
 * exchange keeps cycling through serviceCompleted. It also serves as the TransferData that
 * handlers use to reach the node, factory, session and conversation.
 */
package com.callazo.green.core.field.gen5.transfer;

import com.callazo.green.comm.bacnet.protocol.ASNBuffer;
import com.callazo.green.comm.bacnet.service.BACnetContainer;
import com.callazo.green.commbase.api.CommException;
import com.callazo.green.common.CJException;
import com.callazo.green.common.service.CJServiceCallback;
import com.callazo.green.common.service.CJServiceRequest;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.field.FieldDataSession;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CPT35ServiceCallback implements CJServiceCallback, TransferData
{
    private static final Logger          LOGGER = LoggerFactory.getLogger(CPT35ServiceCallback.class);
    private final RequestFactory         requestFactory;
    private final CoreNode               node;
    private final int                    serviceId;
    private final Conversation           conversation;
    private final TransferHandler        handler;

    public CPT35ServiceCallback(final RequestFactory requestFactory,
                                final CoreNode node,
                                final int serviceId,
                                final Conversation conversation,
                                final TransferHandler handler)
    {
        this.requestFactory = requestFactory;
        this.node           = node;
        this.serviceId      = serviceId;
        this.conversation   = conversation;
        this.handler        = handler;
    }

    @Override
    public void serviceCompleted(final CJServiceRequest serviceRequest)
    {
        if (serviceRequest.failed())
        {
            serviceRequest.setResultFailure(serviceRequest.getResultFailure());
            return;
        }

        // The request arguments are expected to be a BACnetContainer whose buffer is an ASNBuffer;
        // both casts rely on that.
        final BACnetContainer container = (BACnetContainer) serviceRequest.getArgs();
        final ASNBuffer       buffer    = (ASNBuffer)       container.getBuffer();

        try
        {
            // A null header means decoding stopped early. For a bad version or conversation ID,
            // readHeader has already recorded the failure.
            final Header header = readHeader(buffer, serviceRequest);
            if (header == null)
                return;

            switch (header.resultCode)
            {
                case 0: // failure
                    handleFailure(buffer, serviceRequest);
                    break;

                case 1: // success
                    handler.handleSuccess(buffer, this);
                    break;

                case 2: // still working
                    handleStillWorking(serviceRequest, header.conversationId);
                    break;

                case 3: // multi-part response
                    handleMultiPartResponse(buffer, serviceRequest, header.conversationId);
                    break;

                default:
                    break;
            }
        }
        catch (CoreDataSession.ZombieException ignored)
        {
            // No need for any log message.
        }
        catch (Throwable t)
        {
            LOGGER.error("Error processing response", t);
            serviceRequest.setResultFailure(new CJException("Error processing response", t));
        }
    }

    private Header readHeader(final ASNBuffer buffer, final CJServiceRequest serviceRequest) throws CommException
    {
        // The header sits inside opening/closing tag 102, and its fields must be decoded in tag
        // order 10, 11, 13, 14, 15. Reading out of order would misparse the rest of the buffer.
        buffer.decodeOpen(102);

        final int version = buffer.decodeUnsigned(10);
        if (version != 1)
        {
            serviceRequest.setResultFailure(new CJException("Bad version: " + version));
            return null;
        }

        final int conversationId = buffer.decodeUnsigned(11);

        // An ID of zero means none has been set yet. For example, with the ID at 0 and a response
        // carrying 7, the ID becomes 7; a later response carrying 8 then fails with "Expecting 7
        // but was 8".
        if (conversation.getId() == 0)
        {
            conversation.setId(conversationId);
        }
        else if (conversation.getId() != conversationId)
        {
            serviceRequest.setResultFailure(new CJException("Wrong Conversation ID. Expecting " + conversation.getId() + " but was " + conversationId));
            return null;
        }

        // This local shadows the field, so the comparison below is response value against the
        // expected one.
        final int serviceId = buffer.decodeUnsigned(13);
        if (serviceId != this.serviceId)
        {
            LOGGER.error("Error during transfer. Expected service " + this.serviceId + " but received " + serviceId);
            return null;
        }

        final int serviceVersion = buffer.decodeUnsigned(14);
        final int resultCode     = buffer.decodeUnsigned(15);

        buffer.decodeClose(102);

        return new Header(conversationId, serviceId, serviceVersion, resultCode);
    }

    private void handleStillWorking(final CJServiceRequest serviceRequest, final int conversationId)
    {
        try
        {
            // Passing this callback means the reply to the poll comes back into serviceCompleted
            // with the same conversation and handler.
            requestFactory.sendAreYouFinishedNowRequest(node, conversationId, this);
        }
        catch (CJException e)
        {
            LOGGER.error("Failed to respond to 'still working'.", e);
            serviceRequest.setResultFailure(new CJException("Failed to respond to 'still working'.", e));
        }
    }

    private void handleMultiPartResponse(final ASNBuffer           buffer,
                                         final CJServiceRequest    serviceRequest,
                                         final int                 conversationId) throws Exception
    {
        // The multi-part block has its own result code under tag 23. Any value other than 1 is
        // routed to the failure handler.
        final int resultCode = buffer.decodeUnsigned(23);
        if (resultCode == 1)
        {
            final int partNumber = buffer.decodeInteger(24);
            // The tag-25 value is read and discarded only to advance the buffer to tag 26.
            buffer.decodeInteger(25);
            final boolean isComplete   = buffer.decodeBoolean(26);
            final int postHeaderSize   = buffer.decodeUnsigned(27);

            final byte[] bufferData = buffer.getData();
            // This rejects a declared size the data array cannot hold. For example, 120 declared
            // with 100 bytes available fails here instead of overrunning the copy.
            if (postHeaderSize < 0 || postHeaderSize > bufferData.length)
            {
                serviceRequest.setResultFailure(new CJException("Bad multi-part data size: " + postHeaderSize + " with " + bufferData.length + " bytes available"));
                return;
            }

            final byte[] data       = new byte[postHeaderSize];

            // The part is the first postHeaderSize bytes of the array returned by getData.
            System.arraycopy(bufferData, 0, data, 0, data.length);

            // Parts are keyed by part number, so a repeated number replaces the earlier bytes for
            // that part.
            conversation.addLengthyResponseData(partNumber, data);

            if (!isComplete)
            {
                handleStillWorking(serviceRequest, conversationId);
            }
            else
            {
                // All data received and combined. Proceed as normal success.

                final ASNBuffer combinedBuffer = new ASNBuffer(conversation.combineAndClearMultipartData());
                // The combined buffer joins parts 0 through the highest part number in order. The
                // handler sees it exactly as if it were a single success response.
                handler.handleSuccess(combinedBuffer, this);
            }
        }
        else
        {
            handleFailure(buffer, serviceRequest);
        }
    }

    private void handleFailure(final ASNBuffer buffer, final CJServiceRequest serviceRequest)
    {
        try
        {
            // The handler reports failure text through the consumer, which becomes the request's
            // failure. An exception thrown by the handler becomes an "Internal error" failure
            // instead.
            handler.handleFailure(buffer, this, message -> serviceRequest.setResultFailure(new CJException(message)));
        }
        catch (Exception e)
        {
            serviceRequest.setResultFailure(new CJException("Internal error: " + e.getMessage()));
        }
    }


    @Override
    public CoreNode getNode()
    {
        return node;
    }

    @Override
    public RequestFactory getRequestFactory()
    {
        return requestFactory;
    }

    @Override
    public FieldDataSession getFieldDataSession()
    {
        // The session is looked up through the factory's field access on each call rather than
        // held.
        return requestFactory.getFieldAccess().getFieldDataSession();
    }

    @Override
    public Conversation getConversation()
    {
        return conversation;
    }

    /**
     * Holds the decoded header fields. Only resultCode and conversationId drive processing; the
     * other fields appear only in toString.
     */
    private static class Header
    {
        public final int serviceId;
        public final int serviceVersion;
        public final int resultCode;
        public final int conversationId;

        public Header(final int conversationId,
                      final int serviceId,
                      final int serviceVersion,
                      final int resultCode)
        {
            this.conversationId    = conversationId;
            this.serviceId         = serviceId;
            this.serviceVersion    = serviceVersion;
            this.resultCode        = resultCode;
        }

        @Override
        public String toString()
        {
            return "serviceId=" + serviceId +
                    ", serviceVersion=" + serviceVersion +
                    ", resultCode=" + resultCode +
                    ", conversationId=" + conversationId;
        }
    }
}
