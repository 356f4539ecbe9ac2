/*
 * Base for classes that read BACnet property values over a Connection supplied at construction;
 * subclasses implement single-property reads and chunked multi-property reads.
 */
package com.callazo.green.core.comm;

import com.callazo.green.comm.bacnet.protocol.ASNBuffer;
import com.callazo.green.comm.bacnet.service.BACnetMultiplePropertyContainer;
import com.callazo.green.common.CJException;
import com.callazo.green.core.comm.connection.Connection;

import java.util.Map;

public abstract class CommContext
{
    /**
     * Package-private, so subclasses in this package use it directly.
     */
    Connection conn;
    public CommContext(Connection conn)
    {
	this.conn = conn;
    }

    abstract public ASNBuffer readProperty(String deviceId, String objectId, int propertyId, int arrayIndex)throws CJException;

    /**
     * Returns values keyed by property data; block size and total points are passed through to the
     * implementation.
     */
    abstract public Map<BACnetMultiplePropertyContainer.PropertyData, Object> getPropertyInChunks(String deviceId,
								  String objectId,
								  final int objectType,
								  final int blockSize,
								  final int totalPts, final boolean isStateText)
	throws CJException;
}
