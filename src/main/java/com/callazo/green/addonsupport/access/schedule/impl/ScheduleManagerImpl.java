/*
 * Gives add-on code access to the schedule categories held in the core data tree, read through the
 * shared Context. Every listing and lookup starts from
 * com.callazo.green.core.sched.ScheduleCategory.getAllCategories on a freshly ensured read. Each
 * core node is wrapped in a new ScheduleCategoryImpl, so nothing is cached between calls. The
 * typed lookups reuse the untyped reference-name lookup, then check the category kind before
 * narrowing the generic type.
 */
package com.callazo.green.addonsupport.access.schedule.impl;

import com.callazo.green.addonsupport.access.UnresolvableException;
import com.callazo.green.addonsupport.access.impl.Context;
import com.callazo.green.addonsupport.access.schedule.ScheduleCategory;
import com.callazo.green.addonsupport.access.schedule.ScheduleManager;
import com.callazo.green.addonsupport.access.schedule.ScheduleTemplateFactory;
import com.callazo.green.addonsupport.access.schedule.ScheduleTypeMismatchException;
import com.callazo.green.core.data.CoreNode;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class ScheduleManagerImpl implements ScheduleManager {
    /**
     * Shared with every ScheduleCategoryImpl made here, so those categories read through the same
     * access context as the manager.
     */
    private Context context;

    public ScheduleManagerImpl(Context context) {
        this.context = context;
    }

    /**
     * Filters by the requested value class: null keeps every category, Boolean.class keeps only
     * isBoolean ones, Integer.class keeps only isMultiState ones, and any other class yields an
     * empty list. The list is sized to the node count, which is the most it can hold.
     */
    private <T extends Object> List<ScheduleCategory<T>> getScheduleCats(Class<T> classT) {
        List<CoreNode> catNodes = com.callazo.green.core.sched.ScheduleCategory.getAllCategories(context.ensureRead());
        List<ScheduleCategory<T>> cats = new ArrayList<ScheduleCategory<T>>(catNodes.size());
        for (CoreNode node : catNodes) {
            ScheduleCategoryImpl<T> cat = new ScheduleCategoryImpl<T>(context, node);
            if (classT == null) {
                cats.add(cat);
            } else {
                if (classT == Boolean.class && (cat.isBoolean()))
                    cats.add(cat);
                else if (classT == Integer.class && (cat.isMultiState()))
                    cats.add(cat);
            }
        }
        return cats;
    }

    @NotNull
    @Override
    public Collection<ScheduleCategory> getAllScheduleCategories() {
        // The Object type argument only satisfies the generic signature; passing null turns
        // filtering off.
        return Collections.unmodifiableCollection(this.<Object>getScheduleCats(null));
    }

    @NotNull
    @Override
    public ScheduleCategory getScheduleCategoryByReferenceName(@NotNull String referenceName) throws UnresolvableException {
        // Scans categories in core order and returns the first one whose reference name is exactly
        // equal, so with duplicate names the earliest wins. No match raises UnresolvableException.
        List<CoreNode> catNodes = com.callazo.green.core.sched.ScheduleCategory.getAllCategories(context.ensureRead());
        for (CoreNode node : catNodes) {
            if (node.getReferenceName().equals(referenceName)) {
                return new ScheduleCategoryImpl(context, node);
            }
        }
        throw new UnresolvableException("Cannot find schedule category with reference name " + referenceName);
    }

    @NotNull
    @Override
    public Collection<ScheduleCategory<Boolean>> getBooleanScheduleCategories() {
        return Collections.unmodifiableCollection(getScheduleCats(Boolean.class));
    }

    @Override
    @NotNull
    public ScheduleCategory<Boolean> getBooleanScheduleCategoryByReferenceName(@NotNull String referenceName) throws UnresolvableException, ScheduleTypeMismatchException {
        // A resolution failure propagates as UnresolvableException before the kind check runs. The
        // cast below is unchecked and relies on the isBoolean test; the multistate lookup follows
        // the same pattern with isMultiState.
        ScheduleCategory cat = getScheduleCategoryByReferenceName(referenceName);
        if (!cat.isBoolean())
            throw new ScheduleTypeMismatchException("Schedule category with reference name " + referenceName + " is not of boolean type");
        return (ScheduleCategory<Boolean>) cat;
    }

    @NotNull
    @Override
    public Collection<ScheduleCategory<Integer>> getMultistateScheduleCategories() {
        return Collections.unmodifiableCollection(getScheduleCats(Integer.class));
    }

    @NotNull
    @Override
    public ScheduleCategory<Integer> getMultistateScheduleCategoryByReferenceName(@NotNull String referenceName) throws UnresolvableException, ScheduleTypeMismatchException {
        ScheduleCategory cat = getScheduleCategoryByReferenceName(referenceName);
        if (!cat.isMultiState())
            throw new ScheduleTypeMismatchException("Schedule category with reference name " + referenceName + " is not of multistate type");
        return (ScheduleCategory<Integer>) cat;
    }

    @Override
    @NotNull
    public ScheduleTemplateFactory getScheduleTemplateFactory() {
        return new ScheduleTemplateFactoryImpl();
    }
}
