/*
 * Renders a stored report to a file as a CrossLoaderRunnable. runReport checks the operator's
 * privileges and first renders the report as XHTML into a per-session ResultsCacher. For "pdf" or
 * "csv" it replays that cache through a second ReportContext into the output file. For any other
 * extension it packs the cached HTML and the collected resources into a MIME multipart/related
 * archive. run(Object...) checks five positional arguments and delegates to runReport.
 */
package com.callazo.green.web.reports.enhancedreporting;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJParameterException;
import com.callazo.green.common.CJProductDirectories;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.CrossLoaderRunnable;
import com.callazo.green.common.CrossLoaderRunnableFactory;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.Operator;
import com.callazo.green.core.main.Core;
import com.callazo.green.report.layout.ReportDefinition;
import com.callazo.green.report.layout.ReportLayoutDefinition;
import com.callazo.green.web.reports.ReportHelper;
import com.callazo.green.web.reports.enhancedreporting.query.CoreNodeReportMetaData;
import com.callazo.green.web.reports.enhancedreporting.query.ReportMetadata;
import com.callazo.green.web.reports.enhancedreporting.util.ResultsCacher;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.activation.FileDataSource;
import javax.mail.BodyPart;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.apache.commons.io.FileUtils;
import org.jetbrains.annotations.NotNull;

public class ReportRunner implements CrossLoaderRunnable {
    private static final CJTrace trace = new CJTrace(ReportRunner.class);

    public static class ReportRunnerFactory implements CrossLoaderRunnableFactory {
        public CrossLoaderRunnable createInstance() {
            return new ReportRunner();
        }
    }

    public void runReport(CoreNode reportRunLocation, CoreNode reportInstanceLocation, File outputFile, String ext,
                          boolean isManualCmd) throws CJException
    {
        CoreDataSession session = reportRunLocation.getSession();
        Operator operator = session.getOperator();
        // Any existing output file is removed before work begins.
        outputFile.delete();
        try
        {
            ReportDefinition reportDef = new ReportDefinition(reportInstanceLocation);
            // Ad hoc reports are checked against the report definition itself; stored instances
            // are checked against their DEFINITION attribute. Either denial stops the run with the
            // same message.
            if (reportDef.isAdhoc()) {
                if (!ReportHelper.isAdhocReportAllowed(reportRunLocation, reportDef)) {
                    throw new CJException("Operator doesn't have the privileges required to run this report");
                }
            }
            else if (!ReportHelper.isReportDefAllowed(reportRunLocation, reportInstanceLocation.getCoreNodeAttribute(CoreNode.DEFINITION), true)) {
                throw new CJException("Operator doesn't have the privileges required to run this report");
            }
            ReportLayoutDefinition layoutDefinition = reportDef.getLayoutDefinition();
            ReportMetadata reportMetadata = new CoreNodeReportMetaData(layoutDefinition, reportRunLocation);
            ReportContext rptCtx = null;

            // The three ref names, compared case-insensitively, get life-sciences contexts. A
            // scheduled run (isManualCmd false) sets both flags; a manual run sets only the first.
            // All other reports set neither.
            if(!(reportDef.getRefName().equalsIgnoreCase("~audit-log-system") || reportDef.getRefName().equalsIgnoreCase("~audit-log") || reportDef.getRefName().equalsIgnoreCase("~alarms"))) {
                rptCtx = new ReportContext(layoutDefinition, reportMetadata, session, reportRunLocation, false, false);
            } else {
                // if Scheduler is running the report, we create special ReportContext for LifeScienceAuditLogs or AlarmsReport
                if(!isManualCmd) {
                    rptCtx = new ReportContext(layoutDefinition, reportMetadata, session, reportRunLocation, true, true);
                } else {
                    rptCtx = new ReportContext(layoutDefinition, reportMetadata, session, reportRunLocation, true, false);
                }
            }

            rptCtx.setReportProgress(false);
            // The operator is overwritten with the run location session's operator; the
            // constructor took it from the user session.
            rptCtx.setOperator(operator);
            if( "csv".equalsIgnoreCase(ext)) {
                // CSV output needs flattening in this first XHTML pass as well as in the replay.
                rptCtx.getFormatter().setFlatten(true);
            }
            ResultsCacher reportsResultsCache = null;
            try
            {
                reportsResultsCache = new ResultsCacher(session.getSessionId());
                // The cache is keyed by session id and cleared before use, so output from an
                // earlier run in the same session cannot leak in. It is cleared again on success
                // and in finally.
                reportsResultsCache.clear();
                rptCtx.setXhtmlDocumentOStream(reportsResultsCache.getOStream());
                // First pass: the full report is rendered as XHTML into the cache file.
                rptCtx.run();

                if( "pdf".equalsIgnoreCase(ext))
                {
                    // The replay context reads the cached XHTML. Life-sciences reports use the
                    // overload that also hands over the session and location for the PDF handler.
                    rptCtx = new ReportContext(reportsResultsCache.getIStream(), reportRunLocation.getSession().getOperator());
                    // if we are running a Life Sciences AuditLog/Alarms Report, we create a special PDF doc
                    if(!(reportDef.getRefName().equalsIgnoreCase("~audit-log-system") || reportDef.getRefName().equalsIgnoreCase("~audit-log") || reportDef.getRefName().equalsIgnoreCase("~alarms")))
                    {
                        rptCtx.setItextPdfDocumentOStream(new FileOutputStream(outputFile));
                    } else {
                        // setting parameter as to indicate that we are running Life Science Reports
                        rptCtx.setItextPdfDocumentOStream(new FileOutputStream(outputFile), true, session, reportRunLocation);
                    }
                    rptCtx.run();
                }
                else if( "csv".equalsIgnoreCase(ext)) {
                    Operator oper = reportRunLocation.getSession().getOperator();
                    rptCtx = new ReportContext(reportsResultsCache.getIStream(), oper);
                    rptCtx.getFormatter().setFlatten(true);
                    rptCtx.setCSVDocumentOStream(new FileOutputStream(outputFile), oper );
                    rptCtx.run();
                } else {
                    // Here rptCtx is still the first-pass context, so getResources returns the
                    // resources registered while the XHTML was rendered.
                    archiveHtml( reportsResultsCache.getCachedFile(), outputFile, rptCtx.getResources());
                }
                reportsResultsCache.clear();
            } catch (FileNotFoundException e) {
                // This catch is reached when an output FileOutputStream cannot be opened.
                trace.error("Error opening file for writing", e);
                throw new CJException("Error writing file", e);
            } finally {
                if( reportsResultsCache != null) {
                    reportsResultsCache.clear();
                }
            }
        }
        catch (CJException cje)
        {
            trace.error("Error running report",cje);
            throw cje;
        }
        catch (Exception e)
        {
            trace.error("Error running report",e);
            throw new CJException("Error running report", e);
        }
    }

