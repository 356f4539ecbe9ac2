/*
 * Builds simulated alarm and event records and queues them on the BACnet event queue, so alarm
 * handling can be exercised without a real device raising anything. The public entry points pick a
 * target state: return-to-normal (0), off-normal (2) or a module status of 4. They build a
 * CoreEventRecord through createTestEventRecord or createModuleDeadEvent, pass it to
 * BACnetEventConsumer.putEventOnQueue, and trace whether the queue accepted it.
 * createTestEventRecord sends node type 309 down a legacy CMnet path. Other nodes get a BACnet
 * record, whose event type and encoded ASN event values depend on the node type. The static trace
 * is the only shared state.
 */
package com.callazo.green.core.event;

import com.callazo.green.comm.bacnet.protocol.ASNBuffer;
import com.callazo.green.comm.bacnet.protocol.BACnet;
import com.callazo.green.comm.cmnet.protocol.CMnetBuffer;
import com.callazo.green.comm.cmnet.service.CMnetAlarmContainer;
import com.callazo.green.commbase.api.CommException;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJTimeStamp;
import com.callazo.green.common.CJTrace;
import com.callazo.green.core.comm.connection.BACnetEventConsumer;
import com.callazo.green.core.comm.connection.ConnectionUtility;
import com.callazo.green.core.data.CmnetAddressInfo;
import com.callazo.green.core.data.CoreHWDevice;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.CoreObjectNode;
import com.callazo.green.core.data.CoreSiteNode;

import java.util.Date;
import java.util.TimeZone;

public class SimulateEvent {
    /**
     * Messages below are emitted only when trace.general is enabled.
     */
    private static final CJTrace trace = new CJTrace(SimulateEvent.class);

    public static void doRunRTNSimulate(CoreNode alarmSource) {
        // Passing null makes createTestEventRecord take the current time in the site's time zone.
        doRunRTNSimulate(alarmSource, null);
    }

    public static void doRunRTNSimulate(CoreNode alarmSource, Date simTimeOrNull) {
        // toState 0 lands in the final else branch of createTestEventRecord: fromState 2, toState
        // 0, and the return time equal to the generation time.
        CoreEventRecord record  = SimulateEvent.createTestEventRecord(alarmSource, 0, simTimeOrNull); // Cannot be null
        // A rejected record is only traced, not thrown, so the caller cannot tell whether the
        // simulation reached the queue.
        if ( BACnetEventConsumer.putEventOnQueue(record)) {
            if (trace.general)
                trace.info("Simulated event successfully added to the queue.");
        } else {
            if (trace.general)
                    trace.info("Unable to add simulated event to the queue.");
        }

    }
    public static void doRunAlarmSimulate(CoreNode alarmSource) {
        doRunAlarmSimulate(alarmSource, null);
    }

    public static void doRunAlarmSimulate(CoreNode alarmSource, Date simTimeOrNull) {
        // toState 2 gives a transition from state 0 to state 2 with the off-normal message text.
        CoreEventRecord  record  = SimulateEvent.createTestEventRecord(alarmSource, 2,   simTimeOrNull);
        if ( BACnetEventConsumer.putEventOnQueue(record)) {
            if (trace.general)
                trace.info("Simulated event successfully added to the queue.");
        } else {
            if (trace.general)
                trace.info("Unable to add simulated event to the queue.");
        }
    }

    public static void doRunModuleAlarmSimulate(CoreNode node) { 
        CoreHWDevice device = null;
         try {
            // The cast fails with ClassCastException if the found device is not a CoreHWDevice.
            device = (CoreHWDevice) node.findMyDevice();
        } catch (CoreNotFoundException e) {
            // The CoreNotFoundException is replaced rather than wrapped, so its detail is lost to
            // the caller.
            throw new IllegalArgumentException("Cannot find device for module alarm simulation");
        }

        // Status 4 is neither 0 nor -1, so createModuleDeadEvent builds a 0-to-2 transition whose
        // text includes BACnet.deviceStatusIntToString(4).
        CoreEventRecord  record  = SimulateEvent.createModuleDeadEvent(device.getDeviceId(),  4 );
        if ( BACnetEventConsumer.putEventOnQueue(record)) {
            if (trace.general)
                trace.info("Simulated event successfully added to the queue.");
        } else {
            if (trace.general)
                trace.info("Unable to add simulated event to the queue.");
        }
    }



