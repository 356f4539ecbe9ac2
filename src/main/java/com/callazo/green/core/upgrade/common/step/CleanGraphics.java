package com.callazo.green.core.upgrade.common.step;

import com.callazo.green.common.CJFileUtils;
import com.callazo.green.core.main.Core;
import com.callazo.green.core.pagebuilders.ViewHelper;
import com.callazo.green.core.upgrade.Step;
import com.callazo.green.core.upgrade.UpgradeContext;
import com.callazo.green.core.upgrade.UpgradeUtility;

import java.io.File;
import java.util.List;

/**
 * Upgrade step to eliminate graphics files from the system's "generated" folder
 * so they will be rebuilt in case more recent code improves on the original build.
 * No DataSession required.
 */
public class CleanGraphics implements Step
{

    /**
     * Relative to the system directory, each view gets its own subfolder named after its file.
     */
    private static final String GENERATED_GRAPHICS_DIR = "generated" + File.separator + "graphics" + File.separator;

    @Override
    public void execute()
    {
        UpgradeContext uCtx = UpgradeUtility.getUpgradeContext();

        String reportMessage = "Clean up generated graphics files for future refresh: ";
        uCtx.getReporter().reportMessage(reportMessage);
        // Blocks until the list of available views is ready.
        List<ViewHelper.AvailableViewInfo> viewFileList = ViewHelper.getAvailViewFilesAsListWait(null);
        if (!viewFileList.isEmpty())
            processFiles(viewFileList, uCtx);  // deletes the generated folder of each graphics file
    }

    private void processFiles(List<ViewHelper.AvailableViewInfo> viewFileList, UpgradeContext uCtx)
    {
        for (ViewHelper.AvailableViewInfo info : viewFileList)
        {
            File genFolder = new File(Core.getSystemDirectory(), GENERATED_GRAPHICS_DIR + info.file.getName());
            if (genFolder.exists())
            {
                try
                {
                    CJFileUtils.deleteDirectory(genFolder);
                }
                catch (Exception e)
                {
                    // A failed delete is only reported, so the upgrade carries on and the stale
                    // folder remains.
                    uCtx.getReporter().reportMessage("Error while attempting to rebuild generated folder: " + genFolder.getName());
                }
            }
        }
    }

}
