/*
 * Lists the three vertical positions that content can align to, from top to bottom.
 */
package com.callazo.viewbuilder.touchview.foundation.view.control.attributes;

public enum VerticalAlignment {

    Top,
    Center,
    Bottom
}
