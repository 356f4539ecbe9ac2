/*
 * Pastes the resources of a text list control by calling the copier of its default value and then
 * the copier of each conditional value. Only paste is overridden, so copy is inherited and adds
 * nothing to the image map. Every delegate receives the same source view, target view and
 * clipboard.
 */
package com.callazo.viewbuilder.touchview.foundation.view.control.copy.resource;

import com.callazo.viewbuilder.touchview.foundation.view.TouchView;
import com.callazo.viewbuilder.touchview.foundation.view.TouchViewAdapter;
import com.callazo.viewbuilder.touchview.foundation.view.clipboard.TouchViewClipboard;
import com.callazo.viewbuilder.touchview.foundation.view.control.textlist.ConditionalTextListValue;
import com.callazo.viewbuilder.touchview.foundation.view.control.textlist.TextListControlBase;
import com.callazo.viewbuilder.touchview.foundation.view.control.textlist.TextListValue;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;

public class TextListControlCopier extends BaseResourceCopier {
    private TextListControlBase textListControl;

    public TextListControlCopier(TextListControlBase textListControl) {
        this.textListControl = textListControl;
    }

    @Override
    public void paste(TouchView fromTouchView, TouchViewAdapter intoView, TouchViewClipboard clipboard) {
        // The default value is pasted first. If it is null, the next line throws
        // NullPointerException before any conditional value is pasted.
        TextListValue defaultTextListValue = textListControl.getDefaultValue();
        defaultTextListValue.fetchResourceCopier().paste(fromTouchView, intoView, clipboard);

        // Conditional values follow in the order getConditionalValues returns them.
        for (ConditionalTextListValue value : textListControl.getConditionalValues()) {
            value.fetchResourceCopier().paste(fromTouchView, intoView, clipboard);
        }
    }

    @Override
    public boolean equals(Object that) {
        // Equal when the wrapped text list controls are equal.
        if (that instanceof TextListControlCopier) {
            TextListControlCopier other = (TextListControlCopier) that;

            EqualsBuilder builder = new EqualsBuilder();
            builder.append(textListControl, other.textListControl);
            return builder.isEquals();
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        HashCodeBuilder builder = new HashCodeBuilder();
        builder.append(textListControl);
        return builder.toHashCode();
    }

    @Override
    public String toString() {
        return ToStringBuilder.reflectionToString(this);
    }
}
