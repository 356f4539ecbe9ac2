/*
 * Registers a GcpDescribedReportMaker fixup with EquipmentDefinitionFixupFactory through
 * addFixupBefore, placed relative to the CpMetricSetting fixup class, via one static call.
 */
package com.callazo.green.report.init;

import com.callazo.green.core.data.fixup.CpMetricSetting;
import com.callazo.green.core.data.fixup.EquipmentDefinitionFixupFactory;
import com.callazo.green.core.data.fixup.GcpDescribedReportMaker;

public class ReportInitializer {

    /**
     * Private, so the class is used only through initialize().
     */
    private ReportInitializer() {
    }

    public static void initialize() {
        // Put CP Metric setting after the GcpDescribedReportMaker fixup
        EquipmentDefinitionFixupFactory.addFixupBefore(new GcpDescribedReportMaker(), CpMetricSetting.class);
    }

}
