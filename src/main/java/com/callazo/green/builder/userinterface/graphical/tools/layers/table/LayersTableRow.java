/*
 * Holds one table row, either a layer or a control; the model adds each layer followed by its
 * controls when those are shown.
 */
package com.callazo.green.builder.userinterface.graphical.tools.layers.table;

import com.callazo.green.builder.foundation.entities.controls.Control;
import com.callazo.green.builder.foundation.view.layer.Layer;

public class LayersTableRow
{
    /**
     * Tells which of layer and control is set; the other stays null.
     */
    private final boolean isLayer;
    private final Layer layer;
    private final Control control;

    public LayersTableRow(Layer layer)
    {
        isLayer = true;
        this.layer = layer;
        control = null;
    }

    public LayersTableRow(Control control)
    {
        isLayer = false;
        this.layer = null;
        this.control = control;
    }

    public boolean isLayer()
    {
        return isLayer;
    }

    public Layer getLayer()
    {
        return layer;
    }

    public Control getControl()
    {
        return control;
    }
}
