/*
 * Moves selected controls from each layer of a layered source view into a graphic destination
 * view, one layer at a time. For each source layer, merge cuts the layer down to the controls
 * listed in entitiesToMerge and takes those controls out of the destination's active layer. It
 * then either adds the cut-down layer itself to the destination or, if the destination has a layer
 * of the same name, moves its controls and missing traits into that layer. Source layers are
 * changed in place, so running merge modifies the source view.
 */
package com.callazo.green.builder.foundation.view.merge;

import com.callazo.green.builder.foundation.entities.Entity;
import com.callazo.green.builder.foundation.entities.controls.Control;
import com.callazo.green.builder.foundation.entities.traits.Trait;
import com.callazo.green.builder.foundation.view.GraphicView;
import com.callazo.green.builder.foundation.view.LayeredView;
import com.callazo.green.builder.foundation.view.layer.Layer;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

public class LayerMerger {
    private final LayeredView sourceView;
    private final GraphicView destinationView;
    private final List<? extends Entity> entitiesToMerge;

    public LayerMerger(LayeredView sourceView, GraphicView destinationView, List<? extends Entity> entitiesToMerge) {
        this.sourceView = sourceView;
        this.destinationView = destinationView;
        this.entitiesToMerge = entitiesToMerge;
    }

    public void merge() {
        for(Layer layer: sourceView.getLayers()) {
            mergeLayer(layer);
        }
    }

    private void mergeLayer(Layer layer) {
        List<Control> controlsToKeep = new ArrayList<>();
        // Iterates over a copy because layer.remove changes the layer's own control list during
        // the loop; with controls A, B and C and only A and C listed, B is removed and A and C are
        // kept.
        for (Control control : new ArrayList<>(layer.getControls())) {
            if (entitiesToMerge.contains(control)) {
                controlsToKeep.add(control);
            } else {
                layer.remove(control);
            }
        }
        // A layer with nothing to keep stays in the source, emptied, and is never added to the
        // destination.
        if (controlsToKeep.isEmpty()) {
            // Layer is empty; ignore it
            return;
        }
        // The kept controls come out of the destination's active layer first, so they do not end
        // up both there and in the merged layer.
        removeFromActiveLayer(controlsToKeep);
        addLayerToDestination(layer);
    }

    private void removeFromActiveLayer(List<Control> controlsToKeep) {
        Layer activeLayer = destinationView.getActiveLayer();
        for (Control control : controlsToKeep) {
            activeLayer.remove(control);
        }
    }

    private void addLayerToDestination(Layer sourceLayer) {
        // Name matching ignores case, so a source layer "Background" joins an existing
        // "background" layer.
        Optional<Layer> optionalDestinationLayer = getDestinationLayer(sourceLayer.getName());

        if (!optionalDestinationLayer.isPresent()) {
            // With no match, the source Layer object itself becomes a destination layer rather
            // than a copy of it.
            destinationView.addLayer(sourceLayer);
            return;
        }

        Layer destinationLayer = optionalDestinationLayer.get();

        for (Control control : sourceLayer.getControls()) {
            destinationLayer.add(control);
        }

        copyTraits(sourceLayer, destinationLayer);
    }

    private Optional<Layer> getDestinationLayer(String name) {
        for (Layer layer : destinationView.getLayers()) {
            if (layer.getName().equalsIgnoreCase(name)) {
                return Optional.of(layer);
            }
        }
        return Optional.empty();
    }

    private void copyTraits(Layer sourceLayer, Layer destinationLayer) {
        for (Trait trait : sourceLayer.getAssignedTraits()) {
            // Traits are keyed by class, so a trait the destination layer already has for that
            // class is kept and the source one is skipped.
            Trait destinationTrait = destinationLayer.getTrait(trait.getClass());
            if (destinationTrait == null) {
                destinationLayer.setTrait(trait.getClass(), trait, destinationView);
            }
        }
    }
}
