/*
 * Describes polygon figures to the editor: the name, the resource keys and the property layout.
 * That layout is one blank panel with four rows: foreground, background, line pattern and fill
 * pattern. New polygons are added through AddLineEditor with its polygon flag set, and existing
 * ones are reshaped with LineEditor. Property editing uses a FilledFigureDisplayedFieldEditor that
 * receives the same four pieces shown in the rows. The pieces are built once per definition, so
 * every editor created from this definition shares them.
 */
package com.callazo.logicbuilder.foundation.figures;

import com.callazo.logicbuilder.foundation.ControlProgram;
import com.callazo.logicbuilder.foundation.Foundation;
import com.callazo.logicbuilder.foundation.LogicBlock;
import com.callazo.logicbuilder.foundation.displayedfields.DisplayedFieldEditor;
import com.callazo.logicbuilder.foundation.displayedfields.DisplayedFieldEditorInfo;
import com.callazo.logicbuilder.foundation.displayedfields.pieces.BackgroundColorDisplayedFieldPiece;
import com.callazo.logicbuilder.foundation.displayedfields.pieces.BlankPanelPiece;
import com.callazo.logicbuilder.foundation.displayedfields.pieces.EditorDefinitionPiece;
import com.callazo.logicbuilder.foundation.displayedfields.pieces.FillPatternDisplayedFieldPiece;
import com.callazo.logicbuilder.foundation.displayedfields.pieces.ForegroundColorDisplayedFieldPiece;
import com.callazo.logicbuilder.foundation.displayedfields.pieces.LinePatternDisplayedFieldPiece;
import com.callazo.logicbuilder.foundation.displayedfields.pieces.RowPiece;
import com.callazo.logicbuilder.foundation.interfaces.Definition;
import com.callazo.logicbuilder.foundation.interfaces.Definitionable;
import com.callazo.logicbuilder.foundation.interfaces.DefinitionableEditor;
import com.callazo.logicbuilder.foundation.interfaces.LogicList;
import com.callazo.logicbuilder.foundation.interfaces.Modifiable;
import com.callazo.logicbuilder.foundation.interfaces.RnetMenuOrderContainer;
import com.callazo.logicbuilder.foundation.interfaces.ServiceDirector;
import com.callazo.logicbuilder.foundation.resources.ResourceDirector;
import com.callazo.logicbuilder.foundation.services.AddLineEditor;
import com.callazo.logicbuilder.foundation.services.EditorInteraction;
import com.callazo.logicbuilder.foundation.services.GraphicPropertyService;
import com.callazo.logicbuilder.foundation.services.LineEditor;
import com.callazo.logicbuilder.foundation.services.undo.UndoList;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;

import java.util.ArrayList;
import java.util.List;

