/*
 * Collects messages from external-name validation callbacks into one text buffer. Each problem
 * callback appends one line, and piecesHaveNoErrors appends nothing. As a result, hasErrors is
 * true exactly when a problem was reported, and getErrorMessage returns them all in the order they
 * were reported.
 */
package com.callazo.logicbuilder.foundation.services.microblockbuilder;

import com.callazo.logicbuilder.foundation.interfaces.ExternalNamedPiece;
import com.callazo.logicbuilder.foundation.services.microblockbuilder.externalname.ExternalNameValidator;

import java.util.Set;
import java.util.stream.Collectors;

/**
 * Stores all errors in a StringBuilder
 */
class ExternalNameValidationInteraction implements ExternalNameValidator.ValidationInteraction
{
    private StringBuilder builder = new StringBuilder();

    /**
     * Did the microblock have errors?
     * @return true if the microblock had errors
     */
    public boolean hasErrors()
    {
        // Any appended text counts as an error, since only the problem callbacks write to the
        // buffer.
        return builder.length() > 0;
    }

    /**
     * Get the error message. Multiple errors would have been reported.
     * @return the error message containing the summary of all errors
     */
    public String getErrorMessage()
    {
        return builder.toString();
    }

    @Override
    public void piecesHaveDuplicateExternalNames(String externalName, Set<ExternalNamedPiece> externalNamedPieces)
    {
        // The count reported is the number of pieces in the set sharing that name.
        builder.append("The name '").append(externalName).append("' is used ").
                append(externalNamedPieces.size()).append(" times.\n");
    }

    @Override
    public void pieceIsMissingExternalName(ExternalNamedPiece pieceWithoutExternalName)
    {
        builder.append("Property for ").append(pieceWithoutExternalName.getPropertyPath()).
                append(" has no External Name.\n");
    }

    @Override
    public void piecesHaveSamePropertyDifferentExternalNames(Set<String> externalNames, Set<ExternalNamedPiece> pieces)
    {
        String externalNamesString = externalNames.stream().collect(Collectors.joining(", "));
        // Only the first piece returned by the set's iterator is reported; iterator().next()
        // throws NoSuchElementException if the set is empty.
        ExternalNamedPiece p1 = pieces.iterator().next();
        builder.append("A property is referenced in multiple fields, but has different external names (").
                append(externalNamesString).
                append("). All fields that point to the same property should have the same external name.\n").
                append("This is for a property at:\n").
                append(p1.getPropertyPath()).
                append("\n");
    }

    @Override
    public void piecesHaveNoErrors(Set<ExternalNamedPiece> validatedExternalNamedPieces)
    {

    }
}
