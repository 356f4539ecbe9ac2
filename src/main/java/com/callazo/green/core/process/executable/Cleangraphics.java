/*
 * Deletes each entry under the system directory's generated/graphics folder, but only when the
 * view helper reports at least one available view file. builtinMain reads one optional argument:
 * "help" prints usage and returns, "verbose" turns on per-entry output, and anything else runs
 * quietly. doCleaning returns 2 when there are no view files; processFiles does the deletions and
 * returns 2 when the folder is missing or empty and 0 otherwise.
 */
package com.callazo.green.core.process.executable;

import com.callazo.green.common.CJFileUtils;
import com.callazo.green.core.main.Core;
import com.callazo.green.core.pagebuilders.ViewHelper;
import com.callazo.green.core.process.CoreBuiltinBase;
import com.callazo.green.core.process.CoreProcInfo;

import java.io.File;
import java.util.List;

public class Cleangraphics extends CoreBuiltinBase {

    public static final CoreProcInfo info = new CoreProcInfo();

    static {
        info.userType     = info.USERTYPE_NORMAL;
        info.helpType     = info.HELPTYPE_DEVELOPER;
        info.helpType     = info.HELPTYPE_UNCOMMON;
        info.description  = "Clean up generated graphics files for future refresh";
        info.usage = "cleangraphics [verbose] .......... Clean up generated graphics files for future refresh. Verbose shows which graphics files are cleaned and other debug information.\n" +
                     "cleangraphics help ............... Shows help for this manual command.\n";


    }

    /**
     * Relative to the system directory and built with the platform's separator.
     */
    final static private String GENERATED_GRAPHICS_DIR  = "generated" + File.separator + "graphics";
    final static private String GENERATED_GRAPHICS_PATH = GENERATED_GRAPHICS_DIR + File.separator;

    public static final CoreProcInfo getProcInfo() { return info; }

    public int builtinMain() {

        boolean isVerbose = false;

        // Get the command argument
        final String subcommand = nextStringArg("").toLowerCase();

        if (subcommand.equals("help")) {
            String helpMsg = info.usage;
            stdout.println(helpMsg);
            return 0;

        } else if (subcommand.equals("verbose")) {
            isVerbose = true;

        }

        return doCleaning(isVerbose);


    }


    /**
     * Removes the generated graphics files if the system has any view files.
     *
     * @param isVerbose   Are we being verbose?
     * @return            0 == success, 2 == failure
     */
    private int doCleaning(boolean isVerbose) {
        int result = 0;
        stdout.println("Removing generated graphics files...");


        final List<ViewHelper.AvailableViewInfo> viewFileList = ViewHelper.getAvailViewFilesAsListWait(null);
        // With no view files nothing is deleted and the command reports failure.
        if (! viewFileList.isEmpty()) {
            result = processFiles(isVerbose);
        } else {
            stdout.println("no view files in this syste");
            result = 2;
        }


        return (result);

    }


    /**
     * Deletes every folder under the generated graphics folder.
     *
     */
    private int processFiles(boolean isVerbose) {
        int result = 0;

        final File generatedGraphicsFolder = new File(Core.getSystemDirectory(), GENERATED_GRAPHICS_DIR);
        if (generatedGraphicsFolder.exists()) {
            // Every entry, file or folder, is passed to deleteDirectory.
            File[] generatedFolders = generatedGraphicsFolder.listFiles();
            if(generatedFolders.length > 0) {
                for(File genFolder : generatedFolders) {
                    if(genFolder.exists()) {
                        try {
                            CJFileUtils.deleteDirectory(genFolder);
                            if(isVerbose) stdout.println("   "+ genFolder.getName() +" removed...");
                        } catch (Exception e) {
                            if(isVerbose) stdout.println("   Error while attempting to remove generated folder: " + genFolder.getName());
                        }
                    } else {
                        if(isVerbose) stdout.println("   " + genFolder.getName() + " not installed...");
                    }
                }
                stdout.println("cleangraphics complete");
            }
            else {
                stdout.println("graphics files already removed.");
                return (2);
            }
        }
        else {
            stdout.println("cleangraphics failed: no generated graphics folder: ");
            return (2);
        }

        return (result);
    }

}
