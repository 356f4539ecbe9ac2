/*
 * Presents a foundation text figure through the add-on TextFigure API. Getters read the foundation
 * figure or a displayed field, while each setter first checks that the control program is editable
 * and then writes a string value through a displayed-field editor that the context creates for the
 * figure and its logic list. The glyph style is an integer stored as a decimal string, with mask 1
 * for bold and mask 2 for italic. The style setters read, change one bit and write back, so
 * setting one flag keeps the other. All setters return this so calls can be chained.
 */
package com.callazo.addonsupport.logicbuilder.impl.controlprogram;

import com.callazo.addonsupport.logicbuilder.controlprogram.logic.figure.Colorable;
import com.callazo.addonsupport.logicbuilder.controlprogram.logic.figure.FigureType;
import com.callazo.addonsupport.logicbuilder.controlprogram.logic.figure.TextFigure;
import com.callazo.logicbuilder.foundation.LogicBlock;
import com.callazo.logicbuilder.foundation.displayedfields.DisplayedField;
import com.callazo.logicbuilder.foundation.figures.Figure;
import com.callazo.logicbuilder.foundation.figures.TextFigureDefinition;
import com.callazo.logicbuilder.foundation.services.FigureDisplayedFieldEditor;

import java.awt.Color;

import org.jetbrains.annotations.NotNull;

/**
 * An implementation of the TextFigure type.
 */
public class  TextFigureImpl extends FigureImpl implements TextFigure {
    public TextFigureImpl(ControlProgramContext cpContext, Figure figure, LogicBlock logicBlock) {
       // Fixes the figure type as TEXT for the superclass.
       super(FigureType.TEXT, cpContext, figure, logicBlock);
    }
    @Override
    @NotNull
    public String getText() {
        String text = ((com.callazo.logicbuilder.foundation.figures.TextFigure) getFigure()).getText();
        // A null text is turned into an empty string so the @NotNull contract holds.
        if (text == null) {
            text = "";
        }
        return text;
    }

    @Override
    @NotNull
    public TextFigure setText(@NotNull String text) {
        // The editable check comes before the editor is made, so a read-only program throws before
        // any field changes.
        getCpContext().verifyControlProgramIsEditable();
        TextFigureDefinition.TextFigureDisplayedFieldEditor editor = (TextFigureDefinition.TextFigureDisplayedFieldEditor) getCpContext().createDisplayedFieldEditor(getFigure(), getLogicList());
        editor.getTextDisplayedField().setValue(text);
        return this;
    }

    @Override
    public boolean isBold() {
        TextFigureDefinition.TextFigureDisplayedFieldEditor editor = (TextFigureDefinition.TextFigureDisplayedFieldEditor) getCpContext().createDisplayedFieldEditor(getFigure(), getLogicList());
        // bit 1 of the glyph style is bold
        int oldStyle = Integer.parseInt(editor.getGlyphStyleDisplayedField().getValue());
        // Example: a stored style of "3" gives 3 & 1 = 1, so bold is true; "2" gives 0, so false.
        // A value that is not a decimal integer makes parseInt throw NumberFormatException.
        return (oldStyle & 1) == 1;
    }

    @Override
    public boolean isItalic() {
        TextFigureDefinition.TextFigureDisplayedFieldEditor editor = (TextFigureDefinition.TextFigureDisplayedFieldEditor) getCpContext().createDisplayedFieldEditor(getFigure(), getLogicList());
        // bit 2 of the glyph style is italic
        int oldStyle = Integer.parseInt(editor.getGlyphStyleDisplayedField().getValue());
        // Example: "3" gives 3 & 2 = 2, so italic is true; "1" gives 0, so false.
        return (oldStyle & 2) == 2;
    }

    @Override
    @NotNull
    public TextFigure setBold(boolean bold) {
        getCpContext().verifyControlProgramIsEditable();
        TextFigureDefinition.TextFigureDisplayedFieldEditor editor = (TextFigureDefinition.TextFigureDisplayedFieldEditor) getCpContext().createDisplayedFieldEditor(getFigure(), getLogicList());
        int oldStyle = Integer.parseInt(editor.getGlyphStyleDisplayedField().getValue());
        // Example: an italic-only style of 2 with bold true becomes 2 | 1 = 3; clearing bold from
        // 3 gives 3 & ~1 = 2, and italic stays set.
        int newStyle = bold ? (oldStyle | 1) : (oldStyle & ~1);
        editor.getGlyphStyleDisplayedField().setValue(String.valueOf(newStyle));

        return this;
    }

