/*
 * Wraps a layer for a combo box, which shows each item through toString, here the layer's name;
 * getLayer returns the wrapped layer.
 */
package com.callazo.green.builder.userinterface.graphical.tools.layers;

import com.callazo.green.builder.foundation.view.layer.Layer;

//---------------------------------------------------------------------
class SelectLayerAdapter
{
	private Layer layer;

	public SelectLayerAdapter(Layer layer)
	{
		this.layer = layer;
	}

	@Override
	public String toString()
	{
		return layer.getName();
	}

	public Layer getLayer()
	{
		return layer;
	}
}