     /** 
     * MODULE DEAD ALARM
     * This will create an Event record for the system object (the device).
     */
    private static CoreEventRecord createModuleDeadEvent(String deviceId, int status)  {
        CoreEventRecord  record  = new CoreEventRecord();

        // Uses the JVM clock, not the site time zone that createTestEventRecord uses, and no
        // receipt time is set.
        Date currentTime = new Date();
        record.setGenerationTime(currentTime);
        record.setEventType(1);
        record.setReturnExpected(true);
        record.setCritical(true);
        // Status 0 is treated as the module recovering and -1 as no response; any other value is
        // an off-normal report carrying that status text.
        if (status == 0) {
            record.setFromState(2);
            record.setToState(0);
            record.setMessageText("Simulated module alarm for module " + deviceId + " reported a status of " + BACnet.deviceStatusIntToString(status));
        } else {
            record.setFromState(0);
            record.setToState(2);
            if (status == -1 )  {
                record.setMessageText(BACnet.getObjidInstance(BACnet.stringToInt(deviceId)) + ". Simulated module alarm for did not respond. ");
            } else {
                    record.setMessageText(BACnet.getObjidInstance(BACnet.stringToInt(deviceId)) + ". Simulated module alarm for a status of " + BACnet.deviceStatusIntToString(status));
            }
        }        
        record.setRecordType(0);
        record.setDevice(BACnet.stringToInt(deviceId));
        // The object identifier is the same constant for every device; only the device number
        // varies with deviceId.
        record.setObject(BACnet.stringToInt("5:4001000"));
        // Module records carry no encoded event values.
        record.setEventValues(null);

        return record;
    }

  /*
     This creates a test event record, using the current time.
     */

