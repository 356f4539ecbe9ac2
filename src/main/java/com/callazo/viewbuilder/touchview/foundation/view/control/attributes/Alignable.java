/*
 * Lets a control report and change its horizontal alignment: Left, Center or Right.
 */
package com.callazo.viewbuilder.touchview.foundation.view.control.attributes;

public interface Alignable {

    HorizontalAlignment getHorizontalAlignment();

    void setHorizontalAlignment(HorizontalAlignment horizontalAlignment);
}
