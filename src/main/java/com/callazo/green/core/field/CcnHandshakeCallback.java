/*
 * Handles the reply to a CCN handshake request and decides what happens to a deferred group of
 * accesses. The reply's freshness code selects the path. A fresh reply uploads the whole group. A
 * stale reply with retries left resets the same request and schedules a timed event, which resends
 * it on a new thread. A failed, exhausted or erroring reply sets an error on every node in the
 * group. The request field is shared state: serviceCompleted sets it, and later the upload and the
 * timed resend both read it.
 */
package com.callazo.green.core.field;

import com.callazo.green.comm.bacnet.protocol.ASNBuffer;
import com.callazo.green.comm.bacnet.service.BACnetCcnHandshakeContainer;
import com.callazo.green.commbase.api.CommException;
import com.callazo.green.commbase.api.TuningProperty;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.TimedEvent;
import com.callazo.green.common.service.CJServiceCallback;
import com.callazo.green.common.service.CJServiceRequest;
import com.callazo.green.common.service.CJServiceRequestMonitor;
import com.callazo.green.core.comm.connection.ConnectionException;
import com.callazo.green.core.comm.connection.ConnectionManager;
import com.callazo.green.core.comm.connection.ConnectionSession;
import com.callazo.green.core.data.AccessSpecifier;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreNode;

import java.util.List;

public class CcnHandshakeCallback implements CJServiceCallback
{
    private static final CJTrace trace = new CJTrace(CcnHandshakeCallback.class);

    /**
     * Freshness codes as decoded from the first field of the handshake reply.
     */
    private static final int FRESH_STATE_NO = 0;
    private static final int FRESH_STATE_YES = 1;
    private static final int FRESH_STATE_FAIL = 2;
    // handshake retry configuration parameters
    private static final TuningProperty handshakeRetries = TuningProperty.createTimeout("ccn.prefresh.retries", 3); // 3 default
    private static final TuningProperty handshakeDelay = TuningProperty.createTimeout("ccn.prefresh.delay", 1); // 1 default

    private CoreNode node;
    private DeferredAccessGroup accessGroup;
    private FieldDataSession fsession;
    private CJServiceRequest request;

    public CcnHandshakeCallback(FieldDataSession session, CoreNode node, DeferredAccessGroup accessGroup)
    {
        this.node = node;
        this.fsession = session;
        this.accessGroup = accessGroup;
    }

    public void serviceCompleted(CJServiceRequest originalRequest)
    {
        if (trace.verbose) trace.info("CcnHandshakeCallback result = " + originalRequest);

        try
        {
            // Health is checked before any other work, and a ZombieException raised anywhere in
            // this block is swallowed by the handler below.
            node.getSession().checkHealth();
            // Stored so the timed resend and uploadList can reach this same request and its
            // monitor later.
            request = originalRequest;

            if(!originalRequest.failed())
            {
                BACnetCcnHandshakeContainer ptc = (BACnetCcnHandshakeContainer) originalRequest.getArgs();
                int retries = ptc.getRetryNumber();
                ASNBuffer buffer = (ASNBuffer)ptc.getBuffer();

                try
                {
                    // The fields must be decoded in this order; the cache age is read only to move
                    // past it and is discarded.
                    int fresh =  buffer.decodeEnumerated(-1); //response data field, 1-fresh, 0-stale, 2-failed
                    buffer.decodeUnsigned(-1); //response data field, age of the cache

                    // When the reply is stale and retries are left, neither an upload nor an error
                    // happens here; the group waits for the resent handshake to come back through
                    // this callback again.
                    if (fresh == FRESH_STATE_NO)
                    {
                        // With the default of 3, a retry number of 0, 1 or 2 schedules a resend,
                        // while 3 or more sets error 109 on the group.
                        if (retries < handshakeRetries.getValue())
                        {
                            ptc.resetToOriginal();
                            CJServiceRequestMonitor monitor = request.getRequestMonitor();
                            // requestAdded here pairs with the requestStarted and requestCompleted
                            // calls made in the resend thread.
                            if (monitor != null)
                                monitor.requestAdded(request);
                            CcnHandshakeRunnable.schedule(handshakeDelay.getValue());
                        }
                        else
                        {
                            CommException cj = new CommException(109, "Integrator could not get fresh value from CCN device after " + retries + " retries.");
                            setErrorOnList(accessGroup, cj);
                        }
                    }

                    if (fresh == FRESH_STATE_YES)
                    {
                        uploadList(node.getSession(), accessGroup);
                    }
                    else if (fresh == FRESH_STATE_FAIL)
                    {
                        setErrorOnList(accessGroup, new CommException(109, "Communication failed between Integrator and CCN device."));
                    }
                } catch (CJException e)
                {
                    e.printStackTrace();
                }
            }
            else
            {
                // The request's own failure becomes the error on every node of the group.
                setErrorOnList(accessGroup, originalRequest.getResultFailure());
            }

           // This runs on every outcome that reaches it, including the stale case where only a
           // resend was scheduled.
           node.getSession().doTemporaryDirtyDataNotification();
        }
        catch (CoreDataSession.ZombieException exception)
        {
            // do nothing, since its invalid
        }
        catch (RuntimeException e)
        {
            // otherwise, if we are still valid, forward the exception
            if (node.getSession().isHealthy())
                throw e;

            // the session has been closed while still waiting for a return
            CJProduct.logFault("Ignoring exception because session has been closed..", e);
        }
    }

