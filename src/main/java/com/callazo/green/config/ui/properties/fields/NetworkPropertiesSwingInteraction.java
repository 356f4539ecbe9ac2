/*
 * Swing side of the network properties interaction: asks the user, with a modal yes/no dialog over
 * the parent window, whether to keep a network number that is already in use.
 */
package com.callazo.green.config.ui.properties.fields;

import com.callazo.green.config.foundation.properties.editors.bacnet.NetworkBACnetPropertiesEditor;

import java.awt.Window;

import javax.swing.JOptionPane;

public class NetworkPropertiesSwingInteraction implements NetworkBACnetPropertiesEditor.NetworkPropertiesInteraction
{
    private Window parent;

    public NetworkPropertiesSwingInteraction(Window parent)
    {
        this.parent = parent;
    }

    @Override
    public boolean confirmDuplicateNetworkNumber(String number)
    {
        String message = "Network number " + number + " is already in use. Duplicating network numbers for " +
                "physically different networks results in system errors. Are you sure you " +
                "want to duplicate this network number?";
        int result = JOptionPane.showConfirmDialog(parent, message, "Confirm Duplicate Network Number",
                JOptionPane.YES_NO_OPTION);
        // Only an explicit Yes returns true. No, and closing the dialog (CLOSED_OPTION), both
        // return false.
        return result == JOptionPane.YES_OPTION;
    }
}
