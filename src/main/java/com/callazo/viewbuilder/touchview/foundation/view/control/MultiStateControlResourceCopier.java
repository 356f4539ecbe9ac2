/*
 * Pastes the resources referenced by a multi-state control's custom states. paste walks a snapshot
 * of the control's custom states and hands each state's own copier the same source view, target
 * adapter and clipboard. Equality and hash code depend only on the wrapped control, so copiers
 * built for equal controls compare equal and hash alike.
 */
package com.callazo.viewbuilder.touchview.foundation.view.control;

import com.callazo.viewbuilder.touchview.foundation.view.TouchView;
import com.callazo.viewbuilder.touchview.foundation.view.TouchViewAdapter;
import com.callazo.viewbuilder.touchview.foundation.view.clipboard.TouchViewClipboard;
import com.callazo.viewbuilder.touchview.foundation.view.control.copy.resource.BaseResourceCopier;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;

public class MultiStateControlResourceCopier extends BaseResourceCopier {

    private MultiStateControlBase multiStateControl;

    public MultiStateControlResourceCopier(MultiStateControlBase multiStateControl) {
        this.multiStateControl = multiStateControl;
    }

    @Override
    public void paste(TouchView fromTouchView, TouchViewAdapter intoView, TouchViewClipboard clipboard) {
        // Each custom state supplies a LanguageValueUserCopier, so this loop copies the language
        // value behind every state's display text.
        for (MultiStateCustomDefinedState customState: multiStateControl.getCustomStates()) {
            customState.fetchResourceCopier().paste(fromTouchView, intoView, clipboard);
        }
    }

    @Override
    public boolean equals(final Object that) {
        if (that instanceof MultiStateControlResourceCopier other) {
            EqualsBuilder builder = new EqualsBuilder();
            builder.append(this.multiStateControl, other.multiStateControl);
            return builder.isEquals();
        }
        return false;
    }

    @Override
    public int hashCode() {
        HashCodeBuilder builder = new HashCodeBuilder();
        builder.append(this.multiStateControl);
        return builder.toHashCode();
    }

    @Override
    public String toString() {
        return ToStringBuilder.reflectionToString(this);
    }
}
