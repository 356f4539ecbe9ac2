/*
 * Gathers the lowercased external names from a microblock definition's editor definition pieces by
 * walking each piece and its children depth-first. The walk runs once, in the constructor, and the
 * names are then sorted into natural string order.
 */
package com.callazo.addonsupport.logicbuilder.impl.controlprogram;

import com.callazo.logicbuilder.foundation.displayedfields.pieces.EditorDefinitionPiece;
import com.callazo.logicbuilder.foundation.interfaces.ExternalNamedPiece;
import com.callazo.logicbuilder.foundation.microblock.MicroblockDefinition;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ExternalNameCollector {
    private List<String> externalNames = new ArrayList<>();

    public ExternalNameCollector(MicroblockDefinition definition) {
        collectExternalNamesFromListOfPieces(definition.getEditorDefinitionPieces());
        Collections.sort(externalNames);
    }

    private void collectExternalNamesFromListOfPieces(List<EditorDefinitionPiece> editorDefinitionPieces) {
        for (EditorDefinitionPiece editorDefinitionPiece : editorDefinitionPieces) {
            collectExternalNameFromSinglePieceAndChildren(editorDefinitionPiece);
        }
    }

    private void collectExternalNameFromSinglePieceAndChildren(EditorDefinitionPiece editorDefinitionPiece) {
        if (editorDefinitionPiece instanceof ExternalNamedPiece) {
            ExternalNamedPiece propertyDisplayedFieldPiece = (ExternalNamedPiece) editorDefinitionPiece;
            String externalName = propertyDisplayedFieldPiece.getExternalName();
            // Pieces without an external name are skipped, but their children are still visited;
            // duplicate names are kept.
            if (externalName != null) {
                externalNames.add(externalName.toLowerCase());
            }
        }
        collectExternalNamesFromListOfPieces(editorDefinitionPiece.getChildPieces());
    }

    public List<String> getExternalNames() {
        // Returns the collector's own list, not a copy, so changes made by the caller affect it.
        return externalNames;
    }
}
