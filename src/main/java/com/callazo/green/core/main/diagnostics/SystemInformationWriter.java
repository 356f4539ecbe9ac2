/*
 * Builds a text report of system information on one PrintWriter held for the object's lifetime:
 * server and database versions, JVM memory, in-memory data sessions, communications, services and
 * their queues, logged-in users and threads. Each append method writes one section, and most end
 * with a blank line from spacer, so callers compose a report by calling the sections they want in
 * order. The static methods are separate helpers that write a heap snapshot to a file, through
 * either the YourKit controller or the HotSpot diagnostic MXBean, and return the file, or null on
 * failure.
 */
package com.callazo.green.core.main.diagnostics;

import com.callazo.green.common.CJIO;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.service.CJServiceRequest;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.database.DatabaseException;
import com.callazo.green.core.main.CoreApp;
import com.callazo.green.core.ui.UserSession;
import com.callazo.green.serviceframework.Service;
import com.sun.management.HotSpotDiagnosticMXBean;
import com.yourkit.api.Controller;

import java.io.File;
import java.io.PrintWriter;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;
import java.text.NumberFormat;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class SystemInformationWriter {
    PrintWriter writer;

    public SystemInformationWriter(PrintWriter writer) {
        this.writer = writer;
    }

    public void appendInformation(String line) {
        writer.println(line);
    }

    public void spacer() {
        writer.println();
    }

    public void appendServerInfoAndVersion() {
        VersionInformation.appendServerInfoAndVersion(writer);
        spacer();
    }

    public void appendDatabaseInfoAndVersion() {
        // If the database layer throws DatabaseException, the section and its trailing blank line
        // are skipped; anything already written to the writer before the throw stays there.
        try {
            VersionInformation.appendDatabaseInfoAndVersion(writer);
            spacer();
        } catch (DatabaseException e) {
            // no diagnostics since there is no database
        }
    }

    public void appendMemoryUsage() {
        Runtime rt = Runtime.getRuntime();
        NumberFormat format = NumberFormat.getInstance();
        long totalMem = rt.totalMemory();
        long freeMem = rt.freeMemory();
        // Used memory is total minus free for the current heap. For example, a total of
        // 536,870,912 and a free amount of 134,217,728 give 402,653,184 used. All three numbers
        // are grouped by the default locale's NumberFormat.
        long usedMem = totalMem - freeMem;
        appendInformation("memory: " +
                "Total= " + format.format(totalMem) +
                ", Used= " + format.format(usedMem) +
                ", Free= " + format.format(freeMem) +
                " bytes");
        spacer();
    }

    public void appendCoreStatistics() {
        List sessionList = CoreDataSession.getRootSession().getInMemorySessions();
        String sessionName, sessionDesc;
        CoreDataSession aSession;
        int notClosed = 0;

        Iterator it = sessionList.iterator();
        while (it.hasNext()) {
            aSession = (CoreDataSession) it.next();
            sessionName = CJIO.formatToLength(aSession.toString(), 20, true);
            sessionDesc = aSession.getSessionDescription();
            appendInformation("Nodes in " + sessionName + ": " + sessionDesc);
            // Healthy sessions are counted as open, so the Open count can be lower than the Total
            // count, which is simply the list size.
            if (aSession.isHealthy()) notClosed++;
        }

        appendInformation("Open Data Sessions in memory: " + Integer.toString(notClosed));

        appendInformation("Total Data Sessions in memory: " + Integer.toString(sessionList.size()));
        spacer();
    }

    public void appendCommStatistics() {
        CommunicationsInformation.appendStatusWithStatistics(writer);
    }

    public void appendServicesAndQueue() {
        appendServices(true);
    }

    public void appendServices() {
        appendServices(false);
    }

    /**
     * Services are listed in the order getSortedServices returns them. With printQueueContents,
     * each queued request is printed on a tab-indented line under its service.
     */
    private void appendServices(boolean printQueueContents) {
        List<Service> services = CoreApp.getServiceManager().getSortedServices();
        for (Service service : services) {
            writer.println(service.getName() + " -- is " + service.getState() +
                    ". Status: " + service.getStatus() +
                    ". Size=" + service.getQueueSize());
            if (printQueueContents) {
                CJServiceRequest[] queue = service.getStatistics().getQueueDump();
                for (CJServiceRequest r : queue)
                    writer.println("\t" + r);
            }
        }
        spacer();
    }

    public void appendWhosOn() {
        List sessionList = UserSession.getAllInteractiveUserSessions();
        appendWhosOn(sessionList);
    }

    public void appendWhosOnIncludingSystemCreatedUsers() {
        List sessionList = UserSession.getAllUserSessions();
        appendWhosOn(sessionList);
    }

    private void appendWhosOn(List sessionList) {
        // Collections.sort reorders the passed list in place using the elements' natural ordering,
        // so the caller's list is itself changed.
        Collections.sort(sessionList);

        if (sessionList.isEmpty()) {
            writer.println("No users logged in.");
        } else {
            writer.println("ID   User Info - Current Location - Idle Time");
            writer.println("=============================================");
            UserSession session;
            Iterator iter = sessionList.iterator();
            while (iter.hasNext()) {
                session = (UserSession) iter.next();
                writer.print(session.getId() + " - " + session.toString());
                // Only interactive sessions get an idle-time suffix. Integer division reduces the
                // time from milliseconds to seconds, minutes, hours and days, dropping leftover
                // seconds. For example, 90,061,000 ms becomes 1501 minutes, which gives minute 1
                // and 25 hours, then hour 1 and 1 day, so the line shows 1 day(s), hour 1 and
                // minute 1.
                if (session.isInteractive()) {
                    // idle time is only shown for interactive sessions
                    long idleTime = session.getNavigationIdleTime() / 1000L;  // idle time is milliseconds
                    writer.print(" - ");
                    idleTime = idleTime / 60;  // idle time now minutes
                    long minutes = idleTime % 60;
                    idleTime = idleTime / 60; // idle time now hours
                    long hours = idleTime % 24;
                    idleTime = idleTime / 24; // idle time now days
                    long days = idleTime;
                    if (days > 0)
                        writer.print(days + " day(s) ");
                    writer.print(hours + ":" + CJIO.padNumToLength(Long.toString(minutes), 2) + " minutes");
                }
                // Each user line ends with a spacer call, and the section ends with one more blank
                // line after the list or the "No users logged in." message.
                spacer();
            }
        }


        spacer();
    }

    public void appendThreadInfo() {
        ThreadMXBean threadBean = ManagementFactory.getThreadMXBean();
        // CPU time and contention monitoring are reported only when the JVM both supports them and
        // has them enabled.
        ThreadInformation.printThreadInfo(writer,
                null,
                threadBean.isThreadCpuTimeSupported() && threadBean.isThreadCpuTimeEnabled(),
                threadBean.isThreadContentionMonitoringSupported() && threadBean.isThreadContentionMonitoringEnabled(),
                true);
    }

    public static File writeMemoryDumpUsingYourKit() {
        Controller controller = getController();
        // getController returns null when a Controller cannot be created, and in that case no
        // snapshot is attempted.
        if (controller == null) return null;
        try {
            String absolutePath = controller.captureSnapshot(1L);
            return new File(absolutePath);
        } catch (Exception e) {
            // Any failure while capturing is logged as a fault and reported to the caller as null.
            CJProduct.logFault("Cannot write memory dump", e);
            return null;
        }
    }

    public static File writeMemoryDumpUsingMXBeans(File dumpFile) {
        // An existing file is deleted first because HotSpot's dumpHeap will not write to a file
        // that already exists. If the delete fails, the method returns null without trying the
        // dump.
        if (dumpFile.exists()) {
            boolean deleted = dumpFile.delete();
            if (!deleted) return null;
        }
        try {
            // The MXBean proxy is looked up on the platform MBean server by the HotSpot diagnostic
            // object name. Any exception from the lookup or the dump is swallowed and yields null.
            HotSpotDiagnosticMXBean hotSpotDiagnosticMXBean = ManagementFactory.newPlatformMXBeanProxy(
                    ManagementFactory.getPlatformMBeanServer(),
                    "com.sun.management:type=HotSpotDiagnostic",
                    HotSpotDiagnosticMXBean.class);
            // only takes dump of "live" objects
            hotSpotDiagnosticMXBean.dumpHeap(dumpFile.getPath(), true);
            return dumpFile;
        } catch (Exception e) {
            // ignore
            return null;
        }
    }

    public static Controller getController() {
        try {
            // Constructing the controller can throw; any exception becomes null, which callers
            // must check for.
            return new Controller();
        } catch (Exception e) {
            //Ignore
            return null;
        }
    }
}
