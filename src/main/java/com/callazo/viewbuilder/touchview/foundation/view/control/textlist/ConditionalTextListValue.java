/*
 * Contract for text-list values that also use a conditional key and a style key, with copy
 * narrowed to return this type.
 */
package com.callazo.viewbuilder.touchview.foundation.view.control.textlist;

import com.callazo.viewbuilder.touchview.foundation.view.conditional.ConditionalUser;
import com.callazo.viewbuilder.touchview.foundation.view.control.attributes.StyleUser;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

@JsonTypeInfo(
        use = JsonTypeInfo.Id.MINIMAL_CLASS,
        include = JsonTypeInfo.As.PROPERTY,
        property = "@class"
)
public interface ConditionalTextListValue extends TextListValue, ConditionalUser, StyleUser {
    @Override
    ConditionalTextListValue copy();
}
