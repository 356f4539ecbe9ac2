package com.callazo.green.addonsupport.access.location.impl.virtual.aspect.transloader;

import com.callazo.green.addonsupport.impl.shared.transcoder.ObjectUnwrapper;
import com.googlecode.transloader.ObjectWrapper;
import com.googlecode.transloader.Transloader;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Makes objects from an add-on class loader usable where a class of another class loader is
 * expected: objects that are already instances of the class are returned as they are, others are
 * wrapped and given back as a proxy of the expected interface.
 */
public class ClassloaderTransloader<T> {
    @NotNull
    private final Transloader transloader;
    @NotNull
    private final ObjectUnwrapper<T> objectUnwrapper;
    @NotNull
    private final ClassLoaderComparator classLoaderComparator;

    public ClassloaderTransloader(@NotNull Transloader transloader, @NotNull ObjectUnwrapper<T> objectUnwrapper,
                                  @NotNull ClassLoaderComparator classLoaderComparator) {
        this.transloader = transloader;
        this.objectUnwrapper = objectUnwrapper;
        this.classLoaderComparator = classLoaderComparator;
    }

    /**
     * @param targetClass the interface the caller expects
     * @param instance    the object to convert, or null
     * @return the object, or a proxy of it that implements targetClass in the caller's class loader
     */
    @Nullable
    public T convertToTargetClassLoaderInstance(@NotNull Class<T> targetClass, @Nullable T instance) {
        // null passes through unchanged. An instance that is already usable skips wrapping, so no
        // needless proxy is made.
        if (instance == null || classLoaderComparator.isUsableAs(targetClass, instance)) {
            return instance;
        }
        // Wrapping and then unwrapping as targetClass yields an object the caller's loader can
        // cast. Per the class contract it is a proxy, so targetClass is expected to be an
        // interface.
        ObjectWrapper wrapper = transloader.wrap(instance);
        return objectUnwrapper.unwrap(wrapper, targetClass);
    }
}
