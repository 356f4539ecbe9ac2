/*
 * Exposes the colour and pattern properties of a geometric figure. Getters read straight from the
 * underlying figure through getFigure, which checks validity. Each setter first checks that the
 * control program is editable. It then obtains a displayed-field editor for the figure within its
 * logic list and writes the new value as a string into the matching field. Setters return this so
 * calls can be chained.
 */
package com.callazo.addonsupport.logicbuilder.impl.controlprogram;

import com.callazo.addonsupport.logicbuilder.controlprogram.logic.figure.Colorable;
import com.callazo.addonsupport.logicbuilder.controlprogram.logic.figure.FigureType;
import com.callazo.addonsupport.logicbuilder.controlprogram.logic.figure.FillPattern;
import com.callazo.addonsupport.logicbuilder.controlprogram.logic.figure.GeometricFigure;
import com.callazo.addonsupport.logicbuilder.controlprogram.logic.figure.LinePattern;
import com.callazo.logicbuilder.foundation.LogicBlock;
import com.callazo.logicbuilder.foundation.displayedfields.DisplayedField;
import com.callazo.logicbuilder.foundation.figures.Figure;
import com.callazo.logicbuilder.foundation.services.FigureDisplayedFieldEditor;

import java.awt.Color;

import org.jetbrains.annotations.NotNull;

public class GeometricFigureImpl extends FigureImpl implements GeometricFigure
{
    public GeometricFigureImpl(FigureType type, ControlProgramContext cpContext, Figure figure, LogicBlock logicBlock)
    {
        super(type, cpContext, figure, logicBlock);
    }

    @Override
    public Color getForeground()
    {
        return getFigure().getForeground();
    }

    @Override
    @NotNull
    public Colorable setForeground(Color color)
    {

        getCpContext().verifyControlProgramIsEditable();
        // A new editor is created on every set call, and the cast throws ClassCastException if the
        // context returns a different editor kind.
        FigureDisplayedFieldEditor editor = (FigureDisplayedFieldEditor) getCpContext().createDisplayedFieldEditor(getFigure(), getLogicList());
        if (editor == null)
        {
            throw new RuntimeException("Failed to create an editor for editing properties for a " + getFigure().getDefinition().getDefinitionName());
        }
        // Colours are stored as the decimal string of the packed ARGB int, so Color.RED becomes
        // "-65536".
        editor.getForegroundColorDisplayedField().setValue(Integer.toString(color.getRGB()));
        return this;
    }

    @Override
    @NotNull
    public FillPattern getFillPattern()
    {
        // The fill pattern's key is compared with each FillPattern name in declaration order, and
        // a key with no match yields SOLID.
        String key = getFigure().getFillPattern().getKey();
        for (FillPattern p : FillPattern.values())
        {
            if (p.getName().equals(key))
            {
                return p;
            }
        }
        return FillPattern.SOLID; // default to solid
    }

    @Override
    @NotNull
    public GeometricFigure setFillPattern(@NotNull FillPattern pattern)
    {
        getCpContext().verifyControlProgramIsEditable();
        FigureDisplayedFieldEditor editor = (FigureDisplayedFieldEditor) getCpContext().createDisplayedFieldEditor(getFigure(), getLogicList());
        if (editor == null)
        {
            throw new RuntimeException("Failed to create an editor for editing properties for a " + getFigure().getDefinition().getDefinitionName());
        }
        DisplayedField displayedField = editor.getFillPatternDisplayedField();
        // When the editor offers no fill pattern field, nothing changes and the call still returns
        // this.
        if (displayedField != null)
        {
            displayedField.setValue(pattern.getName());
        }
        return this;
    }

    @Override
    @NotNull
    public LinePattern getLinePattern()
    {
        // The line pattern is matched by its toString form, not by a key, against LinePattern
        // names, with SOLID as the fallback.
        String key = getFigure().getLinePattern().toString();
        for (LinePattern p : LinePattern.values())
        {
            if (p.getName().equals(key))
            {
                return p;
            }
        }
        return LinePattern.SOLID; // default to solid
    }

    @Override
    @NotNull
    public GeometricFigure setLinePattern(@NotNull LinePattern pattern)
    {
        getCpContext().verifyControlProgramIsEditable();
        FigureDisplayedFieldEditor editor = (FigureDisplayedFieldEditor) getCpContext().createDisplayedFieldEditor(getFigure(), getLogicList());
        if (editor == null)
        {
            throw new RuntimeException("Failed to create an editor for editing properties for a " + getFigure().getDefinition().getDefinitionName());
        }
        // A missing line pattern field leaves the pattern unchanged without raising an error.
        DisplayedField displayedField = editor.getLinePatternDisplayedField();
        if (displayedField != null)
        {
            displayedField.setValue(pattern.getName());
        }
        return this;
    }

    @Override
    @NotNull
    public Color getBackground()
    {
        return getFigure().getBackground();
    }

    @Override
    @NotNull
    public Colorable setBackground(Color color)
    {
        getCpContext().verifyControlProgramIsEditable();
        FigureDisplayedFieldEditor editor = (FigureDisplayedFieldEditor) getCpContext().createDisplayedFieldEditor(getFigure(), getLogicList());
        if (editor == null)
        {
            throw new RuntimeException("Failed to create an editor for editing properties for a " + getFigure().getDefinition().getDefinitionName());
        }
        DisplayedField displayedField = editor.getBackgroundColorDisplayedField();
        if (displayedField != null)
        {
            // Uses the same encoding as setForeground: the packed ARGB int as a decimal string.
            displayedField.setValue(Integer.toString(color.getRGB()));
        }
        return this;
    }
}
