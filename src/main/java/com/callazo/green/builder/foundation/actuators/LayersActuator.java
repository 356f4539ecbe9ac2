package com.callazo.green.builder.foundation.actuators;

import com.callazo.green.builder.foundation.ModificationObservable;
import com.callazo.green.builder.foundation.ViewDirector;
import com.callazo.green.builder.foundation.actuators.control.ViewActuator;
import com.callazo.green.builder.foundation.entities.EntityModificationHint;
import com.callazo.green.builder.foundation.entities.controls.Control;
import com.callazo.green.builder.foundation.entities.traits.EntityTraitDirector;
import com.callazo.green.builder.foundation.entities.traits.conditional.Conditional;
import com.callazo.green.builder.foundation.view.GraphicView;
import com.callazo.green.builder.foundation.view.layer.Layer;
import com.callazo.green.common.foundation.languages.LanguageInfo;

import java.util.List;

/**
 * The LayersActuator provides an actuator used by all the layers-dialog methods to effect all the layering-dialog operations
 */
public class LayersActuator extends ViewActuator
{
    private String defaultLayerName;
    private EntityModificationHint hint;
    private ViewDirector viewDirector;

    public LayersActuator(ModificationObservable modificationObservable, TokenActuator undoRedoTokenActuator, ViewDirector viewDirector,
                          LanguageInfo languageInfo)
    {
        super(modificationObservable, undoRedoTokenActuator, viewDirector);
        this.viewDirector = viewDirector;
        hint = new EntityModificationHint();
        defaultLayerName = languageInfo.getText("layers-default-name");
    }

    /**
     * Adds a layer to the graphic view
     *
     * @param graphicView the view to which a layer is added
     */
    public void addLayer(GraphicView graphicView)
    {
        // The snapshot must be taken before any change so undo can restore the view exactly as it
        // was; every recorded operation pairs this with after().
        before(graphicView);

        // The name is chosen before the layer is added, so the new layer's own name cannot make
        // the search loop see it as taken.
        Layer layer = new Layer(getUniqueName(graphicView), new EntityTraitDirector());
        layer.show();
        layer.unlock();
        graphicView.addLayer(layer);
        // A new layer becomes the active one, so the view director is told after the active layer
        // is set.
        graphicView.setActiveLayer(layer);
        viewDirector.notifyActiveViewLayerChanged(graphicView);
        // Now record change for undo-redo
        after(graphicView, 2, "undo-redo-added-layer");
    }

    /**
     * Removes a layer from the graphic view
     *
     * @param graphicView the view from which a layer is removed
     * @param layerToDelete the layer to be removed
     */
    public void removeLayer(GraphicView graphicView, Layer layerToDelete)
    {
        before(graphicView);
        graphicView.removeLayer(layerToDelete);
        // Now record change for undo-redo
        after(graphicView, 1, "undo-redo-deleted-layer");
    }

    /**
     * Merge one layer onto another, and then removes that first layer
     *
     * @param graphicView the view to which the layers belong
     * @param layerToDelete the first layer
     * @param mergeLayer the second layer with which the first is merged
     */
    public void mergeRemoveLayer(GraphicView graphicView, Layer layerToDelete, Layer mergeLayer)
    {
        before(graphicView);
        // The merge must run before the removal, or the first layer's contents would no longer be
        // reachable through the view.
        graphicView.mergeLayer(layerToDelete, mergeLayer);
        graphicView.removeLayer(layerToDelete);
        // Now record change for undo-redo
        after(graphicView, 1, "undo-redo-merged-layers");
    }

    /**
     * Changes the name of a layer
     *
     * @param graphicView the view to which the layer belongs
     * @param layerIndex the layer to be renamed
     * @param newName the new name for the layer
     */
    public void renameLayer(GraphicView graphicView, int layerIndex, String newName)
    {
        Layer layer = graphicView.getLayer(layerIndex);
        // Nothing happens for an index with no layer or an unchanged name, so no empty undo step
        // is recorded.
        if (( layer != null ) && ( !layer.getName().equals(newName) ))
        {
            before(graphicView);
            layer.setName(newName);
            viewDirector.notifyActiveViewLayerChanged(graphicView);
            // Now record change for undo-redo
            after(graphicView, 0, "undo-redo-renamed-layer");
        }
    }

    /**
     * Associates the layer with an object representing a show-hide condition
     *
     * @param graphicView The view to which the layer belongs
     * @param layer The layer to which the show-hide condition is attached
     * @param conditionalUsed the object that represents the condition
     */
    public void setShowHideCondition(GraphicView graphicView, Layer layer, Conditional conditionalUsed)
    {
        before(graphicView);

        // The view is passed with the trait so the condition is attached in the context of this
        // view.
        layer.setTrait(Conditional.class, conditionalUsed, graphicView);
        viewDirector.notifyActiveViewLayerChanged(graphicView);
        // Now record change for undo-redo
        after(graphicView, 0, "undo-redo-add-conditional-to-layer");
    }

    /**
     * Moves the layer "up"
     *
     * @param graphicView the view to which the layer belongs
     * @param layerIndex the layer being moved
     */
    public void moveLayerUp(GraphicView graphicView, int layerIndex)
    {
        before(graphicView);

        graphicView.moveLayerUp(layerIndex);

        // Now record change for undo-redo
        after(graphicView, 0, "undo-redo-moved-layer-up");
    }

