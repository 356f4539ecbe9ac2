/*
 * Builds the verification report as an HTML string from the export settings' cross database and
 * writes it into the given folder under the fixed name sal_verification_report.html, letting any
 * exception reach the caller.
 */
package com.callazo.salamander.foundation.datastore.export;

import com.callazo.salamander.api.utility.StringUtility;
import com.callazo.salamander.common.SalVerificationReportBuilder;
import com.callazo.salamander.foundation.datastore.DataStoreConstants;

import java.io.File;

public class SalCheckoutReportExporter implements DataStoreConstants
{
    public void exportToFile(String folderFullPath, ExportSettings exportSettings) throws Exception
    {
        String report = SalVerificationReportBuilder.buildReportAsHtmlString(exportSettings.getSalCrossDatabase());
        StringUtility.saveString(report, new File(folderFullPath), "sal_verification_report.html");
    }
}
