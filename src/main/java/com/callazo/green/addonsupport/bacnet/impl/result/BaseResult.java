/*
 * Provides a settable result for both read and write callers, built on a FutureTask that is never
 * run and finishes only through set or setException. When the task finishes, its done hook calls
 * back into this class, which hands the value or failure to each registered handler. A handler
 * registered after completion is notified at once. Each handler is removed from the list before it
 * is called, so it runs at most once.
 */
package com.callazo.green.addonsupport.bacnet.impl.result;

import com.callazo.green.addonsupport.bacnet.BACnetException;
import com.callazo.green.addonsupport.bacnet.ReadResult;
import com.callazo.green.addonsupport.bacnet.ReadResultHandler;
import com.callazo.green.addonsupport.bacnet.WriteResult;
import com.callazo.green.addonsupport.bacnet.WriteResultHandler;
import com.callazo.green.addonsupport.bacnet.api.HostServerProvider;
import com.callazo.green.addonsupport.bacnet.impl.BACnetExceptionFactory;
import com.callazo.green.addonsupport.bacnet.impl.Context;
import com.callazo.green.commbase.api.CommException;
import com.callazo.green.common.CJTrace;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.BiConsumer;

/**
 * A base class used for implementing various public results. We use
 * {@link FutureTask} to implement most of our functionality.
 *
 * Do not use synchronized.
 * What you do instead: synchronized(doneHandlers){...}
 * Anything that manages doneHandlers must synchronize on it.
 */
public class BaseResult<P> implements ReadResult<P>, WriteResult<P>
{
    private final static CJTrace trace = new CJTrace(BaseResult.class);
    /**
     * This task is never executed, and its done hook is what drives handler notification.
     */
    private final InnerFutureTask<P> innerTask = new InnerFutureTask<>();
    /**
     * Read handlers, write handlers and BiConsumers are kept together as Object and told apart
     * with instanceof when notified.
     */
    private final java.util.List<Object> doneHandlers = new ArrayList<>();

    public boolean isDone()
    {
        return innerTask.isDone();
    }

    public void whenDone(ReadResultHandler<P> handler)
    {
        whenDoneHelper(handler);
    }

    public void whenDone(WriteResultHandler<P> handler)
    {
        whenDoneHelper(handler);
    }

    public void whenComplete(BiConsumer<? super P, ? super Throwable> handler)
    {
        whenDoneHelper(handler);
    }

    private void whenDoneHelper(Object handler)
    {
        synchronized(doneHandlers)
        {
            doneHandlers.add(handler);
        }
        // Adding the handler before checking isDone closes the race with completion. If done()
        // runs between the two steps, it takes the new handler itself, and if it ran earlier, this
        // check delivers the handler.
        if (isDone())
            notifyDoneHandler();
    }

    private void notifyDoneHandler()
    {
        List<Object> copyDoneHandlers;
        // Copying and clearing under the lock hands each handler to only one notifying thread,
        // even when completion and a late registration notify at the same moment. The handlers
        // then run outside the lock.
        synchronized(doneHandlers)
        {
            copyDoneHandlers = new ArrayList<>(doneHandlers);
            doneHandlers.clear();
        }
        for (Object handler : copyDoneHandlers)
        {
            if (handler == null)
                continue;

            // Each handler runs inside its own switcher, which is closed in the finally block even
            // when the handler throws.
            HostServerProvider.SwitcherAndLogger switcherAndLogger = Context.createClassLoaderSwitcherAndCallbackLogger(handler);
            try
            {
                if (handler instanceof ReadResultHandler)
                    ((ReadResultHandler) handler).handleDone(this);
                else if (handler instanceof WriteResultHandler)
                    ((WriteResultHandler) handler).handleDone(this);
                else if (handler instanceof BiConsumer)
                {
                    @SuppressWarnings("unchecked") BiConsumer<? super P, ? super Throwable> biConsumer = (BiConsumer<? super P, ? super Throwable>) handler;
                    try
                    {
                        // The task is already done at this point, so get does not block. A stored
                        // failure reaches the consumer as the cause of the ExecutionException, and
                        // any other Throwable, such as a cancellation, is passed on unchanged.
                        biConsumer.accept(innerTask.get(), null);
                    }
                    catch (ExecutionException e)
                    {
                        biConsumer.accept(null, e.getCause());
                    }
                    catch (Throwable e)
                    {
                        biConsumer.accept(null, e);
                    }
                }
            }
            catch (Error | Exception e)
            {
                // A failing handler is logged and swallowed, so the remaining copied handlers
                // still run.
                switcherAndLogger.onError("BaseResult's doneHandler failed: ", e);
            }
            finally
            {
                switcherAndLogger.close();
            }
        }
    }

    public P get() throws InterruptedException, BACnetException
    {
        try
        {
            return innerTask.get();
        }
        catch (ExecutionException e)
        {
            // rethrowException always throws, so this return only satisfies the compiler.
            rethrowException(e);
            return null;
        }
    }

    public P get(long timeout, TimeUnit unit) throws InterruptedException, BACnetException, TimeoutException
    {
        try
        {
            return innerTask.get(timeout, unit);
        }
        catch (ExecutionException e)
        {
            rethrowException(e);
            return null;
        }
    }

    public P check() throws InterruptedException, BACnetException
    {
        //noinspection deprecation
        return get();
    }

    public P check(long timeout, TimeUnit unit) throws InterruptedException, BACnetException, TimeoutException
    {
        //noinspection deprecation
        return get(timeout, unit);
    }

    protected void rethrowException(ExecutionException e) throws BACnetException
    {
        // BACnetException, RuntimeException and Error are rethrown unchanged. Any other cause is
        // traced and then wrapped in a RuntimeException.
        final Throwable cause = e.getCause();

        if (cause instanceof BACnetException)
            throw (BACnetException) cause;

        if (cause instanceof RuntimeException)
            throw (RuntimeException) cause;

        if (cause instanceof Error)
            throw (Error) cause;

        if (trace.on)
            trace.error("Unexpected cause of an ExecutionException", e);
        throw new RuntimeException(e.getMessage(), e);
    }

    protected void done()
    {
        notifyDoneHandler();
    }

    public void set(P p)
    {
        innerTask.set(p);
    }

    public void setException(Throwable t)
    {
        innerTask.setException(t);
    }

    /**
     * Its own P shadows the outer one, and BaseResult creates it with the same type.
     */
    private class InnerFutureTask<P> extends FutureTask<P>
    {
        private InnerFutureTask()
        {
            //noinspection unchecked
            super(new Callable()
            {
                public Object call() throws Exception
                {
                    return null;
                }
            });
        }

        @Override
        protected void done()
        {
            BaseResult.this.done();
        }

        @Override
        public void set(P p)
        {
            super.set(p);
        }

        @Override
        public void setException(Throwable t)
        {
            // A CommException is converted through BACnetExceptionFactory before it is stored, so
            // get and the handlers see the converted exception.
            if (t instanceof CommException)
                t = BACnetExceptionFactory.convertException((CommException) t);

            super.setException(t);
        }
    }
}
