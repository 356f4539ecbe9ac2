/*
 * Snapshot of one equipment node taken from the core data layer by loadValues, kept so the node
 * can be fetched again by dbid. Until loadValues runs, its strings are empty, dbid and
 * integratorAddress are null and isLoaded is false.
 */
package com.callazo.green.ccn.discovery;

import com.callazo.green.comm.ccn.CcnAddress;
import com.callazo.green.common.CJException;
import com.callazo.green.core.ccn.CcnCoreHelper;
import com.callazo.green.core.data.CoreBACnetEquipmentNode;
import com.callazo.green.core.data.CoreBACnetHWDevice;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;

public class CcnEquipmentData
{
    boolean loaded;
    String displayName = "";
    String definition = "";
    Long dbid;
    boolean generic;
    boolean autodiscovered;
    String geoParent = "";
    String integratorPath = "";
    CcnAddress integratorAddress;

    public boolean isAutodiscovered()
    {
        return autodiscovered;
    }

    public String getDefinition()
    {
        return definition;
    }

    public String getDisplayName()
    {
        return displayName;
    }

    public boolean isGeneric()
    {
        return generic;
    }

    public String getGeoParentPath()
    {
        return geoParent;
    }

    public CcnAddress getIntegratorAddress()
    {
        return integratorAddress;
    }

    public String getIntegratorPath()
    {
        return integratorPath;
    }

    public boolean isLoaded()
    {
        return loaded;
    }

    /**
     * Integrator data is read only for equipment attached to a device; the address is built on bus
     * 0 with the device's CCN element number. On CJException the path is cleared but
     * integratorAddress keeps its earlier value. The node still counts as loaded.
     */
    public void loadValues(CoreEquipmentNode equipmentNode)
    {
        displayName = equipmentNode.getDisplayName();
        definition = equipmentNode.getDefinitionName();
        dbid = equipmentNode.getDbidObject();
        generic = equipmentNode.isGeneric();
        autodiscovered = equipmentNode.isAutoDiscovered();
        geoParent = equipmentNode.getParent().getPath();
        try
        {
            if (equipmentNode.isAttachedToDevice())
            {
                CoreBACnetHWDevice deviceNode = (CoreBACnetHWDevice) equipmentNode.getCoreNodeAttribute(CoreNode.DEVICE);
                integratorPath = deviceNode.getPath();
                integratorAddress = new CcnAddress(0, new CcnCoreHelper().getCcnElementNumber(deviceNode));
            } else
            {
                integratorPath = "";
                integratorAddress = null;
            }
        } catch (CJException e)
        {
            integratorPath = "";
        }


        loaded = true;
    }

    /**
     * Throws CoreNotFoundException when no equipment was loaded (dbid null); the node is cast to
     * CoreBACnetEquipmentNode.
     */
    public com.callazo.green.core.data.CoreBACnetEquipmentNode getEquipmentNode(CoreDataSession session) throws CoreNotFoundException
    {
        if(dbid == null)
            throw new CoreNotFoundException("CCN device doesn't have equipment attached");

        return (CoreBACnetEquipmentNode) session.getNode(dbid);
    }

    public Long getDbid()
    {
        return dbid;
    }
}
