/*
 * Creates a new view by passing itself to the new-view actuator as the interaction callback. The
 * actuator drives creation and calls back here to get the creator name, to let the user pick a
 * view type in the dialog, and to filter the offered types. This implementation does no filtering
 * and marks views as neither locked from the user nor for internal use. The wait cursor is shown
 * around the whole activation.
 */
package com.callazo.green.builder.userinterface.graphical.actions;

import com.callazo.green.builder.foundation.BuilderUI;
import com.callazo.green.builder.foundation.actuators.ActuatorsDirector;
import com.callazo.green.builder.foundation.actuators.NewViewActuator;
import com.callazo.green.builder.foundation.interaction.NewViewInteraction;
import com.callazo.green.builder.foundation.view.ViewLibrarian;
import com.callazo.green.builder.userinterface.graphical.SelectNewViewDialog;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.ui.WaitCursorAssistant;
import com.callazo.green.common.ui.languages.swing.InternationalizedAbstractAction;

import java.awt.event.ActionEvent;
import java.util.List;

public class NewViewAction extends InternationalizedAbstractAction implements NewViewInteraction {

	private SelectNewViewDialog selectNewViewDialog;
	private NewViewActuator actuator;
	private final WaitCursorAssistant waitCursor;

	public NewViewAction(BuilderUI builder,
                         ActuatorsDirector actuatorsDirector,
                         ViewLibrarian viewLibrarian,
						 LanguageInfo languageInfo,
                         WaitCursorAssistant waitCursor) {
		super(languageInfo, "new-view", "new.gif", "new-view-mnemonic", "new-view-tooltip", "new-view-accelerator");
		this.actuator = (NewViewActuator) actuatorsDirector.getActuator(NewViewActuator.class);
		// The dialog is built once, parented to the builder's parent component, and reused for
		// every new view.
		selectNewViewDialog = new SelectNewViewDialog(builder.getParent(), viewLibrarian, languageInfo);
        this.waitCursor = waitCursor;
    }


    public void actionPerformed(ActionEvent e) {
        // Begin and end bracket the actuator call, so the wait cursor covers type selection and
        // view creation.
        waitCursor.beginWaitCursor();
        actuator.activate(this);
        waitCursor.endWaitCursor();
    }

    //
    // NewViewInteraction implementation:
    //

    /**
     * Returns the name of the creator recorded for the new view.
     *
     * @return "ViewBuilderExpress" for the express product, "End User" otherwise
     */
    public String getViewCreator(){
        // Example: under the express product the recorded creator is "ViewBuilderExpress"; under
        // any other product it is "End User".
        if(ViewLibrarian.isViewBuilderExpressProduct()){
            return "ViewBuilderExpress";
        }

        return "End User";
    }

    /**
     * The result on cancel is whatever the dialog returns.
     */
    public Class selectNewView(List<Class> viewTypes) {
        return selectNewViewDialog.selectNewView(viewTypes);
    }

    public boolean isViewLockedFromUser(){
        return false;
    }

    public boolean isForInternalUse(){
        return false;
    }

    /**
     * The list comes back unchanged, so every view type the actuator offers stays selectable.
     */
    public List<Class> filterViews(List<Class> views) {
        return views;
    }
}
