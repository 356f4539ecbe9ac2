/*
 * Answers an event-information request with a single fixed entry. A request with no starting
 * object identifier gets an entry for instance 0 with moreFollows true. A request that carries one
 * gets instance 1 with moreFollows false.
 */
package com.callazo.green.comm.bacnet.protocol;

import com.callazo.green.commbase.api.CommException;
import com.callazo.green.common.CJTimeStamp;

public class EventInformationServiceExecute implements IBACnetServiceExecutor
{
    @Override
    public void execute(BACnetServer server, BACnetPacket packet) throws CommException
    {
        int starting_objid = -1;
        
        // A starting object identifier is read only when context tag 0 comes next; otherwise
        // starting_objid stays -1.
        if (packet.hasMore() && packet.isContext(0))
            starting_objid = packet.decodeObjectId(0);
        
        if (starting_objid != -1)
            sendResponse(server, packet, false);
        else
            sendResponse(server, packet, true); 
    }
    private void sendResponse(BACnetServer server, BACnetPacket packet, boolean moreFollows)
    {
        BACnetPacket response = packet.createResponsePacket();
        response.resetWritePointers();
        response.setServiceChoice(packet.receivedServiceChoice);
        try
        {
            createBogusDataForTest(response, moreFollows);
            server.confirmed_response(response,(byte) 48);
        }
        catch (CommException e)
        {
            // If encoding fails, a negative response is sent on the same response packet instead
            // of throwing.
            server.respondNegatively(response, (short) 80, 0, true);
        }           
    }
    private void createBogusDataForTest(BACnetPacket response,boolean moreFollows) throws CommException
    {
        int instance = 1;
        if (moreFollows)
            instance = 0;
        response.encodeOpen(0);
        buildOneEntry(response,instance);
        response.encodeClose(0);
        response.encodeBoolean(1, moreFollows);
    }
    /**
     * Every value here is fixed except the three timestamps, each taken from a new CJTimeStamp at
     * encoding time; the entry's object identifier is object type 0 with the given instance.
     */
    private void buildOneEntry(BACnetPacket response,int instance) throws CommException
    {
        response.encodeObjectId(0, BACnet.makeObjid(0, instance));
        response.encodeEnumerated(1,  2);
        response.encodeBitStringFromString(2, "FTF");
        response.encodeOpen(3);
        response.encodeDateTime(2, new CJTimeStamp());
        response.encodeDateTime(2, new CJTimeStamp());
        response.encodeDateTime(2, new CJTimeStamp());
        response.encodeClose(3);
        response.encodeEnumerated(4, 0);
        response.encodeBitStringFromString(5, "FTT");
        response.encodeOpen(6);
        response.encodeUnsigned(-1, 127);
        response.encodeUnsigned(-1, 127);
        response.encodeUnsigned(-1, 127);
        response.encodeClose(6);     
    }   
}
