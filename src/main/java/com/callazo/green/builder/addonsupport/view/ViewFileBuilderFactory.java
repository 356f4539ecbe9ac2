/*
 * Holds one ViewHelperFactory and makes a new ViewFileBuilder for each data inputter. Every
 * builder therefore shares the same helpers and control-reader registry.
 */
package com.callazo.green.builder.addonsupport.view;

import com.callazo.green.builderutils.foundation.serialize.DataInputter;

public class ViewFileBuilderFactory {
    private ViewHelperFactory viewHelperFactory;

    public ViewFileBuilderFactory(ViewHelperFactory viewHelperFactory) {
        this.viewHelperFactory = viewHelperFactory;
    }

    public ViewFileBuilder create(DataInputter dataInputter) {
        return new ViewFileBuilder(dataInputter, viewHelperFactory);
    }
}
