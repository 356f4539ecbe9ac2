package com.callazo.logicbuilder.foundation.figures;

import com.callazo.green.common.foundation.languages.LanguageFontRelations;
import com.callazo.logicbuilder.foundation.ControlProgram;
import com.callazo.logicbuilder.foundation.Foundation;
import com.callazo.logicbuilder.foundation.LogicBlock;
import com.callazo.logicbuilder.foundation.displayedfields.DisplayedFieldEditor;
import com.callazo.logicbuilder.foundation.displayedfields.DisplayedFieldEditorInfo;
import com.callazo.logicbuilder.foundation.displayedfields.pieces.BackgroundColorDisplayedFieldPiece;
import com.callazo.logicbuilder.foundation.displayedfields.pieces.BlankPanelPiece;
import com.callazo.logicbuilder.foundation.displayedfields.pieces.EditorDefinitionPiece;
import com.callazo.logicbuilder.foundation.displayedfields.pieces.ForegroundColorDisplayedFieldPiece;
import com.callazo.logicbuilder.foundation.displayedfields.pieces.GlyphSetDisplayedFieldPiece;
import com.callazo.logicbuilder.foundation.displayedfields.pieces.GlyphSizeDisplayedFieldPiece;
import com.callazo.logicbuilder.foundation.displayedfields.pieces.GlyphStyleDisplayedFieldPiece;
import com.callazo.logicbuilder.foundation.displayedfields.pieces.RowPiece;
import com.callazo.logicbuilder.foundation.displayedfields.pieces.TextDirectionDisplayedFieldPiece;
import com.callazo.logicbuilder.foundation.displayedfields.pieces.TextDisplayedFieldPiece;
import com.callazo.logicbuilder.foundation.displayedfields.pieces.TransparentBackgroundColorDisplayedFieldPiece;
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
import com.callazo.logicbuilder.foundation.services.AddTextEditor;
import com.callazo.logicbuilder.foundation.services.EditorInteraction;
import com.callazo.logicbuilder.foundation.services.FigureDisplayedFieldEditor;
import com.callazo.logicbuilder.foundation.services.GraphicPropertyService;
import com.callazo.logicbuilder.foundation.services.TextEditor;
import com.callazo.logicbuilder.foundation.services.undo.Memento;
import com.callazo.logicbuilder.foundation.services.undo.UndoList;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;

import java.util.ArrayList;
import java.util.List;

/**
 * Provide hooks specific to the text figure. Tool for creating text label; dialog for setting text
 * label's characteristics.
 *
 */
public class TextFigureDefinition implements Definition {

    public static final String NAME = "text-figure";

    private List<EditorDefinitionPiece> editorDefinitionPieces = new ArrayList<EditorDefinitionPiece>();

    private LanguageFontRelations languageFontRelations;
    private TextDisplayedFieldPiece textDisplayedFieldPiece;
    private TextDirectionDisplayedFieldPiece textDirectionDisplayedFieldPiece;
    private GlyphSetDisplayedFieldPiece glyphSetDisplayedFieldPiece;
    private GlyphSizeDisplayedFieldPiece glyphSizeDisplayedFieldPiece;
    private GlyphStyleDisplayedFieldPiece glyphStyleDisplayedFieldPiece;
    private ForegroundColorDisplayedFieldPiece foregroundColorDisplayedFieldPiece;
    private TransparentBackgroundColorDisplayedFieldPiece transparentBackgroundColorDisplayedFieldPiece;
    private BackgroundColorDisplayedFieldPiece backgroundColorDisplayedFieldPiece;

    public TextFigureDefinition() {
        initializeEditorDefinitionPieces();
    }

