/*
 * Menu action that, each time it fires, builds a new palette editor from the frame, librarian,
 * language info and mode flag captured at construction and shows it. The icon is looked up through
 * languageInfo, so that argument must be non-null when the action is created.
 */
package com.callazo.logicbuilder.userinterface.microblockbuilder.actions;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.logicbuilder.foundation.interfaces.Librarian;
import com.callazo.logicbuilder.userinterface.microblockbuilder.SwingPaletteEditor;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JFrame;

public class EditPaletteAction extends AbstractAction {
    private JFrame parent;
    private Librarian librarian;
    private LanguageInfo languageInfo;
    private boolean isAdvancedMode;

    public EditPaletteAction(JFrame parent, Librarian librarian, LanguageInfo languageInfo, boolean isAdvancedMode) {
        super("Edit Palette...", languageInfo.getImageIcon("resources/toolbar/empty.gif"));
        this.parent = parent;
        this.librarian = librarian;
        this.languageInfo = languageInfo;
        this.isAdvancedMode = isAdvancedMode;
    }

    public void actionPerformed(ActionEvent e) {
        // A fresh editor is built on every invocation, so no editor state carries over from one
        // opening to the next.
        SwingPaletteEditor editor = new SwingPaletteEditor(parent, librarian, languageInfo, isAdvancedMode);
        editor.show();
    }
}
