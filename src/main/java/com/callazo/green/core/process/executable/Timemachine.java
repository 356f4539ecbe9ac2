/*
 * Implements the "timemachine" console command. builtinMain reads the first argument and
 * dispatches to a status summary or a cache display. For developer users only, it also dispatches
 * to state transitions, forced polls, cache clear/build/destroy, trend lookup and synthetic color
 * sample insertion. The work is done by the static TimeMachineMain controller, the
 * ColorCacheManager singleton with its equipment cache, WireTracer and TrendHistorianAPIs, while
 * this class parses arguments and prints results. The table printers pass one row counter in and
 * out, so headers repeat every MAX_ROWS rows across nested loops. The cache commands other than
 * destroy first call checkPreconditions, which stops them while the subsystem is disabled.
 */
package com.callazo.green.core.process.executable;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJIO;
import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreHWDevice;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.DeviceAndObjectCache;
import com.callazo.green.core.field.WireTracer;
import com.callazo.green.core.main.CoreProduct;
import com.callazo.green.core.process.CoreBuiltinBase;
import com.callazo.green.core.process.CoreProcInfo;
import com.callazo.green.core.timemachine.ColorCacheBuilder;
import com.callazo.green.core.timemachine.ColorCacheDeviceAddress;
import com.callazo.green.core.timemachine.ColorCacheDeviceAddressFactory;
import com.callazo.green.core.timemachine.ColorCacheDeviceRequestData;
import com.callazo.green.core.timemachine.ColorCacheManager;
import com.callazo.green.core.timemachine.ColorPrimeDeviceIdEntry;
import com.callazo.green.core.timemachine.ColorPrimeEquipmentCache;
import com.callazo.green.core.timemachine.ColorPrimePoleResults;
import com.callazo.green.core.timemachine.ColorPrimeProgEntry;
import com.callazo.green.core.timemachine.ColorPrimeProgEntryResults;
import com.callazo.green.core.timemachine.ColorPrimeRetriever;
import com.callazo.green.core.timemachine.ColorPrimeRetrieverFactoryImpl;
import com.callazo.green.core.timemachine.TimeMachineMain;
import com.callazo.green.core.timemachine.TimeMachineStateManager;
import com.callazo.green.core.trend.TrendHistorianAPIs;
import com.callazo.green.core.trend.TrendHistorianServiceException;
import com.callazo.green.trendframework.SyntheticTrendSample;
import com.callazo.green.trendframework.TrendResponseStatus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * The inherited argument readers are called one after another, so each handler reads only the
 * words that follow the one it was dispatched on.
 */
public class Timemachine extends CoreBuiltinBase {

    // Output table column constants
    private final static int GROUPID_COLUMN_LENGTH = 20;
    /**
     * Widths are character counts handed to CJIO.formatToLength; each header underline is drawn
     * two characters shorter than its column so neighbouring columns stay visibly apart.
     */
    private final static int CACHE_DEVID_COLUMN_LENGTH = 12;
    private final static int DEVICE_DEVID_COLUMN_LENGTH = 12;
    private final static int PROGNUM_COLUMN_LENGTH = 7;
    private final static int VALUE_COLUMN_LENGTH = 7;
    private final static int STALE_TIME_COLUMN_LENGTH = 30;
    /**
     * Used only for the "Update In" heading line printed above the stale summary table, not for a
     * data column.
     */
    private final static int UPDATE_IN_COLUMN_LENGTH = 87;
    private final static int SECONDS_FROM_NOW_COLUMN_LENGTH = 30;

    /**
     * Row count after which printRow and printSummaryRow reprint their header and restart
     * counting, so long listings stay readable on a console.
     */
    private final static int MAX_ROWS = 40;

    /**
     * Shared command metadata returned by getProcInfo; it is filled once in the static initializer
     * when the class loads.
     */
    public static final CoreProcInfo info = new CoreProcInfo();

    static
    {
        info.userType = CoreProcInfo.USERTYPE_NORMAL;
        info.helpType = CoreProcInfo.HELPTYPE_UNCOMMON;
        info.userPriv = 211;
        info.description = "Time Machine Utilities";
        // The usage text is built for normal users, so the static usage omits the developer
        // commands; developers see them through doTimeMachineHelp, which rebuilds the text for
        // their user type.
        info.usage = getTimeMachineHelp(CoreProcInfo.USERTYPE_NORMAL);
    }

    public static final CoreProcInfo getProcInfo()
    {
        return info;
    }

    /**
     * Builds the help text: the public status/show lines are always included, and the developer
     * block is appended only when type equals USERTYPE_DEVELOPER. Lines end in CRLF to match
     * console output.
     */
    static String getTimeMachineHelp(CoreProcInfo.UserType type)
    {
        StringBuffer buf = new StringBuffer();

        buf.append(

                "timemachine status <stats> .......... get time machine summary <with stats>\r\n" +
                "timemachine show cache <stats> ...... displays cache for the current device\r\n" +
                "                                       <stats> option will append statistics\r\n" +
                "timemachine show all cache <stats> .. displays cache for all devices\r\n" +
                "                                       <stats> option will append statistics\r\n" +
                "timemachine show stale .............. displays cache device stale status\r\n");


        if (type == CoreProcInfo.USERTYPE_DEVELOPER)
        {
            buf.append("\r\nDEVELOPER ONLY COMMANDS: \r\n");
            buf.append("timemachine [suspend|resume] <-n> .... suspends/resumes next field color poller\r\n" +
                       "timemachine [start|stop] <-n> ........ starts or stops the TimeMachine Subsystem\r\n" +

                       "timemachine [enable|disable] <-n> .... enables or disables the TimeMachine \r\n" +
                       "                                       Subsystem\r\n" +
                       "timemachine go <-n> .................. forces a poll for the current node or all\r\n" +
                       "                                         color cachers\r\n" +
                       "timemachine next ..................... displays the next scheduled poll interval\r\n" +
                       "timemacnine stats .................... displays global polling statistics\r\n" +
                       "timemachine segmenter ................ displays the current request segmenter\r\n" +
                       "                                           scheme\r\n" +
                       "timemachine clear cache <values> ..... clears the entire cache\r\n" +
                       "                                        <values> option will clear values only\r\n" +
                       "timemachine build <all> cache ........ marks the cache device associated with\r\n" +
                       "                                           the current device as stale\r\n" +
                       "                                       <all> option will build entire cache and \r\n" +
                       "                                           disregard stale flag.\r\n"+
                       "                                       NOTE: USE THE <all> PARAMETER ONLY ONCE\r\n" +
                       "                                             PER INVOCATION OF DESTROY CACHE.\r\n" +
                       "timemachine destroy cache ............ destroys the existing cache component\r\n" +
                        "                                       this is also initialization of an empty\r\n" +
                       "                                        cache because a new instance is created\r\n" +
                       "                                       (execute 'build all cache' to populate \r\n" +
                       "                                       the new instance)\r\n" +

                       "timemachine findtrend [<color|prime>] ... finds color|prime trend for equipment\r\n" +


                       "timemachine insert [<color|gateway_down|comm_down|unknown_value|dead>] \r\n" +
                       "    ............. inserts color sample for equipment that has its color polled \r\n");

        }

        return buf.toString();
    }

