package com.callazo.green.addonsupport.access.aspect;

import com.callazo.green.addonsupport.access.Aspect;

/**
 * The module status of a device.
 */
public interface ModuleStatus extends Aspect {
    /**
     * The status of the device module as text ready for a report.
     */
    String getReportText();
}
