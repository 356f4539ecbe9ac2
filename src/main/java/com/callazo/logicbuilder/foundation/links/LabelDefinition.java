/*
 * Describes one kind of label element, either input or output, for the logic builder. It supplies
 * the element's name and resource keys, holds its skin, and creates the editors used to add or
 * edit a label. The constructor builds two panel layouts of editor pieces: an editable one and a
 * read-only one. Each piece turns a caller-supplied LabelDisplayedFieldEditor into a displayed
 * field that reads and writes through that editor's label. Each field needs
 * setDisplayedFieldUIInteraction before notificationOfDisplayedFieldChange, and the rename-all
 * field registers itself with its editor when it is constructed.
 */
package com.callazo.logicbuilder.foundation.links;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.logicbuilder.foundation.ControlProgram;
import com.callazo.logicbuilder.foundation.Foundation;
import com.callazo.logicbuilder.foundation.LogicBlock;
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
import com.callazo.logicbuilder.foundation.displayedfields.pieces.VerticalSpacerEditorPiece;
import com.callazo.logicbuilder.foundation.interfaces.Definition;
import com.callazo.logicbuilder.foundation.interfaces.Definitionable;
import com.callazo.logicbuilder.foundation.interfaces.DefinitionableEditor;
import com.callazo.logicbuilder.foundation.interfaces.LogicList;
import com.callazo.logicbuilder.foundation.interfaces.Modifiable;
import com.callazo.logicbuilder.foundation.interfaces.RnetMenuOrderContainer;
import com.callazo.logicbuilder.foundation.interfaces.ServiceDirector;
import com.callazo.logicbuilder.foundation.resources.ResourceDirector;
import com.callazo.logicbuilder.foundation.services.AddLabelEditor;
import com.callazo.logicbuilder.foundation.services.EditorInteraction;
import com.callazo.logicbuilder.foundation.services.GraphicPropertyService;
import com.callazo.logicbuilder.foundation.services.LabelDisplayedFieldEditor;
import com.callazo.logicbuilder.foundation.services.undo.UndoList;
import com.callazo.logicbuilder.foundation.shape.skins.LabelSkin;
import com.callazo.logicbuilder.foundation.validation.displayedfields.DisplayedFieldError;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * One instance exists per direction; isInputLabel picks the definition name, the display-name key
 * and the flag passed to the add editor.
 */
public class LabelDefinition implements Definition {

    /**
     * Returned by getDefinitionName for input labels; the output name is an inline literal in that
     * method.
     */
    public  static final String INPUT_NAME = "input-label";
    /**
     * Row key of the label text row, the only row present in both the editable and the read-only
     * layout.
     */
    public  static final String LABEL_TEXT = "Label_Text";

    private final boolean isInputLabel;
    private final LabelSkin labelSkin;

    /**
     * Each list is filled once by the constructor with a single BlankPanelPiece and is returned as
     * is by its getter, so callers see the live list.
     */
    private final List<EditorDefinitionPiece> editorDefinitionPieces = new ArrayList<EditorDefinitionPiece>();
    private final List<EditorDefinitionPiece> nonEditableEditorDefinitionPieces = new ArrayList<EditorDefinitionPiece>();

    public LabelDefinition(LabelSkin labelSkin, boolean isInputLabel) {
        this.labelSkin = labelSkin;
        this.isInputLabel = isInputLabel;

        // Each call builds its own piece objects, so the editable and read-only layouts never
        // share a piece instance.
        initializeEditorDefinitionPieces(editorDefinitionPieces, true);
        initializeEditorDefinitionPieces(nonEditableEditorDefinitionPieces, false);
    }

    /**
     * The panel is added to the target list first and then the rows are appended to its contents
     * list. For editable=true the contents are text row, spacer, rename button, spacer, direction
     * row (five entries); for false they are just text row and spacer (two).
     */
    private void initializeEditorDefinitionPieces(List<EditorDefinitionPiece> editorDefinitionPieces, boolean editable) {
        List<EditorDefinitionPiece> contents = new ArrayList<EditorDefinitionPiece>();
        editorDefinitionPieces.add(new BlankPanelPiece(contents));
        // The editable flag travels into the text piece and decides later whether setValue on the
        // created field has any effect.
        contents.add(new RowPiece(LABEL_TEXT, new LabelTextDisplayedFieldPiece(editable)));
        contents.add(new VerticalSpacerEditorPiece());

        if (editable) {
            contents.add(new RenameAllLabelsDisplayedFieldPiece());
            contents.add(new VerticalSpacerEditorPiece());
            contents.add(new RowPiece("label-direction", new LabelDirectionDisplayedFieldPiece()));
        }
    }

