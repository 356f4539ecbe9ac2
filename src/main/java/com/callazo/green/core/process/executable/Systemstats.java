/*
 * Prints a device-limit, trend and import/export report for the IV, PV and CV product families.
 * builtinMain checks the family key, gets one SystemStats.StatsBean from SystemStats.getStats and
 * passes it to three printers. Each printer builds label and value strings with
 * CJIO.formatToLength, using a MESSAGE_WIDTH field for labels and a VALUE_WIDTH field for values,
 * and prints them under a section heading. The import/export estimates are printed for PV and CV
 * only. A CJException while gathering statistics is shown and gives exit code 2.
 */
package com.callazo.green.core.process.executable;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJIO;
import com.callazo.green.common.CJProduct;
import com.callazo.green.core.process.CoreBuiltinBase;
import com.callazo.green.core.process.CoreProcInfo;
import com.callazo.green.core.utility.SystemStats;

import java.text.DecimalFormat;

public class Systemstats extends CoreBuiltinBase
{
    public static final CoreProcInfo info = new CoreProcInfo();

    public static CoreProcInfo getProcInfo()
    {
        return info;
    }

    static
    { 
        info.userType = CoreProcInfo.USERTYPE_NORMAL;
        info.helpType = CoreProcInfo.HELPTYPE_HIDDEN;
        info.description = "\n\nDisplays:\n" +
                           "   - Device counts that are counted against device limit\n" +
                           "   - Trend source and entry count\n" +
                           "   - Estimates of how long it would take to import and export a full system clipping.\n";
        // getHelp is static, so it can be called here while the class is still being initialised.
        info.usage = getHelp();
    }

    /**
     * The column widths are shared by all three sections, so labels and values line up across the
     * whole report.
     */
    private final int MESSAGE_WIDTH = 57;
    private final int VALUE_WIDTH = 15;

    private static String getHelp()
    {
        return "systemstats ............ Displays device limit, device count, trend source and entry count, and import/export time estimates\r\n" +
                "                         Shortcut is 'ss'\r\n";
    }



    public int builtinMain()
    {
        String familyKey = CJProduct.getFamilyKey();

        // Any family key other than these three exits with code 2 before statistics are gathered.
        if (!familyKey.equals("IV") && !familyKey.equals("PV") && !familyKey.equals("CV"))
        {
            stdout.println("Error: command available for IV product family only.");
            return 2;
        }

        try
        {
            SystemStats stats = new SystemStats();
            SystemStats.StatsBean b = stats.getStats();

            showControllerResults(b);
            showTrendResults(b);

            // IV stops after the trend section; PV and CV also get the time estimates.
            if (!familyKey.equals("IV"))
                showTimeEstimates(b);

            return 0;
        }
        catch (CJException e)
        {
            showException(e);
            return 2;
        }
    }

