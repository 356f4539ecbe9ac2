/*
 * Menu action, labelled through the display-debugger-menu resource key, that asks the application
 * to display its debugger each time it is invoked.
 */
package com.callazo.logicbuilder.userinterface.debug.actions;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.ui.languages.swing.InternationalizedAbstractAction;
import com.callazo.logicbuilder.userinterface.graphical.Application;

import java.awt.event.ActionEvent;

public class DisplayDebuggerAction extends InternationalizedAbstractAction
{
    private Application application;

    public DisplayDebuggerAction(Application application, LanguageInfo actionText)
    {
        super(actionText, "display-debugger-menu");
        this.application = application;
    }

    public void actionPerformed(ActionEvent actionEvent)
    {
        application.displayDebugger();
    }
}
