/*
 * Builds the encoded request body for one property group set, always starting with the CP number
 * (the set id). createWriteBuffer then writes every group inside a group list under tag 1, using
 * Gen5Xfer21EncodingHelper. When aggregation is enabled, it adds an aggregation block under tag 5.
 * createReadBuffer sends one of two forms: a follow-up carrying only an earlier read request id
 * when reuseState is set, or a full read with the save flag and every group encoded through
 * Gen5Xfer20EncodingHelper under tag 2. All fields are fixed at construction, so each buffer
 * reflects that state.
 */
package com.callazo.green.core.comm.gen5;

import com.callazo.green.comm.bacnet.protocol.ASNBuffer;
import com.callazo.green.comm.bacnet.service.BACnetContainer;
import com.callazo.green.commbase.api.CommException;

import java.util.List;
import java.util.UUID;

import static com.callazo.green.core.comm.gen5.Gen5Constants.CONTEXT_CP_NUMBER;
import static com.callazo.green.core.comm.gen5.Gen5Constants.CONTEXT_REQUEST_GROUP_LIST_READ;
import static com.callazo.green.core.comm.gen5.Gen5Constants.CONTEXT_REQUEST_GROUP_LIST_WRITE;
import static com.callazo.green.core.comm.gen5.Gen5Constants.CONTEXT_REQUEST_READ_REQ_ID;
import static com.callazo.green.core.comm.gen5.Gen5Constants.CONTEXT_SAVE_REQUEST;

public class BACnetGen5Container extends BACnetContainer
{
    private final Gen5PropertyGroupSet propertyGroupSet;
    private final Object reuseState;
    private final boolean saveRequest;
    private final boolean supportsCpt21Aggregation;
    private final UUID requestId;
    private final boolean isLast;

    public BACnetGen5Container(String sdevid, Gen5PropertyGroupSet propertyGroupSet, boolean saveRequest, Object reuseState)
    {
        // Aggregation is off here, so the null request id is never read; encodeAggregationInfo is
        // the only place that dereferences it.
        this(sdevid, propertyGroupSet, saveRequest, reuseState, false, null, false);
        
    }

    /**
     * When supportsCpt21Aggregation is true, requestId must be non-null, otherwise
     * createWriteBuffer fails with a NullPointerException inside encodeAggregationInfo.
     */
    public BACnetGen5Container(String sdevid, Gen5PropertyGroupSet propertyGroupSet, boolean saveRequest, Object reuseState,
                               boolean supportsCpt21Aggregation, UUID requestId, boolean isLast) {
        super(sdevid, null);
        this.propertyGroupSet = propertyGroupSet;
        this.reuseState = reuseState;
        this.saveRequest = saveRequest;
        this.supportsCpt21Aggregation = supportsCpt21Aggregation;
        this.requestId = requestId;
        this.isLast = isLast;

    }

    public Gen5PropertyGroupSet getPropertyGroupSet()
    {
        return propertyGroupSet;
    }

    public ASNBuffer createWriteBuffer() throws CommException
    {
        ASNBuffer buffer = new ASNBuffer(50);
        buffer.encodeUnsigned(CONTEXT_CP_NUMBER, propertyGroupSet.getId());
        buffer.encodeOpen(CONTEXT_REQUEST_GROUP_LIST_WRITE);
        for (Gen5PropertyGroup gen5PropertyGroup : propertyGroupSet.getPropertyGroups()) {
            Gen5Xfer21EncodingHelper.encodeGen5PropertyGroup(buffer, gen5PropertyGroup);
        }
        buffer.encodeClose(CONTEXT_REQUEST_GROUP_LIST_WRITE);
        if (supportsCpt21Aggregation)
            encodeAggregationInfo(buffer);
        return buffer;
    }

    private void encodeAggregationInfo(ASNBuffer buffer) throws CommException {
        // The 128-bit request id goes out as two signed 64-bit integers, low half first, followed
        // by the isLast flag; a reader must take them in that order to rebuild the UUID.
        long least = requestId.getLeastSignificantBits();
        long most = requestId.getMostSignificantBits();

        buffer.encodeOpen(5);
        // request id halves and last flag are application tagged
        buffer.encodeIntegerAsLong(-1, least);
        buffer.encodeIntegerAsLong(-1, most);
        buffer.encodeBoolean(-1, isLast);
        buffer.encodeClose(5);
    }

    public ASNBuffer createReadBuffer() throws CommException
    {
        int propertyGroupSetId = propertyGroupSet.getId();
        List<Gen5PropertyGroup> gen5PropertyGroups = propertyGroupSet.getPropertyGroups();
        ASNBuffer buffer = new ASNBuffer(100);
        buffer.encodeUnsigned(CONTEXT_CP_NUMBER, propertyGroupSetId);
        // A non-null reuseState selects the short follow-up form, which leaves out the group list
        // and the save flag. reuseState must be an Integer, otherwise the cast in
        // buildFollowUpRequest throws ClassCastException.
        if (reuseState != null) {
            buildFollowUpRequest(reuseState, buffer);
        } else {
            buildFullReadRequest(gen5PropertyGroups, saveRequest, buffer);
        }
        return buffer;
    }

    private static void buildFollowUpRequest(Object reuseState, ASNBuffer buffer) throws CommException
    {
        buffer.encodeUnsigned(CONTEXT_REQUEST_READ_REQ_ID, (Integer)reuseState);
    }

    private static void buildFullReadRequest(List<Gen5PropertyGroup> gen5PropertyGroups, boolean saveRequest, ASNBuffer buffer) throws CommException
    {
        // Tag 1 here is the save flag, while the write request uses tag 1 for its group list; the
        // two forms are never written into the same buffer.
        buffer.encodeBoolean(CONTEXT_SAVE_REQUEST, saveRequest);
        buffer.encodeOpen(CONTEXT_REQUEST_GROUP_LIST_READ);
        for (Gen5PropertyGroup gen5PropertyGroup : gen5PropertyGroups) {
            Gen5Xfer20EncodingHelper.encodeGen5PropertyGroup(buffer, gen5PropertyGroup);
        }
        buffer.encodeClose(CONTEXT_REQUEST_GROUP_LIST_READ);
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o) return true;
        // Only the superclass state and the property group set decide equality and hash. The save
        // flag, reuse state, aggregation setting, request id and isLast are ignored, so two
        // containers for the same set compare equal even when they would produce different
        // buffers.
        if (!(o instanceof BACnetGen5Container)) return false;
        if (!super.equals(o)) return false;

        BACnetGen5Container that = (BACnetGen5Container) o;

        if (!propertyGroupSet.equals(that.propertyGroupSet)) return false;

        return true;
    }

    @Override
    public int hashCode()
    {
        int result = super.hashCode();
        result = 31 * result + propertyGroupSet.hashCode();
        return result;
    }

    @Override
    public String toString()
    {
        return "BACnetGen5Container{" +
                "propertyGroupSet=" + propertyGroupSet +
                '}';
    }
}