    public static CoreEventRecord createTestEventRecord(CoreNode alarmSrc, int toState)  {
           // A null simTime selects the site-time-zone clock in the three-argument overload.
           return createTestEventRecord( alarmSrc, toState, null) ;
    }

/**
 * This will create an Event Log Record using the passed-in node as the source.
 * The simTime is for unit-testing.  If it is null, the current time at the site's time zone
 * is used, or the JVM's current time if the site cannot be found.
 */
     public static CoreEventRecord createTestEventRecord(CoreNode alarmSrc, int toState, Date simTime)  {
        // Precondition: the node must be in category 1024; otherwise no record is built.
        if (!alarmSrc.isInCategory(1024)) 
            throw new IllegalArgumentException("Specified node is not an alarm source");
        CoreEventRecord  record  = new CoreEventRecord();

        if (simTime == null) {
            try {
                CoreSiteNode site = (CoreSiteNode)alarmSrc.findMySite();
                String timeZone = site.getTimeZone();
                // Java's TimeZone.getTimeZone returns GMT for an ID it does not recognise, so a
                // bad site setting shifts the time rather than failing.
                TimeZone tz = TimeZone.getTimeZone(timeZone);
                CJTimeStamp ts = CJTimeStamp.getDateAtTimeZone(tz);
                simTime = ts.getDate();
            } catch (CoreNotFoundException e) {
                simTime = new Date();
            }
        }

        // If the device lookup fails, the catch below only logs it, and the record comes back with
        // none of the fields set here, not even the generation time.
        try{
            CoreHWDevice thisDeviceNode = (CoreHWDevice)alarmSrc.findMyDevice();

            record.setGenerationTime(simTime);
            record.setReceiptTime(simTime);
            // Only 2 (off-normal) and 1 (fault) are matched; 0 and any other value fall through to
            // return-to-normal.
            if (toState == 2) {
                record.setFromState(0);
                record.setToState(2);
                record.setMessageText("This is a simulated change of state (to off-normal) event.");
            } else if (toState == 1) {
                 record.setFromState(0);
                 record.setToState(1);
                 record.setMessageText("This is a simulated fault event.");
            } else {  // Return to normal
                record.setFromState(2);
                record.setToState(0);
                record.setReturnTime(simTime);
                record.setMessageText("This is a simulated return to normal event.");
            }
            // Node type 309 takes the legacy CMnet path; every other type is encoded as a BACnet
            // object.
            if (alarmSrc.getNodeType() == 309) {
                // Legacy CMNet Alert
                record.setRecordType(4);
                // This branch passes 1 as the second argument to stringToInt, where the BACnet
                // branch passes 0.
                int deviceId = ConnectionUtility.stringToInt(thisDeviceNode.getDeviceId(),1);
                // The alarm source must be a CoreObjectNode, or this cast throws
                // ClassCastException.
                int objectId = ConnectionUtility.stringToInt(((CoreObjectNode)alarmSrc).getObjectId(),1);
                record.setDevice(deviceId);
                record.setObject(objectId);
                try {
                    // If the adapter cannot be created, the exception is swallowed and the
                    // critical flag keeps whatever value a new record starts with.
                    EventAdapter adaptor = CMnetAlertAdapter.createAdapter(alarmSrc);
                    record.setCritical(adaptor.isCritical());
                } catch(CoreEventManagerException e) {

                }
                record.setEventType(1);
                // The values come from fixed test data, not from the node.
                record.setEventValues(getAlertEventValuesBuffer().getData());
                // If the SGMP address or idal cannot be evaluated, (1,1,1,1) and a default alert id are used.
                CmnetAddressInfo addressInfo = new CmnetAddressInfo((short) 1, (short) 1, (short) 1, (short) 1);
                String alertId = "Test Alarm";
                try {
                     // If getSGMP succeeds but the idal lookup fails, the message shows the real
                     // address with the default alert id "Test Alarm".
                     alarmSrc.getSGMP(addressInfo);
                     alertId = alarmSrc.evalToNode("~parameters/idal").getValueString();
                } catch (CJException ie ) {
                    CJProduct.logFault("Cannot evaluate SGMP, or idal for alarm source :" +
                             alarmSrc.toString() + " Using default (1,1,1,1) Alert Id=" + alertId,  ie);
                }
                // With the defaults this gives "(1,1,1,1)", so the text reads "Simulated Legacy
                // Alarm :(1,1,1,1) Alert Id=Test Alarm".
                String sgmp = "("+addressInfo.site+","+addressInfo.gateway+","+addressInfo.module+","+addressInfo.program+")";
                record.setMessageText("Simulated Legacy Alarm :" +  sgmp + " Alert Id=" + alertId);
            } else {
                 // BACnet object
                record.setRecordType(0);
                int deviceId = ConnectionUtility.stringToInt(thisDeviceNode.getDeviceId(),0);
                int objectId = ConnectionUtility.stringToInt(((CoreObjectNode)alarmSrc).getObjectId(),0);
                record.setDevice(deviceId);
                record.setObject(objectId);
                // The helper also sets the event type on the record as a side effect, so it needs
                // the record with its toState already set.
                record.setEventValues(getBACnetEventValuesBuffer(record,  alarmSrc).getData());
           }
        } catch(CoreNotFoundException ex) {
            // The record is still returned and can be queued without device, object or state
            // fields.
            CJProduct.logFault("Exception", ex);
        }
         return record;
    }