public class PolygonFigureDefinition implements Definition
  {
    /**
     * Serves as both the definition name and the reference name prefix.
     */
    public static final String NAME = "polygon";
    /**
     * Built in the constructor and returned unchanged by getEditorDefinitionPieces, so every
     * caller shares this list.
     */
    private List<EditorDefinitionPiece> editorDefinitionPieces = new ArrayList<EditorDefinitionPiece>();
    /**
     * Each of the four pieces below is placed in one row and also passed to every field editor,
     * which ties the row to the matching field.
     */
    private ForegroundColorDisplayedFieldPiece foregroundColorDisplayedFieldPiece;
    private BackgroundColorDisplayedFieldPiece backgroundColorDisplayedFieldPiece;
    private LinePatternDisplayedFieldPiece linePatternDisplayedFieldPiece;
    private FillPatternDisplayedFieldPiece fillPatternDisplayedFieldPiece;

    public PolygonFigureDefinition()
      {
        initializeEditorDefinitionPieces();
      }

    private void initializeEditorDefinitionPieces()
      {
        java.util.List<EditorDefinitionPiece> rows = new ArrayList<EditorDefinitionPiece>();
        editorDefinitionPieces.add( new BlankPanelPiece( rows ) );
        // The pieces are created in a different order than the rows are added below.
        foregroundColorDisplayedFieldPiece = new ForegroundColorDisplayedFieldPiece( null );
        linePatternDisplayedFieldPiece = new LinePatternDisplayedFieldPiece( null );
        fillPatternDisplayedFieldPiece = new FillPatternDisplayedFieldPiece( null );
        backgroundColorDisplayedFieldPiece = new BackgroundColorDisplayedFieldPiece( null );
        // The rows go in this order: foreground, background, line pattern, fill pattern.
        rows.add( new RowPiece( "foreground", foregroundColorDisplayedFieldPiece ) );
        rows.add( new RowPiece( "background", backgroundColorDisplayedFieldPiece ) );
        rows.add( new RowPiece( "line-patterns", linePatternDisplayedFieldPiece ) );
        rows.add( new RowPiece( "fill-patterns", fillPatternDisplayedFieldPiece ) );
      }

    public DefinitionableEditor createAddEditor( ServiceDirector serviceDirector,
                                                 boolean selectAfterAdding, UndoList undoLord,
                                                 LogicBlock logicBlock,
                                                 EditorInteraction editorInteraction,
                                                 Modifiable editingState,
                                                 ValueSetIdentifier valueSetId,
                                                 ResourceDirector resourceDirector,
                                                 GraphicPropertyService.GraphicInfo graphicInfo,
                                                 Foundation.ApplicationContext applicationContext,
                                                 RnetMenuOrderContainer rnetMenuOrderContainer,
                                                 ControlProgram controlProgram)
      {
        // The named local marks the boolean passed to AddLineEditor as its polygon flag, the only
        // thing that sets this add path apart.
        boolean isPolygon = true;
        // The application context, menu-order container and control program are not passed to the
        // add editor.
        return new AddLineEditor( serviceDirector, selectAfterAdding, this, editorInteraction, undoLord,
                                      logicBlock, isPolygon, editingState, valueSetId, resourceDirector, graphicInfo );
      }

    public DefinitionableEditor createEditor( LogicList destinationLogicList,
                                              Definitionable editedThing,
                                              UndoList undoLord,
                                              EditorInteraction editorInteraction,
                                              Modifiable editingState,
                                              ValueSetIdentifier valueSetId )
      {
        // The cast works for polygons because PolygonFigure extends LineFigure; any other
        // Definitionable throws ClassCastException.
        LineEditor lineEditor = new LineEditor( editorInteraction, undoLord, destinationLogicList, (LineFigure) editedThing, editingState );
        return lineEditor;
      }

    public DisplayedFieldEditor createDisplayedFieldEditor( DisplayedFieldEditorInfo displayedFieldEditorInfo,
                                                            LogicList destinationLogicList,
                                                            Definitionable editedThing,
                                                            UndoList undoLord,
                                                            ServiceDirector serviceDirector,
                                                            ValueSetIdentifier valueSetId )
      {
        // displayedFieldEditorInfo again fills several slots. The pieces go in the order line
        // pattern, fill pattern, foreground, background, which differs from the row order, so any
        // change here must keep that order.
        return new FilledFigureDisplayedFieldEditor( displayedFieldEditorInfo, undoLord, (Figure) editedThing,
                                                     displayedFieldEditorInfo, valueSetId,
                                                     linePatternDisplayedFieldPiece, fillPatternDisplayedFieldPiece,
                                                     foregroundColorDisplayedFieldPiece,
                                                     backgroundColorDisplayedFieldPiece,
                                                     displayedFieldEditorInfo, displayedFieldEditorInfo );
      }

    public List<EditorDefinitionPiece> getEditorDefinitionPieces()
      {
        return editorDefinitionPieces;
      }

    public String getDisplayNameResourceKey()
      {
        // Resource key for the display name, which is separate from the internal NAME.
        return "Polygon";
      }

    public String getDefinitionName()
      {
        return NAME;
      }

    public String getMenuImageResourceKey()
      {
        // Resource key for the image shown in the add menu.
        return "polygon-figure-menu-image.png";
      }

    public String getReferenceNamePrefix()
      {
        return NAME;
      }

    public String getHelpID()
      {
        return null;
      }
  }
