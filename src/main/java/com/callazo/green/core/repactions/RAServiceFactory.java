/*
 * Builds the service parts for one RA type. The service name comes from
 * RARequestProcessorBase.getName, and a single RAServiceRequestQ is made in the constructor.
 * createRequestQueue clears and returns that same queue, so each processor from
 * createRequestProcessor shares the queue the service is given. isStartable checks the product
 * capability for the type. For the PropServ type it also opens a temporary data session to ask
 * whether HSUtil reports it enabled and a child.
 */
package com.callazo.green.core.repactions;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJTrace;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.hierserv.HSUtil;
import com.callazo.green.core.main.CoreProduct;
import com.callazo.green.core.main.CoreServiceErrorHandler;
import com.callazo.green.serviceframework.RequestProcessor;
import com.callazo.green.serviceframework.Service;
import com.callazo.green.serviceframework.ServiceFactory;
import com.callazo.green.serviceframework.ServiceRequestQueue;

public class RAServiceFactory extends ServiceFactory {
    private static final CJTrace trace = new CJTrace(RAServiceFactory.class);

    int raServiceType;
    RAServiceRequestQ theQueue;

    public RAServiceFactory(int raServiceType) {
        // A type outside 0..11 throws ArrayIndexOutOfBoundsException here, and type 8 yields an
        // empty name.
        super(RARequestProcessorBase.getName(raServiceType));
        this.raServiceType = raServiceType;
        // The queue's size limit comes from getRequestQueueLimit and stays fixed for the factory's
        // life.
        theQueue = new RAServiceRequestQ(getRequestQueueLimit());
    }

    /**
     * Email and alpha pager share EMailRARequestProcessor and are told apart by its boolean
     * argument, false and true. An unknown type is traced and null is returned.
     */
    public RequestProcessor createRequestProcessor() {
        switch (raServiceType) {
            case RARequestProcessorBase.RATYPE_FILEWRITE: {
                return new FileWriteRARequestProcessor(theQueue);
            }
            case RARequestProcessorBase.RATYPE_PRINT: {
                return new PrintRARequestProcessor(theQueue);
            }
            case RARequestProcessorBase.RATYPE_EMAIL: {
                return new EMailRARequestProcessor(false, theQueue);
            }
            case RARequestProcessorBase.RATYPE_WEBSERVICE:
            {
                return new WebServiceRARequestProcessor(theQueue);
            }
            case RARequestProcessorBase.RATYPE_SNMP: {
                return new SnmpRARequestProcessor(theQueue);
            }
            case RARequestProcessorBase.RATYPE_RUNPROGRAM: {
                return new RunProgramRARequestProcessor(theQueue);
            }
            case RARequestProcessorBase.RATYPE_WRITEPROPERTY: {
                return new WritePropertyRARequstProcessor(theQueue);
            }
            case RARequestProcessorBase.RATYPE_ALPHAPAGER: {
                return new EMailRARequestProcessor(true, theQueue);
            }
            case RARequestProcessorBase.RATYPE_DBWRITE: {
                return new DatabaseWriteRARequestProcessor(theQueue);
            }
            case RARequestProcessorBase.RATYPE_POPUP: {
                return new PopupRARequestProcessor(theQueue);
            }
            case RARequestProcessorBase.RATYPE_PROPSERV: {
                return new PropServRARequestProcessor(theQueue);
            }
        }
        trace.error("Invalid RA processor specified: raServiceType=[" + raServiceType + "] not recognized.");
        return null;
    }

    /**
     * Types without a case, such as 8, fall through to super.isStartable.
     */
    public boolean isStartable() {
        switch (raServiceType) {
            case RARequestProcessorBase.RATYPE_FILEWRITE: {
                return CoreProduct.doesFileWriteRA();
            }
            case RARequestProcessorBase.RATYPE_PRINT: {
                return CoreProduct.doesPrintRA();
            }
            case RARequestProcessorBase.RATYPE_EMAIL: {
                return CoreProduct.doesEmailRA();
            }
            case RARequestProcessorBase.RATYPE_WEBSERVICE:
            {
                return CoreProduct.doesWebServiceRA();
            }
            case RARequestProcessorBase.RATYPE_SNMP: {
                return CoreProduct.doesSnmpRA();
            }
            case RARequestProcessorBase.RATYPE_RUNPROGRAM: {
                return CoreProduct.doesRunProgramRA();
            }
            case RARequestProcessorBase.RATYPE_WRITEPROPERTY: {
                return CoreProduct.doesWritePropertyRA();
            }
            case RARequestProcessorBase.RATYPE_ALPHAPAGER: {
                return CoreProduct.doesAlphaPagerRA();
            }
            case RARequestProcessorBase.RATYPE_DBWRITE: {
                return CoreProduct.doesDatabaseWriteRA();
            }
            case RARequestProcessorBase.RATYPE_POPUP: {
                return CoreProduct.doesPopupRA();
            }
            case RARequestProcessorBase.RATYPE_PROPSERV: {
                return isPropServRAStartable();
            }
        }
        return super.isStartable();
    }

    /**
     * Returns false when the capability is off or the session cannot be opened or queried; the
     * CJException is logged as a fault, not rethrown.
     */
    private boolean isPropServRAStartable() {
        if (CoreProduct.doesPropServRA()) {
            CoreDataSession tmpSession = null;
            try {
                tmpSession = CoreDataSession.open();
                return HSUtil.isEnabled(tmpSession) && HSUtil.isChildHS(tmpSession);
            } catch (CJException e) {
                CJProduct.logFault("Cannot determine if HS is enabled: " + e.getMessage(), e);
            }
            finally {
                // Closed in finally so the temporary session is released whether the check returns
                // or fails.
                if (tmpSession != null) {
                    tmpSession.close();
                }
            }
        }

        return false;
    }

    public ServiceRequestQueue createRequestQueue() {
        // Clearing the reused queue drops requests left from an earlier run before it is handed
        // out again.
        theQueue.clear();
        return theQueue;
    }

    public Service.ErrorHandler createErrorHandler() {
        return new CoreServiceErrorHandler();
    }
}
