/*
 * Resolves a scheduled report provider from its id. Two reserved ids map to built-in providers;
 * any other id is matched against the names of extensions registered under
 * "scheduled-report-provider". The extension list is fetched once, when the class initialises.
 */
package com.callazo.green.datatable.provider;

import com.callazo.green.extensionsupport.Extension;
import com.callazo.green.extensionsupport.ExtensionManager;
import com.callazo.green.extensionsupport.ExtensionProviderList;

import org.jetbrains.annotations.NotNull;

public class ScheduledReportProvidersManager
{
    public static final String LEGACY_REPORT_PROVIDER = "~legacy_report";

    private static final ExtensionProviderList<ScheduledReportProvider> scheduledReportProviders = ExtensionManager.getProviderList("scheduled-report-provider", ScheduledReportProvider.class);

    public static ScheduledReportProvider findProvider(@NotNull String id) throws IllegalArgumentException
    {
        if(LEGACY_REPORT_PROVIDER.equals(id))
        {
            // A new instance is made on each call.
            return new LegacyReportProvider();
        }
        
        if(SystemTableProvider.SYSTEM_TABLE_PROVIDER_ID.equals(id))
        {
            return TableProvidersManagerSingleton.getTableProvidersManager().getSystemTableProvider();
        }
        
        for (ScheduledReportProvider provider : scheduledReportProviders)
        {
            Extension extension = scheduledReportProviders.getProviderExtension(provider);
            if (id.equals(extension.getName()))
            {
                return provider;
            }
        }

        // Reached when no extension name equals the id.
        throw new IllegalArgumentException("No such provider '" + id + "'");
    }
}
