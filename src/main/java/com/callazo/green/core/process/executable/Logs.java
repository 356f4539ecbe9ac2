/*
 * Implements the logs builtin, which bundles log files into a ZIP archive. builtinMain parses the
 * command line against the static option set. parseArguments resolves the destination ZIP and
 * stores the kernel flag and the optional date directory in fields, and generateLogFileList turns
 * those fields into a list of file paths. Zipper then writes the files with the logs directory as
 * its base. A ParseException from either the parser or the directory checks prints the usage and
 * the error text and returns 2.
 */
package com.callazo.green.core.process.executable;

import com.callazo.green.common.CJFileUtils;
import com.callazo.green.common.CJProductDirectories;
import com.callazo.green.common.FileNameUtils;
import com.callazo.green.common.Zipper;
import com.callazo.green.core.process.CoreBuiltinBase;
import com.callazo.green.core.process.CoreProcInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;

public class Logs extends CoreBuiltinBase
{
    public static final CoreProcInfo info = new CoreProcInfo();
    public static final CoreProcInfo getProcInfo() {return info;}
    /**
     * Stays null unless -d is given. While it is null, generateLogFileList gathers every eligible
     * log subdirectory instead of a single one.
     */
    private String      logsDirDate;

    static {
        // OptionBuilder keeps its settings in static state, so each group of calls configures
        // exactly the option made by the following create call. -z is required and takes the ZIP
        // path, -d takes a date-named directory, and -k is a plain flag.
        OptionBuilder.withArgName("zipfilepath");
        OptionBuilder.hasArg();
        OptionBuilder.isRequired();
        OptionBuilder.withDescription(".... the name of the ZIP file to capture log contents too.");
        Option zipFileOption = OptionBuilder.create( "z" );

        OptionBuilder.withArgName("YYYY-MM-DD");
        OptionBuilder.hasArg();
        OptionBuilder.isRequired(false);
        OptionBuilder.withDescription("... includes only the log files from the specfied log dir.");
        Option logDirOption = OptionBuilder.create( "d" );

        OptionBuilder.withLongOpt( "kernel" );
        OptionBuilder.hasArg(false);
        OptionBuilder.isRequired(false);
        OptionBuilder.withDescription(".................................... include kernel logs\"");
        Option incKernelLogs = OptionBuilder.create( "k" );

        info.cliOptions = new Options();
        info.cliOptions.addOption( logDirOption );
        info.cliOptions.addOption( zipFileOption );
        info.cliOptions.addOption( incKernelLogs );

        info.userType = CoreProcInfo.USERTYPE_NORMAL;
        info.helpType = CoreProcInfo.HELPTYPE_UNCOMMON;
        info.userPriv = 252;


        info.description = "Captures log files into a ZIP file stored under the system folder.";
        info.commandNames = "logs";
    }

    /*
        Command variables
    */

    private boolean incKernel = false;
    private File    destZipFile;

    /*
        Private methods
    */

    private void parseArguments(CommandLine cmdLine)
    {
        // Appends .zip only when it is missing, so -z backup and -z backup.zip both resolve to
        // backup.zip. The resolved path is then checked to lie under the product base directory.
        destZipFile    = getRealativeLogDirFile( cmdLine.getOptionValue('z')
                                                    + (cmdLine.getOptionValue('z').endsWith(".zip")?"":".zip"));
        assertDescendencyAndExtension(CJProductDirectories.getBaseDir(), ".zip", destZipFile);
        File    destZipFileDir = new File( FileNameUtils.getPathNameMinusFile(destZipFile.getPath()) );
        // Creates any missing parent folders so the archive can be written there.
        if ( !destZipFileDir.exists() )
        {
            destZipFileDir.mkdirs();
        }

        incKernel = cmdLine.hasOption('k');

        if (cmdLine.hasOption('d') ) {
            logsDirDate = cmdLine.getOptionValue('d');
        }
    }


    /*
            Command methods
    */

    public int builtinMain()
    {
        try
        {
            CommandLine      cmdLine       = info.parser.parse( info.cliOptions, getArgs() );
            parseArguments( cmdLine );
            List<String> logFileList = generateLogFileList( incKernel, logsDirDate );
            Zipper  zippedFile = new Zipper();
            zippedFile.zip( destZipFile, logFileList, CJProductDirectories.getLogsDir() );
        }
        catch ( ParseException e )
        {
            stdout.println( info.getCliUsage() );
            stdout.println( e.getMessage() );
            return 2;
        }
        return 0;
    }

    private List<String>
    generateLogFileList( boolean includeKernelLogs, String logDirByDate )
            throws ParseException
    {
        List<String>    logFileList = new ArrayList<String>();

        // Kernel logs are collected only on request. The default branch below skips the kernel
        // directory, so with -k and no -d they are listed exactly once.
        if ( includeKernelLogs )
        {
            List<String>    kernelLogFileList;
            kernelLogFileList = CJFileUtils.getRecursiveFileListAsStrings
                                        (new File(CJProductDirectories.getLogsDir(), "kernel"),
                                            null, false);
            logFileList.addAll( kernelLogFileList );
        }

        if (logDirByDate != null) {
            File logDirByDateFile = new File(CJProductDirectories.getLogsDir(), logDirByDate);
            assertDescendency(CJProductDirectories.getLogsDir(), logDirByDateFile);
            // Rejects a -d value that escapes the logs directory, for example ../other, or one
            // that points into the diag directory. The ParseException reaches builtinMain, which
            // prints the usage and returns 2.
            if (CJFileUtils.isDescendantOfFile(CJProductDirectories.getDiagDir(), logDirByDateFile)
                    || !CJFileUtils.isDescendantOfFile(CJProductDirectories.getLogsDir(), logDirByDateFile)) {
                throw new ParseException("Directory to zip must be under the logs directory and can't be diag.");
            }
            List<String>    logByDateFileList;
            logByDateFileList = CJFileUtils.getRecursiveFileListAsStrings(logDirByDateFile, null, false);
            logFileList.addAll( logByDateFileList );
        } else {
            File[] directoryFiles = CJProductDirectories.getLogsDir().listFiles();
            // listFiles returns null when the logs directory is missing or unreadable. Any kernel
            // entries already gathered are still returned.
            if (directoryFiles == null) {
                return logFileList;
            }

            for (File entry : directoryFiles) {
                // Only subdirectories are scanned, so loose files directly in the logs directory
                // are not captured. Any directory whose path ends with kernel is skipped, and so
                // is the diag directory.
                if (entry.isDirectory() && !entry.getPath().endsWith("kernel")
                        && !entry.equals(CJProductDirectories.getDiagDir())) {
                    List<String> logFilesList = CJFileUtils.getRecursiveFileListAsStrings(entry, null, false);
                    logFileList.addAll(logFilesList);
                }
            }
        }

        return logFileList;
    }

}
