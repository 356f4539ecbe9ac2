/*
 * Asks whether to remove only the selected association or all associations. It shows the
 * association's label in the message and maps the buttons to 1 for selected, 2 for all, and 0 for
 * Cancel.
 */
package com.callazo.green.builder.userinterface.graphical.association.interaction;

import com.callazo.green.builder.foundation.association.ImageAssociation;
import com.callazo.green.builder.foundation.association.interaction.RemoveAssociationInteraction;
import com.callazo.green.common.foundation.languages.LanguageInfo;

import java.awt.Component;
import java.text.MessageFormat;

import javax.swing.JOptionPane;

public class SwingRemoveAssociationInteraction implements RemoveAssociationInteraction
{
    private Component parent;
    private LanguageInfo lookup;

    public SwingRemoveAssociationInteraction(Component parent, LanguageInfo lookup)
    {
        this.parent = parent;
        this.lookup = lookup;
    }

    public int removeAllOrSingle(ImageAssociation association)
    {
        String[] options = {lookup.getText("image-association.remove-interaction.selected"),
                            lookup.getText("image-association.remove-interaction.all"),
                            lookup.getText("general.cancel")};
        String message = MessageFormat.format(lookup.getText("image-association.remove-interaction.message"), association.getLabelText(lookup.getLocale()));
        String title = lookup.getText("image-association.remove-interaction.title");
        // The selected-only button is the default. Closing the window returns -1, which falls to
        // the default case and counts as cancel.
        int option = JOptionPane.showOptionDialog(parent, message, title, JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE, null, options, options[0]);
        switch (option)
        {
            case 0: return 1;
            case 1: return 2;
            default: return 0;
        }
    }
}
