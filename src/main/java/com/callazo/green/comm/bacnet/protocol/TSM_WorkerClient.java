/*
 * Runs the client side of a BACnet transaction state machine, where each worker carries one
 * outgoing request from IDLE through sending, optional segmenting, waiting and receiving a reply.
 * Each process method is called with the packet for the worker's current obs_state, or with null
 * when only a timer is to be checked. It asks a matching determine method to turn the packet into
 * an action enum value, then dispatches to an actOn handler that sends packets, starts or stops
 * the request or segment timer, updates counters and sets the next state. The counters, timers,
 * window values and SentAllSegments flag are inherited from TSM_Worker and shared by all handlers.
 * Two properties read once at class load switch on retrying after an abort and on the tickle
 * handling of a repeated final segment ACK.
 */
package com.callazo.green.comm.bacnet.protocol;

import com.callazo.green.comm.bacnet.BACnetProtocol;
import com.callazo.green.commbase.api.CommEnvironment;
import com.callazo.green.commbase.api.CommException;
import com.callazo.green.common.CJTrace;

/**
 * Client role of TSM_Worker: isClient returns true, the client states get full handlers, and the
 * two server-side process methods are left empty.
 */
public class TSM_WorkerClient extends TSM_Worker
{
    /**
     * Shared by every client worker; its on, general, detail and verbose flags gate each log call
     * below.
     */
    private static final CJTrace trace = new CJTrace(TSM_WorkerClient.class);

    ////////////////////////////////////////////////////
    // state transition actions taken in BTL table
    ////////////////////////////////////////////////////

    public enum ClientIdleActions
    {
        Null,	// just log and quit
        SendUnconfirmed, 		// state=IDLE, event=send-unconfirmed-req
        SendConfirmedUnsegmented, // state=IDLE, event=send-confirmed-req
        CannotSend,	// client formed bad message, so do what SERVER does if it gets a bad APDU
        /**
         * Chosen for a confirmed request too long for one APDU whose segment count stays within
         * the accepted maximum, when segmentation is supported.
         */
        SendConfirmedSegmented,
        /**
         * Set when a segmented complex ACK, or a segment ACK from the server, turns up while idle;
         * the handler answers it with an abort.
         */
        UnexpectedSegmentInfoReceived,
        UnexpectedPDUReceived,
    }  ;

    /**
     * Actions for SEGMENTED_REQUEST, where the client is still sending request segments and
     * waiting for segment ACKs.
     */
    public enum ClientSegmentedRequestActions
    {
        Null,	// just log and quit
        DuplicateACKReceived,
        DuplicateFinalACKReceived, // special case for j5 tickle mechanism
        /**
         * NewACKReceived is an in-window ACK while segments remain to send; FinalACKReceived is
         * the in-window ACK after the last one.
         */
        NewACKReceived,
        FinalACKReceived,
        Timeout,
        /**
         * FinalTimeout follows once SegmentRetryCount has reached Nretry with the segment timer
         * expired.
         */
        FinalTimeout,
        AbortPDUReceived,
        SimpleACKReceived,
        UnsegmentedComplexACKReceived,
        SegmentedComplexACKReceived,
        ErrorPDUReceived,
        RejectPDUReceived,
        UnexpectedPDUReceived,
        SendAbort,
    }  ;

    /**
     * Actions for AWAIT_CONFIRMATION, entered after the whole request has gone out; the three
     * timeout values come from determineClientTimeoutAction.
     */
    public enum ClientAwaitConfirmationActions
    {
        Null,	// just log and quit
        SimpleACKReceived,
        UnsegmentedComplexACKReceived,
        SegmentedComplexACKReceived,
        ErrorPDUReceived,
        RejectPDUReceived,
        AbortPDUReceived,
        /**
         * A segment ACK from the server in this state is handled as a duplicate and only restarts
         * the request timer.
         */
        SegmentACKReceived,
        UnexpectedPDUReceived,
        TimeoutUnsegmented,
        TimeoutSegmented,
        FinalTimeout,
        SendAbort,
    }  ;

    /**
     * Actions while receiving a segmented complex ACK, one segment at a time, in SEGMENTED_CONF.
     */
    public enum ClientSegmentedConfActions
    {
        Null, // just log and quit
        NewSegmentReceivedNoSpace,
        NewSegmentReceived,
        LastSegmentOfGroupReceived,
        LastSegmentOfComplexACKReceived,
        SegmentReceivedOutOfOrder,
        AbortPDUReceived,
        UnexpectedPDUReceived,
        Timeout,
        SendAbort,
        DuplicateSegmentReceived,
        /**
         * Chosen when DuplicateCount has reached Ndup; the client then re-ACKs its last in-order
         * segment and starts counting again.
         */
        TooManyDuplicateSegmentsReceived,
    }

    /**
     * Actions for SEGMENTED_REQUEST_RETRY, entered after an abort when retryRequestOnAbort is set;
     * Wait keeps the worker there until the segment timer runs out.
     */
    public enum ClientSegmentedRequestRetryActions
    {
        Null,	// just log and quit
        Timeout,
        SendConfirmedRequestRetry,
        Wait,
    }  ;

    // configuration switches; tickle_enable controls the J5 client tickling mechanism
    static final boolean retryRequestOnAbort = Boolean.parseBoolean(CommEnvironment.getProperty("bacnet.retry_on_abort", "false"));
    /**
     * Defaults to true when the property is absent; Boolean.parseBoolean yields true only for the
     * word true in any letter case, so any other value turns tickling off. retryRequestOnAbort
     * defaults to false the same way.
     */
    static final boolean j5TickleEnable = Boolean.parseBoolean(CommEnvironment.getProperty("bacnet.client.tickle_enable", "true"));

    /**
     * Copy of SentAllSegments taken when a final segment ACK is handled, so haveSentAllSegments
     * can still report true after a resend path clears SentAllSegments.
     */
    boolean savedSentAllSegments = false;

    /**
     * Sequence number of the segment ACK that moved the worker from SEGMENTED_REQUEST to
     * AWAIT_CONFIRMATION; a later out-of-window ACK with the same number counts as a repeated
     * final ACK when tickling is on.
     */
    int savedFinalSequenceNumber = 0;

    /**
     * Logs both switches once at class load when tracing is on.
     */
    static
    {
        if (trace.on)
        {
            trace.info("bacnet.retry_on_abort=" + retryRequestOnAbort);
            trace.info("bacnet.client.tickle_enable=" + j5TickleEnable);
        }
    }

    /**
     * With tickling on, the request counts as fully sent if either the live flag or the copy saved
     * at the final ACK is set, and the general trace marks the case where only the saved copy is
     * true. With tickling off only the live flag counts. determineClientSegmentedRequestAction
     * uses this to decide whether a reply may be accepted yet.
     */
    private boolean haveSentAllSegments()
    {
        if (j5TickleEnable)
        {
            if (!SentAllSegments && savedSentAllSegments && trace.general)   
                trace.info("New special case being handled by tickle mechanism: SentAllSegments: " + SentAllSegments + " savedSentAllSegments: " + savedSentAllSegments);
            return SentAllSegments || savedSentAllSegments; 
        }
        else
        {
            if (trace.verbose)
                trace.info("Tickle not enabled: SentAllSegments: " + SentAllSegments + " savedSentAllSegments: " + savedSentAllSegments);
            return SentAllSegments;
        }
    }

    protected TSM_WorkerClient()
    {
    }


    /**
     * Keys the worker on the request's destination address and invoke ID; the cast throws
     * ClassCastException if getDestinationAddress returns anything other than a BACnetAddress.
     */
    protected TSM_WorkerClient(BACnetProtocol port, BACnetPacket pkt)
    {
        super(port, pkt) ;
        currentKey = new BACnetPacket.PacketKey((BACnetAddress) pkt.getDestinationAddress(), pkt.getInvokeID());
    }

