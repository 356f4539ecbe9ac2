/*
 * Runs group retrievals on a fixed-size thread pool shared by every instance. A threader instance
 * collects the futures of the groups it dispatched: the caller dispatches all groups, then takes
 * getTaskList and waits on each future. Each task is a RetrieverCallable that calls
 * ColorPrimeRetriever.getAllColorPrimeByCacheRequestDataList for one group and reports the outcome
 * as a ColorPrimeRetrievalStatus.
 */
package com.callazo.green.core.timemachine;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJTrace;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;

import org.jetbrains.annotations.NotNull;

public class ColorPrimeThreader {
    private static final CJTrace trace = new CJTrace(ColorPrimeThreader.class);

    @NotNull
    private static ExecutorService retrieverWorker = Executors.newFixedThreadPool(TimeMachineMain.getPollingConcurrency(), new ThreadFactory() {
        public Thread newThread(Runnable r) {

            return new Thread(r, "Time Machine Field Retriever");
        }
    });

    @NotNull
    private List<Future> taskList = new ArrayList<Future>();

    protected List<Future> dispatchFutureRetrieval(List<ColorCacheDeviceRequestData> cacheRequestList) {
        // Empty lists are skipped, so an empty group gets no task and no status.
        if (cacheRequestList.size() > 0)
        {
            RetrieverCallable nextCallable = new RetrieverCallable(cacheRequestList);
            Future<ColorPrimeRetrievalStatus> nextTask = retrieverWorker.submit(nextCallable);
            // taskList is a plain ArrayList, so dispatching and reading the task list are meant to
            // happen on the calling thread only.
            taskList.add(nextTask);
            if(trace.general)
                trace.info("Dispachted worker request for groupId: [" + cacheRequestList.get(0).getGroupId() + "]");
        }
        return taskList;
    }

    @NotNull
    public List<Future> getTaskList() {
        return taskList;
    }

    public static class ColorPrimeRetrievalStatus {
        @NotNull
        protected CJException excp;
        public ColorPrimeRetrievalStatus(CJException e) { excp = e;}
    }

    public static class RetrieverCallable implements Callable<ColorPrimeRetrievalStatus> {

         @NotNull
         private List<ColorCacheDeviceRequestData> cacheRequestList;
         @NotNull
         private ColorPrimeRetrievalStatus taskStatus = new ColorPrimeRetrievalStatus(new CJException(""));
         @NotNull
         private String groupId="";


        protected RetrieverCallable(List<ColorCacheDeviceRequestData> cacheRequestList) {
            this.cacheRequestList = cacheRequestList;//list of devices sharing same requester attributes.
            if (cacheRequestList.size() > 0) {
                // The group id is taken from the first element; an empty list keeps the empty
                // string.
                this.groupId =  cacheRequestList.get(0).getGroupId();   // all members of one group have the same requester attributes.
            }
        }

        public ColorPrimeRetrievalStatus call() {
            try {
                long startTime =0;
                // startTime is set only under general tracing, and the duration is logged only
                // under the same flag, so it is never computed from zero.
                if(trace.general) {
                    startTime = System.currentTimeMillis();
                    trace.info("Starting worker Future for: [" + groupId + "], Number of color cache devices:[" + cacheRequestList.size() + "]");
                }
                ColorPrimeRetriever.getAllColorPrimeByCacheRequestDataList(cacheRequestList, TimeMachineMain.cpPollEvent.getLastPollBeginTime());
                if(trace.general)
                    trace.info("Ending worker Future for: [" + groupId + "]. Duration: [" + (System.currentTimeMillis() - startTime)+ "]");
            } catch (CJException e) {
                if(trace.on)
                trace.error("Exception getting color values from field color cache devices.", e);
                // Only CJException is caught here; other exceptions escape call and reach the
                // caller as an ExecutionException from Future.get.
                taskStatus.excp = e;
            }
            return taskStatus;
        }
    }
}
