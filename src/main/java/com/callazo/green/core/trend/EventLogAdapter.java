/*
 * Models a BACnet event log as a trend: it reports itself as enabled, visible on the network, not
 * historical, able to read field trends, with trend type 0, no log interval and no change-of-value
 * mode. Its enable node is the log_enable child, and each record read from the device is decoded
 * as an event log record.
 */
package com.callazo.green.core.trend;

import com.callazo.green.comm.bacnet.protocol.ASNBuffer;
import com.callazo.green.commbase.api.CommException;
import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.CJException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.ServiceUserSession;

public class EventLogAdapter extends BACnetNewTrend {

    protected EventLogAdapter(CoreNode node) {
        super(node);
    }

    @Override
    public boolean isEnabled() {
        return true;
    }

    @Override
    public boolean isNetworkVisible() {
        return true;
    }

    @Override
    public CoreNode getEnabledNode() throws CoreNotFoundException {
        // Looks the enable node up by the fixed child name log_enable under this trend's node.
        return getNode().getChild("log_enable");
    }

    @Override
    public boolean isHistorical() {
        return false;
    }

    @Override
    public boolean canGetFieldTrends() throws CJException {
        return true;
    }

    @Override
    public String getSourceProperty(ServiceUserSession usersession) throws TrendHistorianServiceException {
        // An empty string is returned, not null.
        return "";
    }

    @Override
    public short getTrendType() {
        return 0;
    }

    @Override
    public boolean isCOV() {
        return false;
    }

    @Override
    public boolean hasLogInterval() {
        return false;
    }

    @Override
    public long getInterval() throws CJDataValueException {
        return 0;
    }

    /**
     * Decoding is delegated to the event log record decoder, which reads from the buffer that is
     * passed in.
     */
    @Override
    protected CoreTrendRecord decodeItemData(ASNBuffer buffer) throws CommException {
        return BACnetDecodeEventLogRecord.decode(buffer);
    }

}
