/*
 * Declares the layer operations of a view: an ordered layer list addressed by index, a single
 * active layer, merging, moving up or down, name-uniqueness checks, and finding which layer holds
 * a control and whether that layer is locked or active.
 */
package com.callazo.green.builder.foundation.view;

import com.callazo.green.builder.foundation.entities.controls.Control;
import com.callazo.green.builder.foundation.view.layer.Layer;

import java.util.List;

public interface LayeredView
{
	public List<Layer> getLayers();
	public void setLayers(List<Layer> layers);
	public Layer getLayer(int index);
	public void addLayer(Layer layer);
	public void removeLayer(Layer layer);
	public void mergeLayer(Layer sourceLayer, Layer destinationLayer);
	public void moveLayerUp(int index);
    public void moveLayerDown(int index);
    public void setActiveLayer(Layer layer);
    public Layer getActiveLayer();
    public boolean isActiveLayer(Layer layer);
	public boolean isLayerNameUsed(String layerName);
	public boolean isLayerNameUsed(String layerName, Layer layer);
	public void moveControlsToLayer(List<Control>controls, Layer layer);
	public Layer findLayerContaining(Control control);
	public boolean isControlLayerLocked(Control control);
	public boolean isControlLayerActive(Control control);
}
