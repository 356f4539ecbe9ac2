/*
 * Describes the "line" figure type: it builds its property editor layout once and acts as a
 * factory for the editors that create, edit and display line figures. The constructor assembles a
 * blank panel with two rows, foreground colour and line pattern. Every displayed field editor
 * created later reuses that definition's row pieces through the inner editor class. Each factory
 * method casts the edited object to `LineFigure`, so it throws `ClassCastException` when given
 * another figure type.
 */
package com.callazo.logicbuilder.foundation.figures;

import com.callazo.logicbuilder.foundation.ControlProgram;
import com.callazo.logicbuilder.foundation.Foundation;
import com.callazo.logicbuilder.foundation.LogicBlock;
import com.callazo.logicbuilder.foundation.displayedfields.DisplayedFieldEditor;
import com.callazo.logicbuilder.foundation.displayedfields.DisplayedFieldEditorInfo;
import com.callazo.logicbuilder.foundation.displayedfields.pieces.BlankPanelPiece;
import com.callazo.logicbuilder.foundation.displayedfields.pieces.EditorDefinitionPiece;
import com.callazo.logicbuilder.foundation.displayedfields.pieces.ForegroundColorDisplayedFieldPiece;
import com.callazo.logicbuilder.foundation.displayedfields.pieces.LinePatternDisplayedFieldPiece;
import com.callazo.logicbuilder.foundation.displayedfields.pieces.RowPiece;
import com.callazo.logicbuilder.foundation.interfaces.Definition;
import com.callazo.logicbuilder.foundation.interfaces.Definitionable;
import com.callazo.logicbuilder.foundation.interfaces.DefinitionableEditor;
import com.callazo.logicbuilder.foundation.interfaces.DesignTimeEnabled;
import com.callazo.logicbuilder.foundation.interfaces.LockedFromUser;
import com.callazo.logicbuilder.foundation.interfaces.LogicList;
import com.callazo.logicbuilder.foundation.interfaces.Modifiable;
import com.callazo.logicbuilder.foundation.interfaces.RnetMenuOrderContainer;
import com.callazo.logicbuilder.foundation.interfaces.ServiceDirector;
import com.callazo.logicbuilder.foundation.resources.ResourceDirector;
import com.callazo.logicbuilder.foundation.services.AddLineEditor;
import com.callazo.logicbuilder.foundation.services.EditorInteraction;
import com.callazo.logicbuilder.foundation.services.FigureDisplayedFieldEditor;
import com.callazo.logicbuilder.foundation.services.GraphicPropertyService;
import com.callazo.logicbuilder.foundation.services.LineEditor;
import com.callazo.logicbuilder.foundation.services.undo.UndoList;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;

import java.util.ArrayList;
import java.util.List;

public class LineFigureDefinition implements Definition {
    public static final String NAME = "line";

    /**
     * Filled once by the constructor and returned as-is by `getEditorDefinitionPieces`, so callers
     * receive this same list.
     */
    private List<EditorDefinitionPiece> editorDefinitionPieces = new ArrayList<>();
    /**
     * Created once per definition and handed to every `LineFigureDisplayedFieldEditor` this
     * definition creates.
     */
    private ForegroundColorDisplayedFieldPiece foregroundColorDisplayedFieldPiece;
    private LinePatternDisplayedFieldPiece linePatternDisplayedFieldPiece;

    public LineFigureDefinition() {
        initializeEditorDefinitionPieces();
    }

    /**
     * The blank panel is given the row list, which then receives two rows keyed "foreground" and
     * "line-patterns", in that order.
     */
    private void initializeEditorDefinitionPieces() {
        List<EditorDefinitionPiece> rowsPieces = new ArrayList<>();
        editorDefinitionPieces.add(new BlankPanelPiece(rowsPieces));

        foregroundColorDisplayedFieldPiece = new ForegroundColorDisplayedFieldPiece(null);
        linePatternDisplayedFieldPiece = new LinePatternDisplayedFieldPiece(null);

        rowsPieces.add(new RowPiece("foreground", foregroundColorDisplayedFieldPiece));
        rowsPieces.add(new RowPiece("line-patterns", linePatternDisplayedFieldPiece));
    }

