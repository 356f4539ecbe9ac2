/*
 * Tracks request and worker-thread statistics for one service. Request lifecycle callbacks mark
 * Codahale meters in the "_services" registry, and getStatistics copies those counts, plus locally
 * kept totals, into a new StatisticsImpl snapshot. startedService must run before any request or
 * thread callback and before getStatistics, because the meters and the counter stay null until it
 * registers them. stoppedService later removes them from the registry. Running totals for
 * successful request time, the longest request and the peak thread count are updated while holding
 * this object's lock.
 */
package com.callazo.green.serviceframework;

import com.codahale.metrics.Counter;
import com.codahale.metrics.Meter;
import com.codahale.metrics.MetricRegistry;
import com.callazo.green.common.metrics.MetricRegistryHelper;
import com.callazo.green.common.service.CJServiceRequest;

import java.util.Date;
import java.util.concurrent.atomic.AtomicInteger;

import org.jetbrains.annotations.NotNull;

public class StatisticsCollector {
    /**
     * The registry gauges created in startedService read the queue state live from this service,
     * so setService must be called before any of those gauges is read.
     */
    private Service service;

    private String metricPrefix;
    private Meter numberSubmitted;
    private Meter numberCompleted;
    private Meter numberSucceeded;
    private Meter numberFailed;
    private Meter numberRejected;
    private Meter numberTimedOut;
    private Meter numberDispatched;
    private Counter numberActiveThreads;
    /**
     * These two values are set only through updateQueueSize and updateMaxQueueSize, and they are
     * what getStatistics reports. The registry gauges instead ask the service directly.
     */
    private AtomicInteger queueSize = new AtomicInteger(0);
    private AtomicInteger maxQueueSize = new AtomicInteger(0);
    private long timeOfMaxQSize;
    private long averageRequestTime;
    private long maxRequestTime;
    private String serviceName, serviceState, serviceStatus;
    private int numberOfThreads;
    private long startTime;
    private long shutdownTime;
    /**
     * Sum of the elapsed times of succeeded requests only; computeAverageRequestTime divides it by
     * the succeeded count.
     */
    private long totalTimeToProcessRequestSuccessfully = 0;
    private long maxNumberActiveThreads = 0;
    private String diagnosticInfo;
    private CJServiceRequest[] queuedRequests;

    void setService(Service service) {
        this.service = service;
    }

    public void addedRequest(CJServiceRequest request) {
        numberSubmitted.mark();
    }

    public void rejectedRequest(CJServiceRequest request) {
        numberRejected.mark();
    }

    public void dispatchedRequest(CJServiceRequest request) {
        numberDispatched.mark();
    }

    /**
     * Each call marks completed and then exactly one of failed or succeeded, so the completed
     * count equals failed plus succeeded. Only successful requests feed the timing totals.
     */
    public void completedRequest(CJServiceRequest request) {
        numberCompleted.mark();

        if (request.failed()) {
            numberFailed.mark();
        } else {
            numberSucceeded.mark();

            // the sum of these request elapsed times are used to determine the average time to process requests
            long processingTime = request.getElapsed();
            // A negative elapsed time is only printed. It is still added below, which lowers the
            // total and the average.
            if (processingTime < 0L) {
                System.out.println("Request processing time is negative!!!");
            }
            // The same lock guards computeAverageRequestTime, so the sum and the
            // read-compare-write of the maximum cannot interleave with another completion or an
            // average computation.
            synchronized (this) {
                totalTimeToProcessRequestSuccessfully += processingTime;

                if (maxRequestTime < processingTime) {
                    maxRequestTime = processingTime;
                }
            }
        }

    }

    public void timedOutRequest(CJServiceRequest request) {
        numberTimedOut.mark();
    }

    public void startedService(String name, String metricPrefixBase, int numberOfThreads) {
        serviceName = name;
        this.numberOfThreads = numberOfThreads;
        startTime = System.currentTimeMillis();

        // For example, base "svc" and name "order queue/v1" give the prefix "svc.order_queue_v1".
        // A null name becomes "null" through String.valueOf.
        metricPrefix = makeMetricPrefix(metricPrefixBase + "." + String.valueOf(name));

        MetricRegistry systemRegistry =  MetricRegistryHelper.getRegistry("_services");
        numberSubmitted      = systemRegistry.meter(metricPrefix + ".numberSubmitted");
        numberCompleted      = systemRegistry.meter(metricPrefix + ".numberCompleted");
        numberSucceeded      = systemRegistry.meter(metricPrefix + ".numberSucceeded");
        numberFailed         = systemRegistry.meter(metricPrefix + ".numberFailed");
        numberRejected       = systemRegistry.meter(metricPrefix + ".numberRejected");
        numberTimedOut       = systemRegistry.meter(metricPrefix + ".numberTimedOut");
        numberDispatched     = systemRegistry.meter(metricPrefix + ".numberDispatched");
        numberActiveThreads  = systemRegistry.counter(metricPrefix + ".numberActiveThreads");

        // The outer lambda supplies the gauge and the inner lambda is the gauge, so each read
        // queries the service at that moment.
        systemRegistry.gauge(metricPrefix + ".queueSize", ()->()->service.getQueueSize());
        systemRegistry.gauge(metricPrefix + ".maxQueueSize", ()->()->service.getMaxQueueSize());
        systemRegistry.gauge(metricPrefix + ".maxQueueSizeTime", ()->()->new Date(service.getTimeOfMaxQueueSize()));
    }

