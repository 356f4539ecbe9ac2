/*
 * Shell command that starts, stops or prints the request statistics kept by the trend historian
 * processor. It first confirms that the historian service is running, then acts on the shared
 * processor. The show subcommand joins each collected statistic's content into one block.
 */
package com.callazo.green.core.process.executable;

import com.callazo.green.common.CJException;
import com.callazo.green.common.service.RequestStat;
import com.callazo.green.core.process.CoreBuiltinBase;
import com.callazo.green.core.process.CoreProcInfo;
import com.callazo.green.core.trend.TrendHistorianAPIs;
import com.callazo.green.core.trend.TrendHistorianProcessor;

import java.util.List;

public class Trendstat extends CoreBuiltinBase {
    public static final CoreProcInfo info = new CoreProcInfo();

    public static final CoreProcInfo getProcInfo() {
        return info;
    }

    static {
        info.userType = CoreProcInfo.USERTYPE_NORMAL;
        info.helpType = CoreProcInfo.HELPTYPE_UNCOMMON;
        info.description = "Processed Trend Requests Status";
        info.usage = getTrendStatHelp();
    }

    static String getTrendStatHelp() {
        StringBuilder sb = new StringBuilder();
        sb.append("trendstat start...........................starts gathering statistics about trend requests in TrendHistorian service").append("\r\n");
        sb.append("trendstat stop ...........................stops gathering statistics about trend requests").append("\r\n");
        sb.append("trendstat show ..........................shows all trend requests statistics").append("\r\n");
        return sb.toString();
    }


    public int builtinMain() {
        try {
            // Defaults to show; an unknown word does nothing, and the command still returns 0.
            String subcommand = this.nextStringArg("show").toLowerCase();
            // throws CJException when the Trend Historian service is not running
            TrendHistorianAPIs.getTrendHistorianService();
            TrendHistorianProcessor tProcessor = TrendHistorianProcessor.getProcessor();
            if(subcommand.equals("start")){
                tProcessor.startCollectingStatistics();
                this.stdout.println("Trend Historian service started collecting statistics");
            }
            else if(subcommand.equals("stop")){
                tProcessor.stopCollectingStatistics();
                this.stdout.println("Trend Historian service stopped collecting statistics");
            }
            else if(subcommand.equals("show")){
                List<RequestStat> statList = tProcessor.getRequestStats();
                StringBuilder builder = new StringBuilder();
                // Each statistic appends its own content to the shared builder, in list order.
                for(RequestStat statistics : statList)
                    statistics.getContent(builder);
                // An empty list prints a notice instead of a blank line.
                if(statList.isEmpty())
                    this.stdout.println("Trend requests statistics has not been collected");
                else
                    this.stdout.println(builder.toString());
            }
        } catch (CJException e) {
            // Only CJException is caught, and it is always reported as the service not running;
            // the exit code stays 0.
            this.stdout.println("Trend Historian Service is not running");
        }

        return 0;
    }
}
