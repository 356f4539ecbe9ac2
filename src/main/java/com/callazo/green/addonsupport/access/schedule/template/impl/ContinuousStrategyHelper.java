/*
 * Static helpers for a continuous schedule node: bounds are converted between CJ content types and
 * SimpleDate or SimpleTime, and the value is kept as the DEFINITION attribute of the first
 * transition node. getScheduleValueAt and getNextTransition combine the bounds into Calendars,
 * giving the value node inside the range and null outside it. When stored date or time content
 * can't be read, the CJDataValueException is rethrown as CoreIntegrityException.
 */
package com.callazo.green.addonsupport.access.schedule.template.impl;

import com.callazo.green.addonsupport.access.schedule.ScheduleValue;
import com.callazo.green.addonsupport.access.schedule.impl.ScheduleValueImpl;
import com.callazo.green.addonsupport.access.schedule.impl.ScheduleViewPeriodImpl;
import com.callazo.green.addonsupport.bacnet.data.datetime.SimpleDate;
import com.callazo.green.addonsupport.bacnet.data.datetime.SimpleTime;
import com.callazo.green.addonsupport.bacnet.impl.data.datetime.DateUtil;
import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.CJDateContent;
import com.callazo.green.common.CJTimeContent;
import com.callazo.green.core.data.CoreIntegrityException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.CoreScheduleContNode;

import java.util.Calendar;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class ContinuousStrategyHelper {
    private ContinuousStrategyHelper() {
    }

    /**
     * Both ends are inclusive: with a range from 08:00 to 17:00 on one day, a query at 17:00 is
     * not after end and returns the value node, while 17:01 returns null.
     */
    public static CoreNode getScheduleValueAt(CoreScheduleContNode node, CJDateContent date, CJTimeContent time) {
        Calendar start = DateUtil.toCalendar(getStartDate(node), getStartTime(node));
        Calendar end = DateUtil.toCalendar(getEndDate(node), getEndTime(node));
        Calendar datetime = DateUtil.toCalendar(DateUtil.toSimpleDate(date), DateUtil.toSimpleTime(time));
        if (datetime.before(start) || datetime.after(end))
            return null;
        return getValueNode(node);
    }

    /**
     * Moves from to the next boundary and returns the value in effect over the span it crossed, or
     * null when that span lies outside the range. With the range 08:00 to 17:00, going forward
     * from 12:00 sets from to 17:00 and returns the value; going forward from 07:00 sets it to
     * 08:00 and returns null.
     */
    public static CoreNode getNextTransition(CoreScheduleContNode node, boolean forward, Calendar from) {
        Calendar start = DateUtil.toCalendar(getStartDate(node), getStartTime(node));
        Calendar end = DateUtil.toCalendar(getEndDate(node), getEndTime(node));
        // Going backward from exactly the start crosses only time before the range, so it jumps to
        // startOfTime with null; likewise, going forward from exactly the end jumps to endOfTime.
        if (from.before(start) || (!forward && from.equals(start))) {
            from.setTimeInMillis(forward ? start.getTimeInMillis() : ScheduleViewPeriodImpl.startOfTime.getTimeInMillis());
            return null;
        }
        if (from.after(end) || (forward && from.equals(end))) {
            from.setTimeInMillis(forward ? ScheduleViewPeriodImpl.endOfTime.getTimeInMillis() : end.getTimeInMillis());
            return null;
        }
        from.setTimeInMillis(forward? end.getTimeInMillis() : start.getTimeInMillis());
        return getValueNode(node);
    }

    @NotNull
    public static SimpleTime getStartTime(@NotNull CoreScheduleContNode node) {
        try {
            CJTimeContent cjTime = node.getStartTime();
            return DateUtil.toSimpleTime(cjTime);
        } catch (CJDataValueException e) {
            throw new CoreIntegrityException("Error getting start time from schedule", e);
        }
    }

    @NotNull
    public static SimpleTime getEndTime(@NotNull CoreScheduleContNode node) {
        try {
            CJTimeContent cjTime = node.getEndTime();
            return DateUtil.toSimpleTime(cjTime);
        } catch (CJDataValueException e) {
            throw new CoreIntegrityException("Error getting end time from schedule", e);
        }
    }

    /**
     * Writes the converted time straight to the node; no check against the end time or the dates
     * is made.
     */
    public static void setStartTime(@NotNull CoreScheduleContNode node, @NotNull SimpleTime time) {
        CJTimeContent cjTime = DateUtil.toCJTimeContent(time);
        node.setStartTime(cjTime);
    }

    public static void setEndTime(@NotNull CoreScheduleContNode node, @NotNull SimpleTime time) {
        CJTimeContent cjTime = DateUtil.toCJTimeContent(time);
        node.setEndTime(cjTime);
    }

    @NotNull
    public static SimpleDate getStartDate(@NotNull CoreScheduleContNode node) {
        try {
            CJDateContent cjDate = node.getStartDate();
            return DateUtil.toSimpleDate(cjDate);
        } catch (CJDataValueException e) {
            throw new CoreIntegrityException("Error getting start date from schedule", e);
        }
    }

    @NotNull
    public static SimpleDate getEndDate(@NotNull CoreScheduleContNode node) {
        try {
            CJDateContent cjDate = node.getEndDate();
            return DateUtil.toSimpleDate(cjDate);
        } catch (CJDataValueException e) {
            throw new CoreIntegrityException("Error getting end date from schedule", e);
        }
    }

    public static void setStartDate(@NotNull CoreScheduleContNode node, @NotNull SimpleDate date) {
        CJDateContent cjDate = DateUtil.toCJDateContent(date);
        node.setStartDate(cjDate);
    }

    public static void setEndDate(@NotNull CoreScheduleContNode node, @NotNull SimpleDate date) {
        CJDateContent cjDate = DateUtil.toCJDateContent(date);
        node.setEndDate(cjDate);
    }

    /**
     * Only transition 0 is read, so an empty transition list makes get(0) throw
     * IndexOutOfBoundsException. A missing DEFINITION, or a CoreNotFoundException while reading
     * it, yields null.
     */
    public static CoreNode getValueNode(CoreScheduleContNode node) {
        CoreNode valueNode = null;
        List<CoreNode> trans = node.getTransitionNodes();
        CoreNode tNode = trans.get(0);
        try {
            if (tNode.hasAttribute(CoreNode.DEFINITION))
                valueNode = tNode.getCoreNodeAttribute(CoreNode.DEFINITION);
        } catch (CoreNotFoundException e) {
            //ignore
        }
        return valueNode;
    }

    /**
     * Overwrites DEFINITION on the first transition only; newValue must be a ScheduleValueImpl, or
     * the cast throws ClassCastException.
     */
    public static <T> void setValue(CoreScheduleContNode node, @NotNull ScheduleValue<T> newValue) {
        CoreNode valueNode = ((ScheduleValueImpl)newValue).getNode();
        List<CoreNode> trans = node.getTransitionNodes();
        CoreNode tNode = trans.get(0);
        tNode.setCoreNodeAttribute(CoreNode.DEFINITION, valueNode);
    }
}
