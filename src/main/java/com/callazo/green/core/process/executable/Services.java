/*
 * Implements the "services" console command. commandMain reads the first argument and hands off to
 * one of four actions: a status table, a lock report, or switching request/response logging on or
 * off. Anything it does not recognise shows help. The status table comes either from
 * SystemInformationWriter (verbose) or from each service's Statistics snapshot, in the order of
 * the service manager's sorted list. The lock report reads the read/write locks and condition
 * waiters inside ServiceImpl instances. getServicesHelp builds both the static usage text and the
 * help printed at run time.
 */
package com.callazo.green.core.process.executable;

import com.callazo.green.common.CJIO;
import com.callazo.green.common.ConditionWaiter;
import com.callazo.green.core.main.CoreApp;
import com.callazo.green.core.main.CoreProduct;
import com.callazo.green.core.main.diagnostics.SystemInformationWriter;
import com.callazo.green.core.process.CoreCommandBase;
import com.callazo.green.core.process.CoreProcInfo;
import com.callazo.green.serviceframework.Service;
import com.callazo.green.serviceframework.ServiceImpl;
import com.callazo.green.serviceframework.ServiceManager;
import com.callazo.green.serviceframework.ServiceWorkerFutureTask;
import com.callazo.green.serviceframework.Statistics;

import java.util.List;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 *          Returns a list of running services, if services have log recording in progress, that status is here as well
 */
public class Services extends CoreCommandBase
{
    /**
     * Command metadata, filled in once by the static block below and handed out by getProcInfo.
     */
    public static final CoreProcInfo info = new CoreProcInfo();

    static {
        info.userType = CoreProcInfo.USERTYPE_NORMAL;
        info.helpType = CoreProcInfo.HELPTYPE_COMMON;

        info.description = "List the running services.";
        // Built at class load with the normal user type, so the stored usage text never includes
        // anything added for developers.
        info.usage = getServicesHelp(CoreProcInfo.USERTYPE_NORMAL);
    }

    public static final CoreProcInfo getProcInfo() {
        return info;
    }

    static String getServicesHelp(CoreProcInfo.UserType type)
    {
        StringBuffer buf = new StringBuffer();

        buf.append("services status <-v> <-s> ............. display service status\r\n" +
                   "services locks <service name> ......... display lock status of service\r\n" +
                   "services logon ........................ enable service request/response logging\r\n" +
                   "services logoff ....................... disable service request/response logging\r\n");

        if (type == CoreProcInfo.USERTYPE_DEVELOPER) {
            buf.append("" );
        }

        return buf.toString();
    }

    @Override
    public int commandMain()
    {
        // With no argument this is null, which the first branch treats as "status".
        String what =  nextStringArg(null);

        if (what == null || "status".equals(what)) {
            serviceStatus();
        }
        else if ("locks".equals(what)) {
            serviceLocks();
        }
        else if ("logon".equals(what)) {
            serviceLogon();
        }
        else if ("logoff".equals(what)) {
            serviceLogoff();
        }
        else if (what.startsWith("-")) {
            serviceStatus(what.equals("-v"), "-s".equals(nextStringArg(null)));
        }
        else {
            // An unknown subcommand prints help but still ends with the same 0 return as every
            // other path.
            doServicesHelp();
        }

        return 0;
    }


    /**
     * The special flag only matters when verbose is set; the table branch ignores it.
     */
    private void serviceStatus(boolean verbose, boolean special)
    {
        if (verbose) {
            if (special)
                new SystemInformationWriter(stdout).appendServicesAndQueue();
            else
                new SystemInformationWriter(stdout).appendServices();
        }
        else {
            List<Service> serviceList = CoreApp.getServiceManager().getSortedServices();

            stdout.println();
            stdout.print("New Service Framework Services");
            stdout.println();
            // The underline widths (32, 11, 28, 5, 5) match the formatToLength widths used for
            // each row, with two spaces between columns.
            stdout.println("Service Name                      State        Status                        Queue  Active");
            stdout.println("================================  ===========  ============================  =====  =====");

            for(Service service : serviceList) {
                Statistics stat = service.getStatistics();

                stdout.print(CJIO.formatToLength(stat.getServiceName(), 32, true));
                stdout.print("  ");
                stdout.print(CJIO.formatToLength(stat.getServiceState(), 11, true));
                stdout.print("  ");
                stdout.print(CJIO.formatToLength(stat.getServiceStatus(), 28, true));
                stdout.print("  ");
                stdout.print(CJIO.formatToLength(Integer.toString(stat.getQueueSize()), 5, false));
                stdout.print("  ");
                stdout.print(CJIO.formatToLength(Integer.toString(stat.getActiveThreadCount()), 5, false));
                stdout.println();
            }

            // The logging line is printed only while logging is on, and shows the remaining
            // minutes.
            if (ServiceWorkerFutureTask.isLogEnabled()) {
                stdout.println("Service request/response logging enabled for "+ServiceWorkerFutureTask.getRemainingLogtime()+" minutes");
            }
        }
    }


