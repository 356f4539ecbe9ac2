/*
 * Clears the cached report results for the session named by the "id" parameter. It then deletes
 * xhtml files older than five days from the directory holding the cache file. Both factories can
 * be passed in through the constructor, and the no-argument constructor uses the default ones.
 */
package com.callazo.green.web.servlets.lvl5.commands.deletereports;

import com.callazo.green.web.reports.enhancedreporting.util.ResultsCacher;
import com.callazo.green.web.reports.enhancedreporting.util.ResultsCacherFactory;
import com.callazo.green.web.servlets.lvl5.commands.AbstractCommand;

import java.io.File;

public class DeleteReportCache extends AbstractCommand
{
    private ResultsCacherFactory resultsCacherFactory;
    private OldFileCleanerFactory oldFileCleanerFactory;

    public DeleteReportCache(ResultsCacherFactory resultsCacherFactory, OldFileCleanerFactory oldFileCleanerFactory)
    {
        this.resultsCacherFactory = resultsCacherFactory;
        this.oldFileCleanerFactory = oldFileCleanerFactory;
    }

    public DeleteReportCache()
    {
        this(new ResultsCacherFactory(), new OldFileCleanerFactory());
    }

    public void execute()
    {
        ResultsCacher resultsCacher = createResultsCacher();
        resultsCacher.clear();
        // The directory comes from the parent of the cached file, taken after clear() has run.
        deleteOldFiles(resultsCacher.getCachedFile().getParentFile());
    }

    private ResultsCacher createResultsCacher()
    {
        String sessionId = request.getParameter("id");
        return resultsCacherFactory.create(sessionId);
    }

    private void deleteOldFiles(File cacheDirectory)
    {
        // Five is the number of days to keep, and the extension is given without its dot.
        OldFileCleaner oldFileCleaner = oldFileCleanerFactory.create(5, cacheDirectory, "xhtml");
        oldFileCleaner.deleteOldFiles();
    }
}
