/*
 * Implements the help command. Given a command name, it prints that command's procedure info;
 * without one, it prints listings grouped by help category. Command classes come from the package
 * roots in the process.path.class variable: classpath directories and jars whose path contains
 * "manualcommands" are scanned, then the names are filtered by help type and, unless -o is given,
 * by whether the caller may execute them. Script files come from the directories in
 * process.path.file and are filtered by the help type read from each script. Both listings share
 * the same padded column layout, which wraps before 80 characters.
 */
package com.callazo.green.core.process.executable;

import com.callazo.green.common.CJFileUtils;
import com.callazo.green.common.ZippedFile;
import com.callazo.green.core.data.PrivilegeSet;
import com.callazo.green.core.main.CoreProduct;
import com.callazo.green.core.process.CoreCommandBase;
import com.callazo.green.core.process.CoreProcInfo;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.StringTokenizer;
import java.util.TreeSet;
import java.util.zip.ZipEntry;

import org.apache.commons.io.FilenameUtils;

/** The "help" command.
 */
public class Help extends CoreCommandBase {
    /**
     * Static metadata built once in the static block below and handed out by getProcInfo.
     */
    public static final CoreProcInfo info;

    static {
        info = new CoreProcInfo();
        info.userType = CoreProcInfo.USERTYPE_NORMAL;
        info.helpType = CoreProcInfo.HELPTYPE_INTRINSIC;
        info.userPriv = 212;
        info.description = "Lists or Describes Available Commands ";
        info.usage = "help [-v] <command>   shows help for the given command.\r\n" +
                "help [options]        lists available commands \r\n" +
                "options: -a = show all commands, -i show intrinsic, -u show uncommon \r\n" +
                "         -v = verbose (show descriptions/details), -p = show path.";
    }

    public static final CoreProcInfo getProcInfo() {
        return info;
    }

    /**
     * Every leading argument starting with "-" is consumed first, so flags must come before the
     * command name; unrecognized dash arguments are consumed and ignored. Any category flag (-a,
     * -i, -u, -d, -h, -x) clears showCommon, while -v, -p and -o do not, so "help -v" still lists
     * common commands but "help -u" lists only uncommon ones.
     */
    @Override
    public int commandMain() {
        boolean showCommon = true;
        boolean showAll = false;
        boolean showIntrinsic = false;
        boolean showUncommon = false;
        boolean showDeveloper = false;
        boolean showHidden = false;
        boolean showUnknown = false;
        boolean showDescription = false;
        boolean showPath = false;
        boolean showOperatorPrivOnly = true;

        while (nextStringArgStartsWith("-")) {
            String arg = nextStringArg("");
            if (arg.equals("-a")) {
                showAll = true;
                showCommon = false;
            } else if (arg.equals("-i")) {
                showIntrinsic = true;
                showCommon = false;
            } else if (arg.equals("-u")) {
                showUncommon = true;
                showCommon = false;
            } else if (arg.equals("-d")) {
                showDeveloper = true;
                showCommon = false;
            } else if (arg.equals("-h")) {
                showHidden = true;
                showCommon = false;
            } else if (arg.equals("-x")) {
                showUnknown = true;
                showCommon = false;
            } else if (arg.equals("-v")) {
                showDescription = true;
            } else if (arg.equals("-p")) {
                showPath = true;
            } else if (arg.equals("-o")) {
                showOperatorPrivOnly = false;
            }
        }

        // Whatever follows the flags is the command to describe; null means no name was given, and
        // a listing is printed instead.
        String commandName = nextStringArg(null);

        try {
            if (commandName != null) {
                showHelpFor(commandName, showDescription);
            } else {
                // Each category prints classes before scripts; with -a the sections appear in the
                // order common, intrinsic, uncommon, then the developer-only ones.
                if (showAll || showCommon) {
                    listClassesInPath(showDescription, showPath, showOperatorPrivOnly, CoreProcInfo.HELPTYPE_COMMON);
                    listScriptsInPath(showDescription, showPath, CoreProcInfo.HELPTYPE_COMMON);
                }
                if (showAll || showIntrinsic) {
                    listClassesInPath(showDescription, showPath, showOperatorPrivOnly, CoreProcInfo.HELPTYPE_INTRINSIC);
                    listScriptsInPath(showDescription, showPath, CoreProcInfo.HELPTYPE_INTRINSIC);
                }
                if (showAll || showUncommon) {
                    listClassesInPath(showDescription, showPath, showOperatorPrivOnly, CoreProcInfo.HELPTYPE_UNCOMMON);
                    listScriptsInPath(showDescription, showPath, CoreProcInfo.HELPTYPE_UNCOMMON);
                }
                // The developer, hidden and unknown sections are gated on the user being a
                // developer, so for other users -d, -h and -x clear the common list and print
                // nothing in its place.
                if (CoreProduct.isDeveloper(getUser())) {
                    if (showAll || showDeveloper) {
                        listClassesInPath(showDescription, showPath, showOperatorPrivOnly, CoreProcInfo.HELPTYPE_DEVELOPER);
                        listScriptsInPath(showDescription, showPath, CoreProcInfo.HELPTYPE_DEVELOPER);
                    }
                    if (showAll || showHidden) {
                        listClassesInPath(showDescription, showPath, showOperatorPrivOnly, CoreProcInfo.HELPTYPE_HIDDEN);
                        listScriptsInPath(showDescription, showPath, CoreProcInfo.HELPTYPE_HIDDEN);
                    }
                    if (showAll || showUnknown) {
                        listClassesInPath(showDescription, showPath, showOperatorPrivOnly, CoreProcInfo.HELPTYPE_UNKNOWN);
                        listScriptsInPath(showDescription, showPath, CoreProcInfo.HELPTYPE_UNKNOWN);
                    }
                }
            }
            // Returns 0 after any listing or single-command description, even when that
            // description reported an error on stderr; only an IOException from listing gives 2.
            return 0;
        } catch (IOException ioex) {
            stderr.println("help: error: " + ioex);
            return 2;
        }
    }

