package com.callazo.logicbuilder.userinterface.graphical.actions.debug;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.ui.languages.swing.InternationalizedAbstractAction;
import com.callazo.logicbuilder.foundation.interfaces.Librarian;
import com.callazo.logicbuilder.foundation.microblock.MicroblockDefinition;
import com.callazo.logicbuilder.userinterface.common.interfaces.DefinitionableAdderAndEditor;
import com.callazo.logicbuilder.userinterface.microblockbuilder.MicroblockDefinitionSelectionDialog;

import java.awt.event.ActionEvent;

import javax.swing.JFrame;

/**
 * This action will ask the user which microblock definition to add and add one through the given adder and editor
 */
public class AddMicroblockAction extends InternationalizedAbstractAction{
    private MicroblockDefinitionSelectionDialog microblockDefinitionSelectionDialog;
    private JFrame parent;
    private Librarian librarian;
    private LanguageInfo languageInfo;
    private DefinitionableAdderAndEditor adderAndEditor;

    /**
     * Constructor
     * @param parent parent frame
     * @param librarian used to lookup microblocks
     * @param languageInfo for internationalization
     * @param adderAndEditor adds the selected microblock
     */
    public AddMicroblockAction(JFrame parent, Librarian librarian, LanguageInfo languageInfo, DefinitionableAdderAndEditor adderAndEditor) {
        super(languageInfo,"add-microblock");
        this.parent = parent;
        this.librarian = librarian;
        this.languageInfo = languageInfo;
        this.adderAndEditor = adderAndEditor;
    }

    /**
     * Adds a microblock
     * @param e event object
     */
    public void actionPerformed(ActionEvent e) {
        // The dialog is built on first use and kept, so later invocations reuse the same instance
        // and its state.
        if(microblockDefinitionSelectionDialog == null){
            microblockDefinitionSelectionDialog = new MicroblockDefinitionSelectionDialog(parent, librarian, languageInfo, true);
        }
        // Whatever the dialog returns is passed straight on; the argument to show is null and no
        // check is made here on the result before adding.
        MicroblockDefinition microblockDefinition = microblockDefinitionSelectionDialog.show(null);
        // Adding goes through the adder and editor given to the constructor, so this action holds
        // no control program itself.
        adderAndEditor.addFromDefinition(microblockDefinition);
    }

}
