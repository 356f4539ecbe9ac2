/*
 * Makes the selected touch view controls in the active view the same width by handing them to the
 * unify-width actuator. The constructor also binds the action to Ctrl+Alt+Numpad 4 on the frame's
 * root pane, so it can fire from the keyboard as well as from menus. On each call the selection is
 * narrowed to touch view control adapters before the actuator sees it.
 */
package com.callazo.viewbuilder.touchview.userinterface.action;

import com.callazo.green.builder.foundation.ViewDirector;
import com.callazo.green.builder.foundation.actuators.ActuatorsDirector;
import com.callazo.green.builder.foundation.entities.Entity;
import com.callazo.green.builder.foundation.view.View;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.ui.languages.swing.InternationalizedJavaResourceAbstractAction;
import com.callazo.viewbuilder.touchview.foundation.view.TouchViewAdapter;
import com.callazo.viewbuilder.touchview.foundation.view.actuators.UnifyWidthActuator;
import com.callazo.viewbuilder.touchview.foundation.view.control.TouchViewControlAdapter;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.KeyStroke;

public class UnifyWidthAction extends InternationalizedJavaResourceAbstractAction
{
    private UnifyWidthActuator actuator;
    private ViewDirector viewDirector;

    public UnifyWidthAction(ActuatorsDirector actuatorsDirector, ViewDirector viewDirector,
                            LanguageInfo languageInfo, JFrame frame)
    {
        super(languageInfo, "touchview.unify-width", null, "touchview.unify-width.mnemonic",
                "touchview.unify-width.tooltip", null);

        // Resolved once; the same actuator serves every later call.
        actuator = (UnifyWidthActuator) actuatorsDirector.getActuator(UnifyWidthActuator.class);
        this.viewDirector = viewDirector;

        var keyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_NUMPAD4, ActionEvent.CTRL_MASK | ActionEvent.ALT_MASK);
        // Because the binding uses WHEN_IN_FOCUSED_WINDOW, the keystroke fires while any component
        // in the frame's window has focus.
        frame.getRootPane().registerKeyboardAction(this, keyStroke, JComponent.WHEN_IN_FOCUSED_WINDOW);
    }

    @Override
    public void actionPerformed(ActionEvent event)
    {
        // An active view must exist, because its selection is read before the type check below.
        View view = viewDirector.getActiveView();
        List<Entity> selectedEntities = view.getSelectedEntities();
        view.getFocusedControl();

        if (view instanceof TouchViewAdapter)
        {
            List<TouchViewControlAdapter> selectedTouchViewControlAdapters = new ArrayList<TouchViewControlAdapter>();

            // Other selected entity types are dropped. If the selection is two controls and one
            // other entity, the actuator receives only the two controls, and it receives an empty
            // list when no controls are selected.
            for (Entity entity : selectedEntities)
            {
                if (entity instanceof TouchViewControlAdapter)
                {
                    selectedTouchViewControlAdapters.add((TouchViewControlAdapter) entity);
                }
            }

            // The action itself is passed along with the view, so the actuator receives both the
            // action and the view alongside the controls.
            actuator.unifyWidth(selectedTouchViewControlAdapters, this, (TouchViewAdapter) view);
        }
    }
}
