/*
 * Records one search hit: the element found, the displayed field that matched, and the multiblock
 * heritage stack it was found under. generateText turns the hit into a single line. The line holds
 * the element's short description for the current value set, the field's external name when it has
 * one, the field value in quotes, and the multiblock path when the ancestry has more than one
 * entry.
 */
package com.callazo.logicbuilder.foundation.search;

import com.callazo.logicbuilder.foundation.MultiblockHeritageStack;
import com.callazo.logicbuilder.foundation.displayedfields.DisplayedField;
import com.callazo.logicbuilder.foundation.interfaces.Definitionable;
import com.callazo.logicbuilder.foundation.interfaces.PropertyDisplayedFieldPieceInterface;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;

public class SearchMatch {
    private Definitionable definitionable;
    private DisplayedField displayedField;
    private MultiblockHeritageStack multiblockHeritageStack;

    public SearchMatch(Definitionable definitionable, DisplayedField displayedField, MultiblockHeritageStack multiblockHeritageStack) {
        this.definitionable = definitionable;
        this.displayedField = displayedField;
        this.multiblockHeritageStack = multiblockHeritageStack;
    }
    
    public Definitionable getDefinitionable() {
        return definitionable;
    }
    
    public DisplayedField getDisplayedField() {
        return displayedField;
    }
    
    public MultiblockHeritageStack getMultiblockHeritageStack() {
        return multiblockHeritageStack;
    }        
    
    public String generateText(ValueSetIdentifier currentValueSetIdentifier) {
        StringBuilder builder = new StringBuilder();
        // Built in the order description, name, value, path; for example "D - Speed = '42'" for a
        // property field named Speed holding 42 with a one-entry ancestry.
        builder.append(getDefinitionable().getShortDescription(currentValueSetIdentifier));
        appendFieldName(builder);
        appendFieldValue(builder);        
        appendMultiblockPath(builder);        
        return builder.toString();
    }
    
    private void appendFieldName(StringBuilder builder) {
        // Only property pieces carry an external name; other pieces, or a null name, add nothing.
        if (!(displayedField.getDisplayedFieldPiece() instanceof PropertyDisplayedFieldPieceInterface)) {
            return;
        }
        PropertyDisplayedFieldPieceInterface pieceInterface = (PropertyDisplayedFieldPieceInterface)displayedField.getDisplayedFieldPiece();
        
        if (pieceInterface.getExternalName() != null) {
            builder.append(" - ").append(pieceInterface.getExternalName());
        }
    }
    
    private void appendFieldValue(StringBuilder builder) {
        builder.append(" = '");
        // A null value is appended as the text null, giving " = 'null'".
        builder.append(displayedField.getValue());
        builder.append("'");
    }
    
    private void appendMultiblockPath(StringBuilder builder) {
        // An ancestry of one entry adds no suffix, so the path is appended only when the stack
        // holds more than one entry.
        if (multiblockHeritageStack.getAncestry().size() > 1) {
            String path = multiblockHeritageStack.generatePath(false);
            builder.append(" (Inside Custom Microblock ").append(path).append(")");
        }
    }
}
