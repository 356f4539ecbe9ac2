/*
 * Tries to delete the wap folder under each of the properties, logic, parameters and status
 * folders of the system directory, and reports each one removed.
 */
package com.callazo.green.core.upgrade.sr20.step;

import com.callazo.green.core.main.Core;
import com.callazo.green.core.upgrade.Step;
import com.callazo.green.core.upgrade.UpgradeContext;
import com.callazo.green.core.upgrade.UpgradeUtility;

import java.io.File;

/**
 * Removes the wap subdirectories of the system directory if they are empty.
 */
public class RemoveWapDirs implements Step {
    @Override
    public void execute() {
        removeWapDir("properties");
        removeWapDir("logic");
        removeWapDir("parameters");
        removeWapDir("status");
    }

    private void removeWapDir(String dir) {
        File systemDir = Core.getSystemDirectory();
        File wapDir = new File(systemDir, dir + "/wap");

        // File.delete removes a directory only when it is empty, and returns false otherwise or
        // when the folder is missing. Folders with content therefore stay and produce no message.
        if(wapDir.delete()) {
            UpgradeContext uCtx = UpgradeUtility.getUpgradeContext();
            uCtx.getReporter().reportMessage("Deleted empty dir '" + dir + "/wap'");
        }
    }
}
