/*
 * Creates schedule templates of each supported form, either new ones bound to a priority or ones
 * wrapping existing core schedule nodes. Each create method first asks validate whether the
 * priority's template bitmask allows the requested form. It then casts the priority to
 * SchedulePriorityImpl to build the implementation. createFromNode instead picks the
 * implementation class from the node's type code and hands it the context and the owning schedule.
 * The factory keeps no state, so every instance behaves the same.
 */
package com.callazo.green.addonsupport.access.schedule.impl;

import com.callazo.green.addonsupport.access.impl.Context;
import com.callazo.green.addonsupport.access.schedule.SchedulePriority;
import com.callazo.green.addonsupport.access.schedule.ScheduleTemplate;
import com.callazo.green.addonsupport.access.schedule.ScheduleTemplateFactory;
import com.callazo.green.addonsupport.access.schedule.template.Continuous;
import com.callazo.green.addonsupport.access.schedule.template.Dated;
import com.callazo.green.addonsupport.access.schedule.template.DatedList;
import com.callazo.green.addonsupport.access.schedule.template.DatedRange;
import com.callazo.green.addonsupport.access.schedule.template.DatedWeekly;
import com.callazo.green.addonsupport.access.schedule.template.Weekly;
import com.callazo.green.addonsupport.access.schedule.template.Wildcard;
import com.callazo.green.addonsupport.access.schedule.template.impl.ContinuousImpl;
import com.callazo.green.addonsupport.access.schedule.template.impl.DatedImpl;
import com.callazo.green.addonsupport.access.schedule.template.impl.DatedListImpl;
import com.callazo.green.addonsupport.access.schedule.template.impl.DatedRangeImpl;
import com.callazo.green.addonsupport.access.schedule.template.impl.DatedWeeklyImpl;
import com.callazo.green.addonsupport.access.schedule.template.impl.WeeklyImpl;
import com.callazo.green.addonsupport.access.schedule.template.impl.WildcardImpl;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreScheduleNode;
import com.callazo.green.core.data.NodeType;

import org.jetbrains.annotations.NotNull;

public class ScheduleTemplateFactoryImpl implements ScheduleTemplateFactory {
    @NotNull
    public <T> Continuous<T> createContinuous(SchedulePriority<T> priority) throws IllegalArgumentException {
        validate(priority, Continuous.class);
        return new ContinuousImpl<T>((SchedulePriorityImpl<T>) priority);
    }

    @NotNull
    public <T> Dated<T> createDated(SchedulePriority<T> priority) throws IllegalArgumentException {
        validate(priority, Dated.class);
        return new DatedImpl<T>((SchedulePriorityImpl<T>) priority);
    }

    @NotNull
    public <T> DatedWeekly<T> createDatedWeekly(SchedulePriority<T> priority) throws IllegalArgumentException {
        validate(priority, DatedWeekly.class);
        return new DatedWeeklyImpl<T>((SchedulePriorityImpl<T>) priority);
    }

    @NotNull
    public <T> DatedList<T> createDatedList(SchedulePriority<T> priority) throws IllegalArgumentException {
        validate(priority, DatedList.class);
        return new DatedListImpl<T>((SchedulePriorityImpl<T>) priority);
    }

    @NotNull
    public <T> DatedRange<T> createDatedRange(SchedulePriority<T> priority) throws IllegalArgumentException {
        validate(priority, DatedRange.class);
        return new DatedRangeImpl<T>((SchedulePriorityImpl<T>) priority);
    }

    @NotNull
    public <T> Weekly<T> createWeekly(SchedulePriority<T> priority) throws IllegalArgumentException {
        validate(priority, Weekly.class);
        return new WeeklyImpl<T>((SchedulePriorityImpl<T>) priority);
    }

    @NotNull
    public <T> Wildcard<T> createWildcard(SchedulePriority<T> priority) throws IllegalArgumentException {
        validate(priority, Wildcard.class);
        return new WildcardImpl<T>((SchedulePriorityImpl<T>) priority);
    }

    /**
     * Throws IllegalArgumentException naming the form, the category reference name, and the
     * priority's description and index. Because the message is built with a cast, a failing
     * priority must also be a SchedulePriorityImpl.
     */
    private void validate(SchedulePriority priority, Class<? extends ScheduleTemplate> templateClass) throws IllegalArgumentException {
        if ( !priority.supportsTemplate(templateClass) ) {
            throw new IllegalArgumentException(templateClass.getSimpleName() + " form templates are not supported for schedule category \"" + (((SchedulePriorityImpl) priority).getCategory().getReferenceName()) + "\" at priority \"" + priority.getDescription() + "\" (index " + priority.getIndex() +")");
        }
    }
    
    // the case values are core node type codes
    public static final <T> ScheduleTemplateImpl<T> createFromNode(@NotNull  Context context, @NotNull ScheduleImpl<T> schedule, @NotNull CoreNode node) {
        // Each listed type code maps to exactly one template implementation. Every branch casts
        // the node to CoreScheduleNode, so a node with a listed code that is not a
        // CoreScheduleNode raises ClassCastException.
        switch ( node.getNodeType() ) {
            case 50:
                return new ContinuousImpl<T>(context, schedule, (CoreScheduleNode) node);

            case 21:
                return new DatedImpl<T>(context, schedule, (CoreScheduleNode) node);

            case 22:
                return new DatedRangeImpl<T>(context, schedule, (CoreScheduleNode) node);

            case 24:
                return new DatedListImpl<T>(context, schedule, (CoreScheduleNode) node);

            case 51:
                return new DatedWeeklyImpl<T>(context, schedule, (CoreScheduleNode) node);

            case 20:
                return new WeeklyImpl<T>(context, schedule, (CoreScheduleNode) node);

            case 25:
                return new WildcardImpl<T>(context, schedule, (CoreScheduleNode) node);

            default:
                // Any other code is rejected, and the message uses the type's readable name from
                // NodeType.toString.
                throw new IllegalArgumentException(NodeType.toString(node.getNodeType()) + " is not a valid type for a schedule");
        }
    }
}