    /**
     * Returns 0 for every handled path, including unrecognized developer commands, which only
     * print help; the single non-zero result is 2, returned when a non-developer asks for anything
     * other than status or show.
     */
    public int builtinMain()
    {
        int retval = 0;      // OK
        // A null default means a bare "timemachine" yields null, which matches no string compare,
        // so a normal user reaches the rejection branch and a developer reaches the final help
        // branch.
        final String what = nextStringArg(null);       // top level command

        crlf();
        if ("status".equals(what)) {
            // Only the exact next word "stats" turns on the statistics block; any other word or
            // none gives the plain summary.
            timeMachineStatus("stats".equals(nextStringArg("")));
        } else if ("show".equals(what)) {
            timeMachineShow();
        } else if (!CoreProduct.isDeveloper(getUser())) {
            stderr.println("Can not execute timemachine " + what + ".  Command format does not exist.");
            doTimeMachineHelp();
            return 2;
        } else if (CoreProduct.isDeveloper(getUser())) {
                if ("next".equals(what)) {
                    stdout.println("Next poll: " + TimeMachineMain.cpPollEvent.getNextScheduledPollEventTime());                    
                } else if ("stats".equals(what)) {
                    timeMachineStatistics();
                } else if ("resume".equals(what) || "suspend".equals(what) || "start".equals(what) ||
                    "stop".equals(what) || "enable".equals(what) || "disable".equals(what)) {
                    // The next argument is read here rather than inside the handler: "-n" makes
                    // doIt false, a dry run that prints the outcome without touching
                    // TimeMachineMain; any other word or none performs the transition.
                    timeMachineStateTransition(what, !"-n".equals(nextStringArg("")));                    
                } else if ("go".equals(what))  {
                    timeMachineGo();
                } else if ("clear".equals(what)) {
                    final String args = nextArgs();
                    // The literals end in a space and are compared exactly against nextArgs, so
                    // extra words such as "cache values now" fall through to the help message.
                    if ("cache ".equals(args)) {
                        clear(false);
                    } else if ("cache values ".equals(args)) {
                        clear(true);
                    }  else {
                        doTimeMachineHelp("Command not recognized.");
                    }
                } else if ("build".equals(what)) {
                    final String args = nextArgs();
                    if ("cache ".equals(args)) {
                        buildPart();
                    } else if ("all cache ".equals(args)) {
                        buildAll();
                    } else {
                        doTimeMachineHelp("Command not recognized.");
                    }
                } else if ("destroy".equals(what) && hasMoreArgs() && nextStringArg("").equals("cache")) {
                    destroyCacheBuilder();
                } else if ("segmenter".equals(what)) {
                    stdout.println("Current Segmenter: " + ColorCacheManager.getInstance().getRequestSegmenter());
                } else if ("help".equals(what)) {
                    doTimeMachineHelp();
                } else if ("findtrend".equals(what)) {
                    doFindTrend();
                } else if ("insert".equals(what)) {
                    insertColorSample();
                } else {
                    doTimeMachineHelp("Command not recognized.");
                }
        }

        // The blank lines at the start and end frame the output of every command except the
        // non-developer rejection, which returns early.
        crlf();
        return retval;
    }

