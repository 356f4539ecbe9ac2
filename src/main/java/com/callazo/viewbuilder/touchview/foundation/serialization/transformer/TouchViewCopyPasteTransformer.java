package com.callazo.viewbuilder.touchview.foundation.serialization.transformer;

import com.callazo.viewbuilder.touchview.foundation.serialization.filter.JsonFilter;
import com.callazo.viewbuilder.touchview.foundation.serialization.support.JacksonUtilityFactory;
import com.callazo.viewbuilder.touchview.foundation.view.TouchViewFactory;
import com.fasterxml.jackson.databind.ser.FilterProvider;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

/**
 * Transforms between java objects and strings holding json for a TouchView, where that json will be stored
 * as string data in a copy-paste buffer.
 *
 */
@Component
@Lazy
public class TouchViewCopyPasteTransformer extends AbstractTouchViewTransformer {

    @Autowired
    public TouchViewCopyPasteTransformer(JacksonUtilityFactory jacksonUtilityFactory, TouchViewFactory touchViewFactory) {
        super(jacksonUtilityFactory, touchViewFactory);
    }

    @Override
    protected FilterProvider jsonFilter() {
        return JsonFilter.FOR_COPY_PASTE_JSON_FILTER;
    }
}
