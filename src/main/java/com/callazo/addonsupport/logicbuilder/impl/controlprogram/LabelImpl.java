/*
 * Wraps a foundation label as an add-on logic item. Callers can rename it, switch it between input
 * and output, and move it so its junction lands on a point or a receptacle.
 */
package com.callazo.addonsupport.logicbuilder.impl.controlprogram;

import com.callazo.addonsupport.logicbuilder.controlprogram.logic.LogicItemType;
import com.callazo.addonsupport.logicbuilder.controlprogram.logic.connectors.Label;
import com.callazo.addonsupport.logicbuilder.controlprogram.logic.microblock.Receptacle;
import com.callazo.logicbuilder.foundation.LogicBlock;
import com.callazo.logicbuilder.foundation.LogicListInstance;
import com.callazo.logicbuilder.foundation.interfaces.LogicList;
import com.callazo.logicbuilder.foundation.services.MoveEditor;

import java.awt.Point;

import org.jetbrains.annotations.NotNull;

public class LabelImpl extends LogicItemImpl implements Label
{

    private com.callazo.logicbuilder.foundation.links.Label label;

    public LabelImpl(ControlProgramContext cpContext, LogicBlock logicBlock, com.callazo.logicbuilder.foundation.links.Label label)
    {
        super(label, label, cpContext, logicBlock);
        this.label = label;
    }

    @NotNull
    public String getLabelName()
    {
        return label.getDisplayName();
    }

    @NotNull
    public Label setLabelName(@NotNull String newName)
    {
        checkValid();
        cpContext.verifyControlProgramIsEditable();
        // Renames only this label within the block's logic list, unlike LabelGroupImpl.rename,
        // which renames by name across the block.
        cpContext.renameSingleLabel(logicBlock.getLogicList(), label, newName);
        return this;
    }

    @NotNull
    public Label setInput(boolean input)
    {
        checkValid();
        label.setInput(input);
        return this;
    }

    public boolean isInput()
    {
        return label.isInput();
    }

    public com.callazo.logicbuilder.foundation.links.Label getSource()
    {
        checkValid();
        return label;
    }

    @NotNull
    public Label connect(@NotNull Receptacle connectTo)
    {
        // The label must face the opposite way to the receptacle. If both are inputs, this label
        // becomes an output before the move, and vice versa; when they already differ, nothing is
        // flipped.
        if(connectTo.isInput() == this.isInput())
        {
            setInput(!connectTo.isInput());
        }
        connect(connectTo.getCoordinates());
        return this;
    }

    @NotNull
    public Label connect(@NotNull Point newPoint)
    {
        // The move runs through a move editor over a one-item list holding this label, within the
        // block's full logic list.
        MoveEditor mover = cpContext.createMoveEditor(new LogicListInstance(label), logicBlock.getLogicList());
        Point oldPoint = label.getLocation();
        mover.setStartingLocation(oldPoint);
        final Point junctionOffset = new Point(label.getJunctionOffset());
        // Shifting by the junction offset puts the junction, not the label's origin, on the
        // target: offset (5, 3) with target (100, 50) moves the label to (95, 47). The Point
        // passed in is translated in place.
        newPoint.translate(-junctionOffset.x, -junctionOffset.y);
        mover.setFinalLocation(newPoint, true);
        return this;
    }

    @NotNull
    public LogicItemType getItemType()
    {
        return LogicItemType.LABEL;
    }

   @Override
    @NotNull
    public LogicList getSingleItemLogicList()
    {
        return new LogicListInstance(label);
    }
}