    /**
     * Prints a snapshot read from the poll event, the state manager and the cache manager; each
     * getter is called at print time, so the values can shift between lines while a poll runs.
     */
    private void timeMachineStatus(boolean showStats) {
        // Negative when the scheduled time has already passed, which the branch below reports as
        // in progress or inactive instead of a negative count.
        final long milliSecsFromNow = TimeMachineMain.cpPollEvent.getNextScheduledPollEventTime().getTime() - System.currentTimeMillis();
        String nextPollBlurb = "";
        if (milliSecsFromNow >= 0) {
            // Integer division truncates: 65,432 ms ahead prints "65 seconds from now".
            nextPollBlurb = milliSecsFromNow / 1000 + " seconds from now";
        } else {
            nextPollBlurb = "In progress or inactive state";
        }

        final Date lastPollBeginTime = TimeMachineMain.cpPollEvent.getLastPollBeginTime();
        final Date lastPollEndTime = TimeMachineMain.cpPollEvent.getLastPollEndTime();
        final long lastPollWorkerStart = TimeMachineMain.cpPollEvent.getLastPollWorkerStartTime();

        stdout.println("             Current Time: " + new Date());
        stdout.println("            Current State: " + TimeMachineMain.getState());
        stdout.println("                Next Poll: " + TimeMachineMain.cpPollEvent.getNextScheduledPollEventTime() + " (" + nextPollBlurb + ")");
        stdout.println("                Poll Mode: " + TimeMachineMain.getPollMode());
        // Each date is printed both readably and as epoch milliseconds so it can be matched
        // against log timestamps.
        stdout.println("          Last Poll Start: " + lastPollBeginTime  + " (" + lastPollBeginTime.getTime() + ")");
        stdout.println("            Last Poll End: " + lastPollEndTime  + " (" + lastPollEndTime.getTime() + ")");
        // A worker start time of zero or less means no worker has run yet, and a fixed message
        // replaces the date.
        stdout.println("   Last Poll Worker Start: " + (lastPollWorkerStart > 0 ?
                new Date(lastPollWorkerStart) + " (" + lastPollWorkerStart + ")" : "Poll worker has not be active"));
        // Minutes come from dividing by 60.0; for 300 seconds that gives "5.0", fitted to five
        // characters and trimmed before printing.
        stdout.println("            Poll Interval: " + TimeMachineMain.getPollIntervalSeconds() + " Seconds (" +
                       CJIO.formatToLength("" + (TimeMachineMain.getPollIntervalSeconds() / 60.0), 5, false).trim() + " Minutes)");
        stdout.println("Process Stale Cache Delay: " + TimeMachineStateManager.getStaleCacheDelay() + " Seconds (" +
                       CJIO.formatToLength("" + (TimeMachineStateManager.getStaleCacheDelay() / 60.0), 5, false).trim() + " Minutes)");
        stdout.println(" Color Cache Instantiated: " + ColorCacheManager.getInstance().getCreationTime());
        stdout.println("     Cache Device Entries: " + ColorCacheManager.getInstance().getCache().getCacheDeviceCount());
        stdout.println("     Cache Sample Entries: " + ColorCacheManager.getInstance().getCache().getTotalEntryCount());
        stdout.println("        Current Segmenter: " + ColorCacheManager.getInstance().getRequestSegmenter());

        if (showStats)
        {
            timeMachineStatistics();
        }
    }
    /**
     * Prints the cumulative counters kept by the poll event's ColorPrimePoleResults; the totals
     * come straight from that object.
     */
    private void timeMachineStatistics() {
        final ColorPrimePoleResults stats = TimeMachineMain.cpPollEvent.getPollingStats();

        stdout.println("            Poll Attempts: " + stats.getNumberOfPollAttempts());
        stdout.println("           Avg. Poll Time: " + stats.getAveragePollDurationMs() +"ms");
        stdout.println("            Last Duration: " + stats.getLastPollDurationMs() +"ms");
        stdout.println("         Longest Duration: " + stats.getLongestPollDurationMs() + "ms");
        stdout.println("        Shortest Duration: " + stats.getShortestPollDurationMs() + "ms");
        stdout.println("      Cumulative Duration: " + stats.getCumulativePollDurationMs() + "ms");
        stdout.println("          Cache Not Ready: " + stats.getCacheNotReady());
        stdout.println("        Polling Suspended: " + stats.getPollingSuspended());
        stdout.println("  Last Trend Gap Duration: " + stats.getLastGapTrendDurationMs() + "ms");
        stdout.println("         Trend Gap Cycles: " + stats.getGapTrendCycles());
        stdout.println("Last Wait For Cache Build: " + stats.getWaitForBuildDoneTimeMs() + "ms");
    }
    /**
     * Resume and suspend are handled inline, while start, stop, enable and disable go to their own
     * methods, which check the current state before acting; doIt false only prints the message
     * with a "What would happen" prefix.
     */
    private void timeMachineStateTransition(String what, boolean doIt) {
        if ("resume".equals(what)) {
            if (doIt) {
                try {
                    // A CJException from resume is read as "already active", and the early return
                    // keeps the success message from printing.
                    TimeMachineMain.resume();
                } catch (CJException e)
                {
                    stdout.println("Timemachine polling is already resumed/active.");   
                    return;
                }
            }
            stdout.println((!doIt ? "What would happen: " : "") + "Timemachine polling has been resumed, cache is available and active.");
        } else if ("suspend".equals(what)) {
            if (doIt) {
                try {
                    // As with resume, a CJException here is reported as "already suspended" and
                    // ends the command.
                    TimeMachineMain.suspend();
                } catch (CJException e)
                {
                    stdout.println("Timemachine polling is already suspended/inactive.");
                    return;
                }
            }
            stdout.println((!doIt ? "What would happen: " : "") + "Timemachine polling has been suspended, cache is available and active.");
        } else if ("start".equals(what)) {
            startTimeMachine(doIt);
        } else if ("stop".equals(what)) {
            stopTimeMachine(doIt);
        } else if ("enable".equals(what)) {
            enableTimeMachine(doIt);
        } else if ("disable".equals(what)) {
            disableTimeMachine(doIt);
        } else {
            // builtinMain passes only the six known words, so this branch is reached only by a
            // call from elsewhere.
            doTimeMachineHelp("Unknown option: " + what);
        }
    }

    /**
     * clearOnlyValues true is the "cache values" form, passed unchanged to the cache's clear;
     * false is the plain "cache" form, which the help describes as clearing the entire cache.
     */
    private void clear(boolean clearOnlyValues) {
        if (checkPreconditions()) {
            ColorCacheManager mgr = ColorCacheManager.getInstance();
            mgr.getCache().clear(clearOnlyValues);
            stdout.println("Color cache " + (clearOnlyValues ? "values have " : "has ") + "been cleared.");             
        }
    }

    private void buildAll() {
        if (checkPreconditions()) {
            ColorCacheManager mgr = ColorCacheManager.getInstance();
            // The builder is fetched before the build starts, so the wait below is on the same
            // builder the build call uses.
            final ColorCacheBuilder builder = mgr.test_GetBuilder();
            // The timing object is created before the build is requested, so the printed span
            // covers the request plus the wait.
            ColorCacheBuilder.TimeInfo tInfo = new ColorCacheBuilder.TimeInfo("Build all");                       

            mgr.buildAllWithRegistration();

            stdout.println("Timemachine color cache is being built.  Waiting until complete.");            
            try
            {
                // Blocks the console until the full build signals completion; an interrupt ends
                // the wait and shows the exception, leaving the build itself running.
                builder.waitForBuildAllDone();
                tInfo.setEnd();
                stdout.println(tInfo.toString());
            } catch (InterruptedException e)
            {
                showException(e);
            }
        }
    }

