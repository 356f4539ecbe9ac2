package com.callazo.green.ccn.discovery.equipmentbuilder;

import com.callazo.green.common.CJException;
import com.callazo.green.core.equipmentbuilder.GeneratedEngineeringFiles;

/**
 * Client able to produce engineering files without any device-specific input.
 */
public interface GenericEquipmentBuilderClient {
    /**
     * This method creates and returns a GeneratedEngineeringFiles
     * object containing a Cygne .GEN/.PRG engineering files set and a Cygne View file.
     * @return GeneratedEngineeringFiles
     */
    public GeneratedEngineeringFiles generateLogicAndView() throws CJException;
}
