/*
 * Runs trend requests for the trend historian service. The framework calls initialize once, then
 * processRequest for each queued request, then terminate. initialize builds the record manager,
 * the shared static service session and the executor, then loads auto-deletion settings.
 * processRequest either reloads those settings or has the executor build a per-request processor
 * and runs it, recording each request's stat. A shared disconnect event is cancelled when a
 * request starts and scheduled again once the request queue, the in-progress counter and the
 * executor's queue are all empty; failures caused only by comm errors are swallowed rather than
 * rethrown.
 */
package com.callazo.green.core.trend;

import com.callazo.green.commbase.api.CommDeadException;
import com.callazo.green.commbase.api.CommNoProtocolException;
import com.callazo.green.commbase.api.CommNoResponseException;
import com.callazo.green.common.CJException;
import com.callazo.green.common.FileLogger;
import com.callazo.green.common.TimedEvent;
import com.callazo.green.common.service.RequestStat;
import com.callazo.green.core.comm.connection.ConnectionException;
import com.callazo.green.core.comm.connection.ConnectionManager;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.ServiceUserSession;
import com.callazo.green.core.trend.processor.TrendRequestProcessor;
import com.callazo.green.core.trend.processor.TrendServiceRequest;
import com.callazo.green.core.utility.ErrorManager;
import com.callazo.green.serviceframework.RequestProcessor;
import com.callazo.green.serviceframework.ServiceManager;
import com.callazo.green.serviceframework.ServiceStatusObservable;

import java.io.IOException;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.jetbrains.annotations.Nullable;

public final class TrendHistorianProcessor implements RequestProcessor<TrendServiceRequest>
{
    private TrendRecordManager trendRecordManager;
    /**
     * Static, so it is shared by every instance, by the static getTrendLogSourceProperty and by
     * disconnectEvent; it is null until initialize has run.
     */
    private static ServiceUserSession serviceUserSession;

    public static final String NAME = "TrendHistorianService";

    /**
     * Returns the processor registered under NAME, throwing CJException instead of returning null
     * when none is registered.
     */
    public static TrendHistorianProcessor getProcessor() throws CJException
    {
        TrendHistorianProcessor processor = (TrendHistorianProcessor) ServiceManager.lookupProcessor(NAME);
        if (processor == null)
            throw new CJException("TrendHistorianService is not found!");

        return processor;
    }

    /**
     * Static and shared across instances; loadAutoDelete re-reads it from the system settings on
     * each call.
     */
    private static TrendAutoDeletionSettings settings = new TrendAutoDeletionSettings();

    /**
     * Stays null until setStatusObserver is called, and processRequest dereferences it, so it must
     * be set before any request is processed.
     */
    private ServiceStatusObservable statusObserver = null;

    private TrendRequestExecutor myExecutor;
    private TimedEvent autoDeleteRunnable;

    private TrendRequestQueue priorityQueue;

    /**
     * processRequest divides this by 1000 before scheduling the disconnect, so the event is
     * scheduled with 10.
     */
    private int disconnectInterval = 10000;
    /**
     * Counts processors currently inside process() across concurrent processRequest calls; it is
     * one of the three conditions of the idle check.
     */
    private AtomicInteger processorInProgressCount = new AtomicInteger(0);

    public TrendHistorianProcessor(TrendRequestQueue queue)
    {
        priorityQueue = queue;
    }

    @Override
    public String getServiceName() {
        return NAME;
    }

    public final ServiceUserSession getServiceUserSession()
    {
        return serviceUserSession;
    }

    /**
     * A single static event for all instances that disconnects the shared service session through
     * ConnectionManager.
     */
    private static TimedEvent disconnectEvent = new TimedEvent() {
        @Override
        public void run() {
            ConnectionManager.disconnectUser(serviceUserSession);
        }

        @Override
        public String getName(){
            return "Disconnect TrendHistorianService";
        }
    };

