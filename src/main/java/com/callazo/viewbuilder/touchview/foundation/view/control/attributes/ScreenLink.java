package com.callazo.viewbuilder.touchview.foundation.view.control.attributes;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

/** Allows us to store the screen that this control links to. */
public interface ScreenLink {

    /**
     * Markers for a link that points at no screen; the ID form is what the copy fixer writes.
     */
    int UNASSIGNED_SCREEN_INDEX = -1;
    String UNASSIGNED_LINK_ID = "--disable_link--";
    String UNASSIGNED_LINK_DISPLAY_TEXT = "<no link>";

    /**
     * Serialized as "linked" and left out when it holds the default value.
     */
    @JsonInclude(JsonInclude.Include.NON_DEFAULT)
    @JsonProperty(value = "linked")
    Boolean isLinkEnabled();

    /*
    ID and index are alternate ways of finding the linked screen.
     */
    String getLinkedScreenId();

    void setLinkedScreenId(String linkedScreenId);

    void updateLinkedScreenIndex(Integer linkedScreenIndex);

    Integer getLinkedScreenIndex();
}
