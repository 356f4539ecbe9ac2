/*
 * Runs the server half of a BACnet transaction state machine for one worker. Each process method
 * is called with the current packet, or with null so that timers can be checked. It asks its
 * matching determine method to classify the packet into an enum action, then dispatches to an
 * actOn handler. The handler sends replies, updates the sequence counters and timers inherited
 * from TSM_Worker, and moves obs_state between IDLE, SEGMENTED_REQUEST, AWAIT_RESPONSE,
 * SEGMENTED_RESPONSE and WAIT_FOR_IDLE. After a simple or unsegmented complex ack, the j5 settings
 * decide whether the worker lingers in WAIT_FOR_IDLE to resend the saved ack when the client
 * repeats its request.
 */
package com.callazo.green.comm.bacnet.protocol;

import com.callazo.green.comm.bacnet.BACnetProtocol;
import com.callazo.green.commbase.api.CommEnvironment;
import com.callazo.green.commbase.api.CommException;
import com.callazo.green.common.CJTrace;

/**
 * Server side transaction state machine. We are initially in IDLE waiting for a packet.
 * This is the normal case when the client sends a request to us from the other side of
 * the client/server connection.
 */
public class TSM_WorkerServer extends TSM_Worker {
    private static final CJTrace trace = new CJTrace(TSM_WorkerServer.class);
    /**
     * True for any value of the developer system property other than the exact string "false",
     * including when it is set to "true". When true, determineServerAwaitResponseAction never
     * reports a response timeout.
     */
    private static final boolean developerMode = System.getProperty("developer", "false").equals("false") ? false : true;
    /**
     * Caps how often this worker resends a saved ack or a saved final segment ack before giving
     * up. The default is 2.
     */
    static final int j5TickleRetries = CommEnvironment.getIntProperty("bacnet.server.tickle_retries", 2);
    /**
     * Selects the post-ack behaviour. 0 skips WAIT_FOR_IDLE. 1 and 2 pick the alternate duplicate
     * handlers. Values below 4 set WAIT_FOR_IDLE directly after an ack, and 4 goes through
     * returnToWaitForIdleState. It is not final because the static block may rewrite it.
     */
    static int j5WaitOnIdle = CommEnvironment.getIntProperty("bacnet.server.wait_on_idle", 4);
    /**
     * Per-worker counter shared by the await-response tickle path and
     * actOnServerDuplicateRetryReceived. Increments from either path count against the same
     * j5TickleRetries limit.
     */
    private int j5RetryCount = 0;


    /**
     * Clone of the last simple or unsegmented complex ack this worker sent. The duplicate-retry
     * handlers resend it. It stays null until such an ack is sent, and the segmented response path
     * never sets it.
     */
    private BACnetPacket savedAck = null;

    static {
        // Values above 4 are forced to 0. For example, a setting of 7 turns off WAIT_FOR_IDLE
        // entirely instead of being treated like 4.
        if (j5WaitOnIdle > 4) {
            j5WaitOnIdle = 0;
        }
        if (trace.on) {
            trace.info("-Ddeveloper" + developerMode);
            trace.info("bacnet.server.tickle_retries=" + j5TickleRetries);
            trace.info("bacnet.server.j5WaitOnIdle=" + j5WaitOnIdle);
        }
    }

    /**
     * Initiate a new instance of TSM_WorkerServer
     *
     * @param protocol the protocol
     * @param pkt      the packet that started this transaction
     */
    protected TSM_WorkerServer(BACnetProtocol protocol, BACnetPacket pkt) {
        super(protocol, pkt);
        // Stores a key built from the triggering packet's source as this worker's currentKey.
        currentKey = pkt.createFromSource();
    }

    /**
     * Returning false marks this worker as the server side for code in TSM_Worker that branches on
     * it.
     */
    protected boolean isClient() {
        return false;
    }


    /**
     * Actions of Server in Idle State
     */
    public enum ServerIdleActions {Null, UnconfirmedReceived, ConfirmedBroadcastReceived, ConfirmedUnsegmentedReceived, ConfirmedSegmentedReceivedNotSupported, ConfirmedSegmentedReceived, AbortPDUReceived, UnexpectedPDUReceived, ConfirmedSegmentedReceivedWindowSizeOutOfRange}

    /**
     * Actions of Server in Segmented Request State
     */
    public enum ServerSegmentedRequestActions {Null, NewSegmentReceived, LastSegmentOfGroupReceived, LastSegmentOfMessageReceived, SegmentReceivedOutOfOrder, AbortPDUReceived, UnexpectedPDUReceived, Timeout, SendAbort, DuplicateSegmentReceived, TooManyDuplicateSegmentsReceived}

    /**
     * Actions of Server in Await Response State
     */
    public enum ServerAwaitResponseActions {Null, SendSimpleACK, SendUnsegmentedComplexACK, CannotSendSegmentedComplexACK, SendSegmentedComplexACK, SendErrorPDU, SendAbort, SendReject, AbortPDUReceived, DuplicateRequestReceived, DuplicateSegmentReceived, UnexpectedPDUReceived, Timeout}

    /**
     * Actions of Server in Segmented Response State
     */
    public enum ServerSegmentedResponseActions {Null, DuplicateACKReceived, NewACKReceived, FinalACKReceived, Timeout, FinalTimeout, AbortPDUReceived, UnexpectedPDUReceived, SendAbort}

    /**
     * Outcomes while in WAIT_FOR_IDLE, the state entered after an ack when j5WaitOnIdle is
     * nonzero.
     */
    public enum ServerWaitForIdleActions {Null, Timeout, AbortPDUReceived, DuplicateRequestReceived, SendAbort}

