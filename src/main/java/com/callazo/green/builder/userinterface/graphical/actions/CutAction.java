/*
 * Cuts the active view's selected objects through the cut actuator that the actuators director
 * returns for the view's class. The cut runs both from the action and from a Shift+Delete binding,
 * which the constructor places on the parent frame's root pane for the whole focused window.
 */
package com.callazo.green.builder.userinterface.graphical.actions;

import com.callazo.green.builder.foundation.BuilderUI;
import com.callazo.green.builder.foundation.ViewDirector;
import com.callazo.green.builder.foundation.actuators.ActuatorsDirector;
import com.callazo.green.builder.foundation.view.View;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.ui.languages.swing.InternationalizedAbstractAction;

import java.awt.Event;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.KeyStroke;

public class CutAction extends InternationalizedAbstractAction {

    private ActuatorsDirector actuatorsDirector;
    private ViewDirector viewDirector;

    /**
     * As in the copy action, the builder's parent is cast to JFrame, so it must be one for
     * construction to succeed.
     */
    public CutAction(final BuilderUI builder, final ActuatorsDirector actuatorsDirector, final ViewDirector viewDirector, LanguageInfo languageInfo) {
        super(languageInfo, "cut", "cut.gif", "cut-mnemonic", "cut-tooltip", "cut-accelerator");
        this.actuatorsDirector = actuatorsDirector;
        this.viewDirector = viewDirector;
        final int modifiers;
        modifiers = Event.SHIFT_MASK;
        // Shift+Delete cuts the current selection
        final ActionListener actionListener = new ActionListener() {
            public void actionPerformed(final ActionEvent actionEvent) {
                final View view = viewDirector.getActiveView();
                // Inside the anonymous listener, this is the listener object, not the CutAction,
                // so the actuator receives a different third argument here than it does from the
                // action's own actionPerformed.
                actuatorsDirector.getCutActuator(view.getClass()).cut(view.getSelectedObjects(), view, this);
            }
        };
        ((JFrame) builder.getParent()).getRootPane().registerKeyboardAction(
                actionListener,
                KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, modifiers),
                JComponent.WHEN_IN_FOCUSED_WINDOW);
    }

    /**
     * Takes the selected objects, not a separate copyable set, and passes the action itself as the
     * third argument.
     */
    public void actionPerformed(ActionEvent actionEvent) {
        final View view = viewDirector.getActiveView();
        actuatorsDirector.getCutActuator(view.getClass()).cut(view.getSelectedObjects(), view, this);
    }
}
