/*
 * Represents a conditional figure drawn as a rectangle whose look is fixed: the constructor sets
 * the foreground to COLOR, and every appearance setter is then overridden to do nothing. It also
 * writes one line of test setup code that rebuilds the figure from two corner points.
 */
package com.callazo.logicbuilder.foundation.figures;

import com.callazo.green.common.foundation.graphics.patterns.FillPattern;
import com.callazo.green.common.foundation.graphics.patterns.StrokePattern;
import com.callazo.logicbuilder.foundation.LogicBlock;
import com.callazo.logicbuilder.foundation.interfaces.TestSetupGenerator;

import java.awt.Color;
import java.text.MessageFormat;

public class ConditionalFigure extends RectangleFigure
{

    public static final Color COLOR = new Color(124, 100, 168);

    /**
     * Placeholders are the variable base name and index, the foundation name, the top-left and
     * bottom-right corners and the logic block name.
     */
    private static final String CONDITIONAL_FIGURE_FORMAT =
            "ConditionalFigure {0}{1} = {2}.addConditionalFigure( new Point( {3}, {4} ), new Point ( {5}, {6} ), controlProgram, {7} );\n";

    public ConditionalFigure(ConditionalFigureDefinition conditionalFigureDefinition)
    {
        super(conditionalFigureDefinition);
        // super.setForeground is needed because this class's own setForeground ignores every call.
        super.setForeground(COLOR);
    }

    /**
     * Do not allow foreground color to change
     */
    public void setForeground(Color foreground)
    {
    }

    /**
     * Do not allow background color to change
     */
    public void setBackground(Color background)
    {
    }

    /**
     * Filling and the two pattern setters ignore calls, so these properties keep whatever values
     * the superclass gave them.
     */
    public void setFilled(boolean isFilled)
    {
    }

    public void setFillPattern(FillPattern fillPattern)
    {
    }

    public void setLinePattern(StrokePattern linePattern)
    {
    }

    /**
     * Variable naming and indexing match ArcFigure: selected figures get their own base name, and
     * the index is read and then incremented.
     */
    public void generateTestSetupCode(String testFoundationName, String logicBlockName, TestSetupGenerator.GeneratorInteraction interaction, LogicBlock parentLogicBlock)
    {
        String[] arguments = new String[8];

        String figureVariableBaseName;
        if(interaction.isSelected(this, parentLogicBlock))
        {
            figureVariableBaseName = "selectedConditionalFigure";
        }
        else
        {
            figureVariableBaseName = "conditionalFigure";
        }

        arguments[0] = figureVariableBaseName;
        arguments[1] = Integer.toString(interaction.getVariableIndex(figureVariableBaseName));
        interaction.incrementVariableIndex(figureVariableBaseName);

        arguments[2] = testFoundationName;
        // Corners come from bounds: bounds (10,20,30,40) produce the points (10,20) and (40,60).
        arguments[3] = Integer.toString(bounds.x);
        arguments[4] = Integer.toString(bounds.y);
        arguments[5] = Integer.toString(bounds.x + bounds.width);
        arguments[6] = Integer.toString(bounds.y + bounds.height);
        arguments[7] = logicBlockName;

        // Strings avoid locale grouping of numbers when MessageFormat fills the template.
        String result = MessageFormat.format(CONDITIONAL_FIGURE_FORMAT, (Object[])arguments);

        interaction.addString(interaction.getLineIndentionString());
        interaction.addString(result);
    }


}