    /**
     * State Machine of Server in Idle State
     */
    protected void processIdle(BACnetPacket p) throws CommException {
        traceAction("processServerIdle: Received incoming packet", p);
        // A null packet classifies as Null, which closes this worker's thread in actOnServerNull
        // while the state is IDLE.
        ServerIdleActions action = determineServerIdleAction(p);

        switch (action) {
            case AbortPDUReceived:
                actOnServerAbortPDUReceived(p);
                break;
            case ConfirmedBroadcastReceived:
                actOnServerConfirmedBroadcastReceived(p);
                break;
            case ConfirmedSegmentedReceived:
                actOnServerConfirmedSegmentedReceived(p);
                break;
            case ConfirmedSegmentedReceivedWindowSizeOutOfRange:
                actOnServerConfirmedSegmentedReceivedWindowSizeOutOfRange(p);
                break;
            case ConfirmedSegmentedReceivedNotSupported:
                actOnServerConfirmedSegmentedReceivedNotSupported(p);
                break;
            case ConfirmedUnsegmentedReceived:
                actOnServerConfirmedUnsegmentedReceived(p);
                break;
            // Null covers null packets, acks from a server peer, and any received type not
            // matched. In IDLE each of these ends the worker.
            case Null:
                actOnServerNull(p);
                break;
            case UnconfirmedReceived:
                actOnServerUnconfirmedReceived(p);
                break;
            case UnexpectedPDUReceived:
                actOnServerUnexpectedPDUReceived(p);
                break;
            default:
                traceAction(" processServerIdle: No Action Found.  Ignoring Packet.", p);
                break;
        }
    }

    /**
     * State Machine of Server in Idle State
     */
    ServerIdleActions determineServerIdleAction(BACnetPacket p) {
        ServerIdleActions action = ServerIdleActions.Null;
        traceAction("determineServerIdleAction", p);

        // The inherited test switch myServerInvalidApduTest_s, when set to 1, forces an
        // unexpected-PDU outcome. It prints to stdout and is checked before the null test, so it
        // fires even when the packet is null.
        if (myServerInvalidApduTest_s == 1) {
            System.out.println("Determining InvalidApdu Test.");
            return ServerIdleActions.UnexpectedPDUReceived;
        }

        if (p == null)
            return action;

        // Received type 16 maps to an unconfirmed request and type 0 to a confirmed request. A
        // confirmed request that arrived by multicast or broadcast is set aside and never
        // answered.
        if (p.receivedPduType == 16) {
            action = ServerIdleActions.UnconfirmedReceived;
        } else if (p.receivedPduType == 0) {
            if (p.isReceivedMulticast() || p.isReceivedBroadcast())
                action = ServerIdleActions.ConfirmedBroadcastReceived;
            else {
                if (p.receivedSEG) {
                    if (canDeviceReceiveSegmentedMessages()) {
                        // A segmented request must open with sequence number 0. Any later number
                        // in IDLE means the first segment was missed, so it is treated as
                        // unexpected.
                        if (p.receivedSequenceNo == 0) {
                            // Only window sizes 1 through 127 are accepted. For example, 0 or 128
                            // yields the window-size-out-of-range abort.
                            if (p.receivedWindowSize > 0 && p.receivedWindowSize <= 127)
                                action = ServerIdleActions.ConfirmedSegmentedReceived;
                            else
                                action = ServerIdleActions.ConfirmedSegmentedReceivedWindowSizeOutOfRange;
                        } else
                            action = ServerIdleActions.UnexpectedPDUReceived;
                    } else {
                        action = ServerIdleActions.ConfirmedSegmentedReceivedNotSupported;
                    }
                } else if (!p.receivedSEG)
                    action = ServerIdleActions.ConfirmedUnsegmentedReceived;
            }
        }
        // Request types settle the result here. Abort and segment-ack checks below run only when
        // nothing above matched.
        if (action != ServerIdleActions.Null)
            return action;

        if (p.receivedPduType == 112) {
            action = ServerIdleActions.AbortPDUReceived;
        } else if (receivedSegmentACK(p, true)) {
            // A segment ack whose SRV flag is set leaves the action at Null. A segment ack with
            // SRV clear is unexpected.
            if (p.receivedSRV == true)
                ; // Ignore
            else
                action = ServerIdleActions.UnexpectedPDUReceived;
        }
        return action;
    }

    /**
     * State Machine of Server in Await Response State
     */
    protected void processAwaitResponse(BACnetPacket p) throws CommException {
        traceAction("processAwaitResponse", p);

        // The determine call also covers the null-packet case. That is how the request timer
        // expiring in this state becomes the Timeout action.
        ServerAwaitResponseActions action = determineServerAwaitResponseAction(p);
        switch (action) {
            case AbortPDUReceived:
                actOnServerAbortPDUReceived(p);
                break;
            case CannotSendSegmentedComplexACK:
                actOnServerCannotSendSegmentedComplexACK(p);
                break;
            case DuplicateRequestReceived:
                actOnServerDuplicateRequestReceived(p);
                break;
            case DuplicateSegmentReceived:
                actOnServerDuplicateSegmentReceived(p);
                break;
            case SendAbort:
                actOnServerSendAbort(p);
                break;
            case SendErrorPDU:
                actOnServerSendErrorPDU(p);
                break;
            case SendReject:
                actOnServerSendReject(p);
                break;
            case SendSegmentedComplexACK:
                actOnServerSendSegmentedComplexACK(p);
                break;
            case SendSimpleACK:
                actOnServerSendSimpleACK(p);
                break;
            case SendUnsegmentedComplexACK:
                actOnServerSendUnsegmentedComplexACK(p);
                break;
            case Timeout:
                // Timeout may send a tickle and stay in AWAIT_RESPONSE rather than abort; see
                // actOnAwaitResponseServerTimeout.
                actOnAwaitResponseServerTimeout();
                break;
            case UnexpectedPDUReceived:
                actOnServerUnexpectedPDUReceived(p);
                break;
            default:
                actOnServerNull(p);
                break;
        }
    }

