/*
 * Exercises the service framework end to end. A ServiceFactory subclass supplies a processor and a
 * request selector, ServiceManager registers and starts the named service, and requests arrive
 * through the asynchronous queue or a blocking synchronous call. The tests check results,
 * one-at-a-time execution under a single-permit semaphore, and statistics before and after
 * stopping. They also check that a selector failure drops only its own request, and how a
 * processor's checked or unchecked failure reaches the caller and the request's callback. Each
 * test stops its service in a finally block so the name is free for later tests.
 */
package com.callazo.green.serviceframework;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJNamedIntValue;
import com.callazo.green.common.service.CJServiceRequest;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Job 15: a named background service made from a ServiceFactory, fed through its queue, with
 * statistics, a request selector limiting concurrency and a processor failure reaching the caller.
 */
class ServiceManagerTest {

    /** Upper-cases the request's args; "fail" makes it throw. Records the peak concurrency. */
    static class UpperProcessor implements RequestProcessor<CJServiceRequest> {
        /**
         * Counts processRequest calls in progress; it is raised on entry and lowered in finally,
         * so a throw still lowers it.
         */
        final AtomicInteger running = new AtomicInteger();
        /**
         * Holds the highest value running ever reached; if two calls overlap, running goes 1 then
         * 2 and peak ends at 2.
         */
        final AtomicInteger peak = new AtomicInteger();

        public void initialize() { }
        public void terminate() { }
        public void setStatusObserver(ServiceStatusObservable statusObserver) { }
        public String getDiagnosticInfo() { return "upper"; }

        public int processRequest(CJServiceRequest request) throws CJException {
            // accumulateAndGet with Math::max keeps the larger of the old peak and the new count
            // in one atomic step, so concurrent calls cannot lose an update.
            peak.accumulateAndGet(running.incrementAndGet(), Math::max);
            try {
                // The 20 ms pause keeps each call open long enough for any overlapping call to
                // raise the peak.
                Thread.sleep(20);
                if ("fail".equals(request.getArgs()))
                    throw new CJException("cannot process");
                // The args are cast to String, so every request sent to this processor must carry
                // a String.
                request.setResults(((String) request.getArgs()).toUpperCase());
                return 0;
            } catch (InterruptedException e) {
                throw new CJException("interrupted", e);
            } finally {
                running.decrementAndGet();
            }
        }
    }

    /** Every request shares one semaphore with a single permit. */
    static class OneAtATime extends SemaphoreRequestSelector<String> {
        private final Semaphore semaphore = new Semaphore(1);
        /**
         * Every request maps to one key and one single-permit semaphore, so at most one is
         * processed at a time.
         */
        protected String findSemKey(CJServiceRequest request) { return "all"; }
        protected Semaphore findSemaphore(String key) { return semaphore; }
    }

