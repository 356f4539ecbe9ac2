/*
 * Turns incoming trend service requests into processor objects and owns the bounded thread pool
 * that runs field-communication tasks. createProcessor chooses a processor by request type and
 * hands it this manager's TrendRecordManager, the service session, this executor itself, or a
 * logger built around this executor. Through that executor, the package-private hooks
 * submitFieldTask and addRequestStat are reachable. A private observer gathers per-request
 * statistics and a rejected-request count only between startCollectingStatistics and
 * stopCollectingStatistics, and getDiagnosticInfo turns these into a queue size and a
 * requests-per-minute line.
 */
package com.callazo.green.core.trend;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJTimer;
import com.callazo.green.common.service.CJServiceRequest;
import com.callazo.green.common.service.NamedDefaultThreadFactory;
import com.callazo.green.common.service.RequestStat;
import com.callazo.green.core.data.ServiceUserSession;
import com.callazo.green.core.trend.processor.AutoDeleteRequestProcessor;
import com.callazo.green.core.trend.processor.BufferReadyNotificationProcessor;
import com.callazo.green.core.trend.processor.BulkTrendsRequestProcessor;
import com.callazo.green.core.trend.processor.CalculatedDataRequestProcessor;
import com.callazo.green.core.trend.processor.DeleteAllTrendLogTrendsProcessor;
import com.callazo.green.core.trend.processor.LogColorTrendRequestProcessor;
import com.callazo.green.core.trend.processor.LogSpecialTrendRequestProcessor;
import com.callazo.green.core.trend.processor.LogTrendsRequestProcessor;
import com.callazo.green.core.trend.processor.MetaDataRequestProcessor;
import com.callazo.green.core.trend.processor.TrendDataRequestProcessor;
import com.callazo.green.core.trend.processor.TrendRequestProcessor;
import com.callazo.green.core.trend.processor.TrendServiceRequest;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class TrendRequestExecutor {

    private final TrendRecordManager trendRecordManager;
    private final ServiceUserSession serviceUserSession;
    private final int fieldCommThreadsNumber = TrendHistorianAPIs.getNumberOfThreadsForFieldComm();
    /**
     * Static, so every instance of this class shares one queue, and isQueueEmpty and
     * getDiagnosticInfo read that shared queue; its capacity is the configured thread count plus
     * one.
     */
    private static LinkedBlockingQueue<Runnable> fieldTasksQueue = new LinkedBlockingQueue<>(TrendHistorianAPIs.getNumberOfThreadsForFieldComm() + 1);
    /**
     * Until the core threads are all busy, each new task gets a thread; further tasks wait in the
     * queue, and threads up to the maximum start only once the queue is full. When both are
     * exhausted, CallerRunsPolicy runs the task on the submitting thread instead of dropping it.
     * For a count of 12 that means 4 core threads, a queue of 13 and at most 12 threads, and a
     * zero keep-alive ends extra threads as soon as they are idle.
     */
    private final ExecutorService fieldExec = new ThreadPoolExecutor(getNumCoreThreads(), fieldCommThreadsNumber, 0L,
            TimeUnit.MILLISECONDS, fieldTasksQueue, new NamedDefaultThreadFactory("TrendFieldRequest"),
            new ThreadPoolExecutor.CallerRunsPolicy());

    private TrendRequestObserver observer = new TrendRequestObserver();

    public TrendRequestExecutor(TrendRecordManager trendRecordManager, ServiceUserSession serviceUserSession) {
        this.trendRecordManager = trendRecordManager;
        this.serviceUserSession = serviceUserSession;
    }

    private static int getNumCoreThreads() {
        int max = TrendHistorianAPIs.getNumberOfThreadsForFieldComm();
        // A third of the configured count, but never below 3: 12 gives 4, and 6 gives 3.
        int n = Math.max(3, max / 3);
        return n;
    }

    public TrendRequestProcessor createProcessor(CJServiceRequest cjServiceRequest) throws CJException {
        // A request of any other class makes this cast throw ClassCastException before the switch
        // is reached.
        TrendServiceRequest request = (TrendServiceRequest) cjServiceRequest;

        switch (request.getRequestType()) {
            case TREND_DATA_REQUEST:
                return new TrendDataRequestProcessor(request, trendRecordManager);

            case CALC_DATA_REQUEST:
                return new CalculatedDataRequestProcessor(request, new FieldTrendDatabaseLogger(this));

            case MANUAL_LOG_TRENDS:
                // The manual and auto cases differ only in the boolean flag passed to the same
                // processor class, and each gets a new logger and the current time.
                return new LogTrendsRequestProcessor(request, serviceUserSession, new Date(), true, new FieldTrendDatabaseLogger(this));

            case AUTO_LOG_TRENDS:
                return new LogTrendsRequestProcessor(request, serviceUserSession, new Date(), false, new FieldTrendDatabaseLogger(this));

            case BULK_LOG_TRENDS:
                return new BulkTrendsRequestProcessor(request, serviceUserSession, new Date(), new FieldBulkTrendDatabaseLogger(this));

            case BUFFER_READY_EVENT:
                return new BufferReadyNotificationProcessor(request, serviceUserSession, trendRecordManager, new FieldTrendDatabaseLogger(this));

            case META_DATA_REQUEST:
                return new MetaDataRequestProcessor(request, serviceUserSession, this);
            case DELETE_ALL_TRENDLOG_TRENDS:
                return new DeleteAllTrendLogTrendsProcessor(request, serviceUserSession,this);
            case AUTODELETE:
                return new AutoDeleteRequestProcessor(request, this);
            case LOG_START_TREND:
                // Start and stop share one processor class, so any difference between them has to
                // come from the request itself.
                return new LogSpecialTrendRequestProcessor(request, serviceUserSession, new FieldTrendDatabaseLogger(this));
            case LOG_STOP_TREND:
                return new LogSpecialTrendRequestProcessor(request, serviceUserSession, new FieldTrendDatabaseLogger(this));
            case LOG_COLOR_REQUEST:
                return new LogColorTrendRequestProcessor(request, serviceUserSession, new FieldTrendDatabaseLogger(this));

            case CUSTOM_REQUEST:
                // A custom request serves as its own processor, which compiles only because
                // TrendServiceRequest is itself a TrendRequestProcessor.
                return request;

            default:
                String msg = "Invalid request type: " + request.getType();
                throw new CJException(msg);
        }
    }

    protected boolean isQueueEmpty() {
        return fieldTasksQueue.isEmpty();
    }

    <T> Future<T> submitFieldTask(Callable<T> task) {
        return fieldExec.submit(task);
    }

    public TrendRecordManager getTrendRecordManager() {
        return trendRecordManager;
    }

    protected void cancelAllRequests() {
        // shutdown lets queued and running tasks finish and interrupts nothing; later submissions
        // go to CallerRunsPolicy, which discards a task once the pool is shut down.
        fieldExec.shutdown();
    }

    public StringBuilder getDiagnosticInfo(StringBuilder sb) {
        synchronized (fieldTasksQueue) {
            sb.append("Field tasks queue size = ").append(fieldTasksQueue.size()).append("\n");
        }

        if (observer.isCollecting) {
            sb.append(observer.getRejectedRequestCount() + " duplicate requests rejected").append("\n");
            long processedRequestCount = observer.getProcessedRequestCount();
            long timeInterval = observer.getElapsedTime();
            // Elapsed time is counted in whole minutes, so under a minute reads as 0 and is raised
            // to 1 to avoid dividing by zero.
            if (timeInterval == 0)
                timeInterval = 1;
            sb.append(processedRequestCount).append(" requests processed within ").append(timeInterval).append("mins\n");
            // Integer division truncates: 250 requests over 4 minutes reports 62 per minute.
            int rate = (int) (processedRequestCount / timeInterval);
            sb.append("Rate is ").append(rate).append(" requests per minute").append("\n");
        }

        return sb;
    }

    void addRequestStat(RequestStat reqStat) {
        observer.addRequestStat(reqStat);
    }

    void updateRejectedRequestCount() {
        observer.updateRejectedRequestCount();
    }

    void startCollectingStatistics() {
        observer.start();
    }

    void stopCollectingStatistics() {
        observer.finish();
    }

    StringBuilder getStatistics() {
        StringBuilder builder = new StringBuilder();
        List<RequestStat> copyOfStatistics = observer.getStatistics();
        for (RequestStat item : copyOfStatistics) {
            item.getContent(builder);
        }
        return builder;
    }

    List<RequestStat> getRequestStats() {
        return observer.getStatistics();
    }

    /**
     * Holds the collected RequestStat entries in a list used as its own lock, plus the flag that
     * gates all collection.
     */
    private static class TrendRequestObserver {
        final List<RequestStat> statistics = new ArrayList<>();
        long rejectedRequestCount;

        private boolean isCollecting = false;
        private CJTimer timer = new CJTimer(0, TimeUnit.MILLISECONDS);

        void addRequestStat(RequestStat requestStat) {
            if (isCollecting) {
                synchronized (statistics) {
                    // The timer is restarted when the first entry arrives, so the elapsed time
                    // runs from the first recorded request rather than from start().
                    if (statistics.isEmpty()) {
                        timer.clear();
                    } else if (statistics.size() == 10000) {
                        statistics.clear();
                    }
                    statistics.add(requestStat);
                }
            }
        }

        void updateRejectedRequestCount() {
            if (isCollecting)
                ++rejectedRequestCount;
        }

        public void start() {
            synchronized (statistics) {
                // Clears leftovers from any earlier run; the rejected count is reset only by
                // finish.
                statistics.clear();
                isCollecting = true;
            }
        }

        public void finish() {
            synchronized (statistics) {
                isCollecting = false;
                rejectedRequestCount = 0;
                statistics.clear();
            }
        }

        public long getRejectedRequestCount() {
            return rejectedRequestCount;
        }

        public long getProcessedRequestCount() {
            long size;
            synchronized (statistics) {
                size = statistics.size();
            }
            return size;
        }

        public long getElapsedTime() {
            return timer.elapsed(TimeUnit.MINUTES);
        }

        List<RequestStat> getStatistics() {
            List<RequestStat> copy;
            synchronized (statistics) {
                // Copied under the lock so callers can iterate without holding it and without
                // seeing changes made by other threads meanwhile.
                copy = new ArrayList<>(statistics);
            }
            return copy;
        }
    }
}