    /**
     * State Machine of Server in Await Response State
     */
    ServerAwaitResponseActions determineServerAwaitResponseAction(BACnetPacket p) {
        ServerAwaitResponseActions action = ServerAwaitResponseActions.Null;
        traceAction("determineServerAwaitResponseAction");

        // Test switch values 2 and 5 override normal classification. Value 5 reports Timeout
        // purely from the request timer, ignoring the packet.
        if (myServerInvalidApduTest_s == 2) {
            System.out.println("Determining InvalidApdu Test.");
            return ServerAwaitResponseActions.UnexpectedPDUReceived;
        }

        if (myServerInvalidApduTest_s == 5) {
            System.out.println("Determining Response Timeout Test.");
            if (request_timer.elapsed() > Tout)
                return ServerAwaitResponseActions.Timeout;
            return action;
        }

        if (p == null) {
            // With requestTimerDisabled set, a null poll never times out, so the worker waits in
            // AWAIT_RESPONSE indefinitely.
            if (requestTimerDisabled) {
                if (trace.detail)
                    trace.info("Not checking timeout while in AWAIT_RESPONSE for worker: " + getName());
                return action;
            }
            // The time check applies only when no packet arrived. In developer mode the elapsed
            // time is ignored.
            if (request_timer.elapsed() > Tout && !developerMode) {
                if (trace.on)
                    trace.error("Server Response Timeout.  Tout=" + Tout);
                action = ServerAwaitResponseActions.Timeout;
            }
            return action;
        }

        // Branches testing getPduType classify the local reply being handed down for sending. The
        // later branches test receivedPduType and describe packets that came from the peer.
        if (p.getPduType() == 32) {
            action = ServerAwaitResponseActions.SendSimpleACK;
        } else if (p.getPduType() == 48) {
            // A complex ack that fits one APDU goes out unsegmented. Otherwise it is segmented
            // only if this device can transmit segments, the request carried receivedSA, the
            // client's accepted segment limit is high enough, and enough segments are allowed.
            // Failing any of these yields CannotSendSegmentedComplexACK.
            if (isAPDULengthTransmittable(p))
                action = ServerAwaitResponseActions.SendUnsegmentedComplexACK;
            else if (canDeviceTransmitSegmentedMessages() && currentRequest.receivedSA && !isClientMaxSegAcceptedToLowToTransmit(p) &&
                    !isNumSegTransmitLessThanTotalRequired(p)) {
                action = ServerAwaitResponseActions.SendSegmentedComplexACK;
            } else
                action = ServerAwaitResponseActions.CannotSendSegmentedComplexACK;
        } else if (p.getPduType() == 80)
            action = ServerAwaitResponseActions.SendErrorPDU;
        else if (p.getPduType() == 112)
            action = ServerAwaitResponseActions.SendAbort;
        else if (p.getPduType() == 96) {
            action = ServerAwaitResponseActions.SendReject;
        } else if (receivedSegmentACK(p, true) && !p.isFromServer()) {
            action = ServerAwaitResponseActions.UnexpectedPDUReceived;
        } else if (p.receivedPduType == 112) {
            // An abort with SRV set is left as Null. Only aborts with SRV clear end the
            // transaction.
            if (!p.receivedSRV) {
                action = ServerAwaitResponseActions.AbortPDUReceived;
            }
        } else if (p.receivedPduType == 0) {
            if (p.receivedSEG)
                action = ServerAwaitResponseActions.DuplicateSegmentReceived;
            else
                action = ServerAwaitResponseActions.DuplicateRequestReceived;
        }
        return action;
    }

    /**
     * State Machine of Server in Segmented Request State
     */
    protected void processSegmentedRequest(BACnetPacket p) throws CommException {
        traceAction("processSegmentedRequest: (server) Determining action required", p);

        // A null packet here is a poll for the segment timer, which becomes Timeout once
        // Twait_for_seg has passed.
        ServerSegmentedRequestActions action = determineServerSegmentedRequestAction(p);
        switch (action) {
            case AbortPDUReceived:
                actOnServerAbortPDUReceived(p);
                break;
            case LastSegmentOfGroupReceived:
                actOnServerLastSegmentOfGroupReceived(p);
                break;
            case LastSegmentOfMessageReceived:
                actOnServerLastSegmentOfMessageReceived(p);
                break;
            case NewSegmentReceived:
                actOnServerNewSegmentReceived(p);
                break;
            case Null:
                actOnServerNull(p);
                break;
            case SegmentReceivedOutOfOrder:
                actOnServerSegmentReceivedOutOfOrder(p);
                break;
            case DuplicateSegmentReceived:
                actOnServerDuplicateSegmentReceived(p);
                break;
            case TooManyDuplicateSegmentsReceived:
                actOnServerTooManyDuplicateSegmentsReceived(p);
                break;
            case SendAbort:
                actOnServerSendAbort(p);
                break;
            case Timeout:
                actOnSegmentedRequestServerTimeout();
                break;
            case UnexpectedPDUReceived:
                actOnServerUnexpectedPDUReceived(p);
                break;
            default:
                traceAction("processSegmentedRequest: No Action Found.  Ignoring Packet.", p);
                break;
        }
    }

    /**
     * Left empty on the server side, so a packet routed here has no effect.
     */
    protected void processSegmentedConf(BACnetPacket p) throws CommException {
        // N/A
    }

    protected void processAwaitConfirmation(BACnetPacket p) throws CommException {
        // N/A
    }

