/*
 * Wraps another read result so that its completion callbacks are run through a HostContext. isDone
 * and both get methods pass straight to the wrapped result and block on the caller's own thread.
 */
package com.callazo.green.addonsupport.bacnet.impl.result;

import com.callazo.green.addonsupport.bacnet.BACnetException;
import com.callazo.green.addonsupport.bacnet.ReadResult;
import com.callazo.green.addonsupport.bacnet.ReadResultHandler;
import com.callazo.green.addonsupport.bacnet.impl.hosted.HostContext;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.BiConsumer;

public class HostContextReadResult<T> implements ReadResult<T>
{
    private final HostContext hostContext;
    private final ReadResult<T> innerReadResult;

    public HostContextReadResult(HostContext hostContext, ReadResult<T> innerReadResult)
    {
        this.hostContext = hostContext;
        this.innerReadResult = innerReadResult;
    }

    @Override
    public boolean isDone()
    {
        return innerReadResult.isDone();
    }

    @Override
    public void whenDone(final ReadResultHandler<T> readResultHandler)
    {
        // The handler receives the wrapped result rather than this wrapper, and the host context
        // decides how the handler is invoked.
        innerReadResult.whenDone(result -> hostContext.executeReadResultHandler(readResultHandler, result));
    }

    @Override
    public void whenComplete(final BiConsumer<? super T, ? super Throwable> biConsumer)
    {
        // The value and the failure are forwarded unchanged, and only the invocation of the
        // consumer is handed to the host context.
        innerReadResult.whenComplete((result, throwable) -> hostContext.executeWhenCompleteHandler(biConsumer, result, throwable));
    }

    @Override
    public T get() throws InterruptedException, BACnetException
    {
        return innerReadResult.get();
    }

    @Override
    public T get(long l, TimeUnit timeUnit) throws InterruptedException, BACnetException, TimeoutException
    {
        return innerReadResult.get(l, timeUnit);
    }
}
