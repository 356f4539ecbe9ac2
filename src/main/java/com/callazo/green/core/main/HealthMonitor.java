/*
 * Watches JVM health and writes diagnostic bundles into the current log directory. start reads
 * settings, builds a one-thread scheduled executor, sets usage thresholds on heap pools through
 * the memory MXBean, and schedules a periodic deadlock check and an optional stack-trace logger on
 * that same thread. When a threshold notification or a deadlock arrives, collectHealthStats
 * creates a list of Collector classes, lets each write into one zip named after the request time,
 * then lets each delete its own files. Two static timestamps limit reports to one per day per
 * kind, and MemoryReturnToNormal clears the memory timestamp early once the pool falls below the
 * recovery threshold.
 */
package com.callazo.green.core.main;

import com.callazo.green.common.CJIO;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.FileLogger;
import com.callazo.green.common.ZippedFile;
import com.callazo.green.core.comm.connection.ConnectionManager;
import com.callazo.green.core.data.CoreDatabaseServer;
import com.callazo.green.core.main.diagnostics.SystemInformationWriter;
import com.sun.management.GcInfo;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryNotificationInfo;
import java.lang.management.MemoryPoolMXBean;
import java.lang.management.MemoryUsage;
import java.lang.management.OperatingSystemMXBean;
import java.lang.management.RuntimeMXBean;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.lang.reflect.Constructor;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import javax.management.Notification;
import javax.management.NotificationEmitter;
import javax.management.NotificationListener;
import javax.management.openmbean.CompositeData;

import org.apache.commons.io.IOUtils;

public final class HealthMonitor{
    private final static CJTrace trace = new CJTrace(HealthMonitor.class);
    private final static String logFilename = "systemhealth";
    /**
     * Hours and minutes are tagged with the literals h and m, so the zip name carries no colons.
     */
    private final static SimpleDateFormat fileTimeDateFormatter = new SimpleDateFormat("yyyy-MM-dd_HH'h'mm'm'-zzz");
    /**
     * Shared instant that buildLogFilename sets to the request time; TempFileCollector later
     * prints this same object as its header, so every text file in a bundle shows the request
     * time.
     */
    private final static Date date = new Date();
    /**
     * Scratch buffer reused by buildLogFilename; it is cleared before each use.
     */
    private final static StringBuilder sb = new StringBuilder(40);
    /**
     * 24 * 60 * 60 * 1000 = 86,400,000, which still fits in int arithmetic before widening.
     */
    private final static long DAY_IN_MILLIS = 24 * 60 * 60 * 1000;
    /**
     * Created in start and null until then; the listener, the deadlock check, the stack logger and
     * MemoryReturnToNormal all submit work to it.
     */
    private static ScheduledExecutorService executor;
    private static MemoryReturnToNormal rtnToNormal;
    /**
     * Time of the last reported memory threshold. The initial 0 lets the first notification
     * through, and MemoryReturnToNormal sets it back to 0 once the pool recovers.
     */
    private static AtomicLong thresholdExceededTimeStamp = new AtomicLong();
    /**
     * Time of the last reported deadlock; nothing resets it, so deadlock bundles are produced at
     * most once per 24 hours.
     */
    private static AtomicLong deadlockDetectedTimeStamp = new AtomicLong();

    /**
     * Only static members are used, so no instances are made.
     */
    private HealthMonitor() {
    }

