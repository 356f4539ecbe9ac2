package com.callazo.addonsupport.logicbuilder.listener;

import org.jetbrains.annotations.NotNull;

/**
 * Interface implemented by all listener managers that allows listeners to be
 * added and removed.
 *
 * @param <L> The type of {@link Listener} that the implementing
 * object manages
 */
public interface ListenerManager<L extends Listener>
{
    /**
     * Adds the specified listener.
     *
     * @param listener the listener to add
     */
    void addListener(@NotNull L listener);

    /**
     * Removes the specified listener. If this listener is not currently in the list then
     * this method does nothing.
     *
     * @param listener the listener to remove
     */
    void removeListener(@NotNull L listener);
}
