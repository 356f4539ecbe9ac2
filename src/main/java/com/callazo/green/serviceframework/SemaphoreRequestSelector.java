package com.callazo.green.serviceframework;

import com.callazo.green.common.service.CJServiceRequest;

import java.util.IdentityHashMap;
import java.util.Map;
import java.util.concurrent.Semaphore;

/**
 * Decides which queued requests may run now. Subclasses map a request to a key (findSemKey, e.g.
 * its network) and a key to a Semaphore (findSemaphore); a request whose key has a semaphore runs
 * only when it gets a permit, which it gives back when it completes. This base class maps every
 * request to no semaphore, so all requests may run.
 *
 * @param <K> the kind of key
 */
public class SemaphoreRequestSelector<K>
{
    /**
     * Permits held by running requests (requests compare by identity here).
     */
    private final Map<CJServiceRequest, Semaphore> heldPermits = new IdentityHashMap<CJServiceRequest, Semaphore>();

    /**
     * @return the key that decides which semaphore governs the request; null by default
     */
    protected K findSemKey(CJServiceRequest request)
    {
        return null;
    }

    /**
     * @return the semaphore for the key, or null when requests with that key are not limited;
     * null by default
     */
    protected Semaphore findSemaphore(K key)
    {
        return null;
    }

    private Semaphore semaphoreFor(CJServiceRequest request)
    {
        // A null key is still passed on to findSemaphore.
        K key = findSemKey(request);
        return findSemaphore(key);
    }

    /**
     * @return true when the request may run only with a permit
     */
    public boolean isPermitRequired(CJServiceRequest request)
    {
        // Only looks; no permit is taken.
        return semaphoreFor(request) != null;
    }

    /**
     * Tries to take the request's permit.
     * @return true when the request may run now (it then holds the permit until requestCompleted)
     */
    public boolean isValidRequest(CJServiceRequest request)
    {
        Semaphore semaphore = semaphoreFor(request);
        if (semaphore == null) return true;
        // Check, acquire and record happen under one lock, so one request checked twice at once
        // cannot take two permits.
        synchronized (heldPermits)
        {
            // A request that already holds its permit passes again without taking another, so
            // repeated checks do not drain the semaphore.
            if (heldPermits.containsKey(request)) return true;
            // Does not block; a request without a free permit stays queued for a later pass.
            if (!semaphore.tryAcquire()) return false;
            heldPermits.put(request, semaphore);
            return true;
        }
    }

    /**
     * Gives back the permit a request held, if any.
     */
    public void requestCompleted(CJServiceRequest request)
    {
        Semaphore semaphore;
        synchronized (heldPermits)
        {
            // Removed under the lock, released outside it; a request without a permit releases
            // nothing, so a second call is harmless.
            semaphore = heldPermits.remove(request);
        }
        if (semaphore != null) semaphore.release();
    }

    /**
     * @return the number of requests holding a permit
     */
    public int getHeldPermitCount()
    {
        synchronized (heldPermits)
        {
            return heldPermits.size();
        }
    }
}