    /**
     * Text piece: carries the editable flag into every field it creates, so one piece yields
     * either writable or read-only fields.
     */
    private class LabelTextDisplayedFieldPiece extends AbstractDisplayedFieldPiece {
        private final boolean isEditable;

        public LabelTextDisplayedFieldPiece(boolean editable) {
            isEditable = editable;
        }

        @Override
        public DisplayedField getDisplayedField(DisplayedFieldEditor displayedFieldEditor, ValueSetIdentifier valueSetIdentifier) {
            // The editor must be a LabelDisplayedFieldEditor or the cast throws
            // ClassCastException; valueSetIdentifier is not used.
            return new LabelTextDisplayedField(isEditable, (LabelDisplayedFieldEditor) displayedFieldEditor, this);
        }

        @Override
        public List<EditorDefinitionPiece> getChildPieces() {
            return Collections.emptyList();
        }

        @Override
        public EditorDefinitionPiece copy(boolean deepCopyChildren) {
            // The copy keeps the editable flag; deepCopyChildren makes no difference because the
            // piece has no children.
            return new LabelTextDisplayedFieldPiece(isEditable);
        }

        @Override
        public boolean isEquivalent(EditorDefinitionPiece other, boolean isDeepEquivalenceTest) {
            // Equivalence compares only the runtime class, so an editable and a read-only text
            // piece count as equivalent.
            return other.getClass() == getClass();
        }

        @Override
        public String getHelpID() {
            return null;
        }

        @Override
        public void setHelpID(String id) {
        }

        @Override
        public boolean isDesignTimeEditableOnly() {
            return true;
        }

    }

    /**
     * Shared base for the label fields: each reports its value as coming from the default value
     * set, never overridden and never overridable.
     */
    public abstract class AbstractLabelDisplayedField implements DisplayedField {

        @Override
        public boolean isDefaultValueSetValue() {
            return true;
        }

        @Override
        public boolean isDefaultValueSetOverridden() {
            return false;
        }

        @Override
        public boolean isValueSetOverridable() {
            return false;
        }
    }

    /**
     * Shows the label's display name and, when editable, forwards edits to the editor.
     */
    private class LabelTextDisplayedField extends AbstractLabelDisplayedField {
        private final boolean isEditable;
        private final LabelDisplayedFieldEditor labelDisplayedFieldEditor;
        private final LabelTextDisplayedFieldPiece labelTextDisplayedFieldPiece;
        private DisplayedFieldUIInteraction displayedFieldUIInteraction;

        public LabelTextDisplayedField(boolean editable,
                                       LabelDisplayedFieldEditor labelDisplayedFieldEditor,
                                       LabelTextDisplayedFieldPiece labelTextDisplayedFieldPiece) {
            super();

            this.isEditable = editable;
            this.labelDisplayedFieldEditor = labelDisplayedFieldEditor;
            this.labelTextDisplayedFieldPiece = labelTextDisplayedFieldPiece;
        }

        @Override
        public Object getEditorHint() {
            return null;
        }

        @Override
        public DisplayedFieldEditor getDisplayedFieldEditor() {
            return labelDisplayedFieldEditor;
        }

        @Override
        public EditorType getEditorType() {
            return EditorType.LABEL_TEXT;
        }

        @Override
        public String getValue() {
            // Read live from the editor's label on every call, so it reflects renames done
            // elsewhere without caching.
            return labelDisplayedFieldEditor.getLabel().getDisplayName();
        }

        @Override
        public DisplayedFieldError setValue(String text) {
            // On a read-only field the text is dropped and null (no error) is returned, so the
            // caller sees the edit as accepted.
            if (isEditable)
                return labelDisplayedFieldEditor.setText(text);
            else
                return null;
        }

        @Override
        public LanguageInfo getControlProgramLanguageInfo() {
            return labelDisplayedFieldEditor.getValueSetIdentifier().getLanguageInfo();
        }

        @Override
        public boolean hasChoices() {
            return false;
        }

        @Override
        public DisplayedFieldError validate() {
            // Checks the label's current display name, not pending input, against the shared text
            // rule.
            return LabelDisplayedFieldEditor.labelTextRule.validate(labelDisplayedFieldEditor.getLabel().getDisplayName(), null);
        }

        @Override
        public DisplayedFieldError validateFieldStandAlone() {
            return validate();
        }