    /**
     * State Machine of Server in Segmented Request State
     */
    ServerSegmentedRequestActions determineServerSegmentedRequestAction(BACnetPacket p) {
        ServerSegmentedRequestActions action = ServerSegmentedRequestActions.Null;
        traceAction("determineServerSegmentedRequestAction", p);

        // Test switch value 3 forces an unexpected-PDU result for this state, even for a null
        // packet.
        if (myServerInvalidApduTest_s == 3) {
            System.out.println("Determining InvalidApdu Test.");
            return ServerSegmentedRequestActions.UnexpectedPDUReceived;
        }

        if (p == null) {
            // Unlike the other states, this timeout has no retry count. The handler goes straight
            // back to IDLE.
            if (segment_timer.elapsed() > Twait_for_seg) {
                if (trace.on)
                    trace.error("Server Segmented Request Timeout.  Twait_for_seg=" + Twait_for_seg);
                action = ServerSegmentedRequestActions.Timeout;
            }
            return action;
        }
        // Masking turns the signed byte into 0 to 255. For example, a raw -1 becomes 255, so it
        // compares correctly with the modulo-256 counters.
        int receivedSequenceNo = p.receivedSequenceNo & 0xff;

        if (p.receivedPduType == 0) {
            if (p.receivedSEG) {
                // The expected segment is LastSequenceNum plus 1, wrapping. For example, after 255
                // the next expected number is 0.
                if (receivedSequenceNo == ((LastSequenceNum + 1) % 256)) {
                    if (p.receivedMOR) {
                        // A segment with more-follows set that reaches InitialSequenceNum plus
                        // ActualWindowSize closes the current window. For example, with initial 0
                        // and window 4, segment 4 is last of group and segments 1 to 3 are new.
                        if (receivedSequenceNo == (((InitialSequenceNum + ActualWindowSize) % 256)))
                            action = ServerSegmentedRequestActions.LastSegmentOfGroupReceived;
                        else
                            action = ServerSegmentedRequestActions.NewSegmentReceived;
                    } else
                        action = ServerSegmentedRequestActions.LastSegmentOfMessageReceived;
                } else if (DuplicateInWindow(receivedSequenceNo, ((InitialSequenceNum + 1) % 256), LastSequenceNum)) {
                    // A duplicate inside the already-received range increments DuplicateCount
                    // through its handler. The arrival that finds the count equal to Ndup instead
                    // triggers the re-acknowledgement path.
                    if (DuplicateCount == Ndup)
                        action = ServerSegmentedRequestActions.TooManyDuplicateSegmentsReceived;
                    else
                        action = ServerSegmentedRequestActions.DuplicateSegmentReceived;
                } else
                    action = ServerSegmentedRequestActions.SegmentReceivedOutOfOrder;
            } else
                action = ServerSegmentedRequestActions.UnexpectedPDUReceived;
        } else if (p.receivedPduType == 112 && !p.receivedSRV) {
            // An abort from the client ends reassembly. An abort type read through getPduType is a
            // local abort to be sent.
            action = ServerSegmentedRequestActions.AbortPDUReceived;
        } else if (receivedSegmentACK(p, true) && !p.receivedSRV) {
            action = ServerSegmentedRequestActions.UnexpectedPDUReceived;
        } else if (p.getPduType() == 112) {
            action = ServerSegmentedRequestActions.SendAbort;
        }
        return action;
    }

    /**
     * State Machine of Server in Segmented Response State
     */
    protected void processSegmentedResponse(BACnetPacket p) throws CommException {
        traceAction("processSegmentedResponse: determine action", p);
        // Null-packet polls here drive segment retransmission through Timeout, then FinalTimeout.
        ServerSegmentedResponseActions action = determineServerSegmentedResponseAction(p);

        switch (action) {
            case AbortPDUReceived:
                actOnServerAbortPDUReceived(p);
                break;
            case DuplicateACKReceived:
                actOnServerDuplicateACKReceived(p);
                break;
            case FinalACKReceived:
                actOnServerFinalACKReceived(p);
                break;
            case FinalTimeout:
                actOnServerFinalTimeout(p);
                break;
            case NewACKReceived:
                actOnServerNewACKReceived(p);
                break;
            case Null:
                actOnServerNull(p);
                break;
            case SendAbort:
                actOnServerSendAbort(p);
                break;
            case Timeout:
                actOnSegmentedResponseServerTimeout();
                break;
            case UnexpectedPDUReceived:
                actOnServerUnexpectedPDUReceived(p);
                break;
            default:
                traceAction("processSegmentedResponse: No Action Found.  Ignoring Packet.", p);
                break;
        }
    }

    /**
     * State Machine of Server in Segmented Response State
     */
    ServerSegmentedResponseActions determineServerSegmentedResponseAction(BACnetPacket p) {
        ServerSegmentedResponseActions action = ServerSegmentedResponseActions.Null;
        traceAction("determineServerSegmentedResponseAction", p);

        if (myServerInvalidApduTest_s == 4) {
            System.out.println("Determining InvalidApdu Test.");
            return ServerSegmentedResponseActions.UnexpectedPDUReceived;
        }

        if (p == null) {
            // Each expiry of Tseg resends the window until SegmentRetryCount reaches Nretry. For
            // example, with Nretry 3 there are three resends, and the fourth expiry gives
            // FinalTimeout and returns to IDLE.
            if (segment_timer.elapsed() > Tseg) {
                if (SegmentRetryCount < Nretry) {
                    if (trace.on)
                        trace.error("Server Segment Response Timeout.  Tseg=" + Tseg);
                    action = ServerSegmentedResponseActions.Timeout;
                } else
                    action = ServerSegmentedResponseActions.FinalTimeout;
            }
            return action;
        }

        if (receivedSegmentACK(p, true) && !p.receivedSRV) {
            // An ack inside the current window advances transmission, or finishes it if no
            // segments remain. An ack outside the window is a repeat and only refreshes the timer.
            if (InWindow(p.receivedSequenceNo, InitialSequenceNum)) {
                if (stillHaveSegmentsToSend(p))
                    action = ServerSegmentedResponseActions.NewACKReceived;
                else
                    action = ServerSegmentedResponseActions.FinalACKReceived;
            } else
                action = ServerSegmentedResponseActions.DuplicateACKReceived;
        } else if (p.receivedPduType == 112 && !p.receivedSRV) {
            action = ServerSegmentedResponseActions.AbortPDUReceived;
        } else if (p.receivedPduType == 0) {
            action = ServerSegmentedResponseActions.UnexpectedPDUReceived;
        } else if (p.getPduType() == 112) {
            action = ServerSegmentedResponseActions.SendAbort;
        }
        return action;
    }

    protected void processWaitForIdle(BACnetPacket p) throws CommException {
        traceAction("processWaitForIdle: determine action", p);

        ServerWaitForIdleActions action = determineServerWaitForIdle(p);
        switch (action) {
            case AbortPDUReceived:
                actOnServerAbortPDUReceived(p);
                break;
            case Timeout:
                if (trace.detail)
                    trace.info("Return to IDLE after WAIT_FOR_IDLE. "+(currentRequest.receivedInvokeID & 0xff));
                returnToIDLEState();
                break;
            case DuplicateRequestReceived:
                // j5WaitOnIdle picks the handler: 1 resends only for sequence 0 or the final
                // segment and stays put, 2 always resends and goes idle, and any other value uses
                // the counted retry handler.
                if (j5WaitOnIdle == 1)
                    actOnServerDuplicateRetryReceived1(p);
                else if (j5WaitOnIdle == 2)
                    actOnServerDuplicateRetryReceived2(p);
                else
                    actOnServerDuplicateRetryReceived(p);
                break;

            case SendAbort:
                actOnServerSendAbort(p);
                break;

            default:
                traceAction("processWaitForIdle: No Action Found.  Ignoring Packet.", p);
                break;
        }
    }

