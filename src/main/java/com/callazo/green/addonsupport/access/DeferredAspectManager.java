package com.callazo.green.addonsupport.access;

import com.callazo.green.addonsupport.access.node.Node;
import com.callazo.green.addonsupport.access.value.FieldCommException;
import org.jetbrains.annotations.NotNull;

/**
 * Resolves aspects of many locations at once, in the background.
 */
public interface DeferredAspectManager {
    <T extends Aspect> AspectFuture<T> defer(@NotNull T aspect) throws NoSuchAspectException;

    void deferNode(@NotNull Node node);

    void getDeferred() throws FieldCommException;
}
