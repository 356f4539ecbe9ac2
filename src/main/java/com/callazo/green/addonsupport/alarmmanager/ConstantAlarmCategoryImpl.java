/*
 * Stands in for an alarm category known only by a fixed reference name. It forwards the display
 * name, the localized name and the icon path to a category bean that is fetched from the
 * application context on first use and cached in an atomic reference. Equality, hashing and
 * ordering use only the reference name, so they never trigger the lookup and they match any
 * AlarmCategory with the same reference name.
 */
package com.callazo.green.addonsupport.alarmmanager;

import com.callazo.green.modulesupport.context.ApplicationContextFactory;

import java.util.Locale;
import java.util.concurrent.atomic.AtomicReference;

import org.jetbrains.annotations.NotNull;

class ConstantAlarmCategoryImpl implements AlarmCategory {
    private final String referenceName;
    private AtomicReference<AlarmCategory> delegateRef = new AtomicReference<>();

    public ConstantAlarmCategoryImpl(String referenceName) {
        this.referenceName = referenceName;
    }

    // Looks up the real category lazily; the first stored delegate wins.
    private AlarmCategory ensureDelegate() {
        var delegate = delegateRef.get();
        if (delegate != null)
            return delegate;
        // If two threads race here, each may fetch a bean, but only the first non-null one is
        // stored, and both return that stored value.
        delegateRef.compareAndSet(null, ApplicationContextFactory.getBean(AlarmCategory.class, "alarmCategory", referenceName));
        return delegateRef.get();
    }

    @Override @NotNull
    public String getCategoryName() {
        return ensureDelegate().getCategoryName();
    }

    @Override @NotNull
    public String getCategoryName(@NotNull Locale locale) {
        return ensureDelegate().getCategoryName(locale);
    }

    @Override @NotNull
    public String getReferenceName() {
        return referenceName;
    }

    @Override @NotNull
    public String getIconImagePath() {
        return ensureDelegate().getIconImagePath();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof AlarmCategory that)) return false;
        return referenceName.equals(that.getReferenceName());
    }

    @Override
    public int hashCode() {
        return referenceName.hashCode();
    }

    @Override
    public int compareTo(AlarmCategory o) {
        return referenceName.compareTo(o.getReferenceName());
    }

    @Override
    public String toString() {
        // The delegate shows as null until one of the forwarding methods has run.
        return "ConstantAlarmCategoryImpl{" +
                "refName=" + referenceName +
                ", delegate=" + delegateRef.get() +
                '}';
    }
}