    public static void start() {
        // A value of off, in any case, disables the whole monitor and leaves executor null, which
        // makes stop do nothing; any other value proceeds.
        String val = CJProduct.getProperty("health.monitor.level", "");
        if (val.equalsIgnoreCase("off"))
            return;

        // A single thread means collections, deadlock checks, stack logging and recovery checks
        // never overlap; the name makes the thread easy to find in dumps.
        executor = Executors.newScheduledThreadPool(1, new ThreadFactory() {
            public Thread newThread(Runnable r) {
                return new Thread(r, "Health Monitor Collector");
            }
        });

        // Must exist before registerMemoryMonitors runs, because a collection triggered by a
        // notification ends with rtnToNormal.schedule. Defaults are 93 percent and 300 seconds.
        float recoveryThreshold = CJProduct.getFloatProperty("health.monitor.recovery.threshold", 93f);
        int recoveryInterval = CJProduct.getIntProperty("health.monitor.recovery.check_interval", 300);
        rtnToNormal = new MemoryReturnToNormal(recoveryThreshold, recoveryInterval);

        // Percentage of each pool's maximum, 95 by default, at which the JVM raises a threshold
        // notification.
        float threshold = CJProduct.getFloatProperty("health.monitor.memory.threshold", 95);
        registerMemoryMonitors(threshold);

        //register for deadlock
        if (CJProduct.getProperty("health.monitor.deadlock.enabled", "true").equalsIgnoreCase("true")) {
            int deadlockInterval = CJProduct.getIntProperty("health.monitor.deadlock.check_interval", 300);
            // The first check runs one interval after start, and each later check runs one
            // interval after the previous one ends.
            executor.scheduleWithFixedDelay(new CheckForDeadlock(), deadlockInterval, deadlockInterval, TimeUnit.SECONDS);
        }

        // The default of -1 disables stack logging; unlike the other intervals this one is in
        // minutes.
        int logInterval = CJProduct.getIntProperty("health.monitor.log.stacks.interval", -1);
        if (logInterval > 0) {
            executor.scheduleWithFixedDelay(new StackTraceLogger(), logInterval, logInterval, TimeUnit.MINUTES);
        }

    }

    public static void stop() {
        // shutdownNow interrupts a running task and drops pending ones, including any scheduled
        // recovery check.
        if (executor != null)
            executor.shutdownNow();
    }

    /**
     * threshold is a percentage. Pools that pass isIgnoredSpace go into memoryPools, keyed by
     * name, so the listener can find the bean for a notification's pool and hand it to the
     * recovery check.
     */
    public static void registerMemoryMonitors(double threshold) {
        final Map<String, MemoryPoolMXBean> memoryPools = new HashMap<String, MemoryPoolMXBean>();

        class MyListener implements NotificationListener {
            public void handleNotification(Notification notification, Object handback) {
                // Example: a report at time t blocks further notifications until t + 86,400,000
                // ms, unless MemoryReturnToNormal first resets the stamp to 0.
                long curTime = System.currentTimeMillis();
                // we only care about the first notification occurring a day. Else we get too many notifications
                if (curTime - thresholdExceededTimeStamp.get() < DAY_IN_MILLIS)
                    return;

                String notifType = notification.getType();
                // Both plain usage and after-collection thresholds are handled; other notification
                // types from the memory MXBean are ignored.
                if (notifType.equals(MemoryNotificationInfo.MEMORY_THRESHOLD_EXCEEDED) ||
                        notifType.equals(MemoryNotificationInfo.MEMORY_COLLECTION_THRESHOLD_EXCEEDED)) {
                    // retrieve the memory notification information
                    CompositeData cd =
                            (CompositeData) notification.getUserData();
                    MemoryNotificationInfo info = MemoryNotificationInfo.from(cd);
                    // Looks up the bean for the pool named in the notification; memoryPools only
                    // holds pools that were not skipped.
                    MemoryPoolMXBean poolBean = memoryPools.get(info.getPoolName());
                    MemoryUsage usage = info.getUsage();

                    boolean collectionThreshold = notifType.equals(MemoryNotificationInfo.MEMORY_COLLECTION_THRESHOLD_EXCEEDED);

                    // Sizes are whole megabytes: 1,048,576,000 used bytes shows as 1000MB, and an
                    // undefined max of -1 shows as 0MB because integer division truncates toward
                    // zero.
                    String reason = "Memory " + (collectionThreshold ? "collection " : "") + "threshold exceeded for " + info.getPoolName()
                            + " (init: " + bytesToMegs(usage.getInit()) + "MB, used: " + bytesToMegs(usage.getUsed()) + "MB,"
                            + " committed: " + bytesToMegs(usage.getCommitted()) + "MB, max: " + bytesToMegs(usage.getMax()) + "MB)";

                    // Stamped before the hand-off, so notifications arriving while the bundle is
                    // still being written are dropped by the check above.
                    thresholdExceededTimeStamp.set(curTime);
                    // The slow collection runs on the executor thread rather than on the thread
                    // that delivers the notification.
                    executor.execute(new MemoryHealthStatsCollector(curTime, poolBean, reason));

                }
            }

            private long bytesToMegs(long bytes) {
                return bytes / (1024 * 1024);
            }
        }


        // register for notifications from the memory MBean
        ((NotificationEmitter) ManagementFactory.getMemoryMXBean()).addNotificationListener(new MyListener(), null, null);

        // set the appropriate threshold on all of the heap memory pools
        final List<MemoryPoolMXBean> mPoolBeans = ManagementFactory.getMemoryPoolMXBeans();
        for (MemoryPoolMXBean poolBean : mPoolBeans) {

            // Skipped pools get no threshold and no map entry.
            if (isIgnoredSpace(poolBean))
                continue;


            memoryPools.put(poolBean.getName(), poolBean);

            long poolMax = poolBean.getUsage().getMax();
            // threshold is a double, so the division keeps its fraction. Example: max
            // 1,000,000,000 at 95 gives 950,000,000. An undefined max of -1 gives round(-0.95) =
            // -1, which the checks below reject.
            long poolThreshold = Math.round(poolMax * (threshold / 100));

            // The collection-usage threshold is preferred because it is checked against usage
            // after a collection, so only memory that survived collection triggers it; pools
            // without it fall back to the plain usage threshold.
            if (poolBean.isCollectionUsageThresholdSupported() && poolThreshold > -1) {

                poolBean.setCollectionUsageThreshold(poolThreshold);

            } else if (poolBean.isUsageThresholdSupported() && poolThreshold > -1) {

                poolBean.setUsageThreshold(poolThreshold);

            }
        }
    }

