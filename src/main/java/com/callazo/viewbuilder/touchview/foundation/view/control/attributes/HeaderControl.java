package com.callazo.viewbuilder.touchview.foundation.view.control.attributes;

/**
 * This is used to identify if this control is a header control class.
 */
public interface HeaderControl {
}
