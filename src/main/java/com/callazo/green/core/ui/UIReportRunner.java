/*
 * Supplies report-format codes and hands report runs to a service loaded across class loaders. A
 * static initializer reads the numeric keys for pdf, html, excel and csv from the
 * #commonui/report_format node once, when the class loads. If that lookup fails, the error is
 * logged and the codes keep their default of 0. runReport passes its arguments to the runnable
 * registered as REPORT. getReportExtension and isKnownTypeIndex compare against the loaded codes.
 */
package com.callazo.green.core.ui;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.CrossLoaderAccess;
import com.callazo.green.common.CrossLoaderRunnable;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNodeConstants;

import java.io.File;

import org.jetbrains.annotations.NotNull;

public class UIReportRunner
{
    private static final CJTrace trace = new CJTrace(UIReportRunner.class);

    public static final String REPORT_SERVICE_NAME = "REPORT";

    /**
     * Written only by the static block. If any lookup fails, this code and the ones after it keep
     * their default of 0.
     */
    private static int REPORT_TYPE_PDF;
    private static int REPORT_TYPE_HTML;
    private static int REPORT_TYPE_EXCEL;
    private static int REPORT_TYPE_CSV;

    public static final String PDF_EXT = "pdf";
    public static final String HTML_EXT = "html";
    public static final String XLS_EXT = "xls";
    public static final String CSV_EXT = "csv";

    static {
        CoreDataSession sess = null;
        try {
            sess = CoreDataSession.open();
            // Each format's code comes from the KEY attribute of its child node and must parse as
            // an int; a non-numeric key throws and stops the remaining assignments.
            CoreNode reportFormatNode = sess.getExpectedNode("#commonui/report_format");
            REPORT_TYPE_PDF = Integer.parseInt(reportFormatNode.getExpectedChild("pdf").getAttribute(CoreNodeConstants.KEY));
            REPORT_TYPE_HTML = Integer.parseInt(reportFormatNode.getExpectedChild("html").getAttribute(CoreNodeConstants.KEY));
            REPORT_TYPE_EXCEL = Integer.parseInt(reportFormatNode.getExpectedChild("excel").getAttribute(CoreNodeConstants.KEY));
            REPORT_TYPE_CSV = Integer.parseInt(reportFormatNode.getExpectedChild("csv").getAttribute(CoreNodeConstants.KEY));
        } catch (Exception e) {
            trace.error("Error looking up report format constants from database at #commonui/report_format", e);
        } finally {
            // The session is closed whether or not the lookup succeeded.
            if (sess != null) {
                sess.close();
            }
        }
    }

    public static final int getReportTypePDF() { return REPORT_TYPE_PDF; }
    public static final int getReportTypeHTML() { return REPORT_TYPE_HTML; }
    public static final int getReportTypeExcel() { return REPORT_TYPE_EXCEL; }
    public static final int getReportTypeCSV() { return REPORT_TYPE_CSV; }

    /**
     * Only PDF and CSV map to an extension; HTML, Excel and unknown codes return an empty string.
     * If the lookup failed, every code is 0, so an input of 0 matches PDF first and returns "pdf".
     */
    public static final String getReportExtension(int inputType)
    {
        String retVal = "";

        if(inputType == REPORT_TYPE_PDF)
        {
            retVal = PDF_EXT;
        }
        else if(inputType == REPORT_TYPE_CSV)
        {
            retVal = CSV_EXT;
        }

        return(retVal);
    }

	/**
	 * The receiving service gets the arguments as a positional Object array, so their order
	 * matters; isManualCmd is autoboxed to Boolean.
	 */
	public static void runReport(CoreNode reportRunLocation, CoreNode reportInstanceLocation, File outputFile, String fileExtension, boolean isManualCmd) throws CJException
	{
        CrossLoaderRunnable runnable = CrossLoaderAccess.createRunnable(REPORT_SERVICE_NAME);
        runnable.run(new Object[]{reportRunLocation, reportInstanceLocation, outputFile, fileExtension, isManualCmd});
	}

    /**
     * Returns true if the given string matches one of the known report types.
     */
    public static boolean isKnownType(@NotNull String type) {
        return PDF_EXT.equalsIgnoreCase(type) || HTML_EXT.equalsIgnoreCase(type) || XLS_EXT.equalsIgnoreCase(type) || CSV_EXT.equalsIgnoreCase(type);
    }

    /**
     * Returns true if the given index lies within the range of known report type indexes.
     */
    public static boolean isKnownTypeIndex(int index) {
        // The range check relies on the PDF key being the lowest code and the CSV key the highest;
        // with keys 1 through 4, index 3 passes and 5 fails.
        return index >= UIReportRunner.getReportTypePDF() && index <= UIReportRunner.getReportTypeCSV();
    }

}