    private void showControllerResults(SystemStats.StatsBean b)
    {
        stdout.println();

        // A limit of -1 means no limit; it is shown as UNLIMITED instead of the number.
        String limit = b.limit == -1 ? "UNLIMITED" : Integer.toString(b.limit);

        String cAllowed                        = CJIO.formatToLength("Number of controllers allowed:", MESSAGE_WIDTH, true);
        String cAllowedValue                   = CJIO.formatToLength(limit, VALUE_WIDTH, true);
        String cTotal                          = CJIO.formatToLength("Total controllers currently in the system:", MESSAGE_WIDTH, true);
        String cTotalValue                     = CJIO.formatToLength(Integer.toString(b.totalDeviceCount), VALUE_WIDTH, true);
        // leftPad indents sub-counts, 3 spaces for control programs and 6 for BACnet and CCN,
        // before the label is fitted to MESSAGE_WIDTH, so the indent is part of the 57 characters.
        String cCanRunControlPrograms          = CJIO.formatToLength(leftPad("Number of controllers that can run control programs:", 3), MESSAGE_WIDTH, true);
        String cCanRunControlProgramsValue     = CJIO.formatToLength(Integer.toString(b.cntlrsThatCanRunControlProgs), VALUE_WIDTH, true);
        String cBacnetCount                    = CJIO.formatToLength(leftPad("Number of BACnet controllers:", 6), MESSAGE_WIDTH, true);
        String cBacnetCountValue               = CJIO.formatToLength(Integer.toString(b.bacnetDeviceCount), VALUE_WIDTH, true);
        String cCarrierCount                   = CJIO.formatToLength(leftPad("Number of CCN controllers:", 6), MESSAGE_WIDTH, true);
        String cCarrierCountValue              = CJIO.formatToLength(Integer.toString(b.ccnDeviceCount), VALUE_WIDTH, true);

        // The -1 limit also turns the remaining-capacity value into UNLIMITED, whatever
        // canAddThisManyDevices holds.
        String canAddThisManyDevices = b.limit == -1 ? "UNLIMITED" : Integer.toString(b.canAddThisManyDevices);

        String cCanAdd       = CJIO.formatToLength("Number of controllers that can be added:", MESSAGE_WIDTH, true);
        String cCanAddValue  = CJIO.formatToLength(canAddThisManyDevices, VALUE_WIDTH, true);

        stdout.println();
        stdout.println("--- Controllers -----");
        stdout.println(cAllowed + cAllowedValue);
        stdout.println();
        stdout.println(cTotal + cTotalValue);
        stdout.println(cCanRunControlPrograms + cCanRunControlProgramsValue);
        stdout.println(cBacnetCount + cBacnetCountValue);
        stdout.println(cCarrierCount + cCarrierCountValue);
        stdout.println();
        stdout.println(cCanAdd + cCanAddValue);
        stdout.println();
    }

    private void showTrendResults(SystemStats.StatsBean b)
    {
        // "#,###" adds thousands separators, e.g. 1234567 prints as "1,234,567" in a locale that
        // groups with commas.
        DecimalFormat formatter = new DecimalFormat("#,###");

        String cSourceCount =  CJIO.formatToLength("Number of trend sources in database:", MESSAGE_WIDTH, true);
        String cSourceCountValue = CJIO.formatToLength(formatter.format(b.trendSourceCount), VALUE_WIDTH, true);
        String cSampleCount =  CJIO.formatToLength("Number of trend samples in database:", MESSAGE_WIDTH, true);
        String cSampleCountValue = CJIO.formatToLength(formatter.format(b.trendSampleCount), VALUE_WIDTH, true);

        stdout.println();
        stdout.println("--- Trends ----------");
        stdout.println(cSourceCount + cSourceCountValue);
        stdout.println(cSampleCount + cSampleCountValue);
        stdout.println();
    }

    private void showTimeEstimates(SystemStats.StatsBean b)
    {
        // Only exactly 1 takes the singular, e.g. 1 gives "1 minute" and 0 gives "0 minutes".
        String exportValue = Integer.toString(b.exportTimeEstimate) + (b.exportTimeEstimate == 1 ? " minute" : " minutes");
        String importValue = Integer.toString(b.importTimeEstimate) + (b.importTimeEstimate == 1 ? " minute" : " minutes");

        String cExport  = CJIO.formatToLength("Estimated time to export this system to clipping:", MESSAGE_WIDTH, true);
        String cExportValue = CJIO.formatToLength(exportValue, VALUE_WIDTH, true);
        String cImport = CJIO.formatToLength("Estimated time to import this system clipping:", MESSAGE_WIDTH, true);
        String cImportValue = CJIO.formatToLength(importValue, VALUE_WIDTH, true);

        stdout.println();
        stdout.println("--- Import/Export ---");
        stdout.println(cExport + cExportValue);
        stdout.println(cImport + cImportValue);
        stdout.println();
    }

    /**
     * Prepends padSize spaces, e.g. leftPad("x", 3) returns "   x"; with padSize 0, str is
     * returned unchanged.
     */
    private String leftPad(String str, int padSize)
    {
        char[] c = new char[padSize];
        for (int i = 0; i < padSize; i++)
            c[i] = ' ';

        return new String(c).concat(str);
    }
}
