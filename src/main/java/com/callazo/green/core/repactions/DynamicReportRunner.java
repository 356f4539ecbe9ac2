/*
 * Produces reports from templates: it lists the MIME types a template yields for an operator, and
 * writes a node's report for a scheduled job into a directory.
 */
package com.callazo.green.core.repactions;

import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.Operator;

import java.io.File;
import java.util.List;

public interface DynamicReportRunner
{
    public abstract List<String> getMimeTypes(String templateFileName, Operator op) throws Exception;

    public abstract String writeReport(File outputDir, CoreNode node, String scheduledJobID, String templateFileName, Operator op)
            throws Exception;
}
