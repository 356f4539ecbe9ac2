/*
 * Sends broadcast time and date over CCN for one site or for all sites. Each entry point does
 * nothing unless the product supports CCN and the server settings enable it. It then finds the
 * site's CCN group, or all groups, and for each group reads the site's time zone, finds the
 * group's CcnIPConnection and queues two asynchronous requests, time then date. Lookup,
 * connection, communication and service failures are all rethrown as TimeSyncException.
 */
package com.callazo.green.core.comm.connection;

import com.callazo.green.comm.ccn.CcnBlock;
import com.callazo.green.comm.ccn.CcnBuffer;
import com.callazo.green.comm.ccn.CcnContainer;
import com.callazo.green.comm.ccn.CcnServiceRequest;
import com.callazo.green.commbase.api.CommException;
import com.callazo.green.common.CJDateContent;
import com.callazo.green.common.CJTimeContent;
import com.callazo.green.common.CJTimeStamp;
import com.callazo.green.common.service.CJServiceException;
import com.callazo.green.core.bacnet.ServerSettings;
import com.callazo.green.core.data.CoreCcnGroup;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.CoreSiteNode;
import com.callazo.green.core.main.CoreProduct;
import com.callazo.green.core.services.TimeSyncException;
import com.callazo.green.core.ui.UserSession;
import com.callazo.green.serviceframework.Service;

import java.util.List;
import java.util.TimeZone;

public class CCNIPCommands implements IPCommandInterface
{
    @Override
    public void sendBroadcastTimesyncToHere(CoreNode location) throws TimeSyncException {
        try
        {
            CoreDataSession session = location.getSession();
            // Both checks must pass; otherwise the call returns without sending anything.
            if (CoreProduct.doesCcnProtocol() && ServerSettings.isUseCcn(session))
            {
                CoreSiteNode site = (CoreSiteNode) location.findMySite();
                CoreCcnGroup group = CoreCcnGroup.findCcnGroupForSite(site);
                sendCCNBroadcastTimesyncForSite(group);
            }
        }
        catch (CoreNotFoundException e)
        {
            // Raised when the site or its CCN group cannot be found for the given location.
            throw new TimeSyncException("Invalid location for a timesync");
        }
    }

    @Override
    public void sendBroadcastTimesyncToAll(UserSession us) throws TimeSyncException {
        // try-with-resources closes the session once all groups are handled or a failure
        // propagates.
        try (CoreDataSession session = CoreDataSession.open(us)){
            if (CoreProduct.doesCcnProtocol() && ServerSettings.isUseCcn(session))
            {
                List<CoreCcnGroup> groups = CoreCcnGroup.findAllCcnGroups(session);
                // Groups are synced in order; the first TimeSyncException stops the loop, so later
                // groups get no sync.
                for (CoreCcnGroup group : groups){
                    sendCCNBroadcastTimesyncForSite(group);
                }
            }
        }
        catch (CoreDatabaseException e)
        {
            throw new TimeSyncException("Failed to open data session when timesyncing CCN network",e);
        }

    }

    @Override
    public void sendBroadcastTimesyncToAuto(UserSession us) throws TimeSyncException {
        // same as sending timesync to all
        sendBroadcastTimesyncToAll(us);
    }

    // This method sends a timesync to all CCN Modules in a site.
    private void sendCCNBroadcastTimesyncForSite(CoreCcnGroup group) throws TimeSyncException {
        // The group's parent is cast to a site, and that site's time zone ID drives the timestamp.
        CoreSiteNode site = (CoreSiteNode) group.getParent();
        String timeZone = site.getTimeZone();
        try
        {
            CcnIPConnection client = group.findMyCcnIPConnection();
            sendCCNBroadcastTypeSync(timeZone, client); //go ahead and do the time sync
        }
        catch(ConnectionException e) {
            throw new TimeSyncException("Connection is not avaliable for timesync", e);
        }
    }

    // Interact with the CCN protocol to actually perform a broadcast time sync (called from sendCCNBroadcastTimesyncForSite)
    private void sendCCNBroadcastTypeSync(String timeZone, CcnIPConnection ccnIpConnection ) throws TimeSyncException
    {
        try {
            Service client = ccnIpConnection.getClientService();
            // A connection without a client service is skipped silently rather than reported.
            if(client == null) return; // no client service, nothing to send
            // TimeZone.getTimeZone returns GMT for an ID it does not recognize, so an unknown site
            // zone syncs GMT time.
            TimeZone tz = TimeZone.getTimeZone(timeZone);
            CJTimeStamp timestamp = CJTimeStamp.getDateAtTimeZone(tz);
            CJDateContent date = timestamp.getDateContent();
            // Both writes use the same timestamp, so time and date describe one instant; time is
            // queued before date.
            writeTime(client, tz, timestamp);
            writeDate(client, date);
        }
        catch (CommException e) {
            throw new TimeSyncException("Communication failure when timesyncing CCN network", e);
        } catch (CJServiceException e) {
            throw new TimeSyncException("Service failure when timesyncing CCN network", e);
        }
    }

    private void writeTime(Service client, TimeZone tz, CJTimeStamp timestamp) throws CommException, CJServiceException {
        CJDateContent date = timestamp.getDateContent();
        CJTimeContent time = timestamp.getTimeContent();

        CcnBlock block = new CcnBlock();
        CcnBuffer buffer = new CcnBuffer();

        // Payload bytes begin at offset 12 of the buffer, the same offset writeDate uses.
        buffer.setWriteCursor(12);

        buffer.encodeByte((byte)time.hour);
        buffer.encodeByte((byte)time.minute);
        // The high bit is set during daylight saving time, e.g. day-of-week 3 becomes 0x83 then
        // and stays 0x03 otherwise.
        byte dow = (byte)date.dayOfWeek;
        // high bit flags daylight saving time
        dow = tz.inDaylightTime(timestamp.getDate()) ? (byte)(dow | 0x80) : dow;
        buffer.encodeByte(dow);

        block.putBuffer(buffer);
        // The time and date containers differ only in the fourth argument: 2 here and 3 in
        // writeDate.
        CcnContainer time_msg = new CcnContainer(0xF1, 0xF1, 33,
                2, 1);

        time_msg.setBlock(block);
        CcnServiceRequest time_req = new CcnServiceRequest(
                101, 0x14,
                time_msg, null);
        // Queued asynchronously; no reply is awaited here.
        client.putAsyncRequest(time_req);
    }

    private void writeDate(Service client, CJDateContent date) throws CommException, CJServiceException {

        CcnBlock block = new CcnBlock();
        CcnBuffer buffer = new CcnBuffer();

        buffer.setWriteCursor(12);

        buffer.encodeByte((byte)date.day);
        buffer.encodeByte((byte)date.month);
        // The year is cut to two digits by subtracting 1900 and then 100 until it is below 100,
        // e.g. 2024 gives 124 and then 24.
        int year = date.year - 1900;
        while(year >= 100)
            year -= 100;
        buffer.encodeByte((byte)year);

        block.putBuffer(buffer);
        CcnContainer date_msg = new CcnContainer(0xF1, 0xF1, 33,
                3, 1);

        date_msg.setBlock(block);
        CcnServiceRequest date_req = new CcnServiceRequest(
                101, 0x14,
                date_msg, null);
        client.putAsyncRequest(date_req);
    }
}
