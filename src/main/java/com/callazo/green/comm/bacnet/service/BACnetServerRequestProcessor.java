/*
 * Handles incoming event and COV notification requests from the service framework by passing their
 * ASN buffer to an event consumer, unless sending events is turned off. initialize reads the event
 * license from the environment and then derives sendEvents from the field-events-disabled flag.
 * setSendEvents only changes the flag while the license is present. Status messages go to a
 * built-in observer that discards them.
 */
package com.callazo.green.comm.bacnet.service;

import com.callazo.green.comm.bacnet.protocol.ASNBuffer;
import com.callazo.green.commbase.IEventConsumer;
import com.callazo.green.commbase.api.CommEnvironment;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.serviceframework.RequestProcessor;
import com.callazo.green.serviceframework.ServiceStatusObservable;

/**
 * This is the Green element to process incoming events.
 */

public class BACnetServerRequestProcessor implements RequestProcessor<BACnetServerServiceRequest> {
    private static final CJTrace trace = new CJTrace(BACnetServerRequestProcessor.class);
    private IEventConsumer eventConsumer;
    /**
     * Starts true, so sendEvents can be changed before initialize; initialize replaces it with the
     * licensed value.
     */
    private boolean licenseEvents = true;
    /**
     * Starts true, so notifications are forwarded until something sets it otherwise.
     */
    private boolean sendEvents = true;
    private boolean fieldEventsDisabled;
    private ServiceStatusObservable statusObserver = new ServiceStatusObservable() {
        public void setStatus(String msg) {
            // no-op
        }

        public String getStatus() {
            return "";
        }
    };

    /** Constructor
     *
     * @param ec the event consumer for the added event
     * @param fieldEventsDisabled is this controller field event disabled ?
     */
    public BACnetServerRequestProcessor(IEventConsumer ec, boolean fieldEventsDisabled) {
        eventConsumer = ec;
        this.fieldEventsDisabled = fieldEventsDisabled;
    }

    public boolean isServiceStartable() {
        return CommEnvironment.doesBACnetProtocol();
    }

    public void initialize() {
        licenseEvents = CommEnvironment.doesBACnetEvents();
        // Because licenseEvents was just refreshed, this assignment takes effect only when the
        // license allows events; otherwise sendEvents keeps its previous value.
        setSendEvents(!fieldEventsDisabled);
        StringBuffer msgBuffer = new StringBuffer();
        msgBuffer.append("Service initialized - ");
        msgBuffer.append(this.sendEvents ? "Events Enabled. " : "Events Disabled. ");

        if (trace.detail)
            trace.info(msgBuffer.toString());

        statusObserver.setStatus(msgBuffer.toString());
    }

    public void terminate() {
    }

    public void setStatusObserver(ServiceStatusObservable statusObserver) {
    }

    public String getDiagnosticInfo() {
        return null;
    }
    
    /**
     * Returns 0 for both known types. Any other type code is rejected with a CJException whose
     * message ends in that code, while the trace line leaves the code out.
     */
    public int processRequest(BACnetServerServiceRequest request) throws CJException {
        switch (request.getType()) {

            case BACnetServerServiceRequest.TYPE_EVENT_NOTIFICATION: {
                processEventNotification(request);
                break;
            }

            case BACnetServerServiceRequest.TYPE_COV_NOTIFICATION: {
                processCOVNotification(request);
                break;
            }

            default: {
                String msg = "Unknown request type for this service. Request was: ";

                if (trace.detail)
                    trace.info(msg);

                throw new CJException(msg + request.getType());
            }
        }

        return 0;
    }

    public void setSendEvents(boolean value) {
        // With licensing off, the call is ignored and the current value stands.
        if (this.licenseEvents)
            this.sendEvents = value;
    }

    public boolean getSendEvents() {
        return this.sendEvents;
    }

    private void processEventNotification(BACnetServerServiceRequest r) {
        // With events turned off, the notification is dropped apart from the trace line, and the
        // buffer is not passed on.
        if (!getSendEvents()) {
            if (trace.general) {
                trace.info("Event Notification is turned off.  Ignoring this event.");
            }
            return;
        }
        statusObserver.setStatus("Processing Event Notification");
        ASNBuffer buffer = (ASNBuffer) r.getArgs();

        eventConsumer.processBACnetEvent(buffer);

        statusObserver.setStatus("Done with Event Notification");
    }

    private void processCOVNotification(BACnetServerServiceRequest r) {
        if (!getSendEvents()) {
            if (trace.general) {
                trace.info("Event Notification is turned off.  Ignoring this event.");
            }
            return;
        }
        statusObserver.setStatus("Processing COV Notification");
        ASNBuffer buffer = (ASNBuffer) r.getArgs();

        // alter the first byte to look like a server request before
        // handing the buffer to the event consumer.
        buffer.writeHeaderByte((byte)0xFF);

        // The buffer handed over here already has its header byte set to 0xFF, while the event
        // notification path forwards its buffer unchanged.
        eventConsumer.processBACnetEvent(buffer);

        statusObserver.setStatus("Done with COV Notification");
    }
}