        @Override
        public char validate(char ch) {
            return LabelDisplayedFieldEditor.labelTextRule.validateCharacter(ch);
        }

        @Override
        public DisplayedFieldError validate(String s, EditorType editorType) {
            // editorType is ignored; any candidate string is checked by the same text rule as the
            // stored name.
            return LabelDisplayedFieldEditor.labelTextRule.validate(s, null);
        }

        @Override
        public Choices getChoices() {
            return null;
        }

        @Override
        public boolean isDefaultValueSetOverridden() {
            return false;
        }

        @Override
        public boolean isDefaultValueSetValue() {
            return true;
        }

        @Override
        public void setDisplayedFieldUIInteraction(DisplayedFieldUIInteraction displayedFieldUIInteraction) {
            // A read-only field locks its UI control as soon as one is attached; a null
            // interaction is stored without a call.
            this.displayedFieldUIInteraction = displayedFieldUIInteraction;

            if (!isEditable && displayedFieldUIInteraction != null) {
                displayedFieldUIInteraction.setEditable(false);
            }
        }

        @Override
        public void notificationOfDisplayedFieldChange() {
            // Throws NullPointerException unless setDisplayedFieldUIInteraction was first called
            // with a non-null interaction.
            displayedFieldUIInteraction.update();
        }

        @Override
        public DisplayedFieldPiece getDisplayedFieldPiece() {
            return labelTextDisplayedFieldPiece;
        }

    }

    /**
     * Direction piece: appears only in the editable layout and always creates a direction field
     * bound to the given editor.
     */
    private class LabelDirectionDisplayedFieldPiece extends AbstractDisplayedFieldPiece {

        @Override
        public DisplayedField getDisplayedField(DisplayedFieldEditor displayedFieldEditor, ValueSetIdentifier valueSetIdentifier) {
            return new LabelDirectionDisplayedField((LabelDisplayedFieldEditor) displayedFieldEditor, this);
        }

        @Override
        public List<EditorDefinitionPiece> getChildPieces() {
            return Collections.emptyList();
        }

        @Override
        public EditorDefinitionPiece copy(boolean deepCopyChildren) {
            return new LabelDirectionDisplayedFieldPiece();
        }

        @Override
        public boolean isEquivalent(EditorDefinitionPiece other, boolean isDeepEquivalenceTest) {
            return other.getClass() == getClass();
        }

        @Override
        public String getHelpID() {
            return null;
        }

        @Override
        public void setHelpID(String id) {
        }

        @Override
        public boolean isDesignTimeEditableOnly() {
            return true;
        }

    }

    /**
     * Shows and sets whether the label is an input or an output.
     */
    private class LabelDirectionDisplayedField extends AbstractLabelDisplayedField {
        private final LabelDisplayedFieldEditor labelDisplayedFieldEditor;
        private final LabelDirectionDisplayedFieldPiece labelDirectionDisplayedFieldPiece;
        private DisplayedFieldUIInteraction displayedFieldUIInteraction;

        public LabelDirectionDisplayedField(LabelDisplayedFieldEditor labelDisplayedFieldEditor,
                                            LabelDirectionDisplayedFieldPiece labelDirectionDisplayedFieldPiece) {
            super();
            this.labelDisplayedFieldEditor = labelDisplayedFieldEditor;
            this.labelDirectionDisplayedFieldPiece = labelDirectionDisplayedFieldPiece;
        }

        @Override
        public Object getEditorHint() {
            return null;
        }

        @Override
        public DisplayedFieldEditor getDisplayedFieldEditor() {
            return labelDisplayedFieldEditor;
        }

        @Override
        public EditorType getEditorType() {
            return EditorType.LABEL_DIRECTION;
        }

        @Override
        public String getValue() {
            // Value is the label's input flag as text: "true" for an input label, "false" for an
            // output label.
            return Boolean.toString(labelDisplayedFieldEditor.getLabel().isInput());
        }

        @Override
        public DisplayedFieldError setValue(String text) {
            // The raw text goes straight to the editor; validate here returns null, so any parsing
            // or error reporting comes from setDirection.
            return labelDisplayedFieldEditor.setDirection(text);
        }

        @Override
        public LanguageInfo getControlProgramLanguageInfo() {
            return labelDisplayedFieldEditor.getValueSetIdentifier().getLanguageInfo();
        }

        @Override
        public boolean hasChoices() {
            return false;
        }

        @Override
        public DisplayedFieldError validate() {
            return null;
        }

        @Override
        public DisplayedFieldError validateFieldStandAlone() {
            return validate();
        }

