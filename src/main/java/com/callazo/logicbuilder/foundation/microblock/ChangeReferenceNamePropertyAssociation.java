/*
 * activate is the only active path; enableFieldsAppropriately always returns null. It ignores
 * changes during serialization and changes at other paths. Otherwise it reads the definition name
 * stored beside the tag path and uses it to get the choice set from the ChoiceLord. It then
 * resolves the display names of the previous and current choices. It emits a reference name link
 * when the stored name still equals the one generated from the previous display name, or when
 * MergeService marks it as auto-correcting. It can add a display name link in the same pass, and
 * it returns null when neither link is produced.
 */
package com.callazo.logicbuilder.foundation.microblock;

import com.callazo.green.toolscommon.utility.foundation.ReferenceNameValidator;
import com.callazo.logicbuilder.foundation.CompoundMemento;
import com.callazo.logicbuilder.foundation.UserDefinedChoice;
import com.callazo.logicbuilder.foundation.choice.Choice;
import com.callazo.logicbuilder.foundation.choice.ChoiceLord;
import com.callazo.logicbuilder.foundation.choice.Choices;
import com.callazo.logicbuilder.foundation.interfaces.Path;
import com.callazo.logicbuilder.foundation.properties.PathInstance;
import com.callazo.logicbuilder.foundation.services.DisplayedFieldService;
import com.callazo.logicbuilder.foundation.services.MergeService;
import com.callazo.logicbuilder.foundation.shape.Evaluator;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;

import java.util.ArrayList;
import java.util.List;

/**
 * When the Rnet tag choice changes, regenerates the reference name and the display name
 * if they still follow the previously chosen tag.
 */
public class ChangeReferenceNamePropertyAssociation implements PropertyAssociation
{
    private ChoiceLord choiceLord;
    private Path path;
    private Path displayNamePath;

    public ChangeReferenceNamePropertyAssociation(ChoiceLord choiceLord, Path pathOfRnetTag, Path displayNamePath)
    {
        this.choiceLord = choiceLord;
        this.path = pathOfRnetTag;
        this.displayNamePath = displayNamePath;
    }

    public Path getPath()
    {
        return path;
    }

    public Path getDisplayNamePath()
    {
        return displayNamePath;
    }

    public List<PropertyAssociationLink> activate(Path path, String value, Evaluator evaluator, ValueSetIdentifier valueSetIdentifier, boolean isSerializing, String previousValue)
    {
        // Returns null, firing nothing, while serializing or when the change is at a different
        // path.
        if (isSerializing || !this.path.equals(path))
            return null;

        if (choiceLord == null)
        {
            // Without a ChoiceLord no choices can be looked up, so the change is reported on
            // standard output and ignored.
            System.out.println("Missing choice lord");
            return null;
        }

        String existingReferenceName = evaluator.getReferenceName();
        // The "definition" attribute at the same path as the tag names the choice set to search.
        Path definitionPath = new PathInstance(path.getPath(), "definition");
        String definitionName = evaluator.evaluateTextValue(definitionPath, valueSetIdentifier);
        Choices choices = choiceLord.getChoices(definitionName);

        Choice currentChoice = choices.getChoice(value);
        Choice previousChoice = choices.getChoice(previousValue);

        // If either the new or the previous value has no matching choice, no names are
        // regenerated.
        if (currentChoice == null || previousChoice == null)
            return null;

        String previousRnetDisplayName = getChoiceDisplayName(previousChoice, valueSetIdentifier);
        String expectedPreviouslyGeneratedReferenceName = generateReferenceNameFromDisplayName(previousRnetDisplayName);
        List<PropertyAssociationLink> links = new ArrayList<PropertyAssociationLink>();
        String currentRnetDisplayName = getChoiceDisplayName(currentChoice, valueSetIdentifier);
        // Example: if the previous tag's display text generates the reference name X and the
        // microblock's reference name is still X, it has not diverged from the old tag, so it is
        // replaced with the name generated from the new tag's display text.
        if (expectedPreviouslyGeneratedReferenceName.equals(existingReferenceName) || MergeService.isAutoCorrectingReferenceName(existingReferenceName))
        {
            String newReferenceName = generateReferenceNameFromDisplayName(currentRnetDisplayName);
            links.add(new ReferenceNamePropertyAssociationLink(newReferenceName));
        }

        synchDisplayName(currentRnetDisplayName, previousRnetDisplayName, evaluator, valueSetIdentifier, links);
        if (links.isEmpty())
            return null;

        return links;
    }

    /**
     * A UserDefinedChoice keeps its display text directly in the resource key; other choices
     * translate the key through the value set's language info.
     */
    private String getChoiceDisplayName(Choice choice, ValueSetIdentifier valueSetIdentifier)
    {
        if (choice instanceof UserDefinedChoice)
            return choice.getResourceKey();

        return valueSetIdentifier.getLanguageInfo().getText(choice.getResourceKey());
    }

    private String generateReferenceNameFromDisplayName(String displayName)
    {
        // A new validator is built on every call, so generation depends only on the display text
        // passed in.
        ReferenceNameValidator validator = new ReferenceNameValidator("Rnet Tag", false);
        return validator.generateReferenceNameBasedOnText(displayName, false);
    }

    public List<PropertyAssociationLink> enableFieldsAppropriately(Evaluator evaluator, ValueSetIdentifier valueSetIdentifier)
    {
        return null;
    }

    /**
     * The link has no property path; it carries only the new reference name as its value and
     * overrides setProperty to apply that name through the editor.
     */
    private class ReferenceNamePropertyAssociationLink extends PropertyAssociationLink
    {
        private ReferenceNamePropertyAssociationLink(String newReferenceName)
        {
            super(null, null, newReferenceName, true);
        }

        public void setProperty(MicroblockInstanceDisplayedFieldEditor microblockDisplayedFieldEditor, CompoundMemento compoundMemento)

        {
            microblockDisplayedFieldEditor.setReferenceName(getValue(), compoundMemento);

            // The notification happens after the name is set, so listeners see the updated
            // reference name.
            DisplayedFieldService.notifyDisplayedFieldChanged(null, microblockDisplayedFieldEditor.getMicroblock());
        }
    }

    private void synchDisplayName(String currentRnetDisplayName, String previousRnetDisplayName, Evaluator evaluator, ValueSetIdentifier valueSetIdentifier, List<PropertyAssociationLink> links)
    {
        // Display name syncing is optional and is skipped when no display name path was given.
        if (displayNamePath == null)
            return;

        String currentDisplayName = evaluator.evaluateTextValue(displayNamePath, valueSetIdentifier);
        // The display name follows the tag only when it still equals the previous tag's display
        // text; this comparison treats two nulls as equal.
        if (areEqual(currentDisplayName, previousRnetDisplayName))
            links.add(new PropertyAssociationLink(displayNamePath.getPath(), displayNamePath.getAttribute(), currentRnetDisplayName, true));
    }

    private boolean areEqual(String string1, String string2)
    {
        // When either string is null, they count as equal only if both are null.
        if (string1 == null || string2 == null)
            return string2 == string1;

        return string1.equals(string2);
    }

}
