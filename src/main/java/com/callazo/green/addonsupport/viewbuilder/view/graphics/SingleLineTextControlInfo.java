package com.callazo.green.addonsupport.viewbuilder.view.graphics;

import com.callazo.green.addonsupport.viewbuilder.view.ControlInfo;

/**
 * Information about a single-line text control in a view.
 */
public interface SingleLineTextControlInfo extends ControlInfo {
    /**
     * The path to the node specified for this control in a view.
     */
    String getMicroblockPath();

    /**
     * The property of the node specified by {@link #getMicroblockPath()} that should be examined to get the value to
     * be displayed by this control.
     */
    String getProperty();

    /**
     * If true, then users can edit the value to be displayed, otherwise, user can only see the value.
     */
    boolean isEditable();
}