    /**
     * Does not rebuild directly: it marks the current node's cache device stale so the subsystem
     * handles it later, and prints its message right away without waiting.
     */
    private void buildPart() {
        if (checkPreconditions()) {
            // Null when the current node is not a hardware device or has no cache device; both
            // cases print the same message.
            CoreHWDevice cacheDevice = getCacheDevice();

            if (null == cacheDevice) {
                stdout.println("Nothing to build.  No cache device for this node.");
                return;
            }

            ColorCacheManager mgr;
            try {
                mgr = ColorCacheManager.getInstance();
            } catch (Error e) { // Error thrown by getInstance
                stdout.println("Cannot build color cache for this device.  You must first initialize the color cache with manual command 'timemachine init cache'");
                return;
            }

            // Unlike checkPreconditions, which only warns, this refuses outright while a full
            // build is running.
            if (mgr.isBuildAllInProcess()) {
              stdout.println("Unable to process command.  Color cache build in progress.");
                return;
            }
            ColorCacheDeviceAddress addr = ColorCacheDeviceAddressFactory.create(cacheDevice);
            mgr.markAddCacheDeviceStale(addr);

            stdout.println("Color cache has been built for cache device id: " + addr.getDeviceInstanceId());
        }
    }

    /**
     * Skips checkPreconditions, so it runs even when the subsystem is disabled; per the help, the
     * new empty instance needs "build all cache" to be populated again.
     */
    private void destroyCacheBuilder() {
        final ColorCacheManager mgr = ColorCacheManager.getInstance();
        mgr.destroy();
        stdout.println("Timemachine cache has been destroyed.");
    }

    /**
     * Picks the view from the current device's relation to its cache device: if the ids match, the
     * node is the cache device and gets its whole entry; otherwise only rows naming this device
     * are shown.
     */
    private void show(boolean showStats) {
        if (checkPreconditions()) {
            if (hasCacheDevice()) {
                // The casts are valid because hasCacheDevice returns true only after
                // getCacheDevice confirmed the hardware device category.
                String currentDeviceDevId = ((CoreHWDevice)currentNode).getDeviceId(false);
                String cacheDeviceDevId = ((CoreHWDevice)currentNode).getCacheDevice().getDeviceId(false);
                if (currentDeviceDevId.equals(cacheDeviceDevId)) {
                    showCacheForCacheDevice(showStats);
                }
                else {
                    showCacheForDevice(showStats);
                }
            } else {
                stdout.println("Nothing to show.  No cache device for this node.");
            }
        }
    }

    /**
     * Walks the whole cache, one entry per cache device, then each device under it, then each
     * program entry, and prints one row per program entry.
     */
    private void showAll(boolean showStats) {
        if (checkPreconditions()) {
            final ColorCacheManager mgr = ColorCacheManager.getInstance();
            int rowCount = 0;

            ColorCacheDeviceRequestData reqData;
            ColorPrimeEquipmentCache cache = mgr.getCache();
            // The cache iterates as raw Objects, so each element is cast to
            // ColorCacheDeviceRequestData; anything else in the cache would throw
            // ClassCastException here.
            for (Object reqDataObj : cache) {
                reqData = (ColorCacheDeviceRequestData) reqDataObj;
                final List<ColorPrimeDeviceIdEntry> deviceEntries = reqData.getColorPrimeDeviceList();
                for (ColorPrimeDeviceIdEntry devEntry : deviceEntries) {
                    final List<ColorPrimeProgEntry> progEntries = devEntry.getColorPrimeEquList();
                    for (ColorPrimeProgEntry progEntry : progEntries) {
                        String devId = devEntry.getDeviceId();
                        // The counter returned by printRow is fed back in, so the 40-row header
                        // repeat spans all cache devices instead of restarting for each one.
                        rowCount = printRow(reqData, devId, progEntry, rowCount, showStats);
                    }
                }
            }

            // A count of zero means no program entry was found anywhere, including cache devices
            // that hold no devices.
            if (0 == rowCount) {
                stdout.println("Color cache is empty.");
            }
        }
    }

    /**
     * Scans every cache device because the current device's id may appear under any of them; only
     * device entries whose id equals the current node's id produce rows.
     */
    private void showCacheForDevice(boolean showStats) {
        final ColorCacheManager mgr = ColorCacheManager.getInstance();
        int rowCount = 0;

        ColorCacheDeviceRequestData reqData;
        ColorPrimeEquipmentCache cache = mgr.getCache();
        for (Object reqDataObj : cache) {
            reqData = (ColorCacheDeviceRequestData) reqDataObj;
            final List<ColorPrimeDeviceIdEntry> deviceEntries = reqData.getColorPrimeDeviceList();
            for (ColorPrimeDeviceIdEntry devEntry : deviceEntries) {
                String devId = devEntry.getDeviceId();
                if (((CoreHWDevice)currentNode).getDeviceId(false).equals(devId))
                {
                    final List<ColorPrimeProgEntry> progEntries = devEntry.getColorPrimeEquList();
                    for (ColorPrimeProgEntry progEntry : progEntries) {
                        rowCount = printRow(reqData, devId, progEntry, rowCount, showStats);
                    }
                }
            }
        }

        if (0 == rowCount) {
            stdout.println("Color cache does not contain entries for this device.");
        }
    }