    ServerWaitForIdleActions determineServerWaitForIdle(BACnetPacket p) {
        ServerWaitForIdleActions action = ServerWaitForIdleActions.Null;
        traceAction("determineServerWaitForIdle", p);
        if (p == null) {
            // WAIT_FOR_IDLE reuses the request timer and Tout. The ack handlers restart that timer
            // on entry to this state.
            long test = request_timer.elapsed();
            if (test > Tout) {
                if (trace.on)
                    trace.error("Server Wait For Idle Timeout.  Tout=" + Tout + " Request_Timer Elapsed=" + test);
                action = ServerWaitForIdleActions.Timeout;
            }
            return action;
        }
        if (p.receivedPduType == 112 && !p.receivedSRV) {
            action = ServerWaitForIdleActions.AbortPDUReceived;
        } else if (p.receivedPduType == 0) {
            action = ServerWaitForIdleActions.DuplicateRequestReceived;
        } else if (p.getPduType() == 112) {
            action = ServerWaitForIdleActions.SendAbort;
        }
        return action;
    }

    private void actOnServerDuplicateRetryReceived1(BACnetPacket p) throws CommException {
        traceAction("actOnServerDuplicateRetryReceived", p);
        if (trace.verbose)
            trace.info("Duplicate Retry Received. Seq-no=" + p.receivedSequenceNo);
        // Sequence 0 matches a repeated unsegmented request, and FinalSegment matches a repeated
        // last segment. Other numbers are ignored, and the state and timer are left unchanged.
        if ((p.receivedSequenceNo == 0 || p.receivedSequenceNo == FinalSegment)) {
            if (savedAck != null) {
                if (trace.detail)
                    trace.info("Resend our ACK to the client. ");
                sendRequest(savedAck, false);
            }
        } // else ignore
    }

    private void actOnServerDuplicateRetryReceived2(BACnetPacket p) throws CommException {
        traceAction("actOnServerDuplicateRetryReceived", p);
        if (trace.verbose)
            trace.info("Duplicate Retry Received. Seq-no=" + p.receivedSequenceNo);

            // Resends regardless of sequence number and then always returns to IDLE, so at most
            // one resend happens per transaction.
            if (savedAck != null) {
                if (trace.detail)
                    trace.info("Resend our ACK to the client. ");
                sendRequest(savedAck, false);
            }
        returnToIDLEState();
    }

    private void actOnServerDuplicateRetryReceived(BACnetPacket p) throws CommException {
        traceAction("actOnServerDuplicateRetryReceived", p);
        if (trace.verbose)
            trace.info("Duplicate Retry Received. Seq-no=" + p.receivedSequenceNo);
        // The timer is restarted before the sequence check, so even an ignored duplicate extends
        // the wait.
        startRequestTimer();
        if ((p.receivedSequenceNo == 0 || p.receivedSequenceNo == FinalSegment)) {
            if (savedAck != null) {
                if (trace.general)
                    trace.info("Resend our ACK to the client. " + j5RetryCount +
                            " Retries: " + j5TickleRetries + " received seq no=" + p.receivedSequenceNo);
                sendRequest(savedAck, false);
                startRequestTimer();
                j5RetryCount++;
                // With j5TickleRetries 2 and the count at 0, the first resend keeps the worker
                // waiting when j5WaitOnIdle is 4, and the second goes to IDLE. Any other
                // j5WaitOnIdle returns to IDLE after one resend.
                if (j5RetryCount >= j5TickleRetries)
                    returnToIDLEState();
                else if (j5WaitOnIdle == 4)
                    returnToWaitForIdleState();
                else
                    returnToIDLEState();
            } else {
                if (trace.detail)
                    trace.info("Save ACK is null so we can't resend.  Exit to IDLE.");
                returnToIDLEState();
            }
        } // else ignore
    }

    // Server Actions Per Standard
    private void actOnServerUnexpectedPDUReceived(BACnetPacket p) throws CommException {
        traceAction("actOnServerUnexpectedPDUReceived", p);
        sendReplyPostponed(p);

        if (trace.general)
            trace.info("Server - UnexpectedPDUReceived: " + p + " PDU Type=" + p.getPduType() + " State: " + obs_state.getValue());
        // The peer always gets an invalid-APDU abort. Only a pending AWAIT_RESPONSE also has a
        // local request that must be told the transaction died.
        sendAbortResponse(p, BACnetAbortException.ABORT_INVALID_APDU_IN_THIS_STATE, true);
        if (obs_state.getValue() == TSM_Worker.WorkerStates.AWAIT_RESPONSE)
            sendAbortToLocal(BACnetAbortException.ABORT_INVALID_APDU_IN_THIS_STATE, false, true, "UnexpectedPDUReceived.");
        returnToIDLEState();
    }

    private void actOnSegmentedRequestServerTimeout() throws CommException {
        traceAction("actOnSegmentedRequestServerTimeout");
        // The partial reassembly is abandoned without any abort sent to the client.
        stopSegmentTimer();
        returnToIDLEState();
    }

    private void actOnSegmentedResponseServerTimeout() throws CommException {
        traceAction("actOnSegmentedResponseServerTimeout");
        // Resends the whole current window from InitialSequenceNum and restarts the segment timer.
        // determineServerSegmentedResponseAction compares the incremented count against Nretry.
        SegmentRetryCount++;
        FillWindow(currentResponse, InitialSequenceNum);
        startSegmentTimer();
    }

