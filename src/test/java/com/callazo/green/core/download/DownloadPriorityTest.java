/*
 * Builds a queue of pending download tasks numbered from 1 in list order. It moves tasks before or
 * after another one with NetworkTaskPriorityStrategyImpl, checking the new order, the new numbers
 * and which tasks are reported changed. An anchor that is itself being moved, or that is not
 * queued, must throw CJException and leave the queue unchanged.
 */
package com.callazo.green.core.download;

import com.callazo.green.common.CJException;
import com.callazo.green.core.download.api.NetworkTaskId;
import com.callazo.green.core.download.api.NetworkWaitState;
import com.callazo.green.core.download.impl.NetworkTaskPriorityStrategyImpl;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.*;

/** Pending device downloads are moved before or after another one and renumbered, as the queue does. */
class DownloadPriorityTest
{
    private static List<DownloadServiceWorkerFutureTask> queue(String... paths)
    {
        List<DownloadServiceWorkerFutureTask> list = new ArrayList<>();
        int pri = 1;
        for (String p : paths)
        {
            NetworkServiceRequest r = new NetworkServiceRequest(new NetworkTaskId(p),
                    new DownloadTaskContainer(p, new DownloadTaskMasker(), null), NetworkWaitState.pending, p, pri);
            // Given the same number as the constructor, then pri advances, so paths a, b and c get
            // 1, 2 and 3.
            r.setPriority(pri++);
            list.add(new DownloadServiceWorkerFutureTask(r, "ParDownloadService"));
        }
        return list;
    }

    private static List<String> order(List<DownloadServiceWorkerFutureTask> list)
    {
        // Renders each task as path=priority, such as "a=1", so order and numbering are checked
        // together.
        return list.stream().map(t -> t.getId().getPath() + "=" + t.getPriority()).collect(Collectors.toList());
    }

    private static List<NetworkTaskId> ids(String... paths)
    {
        List<NetworkTaskId> l = new ArrayList<>();
        for (String p : paths)
            l.add(new NetworkTaskId(p));
        return l;
    }

    @Test
    void movedTasksKeepTheirOrderAndOnlyChangedOnesAreReported() throws Exception
    {
        NetworkTaskPriorityStrategyImpl<DownloadServiceWorkerFutureTask> s = new NetworkTaskPriorityStrategyImpl<>();
        List<DownloadServiceWorkerFutureTask> q = queue("a", "b", "c", "d", "e");

        // d and e move before b in their own order, and the tasks after them are renumbered.
        Collection<DownloadServiceWorkerFutureTask> changed = s.reprioritizeBefore(ids("d", "e"), new NetworkTaskId("b"), q);
        assertEquals(List.of("a=1", "d=2", "e=3", "b=4", "c=5"), order(q));
        // b went from 2 to 4, c from 3 to 5, d from 4 to 2 and e from 5 to 3, so four tasks
        // changed.
        assertEquals(4, changed.size());                       // "a" kept its place

        // a moves after c, and the others move up one place: d=1, e=2, b=3, c=4, a=5.
        s.reprioritizeAfter(ids("a", "zzz"), new NetworkTaskId("c"), q);   // unknown ids are skipped
        assertEquals(List.of("d=1", "e=2", "b=3", "c=4", "a=5"), order(q));
    }

    @Test
    void anchorMustBeQueuedAndNotMoved()
    {
        NetworkTaskPriorityStrategyImpl<DownloadServiceWorkerFutureTask> s = new NetworkTaskPriorityStrategyImpl<>();
        List<DownloadServiceWorkerFutureTask> q = queue("a", "b");
        // b is both moved and the anchor, which throws.
        assertThrows(CJException.class, () -> s.reprioritizeAfter(ids("a", "b"), new NetworkTaskId("b"), q));
        // x is not queued, which throws.
        assertThrows(CJException.class, () -> s.reprioritizeAfter(ids("a"), new NetworkTaskId("x"), q));
        // Neither failed call renumbered the queue.
        assertEquals(List.of("a=1", "b=2"), order(q));
    }
}