    protected boolean isClient()
    {
        return true;
    }

    /**
     * Entry point for a new outgoing packet: it is classified, remembered as the current request,
     * and dispatched to the send or abort handler for the chosen action.
     */
    protected void processIdle(BACnetPacket p) throws CommException
    {
        ClientIdleActions action;

        if (trace.detail)
        {
            trace.info("processClientIdle: Received outgoing packet. Worker="+getName());
        }

        action = determineClientIdleAction(p);

        // Set before dispatch because the timeout and retry paths later resend currentRequest, as
        // they are called with a null packet.
        currentRequest = p;

        switch (action)
        {
            // The request is not transmitted; ABORT_APDU_TOO_LONG goes only through
            // sendAbortToLocal.
            case CannotSend:
                // packet cannot be transmitted
                sendAbortToLocal(BACnetAbortException.ABORT_APDU_TOO_LONG, false,false, "Client formed a message too big to send out.");
                break;
            case SendConfirmedSegmented:
                actOnClientSendConfirmedSegmented(p);
                break;
            case SendConfirmedUnsegmented:
                if (trace.detail)
                    trace.info("Retries=[" + protocol.getClientRetries() + "]");
                actOnClientSendConfirmedUnsegmented(p);
                break;
            case SendUnconfirmed:
                actOnClientSendUnconfirmed(p);
                break;
            case UnexpectedPDUReceived:
                actOnClientUnexpectedPDUReceived(p);
                break;
            case UnexpectedSegmentInfoReceived:
                actOnClientUnexpectedSegmentInfoReceived(p);
                break;
            // Reached for a null packet, so the worker's thread is closed instead of waiting for
            // anything.
            case Null:
                // packet is NULL
                // can return to client now
                this.closeThread();
                break;
            default:
                trace.error("Received invalid action: " + action + " state: " + obs_state.getValue()) ;
        }
    }

    /**
     * Outgoing type 16 is sent unconfirmed. Outgoing type 0 is sent whole if its APDU length fits;
     * otherwise it is segmented only when the segment count stays within the accepted maximum and
     * segmentation is supported, else CannotSend. Example: a confirmed request too long for one
     * APDU whose segments would exceed the maximum gives CannotSend before segmentation support is
     * even checked. Any other packet is judged on its received fields.
     */
    ClientIdleActions determineClientIdleAction(BACnetPacket p)
    {
        ClientIdleActions action = ClientIdleActions.Null;

        if (trace.detail)
        {
            trace.info("determineClientIdleAction:") ;
        }

        // Test hook: value 1 forces CannotSend whatever the packet; values 2 to 5 drive the other
        // determine methods.
        if (myClientInvalidApduTest_s == 1)
        {
            System.out.println("Determine InvalidApdu Test.") ;
            return ClientIdleActions.CannotSend;
        }

        // Null here makes processIdle close the thread.
        if (p == null)
        {
            // not really expected if we have been launched as server
            return action;
        }

        // PDU types: 0 confirmed request, 16 unconfirmed request, 32 simple ACK,
        // 48 complex ACK, 80 error, 96 reject, 112 abort
        if (p.getPduType() == 16)
            action = ClientIdleActions.SendUnconfirmed;
        else if (p.getPduType() == 0)
        {
            // Checked first so a request that fits in one APDU is never segmented, even when
            // segmentation is supported.
            if (isAPDULengthTransmittable(p))
                action = ClientIdleActions.SendConfirmedUnsegmented;
            else
            {
                if (willExceedMaxSegmentsAccepted(p))
                    action = ClientIdleActions.CannotSend;
                else
                {
                    if (isSegmentationSupported(p))
                        action = ClientIdleActions.SendConfirmedSegmented;
                    else
                        action = ClientIdleActions.CannotSend;
                }
            }
        }
        else if ((p.receivedPduType == 48) && p.receivedSEG ||
                (receivedSegmentACK(p, true) && p.receivedSRV))//SegmentAck or SegmentError
        {
            // valid segmentation packet but not expected in this state
           action = ClientIdleActions.UnexpectedSegmentInfoReceived;
        }
        else
        {
            // any other type of packet received in this state is invalid
            action = ClientIdleActions.UnexpectedPDUReceived;
        }

        // A packet that is neither an outgoing request nor segment information ends as
        // UnexpectedPDUReceived, which sends an abort back.
        return action;
    }

    /**
     * Called with a null packet in AWAIT_CONFIRMATION. Returns Null until the request timer
     * reaches Tout, then retries while RetryCount is below Nretry, choosing the unsegmented or
     * segmented resend by whether currentRequest fits in one APDU. RetryCount grows in each
     * timeout handler, so with Nretry 3 retries happen at counts 0, 1 and 2 and the fourth expiry
     * gives FinalTimeout.
     */
    private ClientAwaitConfirmationActions determineClientTimeoutAction()
    {
        ClientAwaitConfirmationActions action = ClientAwaitConfirmationActions.Null;

        if (trace.detail)
            trace.info("determineClientTimeoutAction: Worker="+getName()) ;

        if (request_timer.elapsed() >= Tout)
        {
            if (RetryCount < Nretry)
            {
                // we can retry request as a new NPDU if no segmentation is used and as a new APDU
                //   if it was already segmented. Segmentation would mean the packet length
                //   exceeds the max-apdu-length-accepted
                if (isAPDULengthTransmittable(currentRequest))
                    action = ClientAwaitConfirmationActions.TimeoutUnsegmented;
                else
                    action = ClientAwaitConfirmationActions.TimeoutSegmented;
            }
            else
            {
                // network up but remote device does not respond
                action = ClientAwaitConfirmationActions.FinalTimeout;
            }
        }
        return action;
    }

    /**
     * Same pattern for SEGMENTED_REQUEST with the segment timer, Tseg and SegmentRetryCount.
     * actOnClientNewACKReceived resets SegmentRetryCount to 0 on each fresh ACK, so Nretry bounds
     * consecutive silent windows rather than the whole transfer.
     */
    private ClientSegmentedRequestActions determineClientTimeoutSegReqAction()
    {
        ClientSegmentedRequestActions action = ClientSegmentedRequestActions.Null;

        if (trace.detail)
        {
            trace.info("determineClientTimeoutSegReqAction: Worker="+getName()) ;
        }

        if (segment_timer.elapsed() >= Tseg)
        {
            if (SegmentRetryCount < Nretry)
                action = ClientSegmentedRequestActions.Timeout;
            else
                action = ClientSegmentedRequestActions.FinalTimeout;
        }
        return action;
    }

    /**
     * No retry count applies while receiving segments: the first time the segment timer reaches
     * Twait_for_seg gives Timeout, which actOnClientTimeout turns into an abort exception.
     */
    private ClientSegmentedConfActions determineClientTimeoutConfAction()
    {
        ClientSegmentedConfActions action = ClientSegmentedConfActions.Null;

        if (trace.detail)
        {
            trace.info("determineClientTimeoutConfAction: Worker="+getName()) ;
        }

        if (segment_timer.elapsed() >= Twait_for_seg)
            action = ClientSegmentedConfActions.Timeout;

        return action;
    }

