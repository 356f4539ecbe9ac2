/*
 * Adds a new item built from the librarian's "image" definition, through the adder and editor the
 * action was given.
 */
package com.callazo.logicbuilder.userinterface.graphical.actions;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.ui.languages.swing.InternationalizedAbstractAction;
import com.callazo.logicbuilder.foundation.interfaces.Librarian;
import com.callazo.logicbuilder.userinterface.common.interfaces.DefinitionableAdderAndEditor;
import com.callazo.logicbuilder.userinterface.graphical.EnableDisableLord;

import java.awt.event.ActionEvent;

public class InsertImageAction extends InternationalizedAbstractAction implements EnableDisableLord.Enableable
{
    private Librarian librarian;
    private DefinitionableAdderAndEditor adderAndEditor;

    public InsertImageAction(LanguageInfo languageInfo, Librarian librarian, DefinitionableAdderAndEditor adderAndEditor)
    {
        // Only a label key and icon are set; mnemonic, tooltip and accelerator are null.
        super(languageInfo, "insert-image",
              "resources/toolbar/empty.gif", null, null, null);
        this.librarian = librarian;
        this.adderAndEditor = adderAndEditor;
    }

    public void actionPerformed(ActionEvent e)
    {
        // The definition is looked up by name on every click rather than cached.
        this.adderAndEditor.addFromDefinition(this.librarian.getDefinition("image"));
    }
}
