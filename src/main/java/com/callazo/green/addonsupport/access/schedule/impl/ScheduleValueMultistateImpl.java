/*
 * Exposes a schedule value whose raw value is the integer VALUE attribute of its node, or null
 * when the base class finds no node.
 */
package com.callazo.green.addonsupport.access.schedule.impl;

import com.callazo.green.addonsupport.access.impl.Context;
import com.callazo.green.core.data.CoreNode;

import org.jetbrains.annotations.Nullable;

public class ScheduleValueMultistateImpl extends ScheduleValueImpl<Integer> {
    public ScheduleValueMultistateImpl(Context context, ScheduleCategoryImpl<Integer> integerScheduleCategory, CoreNode node) {
        super(context, integerScheduleCategory, node);
    }

    @Override
    public @Nullable Integer getValue() {
        CoreNode myNode = getNode();
        return myNode == null ? null : getNode().getIntAttribute(CoreNode.VALUE);
    }
}