    private static boolean isIgnoredSpace(MemoryPoolMXBean poolBean) {
        String name = poolBean.getName().toLowerCase();
        // Matches lowercase substrings, so a name such as G1 Old Gen is skipped along with
        // survivor and metaspace pools.
        return name.contains("survivor") || name.contains("metaspace") || name.contains("g1");
    }

    private static String buildLogFilename(long requestTime) {
        // Also fixes the shared date used in collector headers, so this has to run before any
        // collector writes.
        date.setTime(requestTime);
        sb.setLength(0);
        sb.append(logFilename).append('_').append(fileTimeDateFormatter.format(date)).append(".zip");
        return sb.toString();
    }

    /**
     * A collector that throws is logged and the rest still run. commit runs only when the loop
     * finishes, and the zip is closed even if creating or committing it fails. cleanup runs for
     * every collector that was created, even one whose shouldCollect was false, and only after the
     * zip is closed, so temp files stay on disk while the zip is open.
     */
    public static void collectHealthStats(long requestTime, String reason, List<Class<Collector>> collectors) {
        List<Collector> cols = instantiateCollectors(collectors);
        ZippedFile zippedFile = null;
        try {
            zippedFile = new ZippedFile(FileLogger.getCurrentLogDirectory(), buildLogFilename(requestTime));
            for (Collector col : cols) {
                try {
                    if (col.shouldCollect())
                        col.collect(zippedFile, reason);
                } catch (Exception e) {
                    CJProduct.logFault("Error collecting health information", e);
                }
            }

            zippedFile.commit();
        } catch (Exception e) {
            CJProduct.logFault("Error collecting health information", e);
        } finally {
            // closeQuietly ignores a null argument, which covers a ZippedFile constructor that
            // threw.
            IOUtils.closeQuietly(zippedFile);
        }

        for (Collector col : cols) {
            col.cleanup();
        }

    }

    /**
     * A class that cannot be constructed is logged and left out, so the result can be shorter than
     * the input list.
     */
    private static List<Collector> instantiateCollectors(List<Class<Collector>> collectors) {
        List<Collector> cols = new ArrayList<Collector>(collectors.size());
        for (Class<Collector> collectorClass : collectors) {
            try {

                Constructor<Collector> ctor = collectorClass.getDeclaredConstructor();
                // The collector classes are private nested classes, so their implicit no-argument
                // constructors are private too and need setAccessible before newInstance.
                ctor.setAccessible(true);
                Collector collector = ctor.newInstance();
                cols.add(collector);
            } catch (Exception e) {
                CJProduct.logFault("Error creating health collector", e);
            }
        }

        return cols;
    }

