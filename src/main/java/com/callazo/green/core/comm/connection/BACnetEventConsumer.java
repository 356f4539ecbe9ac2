/*
 * Routes BACnet buffers that arrive through the event consumer interface, based on their content.
 * A first byte of 0xFF marks a change-of-value notification, which is decoded, handed to
 * NetworkPointManager and queued as an event record. Any other buffer is decoded as an event
 * notification. Buffer-ready types 7 and 10 become a NotifyBufferReadyContainer for the Trend
 * Historian; other types get an optional message rewrite and go to the "EventRequestProcessor"
 * service. The shared eventObservable counts trends and events on the notification path only; it
 * is exposed by getStatGroup and released by close.
 */
package com.callazo.green.core.comm.connection;

import com.callazo.green.comm.bacnet.protocol.ASNBuffer;
import com.callazo.green.comm.bacnet.protocol.BACnet;
import com.callazo.green.comm.bacnet.protocol.BACnetErrorException;
import com.callazo.green.comm.bacnet.protocol.COVNotification;
import com.callazo.green.comm.objects.NetworkPointManager;
import com.callazo.green.commbase.Buffer;
import com.callazo.green.commbase.IEventConsumer;
import com.callazo.green.commbase.Packet;
import com.callazo.green.commbase.ServerStatGroup;
import com.callazo.green.commbase.api.CommEnvironment;
import com.callazo.green.commbase.api.CommException;
import com.callazo.green.commbase.api.IStatGroup;
import com.callazo.green.common.CJTimeStamp;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.service.CJServiceException;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.DeviceAndObjectCache;
import com.callazo.green.core.event.BACnetDecodeEventNotification;
import com.callazo.green.core.event.CoreEventRecord;
import com.callazo.green.core.event.EventRequestContainer;
import com.callazo.green.core.event.EventServiceRequest;
import com.callazo.green.core.trend.NotifyBufferReadyContainer;
import com.callazo.green.core.trend.TrendHistorianAPIs;
import com.callazo.green.core.trend.TrendHistorianServiceException;
import com.callazo.green.serviceframework.Service;
import com.callazo.green.serviceframework.ServiceManager;

import java.util.Date;

public class BACnetEventConsumer implements IEventConsumer
{
    private static final CJTrace trace = new CJTrace(BACnetEventConsumer.class);

    /**
     * Converted once from string form; a decoded record whose object equals this id gets its
     * message text rewritten by processDeadModuleAlarm before it is queued.
     */
    private int deadModuleSourceObjId = BACnet.stringToInt("5:4001000");

    /**
     * Counts trend and event notifications that got past decoding and the notify-type filter; COV
     * notifications and dropped buffers are not counted.
     */
    private ServerStatGroup eventObservable;

    /**
     * Passed with every buffer-ready container to TrendHistorianAPIs.requestBufferReadyEvent.
     */
    private Connection myConnection;

    public IStatGroup getStatGroup()
    {
        return eventObservable;
    }

    /**
     * Instantiates a new BACnet event consumer.
     *
     * @param myConnection the my connection
     */
    public BACnetEventConsumer(Connection myConnection)
    {
        this.myConnection = myConnection;
        eventObservable = new ServerStatGroup("BACnet Events");
    }


    /**
     * Close all resources.
     */
    public void close() {
        eventObservable.close();
    }