        @Override
        public char validate(char ch) {
            return 0;
        }

        @Override
        public DisplayedFieldError validate(String s, EditorType editorType) {
            return null;
        }

        @Override
        public Choices getChoices() {
            return null;
        }

        @Override
        public boolean isDefaultValueSetOverridden() {
            return false;
        }

        @Override
        public boolean isDefaultValueSetValue() {
            return true;
        }

        @Override
        public void setDisplayedFieldUIInteraction(DisplayedFieldUIInteraction interaction) {
            this.displayedFieldUIInteraction = interaction;
        }

        @Override
        public void notificationOfDisplayedFieldChange() {
            // Like the text field, this requires a UI interaction to have been attached first.
            displayedFieldUIInteraction.update();
        }

        @Override
        public DisplayedFieldPiece getDisplayedFieldPiece() {
            return labelDirectionDisplayedFieldPiece;
        }
    }

    /**
     * Rename-all piece: appears only in the editable layout and creates the momentary-button
     * field.
     */
    private class RenameAllLabelsDisplayedFieldPiece extends AbstractDisplayedFieldPiece {

        @Override
        public DisplayedField getDisplayedField(DisplayedFieldEditor displayedFieldEditor, ValueSetIdentifier valueSetIdentifier) {
            return new RenameAllLabelsDisplayedField((LabelDisplayedFieldEditor)displayedFieldEditor, this);
        }

        @Override
        public List<EditorDefinitionPiece> getChildPieces() {
            return Collections.emptyList();
        }

        @Override
        public EditorDefinitionPiece copy(boolean deepCopyChildren) {
            return new RenameAllLabelsDisplayedFieldPiece();
        }

        @Override
        public boolean isEquivalent(EditorDefinitionPiece other, boolean isDeepEquivalenceTest) {
            // Matches only pieces whose class is exactly this inner class.
            return other.getClass() == RenameAllLabelsDisplayedFieldPiece.class;
        }

        @Override
        public boolean isDesignTimeEditableOnly() {
            return true;
        }

        @Override
        public String getHelpID() {
            return null;
        }

        @Override
        public void setHelpID(String id) {   }
    }

    /**
     * Button field that renames labels sharing a name; it keeps the name the label had when the
     * field was created.
     */
    public class RenameAllLabelsDisplayedField extends AbstractLabelDisplayedField {

        private final LabelDisplayedFieldEditor labelDisplayedFieldEditor;
        private final RenameAllLabelsDisplayedFieldPiece renameAllLabelsDisplayedFieldPiece;
        private DisplayedFieldUIInteraction displayedFieldUIInteraction;

        private String originalLabelName;

        public RenameAllLabelsDisplayedField(LabelDisplayedFieldEditor labelDisplayedFieldEditor, RenameAllLabelsDisplayedFieldPiece renameAllLabelsDisplayedFieldPiece) {
            super();

            this.labelDisplayedFieldEditor = labelDisplayedFieldEditor;
            // Snapshot of the name at creation; later text edits leave it unchanged until a rename
            // through this button refreshes it.
            originalLabelName = labelDisplayedFieldEditor.getLabel().getDisplayName();
            this.renameAllLabelsDisplayedFieldPiece = renameAllLabelsDisplayedFieldPiece;

            // All fields are assigned before the field hands itself to the editor, so the editor
            // never sees a half-built field.
            labelDisplayedFieldEditor.setRenameAllLabelsDisplayedField(this);
        }

        /**
         * Does nothing until a UI interaction has been attached.
         */
        public void updateEnabledState(boolean enabled) {
            if (displayedFieldUIInteraction != null)
                displayedFieldUIInteraction.setEditable(enabled);
        }

        @Override
        public Object getEditorHint() {
            return null;
        }

        @Override
        public DisplayedFieldEditor getDisplayedFieldEditor() {
            return labelDisplayedFieldEditor;
        }

        @Override
        public EditorType getEditorType() {
            return EditorType.MOMENTARY_BUTTON;
        }

        @Override
        public String getValue() {
            // Uses the snapshot, not the current name: a label first named "Pump" and then edited
            // to "Motor" shows "Rename all labels named 'Pump'".
            return "Rename all labels named '"+originalLabelName+"'";
        }

        @Override
        public DisplayedFieldError setValue(String text) {
            // Only "true", in any letter case, triggers the rename; other text, including null, is
            // ignored. Afterwards the snapshot takes the label's new name so the button text
            // follows, then the UI is refreshed, which needs an attached interaction.
            if ("true".equalsIgnoreCase(text)) {
                labelDisplayedFieldEditor.renameAllLabels();
                originalLabelName = labelDisplayedFieldEditor.getLabel().getDisplayName();
                displayedFieldUIInteraction.update();
            }

            return null;
        }