    /**
     * collectHealthStats calls shouldCollect, then collect only if it returned true, then cleanup
     * in every case, so cleanup must cope with collect never having run.
     */
    private static interface Collector {
        boolean shouldCollect();

        void collect(ZippedFile zippedFile, String reason) throws Exception;

        void cleanup();
    }

    /**
     * Writes a header of the request time and reason, then the subclass body, into a temp file
     * that is added to the zip as getName() plus .txt; the file is kept in tempFile so cleanup can
     * delete it.
     */
    private static abstract class TempFileCollector implements Collector {
        private File tempFile;

        public boolean shouldCollect() {
            return true;
        }

        public void collect(ZippedFile zippedFile, String reason) throws IOException {
            // The temp file goes into the log directory with prefix systemhealth and the collector
            // name as its suffix; the zip entry name does not depend on this file name.
            tempFile = File.createTempFile(logFilename, getName(), FileLogger.getCurrentLogDirectory());

            PrintWriter writer = new PrintWriter(new BufferedWriter(new FileWriter(tempFile)));
            try {
                // date is the shared static that buildLogFilename set, so this prints the request
                // time.
                writer.print(date);
                writer.print("    ");
                writer.println(reason);
                writer.println();

                collect(writer);

                zippedFile.addEntry(getName() + ".txt", tempFile);
            } finally {
                IOUtils.closeQuietly(writer);
            }

        }

        public void cleanup() {
            // tempFile stays null when collect was skipped or createTempFile threw.
            if (tempFile != null)
                tempFile.delete();
        }

        public abstract String getName();

        public abstract void collect(PrintWriter writer);
    }

    /**
     * Writes sections in a fixed order: OS, JVM runtime, memory pools and collectors, server,
     * database when available, memory and core statistics, services, then user sessions.
     */
    private static class GeneralInfoCollector extends TempFileCollector {
        public String getName() {
            return "general-info";
        }

        public void collect(PrintWriter writer) {
            SystemInformationWriter systemInfoWriter = new SystemInformationWriter(writer);
            // Begin with OS information
            systemInfoWriter.appendInformation("Operating system information:");
            writeOSInfo(writer);

            // distinguish runtime information
            systemInfoWriter.spacer();
            systemInfoWriter.appendInformation("JVM runtime information:");
            writeRuntimeInfo(writer);

            // distinguish memory information
            systemInfoWriter.spacer();
            systemInfoWriter.appendInformation("JVM memory information:");
            writeMemoryInfo(writer);


            // distinguish server information
            systemInfoWriter.spacer();

            systemInfoWriter.appendInformation("Server information:");
            systemInfoWriter.appendServerInfoAndVersion();
            // The database section is written only when the database is reachable.
            if (CoreDatabaseServer.isDatabaseAvailable()) {
                systemInfoWriter.appendInformation("Database information:");
                systemInfoWriter.appendDatabaseInfoAndVersion();
            }

            // distinguish memory usage and core statistics
            systemInfoWriter.appendInformation("Memory usage and core statistics:");
            systemInfoWriter.appendMemoryUsage();
            systemInfoWriter.appendCoreStatistics();
            systemInfoWriter.appendInformation("Service status and queue sizes:");
            systemInfoWriter.appendServices();

            // Append user session information
            systemInfoWriter.spacer();
            systemInfoWriter.appendInformation("User Sessions:");
            systemInfoWriter.appendWhosOnIncludingSystemCreatedUsers();

        }