    /**
     * Looks up the single cache entry keyed by the current node's own address instead of scanning
     * the cache.
     */
    private void showCacheForCacheDevice(boolean showStats) {
        final ColorCacheManager mgr = ColorCacheManager.getInstance();
        int rowCount = 0;

        ColorCacheDeviceRequestData reqData;
        ColorPrimeEquipmentCache cache = mgr.getCache();
        ColorCacheDeviceAddress addr = ColorCacheDeviceAddressFactory.create((CoreHWDevice)currentNode);
        // Checked first so the lookup below always refers to an entry that exists; a missing entry
        // prints a hint to build the cache.
        if (!cache.hasCacheDeviceEntry(addr)) {
            stdout.println("Color cache device with device id " + addr.toString() + " is not in cache.  First build cache with manual command 'timemachine build cache'");
            return;
        }
        reqData = cache.getColorPrimeDevicesByCacheId(addr);

        final List<ColorPrimeDeviceIdEntry> deviceEntries = reqData.getColorPrimeDeviceList();
        for (ColorPrimeDeviceIdEntry devEntry : deviceEntries) {
            String devId = devEntry.getDeviceId();
            final List<ColorPrimeProgEntry> progEntries = devEntry.getColorPrimeEquList();
            for (ColorPrimeProgEntry progEntry : progEntries) {
                // An entry with no devices or program entries prints nothing at all, not even a
                // header.
                rowCount = printRow(reqData, devId, progEntry, rowCount, showStats);
            }
        }
    }

    /**
     * Used only by showStale; one row per cache device with its stale time and the seconds left
     * until the stale delay expires.
     */
    private int printSummaryRow(ColorCacheDeviceRequestData reqData, int rowCount) {
        if (0 == rowCount) {
            showSummaryHeader();
        } else if (MAX_ROWS == rowCount) {
            showSummaryHeader();
            rowCount = 0;
        }

        String groupId = reqData.getGroupId();
        String cacheDevId = reqData.getCacheId().toString();

        long staleTime = reqData.getStaleTime();
        Date staleDate = new Date(staleTime);
        long elapsed = System.currentTimeMillis() - staleTime;
        // Time left before the stale delay runs out: with a 300 s delay and a stale time set
        // 120,000 ms ago this is 300,000 - 120,000 = 180,000 ms, printed as "180".
        long nextUpdateMillisFromNow = (TimeMachineStateManager.getStaleCacheDelay() * 1000) - elapsed;

        // Once elapsed exceeds the delay the value is negative and "0" is shown instead.
        String nextUpdateSecondsFromNow = nextUpdateMillisFromNow > 0 ? Long.toString(nextUpdateMillisFromNow/1000) : "0";

        String cGroupIdF     = CJIO.formatToLength(groupId, GROUPID_COLUMN_LENGTH, true);
        String cDevIdF       = CJIO.formatToLength(cacheDevId, CACHE_DEVID_COLUMN_LENGTH, true);
        String staleDateF    = CJIO.formatToLength(staleDate.toString(), STALE_TIME_COLUMN_LENGTH, true);
        String nextUpdateDateF = CJIO.formatToLength(nextUpdateSecondsFromNow, SECONDS_FROM_NOW_COLUMN_LENGTH, true);

        stdout.print("" + cGroupIdF + cDevIdF + staleDateF + nextUpdateDateF);
        crlf();
        ++rowCount;
        return rowCount;
    }

    /**
     * Same paging scheme as printSummaryRow: a header before the first row and again every
     * MAX_ROWS rows, the caller keeping the running count.
     */
    private int printRow(ColorCacheDeviceRequestData reqData, String devId, ColorPrimeProgEntry progEntry, int rowCount, boolean showStats) {
        if (0 == rowCount) {
            showHeader(showStats);
        } else if (MAX_ROWS == rowCount) {
            showHeader(showStats);
            rowCount = 0;
        }
        // Columns follow showHeader's order: group, cache id, device id, program number, current
        // value and status, previous value and status; the cache id is fitted to 12, the same
        // width as CACHE_DEVID_COLUMN_LENGTH.
        stdout.print(
                CJIO.formatToLength(reqData.getGroupId(), GROUPID_COLUMN_LENGTH, true) +
                        CJIO.formatToLength(reqData.getCacheId().toString(),12,true) +
                        CJIO.formatToLength(devId, DEVICE_DEVID_COLUMN_LENGTH, true) +
                        CJIO.formatToLength("" + progEntry.getProgNumber(), PROGNUM_COLUMN_LENGTH, true) +
                        CJIO.formatToLength("" + progEntry.getValue(), VALUE_COLUMN_LENGTH, true) +
                        CJIO.formatToLength(progEntry.getTrendResponseStatus().name(), VALUE_COLUMN_LENGTH, true) +
                        CJIO.formatToLength("" + progEntry.getLastValue(), VALUE_COLUMN_LENGTH, true) +
                        CJIO.formatToLength(progEntry.getLastTrendResponseStatus().name(), VALUE_COLUMN_LENGTH, true));
        // Statistics go on the same line before the line break, under the extra header columns
        // that showHeader adds when showStats is set.
        if (showStats) {
          showProgEntryStats(progEntry.getStats());
        }
        crlf();
        ++rowCount;
        return rowCount;
    }

    /**
     * Returns the current node's cache device only when the node is a hardware device; every other
     * node type yields null without a cast.
     */
    private CoreHWDevice getCacheDevice() {
        CoreHWDevice device = null;

        // hardware device category
        if (currentNode.isInCategory(4096)) {
            device = (CoreHWDevice)currentNode;
        }

        return null != device ? device.getCacheDevice() : null;
    }

    private boolean hasCacheDevice() {
        return getCacheDevice() != null;
    }

