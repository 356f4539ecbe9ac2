/*
 * Lists the three horizontal positions that a control's content can align to.
 */
package com.callazo.viewbuilder.touchview.foundation.view.control.attributes;

public enum HorizontalAlignment {

    Left,
    Center,
    Right
}