    /**
     * Handles a reply, or a null timer tick, after the full request has been sent.
     */
    protected void processAwaitConfirmation(BACnetPacket p) throws CommException
    {
        ClientAwaitConfirmationActions action;

        if (trace.detail)
        {
            trace.info("processAwaitConfirmation: (client) Worker="+getName()) ;
        }

        action = determineClientAwaitConfirmationAction(p);

        switch (action)
        {
            // Abort and error share one handler, so a server abort here also stops the request
            // timer and is passed back as the response.
            case AbortPDUReceived:
            case ErrorPDUReceived:
                actOnClientErrorPDUReceived(p) ;
                break;
            case RejectPDUReceived:
                actOnClientRejectPDUReceived(p) ;
                break;
            case SimpleACKReceived:
                returnResponse(p);
                break;
            case UnsegmentedComplexACKReceived:
                // The drop leaves the worker in AWAIT_CONFIRMATION with the request timer still
                // running, so the later timeout checks decide what follows.
                if (   myClientDropComplexAckReceivedTest != null
                    && myClientDropComplexAckReceivedTest.timeToDrop(LastSequenceNum))
                {   // test support: drop the complex ack; effect server timeout
                    myClientDropComplexAckReceivedTest.drop();
                }
                else
                {
                    returnResponse(p);
                }
                break;
            // A segment ACK here is treated as a repeat of one already handled; see
            // actOnClientDuplicateACKReceived.
            case SegmentACKReceived:
                actOnClientDuplicateACKReceived(p);
                break;
            case SegmentedComplexACKReceived:
                actOnClientSegmentedComplexACKReceived(p);
                break;
            case UnexpectedPDUReceived:
                actOnClientUnexpectedPDUReceived(p) ;			
                break;
            case Null:
                // remain in same state
                break;
            // Timeouts arrive with a null packet, so the stored request is what gets resent.
            case TimeoutUnsegmented:
                actOnClientTimeoutUnsegmented(currentRequest);
                break;
            case TimeoutSegmented:
                actOnClientTimeoutSegmented(currentRequest);
                break;
            case FinalTimeout:
                actOnClientFinalTimeout() ;
                break;
            case SendAbort:
                actOnClientSendAbort(p);
                break;
            default:
                trace.error("Worker: "+ getName() +" Received invalid action: " + obs_state.getValue()) ;
        }
    }

    /**
     * A null packet means a timer tick and goes to the timeout check. Received packets are matched
     * by type in a fixed order. A segmented complex ACK is accepted only when it starts at
     * sequence number 0 and this device can take segmented messages; any other number, or no
     * segmented support, is treated as unexpected and aborts the transaction.
     */
    ClientAwaitConfirmationActions determineClientAwaitConfirmationAction(BACnetPacket p)
    {
        ClientAwaitConfirmationActions action = ClientAwaitConfirmationActions.Null;

        if (trace.detail)
        {
            trace.info("determineClientAwaitConfirmationAction: Worker="+getName()) ;
        }

        if (p == null)
        {
            // timeout
            action = determineClientTimeoutAction();
            return action;
        }

        if (p.receivedPduType == 32)
            action = ClientAwaitConfirmationActions.SimpleACKReceived;
        else if (p.receivedPduType== 48)
        {
            if (p.receivedSEG)
            {
                // segmented ACK
                // sequence number should always start at zero unless there is an out of order transmission
                if (p.receivedSequenceNo == 0)
                {
                    // start a segmented response
                    if (canDeviceReceiveSegmentedMessages())
                        action = ClientAwaitConfirmationActions.SegmentedComplexACKReceived;
                    else
                        action = ClientAwaitConfirmationActions.UnexpectedPDUReceived; // model as invalid APDU
                }
                else
                {
                    // out of order - not supported
                    action = ClientAwaitConfirmationActions.UnexpectedPDUReceived;
                }
            }
            else
            {
                // An unsegmented complex ACK is the whole reply and is returned as it stands.
                action = ClientAwaitConfirmationActions.UnsegmentedComplexACKReceived;
            }
        }
        else if (p.receivedPduType == 80)
            action = ClientAwaitConfirmationActions.ErrorPDUReceived;
        else if (p.receivedPduType == 96)
            action = ClientAwaitConfirmationActions.RejectPDUReceived;
        else if ((p.receivedPduType == 112) && p.receivedSRV)
            action = ClientAwaitConfirmationActions.AbortPDUReceived;
        else if (receivedSegmentACK(p, true) && p.receivedSRV)
            action = ClientAwaitConfirmationActions.SegmentACKReceived;
        else if(p.receivedPduType == 0)
        {//ignore a conf request while in this state
            // An incoming confirmed request leaves the action Null, so the worker stays in
            // AWAIT_CONFIRMATION with its timer running.
            if (trace.general)
                trace.info("While in AWAIT_CONFIRMATION, received a CONF_REQ, ignoring incoming request.");
        }
        else
        {
            // Unknown packet type.
            // An outgoing abort is passed on to the server.
            if (p.getPduType() == 112)
            {
                // Only a packet whose getPduType is 112 gets here with an action; anything else
                // matching none of the checks stays Null and is ignored.
                action = ClientAwaitConfirmationActions.SendAbort;
            }
        }
        return action;
    }

    /**
     * Drives receipt of a segmented reply, one segment or timer tick per call.
     */
    protected void processSegmentedConf(BACnetPacket p) throws CommException
    {
        ClientSegmentedConfActions action;

        if (trace.detail)
        {
            trace.info("processSegmentedConf: Worker="+getName()) ;
        }

        action = determineClientSegmentedConfAction(p);

        switch (action)
        {
            case AbortPDUReceived:
                actOnClientAbortPDUReceived(p);
                break;
            case LastSegmentOfComplexACKReceived:
                actOnClientLastSegmentOfComplexACKReceived(p);
                break;
            case LastSegmentOfGroupReceived:
                actOnClientLastSegmentOfGroupReceived(p);
                break;
            case NewSegmentReceived:
                actOnClientNewSegmentReceived(p);
                break;
            case NewSegmentReceivedNoSpace:
                actOnClientNewSegmentReceivedNoSpace(p);
                break;
            case SegmentReceivedOutOfOrder:
                actOnClientSegmentReceivedOutOfOrder(p);
                break;
            case DuplicateSegmentReceived:
                actOnClientDuplicateSegmentReceived(p);
                break;
            case TooManyDuplicateSegmentsReceived:
                actOnClientTooManyDuplicateSegmentsReceived(p);
                break;
            case SendAbort:
                actOnClientSendAbort(p);
                break;
            case Timeout:
                actOnClientTimeout();
                break;
            case UnexpectedPDUReceived: 
                actOnClientUnexpectedPDUReceived(p); 
                break;
            case Null: 
                break;
            default:
                trace.error("processSegmentedConf: Unexpected Action: " + action);
        }
    }

