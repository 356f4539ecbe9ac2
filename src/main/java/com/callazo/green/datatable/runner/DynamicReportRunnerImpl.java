/*
 * Writes a report file for a location and returns the name to show for it. writeReport and
 * getMimeTypes both open a system connection that matches the operator and work inside a read
 * action. Inside it they look up the table provider registered under the report name and delegate
 * to the scheduled report provider for that provider's id, which is swapped for the "data-tables"
 * provider when default table rendering applies. The location node is resolved against the
 * geographic tree first and the network tree second.
 */
package com.callazo.green.datatable.runner;

import com.callazo.green.addonsupport.access.DirectAccess;
import com.callazo.green.addonsupport.access.Location;
import com.callazo.green.addonsupport.access.MissingOperatorException;
import com.callazo.green.addonsupport.access.SystemAccess;
import com.callazo.green.addonsupport.access.SystemConnection;
import com.callazo.green.addonsupport.access.UnresolvableException;
import com.callazo.green.addonsupport.access.node.NodeNotFoundException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.Operator;
import com.callazo.green.core.repactions.DynamicReportRunner;
import com.callazo.green.datatable.TableReference;
import com.callazo.green.datatable.provider.ScheduledReportProvider;
import com.callazo.green.datatable.provider.ScheduledReportProvidersManager;
import com.callazo.green.datatable.provider.TableProvider;
import com.callazo.green.datatable.provider.TableReferenceFactory;
import com.callazo.green.datatable.provider.TableReferenceFactoryImpl;
import com.callazo.green.datatable.registry.DataTableRegistryFactory;
import com.callazo.green.directaccess.DirectAccessInternal;
import com.callazo.green.directaccess.LocationReference;
import com.callazo.green.directaccess.LocationReferenceFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class DynamicReportRunnerImpl implements DynamicReportRunner {

    /**
     * Set by each writeReport call and returned at its end, so concurrent calls on one instance
     * share it.
     */
    private String displayName;

    @Override
    public String writeReport(final File outputFile,
                            final CoreNode locationNode,
                            final String reportName,
                            final String mimeType,
                            final Operator operator) throws Exception {
        // Falls back to the raw report name when no table reference for the location matches.
        displayName = reportName;
        // The stream opens before the connection does, so the output file is created even if the
        // read action then fails; it closes after the read action returns.
        try (FileOutputStream fos = new FileOutputStream(outputFile)) {
            SystemConnection connection = getSystemConnection(operator);
            connection.runReadAction(systemAccess -> {
                Location path = locationToTree(locationNode, systemAccess);
                com.callazo.green.addonsupport.access.Operator localOperator = connection.getOperator();
                LocationReference pathReference = LocationReferenceFactory.fromLocation(path);
                Map<String, String> providerOptions = new HashMap<>();
                providerOptions.put("~name", reportName);
                TableProvider tableProvider = new DataTableRegistryFactory().create().findProvider(reportName);
                TableReferenceFactory referenceFactory = new TableReferenceFactoryImpl();
                // Scans every table the provider offers for this location; if several names match
                // ignoring case, the last match's localized display name wins.
                for(TableReference reference : tableProvider.getTablesForLocation(referenceFactory, localOperator, path)) {
                    if (reportName.equalsIgnoreCase(reference.getReferenceName())) {
                        displayName = reference.getDisplayName(operator.getUserLocale());
                    }
                }
                // The chosen provider writes straight into fos, with the report name passed under
                // the "~name" option.
                getScheduledReportProvider(tableProvider.getId())
                        .writeReport(pathReference, mimeType, operator.getLoginName(), providerOptions, fos);
            });
        }
        return displayName;
    }

    private ScheduledReportProvider getScheduledReportProvider(String providerName) {
        ScheduledReportProvider schedProvider = ScheduledReportProvidersManager.findProvider(providerName);
        // Providers that use default table rendering are replaced by the provider registered as
        // "data-tables", so output and MIME types come from that one.
        if (schedProvider.useDefaultTableRendering()) {
            schedProvider = ScheduledReportProvidersManager.findProvider("data-tables");
        }
        return schedProvider;
    }

    private Location locationToTree(CoreNode locationNode, SystemAccess systemAccess) throws NodeNotFoundException, UnresolvableException {
        // Any exception from the geographic lookup, not only a missing node, sends the lookup to
        // the network tree, and an error there propagates.
        try {
            return systemAccess.getGeoRoot().toNode().evalToNode(locationNode.getPath()).resolveToLocation(systemAccess.getGeoRoot().getTree());
        } catch (Exception e) {
            return systemAccess.getNetRoot().toNode().evalToNode(locationNode.getPath()).resolveToLocation(systemAccess.getNetRoot().getTree());
        }
    }

    @Override
    public List<String> getMimeTypes(String reportName, Operator operator) throws Exception {
        SystemConnection connection = getSystemConnection(operator);
        List<String> mimeTypes;
        mimeTypes = connection.runReadAction(systemAccess -> {
            Map<String, String> providerOptions = new HashMap<>();
            providerOptions.put("~name", reportName);
            TableProvider tableProvider = new DataTableRegistryFactory().create().findProvider(reportName);
            // Uses the same provider choice as writeReport, so the listed types match what
            // writeReport can produce.
            return Arrays.asList(getScheduledReportProvider(tableProvider.getId()).supportedMimeTypes());
        });
        return mimeTypes;
    }

    @NotNull
    private SystemConnection getSystemConnection(Operator operator) throws MissingOperatorException {
        boolean isSystem = operator.isSystem();
        DirectAccess directAccess = DirectAccess.getDirectAccess();
        SystemConnection connection;
        // System operators get the root connection; any other operator gets a connection opened
        // for their login name.
        if (isSystem) {
            connection = directAccess.getRootSystemConnection();
        } else {
            connection = ((DirectAccessInternal)directAccess).getOperatorSystemConnection(operator.getLoginName());
        }
        return connection;
    }
}