    /*
     * Prints detailed help for the given command.
     */
    private void showHelpFor(String commandName, boolean verbose) {
        // The checks run in order: not executable at all, then not executable by this caller, and
        // only otherwise the full description, with verbose passed on to toMultilineString.
        CoreProcInfo procInfo = CoreProcInfo.findProcInfoFor(commandName, this);
        if (!procInfo.isExecutable()) {
            stderr.println("Error: " + commandName + " not found or not executable by " + getOperator().getLoginName());
        } else if (!procInfo.isExecutableBy(this)) {
            stderr.println(getOperator().getLoginName() + " does not have permission (" +
                    PrivilegeSet.getPrivilegeDisplayName(procInfo.userPriv) + ") to execute " + commandName);
        } else {
            stdout.println(procInfo.toMultilineString(verbose));
        }
        // The disabled notice is printed after any of the three outcomes, including the two error
        // messages.
        if (isDisabled(commandName)) {
            stdout.println("*** '" + commandName + "' has been disabled by 'console.disabled' statement in 'system.properties' file.");
        }
    }

    /*
     *   listClassesInPath - iterates through the process.path.class to find Builtins or Executables from that root.
     *                       calls listClassesInPackage.
     */
    private void listClassesInPath(boolean showDescription, boolean showPath, boolean showOperPrivOnly,
                                   CoreProcInfo.HelpType helpType) throws IOException {
        // Package roots may be separated by ':' or ';'; an unset variable defaults to "" and lists
        // no classes.
        StringTokenizer pathTokens = new StringTokenizer(getStringVar("process.path.class", ""), ":;");
        while (pathTokens.hasMoreTokens()) {
            String packageRoot = pathTokens.nextToken();
            listClassesInPackage(packageRoot, showDescription, showPath, showOperPrivOnly, helpType);
        }
    }

    /**
     * Returns every classpath entry whose path string contains moduleName anywhere, as a plain
     * substring match, in classpath order; entries are not checked for existence.
     */
    private List<File> getFromClasspath(String moduleName) {
        List<File> results = new ArrayList<>();
        String classpathStr = System.getProperty("java.class.path");
        List<String> classpath = Arrays.asList(classpathStr.split(File.pathSeparator));
        for (String cp : classpath) {
            // keep classpath entries whose path contains the module name
            if (cp.contains(moduleName)) {
                results.add(new File(cp));
            }
        }
        return results;
    }

    /**
     * Adds the names of the top-level .class files in the package directory under dir to the results set.
     * @param results
     * @param dir
     * @param packagePath
     */
    private void addFileNamesFromClassesDir(java.util.Set<String> results, File dir, String packagePath) {
        File subdir = new File(dir, packagePath);
        // The pattern rejects any name containing '$', so nested and anonymous class files are
        // left out.
        List<File> files = CJFileUtils.findFiles(subdir, "[^\\$]+\\.class", false);
        for (File file : files) {
            // For example, "Help.class" adds "Help" to the set.
            results.add(FilenameUtils.removeExtension(file.getName()));
        }
    }

