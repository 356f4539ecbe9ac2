/*
 * Precompiles JSP pages under the working directory's webroot folder with Jasper's JspC, writing
 * the output to a jspcache folder below the program data directory. Afterwards it deletes the
 * generated .java sources and keeps the compiled output. The add methods walk the webroot and pass
 * each allowed webroot-relative path to one shared JspCInternal. buildJsps then configures that
 * compiler and runs a single execute for every queued page. Pages must be queued before buildJsps
 * is called, because it throws when the queue is empty.
 */
package com.callazo.green.webserver;

import com.callazo.green.common.CJProductDirectories;

import java.io.File;
import java.util.Arrays;
import java.util.Set;
import java.util.function.Consumer;

import org.apache.jasper.JasperException;
import org.apache.jasper.JspC;

public class CompileJspCache
{
    /**
     * Name of the output folder below the program data directory, shared by buildJsps as its
     * output location and by cleanupJavaFiles as the tree to scan.
     */
    private static final String JSPCACHE = "jspcache";
    /**
     * fileToPath strips "webroot/" from every path, so every directory passed to buildFileList
     * must start with this name.
     */
    private static final String WEBROOT = "webroot";

    /**
     * Compared by exact string equality in isAllowedFile against webroot-relative, forward-slashed
     * paths without a leading slash, so an entry only matches in that form, e.g.
     * "_common/lvl5/globalinfo.jsp".
     */
    private static final Set<String> excludedPaths = Set.of(
            "_common/lvl5/includes/drivers_include.jsp",
            "_common/lvl5/globalinfo.jsp",
            "_common/lvl5/includes/include_not_found.jsp",
            "_common/lvl5/includes/fieldstatus.jsp",
            "_common/lvl5/includes/graphics_footer.jsp",
            "_common/lvl5/includes/properties_include.jsp",
            "_common/lvl5/includes/static_properties_include.jsp",
            "_common/lvl5/includes/logic_include.jsp",
            "_common/lvl5/includes/graphics_include.jsp",
            "_common/lvl5/includes/interop_footer.jsp",
            "_common/lvl5/includes/logic_footer.jsp",
            "_common/lvl5/includes/print_header_include.jsp",
            "_common/lvl5/includes/properties_footer.jsp",
            "_common/lvl5/includes/properties_dialog_footer.jsp",
            "_common/lvl5/includes/images/horizscore.jsp",
            "_common/lvl5/navpane/treepicker.jsp",
            "_common/lvl5/interop_logic/interactive/sub_event_status.jsp",
            "_common/lvl5/logic/interactive/sub_event_status.jsp",
            "_common/lvl5/logic/interactive/mb_oclx1_include.jsp",
            "_common/lvl5/properties/drivers/drvdevice_template.jsp",
            "_common/lvl5/properties/drivers/drvcalendar_template.jsp",
            "_common/lvl5/properties/drivers/drvctt_template.jsp",
            "_common/lvl5/properties/drivers/drvnclass_template.jsp",
            "_common/lvl5/properties/drivers/drvtenlines_template.jsp",
            "_common/lvl5/reports/enhancedreporting/report_toolbar.jsp",
            "_common/lvl5/reports/table/xformreport.jsp",
            "_common/lvl5/schedules/schedule_common.jsp",
            "_common/lvl5/util/showadvanced.jsp",
            "_common/lvl5/util/showadvanced_footer.jsp",
            "_common/lvl5/util/passwordpage.jsp",
            "_common/lvl5/config/systemsettings/emailserverconfiguration.jsp",
            "_common/lvl5/logic/interactive/sub_cv_state_header.jsp",
            "_common/lvl5/reports/enhancedreporting/date_time_filter_display.jsp",
            "_common/lvl5/reports/enhancedreporting/date_time_filters.jsp",
            "_common/lvl5/reports/enhancedreporting/sched_date_time_filter_display.jsp",
            "_common/lvl5/reports/enhancedreporting/sched_date_time_filters.jsp",
            "_common/lvl5/reports/pointcheckout/includes/bacnet/footer.jsp",
            "_common/lvl5/debug/gen5Stats.jsp");

