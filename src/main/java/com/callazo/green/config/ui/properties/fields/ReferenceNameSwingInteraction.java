/*
 * Swing side of the reference name interaction. It asks whether related network paths should be
 * updated when a node's reference name changes, and it reports the user's preference for global
 * reference names from SiteBuilderPreferences.
 */
package com.callazo.green.config.ui.properties.fields;

import com.callazo.green.common.MultilineLabel;
import com.callazo.green.config.foundation.properties.fields.ReferenceNameCoreNodeField;
import com.callazo.green.config.ui.PreferencesGeneralPanel;
import com.callazo.green.config.utility.preferences.SiteBuilderPreferences;

import java.awt.Component;
import java.awt.Dimension;

import javax.swing.JOptionPane;

public class ReferenceNameSwingInteraction implements ReferenceNameCoreNodeField.ReferenceNameInteraction
{
    private Component parent;
    private SiteBuilderPreferences siteBuilderPreferences;

    public ReferenceNameSwingInteraction(Component parent, SiteBuilderPreferences siteBuilderPreferences)
    {
        this.parent = parent;
        this.siteBuilderPreferences = siteBuilderPreferences;
    }

    @Override
    public Answer promptUserToCleanupReferenceNameLinks(String originalReferenceName, String newReferenceName)
    {
        MultilineLabel multi = new MultilineLabel("The reference name of this node is currently addressed by a " +
                "network point within this system. Any changes to this reference name may result in the loss of " +
                "communications to that network point. Would you like SiteBuilder to update the related network paths " +
                "for you?");
        // The fixed 250x150 preferred size keeps the wrapped message from stretching the dialog
        // into a single wide line.
        multi.setPreferredSize(new Dimension(250, 150));
        int result = JOptionPane.showConfirmDialog(parent, multi, "Cleanup Links", JOptionPane.YES_NO_CANCEL_OPTION);

        // Yes maps to Answer.Yes and Cancel to Answer.Cancel. No, and closing the dialog, fall
        // through to Answer.No.
        if (result == JOptionPane.YES_OPTION)
        {
            return Answer.Yes;
        }

        if (result == JOptionPane.CANCEL_OPTION)
        {
            return Answer.Cancel;
        }

        return Answer.No;
    }

    @Override
    public boolean prefersGlobalReferenceNames()
    {
        // The value is read through PreferencesGeneralPanel's static accessor each time, so a
        // changed preference takes effect on the next call.
        boolean prefersGlobalReferenceNames = PreferencesGeneralPanel.
                getEncourageGlobalReferenceNamesPreference(siteBuilderPreferences);
        return prefersGlobalReferenceNames;
    }
}
