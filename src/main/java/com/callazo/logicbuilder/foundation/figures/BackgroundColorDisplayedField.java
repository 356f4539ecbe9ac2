package com.callazo.logicbuilder.foundation.figures;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.logicbuilder.foundation.displayedfields.pieces.DisplayedFieldPiece;
import com.callazo.logicbuilder.foundation.interfaces.Modifiable;
import com.callazo.logicbuilder.foundation.services.undo.Memento;
import com.callazo.logicbuilder.foundation.services.undo.UndoList;

import java.awt.Color;

/**
 * Defines the way the background color selector appears in the figure properties dialog.
 *
 */
public class BackgroundColorDisplayedField extends ForegroundColorDisplayedField
{

    /**
     * This field may be null; when it is, changing the color leaves the transparency setting as it
     * is.
     */
    private TransparentBackgroundDisplayedField transparentBackgroundDisplayedField;

    public BackgroundColorDisplayedField(Figure figure, LinePatternDisplayedField linePatternDisplayedField, FillPatternDisplayedField fillPatternDisplayedField, TransparentBackgroundDisplayedField transparentBackgroundDisplayedField, Interaction interaction, DisplayedFieldPiece displayedFieldPiece)
    {
        super(figure, linePatternDisplayedField, fillPatternDisplayedField, interaction, displayedFieldPiece);
        this.transparentBackgroundDisplayedField = transparentBackgroundDisplayedField;
    }

    /**
     * This method returns the components background color.
     *
     * @return the components background color
     */
    protected Color getColorValue()
    {
        return figure.getBackground();
    }

    /**
     * This method changes the background color of the current component selected.  The transparent
     * background field, if present, is set to false.
     *
     * @param color new Color
     */
    protected void setColorValue(Color color)
    {
        figure.setBackground(color);
        if(transparentBackgroundDisplayedField != null)
        {
            // Choosing an explicit color turns off transparency, because a transparent background
            // would hide the chosen color.
            transparentBackgroundDisplayedField.setValue("false");
            transparentBackgroundDisplayedField.updateValues();
        }
    }

    /**
     * Creates the memento that represents the change to the selected Color.
     *
     * @return a BackgroundColorMemento instance
     */
    protected Memento getMemento()
    {
        // This is taken from the current background, so it must be called before setColorValue if
        // the memento is meant to restore the old color.
        return new BackgroundColorMemento(figure.getBackground(), figure);
    }

    //*****************************************************************************
    //** Inner Class: BackgroundColorMemento
    //*****************************************************************************

    /**
     * A BackgroundColorMemento records the background color of a figure so it can be undone.
     */
    private class BackgroundColorMemento implements Memento
    {

        Color oldColor;
        Figure figure;

        public BackgroundColorMemento(Color oldColor, Figure figure)
        {
            // The color is copied and rebuilt from RGB so that the memento keeps the exact old
            // value; a null color throws here.
            this.oldColor = new Color(oldColor.getRGB());
            this.figure = figure;
        }

        public void restore(UndoList undoList, Modifiable modifiable)
        {
            // The current color is captured before it is overwritten, so the memento pushed below
            // can undo this restore.
            Color currentColorColor = figure.getBackground();
            figure.setBackground(oldColor);

            Memento memento = new BackgroundColorMemento(currentColorColor, figure);
            undoList.add(memento);

            // The figure is marked through the modifiable, using the meaning of the codes 4 and
            // false set by the Modifiable implementation.
            modifiable.setModified(false, Modifiable.PROPERTY_PAGE_CHANGE);
        }

        public String getDescription(LanguageInfo languageInfo)
        {
            return languageInfo.getText("Changed_Color");
        }

    }
}
