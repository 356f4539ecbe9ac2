package com.callazo.addonsupport.logicbuilder.ui.movement;

import com.callazo.addonsupport.logicbuilder.ActionException;

import java.util.function.Consumer;

import org.jetbrains.annotations.NotNull;

/**
 * <p>
 * <strong>EXPERIMENTAL</strong> (API may change in the future)
 * <p>
 * Allows a user to specify the logic to add into the logic panel. To add to the logic panel
 * one needs to perform the following steps:
 * <ol>
 * <li>Obtain an <code>MoveInteraction</code> from {@link LogicUIManager#createMoveInteraction(String)}.
 * <li>Call {@link #onStart(Consumer)} and {@link #onComplete(Consumer)}, then call
 *     {@link #startInteraction()}. {@link #startInteraction()} can throw an exception if this move
 *     interaction cannot be started at this time in this logic panel.
 * </ol>
 * <p>
 * A move interaction can be started from any thread, but the operations performed on items
 * must be done on the logic panel thread. Since computations can often be quite long, you may
 * want to do long running computations on a non-logic panel thread.
 */
public interface MoveInteraction
{
    /**
     * <p>
     * Specifies the handler to be executed when the move interaction starts.
     *
     * @param toExecute the code to execute when the move operation is started
     * @return this object
     */
    @NotNull
    MoveInteraction onStart(@NotNull Consumer<MoveContext> toExecute);

    /**
     * <p>
     * Specifies the handler to be executed when the move interaction completes.
     *
     * @param toExecute the code to execute when the move interaction completes
     * @return this object
     */
    @NotNull
    MoveInteraction onComplete(@NotNull Consumer<MoveContext> toExecute);

    /**
     * <p>
     * Starts a move interaction that will continue until the move interaction
     * completes or is canceled by the user.
     *
     * @throws ActionException Thrown if this move interaction was unable to start. Cause details
     *                         are given in the exception message which can be displayed to a user.
     */
    void startInteraction() throws ActionException;
}