    /**
     * Sequence numbers wrap at 256: with LastSequenceNum 255 the next expected number is (255 + 1)
     * % 256 = 0. An in-order segment ends a group when it equals InitialSequenceNum +
     * ActualWindowSize modulo 256. Example: after segment 0, with both counters at 0 and window 4,
     * segments 1, 2 and 3 give NewSegmentReceived and segment 4 gives LastSegmentOfGroupReceived.
     * A segment with MOR false ends the whole reply.
     */
    ClientSegmentedConfActions determineClientSegmentedConfAction(BACnetPacket p)
    {
        ClientSegmentedConfActions action = ClientSegmentedConfActions.Null;

        int receivedsn;

        if (trace.detail)
        {
            trace.info("determineClientSegmentedConfAction: Worker="+getName()) ;
        }

        // Test hooks 2 and 3 force an unexpected PDU or a full buffer before the packet is looked
        // at.
        if (myClientInvalidApduTest_s == 2)
        {
            System.out.println("InvalidApdu Test 2.");
            return ClientSegmentedConfActions.UnexpectedPDUReceived;
        }

        if (myClientInvalidApduTest_s == 3)
        {
            System.out.println("InvalidApdu Test 3.");
            return ClientSegmentedConfActions.NewSegmentReceivedNoSpace;
        }

        if (p == null)
        {
            // timeout
            action = determineClientTimeoutConfAction() ;
            return action;
        }

        // Masked to 0..255 so a sign-extended byte compares correctly with the modulo-256
        // counters.
        receivedsn = p.receivedSequenceNo & 0xff;

        if (p.receivedPduType == 48)
        {
            if (p.receivedSEG)
            {
                // valid segmentation packet - could be new segment, last segment, or duplicate segment

                if (receivedsn == (LastSequenceNum + 1) % 256)
                {
                    // Space is checked before the window position, so a full buffer aborts even on
                    // the last segment.
                    if (cannotSaveSegment(p))
                        action = ClientSegmentedConfActions.NewSegmentReceivedNoSpace;
                    else
                    {
                        if (p.receivedMOR)
                        {
                            // there are more segments
                            if (receivedsn == (InitialSequenceNum + ActualWindowSize) % 256)
                            {
                                // the expected upper end of the window
                                action = ClientSegmentedConfActions.LastSegmentOfGroupReceived;
                            }
                            else
                                // still inside the window
                                action = ClientSegmentedConfActions.NewSegmentReceived;
                        }
                        else
                        {
                            // MOR is false
                            action = ClientSegmentedConfActions.LastSegmentOfComplexACKReceived;
                        }
                    }
                }
                else if (DuplicateInWindow(receivedsn, (InitialSequenceNum+1)%256, LastSequenceNum))
                {
                    // if in window
                    if (DuplicateCount == Ndup)
                        action = ClientSegmentedConfActions.TooManyDuplicateSegmentsReceived;
                    else
                        action = ClientSegmentedConfActions.DuplicateSegmentReceived;
                }
                else
                {
                    // not equal to last received +1, so must be out of sequence
                    action = ClientSegmentedConfActions.SegmentReceivedOutOfOrder;
                }
            }
            else
            {
                // not a segment
                // can't be ACKs while uploading segments - not expected
                action = ClientSegmentedConfActions.UnexpectedPDUReceived;
            }

        }
        else if ((p.receivedPduType == 112) && p.receivedSRV)
            action = ClientSegmentedConfActions.AbortPDUReceived;
        else if ((p.receivedPduType == 32) ||
                (p.receivedPduType == 80) || (p.receivedPduType == 96) ||
                (receivedSegmentACK(p, true) && p.receivedSRV))
        {
            // other ACK packets not expected in segmented conf
            action = ClientSegmentedConfActions.UnexpectedPDUReceived;
        }
        else
        {
            // Unknown packet type.
            // An outgoing abort is passed on to the server.
            if (p.getPduType() == 112)
                action = ClientSegmentedConfActions.SendAbort;
        }

        // A received abort needs its SRV flag set; simple ACK, error, reject and server segment
        // ACKs are all unexpected while a segmented reply is arriving.
        return action;
    }

    /**
     * Server-only state; a client worker ignores any packet routed here.
     */
    protected void processSegmentedResponse(BACnetPacket pkt) throws CommException
    {
    }

    protected void processAwaitResponse(BACnetPacket pkt) throws CommException
    {
    }

    /**
     * Handles segment ACKs, replies and timer ticks while request segments are still being sent.
     */
    protected void processSegmentedRequest(BACnetPacket p) throws CommException
    {
        ClientSegmentedRequestActions action;

        if (trace.detail)
        {
            trace.info("processSegmentedRequest: (client) Worker="+getName()) ;
        }

        action = determineClientSegmentedRequestAction(p);

        switch (action)
        {
            case AbortPDUReceived:
                actOnClientAbortPDUReceived(p);
                break;
            // The tickle case runs the same handler as a normal final ACK.
            case DuplicateFinalACKReceived:
                actOnClientFinalDuplicateACKReceived(p);
                break;
            case DuplicateACKReceived:
                actOnClientDuplicateACKReceived(p);
                break;
            case ErrorPDUReceived:
                actOnClientErrorPDUReceived(p);
                break;
            case FinalACKReceived:
                actOnClientFinalACKReceived(p);
                break;
            case FinalTimeout:
                actOnClientFinalTimeout();
                break;
            case NewACKReceived:
                actOnClientNewACKReceived(p);
                break;
            case RejectPDUReceived:
                actOnClientRejectPDUReceived(p);
                break;
            case SegmentedComplexACKReceived:
                actOnClientSegmentedComplexACKReceived(p);
                break;
            case SendAbort:
                actOnClientSendAbort(p);
                break;
            case SimpleACKReceived:
                actOnClientSimpleACKReceived(p);
                break;
            case Timeout:
                actOnClientTimeout();
                break;
            case UnexpectedPDUReceived:
                actOnClientUnexpectedPDUReceived(p);
                break;
            case UnsegmentedComplexACKReceived:
                actOnClientUnsegmentedComplexACKReceived(p);
                break;
            // The action is Null when a packet matches no rule, or the segment timer has not yet
            // reached Tseg.
            case Null:
                if (trace.detail)
                    trace.info("Null action handled.");
                    break;
            default:
                trace.error("processSegmentedRequest: Unexpected Action="+action+"Worker="+getName());
        }
    }

    protected void processSegmentedRequestRetry(BACnetPacket p) throws CommException
    {	// wait for the segment timer before sending the request again
        ClientSegmentedRequestRetryActions action;

        if (trace.detail)
        {
            trace.info("processSegmentedRequestRetry: (client) Worker="+getName()) ;
        }

        // Any incoming packet leaves the action at Wait, so only an expired segment timer can move
        // the worker on.
        action = determineClientSegmentedRequestRetryAction(p);

        switch (action)
        {
            case Wait: // segment timer has not elapsed yet
                if (trace.verbose)
                    trace.info("processSegmentedRequestRetry - WAIT");
                break;
            case SendConfirmedRequestRetry:
                if (trace.verbose)
                    trace.info("processSegmentedRequestRetry - SendConfirmedRequestRetry " + RetryCount);
                // Restarts the whole segmented send from segment 0; that method increments
                // RetryCount because the state is SEGMENTED_REQUEST_RETRY.
                actOnClientSendConfirmedSegmented(currentRequest);
                return;
            case Timeout:
                if (trace.verbose)
                    trace.info("processSegmentedRequestRetry - Timeout");
                // Reached once RetryCount has reached Nretry; actOnClientTimeout throws a TSM
                // timeout abort from this state.
                actOnClientTimeout();
                break;
            case Null:
                if (trace.detail)
                    trace.info("Null action handled.");
                break;
            default:
                trace.error("processSegmentedRequest: Unexpected Action="+action+"Worker="+getName());
        }
    }