    private void initializeEditorDefinitionPieces() {

        List<EditorDefinitionPiece> pieceList = new ArrayList<EditorDefinitionPiece>();
        // The blank panel gets pieceList while it is still empty, and the rows are added to that
        // same list further down.
        BlankPanelPiece blankPanelPiece = new BlankPanelPiece( pieceList );
        editorDefinitionPieces.add( blankPanelPiece );

        // This is always null here, because the method runs only from the constructor.
        if (languageFontRelations == null) {
            languageFontRelations = new LanguageFontRelations();
        }
        // The pieces are created with no editor. Each editor later gets the field for its piece
        // through the getters on TextFigureDisplayedFieldEditor.
        textDisplayedFieldPiece = new TextDisplayedFieldPiece( null );
        textDirectionDisplayedFieldPiece = new TextDirectionDisplayedFieldPiece( null );
        glyphSetDisplayedFieldPiece = new GlyphSetDisplayedFieldPiece( null );
        glyphSizeDisplayedFieldPiece = new GlyphSizeDisplayedFieldPiece( null );
        glyphStyleDisplayedFieldPiece = new GlyphStyleDisplayedFieldPiece( null );
        foregroundColorDisplayedFieldPiece = new ForegroundColorDisplayedFieldPiece( null );
        transparentBackgroundColorDisplayedFieldPiece = new TransparentBackgroundColorDisplayedFieldPiece( null );
        backgroundColorDisplayedFieldPiece = new BackgroundColorDisplayedFieldPiece( null );

        // The rows are added in this order, so direction ends up last even though its piece was
        // created second.
        pieceList.add( new RowPiece( "Text", textDisplayedFieldPiece ));
        pieceList.add( new RowPiece( "font-column", glyphSetDisplayedFieldPiece ) );
        pieceList.add( new RowPiece( "font-size-column", glyphSizeDisplayedFieldPiece ) );
        pieceList.add( new RowPiece( "style-2", glyphStyleDisplayedFieldPiece ) );
        pieceList.add( new RowPiece( "foreground", foregroundColorDisplayedFieldPiece ) );
        pieceList.add( new RowPiece( "transparent-background", transparentBackgroundColorDisplayedFieldPiece ) );
        pieceList.add( new RowPiece( "background", backgroundColorDisplayedFieldPiece ));
        pieceList.add( new RowPiece( "direction", textDirectionDisplayedFieldPiece ));
    }

    /**
     * Returns the definition (kind) name.
     *
     * @return the definition name.
     */
    public String getDefinitionName() {
        return NAME;
    }

    /**
     * Returns the name of the bundle resource which is used to name this definition component in menus.
     *
     * @return the definition-specific name bundle key.
     */
    public String getDisplayNameResourceKey() {
        return "Text";
    }

    /**
     * Returns the resource name that contains the image used in the RnetLB menu
     *
     * @return the image resource name.
     */
    public String getMenuImageResourceKey() {
        return "text-figure-menu-image.png";
    }

    /**
     * Returns representative object reference prefix.
     *
     * @return the reference name prefix.
     */
    public String getReferenceNamePrefix() {
        return "text";
    }

    /**
     * Returns the help ID.
     *
     * @return the help ID.
     */
    public String getHelpID() {
        return "text-figure";
    }

    /**
     * Returns the add editor associated with the definition object.
     *
     * @param serviceDirector       wiring lord entry point Director
     * @param selectAfterAdding     whether the added figure is selected after adding
     * @param undoMementoLord       director for command pattern memento objects
     * @param logicBlock            References parent LogicBlock.
     * @param editorInteraction     interface that enables generic command execution
     * @param modifiable            the window enclosing this editor
     * @param valueSetIdentifier    identifies the value set that the parent Figure belongs to
     * @param resourceDirector      associated tool-specific resource loader.
     * @return the add editor.
     */
    public DefinitionableEditor createAddEditor( ServiceDirector serviceDirector,
                                                 boolean selectAfterAdding,
                                                 UndoList undoMementoLord,
                                                 LogicBlock logicBlock,
                                                 EditorInteraction editorInteraction,
                                                 Modifiable modifiable,
                                                 ValueSetIdentifier valueSetIdentifier,
                                                 ResourceDirector resourceDirector,
                                                 GraphicPropertyService.GraphicInfo graphicInfo,
                                                 Foundation.ApplicationContext applicationContext,
                                                 RnetMenuOrderContainer rnetMenuOrderContainer,
                                                 ControlProgram controlProgram )
    {
        // logicBlock is passed twice, once for each of two parameters. Two arguments that
        // createAddEditor receives are not passed on at all.
        return new AddTextEditor( serviceDirector,
                                                          selectAfterAdding,
                                                          editorInteraction,
                                                          this,
                                                          undoMementoLord,
                                                          logicBlock,
                                                          modifiable,
                                                          logicBlock,
                                                          valueSetIdentifier,
                                                          resourceDirector,
                                                          graphicInfo );
    }