    private static ASNBuffer getBACnetEventValuesBuffer(CoreEventRecord record,   CoreNode node) {
        int alarmSrcNodeType = node.getNodeType();
        int toState = record.getToState();
        // The listed analog-style types get out-of-range (event type 5), types 215, 218 and 250
        // get command-failure (3), and all others get change-of-state (1).
        switch (alarmSrcNodeType) {

            case 211:
            case 212:
            case 213:
            case 241:
            case 242:
            case 243:
            case 244:
            case 245:
            case 246:
            case 247:
            case 248:
            case 287:
            case 609:
                  // out-of-range
                  record.setEventType(5);
                  return getOutOfRangeEventValues( node, toState);

            case 215:
            case 218:
            case 250:
                  // command-failure
                  record.setEventType(3);
                  return getCommandFailureEventValues( toState);


            default:
                record.setEventType(1);
                return getChangeOfStateEventValues( node, toState);
       }
    }


    //    simulated change of state event or return-to-normal event values
    private static ASNBuffer getChangeOfStateEventValues(CoreNode node, int toState ) {
        ASNBuffer buffer = new ASNBuffer(200);
        int newState;
        try {
            // "0", "1" for normally open or closed; default is normally open
            boolean nOpen = true;
            // Polarity "0" means normally open and any other non-null value normally closed; a
            // missing or null polarity keeps normally open.
            if (node.hasChild("polarity")) {
                String polarity = node.getExpectedChild("polarity").getValueString();
                if (polarity != null) {
                    nOpen = polarity.equals("0");
                }
            }

                 // To generate a change-of-state for testing:
                 // First, get the active text for an transition to the offnormal state.
                 // Second, get the inactive text for a transition to normal state
                String status = "1000";
                // For return-to-normal, a normally open point reports the inactive_text key and a
                // closed one the active_text key; the off-normal branch swaps these. A missing
                // state_text falls back to 0 or 1. A fault (toState 1) also takes the off-normal
                // branch.
                if (toState == 0) {
                    status = "0000";
                    try {
                        if (nOpen) {
                            newState =  node.getChild("state_text").getChild("inactive_text").getIntAttribute(CoreNode.KEY);
                        } else {
                            newState =  node.getChild("state_text").getChild("active_text").getIntAttribute(CoreNode.KEY);
                        }
                    } catch ( CoreNotFoundException e) {
                        newState = 0;
                    }
                } else {
                    try {
                        if (nOpen) {
                            newState =  node.getChild("state_text").getChild("active_text").getIntAttribute(CoreNode.KEY);
                        } else {
                             newState =  node.getChild("state_text").getChild("inactive_text").getIntAttribute(CoreNode.KEY);
                            }
                    } catch ( CoreNotFoundException e) {
                        newState = 1;
                    }
                }
          /*
            notificationParameters (12)
              change-of-state
                [0] new-state (enumeration)
                [1] status (bit-string)
           */
                buffer.encodeOpen(12);
                // Each open tag is closed in reverse order (0, then 1, then 12); an unbalanced
                // pair would corrupt the encoded structure.
                buffer.encodeOpen(1);
                buffer.encodeOpen(0);
                buffer.encodeEnumerated( 1, newState);
                buffer.encodeClose(0);
                // "1000" sets only the first BACnet status flag for off-normal; "0000" clears all
                // four for normal.
                buffer.encodeBitStringFromString(1, status);
                buffer.encodeClose(1);
                buffer.encodeClose(12);
        } catch (CJException e) {
            String strMsg = "Exception: ASNBuffer encode error for a simulated event: " + e;
            if (trace.general) trace.error(strMsg);

        }
        return buffer;
    }

