package com.callazo.green.core.data.fixup;

import com.callazo.green.common.CJTrace;
import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNodeAlreadyExistsException;
import com.callazo.green.core.data.CoreReportNode;
import com.callazo.green.core.xml.CoreXmlParsingException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Equipment definition fixup the report module adds to make the reports that GCP equipment
 * definitions describe: each becomes a report definition below /defs/reports, unless one of its
 * name is there already.
 * <p>
 * Where a GCP describes its reports is chosen, as the tree does not show it: the GCP definition's
 * child "reports" lists them, each entry's value naming a report archive (a zip holding report.xml,
 * as a report definition is loaded from) in the definition's file; the report definition takes
 * the archive's name up to its first dot.
 */
public class GcpDescribedReportMaker implements EquipmentDefinitionFixup
{
    private static final CJTrace trace = new CJTrace(GcpDescribedReportMaker.class);

    /**
     * Runs for server revisions 6 and above, with the other fixups that read the definition's file.
     */
    public boolean isValid(int serverRevision)
    {
        return serverRevision >= 6;
    }

    public void fixupDefinition(CoreEquipmentNode eqDef, Context context) throws Exception
    {
        // Phantom definitions, and runs without a context, have no file to read reports from.
        if (eqDef.isPhantom() || context == null)
            return;
        CoreNode gcp = eqDef.getGCPDefinition();
        if (!gcp.hasChild("reports"))
            return;

        CoreNode definitions = eqDef.getSession().getExpectedNode(CoreReportNode.REPORT_DEF_PATH_BASE);
        for (CoreNode entry : gcp.getChild("reports").getChildren())
        {
            String archive = entry.getValueString();
            // A value with no '/' is a file name already, because lastIndexOf gives -1 and the
            // substring starts at 0.
            String fileName = archive.substring(archive.lastIndexOf('/') + 1);
            // "reports/alarms.v2.zip" gives "alarms.v2.zip" and then the definition "alarms". A
            // name with no dot, or one starting with a dot, is used whole.
            String defName = fileName.indexOf('.') > 0 ? fileName.substring(0, fileName.indexOf('.')) : fileName;
            // An existing definition is left as it is and its archive is not read, so running
            // again makes only the missing reports.
            if (definitions.hasChild(defName))
                continue;
            // Copied to a temporary file because loadDefinition takes a File, not a stream.
            File report = File.createTempFile(defName + ".", ".report");
            try
            {
                try (InputStream in = context.eqFile.getInputStream(archive))
                {
                    // A missing entry becomes an IOException, so it is logged like the other
                    // failures.
                    if (in == null)
                        throw new IOException("no entry " + archive + " in " + context.eqFile.getName());
                    // REPLACE_EXISTING is needed because createTempFile already made the empty
                    // file. Without it the copy fails with FileAlreadyExistsException.
                    Files.copy(in, report.toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
                CoreReportNode.loadDefinition(report, eqDef.getSession());
            }
            catch (IOException | CoreNodeAlreadyExistsException | CoreXmlParsingException e)
            {
                // A report that cannot be made is logged; the definition's other reports are still made.
                String msg = "Cannot make report \"" + defName + "\" of \"" + context.equipmentName + "\"";
                if (trace.on) trace.error(msg, e);
                // Recorded in the session's error log even when tracing is off.
                eqDef.getSession().logError(1005, msg + ": " + e.getMessage());
            }
            finally
            {
                // Runs on every path. Exceptions not caught above still reach here and then end
                // the whole fixup, so later reports are not made.
                report.delete();
            }
        }
    }
}
