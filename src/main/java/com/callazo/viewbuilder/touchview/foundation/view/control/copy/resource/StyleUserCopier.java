/*
 * Rebinds a style user to a style in the target view during paste. Copy is inherited and does
 * nothing. The user is changed in place, so after paste its key refers to the target view.
 */
package com.callazo.viewbuilder.touchview.foundation.view.control.copy.resource;

import com.callazo.viewbuilder.touchview.foundation.view.TouchView;
import com.callazo.viewbuilder.touchview.foundation.view.TouchViewAdapter;
import com.callazo.viewbuilder.touchview.foundation.view.clipboard.TouchViewClipboard;
import com.callazo.viewbuilder.touchview.foundation.view.control.attributes.StyleUser;
import com.callazo.viewbuilder.touchview.foundation.view.style.Style;
import com.callazo.viewbuilder.touchview.foundation.view.style.StyleKey;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;

public class StyleUserCopier extends BaseResourceCopier {
    private StyleUser styleUser;

    public StyleUserCopier(StyleUser styleUser) {
        this.styleUser = styleUser;
    }

    @Override
    public void paste(TouchView fromTouchView, TouchViewAdapter intoView, TouchViewClipboard clipboard) {
        // Read by the key the user holds from the source view, before that key is replaced below.
        Style style = fromTouchView.retrieveStyle(styleUser.getStyleKey());
        // The target receives a style built from four attributes of the source style: font size
        // type, color, horizontal alignment and vertical alignment. Whether the style is new or
        // reused is decided by addStyle.
        StyleKey newKey = intoView.addStyle(style.getFontSizeType(), style.getColor(), style.getHorizontalAlignment(), style.getVerticalAlignment());
        styleUser.setStyleKey(newKey);
    }

    @Override
    public boolean equals(Object that) {
        // Equal when the wrapped style users are equal.
        if (that instanceof StyleUserCopier) {
            StyleUserCopier other = (StyleUserCopier)that;

            EqualsBuilder builder = new EqualsBuilder();
            builder.append(styleUser, other.styleUser);
            return builder.isEquals();
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        HashCodeBuilder builder = new HashCodeBuilder();
        builder.append(styleUser);
        return builder.toHashCode();
    }

    @Override
    public String toString() {
        return ToStringBuilder.reflectionToString(this);
    }
}
