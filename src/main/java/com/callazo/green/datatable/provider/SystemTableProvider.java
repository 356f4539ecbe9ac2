/*
 * Serves the built-in system reports, each registered under a reference name starting with
 * "systemtable_", both as data tables and as a scheduled report provider. The constructor fills a
 * name-to-report map. Table creation, location listing, variable lookup and display names all look
 * reports up in that map. Writing scheduled output and listing mime types throw
 * UnsupportedOperationException.
 */
package com.callazo.green.datatable.provider;

import com.callazo.green.addonsupport.access.Location;
import com.callazo.green.addonsupport.access.Operator;
import com.callazo.green.common.LanguageManager;
import com.callazo.green.datatable.TableReference;
import com.callazo.green.datatable.builder.TableBuilder;
import com.callazo.green.datatable.engine.Table;
import com.callazo.green.datatable.engine.TableException;
import com.callazo.green.datatable.registry.ExecutionContext;
import com.callazo.green.datatable.systemreports.OperatorInfo;
import com.callazo.green.datatable.systemreports.SampleQtDetail;
import com.callazo.green.datatable.systemreports.SampleQtSummary;
import com.callazo.green.datatable.systemreports.SreviewReport;
import com.callazo.green.datatable.variable.TableVariableDefinition;
import com.callazo.green.directaccess.LocationReference;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * This provider is reserved for the built-in system tables.
 */
public class SystemTableProvider implements TableProvider, ScheduledReportProvider
{
    public static final String SYSTEM_TABLE_PROVIDER_ID = "~systemtable";
    public static final String SYSTEM_TABLE_REF_PREFIX = "systemtable_";

    /**
     * Filled by the constructor and registerSystemReport; it is a plain HashMap with no locking.
     */
    private final Map<String, SystemReport> systemReports = new HashMap<>();

    public SystemTableProvider()
    {
        // We automatically register our local system reports.
        registerSystemReport(SYSTEM_TABLE_REF_PREFIX + "operator_info", new OperatorInfo());
        registerSystemReport(SYSTEM_TABLE_REF_PREFIX + "developer", new SampleQtDetail());
        registerSystemReport(SYSTEM_TABLE_REF_PREFIX + "quarant", new SampleQtSummary());
        registerSystemReport(SYSTEM_TABLE_REF_PREFIX + "sreview", new SreviewReport());
    }

    /**
     * Being final, subclasses cannot change what the constructor's registrations do; a reference
     * that is already registered is replaced by the new report.
     */
    public final void registerSystemReport(String ref, SystemReport systemReport)
    {
        systemReports.put(ref, systemReport);
    }

    @Override
    @NotNull
    public Table createTable(@NotNull TableBuilder tableBuilder, @NotNull String reportId, @NotNull ExecutionContext executionContext) throws TableException
    {
        // The id must be a registered reference: get returns null otherwise, and the next line
        // would then throw NullPointerException.
        SystemReport systemReport = systemReports.get(reportId);
        return systemReport.createTable(tableBuilder, reportId, executionContext);
    }

    @Override
    @NotNull
    public List<TableReference> getTablesForLocation(@NotNull TableReferenceFactory tableReferenceFactory, @NotNull Operator operator, @NotNull Location location)
    {
        final ArrayList<TableReference> tablesForHere = new ArrayList<>();
        // Iterates in hash map order, so the returned list has no fixed order; each report decides
        // its own visibility for the operator and location.
        for (Map.Entry<String, SystemReport> r : systemReports.entrySet())
        {
            final SystemReport systemReport = r.getValue();
            final String systemRef = r.getKey();
            if (systemReport.isTableForLocation(operator, location))
            {
                // The display name follows the operator's locale, and the category comes from the
                // report, which is "default" unless the report overrides it.
                final String displayName = systemReport.getDisplayName(operator.getLocale());
                final TableReference tableReference = tableReferenceFactory.createTableReference(systemRef, displayName, systemReport.getReportCategory(), true);
                tablesForHere.add(tableReference);
            }
        }
        return tablesForHere;
    }

    @Override
    @NotNull
    public List<TableVariableDefinition> getTableVariableDefinitions(String reportId)
    {
        // Unknown ids give an empty list instead of failing.
        if(isMyTable(reportId) == false)
        {
            return Collections.emptyList();
        }
        return systemReports.get( reportId ).getTableVariableDefinitions();
    }
    
    @Override
    public boolean isMyTable(@NotNull String reportId)
    {
        // Scans every entry comparing keys with equals, so a null id matches nothing and gives
        // false.
        for (Map.Entry<String, SystemReport> r : systemReports.entrySet())
        {
            if (r.getKey().equals(reportId))
            {
                return true;
            }    
        }
        return false;
    }
    


/**
     * Gets the unique id that identifies this provider.
     */
    @Override
    public String getId()
    {
        return SYSTEM_TABLE_PROVIDER_ID;
    }

    /**
     * Not supported by this provider.
     */
    @Override
    public void writeReport(LocationReference locationReference, String mimeType, String operatorName,
                            Map<String, String> options, OutputStream outputStream)
    {
        throw new UnsupportedOperationException();
    }

    /**
     * Gets the display name of the report.
     *
     * @param providerOptions the provider options that were provided.
     * @return the display name of the report.
     */
    public String getDisplayName(Map<String, String> providerOptions)
    {
        // The report id comes from the "~name" option: a missing key gives null, isMyTable returns
        // false, and "?" is returned, as it is for any unregistered id.
        String reportName = providerOptions.get("~name");
        if (isMyTable(reportName))
        {
            // Uses the system locale, since no operator is available here.
            return systemReports.get(reportName).getDisplayName(LanguageManager.getSystemLocale());
        }
        else
        {
            return "?";
        }
    }

    /**
     * Not supported by this provider.
     */
    @Override
    public String[] supportedMimeTypes()
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean useDefaultTableRendering()
    {
        // Always true: system tables use the default rendering.
        return true;
    }
}
