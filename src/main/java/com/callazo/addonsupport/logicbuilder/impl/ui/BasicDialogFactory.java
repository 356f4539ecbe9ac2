/*
 * Wraps a new JDialog owned by parent in a BasicDialog, document-modal when isModal is true and
 * modeless otherwise.
 */
package com.callazo.addonsupport.logicbuilder.impl.ui;

import java.awt.Dialog;
import java.awt.Window;

import javax.swing.JDialog;

public class BasicDialogFactory {
    public BasicDialog create(Window parent, boolean isModal) {
        Dialog.ModalityType modalityType = isModal ? Dialog.ModalityType.DOCUMENT_MODAL : Dialog.ModalityType.MODELESS;
        return new BasicDialog(new JDialog(parent, modalityType));
    }
}
