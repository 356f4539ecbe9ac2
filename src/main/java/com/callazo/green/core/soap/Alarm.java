/*
 * Provides two SOAP operations on alarms. One looks up the oldest unacknowledged alarm under a
 * location. The other builds an event record for an alarm source node and hands it to
 * EventRequestProcessor. Both authenticate through Base.getSoapUserSession, open a CoreDataSession
 * on the resulting user session and check that the operator can view the target node. Both close
 * the two sessions in a finally block. CJException from the data layer reaches the SOAP caller as
 * RemoteException.
 */
package com.callazo.green.core.soap;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJProduct;
import com.callazo.green.core.comm.connection.ConnectionUtility;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreHWDevice;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreObjectNode;
import com.callazo.green.core.event.AlarmData;
import com.callazo.green.core.event.CoreEventRecord;
import com.callazo.green.core.event.CoreEventRecordManager;
import com.callazo.green.core.event.EventInfo;
import com.callazo.green.core.event.EventRequestProcessor;

import java.rmi.RemoteException;
import java.util.Arrays;
import java.util.Date;

public class Alarm extends Base
{
    public AlarmData getOldestUnackedAlarm(String locationPath,
                                       String[] alarmCatRefNames)
        throws RemoteException
    {
        SoapUserSession us = null;
        CoreDataSession tmpSession = null;

        try
        {
            us = getSoapUserSession();
            tmpSession = CoreDataSession.open(us);

            // When no location path is given, -1 is kept. The lookup below is then passed -1
            // rather than the dbid of $geo, and $geo is used only for the view-privilege check.
            long locationDbid = -1L;
            CoreNode locNode;
            if (locationPath == null || locationPath.equals("") )
            {
                // use $geo
                locNode = tmpSession.getExpectedNode("$geo");
            }
            else
            {
                locNode = tmpSession.getRoot().evalToNode(locationPath);
                locationDbid = locNode.getDbid();
            }

            if (!locNode.hasViewPriv())
            {
                throw new CJException("Access denied to \""+locNode+"\"");
            }

            EventInfo eInfo = CoreEventRecordManager.getEventInfo();
            int numCriticalEventsRequiringAck = eInfo.getCriticalAckPending();
            int numNonCriticalEventsRequiringAck = eInfo.getNonCriticalAckPending();
            // The global pending-acknowledgement counts act as a gate. When both the critical and
            // the non-critical counts are zero, no record query is made and null is returned.
            if (numCriticalEventsRequiringAck != 0 || numNonCriticalEventsRequiringAck != 0)
            {
                // Arrays.asList needs a non-null alarmCatRefNames array. A null array raises
                // NullPointerException here, which the CJException handler does not catch.
                return CoreEventRecordManager.getOldestUnackedRecord(locationDbid, Arrays.asList(alarmCatRefNames));
            }
            else
            {
                return null;
            }

        }
        catch (CJException e)
        {
            // Unlike addAlarm, the original exception is chained as the cause.
            throw new RemoteException(e.getMessage(), e);
        }
        finally
        {
            if (us != null)
            {
                us.close();
            }
            if (tmpSession != null)
            {
                tmpSession.close();
            }
        }

    }

    public void addAlarm(String msgText, String locationPath)
    throws RemoteException
    {
        SoapUserSession us = null;
        CoreDataSession tmpSession = null;

        try
        {
            us = getSoapUserSession();
            tmpSession = CoreDataSession.open(us);

            // The sessions are already open at this point, so the finally block still closes them.
            // This RemoteException is not a CJException, so it skips the logging handler below and
            // goes straight to the caller.
            if (locationPath == null || locationPath.equals("") )
            {
                throw new RemoteException("The specified \"location\" parameter should be a path to a valid alarm microblock");
            }

            CoreNode alarmSource = tmpSession.getRoot().evalToNode(locationPath);
            if (!alarmSource.hasViewPriv())
            {
                throw new CJException("Access denied to \""+alarmSource+"\"");
            }

            // check to make sure this is an alarm microblock
            if (!alarmSource.isInCategory(1024))
            {
                throw new RemoteException("The specified \"location\" parameter should be a path to a valid alarm microblock");
            }

            // The record gets the current time, fixed codes for its event type and for its from
            // and to states, and the dbid of the equipment that encloses the alarm source.
            CoreEventRecord eventRecord = new CoreEventRecord();
            eventRecord.setGenerationTime(new Date(System.currentTimeMillis()));
            eventRecord.setEventType(1);
            eventRecord.setFromState(0);
            eventRecord.setToState(2);
            eventRecord.setEquipmentDbid(alarmSource.findMyEquipment().getDbid());
            eventRecord.setMessageText(msgText);

            // Both casts assume the device is a CoreHWDevice and the alarm source is a
            // CoreObjectNode. Otherwise a ClassCastException escapes, because only CJException is
            // handled.
            CoreHWDevice device = (CoreHWDevice)alarmSource.findMyDevice();
            int deviceId;
            int objectId;
            // The enclosing equipment's membership in category 256 decides the record type and the
            // second argument passed to stringToInt. Membership gives 0 and 0; otherwise the
            // record type is 4 and the argument is 1.
            if (alarmSource.findMyEquipment().isInCategory(256))
            {
                eventRecord.setRecordType(0);
                deviceId = ConnectionUtility.stringToInt(device.getDeviceId(), 0);
                objectId = ConnectionUtility.stringToInt(((CoreObjectNode) alarmSource).getObjectId(), 0);
            }
            else
            {
                eventRecord.setRecordType(4);
                deviceId = ConnectionUtility.stringToInt(device.getDeviceId(), 1);
                objectId = ConnectionUtility.stringToInt(((CoreObjectNode)alarmSource).getObjectId(), 1);
            }
            eventRecord.setDevice(deviceId);
            eventRecord.setObject(objectId);

            // The record is handed off here, and nothing returned by the processor is checked.
            EventRequestProcessor.addEventToServiceQueue(eventRecord);
        }
        catch (CJException ex)
        {
            CJProduct.logFault("Error when inserting alarm into alarms database", ex);
            // Only the message is passed to the caller, and the cause is recorded through logFault
            // just above instead of being chained.
            throw new RemoteException(ex.getMessage());
        }
        finally
        {
            if (us != null)
            {
                us.close();
            }
            if (tmpSession != null)
            {
                tmpSession.close();
            }
        }
    }
}
