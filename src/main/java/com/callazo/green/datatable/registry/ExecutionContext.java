/*
 * Holds per-run state for building a table: the system access, operator, location and deferred
 * aspect manager given to the constructor, table variables keyed by reference name, de-duplicated
 * warnings, an optional row limit and lazily created system settings. Each variable name is
 * registered once; re-adding it with the same type is ignored, and with a different type it
 * throws.
 */
package com.callazo.green.datatable.registry;

import com.callazo.green.addonsupport.access.DeferredAspectManager;
import com.callazo.green.addonsupport.access.Location;
import com.callazo.green.addonsupport.access.Operator;
import com.callazo.green.addonsupport.access.SystemAccess;
import com.callazo.green.addonsupport.access.SystemSettings;
import com.callazo.green.addonsupport.access.SystemSettingsFactory;
import com.callazo.green.datatable.engine.TableException;
import com.callazo.green.datatable.variable.TableVariable;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * This class implements the storing and retrieval of various data points for a
 * table run.
 */
public class ExecutionContext {
    private SystemAccess systemAccess;
    private Operator operator;
    private Location location;
    private DeferredAspectManager deferredAspectManager;
    /**
     * Lookups through getTableVariable only match keys that are already trimmed, lower case and
     * free of '$', since stored keys are not normalized.
     */
    private Map<String, TableVariable> tableVariables;
    private SystemSettings systemSettings;
    private List<String> warnings;
    private Integer maxRows;

    public ExecutionContext() {
        // All four dependencies start null; only the variable map and the warning list are
        // created.
        this(null, null, null, null, null);
    }

    public ExecutionContext(SystemAccess systemAccess, Operator operator, Location location, DeferredAspectManager deferredAspectManager, Map<String, TableVariable> tableVariables) {
        this.systemAccess = systemAccess;
        this.operator = operator;
        this.location = location;
        this.deferredAspectManager = deferredAspectManager;

        // A null map becomes an empty LinkedHashMap that keeps insertion order; a supplied map is
        // stored as is, so later additions write into the caller's map.
        this.tableVariables = tableVariables != null ? tableVariables : new LinkedHashMap<>();

        warnings = new ArrayList<>();
    }

    public Integer getMaxRows() {
        return maxRows;
    }

    public void setMaxRows(Integer maxRows) {
        this.maxRows = maxRows;
    }

    public SystemAccess getSystemAccess() {
        return systemAccess;
    }

    public Operator getOperator() {
        return operator;
    }

    public Location getLocation() {
        return location;
    }

    public void setLocation(Location location) {
        this.location = location;
    }

    public List<String> getWarnings() {
        return warnings;
    }

    public void addWarning(@NotNull String newWarning) {
        // A message already in the list is skipped, so repeated reports appear once.
        if(!warnings.contains(newWarning))
            warnings.add(newWarning);
    }

    public SystemSettings getSystemSettings() {
        // Created on the first call and reused afterwards.
        if (systemSettings == null)
            systemSettings = SystemSettingsFactory.newSystemSettings();
        return systemSettings;
    }

    public DeferredAspectManager getDeferredAspectManager() {
        return deferredAspectManager;
    }

    public void addTableVariable(TableVariable tableVariable) throws TableException {
        if (!tableVariables.containsKey(tableVariable.getReferenceName())) {
            tableVariables.put(tableVariable.getReferenceName(), tableVariable);
        } else {
            TableVariable existingVariable = tableVariables.get(tableVariable.getReferenceName());
            // Example: with 'region' stored, adding another 'region' of the same type does
            // nothing, while one of a different type throws and the first stays.
            if (existingVariable.getType() != tableVariable.getType()) {
                throw new TableException("Attempting to override variable '" + tableVariable.getReferenceName()
                        + "' with type '" + existingVariable.getType()
                        + "' with new variable with type '" + tableVariable.getType() + "'.");
            }
        }
    }

    public void addTableVariables(Map<String, TableVariable> tableVariables) throws TableException {
        // Adds one by one, so a type clash stops the loop and leaves the earlier variables of the
        // batch already added.
        for (TableVariable tableVariable : tableVariables.values()) {
            addTableVariable(tableVariable);
        }
    }

    @Nullable
    public TableVariable getTableVariable(String tableVariableName) {
        // Normalizes the lookup name, e.g. ' $Region ' becomes 'region'; a null name throws
        // NullPointerException.
        String cleanName = tableVariableName.trim().toLowerCase().replace("$", "");
        return tableVariables.get(cleanName);
    }

    @NotNull
    public TableVariable getTableVariable(TableVariable defaultVariable, String tableVariableName) {
        // Falls back to defaultVariable when no match exists, so the result is non-null only if
        // that default is.
        TableVariable tableVariable = getTableVariable(tableVariableName);
        return tableVariable != null ? tableVariable : defaultVariable;
    }

    @NotNull
    public Map<String, TableVariable> getTableVariables() {
        // Returns the stored map itself; changes made through it skip the type check in
        // addTableVariable.
        return tableVariables;
    }
}
