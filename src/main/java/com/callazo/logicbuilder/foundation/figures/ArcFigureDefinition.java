/*
 * Describes the arc figure type to the rest of the builder: its names, resource keys, property
 * layout and the editors that add and change arcs. The constructor builds one panel of four rows
 * for foreground colour, background colour, line pattern and fill pattern, and keeps each row's
 * piece in a field. createDisplayedFieldEditor hands those same piece instances to a
 * FilledFigureDisplayedFieldEditor, so the property editor works with the pieces that
 * getEditorDefinitionPieces lays out. createAddEditor builds the AddArcEditor used to draw a new
 * arc.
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
import com.callazo.logicbuilder.foundation.services.AddArcEditor;
import com.callazo.logicbuilder.foundation.services.EditorInteraction;
import com.callazo.logicbuilder.foundation.services.GraphicPropertyService;
import com.callazo.logicbuilder.foundation.services.undo.UndoList;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;

import java.util.ArrayList;
import java.util.List;

public class ArcFigureDefinition implements Definition
{

    /**
     * Returned by getDefinitionName; getReferenceNamePrefix returns an equal but separate literal.
     */
    public static final String NAME = "arc";

    /**
     * Holds a single BlankPanelPiece once the constructor has run.
     */
    private List<EditorDefinitionPiece> editorDefinitionPieces = new ArrayList<EditorDefinitionPiece>();
    /**
     * These four pieces are kept so createDisplayedFieldEditor can pass the same instances that
     * appear in the rows.
     */
    private ForegroundColorDisplayedFieldPiece foregroundColorDisplayedFieldPiece;
    private FillPatternDisplayedFieldPiece fillPatternDisplayedFieldPiece;
    private LinePatternDisplayedFieldPiece linePatternDisplayedFieldPiece;
    private BackgroundColorDisplayedFieldPiece backgroundColorDisplayedFieldPiece;

    public ArcFigureDefinition()
    {
        initializeEditorDefinitionPieces();
    }

    private void initializeEditorDefinitionPieces()
    {
        // The rows list is handed to the panel first and filled afterwards, in the order
        // foreground, background, line pattern, fill pattern.
        List<EditorDefinitionPiece> rows = new ArrayList<EditorDefinitionPiece>();
        editorDefinitionPieces.add(new BlankPanelPiece(rows));

        foregroundColorDisplayedFieldPiece = new ForegroundColorDisplayedFieldPiece(null);
        backgroundColorDisplayedFieldPiece = new BackgroundColorDisplayedFieldPiece(null);
        linePatternDisplayedFieldPiece = new LinePatternDisplayedFieldPiece(null);
        fillPatternDisplayedFieldPiece = new FillPatternDisplayedFieldPiece(null);

        // Each row pairs a key string with one of the pieces created above.
        rows.add(new RowPiece("foreground", foregroundColorDisplayedFieldPiece));
        rows.add(new RowPiece("background", backgroundColorDisplayedFieldPiece));
        rows.add(new RowPiece("line-patterns", linePatternDisplayedFieldPiece));
        rows.add(new RowPiece("fill-patterns", fillPatternDisplayedFieldPiece));
    }

    /**
     * Only the service director, selection flag, interaction, undo list, target block, modifiable,
     * resource director and graphic info reach the editor; the value set, application context,
     * menu order container and control program are not used.
     */
    public DefinitionableEditor createAddEditor(ServiceDirector serviceDirector,
            boolean selectAfterAdding,
            UndoList undoLord,
            LogicBlock target,
            EditorInteraction interaction,
            Modifiable modifiable,
            ValueSetIdentifier valueSetIdentifier,
            ResourceDirector resourceDirector,
            GraphicPropertyService.GraphicInfo graphicInfo,
            Foundation.ApplicationContext applicationContext,
            RnetMenuOrderContainer modelOrderContainer,
            ControlProgram controlProgram)
    {
        // This definition is passed to the editor along with the other arguments.
        return new AddArcEditor(serviceDirector, selectAfterAdding, this, interaction, undoLord, target, modifiable,
                resourceDirector, graphicInfo);
    }

    /**
     * Returns null for any input, so callers get no editor from this method.
     */
    public DefinitionableEditor createEditor(LogicList destinationLogicList,
            Definitionable editedThing,
            UndoList undoLord,
            EditorInteraction interaction,
            Modifiable modifiable,
            ValueSetIdentifier valueSetIdentifier)
    {
        return null;
    }

    /**
     * editedThing is cast to Figure, so any other Definitionable throws ClassCastException.
     */
    public DisplayedFieldEditor createDisplayedFieldEditor(DisplayedFieldEditorInfo displayedFieldEditorInfo,
            LogicList destinationLogicList,
            Definitionable editedThing,
            UndoList undoLord,
            ServiceDirector serviceDirector, ValueSetIdentifier valueSetId)
    {
        // displayedFieldEditorInfo is passed in four argument positions, and the pieces are the
        // ones built by the constructor.
        return new FilledFigureDisplayedFieldEditor(displayedFieldEditorInfo, undoLord, (Figure)editedThing,
                displayedFieldEditorInfo, valueSetId, linePatternDisplayedFieldPiece, fillPatternDisplayedFieldPiece,
                foregroundColorDisplayedFieldPiece, backgroundColorDisplayedFieldPiece, displayedFieldEditorInfo,
                displayedFieldEditorInfo);
    }

    /**
     * Returns the live list, not a copy.
     */
    public List<EditorDefinitionPiece> getEditorDefinitionPieces()
    {
        return editorDefinitionPieces;
    }

    /**
     * Key used to look up the display name.
     */
    public String getDisplayNameResourceKey()
    {
        return "Arc";
    }

    public String getDefinitionName()
    {
        return NAME;
    }

    /**
     * Key used to look up the menu image.
     */
    public String getMenuImageResourceKey()
    {
        return "arc-figure-menu-image.png";
    }

    public String getReferenceNamePrefix()
    {
        return "arc";
    }

    /**
     * No help ID is defined for arcs.
     */
    public String getHelpID()
    {
        return null;
    }
}
