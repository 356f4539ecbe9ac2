/*
 * Implements the storetrends command. It asks TrendHistorianAPIs to store trends for the trend
 * sources beneath the current node, reports how many sources were stored, and logs failures to the
 * trends log file with exit code 2.
 */
package com.callazo.green.core.process.executable;

import com.callazo.green.common.CJIO;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.FileLogger;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.process.CoreBuiltinBase;
import com.callazo.green.core.process.CoreProcInfo;
import com.callazo.green.core.trend.TrendHistorianAPIs;
import com.callazo.green.core.trend.TrendHistorianServiceException;

import java.io.IOException;
import java.util.List;

public class Storetrends extends CoreBuiltinBase {
    public final static CoreProcInfo info = new CoreProcInfo();

    static {
        info.userType = CoreProcInfo.USERTYPE_NORMAL;
        info.helpType = CoreProcInfo.HELPTYPE_COMMON;
        info.description = "Stores latest trends to database";
        info.usage = "storetrends .............. Stores trends from module to the database for trend\r\n" +
                     "                           logs under current location that have historical trending enabled.";
    }

    public static final CoreProcInfo getProcInfo() {
        return info;
    }

    public int builtinMain() {
        try {
            // The returned list holds the sources whose trends were stored; only its size is
            // printed.
            List<CoreNode> storedTrendSources = TrendHistorianAPIs.logTrendsBelow(getCurrentNode());
            stdout.println("Stored trends under location: " + getCurrentNode().getPath());
            stdout.println("# trend sources = " + storedTrendSources .size());
        } catch (TrendHistorianServiceException e) {
            stderr.println(e.getMessage());

            // The trends file log also receives the stack trace of the exception's cause, which
            // the stderr line omits. If getting or writing that log throws IOException, the
            // original exception is passed to CJProduct.logFault instead.
            try {
                FileLogger logger = FileLogger.getLogger(FileLogger.TRENDS);

                String stack = CJIO.traceToString(e.getCause());
                logger.print("Failed to store trends: " + e.getMessage() + FileLogger.LINE_SEPARATOR + stack + FileLogger.LINE_SEPARATOR);
            } catch (IOException e1) {
                CJProduct.logFault(e.getMessage(), e);
            }
            return 2;
        }
        return 0;
    }
}
