/*
 * Receives a notice when a layered view changes its active layer.
 */
package com.callazo.green.builder.foundation.view.layer;

import com.callazo.green.builder.foundation.view.LayeredView;

public interface ViewLayerObserver
    {
    public void activeLayerChanged(LayeredView view);
    }