    private void actOnAwaitResponseServerTimeout() throws CommException {
        traceAction("actOnAwaitResponseServerTimeout");
        if (trace.general)
            trace.info("Await Response Timeout. Tickle Retries=" + j5TickleRetries +
                    " j5RetryCount=" + j5RetryCount + " " + (savedFinalSegmentAck != null ? "true" : "false"));
        // If a final segment ack was saved and tickles remain, that ack is resent and the request
        // timer restarted instead of aborting. For example, with j5TickleRetries 2, two timeouts
        // tickle and the third aborts both sides.
        if (j5RetryCount < j5TickleRetries && savedFinalSegmentAck != null) {
            if (trace.general)
                trace.info("J5 tickle activated. ");
            j5RetryCount++;
            sendTickleSegmentACK(savedFinalSegmentAck);
            startRequestTimer();
        } else {
            sendAbortResponse(currentRequest, BACnetAbortException.ABORT_APPLICATION_EXCEEDED_REPLY_TIME, true);
            sendAbortToLocal(BACnetAbortException.ABORT_APPLICATION_EXCEEDED_REPLY_TIME, false, true,
                    "Aborting wait for response.");
            returnToIDLEState();
        }
    }

    private void actOnServerSendUnsegmentedComplexACK(BACnetPacket p) {
        traceAction("actOnServerSendUnsegmentedComplexACK", p);
        if (obs_state.getValue() == TSM_Worker.WorkerStates.AWAIT_RESPONSE) {
            // A destination already set on the reply is kept. Otherwise the reply goes back to the
            // request's source.
            if (p.getDestinationAddress() == null) {
                p.setDestinationAddress(currentRequest.getSourceAddress());
            }
            // Type 48, the value determineServerAwaitResponseAction treats as a complex ack, is
            // set along with the request's invoke ID and the not-segmented mark, so the client can
            // match this reply to its request.
            p.setPDUType((byte) 48);
            p.setInvokeID(currentRequest.getReceivedInvokeID());
            p.setNotSegmented();
            if (trace.general)
                trace.info("Send unsegmented complex ack. InvokeId=" + (p.getInvokeID() & 0xff));
            sendRequest(p, p.getDataExpectingReply());

            // With j5WaitOnIdle nonzero, the reply is cloned into savedAck and the request timer
            // restarted, so a repeated request can be answered from the copy during WAIT_FOR_IDLE.
            if (j5WaitOnIdle != 0) {
                if (trace.general)
                    trace.info("Transition to WAIT_FOR_IDLE " + (p.getInvokeID() & 0xff));
                startRequestTimer();
                savedAck = (BACnetPacket) p.clone();
                if (j5WaitOnIdle < 4)
                    obs_state.setValue(TSM_Worker.WorkerStates.WAIT_FOR_IDLE);
                else
                    returnToWaitForIdleState();
            } else
                returnToIDLEState();
        }
    }

    private void actOnServerSendSimpleACK(BACnetPacket p) {
        traceAction("actOnServerSendSimpleACK", p);
        if (obs_state.getValue() == TSM_Worker.WorkerStates.AWAIT_RESPONSE) {
            sendRequest(p, p.getDataExpectingReply());
            // Same WAIT_FOR_IDLE entry as the unsegmented complex ack, but the packet is sent
            // exactly as the application supplied it.
            if (j5WaitOnIdle != 0) {
                if (trace.general)
                    trace.info("Transition to WAIT_FOR_IDLE " + (p.getInvokeID() & 0xff));
                startRequestTimer();
                savedAck = (BACnetPacket) p.clone();
                if (j5WaitOnIdle < 4)
                    obs_state.setValue(TSM_Worker.WorkerStates.WAIT_FOR_IDLE);
                else
                    returnToWaitForIdleState();
            } else
                returnToIDLEState();
        }
    }

    private void actOnServerSendSegmentedComplexACK(BACnetPacket p) throws CommException {
        traceAction("actOnServerSendSegmentedComplexACK", p);
        if (obs_state.getValue() == TSM_Worker.WorkerStates.AWAIT_RESPONSE) {
            // The segmented reply starts at sequence 0 with a fresh retry count. currentResponse
            // is kept so that timeouts and new acks can refill windows from it.
            SegmentRetryCount = 0;
            InitialSequenceNum = 0;
            setWindowSizes();
            p.segmented_message = true;
            currentResponse = p;
            sendFirstSegment(p);
            obs_state.setValue(TSM_Worker.WorkerStates.SEGMENTED_RESPONSE);
            startSegmentTimer();
        }
    }

    private void actOnServerSendReject(BACnetPacket p) {
        traceAction("actOnServerSendReject", p);
        if (obs_state.getValue() == TSM_Worker.WorkerStates.AWAIT_RESPONSE) {
            sendRequest(p, false);
            returnToIDLEState();
        }
    }

    private void actOnServerSendErrorPDU(BACnetPacket p) {
        traceAction("actOnServerSendErrorPDU", p);
        if (obs_state.getValue() == TSM_Worker.WorkerStates.AWAIT_RESPONSE) {
            sendRequest(p, false);
            returnToIDLEState();
        }
    }

    private void actOnServerSendAbort(BACnetPacket p) throws CommException {
        traceAction("actOnServerSendAbort", p);
        // Applies in every non-IDLE state. In IDLE the abort is dropped.
        if (obs_state.getValue() == TSM_Worker.WorkerStates.AWAIT_RESPONSE ||
                obs_state.getValue() == TSM_Worker.WorkerStates.SEGMENTED_REQUEST ||
                obs_state.getValue() == TSM_Worker.WorkerStates.SEGMENTED_RESPONSE ||
                obs_state.getValue() == TSM_Worker.WorkerStates.WAIT_FOR_IDLE) {
            stopSegmentTimer();
            sendRequest(p, true);
            returnToIDLEState();
        }
    }

    private void actOnServerNull(BACnetPacket p) {
        if (trace.detail)
            trace.error("actOnServerNull: ");
        // Only in IDLE does Null end the worker's thread. In other states it just returns, as for
        // a poll that found no timeout.
        if (obs_state.getValue() == TSM_Worker.WorkerStates.IDLE) {
            closeThread();
        }
    }

    private void actOnServerDuplicateSegmentReceived(BACnetPacket p) throws CommException {
        traceAction("actOnServerDuplicateSegmentReceived", p);
        // A repeated segment after reassembly means the client missed the final ack, so it is
        // re-acked and the response wait restarted. During reassembly, duplicates are only counted
        // until the TooMany path acts.
        if (obs_state.getValue() == TSM_Worker.WorkerStates.AWAIT_RESPONSE) {
            sendSegmentACK(p, false, true, LastSequenceNum, ActualWindowSize);
            startRequestTimer();
        } else if (obs_state.getValue() == TSM_Worker.WorkerStates.SEGMENTED_REQUEST) {
            DuplicateCount++;
            startSegmentTimer();
        }
    }

