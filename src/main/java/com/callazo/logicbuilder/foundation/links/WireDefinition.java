/*
 * Describes the wire element to the editor framework: its fixed name, the set of wire types a user
 * may pick, the layout of a wire's property panel, and factories for the editors that add and
 * change wires. The constructor builds one choice set holding ANALOG and BINARY and two piece
 * trees, one editable and one read-only. Each tree is a blank panel with a single "type" row. That
 * row's piece creates WireTypeDisplayedField objects, which read and write the type through a
 * WireDisplayedFieldEditor and check typed text with Type.getType. The skin given to the
 * constructor is kept for painting and is returned by getWireSkin.
 */
package com.callazo.logicbuilder.foundation.links;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.logicbuilder.foundation.ControlProgram;
import com.callazo.logicbuilder.foundation.Foundation;
import com.callazo.logicbuilder.foundation.LogicBlock;
import com.callazo.logicbuilder.foundation.Type;
import com.callazo.logicbuilder.foundation.choice.Choice;
import com.callazo.logicbuilder.foundation.choice.ChoiceInstance;
import com.callazo.logicbuilder.foundation.choice.Choices;
import com.callazo.logicbuilder.foundation.displayedfields.DisplayedField;
import com.callazo.logicbuilder.foundation.displayedfields.DisplayedFieldEditor;
import com.callazo.logicbuilder.foundation.displayedfields.DisplayedFieldEditorInfo;
import com.callazo.logicbuilder.foundation.displayedfields.EditorType;
import com.callazo.logicbuilder.foundation.displayedfields.pieces.AbstractDisplayedFieldPiece;
import com.callazo.logicbuilder.foundation.displayedfields.pieces.BlankPanelPiece;
import com.callazo.logicbuilder.foundation.displayedfields.pieces.DisplayedFieldPiece;
import com.callazo.logicbuilder.foundation.displayedfields.pieces.EditorDefinitionPiece;
import com.callazo.logicbuilder.foundation.displayedfields.pieces.RowPiece;
import com.callazo.logicbuilder.foundation.interfaces.Definition;
import com.callazo.logicbuilder.foundation.interfaces.Definitionable;
import com.callazo.logicbuilder.foundation.interfaces.DefinitionableEditor;
import com.callazo.logicbuilder.foundation.interfaces.LogicList;
import com.callazo.logicbuilder.foundation.interfaces.Modifiable;
import com.callazo.logicbuilder.foundation.interfaces.RnetMenuOrderContainer;
import com.callazo.logicbuilder.foundation.interfaces.ServiceDirector;
import com.callazo.logicbuilder.foundation.resources.ResourceDirector;
import com.callazo.logicbuilder.foundation.services.AddWireEditor;
import com.callazo.logicbuilder.foundation.services.EditorInteraction;
import com.callazo.logicbuilder.foundation.services.GraphicPropertyService;
import com.callazo.logicbuilder.foundation.services.WireDisplayedFieldEditor;
import com.callazo.logicbuilder.foundation.services.WireEditor;
import com.callazo.logicbuilder.foundation.services.undo.UndoList;
import com.callazo.logicbuilder.foundation.shape.skins.WireSkin;
import com.callazo.logicbuilder.foundation.validation.displayedfields.DisplayedFieldError;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public
class WireDefinition
implements
    Definition
{
    /**
     * Used both as the definition name and as the prefix for reference names, so both always read
     * "wire".
     */
    public final static String NAME = "wire";
    private final WireSkin skin;
    /**
     * Filled once by the constructor and never replaced; the getters hand out these same list
     * objects.
     */
    private final List<EditorDefinitionPiece> editorDefinitionPieces = new ArrayList<EditorDefinitionPiece>();
    /**
     * Same layout as the editable list, but its type field turns its UI off and ignores setValue.
     */
    private final List<EditorDefinitionPiece> nonEditableEditorDefinitionPieces = new ArrayList<EditorDefinitionPiece>();
    /**
     * Each choice uses the Type's toString for both its value and its label. Every displayed field
     * made by this definition returns this one instance.
     */
    private final Choices choices;

    public WireDefinition( WireSkin skin )
    {
        this.skin = skin;

        // Only the two types ANALOG and BINARY are offered. The first constructor argument of each
        // ChoiceInstance is left null.
        List<Choice> choiceList = new ArrayList<Choice>();

        choiceList.add(
            new ChoiceInstance(
                null, Type.ANALOG.toString(), Type.ANALOG.toString() ) );

        choiceList.add(
            new ChoiceInstance(
                null, Type.BINARY.toString(), Type.BINARY.toString() ) );

        choices = new Choices( "wire-types", choiceList );
        // Both calls build the same panel and row shape; only the isEditable flag passed to the
        // type piece differs.
        initializeEditorDefinitionPieces( editorDefinitionPieces, true );
        initializeEditorDefinitionPieces( nonEditableEditorDefinitionPieces, false );
    }


    /**
     * Appends to destination a BlankPanelPiece whose row list holds one "type" row. That row wraps
     * a WireTypeDisplayedFieldPiece carrying the given isEditable flag.
     */
    private void initializeEditorDefinitionPieces( List<EditorDefinitionPiece> destination, boolean isEditable )
    {
        List<EditorDefinitionPiece> rows = new ArrayList<EditorDefinitionPiece>();
        destination.add(
            new BlankPanelPiece( rows ) );

        rows.add(
            new RowPiece(
                "type",
                new WireTypeDisplayedFieldPiece( isEditable ) ) );
    }


    /**
     * Inner class, so the fields it creates can reach the enclosing definition's shared choices.
     * Its only state is the isEditable flag, which passes on to every field and copy it makes.
     */
    private
    class WireTypeDisplayedFieldPiece
    extends
        AbstractDisplayedFieldPiece
    {
        private final boolean isEditable;

        public WireTypeDisplayedFieldPiece( boolean isEditable )
        {
            this.isEditable = isEditable;
        }


        @Override
        public DisplayedField getDisplayedField(
            DisplayedFieldEditor displayedFieldEditor,
            ValueSetIdentifier     valueSetIdentifier )
        {
            // The editor is cast to WireDisplayedFieldEditor, so any other editor type throws
            // ClassCastException. The valueSetIdentifier argument is not used.
            return
                new WireTypeDisplayedField(
                    isEditable,
                    (WireDisplayedFieldEditor)displayedFieldEditor,
                    this );
        }


        /**
         * The copy keeps isEditable and ignores forUserDefinition, so user and built-in copies are
         * the same.
         */
        @Override
        public EditorDefinitionPiece copy( boolean forUserDefinition )
        {
            return new WireTypeDisplayedFieldPiece( isEditable );
        }


        @Override
        public List<EditorDefinitionPiece> getChildPieces()
        {
            return Collections.emptyList();
        }


        @Override
        public boolean isEquivalent(
            EditorDefinitionPiece otherEditorDefinitionPiece,
            boolean               forHelpShowsUsage )
        {
            // Matches on exact class only. An editable and a read-only piece therefore count as
            // equivalent, and forHelpShowsUsage makes no difference.
            return otherEditorDefinitionPiece.getClass() == getClass();
        }


        @Override
        public String getHelpID()
        {
            // No help ID is stored: this returns null and setHelpID below does nothing.
            return null;
        }


        @Override
        public void setHelpID( String helpID )
        {
        }


        @Override
        public boolean isDesignTimeEditableOnly()
        {
            // Always true, whatever isEditable holds.
            return true;
        }

    }


    /**
     * Links the type row to one wire through its WireDisplayedFieldEditor. Reads and writes of the
     * value go to that editor's type. Entered text is checked against the Type names.
     */
    private
    class WireTypeDisplayedField
    implements
        DisplayedField
    {
        private final boolean isEditable;
        private final WireDisplayedFieldEditor   wireDisplayedFieldEditor;
        private final WireTypeDisplayedFieldPiece wireTypeDisplayedFieldPiece;
        /**
         * Stays null until setDisplayedFieldUIInteraction runs; notificationOfDisplayedFieldChange
         * needs it set first.
         */
        private DisplayedFieldUIInteraction displayedFieldUIInteraction;

        public WireTypeDisplayedField(
            boolean                   isEditable,
            WireDisplayedFieldEditor   wireDisplayedFieldEditor,
            WireTypeDisplayedFieldPiece wireTypeDisplayedFieldPiece
        )
        {
            this.isEditable                = isEditable;
            this.wireDisplayedFieldEditor   = wireDisplayedFieldEditor;
            this.wireTypeDisplayedFieldPiece = wireTypeDisplayedFieldPiece;
        }


        /**
         * Returns the enclosing definition's choice set, shared by every field it creates.
         */
        @Override
        public Choices getChoices()
        {
            return choices;
        }


        @Override
        public Object getEditorHint()
        {
            return null;
        }


        @Override
        public DisplayedFieldEditor getDisplayedFieldEditor()
        {
            return wireDisplayedFieldEditor;
        }


        @Override
        public EditorType getEditorType()
        {
            return EditorType.ENUM;
        }


        /**
         * The language comes from the value set identifier of the editor passed in at
         * construction.
         */
        @Override
        public LanguageInfo getControlProgramLanguageInfo()
        {
            return wireDisplayedFieldEditor.getValueSetIdentifier().getLanguageInfo();
        }


        @Override
        public boolean hasChoices()
        {
            return true;
        }


        @Override
        public boolean isDefaultValueSetOverridden()
        {
            return false;
        }


        @Override
        public boolean isDefaultValueSetValue()
        {
            return true;
        }


        @Override
        public void notificationOfDisplayedFieldChange()
        {
            // Throws NullPointerException if called before setDisplayedFieldUIInteraction has
            // stored the interaction.
            displayedFieldUIInteraction.update();
        }


        @Override
        public DisplayedFieldPiece getDisplayedFieldPiece()
        {
            return wireTypeDisplayedFieldPiece;
        }


        @Override
        public void setDisplayedFieldUIInteraction(
            DisplayedFieldUIInteraction displayedFieldUIInteraction )
        {
            this.displayedFieldUIInteraction = displayedFieldUIInteraction;
            // A read-only field disables its UI as soon as the UI is attached; an editable field
            // leaves the UI's own setting alone.
            if ( !isEditable )
            {
                displayedFieldUIInteraction.setEditable( false );
            }
        }


        @Override
        public String getValue()
        {
            // Read live from the editor each time, not cached here, so it reflects changes made
            // through other paths.
            return wireDisplayedFieldEditor.getType();
        }


        @Override
        public DisplayedFieldError setValue( String value )
        {
            // Only an editable field passes the value on; setType's error, or null, is returned
            // unchanged.
            if ( isEditable )
            {
                return
                    wireDisplayedFieldEditor.setType( value );
            }

            // A read-only field drops the value and reports no error, so callers cannot tell it
            // was ignored.
            return null;
        }


        @Override
        public DisplayedFieldError validate()
        {
            return null;
        }


        @Override
        public DisplayedFieldError validateFieldStandAlone()
        {
            // Always null, because the no-argument validate never reports an error.
            return validate();
        }


        @Override
        public char validate( char value )
        {
            // Every character is accepted as it is.
            return value;
        }


        /**
         * editorType is ignored. Only whether the text names a known Type matters.
         */
        @Override
        public DisplayedFieldError validate(
            String     value,
            EditorType editorType )
        {
            // If Type.getType finds no Type for the text, it returns null, and that null leads to
            // InvalidWireType below. A name such as ANALOG's toString yields a non-null Type, so
            // no error is returned.
            Type newType = Type.getType( value );

            if ( newType == null )
            {
                return new InvalidWireType();
            }

            return null;
        }


        @Override
        public boolean isValueSetOverridable()
        {
            return false;
        }
    }


    /**
     * Static, so it carries no wire or field state. Its message text is looked up per language
     * under the key "Not-a-valid-wire-type".
     */
    static public
    class InvalidWireType
    implements
        DisplayedFieldError
    {
        @Override
        public String getMessage( LanguageInfo languageInfo )
        {
            return languageInfo.getText( "Not-a-valid-wire-type" );
        }
    }


    /**
     * Builds an AddWireEditor with this definition as the element kind to add. The value set
     * identifier, application context, menu order container and enclosing program are not passed
     * on.
     */
    @Override
    public DefinitionableEditor createAddEditor(
        ServiceDirector                     serviceDirector,
        boolean                             selectAfterAdding,
        UndoList                            undoLord,
        LogicBlock                          logicBlock,
        EditorInteraction                   editorInteraction,
        Modifiable                          modifiable,
        ValueSetIdentifier                  valueSetIdentifier,
        ResourceDirector                    resourceDirector,
        GraphicPropertyService.GraphicInfo  graphicInfo,
        Foundation.ApplicationContext       applicationContext,
        RnetMenuOrderContainer              rnetMenuOrderContainer,
        @SuppressWarnings("unused")
        ControlProgram anEnclosingProgram )
    {
        return new AddWireEditor(
            serviceDirector,
            selectAfterAdding,
            this,
            editorInteraction,
            undoLord,
            logicBlock,
            modifiable,
            resourceDirector,
            graphicInfo );
    }


    @Override
    public DefinitionableEditor createEditor(
        LogicList          logicList,
        Definitionable     definitionable,
        UndoList           undoLord,
        EditorInteraction  editorInteractionService,
        Modifiable         modifiableContainer,
        ValueSetIdentifier valueSetIdentifier )
    {
        // The definitionable is cast to Wire, so this throws ClassCastException for anything else.
        // valueSetIdentifier is not passed on.
        return new WireEditor(
            logicList,
            editorInteractionService,
            undoLord,
            (Wire)definitionable,
            modifiableContainer );
    }


    @Override
    public DisplayedFieldEditor createDisplayedFieldEditor(
        DisplayedFieldEditorInfo displayedFieldEditorInfo,
        LogicList                destinationLogicList,
        Definitionable           definitionable,
        UndoList                 undoLord,
        ServiceDirector          serviceDirector,
        ValueSetIdentifier       valueSetIdentifier )
    {
        // The definitionable must be a Wire. The same displayedFieldEditorInfo object is passed in
        // four argument positions.
        return
            new WireDisplayedFieldEditor(
                displayedFieldEditorInfo,
                valueSetIdentifier,
                (Wire)definitionable,
                destinationLogicList,
                displayedFieldEditorInfo,
                undoLord,
                serviceDirector,
                displayedFieldEditorInfo,
                displayedFieldEditorInfo );
    }


    /**
     * Returns the editable list object itself, so any change a caller makes shows in every later
     * call.
     */
    @Override
    public List<EditorDefinitionPiece> getEditorDefinitionPieces()
    {
        return editorDefinitionPieces;
    }


    /**
     * Read-only counterpart to getEditorDefinitionPieces; it is not part of the Definition
     * interface shown in this class's overrides.
     */
    public List<EditorDefinitionPiece> getNonEditableEditorDefinitionPieces()
    {
        return nonEditableEditorDefinitionPieces;
    }

    @Override
    public String getDefinitionName()
    {
        return NAME;
    }


    @Override
    public String getDisplayNameResourceKey()
    {
        return "Wire";
    }


    public WireSkin getWireSkin()
    {
        return skin;
    }


    /**
     * A single menu image is used for both wire types.
     */
    @Override
    public String getMenuImageResourceKey()
    {
        return
            "binary-wire-menu-image.png";
    }


    @Override
    public String getReferenceNamePrefix()
    {
        // Same text as getDefinitionName, since both return NAME.
        return
            WireDefinition.NAME;
    }


    @Override
    public String getHelpID()
    {
        // No help topic is tied to the wire definition itself.
        return null;
    }
}
