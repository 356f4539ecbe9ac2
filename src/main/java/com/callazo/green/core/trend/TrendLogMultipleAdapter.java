/*
 * Adapts a BACnet trend log multiple object to the trend framework. It reports itself as always
 * enabled and network-visible and never historical, so trends are always fetched from the device.
 * It offers no single source property, trend type 0 and no COV logging, and decodes each log item
 * with BACnetDecodeLogMultipleRecord. Interval handling is left to BACnetNewTrend.
 */
package com.callazo.green.core.trend;

import com.callazo.green.comm.bacnet.protocol.ASNBuffer;
import com.callazo.green.commbase.api.CommException;
import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.CJException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.ServiceUserSession;

public class TrendLogMultipleAdapter extends BACnetNewTrend
{
    protected TrendLogMultipleAdapter(CoreNode node)
    {
        super(node);
    }
    
    @Override
    public boolean isEnabled()
    {
        return true;
    }
    
    @Override
    public boolean isNetworkVisible()
    {
        return true;
    }
    
    @Override
    public CoreNode getEnabledNode() throws CoreNotFoundException
    {
        // Points at the "log_enable" child even though isEnabled ignores it and always returns
        // true.
        return getNode().getChild("log_enable");
    }
    
    @Override
    public boolean isHistorical()
    {
        return false;   // force update from device
    }
    
    @Override
    public boolean canGetFieldTrends() throws CJException
    {
        return true;    // Always get from field
    }
    
    @Override
    public String getSourceProperty(ServiceUserSession usersession) throws TrendHistorianServiceException
    {
        // getTrendLogSourceProperty in the processor passes this empty string through to its
        // callers.
        return "";  // no single source
    }

    @Override
    public short getTrendType()
    {
        return 0;
    }

    @Override
    public boolean isCOV()
    {
        return false;
    }

    @Override
    public boolean hasLogInterval()
    {
        // Overrides only to defer to BACnetNewTrend, like getInterval below.
        return super.hasLogInterval();
    }

    @Override
    public long getInterval() throws CJDataValueException
    {
        return super.getInterval();
    }

    @Override
    protected CoreTrendRecord decodeItemData(ASNBuffer buffer) throws CommException
    {
        return BACnetDecodeLogMultipleRecord.decode(buffer);
    }
}
