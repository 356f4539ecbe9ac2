/*
 * Runs property reads, writes and result handlers as tasks on one executor, which by default has a
 * single thread, so tasks run one at a time in submission order. The getAndWait, doAndWait and
 * setAndWait methods submit a task and block the caller on its future, with a timeout unless
 * developer mode is on; the execute methods submit without waiting. After close shuts the executor
 * down, the executor rejects further submissions.
 */
package com.callazo.green.addonsupport.bacnet.impl.hosted;

import com.callazo.green.addonsupport.bacnet.ReadResult;
import com.callazo.green.addonsupport.bacnet.ReadResultHandler;
import com.callazo.green.addonsupport.bacnet.api.property.CommandablePropertyWriteHandler;
import com.callazo.green.addonsupport.bacnet.api.property.PropertyReadHandler;
import com.callazo.green.addonsupport.bacnet.data.BACnetAny;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.BiConsumer;

public class HostContext implements AutoCloseable {
    private final ExecutorService executor;
    private boolean isClosed = false;
    private boolean developerMode = false;

    public HostContext() {
        this(Executors.newSingleThreadExecutor());
    }

    public HostContext(ExecutorService executor) {
        this.executor = executor;
        // Developer mode is on when the "developer" system property is set to anything other than
        // "false", such as "true".
        developerMode = !System.getProperty("developer", "false").equals("false");
    }

    public <V extends BACnetAny> V getAndWait(PropertyReadHandler<V> readHandler, long timeout, TimeUnit timeoutUnit) throws InterruptedException, ExecutionException, TimeoutException {
        if (developerMode) {
            // No timeout here, so the caller waits as long as the task runs; in the other branch a
            // TimeoutException leaves the task still running.
            return executor.submit(readHandler::read).get();
        } else {
            return executor.submit(readHandler::read).get(timeout, timeoutUnit);
        }
    }

    public <V extends BACnetAny> V doAndWait(Callable<V> doFunction, long timeout, TimeUnit timeoutUnit) throws InterruptedException, ExecutionException, TimeoutException {
        if (developerMode) {
            return executor.submit(doFunction::call).get();
        } else {
            return executor.submit(doFunction::call).get(timeout, timeoutUnit);
        }
    }

    public <V extends BACnetAny> void setAndWait(CommandablePropertyWriteHandler<V> writeHandler, V value, int priority, long timeout, TimeUnit timeoutUnit) throws InterruptedException, ExecutionException, TimeoutException {
        if (developerMode) {
            executor.submit(() -> {
                // Priority is clamped to 1 through 16, so 0 becomes 1 and 20 becomes 16.
                writeHandler.write(value,Math.min(Math.max(priority, 1), 16));
                return null;
            }).get();
        } else {
            executor.submit(() -> {
                writeHandler.write(value,Math.min(Math.max(priority, 1), 16));
                return null;
            }).get(timeout, timeoutUnit);
        }
    }

    public boolean isClosed() {
        return isClosed;
    }

    @Override
    public void close() {
        executor.shutdown();
        isClosed = true;
    }

    public <T> void executeReadResultHandler(ReadResultHandler<T> readResultHandler, ReadResult<T> result) {
        // The future is dropped, so an exception thrown by the handler is kept in it and not
        // reported.
        executor.submit(() -> {
            readResultHandler.handleDone(result);
        });
    }

    public <T, E> void executeWhenCompleteHandler(BiConsumer<? super T, ? super E> biConsumer, T result, E throwable) {
        executor.submit(() -> {
            biConsumer.accept(result, throwable);
        });
    }
}
