package com.callazo.green.ccn.discovery;

import com.callazo.green.ccn.CcnNetwork;
import com.callazo.green.ccn.discovery.notification.CcnDiscoverySkipper;
import com.callazo.green.ccn.discovery.notification.StandardCcnDiscoveryObserver;
import com.callazo.green.ccn.discovery.notification.StandardCcnTableDiscoveryObserver;
import com.callazo.green.comm.ccn.CcnTableDiscoveryObserver;
import com.callazo.green.common.CJRuntimeException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.core.ccn.exceptions.CcnOperationCancelledException;
import com.callazo.green.core.data.AuditLog;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.ui.UserSession;
import com.callazo.green.core.utility.PrefixedTraceFacade;
import com.callazo.green.core.utility.TimestampData;

import java.util.List;
import java.util.Stack;

import org.jetbrains.annotations.NotNull;

/**
 * A bean holding needed parameters during the discovery process. Most importantly, it holds
 * the CCN network being discovered and a session used to access the database.
 */
public class CvuDiscoveryContext {
    private static final String DEFAULT_GEO_LOCATION = "$geo";
    private static final CJTrace trace = new CJTrace(CvuDiscoveryContext.class);

    @NotNull
    private CcnDiscoveryObserver observer = new StandardCcnDiscoveryObserver();
    @NotNull
    private CcnTableDiscoveryObserver tableObserver = new StandardCcnTableDiscoveryObserver();
    @NotNull
    private CcnDiscoverySkipper skipper = new CcnDiscoverySkipper();
    private final String geoLocation;
    private final PrefixedTraceFacade tracer;
    private final String operatorName;
    private final CcnNetwork ccnNetwork;
    private ThreadLocal<CoreDataSession> sessionTLS;
    /**
     * Each thread gets its own timing stack, so begin/end pairs must be made on the same thread; a
     * pair split across threads pops from the wrong stack.
     */
    private ThreadLocal<Stack<TimestampData>> perfDataTLS = new ThreadLocal<Stack<TimestampData>>() {
        @Override
        protected Stack<TimestampData> initialValue() {
            return new Stack<TimestampData>();
        }
    };

    /**
     * Constructs a CvuDiscoveryContext object.
     * @param ccnNetwork the network we're discovering devices on.
     * @param userSession The session of the operator who initiated the discovery.
     * @param sessionTLS A thread local holding the datasession used by this bean.
     *
     * @throws CoreNotFoundException if the CcnNetwork refers to a CoreNetwork that is now deleted.
     */
    public CvuDiscoveryContext(CcnNetwork ccnNetwork, UserSession userSession, ThreadLocal<CoreDataSession> sessionTLS) throws CoreNotFoundException {
        this(ccnNetwork, userSession, sessionTLS, DEFAULT_GEO_LOCATION);
    }

    /**
     * Constructs a CvuDiscoveryContext object, but in this case, manually specifies
     * the value of $geo.
     * @param ccnNetwork the network we're discovering devices on.
     * @param userSession The session of the operator who initiated the discovery.
     * @param sessionTLS A thread local holding the datasession used by this bean.
     * @param geoLocation The fully qualified name (no root) of the entity to use as $geo. Can be the empty string (meaning 'current')
     *
     * @throws CoreNotFoundException if the CcnNetwork refers to a CoreNetwork that is now deleted.
     */
    public CvuDiscoveryContext(CcnNetwork ccnNetwork, UserSession userSession, ThreadLocal<CoreDataSession> sessionTLS, String geoLocation) throws CoreNotFoundException {
        // The network is kept as given and re-bound to the current thread's session on every
        // getCcnNetwork call, never cached against one session.
        this.ccnNetwork = ccnNetwork;
        this.sessionTLS = sessionTLS;
        operatorName = userSession.getOperator().getDisplayName();
        tracer = new PrefixedTraceFacade(operatorName + ":" + ccnNetwork.getCcnConnection().getIpAddress(), trace);
        this.geoLocation = geoLocation;
    }

    /**
     * Returns the network translated into this thread's session. A deleted backing node becomes an
     * unchecked CJRuntimeException, so callers need not declare CoreNotFoundException.
     */
    public CcnNetwork getCcnNetwork() {
        try {
            return ccnNetwork.translate(sessionTLS.get());
        } catch (CoreNotFoundException e) {
            throw new CJRuntimeException("The node used by the CCN network object was deleted");
        }
    }

    public AuditLog getAuditLog() {
        return getSession().getAuditLog();
    }

    public void traceError(String errorDetail, Throwable e) {
        tracer.traceError(errorDetail, e);
    }

    public void traceDetail(String info) {
        tracer.traceDetail(info);
    }

    public void traceDetail(String info, Throwable e) {
        tracer.traceDetail(info, e);
    }

