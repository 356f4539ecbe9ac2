/*
 * Swing action labelled "Clear" that shows a modal yes/no dialog over the parent window and, only
 * when the user answers Yes, clears the editor held by the document given at construction.
 */
package com.callazo.thirdparty.userinterface.swing.actions;

import com.callazo.thirdparty.foundation.EditorDocument;

import java.awt.Window;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JOptionPane;

public class ClearObjectsAction extends AbstractAction {

    private Window parent;

    private EditorDocument editorDocument;

    public ClearObjectsAction(Window parent, EditorDocument editorDocument) {
        super("Clear");
        this.parent = parent;
        this.editorDocument = editorDocument;
    }

    public void actionPerformed(ActionEvent e) {
        // showOptionDialog returns CLOSED_OPTION when the dialog is dismissed, so closing it or
        // choosing No leaves every imported object in place.
        if (JOptionPane.showOptionDialog(parent,
                                 "Are you sure you want to remove all imported objects from the table?",
                                 "Confirm Clear",
                                  JOptionPane.YES_NO_OPTION,
                                  JOptionPane.QUESTION_MESSAGE,
                                  null,null,null) == JOptionPane.YES_OPTION) {

            editorDocument.getEditor().clear();
        }
    }
}
