/*
 * Moves the selected controls of the active graphic view into a layer the user picks. On each
 * action the chooser dialog is offered the view's layers. Only when the user confirms and a
 * non-null layer comes back are the selected entities flattened into a list of controls. That
 * list, the layer and the view then go to the layers actuator, which does the move. A selected
 * container adds its directly contained controls, so its children travel with it, and a
 * non-graphic active view makes the action do nothing.
 */
package com.callazo.green.builder.userinterface.graphical.actions;

import com.callazo.green.builder.common.VbImage;
import com.callazo.green.builder.foundation.ViewDirector;
import com.callazo.green.builder.foundation.actuators.ActuatorsDirector;
import com.callazo.green.builder.foundation.actuators.LayersActuator;
import com.callazo.green.builder.foundation.entities.ControlContainer;
import com.callazo.green.builder.foundation.entities.controls.Control;
import com.callazo.green.builder.foundation.view.GraphicView;
import com.callazo.green.builder.foundation.view.View;
import com.callazo.green.builder.foundation.view.layer.Layer;
import com.callazo.green.builder.userinterface.graphical.tools.layers.ChooseLayerDialog;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.ui.languages.swing.InternationalizedJavaResourceAbstractAction;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;

public class MoveToLayerAction extends InternationalizedJavaResourceAbstractAction {
    private ViewDirector viewDirector;
    private ChooseLayerDialog dialog;
    private LayersActuator actuator;

    public MoveToLayerAction(ActuatorsDirector actuatorsDirector,
                             ViewDirector viewDirector,
                             ChooseLayerDialog dialog,
                             LanguageInfo languageInfo) {
        super(languageInfo,"move-to-layer", VbImage.LAYER_INDICATOR.getIconResourcePath(), NO_MNEMONIC, "move-to-layer-tooltip", NO_ACCELERATOR);
        this.viewDirector = viewDirector;
        this.dialog = dialog;

        // The title and message keys are set once on this dialog instance, so it shows the
        // move-to-layer texts whenever this action opens it.
        dialog.setDisplayMessages("move-to-layer-title", "move-to-layer-message");

        // The actuator is looked up once at construction; the cast requires the director to return
        // a LayersActuator for that class key.
        actuator = (LayersActuator)actuatorsDirector.getActuator(LayersActuator.class);
    }

    public void actionPerformed(ActionEvent event){
        View view = viewDirector.getActiveView();

        // Layers exist only on graphic views, and instanceof is false for null, so having no
        // active view also makes this a no-op.
        if (view instanceof GraphicView){
            GraphicView graphicView = (GraphicView)view;

            if (dialog.selectionConfirmed(graphicView.getLayers())){
                Layer mergeLayer = dialog.getChosenLayer();

                // The dialog can confirm and still return no layer; in that case nothing is moved.
                if (mergeLayer != null){
                    List<Control> selectedControls = gatherAllControlsToMove(graphicView.getSelectedEntities());
                    actuator.moveToLayer(selectedControls, mergeLayer, graphicView);
                }
            }
        }
    }

    /**
     * An entity that is both a Control and a ControlContainer is added itself and then its
     * contained controls. Only one level is walked, so containers inside a container are not
     * searched. Duplicates are kept: a control selected directly and also inside a selected
     * container appears twice.
     */
    private List<Control> gatherAllControlsToMove(List selectedEntities) {
        List<Control> controlsToMove = new ArrayList<Control>();
        for (Object entity : selectedEntities) {
            if (entity instanceof Control) {
                controlsToMove.add((Control)entity);
            }   

            if (entity instanceof ControlContainer) {
                addContainedControls((ControlContainer)entity, controlsToMove);
            }
        }

        return controlsToMove;
    }

    private void addContainedControls(ControlContainer controlContainer, List<Control> controlsToMove) {
        // Contained entities that are not Controls are skipped.
        for (Object containedEntity : controlContainer.containedControls()) {
            if (containedEntity instanceof Control) {
                controlsToMove.add((Control)containedEntity);
            }
        }
    }
}