    /**
     * Classifies in three passes and returns as soon as one gives a non-Null action: segment ACKs,
     * aborts and acceptable replies first, then error and reject, then out-of-order segments and
     * outgoing aborts. Except for reject, which is always taken, replies are accepted only once
     * haveSentAllSegments is true; an error, complex ACK or simple ACK arriving earlier is
     * unexpected and aborts the transaction.
     */
    ClientSegmentedRequestActions determineClientSegmentedRequestAction(BACnetPacket p)
    {
        if (trace.detail)
        {
            trace.info("determineClientSegmentedRequestAction: Worker="+getName()) ;
        }

        ClientSegmentedRequestActions action = ClientSegmentedRequestActions.Null;

        // Test hooks 4 and 5 force an unexpected PDU or a final timeout.
        if (myClientInvalidApduTest_s == 4)
        {
            System.out.println("Determining InvalidApdu Test.");
            return ClientSegmentedRequestActions.UnexpectedPDUReceived;
        }

        if (myClientInvalidApduTest_s == 5)
        {
            System.out.println("Determining InvalidApdu Test.");
            return ClientSegmentedRequestActions.FinalTimeout;
        }

        if (p == null)
        {
            // timeout
            action = determineClientTimeoutSegReqAction() ;
            return action;
        }

        // segment ACKs are checked first
        if (receivedSegmentACK(p, true) && p.receivedSRV)
        {
            // An ACK inside the window last sent moves the transfer on: NewACK if segments remain,
            // FinalACK if not.
            if (InWindow(p.receivedSequenceNo, InitialSequenceNum))
            {
                if (stillHaveSegmentsToSend(p))
                    action = ClientSegmentedRequestActions.NewACKReceived;
                else
                    action = ClientSegmentedRequestActions.FinalACKReceived;
            }
            else
            {
                // An out-of-window ACK is normally a duplicate that only restarts the segment
                // timer. With tickling on, one that repeats the number saved at an earlier final
                // ACK, after all segments were sent, is handled as a final ACK again.
                if (j5TickleEnable &&
                    (savedSentAllSegments && (p.receivedSequenceNo == savedFinalSequenceNumber)) )
                {
                    if (trace.general)
                        trace.info("j5TickleEnable check: " + p.receivedSequenceNo + " " + savedFinalSequenceNumber);
                    action = ClientSegmentedRequestActions.DuplicateFinalACKReceived;
                }
                else
                    action = ClientSegmentedRequestActions.DuplicateACKReceived;
            }
        }
        else if ((p.receivedPduType == 112) && p.receivedSRV)
            action = ClientSegmentedRequestActions.AbortPDUReceived;
        else if ((p.receivedPduType == 32) && haveSentAllSegments())
            action = ClientSegmentedRequestActions.SimpleACKReceived;
        else if (p.receivedPduType == 48)
        {
            if (p.receivedSEG)
            {
                // segmented packets valid in this state if we are looking for first segment of an out of order
                //   response - sequence number 0
                if ((p.receivedSequenceNo == 0) && canDeviceReceiveSegmentedMessages() && haveSentAllSegments())
                {
                    action = ClientSegmentedRequestActions.SegmentedComplexACKReceived;
                }
            }
            else if (haveSentAllSegments())
            {
                // a complex but unsegmented ACK
                action = ClientSegmentedRequestActions.UnsegmentedComplexACKReceived;
            }
        }

        // Early return keeps the error and reject rules from overriding a match found above.
        if (action != ClientSegmentedRequestActions.Null)
        {
            // got one of the above, so return it now instead of checking other possibilites
            return action;
        }

        // else, check for error and reject PDUs
        if ((p.receivedPduType == 80)&& haveSentAllSegments())
            action = ClientSegmentedRequestActions.ErrorPDUReceived;
        else if (p.receivedPduType == 96)
            action = ClientSegmentedRequestActions.RejectPDUReceived;
        else if (((p.receivedPduType == 80) ||
                (p.receivedPduType == 96) ||
                (p.receivedPduType == 48) ||
                (p.receivedPduType == 32)) && !haveSentAllSegments())
        {
            // response arrived before all segments were sent
            action = ClientSegmentedRequestActions.UnexpectedPDUReceived;
        }

        // A segment numbered above 0 falls through both passes when all segments were sent, and is
        // caught as out of order below.
        if (action != ClientSegmentedRequestActions.Null)
        {
            // got one of the above
            return action;
        }

        // else, check for unexpected packets
        if ((p.receivedPduType == 48) && p.receivedSEG && (p.receivedSequenceNo != 0))
        {
            // Out of order segment received
            action = ClientSegmentedRequestActions.UnexpectedPDUReceived;
        }
        else if (p.getPduType() == 112)
            action = ClientSegmentedRequestActions.SendAbort;
        return action;
    }

    /**
     * Unlike the other timeout checks this starts at Wait, and it bounds retries with RetryCount,
     * which grows each time the request is restarted from the retry state. Example: with Nretry 3
     * and RetryCount 3, the expired timer gives Timeout.
     */
    ClientSegmentedRequestRetryActions determineClientTimeoutSegReqRetryAction()
    {
        ClientSegmentedRequestRetryActions action = ClientSegmentedRequestRetryActions.Wait;

        if (trace.detail)
            trace.info("determineClientTimeoutSegReqRetryAction: Worker="+getName()) ;

        if (segment_timer.elapsed() >= Tseg)
        {
            if (RetryCount < Nretry)
                action = ClientSegmentedRequestRetryActions.SendConfirmedRequestRetry;
            else
                action = ClientSegmentedRequestRetryActions.Timeout;
        }

        return action;
    }

    /**
     * A null packet consults the segment timer; every received packet, abort or not, gives Wait.
     */
    ClientSegmentedRequestRetryActions determineClientSegmentedRequestRetryAction(BACnetPacket p)
    {
        if (trace.detail)
        {
            trace.info("determineClientSegmentedRequestRetryAction: Worker="+getName()) ;
        }

        ClientSegmentedRequestRetryActions action = ClientSegmentedRequestRetryActions.Wait;

        if (p == null)
        {
            action = determineClientTimeoutSegReqRetryAction() ;
            return action;
        }

        // incoming packets, including aborts from the server, keep us waiting
        if (p.receivedPduType == 112 && p.receivedSRV)
            return ClientSegmentedRequestRetryActions.Wait;

        return action;
    }

    /**
     * Starts a segmented send at segment 0 from IDLE or from SEGMENTED_REQUEST_RETRY; the branches
     * differ only in that RetryCount stays 0 for a fresh request and is incremented for a retry.
     * In any other state nothing is sent.
     */
    void actOnClientSendConfirmedSegmented(BACnetPacket p) throws CommException
    {
        if (trace.detail)
            trace.info("actOnClientSendConfirmedSegmented: Worker="+getName());

        if (obs_state.getValue() == WorkerStates.IDLE)
        {
            // reset segmentation booleans
            SentAllSegments = false;
            RetryCount = 0;
            SegmentRetryCount = 0;
            InitialSequenceNum = 0;
            // Segment state is reset before setWindowSizes and sendFirstSegment, so each attempt
            // begins with SentAllSegments false and the window starting at 0.
            p.segmented_message = true;

            setWindowSizes() ;

            sendFirstSegment(p) ;
            // The state moves before the timer starts, so the next tick or segment ACK is judged
            // by the SEGMENTED_REQUEST rules.
            obs_state.setValue(WorkerStates.SEGMENTED_REQUEST);

            startSegmentTimer();
        }
        else if (obs_state.getValue() == WorkerStates.SEGMENTED_REQUEST_RETRY)
        {
            RetryCount++;
            // reset segmentation booleans
            SentAllSegments = false;
            SegmentRetryCount = 0;
            InitialSequenceNum = 0;
            p.segmented_message = true;

            setWindowSizes();

            sendFirstSegment(p) ;
            obs_state.setValue(WorkerStates.SEGMENTED_REQUEST);

            startSegmentTimer();
        }
    }

    /**
     * No state change or timer: nothing is awaited after an unconfirmed request, so control goes
     * back to the client right after sending.
     */
    private void actOnClientSendUnconfirmed(BACnetPacket p)
    {
        if (trace.detail)
        {
            trace.info("actOnClientSendUnconfirmed: Worker="+getName());
        }

        sendRequest(p, false);
        // and back to client
        returnToClient();
    }

    /**
     * Only acts from IDLE; the request goes out whole and the reply is then awaited under the
     * request timer.
     */
    private void actOnClientSendConfirmedUnsegmented(BACnetPacket p) throws CommException
    {
        if (trace.detail)
        {
            trace.info("actOnClientSendConfirmedUnsegmented: Worker="+getName());
        }

        if (obs_state.getValue() == WorkerStates.IDLE)
        {
            // start a new transaction
            if (trace.verbose)
                trace.info("Preparing to send: invoke id="+(p.getInvokeID()&0xff));
            SentAllSegments = true;  // need this so tickle mechanism works
            p.setNotSegmented();
            // A fresh transaction starts with no retries counted; actOnClientTimeoutUnsegmented
            // adds to this.
            RetryCount = 0;
            sendRequest(p, true);
            obs_state.setValue(WorkerStates.AWAIT_CONFIRMATION);

            // start response timer
            startRequestTimer();
        }
    }