    /**
     * Three lines: the "Update In" heading, which sits above the last column, then the column
     * titles, then an underline for each column.
     */
    private void showSummaryHeader() {
        crlf();

        String cGroupIdF     = CJIO.formatToLength("Group ID", GROUPID_COLUMN_LENGTH, true);
        String cDevIdF       = CJIO.formatToLength("Cache ID", CACHE_DEVID_COLUMN_LENGTH, true);
        String staleTimeF    = CJIO.formatToLength("Stale Time", STALE_TIME_COLUMN_LENGTH, true);
        // Passes false where the other titles pass true, and uses the wide UPDATE_IN width so the
        // heading lands over the final column.
        String updateInF     = CJIO.formatToLength("Update In ", UPDATE_IN_COLUMN_LENGTH, false);
        String secondsFromNowF    = CJIO.formatToLength("Seconds From Now", SECONDS_FROM_NOW_COLUMN_LENGTH, true);

        stdout.println(updateInF);
        stdout.print(cGroupIdF + cDevIdF + staleTimeF + secondsFromNowF);
        crlf();

        String manyEquals = "======================================================================================";
        // Each underline takes a prefix of the '=' string two shorter than its column, e.g. 18 for
        // the 20-wide group column.
        cGroupIdF         = CJIO.formatToLength(manyEquals.substring(0, 18), GROUPID_COLUMN_LENGTH, true);
        cDevIdF           = CJIO.formatToLength(manyEquals.substring(0,10), CACHE_DEVID_COLUMN_LENGTH, true);
        staleTimeF        = CJIO.formatToLength(manyEquals.substring(0,28), STALE_TIME_COLUMN_LENGTH, true);
        secondsFromNowF   = CJIO.formatToLength(manyEquals.substring(0,28), SECONDS_FROM_NOW_COLUMN_LENGTH, true);

        stdout.print("" + cGroupIdF + cDevIdF + staleTimeF + secondsFromNowF);
        crlf();
    }

    /**
     * Titles match printRow's columns; when showStats is set, seven 8-wide titles are appended for
     * the counters showProgEntryStats prints.
     */
    private void showHeader(boolean showStats) {
        crlf();
        stdout.print(CJIO.formatToLength("Group ID", GROUPID_COLUMN_LENGTH, true) +
                     CJIO.formatToLength("Cache ID",12,true) +
                     CJIO.formatToLength("Dev ID", DEVICE_DEVID_COLUMN_LENGTH, true) +
                     CJIO.formatToLength("Prog#", PROGNUM_COLUMN_LENGTH, true) +
                     CJIO.formatToLength("NewVal", VALUE_COLUMN_LENGTH, true) +
                     CJIO.formatToLength("Stat", VALUE_COLUMN_LENGTH, true) +
                     CJIO.formatToLength("OldVal", VALUE_COLUMN_LENGTH, true) +
                     CJIO.formatToLength("OldStat", VALUE_COLUMN_LENGTH, true));
        if (showStats)
        {
            stdout.print(CJIO.formatToLength("DE AD", 8, true) +
                    CJIO.formatToLength("NULL", 8, true) +
                    CJIO.formatToLength("null", 8, true) +
                    CJIO.formatToLength("Good", 8, true) +
                    CJIO.formatToLength("TCovs", 8, true) +
                    CJIO.formatToLength("OkCovs", 8, true) +
                    CJIO.formatToLength("Trys", 8, true));
        }

        crlf();

        String manyEquals = "======================================================================================";
        stdout.print(CJIO.formatToLength(manyEquals.substring(0, 18), GROUPID_COLUMN_LENGTH, true) +
                     CJIO.formatToLength(manyEquals.substring(0, 10), 12, true) +
                     CJIO.formatToLength(manyEquals.substring(0, 10), 12, true) +
                     CJIO.formatToLength(manyEquals.substring(0, PROGNUM_COLUMN_LENGTH - 2), PROGNUM_COLUMN_LENGTH, true) +
                     CJIO.formatToLength(manyEquals.substring(0, VALUE_COLUMN_LENGTH - 2), VALUE_COLUMN_LENGTH, true) +
                     CJIO.formatToLength(manyEquals.substring(0, VALUE_COLUMN_LENGTH - 2), VALUE_COLUMN_LENGTH, true) +
                     CJIO.formatToLength(manyEquals.substring(0, VALUE_COLUMN_LENGTH - 2), VALUE_COLUMN_LENGTH, true) +
                     CJIO.formatToLength(manyEquals.substring(0, VALUE_COLUMN_LENGTH - 2), VALUE_COLUMN_LENGTH, true));
        if (showStats)
        {
            // Six '=' per statistics column, matching the 8-wide titles above.
            stdout.print(CJIO.formatToLength(manyEquals.substring(0, 6), 8, true) +
                    CJIO.formatToLength(manyEquals.substring(0, 6), 8, true) +
                    CJIO.formatToLength(manyEquals.substring(0, 6), 8, true) +
                    CJIO.formatToLength(manyEquals.substring(0, 6), 8, true) +
                    CJIO.formatToLength(manyEquals.substring(0, 6), 8, true) +
                    CJIO.formatToLength(manyEquals.substring(0, 6), 8, true) +
                    CJIO.formatToLength(manyEquals.substring(0, 6), 8, true));
        }
        crlf();
    }

    /**
     * Prints the counters in header order: dead values, null values, null references, successes,
     * total COVs, valid COVs and update attempts; the first column is fitted to 6 and the rest to
     * 8.
     */
    private void showProgEntryStats(ColorPrimeProgEntryResults result) {
        stdout.print(CJIO.formatToLength("" + result.getNumberOfDeadValues(), 6, false) +
                CJIO.formatToLength("" + result.getNumberOfNullValues(), 8, false) +
                CJIO.formatToLength("" + result.getNumberOfNullRefs(), 8, false) +
                CJIO.formatToLength("" + result.getNumberOfValueSuccesses(), 8, false) +
                CJIO.formatToLength("" + result.getNumberOfTotalCovs(), 8, false) +
                CJIO.formatToLength("" + result.getNumberOfValidCovs(), 8, false) +
                CJIO.formatToLength("" + result.getNumberOfUpdateAttempts(), 8, false));
    }
    /**
     * All blank lines go through here so every command writes its line breaks the same way.
     */
    private void crlf() {
        stdout.println();
    }

