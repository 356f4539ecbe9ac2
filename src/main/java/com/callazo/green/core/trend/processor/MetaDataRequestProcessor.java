/*
 * Fetches the metadata object for the trend log path named in the request's
 * MetaDataRequestContainer. process() opens a core data session, gets a reader semaphore tied to
 * that path from the trend database's semaphore manager, and wraps it in a pooled connection
 * adapter. It then acquires a connection and runs the get-metadata task built by the DB task
 * factory. The result is stored on the request and returned, and the handling thread's id goes
 * into the request stats. Database, SQL, record manager and interrupt failures become a
 * TrendHistorianServiceException whose message names the path.
 */
package com.callazo.green.core.trend.processor;

import com.callazo.green.common.CJTrace;
import com.callazo.green.common.service.CJServiceRequest;
import com.callazo.green.common.service.RequestStat;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.CoreDatabaseServer;
import com.callazo.green.core.data.ServiceUserSession;
import com.callazo.green.core.database.DatabaseException;
import com.callazo.green.core.database.TrendDB;
import com.callazo.green.core.main.Core;
import com.callazo.green.core.trend.MetaDataObjectBean;
import com.callazo.green.core.trend.MetaDataRequestContainer;
import com.callazo.green.core.trend.TrendHistorianServiceException;
import com.callazo.green.core.trend.TrendRecordManager;
import com.callazo.green.core.trend.TrendRecordManagerException;
import com.callazo.green.core.trend.TrendRequestExecutor;
import com.callazo.green.core.trend.dbtask.TrendDbTaskHandlerFactory;
import com.callazo.green.trendframework.connectionpool.PooledConnectionAdapterImpl;
import com.callazo.green.trendframework.connectionpool.PooledConnectionSemaphoreImpl;
import com.callazo.green.trendframework.connectionpool.TrendDbPooledConnectionAdapterImpl;

import java.sql.SQLException;

public class MetaDataRequestProcessor implements TrendRequestProcessor {        
    private static final CJTrace trace = new CJTrace(MetaDataRequestProcessor.class);

    private final TrendRecordManager trendRecordManager;
    private final ServiceUserSession serviceUserSession;
    private final TrendRequestExecutor exec;
    private final CJServiceRequest serviceRequest;
    private final TrendDbTaskHandlerFactory dbTaskFactory;
    
    public MetaDataRequestProcessor(CJServiceRequest serviceRequest, ServiceUserSession serviceUserSession, TrendRequestExecutor exec) {
    	this.trendRecordManager = exec.getTrendRecordManager();
        this.serviceUserSession = serviceUserSession;
        this.exec = exec;
        this.serviceRequest = serviceRequest;
        dbTaskFactory = new TrendDbTaskHandlerFactory();
    }    
    
    @Override
	public MetaDataObjectBean process() throws TrendHistorianServiceException {
        MetaDataRequestContainer container = (MetaDataRequestContainer) serviceRequest.getArgs();
        String trendLogPath = container.getSourcePath();

        if (trace.general) trace.info("Calling getMetaData for source=[" + trendLogPath + "]");

		try (CoreDataSession session = CoreDataSession.open(serviceUserSession)) {
	        TrendDB trendDB = CoreDatabaseServer.getTrendDB();
			String systemName = Core.getSystemDirectory().getPath();
	        
	        MetaDataObjectBean mdo;
	        
	        // The semaphore is created per trend log path, so the reader semaphore taken from it
	        // belongs to this path.
	        PooledConnectionSemaphoreImpl tidSpecificSemaphore = trendDB.getPooledConnectionSemaphoreManager().createConnectionSemaphore(trendLogPath);
	        
			// The adapter sits inside the session's try-with-resources, so it is closed before the
			// session closes, on both normal and exceptional exits.
			try (PooledConnectionAdapterImpl connector =  new TrendDbPooledConnectionAdapterImpl(tidSpecificSemaphore.findReaderSemaphore(), systemName);) { 
				
				// The connection is acquired before the task is built, so the task runs on a
				// connection that is already held.
				connector.acquireConnection();
				mdo = dbTaskFactory.createGetMetaDataDbTask(connector, session, trendLogPath, trendRecordManager, false).process();

				serviceRequest.setResults(mdo);

				// The stats are updated only on success, after the results have been set on the
				// request.
				RequestStat stat = serviceRequest.getRequestStat();
				stat.setThreadNum(Thread.currentThread().getId());

				return mdo;

			} catch (SQLException | DatabaseException | TrendRecordManagerException e) {
				// The wrapped cause is used when present, so the logged and rethrown message
				// carries the underlying error rather than the wrapper's text.
				Throwable ex = e.getCause() != null ? e.getCause() : e;
				String msg = "MetaData object could not be found for trend log object " + trendLogPath + ": ";
				if (trace.general) trace.error(msg, ex);
				throw new TrendHistorianServiceException(msg + ex.getMessage(), ex);
			} catch (InterruptedException e) {
                // The interrupt flag is set again before rethrowing, so callers further up can
                // still see that the thread was interrupted.
                Thread.currentThread().interrupt();
                throw new TrendHistorianServiceException("Cancelled getting MetaData object for trend log" + trendLogPath + ": Thread is interrupted", e);
            }
		} catch (CoreDatabaseException e) {
			Throwable ex = e.getCause() != null ? e.getCause() : e;
			String msg = "Core database access failure when finding MetaData for trend log object " + trendLogPath + ": ";
			if (trace.general) trace.error(msg, ex);
			throw new TrendHistorianServiceException(msg + ex.getMessage(), ex);
		}
    }




    @Override
    public boolean isCMnet() {
        return false;
    }
}