    @Nullable
    private TrendRequestProcessor createTrendRequestProcessor(TrendServiceRequest request) throws CJException
    {
        TrendRequestProcessor processor = null;

        if (request.getRequestType() == TrendRequestType.LOAD_AUTODELETE) {
            //this request will schedule to extract auto delete setting and schedule
            loadAutoDelete();
        } else {
            processor = myExecutor.createProcessor(request);
            // all requests are added to the stats -- even if the created processor is null.
        }
        myExecutor.addRequestStat(request.getRequestStat());
        return processor;
    }

    /**
     * Synchronized on this instance; the answer comes entirely from the shared request queue.
     */
    public synchronized boolean isCMnetQueued(String strDeviceID, String strObjectID)
    {
        return priorityQueue.isCMnetQueued(strDeviceID, strObjectID);
    }

    /**
     * Static, and it reads through the shared service session, so it relies on initialize having
     * set that session. Any CJException is wrapped with the node in the message.
     */
    public static String getTrendLogSourceProperty(CoreNode trendLogObjectCoreNode) throws TrendHistorianServiceException
    {
        try
        {
            TrendAdapter ta = TrendAdapter.getMyAdapter(trendLogObjectCoreNode);
            return ta.getSourceProperty(serviceUserSession);
        }
        catch (CJException e)
        {
            throw new TrendHistorianServiceException("Error getting TrendLogSourceProperty for node: " + trendLogObjectCoreNode, e);
        }
    }

    /**
     * The settings are read in a short-lived session that the finally block closes. If the read
     * fails, the method throws before touching the timed event, so an earlier schedule stays in
     * place. The event is created once, then always unscheduled before being rescheduled, so
     * repeated loads never leave a stale run behind. It is scheduled again only when auto-deletion
     * is enabled, at getAutoDeleteTime taken as epoch milliseconds.
     */
    private void loadAutoDelete() throws TrendHistorianServiceException
    {
        CoreDataSession session = null;
        try
        {
            session = CoreDataSession.open(serviceUserSession);
            settings.init(session);
        }catch (CJException e) {
            String msg = "Trend auto-deletion has been disabled. Error in reading system settings: ";
            throw new TrendHistorianServiceException(msg + e.getMessage(), e);
        } finally {
            if (session != null) {
                session.close();
            }
        }

        if (autoDeleteRunnable == null) {
            autoDeleteRunnable = new TrendAutoDeleteTimedEvent(settings);
        }

        autoDeleteRunnable.unschedule();

        if (settings.isAutoDeleteEnabled()) {
            autoDeleteRunnable.schedule(new Date(settings.getAutoDeleteTime()));
        }
    }

    /**
     * Each call takes a fresh snapshot of the current time together with the configured number of
     * days to keep.
     */
    TrendExpirationState getTrendExpirationState()
    {
        return new TrendExpirationState(System.currentTimeMillis(), settings.getAutoDeleteDays());
    }

    /**
     *  Returns the TrendRecordManager instance.
     *
     * @return TrendRecordManager instance
     */

    public TrendRecordManager getTrendRecordManager()
    {
        return trendRecordManager;
    }

    /**
     * The record manager and session must exist before the executor, which receives both. A
     * failure to load auto-deletion settings is logged under error code 7003 and does not stop
     * initialization.
     */
    @Override
    public void initialize() 
    {
        trendRecordManager = new TrendRecordManager();
        serviceUserSession = new ServiceUserSession(NAME);
        myExecutor = new TrendRequestExecutor(trendRecordManager, serviceUserSession);
        try {
            loadAutoDelete();
        } catch (TrendHistorianServiceException e) {
            ErrorManager.logError(7003, e.getMessage());
        }

    }

