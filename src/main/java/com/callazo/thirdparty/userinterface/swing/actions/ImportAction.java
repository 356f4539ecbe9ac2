/*
 * Swing action labelled "Import..." that starts an import into the editor document given at
 * construction. Each invocation builds a fresh SwingInteraction from the stored parent window and
 * language info. It passes that interaction and the document to
 * ImportService.importDiscoveredObjects, which drives the import.
 */
package com.callazo.thirdparty.userinterface.swing.actions;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.toolscommon.serialization.swing.SwingSerializeInInteraction;
import com.callazo.thirdparty.foundation.EditorDocument;
import com.callazo.thirdparty.foundation.services.ImportService;

import java.awt.Window;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

public class ImportAction extends AbstractAction {

    private Window parent;

    private LanguageInfo applicationLanguageInfo;

    private EditorDocument editorDocument;

    public ImportAction(Window parent, LanguageInfo applicationLanguageInfo, EditorDocument editorDocument) {
        super("Import...");
        this.parent = parent;
        this.applicationLanguageInfo = applicationLanguageInfo;
        this.editorDocument = editorDocument;
    }

    public void actionPerformed(ActionEvent e) {
        importDiscoveredObjects();
    }

    /**
     * Import discovered objects using a Swing interaction.  The import will occur into
     * the discovered object editor document specified in the constructor.
     */
    public void importDiscoveredObjects()   {
        ImportService.importDiscoveredObjects(editorDocument, new SwingInteraction(parent, applicationLanguageInfo));
    }

    /**
     * Joins the Swing serialize-in dialogs of its superclass to the
     * ImportService.ImportInteraction type. It adds no code, so the superclass must already supply
     * every method that interface requires.
     */
    public static class SwingInteraction extends SwingSerializeInInteraction implements ImportService.ImportInteraction {

        public SwingInteraction(Window parent, LanguageInfo applicationLanguageInfo) {
            super(parent, applicationLanguageInfo);
        }
    }
}
