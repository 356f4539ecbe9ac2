/*
 * Stores a link as a screen ID and the screen index last resolved for it; both start as the
 * unassigned constants from ScreenLink. The ID is set directly, while the index changes only
 * through updateLinkedScreenIndex, which stores the unassigned index in place of null. Equality
 * and hash cover both fields, so two links to the same ID with different resolved indices are not
 * equal.
 */
package com.callazo.viewbuilder.touchview.foundation.view.control.attributes;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.Objects;

/**
 * The screen link that link controls delegate to: the linked screen's ID and index. A link is
 * enabled when it names a screen other than the unassigned marker.
 */
public class ScreenLinkImpl implements ScreenLink
{
    private String linkedScreenId = UNASSIGNED_LINK_ID;
    private Integer linkedScreenIndex = UNASSIGNED_SCREEN_INDEX;

    public ScreenLinkImpl()
    {
    }

    public ScreenLinkImpl(String linkedScreenId)
    {
        this.linkedScreenId = linkedScreenId;
    }

    @Override
    @JsonIgnore
    public Boolean isLinkEnabled()
    {
        // Null, empty and the unassigned marker all mean no link; any other string counts as
        // enabled, whether or not a screen has that ID. @JsonIgnore keeps this derived flag out of
        // the serialized form.
        return linkedScreenId != null && !linkedScreenId.isEmpty() && !UNASSIGNED_LINK_ID.equals(linkedScreenId);
    }

    @Override
    public String getLinkedScreenId()
    {
        return linkedScreenId;
    }

    @Override
    public void setLinkedScreenId(String linkedScreenId)
    {
        this.linkedScreenId = linkedScreenId;
    }

    @Override
    public void updateLinkedScreenIndex(Integer linkedScreenIndex)
    {
        this.linkedScreenIndex = linkedScreenIndex == null ? UNASSIGNED_SCREEN_INDEX : linkedScreenIndex;
    }

    @Override
    public Integer getLinkedScreenIndex()
    {
        return linkedScreenIndex;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (!(obj instanceof ScreenLinkImpl))
            return false;
        ScreenLinkImpl other = (ScreenLinkImpl) obj;
        return Objects.equals(linkedScreenId, other.linkedScreenId) && Objects.equals(linkedScreenIndex, other.linkedScreenIndex);
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(linkedScreenId, linkedScreenIndex);
    }
}
