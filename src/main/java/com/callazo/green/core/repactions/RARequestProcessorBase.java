/*
 * Base for the alarm action services: a subclass supplies getType and execute, and this class runs
 * each request through processRequest, which records it as the current request, calls execute, and
 * clears it again. The current request and its abort flag live in one CurrentRequest object. Its
 * monitor is shared by the worker thread and by abort, abortAll and isAborted, so a long-running
 * execute stops only if it polls isAborted. initialize must run before any of these, since it
 * creates that object. Static helpers map RA type numbers to service names and info numbers, list
 * the enabled RA templates, read typed values from nodes and prune RA nodes back to their
 * definition.
 */
package com.callazo.green.core.repactions;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.service.CJServiceRequest;
import com.callazo.green.core.data.ComparatorFactory;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNodeUtility;
import com.callazo.green.core.event.CoreEventRecord;
import com.callazo.green.core.event.EventAdapter;
import com.callazo.green.core.event.EventRequestProcessor;
import com.callazo.green.core.hierserv.HSUtil;
import com.callazo.green.core.main.CoreProduct;
import com.callazo.green.serviceframework.RequestProcessor;
import com.callazo.green.serviceframework.ServiceManager;
import com.callazo.green.serviceframework.ServiceStatusObservable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public abstract class RARequestProcessorBase implements RequestProcessor<CJServiceRequest> {

    /**
     * Holds the single request being run and its abort flag; every read or write of either field
     * happens inside a synchronized block on this instance, not on the enclosing processor.
     */
    private class CurrentRequest {
        /**
         * The current RA service request that is being executed by this service.
         */
        public CJServiceRequest request = null;

        /**
         * Abort flag for the current request. If an RA supports execution aborts,
         * its execute() method should poll fAborted periodically to determine when/if the current execution has
         * been aborted.
         */
        public boolean fAborted = false;
    }

    /**
     * The default observer discards status and reports an empty string, so status calls work
     * before setStatusObserver installs a real one.
     */
    protected ServiceStatusObservable statusObserver = new ServiceStatusObservable() {
        public String getStatus() {return "";}
        public void setStatus(String status) {}
    };
        
    

    /**
     * The service request queue for this RA manager.
     */
    protected RAServiceRequestQ queue;

    /**
     * RA manager's view of the current RA request. The current RA request is the single request that's
     * currently being run by this manager. It is synchronized separately from the request queue.
     */
    private CurrentRequest theCurrentRequest;

    /**
     * Disconnect interval, overridable by the serviceDisconnectInterval product property.
     */
    protected int disconnectInterval = 10000;

    /**
     * Each RATYPE value is an index into raServiceNames and a case in getInfoNumber and
     * RAServiceFactory; the value 8 is not assigned to any type.
     */
    public static final int RATYPE_FILEWRITE = 0;
    public static final int RATYPE_PRINT = 1;
    public static final int RATYPE_EMAIL = 2;
    public static final int RATYPE_WEBSERVICE = 3;
    public static final int RATYPE_SNMP = 4;
    public static final int RATYPE_RUNPROGRAM = 5;
    public static final int RATYPE_WRITEPROPERTY = 6;
    public static final int RATYPE_ALPHAPAGER = 7;
    public static final int RATYPE_DBWRITE = 9;
    public static final int RATYPE_POPUP = 10;
    public static final int RATYPE_PROPSERV = 11;

    private static final CJTrace trace = new CJTrace(RARequestProcessorBase.class);
    
    
    /**
     * Constructor for RARequestProcessorBase.
     *
     * @param queue A RA service request queue.
     */
    protected RARequestProcessorBase(RAServiceRequestQ queue) {
        this.queue = queue;
    }

    /**
     * Ordered so that raServiceNames[RATYPE_x] is the service name for that type; the empty slot
     * keeps DatabaseWriteRA at index 9.
     */
    public static final String[] raServiceNames = {
            "FileWriteRA",
            "PrintRA",
            "EMailRA",
            "WebServiceRA",
            "SnmpRA",
            "RunProgramRA",
            "WritePropertyRA",
            "AlphaPagerRA",
            "",/* no RA type 8 */
            "DatabaseWriteRA",
            "PopupRA",
            "PropServRA"
    };

    public abstract int getType();

    /**
     * Collects the notification clone node of each RA type the product enables and returns them
     * sorted by the display-name comparator. The list is empty when none are enabled, and the
     * PropServ clone is added only when HSUtil.isChildHS is also true for the session.
     */
    public static List getAvailableRAs(CoreDataSession session) {

        //-- get available notification clones and sort them by display name.
        List raClones = new ArrayList();
        if (CoreProduct.doesFileWriteRA())  raClones.add(session.getExpectedNode("#notificationclones/filewritera"));
        if (CoreProduct.doesDatabaseWriteRA())  raClones.add(session.getExpectedNode("#notificationclones/dbwritera"));
        if (CoreProduct.doesPrintRA()) raClones.add(session.getExpectedNode("#notificationclones/printra"));
        if (CoreProduct.doesEmailRA()) raClones.add(session.getExpectedNode("#notificationclones/emailra"));
        if (CoreProduct.doesAlphaPagerRA()) {
            raClones.add(session.getExpectedNode("#notificationclones/alphapagerra"));
        }
        if (CoreProduct.doesRunProgramRA()) {
            raClones.add(session.getExpectedNode("#notificationclones/runprogramra"));
        }
        if (CoreProduct.doesWritePropertyRA()) {
            raClones.add(session.getExpectedNode("#notificationclones/writepropertyra"));
        }
        if (CoreProduct.doesSnmpRA()) {
            raClones.add(session.getExpectedNode("#notificationclones/snmpra"));
        }
        if (CoreProduct.doesPopupRA()) {
            raClones.add(session.getExpectedNode("#notificationclones/popupra"));
        }
        if (CoreProduct.doesPropServRA() && HSUtil.isChildHS(session)) {
            raClones.add(session.getExpectedNode("#notificationclones/propservra"));
        }
        if (CoreProduct.doesWebServiceRA()) {
            raClones.add(session.getExpectedNode("#notificationclones/webservicera"));
        }
        ComparatorFactory factory = ComparatorFactory.getInstance();
        Comparator comparator = factory.getComparator("display-name");
        Collections.sort(raClones, comparator);

        return raClones;
    }

    /**
     * Type 8 yields the empty string; a type below 0 or above 11 throws
     * ArrayIndexOutOfBoundsException.
     */
    public static String getName(int type) {
        return raServiceNames[type];

    }

    /**
     * Looks the key up in ServiceManager and casts the result; a missing processor is traced and
     * reported as a CJException that names the key.
     */
    public static RARequestProcessorBase getServiceFor(String key) throws CJException {

        RARequestProcessorBase theRAManager = (RARequestProcessorBase) ServiceManager.lookupProcessor(key);
        if (theRAManager == null) {
            String strErr = key + " service is not running.";
            if (trace.general) trace.error(strErr);
            throw new CJException(strErr);
        }
        return theRAManager;

    }


    /**
     * Must be called before processRequest, abort, abortAll or isAborted, which all lock on the
     * CurrentRequest created here; the serviceDisconnectInterval product property, when set,
     * replaces the 10000 default.
     */
    public void initialize() {
        theCurrentRequest = new CurrentRequest();
        disconnectInterval = CJProduct.getIntProperty("serviceDisconnectInterval", disconnectInterval);
    }

    public void terminate() {
        statusObserver.setStatus("Service shutdown");
    }

    /**
     * Type 0 only traces and returns 0. Execute and test requests take the same path, and any
     * other type is traced and thrown as a CJException. Returns 0 whenever it does not throw.
     */
    public int processRequest(CJServiceRequest request) throws CJException {
        switch (request.getType()) {
            case 0:
                if (trace.general) trace.info("NULL service request responds with SC_OK.");
                break;

            case RAServiceRequest.TYPE_RA_EXECUTE:  // Fall through to the RAServiceRequest.TYPE_RA_TEST
            case RAServiceRequest.TYPE_RA_TEST:
                statusObserver.setStatus("Executing alarm action");
                if (trace.general) trace.info("Received an RA service request.");

                // Registered before execute so that abort can find and flag the running request;
                // this also resets any abort flag left from an earlier request.
                setCurrent(request);
                try {
                    execute((RAServiceRequest) request);
                    statusObserver.setStatus("Finished executing alarm action");
                } catch (CJException e) {
                    statusObserver.setStatus("Alarm action execution failed");
                    throw e;
                } catch (Exception e) {
                    statusObserver.setStatus("Alarm action execution failed");
                    // Failures other than CJException are wrapped with their cause kept, so
                    // callers only ever see CJException.
                    throw new CJException( e.getMessage(), e);
                } finally {
                    // Cleared in finally so that a later abort cannot flag a request that has
                    // already ended, whether it returned or threw.
                    clearCurrent();
                }
                break;

            default:
                String msg = "Unknown service request type: " + request.getType();
                if (trace.general) trace.error(msg);
                throw new CJException(msg);
        }
        if (trace.general) trace.info("Finished processing service request.");
        return 0;
    }

    public String getDiagnosticInfo() {
        return null;
    }

    private void setCurrent(CJServiceRequest request) {
        if (trace.general) trace.info("Setting the current request...");
        synchronized (theCurrentRequest) {
            theCurrentRequest.request = request;
            theCurrentRequest.fAborted = false;
        }
    }

    private void clearCurrent() {
        if (trace.general) trace.info("Clearing the current request...");
        synchronized (theCurrentRequest) {
            theCurrentRequest.request = null;
            theCurrentRequest.fAborted = false;
        }
    }


    /**
     * Works in two stages: getConfigTextHelper gives the subclass's raw text, then
     * resolveFieldCodes substitutes field codes using the node's session, the event record, its
     * values and the adapter's alarm source.
     */
    public String getConfigText(CoreNode notificationNode,
                                EventAdapter adapter,
                                CoreEventRecord eventRecord,
                                CoreNode eventValues) {
        String strRawConfigText = getConfigTextHelper(notificationNode, adapter, eventRecord, eventValues);
        String strConfigText = EventRequestProcessor.resolveFieldCodes(strRawConfigText, notificationNode.getSession(),
                                                                       eventRecord, eventValues, adapter.getAlarmSource(),
                                                                       true);

        return strConfigText;
    }

    public RunCondition getRunCondition(CoreNode notificationNode) {
        return RunCondition.createAlarmActionRunCondition(notificationNode);
    }


    public String getConfigTextHelper(CoreNode notificationNode,
                                      EventAdapter adapter,
                                      CoreEventRecord eventRecord,
                                      CoreNode eventValues)
    {
        // Allow subclasses to override with proper implementation.
        return "";
    }

    /**
     * configText is not used here. The format comes from the node's parameters/report_text child
     * and is resolved by the five-argument resolveFieldCodes, without the trailing flag that
     * getConfigText passes.
     */
    public String getOutputText(String configText,
                                CoreNode notificationNode,
                                EventAdapter adapter,
                                CoreEventRecord eventRecord,
                                CoreNode eventValues)
    {
        String strFormat = notificationNode.getExpectedChild("parameters").getExpectedChild("report_text").getValueString();
        return EventRequestProcessor.resolveFieldCodes(strFormat, notificationNode.getSession(), eventRecord, eventValues, adapter.getAlarmSource());
    }


    public abstract void execute(RAServiceRequest request) throws CJException;

    /**
     * If the running request's record ID matches, this only sets the abort flag, and the running
     * execute must poll isAborted to stop. Otherwise atomicCull removes the request from the
     * queue. When neither holds it, an RAException is thrown and the finished status is not set.
     */
    public void abort(long lRARecordID) throws RAException {

        statusObserver.setStatus("Aborting alarm action");

        boolean fFound = false;
        // Holding the lock across both checks keeps setCurrent and clearCurrent from swapping the
        // current request between them.
        synchronized (theCurrentRequest) {

            // check first to see if the record currently being executed needs to be aborted.
            if (theCurrentRequest.request != null) {
                // The request args must be a CoreRARecord for this cast to succeed.
                CoreRARecord record = (CoreRARecord) theCurrentRequest.request.getArgs();
                if (record.getRecordID() == lRARecordID) {
                    theCurrentRequest.fAborted = true;
                    fFound = true;
                }
            }

            // if the current request didn't need aborting, try culling it from the queue
            if (!fFound) {
                if (!queue.atomicCull(lRARecordID).booleanValue()) {
                    throw new RAException("Could not abort: alarm action not found.");
                }
            }
        }

        statusObserver.setStatus("Finished aborting alarm action");

    }

    /**
     * Flags the running request, if any, and then cancels everything queued; the queue is
     * cancelled outside the lock. Unlike abort, this never throws when nothing is running or
     * queued.
     */
    public void abortAll() {

        statusObserver.setStatus("Aborting all alarm actions");

        synchronized (theCurrentRequest) {
            if (theCurrentRequest.request != null) {
                theCurrentRequest.fAborted = true;
            }
        }
        queue.cancelAll();

        statusObserver.setStatus("Finished aborting all alarm actions");
    }

    public boolean isAborted() {
        boolean fAborted;
        synchronized (theCurrentRequest) {
            fAborted = theCurrentRequest.fAborted;
        }
        return fAborted;
    }


    /**
     * Status always goes to CoreRAManager. For the extra log entry, the info number comes from
     * getInfoNumber and the location from the record; both fall back to fixed values when the args
     * are null.
     */
    public void updateStatus(RAServiceRequest request, int nResultCode, String strMsg) {
        CoreRAManager.updateStatus(request, nResultCode, strMsg);
        /*
        a failed (4) execution that is not a test is also logged as RA info.
        */
        if(nResultCode == 4  && request.getType() == RAServiceRequest.TYPE_RA_EXECUTE) {
            EventRequestProcessor.logRAInfo(getInfoNumber(request), strMsg, getRALocationDbid(request));
        }
    }

    /**
     * Returns the record's RA location, or 0 when the request carries no record.
     */
    private long getRALocationDbid(RAServiceRequest request)
    {
        CoreRARecord record = (CoreRARecord) request.getArgs();
        if (record != null)
            return record.getRALocation();
        return 0l;
    }

    /**
     * A request with no record maps to 7000, the same number used for an unknown type.
     */
    private static int getInfoNumber(RAServiceRequest request) {
        CoreRARecord record = (CoreRARecord) request.getArgs();
        if (record == null)
            return 7000;
        return getInfoNumber(record.getRAType());
    }

    /**
     * Maps each RATYPE to its info number: for example, RATYPE_SNMP (4) gives 7005 and
     * RATYPE_WEBSERVICE (3) gives 7013. Any other value, such as 8, is traced as an error and
     * gives 7000.
     */
    public static int getInfoNumber(int raType) {
        switch(raType) {
        case RATYPE_FILEWRITE:
            return 7002;
        case RATYPE_PRINT:
            return 7003;
        case RATYPE_EMAIL:
            return 7004;
        case RATYPE_WEBSERVICE:
            return 7013;
        case RATYPE_SNMP:
            return 7005;
        case RATYPE_RUNPROGRAM:
            return 7006;
        case RATYPE_WRITEPROPERTY:
            return 7007;
        case RATYPE_ALPHAPAGER:
            return 7008;
        case RATYPE_DBWRITE:
            return 7010;
        case RATYPE_POPUP:
            return 7011;
        case RATYPE_PROPSERV:
            return 7012;
        default:
            if (trace.general) trace.error("Invalid RA type: " + raType);
            return 7000;
        }
    }


    /**
     * A field without a slash names a direct child, for example "name"; one with a slash, for
     * example "parameters/name", is evaluated as a path. On CJException the error is traced and
     * the empty string is returned.
     */
    public String getString(CoreNode node, String strField) {
        String strValue = "";
        try {
            if (!strField.contains("/")) {
                strValue = node.getChild(strField).getValueString();
            } else {
                strValue = node.eval(strField);
            }
            return strValue;
        } catch (CJException ex) {
            if (trace.general) trace.error("Could not get string! Exception: " + ex);
            return strValue;
        }
    }

    /**
     * Null, empty or any letter case of "null" become "EMPTY", and every '|' becomes '_', so the
     * result never contains '|'; for example "a|b" gives "a_b".
     */
    public static String getValidString(String strField) {
        String result = (strField == null || strField.length() == 0 || strField.equalsIgnoreCase("null")) ? "EMPTY" : strField;
        return result.replace('|', '_');
    }


    /**
     * Finds the value by the same child-or-path rule as getString and parses it as a decimal int.
     * Only CJException falls back to 0, so a non-numeric value throws NumberFormatException.
     */
    public int getInt(CoreNode node, String strField) {
        try {
            String strValue;
            if (!strField.contains("/")) {
                strValue = node.getChild(strField).getValueString();
            } else {
                strValue = node.eval(strField);
            }
            return Integer.parseInt(strValue);
        } catch (CJException ex) {
            if (trace.general) trace.error("Could not get integer value! Exception: " + ex);
            return 0;
        }
    }


    /**
     * Uses the same child-or-path rule, but a path is resolved to a node so its boolean value can
     * be read; CJException gives false.
     */
    public boolean getBool(CoreNode node, String strField) {
        try {
            if (!strField.contains("/")) {
                return node.getChild(strField).asBoolean().getValue();
            } else {
                return node.evalToNode(strField).asBoolean().getValue();
            }
        } catch (CJException ex) {
            if (trace.general) trace.error("Could not get boolean value! Exception: " + ex);
            return false;
        }
    }

     /**
     * Not supported; always throws UnsupportedOperationException.
      * @param raTemplateDbid the ra template id
      * @param raType ra type
     */
    public static String formatConfigText(int raTemplateDbid, int raType)
    {
        throw new UnsupportedOperationException("not implemented");
    }

    /**
     * Deletes nodes of the given RA node that are not present in a fresh instance of its definition.
     * @param ranode the RA node to clean up
     * @return true if any node was deleted
     * @throws CoreDatabaseException
     */
    public static boolean cleanUpExtraNodes(CoreNode ranode)  throws CoreDatabaseException{
        // clone the node's definition under /tmp to compare against
        CoreNode tmpParent = ranode.getSession().getExpectedNode("/tmp");
        CoreNode sourceDef =  ranode.getCoreNodeAttribute(CoreNode.DEFINITION);
        // The clone takes the RA node's reference name, so the two trees' roots carry the same
        // name for the walk.
        CoreNode sourceDefInstance = sourceDef.clone(tmpParent, ranode.getReferenceName());
        CoreNode targetInstance = ranode;

        ComparisonWalker mywalker = new ComparisonWalker();
        // Nodes present in ranode but absent from the fresh definition instance reach
        // onlyInTarget, where they are deleted.
        CoreNodeUtility.walkTwoTrees(mywalker, sourceDefInstance, targetInstance);
        // True only if at least one deletion succeeded.
        return mywalker.wasSessionModified();
    }

    /**
     * Records whether any delete succeeded. A failed delete is logged on the session as error 1010
     * with the exception appended, and it leaves the flag unchanged.
     */
    private static class ComparisonWalker extends CoreNodeUtility.TwoTreeWalker
    {
        boolean session_modified;
        public ComparisonWalker()
        {
            session_modified = false;
        }

        public boolean wasSessionModified()
        {
            return session_modified;
        }

        @Override
        public CoreNode nodeInBoth(CoreNode srcParent, CoreNode sourceNode, CoreNode targetParent, CoreNode targetNode)
        {
            // nodes of type 503 are not compared further
            if (sourceNode.getNodeType() == 503) return null;
            return targetNode;
        }

        @Override
        public void onlyInTarget(CoreNode sourceParent, CoreNode targetParent, CoreNode targetNode)
        {
            String msg = "Node only in target: " + targetNode;
            if (trace.general) trace.info(msg);
            try
            {
                targetNode.delete();
                session_modified = true;
            }
            catch (CoreDatabaseException e)
            {
                sourceParent.getSession().logError(1010, msg + e);
            }
        }
    }

    /**
     * Replaces the default observer; processRequest, abort, abortAll and terminate report through
     * whichever observer is set when they run.
     */
    public void setStatusObserver(ServiceStatusObservable statusObserver) {
        this.statusObserver = statusObserver;
    }
}
