/*
 * Holds what discovery learned about one CCN address: its discovered state, download progress and
 * error, model data, and three helper objects for equipment, field and equipment-builder data. The
 * constructor creates fresh helpers, building the field data from the given address, and setters
 * can replace each helper later. Several getters keep no value of their own and forward to the
 * current equipment or field data, so replacing a helper changes what they return. String fields
 * start empty rather than null, while state and dbid stay null until they are set.
 */
package com.callazo.green.ccn.discovery;

import com.callazo.green.ccn.discovery.equipmentbuilder.StandardCcnEquipmentBuilderData;
import com.callazo.green.ccn.discovery.notification.CcnDownloadStatus;
import com.callazo.green.comm.ccn.CcnAddress;
import com.callazo.green.core.data.CoreBACnetEquipmentNode;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreNotFoundException;

public class StandardCcnDiscoveredDevice implements Cloneable, CcnDiscoveredDevice
{
    /**
     * Null until setState is called; the constructor does not set it.
     */
    private CcnDiscoveredState state;

    private CcnDownloadState downloadState = CcnDownloadState.DEFAULT;
    /**
     * Whole percent last copied from a download status or from setDownloadPercent; no range is
     * enforced here.
     */
    private int percentDownloadComplete = 0;
    private String downloadError = "";

    private CcnAddress ccnAddress;
    private boolean isRouter;
    private String model = "";
    /**
     * Database id of the device itself, separate from getEquipmentDbid, which asks the equipment
     * data instead.
     */
    private Long dbid = null;
    private String modelName = "";
    private String description = "";

    private CcnEquipmentData equipmentInfo;
    private boolean oneOfManyEquipment;
    /**
     * Display name kept apart from the equipment data; clearChangedFlags overwrites it with the
     * equipment data's current display name.
     */
    String equipmentDisplayName = "";

    private CcnFieldData fieldData;
    private CcnEquipmentBuilderData ebData;

    public StandardCcnDiscoveredDevice(CcnAddress address)
    {
        ccnAddress = address;
        // The field data is built from the constructor's address; a later setCcnAddress replaces
        // only the address field and does not rebuild it.
        fieldData = new CcnFieldData(ccnAddress);
        equipmentInfo = new CcnEquipmentData();
        ebData = new StandardCcnEquipmentBuilderData();
    }

    public void setEquipmentInfo(CcnEquipmentData equipmentInfo)
    {
        this.equipmentInfo = equipmentInfo;
    }

    /**
     * Return the CoreBACnetEquipmentNode from the internal object
     *
     * @param coreSession - DataSession
     * @return BACnetEquipment - equipment node
     * @throws com.callazo.green.core.data.CoreNotFoundException
     *          - not found exception
     */
    public CoreBACnetEquipmentNode getEquipmentNode(CoreDataSession coreSession) throws CoreNotFoundException
    {
        return equipmentInfo.getEquipmentNode(coreSession);
    }

    public void setEquipmentNode(CoreBACnetEquipmentNode equipmentNode)
    {
        // Loads the node's values into the current equipment data object instead of swapping in a
        // new one, unlike setEquipmentInfo.
        equipmentInfo.loadValues(equipmentNode);
    }

    public boolean isGeneric()
    {
        return equipmentInfo.isGeneric();
    }

    public CcnEquipmentData getEquipmentInfo()
    {
        return equipmentInfo;
    }

    public void setFieldData(CcnFieldData fieldData)
    {
        this.fieldData = fieldData;
    }

    public void setEquipmentBuilderData(CcnEquipmentBuilderData ebData)
    {
        this.ebData = ebData;
    }

    public CcnEquipmentBuilderData getEquipmentBuilderData()
    {
        return ebData;
    }

    public CcnFieldData getFieldData()
    {
        return fieldData;
    }


    @Override
    public Long getDbid()
    {
        return dbid;
    }

    public void setDbid(Long dbid)
    {
        this.dbid = dbid;
    }

    public Long getEquipmentDbid()
    {
        return equipmentInfo.getDbid();
    }

    public void setEqDisplayName(String displayName)
    {
        this.equipmentDisplayName = displayName;
    }

    @Override
    public String getEqDisplayName()
    {
        return equipmentDisplayName;
    }

    @Override
    public String getModelName()
    {
        return modelName;
    }

    @Override
    public String getDescription()
    {
        return description;
    }

    @Override
    public boolean isRouter()
    {
        return isRouter;
    }

    @Override
    public boolean isGatewayInField()
    {
        // Answered by the field data, not by the isRouter flag; resolveMismatch in the discovery
        // class returns early for devices where this is true.
        return fieldData.isGateway();
    }

    @Override
    public CcnDiscoveredState getState()
    {
        return state;
    }

    public CcnDownloadState getDownloadState()
    {
        return downloadState;
    }


    public String getDownloadError()
    {
        return downloadError;
    }

    @Override
    public String getModel()
    {
        return model;
    }

    public String getFieldModel()
    {
        return fieldData.getModel();
    }

    public String getEquDef()
    {
        return equipmentInfo.getDefinition();
    }

    @Override
    public boolean isOneOfMultipleEquipment()
    {
        return oneOfManyEquipment;
    }

    public void setOneOfMultipleEquipment(boolean oneOfManyEquipment)
    {
        this.oneOfManyEquipment = oneOfManyEquipment;
    }

    public CcnAddress getIntegratorAddress()
    {
        return equipmentInfo.getIntegratorAddress();
    }

    // Setter methods

    public void setModelName(String name)
    {
        modelName = name;
    }

    public void setDescription(String descr)
    {
        description = descr;
    }

    public void setModel(String model)
    {
        this.model = model;
    }

    public void setCcnAddress(CcnAddress address)
    {
        ccnAddress = address;
    }


    public void setRouter(boolean router)
    {
        isRouter = router;
    }

    @Override
    public void setState(CcnDiscoveredState state)
    {
        this.state = state;
    }

    public void setDownloadStatus(CcnDownloadStatus downloadStatus)
    {
        // Takes the state, percent and error from one status object, so the three fields describe
        // the same report.
        setDownloadState(downloadStatus.getState());
        setDownloadPercent(downloadStatus.getPercent());
        setDownloadError(downloadStatus.getError());
    }

    public void setDownloadState(CcnDownloadState dState)
    {
        this.downloadState = dState;
    }

    public void setDownloadPercent(int percent)
    {
        this.percentDownloadComplete = percent;
    }

    public int getDownloadPercent()
    {
        return percentDownloadComplete;
    }

    public void setDownloadError(String error)
    {
        this.downloadError = error;
    }

    public void clearChangedFlags()
    {
        // Resyncs the locally held display name with the equipment data, discarding any name set
        // through setEqDisplayName since the last call.
        equipmentDisplayName = equipmentInfo.getDisplayName();
    }

    @Override
    public CcnAddress getCcnAddress()
    {
        return ccnAddress;
    }

}
