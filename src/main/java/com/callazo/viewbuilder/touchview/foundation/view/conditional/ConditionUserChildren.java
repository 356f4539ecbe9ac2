package com.callazo.viewbuilder.touchview.foundation.view.conditional;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.Collection;

/**
 * Implemented by resource user that has children that uses conditionals.
 */
public interface ConditionUserChildren {
    /**
     * Gets this resource user's children resource users that use conditionals.
     */
    @JsonIgnore
    Collection<ConditionalUser> getConditionalUserChildren();
}
