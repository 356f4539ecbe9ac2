/*
 * Binds a CommContext to one Connection. Single-property reads are routed to RPUtility and chunked
 * list reads to RPMUtility, both over that connection.
 */
package com.callazo.green.core.sched;

import com.callazo.green.comm.bacnet.protocol.ASNBuffer;
import com.callazo.green.comm.bacnet.service.BACnetMultiplePropertyContainer;
import com.callazo.green.common.CJException;
import com.callazo.green.core.comm.CommContext;
import com.callazo.green.core.comm.RPMUtility;
import com.callazo.green.core.comm.RPUtility;
import com.callazo.green.core.comm.connection.Connection;

import java.util.Map;

/**
 * SchedCommContext is the subclass of CommContext used by protocols
 * implementing scheduling.
 */
public class SchedCommContext extends CommContext {
    /**
     * Kept here as well as in super because both overrides pass it directly to the utilities.
     */
    private Connection conn;

    public SchedCommContext(Connection conn) {
        super(conn);
        this.conn = conn;
    }

    @Override
    public ASNBuffer readProperty(String devid, String objid, int propid, int index) throws CJException {
        return RPUtility.readProperty(conn, devid, objid, propid, index);
    }

    @Override
    public Map<BACnetMultiplePropertyContainer.PropertyData, Object> getPropertyInChunks(String devid, String objid, int propid, int index, int size, boolean asraw)
            throws CJException {
        // All arguments are forwarded unchanged.
        return RPMUtility.getListChunkHelper(conn, devid, objid, propid, index, size, asraw);
    }
}
