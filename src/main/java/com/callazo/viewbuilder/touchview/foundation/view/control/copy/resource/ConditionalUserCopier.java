/*
 * Rebinds a conditional user to a copy of its conditional in the target view during paste. The
 * copy phase is inherited and does nothing. The wrapped user is changed in place, so after paste
 * it holds the target view's key instead of the source's.
 */
package com.callazo.viewbuilder.touchview.foundation.view.control.copy.resource;

import com.callazo.viewbuilder.touchview.foundation.view.TouchView;
import com.callazo.viewbuilder.touchview.foundation.view.TouchViewAdapter;
import com.callazo.viewbuilder.touchview.foundation.view.clipboard.TouchViewClipboard;
import com.callazo.viewbuilder.touchview.foundation.view.conditional.Conditional;
import com.callazo.viewbuilder.touchview.foundation.view.conditional.ConditionalKey;
import com.callazo.viewbuilder.touchview.foundation.view.conditional.ConditionalUser;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;

public class ConditionalUserCopier extends BaseResourceCopier {
    private ConditionalUser conditionalUser;

    public ConditionalUserCopier(ConditionalUser conditionalUser) {
        this.conditionalUser = conditionalUser;
    }

    @Override
    public void paste(TouchView fromTouchView, TouchViewAdapter intoView, TouchViewClipboard clipboard) {
        // The lookup uses the key the user still holds from the source view. It must therefore run
        // before that key is rewritten below.
        Conditional conditional = fromTouchView.retrieveConditional(conditionalUser.getConditionalKey());
        // When the source has no conditional under that key, nothing is added and the user keeps
        // its old key.
        if (conditional != null) {
            ConditionalKey key = intoView.getTouchView().addConditional(conditional);
            conditionalUser.setConditionalKey(key);
        }
    }

    @Override
    public boolean equals(Object that) {
        // Equal when the wrapped users are equal by their own equals.
        if (that instanceof ConditionalUserCopier) {
            ConditionalUserCopier other = (ConditionalUserCopier) that;

            EqualsBuilder builder = new EqualsBuilder();
            builder.append(conditionalUser, other.conditionalUser);
            return builder.isEquals();
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        HashCodeBuilder builder = new HashCodeBuilder();
        builder.append(conditionalUser);
        return builder.toHashCode();
    }

    @Override
    public String toString() {
        return ToStringBuilder.reflectionToString(this);
    }
}