    /**
     * Processes an event that has been received in to the event handling service.
     * @param buf the data buffer received
     */
    public void processBACnetEvent(Buffer buf)
    {
        // The caller must supply an ASNBuffer; any other Buffer fails here with a
        // ClassCastException.
        ASNBuffer buffer = (ASNBuffer)buf;
        CoreEventRecord record = null;
        int eventType = -1;

        try
        {
            // Peeking leaves the position unchanged, so the notification decoder below still sees
            // this byte; the COV path discards it itself with readByte.
            byte header = buffer.peekByte();
            // The byte is signed, so 0xFF arrives as -1; masking turns it into 255 and the
            // comparison holds, while header == 0xFF would never match.
            if((header & 0xFF) == 0xFF)
            {
                // Change of value uses 11111111 = 0xFF to indicate a Change Of Value Notification
                processBACnetCOV(buffer);
                return;
            }
        } catch (CommException ex)
        {
            ex.printStackTrace();
            // A failure reading the header drops the buffer without counting it or logging it
            // through the error log.
            return;
        }

        try {
            // Decode failures are traced and logged, and the buffer is dropped before any counter
            // is touched.
            record = BACnetDecodeEventNotification.decode(buffer);
         } catch (CommException e) {
             String msg =
                     "Internal error occurred decoding an event notification. " +
                             e.getMessage();
            if (trace.general)
            {
                trace.error(msg, e);
            }

            e.logError(msg);
            return;
         }

        eventType = record.getEventType();

        // Records with notify type 2 are dropped before counting, so they never show in the stat
        // group or reach any queue.
        if (record.getNotifyType() == 2) {
            // Do not process these for now, drop the event.
            if (trace.general)
            {
                trace.info( "ConfirmedEventNotification received that is Field Acknowledge.  We are dropping these events " +
                        "for now. ");
            }
            return;
        }

        // event types 7 and 10 carry trend buffer ready notifications
        if ((eventType == 7) || (eventType == 10))
        {
            // Both buffer-ready types count as trends here even if their decoding fails below,
            // because counting happens first.
            eventObservable.addTrends();
        }
        else
        {
            eventObservable.addEvent();
        }

        if( eventType == 7)
        {
            NotifyBufferReadyContainer container = null;
            try
            {
                container = decodeBufferReady(record.getEventValues());
            }
            catch(CommException e)
            {
                String msg =
                        "Could not decode the trend information we received.  Check that the module that sent it is " +
                                "behaving correctly. ";
                if (trace.general)
                {
                    trace.error(msg,e);
                }
                e.logError(msg);
                return;
            }

            try
            {
                // A Trend Historian failure is only traced, not logged to the error log, and
                // processing goes on to the detail trace at the end.
                TrendHistorianAPIs.requestBufferReadyEvent(container, myConnection);
            }
            catch(TrendHistorianServiceException e)
            {
                String msg = "Error while notifying Trend Historian of available trend data: ";
                if (trace.general)
                {
                    trace.error(msg,e);
                }                
            }
        }
        else if( eventType == 10)
        {
            NotifyBufferReadyContainer container = null;
            try
            {
                // The record's device is passed in because the new buffer-ready form may omit the
                // device from its property reference.
                container = decodeBufferReadyNew(record.getDevice(), record.getEventValues());
            }
            catch(CommException e)
            {
                String msg =
                        "Could not decode the trend information we received.  Check that the module that sent it is " +
                                "behaving correctly. ";
                if (trace.general)
                {
                    trace.error(msg,e);
                }
                e.logError(msg);
                return;
            }

            try
            {
                TrendHistorianAPIs.requestBufferReadyEvent(container, myConnection);
            }
            catch(TrendHistorianServiceException e)
            {
                String msg = "Error while notifying Trend Historian of available trend data: ";
                if (trace.general)
                {
                    trace.error(msg,e);
                }
            }
        }
        else
        {
            // The rewrite happens before queuing so that the queued record already carries the
            // device names.
            if(record.getObject() == deadModuleSourceObjId)
            {
                processDeadModuleAlarm(record);
            }

            // The queue result only affects tracing; the record is not retried.
            if (putEventOnQueue(record))
            {
                if (trace.general){
                    trace.info("Event successfully added to the queue.");
                }
            }
            else
            {
                if (trace.general){
                    trace.info("Unable to add event to the queue.");
                }
            }
        }
        // Reached by every record that was queued or handed to the Trend Historian, including a
        // failed handoff, but not by dropped or undecodable buffers.
        if (trace.detail)
        {
            trace.info(record.toString());
        }
    }