        @Override
        public LanguageInfo getControlProgramLanguageInfo() {
            return labelDisplayedFieldEditor.getValueSetIdentifier().getLanguageInfo();
        }

        @Override
        public boolean hasChoices() {
            return false;
        }

        @Override
        public DisplayedFieldError validate() {
            return null;
        }

        @Override
        public DisplayedFieldError validateFieldStandAlone() {
            return validate();
        }

        @Override
        public char validate(char ch) {
            // Every character is accepted unchanged.
            return ch;
        }

        @Override
        public DisplayedFieldError validate(String s, EditorType editorType) {
            return null;
        }

        @Override
        public Choices getChoices() {
            return null;
        }

        @Override
        public boolean isValueSetOverridable() {
            return false;
        }

        @Override
        public boolean isDefaultValueSetOverridden() {
            return false;
        }

        @Override
        public boolean isDefaultValueSetValue() {
            return true;
        }

        @Override
        public void setDisplayedFieldUIInteraction(DisplayedFieldUIInteraction interaction) {
            this.displayedFieldUIInteraction = interaction;
        }

        @Override
        public void notificationOfDisplayedFieldChange() {
            displayedFieldUIInteraction.update();
        }

        @Override
        public DisplayedFieldPiece getDisplayedFieldPiece() {
            return renameAllLabelsDisplayedFieldPiece;
        }

    }

    /**
     * Passes this definition and the direction flag to AddLabelEditor; applicationContext,
     * rnetMenuOrderContainer and controlProgram are not used.
     */
    @Override
    public DefinitionableEditor createAddEditor(ServiceDirector serviceDirector,
                                                boolean selectAfterAdding, UndoList undoList,
                                                LogicBlock logicBlock,
                                                EditorInteraction editorInteraction,
                                                Modifiable modifiable,
                                                ValueSetIdentifier valueSetIdentifier,
                                                ResourceDirector resourceDirector,
                                                GraphicPropertyService.GraphicInfo graphicInfo,
                                                Foundation.ApplicationContext applicationContext,
                                                RnetMenuOrderContainer rnetMenuOrderContainer,
                                                ControlProgram controlProgram) {

        return new AddLabelEditor(serviceDirector, selectAfterAdding, this, undoList, logicBlock, editorInteraction, isInputLabel, modifiable, valueSetIdentifier, resourceDirector, graphicInfo);
    }

    @Override
    public DefinitionableEditor createEditor(LogicList logicList, Definitionable definitionable, UndoList undoList,
                                             EditorInteraction editorInteraction, Modifiable modifiable, ValueSetIdentifier valueSetIdentifier) {
        // Returns null; this definition supplies no editor through this method.
        return null;
    }

    @Override
    public DisplayedFieldEditor createDisplayedFieldEditor(DisplayedFieldEditorInfo displayedFieldInfo, LogicList logicList, Definitionable definitionable,
                                                           UndoList undoList, ServiceDirector serviceDirector, ValueSetIdentifier valueSetIdentifier) {
        // definitionable must be a Label or the cast throws ClassCastException; the same
        // displayedFieldInfo object fills four parameter positions.
        return new LabelDisplayedFieldEditor(displayedFieldInfo, valueSetIdentifier, (Label) definitionable, logicList,
                displayedFieldInfo, undoList, serviceDirector, displayedFieldInfo, displayedFieldInfo);
    }

    @Override
    public List<EditorDefinitionPiece> getEditorDefinitionPieces() {
        return editorDefinitionPieces;
    }

    public List<EditorDefinitionPiece> getNonEditableEditorDefinitionPieces() {
        return nonEditableEditorDefinitionPieces;
    }

    @Override
    public String getDefinitionName() {
        // For example an output definition returns "output-label", while an input one returns
        // INPUT_NAME.
        return isInputLabel ? INPUT_NAME : "output-label";
    }

    @Override
    public String getDisplayNameResourceKey() {
        return isInputLabel ? "Input_Label" : "Output_Label";
    }

    public LabelSkin getLabelSkin() {
        return labelSkin;
    }

    @Override
    public String getMenuImageResourceKey() {
        return "label-menu-image.png";
    }

    @Override
    public String getReferenceNamePrefix() {
        return "label";
    }

    @Override
    public String getHelpID() {
        return null;
    }
}
