/*
 * Writes a plain-text table of live threads to a PrintWriter, one row per thread with its hex id,
 * optional user and system CPU seconds, name, hex priority and state. printThreadInfo collects the
 * threads through getThreads, reads a ThreadMXBean snapshot for each one, and builds the state
 * text with getStateFlags. It can also add contention counts and a stack dump from
 * writeThreadStackDump. A null group means every thread in the JVM, starting from the root thread
 * group.
 */
package com.callazo.green.core.main.diagnostics;

import com.callazo.green.common.CJIO;

import java.io.PrintWriter;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.util.concurrent.TimeUnit;

public class ThreadInformation
{
    public static void printThreadInfo(PrintWriter pw, ThreadGroup currentGroup, boolean cpuTimings, boolean cm, boolean verbose)
    {
        final ThreadMXBean threadBean = ManagementFactory.getThreadMXBean();
        // Taken once up front, so the closing total counts every enumerated thread, including any
        // that are skipped below.
        final Thread[] threads = getThreads(currentGroup);

        if (cpuTimings)
        {
            pw.println("         Time (secs)");
            pw.println("Id       User  Sys   Thread Name (Group Name)            Pr State");
            pw.println("-------- ----- ----- ----------------------------------- -- -------------------");
        } else
        {
            pw.println("Id       Thread Name (Group Name)                        Pr State");
            pw.println("-------- ----------------------------------------------- -- -------------------");
        }

        for (final Thread thread : threads)
        {
            // Depth 0 asks for no stack frames. The MXBean returns null for a thread that has
            // ended since it was enumerated, and that row is then skipped.
            final ThreadInfo tInfo = threadBean.getThreadInfo(thread.getId(), 0);
            if (tInfo != null)
            {
                pw.print(CJIO.formatToLength(Long.toHexString(thread.getId()), 8, false));
                pw.print(' ');
                if (cpuTimings)
                {
                    // The nanosecond totals are cut down to whole seconds. System time is the
                    // difference, so cpu 5 and user 3 print as a sys time of 2.
                    final long cpuTime = TimeUnit.SECONDS.convert(threadBean.getThreadCpuTime(thread.getId()), TimeUnit.NANOSECONDS);
                    final long userTime = TimeUnit.SECONDS.convert(threadBean.getThreadUserTime(thread.getId()), TimeUnit.NANOSECONDS);
                    final long sysTime = cpuTime - userTime;
                    pw.print(CJIO.formatToLength(Long.toString(userTime), 5, true));
                    pw.print(' ');
                    pw.print(CJIO.formatToLength(Long.toString(sysTime), 5, true));
                    pw.print(' ');
                }
                // The group name is added only when listing the whole JVM. The widths 35 and 47
                // match the dash runs under the two header layouts.
                pw.print(CJIO.formatToLength(thread.getName() + (currentGroup == null && thread.getThreadGroup() != null ? " (" + thread.getThreadGroup().getName() + ")" : ""), (cpuTimings ? 35 : 47), true));
                pw.print(' ');
                pw.print(CJIO.formatToLength(Integer.toHexString(thread.getPriority()), 2, false));
                pw.print(' ');
                String state = tInfo.getThreadState().toString();
                // The MXBean reports -1 when no thread owns a lock this one is blocked on, so the
                // owner id is appended only when there is a real owner.
                if (tInfo.getLockOwnerId() != -1)
                {
                    state = state + " by " + CJIO.formatToLength(Long.toHexString(tInfo.getLockOwnerId()), 8, false);
                }
                final String stateFlags = getStateFlags(tInfo, thread);
                if (stateFlags.length() > 0)
                {
                    // A daemon thread running native code gets the flags "DN", so the state column
                    // shows "RUNNABLE [DN]".
                    state = state + " [" + stateFlags + "]";
                }
                pw.print(CJIO.formatToLength(state, 19, true));
                pw.println();
                if (cm)
                {
                    final long bCnt = tInfo.getBlockedCount();
                    final long bTime = TimeUnit.MILLISECONDS.convert(tInfo.getBlockedTime(), TimeUnit.NANOSECONDS);
                    pw.println("Blocked count: " + bCnt + ", time: " + bTime + " msecs");
                    final long wCnt = tInfo.getWaitedCount();
                    final long wTime = TimeUnit.MILLISECONDS.convert(tInfo.getWaitedTime(), TimeUnit.NANOSECONDS);
                    pw.println("Waited count: " + wCnt + ", time: " + wTime + " msecs");
                    final String lName = tInfo.getLockName();
                    final long lOwnId = tInfo.getLockOwnerId();
                    if (lName != null && lOwnId != -1)
                    {
                        final String lOwnIdStr = CJIO.formatToLength(Long.toHexString(lOwnId), 8, false);
                        final String lOwnName = tInfo.getLockOwnerName();
                        pw.println("Blocked for lock: " + lName + " which is owned by " + lOwnName + " (" + lOwnIdStr + ")");
                    }
                }

                if (verbose)
                {
                    // The stack comes from Thread.getStackTrace at this point, not from the
                    // earlier MXBean snapshot, so it may show a later moment.
                    writeThreadStackDump(pw, thread, thread.getStackTrace());
                    pw.println();
                }
            }
        }

        pw.println();
        pw.printf("Total of %d threads", threads.length);
        pw.println();
    }

    public static void writeThreadStackDump(PrintWriter pw, Thread thread, StackTraceElement[] ste) {
        // The state is read again here, so it can differ from the state column printed above.
        pw.println("\"" + thread.getName() + "\"   " + thread.getState());
          for (final StackTraceElement element : ste)
          {
              pw.print("   ");
              pw.println(element.toString());
          }
    }

    public static Thread[] getThreads(ThreadGroup group)
    {
        if (group == null)
        {
            group = Thread.currentThread().getThreadGroup();
            // Climbs to the root group so that recursive enumeration reaches every thread.
            while (group.getParent() != null)
            {
                group = group.getParent();
            }
        }
        int numThreads = group.activeCount();
        Thread[] listOfThreads;
        do
        {
            // The array is twice the estimate because enumerate silently drops threads that do not
            // fit. A full array means some may be missing, so the loop retries with a larger one:
            // an estimate of 10 gives 20 slots, and a result of 20 retries with 40.
            listOfThreads = new Thread[numThreads * 2];
            numThreads = group.enumerate(listOfThreads, true);
        } while (numThreads >= listOfThreads.length);

        Thread[] threads = new Thread[numThreads];
        // Trims the array to the exact count so callers see no null slots.
        System.arraycopy(listOfThreads, 0, threads, 0, numThreads);

        return threads;
    }

    private static String getStateFlags(final ThreadInfo tInfo, final Thread thread)
    {
        final StringBuffer buffer = new StringBuffer(4);
        if (thread.isDaemon()) { buffer.append("D"); }
        if (thread.isInterrupted()) { buffer.append("I"); }
        if (tInfo.isInNative()) { buffer.append("N"); }
        if (tInfo.isSuspended()) { buffer.append("S"); }
        return buffer.toString();
    }
}
