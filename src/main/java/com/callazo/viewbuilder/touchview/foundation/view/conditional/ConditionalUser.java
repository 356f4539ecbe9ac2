/*
 * Resource user that holds a conditional key and reports through fetchUsingConditional whether it
 * uses one.
 */
package com.callazo.viewbuilder.touchview.foundation.view.conditional;

import com.callazo.viewbuilder.touchview.foundation.view.ResourceUser;

public interface ConditionalUser extends ResourceUser
{
    void setConditionalKey(ConditionalKey conditionalKey);
    ConditionalKey getConditionalKey();
    boolean fetchUsingConditional();
}
