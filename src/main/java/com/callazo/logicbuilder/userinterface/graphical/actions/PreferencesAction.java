/*
 * Opens the preferences dialog. The dialog is built on first use from the objects given to the
 * constructor and the same instance is shown on every later use. Once show() returns, the fonts of
 * the current program's value set are refreshed, if a program is open.
 */
package com.callazo.logicbuilder.userinterface.graphical.actions;

import com.callazo.green.common.foundation.HTMLViewer;
import com.callazo.green.common.foundation.languages.InternationalizationLord;
import com.callazo.green.common.foundation.permissions.Source;
import com.callazo.green.common.foundation.serialize.DefaultFormatVersion;
import com.callazo.green.common.ui.languages.swing.InternationalizedAbstractAction;
import com.callazo.logicbuilder.foundation.Foundation;
import com.callazo.logicbuilder.foundation.choice.ChoiceLord;
import com.callazo.logicbuilder.foundation.interfaces.Librarian;
import com.callazo.logicbuilder.foundation.interfaces.ServiceDirector;
import com.callazo.logicbuilder.foundation.services.ChoicesFilterLord;
import com.callazo.logicbuilder.userinterface.common.view.ControlProgramViewInfoLord;
import com.callazo.logicbuilder.userinterface.graphical.ActionLord;
import com.callazo.logicbuilder.userinterface.graphical.PermissionsMarkerHolder;
import com.callazo.logicbuilder.userinterface.graphical.preferences.PreferencesDialog;

import java.awt.event.ActionEvent;

import javax.swing.JFrame;

public class PreferencesAction extends InternationalizedAbstractAction
{
    /**
     * Null until the first actionPerformed; after that it holds the one dialog instance, with
     * whatever state it keeps between showings.
     */
    private PreferencesDialog dialog;
    private JFrame parent;
    private InternationalizationLord internationalizationLord;
    private ChoiceLord choiceLord;
    private Librarian librarian;
    private HTMLViewer htmlViewer;
    private ActionLord actionLord;
    private ControlProgramViewInfoLord controlProgramViewInfoLord;
    private ServiceDirector serviceDirector;
    private PermissionsMarkerHolder permissionsMarkerHolder;
    private Foundation.ApplicationContext applicationContext;
    private Source source;
    private DefaultFormatVersion defaultFormatVersion;
    private ChoicesFilterLord choicesFilterLord;
    
    public PreferencesAction(JFrame parent, InternationalizationLord internationalizationLord, ChoiceLord choiceLord, ChoicesFilterLord choicesFilterLord, Librarian librarian, HTMLViewer htmlViewer, ActionLord actionLord, ControlProgramViewInfoLord controlProgramViewInfoLord, ServiceDirector serviceDirector, PermissionsMarkerHolder permissionsMarkerHolder, Foundation.ApplicationContext applicationContext, Source source, DefaultFormatVersion defaultFormatVersion)
    {
        // Only a menu text key and a mnemonic key are given; there is no icon, tooltip or
        // accelerator.
        super(internationalizationLord.getCurrentApplicationLanguageInfo(), "menu-preferences", null, "preferences-mnemonic", null, null);
        this.parent = parent;
        this.internationalizationLord = internationalizationLord;
        this.choiceLord = choiceLord;
        this.choicesFilterLord = choicesFilterLord;
        this.librarian = librarian;
        this.htmlViewer = htmlViewer;
        this.actionLord = actionLord;
        this.controlProgramViewInfoLord = controlProgramViewInfoLord;
        this.serviceDirector = serviceDirector;
        this.permissionsMarkerHolder = permissionsMarkerHolder;
        this.applicationContext = applicationContext;
        this.source = source;
        this.defaultFormatVersion = defaultFormatVersion;
    }
    public void actionPerformed(ActionEvent e)
    {
        // Created lazily, so its constructor arguments are the ones captured when this action was
        // built, not values current at click time.
        if (dialog == null)
        {
            dialog = new PreferencesDialog(parent, internationalizationLord, choiceLord, choicesFilterLord, librarian, htmlViewer, actionLord, serviceDirector, permissionsMarkerHolder, applicationContext, source, defaultFormatVersion);
        }
        dialog.show();
        // With no open program the font refresh is skipped; the program is looked up again for the
        // refresh itself.
        if (controlProgramViewInfoLord.getCurrentControlProgram() != null)
        {
            controlProgramViewInfoLord.getCurrentControlProgram().getValueSetLord().updateFonts();
        }
    }
}