        private static void writeOSInfo(PrintWriter writer) {
            OperatingSystemMXBean osBean = ManagementFactory.getOperatingSystemMXBean();
            writer.print("Name: ");
            writer.println(osBean.getName());
            writer.print("Version: ");
            writer.println(osBean.getVersion());
            writer.print("Arch: ");
            writer.println(osBean.getArch());

            writer.print("Available processors: ");
            writer.println(osBean.getAvailableProcessors());
            // The com.sun extension adds physical memory, swap and committed virtual memory in
            // bytes, plus CPU time in nanoseconds; on JVMs without it these lines are left out.
            if (osBean instanceof com.sun.management.OperatingSystemMXBean) {
                com.sun.management.OperatingSystemMXBean extensionOsBean = (com.sun.management.OperatingSystemMXBean) osBean;
                writer.print("Physical memory (total): ");
                writer.println(extensionOsBean.getTotalPhysicalMemorySize());
                writer.print("Physical memory (free) : ");
                writer.println(extensionOsBean.getFreePhysicalMemorySize());

                writer.print("Swap space (total): ");
                writer.println(extensionOsBean.getTotalSwapSpaceSize());
                writer.print("Swap space (free) : ");
                writer.println(extensionOsBean.getFreeSwapSpaceSize());

                writer.print("Committed virtual memory: ");
                writer.println(extensionOsBean.getCommittedVirtualMemorySize());

                writer.print("Process CPU time (nanoseconds): ");
                writer.println(extensionOsBean.getProcessCpuTime());
            }
        }

        private static void writeRuntimeInfo(PrintWriter writer) {
            RuntimeMXBean runtimeBean = ManagementFactory.getRuntimeMXBean();
            writer.print("Start time: ");
            // Printed with Date.toString, so it uses the JVM's default time zone.
            writer.println(new Date(runtimeBean.getStartTime()));
            writer.print("Uptime (millisecods): ");
            writer.println(runtimeBean.getUptime());
        }

        private static void writeMemoryInfo(PrintWriter writer) {
            // Lists every pool, including those skipped by isIgnoredSpace, since this is a report
            // and not a threshold.
            List<MemoryPoolMXBean> memPoolBeans = ManagementFactory.getMemoryPoolMXBeans();
            for (MemoryPoolMXBean poolBean : memPoolBeans) {
                writer.print("Memory Pool: ");
                writer.println(poolBean.getName());
                writer.print("   Peak Usage   ");
                printUsage(writer, poolBean.getPeakUsage());
                writer.print("   Current Usage");
                printUsage(writer, poolBean.getUsage());
            }

            writer.println();


            List<GarbageCollectorMXBean> gcBeans = ManagementFactory.getGarbageCollectorMXBeans();
            for (GarbageCollectorMXBean gcBean : gcBeans) {
                writer.print("Garbage Collector: ");
                writer.println(gcBean.getName());
                writer.print("   Managed Pools: ");
                String[] memPools = gcBean.getMemoryPoolNames();
                // Joins pool names with commas and puts no separator after the last name.
                for (int i = 0; i < memPools.length; i++) {
                    writer.print(memPools[i]);
                    if (i < memPools.length - 1)
                        writer.print(", ");
                }
                writer.println();
                writer.print("   Collections: ");
                writer.println(gcBean.getCollectionCount());
                writer.print("   Time spent: ");
                writer.println(gcBean.getCollectionTime());

                // continue below skips only the last-collection details of this collector; the
                // loop goes on to the next one.
                if (gcBean instanceof com.sun.management.GarbageCollectorMXBean) {
                    com.sun.management.GarbageCollectorMXBean extensionGcBean = (com.sun.management.GarbageCollectorMXBean) gcBean;
                    GcInfo lastGC = extensionGcBean.getLastGcInfo();
                    // no collection has run yet for this collector
                    if (lastGC == null)
                        continue;
                    writer.println("   Last garbage collection info: ");
                    writer.print("      Start time: ");
                    writer.println(new Date(lastGC.getStartTime()));
                    writer.print("      End time: ");
                    writer.println(new Date(lastGC.getEndTime()));
                    writer.print("      Duration (milliseconds): ");
                    writer.println(lastGC.getDuration());
                    writer.println("      Memory usage before gc: ");
                    // Entries are keyed by pool name and cover every pool the collection touched.
                    for (Map.Entry<String, MemoryUsage> usageEntry : lastGC.getMemoryUsageBeforeGc().entrySet()) {
                        writer.print("         ");
                        writer.print(usageEntry.getKey());
                        printUsage(writer, usageEntry.getValue());
                    }
                    writer.println("      Memory usage afer gc: ");
                    for (Map.Entry<String, MemoryUsage> usageEntry : lastGC.getMemoryUsageAfterGc().entrySet()) {
                        writer.print("         ");
                        writer.print(usageEntry.getKey());
                        printUsage(writer, usageEntry.getValue());
                    }
                }
            }
        }