    public void run(Object... params) throws CJException
    {
        // Expected order: run location, report instance, output file, extension string (for
        // example "pdf") and a Boolean that is true for a manual command.
        if (params.length != 5) {
            throw new CJParameterException("Expected 5 parameters (reportRunLocation, reportInstanceLocation, outputFile, isPdf, isManualCmd) and got " +
                    params.length + " params");
        }
        Object param = params[0];
        if (!(param instanceof CoreNode)) {
            throw new CJParameterException("1'st parameter is not a CoreNode, it is a " + param.getClass().getName());
        }
        CoreNode reportRunLocation = (CoreNode) param;

        param = params[1];
        if (!(param instanceof CoreNode)) {
            throw new CJParameterException("2'nd parameter is not a CoreNode, it is a " + param.getClass().getName());
        }
        CoreNode reportInstanceLocation = (CoreNode) param;

        param = params[2];
        if (!(param instanceof File)) {
            throw new CJParameterException("3'rd parameter is not a File, it is a " + param.getClass().getName());
        }
        File outputFile = (File) param;
        param = params[3];
        if (!(param instanceof String)) {
            throw new CJParameterException("4'th parameter is not a String, it is a " + param.getClass().getName());
        }
        String ext = (String) param;
        param = params[4];
        if (!(param instanceof Boolean)) {
            throw new CJParameterException("5'th parameter is not a Boolean, it is a " + param.getClass().getName());
        }
        boolean isManualCmd = (Boolean) param;

        runReport(reportRunLocation, reportInstanceLocation, outputFile, ext, isManualCmd);
    }

    private void archiveHtml(File inFile, File outFile, List<String> resources) throws CJException
    {
         // The mail session only serves to construct the message; nothing is sent.
         Session session = Session.getDefaultInstance( new Properties(), null );

         MimeMessage message = new MimeMessage(session);
         try {
             message.setSubject("report.mht");

             // The main HTML part comes first. Each resource part carries a Content-Location equal
             // to its resource name, so references in the HTML can be matched to the parts inside
             // the archive.
             Multipart mp = new MimeMultipart("related; type=\"text/html\"");

             {
                 BodyPart main = new MimeBodyPart();
                 String content = FileUtils.readFileToString(inFile);
                 main.setContent(content, "text/html");
                 main.setHeader("Content-Transfer-Encoding", "quoted-printable");
                 mp.addBodyPart(main);
             }

             for(String resouceName : resources)
             {
                 MimeBodyPart img = new MimeBodyPart();
                 DataSource source = new FileDataSource(fileResourceFile(resouceName));
                 img.setDataHandler(new DataHandler(source));
                 img.setHeader("Content-Location", resouceName);
                 img.setHeader("Content-Transfer-Encoding", "base64");
                 mp.addBodyPart(img);
             }
             message.setContent( mp );
             // saveChanges fills in the MIME headers before the message is serialized to the
             // output file.
             message.saveChanges();

             OutputStream os = new FileOutputStream( outFile );
             message.writeTo(os);
             os.close();

         } catch (Exception e) {
            trace.error("Error", e);
            throw new CJException("Error writing HTML archive", e);
        }
    }

    @NotNull
    private static File fileResourceFile(String resouceName) {
        // The file is looked up under the parent of the system directory first, then under the
        // webroot. The webroot path is returned even if it does not exist, and that failure then
        // surfaces while the archive is being written.
        File systemDirParent = Core.getSystemDirectory().getParentFile();
        File usefile = new File(systemDirParent, resouceName);
        if( !usefile.exists()) {
            usefile = new File(CJProductDirectories.getWebrootDir(), resouceName);
        }
        return usefile;
    }
}
