/*
 * Describes point figures to the editor: the name, the resource keys and the property layout,
 * which is one blank panel holding a single foreground-color row. createAddEditor supplies an
 * AddPointEditor for placing new points, and createEditor returns null. createDisplayedFieldEditor
 * builds the inner PointFigureDisplayedFieldEditor, which links the edited figure to a
 * ForegroundColorDisplayedField. Because that inner class is non-static, it reads the foreground
 * piece from the enclosing definition. The piece is created in the constructor, so it already
 * exists when any field editor is built.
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
import com.callazo.logicbuilder.foundation.services.AddPointEditor;
import com.callazo.logicbuilder.foundation.services.EditorInteraction;
import com.callazo.logicbuilder.foundation.services.FigureDisplayedFieldEditor;
import com.callazo.logicbuilder.foundation.services.GraphicPropertyService;
import com.callazo.logicbuilder.foundation.services.undo.UndoList;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;

import java.util.ArrayList;
import java.util.List;

public class PointFigureDefinition implements Definition
  {
    /**
     * Serves as both the definition name and the reference name prefix.
     */
    public static final String NAME = "point";
    /**
     * Built once in the constructor and returned as is by getEditorDefinitionPieces, so every
     * caller sees the same list.
     */
    private List<EditorDefinitionPiece> editorDefinitionPieces = new ArrayList<EditorDefinitionPiece>();
    /**
     * The same instance sits in the foreground row and is handed to every field editor's
     * ForegroundColorDisplayedField, which ties that row to the field.
     */
    private ForegroundColorDisplayedFieldPiece foregroundColorDisplayedFieldPiece;

    public PointFigureDefinition()
      {
        initializeEditorDefinitionPieces();
      }

    private void initializeEditorDefinitionPieces()
      {
        // The only panel holds a single row, the foreground color.
        java.util.List<EditorDefinitionPiece> rows = new ArrayList<EditorDefinitionPiece>();
        editorDefinitionPieces.add( new BlankPanelPiece( rows ) );
        foregroundColorDisplayedFieldPiece = new ForegroundColorDisplayedFieldPiece( null );
        rows.add( new RowPiece( "foreground", foregroundColorDisplayedFieldPiece ) );
      }

    public DefinitionableEditor createAddEditor( ServiceDirector serviceDirector,
                                                 boolean selectAfterAdding,
                                                 UndoList undoLord,
                                                 LogicBlock logicBlock,
                                                 EditorInteraction editorInteraction,
                                                 Modifiable editingState,
                                                 ValueSetIdentifier valueSetId,
                                                 ResourceDirector resourceDirector,
                                                 GraphicPropertyService.GraphicInfo graphicInfo,
                                                 Foundation.ApplicationContext applicationContext,
                                                 RnetMenuOrderContainer rnetMenuOrderContainer,
                                                 ControlProgram controlProgram )
      {
        // The definition passes itself to the add editor, along with the undo list, the target
        // logic block and the editing context; the last three parameters are not passed on.
        return new AddPointEditor( serviceDirector, selectAfterAdding, this, editorInteraction, undoLord, logicBlock,
                                   editingState, valueSetId, resourceDirector, graphicInfo );
      }

    public DefinitionableEditor createEditor( LogicList destinationLogicList,
                                              Definitionable editedThing,
                                              UndoList undoLord,
                                              EditorInteraction editorInteraction,
                                              Modifiable editingState,
                                              ValueSetIdentifier valueSetId )
      {
        return null;  //not editable
      }

    public DisplayedFieldEditor createDisplayedFieldEditor( DisplayedFieldEditorInfo displayedFieldEditorInfo,
                                                            LogicList destinationLogicList,
                                                            Definitionable editedThing,
                                                            UndoList undoLord,
                                                            ServiceDirector serviceDirector,
                                                            ValueSetIdentifier valueSetId )
      {
        // displayedFieldEditorInfo fills four parameter slots (editor interaction, editing state,
        // locked-from-user and design-time flags), so it must implement all four types. The edited
        // thing is cast to Figure and throws ClassCastException if it is anything else.
        return new PointFigureDisplayedFieldEditor( displayedFieldEditorInfo, undoLord, (Figure) editedThing,
                                                    displayedFieldEditorInfo, valueSetId, displayedFieldEditorInfo,
                                                    displayedFieldEditorInfo );
      }

    public List<EditorDefinitionPiece> getEditorDefinitionPieces()
      {
        return editorDefinitionPieces;
      }

    public String getDisplayNameResourceKey()
      {
        // Resource key for the display name, which is separate from the internal NAME.
        return "Point";
      }

    public String getDefinitionName()
      {
        return NAME;
      }

    public String getMenuImageResourceKey()
      {
        // Resource key for the image shown in the add menu.
        return "point-figure-menu-image.png";
      }

    public String getReferenceNamePrefix()
      {
        return NAME;
      }

    public String getHelpID()
      {
        return null;
      }

    /**
     * Field editor for a single point figure; it acts as the Interaction for its own
     * foreground-color field.
     */
    public class PointFigureDisplayedFieldEditor extends FigureDisplayedFieldEditor implements ForegroundColorDisplayedField.Interaction,
                                                                                              ForegroundColorDisplayedFieldPiece.ForegroundColorEditor
      {
        private ForegroundColorDisplayedField foregroundColorDisplayedField;

        public PointFigureDisplayedFieldEditor( EditorInteraction editorInteraction,
                                                UndoList undoList,
                                                Figure figure,
                                                Modifiable editingState,
                                                ValueSetIdentifier valueSetId,
                                                LockedFromUser lockedFromUser,
                                                DesignTimeEnabled designTimeEnabled )
          {
            super( editorInteraction, undoList, figure, editingState, valueSetId, lockedFromUser, designTimeEnabled );
            // The field gets two null arguments, this editor as its Interaction and the
            // definition's shared foreground piece.
            foregroundColorDisplayedField = new ForegroundColorDisplayedField( figure, null, null, this, foregroundColorDisplayedFieldPiece );
          }

        /**
         * Returns the same field instance that the constructor built, on every call.
         */
        public ForegroundColorDisplayedField getForegroundColorDisplayedField()
          {
            return foregroundColorDisplayedField;
          }
      }
  }