    private static ASNBuffer getOutOfRangeEventValues( CoreNode node, int toState) {
         ASNBuffer buffer = new ASNBuffer(200);
        try {
            float deadBand;
            float hiLimit;
            float exceedingValue;
             String status; //        status:                 Bit string
            // With the defaults (limit 100, deadband 5), off-normal reports 100 + 5 + 5 = 110 and
            // normal reports 100 - 5 - 5 = 90.
            if (toState == 0) {
                  deadBand =  getDeadband(node);
                  hiLimit = getExceededLimit(node);
                 // exceedingValue = hiLimit - deadband - 5
                 exceedingValue = hiLimit - deadBand - 5f;
                status="0000";
            }  else {
                deadBand =  getDeadband(node);
                hiLimit = getExceededLimit(node);
                 exceedingValue = hiLimit + deadBand + 5f;
                status="1000";
            }
            buffer.encodeOpen(12);                              //          event-values
            buffer.encodeOpen(5);                               //                 out-of-range
            buffer.encodeReal(0, exceedingValue  );             //         exceedingValue
            buffer.encodeBitStringFromString(1, status);        //                status:
            buffer.encodeReal(2, deadBand);                     //             deadband:
            buffer.encodeReal(3, hiLimit);                      //                exceededLimit:
            buffer.encodeClose(5);
            buffer.encodeClose(12);
        } catch( Exception e) {
             e.printStackTrace();
         }
         return buffer;
    }

    /**
     * Returns the node's deadband child as a float, or 5 when the child is missing or has a null
     * value.
     */
    private static float getDeadband(CoreNode node) {
        if (node.hasChild("deadband")) {
            String deadBand = node.getExpectedChild("deadband").getValueString();
            if (deadBand != null) {
                // Float.parseFloat throws on non-numeric text, and the exception reaches the
                // caller's catch.
                return Float.parseFloat(deadBand);
            }
        }
        return 5f;
    }

    /**
     * Returns the high_limit child as a float, defaulting to 100; despite its name, the local
     * variable below holds the high limit.
     */
    private static float getExceededLimit(CoreNode node) {
        if (node.hasChild("high_limit")) {
            String deadBand = node.getExpectedChild("high_limit").getValueString();
            if (deadBand != null) {
                return Float.parseFloat(deadBand);
            }
        }
        return 100f;
    }

    private static ASNBuffer getCommandFailureEventValues( int toState)  {
        ASNBuffer buffer = new ASNBuffer(200);
        try {

            int commandValue,    //          commandValue    CHOICE{
                feedbackValue;
            String status; //        status:                 Bit string

            // Normal uses command 0 with feedback 1, and off-normal swaps them, so the command and
            // feedback values differ in both cases.
            if (toState == 0) {
                commandValue = 0;
                feedbackValue =1;
                status = "0000";
            }  else {
                commandValue = 1;
                feedbackValue =0 ;
                status = "1000";
            }
            buffer.encodeOpen(12);                              //          event-values
            buffer.encodeOpen(3);                               //                 command-failure
            // Each enumerated value sits inside its own context tag (0 for command, 2 for
            // feedback), between the status bit string at tag 1.
            buffer.encodeOpen(0);                               //         commandValue    CHOICE{
            buffer.encodeEnumerated( -1, commandValue);
            buffer.encodeClose(0);
            buffer.encodeBitStringFromString(1, status);        //                status:
            buffer.encodeOpen(2);                               //              feedbackValue CHOICE {
            buffer.encodeEnumerated(-1, feedbackValue);
            buffer.encodeClose(2);
            buffer.encodeClose(3);
            buffer.encodeClose(12);

        } catch( CommException e) {
            e.printStackTrace();
        }
        return buffer;

    }
    /**
     * Ten latched values are filled so that each index holds its own number, 0 through 9, giving
     * predictable test data.
     */
    private static CMnetBuffer getAlertEventValuesBuffer() {
        float[] latchedData = new float[10];
         latchedData[0] = (float) 0;
        latchedData[1] = (float) 1;
        latchedData[2] = (float) 2;


        latchedData[3] = (float) 3;
        latchedData[4] = (float) 4;
        latchedData[5] = (float) 5;

        latchedData[6] = (float) 6;
        latchedData[7] = (float) 7;
        latchedData[8] = (float) 8;
        latchedData[9] = (float) 9;
        // CMnetAlarmContainer turns the latched array into the buffer whose bytes become the CMnet
        // record's event values.
        return CMnetAlarmContainer.getEventValuesForTest(latchedData);
    }

}
