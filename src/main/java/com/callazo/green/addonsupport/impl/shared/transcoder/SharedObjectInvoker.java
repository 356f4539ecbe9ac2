package com.callazo.green.addonsupport.impl.shared.transcoder;

import com.googlecode.transloader.InvocationDescription;
import com.googlecode.transloader.ObjectWrapper;
import com.googlecode.transloader.TransloaderException;
import com.googlecode.transloader.clone.CloningStrategy;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;
import org.jetbrains.annotations.NotNull;

/**
 * An {@link InvocationHandler} that passes method invocations on shared api objects
 * (returned by the shared api classloader) to {@link ObjectWrapper#getUnwrappedSelf()}.
 *
 * In order for this to function correctly, the classloader from the caller (add-on version)
 * and the classloader from the shared API (from which the ObjectWrapper was created) must
 * be able to load the same classes. This can be done by using a parent classloader and
 * putting these classes in this parent, or by configuring the classloaders so they can see
 * the same definition of these classes (via :::).  See
 * {@link com.callazo.green.extensionsupport.impl.classloading.AddOnClassFilter#isSharedWithAllClassLoaders(String)}
 *  for the final answer.
 */
public class SharedObjectInvoker implements InvocationHandler {

    @NotNull private final ObjectWrapper objectWrapper;
    @NotNull private final TranscoderHelper transcoderHelper;

    public SharedObjectInvoker(@NotNull ObjectWrapper objectWrapper, @NotNull TranscoderHelper transcoderHelper) {
        this.objectWrapper = objectWrapper;
        this.transcoderHelper = transcoderHelper;
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] parameters) throws Throwable {
        return invoke(new InvocationDescription(method, parameters));
    }

    private Object invoke(InvocationDescription description) throws Throwable {

        Class wrappedClass = objectWrapper.getUnwrappedSelf().getClass();

        // Call using the "real" classloader, thus the real method signature.
        ClassLoader paramLoader = wrappedClass.getClassLoader();
        // Always clones maximally, treating no class as shared between the two loaders; the helper
        // indirection only lets a different strategy be substituted.
        CloningStrategy cloner = transcoderHelper.getCloner(CloningStrategy.MAXIMAL); // Assume we don't have them shared...

        return invokeInternal(description, wrappedClass, paramLoader, cloner);
    }

    private Object invokeInternal(InvocationDescription description, Class wrappedClass, ClassLoader paramLoader, CloningStrategy cloner) {
        try {
            // Parameter types are resolved by name in the wrapped object's loader so the lookup
            // matches the real method signature rather than the caller's copies of the classes.
            Class[] parameterTypes = transcoderHelper.getClassWrapperClasses(description.getParameterTypeNames(), paramLoader);
            // Arguments are deep-cloned into the wrapped object's loader so their classes match
            // the parameter types resolved above.
            Object[] clonedParameters = (Object[]) cloner.cloneObjectUsingClassLoader(description.getParameters(), paramLoader);
            java.lang.reflect.Method method = wrappedClass.getMethod(description.getMethodName(), parameterTypes);
            return transcoderHelper.invokeMethod(method, objectWrapper.getUnwrappedSelf(), clonedParameters);
        } catch (InvocationTargetException e) {
            // The target exception is cloned back into the calling thread's context loader and
            // rethrown unwrapped, so the caller sees the original exception type. Only a failure
            // while cloning is suppressed on the wrapper and reported as a TransloaderException.
            Throwable cause;
            try {
                cause = (Throwable) cloner.cloneObjectUsingClassLoader(e.getTargetException(), Thread.currentThread().getContextClassLoader());
            } catch (Throwable throwable) {
                // Record the caught throwable on the original exception and wrap it
                transcoderHelper.addSuppressedException(e, throwable);
                // Together with the helper call above, the throwable gets added as suppressed
                // twice.
                e.addSuppressed(throwable);
                // Names the method with its parameter type names, for example
                // "getValue[java.lang.String]".
                String method = description.getMethodName() + Arrays.asList(description.getParameterTypeNames());
                throw new TransloaderException("Exception from invoking '" + method + "' on '" +
                        objectWrapper.getUnwrappedSelf() + "'.", e);
            }
            // Throw the cause so caller can do the right thing with the 'source' exception.
            throw SharedObjectInvoker.<RuntimeException>rethrow(cause);
        } catch (Exception e) {
            String method = description.getMethodName() + Arrays.asList(description.getParameterTypeNames());
            throw new TransloaderException("Exception from invoking '" + method + "' on '" +
                    objectWrapper.getUnwrappedSelf() + "'.", e);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
        throw (T) throwable;
    }

    @Override
    public String toString() {
        return ToStringBuilder.reflectionToString(this, ToStringStyle.SIMPLE_STYLE);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        SharedObjectInvoker that = (SharedObjectInvoker) o;

        if (!objectWrapper.equals(that.objectWrapper)) return false;
        return transcoderHelper.equals(that.transcoderHelper);

    }

    @Override
    public int hashCode() {
        int result = objectWrapper.hashCode();
        result = 31 * result + transcoderHelper.hashCode();
        return result;
    }
}