    /**
     * Treats the message text as space-separated device numbers and appends each one's display
     * name from DeviceAndObjectCache, looked up under "8:" plus the number. For example, "12 34"
     * with names A and B becomes "12 (A), 34 (B)". A token that is not an integer or not found
     * stays as it was and gets no comma.
     */
    private void processDeadModuleAlarm(CoreEventRecord record)
    {
        CoreDataSession session = null;
        try
        {
            // One session per alarm, closed in finally; a CoreDatabaseException leaves the text
            // unchanged, because setMessageText runs only after the loop completes.
            session = CoreDataSession.open();

            String devIdString = record.getMessageText();
            // Consecutive spaces produce empty tokens, which skip the lookup but still get a
            // joining space, so "a  b" is rebuilt as "a  b" with its spacing kept.
            String [] parts = devIdString.split(" ");

            String newMessageText = "";

            for (int i = 0; i < parts.length; i++)
            {
                String newPart = parts[i];
                String devIdStr = newPart.trim();
                if(devIdStr.length() > 0)
                {
                    try
                    {
                        Integer devId = Integer.parseInt(devIdStr);
                        CoreNode device= DeviceAndObjectCache.findDeviceNode(session, "8:"+devId);
                        newPart = devIdStr + " ("+device.getDisplayName()+")";

                        // The comma goes only after a resolved token that is not the last one, so
                        // "12 34" gives "12 (A)," then " 34 (B)".
                        if(i+1 < parts.length)
                        {
                            newPart += ",";
                        }
                    }
                    catch(CoreNotFoundException e){}
                    catch (NumberFormatException e){}
                }
                if(i != 0)
                {
                    newMessageText += " ";
                }

                newMessageText += newPart;
            }

            record.setMessageText(newMessageText);

        }
        catch(CoreDatabaseException e){ /* do nothing, just skip finding the nodes */}
        finally
        {
            if(session != null)
            {
                session.close();
            }
        }
    }

    /**
     * Shared by the notification and COV paths. Returns false when no service is registered under
     * that name or when submitting fails; on failure it also calls CommEnvironment.fatalError
     * before returning.
     */
    public static boolean putEventOnQueue(CoreEventRecord record)
    {
        Service service = ServiceManager.lookup("EventRequestProcessor");
        if (service != null)
        {
            try
            {
                EventRequestContainer container = new EventRequestContainer();

                container.setEventRecord(record);

                EventServiceRequest serviceRequest = new EventServiceRequest(
                        101,
                        20,
                        container, null);
                service.putAsyncRequest(serviceRequest);
                // True means the request was accepted for asynchronous handling, not that the
                // event has already been processed.
                return true;
            }
            catch(CJServiceException ex)
            {
                String msg = "Error while notifying Event Request Service of new event: ";
                if (trace.general)
                {
                    trace.error(msg,ex);
                }
                CommEnvironment.fatalError("Can not notify the Event Request Service of an incoming event. "+ex);
            }
        }
        return false;
    }

    /**
     * Expects opening tag 12, then opening tag 7 holding device id (context 0), object id (context
     * 1), and previous and current time stamps (contexts 2 and 3). The ids are returned in string
     * form.
     */
    private NotifyBufferReadyContainer decodeBufferReady(byte[] eventValues)  throws CommException
    {        
        if(eventValues == null)
        {
             throw new BACnetErrorException(BACnetErrorException.ERROR_PROPERTY, BACnetErrorException.ERROR_INVALID_DATATYPE,
                      "There were no event values to decode. ", -1, -1, -1, -1, -1);
        }
        
        ASNBuffer buffer = new ASNBuffer(eventValues);
        buffer.decodeOpen(12);
        // Checking the context before decodeOpen(7) lets the error message report the context
        // actually found.
        if(!buffer.isContext(7))
        {
              throw new BACnetErrorException(BACnetErrorException.ERROR_PROPERTY, BACnetErrorException.ERROR_INVALID_DATATYPE,
                      "Context was not Buffer_Ready: "+buffer.getContext(), -1, -1, -1, -1, -1);
        }
        buffer.decodeOpen(7);
        
        int deviceId    = buffer.decodeObjectId(0);
        int objectId    = buffer.decodeObjectId(1);
        CJTimeStamp previous_not = buffer.decodeDateTime(2);
        CJTimeStamp current_not  = buffer.decodeDateTime(3);        
        
        // The container constructor takes the current date before the previous one, the reverse of
        // their order in the encoding.
        return new NotifyBufferReadyContainer(BACnet.intToString(deviceId), BACnet.intToString(objectId), current_not.getDate(), previous_not.getDate());
    }