    /**
     * From IDLE only an abort goes to the server. From AWAIT_CONFIRMATION, SEGMENTED_CONF or
     * SEGMENTED_REQUEST the segment timer is stopped, the server is aborted and the local caller
     * is told as well. returnToClient runs in every state, including any other, where it is the
     * only step.
     */
    private void actOnClientUnexpectedPDUReceived(BACnetPacket p) throws CommException
    {
        if (trace.on)
            trace.error("actOnClientUnexpectedPDUReceived Worker="+getName());

        if (obs_state.getValue() == WorkerStates.IDLE)
        {
            if (trace.on)
            {
                trace.error("In client IDLE, sending INVALID_APDU_IN_THIS_STATE");
            }
            sendAbortResponse(p, BACnetAbortException.ABORT_INVALID_APDU_IN_THIS_STATE, false);
        }
        else if ((obs_state.getValue() == WorkerStates.AWAIT_CONFIRMATION) ||
                (obs_state.getValue() == WorkerStates.SEGMENTED_CONF) ||
                (obs_state.getValue() == WorkerStates.SEGMENTED_REQUEST))
        {
            stopSegmentTimer();
            if (trace.on)
                trace.error("In client "+obs_state.getValue()+", sending INVALID_APDU_IN_THIS_STATE");

            sendAbortResponse(p, BACnetAbortException.ABORT_INVALID_APDU_IN_THIS_STATE, false);

            // let the client know
            sendAbortToLocal(BACnetAbortException.ABORT_INVALID_APDU_IN_THIS_STATE, false, false, "Message received from server which was unexpected.");
        }

        returnToClient();
    }

    /**
     * Called only from IDLE: an abort goes to the server and control returns, with nothing
     * reported locally.
     */
    private void actOnClientUnexpectedSegmentInfoReceived(BACnetPacket p) throws CommException
    {
        if (trace.on)
            trace.error("actOnClientUnexpectedSegmentInfoReceived Worker="+getName());

        stopSegmentTimer();
        sendAbortResponse(p, BACnetAbortException.ABORT_INVALID_APDU_IN_THIS_STATE, false);

        returnToClient();
    }

    /**
     * Resends a request too long for one APDU as a new segmented transfer from segment 0, back in
     * SEGMENTED_REQUEST under the segment timer. RetryCount rises while SegmentRetryCount restarts
     * at 0, so each retry gets its own full set of segment retries.
     */
    private void actOnClientTimeoutSegmented(BACnetPacket p) throws CommException
    {
        if (trace.detail)
            trace.info("actOnClientTimeoutSegmented: Worker="+getName());

        if (obs_state.getValue() == WorkerStates.AWAIT_CONFIRMATION) {
            stopRequestTimer();
            RetryCount++;
            SegmentRetryCount = 0;
            SentAllSegments = false;
            InitialSequenceNum = 0;
            // Window of 1 until a segment ACK from the server supplies its own window size in
            // actOnClientNewACKReceived.
            ActualWindowSize = 1;

            sendSegmentedRequest(p, true, (byte) 0);
            obs_state.setValue(WorkerStates.SEGMENTED_REQUEST);
            startSegmentTimer();
        }
    }

    /**
     * Resends the same packet and stays in AWAIT_CONFIRMATION with a restarted request timer,
     * counting the retry both in RetryCount and in the protocol's statistics.
     */
    private void actOnClientTimeoutUnsegmented(BACnetPacket p) throws CommException
    {
        if (trace.detail)
            trace.info("actOnClientTimeoutUnsegmented: Worker="+getName());

        if (obs_state.getValue() == WorkerStates.AWAIT_CONFIRMATION)
        {
            // try sending again
            request_timer.clear();
            RetryCount++;
            sendRequest(p, true);
            obs_state.setValue(WorkerStates.AWAIT_CONFIRMATION);
            if (trace.general)
                trace.info("Retry " + RetryCount + " for request " + BACnetDebug.tsConfServiceChoice(p.getServiceChoice()));
            protocol.getStatGroup().updateRetries();

            startRequestTimer() ;
        }
    }

    /**
     * Stops whichever timer the state uses and passes the abort back as the response. From
     * SEGMENTED_REQUEST with retryRequestOnAbort set, it instead waits in SEGMENTED_REQUEST_RETRY
     * on a fresh segment timer, after which processSegmentedRequestRetry restarts the whole
     * request. In any other state the error is logged but the abort is still returned.
     */
    void actOnClientAbortPDUReceived(BACnetPacket p) throws CommException
    {
        if (trace.detail)
            trace.info("actOnClientAbortPDUReceived:");

        switch(obs_state.getValue())
        {
            case AWAIT_CONFIRMATION:
                stopRequestTimer();
                break;
            case SEGMENTED_CONF:
                stopSegmentTimer();
                break;
            case SEGMENTED_REQUEST:
                stopSegmentTimer();
                if (retryRequestOnAbort)
                {
                    if (trace.on)
                        trace.info("actOnClientAbortPDUReceived - new retry attempt.");
                    obs_state.setValue(WorkerStates.SEGMENTED_REQUEST_RETRY);
                    startSegmentTimer();
                    return;
                }
                break;
            default:
                if (trace.on)
                {
                    trace.error("actOnClientAbortPDUReceived: Invalid state received="+obs_state.getValue());
                }
        }
        returnResponse(p);
    }

    /**
     * Acts only in AWAIT_CONFIRMATION or SEGMENTED_REQUEST; in any other state the error packet is
     * ignored.
     */
    private void actOnClientErrorPDUReceived(BACnetPacket p)
    {
        if (trace.detail)
            trace.info("actOnClientErrorPDUReceived: Worker="+getName());

        if ((obs_state.getValue() == WorkerStates.AWAIT_CONFIRMATION) ||
                (obs_state.getValue() == WorkerStates.SEGMENTED_REQUEST))
        {
            stopRequestTimer();
            returnResponse(p);
        }
    }

    /**
     * Puts the worker back in IDLE and reports ABORT_TSM_TIMEOUT locally; nothing is sent to the
     * server. The two branches differ only in the timer they stop and the message text.
     */
    private void actOnClientFinalTimeout() throws BACnetException
    {
        if (trace.detail)
            trace.info("actOnClientFinalTimeout: Worker="+getName()+" InvokeId: "+currentRequest.getInvokeID());

        if (obs_state.getValue() == WorkerStates.AWAIT_CONFIRMATION) {
            stopRequestTimer();
            obs_state.setValue(WorkerStates.IDLE);
            sendAbortToLocal(BACnetAbortException.ABORT_TSM_TIMEOUT, false, false, "Final Timeout received.");
        }
        else if (obs_state.getValue() == WorkerStates.SEGMENTED_REQUEST)
        {
            stopSegmentTimer();
            obs_state.setValue(WorkerStates.IDLE);
            sendAbortToLocal(BACnetAbortException.ABORT_TSM_TIMEOUT, false, false, "Final Segment Timeout received.");
        }
    }

    /**
     * Same handling as an error PDU: stop the request timer and return the reject as the response,
     * only in the two states listed.
     */
    private void actOnClientRejectPDUReceived(BACnetPacket p)
    {
        if (trace.detail)
            trace.info("actOnClientRejectPDUReceived: Worker="+getName());

        if ((obs_state.getValue() == WorkerStates.AWAIT_CONFIRMATION) ||
                (obs_state.getValue() == WorkerStates.SEGMENTED_REQUEST))
        {
            stopRequestTimer();
            returnResponse(p);
        }
    }