    /*
     *  Displayed field editor for a line's foreground color and line pattern.
     */
    public class LineFigureDisplayedFieldEditor
            extends FigureDisplayedFieldEditor
            implements ForegroundColorDisplayedFieldPiece.ForegroundColorEditor,
            LinePatternDisplayedFieldPiece.LinePatternEditor,
            ForegroundColorDisplayedField.Interaction,
            LinePatternDisplayedField.Interaction {

        private LinePatternDisplayedField linePatternDisplayedField;
        private ForegroundColorDisplayedField foregroundColorDisplayedField;

        public LineFigureDisplayedFieldEditor(EditorInteraction interaction, UndoList undoLord,
                                              LineFigure edited, Modifiable doc,
                                              ValueSetIdentifier valueSetIdentifier, LockedFromUser locker, DesignTimeEnabled designTimeEnabler) {
            super(interaction, undoLord, edited, doc, valueSetIdentifier, locker, designTimeEnabler);
            // The line pattern field is created first because the foreground colour field's
            // constructor takes it as an argument.
            linePatternDisplayedField = new LinePatternDisplayedField(edited, this, linePatternDisplayedFieldPiece);
            foregroundColorDisplayedField = new ForegroundColorDisplayedField(edited, linePatternDisplayedField, null, this, foregroundColorDisplayedFieldPiece);
        }

        @Override
        public ForegroundColorDisplayedField getForegroundColorDisplayedField() {
            return foregroundColorDisplayedField;
        }

        @Override
        public LinePatternDisplayedField getLinePatternDisplayedField() {
            return linePatternDisplayedField;
        }
    }

    /*
     *  The "createAddEditor" method is used to create an add editor used for creating new
     *  line figures.
     */
    public DefinitionableEditor createAddEditor(
            ServiceDirector servicesLord, boolean selectAfterAdding, UndoList undoLord,
            LogicBlock target,
            EditorInteraction interactionService,
            Modifiable doc,
            ValueSetIdentifier valueSetIdentifier,
            ResourceDirector resourceHandler,
            GraphicPropertyService.GraphicInfo publicGraphicInfo,
            Foundation.ApplicationContext applicationContext,
            RnetMenuOrderContainer rnetMenuOrderContainer,
            ControlProgram controlProgram) {
        // The same flag name that `LineFigure`'s internal methods use to decide whether to add the
        // closing segment; here it is false.
        boolean isPoly = false;
        return new AddLineEditor(servicesLord, selectAfterAdding, this, interactionService, undoLord,
                target, isPoly, doc, valueSetIdentifier, resourceHandler, publicGraphicInfo);
    }

    /*
     *  The "createDisplayedFieldEditor" is used to create an editor used to edit line figure properties.
     */
    public DisplayedFieldEditor createDisplayedFieldEditor(
            DisplayedFieldEditorInfo displayedFieldEditorInfo,
            LogicList logicList,
            Definitionable edited,
            UndoList undoLord,
            ServiceDirector servicesDirector,
            ValueSetIdentifier valueSetId) {
        // A single `DisplayedFieldEditorInfo` object is passed as the interaction, document, lock
        // and design-time arguments, so its type must be assignable to each of those parameter
        // types.
        return new LineFigureDisplayedFieldEditor(
                displayedFieldEditorInfo,
                undoLord,
                (LineFigure) edited,
                displayedFieldEditorInfo,
                valueSetId,
                displayedFieldEditorInfo,
                displayedFieldEditorInfo);
    }

    /*
     *  The "getEditorDefinitionPieces" method returns the list of defined
     *  editor pieces.  "Pieces" add rows to the editors.
     */
    public List<EditorDefinitionPiece> getEditorDefinitionPieces() {
        return editorDefinitionPieces;
    }

    /*
     *  The "createEditor" method is used to create an editor that is used to edit line figures.
     */
    public DefinitionableEditor createEditor(LogicList logicList, Definitionable edited, UndoList undoLord,
                                             EditorInteraction interactionService, Modifiable doc, ValueSetIdentifier valueSetIdentifier) {
        // Only the interaction, undo list, logic list, figure and document are passed on; the
        // value set identifier is not forwarded.
        return new LineEditor(interactionService, undoLord, logicList, (LineFigure) edited, doc);
    }

    /*
     *  The "getDisplayNameResourceKey" method returns the resource key of the display name.
     */
    public String getDisplayNameResourceKey() {
        return LineFigureDefinition.NAME;
    }

    public String getDefinitionName() {
        return LineFigureDefinition.NAME;
    }

    public String getMenuImageResourceKey() {
        return "line-figure-menu-image.png";
    }

    public String getReferenceNamePrefix() {
        return "line";
    }

    public String getHelpID() {
        // Returns null for the help ID.
        return null;
    }
}
