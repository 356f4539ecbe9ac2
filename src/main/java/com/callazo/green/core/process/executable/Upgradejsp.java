/*
 * Runs the administrator-only "upgradejsp" console command, which passes a JSP file, a directory,
 * or the system's graphics/lvl5 directory to StandardsModeConverter so the styles are rewritten
 * for CSS3 standards mode. builtinMain picks the target from the single argument and checks it
 * against the system directory. It wires an UpdateJspReporter into the converter so that every
 * progress message goes to both the trace log and the console. Errors collected in the
 * UpdateResult go only to the trace log.
 */
package com.callazo.green.core.process.executable;

import com.callazo.green.common.CJTrace;
import com.callazo.green.core.main.Core;
import com.callazo.green.core.process.CoreBuiltinBase;
import com.callazo.green.core.process.CoreProcInfo;
import com.callazo.green.core.process.CoreWriter;
import com.callazo.green.core.ui.css.standards.StandardsModeConverter;
import com.callazo.green.core.ui.css.standards.UpdateException;
import com.callazo.green.core.ui.css.standards.UpdateReporter;
import com.callazo.green.core.ui.css.standards.UpdateResult;
import com.callazo.green.core.ui.css.validations.CSS3Validator;

import java.io.File;

/**
 * A Core builtin process that invokes the {@link com.callazo.green.core.ui.css.standards.StandardsModeConverter} to inspect and possibly change CSS
 * styles for a JSP file.
 * See {@link com.callazo.green.core.ui.css.standards.StandardsModeConverter} for more details on operations and supported files.
 *
 * @see com.callazo.green.core.ui.css.standards.UpdateResult
 * @see com.callazo.green.core.ui.css.standards.StandardsModeConverter
 */
public class Upgradejsp extends CoreBuiltinBase {

    /**
     * Shared by builtinMain and the reporter it creates, so converter progress and failure details
     * end up in the same trace.
     */
    private static final CJTrace trace = new CJTrace(Upgradejsp.class);

    /**
     * Static and filled once by the static initializer below; getProcInfo hands out this same
     * instance.
     */
    public static final CoreProcInfo info = new CoreProcInfo();
    private final String fullUpgradeSyntax = "all";
    static{
        info.userType = CoreProcInfo.USERTYPE_NORMAL;
        info.helpType = CoreProcInfo.HELPTYPE_COMMON;
        info.description = "Upgrade JSP";
        info.usage =
        "=========================================[ Upgrade JSP ]================================================\r\n" +
        "\r\n" +
        "                     WARNING: THIS COMMAND MAY TAKE SEVERAL MINUTES TO COMPLETE!                  \r\n" +
        "This manual command will attempt to update older jsp files to be CSS3 Standards Mode compliant. This   \r\n" +
        "will resolve many of the problems but may not resolve all problems. This does overwrite the existing file\r\n" +
        "and it is advised to backup your file before proceeding.\r\n" +
        "-------------------------------------------------------------------------------------------------------- \r\n" +
        "upgradejsp [<File Path>] .................. Updates a frontpage jsp file using an absolute path\r\n" +
        "upgradejsp [<Directory Path>] ............. Updates all jsp files underneath the directory\r\n" +
        "upgradejsp all ............................ Updates all jsp files in your working system's graphics jsp directory\r\n" +
        "Examples: upgradejsp c:\\user\\mysystem\\webctrl\\graphics\\lvl5\\myfile.jsp";
    }

    public static final CoreProcInfo getProcInfo() {
          return info;
    }

    /**
     * Always returns 0: bad paths, missing privileges and failures are reported as text rather
     * than through the exit code.
     */
    public int builtinMain() {
        try {
            // With no argument the value defaults to "", which leads to the help text unless it
            // names an existing path.
            String arg = nextStringArg("");
            if(getOperator().isAdministrator()){
                // The keyword is tested first and case-insensitively, so "ALL" selects the full
                // upgrade even when no file of that name exists.
                boolean doFullUpgrade = "all".equalsIgnoreCase(arg);

                File file = new File(arg);
                if(doFullUpgrade || file.exists()){
                    UpdateReporter reporter = new UpdateJspReporter(trace, stdout);
                    StandardsModeConverter updater = new StandardsModeConverter(new CSS3Validator());
                    updater.setUpdateReporter(reporter);
                    reporter.updateMessage("=============================[ Begin JSP Update ]=============================\r\n");
                    UpdateResult result = null;
                    if(doFullUpgrade){
                        //for upgrading the entire system redirect the user to graphics/lvl5/
                        file = getRelativeFile("~/graphics/lvl5/");
                        result = updater.upgradeFilesInDirectory(file);
                    }else if(file.isFile()){
                        //handle single file patterns
                        assertDescendencyAndExtension(Core.getSystemDirectory(), ".jsp", file);
                        result = updater.upgradeSingleFile(file);
                    }else if(file.isDirectory()){
                        //handle directory upgrade
                        assertDescendency(Core.getSystemDirectory(), file);
                        result = updater.upgradeFilesInDirectory(file);
                    }else{
                        // Reached when the path exists but is neither a regular file nor a
                        // directory.
                        throw new IllegalArgumentException("Path provided was not a valid file or directory!");
                    }
                    // Individual conversion errors go to the trace log only; the console shows
                    // just the reporter's messages.
                    if(!result.isValid()){
                        for(UpdateException error : result.getErrors()){
                            trace.error(error.getMessage(), error);
                        }
                    }
                    // Printed only when no exception escaped, so a missing end banner means the
                    // run aborted.
                    reporter.updateMessage("\r\n=============================[  End JSP Update  ]=============================");
                }else{
                    printHelpInfo();
                }
            }else{
                stdout.println("This manual command requires administrator privileges.");
            }
        } catch (Exception e) {
            // The trace entry depends on the general flag, but the short stderr message is always
            // printed.
            if(trace.general) trace.error("Upgrade JSP failed.", e);
            stderr.println("Upgrade JSP failed: "+e);
        }
        return 0;
    }

    /**
     * Adapts the converter's reporting interface to this command by echoing each message to the
     * log at info level and to the given writer.
     */
    private class UpdateJspReporter implements UpdateReporter{

        private CJTrace log;
        private CoreWriter out;

        public UpdateJspReporter(CJTrace logger, CoreWriter writer){
            log=logger;
            out=writer;
        }

        @Override
        public void updateMessage(String message)
        {
            log.info(message);
            out.println(message);
        }
    }
    /**
     * Prints the usage text from info. It is used when the argument is neither "all" nor an
     * existing path.
     */
    private void printHelpInfo() {
        stdout.println(info.usage);
    }
}
