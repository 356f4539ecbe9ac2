/*
 * From version 9 on, copies the equipment info metric flag into the program/cp_options/metric
 * parameter, passing false as the fallback to getValue.
 */
package com.callazo.green.core.data.fixup;

import com.callazo.green.common.CJException;
import com.callazo.green.core.data.BooleanData;
import com.callazo.green.core.data.CoreEquipmentNode;

public class CpMetricSetting implements EquipmentDefinitionFixup {

    public boolean isValid(final int versionNumber) {
        return (versionNumber >= 9);
    }

    public void fixupDefinition(final CoreEquipmentNode eqDef, Context context) throws Exception {
    	// A CJException from either lookup or from the write is swallowed, leaving the parameter
    	// as it was.
    	try {
	        boolean metricSetting = eqDef.getEquipmentInfoNode("metric").asBoolean().getValue(false);
	        BooleanData metricParameter = eqDef.evalToNode("program/cp_options/metric").asBoolean();
	        metricParameter.setValue(metricSetting);
    	} catch(CJException causeDoesNotMatter) { // Do not die if metricParameterNode is not found, but this should not happen
    	}
    }
}
