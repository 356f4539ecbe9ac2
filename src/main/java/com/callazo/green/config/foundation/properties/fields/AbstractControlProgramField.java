/*
 * Edits which control program a CoreEquipmentNode uses, offered as an enumeration of program-name
 * choices. initialize reads the node's current definition name and decides whether phantom names
 * are allowed. validate checks the current choice. save hands the chosen name to a
 * ChangeDefinitionEditor through a wrapper: error messages become this field's error, while
 * phantom confirmations, change prompts and merge rules go to the caller's interaction.
 * allowsPhantom stays false until initialize or setAllowsPhantom sets it, so validate and
 * canEnterAnyValue depend on that call happening first.
 */
package com.callazo.green.config.foundation.properties.fields;

import com.callazo.green.config.foundation.properties.AffectedNodes;
import com.callazo.green.config.foundation.properties.editors.PropertiesCoreNodeEditor;
import com.callazo.green.config.foundation.services.ChangeDefinitionEditor;
import com.callazo.green.config.foundation.services.ControlProgramService;
import com.callazo.green.core.data.AttributeMergeRule;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.toolscommon.properties.foundation.BasicEditorFieldError;
import com.callazo.green.toolscommon.properties.foundation.EditorFieldError;
import com.callazo.green.toolscommon.properties.foundation.ErrorLevel;
import com.callazo.green.toolscommon.properties.foundation.fields.common.EnumerationEditorField;
import com.callazo.green.toolscommon.utility.foundation.ReferenceNameValidator;

import java.util.EnumSet;
import java.util.List;

public abstract class AbstractControlProgramField extends AbstractEnumerationEditorCoreNodeField<String, AbstractControlProgramField.ControlProgramChoice, CoreEquipmentNode>
{

    protected CoreDataSession session;
    /**
     * Read by initialize: a new node may take a phantom control program.
     */
    protected boolean isNewNode;
    /**
     * Passed unchanged to ChangeDefinitionEditor.setControlProgram on every save.
     */
    private AffectedNodes affectedNodes;
    /**
     * The caller's UI interaction; save wraps it in a fresh DelegatingSetControlProgramInteraction
     * each time.
     */
    private ChangeDefinitionEditor.SetControlProgramInteraction setControlProgramInteraction;
    /**
     * Gates both phantom choices in validate and free typing in canEnterAnyValue.
     */
    private boolean allowsPhantom;
    /**
     * Consulted only for choices that are neither empty, rejected phantoms, nor system assigned.
     */
    private ReferenceNameValidator referenceNameValidator;

    /**
     * getValue and toString both return the program name, so the enumeration's text search matches
     * on the name.
     */
    public static class ControlProgramChoice implements EnumerationEditorField.EnumerationChoice<String>
    {
        /**
         * The name of this control program.
         */
        private String controlProgramName;


        /**
         * Fixed at construction: true for choices built from typed text, false for those built
         * from internal values.
         */
        private boolean isPhantom;
        /**
         * Only set through setGeneratedFromUserTyping, which createChoiceFromTextualValue calls
         * with true.
         */
        private boolean isGeneratedFromUserTyping;
        /**
         * When true, validate accepts the choice without running the reference-name validator.
         */
        private boolean systemAssigned;

        /**
         * A null name is kept as null; validate later reports such a choice as a missing required
         * field.
         */
        public ControlProgramChoice(String controlProgramName, boolean isPhantom)
        {
            if (controlProgramName == null)
                this.controlProgramName = null;
            else
                this.controlProgramName = controlProgramName;

            this.isPhantom = isPhantom;
        }

        @Override
        public String toString()
        {
            return controlProgramName;
        }

        boolean isGeneratedFromUserTyping()
        {
            return isGeneratedFromUserTyping;
        }

        void setGeneratedFromUserTyping(boolean generatedFromUserTyping)
        {
            isGeneratedFromUserTyping = generatedFromUserTyping;
        }

        public boolean isSystemAssigned()
        {
            return systemAssigned;
        }

        public void setSystemAssigned(boolean systemAssigned)
        {
            this.systemAssigned = systemAssigned;
        }

