/*
 * Lets a control be flagged as hidden or shown.
 */
package com.callazo.viewbuilder.touchview.foundation.view.control.attributes;

public interface Hideable {

    boolean isHidden();

    void setHidden(boolean hidden);
}
