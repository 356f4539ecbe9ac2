/*
 * Picks the wrapper class for a foundation figure by matching its definition name to a FigureType.
 * It then tests that type's text, geometric and image flags in that order, so the first true flag
 * decides the class.
 */
package com.callazo.addonsupport.logicbuilder.impl.controlprogram;

import com.callazo.addonsupport.logicbuilder.controlprogram.logic.figure.Figure;
import com.callazo.addonsupport.logicbuilder.controlprogram.logic.figure.FigureType;
import com.callazo.logicbuilder.foundation.LogicBlock;

import java.util.Arrays;

public class FigureWrapperFactory
{
    public Figure createFigure(ControlProgramContext cpContext, com.callazo.logicbuilder.foundation.figures.Figure fig, LogicBlock logicBlock)
    {
        FigureType type = getDefinitionType(fig);
        if (type.isText())
        {
            return new TextFigureImpl(cpContext, fig, logicBlock);
        }
        else if (type.isGeometric())
        {
            return new GeometricFigureImpl(type, cpContext, fig, logicBlock);
        }
        else if (type.isImage())
        {
            return new ImageFigureImpl(cpContext, fig, logicBlock);
        }
        // Reached only when the name matched a FigureType whose text, geometric and image flags
        // are all false.
        throw new RuntimeException("A figure not accounted for: " + fig.getDefinition().getDefinitionName());
    }

    private FigureType getDefinitionType(com.callazo.logicbuilder.foundation.figures.Figure fig)
    {
        String definitionName = fig.getDefinition().getDefinitionName();
        try
        {
            // findFirst().get() throws when no FigureType name equals the definition name. The
            // catch turns that into a RuntimeException, so unknown names fail here, before any
            // flag is tested.
            return Arrays.stream(FigureType.values()).filter(x -> x.getName().equals(definitionName)).findFirst().get();
        }
        catch (Exception e)
        {
            throw new RuntimeException("oops an unsupported definition");
        }
    }
}
