/*
 * Editor for filled figures that creates and owns four displayed fields bound to one figure: line
 * pattern, fill pattern, foreground colour and background colour. It also acts as the Interaction
 * callback for the line, fill and foreground fields, and passes itself to the background field
 * too. None of those callback methods is declared here, so this concrete class must inherit them
 * from FigureDisplayedFieldEditor. The colour fields receive the two pattern fields, so those must
 * exist first.
 */
package com.callazo.logicbuilder.foundation.figures;

import com.callazo.logicbuilder.foundation.displayedfields.pieces.BackgroundColorDisplayedFieldPiece;
import com.callazo.logicbuilder.foundation.displayedfields.pieces.FillPatternDisplayedFieldPiece;
import com.callazo.logicbuilder.foundation.displayedfields.pieces.ForegroundColorDisplayedFieldPiece;
import com.callazo.logicbuilder.foundation.displayedfields.pieces.LinePatternDisplayedFieldPiece;
import com.callazo.logicbuilder.foundation.interfaces.DesignTimeEnabled;
import com.callazo.logicbuilder.foundation.interfaces.LockedFromUser;
import com.callazo.logicbuilder.foundation.interfaces.Modifiable;
import com.callazo.logicbuilder.foundation.services.EditorInteraction;
import com.callazo.logicbuilder.foundation.services.FigureDisplayedFieldEditor;
import com.callazo.logicbuilder.foundation.services.undo.UndoList;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;

public class FilledFigureDisplayedFieldEditor extends FigureDisplayedFieldEditor 
implements BackgroundColorDisplayedFieldPiece.BackgroundColorEditor, ForegroundColorDisplayedFieldPiece.ForegroundColorEditor,
            FillPatternDisplayedFieldPiece.FillPatternEditor, LinePatternDisplayedFieldPiece.LinePatternEditor, 
            ForegroundColorDisplayedField.Interaction, LinePatternDisplayedField.Interaction, FillPatternDisplayedField.Interaction {

    private LinePatternDisplayedField linePatternDisplayedField;
    private FillPatternDisplayedField fillPatternDisplayedField;
    private ForegroundColorDisplayedField foregroundColorDisplayedField;
    private BackgroundColorDisplayedField backgroundColorDisplayedField;

    public FilledFigureDisplayedFieldEditor( EditorInteraction interaction, 
                                             UndoList undoList, 
                                             Figure figure, 
                                             Modifiable modifiable, 
                                             ValueSetIdentifier valueSetIdentifier,
                                             LinePatternDisplayedFieldPiece linePatternDisplayedFieldPiece,
                                             FillPatternDisplayedFieldPiece fillPatternDisplayedFieldPiece,
                                             ForegroundColorDisplayedFieldPiece foregroundColorDisplayedFieldPiece, 
                                             BackgroundColorDisplayedFieldPiece backgroundColorDisplayedFieldPiece, 
                                             LockedFromUser lockedFromUser,
                                             DesignTimeEnabled designTimeEnabled) {
        // The superclass is set up first, before any field is given this object as its
        // Interaction.
        super(interaction, undoList, figure, modifiable, valueSetIdentifier, lockedFromUser, designTimeEnabled);
        // The pattern fields are built before the colour fields because both colour constructors
        // take them as arguments.
        linePatternDisplayedField = new LinePatternDisplayedField( figure, this, linePatternDisplayedFieldPiece );
        fillPatternDisplayedField = new FillPatternDisplayedField( figure, this, fillPatternDisplayedFieldPiece );
        foregroundColorDisplayedField = new ForegroundColorDisplayedField( figure, linePatternDisplayedField, fillPatternDisplayedField, this, foregroundColorDisplayedFieldPiece );
        // The background field is given null in the slot after the two pattern fields, where the
        // foreground field has no matching argument.
        backgroundColorDisplayedField = new BackgroundColorDisplayedField( figure, linePatternDisplayedField, fillPatternDisplayedField, null, this, backgroundColorDisplayedFieldPiece );
    }

    /**
     * Each getter returns the single instance built in the constructor, so every caller shares the
     * same field objects.
     */
    public BackgroundColorDisplayedField getBackgroundColorDisplayedField() {
        return backgroundColorDisplayedField;
    }

    public ForegroundColorDisplayedField getForegroundColorDisplayedField() {
        return foregroundColorDisplayedField;
    }

    public FillPatternDisplayedField getFillPatternDisplayedField() {
        return fillPatternDisplayedField;
    }

    public LinePatternDisplayedField getLinePatternDisplayedField() {
        return linePatternDisplayedField;
    }
}