    /**
     * Expects opening tag 12, then opening tag 10 with a property reference in tag 0: object id,
     * property, optional index (context 2) and optional device (context 3). Sequence numbers
     * follow in contexts 1 and 2, where the older form has time stamps.
     */
    private NotifyBufferReadyContainer decodeBufferReadyNew(int devid, byte[] eventValues)  throws CommException
    {        
        if(eventValues == null)
        {
             throw new BACnetErrorException(BACnetErrorException.ERROR_PROPERTY, BACnetErrorException.ERROR_INVALID_DATATYPE,
                      "There were no event values to decode. ", -1, -1, -1, -1, -1);
        }
        
        ASNBuffer buffer = new ASNBuffer(eventValues);
        buffer.decodeOpen(12);
        if(!buffer.isContext(10))
        {
              throw new BACnetErrorException(BACnetErrorException.ERROR_PROPERTY, BACnetErrorException.ERROR_INVALID_DATATYPE,
                      "Context was not Buffer_Ready_New: "+buffer.getContext(), -1, -1, -1, -1, -1);
        }
        buffer.decodeOpen(10);
        
        buffer.decodeOpen(0);
        // The index stays -1 when context 2 is absent, and that -1 is passed on to the container.
        int index = -1;
        int device = -1;
        int objectId    = buffer.decodeObjectId(0);
        int propertyId  = buffer.decodeEnumerated(1);
        if(buffer.isContext(2))
            index = buffer.decodeUnsigned(2);
        if(buffer.isContext(3))
        {
            device = buffer.decodeObjectId(3);
            // The devid parameter is reassigned, so the device from the property reference is what
            // goes into the container.
            if(devid != device)
            {
                // the device in the property reference takes precedence
                if (trace.general)
                    trace.info("Device Id replaced by what was in property reference. Old="+devid+" New="+device);
                devid = device;
            }
        }
        buffer.decodeClose(0);
        
        int previous_not = buffer.decodeUnsigned(1);
        int current_not  = buffer.decodeUnsigned(2);        
        
        return new NotifyBufferReadyContainer(BACnet.intToString(devid), BACnet.intToString(objectId), propertyId, index, current_not, previous_not);
    }
       