    /**
     * Returns the DefinitionableEditor associated with the GraphicObject (or some other Definitionable object from
     * outside of figures.
     *
     * @param containingData         Diagram containing this figure
     * @param definitionable         the edited figure instance
     * @param undoMementoLord        director for command pattern memento objects
     * @param editorLaunchController interface that enables generic command execution
     * @param modifiable             the window enclosing this editor
     * @param valueSetIdentifier     identifies the value set that the parent Figure belongs to
     * @return the edit editor.
     */
    public DefinitionableEditor createEditor( LogicList containingData,
                                              Definitionable definitionable,
                                              UndoList undoMementoLord,
                                              EditorInteraction editorLaunchController,
                                              Modifiable modifiable,
                                              ValueSetIdentifier valueSetIdentifier )
    {
        // This assumes the figure handed in is a TextFigure. Any other type throws
        // ClassCastException.
        TextEditor textEditor = new TextEditor( editorLaunchController, undoMementoLord, containingData, (TextFigure) definitionable, modifiable );
        return textEditor;
    }

    /**
     * Returns a DisplayedFieldEditor for this TextFigure.
     *
     * @param    displayedFieldEditorInfo site for information about the editor.
     * @param    containingList list containing the figure; grouped figures are not editable.
     * @param    definitionable the TextFigure to be edited by the created Editor object.
     * @param    undoList director for command pattern memento objects.
     * @param    serviceDirector director of back end Divisions.
     * @param    valueSetIdentifier identifies the value set that the figure belongs to.
     * @return   Editor Editor specific to this TextFigure.
     */
    public DisplayedFieldEditor createDisplayedFieldEditor(
        DisplayedFieldEditorInfo displayedFieldEditorInfo,
        LogicList containingList,
        Definitionable definitionable,
        UndoList undoList,
        ServiceDirector serviceDirector,
        ValueSetIdentifier valueSetIdentifier )
    {
        TextFigure textFigure = (TextFigure) definitionable;
        // A figure found in the list's groupings is edited read-only.
        final boolean isEditable = ! containingList.getGroupings().contains(textFigure);
        // The single info object is passed for four roles: editor interaction, modifiable, locked
        // state and design-time state.
        TextFigureDisplayedFieldEditor textFigureDisplayedFieldEditor = new TextFigureDisplayedFieldEditor( displayedFieldEditorInfo,
                                                                                                               undoList,
                                                                                                               (TextFigure) definitionable,
                                                                                                               displayedFieldEditorInfo,
                                                                                                               valueSetIdentifier,
                                                                                                               displayedFieldEditorInfo,
                                                                                                               displayedFieldEditorInfo,
                                                                                                               isEditable );

        return textFigureDisplayedFieldEditor;
    }

