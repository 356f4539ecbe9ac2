/*
 * Implements the about command, which prints system information as text sections to the caller's
 * output after a privilege check. The static info block declares the five flags and registers the
 * command names; builtinMain checks the operator, parses the arguments and hands the parsed line
 * to parseArgumentsAndExecute. Each section is printed by its own helper, and most of them start
 * with printSectionHeader. With no flags every section prints, always in the fixed order JVM,
 * license, memory, patch, databases.
 */
package com.callazo.green.core.process.executable;

import com.callazo.green.common.CJAboutHelper;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJIO;
import com.callazo.green.common.CJStringTokenizer;
import com.callazo.green.core.data.CoreDatabaseServer;
import com.callazo.green.core.data.Operator;
import com.callazo.green.core.database.BaseDB;
import com.callazo.green.core.database.DatabaseException;
import com.callazo.green.core.main.Core;
import com.callazo.green.core.process.CoreBuiltinBase;
import com.callazo.green.core.process.CoreProcInfo;
import com.callazo.green.core.utility.CJAboutInfo;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Options;

/**
 *  Displays product, status and high level version information about
 *  the system.
 */
public class About extends CoreBuiltinBase
{
    /**
     * A single static descriptor shared by every run of the command: the options, user type, help
     * type and the command names "ab" and "about" are all set once in the static block.
     */
    public static final CoreProcInfo info = new CoreProcInfo();

    static {
        // The long descriptions are padded with leading dots so the help text lines up; only the
        // short letters are tested in parseArgumentsAndExecute.
        info.cliOptions = new Options();
        info.cliOptions.addOption("j", "jvm", false,        "....................... lists JVM system properties");
        info.cliOptions.addOption("l", "license", false,    "....................... lists licensing information");
        info.cliOptions.addOption("p", "patch", false,      "........................... lists patch information");
        info.cliOptions.addOption("m", "memory", false,     "... lists memory usage and availability information");
        info.cliOptions.addOption("d", "databases", false,  "................ lists database product information");


        info.userType = CoreProcInfo.USERTYPE_NORMAL;
        info.helpType = CoreProcInfo.HELPTYPE_UNCOMMON;
        info.description = "Displays system information as similar to the interactive about box.";
        info.commandNames = "ab,about";
    }

    public static CoreProcInfo getProcInfo() {
        return info;
    }

    public int builtinMain() {
        Operator operator = getUser().getOperator();

        // 252: privilege for unrestricted commands
        if (!operator.isAdministrator() && !operator.hasFunctionalPrivilege(252))  {
            stdout.println("Must be an administrator or privilege for unrestricted commands to run");
            return 2;
        }
        
        // Any exception from parsing an unknown flag, or thrown by a section while printing, lands
        // in the same catch, which prints the usage text and returns 2; 0 comes back only when
        // every requested section finished.
        try {
            CommandLine cmdLine = info.parser.parse(info.cliOptions, getArgs());
            parseArgumentsAndExecute(cmdLine);
            return 0;
        }
        catch (Exception e) {
            stdout.println(info.getCliUsage());
            return 2;
        }
    }

    /**
     * Uses the command args to determine what information to display
     * @param cmdLine parsed command line arguments
     * @throws com.callazo.green.common.CJException  if anything goes wrong
     */

    private void parseArgumentsAndExecute(CommandLine cmdLine) throws CJException {
        // When no option is given, noOptions makes every test below true so all sections print.
        // For example, "about" alone prints all five sections, and "about -m -j" prints JVM before
        // memory, because the order follows these tests and not the order of the flags.
        boolean noOptions = cmdLine.getOptions().length == 0;
        if (cmdLine.hasOption('j') || noOptions) {
            showJvmProperties();
        }

        if (cmdLine.hasOption('l') || noOptions) {
            showLicenseProperties();
        }

        if (cmdLine.hasOption('m') || noOptions) {
            showMemoryProperties();
        }

        if (cmdLine.hasOption('p') || noOptions) {
            showUpdateProperties();
        }

        if (cmdLine.hasOption('d') || noOptions) {
            showDatabaseProductInfo();
        }
    }

