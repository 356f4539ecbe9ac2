package com.callazo.green.builder.foundation.view.specialized;

import com.callazo.green.builder.foundation.entities.controls.ControlFactory;

/**
 * This interface is to be implemented by views that require initialization
 * before they are displayed to be used for authoring.
 */
public interface InitForAuthoring {
    /**
     * Called once before the view is shown for authoring; the factory supplies any controls the
     * view needs to create.
     */
    void initForAuthoring(ControlFactory factory);
}