    private void addFileNamesFromJar(java.util.Set<String> results, File jar, String packagePath) {
        // try-with-resources closes the archive even when findEntries throws.
        try (ZippedFile zipJar = new ZippedFile(jar.getAbsolutePath())) {
            // find all of the class files / directories
            List<ZipEntry> entries = zipJar.findEntries(packagePath + "/[^\\$]+\\.class");
            // The entries matched are the .class entries under the package path whose names
            // contain no '$', because packagePath is joined into a regular expression.
            for (ZipEntry entry : entries) {
                String entryName = entry.getName();
                int indexOfSlash = entryName.lastIndexOf('/');
                // Keeps only the part after the last '/', e.g. "com/x/Help.class" becomes
                // "Help.class" before the extension is dropped; an entry with no slash, or one
                // starting with it, is used as is.
                if (indexOfSlash > 0) {
                    entryName = entryName.substring(indexOfSlash + 1, entryName.length());
                }
                results.add(FilenameUtils.removeExtension(entryName));
            }
        } catch (IOException ex) {
            // an unreadable jar simply contributes no names
        }
    }

    /**
     * Returns the class names (not including $ classes) of the given package found in the classpath.
     * @param packageRoot
     */
    private List<String> getClassNamesFromClasspath(String packageRoot) {
        // a sorted set keeps the names unique
        java.util.Set<String> allNames = new TreeSet<>();

        // get path info
        String packagePath = packageRoot.replace('.', '/');

        // look in the classpath for matches based on "manualcommands"
        List<File> cpFiles = getFromClasspath("manualcommands");

        // classpath may have one or more jars or /bin directories
        for (File cpFile : cpFiles) {
            // if we just have bin directory
            if (cpFile.isDirectory()) {
                // A directory entry is read as a class-output tree, with packagePath resolved
                // beneath it.
                addFileNamesFromClassesDir(allNames, cpFile, packagePath);
            }
            // else we have a jar
            else {
                // Anything that is not a directory, including a path that does not exist, is
                // treated as a jar; an IOException while reading it is swallowed in
                // addFileNamesFromJar.
                addFileNamesFromJar(allNames, cpFile, packagePath);
            }
        }
        // A name found in more than one classpath entry appears once, and the list comes back in
        // natural string order because it is copied from the TreeSet.
        return new ArrayList<>(allNames);
    }

    /**
     * Lists the command classes of the given package that match the help type.
     *
     * @param showDescription
     * @param showPath
     * @param showOperPrivOnly
     * @param helpType
     * @throws IOException
     */
    private void listClassesInPackage(String packageRoot, boolean showDescription, boolean showPath, boolean showOperPrivOnly, CoreProcInfo.HelpType helpType) throws IOException {
        // Names are filtered by help type first and by privilege second; both filters look up each
        // name's procedure info as packageRoot + "." + name.
        List<String> allNames = getClassNamesFromClasspath(packageRoot);
        List<String> names = filterNamesByHelpType(packageRoot, allNames, helpType);

        // if showing for Operator...
        if (showOperPrivOnly) {
            names = filterNamesByPrivilege(packageRoot, names);
        }

        // Sorting again keeps the output ordered whatever list the filters return.
        Collections.sort(names);

        // An empty result prints nothing, not even the section header, so categories with no
        // visible commands drop out of the listing.
        if (!names.isEmpty()) {
            String typeString = getSimpleHelpType(helpType);
            stdout.println("================= " + typeString + " =================");
            if (showPath) stdout.println("Classes in " + packageRoot);
            // The column width is the longest name but at least 16; each cell is that width plus
            // 2.
            int maxwidth = findMaxStringLength(names);
            if (maxwidth < 16) maxwidth = 16;

            // Wrapping example: at width 16 each cell is 18 characters and four cells reach 72.
            // The fifth would make 90, which is over 79, so it starts a new line and col restarts
            // at 18.
            int col = 0;
            for (String name : names) {
                if (showDescription) {
                    // Verbose mode looks up the procedure info a second time per name to get its
                    // description.
                    CoreProcInfo procInfo = CoreProcInfo.findProcInfoFor(packageRoot + "." + name, this);
                    // Privilege letters are printed only with -o, the mode in which commands the
                    // caller cannot run are also listed.
                    if (!showOperPrivOnly) {
                        stdout.print(getPrivSymbol(procInfo) + " ");
                    }
                    // Pads with dots between name and description, e.g. "ls" at width 16 becomes
                    // "ls" followed by 16 dots.
                    stdout.println(rightPad(name, maxwidth + 2, '.') + procInfo.description);
                } else {
                    name = rightPad(name, maxwidth + 2);
                    col += name.length();
                    if (col > 79) {
                        stdout.println();
                        col = name.length();
                    }
                    stdout.print(name);
                }
            }

            // Ends the last partly filled row; verbose mode has already ended every line.
            if (!showDescription) stdout.println();
        }
    }

    private String getSimpleHelpType(CoreProcInfo.HelpType type) {
        // Drops the first nine characters, the length of "HELPTYPE_", from the type's string form
        // to make the section header; a shorter string would make substring throw.
        return type.toString().substring("HELPTYPE_".length());
    }

