package com.callazo.green.ccn.discovery;

import com.callazo.green.comm.ccn.CcnAddress;
import com.callazo.green.core.data.CoreBACnetEquipmentNode;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreNotFoundException;

/**
 * This interface represents a CCN equipment that has been found during the discovery scan.
 * Use {@link com.callazo.green.ccn.discovery.CcnDiscoveryManager} to perform a CCN discovery scan.
 */
public interface CcnDiscoveredDevice {
    public CcnAddress getCcnAddress();

    public CcnAddress getIntegratorAddress();

    /**
     * Resolving the node needs an open data session and throws CoreNotFoundException when no node
     * is found.
     */
    public CoreBACnetEquipmentNode getEquipmentNode(CoreDataSession session) throws CoreNotFoundException;

    /**
     * Sets the node that later getEquipmentNode calls resolve.
     */
    public void setEquipmentNode(CoreBACnetEquipmentNode equipmentNode);

    public boolean isGeneric();

    /**
     * The Long return may be null, unlike a primitive id.
     */
    public Long getDbid();

    /**
     * Also a Long, so callers must allow for null.
     */
    public Long getEquipmentDbid();

    public String getEquDef();

    public String getEqDisplayName();

    public boolean isOneOfMultipleEquipment();

    /**
     * Get the model name. This function does not communicate with the controller.
     * @see #getFieldModel()
     * @return the model name
     */
    public String getModel();

    /**
     * Get the model name from the field controller. This function will communicate with the controller
     * and may take some time to execute.
     * @see #getModel()
     * @return the model name
     */
    public String getFieldModel();

    /**
     * A separate accessor from getModel and getFieldModel.
     */
    public String getModelName();

    public String getDescription();

    public boolean isRouter();

    public boolean isGatewayInField();

    public CcnDiscoveredState getState();

    /**
     * The state can be changed from outside, so it is not fixed once discovery finds the device.
     */
    public void setState(CcnDiscoveredState state);

    public CcnDownloadState getDownloadState();

    /**
     * A percentage to be read together with getDownloadState.
     */
    public int getDownloadPercent();

    /**
     * Read together with DOWNLOAD_FAILED from getDownloadState.
     */
    public String getDownloadError();
}
