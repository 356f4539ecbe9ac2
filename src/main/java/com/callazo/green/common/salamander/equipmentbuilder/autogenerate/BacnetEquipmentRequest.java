/*
 * Carries the paths for a BACnet update render: three target directories and four source files.
 * ClientRequest.serialize writes the render type BACNET_UPDATE and the programs and graphics
 * directories, then calls writeProperties here, which appends the seven paths in a fixed order.
 * Setters pass each value through nonNull, so a null argument is stored as an empty string and all
 * seven writeProperty calls run whether or not the path was set.
 */
package com.callazo.green.common.salamander.equipmentbuilder.autogenerate;

import com.callazo.green.common.salamander.SalamanderUtility;
import com.callazo.green.common.salamander.equipmentbuilder.RenderType;

import org.dom4j.Element;

/**
 * Asks the equipment builder server to update existing BACnet equipment files (logic, view,
 * screen and driver; paths left empty are not there) into the system's directories.
 */
public class BacnetEquipmentRequest extends ClientRequest
{
    /**
     * Every path starts empty, so a request that never calls a setter still sends each property,
     * with an empty value.
     */
    private String bacviewsDirectoryPath = "";
    private String touchScreensDirectoryPath = "";
    private String driversDirectoryPath = "";
    private String equipmentFilePath = "";
    private String viewFilePath = "";
    private String screenFilePath = "";
    private String driverFilePath = "";

    public RenderType getRenderType() { return RenderType.BACNET_UPDATE; }

    public void setBacviewsDirectoryPath(String path) { bacviewsDirectoryPath = nonNull(path); }

    public void setTouchScreensDirectoryPath(String path) { touchScreensDirectoryPath = nonNull(path); }

    public void setDriversDirectoryPath(String path) { driversDirectoryPath = nonNull(path); }

    public void setEquipmentFilePath(String path) { equipmentFilePath = nonNull(path); }

    public void setViewFilePath(String path) { viewFilePath = nonNull(path); }

    public void setScreenFilePath(String path) { screenFilePath = nonNull(path); }

    public void setDriverFilePath(String path) { driverFilePath = nonNull(path); }

    /**
     * Called by ClientRequest.serialize after the common properties, so these follow render-type,
     * programs-directory-path and graphics-directory-path in the request element.
     */
    protected void writeProperties(Element root)
    {
        SalamanderUtility.writeProperty(root, "bacviews-directory-path", bacviewsDirectoryPath);
        SalamanderUtility.writeProperty(root, "touchscreens-directory-path", touchScreensDirectoryPath);
        SalamanderUtility.writeProperty(root, "drivers-directory-path", driversDirectoryPath);
        SalamanderUtility.writeProperty(root, "equipment-file-path", equipmentFilePath);
        SalamanderUtility.writeProperty(root, "view-file-path", viewFilePath);
        SalamanderUtility.writeProperty(root, "screen-file-path", screenFilePath);
        SalamanderUtility.writeProperty(root, "driver-file-path", driverFilePath);
    }
}