        @Override
        public String getValue()
        {
            return controlProgramName;
        }

        public String getControlProgramName()
        {
            return controlProgramName;
        }

        public boolean isPhantom()
        {
            return isPhantom;
        }

    }

    /**
     * Constructor for abstract control program.
     *
     * @param session         Session to do edits in.
     * @param isNewNode       Whether this is a new node.
     * @param isEditable      Whether field is editable.
     * @param affectedNodes   Decisions if certain change definition conflicts should be scoped to a single point or the entire controller.
     * @param setControlProgramInteraction  delegation of the display of error messages and other prompts to the UI.
     * @param referenceNameValidator The validator to be used on this field's contents
     */
    public AbstractControlProgramField(CoreDataSession session, boolean isNewNode,
                                       boolean isEditable,
                                       AffectedNodes affectedNodes,
                                       ChangeDefinitionEditor.SetControlProgramInteraction setControlProgramInteraction,
                                       ReferenceNameValidator referenceNameValidator)
    {
        super(isEditable);
        this.session = session;
        this.isNewNode = isNewNode;
        this.affectedNodes = affectedNodes;
        this.setControlProgramInteraction = setControlProgramInteraction;
        this.referenceNameValidator = referenceNameValidator;
    }

    @Override
    public String toString()
    {
        return "Control Program: " + getCurrentChoice();
    }

    @Override
    public void initialize(CoreEquipmentNode coreNode, PropertiesCoreNodeEditor propertiesEditor)
    {
        String originalControlProgramName = ControlProgramService.getCurrentDefinitionName(coreNode);

        // Phantom definitions are only allowed for new nodes or nodes that are already phantom.
        boolean isPhantom = coreNode.isPhantom();
        setAllowsPhantom(isNewNode || isPhantom);

        // The name read above, which may be null, is loaded into the base enumeration field along
        // with the editor.
        initializeFromTextValue(originalControlProgramName, propertiesEditor);
    }

    protected void setAllowsPhantom(boolean allowsPhantom)
    {
        this.allowsPhantom = allowsPhantom;
    }

    /**
     * Checks run in order and the first match wins: a null choice, null name or "" gives the
     * required-field error, then a phantom choice is refused unless phantom is allowed, then
     * system-assigned choices pass, and only then is the name run through the reference-name
     * validator. Example: typing "AHU1" on an existing non-phantom node gives a phantom choice
     * with allowsPhantom false, so "Phantom equipment not allowed here." is returned. On a new
     * node the same text goes on to the validator.
     */
    protected EditorFieldError validate()
    {
        ControlProgramChoice choice = getCurrentChoice();
        if (choice == null || choice.getValue() == null || choice.getValue().equals(""))
            return new BasicEditorFieldError("Control Program is a required field");
        else if (choice.isPhantom && !allowsPhantom)
            return new BasicEditorFieldError("Phantom equipment not allowed here.");
        else if (choice.isSystemAssigned())
            return null;
        else
        {
            String controlProgramName = choice.getValue();
            // The validator's result is returned as is; null means the name is accepted.
            EditorFieldError error = referenceNameValidator.validateReferenceNameContent(controlProgramName);
            return error;
        }
    }

    @Override
    public boolean canEnterAnyValue()
    {
        // Free typing is possible only when phantom names are allowed; otherwise the user is
        // limited to listed choices.
        return allowsPhantom;
    }

    @Override
    public ControlProgramChoice createChoiceFromTextualValue(String value)
    {
        if (value == null)
            return null;


        // Typed text always becomes a phantom choice here, even when it equals an existing program
        // name; validate then depends on allowsPhantom.
        ControlProgramChoice choice = new ControlProgramChoice(value, true);
        choice.setGeneratedFromUserTyping(true);

        return choice;
    }

    @Override
    public ControlProgramChoice createChoiceFromInternalValue(String value)
    {
        // Choices built from stored values are never phantom.
        return new ControlProgramChoice(value, false);
    }