        /**
         * Values are raw bytes; max is -1 when the pool has no defined limit.
         */
        private static void printUsage(PrintWriter writer, MemoryUsage usage) {
            writer.print(" (init, used, committed, max): ");

            writer.print(usage.getInit());
            writer.print(", ");
            writer.print(usage.getUsed());
            writer.print(", ");
            writer.print(usage.getCommitted());
            writer.print(", ");
            writer.print(usage.getMax());
            writer.println();
        }

    }

    /**
     * Also the only collector that CheckForDeadlock uses.
     */
    private static class StackTraceCollector extends TempFileCollector {
        public String getName() {
            return "stack-traces";
        }

        public void collect(PrintWriter writer) {
            new SystemInformationWriter(writer).appendThreadInfo();
        }
    }

    private static class CommStatCollector extends TempFileCollector {
        public String getName() {
            return "comm-stat";
        }

        @Override
        public boolean shouldCollect() {
            // When false, collect is skipped but cleanup still runs, with tempFile null.
            return ConnectionManager.isInitialized();
        }

        @Override
        public void collect(PrintWriter writer) {
            new SystemInformationWriter(writer).appendCommStatistics();
        }
    }

    /**
     * Adds a heap dump to the bundle. It is off unless the developer override or
     * health.monitor.memory.dump_enabled is true.
     */
    private static class MemoryDumpCollector implements Collector {
        private File dumpFile;

        public boolean shouldCollect() {
            return CJProduct.isDeveloperIgnoreOverride()
                    || CJProduct.getBooleanProperty("health.monitor.memory.dump_enabled", false);
        }

        public void collect(ZippedFile zippedFile, String reason) throws Exception {
            // Tries the MXBean dump first at memory_dump.hprof in the log directory; a null result
            // falls through to the second writer.
            dumpFile = SystemInformationWriter.writeMemoryDumpUsingMXBeans(new File(FileLogger.getCurrentLogDirectory(), "memory_dump.hprof"));
            if (dumpFile == null) {
                // try to use yourkit if available
                dumpFile = SystemInformationWriter.writeMemoryDumpUsingYourKit();
            }

            // If both writers return null, the bundle simply has no dump entry.
            if (dumpFile != null)
                zippedFile.addEntry(dumpFile.getName(), dumpFile);
        }

        public void cleanup() {
            // Deletes the dump once the zip is closed, so it stays on disk only inside the bundle.
            if (dumpFile != null)
                dumpFile.delete();
        }
    }

    /**
     * The memory-threshold job: it writes the full bundle with all four collectors and then starts
     * watching the pool for recovery.
     */
    private static class MemoryHealthStatsCollector implements Runnable {
        /**
         * A generic array of Class<Collector> cannot be created directly, so a raw Class array is
         * used with an unchecked cast.
         */
        @SuppressWarnings("unchecked")
        private static final Class<Collector>[] collectorsArray = new Class[]{GeneralInfoCollector.class, StackTraceCollector.class, CommStatCollector.class, MemoryDumpCollector.class};

        private static final List<Class<Collector>> collectors = Arrays.asList(collectorsArray);

        private long time;
        private MemoryPoolMXBean requestPoolBean;
        private String reason;

        private MemoryHealthStatsCollector(long time, MemoryPoolMXBean requestPoolBean, String reason) {
            this.time = time;
            this.requestPoolBean = requestPoolBean;
            this.reason = reason;
        }

        public void run() {
            collectHealthStats(time, reason, collectors);

            // ok, now see if we can schedule a return to normal
            rtnToNormal.schedule(requestPoolBean);
        }
    }

    /**
     * Polls one pool until its usage falls below recoveryThreshold percent of its max, then clears
     * the memory timestamp so the next threshold crossing is reported without waiting a day. Both
     * methods are synchronized so schedule cannot change poolBean or future while run is using
     * them.
     */
    private static class MemoryReturnToNormal implements Runnable {
        private final float recoveryThreshold;
        private final int recoveryInterval;
        private MemoryPoolMXBean poolBean;
        private Future<?> future;

        private MemoryReturnToNormal(float recoveryThreshold, int recoveryInterval) {
            this.recoveryThreshold = recoveryThreshold;
            this.recoveryInterval = recoveryInterval;
        }

