/*
 * Shell command that dispatches trend subcommands on its first word. Sample retrieval goes to
 * TrendSampleRetrievalDisplayHelper and metadata display to TrendMetaDataDisplayHelper; both
 * helpers are built with this command as their argument. Node and count arguments are read here
 * and passed on. Developers also get commands that delete samples before or after a date.
 */
package com.callazo.green.core.process.executable;

import com.callazo.green.common.CJTrace;
import com.callazo.green.core.main.CoreApp;
import com.callazo.green.core.main.CoreProduct;
import com.callazo.green.core.process.CoreBuiltinBase;
import com.callazo.green.core.process.CoreProcInfo;
import com.callazo.green.core.process.util.TrendMetaDataDisplayHelper;
import com.callazo.green.core.process.util.TrendSampleRetrievalDisplayHelper;

public class Trends
extends CoreBuiltinBase {
    private static final CJTrace trace = new CJTrace(Trends.class);
    public static final CoreProcInfo info = new CoreProcInfo();

    public static final CoreProcInfo getProcInfo() {
        return info;
    }

    /**
     * Builds the help text for a user type; only the developer type adds the two delete lines. The
     * static block builds usage with the normal type, so those lines are not shown there.
     */
    static String getHelp(CoreProcInfo.UserType userType) {
        StringBuffer buf = new StringBuffer();
        buf.append("trends getbyinterval [<nodepath>] <minutes>\r\n");
        buf.append("trends getbycount [<nodepath>] <count>\r\n");
        buf.append("trends getbyrange [<nodepath>] mm/dd/yy hh:mm:ss mm/dd/yy hh:mm:ss\r\n");
        buf.append("trends getall [<nodepath>]\r\n");
        buf.append("trends metadata\r\n");
        if (userType == CoreProcInfo.USERTYPE_DEVELOPER) {
            buf.append("trends deletebefore [mm/dd/yy]\r\n");
            buf.append("trends deleteafter [mm/dd/yy]\r\n");
        }
        return buf.toString();
    }

    static {
        info.userType = CoreProcInfo.USERTYPE_NORMAL;
        info.helpType = CoreProcInfo.HELPTYPE_UNCOMMON;
        info.userPriv = 251;
        info.description = "General trend functions.";
        info.usage = Trends.getHelp(CoreProcInfo.USERTYPE_NORMAL);
    }

    private final TrendMetaDataDisplayHelper trendMetaDataDisplayHelper = new TrendMetaDataDisplayHelper(this);
    private final TrendSampleRetrievalDisplayHelper trendSampleRetrievalDisplayHelper = new TrendSampleRetrievalDisplayHelper(this);

    public int builtinMain() {
        try {
            boolean isInDesignMode = CoreApp.isInDesignMode();
            // Lowercased once so the comparisons below match any letter case; a missing word
            // becomes "".
            String runclass = this.nextStringArg("").toLowerCase();
            if (runclass.equals("getbyinterval")) {
                // Minutes become milliseconds: 15 gives 15 * 60 * 1000 = 900000. A missing count
                // gives 0, and a non-number throws into the catch below.
                this.trendSampleRetrievalDisplayHelper.getAndDisplayByInterval(this.nextNodeArg(), Integer.parseInt(this.nextStringArg("0")) * 60 * 1000, false);
            } else if (runclass.equals("getbycount")) {
                this.trendSampleRetrievalDisplayHelper.getAndDisplayByCount(this.nextNodeArg(), Integer.parseInt(this.nextStringArg("0")), false);
            } else if (runclass.equals("getbyrange")) {
                // The range is read as four separate words: start date, start time, end date, end
                // time.
                this.trendSampleRetrievalDisplayHelper.getAndDisplayByRange(this.nextNodeArg(), this.nextStringArg(""), this.nextStringArg(""), this.nextStringArg(""), this.nextStringArg(""), false);
            } else if (runclass.equals("getall")) {
                this.trendSampleRetrievalDisplayHelper.getAndDisplayAllTrends(this.nextNodeArg(), false);
            } else if (runclass.equalsIgnoreCase("metadata")) {
                this.trendMetaDataDisplayHelper.doShowBufferedMetaData(false, "all");
            } else if (CoreProduct.isDeveloper(this.getUser())) {
                if (runclass.equals("deletebefore")) {
                    // Design mode is read before dispatch and passed to both delete helpers.
                    this.trendSampleRetrievalDisplayHelper.deleteBefore(isInDesignMode, this.nextStringArg(""));
                } else if (runclass.equals("deleteafter")) {
                    this.trendSampleRetrievalDisplayHelper.deleteAfter(isInDesignMode, this.nextStringArg(""));
                }
            } else {
                this.stdout.println("You must enter a trend command: getbycount, getbyinterval, getbyrange, or metadata");
            }
        }
        catch (Exception e) {
            // Every failure is printed here, and the command still returns 0.
            this.stderr.println("Invoke failed. Error: " + e);
        }
        return 0;
    }
}