    @Override
    public EditorFieldError save(CoreEquipmentNode saveToNode)
    {
        // If there was previously an error displayed, we'll need to tell the UI to remove this error display when done.
        boolean previousHadAnError = error != null;

        // Cleared before the attempt so an error from an earlier save does not survive a
        // successful one.
        error = null;
        // A new wrapper per save keeps its captured error null until this save's displayError
        // call.
        DelegatingSetControlProgramInteraction delegatingSetControlProgramInteraction = new DelegatingSetControlProgramInteraction(setControlProgramInteraction);
        ChangeDefinitionEditor definitionEditor = new ChangeDefinitionEditor(delegatingSetControlProgramInteraction);

        ControlProgramChoice enumerationChoice = getCurrentChoice();
        if (enumerationChoice == null)
        {
            error = new BasicEditorFieldError("Control Program not set");
        }
        else
        {
            String controlProgramName = enumerationChoice.getControlProgramName();
            ChangeDefinitionEditor.Result result = definitionEditor.setControlProgram(saveToNode, controlProgramName, affectedNodes);

            // Failure takes whatever message displayError captured, so if none was displayed the
            // error stays null. Canceled becomes a "Select a definition" error, and any other
            // result leaves no error.
            if (result == ChangeDefinitionEditor.Result.Failure)
                error = delegatingSetControlProgramInteraction.error;
            else if (result == ChangeDefinitionEditor.Result.Canceled)
                error = new BasicEditorFieldError("Select a definition");
        }

        // Let UI know if there was an error to display so that the display status can be updated.
        if (error != null || previousHadAnError)
        {
            // Notifies both when a new error appeared and when a previous error was just cleared.
            // Example: last save failed and this one succeeds, so error is null but
            // previousHadAnError is true and the UI is told to drop the old message.
            propertiesEditor.errorStatusChanged();
            editorFieldUIObserverLord.notifyStateUpdated();
        }

        return error;
    }

    // Any error messages in this implementation will be surfaced as custom field errors; all other interactions are delegated.
    private class DelegatingSetControlProgramInteraction implements ChangeDefinitionEditor.SetControlProgramInteraction
    {
        /**
         * Written by displayError and read by save right after setControlProgram returns Failure.
         */
        private EditorFieldError error = null;
        private ChangeDefinitionEditor.SetControlProgramInteraction delegatedInteraction;

        public DelegatingSetControlProgramInteraction(ChangeDefinitionEditor.SetControlProgramInteraction delegatedInteraction)
        {
            this.delegatedInteraction = delegatedInteraction;
        }

        @Override
        public void displayError(String message)
        {
            // Each call replaces the previous message, so only the last one displayed during a
            // save is kept, at Fatal level.
            error = new BasicEditorFieldError(message, ErrorLevel.Fatal);
        }

        /**
         * Confirmations, change-option prompts and merge rules are not errors, so they pass
         * straight to the caller's interaction.
         */
        @Override
        public boolean confirmTheCreationOfPhantomEquipment(String controlProgram)
        {
            return delegatedInteraction.confirmTheCreationOfPhantomEquipment(controlProgram);
        }

        @Override
        public ChangeDefinitionEditor.SetControlProgramInteraction.ChangeOption promptForControlProgramChangeOptions(String newControlProgram, String oldControlProgram, boolean isDriver, CoreEquipmentNode myEquipment, List<CoreEquipmentNode> otherEquipment)
        {
            return delegatedInteraction.promptForControlProgramChangeOptions(newControlProgram, oldControlProgram, isDriver, myEquipment, otherEquipment);
        }

        @Override
        public AttributeMergeRule getControlProgramMergeRules(CoreEquipmentNode node)
        {
            return delegatedInteraction.getControlProgramMergeRules(node);
        }

    }

    @Override
    public boolean matchesCoreEditorFieldType(EnumSet<CoreEditorFieldTypes> types)
    {
        // Classed as Definition, so searches restricted to definition fields include this field
        // and Other-only searches do not.
        return types.contains(CoreEditorFieldTypes.Definition);
    }



    // Constrain the control program to valid characters (no spaces allowed).
    @Override
    public boolean isValidCharacter(char character)
    {
        // Spaces are refused here; every other character is decided by the base enumeration field.
        if (character == ' ')
            return false;

        return super.isValidCharacter(character);
    }
}