    /**
     * Takes segment 0 of a segmented reply: saves it, sets the window from the size the server
     * offered through computeActualWindowSize, ACKs segment 0 and sets both counters to 0, so the
     * next expected segment is 1. The two state branches differ only in which timer is stopped;
     * SEGMENTED_REQUEST covers a reply that comes after all segments were sent but before the
     * final segment ACK.
     */
    private void actOnClientSegmentedComplexACKReceived(BACnetPacket p) throws CommException
    {
        if (trace.detail)
            trace.info("actOnClientSegmentedComplexACKReceived: Worker="+getName());

        if (   myClientDropComplexAckReceivedTest != null
            && myClientDropComplexAckReceivedTest.timeToDrop(LastSequenceNum))
        {   // test support: drop the ack; will get duplicate segment later
            myClientDropComplexAckReceivedTest.drop();
        }
        else if (obs_state.getValue() == WorkerStates.AWAIT_CONFIRMATION)
        {
            saveSegment(p);
            stopRequestTimer();
            // The agreed window sets where each group ends in determineClientSegmentedConfAction.
            ActualWindowSize = computeActualWindowSize(p.receivedWindowSize);
            sendSegmentACK(p, false, false, 0, ActualWindowSize);
            // save sequence numbers
            LastSequenceNum = 0;
            InitialSequenceNum = 0;
            // reset duplicate count
            DuplicateCount = 0;

            // now in SEGMENTED_CONF state so set it and start timer
            obs_state.setValue(WorkerStates.SEGMENTED_CONF);
            startSegmentTimer();
        }
        else if (obs_state.getValue() == WorkerStates.SEGMENTED_REQUEST)
        {
            stopSegmentTimer();
            saveSegment(p);
            ActualWindowSize = computeActualWindowSize(p.receivedWindowSize);
            sendSegmentACK(p, false, false, 0, ActualWindowSize);

            // save sequence numbers
            LastSequenceNum = 0;
            InitialSequenceNum = 0;
            // reset duplicate count
            DuplicateCount = 0;
            // now in SEGMENTED_CONF state so set it and start timer

            obs_state.setValue(WorkerStates.SEGMENTED_CONF);
            startSegmentTimer() ;
        }
    }

    /**
     * Sends the outgoing abort, with no reply awaited, stops the running timer and goes to IDLE;
     * nothing is reported locally.
     */
    private void actOnClientSendAbort(BACnetPacket p)
    {
        if (trace.detail)
            trace.info("actOnClientSendAbort: Worker="+getName());

        if (obs_state.getValue() == WorkerStates.AWAIT_CONFIRMATION) {
            stopRequestTimer() ;
            sendRequest(p, false);
            obs_state.setValue(WorkerStates.IDLE);
        }
        else if ((obs_state.getValue() == WorkerStates.SEGMENTED_CONF) ||
                (obs_state.getValue() == WorkerStates.SEGMENTED_REQUEST))
        {
            stopSegmentTimer() ;
            sendRequest(p, false);
            obs_state.setValue(WorkerStates.IDLE);
        }
    }

    /**
     * Acts only in AWAIT_CONFIRMATION or SEGMENTED_REQUEST, returning the simple ACK as the
     * response.
     */
    private void actOnClientSimpleACKReceived(BACnetPacket p)
    {
        if (trace.detail)
            trace.info("actOnClientSimpleACKReceived: Worker="+getName());

        if ((obs_state.getValue() == WorkerStates.AWAIT_CONFIRMATION) ||
                (obs_state.getValue() == WorkerStates.SEGMENTED_REQUEST)) {
            stopRequestTimer() ;
            returnResponse(p);
        }
    }

    /**
     * The test drop leaves the state and timers untouched, so the transaction later times out.
     */
    private void actOnClientUnsegmentedComplexACKReceived(BACnetPacket p)
    {
        if (trace.detail)
            trace.info("actOnClientUnsegmentedComplexACKReceived: Worker="+getName());

        if (   myClientDropComplexAckReceivedTest != null
            && myClientDropComplexAckReceivedTest.timeToDrop(LastSequenceNum))
        {   // test support: drop the complex ack
            myClientDropComplexAckReceivedTest.drop();
        }
        else if (
                (obs_state.getValue() == WorkerStates.AWAIT_CONFIRMATION) ||
                        (obs_state.getValue() == WorkerStates.SEGMENTED_REQUEST))
        {
            stopRequestTimer() ;
            returnResponse(p);
        }
    }

    /**
     * Shared timeout for three states. SEGMENTED_CONF and SEGMENTED_REQUEST_RETRY end the
     * transaction by going to IDLE and throwing an abort exception out of the process method.
     * SEGMENTED_REQUEST instead resends the current window from InitialSequenceNum and counts a
     * segment retry.
     */
    void actOnClientTimeout() throws CommException
    {
        if (trace.detail)
            trace.info("actOnClientTimeout: Worker="+getName());

        if (obs_state.getValue() == WorkerStates.SEGMENTED_CONF) {
            stopSegmentTimer();
            obs_state.setValue(WorkerStates.IDLE);
            throw new BACnetAbortException(BACnetAbortException.ABORT_TSM_TIMEOUT, "Segmented Conf Timeout received.");
        }
        if (obs_state.getValue() == WorkerStates.SEGMENTED_REQUEST)
        {
            SegmentRetryCount++;
            // The window is resent from its start, since no ACK has come for any of it.
            FillWindow(currentRequest, InitialSequenceNum);
            startSegmentTimer();
        }
        else if (obs_state.getValue() == WorkerStates.SEGMENTED_REQUEST_RETRY)
        {
            stopSegmentTimer();
            stopRequestTimer();
            obs_state.setValue(WorkerStates.IDLE);
            throw new BACnetAbortException(BACnetAbortException.ABORT_TSM_TIMEOUT, "Segmented Request Retry Timeout received.");
        }
    }

    /**
     * The segment's content is not kept; the timer is restarted and the duplicate counted, so
     * determineClientSegmentedConfAction can switch to a re-ACK after Ndup of them.
     */
    private void actOnClientDuplicateSegmentReceived(BACnetPacket p) throws CommException
    {
        if (trace.detail)
            trace.info("actOnClientDuplicateSegmentReceived: Worker="+getName());

        if (obs_state.getValue() == WorkerStates.SEGMENTED_CONF)
        {
            startSegmentTimer();  // reset timer
            DuplicateCount++;  // simply account for this duplicate
        }
    }

    /**
     * Sends a segment ACK for the last in-order segment held, with the first flag true as in the
     * out-of-order case, and starts counting duplicates again from 0.
     */
    private void actOnClientTooManyDuplicateSegmentsReceived(BACnetPacket p) throws CommException
    {
        if (trace.detail)
            trace.info("actOnClientTooManyDuplicateSegmentsReceived: Worker="+getName());

        if (obs_state.getValue() == WorkerStates.SEGMENTED_CONF)
        {
            // send segment ACK for the last segment received
            sendSegmentACK(p, true, false, LastSequenceNum, ActualWindowSize);
            startSegmentTimer(); // reset timer
            DuplicateCount = 0;
        }
    }

    /**
     * Moves the window start to the last in-order segment, so the next expected number is still
     * LastSequenceNum + 1, then ACKs LastSequenceNum. Example: with segments 0 to 5 held, segment
     * 8 arriving gives InitialSequenceNum 5, an ACK for 5, and a new group end at 5 +
     * ActualWindowSize.
     */
    private void actOnClientSegmentReceivedOutOfOrder(BACnetPacket p) throws CommException
    {
        if (trace.detail)
            trace.info("actOnClientSegmentedReceivedOutOfOrder: Worker="+getName());

        if (obs_state.getValue() == WorkerStates.SEGMENTED_CONF)
        {
            InitialSequenceNum = LastSequenceNum;
            DuplicateCount = 0;

            sendSegmentACK(p, true, false, LastSequenceNum, ActualWindowSize);

            // reset timer
            startSegmentTimer();
        }
    }

