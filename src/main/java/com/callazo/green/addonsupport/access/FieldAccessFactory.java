package com.callazo.green.addonsupport.access;

import com.callazo.green.modulesupport.context.ApplicationContextFactory;
import org.jetbrains.annotations.NotNull;

/**
 * Makes the {@link FieldAccess} objects handed to {@link SystemConnection#runReadAction} and
 * {@link SystemConnection#runWriteAction}.
 */
public class FieldAccessFactory {
    /**
     * No instances are made; only the static factory methods are used.
     */
    private FieldAccessFactory() {
    }

    /**
     * @return field access that reads values from the field (controllers)
     */
    @NotNull
    public static FieldAccess newFieldAccess() {
        // Uses the same bean name as newDisabledFieldAccess. The trailing true or false picks
        // field reads or database-only access.
        return ApplicationContextFactory.getBean(FieldAccess.class, "fieldAccess", true);
    }

    /**
     * @return field access that never goes to the field; values come from the database only
     */
    @NotNull
    public static FieldAccess newDisabledFieldAccess() {
        return ApplicationContextFactory.getBean(FieldAccess.class, "fieldAccess", false);
    }

    /**
     * @return field access that collects the locations to read and reads them together later
     */
    @NotNull
    public static FieldAccessDeferred newDeferredFieldAccess() {
        return ApplicationContextFactory.getBean(FieldAccessDeferred.class, "fieldAccessDeferred");
    }
}