    private void showJvmProperties() {
        CJAboutHelper.JvmInfo jvmInfo = new CJAboutHelper.JvmInfo();
        printSectionHeader("JVM Properties");
        for (Object[] jvmProp : jvmInfo.getOrderedJavaProperties()) {
            // The property name is split with width 29 and padded to a 30-column field, and the
            // value is split with width 50 and padded to 50. This makes a two-column table in
            // which long entries wrap onto extra rows.
            String[] jvmAtt = CJStringTokenizer.split(((String)jvmProp[0]), 29);
            String[] jvmVal = CJStringTokenizer.split((String)jvmProp[1], 50);
            // The row count is the larger of the two piece counts. If a name splits into two
            // pieces and its value into one, the second row prints the name's second piece next to
            // a blank 50-column value field.
            for (int i = 0; i < Math.max(jvmAtt.length, jvmVal.length); i++) {
                if ( i < jvmAtt.length ) {
                    stdout.print(CJIO.formatToLength(jvmAtt[i], 30, true));
                } else {
                    stdout.print(CJIO.formatToLength("", 30, true));
                }
                if ( i < jvmVal.length ) {
                    stdout.print(CJIO.formatToLength(jvmVal[i], 50, true));
                } else {
                    stdout.print(CJIO.formatToLength("", 50, true));
                }
                stdout.println();
            }
        }
    }

    private void showLicenseProperties() {
        printSectionHeader("License and Product Version Information");
        CJAboutInfo aboutInfo = new CJAboutInfo();
        aboutInfo.writeLicenseAndProductInfo(stdout);
    }

    private void showMemoryProperties() {
        CJAboutHelper.JvmInfo jvmInfo = new CJAboutHelper.JvmInfo();
        CJAboutHelper.SystemResourceCalculator resourceCalculator = new CJAboutHelper.SystemResourceCalculator();
        resourceCalculator.calculateResourceUsages();
        // The usage and uptime calculations run before the getters below are read. The uptime is
        // taken from Core's system uptime.
        resourceCalculator.calculateUptime(Core.getSystemUptime());
        printSectionHeader("JVM and Resource Information");
        stdout.println("JVM: " + jvmInfo.getJvmInfoText());
        stdout.println("Used heap: " + resourceCalculator.getUsedMText());
        stdout.println("Allocated heap: " + resourceCalculator.getTotalMText());
        stdout.println("Maximum heap: " + resourceCalculator.getMaxMText());
        stdout.println("Total processors: " + resourceCalculator.getNumProcsText());
        stdout.println("Up time : " + resourceCalculator.getUptimeText());
    }

    private void showUpdateProperties() {
        // Unlike the other sections, this one catches its own failure and prints only the message.
        // A patch-info error therefore does not stop the database section that follows it.
        try {
            printSectionHeader("System Updates and Patch Information");
            stdout.println();
            CJAboutInfo aboutInfo = new CJAboutInfo();
            aboutInfo.writeUpdateInfo(stdout);
        }
        catch (Exception e) {
            stdout.println(e.getMessage());
        }
    }

    private void showDatabaseProductInfo() throws DatabaseException {
        // Prints one block per database returned by the server, each with product, driver and URL.
        // The local info here is the database's info object, not the static command descriptor.
        for (BaseDB db:CoreDatabaseServer.getAllDBs()) {
            stdout.println("Statistics for " + db.getName() + " database:");
            BaseDB.DatabaseInfo info = db.getInfo();
            stdout.println("   Product: " + info.databaseProductName + " version " + info.databaseProductVersion);
            stdout.println("   Driver:  " + info.driverName + " version " + info.driverVersion);
            stdout.println("   URL:     " + info.url);
            stdout.println();
        }
    }

    /**
     * Shared by the first four sections so that each one starts with a blank line and a dashed
     * banner.
     */
    private void printSectionHeader(String name) {
        stdout.println();
        stdout.println("-----------------------------------------------------");
        stdout.println("-     " + name);
        stdout.println("-----------------------------------------------------");
    }
}
