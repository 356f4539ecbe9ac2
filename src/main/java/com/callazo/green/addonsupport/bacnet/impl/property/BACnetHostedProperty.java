/*
 * Wraps a property's read handler and optional write handler, so that reads, writes and
 * relinquishes run through the host context and block until they finish or time out. Each call
 * first creates a class-loader switcher and callback logger for its handler, then runs the handler
 * through the host context. The switcher is closed in finally. Every failure surfaces as a
 * BACnetErrorException.
 */
package com.callazo.green.addonsupport.bacnet.impl.property;

import com.callazo.green.addonsupport.bacnet.BACnetException;
import com.callazo.green.addonsupport.bacnet.api.HostServerProvider;
import com.callazo.green.addonsupport.bacnet.api.property.CommandablePropertyWriteHandler;
import com.callazo.green.addonsupport.bacnet.api.property.PropertyReadHandler;
import com.callazo.green.addonsupport.bacnet.data.BACnetAny;
import com.callazo.green.addonsupport.bacnet.impl.BACnetExceptionFactory;
import com.callazo.green.addonsupport.bacnet.impl.Context;
import com.callazo.green.addonsupport.bacnet.impl.hosted.HostContext;
import com.callazo.green.comm.bacnet.protocol.BACnetErrorException;
import com.callazo.green.commbase.api.CommEnvironment;
import com.callazo.green.common.CJTrace;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class BACnetHostedProperty<T extends BACnetAny> {
    private static final CJTrace trace = new CJTrace(BACnetHostedProperty.class);
    /**
     * The read timeout in milliseconds, taken from the environment property api_read_timeout with
     * 2500 as the default. Writes and relinquishes wait a fixed 2500 ms instead.
     */
    public static final int CONTEXT_TIMEOUT_MILLIS = CommEnvironment.getIntProperty("api_read_timeout", 2500);
    @NotNull private final HostContext hostContext;
    @NotNull private final PropertyReadHandler<T> readHandler;
    /**
     * May be null for a read-only property. In that case, write and relinquish fail with write
     * access denied before the host context is touched.
     */
    @Nullable private final CommandablePropertyWriteHandler<T> writeHandler;

    public BACnetHostedProperty( @NotNull HostContext hostContext,
                                     final @NotNull PropertyReadHandler<T> readHandler,
                                     final @Nullable CommandablePropertyWriteHandler<T> writeHandler)  {
        this.hostContext = hostContext;
        this.readHandler = readHandler;
        this.writeHandler = writeHandler;
    }

    public T readValue() throws BACnetErrorException{
        // Created before the try block so that the finally block can close it on every path.
        HostServerProvider.SwitcherAndLogger switcherAndLoger = Context.createClassLoaderSwitcherAndCallbackLogger(readHandler, 500);

        try {
            return hostContext.getAndWait(readHandler, CONTEXT_TIMEOUT_MILLIS, TimeUnit.MILLISECONDS);
        } catch (RuntimeException | InterruptedException | ExecutionException | TimeoutException e) {
            switcherAndLoger.onError("BACnetHostedProperty readHandler '" + readHandler.toString() + "' failed: ", e);
            // The cause is checked before the exception type. An ExecutionException wrapping a
            // BACnetException from the handler is therefore converted by the factory, not reported
            // as a generic error.
            if(e.getCause() instanceof BACnetException){
                throw BACnetExceptionFactory.convertException((BACnetException) e.getCause());
            }else{
                // A TimeoutException from getAndWait, raised once CONTEXT_TIMEOUT_MILLIS has
                // elapsed, becomes a resource timeout error.
                if(e instanceof TimeoutException){
                    throw new BACnetErrorException(BACnetErrorException.ERROR_RESOURCE, BACnetErrorException.ERROR_TIMEOUT, ((TimeoutException)e).getMessage());
                }else{
                    trace.error("ReadValue failed: ", e);
                    // Only reads map an IndexOutOfBoundsException cause to an invalid-array-index
                    // error. An InterruptedException or any other failure falls through to the
                    // generic resource error.
                    if(e.getCause() instanceof IndexOutOfBoundsException){
                        throw new BACnetErrorException(BACnetErrorException.ERROR_PROPERTY, BACnetErrorException.ERROR_INVALID_ARRAY_INDEX,e.getMessage());
                    }else {
                        throw new BACnetErrorException(BACnetErrorException.ERROR_RESOURCE,BACnetErrorException.ERROR_OTHER,e.getMessage());
                    }
                }
            }
        }finally {
            // Runs on every exit path, including each of the throws above.
            switcherAndLoger.close();
        }
    }


    public void relinquishValue(final int priority) throws BACnetErrorException {

        // Checked before the switcher is created, so nothing needs closing on this path.
        if (writeHandler == null) {
            throw new BACnetErrorException(BACnetErrorException.ERROR_PROPERTY, BACnetErrorException.ERROR_WRITE_ACCESS_DENIED, "Write handler not defined");
        }
        HostServerProvider.SwitcherAndLogger switcherAndLoger = Context.createClassLoaderSwitcherAndCallbackLogger(writeHandler, 500);

        try {
            // relinquish returns nothing, so it is wrapped in a lambda that returns null.
            hostContext.doAndWait(() -> {
                writeHandler.relinquish(priority);
                return null;
            }, 2500, TimeUnit.MILLISECONDS);
        } catch (RuntimeException | InterruptedException | ExecutionException | TimeoutException e) {
            switcherAndLoger.onError("BACnetHostedProperty writeHandler '" + writeHandler.toString() + "' failed: ", e);
            if(e.getCause() instanceof BACnetException){
                throw BACnetExceptionFactory.convertException((BACnetException) e.getCause());
            }else{
                if(e instanceof TimeoutException){
                    throw new BACnetErrorException(BACnetErrorException.ERROR_RESOURCE, BACnetErrorException.ERROR_TIMEOUT, ((TimeoutException)e).getMessage());
                }else{
                    trace.error("relinquishValue failed: ", e);
                    throw new BACnetErrorException(BACnetErrorException.ERROR_RESOURCE,BACnetErrorException.ERROR_OTHER,e.getMessage());
                }
            }
        }finally {
            switcherAndLoger.close();
        }

    }

    public void writeValue(final T value, final int priority) throws BACnetErrorException{
        if (writeHandler == null) {
            throw new BACnetErrorException(BACnetErrorException.ERROR_PROPERTY, BACnetErrorException.ERROR_WRITE_ACCESS_DENIED, "Write handler not defined");
        }
        HostServerProvider.SwitcherAndLogger switcherAndLoger = Context.createClassLoaderSwitcherAndCallbackLogger(writeHandler, 500);

        try {
            // Unlike reads, an IndexOutOfBoundsException cause here ends as a generic resource
            // error.
            hostContext.setAndWait(writeHandler, value, priority, 2500, TimeUnit.MILLISECONDS);
        } catch (RuntimeException | InterruptedException | ExecutionException | TimeoutException e) {
            switcherAndLoger.onError("BACnetHostedProperty writeHandler '" + writeHandler.toString() + "' failed: ", e);
            if(e.getCause() instanceof BACnetException){
                throw BACnetExceptionFactory.convertException((BACnetException) e.getCause());
            }else{
                if(e instanceof TimeoutException){
                    throw new BACnetErrorException(BACnetErrorException.ERROR_RESOURCE, BACnetErrorException.ERROR_TIMEOUT, ((TimeoutException)e).getMessage());
                }else{
                    trace.error("writeValue failed: ", e);
                    throw new BACnetErrorException(BACnetErrorException.ERROR_RESOURCE,BACnetErrorException.ERROR_OTHER,e.getMessage());
                }
            }
        }finally {
            switcherAndLoger.close();
        }
    }

    /**
     * Equality rests on the handler pair only; the host context is ignored. Two properties with
     * the same handlers but different host contexts are therefore equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof BACnetHostedProperty)) return false;

        BACnetHostedProperty that = (BACnetHostedProperty) o;

        if (!readHandler.equals(that.readHandler)) return false;
        if (writeHandler != null ? !writeHandler.equals(that.writeHandler) : that.writeHandler != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Combines the same fields that equals compares, using 0 for a missing write handler, so
        // hash codes stay consistent with equals.
        int result = readHandler.hashCode();
        result = 31 * result + (writeHandler != null ? writeHandler.hashCode() : 0);
        return result;
    }
}
