/*
 * Base class for add-on wrappers around one item in a logic block. Reads go straight to the
 * wrapped Movable and ReferenceNameable. Moves and deletes go through a move editor or the
 * context, acting on the one-item LogicList each subclass supplies. After delete,
 * getReferenceName, getBounds, getCoordinates, setCoordinates and delete all throw
 * UsingDeletedLogicItemException. The flag belongs to this wrapper instance only, so other
 * wrappers of the same item do not see it.
 */
package com.callazo.addonsupport.logicbuilder.impl.controlprogram;

import com.callazo.addonsupport.logicbuilder.controlprogram.logic.LogicItem;
import com.callazo.logicbuilder.foundation.LogicBlock;
import com.callazo.logicbuilder.foundation.interfaces.LogicList;
import com.callazo.logicbuilder.foundation.interfaces.Movable;
import com.callazo.logicbuilder.foundation.interfaces.ReferenceNameable;
import com.callazo.logicbuilder.foundation.services.MoveEditor;

import java.awt.Point;
import java.awt.Rectangle;

import org.jetbrains.annotations.NotNull;

public abstract class LogicItemImpl implements LogicItem {
    private final ReferenceNameable referenceNameable;
    private Movable movable;
    /**
     * Protected so subclasses can test or set the deleted state alongside checkValid.
     */
    protected boolean isDeleted;
    protected ControlProgramContext cpContext;
    protected final LogicBlock logicBlock;

    public LogicItemImpl(Movable movable, ReferenceNameable referenceNameable, ControlProgramContext cpContext, LogicBlock logicBlock) {
        this.movable = movable;
        this.cpContext = cpContext;
        this.logicBlock = logicBlock;
        this.referenceNameable = referenceNameable;
    }

    @NotNull
    public String getReferenceName() {
        checkValid();
        return referenceNameable.getReferenceName();
    }

    @NotNull
    public Rectangle getBounds() {
        checkValid();
        // The bounds are copied into a new Rectangle, so a caller changing the result does not
        // change the item.
        return new Rectangle(movable.getBounds());
    }

    public Point getCoordinates() {
        checkValid();
        return movable.getLocation();
    }

    public boolean setCoordinates(@NotNull Point coords) {
        // The editable check runs before the deleted check, so in a read-only program that failure
        // is raised first, even for a deleted item.
        cpContext.verifyControlProgramIsEditable();
        checkValid();
        // The move editor works on this item alone but within the whole block's logic list. Its
        // start is the current location, and the method returns the editor's result for the final
        // location.
        MoveEditor moveEditor = cpContext.createMoveEditor(getSingleItemLogicList(), logicBlock.getLogicList());
        moveEditor.setStartingLocation(getCoordinates());
        return moveEditor.setFinalLocation(coords, false);
    }

    public void delete() {
        cpContext.verifyControlProgramIsEditable();
        checkValid();
        // The deleted flag is set only after the context's delete returns. If that call throws,
        // the wrapper stays usable.
        cpContext.delete(getSingleItemLogicList(), logicBlock);
        isDeleted = true;
    }

    protected void checkValid() {
        if (isDeleted) {
            throw new UsingDeletedLogicItemException("LogicItem is no longer valid.  It has been deleted and cannot be used.");
        }
    }

    public LogicList getLogicList() {
        return logicBlock.getLogicList();
    }

    public LogicBlock getLogicBlock() {
        return logicBlock;
    }

    /**
     * Subclasses return a LogicList holding only their own item. setCoordinates and delete use it
     * to limit the move or delete to that item.
     */
    abstract public LogicList getSingleItemLogicList();

}