    public void traceInfo(String message, boolean omitPrepend) {
        tracer.traceInfo(message, omitPrepend);
    }

    /**
     * Timestamps nest: each begin pushes onto this thread's stack and must be matched by an
     * endTimestamp with the same id, innermost first.
     */
    public void beginTimestamp(String id, String msg) {
        TimestampData myData = new TimestampData(id, msg);
        perfDataTLS.get().push(myData);
    }

    /**
     * Pops entries until one matches the id, logging "Failed to complete operation" for each
     * unmatched inner entry. If the stack is empty, or empties without a match, pop throws
     * EmptyStackException.
     */
    public void endTimestamp(String id) {
        Stack<TimestampData> performanceData = perfDataTLS.get();
        TimestampData myData = performanceData.pop();
        // Indent is three spaces per still-open outer timestamp, e.g. two enclosing timings give
        // six spaces before the elapsed time.
        String indent = buildIndent(performanceData.size() * 3);
        if(id.equals(myData.getId())) {
            tracer.traceInfo(indent + (System.currentTimeMillis()-myData.getStartTime()) + "ms " + myData.getMsg(), true);
        }
        else {
            tracer.traceInfo("Failed to complete operation " + myData.getId(), true);
            if(!performanceData.empty()) {
                // Recurses only while entries remain, so an id that was never begun unwinds the
                // whole stack.
                endTimestamp(id);
            }
        }
    }

    private String buildIndent(int size) {
        StringBuilder sb = new StringBuilder();
        for(int i = 0; i < size; i++) {
            sb.append(" ");
        }
        return sb.toString();
    }

    /**
     * This method will check if the current operation has been cancelled. If so,
     * it will throw and exception which should bubble up quickly and cause any
     * current operation to stop what it's doing.
     *
     * @throws com.callazo.green.core.ccn.exceptions.CcnOperationCancelledException if the operation was cancelled in the UI.
     */
    public void checkCancelled() throws CcnOperationCancelledException {
        // The skipper may be replaced through setSkipper; the check always reads the current one.
        if(skipper.hasCancelled()) {
            throw new CcnOperationCancelledException("Discovery has been cancelled by operator " + operatorName);
        }
    }

    DiscoveredDeviceFactory discoveredDeviceFactory = new DiscoveredDeviceFactory();

    public void updateObserver(List<CoreEquipmentNode> eqs, CcnDeviceInfo device, CcnDiscoveredState beanState) {

        // For all equipment nodes that were found for this device, process
        // the information on this CCN device.
        for(CoreEquipmentNode eqNode : eqs) {
            update(eqNode, device, beanState);
        }
    }

    /**
     * Package-private seam for building a bean; the given state overrides any state the factory
     * set.
     */
    CcnDiscoveredDevice createBean(CoreEquipmentNode eqNode, CcnDeviceInfo device, CcnDiscoveredState beanState) {
        CcnDiscoveredDevice bean = discoveredDeviceFactory.createForCcnDevice(device, eqNode);
        bean.setState(beanState);
        return bean;
    }

    /**
     * Builds a fresh bean per call and passes it to whichever observer is current, so beans are
     * not shared between notifications.
     */
    public void update(CoreEquipmentNode eqNode, CcnDeviceInfo device, CcnDiscoveredState beanState ) {
        CcnDiscoveredDevice bean = createBean(eqNode, device, beanState);

        // Notify the observer about this bean.
        getObserver().update(bean);
    }

    public CoreDataSession getSession() {
        return sessionTLS.get();
    }

    /**
     * Closes the underlying session and removes the session from
     * its thread-local storage pool.
     */
    public void resetSession() {
        // Fails with NullPointerException if this thread has no session. Closing comes before
        // remove so the closed session is not left for later get calls on this thread.
        sessionTLS.get().close();
        sessionTLS.remove();
    }

    public PrefixedTraceFacade getTracer() {
        return tracer;
    }

    /**
     * Returns the value of $geo, the location object use for filtering purposes.
     * @return The fully qualified name of the object to use as $geo. Empty string mean "current".
     */
    public String getGeoLocation() {
        return geoLocation;
    }

    public void setObserver(@NotNull CcnDiscoveryObserver observer) {
        this.observer = observer;
    }

    @NotNull
    public CcnDiscoveryObserver getObserver() {
        return observer;
    }

    public void setTableObserver(@NotNull CcnTableDiscoveryObserver tableObserver) {
        this.tableObserver = tableObserver;
    }

    @NotNull
    public CcnTableDiscoveryObserver getTableObserver() {
        return tableObserver;
    }

    public void setSkipper(@NotNull CcnDiscoverySkipper skipper) {
        this.skipper = skipper;
    }

    @NotNull
    public CcnDiscoverySkipper getSkipper() {
        return skipper;
    }

}
