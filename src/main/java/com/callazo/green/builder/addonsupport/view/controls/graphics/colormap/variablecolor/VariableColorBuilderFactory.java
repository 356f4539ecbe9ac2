/*
 * Creates a new VariableColorBuilder bound to the given RegionBuilder on each call, so builder
 * state never carries over between regions.
 */
package com.callazo.green.builder.addonsupport.view.controls.graphics.colormap.variablecolor;

import com.callazo.green.builder.addonsupport.view.controls.graphics.colormap.region.RegionBuilder;

public class VariableColorBuilderFactory {

    public VariableColorBuilder create(RegionBuilder regionBuilder) {
        return new VariableColorBuilder(regionBuilder);
    }
}