    /**
     * Always returns 0, whether it succeeds or swallows a comm-only failure.
     */
    @Override
    public int processRequest(TrendServiceRequest request) throws CJException
    {
        try
        {
            // Cancels any pending disconnect so the shared session is not dropped while this
            // request runs.
            disconnectEvent.unschedule();

            statusObserver.setStatus(request.getStartProcessingMsg());
            TrendRequestProcessor processor = createTrendRequestProcessor(request);
            if (processor != null)
            {
                try
                {
                    // The counter is decremented in finally, so a failing process() still leaves
                    // the idle check accurate.
                    processorInProgressCount.incrementAndGet();
                    processor.process();
                    // The end message is only set when process() completes without throwing.
                    statusObserver.setStatus(request.getEndProcessingMsg());
                }
                finally
                {
                    processorInProgressCount.decrementAndGet();
                }
            }
        }
        catch (Exception e)
        {
            // Non-comm failures are wrapped in CJException with the cause attached; comm-only ones
            // are dropped and 0 is returned.
            if(shouldExceptionBeThrown(e)) {
                throw new CJException("Unexpected error while processing trend request." + e.getMessage(), e);
            }
            return 0;
        }
        catch (Throwable e)
        {
            // Only Errors reach this point, and they are rethrown unwrapped unless their cause
            // chain holds a comm error.
            if(shouldExceptionBeThrown(e)) {
                throw e;
            }
            return 0;
        }
        finally
        {
            // Runs in finally, so the idle check happens after success, after a swallowed failure
            // and after a thrown one.
            if (priorityQueue.size() == 0 && processorInProgressCount.get() == 0 && myExecutor.isQueueEmpty()) {
                disconnectEvent.schedule(disconnectInterval / 1000);
            }
        }
        return 0;
    }

    /**
     * Walks the whole cause chain and returns false at the first CommNoProtocolException,
     * CommNoResponseException or ConnectionException, or at a CommDeadException whose original is
     * one of the first two. Otherwise it returns true. For example, a CJException caused by a
     * CommNoResponseException returns false, while a CommDeadException wrapping a
     * ConnectionException does not stop the walk.
     */
    private boolean shouldExceptionBeThrown(Throwable e) {
        Throwable current = e;
        boolean retVal = true;
        while (current != null) {
            //if only comm errors are encountered, we do not want to generate extra app errors
            if (current instanceof CommNoProtocolException ||
                    current instanceof CommNoResponseException ||
                    current instanceof ConnectionException) {
                retVal = false;
                break;
            } else if (current instanceof CommDeadException) {
                CommDeadException newException = (CommDeadException)current;
                Exception original = newException.getOriginal();
                if (original instanceof CommNoProtocolException ||
                        original instanceof CommNoResponseException) {
                    retVal = false;
                    break;
                }

            }
            current = current.getCause();
        }
        return retVal;
    }

    @Override
    public void terminate() {
        serviceUserSession.close();
        try {
            FileLogger logger = FileLogger.getLogger(FileLogger.TRENDS);
            logger.println(getServiceName() + " has ended");
        } catch (IOException e) {
            /* ignored */
        }
    }

    @Override
    public void setStatusObserver(ServiceStatusObservable statusObserver) {
        this.statusObserver = statusObserver;
    }

    @Override
    public String getDiagnosticInfo() {
        StringBuilder sb = new StringBuilder();
        myExecutor.getDiagnosticInfo(sb);
        return sb.toString();
    }

    /**
     * This and the following statistics methods delegate to the executor, so they need initialize
     * to have run first.
     */
    public StringBuilder getStatistics()
    {
        return myExecutor.getStatistics();
    }

    public List<RequestStat> getRequestStats()
    {
        return myExecutor.getRequestStats();
    }

    public void startCollectingStatistics()
    {
        myExecutor.startCollectingStatistics();
    }

    public void stopCollectingStatistics()
    {
        myExecutor.stopCollectingStatistics();
    }

    public TrendRequestExecutor getMyExecutor()
    {
        return myExecutor;
    }

}
