package com.callazo.green.core.data;

import com.callazo.green.common.CJException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * CCN equipment has no parameter stamp, microblocks or trends, so each override returns a neutral
 * value.
 */
public class CoreCcnEquipmentNode extends CoreEquipmentNode
{
    protected CoreCcnEquipmentNode(CoreDataSession session, DbNodeData data)
    {
        super(session, data);
    }

    @Override
    public void validateAttachment(CoreEquipmentNode driverNode, String equipName)
            throws EquipmentValidationException
    {
        // nothing to do
    }

    @Override
    public void updateAccess(MicroblockOrderHelper mbOrderHelper)
    {
        // nothing to do
    }

    /**
     * Always GOOD, so callers never see CCN parameters as out of sync.
     */
    @Override
    public ParSyncStatus areParametersInSync(CoreNode node)
    {
        // nothing to do
        return ParSyncStatus.GOOD;
    }

    @Override
    public boolean isMyParStamp(CoreNode node)
    {
        // nothing to do
        return false;
    }

    @Override
    public void setParStamp(BaseNode node)
    {
        // nothing to do
    }

    @Override
    public String getParStampValue()
    {
        // nothing to do
        return null;
    }

    @Override
    public void setParStampValue(String value)
    {
        // nothing to do
    }

    @Override
    public List getAllMicroblocks()
    {
        // nothing to do
        return new ArrayList(0);
    }

    @Override
    protected List getAdapters(CoreNode mb) throws CoreIllegalOperationException
    {
        // nothing to do
        return new ArrayList(0);
    }

    @Override
    public Map getPointDisplayNames() throws CJException
    {
        // nothing to do
        return new HashMap();
    }

    @Override
    public Map getEnabledTrendDisplayNames() throws CJException
    {
        // nothing to do
        return new HashMap();
    }

    @Override
    public int getDriverMaxCps() throws CJException
    {
        // Unlike the CMnet version, this does not check that the node is a driver.
        return 100;  // fixed value
    }

}