    /**
     * Displayed field editor for a text figure.
     *
     */
    public class TextFigureDisplayedFieldEditor
        extends FigureDisplayedFieldEditor
        implements
        GlyphSizeDisplayedField.GlyphEditor,
        GlyphStyleDisplayedField.GlyphEditor,
        GlyphSetDisplayedField.GlyphEditor,
        GlyphStyleDisplayedFieldPiece.GlyphStyleEditor,
        GlyphSizeDisplayedFieldPiece.GlyphSizeEditor,
        GlyphSetDisplayedFieldPiece.GlyphSetEditor,
        ForegroundColorDisplayedField.Interaction,
        ForegroundColorDisplayedFieldPiece.ForegroundColorEditor,
        BackgroundColorDisplayedFieldPiece.BackgroundColorEditor,
        TextDisplayedFieldPiece.TextEditor,
        TextDisplayedField.TextEditor,
        TextDirectionDisplayedFieldPiece.TextEditor,
        TransparentBackgroundDisplayedField.Interaction,
        TransparentBackgroundColorDisplayedFieldPiece.TransparentBackgroundColorEditor
    {
        private GlyphSetDisplayedField glyphSetDisplayedField;
        private GlyphSizeDisplayedField glyphSizeDisplayedField;
        private GlyphStyleDisplayedField glyphStyleDisplayedField;
        private ForegroundColorDisplayedField foregroundColorDisplayedField;
        private BackgroundColorDisplayedField backgroundColorDisplayedField;
        private TextDisplayedField textDisplayedField;
        private TransparentBackgroundDisplayedField transparentBackgroundDisplayedField;
        private TextDirectionDisplayedField textDirectionDisplayedField;

        /**
         * Constructor.
         *
         * @param displayedFieldEditorInfo  site for information about this dialog
         * @param undoList         director for command pattern memento objects
         * @param lockedFromUser   lock state of the figure
         * @param designTimeEnabled design time enabled state
         * @param isEditable       false makes the text and font fields read only
         */
        public TextFigureDisplayedFieldEditor( EditorInteraction displayedFieldEditorInfo,
                                               UndoList undoList,
                                               TextFigure figure,
                                               Modifiable modifiable,
                                               ValueSetIdentifier valueSetIdentifier,
                                               LockedFromUser lockedFromUser,
                                               DesignTimeEnabled designTimeEnabled,
                                               final boolean isEditable )
        {
            super( displayedFieldEditorInfo,
                   undoList,
                   figure,
                   modifiable,
                   valueSetIdentifier,
                   lockedFromUser,
                   designTimeEnabled);

            // This inner class reads the piece fields of the enclosing definition, so every editor
            // made from one definition shares the same pieces.
            this.textDisplayedField = new TextDisplayedField( this, valueSetIdentifier.getLanguageInfo(), figure, textDisplayedFieldPiece );
            this.textDirectionDisplayedField = new TextDirectionDisplayedField( this, valueSetIdentifier.getLanguageInfo(), figure, textDirectionDisplayedFieldPiece);
            this.glyphSizeDisplayedField = new GlyphSizeDisplayedField( figure, this, glyphSizeDisplayedFieldPiece);
            this.glyphStyleDisplayedField = new GlyphStyleDisplayedField( figure, this, glyphStyleDisplayedFieldPiece);
            // The glyph set field is built after the size and style fields because it takes both
            // of them.
            this.glyphSetDisplayedField = new GlyphSetDisplayedField( figure, glyphSizeDisplayedField, glyphStyleDisplayedField, this, languageFontRelations, glyphSetDisplayedFieldPiece );
            this.transparentBackgroundDisplayedField = new TransparentBackgroundDisplayedField( figure, this, transparentBackgroundColorDisplayedFieldPiece );
            this.foregroundColorDisplayedField = new ForegroundColorDisplayedField( figure, null, null, this, foregroundColorDisplayedFieldPiece);
            // The background field is built after the transparency field because it takes that
            // field.
            this.backgroundColorDisplayedField = new BackgroundColorDisplayedField( figure, null, null, transparentBackgroundDisplayedField, this, backgroundColorDisplayedFieldPiece);
            // Only the text, direction and font fields are locked. The colour and transparency
            // fields stay editable on grouped figures.
            if (!isEditable) {
                textDisplayedField.setEditable(false);
                textDirectionDisplayedField.setEditable(false);
                glyphSizeDisplayedField.setEditable(false);
                glyphStyleDisplayedField.setEditable(false);
                glyphSetDisplayedField.setEditable(false);
            }

        }

        //--------------------------------------------------------------
        // interface GlyphSizeDisplayedField.GlyphEditor,
        //           GlyphStyleDisplayedField.GlyphEditor

        @Override
        public void glyphChanged() {
            // Any size, style or glyph set change is reported as a general figure change.
            figureChanged();
        }


        /**
         * Add an undo memento to the undo list.
         *
         * @param memento the memento to add
         */
        public void addUndoMemento( Memento memento ) {
            // This goes straight to the undo list held by the superclass, which is the one handed
            // to the constructor.
            undoList.add( memento );
        }

        //--------------------------------------------------------------
        // interface ForegroundColorDisplayedFieldPiece.ForegroundColorEditor

        /**
         * Returns the foreground color displayed field.
         *
         * @return foreground color displayed field.
         */
        public ForegroundColorDisplayedField getForegroundColorDisplayedField() {
            return foregroundColorDisplayedField;
        }

        //--------------------------------------------------------------
        // interface BackgroundColorDisplayedFieldPiece.BackgroundColorEditor

        /**
         * Returns the background color displayed field.
         *
         * @return background color displayed field.
         */
        public BackgroundColorDisplayedField getBackgroundColorDisplayedField() {
            return backgroundColorDisplayedField;
        }

        //--------------------------------------------------------------
        // interface GlyphStyleDisplayedFieldPiece.GlyphStyleEditor

        /**
         * Returns the glyph style displayed field.
         *
         * @return glyph style displayed field.
         */
        public GlyphStyleDisplayedField getGlyphStyleDisplayedField() {
            return glyphStyleDisplayedField;
        }

        //--------------------------------------------------------------
        // interface GlyphSizeDisplayedFieldPiece.GlyphSizeEditor

        /**
         * Returns the glyph size displayed field.
         *
         * @return glyph size displayed field.
         */
        public GlyphSizeDisplayedField getGlyphSizeDisplayedField() {
            return glyphSizeDisplayedField;
        }

        //--------------------------------------------------------------
        // interface GlyphSetDisplayedFieldPiece.GlyphSetEditor

        /**
         * Returns the glyph set displayed field for the editor.
         *
         * @return glyph set displayed field.
         */
        public GlyphSetDisplayedField getGlyphSetDisplayedField() {
            return glyphSetDisplayedField;
        }

        //--------------------------------------------------------------
        // interface TextDisplayedFieldPiece.TextEditor

        /**
         * Returns the text displayed field for the editor.
         *
         * @return text displayed field.
         */
        public TextDisplayedField getTextDisplayedField() {
            return textDisplayedField;
        }

        //--------------------------------------------------------------
        // interface TextDirectionDisplayedFieldPiece.TextEditor

        /**
         * Returns the text direction displayed field for the editor.
         *
         * @return text direction displayed field.
         */
        public TextDirectionDisplayedField getTextDirectionDisplayedField() {
            return textDirectionDisplayedField;
        }

        //--------------------------------------------------------------
        // interface TransparentBackgroundDisplayedField.Interaction,
        //       TransparentBackgroundColorDisplayedFieldPiece.TransparentBackgroundColorEditor

        /**
         * Returns the transparent background displayed field for the editor.
         *
         * @return transparent background displayed field.
         */
        public TransparentBackgroundDisplayedField getTransparentBackgroundDisplayedField() {
            return transparentBackgroundDisplayedField;
        }

    }

    /**
     * Returns the editorDefinitionPieces.
     *
     * @return the editorDefinitionPieces.
     */
    public List<EditorDefinitionPiece> getEditorDefinitionPieces() {
        // The live list is returned, not a copy, so changes made by callers affect this
        // definition.
        return editorDefinitionPieces;
    }
}