    // Directories we will not even try to compile files from.
    private static final Set<String> excludedDirs = Set.of(
            "/_vti_cnf",
            "_common/lvl5/interop_logic",
            "_common/lvl5/logic",
            "_common/lvl5/properties/tpi",
            "_common/lvl5/properties/equip_templates",
            "_common/lvl5/reports/pointcheckout/includes/physical",
            "_common/lvl5/reports/pointcheckout/includes/trends",
            "_common/lvl5/reports/pointcheckout/includes/network",
            "properties/lvl5/templates"
    );

    /**
     * Reads arguments left to right, and each recognised one queues more pages. For example,
     * "jspc_common jspc_system foo" queues the common pages and then everything under webroot/foo.
     * Any other word throws before anything is compiled.
     */
    public static void main(String[] args)
    {
        CompileJspCache compileJspCache = new CompileJspCache();
        if (args != null & args.length > 0)
        {
            for (int i = 0; i < args.length; i++)
            {
                String arg = args[i];
                if (arg.equals("jspc_common"))
                    compileJspCache.addCommonFiles();
                else if (arg.equals("jspc_system"))
                {
                    // The token after jspc_system is the system name; the increment below stops
                    // the loop from reading it as a command.
                    String systemName = args[i + 1];
                    compileJspCache.addSystemFiles(systemName);
                    i++;        // skip over systemname argument
                }
                else
                    throw new IllegalArgumentException("CompileJspCache expects arguments of 'jspc_common' or 'jspc_system <system_name>' was given " + Arrays.toString(args));
            }
        }
        else
        {
            // with no arguments just compile common.
            compileJspCache.addCommonFiles();
        }
        // Compile runs first because cleanup removes the .java sources that this compile step
        // writes into the cache.
        compileJspCache.buildJsps();
        compileJspCache.cleanupJavaFiles();
    }


    /**
     * Single instance that collects pages across all add calls, so one execute covers them all.
     */
    JspCInternal compiler = new JspCInternal();

    public void buildJsps()
    {
        if (compiler.isEmpty())
            throw new IllegalArgumentException("CompileJspCache found no jsp files to compile");

        // Set as a system property, not a JspC option, before execute runs the Jasper parser;
        // false relaxes its whitespace checking.
        System.setProperty("org.apache.jasper.compiler.Parser.STRICT_WHITESPACE", "false");
        final String outputDir = getJspCacheDir().getPath();
        compiler.setOutputDir(outputDir);
        compiler.setCompile(true);
        // Same folder as WEBROOT, so the relative page paths queued by the add methods resolve
        // against it.
        final String uriroot = "webroot";
        compiler.setUriroot(uriroot);
        compiler.setValidateXml(false);
        // Lets execute carry on past pages that fail; each failure is still printed and counted by
        // JspCInternal.processFile.
        compiler.setFailOnError(false);
        final String jdkVersion = "11";
        compiler.setCompilerSourceVM(jdkVersion);
        compiler.setCompilerTargetVM(jdkVersion);
        compiler.setStrictQuoteEscaping(false);

        // This uses the value of 'compile' which we've set to true to compile all the jsps.
        compiler.execute();
    }

    private void cleanupJavaFiles()
    {
        deleteJavaFiles(getJspCacheDir());
    }

    private File getJspCacheDir()
    {
        return new File(CJProductDirectories.getProgramDataDir(), JSPCACHE);
    }

    /**
     * Recursive walk that deletes only files ending in .java, leaving directories and all other
     * files in place; listFiles returns null for a missing folder, so a cache that was never
     * created is skipped quietly.
     */
    private void deleteJavaFiles(File dir)
    {
        File[] files = dir.listFiles();
        if (files == null)
            return;
        for (int i = 0; i < files.length; i++)
        {
            File file = files[i];
            if (file.isDirectory())
                deleteJavaFiles(file);
            else if (file.getName().endsWith(".java"))
                file.delete();
        }
    }

