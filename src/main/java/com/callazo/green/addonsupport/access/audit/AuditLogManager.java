/*
 * Adds entries to the audit log and walks the stored entries that match a set of constraints
 * through a processor.
 */
package com.callazo.green.addonsupport.access.audit;

import com.callazo.green.addonsupport.access.Location;
import java.util.List;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Writes and queries the audit log.
 */
public interface AuditLogManager {
    /**
     * The location may be null; the details and the change reason are optional across the three
     * overloads.
     */
    void addEntry(@Nullable Location location, @NotNull String summary);

    void addEntry(@Nullable Location location, @NotNull String summary, @Nullable List<String> listDetails);

    void addEntry(@Nullable Location location, @NotNull String summary, @Nullable List<String> listDetails, @Nullable String changeReason);

    /**
     * Only the query declares AuditException; addEntry declares no checked exception.
     */
    void processEntries(@NotNull AuditLogConstraints constraints, @NotNull AuditLogProcessor processor) throws AuditException;
}
