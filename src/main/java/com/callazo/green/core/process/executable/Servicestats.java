/*
 * Implements the "servicestats" command. The first argument picks show, shutdown or qdump and
 * defaults to show. The rest of the command line, trimmed, is the service name. "show" prints a
 * full statistics block for every service, or for the named one. "shutdown" prints the statistics
 * recorded when the named service stopped, and "qdump" lists the named service's queued requests.
 * Each block is built by displayStatistics from four sections in a fixed order, padding labels to
 * firstColumnLength and separating blocks with horizontalLine.
 */
package com.callazo.green.core.process.executable;

import com.callazo.green.common.CJIO;
import com.callazo.green.common.service.CJServiceRequest;
import com.callazo.green.core.main.CoreApp;
import com.callazo.green.core.process.CoreCommandBase;
import com.callazo.green.core.process.CoreProcInfo;
import com.callazo.green.serviceframework.Service;
import com.callazo.green.serviceframework.ServiceManager;
import com.callazo.green.serviceframework.Statistics;

import java.util.List;
import java.util.concurrent.TimeUnit;

public class Servicestats extends CoreCommandBase
{
    public static final CoreProcInfo info = new CoreProcInfo();

    static {
        info.userType = CoreProcInfo.USERTYPE_NORMAL;
        info.helpType = CoreProcInfo.HELPTYPE_COMMON;

        info.description = "Shows statistics for running services.";
        info.usage = "servicestats [show serviceName/shutdown serviceName/qdump serviceName] \r\n" +
                     "   show - statistics for all services, or just the named one\r\n"+
                     "   shutdown - statistics for the named service at the time of shutdown\r\n"+
                     "   qdump -requests in the queue for the named service";
    }
    /**
     * Separator printed before and after statistics blocks and queue dumps.
     */
    private static String horizontalLine = "=========================================================================================";

    /**
     * Width every label is padded to, so the values line up in one column.
     */
    private static int firstColumnLength = 25;

    public static final CoreProcInfo getProcInfo() {
        return info;
    }

    @Override
    public int commandMain() {
        //each command for the service it's optional, by default we'll use show

        String subCmd = nextStringArg("show");

        //each of the subcommands can be applied to all or a single service
        String serviceName = nextArgs().trim();

        // Subcommands match case-insensitively. A word that matches none of the three falls
        // through every branch and prints nothing.
        if (subCmd.equalsIgnoreCase("show")) {
            // An empty name means every service from the manager's sorted list, each followed by a
            // separator.
            if (serviceName.trim().length() == 0) {
                List<Service> serviceList = CoreApp.getServiceManager().getSortedServices();
                stdout.print("Services");
                stdout.println();
                stdout.println(horizontalLine);
                for (Service myService : serviceList) {
                    Statistics stat = myService.getStatistics();
                    displayStatistics(stat);
                    stdout.println(horizontalLine);
                }
            }
            else {
                // A name the manager cannot find gets a message in place of a statistics block.
                Service service = ServiceManager.lookup(serviceName);
                if (service == null) {
                    stdout.print("Service with name "+serviceName+" doesn't exist or is not running");
                } else {
                    stdout.println(horizontalLine);
                    Statistics stat = service.getStatistics();
                    displayStatistics(stat);
                    stdout.println(horizontalLine);
                }
            }
        } //end show
        else if (subCmd.equalsIgnoreCase("shutdown")) {
            // shutdown and qdump need a name. Without one they print a message, but the exit code
            // is still 0.
            if (serviceName.trim().length() == 0) {
                stdout.println("Need service name");
                return 0;
            }
            else {
                displayShutdownStatisticsForService(serviceName);
            }
        }//end shutdown
        else if (subCmd.equalsIgnoreCase("qdump")) {
            if (serviceName.trim().length() == 0) {
                stdout.println("Need service name");
                return 0;
            }
            else {
                Service service = ServiceManager.lookup(serviceName);
                if (service == null) {
                    stdout.print("Service with name "+serviceName+" doesn't exist or is not running");
                } else {
                    displayQueuedUpRequests(serviceName, service);
                }
            }
        }//end qdump
        // Every path returns 0, including not-found and missing-name cases.
        return 0;
    }


    private void displayShutdownStatisticsForService(String serviceName) {
        // Looked up by name even if the service is no longer running. A null result means nothing
        // was recorded for that name.
        Statistics shutdownStat = ServiceManager.getShutdownStatisticsForService(serviceName);
        if (shutdownStat == null) {
            stdout.println("No shutdown statistics for a Service "+serviceName);
        }
        else {
            stdout.println("Data collected when Service "+serviceName+" was shut down");
            displayStatistics(shutdownStat);
            stdout.println(horizontalLine);
        }
    }


