/*
 * Shows a modal dialog that asks which screen size a new system touch view should use, and picks
 * the view to create from the answer. It relies on OriginalTouchCreationEditor for the dialog, the
 * saved default and the OK/Cancel result. Call selectCreationProperties first; getCreationView
 * then returns its choice.
 */
package com.callazo.viewbuilder.userinterface.view;

import com.callazo.green.builder.foundation.interaction.ViewCreationInteraction;
import com.callazo.green.builder.foundation.view.View;
import com.callazo.green.builder.foundation.view.ViewLibrarian;
import com.callazo.green.builder.userinterface.graphical.PreferencesContainer;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.viewbuilder.touchview.foundation.view.SystemTouchPlusViewAdapter;
import com.callazo.viewbuilder.touchview.foundation.view.SystemTouchViewAdapter;

import java.awt.Component;

public class SystemTouchCreationEditor extends OriginalTouchCreationEditor {
    private final ViewLibrarian viewLibrarian;

    protected View creationView;

    public SystemTouchCreationEditor(Component parent, ViewLibrarian viewLibrarian, LanguageInfo lookup, PreferencesContainer preferences) {
        super(parent, lookup, preferences, "system-touch-creation-editor-defaults", "touchview.system-touch.creation-editor-dialog.title");

        this.viewLibrarian = viewLibrarian;
    }

    @Override
    public ViewCreationInteraction.CreationResponse selectCreationProperties(View defaultView) {
        super.init();

        // Starts each call as CANCEL, so a view that is not a system touch adapter, or a dialog
        // closed another way, reports CANCEL.
        creationResponse = ViewCreationInteraction.CreationResponse.CANCEL;

        if (defaultView instanceof SystemTouchViewAdapter) {
            // Blocks here until OK or Cancel hides the modal dialog.
            showEditor();

            if (creationResponse == ViewCreationInteraction.CreationResponse.OK) {
                switch (getFormFactorType()) {
                    case Plus:
                        // For Plus a new authored plus instance comes from the librarian; for
                        // Original the given view is used as is.
                        creationView = viewLibrarian.getAuthoredViewInstance(SystemTouchPlusViewAdapter.class);
                        break;
                    case Original:
                    default:
                        creationView = defaultView;
                        break;
                }
            }
        }

        return creationResponse;
    }

    @Override
    public View getCreationView() {
        return creationView;
    }
}