        public synchronized void run() {
            long timestamp = thresholdExceededTimeStamp.get();
            MemoryUsage usage = poolBean.getUsage();
            // Example: max 1,000,000,000 at 93 gives 930,000,000; usage of 940,000,000 reschedules
            // the check, while 900,000,000 clears the stamp.
            long poolRecoveryThreshold = Math.round(usage.getMax() * (recoveryThreshold / 100.0));
            if (usage.getUsed() < poolRecoveryThreshold)
                thresholdExceededTimeStamp.compareAndSet(timestamp, 0);
            else
                future = executor.schedule(this, recoveryInterval, TimeUnit.SECONDS);
        }

        public synchronized void schedule(MemoryPoolMXBean requestPoolBean) {
            // cancel(false) drops a pending check without interrupting one that is already
            // running, so only the newest pool is polled.
            if (future != null && !future.isDone())
                future.cancel(false);

            poolBean = requestPoolBean;
            future = executor.schedule(this, recoveryInterval, TimeUnit.SECONDS);
        }
    }

    /**
     * findDeadlockedThreads returns null when no threads are deadlocked. On a deadlock, at most
     * once per day, a bundle containing only stack traces is written.
     */
    private static class CheckForDeadlock implements Runnable {
        @SuppressWarnings("unchecked")
        private static final Class<Collector>[] collectorsArray = new Class[]{StackTraceCollector.class};

        private static final List<Class<Collector>> collectors = Arrays.asList(collectorsArray);

        public void run() {
            ThreadMXBean threadBean = ManagementFactory.getThreadMXBean();
            long[] deadlocks = threadBean.findDeadlockedThreads();
            if (deadlocks != null) {
                long curTime = System.currentTimeMillis();
                // we only care about the first occurrence of the day. Else we'll get too many.
                if (curTime - deadlockDetectedTimeStamp.get() < DAY_IN_MILLIS)
                    return;

                deadlockDetectedTimeStamp.set(curTime);

                // Takes a fresh time for the file name, which can differ slightly from curTime.
                collectHealthStats(System.currentTimeMillis(), "Deadlock detected", collectors);
            }
        }


    }

    /**
     * Per-thread record that StackTraceLogger keeps between runs so it can compute CPU time since
     * the last poll; it uses the raw Comparable to sort.
     */
    private static class ThreadData implements Comparable {
        String threadName; // to help in identifying threads
        private long totalCPUTime; // to view the total CPU time spent by this thread in this VM
        private long cpuTimeSinceLastPoll; // CPU time spent since last poll
        private Thread.State state; // state of the thread
        private String stackTrace;

        private ThreadData(String threadName) {
            this.threadName = threadName;
        }

        private void update(long totalCPUTime, Thread.State state, String stackTrace) {
            // The delta is computed only when an earlier total exists, so on a thread's first poll
            // it stays 0. Example: 5,000,000 ns last time and 8,000,000 ns now gives 3,000,000.
            if (this.totalCPUTime > 0)
                cpuTimeSinceLastPoll = totalCPUTime - this.totalCPUTime;

            this.totalCPUTime = totalCPUTime;
            this.state = state;
            this.stackTrace = stackTrace;
        }

        // This will enable sorting the threads based on CPU time spent since last poll

        public int compareTo(Object o) {
            // Sorts by delta descending, then total CPU descending, then name ascending. Example:
            // a thread with delta 20 comes before one with delta 10, whatever their totals.
            ThreadData that = (ThreadData) o;
            // reverse ordering
            if (this.cpuTimeSinceLastPoll < that.cpuTimeSinceLastPoll) {
                return 1;
            }
            if (this.cpuTimeSinceLastPoll > that.cpuTimeSinceLastPoll) {
                return -1;
            }
            if (this.totalCPUTime < that.totalCPUTime) {
                return 1;
            }
            if (this.totalCPUTime > that.totalCPUTime) {
                return -1;
            }

            return this.threadName.compareTo(that.threadName);
        }
    }

