/*
 * Runs a batch of file-segment uploads or downloads in parallel on a cached thread pool shared by
 * all instances, and lets the caller block until every segment is accounted for. submit stores the
 * request list and schedules this same Runnable once per request. Each run takes one request from
 * the shared list, reads or writes that segment through the client thread, and records the
 * request, with any exception, in the result list. A caller should call submit, then
 * waitForSegmentResponses, and only then read isEndOfFile and the exception getters, since those
 * scan the result list.
 */
package com.callazo.green.comm.bacnet.service;

import com.callazo.green.comm.bacnet.protocol.ASNBuffer;
import com.callazo.green.commbase.Buffer;
import com.callazo.green.commbase.api.CommException;
import com.callazo.green.common.CJTrace;

import java.util.LinkedList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * BACnetFileTorrent is a thread manager utility class to manage an ExecutorService
 * thread pool executor.  It takes a LinkedList of segment requests, processes each
 * on a pool thread and lets the caller wait until every segment has been handled.
 */
public class BACnetFileTorrent implements Runnable {

    private static final CJTrace trace = new CJTrace(BACnetFileTorrent.class);
    private static ExecutorService threadPool;
    private LinkedList<BACnetFileSegmentRequestResponse> segmentRequestList;
    private LinkedList<BACnetFileSegmentRequestResponse> segmentResultList;

    private LinkedList<BACnetFileSegmentRequestResponse> segmentProcessList;
    private int requestCount;
    private BACnetClientThread bacnetClient;
    private boolean endOfFile;
    private int    numConcurrentRequests;

    public BACnetFileTorrent(BACnetClientThread bacnetClient) {
        // Locking on the class object lets concurrent constructors create the static pool only
        // once.
        synchronized(BACnetFileTorrent.class){
            if(threadPool == null) {
                threadPool = Executors.newCachedThreadPool();
            }
        }

        this.segmentResultList = new LinkedList<BACnetFileSegmentRequestResponse>();
        this.bacnetClient = bacnetClient;
    }

    public void run() {

        BACnetFileSegmentRequestResponse nextRequest = null;
        try {
            synchronized (segmentRequestList) {
                // The lock serializes removal so two pool threads never take the same request;
                // submit schedules one run per request, so each run takes one.
                nextRequest = segmentRequestList.remove();
                // if no more requests to process -- exit, cleanup, synchronize with consumer
                if (nextRequest == null) {
                    return;
                }
            }

            BACnetFileContainer bfc = nextRequest.getBfc();

            switch (nextRequest.getOperation()) {
                case upload:
                    if (trace.general)
                        trace.info("processUploadFileValue: To read: size=" + nextRequest.getSegmentSize() +
                                                " offset=" + nextRequest.getOffset() + " thread=" + Thread.currentThread().getName());
                    ASNBuffer segmentBuffer = bacnetClient.baseReadSegment(nextRequest.getBfc(), nextRequest.getOffset(),
                            nextRequest.getSegmentSize(), nextRequest.getSegmentStart());
                    // A true result from processSegment marks the end of the file. Nothing here
                    // clears the flag, so it stays true for later batches on this instance.
                    if (bacnetClient.processSegment(segmentBuffer, bfc, nextRequest.getOffset(),
                                                                              nextRequest.getSegmentSize(), nextRequest.getSegmentStart())){
                        this.endOfFile = true;
                    }


                    if (trace.verbose)
                        trace.info("processUploadFileValue: ProcessSegment completed. thread=" + Thread.currentThread().getName());
                    break;
                case download:
                    String baseMsg;
                    if (trace.general)
                        trace.info("processDownloadFileValue: To write: size=" + nextRequest.getSegmentSize() +
                                                                              " write to offset=" + nextRequest.getOffset()
                                                                              + " Read from start=" + nextRequest.getSegmentStart() +
                                                                              " thread=" + Thread.currentThread().getName());
                    Buffer buffer = bfc.getBuffer();
                    int maxSegSize = bfc.getMaxSegmentSize();
                    // A negative value triggers a lookup of the path's maximum APDU for the
                    // device, which is then stored on the container.
                    if (maxSegSize < 0) {
                        maxSegSize = bacnetClient.getHelper().determinePathMaxAPDU(bfc.getDevid(), false).getMaxAPDU();
                        bfc.setMaxAPDUSize(maxSegSize);
                    }

                    Buffer partBuffer = new ASNBuffer(bfc.getMaxSegmentSize());
                    try {
                        // Copies the segment's bytes, taken from segmentStart in the container's
                        // whole buffer, into a new buffer that writeSegment sends to file offset
                        // getOffset().
                        partBuffer.writeBytes(buffer.readBytes(nextRequest.getSegmentSize(),
                                nextRequest.getSegmentStart()), 0, nextRequest.getSegmentSize());
                    } catch (CommException e) {
                        baseMsg = "Can't create partial buffer to write: (" +
                                  bfc.whoIs() + ") ";
                        bacnetClient.standardExceptionProcess(baseMsg, e, true);
                        // The failure is logged through the client and rethrown so the outer catch
                        // records it on the request.
                        throw e;
                    }

                    bacnetClient.writeSegment(bfc, nextRequest.getOffset(), partBuffer);

                    // if session timer is active, reset it
                    if (bfc.getConnectSession() != null) {
                        // Restarts the session timer after each written segment.
                        bfc.getConnectSession().reset();
                    }

                    break;
            }

        } catch (CommException e) {
            nextRequest.setCommExcp(e);
        } catch (RuntimeException rt) {
            nextRequest.setRtExcp(rt);
        }
        finally {
            // This runs even when the segment failed, so a failed segment still counts toward
            // requestCount; notifyAll wakes waitForSegmentResponses to recheck the count.
            synchronized (segmentResultList) {
                segmentResultList.add(nextRequest);
                segmentResultList.notifyAll();
            }

        }
    }

    public void submit(LinkedList<BACnetFileSegmentRequestResponse> segmentResponses){
        segmentRequestList = segmentResponses;
        // Clearing the results first keeps the exceptions and counts of an earlier batch out of
        // this one.
        segmentResultList.clear();
        requestCount = segmentResponses.size();
        for(int i=0; i< requestCount; i++){
            threadPool.execute(this);
        }
    }

    public void waitForSegmentResponses(){
        synchronized (segmentResultList){
            // Loops because wait can return spuriously or on interruption, and the interruption is
            // swallowed. With a request count of zero the method returns at once.
            while (segmentResultList.size() < requestCount){
                try {
                    segmentResultList.wait();
                } catch (InterruptedException ignored) {
                }
            }
        }
    }

    public boolean isEndOfFile(){
        return this.endOfFile;
    }

    public CommException getCommException(){
        // Returns the first recorded communication failure in completion order, or null if no
        // segment recorded one; getRtException works the same way for runtime exceptions.
        for(BACnetFileSegmentRequestResponse sr: segmentResultList){
            if(sr.getCommExcp() != null)
                return sr.getCommExcp();
        }
        return null;
    }

    public RuntimeException getRtException(){
        for(BACnetFileSegmentRequestResponse sr: segmentResultList){
            if(sr.getRtExcp() != null)
                return sr.getRtExcp();
        }
        return null;
    }
}
