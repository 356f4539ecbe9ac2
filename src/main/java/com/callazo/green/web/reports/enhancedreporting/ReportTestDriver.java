package com.callazo.green.web.reports.enhancedreporting;

import com.callazo.green.common.CJException;
import com.callazo.green.core.data.Operator;
import com.callazo.green.web.reports.enhancedreporting.layout.XmlReportLayout;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.commons.io.IOUtils;

/**
 * A class that can be executed to test different components of the new enhanced reporting package.
 *
 */
public class ReportTestDriver {

    /**
     * Runs the selected test
     *
     * @param args valid unit test to run
     * Options:
     * <ul><li>SchedInst - Generate the PDF report for listing schedule instances</li>
     *     <li>Custom - Generate a report based on a test XML layout definition file</li>
     *     <li>pointslist - Generate a report that uses the PointsList reference tables</li>
     *     <li>testsax - test the sax parsing code and creation of the PDF report using the xhtmlTestdat.xhtml file</li>
     * </ul>
     */
    public static void main(String[] args) {
        ReportContext rptCtx;
        FileInputStream fis = null;
        FileOutputStream pdfOs = null, xhtmlOs = null;
        try {
            // With no arguments, args[0] throws ArrayIndexOutOfBoundsException, which the
            // Throwable catch rewraps as a RuntimeException. Names are matched ignoring case, and
            // an unknown name does nothing.
            if (args[0].equalsIgnoreCase("SchedInst")){
                //TODO implement
            }else if (args[0].equalsIgnoreCase("custom")){
                // This branch only builds a layout and names its test data file; no report is run
                // or written.
                XmlReportLayout customReportDefinition = new XmlReportLayout();
                customReportDefinition.setTestdataFile("psupointsTINY.xml");
            }else if (args[0].equalsIgnoreCase("pointslist")){
                //TODO implement
            }else if (args[0].equalsIgnoreCase("testsax")){
                //use the xhtmlTestdat.xhtml file as input
                FileInputStream fiss = new FileInputStream("xhtmlTestdat.xhtml");
                // Both streams are opened in the working directory. If the output cannot be
                // created, fiss stays open because only fis, pdfOs and xhtmlOs are closed in
                // finally.
                FileOutputStream foss = new FileOutputStream("xhtmlTestdat.pdf");
                rptCtx = new ReportContext(fiss, Operator.getRootOperator());
                rptCtx.setItextPdfDocumentOStream(foss);
                rptCtx.run();
                // These streams are closed only when run() returns normally; an exception skips
                // these lines.
                IOUtils.closeQuietly(fiss);
                IOUtils.closeQuietly(foss);
            }
        } catch (CJException | FileNotFoundException e) {
            // Checked failures are rethrown unchecked with the original as cause, so main declares
            // no exceptions.
            throw new RuntimeException(e);
        } catch (Throwable throwable) {
            throw new RuntimeException(throwable);
        } finally {
            // Each close is guarded separately so one failure cannot stop the other streams from
            // closing. These three variables are never assigned, so these closes do nothing today.
            try { if(fis!=null) {fis.close();} } catch (IOException e) { /*ignore*/}
            try { if(pdfOs!=null) {pdfOs.close();} } catch (IOException e) { /*ignore*/}
            try { if(xhtmlOs!=null) {xhtmlOs.close();} } catch (IOException e) { /*ignore*/}
        }

    }
}