    /**
     * "color" and "prime" test whether the equipment's own color or prime trend exists; any other
     * word, or none, asks WireTracer for the trend relevant to the current node.
     */
    private void doFindTrend() {
        String param = nextStringArg("");
        if ("color".equals(param)) {
            doFindMyColorTrend();
        }
        else if ("prime".equals(param)) {
            doFindMyPrimeTrend();
        }
        else {
            doFindRelativeTrend();
        }

    }
    private void doFindRelativeTrend() {        

        try {
            // The cast assumes findMyEquipment returns equipment; lookup failures raised as
            // CJException are reported on stderr with the node name.
            final CoreEquipmentNode equip = (CoreEquipmentNode)currentNode.findMyEquipment();
            final WireTracer wt = WireTracer.createWireTracer(equip);
            final CoreNode node = wt.findRelevantTrend(currentNode);

            stdout.println(node);
        } catch (CJException e) {
            stderr.println("No trend found for: " + currentNode + " Error: " + e.getMessage());
        }
    }
    private void doFindMyColorTrend() {
        try {
            final CoreEquipmentNode equip = (CoreEquipmentNode) currentNode.findMyEquipment();
            final WireTracer wt = WireTracer.createWireTracer(equip);

            // The check runs on the equipment's DEFINITION attribute, but the trend fetched below
            // is for the equipment itself.
            final boolean result = wt.isNoColorSetOrTrended((CoreEquipmentNode) equip.getCoreNodeAttribute(CoreNode.DEFINITION));
            // The boolean is always printed; the trend follows only when it is true.
            stdout.println(result);

            if (result) {
                stdout.println(wt.getColorTrend(equip));
            }
        } catch (CJException e) {
            showException(e);
        }
    }

    private void doFindMyPrimeTrend() {
        try {
            final CoreEquipmentNode equip = (CoreEquipmentNode) currentNode.findMyEquipment();
            final WireTracer wt = WireTracer.createWireTracer(equip);

            // Same flow as the color lookup, using the prime checks on WireTracer.
            final boolean result = wt.isNoPrimeSetOrTrended((CoreEquipmentNode) equip.getCoreNodeAttribute(CoreNode.DEFINITION));
            stdout.println(result);

            if (result) {
                stdout.println(wt.getPrimeTrend(equip));
            }
        } catch (CJException e) {
            showException(e);
        }
    }
    /**
     * Refuses when already started or not yet enabled, so the required order is enable, then
     * start; the state line is printed after both real runs and dry runs.
     */
    private void startTimeMachine(boolean doIt) {
        if (TimeMachineMain.isStarted()) {
            stdout.println("Timemachine polling is already started.");
        } else {
            if (!TimeMachineMain.isEnabled()) {
                stdout.println("Timemachine must be enabled first before it can be started.");
            } else {
                String msg = "Timemachine has been started, cache is available and active.";
                if (doIt) {
                    try {
                        TimeMachineMain.startup();
                    } catch (CJException e) {
                        // A failed startup swaps the success text for the error, and the state
                        // line below shows where the subsystem ended up.
                        msg = "Error starting the Timemachine components:" + e.getMessage();
                    }
                }
                stdout.println((!doIt ? "What would happen: " : "") + msg);
                stdout.println("State: [" + TimeMachineMain.getState() + "]");
            }
        }
    }
    /**
     * Acts only when started; a dry run prints the message the stop would give.
     */
    private void stopTimeMachine(boolean doIt) {
        if (TimeMachineMain.isStarted()) {

            String msg = "Timemachine subsystem has been stopped, cache is passive and empty.";
            if (doIt) {
                try {
                    TimeMachineMain.shutdown();
                } catch (CJException e) {
                    msg = "Error stopping the Timemachine components:" + e.getMessage();
                }
            }
            stdout.println((!doIt ? "What would happen: " : "") + msg);
            stdout.println("State: [" + TimeMachineMain.getState() + "]");
        } else {
            stdout.println("Timemachine is already stopped.");
        }
    }

    /**
     * Disabled is the only blocking condition; a full build in progress only prints a warning
     * banner and the command still runs.
     */
    private boolean checkPreconditions() {
        if (!TimeMachineMain.isEnabled()) {
            stdout.println("Cannot process command.  Timemachine is disabled.");
            return false;
        }

        final ColorCacheManager mgr = ColorCacheManager.getInstance();
        if (mgr.isBuildAllInProcess()) {
            stdout.println("------------------------------------------------------");
            stdout.println("- Be aware that a cache build is already in process! -");
            stdout.println("------------------------------------------------------");
        }
        return true;
    }

    /**
     * Lists only cache devices whose stale time is above zero; zero is treated as not stale.
     */
    private void showStale() {
        if (checkPreconditions()) {
            final ColorCacheManager mgr = ColorCacheManager.getInstance();
            int rowCount = 0;                   
            ColorCacheDeviceRequestData reqData;
            ColorPrimeEquipmentCache cache = mgr.getCache();
            // Checked up front so an empty cache gets its own message instead of "no stale cache
            // devices".
            if (0 == cache.getCacheDeviceCount()) {
                stdout.println("Color cache is empty.");
                return;
            }
            for (Object reqDataObj : cache) {
                reqData = (ColorCacheDeviceRequestData) reqDataObj;
                if (reqData.getStaleTime() > 0) {
                    rowCount = printSummaryRow(reqData, rowCount);
                }
            }
            if (0 == rowCount) {
                stdout.println("There are no stale cache devices.");
            }
        }
    }

