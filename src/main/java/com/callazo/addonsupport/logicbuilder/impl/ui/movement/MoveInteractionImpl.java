/*
 * Collects the start and completion callbacks of a move through fluent setters and passes them,
 * with the action description, to MoveInteractionFactory when startInteraction is called. Each
 * onStart or onComplete call replaces the earlier callback. Either one may be left unset, since
 * the factory skips a null one.
 */
package com.callazo.addonsupport.logicbuilder.impl.ui.movement;

import com.callazo.addonsupport.logicbuilder.ActionException;
import com.callazo.addonsupport.logicbuilder.ui.movement.MoveContext;
import com.callazo.addonsupport.logicbuilder.ui.movement.MoveInteraction;

import java.util.function.Consumer;

import org.jetbrains.annotations.NotNull;

public class MoveInteractionImpl implements MoveInteraction {
    private String actionDescription;
    private MoveInteractionFactory interactionFactory;
    private Consumer<MoveContext> completer;
    private Consumer<MoveContext> initiator;

    public MoveInteractionImpl(@NotNull String actionDescription, @NotNull MoveInteractionFactory interactionFactory) {
        this.actionDescription = actionDescription;
        this.interactionFactory = interactionFactory;
    }

    @Override
    @NotNull
    public MoveInteraction onStart(@NotNull Consumer<MoveContext> initiator) {
        this.initiator = initiator;
        return this;
    }

    @Override
    @NotNull
    public MoveInteraction onComplete(@NotNull Consumer<MoveContext> completer) {
        this.completer = completer;
        return this;
    }

    @Override
    public void startInteraction() throws ActionException {
        // The returned context is not kept; each call starts a new move with its own context.
        interactionFactory.startMoveInteraction(actionDescription, initiator, completer);
    }

    public Consumer<MoveContext> getCompleter() {
        return completer;
    }

    public Consumer<MoveContext> getInitiator() {
        return initiator;
    }
}
