/*
 * Opens the help page for permissions when the permissions dialog asks for help. It hands the
 * request to the HTML viewer it was given, under the fixed key "permissions".
 */
package com.callazo.logicbuilder.userinterface.graphical.interactions;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.ui.permissions.PermissionsDialog;
import com.callazo.logicbuilder.userinterface.graphical.FrameParentHTMLViewer;

import java.awt.Component;

public class SwingPermissionsHelpInteraction implements PermissionsDialog.HelpInteraction
{
    private FrameParentHTMLViewer htmlViewer;

    public SwingPermissionsHelpInteraction(FrameParentHTMLViewer htmlViewer)
    {
        this.htmlViewer = htmlViewer;
    }


    public void showHelp(Component parent, LanguageInfo languageInfo)
    {
        // The parent component and language are not used, so the page chosen does not depend on
        // which window asked or on the current language.
        htmlViewer.displayPageUnderPrefixAddress("permissions");
    }
}