    @Override
    @NotNull
    public TextFigure setItalic(boolean italic) {
        getCpContext().verifyControlProgramIsEditable();
        TextFigureDefinition.TextFigureDisplayedFieldEditor editor = (TextFigureDefinition.TextFigureDisplayedFieldEditor) getCpContext().createDisplayedFieldEditor(getFigure(), getLogicList());
        int oldStyle = Integer.parseInt(editor.getGlyphStyleDisplayedField().getValue());
        // Example: a bold-only style of 1 with italic true becomes 1 | 2 = 3; clearing italic from
        // 3 gives 3 & ~2 = 1.
        int newStyle = italic ? (oldStyle | 2) : (oldStyle & ~2);
        editor.getGlyphStyleDisplayedField().setValue(String.valueOf(newStyle));

        return this;
    }

    @Override
    public boolean isVertical() {
        // Any direction other than "normal", in any letter case, counts as vertical, while
        // setVertical writes only "vertical" or "normal".
        return ! ((com.callazo.logicbuilder.foundation.figures.TextFigure) getFigure()).getDirection().equalsIgnoreCase("normal");
    }

    @Override
    @NotNull
    public TextFigure setVertical(boolean vertical) {
        getCpContext().verifyControlProgramIsEditable();
        TextFigureDefinition.TextFigureDisplayedFieldEditor editor = (TextFigureDefinition.TextFigureDisplayedFieldEditor) getCpContext().createDisplayedFieldEditor(getFigure(), getLogicList());
        if (vertical) {
            editor.getTextDirectionDisplayedField().setValue("vertical");
        } else {
            editor.getTextDirectionDisplayedField().setValue("normal");
        }
        return this;
    }

    @Override
    public int getSize() {
        return ((com.callazo.logicbuilder.foundation.figures.TextFigure) getFigure()).getSize();
    }

    @Override
    @NotNull
    public TextFigure setSize(int size) {
        getCpContext().verifyControlProgramIsEditable();
        TextFigureDefinition.TextFigureDisplayedFieldEditor editor = (TextFigureDefinition.TextFigureDisplayedFieldEditor) getCpContext().createDisplayedFieldEditor(getFigure(), getLogicList());
        // The size is written as a decimal string with no range check here.
        editor.getGlyphSizeDisplayedField().setValue("" + size);
        return this;
    }

    // Colorable stuff
    @Override
    @NotNull
    public Color getForeground() {
        return getFigure().getForeground();
    }

    @Override
    @NotNull
    public Colorable setForeground(@NotNull Color color) {
        getCpContext().verifyControlProgramIsEditable();
        FigureDisplayedFieldEditor editor = (FigureDisplayedFieldEditor) getCpContext().createDisplayedFieldEditor(getFigure(), getLogicList());
        // The cast editor is checked for null before use, and the exception names the figure's
        // definition.
        if ( editor == null ) {
            throw new RuntimeException("Failed to create an editor for editing properties for a " + getFigure().getDefinition().getDefinitionName() );
        }
        // Stores the packed ARGB int from getRGB as a signed decimal string; for example opaque
        // red, 0xFFFF0000, is written as "-65536".
        editor.getForegroundColorDisplayedField().setValue(Integer.toString(color.getRGB()));
        return this;
    }

    @Override
    @NotNull
    public Color getBackground() {
        return getFigure().getBackground();
    }

    @Override
    @NotNull
    public Colorable setBackground(@NotNull Color color) {
        getCpContext().verifyControlProgramIsEditable();
        FigureDisplayedFieldEditor editor = (FigureDisplayedFieldEditor) getCpContext().createDisplayedFieldEditor(getFigure(), getLogicList());
        if ( editor == null ) {
            throw new RuntimeException("Failed to create an editor for editing properties for a " + getFigure().getDefinition().getDefinitionName() );
        }
        DisplayedField displayedField = editor.getBackgroundColorDisplayedField();
        // Some figures have no background field. In that case nothing is written, and the method
        // still returns this.
        if ( displayedField != null ) {
            displayedField.setValue(Integer.toString(color.getRGB()));
        }
        return this;
    }
}