    private void displayQueuedUpRequests(String serviceName, Service service) {
        Statistics stat = service.getStatistics();
        // The size comes from the statistics snapshot, and getFullQueueDump is a separate call
        // made only when that size is nonzero.
        if (stat.getQueueSize() == 0) {
            stdout.println("No Requests in the Service Queue");
        }
        else {
            CJServiceRequest[] qDump = service.getFullQueueDump();

            stdout.println("Queued Up Requests for Service "+serviceName);
            stdout.println(horizontalLine);
            for (CJServiceRequest request : qDump) {
                StringBuilder sb = new StringBuilder();
                // Each request prints on one line. The elapsed milliseconds are turned into
                // readable text by CJIO.buildUptimeText.
                sb.append("Request #").append(request.getRequestStat().getRequestNumber())
                  .append(" Type:  ").append(request.getType())
                  .append(" Priority: ").append(request.getPriorityDisplayString() )
                  .append(" Time in the Queue : ").append(CJIO.buildUptimeText(request.getElapsed(), TimeUnit.MILLISECONDS));
                stdout.println(sb.toString());
            }
            stdout.println(horizontalLine);
        }
    }


    /**
     * Fixed section order: service identity, queue, request counts, then diagnostic info.
     */
    private void displayStatistics(Statistics stat) {
        displayServiceStatistics(stat);
        displayQueueStatistics(stat);
        displayRequestStatistics(stat);
        displayDiagnosticInfo(stat);
    }

    private void displayServiceStatistics(Statistics stat) {
        stdout.print(CJIO.formatToLength("Service Name: ", firstColumnLength, true));
        stdout.print(CJIO.formatToLength(stat.getServiceName(), 30, true));
        // "started on :" is padded to 13 and follows the name, which is padded to 30, so the start
        // time lines up across services.
        stdout.print(CJIO.formatToLength("started on :", 13, true)+ stat.getStartTime());
        stdout.println();
        stdout.print(CJIO.formatToLength("Snapshot Time: ", firstColumnLength, true) + stat.getSnapshotTime());
        stdout.println();
        stdout.print(CJIO.formatToLength("State: ", firstColumnLength, true) + stat.getServiceState());
        stdout.println();
        stdout.print(CJIO.formatToLength("Status: ", firstColumnLength, true) + stat.getServiceStatus());
        stdout.println();
        // For example, 3 busy threads out of 10 prints as "3/10".
        stdout.print(CJIO.formatToLength("Active/Total threads: ", firstColumnLength, true) + stat.getActiveThreadCount() + "/" + stat.getNumberOfThreads());
        stdout.println();
    }
    
    private void displayQueueStatistics(Statistics stat) {
        stdout.print(CJIO.formatToLength("Queue Size: ", firstColumnLength, true) + stat.getQueueSize());
        stdout.println();
        stdout.print(CJIO.formatToLength("Max Queue Size: ", firstColumnLength, true));
        int maxQueueSize = stat.getMaxQueueSize(); //when it changes, store value here so consistent
        // The value column is padded to 25 characters, so any "reached at" time after it starts at
        // the same position.
        stdout.print(CJIO.formatToLength(String.valueOf(maxQueueSize), 25, true));
        // A maximum of 0 means the queue never held anything, so no time is shown.
        if (maxQueueSize > 0) {
            stdout.print(CJIO.formatToLength("reached at :", 13, true)+stat.getTimeOfMaxQueueSize());
        }
        stdout.println();
    }
    
    private void displayDiagnosticInfo(Statistics stat) {
        stdout.print(CJIO.formatToLength("Diagnostic Info : ", firstColumnLength, true) + stat.getDiagnosticInfo());
        stdout.println();
    }
    
    private void displayRequestStatistics(Statistics stat) {
        stdout.print(CJIO.formatToLength("Requests Submitted: ", firstColumnLength, true) + stat.getNumberRequestsSubmitted() );
        stdout.println();
        stdout.print(CJIO.formatToLength("Requests Succeeded : ", firstColumnLength, true) + stat.getNumberRequestsSucceeded());
        stdout.println();
        stdout.print(CJIO.formatToLength("Requests Failed: ", firstColumnLength, true) + stat.getNumberRequestsFailed());
        stdout.println();
        stdout.print(CJIO.formatToLength("Requests Timed Out: ", firstColumnLength, true) + stat.getNumberRequestsTimedOut());
        stdout.println();
        stdout.print(CJIO.formatToLength("Requests Rejected: ", firstColumnLength, true) + stat.getNumberRequestsRejected());
        stdout.println();
        // The time gets an "ms" suffix, for example 42 becomes "42ms". It is replaced with "N/A"
        // when no request has succeeded, even if some failed.
        String showAverageTime = stat.getAverageTimeToProcessRequest()+"ms";
        if ( stat.getNumberRequestsSucceeded() == 0L) {
            showAverageTime = "N/A";
        }
        stdout.print(CJIO.formatToLength("Average Request Time: ", firstColumnLength, true) + showAverageTime);
        stdout.println();

        // Uses the same succeeded-count test as the average, so both times show "N/A" together.
        String showMaxTime = stat.getMaxTimeToProcessRequest()+"ms";
        if ( stat.getNumberRequestsSucceeded() == 0L) {
            showMaxTime = "N/A";
        }
        stdout.print(CJIO.formatToLength("Max Request Time: ", firstColumnLength, true) + showMaxTime);
        stdout.println();
    }

}