    // replaces spaces and slashes with underscores
    @NotNull
    private String makeMetricPrefix(String s) {
        return s.replace(" ", "_").replace("/", "_");
    }

    public void stoppedService() {
        shutdownTime = System.currentTimeMillis();
        // A null prefix means startedService never ran, so nothing was registered and there is
        // nothing to remove.
        if (metricPrefix != null) {
            MetricRegistry systemRegistry =  MetricRegistryHelper.getRegistry("_services");
            systemRegistry.remove(metricPrefix + ".numberSubmitted");
            systemRegistry.remove(metricPrefix + ".numberCompleted");
            systemRegistry.remove(metricPrefix + ".numberSucceeded");
            systemRegistry.remove(metricPrefix + ".numberFailed");
            systemRegistry.remove(metricPrefix + ".numberRejected");
            systemRegistry.remove(metricPrefix + ".numberTimedOut");
            systemRegistry.remove(metricPrefix + ".numberDispatched");
            systemRegistry.remove(metricPrefix + ".numberActiveThreads");
            systemRegistry.remove(metricPrefix + ".queueSize");
            systemRegistry.remove(metricPrefix + ".maxQueueSize");
        }
    }

    public void updateServiceState(String state) {
        serviceState = state;
    }

    public void updateServiceStatus(String status) {
        serviceStatus = status;
    }

    public synchronized void updateQueueSize(int size) {
        queueSize.set(size);
    }

    // this may be better as a metrics computed gauge?
    private synchronized void computeAverageRequestTime() {
        // Integer division truncates: a total of 1000 ms over 3 successes gives 333. With no
        // successes, the previous average is kept, which starts at 0.
        long requestsSucceeded = numberSucceeded.getCount();
        if (requestsSucceeded != 0) {
            averageRequestTime = totalTimeToProcessRequestSuccessfully/requestsSucceeded;
        }
    }

    public Statistics getStatistics() {
        // Each field is read separately and without a common lock, so the values in one snapshot
        // may come from slightly different moments.
        StatisticsImpl stat = new StatisticsImpl(serviceName, startTime, numberOfThreads);
        stat.setActiveThreadCount((int) numberActiveThreads.getCount());
        stat.setMaxActiveThreadCount((int) maxNumberActiveThreads);
        stat.setServiceState(serviceState);
        stat.setServiceStatus(serviceStatus);
        stat.setMaxTimeToProcessRequest(maxRequestTime);
        stat.setNumberRequestsSubmitted(numberSubmitted.getCount());
        stat.setNumberRequestsFailed(numberFailed.getCount());
        stat.setNumberRequestsSucceeded(numberSucceeded.getCount());
        stat.setNumberRequestsTimedOut(numberTimedOut.getCount());
        stat.setNumberRequestsRejected(numberRejected.getCount());
        stat.setNumberRequestsDispatched(numberDispatched.getCount());
        // The average is recomputed on every call, so it reflects every success recorded up to
        // this point.
        computeAverageRequestTime();
        stat.setAverageTimeToProcessRequest(averageRequestTime);

        stat.setQueueSize(queueSize.get());
        stat.setMaxQueueSize(maxQueueSize.get());
        stat.setTimeOfMaxQueueSize(timeOfMaxQSize);
        stat.setShutdownTime(shutdownTime);
        stat.setDiagnosticInfo(diagnosticInfo);
        stat.setQueuedRequests(queuedRequests);

        return stat;
    }

    /**
     * The values are stored as given, with no comparison to the previous maximum, so the caller
     * must pass the peak.
     */
    public void updateMaxQueueSize(int maxSize, long maxSizeTime) {
        maxQueueSize.set(maxSize);
        timeOfMaxQSize = maxSizeTime;
    }

    public void startActiveThread() {
        numberActiveThreads.inc();
        // The increment happens before the lock, so the count may already include other threads'
        // increments. The lock makes the compare and update of the peak atomic.
        synchronized (this) {
            if (numberActiveThreads.getCount() > maxNumberActiveThreads) {
                maxNumberActiveThreads = numberActiveThreads.getCount();
            }
        }
    }

    public void endActiveThread() {
        // Only the current count drops; the recorded peak stays.
        numberActiveThreads.dec();
    }

    public void updateDiagnosticInfo(String diagnosticInfo) {
        this.diagnosticInfo = diagnosticInfo;
    }

    public void dumpTheQueue(CJServiceRequest[] queuedRequests) {
        // The array is kept and handed to the next getStatistics snapshot.
        this.queuedRequests = queuedRequests;

    }
}
