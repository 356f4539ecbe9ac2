package com.callazo.green.core.field.gen5;

import java.util.HashMap;
import java.util.Map;
import java.util.function.LongSupplier;

/**
 * Keeps one in-flight request per id, so duplicate lengthy requests are refused until the request
 * completes or goes stale.
 */
public class LengthyRequestCache {
    public static final LengthyRequestCache INSTANCE = new LengthyRequestCache();
    /**
     * An entry that has not been tickled for 20000 ms, 20 s, counts as abandoned.
     */
    private static final int STALENESS_IN_MS = 20000;
    private final Map<Object, RequestInfo> requestCache = new HashMap<>();
    private final LongSupplier clock;

    private LengthyRequestCache() {
        this(System::currentTimeMillis);
    }

    /**
     * The clock can be supplied so that staleness can be tested without real time passing.
     */
    LengthyRequestCache(LongSupplier clock) {
        this.clock = clock;
    }

    /**
     * A stale entry is removed here as a side effect, so the next call to startRequest can
     * proceed.
     */
    public synchronized boolean isAlreadyMakingRequest(Object requestId) {
        RequestInfo requestInfo = requestCache.get(requestId);
        if (requestInfo == null) {
            return false;
        }
        if (!requestInfo.watchdog.isStale()) {
            return true;
        }

        // Guess we didn't hear back back - reset the cache by removing an existing (stale) entry.
        requestCache.remove(requestId);
        return false;
    }

    /**
     * The entry is stored only after create() returns. If create() throws, nothing is cached. An
     * existing entry for the same id is replaced.
     */
    public synchronized void startRequest(Object requestId, RequestFactory requestFactory) throws Exception {
        WatchdogImpl watchdog = new WatchdogImpl(requestId, clock.getAsLong());
        Object request = requestFactory.create(watchdog);
        requestCache.put(requestId, new RequestInfo(watchdog, request));
    }

    /**
     * The check and the start both run under the same lock, so two callers cannot both start a
     * request for the same id.
     */
    public synchronized void startRequestIfNew(Object requestId, RequestFactory requestFactory) throws Exception {
        boolean alreadyMakingRequest = isAlreadyMakingRequest(requestId);
        if (!alreadyMakingRequest) {
            startRequest(requestId, requestFactory);
        }
    }

    private synchronized void removeRequest(Object requestId) {
        requestCache.remove(requestId);
    }

    public interface RequestFactory {
        Object create(Watchdog watchdog) throws Exception;
    }

    public interface Watchdog {
        /**
         * The client should await some sort of a response after making the request - the call to requestComplete().
         * However, sometimes things go bad and we end up not getting one. To prevent this entry from existing forever
         * (and causing future requests to be denied), the client (or a Watchdog thread if one is wired up to call here)
         * should call tickle() periodically to indicate that the request is still viable.
         */
        void tickle();

        /**
         * Call this to let this cache entry know that the request has finished. The request may have failed or succeeded
         * but regardless of the final disposition, calling here will cause this entry to be removed from the cache.
         */
        void requestComplete();
    }

    /**
     * Reads the outer cache's clock, so tickle and staleness use the same time source as the
     * creation time.
     */
    private class WatchdogImpl implements Watchdog {
        private final Object requestId;
        private long lastTickle = 0;

        public WatchdogImpl(Object requestId, long clock) {
            this.requestId = requestId;
            this.lastTickle = clock;
        }

        public void tickle() {
            this.lastTickle = clock.getAsLong();
        }

        public boolean isStale() {
            long time = clock.getAsLong();
            // Example: last tickle at 1000 ms and now at 21000 ms gives a difference of 20000,
            // which is stale because the comparison uses >=.
            return time - lastTickle >= STALENESS_IN_MS;
        }

        public void requestComplete() {
            removeRequest(requestId);
        }
    }

    private static class RequestInfo {
        private final WatchdogImpl watchdog;
        private final Object request;

        public RequestInfo(WatchdogImpl watchdog, Object request) {
            this.watchdog = watchdog;
            this.request = request;
        }
    }
}