    private void actOnServerTooManyDuplicateSegmentsReceived(BACnetPacket p) throws CommException {
        traceAction("actOnServerTooManyDuplicateSegmentsReceived", p);
        if (obs_state.getValue() == TSM_Worker.WorkerStates.SEGMENTED_REQUEST) {
            // Like the out-of-order case, this ack passes true as its first flag, unlike the
            // in-sequence acks. The window is then restarted from the last in-order segment.
            sendSegmentACK(p, true, true, LastSequenceNum, ActualWindowSize);
            startSegmentTimer();
            InitialSequenceNum = LastSequenceNum;
            DuplicateCount = 0;
        }
    }

    private void actOnServerDuplicateRequestReceived(BACnetPacket p) throws CommException {
        traceAction("actOnServerDuplicateRequestReceived", p);
        // A repeated request only restarts the response timer. No reply is sent until the
        // application answers.
        if (obs_state.getValue() == TSM_Worker.WorkerStates.AWAIT_RESPONSE) {
            startRequestTimer();
        }
    }

    private void actOnServerCannotSendSegmentedComplexACK(BACnetPacket p) throws CommException {
        traceAction("actOnServerCannotSendSegmentedComplexACK", p);
        if (obs_state.getValue() == TSM_Worker.WorkerStates.AWAIT_RESPONSE) {
            // The reason is buffer overflow when segmented transmission was possible and accepted,
            // meaning the client's limits were too small. It is segmentation-not-supported
            // otherwise.
            if (canDeviceTransmitSegmentedMessages() && p.receivedSA)
                sendAbortResponse(p, BACnetAbortException.ABORT_BUFFER_OVERFLOW, true);
            else
                sendAbortResponse(p, BACnetAbortException.ABORT_SEGMENTATION_NOT_SUPPORTED, true);
            returnToIDLEState();
        }
    }

    private void actOnServerAbortPDUReceived(BACnetPacket p) throws CommException {
        traceAction("actOnServerAbortPDUReceived", p);
        // In AWAIT_RESPONSE and SEGMENTED_RESPONSE the abort is passed up through
        // confirmed_indication, so the local application learns its reply is not wanted.
        if (obs_state.getValue() == TSM_Worker.WorkerStates.AWAIT_RESPONSE) {
            myTSMLayer.confirmed_indication(p);
        } else if (obs_state.getValue() == TSM_Worker.WorkerStates.IDLE) {
            if (trace.detail)
                trace.info(getName() + " IDLE - Incoming PDU packet ignored.");
            // In IDLE an abort with SRV set returns early without calling returnToIDLEState. All
            // other branches fall through to it.
            if (p.receivedSRV)
                return;
        } else if (obs_state.getValue() == TSM_Worker.WorkerStates.SEGMENTED_REQUEST) {
            stopSegmentTimer();
        } else if (obs_state.getValue() == TSM_Worker.WorkerStates.SEGMENTED_RESPONSE) {
            stopSegmentTimer();
            myTSMLayer.confirmed_indication(p);
        } else if (obs_state.getValue() == TSM_Worker.WorkerStates.WAIT_FOR_IDLE) {
            stopRequestTimer();
        }
        returnToIDLEState();
    }

    private void actOnServerUnconfirmedReceived(BACnetPacket p) throws CommException {
        traceAction("actOnServerUnconfirmedReceived", p);
        if (obs_state.getValue() == TSM_Worker.WorkerStates.IDLE) {
            myTSMLayer.unconfirmed_indication(p);
        }
        // Called whatever the state, while the indication itself is passed up only from IDLE.
        returnToIDLEState();
    }

    private void actOnServerConfirmedUnsegmentedReceived(BACnetPacket p) throws CommException {
        traceAction("actOnServerConfirmedUnsegmentedReceived", p);
        if (obs_state.getValue() == TSM_Worker.WorkerStates.IDLE) {
            // The request is handed up first. The request timer then bounds how long the
            // application may take before the await-response timeout.
            myTSMLayer.confirmed_indication(p);
            obs_state.setValue(TSM_Worker.WorkerStates.AWAIT_RESPONSE);
            startRequestTimer();
        }
    }

    private void actOnServerConfirmedSegmentedReceivedWindowSizeOutOfRange(BACnetPacket p) throws CommException {
        traceAction("actOnServerConfirmedSegmentedReceivedWindowSizeOutOfRange", p);
        if (obs_state.getValue() == TSM_Worker.WorkerStates.IDLE) {
            // The state is left at IDLE after the abort.
            sendAbortResponse(p, BACnetAbortException.ABORT_WINDOW_SIZE_OUT_OF_RANGE, true);
        }
    }

    private void actOnServerConfirmedSegmentedReceivedNotSupported(BACnetPacket p) throws CommException {
        traceAction("actOnServerConfirmedSegmentedReceivedNotSupported", p);
        if (obs_state.getValue() == TSM_Worker.WorkerStates.IDLE) {
            sendAbortResponse(p, BACnetAbortException.ABORT_SEGMENTATION_NOT_SUPPORTED, true);
        }
    }

    private void actOnServerConfirmedSegmentedReceived(BACnetPacket p) throws CommException {
        traceAction("actOnServerConfirmedSegmentedReceived", p);
        if (obs_state.getValue() == TSM_Worker.WorkerStates.IDLE) {
            // The first segment is saved and acknowledged. Then LastSequenceNum and
            // InitialSequenceNum are set to 0, so determineServerSegmentedRequestAction next
            // expects segment 1.
            saveSegment(p);
            ActualWindowSize = computeActualWindowSize(p.receivedWindowSize, p.datalinkMaxWindowSize);
            sendSegmentACK(p, false, true, LastSequenceNum, ActualWindowSize);
            LastSequenceNum = 0;
            InitialSequenceNum = 0;
            DuplicateCount = 0;
            obs_state.setValue(TSM_Worker.WorkerStates.SEGMENTED_REQUEST);
            startSegmentTimer();
        }
    }