    /**
     * Applies the same exception to the owner node of each specifier in the group.
     */
    private void setErrorOnList(DeferredAccessGroup accessGroup, CJException cj)
    {
        List<AccessSpecifier> accessSpecifierList = accessGroup.getAccessSpecifierList();
        for (AccessSpecifier accessSpecifier : accessSpecifierList)
        {
            CoreNode curNode = accessSpecifier.getOwner();
            FieldDataSession.setErrorOnNode(curNode, cj);
        }
    }

    /**
     * Uploads the whole group asynchronously at default priority, reusing the original request's
     * monitor so progress is counted in one place.
     */
    private void uploadList(CoreDataSession session, DeferredAccessGroup accessGroup) throws CJException
    {
        final FieldDataSession fds = session.getFieldDataSession();
        if (trace.detail) trace.info("Uploading list of data");

        fds.getFactory().getBACnetFieldAccess(fds)
                .uploadFileDeferred(accessGroup, false, request.getRequestMonitor(), FieldPriority.DEFAULT.intValue());
    }

    /**
     * run() only starts a new thread, so the resend does not block whoever calls run().
     */
    private TimedEvent CcnHandshakeRunnable = new TimedEvent()
    {
        final private Runnable doTheWork = new Runnable()
        {
            @Override
            public void run()
            {
                if (trace.general) trace.info("Send CCN Handshake request");
                try
                {
                    // The monitor is told the request started, and the finally block always
                    // reports it completed, even when submitting throws.
                    CJServiceRequestMonitor monitor = request.getRequestMonitor();
                    if (monitor != null)
                    {
                        monitor.requestStarted(request);
                    }
                    submitRequest();
                } catch (ConnectionException e)
                {
                    // Connection error.  Nothing we can do, so don't log fault.
                } catch (CJException e)
                {
                    CJProduct.logFault("CCN Handshake failed", e);
                } catch (CoreDataSession.ZombieException e)
                {
                    // session is no longer valid
                } finally
                {
                    CJServiceRequestMonitor monitor = request.getRequestMonitor();
                    if (monitor != null)
                    {
                        monitor.requestCompleted(request);
                    }
                }
            }
        };

        public void run()
        {
            Thread myThread = new Thread(doTheWork);
            myThread.start();
        }

        public String getName()
        {
            return "CcnHandshake";
        }
    };

    /**
     * Resends the stored request, with its same container and callback, over a connection made to
     * the node.
     */
    private void submitRequest() throws CJException
    {
        AccessSpecifier acc = accessGroup.first();

        // get connection
        ConnectionSession cs = ConnectionManager.connectTo(node);

        // get the field access
        FieldAccess fieldAccess = fsession.getFactory().getFieldAccess(acc);

        // The factory must return a CcnHandshakeFieldAccess for the group's first specifier;
        // otherwise the cast throws a ClassCastException out of the resend thread.
        CcnHandshakeFieldAccess access = (CcnHandshakeFieldAccess) fieldAccess;

        // Sent async, so commandHelper returns without queueing anything if an identical request
        // is already in the service.
        CcnHandshakeFieldAccess.commandHelper(cs.getConnection(), request, false); // throws CJException if failed
    }
}