    /**
     * Moves the layer "down"
     *
     * @param graphicView the view to which the layer belongs
     * @param layerIndex the layer being moved
     */
    public void moveLayerDown(GraphicView graphicView, int layerIndex)
    {
        before(graphicView);

        graphicView.moveLayerDown(layerIndex);

        // Now record change for undo-redo
        after(graphicView, 0, "undo-redo-moved-layer-down");
    }

    /**
     * Moves a group of controls to a specific layer
     *
     * @param entities list of controls being moved
     * @param layer layer to which the controls are moved
     * @param graphicView the view to which the layer belongs
     */
    public void moveToLayer(List<Control> entities, Layer layer, GraphicView graphicView)
    {
        before(graphicView);
        graphicView.moveControlsToLayer(entities, layer);
        graphicView.setActiveLayer(layer);
        viewDirector.notifyActiveViewLayerChanged(graphicView);
        // Now record change for undo-redo
        after(graphicView, 0, "undo-redo-moved-to-layer");
    }

    /**
     * Marks a layer as the active layer
     *
     * @param graphicView view to which the layer belongs
     * @param layer the layer to be made active
     */
    public void makeActiveLayer(GraphicView graphicView, Layer layer)
    {
        // A null layer is ignored and the active layer stays as it was; this change is not
        // recorded for undo.
        if (layer != null)
        {
            graphicView.setActiveLayer(layer);
            viewDirector.notifyActiveViewLayerChanged(graphicView);
        }
    }


    /**
     * Toggles the indicated layer between visible and invisible
     *
     * @param graphicView view to which the layer belongs
     * @param layerIndex the layer to be made visible or invisible
     */
    public void toggleVisible(GraphicView graphicView, int layerIndex)
    {
        Layer layer = graphicView.getLayer(layerIndex);
        // A missing layer at the index is handled by the null check in the overload, so toggling
        // it does nothing.
        toggleVisible(graphicView, layer);
    }

    /**
     * Toggles the indicated layer between visible and invisible
     *
     * @param graphicView view to which the layer belongs
     * @param layer the layer to be made visible or invisible
     */
    public void toggleVisible(GraphicView graphicView, Layer layer)
    {
        if (layer != null)
        {
            // Visibility and lock toggles are not recorded as undo steps; observers are only
            // notified.
            if (layer.isHidden())
                layer.show();
            else
            {
                // Controls on a layer being hidden leave the selection first, so hidden controls
                // cannot stay selected and be edited.
                graphicView.removeSelection(layer.getControls());  // remove controls from selection if layer is being hidden
                layer.hide();
            }

            modificationObservable.notifyChange(layer.getControls(), graphicView, graphicView, hint);
            // Make active view reflect changes
            viewDirector.notifyActiveViewLayerChanged(graphicView);
        }
    }

    /**
     * Toggles the indicated layer between locked and unlocked
     *
     * @param graphicView view to which the layer belongs
     * @param layerIndex the layer to be locked or unlocked
     */
    public void toggleLock(GraphicView graphicView, int layerIndex)
    {
        Layer layer = graphicView.getLayer(layerIndex);
        toggleLock(graphicView, layer);
    }

    /**
     * Toggles the indicated layer between locked and unlocked
     *
     * @param graphicView view to which the layer belongs
     * @param layer the layer to be locked or unlocked
     */
    public void toggleLock(GraphicView graphicView, Layer layer)
    {
        if (layer != null)
        {
            if (layer.isLocked())
                layer.unlock();
            else
            {
                layer.lock();
                // Controls on a layer being locked also leave the selection, so they cannot be
                // edited while locked.
                graphicView.removeSelection(layer.getControls());  // remove controls from selection if layer is being locked
            }

            modificationObservable.notifyChange(layer.getControls(), graphicView, graphicView, hint);
            // Make active view reflect changes
            viewDirector.notifyActiveViewLayerChanged(graphicView);
        }
    }

    /**
     * Stores the snapshot in the inherited beforeState field, so before() and after() must not
     * interleave across two operations.
     */
    private void before(GraphicView graphicView)
    {
        beforeState = undoRedoTokenActuator.takeSnapshot(graphicView);
    }

    /**
     * Records the undo-redo token from the stored before state and this after state, then resets
     * the token fields for the next operation.
     */
    private void after(GraphicView graphicView, int tokenType, String descriptorKey)
    {
        afterState = undoRedoTokenActuator.takeSnapshot(graphicView);
        undoRedoTokenActuator.actuate(beforeState, afterState, graphicView, hint, tokenType, descriptorKey);
        resetToken();
    }

    /**
     * Counts up from 1 and takes the first free name, so with "X 1" and "X 2" already used the
     * result is "X 3"; a freed lower number is reused.
     */
    private String getUniqueName(GraphicView graphicView)
    {
        String uniqueName;
        int nameIndex = 1;
        do
        {
            uniqueName = defaultLayerName + " " + Integer.toString(nameIndex);
            nameIndex++;
        } while (graphicView.isLayerNameUsed(uniqueName));
        return uniqueName;
    }

}
