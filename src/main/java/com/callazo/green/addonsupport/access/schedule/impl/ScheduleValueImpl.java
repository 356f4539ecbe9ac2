package com.callazo.green.addonsupport.access.schedule.impl;

import com.callazo.green.addonsupport.access.impl.Context;
import com.callazo.green.addonsupport.access.schedule.ScheduleCategory;
import com.callazo.green.addonsupport.access.schedule.ScheduleValue;
import com.callazo.green.addonsupport.access.value.InvalidValueException;
import com.callazo.green.addonsupport.access.value.Validator;
import com.callazo.green.core.data.CoreNode;

import java.util.Locale;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * This class implements all the common methods required for <code>ScheduleValue</code>. The only method left for the
 * concrete sub-classes to implement is {@link #getValue()}.
 * As this is a generic class subclasses must indicate the value type for {@link ScheduleValue#getValue()}
 * (ie. <code>ScheduleValueImpl<Float></code>).
 */
public abstract class ScheduleValueImpl<T> implements ScheduleValue<T> {
    @NotNull
    private Context context;

    @NotNull
    private ScheduleCategoryImpl<T> category; // this is as defined by generic type!

    @Nullable
    private CoreNode node;

    public ScheduleValueImpl(@NotNull Context context, @NotNull ScheduleCategoryImpl<T> category, @Nullable CoreNode node) {
        this.context = context;
        this.category = category;
        this.node = node;
    }

    protected ScheduleValueImpl() {
        // only here so if subclasses need it, there is a default constructor
    }

    @Nullable
    public CoreNode getNode() {
        // The stored node is replaced by whatever ensureReadAndConvert returns, so later equals,
        // hashCode and dbid comparisons see the converted node.
        node = context.ensureReadAndConvert(node);
        return node;
    }

    @NotNull
    public ScheduleCategory<T> getCategory() {
        return category;
    }

    @NotNull
    public String getDescription() {
        CoreNode n = getNode();
        return n != null ? n.getDisplayName() : "";
    }

    @NotNull
    public String getDescription(@NotNull Locale locale) {
        CoreNode n = getNode();
        return n != null ? n.getDisplayName(locale) : "";
    }

    @NotNull
    public String getValueAsString() throws InvalidValueException {
        CoreNode n = getNode();
        return n != null ? n.getValueString() : "";
    }

    public Validator getValidator() {
        return null;
    }

    public boolean isWritable() {
        return false;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ScheduleValueImpl)) return false;

        ScheduleValueImpl that = (ScheduleValueImpl) o;

        // Two values are equal when both have no node or both nodes share a dbid; the category is
        // not compared.
        return node != null ? that.node != null && node.getDbid() == that.node.getDbid() : that.node == null;

    }

    /**
     * Orders values by node dbid, with a missing node sorting before any present node.
     */
    public int compareValueDbids(ScheduleValueImpl<T> o) {
        if (node == null) {
            return o.node == null ? 0 : -1;
        }
        if (o.node == null) {
            return 1;
        }
        long myDbid = node.getDbid();
        long otherDbid = o.node.getDbid();
        // Compares explicitly rather than subtracting, since the difference of two long dbids
        // could overflow an int result.
        return myDbid < otherDbid ? -1 : myDbid == otherDbid ? 0 : 1;
    }

    @Override
    public int hashCode() {
        // Any two values equal by dbid must also give equal node hash codes for this to agree with
        // equals.
        return node != null ? node.hashCode() : 0;
    }
}
