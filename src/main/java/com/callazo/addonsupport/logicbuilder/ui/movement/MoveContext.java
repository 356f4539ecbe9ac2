package com.callazo.addonsupport.logicbuilder.ui.movement;

import com.callazo.addonsupport.logicbuilder.controlprogram.ControlProgram;
import com.callazo.addonsupport.logicbuilder.controlprogram.logic.LogicItem;

import java.awt.Point;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * <p>
 * The context for a move interaction. A <code>MoveContext</code> is passed to the handlers given to
 * {@link MoveInteraction#onStart(java.util.function.Consumer)} and
 * {@link MoveInteraction#onComplete(java.util.function.Consumer)}.
 */
public interface MoveContext
{
    /**
     * Gets a live view of the control program that the move interaction is being
     * done in.
     *
     * @return the control program that the move interaction is being
     * done in
     */
    @NotNull
    ControlProgram getControlProgram();

    /**
     * Gets the point at which the move was started to determine that
     * this move interaction is applicable to consider.
     *
     * @return the point at which the move was started to determine that
     * this move interaction is applicable to consider
     */
    @NotNull
    Point getPoint();

    /**
     * Identifies the items that should be provided feedback while a move interaction is
     * in progress. If this is not called then the entire logic panel will display
     * an accept or rejection to move cursor. This method may be called any number of times
     * until the move interaction is completed; the last items passed here
     * will be used.
     *
     * @param itemsProvidingFeedback the items to provide feedback on while the move is in progress
     */
    void setItemsToMove(@NotNull List<LogicItem> itemsProvidingFeedback);
}
