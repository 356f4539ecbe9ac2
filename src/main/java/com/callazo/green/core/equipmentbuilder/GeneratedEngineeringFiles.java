/*
 * Turns the file paths reported by a generated-equipment result into what the caller needs: an
 * equipment name, view file info, and the driver and bacview files. Each of these accessors throws
 * CcnDiscoveryException with the failed-to-generate message when its path is null or blank, so
 * callers learn which output is missing. The description, model, newer-version flag and raw logic
 * path pass through unchecked.
 */
package com.callazo.green.core.equipmentbuilder;

import com.callazo.green.common.salamander.equipmentbuilder.autogenerate.GeneratedEquipment;
import com.callazo.green.core.ccn.exceptions.CcnDiscoveryException;
import com.callazo.green.core.pagebuilders.ActionSetFileInfo;
import com.callazo.green.core.pagebuilders.CJInvalidFileException;

import java.io.File;

public class GeneratedEngineeringFiles
{
    private GeneratedEquipment generatedEquipment;

    public GeneratedEngineeringFiles(GeneratedEquipment generatedEquipment)
    {
        this.generatedEquipment = generatedEquipment;
    }

    public String getEquipment() throws CcnDiscoveryException {

        String eqPath = generatedEquipment.getLogicFullPath();

        // Uses trim, so a path made only of spaces counts as blank.
        if(eqPath==null || eqPath.trim().length() <= 0)
            throw new CcnDiscoveryException(CcnDiscoveryException.MSG.EQUIPMENT_BUILDER_FAILED_TO_GENERATE_EQUIPMENT, "Equipment Builder failed to generate equipment");

        // Only the logic file is checked for existence on disk; the driver and bacview getters
        // below just wrap their paths in a File.
        File eqFile = new File(eqPath);
        if(!eqFile.exists())
            throw new CcnDiscoveryException(CcnDiscoveryException.MSG.EQUIPMENT_BUILDER_FAILED_TO_GENERATE_EQUIPMENT, "Equipment Builder failed to generate equipment");

        // Strips only the last extension from the file name, so a logic file named Unit.v2.eq
        // yields Unit.v2.
        String filename = eqFile.getName();
        int i = filename.lastIndexOf('.');
        return filename.substring(0,i);
    }

    public String getEquipmentDescription()
    {
        return generatedEquipment.getEquipmentDescription();
    }

    public String getEquipmentModel()
    {
        return generatedEquipment.getEquipmentModel();
    }

    public boolean foundNewerVersion()
    {
        return generatedEquipment.foundNewerVersion();
    }

    /**
     * Unlike getEquipment, returns the full logic path with no null, blank or existence check.
     */
    public String getEquipmentPath() {
        return generatedEquipment.getLogicFullPath();
    }

    public ActionSetFileInfo getView() throws CcnDiscoveryException {

        String viewPath = generatedEquipment.getViewFullPath();

        if(viewPath == null || viewPath.trim().length() == 0)
            throw new CcnDiscoveryException(CcnDiscoveryException.MSG.EQUIPMENT_BUILDER_FAILED_TO_GENERATE_EQUIPMENT, "Equipment Builder failed to generate view");

        File viewFile = new File(viewPath);
        try {
            // An invalid view file is reported as the same failed-to-generate error, and the
            // CJInvalidFileException is dropped.
            return ActionSetFileInfo.getFileInfo(viewFile);
        } catch(CJInvalidFileException e) {
            throw new CcnDiscoveryException(CcnDiscoveryException.MSG.EQUIPMENT_BUILDER_FAILED_TO_GENERATE_EQUIPMENT,"Equipment Builder failed to generate a valid view");
        }
    }

    public File getDriver() throws CcnDiscoveryException {

        String driverPath = generatedEquipment.getDriverFullPath();

        if(driverPath == null || driverPath.trim().length() == 0)
            throw new CcnDiscoveryException(CcnDiscoveryException.MSG.EQUIPMENT_BUILDER_FAILED_TO_GENERATE_EQUIPMENT, "Equipment Builder failed to generate driver");

        return new File(driverPath);
    }

    public File getBacview() throws CcnDiscoveryException {

        String bacviewPath = generatedEquipment.getBacviewFullPath();

        if(bacviewPath == null || bacviewPath.trim().length() == 0)
            throw new CcnDiscoveryException(CcnDiscoveryException.MSG.EQUIPMENT_BUILDER_FAILED_TO_GENERATE_EQUIPMENT, "Equipment Builder failed to generate bacview");

        return new File(bacviewPath);
    }
}