    /**
     * One instance is scheduled, so the threads map lasts across runs. Entries for threads that
     * have ended are never removed and are listed with their last values.
     */
    private static class StackTraceLogger implements Runnable {
        final String logFile = "stack-trace.txt";
        final Map<Long, ThreadData> threads = new HashMap<Long, ThreadData>();
        final String LINE_SEPARATOR = System.getProperty("line.separator");
        /**
         * Groups digits with commas, e.g. 1234567 becomes 1,234,567.
         */
        final DecimalFormat FORMATTER = new DecimalFormat("###,###,###,###,###,###,###");


        public void run() {
            ThreadMXBean threadBean = ManagementFactory.getThreadMXBean();

            // Thread ids are fetched first, so a thread can end before its info is read;
            // updateThreadData handles that case.
            for (long aThreadId : threadBean.getAllThreadIds()) {
                updateThreadData(threadBean, aThreadId);
            }

            logStackTracesToFile();
        }

        private void updateThreadData(ThreadMXBean threadBean, long threadId) {
            // Read for every thread, so a changed depth takes effect on the next run; the default
            // is 20 frames.
            int logStackDepth = CJProduct.getIntProperty("health.monitor.log.stacks.depth", 20);
            ThreadInfo tInfo = threadBean.getThreadInfo(threadId, logStackDepth);
            // the thread may have ended since its id was fetched
            if (tInfo == null)
                return;

            StackTraceElement[] stackTrace = tInfo.getStackTrace();
            StringBuilder sb = new StringBuilder(1000);
            for (int j = 0; j < stackTrace.length; j++) {
                sb.append(stackTrace[j]).append(LINE_SEPARATOR);
            }

            ThreadData data = threads.get(threadId);
            if (data == null) {
                data = new ThreadData(tInfo.getThreadName());
                threads.put(threadId, data);
            }

            // Stores the CPU time reported by the thread MXBean for this id next to the state and
            // stack from the same snapshot.
            data.update(threadBean.getThreadCpuTime(threadId),
                    tInfo.getThreadState(),
                    sb.toString()
            );
        }

        private void logStackTracesToFile() {
            PrintWriter pw = null;
            try {
                // Append mode: each run adds a block to the same stack-trace.txt in the current
                // log directory.
                pw = new PrintWriter(new FileWriter(new File(FileLogger.getCurrentLogDirectory(), logFile), true));
                pw.println();

                Collection<ThreadData> values = threads.values();

                List<ThreadData> threadDataList = new ArrayList<ThreadData>(values);

                // Puts the busiest threads since the last poll first, using ThreadData.compareTo.
                Collections.sort(threadDataList);

                pw.println("Thread info at :" + new Date());
                pw.println();

                //Header
                pw.println(CJIO.formatToLength("Thread Name", 40, true) + CJIO.formatToLength("Thread State", 18, true) +
                        CJIO.formatToLength("Total CPU Time (Nanos)", 25, false) +
                        CJIO.formatToLength("CPU Time since last poll (Nanos)", 40, false));
                for (ThreadData data : threadDataList) {
                    pw.println(
                            CJIO.formatToLength(data.threadName, 40, true) + CJIO.formatToLength(data.state.toString(), 18, true) +
                                    CJIO.formatToLength(FORMATTER.format(data.totalCPUTime), 25, false) +
                                    CJIO.formatToLength(FORMATTER.format(data.cpuTimeSinceLastPoll), 40, false));
                }

                // Idle means a delta of 0, which covers every thread on its first poll, so with
                // the default true the first run prints no stacks.
                boolean ignoreIdleThreads = CJProduct.getBooleanProperty("health.monitor.log.stacks.ignore.idle.threads", true);

                pw.println();
                pw.print("Thread stacks");
                pw.println(ignoreIdleThreads ? " (Idle threads stack ignored)" : "");

                for (ThreadData data : threadDataList) {
                    if (ignoreIdleThreads && data.cpuTimeSinceLastPoll == 0)
                        continue;

                    pw.println("Thread: \"" + data.threadName + "\"");
                    pw.println(data.stackTrace);
                }
            } catch (IOException e) {
                // An IO failure is logged only when general tracing is on; in any case the run
                // ends normally and the next scheduled run still happens.
                if (trace.general)
                    trace.error("Exception when logging stack traces to log file :", e);
                //Swallow IO Exception
            } finally {
                IOUtils.closeQuietly(pw);
            }
        }
    }
}
