/*
 * Registers itself in a shared operation map under the ID "alternate-display-name" and, during
 * compilation, turns an enum property's value into the resource key of the matching user-defined
 * choice. Both process and validate use getDefinition to read the property's "definition" text,
 * which names the choice list. process passes that name to the ChoiceLord, looks up the choice for
 * the value, and returns its resource key only for user-defined choices. In every other case it
 * returns null, which nullIsLegalProcessReturnValue allows and which means no attribute is
 * written. validate checks the shape of the configuration before process runs.
 */
package com.callazo.logicbuilder.foundation.serialize.compiledformat.compileroperations;

import com.callazo.logicbuilder.foundation.choice.Choice;
import com.callazo.logicbuilder.foundation.choice.ChoiceLord;
import com.callazo.logicbuilder.foundation.choice.Choices;
import com.callazo.logicbuilder.foundation.displayedfields.EditorType;
import com.callazo.logicbuilder.foundation.interfaces.Path;
import com.callazo.logicbuilder.foundation.microblock.Microblock;
import com.callazo.logicbuilder.foundation.properties.PathInstance;
import com.callazo.logicbuilder.foundation.serialize.compiledformat.CompiledProperty;
import com.callazo.logicbuilder.foundation.services.ChoiceEditor;
import com.callazo.logicbuilder.foundation.shape.Evaluator;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;

import java.util.List;
import java.util.Locale;
import java.util.Map;

public class AlternateDisplayNameOperation implements CompilerOperation {
    private static final String ALT_DISPLAY_NAME_ATTRIBUTE = "alternate-display-name";
    public static final String DEFINITION = "definition";

    // register self
    public AlternateDisplayNameOperation(Map<String, CompilerOperation> compilerOperations) {
        // getID() must already work here, because the constructor runs it before any caller can
        // use the object. A later registration with the same ID replaces this one under Map.put.
        compilerOperations.put(getID(), this);
    }

    @Override
    public String process(Microblock microblock, CompiledProperty compiledProperty, String val, ValueSetIdentifier id,
                          ChoiceLord choiceLord) {

        // Under the interface contract choiceLord may be null. Then no lookup is possible and the
        // method returns null.
        if(choiceLord != null) {
            String definition = getDefinition(microblock, compiledProperty.getPath(), id);
            Choices choices = choiceLord.getChoices(definition);
            if (choices != null) {
                Choice choice = choices.getChoice(val);
                if (choice != null) {
                    // Built-in choices get no alternate name. Only choices that ChoiceEditor
                    // reports as user-defined yield their resource key.
                    if (ChoiceEditor.isUserDefinedChoice(choice)) {
                        return choice.getResourceKey();
                    }
                }
            }
        }
        //if all else fails simply return null as no display name is needed
        return null;
    }

    @Override
    public boolean nullIsLegalProcessReturnValue() {
        // null is ok here -- will just mean no alternate display name
        return true;
    }

    /**
     * Builds a path from the property's path and the node "definition", then evaluates its text in
     * the given value set. A Microblock can be passed here because process gives one where an
     * Evaluator is expected.
     */
    private String getDefinition(Evaluator evaluator, Path propertyPath, ValueSetIdentifier valueSetIdentifier) {
        Path definitionPath = new PathInstance(propertyPath.getPath(), DEFINITION);
        return evaluator.evaluateTextValue(definitionPath, valueSetIdentifier);
    }


    @Override
    public String getID() {
        return ALT_DISPLAY_NAME_ATTRIBUTE;
    }

    @Override
    public String toString() {
        return "Alternate Display Name";
    }

    @Override
    public String validate(Evaluator microblock, Path pathToPropertyToRetrieve, String hint, List<CompiledProperty.OperationProperty> compilerOperationProperties, ValueSetIdentifier valueSetIdentifier, Locale locale, String gqlExpression) {
        String simpleErrorString;

        // array should be null or empty for this operation
        if (compilerOperationProperties != null && !compilerOperationProperties.isEmpty()) {
            simpleErrorString = "Compiler operation properties are not used";
            return simpleErrorString;
        }

        // hint must be blank
        if (hint != null && !hint.equals("")) {
            simpleErrorString = "No hint is required";
            return simpleErrorString;
        }

        // The property's last node tag must name the enum editor type. Both sides are lowercased,
        // so a tag of "ENUM" or "Enum" passes.
        String propertyName = PathInstance.getLastNodeTag(pathToPropertyToRetrieve);

        String enumTypeExpected = EditorType.ENUM.toString().toLowerCase();

        // this operation can only be applied to enum property editor types
        if (!enumTypeExpected.equals(propertyName.toLowerCase()))
        {
            simpleErrorString = "Only for '" + enumTypeExpected +"' type properties";
            return simpleErrorString;
        }

        // Make sure property has a "definition" attribute
        String choiceList = getDefinition(microblock, pathToPropertyToRetrieve, valueSetIdentifier);
        // Only a missing value (null) fails here. An empty definition string still passes
        // validation.
        if(choiceList == null)
        {
            simpleErrorString = "Missing definition attribute on property";
            return simpleErrorString;
        }

        return null;
    }

    @Override
    public String getInstructions() {
        return "This is for enum properties. It will write out an alternate display name attribute if the enum property it points to is using a user-defined choice. This allows the UI to show the more friendly name of a choice (that was defined in LogicBuilder). This was added for combo sensor support of custom Rnet tags.";
    }
}
