package com.callazo.green.web.reports.enhancedreporting.query;

import com.callazo.green.common.CJTrace;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.report.layout.ReportLayoutDefinition;
import com.callazo.green.web.reports.enhancedreporting.util.AbstractLocationResolver;

import java.lang.reflect.Constructor;
import java.util.List;

import org.jdom.Namespace;

/**
 * An implementation of the ReportMetadata interface that will
 * calculate the appropriate answers to the metadata questions
 * based on data that it retrieves from the meta-data node
 */
public class CoreNodeReportMetaData implements ReportMetadata {
    /**
     * Trace output below is emitted only when the general trace flag is on; start() and close() in
     * the renderer log errors without checking it.
     */
    private static final CJTrace trace = new CJTrace(CoreNodeReportMetaData.class);
    public static final Namespace reportQueryNamespace = Namespace.getNamespace("cjq", "http://www.callazo.com/report");
    private AbstractLocationResolver locationResolver;

    /**
     * Constructor
     * Builds the list of trees available to the report
     *
     * @param reportLayout - the layout definition of the report
     * @param treeLocation - the tree location the report is run against
     */
    public CoreNodeReportMetaData(final ReportLayoutDefinition reportLayout, final CoreNode treeLocation) {
        if (trace.general)
            trace.info("Creating the list of allowed trees for this report");

        //since we aren't certain we'll create a default instance
        CoreNode locationResolverNode = null;
        // Stays null if the location_resolver child exists but cannot be read, in which case
        // Class.forName fails and the catch below logs it.
        String locationResolverClassName = null;

        //is a location_resolver instance specified in the definition?
        if (reportLayout.getMetaInfNode().hasChild("location_resolver")) {
            try {
                //grab it
                locationResolverNode = reportLayout.getMetaInfNode().getChild("location_resolver");
                // The node's string value is taken as a fully qualified class name to load by
                // reflection.
                locationResolverClassName = locationResolverNode.getValueString();
            } catch (CoreNotFoundException e) {
                //this should never occur
                if (trace.general) trace.error("Problems find the report meta-info node", e);
            }
        } else
            //nope, go with the default location resolver
            locationResolverClassName = "com.callazo.green.web.reports.enhancedreporting.util.DefaultLocationResolver";

        //Location Resolver instantiation wrapped in a try catch Exception
        try {
            //attempt to instantiate the specified class:
            Class resolverClass = Class.forName(locationResolverClassName);

            //get a handle on the Constructor whose args are the report layout and the treeLocation
            Constructor constructor = resolverClass.getConstructor(new Class[]{ReportLayoutDefinition.class, CoreNode.class});

            //call the constructor handle to get an instance
            locationResolver = (AbstractLocationResolver) constructor.newInstance(new Object[]{reportLayout, treeLocation});
        } catch (Exception e) {
            // Any failure to load, find the constructor or instantiate is rethrown as an
            // IllegalStateException carrying the original cause.
            if (trace.general)
                trace.error("Could not instantiate location resolver class " + locationResolverClassName, e);
            throw new IllegalStateException("Could not instantiate location resolver class " + locationResolverClassName, e);
        }
    }


    /**
     * Accessor for the lists of trees allowed in the report
     *
     * @return the allowed tree types from the location resolver
     */
    @Override
    public List getAllowedTreesInReport() {
        // Relies on the resolver instantiated in the constructor.
        return locationResolver.getAllowedTreeTypes();
    }


    /**
     * Collects the list of locations provided by the location resolver instance
     *
     * @return the starting locations from the location resolver
     */
    @Override
    public List getLocationNodes() {
        // Same precondition as getAllowedTreesInReport: requires a resolver to have been created.
        return locationResolver.getStartingLocations();
    }
}
