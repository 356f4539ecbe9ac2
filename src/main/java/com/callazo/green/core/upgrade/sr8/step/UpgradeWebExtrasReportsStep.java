/*
 * Deletes the airflowconfig and schedules directories under the report install directory when they
 * exist. Directories that do not exist are skipped. Nothing is reported or wrapped in an upgrade
 * failure.
 */
package com.callazo.green.core.upgrade.sr8.step;

import com.callazo.green.common.CJFileUtils;
import com.callazo.green.core.data.CoreReportNode;
import com.callazo.green.core.upgrade.Step;

import java.io.File;

public class UpgradeWebExtrasReportsStep implements Step
{

    /**
     * Directory names, resolved relative to CoreReportNode.getInstallDir().
     */
    public static final String AIRFLOWCONFIG = "airflowconfig";
    public static final String SCHEDULES = "schedules";

    @Override
    public void execute()
    {
        // delete the airflowconfig and schedules directories if they exist
        File airFlowFile = new File(CoreReportNode.getInstallDir() + File.separator + AIRFLOWCONFIG);
        if(airFlowFile.exists())
        {
            CJFileUtils.deleteDirectory(airFlowFile);
        }
        File scheduleFile = new File(CoreReportNode.getInstallDir() + File.separator + SCHEDULES);
        if(scheduleFile.exists())
        {
            CJFileUtils.deleteDirectory(scheduleFile);
        }
    }
}