    private void serviceStatus() {
        // Flags are checked in the order -v then -s, so "services status -v -s" gives the verbose
        // services-and-queue report.
        serviceStatus(nextStringArgIs("-v"), nextStringArgIs("-s"));
    }


    /**
     * With no name, every service in sorted order is reported. An unknown name prints a not-found
     * message followed by the help text.
     */
    private void serviceLocks() {
        String serviceName = nextStringArg(null);

        if (serviceName == null) {
            List<Service> serviceList = CoreApp.getServiceManager().getSortedServices();

            for(Service service : serviceList) {
                displayLockStatus(service);
            }
        }
        else {
            Service service = ServiceManager.lookup(serviceName);

            if (service == null) {
                stdout.println("Service ["+serviceName+"] not found.");
                doServicesHelp();
            }
            else
                displayLockStatus(service);
        }
    }


    private void displayLockStatus(Service service)
    {
        // Services that are not ServiceImpl produce no output at all, not even the header. With no
        // name given, the header is repeated for each ServiceImpl.
        if (service instanceof ServiceImpl) {
            ServiceImpl serviceImpl = (ServiceImpl)service;

            stdout.println();
            stdout.println("                      Lock      Write  Write   Read            Acquire  Free");
            stdout.println("Service Name          Id        Locked Waiters Locks Predicate Count    Count");
            stdout.println("===================== ========= ====== ======= ===== ========= ======== ========");

            // Three rows per service. Threshold and Queue Event come with their waiter and fill
            // all columns. Queue has no waiter, so its last three columns stay empty.
            displayLockDetail(service, "Threshold", serviceImpl.getProcessorExecutorService().getThresholdWaiter().getLock(), serviceImpl.getProcessorExecutorService().getThresholdWaiter());

            displayLockDetail(service, "Queue", serviceImpl.getStrategyQueue().getQueueLock(), null);
            displayLockDetail(service, "Queue Event", serviceImpl.getStrategyQueue().getQueueEventWaiter().getLock(),  serviceImpl.getStrategyQueue().getQueueEventWaiter());
        }
    }


    /**
     * Column widths 21, 9, 6, 7 and 5, then 9, 8 and 8 for waiter data, match the header
     * underlines. getQueueLength is the lock's estimate of threads waiting for either its read or
     * its write lock.
     */
    private void displayLockDetail(Service service, String lockName, ReentrantReadWriteLock lock, ConditionWaiter.ResourceWaiter waiter)
    {
        stdout.print(CJIO.formatToLength(service.getName(), 21, true) + " " +
                     CJIO.formatToLength(lockName, 9, true) + " " +
                     CJIO.formatToLength(lock.isWriteLocked() ? "Yes" : "no", 6, true) + " " +
                     CJIO.formatToLength("" + lock.getQueueLength(), 7, true) + " " +
                     CJIO.formatToLength("" + lock.getReadLockCount(), 5, true) + " ");

        // A null waiter ends the row after the read-lock count.
        if (waiter != null) {
            stdout.print(CJIO.formatToLength("" + waiter.getPredicateValue(), 9, true) + " ");
            stdout.print(CJIO.formatToLength("" + waiter.getAcquireCount(), 8, true) + " ");
            stdout.print("" + CJIO.formatToLength("" + waiter.getFreeCount(), 8, true));
        }

        stdout.println();
    }


    private void doServicesHelp()
    {
        CoreProcInfo.UserType type = CoreProcInfo.USERTYPE_NORMAL;

        // Developer users get the developer help variant; everyone else gets the normal one.
        if (CoreProduct.isDeveloper(getUser())) {
            type = CoreProcInfo.USERTYPE_DEVELOPER;
        }
        stdout.println(getServicesHelp(type));
    }


    private void serviceLogon() {
        // enableLog returns how many minutes logging will stay on, and that number is echoed back
        // to the user.
        long logExpireMins = ServiceWorkerFutureTask.enableLog();

        stdout.println("Detailed service logging has been enbabled for "+logExpireMins+" minutes." );
        stdout.println("To change the logging expiration interval, set the 'service.log.expiration.time.mins' property in system.properties to the desired value.");
    }


    /**
     * Turning logging off prints no confirmation.
     */
    private void serviceLogoff() {
        ServiceWorkerFutureTask.disableLog();
    }


}