    /**
     * The segment is not saved; ABORT_BUFFER_OVERFLOW goes both to the server and to the local
     * caller, and the worker returns to IDLE.
     */
    private void actOnClientNewSegmentReceivedNoSpace(BACnetPacket p) throws CommException
    {
        if (trace.detail)
            trace.info("actOnClientNewSegmentReceivedNoSpace:");

        if (obs_state.getValue() == WorkerStates.SEGMENTED_CONF)
        {
            stopSegmentTimer();

            //drop packet and abort
            sendAbortResponse(p, BACnetAbortException.ABORT_BUFFER_OVERFLOW, false);
            obs_state.setValue(WorkerStates.IDLE);

            // then let the client know that it just got nothing
            sendAbortToLocal(BACnetAbortException.ABORT_BUFFER_OVERFLOW, false, false, "Incoming packet too big for space remaining.");
        }
    }

    /**
     * Saves an in-order segment inside the window without ACKing it; the ACK waits for the last
     * segment of the group. The test hook is checked against the number this segment would take.
     */
    private void actOnClientNewSegmentReceived(BACnetPacket p) throws CommException
    {
        if (trace.detail)
            trace.info("actOnClientNewSegmentReceived: Worker="+getName());

        if (obs_state.getValue() == WorkerStates.SEGMENTED_CONF)
        {
            if (   myClientDropSegmentTest != null
                && myClientDropSegmentTest.timeToDrop(LastSequenceNum + 1))
            { // test support: drop the segment
                myClientDropSegmentTest.drop();
            }
            else
            {
                // increment sequence number and save received information
                saveSegment(p);
                // Wraps at 256 so a long reply keeps matching the modulo check in
                // determineClientSegmentedConfAction.
                LastSequenceNum = (LastSequenceNum + 1) % 256;

                // restart the segment timer
                startSegmentTimer();
                sendReplyPostponed(p);
            }
        }
    }

    /**
     * Saves the segment, moves both counters to it so the next window starts there, and ACKs it.
     * Example: with window 4 and InitialSequenceNum 0, segment 4 is saved, both counters become 4,
     * and segments 5 to 8 form the next group.
     */
    private void actOnClientLastSegmentOfGroupReceived(BACnetPacket p) throws CommException
    {
        if (trace.detail)
            trace.info("actOnClientLastSegmentOfGroupReceived: Worker="+getName());

        if (obs_state.getValue() == WorkerStates.SEGMENTED_CONF)
        {
            if (   myClientDropSegmentTest != null
                && myClientDropSegmentTest.timeToDrop(LastSequenceNum + 1))
            { // test support: drop the segment
                myClientDropSegmentTest.drop();
            }
            else
            {
                // increment sequence number and save information
                saveSegment(p);
                LastSequenceNum = (LastSequenceNum + 1) % 256;
                InitialSequenceNum = LastSequenceNum;

                DuplicateCount = 0;
                // send segment ACK
                sendSegmentACK(p, false, false, LastSequenceNum, ActualWindowSize);
                // reset timer
                startSegmentTimer();
            }
        }
    }

    /**
     * Final segment: after ACKing it, assembleSegments joins all saved segments into one packet,
     * which is returned as the reply.
     */
    private void actOnClientLastSegmentOfComplexACKReceived(BACnetPacket p) throws CommException
    {
        if (trace.detail)
            trace.info("actOnClientLastSegmentOfComplexACKReceived: Worker="+getName());

        if (obs_state.getValue() == WorkerStates.SEGMENTED_CONF) {
            stopSegmentTimer() ;
            // increment sequence number and save information
            saveSegment(p);
            LastSequenceNum = (LastSequenceNum + 1) % 256;
            InitialSequenceNum = LastSequenceNum;
            // send segment ACK
            sendSegmentACK(p, false, false, LastSequenceNum, ActualWindowSize);

            BACnetPacket bigPacket = assembleSegments();
            returnResponse(bigPacket) ;
        }
    }

    /**
     * The server ACKs the last segment it holds, so the next window starts just after it with the
     * window size the server sent, and FillWindow is called with that start. Example: an ACK for
     * 255 gives InitialSequenceNum 0 through the modulo.
     */
    private void actOnClientNewACKReceived(BACnetPacket p) throws CommException
    {
        if (trace.detail)
            trace.info("actOnClientNewACKReceived: Worker="+getName());

        int receivedSequenceNo = p.receivedSequenceNo & 0xff;

        if (obs_state.getValue() == WorkerStates.SEGMENTED_REQUEST) {
            // Update Initial Sequence Number
            InitialSequenceNum = (receivedSequenceNo + 1) % 256;
            // Update Actual Window Size
            ActualWindowSize = p.receivedWindowSize & 0xff;
            SegmentRetryCount = 0;
            FillWindow(currentRequest, InitialSequenceNum);
            startSegmentTimer();
        }
    }

    /**
     * Saves the ACK's sequence number and the SentAllSegments flag for the tickle check, then
     * waits for the reply in AWAIT_CONFIRMATION under the request timer.
     */
    private void actOnClientFinalACKReceived(BACnetPacket p) throws CommException
    {
        if (trace.detail)
            trace.info("actOnClientFinalACKReceived: Worker="+getName());

        if (obs_state.getValue() == WorkerStates.SEGMENTED_REQUEST) 
        {
            stopSegmentTimer();
            savedFinalSequenceNumber = p.receivedSequenceNo;
            savedSentAllSegments = SentAllSegments;
            obs_state.setValue(WorkerStates.AWAIT_CONFIRMATION);
            startRequestTimer();
        }
    }

    // handle special 'tickle' case involving a duplicate final segack
    void actOnClientFinalDuplicateACKReceived(BACnetPacket p) throws CommException
    {
        if (trace.detail)
        {
            trace.info("actOnClientDuplicateFinalACKReceived: Worker=" + getName());
        }
        // Reuses the final-ACK handler, which acts only in SEGMENTED_REQUEST and records this
        // ACK's number again.
        actOnClientFinalACKReceived(p);
    }

    // handle duplicate SegACKs
    void actOnClientDuplicateACKReceived(BACnetPacket p) throws CommException
    {
        if (trace.detail)
        {
            trace.info("actOnClientDuplicateACKReceived: Worker=" + getName() + " state: " + obs_state.getValue());
        }

        // A repeated segment ACK here restarts the request timer, so a server that keeps sending
        // its final ACK postpones the final timeout.
        if (obs_state.getValue() == WorkerStates.AWAIT_CONFIRMATION)
        {
            if (trace.general)
                trace.info("In AWAIT_CONFIRMATION: Discarding duplicate SegmentACK, extending request timer.  (tickle)");
            //discard packet and extend the request timer
            startRequestTimer();
        }

        if (obs_state.getValue() == WorkerStates.SEGMENTED_REQUEST)
        {
            if (trace.detail)
                trace.info("Discarding duplicate SegmentACK");
            //discard packet and extend the segment timer
            startSegmentTimer();
        }
    }

    /**
     * Standalone check printing which of three equality forms hold for fixed values; with 127,
     * 126, 5 and 128 it prints Equal 1 and Equal 2, while Equal 3 compares against 126 + 5 = 131
     * and prints nothing.
     */
    public static void main(String[] args)
    {   // interactive test of the sequence number comparisons

        int LastSequenceNum = 127;
        int InitialSequenceNum = 126;
        int ActualWindowSize = 5;
        int receivedSequenceNo = 128;

        if (receivedSequenceNo == LastSequenceNum + 1)
            System.out.println("Equal 1");

        if (receivedSequenceNo == (LastSequenceNum + 1) % 256)
            System.out.println("Equal 2");

        // Here only the window size is wrapped, not the sum, so this form differs from the
        // group-end check in determineClientSegmentedConfAction.
        if (receivedSequenceNo == InitialSequenceNum + (ActualWindowSize % 256))
            System.out.println("Equal 3");
    }
}
