/*
 * Loads every node under the current node, or its root-session counterpart, by recursively asking
 * each node for its children, and reports how long the walk took. With a thread count other than
 * 1, children of nodes in category 67108864 go to a fixed pool as ExplodeTreeThread tasks. All
 * other children are walked on the calling thread. The pending counter lets builtinMain wait for
 * submitted tasks before stopping the clock.
 */
package com.callazo.green.core.process.executable;

import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.process.CoreBuiltinBase;
import com.callazo.green.core.process.CoreProcInfo;
import com.callazo.green.core.process.CoreProcessInterruptException;

import java.text.DecimalFormat;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public class Explodetree extends CoreBuiltinBase
{
    public final static CoreProcInfo info = new CoreProcInfo();

    static
    {
        info.userType = CoreProcInfo.USERTYPE_DEVELOPER;
        info.helpType = CoreProcInfo.HELPTYPE_DEVELOPER;
        info.description = "Explodes a tree of nodes in the memory (be careful!).";
        info.usage = "explodetree [root] [numThreads]";

    }

    public static final CoreProcInfo getProcInfo()
    {
        return info;
    }

    private static ExecutorService es;

    /**
     * Number of walks submitted to the pool that have not yet finished.
     */
    private final AtomicInteger pending = new AtomicInteger();

    @Override
    public int builtinMain()
    {
        CoreNode node = null;
        int numThreads;

        try
        {
            // "root" must come first, with the thread count after it. A failed root-session lookup
            // ends with status 2.
            if (nextStringArgIs("root"))
                node = CoreDataSession.getRootSession().getCorrespondingCoreNode(currentNode);
            else
                node = currentNode;

            numThreads = nextIntArg(1);

            // The thread count defaults to 1, meaning a sequential walk with no pool. The pool
            // created here is shut down once the walk ends, and the timer waits for submitted tasks.
            if (numThreads != 1)
                es = Executors.newFixedThreadPool(numThreads);
            else
                es = null;

        } catch (CoreNotFoundException e)
        {
            stdout.println("Error translating currentNode to root session:  " + e.getMessage());
            return 2;
        }

        stdout.println("Pulling in all subnodes...");
        if (es != null)
            stdout.println("Using Executors: " + numThreads);
        stdout.flush();

        try
        {
            stdout.println("Please wait. Explodetree is being timed.\n");

            long startTime, endTime;
            startTime = System.currentTimeMillis();

            explodeTree(node);
            // explodeTree returns once everything it submitted is queued, and awaitPending blocks
            // until those tasks finish.
            awaitPending();

            endTime = System.currentTimeMillis();

            long elapsedTimeMillis = endTime - startTime;
            // Both divisions use whole milliseconds, so 125000 ms gives minutes 2 and seconds 125,
            // printed as "2(min) 5(sec)".
            float minutes = (float) (elapsedTimeMillis / (1000 * 60));
            float seconds = (float) (elapsedTimeMillis / (1000));
            float remainderOfSeconds = seconds - minutes * 60;

            stdout.println("Explodetree took " + new DecimalFormat("0.##").format(minutes) + "(min) " + new DecimalFormat("0.##").format(remainderOfSeconds) + "(sec)\n");

        } catch (CoreProcessInterruptException e)
        {
            stdout.println("interrupted by user.");
        } catch (Error e)
        {
            showException(e);
        } finally
        {
            if (es != null)
                es.shutdown();
        }
        return 0;
    }

    /**
     * A task increments the counter for its own subtasks before its own decrement runs, so the
     * count cannot reach zero while work remains. An interrupt restores the thread's flag and
     * stops waiting.
     */
    private void awaitPending()
    {
        synchronized (pending)
        {
            while (pending.get() > 0)
            {
                try
                {
                    pending.wait();
                } catch (InterruptedException e)
                {
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }
    }

    private void explodeTree(CoreNode node)
    {
        //Check for an interrupt.
        checkAbort();

        List children = node.getChildren();
        int n = children.size();
        for (int i = 0; i < n; i++)
        {
            //Check for an interrupt.
            checkAbort();

            // A submitted task walks that child's whole subtree and may submit further tasks for
            // deeper nodes in the same category.
            if ((es != null) && node.isInCategory(67108864))
            {
                pending.incrementAndGet();
                es.submit(new ExplodeTreeThread((CoreNode) children.get(i)));
            }
            else
                this.explodeTree((CoreNode) children.get(i));
        }
    }

    class ExplodeTreeThread implements Runnable
    {

        private CoreNode node = null;

        public ExplodeTreeThread(CoreNode c)
        {
            node = c;
        }

        public void run()
        {
            try
            {
                explodeTree(node);
            } finally
            {
                // Decrementing in finally lets a task that throws still release the waiter. Only
                // the task that brings the count to zero wakes it.
                if (pending.decrementAndGet() == 0)
                {
                    synchronized (pending)
                    {
                        pending.notifyAll();
                    }
                }
            }
        }
    }
}