    private void actOnServerConfirmedBroadcastReceived(BACnetPacket p) {
        traceAction("actOnServerConfirmedBroadcastReceived", p);
        // A confirmed broadcast request gets no reply and no state change.
        if (obs_state.getValue() == TSM_Worker.WorkerStates.IDLE) {
            // ignore
        }
    }

    private void actOnServerSegmentReceivedOutOfOrder(BACnetPacket p) throws CommException {
        traceAction("actOnServerSegmentReceivedOutOfOrder", p);
        if (obs_state.getValue() == TSM_Worker.WorkerStates.SEGMENTED_REQUEST) {
            sendSegmentACK(p, true, true, LastSequenceNum, ActualWindowSize);
            // The window restarts at the last in-order segment and DuplicateCount clears, so the
            // client resends from LastSequenceNum plus 1.
            InitialSequenceNum = LastSequenceNum;
            DuplicateCount = 0;
            startSegmentTimer();
        }
    }

    private void actOnServerNewSegmentReceived(BACnetPacket p) throws CommException {
        traceAction("actOnServerNewSegmentReceived", p);
        if (obs_state.getValue() == TSM_Worker.WorkerStates.SEGMENTED_REQUEST) {
            // The inherited drop-test hook can discard the next expected segment before it is
            // saved. LastSequenceNum does not advance, so the client's later segments arrive out
            // of order.
            if (myServerDropSegmentTest != null && myServerDropSegmentTest.timeToDrop(LastSequenceNum + 1))
                myServerDropSegmentTest.drop();
            else {
                sendReplyPostponed(p);
                saveSegment(p);
                // Only a segment that is saved advances the count, wrapping 255 to 0. The segment
                // timer restart gives the client another Twait_for_seg for the next segment.
                LastSequenceNum = (LastSequenceNum + 1) % 256;
                startSegmentTimer();
            }
        }
    }

    private void traceAction(String method) {
        if (trace.detail)
            trace.info(getName() + " " + method);
    }

    /**
     * Invoke IDs are masked to print as 0 to 255. A null packet is logged explicitly, since timer
     * polls pass null.
     */
    private void traceAction(String method, BACnetPacket p) {
        if (trace.detail) {
            if (p == null) {
                trace.info(getName() + " " + method + " p=null");
            } else
                trace.info(getName() + " " + method + " ID=" + (p.getReceivedInvokeID() & 0xff) +
                        " PDUType=" + p.receivedPduType);
        }
    }


    private void actOnServerLastSegmentOfMessageReceived(BACnetPacket p) throws CommException {
        traceAction("actOnServerLastSegmentOfMessageReceived", p);
        if (obs_state.getValue() == TSM_Worker.WorkerStates.SEGMENTED_REQUEST) {
            saveSegment(p);
            // FinalSegment records the last sequence number so the duplicate-retry handlers can
            // recognise a repeat of this last segment later.
            LastSequenceNum = (LastSequenceNum + 1) % 256;
            FinalSegment = LastSequenceNum;
            sendSegmentACK(p, false, true, LastSequenceNum, ActualWindowSize);
            // The reassembled request becomes currentRequest, and a clone is handed up. Later
            // replies then take their invoke ID and source address from currentRequest.
            currentRequest = assembleSegments();
            myTSMLayer.confirmed_indication((BACnetPacket) currentRequest.clone());
            obs_state.setValue(TSM_Worker.WorkerStates.AWAIT_RESPONSE);
            startRequestTimer();
        }
    }

    private void actOnServerLastSegmentOfGroupReceived(BACnetPacket p) throws CommException {
        traceAction("actOnServerLastSegmentOfGroupReceived", p);
        if (obs_state.getValue() == TSM_Worker.WorkerStates.SEGMENTED_REQUEST) {
            if (myServerDropSegmentTest != null && myServerDropSegmentTest.timeToDrop(LastSequenceNum + 1))
                myServerDropSegmentTest.drop();
            else {
                saveSegment(p);
                // After the group-closing segment is acked, InitialSequenceNum moves to it. The
                // next window then ends at that number plus ActualWindowSize.
                LastSequenceNum = (LastSequenceNum + 1) % 256;
                sendSegmentACK(p, false, true, LastSequenceNum, ActualWindowSize);
                InitialSequenceNum = LastSequenceNum;
                DuplicateCount = 0;
                startSegmentTimer();
            }
        }
    }

    private void actOnServerNewACKReceived(BACnetPacket p) throws CommException {
        traceAction("actOnServerNewACKReceived", p);
        int receivedSequenceNo = p.receivedSequenceNo & 0xff;

        if (obs_state.getValue() == TSM_Worker.WorkerStates.SEGMENTED_RESPONSE) {
            // The next window starts after the acked segment and uses the window size the client
            // sent. For example, an ack of 7 starts the next window at 8, and an ack of 255 wraps
            // it to 0.
            InitialSequenceNum = (receivedSequenceNo + 1) % 256;
            ActualWindowSize = p.receivedWindowSize & 0xff;
            SegmentRetryCount = 0;
            FillWindow(currentResponse, InitialSequenceNum);
            startSegmentTimer();
        }
    }

    private void actOnServerFinalTimeout(BACnetPacket p) {
        traceAction("actOnServerFinalTimeout", p);
        if (obs_state.getValue() == TSM_Worker.WorkerStates.SEGMENTED_RESPONSE) {
            // Gives up silently after the retries run out. No abort is sent to the client or to
            // the local layer.
            stopSegmentTimer();
            returnToIDLEState();
        }
    }

    private void actOnServerFinalACKReceived(BACnetPacket p) {
        traceAction("actOnServerFinalACKReceived", p);
        if (obs_state.getValue() == TSM_Worker.WorkerStates.SEGMENTED_RESPONSE) {
            stopSegmentTimer();
            returnToIDLEState();
        }
    }

    private void actOnServerDuplicateACKReceived(BACnetPacket p) throws CommException {
        traceAction("actOnServerDuplicateACKReceived", p);
        if (obs_state.getValue() == TSM_Worker.WorkerStates.SEGMENTED_RESPONSE) {
            // A repeated ack causes no retransmission. It only restarts the segment timer,
            // extending the wait for a fresh ack.
            startSegmentTimer();
        }
    }

}