    @Test
    void namedServiceProcessesQueuedRequests() throws Exception {
        UpperProcessor processor = new UpperProcessor();
        ServiceFactory factory = new ServiceFactory("upper-test", 4) {
            public RequestProcessor createRequestProcessor() { return processor; }
            public SemaphoreRequestSelector createRequestSelector() { return new OneAtATime(); }
        };
        // addService both registers the service under the factory's name and starts it, as the
        // lookup and running checks below show.
        Service service = ServiceManager.addService(factory);
        try {
            assertSame(service, ServiceManager.lookup("upper-test"));
            assertTrue(ServiceManager.isServiceRunning("upper-test"));

            CJServiceRequest[] requests = new CJServiceRequest[6];
            for (int i = 0; i < requests.length; i++) {
                requests[i] = new CJServiceRequest(1, 1, "req" + i, null);
                service.putAsyncRequest(requests[i]);
            }
            CJServiceRequest sync = new CJServiceRequest(1, 1, "abc", null);
            // Sent after six queued requests; the call blocks until this request is done or the
            // timeout passes.
            service.doSyncRequest(sync, new CJNamedIntValue("timeout", 10000));
            assertEquals("ABC", sync.getResults());
            for (CJServiceRequest r : requests)
                assertTrue(r.waitForFinish(5000));
            assertEquals("REQ5", requests[5].getResults());
            // Six queued requests plus one synchronous call ran here, and a peak of 1 shows that
            // no two of them were processed at once.
            assertEquals(1, processor.peak.get(), "the selector lets one request run at a time");

            CJServiceRequest failing = new CJServiceRequest(1, 1, "fail", null);
            CJException e = assertThrows(CJException.class,
                    () -> service.doSyncRequest(failing, new CJNamedIntValue("timeout", 10000)));
            assertEquals("cannot process", e.getMessage());

            // a request's end is counted after its caller is woken
            Statistics stats = service.getStatistics();
            // Polls every 20 ms for up to 5 seconds until the failure is counted.
            for (long end = System.currentTimeMillis() + 5000; stats.getNumberRequestsFailed() == 0 && System.currentTimeMillis() < end; Thread.sleep(20))
                stats = service.getStatistics();
            // Six asynchronous, one synchronous and one failing request make eight submitted.
            assertEquals(8, stats.getNumberRequestsSubmitted());
            assertEquals(1, stats.getNumberRequestsFailed());
        } finally {
            ServiceManager.stop("upper-test");
        }
        assertNull(ServiceManager.lookup("upper-test"));
        assertEquals(ServiceState.STOPPED, service.getState().get());
        // The statistics stay readable by name after stop, even though lookup no longer finds the
        // service.
        assertEquals(8, ServiceManager.getShutdownStatisticsForService("upper-test").getNumberRequestsSubmitted());
    }

    /** A request whose selector key cannot be found is dropped; the dispatcher serves the next one. */
    @Test
    void dispatcherServesRequestsAfterASelectorFailure() throws Exception {
        ServiceFactory factory = new ServiceFactory("upper-nokey", 2) {
            public RequestProcessor createRequestProcessor() { return new UpperProcessor(); }
            public SemaphoreRequestSelector createRequestSelector() {
                return new SemaphoreRequestSelector<String>() {
                    protected String findSemKey(CJServiceRequest request) {
                        if ("nokey".equals(request.getArgs()))
                            throw new IllegalStateException("no key for the request");
                        // Every other request gets a null key from this selector, and the test
                        // expects such a request to be processed normally.
                        return null;
                    }
                };
            }
        };
        Service service = ServiceManager.addService(factory);
        try {
            service.putAsyncRequest(new CJServiceRequest(1, 1, "nokey", null));
            CJServiceRequest next = new CJServiceRequest(1, 1, "abc", null);
            // This call completes only if the dispatcher went on after the "nokey" request threw
            // in the selector.
            service.doSyncRequest(next, new CJNamedIntValue("timeout", 5000));
            assertEquals("ABC", next.getResults());
        } finally {
            ServiceManager.stop("upper-nokey");
        }
    }

    /** A processor's unchecked failure finishes the request once, with the failure already set. */
    @Test
    void uncheckedProcessorFailureCallsBackOnceAsFailed() throws Exception {
        ServiceFactory factory = new ServiceFactory("upper-crash", 2) {
            public RequestProcessor createRequestProcessor() {
                return new UpperProcessor() {
                    public int processRequest(CJServiceRequest request) throws CJException {
                        // Throws an unchecked exception, unlike the CJException of UpperProcessor;
                        // the caller still receives a CJException below.
                        throw new IllegalStateException("crashed");
                    }
                };
            }
        };
        Service service = ServiceManager.addService(factory);
        try {
            List<Boolean> failedAtCallback = new CopyOnWriteArrayList<>();
            // The fourth constructor argument is a callback run with the finished request; it
            // records whether the request counted as failed at that moment.
            CJServiceRequest crash = new CJServiceRequest(1, 1, "x", r -> failedAtCallback.add(r.failed()));
            assertThrows(CJException.class, () -> service.doSyncRequest(crash, new CJNamedIntValue("timeout", 5000)));
            // the caller is woken before the callback runs
            for (long end = System.currentTimeMillis() + 5000; failedAtCallback.isEmpty() && System.currentTimeMillis() < end; )
                Thread.sleep(10);
            // Exactly one entry, true: the callback ran once and saw the failure already set.
            assertEquals(List.of(true), failedAtCallback);
        } finally {
            ServiceManager.stop("upper-crash");
        }
    }
}
