/*
 * Read action that builds one named table for a location and user, returning it with the warnings
 * and table variables gathered while it was built. Before building, it turns the color map items'
 * primitive names into paths and, if there are any, passes them to the table as an object variable
 * named "__gqlPaths__". execute declares Exception and catches nothing itself.
 */
package com.callazo.green.web.coreaccess.valuebinders.colormap;

import com.callazo.green.addonsupport.access.DeferredAspectManager;
import com.callazo.green.addonsupport.access.FieldAccessDeferred;
import com.callazo.green.addonsupport.access.Location;
import com.callazo.green.addonsupport.access.Operator;
import com.callazo.green.addonsupport.access.ReadActionResult;
import com.callazo.green.addonsupport.access.SystemAccess;
import com.callazo.green.addonsupport.access.SystemConnection;
import com.callazo.green.datatable.registry.DataTableRegistry;
import com.callazo.green.datatable.registry.ExecutionContext;
import com.callazo.green.datatable.util.CoreHelper;
import com.callazo.green.datatable.variable.TableVariable;
import com.callazo.green.datatable.variable.VariableType;
import com.callazo.green.web.util.ColorMapItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class GetTableAction implements ReadActionResult<TableResult>
{
    private final String locationToUse;
    private final SystemConnection userSystemConnection;
    private final FieldAccessDeferred fieldAccessDeferred;
    private final DataTableRegistry dataTableRegistry;
    private final String tableName;
    private final ColorMapItem[] itemArray;
    private final Map<String, String> varsMap;

    GetTableAction(String locationToUse, SystemConnection userSystemConnection, FieldAccessDeferred fieldAccessDeferred,
                   String tableName, ColorMapItem[] itemArray, Map<String, String> varsMap)
    {
        this.locationToUse = locationToUse;
        this.userSystemConnection = userSystemConnection;
        this.fieldAccessDeferred = fieldAccessDeferred;
        // A new registry is created for each action.
        this.dataTableRegistry = DataTableRegistry.create();
        this.tableName = tableName;
        this.itemArray = itemArray;
        this.varsMap = varsMap;
    }

    @Override
    @Nullable
    public TableResult execute(@NotNull SystemAccess systemAccess) throws Exception
    {
        // The deferred aspect manager and location are resolved through the given system access,
        // while the operator comes from the user connection.
        DeferredAspectManager deferredAspectManager = fieldAccessDeferred.getDeferredAspectManager(systemAccess);
        Location treeLoc = new CoreHelper().getLocation(locationToUse, systemAccess);
        Operator operator = userSystemConnection.getOperator();
        List<String> gqlPaths = getGQLPaths();
        Map<String, TableVariable> tableVariables = new LinkedHashMap<>();

        // With no items, no path variable is added and the context starts with an empty variable
        // map.
        if (!gqlPaths.isEmpty())
        {
            TableVariable gqlTableVariable = new TableVariable("__gqlPaths__", VariableType.Object);
            gqlTableVariable.setValue(getGQLPaths());
            tableVariables.put(gqlTableVariable.getReferenceName(), gqlTableVariable);
        }

        TableResult tableResult = new TableResult();
        ExecutionContext executionContext = new ExecutionContext(systemAccess, operator, treeLoc, deferredAspectManager, tableVariables);
        // varsMap is passed alongside the context; the context's warnings and final variables are
        // read only after the table has been built.
        tableResult.table = dataTableRegistry.createTable(tableName, executionContext, varsMap);
        tableResult.warnings = executionContext.getWarnings();
        tableResult.tableVariables = executionContext.getTableVariables();
        return tableResult;
    }

    private List<String> getGQLPaths()
    {
        List<String> paths = new ArrayList<>();
        // A null or empty item array gives an empty list.
        if (itemArray != null && itemArray.length > 0)
        {
            paths = Arrays.stream(itemArray).map(item -> item.getPrimitiveName()).collect(Collectors.toList());
            for (int index = 0; index < paths.size(); index++)
            {
                String nextItem = paths.get(index);
                // Everything from the first "/~color" on is dropped, so "a/b/~color/x" becomes
                // "a/b"; names without it are kept as they are.
                if (nextItem.contains("/~color"))
                {
                    int colorIndex = nextItem.indexOf("/~color");
                    nextItem = nextItem.substring(0, colorIndex);
                    paths.set(index, nextItem);
                }
            }
        }
        return paths;
    }
}
