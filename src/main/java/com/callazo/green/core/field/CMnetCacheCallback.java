/*
 * Handles the completion of a CMnet color/prime cache read and writes the decoded values into the
 * waiting nodes. It runs in one of two modes fixed at construction: a single node, whose access
 * decides whether a color or a prime is decoded, or a batch list of access specifiers decoded
 * together by the shared CMnetCacheCoder. Batch entries the reply did not cover are re-requested
 * through the field data session as a deferred graphics-priority upload. Any failure is recorded
 * as an error on the affected node or entries before a dirty-data notification is sent.
 */
package com.callazo.green.core.field;

import com.callazo.green.comm.cmnet.protocol.CMnetBuffer;
import com.callazo.green.comm.cmnet.service.CMnetColorPrimeContainer;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.service.CJServiceCallback;
import com.callazo.green.common.service.CJServiceRequest;
import com.callazo.green.core.access.CachedCmnetAccessMethod;
import com.callazo.green.core.data.AccessSpecifier;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreNode;

import java.util.List;

public
class CMnetCacheCallback implements CJServiceCallback
{
    private final static CJTrace trace = new CJTrace(CMnetCacheCallback.class);
    /**
     * Exactly one of node and accessList is non-null, because the private constructor is reached
     * only through the two public ones, and each of them passes null for the other.
     */
    CoreNode node;
    CoreDataSession session;
    CMnetCacheCoder coder;
    List accessList;

    private CMnetCacheCallback(CoreDataSession session, CoreNode node, List accessList)
    {
        this.node = node;
        this.session = session;
        this.coder = CMnetCacheCoder.getCoder();
        this.accessList = accessList;
    }

    public CMnetCacheCallback(CoreDataSession session, CoreNode node)
    {
        this(session, node, null);
    }

    public CMnetCacheCallback(CoreDataSession session, List accessList)
    {
        this(session, null, accessList);
    }

    public void serviceCompleted(CJServiceRequest originalRequest)
    {
        if (trace.verbose) trace.info("CMnetCacheCallback result = " + originalRequest);

        try
        {
            // Health is checked before the reply is used. A ZombieException raised anywhere in
            // this block ends the callback quietly below.
            session.checkHealth();
            if (!originalRequest.failed())
            {
                CMnetColorPrimeContainer container = (CMnetColorPrimeContainer) originalRequest.getArgs();
                CMnetBuffer buffer = (CMnetBuffer) container.getBuffer();
                if (accessList == null)  // then we have an individual access to update
                {
                    if (trace.verbose) trace.info("Cache access callback for " + node.getFullPath());
                    AccessSpecifier access = node.getAccess();
                    boolean isColor = ((CachedCmnetAccessMethod) access.getAccessMethodSpec()).isColor();
                    // The timestamp is set in whole seconds before decoding, so the node is
                    // stamped even when decoding then fails and marks it with an error.
                    node.setTimestamp((int) (System.currentTimeMillis() / 1000));
                    try
                    {
                        coder.decodeCache(node, buffer, isColor);
                    }
                    catch (CJException e)
                    {
                        if (trace.general) trace.error("Cache access for " + node.getFullPath() + "had problem: ", e);
                        FieldDataSession.setErrorOnNode(node, e);
                    }
                }
                else  // we have a list of values to update
                {
                    if (trace.verbose) trace.info("Batch cache access with list of size " + accessList.size());
                    List unsatisfiedList = null;
                    try
                    {
                        unsatisfiedList = coder.decodeCacheBatch(accessList, buffer);
                        AccessSpecifier access = (AccessSpecifier) accessList.get(0);
                        // Leftover entries can be re-requested only through the session's field
                        // data session factory. Without one, the CJException below marks the
                        // leftovers with an error instead. The first entry of the original list
                        // selects the field access used for the deferred upload.
                        if ((session != null) && (session.getFieldDataSession() != null) &&
                            (session.getFieldDataSession().getFactory() != null))
                        {
                            if (!unsatisfiedList.isEmpty())
                            {
                                session.getFieldDataSession().getFactory().getFieldAccess(access).uploadCacheDeferred(new DeferredAccessGroup(unsatisfiedList)
                                        , false, false, FieldPriority.GRAPHICS.intValue());
                            }
                        }
                        else
                        {
                            throw new CJException("Session closed before entire cache list could be retrieved.");
                        }

                    }
                    catch (CJException e)
                    {
                        if (trace.general) trace.error("Cache access (batched) failed: ", e);
                        // unsatisfiedList is null only when decodeCacheBatch itself threw, and in
                        // that case the whole batch is marked.
                        if (unsatisfiedList != null)
                            FieldDataSession.setErrorOnList(unsatisfiedList, e);
                        else
                            FieldDataSession.setErrorOnList(accessList, e);
                    }
                }
            }
            else    // request failed on comm. fault
            {
                if (node != null)
                    FieldDataSession.setErrorOnNode(node, originalRequest.getResultFailure());
                else if (accessList != null)
                    FieldDataSession.setErrorOnList(accessList, originalRequest.getResultFailure());
            }
            // Reached on both the success and the comm-failure paths, so listeners see errors as
            // well as new values.
            session.doTemporaryDirtyDataNotification();
        }
        catch (CoreDataSession.ZombieException e)
        {
            // a zombie session; ignore without giving up thread
        }
        catch (RuntimeException e)
        {
            // If the session had been closed then it is "healthy" to throw an exception; that's why
            // we closed it. So we ignore the exception. If the session is still healthy then we really
            // did have a problem so just pass it on.
            if (session.isHealthy()) throw e;
            CJProduct.logFault("Ignoring exception because session has been closed..", e);
        }
    }
}
