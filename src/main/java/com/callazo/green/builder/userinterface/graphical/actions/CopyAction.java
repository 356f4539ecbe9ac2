/*
 * Copies the active view's copyable objects through the copy actuator that the actuators director
 * picks for that view's class. The same copy runs in two cases: when the action itself fires, and
 * when Ctrl+Insert is pressed in the builder's window. The constructor registers that key binding
 * on the parent frame's root pane, so both paths look up the active view only at the moment they
 * run.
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

public class CopyAction extends InternationalizedAbstractAction {

    private ActuatorsDirector actuatorsDirector;
    private ViewDirector viewDirector;

    /**
     * The builder's parent must be a JFrame, because the constructor casts it to reach the root
     * pane; any other parent type throws ClassCastException while the action is being built.
     */
    public CopyAction(final BuilderUI builder, final ActuatorsDirector actuatorsDirector, final ViewDirector viewDirector, LanguageInfo languageInfo) {
        super(languageInfo, "copy", "copy.gif", "copy-mnemonic", "copy-tooltip", "copy-accelerator");
        this.actuatorsDirector = actuatorsDirector;
        this.viewDirector = viewDirector;

        final int modifiers;
        modifiers = Event.CTRL_MASK;
        // Ctrl+Insert copies the current selection
        final ActionListener actionListener = new ActionListener() {
            public void actionPerformed(final ActionEvent actionEvent) {
                final View view = viewDirector.getActiveView();
                // The shortcut copies getCopyableObjects, the same set the menu action copies.
                actuatorsDirector.getCopyActuator(view.getClass()).copy(view.getCopyableObjects(), view);
            }
        };
        ((JFrame) builder.getParent()).getRootPane().registerKeyboardAction(
                actionListener,
                KeyStroke.getKeyStroke(KeyEvent.VK_INSERT, modifiers),
                JComponent.WHEN_IN_FOCUSED_WINDOW);
    }

    /**
     * The actuator is chosen by the runtime class of the active view, so each kind of view can
     * copy in its own way.
     */
    public void actionPerformed(ActionEvent event) {
        final View view = viewDirector.getActiveView();
        actuatorsDirector.getCopyActuator(view.getClass()).copy(view.getCopyableObjects(), view);
    }
}
