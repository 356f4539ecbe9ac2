/*
 * Boolean schedule value that reads its result from the core node's boolean form and gives null
 * when the value has no node. Construction is passed unchanged to ScheduleValueImpl.
 */
package com.callazo.green.addonsupport.access.schedule.impl;

import com.callazo.green.addonsupport.access.impl.Context;
import com.callazo.green.core.data.CoreNode;

import org.jetbrains.annotations.Nullable;

public class ScheduleValueBooleanImpl extends ScheduleValueImpl<Boolean>  {
    public ScheduleValueBooleanImpl(Context context, ScheduleCategoryImpl<Boolean> booleanScheduleCategory, CoreNode node) {
        super(context, booleanScheduleCategory, node);
    }

    @Nullable
    public Boolean getValue() {
        CoreNode myNode = getNode();
        return myNode == null ? null : myNode.asBoolean().getValue(false);
    }
}