    /********************************************************************/
    /********************** TESTING ROUTINES ****************************/
    /********************************************************************/
    private int ntest = 3;
    /**
     * Encodes one sample event-value shape, picked by ntest, then advances ntest. It starts at 3
     * and wraps from 6 back to 0, so successive calls give cases 3, 4, 5, 6, 0, 1, 2, 3 and so on.
     * Encode errors are only traced and the partly filled buffer is still returned.
     */
    private ASNBuffer getEventValuesForTest(int context) 
    {
        ASNBuffer buffer = new ASNBuffer(200);
        try
        {
            // With context -1 the outer tag 12 is neither opened here nor closed after the switch.
            if (context != -1) buffer.encodeOpen(12);
            switch (ntest) {
                case 0: // Change of Bitstring
                    buffer.encodeOpen(0);
                    buffer.encodeBitStringFromString(0, "1010");
                    buffer.encodeBitStringFromString(1, "1000");
                    buffer.encodeClose(0);
                    break;
                case 1: // Change of State
                    buffer.encodeOpen(1);
                    buffer.encodeOpen(0);
                    buffer.encodeEnumerated(2, 3);
                    buffer.encodeClose(0);
                    buffer.encodeBitStringFromString(1, "1000");
                    buffer.encodeClose(1);
                    break;
                case 2: // Change of Value, Bitstring
                    buffer.encodeOpen(2);
                    buffer.encodeOpen(0);
                    buffer.encodeBitStringFromString(0, "1010");
                    buffer.encodeClose(0);
                    buffer.encodeBitStringFromString(1, "1000");
                    buffer.encodeClose(2);
                    break;
                case 3: // Change of Value, Any
                    buffer.encodeOpen(3);
                    buffer.encodeAnyFromString(0, "value", 7);
                    buffer.encodeBitStringFromString(1, "1000");
                    buffer.encodeAnyFromString(2, "feedback", 7);
                    buffer.encodeClose(3);
                    break;
                case 4:
                    buffer.encodeOpen(4);
                    buffer.encodeReal(0, 4);
                    buffer.encodeBitStringFromString(1, "1000");
                    buffer.encodeReal(2, 5);
                    buffer.encodeReal(3, 6);
                    buffer.encodeClose(4);
                    break;
                case 5:
                    buffer.encodeOpen(5);
                    buffer.encodeReal(0, 1);
                    buffer.encodeBitStringFromString(1, "1000");
                    buffer.encodeReal(2, 2);
                    buffer.encodeReal(3, 3);
                    buffer.encodeClose(5);
                    break;
                case 6:
                    buffer.encodeOpen(6);                    
                    buffer.encodeClose(6);
                    break;
                case 7: // Buffer Ready
                    buffer.encodeOpen(7);
                    buffer.encodeObjectId(0, BACnet.stringToInt("DEV:1"));
                    buffer.encodeObjectId(1, BACnet.stringToInt("AI:1"));
                    buffer.encodeDateTime(2, new CJTimeStamp(new Date()));
                    buffer.encodeDateTime(3, new CJTimeStamp(new Date()));
                    buffer.encodeClose(7);
                    break;
            }
            if (context != -1) buffer.encodeClose(context);

        } catch (CommException ex)
        {
            if (trace.general)
            {
                trace.error("getEventValuesForTest: ASNBuffer encode error");
            }
        }
        
        ntest++;
        if(ntest > 6)
            ntest = 0;
        return buffer;
    }
    
    
    /**
     * Not supported for BACnet.
     *
     * @param packet the packet to be processed
     * @throws CommException never; always throws UnsupportedOperationException
     */
    public void processCMnetEvent(Packet packet) throws CommException
    {
        throw new UnsupportedOperationException("Can not use this handler for BACnet.");
    }


    /**
     * Drops the 0xFF marker, decodes the rest as a COVNotification, passes it to
     * NetworkPointManager and then queues it as an event record; a decode failure prints a stack
     * trace and stops before either step.
     */
    private void processBACnetCOV(ASNBuffer buffer)
    {
        COVNotification covEvent = null;

                try
        {
            buffer.readByte(); // discard the initial change of value byte header.

            covEvent = COVNotification.decode(buffer);
            System.out.println("COV: "+covEvent.toString());
        } catch (CommException e)
        {
            e.printStackTrace();  
            return;
        }
        
        // now use the cov object
        NetworkPointManager.getNetworkPointManager().processIncomingCOV(covEvent);
        processBACnetCOV(covEvent);
    }

    /**
     * Builds an event record with record type 0 and event type 6, using the local processing time
     * as the generation time, and queues it. The eventObservable counters are not updated for it.
     */
    public void processBACnetCOV(COVNotification cov)
    {
                CoreEventRecord record = new CoreEventRecord();
                record.setRecordType(0);
                record.setProcessID(cov.getProcessId());
                 /* Describes device that originated notification  */
                record.setDevice(cov.getDevice());
                 /* Describes object that originated COV notification */
                record.setObject(cov.getObject());
                 /* The time the notification was processed */
                record.setGenerationTime(new Date());
                 /* Text describing the event */
                record.setMessageText(cov.getMessageText());
                 /* Event type that COV Notification represents */
                 record.setEventType(6);

             if (putEventOnQueue(record))
                {
                    if (trace.general)
                    {
                        trace.info("Event successfully added to the queue.");
                    }
                } else
                {
                    if (trace.general)
                    {
                        trace.info("Unable to add event to the queue.");
                    }
                }
    }
}
