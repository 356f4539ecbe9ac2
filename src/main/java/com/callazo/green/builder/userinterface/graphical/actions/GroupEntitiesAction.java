/*
 * Groups the selected entities of the active view through the group actuator. It first refuses
 * when the view supports layering and any selected control sits on a layer that is not active; in
 * that case it shows an error dialog and skips the grouping. The class also acts as the actuator's
 * Interaction, answering entity, view and focused-entity queries from the view that is active at
 * the moment of each call.
 */
package com.callazo.green.builder.userinterface.graphical.actions;

import com.callazo.green.builder.common.VbImage;
import com.callazo.green.builder.foundation.ViewDirector;
import com.callazo.green.builder.foundation.actuators.ActuatorsDirector;
import com.callazo.green.builder.foundation.actuators.GroupEntitiesActuator;
import com.callazo.green.builder.foundation.entities.Entity;
import com.callazo.green.builder.foundation.entities.controls.Control;
import com.callazo.green.builder.foundation.view.LayeredView;
import com.callazo.green.builder.foundation.view.View;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.ui.languages.swing.InternationalizedJavaResourceAbstractAction;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.util.List;

import javax.swing.JOptionPane;

public class GroupEntitiesAction extends InternationalizedJavaResourceAbstractAction
                                implements GroupEntitiesActuator.Interaction
{
    private GroupEntitiesActuator actuator;
    private ViewDirector viewDirector;
    private LanguageInfo languageInfo;
    private Component parent;

    public GroupEntitiesAction(ActuatorsDirector actuatorsDirector, ViewDirector viewDirector, LanguageInfo languageInfo, Component parent)
    {
        super(languageInfo, "group", VbImage.GROUP.getIconResourcePath(), "group-mnemonic", "group-tooltip", "group-accelerator");

        this.viewDirector = viewDirector;
        this.languageInfo = languageInfo;
        this.parent = parent;

        actuator = (GroupEntitiesActuator) actuatorsDirector.getActuator(GroupEntitiesActuator.class);
    }

    public void actionPerformed(ActionEvent event)
    {
        // Selection and view both come from the active view, so an active view must exist when the
        // action fires.
        List entities = getEntities();
        View activeView = viewDirector.getActiveView();
        // The actuator runs only when the layer check returns true.
        if(checkForMultiLayeredControls(entities, activeView)) {
            actuator.actuate(entities, activeView);
        }
    }

    private boolean checkForMultiLayeredControls(final List entities, final View activeView) {
        // Because && short-circuits, the LayeredView cast is reached only for views that report
        // layering support.
        if (activeView.supportsLayering() && (anyControlNotOnActiveLayer((LayeredView)activeView, entities))) {
            String message = languageInfo.getText("no-multi-layered-group-message");
            String title = languageInfo.getText("no-multi-layered-group-title");

            // The error dialog is modal; after it closes, false is returned and nothing is
            // grouped.
            JOptionPane.showMessageDialog(parent, message, title, JOptionPane.ERROR_MESSAGE);
            return false;
        }
        else {
            return true;
        }
    }

    /**
     * Returns true at the first Control whose layer is not active; entities that are not Controls
     * are skipped, and an empty list gives false. Example: for a selection of a shape, a control
     * on the active layer and a control on another layer, the loop returns true on the third item.
     */
    private boolean anyControlNotOnActiveLayer(final LayeredView view, final List entities)
    {
        for(Object entity: entities)
        {
            if (entity instanceof Control)
            {
                Control control = (Control) entity;
                if (! view.isControlLayerActive(control))
                {
                    return true;
                }
            }
        }
        return false;
    }

    // Implement Interaction

    public List getEntities()
    {
        View view = viewDirector.getActiveView();
        // The selected entities are returned as the raw List the view provides.
        return view.getSelectedEntities();
    }

    public View getView()
    {
        return viewDirector.getActiveView();
    }

    public Entity getFocusedEntity()
    {
        View view = viewDirector.getActiveView();
        // The view's focused control is returned as the focused entity.
        return view.getFocusedControl();
    }
}