    /**
     * Subclass that reaches JspC's protected pages list to queue pages and test for emptiness, and
     * wraps each page's processing to report failures.
     */
    private static class JspCInternal extends JspC
    {
        private int failureCount;

        public void addPage(String page)
        {
            pages.add(page);
        }

        public boolean isEmpty()
        {
            return pages.isEmpty();
        }

        public int getFailureCount()
        {
            return failureCount;
        }

        /**
         * Prints the failing page and counts it, then rethrows so JspC's own error handling still
         * runs.
         */
        @Override
        protected void processFile(String file) throws JasperException
        {
            try
            {
                super.processFile(file);
            }
            catch (JasperException e)
            {
                System.err.println("Failed to compile " + file);
                failureCount++;
                throw e;
            }
        }
    }

    // Build up a list of all files in the webroot which need to be compiled
    // so that a single execute() call can be made for all of them.

    private void addSystemFiles(String systemName)
    {
        if (systemName == null)
            return;
        // Recursive walk of webroot/<systemName>; a name with no such folder queues nothing.
        File webRootFile = new File(WEBROOT + "/" + systemName);
        buildFileList(webRootFile, true, this::addRelativePagePathToCompiler);
    }

    private void addCommonFiles()
    {
        // The top level of webroot is read without recursion, so its subfolders other than _common
        // contribute nothing to the common set.
        File webRootFile = new File(WEBROOT);
        buildFileList(webRootFile, false, this::addRelativePagePathToCompiler);
        File commonFile = new File(WEBROOT + "/_common");
        buildFileList(commonFile, true, this::addRelativePagePathToCompiler);
    }


    private void addRelativePagePathToCompiler(String path)
    {
        compiler.addPage(path);
    }

    /**
     * Example: "webroot\_common\a.jsp" becomes "webroot/_common/a.jsp" and then "_common/a.jsp".
     * Backslashes are replaced first so Windows paths match the forward-slashed exclusion entries.
     */
    private String fileToPath(File file)
    {
        // return path relative to webroot
        String path = file.getPath().replace("\\", "/");
        return path.substring((WEBROOT + "/").length());
    }

    /**
     * Substring match, so an entry excludes any directory containing it at any depth. For example,
     * "/_vti_cnf" drops "_common/x/_vti_cnf", and "_common/lvl5/logic" also drops
     * "_common/lvl5/logic/interactive".
     */
    private boolean isAllowedDir(String path)
    {
        // Filter files we don't want to compile to save time
        for (String excludedDir : excludedDirs)
            if (path.contains(excludedDir))
                return false;
        return true;
    }

    private boolean isAllowedFile(String path)
    {
        // Only .jsp and .jspx pages are queued; everything else, including the exclusion check, is
        // skipped.
        if (!(path.endsWith(".jsp") || path.endsWith(".jspx")))
            return false;

        return !excludedPaths.contains(path);
    }

    private void buildFileList(File dir, boolean recurse, Consumer<String> fileList)
    {
        // Passes the webroot-relative path of each allowed file in dir to fileList,
        // descending into allowed subdirectories only when recurse is set.

        File[] files = dir.listFiles();
        // listFiles returns null when dir is missing or is not a directory, which leaves the list
        // unchanged.
        if (files == null)
            return;
        for (int i = 0; i < files.length; i++)
        {
            File file = files[i];
            String path = fileToPath(file);
            // In non-recursive mode, directories are skipped entirely. Directory exclusions are
            // checked only when descending, so the starting folder itself is never tested.
            if (file.isDirectory())
            {
                if (recurse)
                    if (isAllowedDir(path))
                        buildFileList(file, recurse, fileList);
            }

            else if (isAllowedFile(path))
                fileList.accept(path);
        }
    }
}
