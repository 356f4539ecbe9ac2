package com.callazo.viewbuilder.touchview.foundation.view.control.attributes;

import java.util.List;

/**
 * Provides style users who are related to the control.
 */
public interface StyleUsersParent {
    /**
     * Lists the style users belonging to this control.
     */
    List<StyleUser> fetchStyleUsers();
}