    /*
     *  listScriptsInPath - iterates over script files in directories listed in 'process.path.file'
     */
    private void listScriptsInPath(boolean showDescription, boolean showPath, CoreProcInfo.HelpType helpType) throws IOException {
        // Unlike the class path, only ';' separates directories here; StringTokenizer skips the
        // empty piece after the default's trailing ';'.
        StringTokenizer pathTokens = new StringTokenizer(getStringVar("process.path.file", ".;~/../../shell;"), ";");
        while (pathTokens.hasMoreTokens()) {
            String dirName = pathTokens.nextToken();
            listScriptsinDirectory(dirName, showDescription, showPath, helpType);
        }
    }

    private void listScriptsinDirectory(String dirName, boolean showDescription, boolean showPath, CoreProcInfo.HelpType helpType) throws IOException {
        // A trailing separator is added to non-empty names before resolving; an empty name is
        // passed through unchanged.
        if (dirName.length() != 0 && !dirName.endsWith(File.separator)) {
            dirName += File.separator;
        }
        File directory = getRelativeFile(dirName);  // just to properly resolve the path.
        // listFiles returns null when the path is not a readable directory, and that directory is
        // then skipped silently.
        File[] files = directory.listFiles();

        if (files != null) {
            List<String> names = new ArrayList<>();
            for (File file : files) {
                if (!file.isDirectory()) {
                    // Every regular file is probed, and only those reported as scripts with a
                    // matching help type are listed, by file name.
                    CoreProcInfo procInfo = CoreProcInfo.getInfoForScript(file);
                    if (procInfo.isScript() && procInfo.helpType == helpType) {
                        names.add(file.getName());
                    }
                }
            }

            Collections.sort(names);

            if (!names.isEmpty()) {
                // Unlike class sections, script sections print no category header, only the
                // optional path line.
                if (showPath) stdout.println("Scripts in " + directory.getAbsolutePath());
                int maxwidth = findMaxStringLength(names);
                if (maxwidth < 16) maxwidth = 16;

                int col = 0;
                for (String name : names) {
                    if (showDescription) {
                        File file = new File(directory, name);
                        // Verbose mode reads each script's info again to get its description.
                        CoreProcInfo procInfo = CoreProcInfo.getInfoForScript(file);
                        stdout.println(rightPad(name, maxwidth + 2, '.') + procInfo.description);
                    } else {
                        name = rightPad(name, maxwidth + 2);
                        col += name.length();
                        if (col > 79) {
                            stdout.println();
                            col = name.length();
                        }
                        stdout.print(name);
                    }
                }

                if (!showDescription) stdout.println();
            }
        }
    }

    /**
     * Maps a procedure's privilege to a one-letter tag for the -o listing with -v. The developer
     * user type returns "u" before userPriv is checked, and any userPriv other than the four
     * listed values gives "?".
     */
    private static String getPrivSymbol(CoreProcInfo procInfo) {
        if (procInfo.userType == CoreProcInfo.USERTYPE_DEVELOPER) return "u";
        switch (procInfo.userPriv) {
            case 212:
                return "n";
            case 250:
                return "f";
            case 251:
                return "a";
            case 252:
                return "u";
            default:
                return "?";
        }
    }

    private static String rightPad(String in, int width) {
        return rightPad(in, width, ' ');
    }

    /**
     * Never truncates: a string already at or beyond width comes back unchanged.
     */
    private static String rightPad(String in, int width, char padChar) {
        StringBuffer out = new StringBuffer(width);
        out.append(in);
        for (int i = in.length(); i < width; ++i) out.append(padChar);
        return out.toString();
    }

    /*
     * keeps only the names the operator may execute; skipped when "-o" is given.
     */
    private List<String> filterNamesByPrivilege(String packageRoot, List<String> names) {
        List<String> helpNames = new ArrayList<>();
        for (String name : names) {
            CoreProcInfo procInfo = CoreProcInfo.findProcInfoFor(packageRoot + "." + name, this);
            if (procInfo.isExecutableBy(this)) {
                helpNames.add(name);
            }
        }
        return helpNames;
    }

    /*
     * keeps only the names whose help type matches the given one.
     */
    private List<String> filterNamesByHelpType(String packageRoot, List<String> names, CoreProcInfo.HelpType helpType) {
        List<String> helpNames = new ArrayList<>();
        for (String name : names) {
            CoreProcInfo procInfo = CoreProcInfo.findProcInfoFor(packageRoot + "." + name, this);
            if (procInfo.helpType == helpType) {
                helpNames.add(name);
            }
        }
        return helpNames;
    }

    /**
     * Returns 0 for an empty list; callers raise the result to at least 16.
     */
    private int findMaxStringLength(List<String> names) {
        int maxwidth = 0;
        for (String name : names) {
            maxwidth = Math.max(maxwidth, name.length());
        }
        return maxwidth;
    }
}
