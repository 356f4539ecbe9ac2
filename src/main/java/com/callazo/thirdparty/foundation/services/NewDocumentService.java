/*
 * Clears the editor for a new document only when confirmWritingIfModified allows it; passing true
 * saves pending changes with the grouping serializer.
 */
package com.callazo.thirdparty.foundation.services;

import com.callazo.thirdparty.foundation.EditorDocument;

public class NewDocumentService {
    public static void createNewEditor(EditorDocument editorDocument, FileSerializationService.ConfirmWritingInteraction confirmWritingInteraction) {
        if (!FileSerializationService.confirmWritingIfModified(editorDocument, confirmWritingInteraction, true))
            return;

        editorDocument.getEditor().clear();
    }
}