    /**
     * Reads a node argument, resolves its device and that device's cache device, then polls by the
     * cache device's address.
     */
    private void timeMachineGo() {
        final CoreNode node = nextNodeArg();

        try {
            final CoreHWDevice deviceNode = (CoreHWDevice) node.findMyDevice();
            String cacheId= TimeMachineMain.findCacheDeviceId(deviceNode);   
            // The cache device node is looked up through the same session as the resolved device.
            CoreHWDevice colorCacheDeviceNode = DeviceAndObjectCache.findDeviceNode(deviceNode.getSession(), cacheId);
            ColorCacheDeviceAddress address = ColorCacheDeviceAddressFactory.create(colorCacheDeviceNode);

            // With nothing after the node, the static retriever polls a list holding this one
            // address, stamped with the current time.
            if (!hasMoreArgs()) {
                List<ColorCacheDeviceAddress> cacheIdList = new ArrayList<ColorCacheDeviceAddress>();
                cacheIdList.add(address);
                ColorPrimeRetriever.getAllColorPrimeByCacheIdList(cacheIdList, new Date(System.currentTimeMillis()));
            } else if (nextStringArg("").equals("-n")) { // Poll cache device for current node
                ColorPrimeRetriever retriever = new ColorPrimeRetrieverFactoryImpl().create(deviceNode);
                retriever.getAllColorPrimeByCacheIdKey(address);
                stdout.println("Updating color and prime from caching device: [" + cacheId + "]");
            } else {
                doTimeMachineHelp("Command not recognized.");
            }
        } catch (CoreNotFoundException e) {
            stdout.println("Must be on a node that has a resolvable device.");
        } catch (CJException e) {
            showException(e);
        }
    }

    /**
     * Skips the call when already enabled; in a dry run no CJException can occur, so the dry-run
     * message always prints.
     */
    private void enableTimeMachine(boolean doIt) {
        if (TimeMachineMain.isEnabled()) {
            stdout.println("Timemachine is already enabled.");
        } else {
            try {
                if (doIt) {
                    TimeMachineMain.enable();
                }
                stdout.println((!doIt ? "What would happen: " : "") + "Timemachine feature has been enabled.");
            } catch (CJException e) {
                stdout.println("Failed to enable timemachine:" + e.getMessage());
            }
            stdout.println("State: [" + TimeMachineMain.getState() + "]");
        }
    }

    /**
     * Mirrors enableTimeMachine: acts only when enabled, and the state line follows both success
     * and failure.
     */
    private void disableTimeMachine(boolean doIt) {
        if (TimeMachineMain.isEnabled()) {
            try {
                if (doIt) {
                    TimeMachineMain.disable();
                }
                stdout.println((!doIt ? "What would happen: " : "") + "Timemachine feature has been disabled.");
            } catch (CJException e) {
                stdout.println("Failed to disable timemachine:" + e.getMessage());
            }
            stdout.println("State: [" + TimeMachineMain.getState() + "]");
        } else {
            stdout.println("Timemachine is already disabled.");
        }
    }
    /**
     * The sample type is read before the node checks, so it is consumed even when the command is
     * refused.
     */
    private void insertColorSample() {
        String sampleType = nextStringArg("");
        if (!isOnEquipment()) {
            stdout.println("Have to be on equipment node");
            return;
        }
        // Only equipment with the POLL_COLOR attribute set gets a sample; the attribute defaults
        // to false when absent.
        if (isColorPolled((CoreEquipmentNode)currentNode)) {
            // create synthetic trend samples
            List<SyntheticTrendSample> colorSamples = createSyntheticTrendSamples((CoreEquipmentNode)currentNode, sampleType);
            try {                
                // The sample is inserted with the current time; a service failure prints its
                // message only.
                TrendHistorianAPIs.insertColorSamples(new Date(), colorSamples);
            } catch (TrendHistorianServiceException e)
            {
                stdout.println(e.getMessage());
            }
        } else {
            stdout.println("Color is not being polled for this equipment");
        }
    }
    /**
     * Maps the sample type word to a TrendResponseStatus; an unknown or empty word, like "color",
     * becomes GOOD.
     */
    private List<SyntheticTrendSample> createSyntheticTrendSamples(CoreEquipmentNode eq, String sampleType) {
        TrendResponseStatus type;
        if ("color".equals(sampleType)) {
           type = TrendResponseStatus.GOOD;
        } else if ("gateway_down".equals(sampleType)) {
           type = TrendResponseStatus.GATEWAY_DOWN;
        } else if ("dead".equals(sampleType)) {
           type = TrendResponseStatus.DEAD;
        } else if ("unknown_value".equals(sampleType)) {
           type = TrendResponseStatus.UNKNOWN_VALUE;
        } else if ("comm_down".equals(sampleType)) {
           type = TrendResponseStatus.COMMUNICATIONS_DOWN;
        } else {
           type = TrendResponseStatus.GOOD;
        }
        // GOOD samples carry the value "7", while every failure status carries an empty value.
        String value = "7";
        if (type != TrendResponseStatus.GOOD) {
            value = "";
        }

        Long eqDbid = eq.getDbidObject();
        // One sample keyed by the equipment's database id, returned as an immutable single-element
        // list.
        return  Collections.singletonList(new SyntheticTrendSample(eqDbid, type, value));
    }

    private boolean isOnEquipment() {
        // equipment category mask
        return currentNode.isInCategory(2105344);
    }
    private boolean isColorPolled(CoreEquipmentNode eq) {
        return eq.getBooleanAttribute(CoreNode.POLL_COLOR, false);
    }
    /**
     * Picks the help text by the caller's user type, so developers see the extra commands and
     * normal users do not.
     */
    private void doTimeMachineHelp() {
        CoreProcInfo.UserType type = CoreProcInfo.USERTYPE_NORMAL;
        if (CoreProduct.isDeveloper(getUser())) {
            type = CoreProcInfo.USERTYPE_DEVELOPER;
        }
        stdout.println(getTimeMachineHelp(type));
    }
    /**
     * Prints the reason line first, then the full help for the caller's user type.
     */
    private void doTimeMachineHelp(String message) {
        stdout.println(message);
        doTimeMachineHelp();
    }
    /**
     * Accepts only the five exact argument forms; anything else, including a bare "show", prints
     * the help.
     */
    private void timeMachineShow() {
        final String args = nextArgs();
        if ("cache ".equals(args)) {
            show(false);
        } else if ("cache stats ".equals(args)) {
            show(true);
        } else if ("all cache ".equals(args)) {
            showAll(false);
        } else if ("all cache stats ".equals(args)) {
            showAll(true);
        } else if ("stale ".equals(args)) {
            showStale();
        }  else {
            doTimeMachineHelp("Command not recognized.");
        }
    }

}
