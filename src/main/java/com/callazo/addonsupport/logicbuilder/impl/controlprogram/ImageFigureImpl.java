/*
 * Wraps an image figure, always typed IMAGE, and lets callers resize it while the control program
 * is editable.
 */
package com.callazo.addonsupport.logicbuilder.impl.controlprogram;

import com.callazo.addonsupport.logicbuilder.controlprogram.logic.figure.FigureType;
import com.callazo.addonsupport.logicbuilder.controlprogram.logic.figure.ImageFigure;
import com.callazo.logicbuilder.foundation.LogicBlock;
import com.callazo.logicbuilder.foundation.figures.Figure;

import java.awt.Dimension;
import java.awt.Rectangle;

import org.jetbrains.annotations.NotNull;

public class ImageFigureImpl extends FigureImpl implements ImageFigure
{
    public ImageFigureImpl(ControlProgramContext cpContext, Figure figure, LogicBlock logicBlock)
    {
        super(FigureType.IMAGE, cpContext, figure, logicBlock);
    }

    @Deprecated
    public ImageFigure setSize(Rectangle rectangle)
    {
        // Only the rectangle's width and height are used; its x and y are ignored.
        return setSize(rectangle.getSize());
    }

    @Override
    public ImageFigure setSize(@NotNull Dimension size)
    {
        cpContext.verifyControlProgramIsEditable();
        // The size is applied only when the figure is not among the logic list's groupings;
        // otherwise nothing changes and this is still returned. The cast relies on the wrapped
        // figure being a foundation ImageFigure, and FigureWrapperFactory creates this class only
        // for image types.
        if (!logicBlock.getLogicList().getGroupings().contains(getFigure()))
        {
            ((com.callazo.logicbuilder.foundation.figures.ImageFigure)getFigure()).setSize(size);
        }
        return this;
    }
}
