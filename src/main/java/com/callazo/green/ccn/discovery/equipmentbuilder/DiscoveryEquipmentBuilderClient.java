package com.callazo.green.ccn.discovery.equipmentbuilder;

import com.callazo.green.comm.ccn.CcnAddress;
import com.callazo.green.common.CJException;
import com.callazo.green.core.equipmentbuilder.GeneratedEngineeringFiles;
import com.callazo.salamander.api.equipmentbuilder.CcnPicProperties;

import java.util.List;

/**
 * The orders of the execution are:
 * 1) create the delegate and pass it into EquipmentBuilderClient.
 * 2) call the requestCcnProperties
 * 3) call the getCcnPropertiesFromField and pass the CcnAddress and the list of CcnPicProperties
 * to be filled with data read from the field.
 * 4) call generateLogicAndView which will return the GeneratedEngineeringFiles object.
 *
 */
public interface DiscoveryEquipmentBuilderClient {
    /**
     * This method accepts a String picType and a list of CcnPicProperties to generate the View and Logic files.
     * It returns the GeneratedEngineeringFiles which contain streams for the GEN/PRG files
     * and the streams of files that need to be saved for the eng.
     * @return GeneratedEngineeringFiles
     * @param picType - String type handles by Equipment Builder
     */
    public GeneratedEngineeringFiles generateLogicAndView(String picType, 
    		List<CcnPicProperties> props)
    		throws CJException;

    /**
     * This method accepts a CcnAddress of a device and a List of CcnPicProperties to retrieve data from the field.
     * @param address
     * @param ccnPicPropertiesList
     * @throws CJException
     */
    public void getCcnPropertiesFromField(CcnAddress address, List<CcnPicProperties> ccnPicPropertiesList)
            throws CJException;
    
    /**
     * Get the CcnPicProperties for this device.
     * Use this method to retrieve a list of all the CCNProperties for this device first,
     * if get an empty list then don't call the getCcnPropertiesFromField() method.
     * If get a non empty list then call the getCcnPropertiesFromField() method.
     * @param picType - String type handled by Equipment Builder
     * @return List of CcnPicProperties
     */
    public List<CcnPicProperties> requestCcnProperties(String picType) throws CJException;
    
    /**
     * Get the full model name from the given ccnProps
     * @param ccnProps
     * @return String the model name
     */
    public String getModelName(List ccnProps);
}
