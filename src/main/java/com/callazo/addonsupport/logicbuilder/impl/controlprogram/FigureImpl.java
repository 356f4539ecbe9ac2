/*
 * Wraps a foundation figure as an add-on Figure and keeps the add-on FigureType chosen by the
 * caller alongside the underlying figure and its logic block. Accessors that hand out the
 * underlying figure run checkValid first. The type and item-kind getters do not. Subclasses reach
 * the figure and the context through the protected getters.
 */
package com.callazo.addonsupport.logicbuilder.impl.controlprogram;

import com.callazo.addonsupport.logicbuilder.controlprogram.logic.LogicItemType;
import com.callazo.addonsupport.logicbuilder.controlprogram.logic.figure.Figure;
import com.callazo.addonsupport.logicbuilder.controlprogram.logic.figure.FigureType;
import com.callazo.logicbuilder.foundation.LogicBlock;
import com.callazo.logicbuilder.foundation.LogicListInstance;
import com.callazo.logicbuilder.foundation.interfaces.LogicList;

import org.jetbrains.annotations.NotNull;

public class FigureImpl extends LogicItemImpl implements Figure
{
    private final FigureType figureType;
    private final com.callazo.logicbuilder.foundation.figures.Figure figure;

    FigureImpl(FigureType type, ControlProgramContext cpContext, com.callazo.logicbuilder.foundation.figures.Figure figure, LogicBlock logicBlock)
    {
        // The figure is passed as both leading superclass arguments, as LabelImpl does with its
        // label.
        super(figure, figure, cpContext, logicBlock);
        this.figureType = type;
        this.figure = figure;
    }

    protected com.callazo.logicbuilder.foundation.figures.Figure getFigure()
    {
        checkValid();
        return figure;
    }

    protected ControlProgramContext getCpContext()
    {
        return cpContext;
    }

    @NotNull
    public FigureType getType()
    {
        return figureType;
    }

    /**
     * Returns the definition name, which is the same string FigureWrapperFactory matches against
     * FigureType names.
     */
    public static String getTypeID(com.callazo.logicbuilder.foundation.figures.Figure figure)
    {
        return figure.getDefinition().getDefinitionName();
    }

    @NotNull
    public com.callazo.logicbuilder.foundation.figures.Figure getSource()
    {
        checkValid();
        return figure;
    }

    @Override
    public LogicList getSingleItemLogicList()
    {
        // Builds a fresh one-element logic list around the figure on each call, without running
        // checkValid.
        return new LogicListInstance(figure);
    }

    public LogicItemType getItemType()
    {
        return LogicItemType.FIGURE;
    }

}
