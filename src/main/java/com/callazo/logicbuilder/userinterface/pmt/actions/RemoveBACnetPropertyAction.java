/*
 * Removes an optional BACnet property at the chosen row and records the returned memento with the
 * editor's undo lord; it reports itself as not the primary row action.
 */
package com.callazo.logicbuilder.userinterface.pmt.actions;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.logicbuilder.foundation.services.undo.Memento;
import com.callazo.logicbuilder.userinterface.pmt.ViewEditor;
import com.callazo.logicbuilder.userinterface.pmt.bacnet.BACnetViewEditor;

import java.awt.event.ActionEvent;

public class RemoveBACnetPropertyAction extends AbstractBACnetPmtAction
{
    public RemoveBACnetPropertyAction(LanguageInfo languageInfo, String textResourceKey, String imageResourceKey, String mnemonicResourceKey, String toolTipResourceKey, String acceleratorResourceKey, ViewEditor propertiesEditor)
    {
        super(languageInfo, textResourceKey, imageResourceKey, mnemonicResourceKey, toolTipResourceKey, acceleratorResourceKey, propertiesEditor);
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
        // The editor must be a BACnetViewEditor or this cast throws ClassCastException; the row is
        // whatever setRow last stored, or -1 if it was never called.
        Memento memento = ((BACnetViewEditor)propertiesEditor).removeOptionalProperty(row);
        // A null memento means nothing was removed, so the undo history is left alone.
        if (memento != null)
        {
            propertiesEditor.getUndoLord().add(memento);
        }
    }

    @Override
    public boolean isPrimary()
    {
        return false;
    }
}
