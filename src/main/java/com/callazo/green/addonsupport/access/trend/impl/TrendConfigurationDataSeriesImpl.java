/*
 * Adapts a data-series configuration node to the TrendConfigurationDataSeries interface, resolving
 * its data source to a trend-source aspect and supplying the series name and binary state texts.
 * Every accessor goes through dataSeriesNode(), which refreshes the held node through the context
 * before use. The name and binary texts use the node's own values first and turn to the resolved
 * data source only when those are null or empty. A failure to resolve the source surfaces as
 * SystemRuntimeException, except in the binary-text getters, which fall back to an empty string
 * when the aspect is missing.
 */
package com.callazo.green.addonsupport.access.trend.impl;

import com.callazo.green.addonsupport.access.Location;
import com.callazo.green.addonsupport.access.NoSuchAspectException;
import com.callazo.green.addonsupport.access.SystemRuntimeException;
import com.callazo.green.addonsupport.access.aspect.DigitalTrendSource;
import com.callazo.green.addonsupport.access.aspect.TrendSource;
import com.callazo.green.addonsupport.access.aspect.impl.TrendSourceImpl;
import com.callazo.green.addonsupport.access.impl.Context;
import com.callazo.green.addonsupport.access.impl.LocationDefinition;
import com.callazo.green.common.CJException;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.trend.TrendAdapter;
import com.callazo.green.directaccess.trend.TrendConfigurationDataSeries;

public class TrendConfigurationDataSeriesImpl implements TrendConfigurationDataSeries {

    private Context context;
    private CoreNode dataSeriesNode;

    public TrendConfigurationDataSeriesImpl(Context context, CoreNode dataSeriesNode) {
        this.context = context;
        this.dataSeriesNode = dataSeriesNode;
    }

    private CoreNode dataSeriesNode() {
        // Stores the context's read-and-convert result back into the field, so later calls start
        // from the converted node.
        dataSeriesNode = context.ensureReadAndConvert(dataSeriesNode);
        return dataSeriesNode;
    }

    private CoreNode dataSourceEvalRoot() throws CoreNotFoundException {
        // The data_source expression is evaluated relative to the parent of the nearest type-35
        // ancestor; if that parent is of type 4, the level above it is used instead.
        CoreNode evalRoot = dataSeriesNode().findAncestorOfType((short) 35)
                .getParent(); // parent of the ancestor of type 35
        return evalRoot.getNodeType() == 4
                ? evalRoot.getParent() // skip a node of type 4
                : evalRoot;
    }

    @Override
    public TrendSource getDataSource() throws NoSuchAspectException {
        try {
            // The child's VALUE attribute holds an expression path, which is evaluated against
            // dataSourceEvalRoot rather than the session root.
            String sourcePath = dataSeriesNode().getExpectedChild("data_source").getAttribute(CoreNode.VALUE);
            CoreNode source = dataSourceEvalRoot().evalToNode(sourcePath);

            // Moves from the resolved node to the one the aspect is read from: the zone_temp child
            // for types 269 and 272, the grandparent for type 76, and the parent for a trend_log
            // reference name; any other node is used as is.
            if (source.getNodeType() == 269 ||
                    source.getNodeType() == 272) {
                source = source.getChild("zone_temp");
            } else if (source.getNodeType() == 76) {
                source = source.getParent().getParent();
            } else if (source.getReferenceName().equals("trend_log")) {
                source = source.getParent();
            }

            Location sourceLocation = LocationDefinition.toGeoTreeLocation(context, source);

            return sourceLocation.getAspect(TrendSource.class);
        } catch (CoreExpressionException | CoreNotFoundException e) {
            throw new SystemRuntimeException("Error getting data source", e);
        }
    }

    @Override
    public String getSeriesName() {
        String name = dataSeriesNode().getDisplayName();
        // Only a null or empty display name triggers the lookup of the source's report display
        // name through its trend adapter.
        if (name == null || name.length() <= 0) {
            try {
                CoreNode node = ((TrendSourceImpl) getDataSource()).getCoreNode();
                name = TrendAdapter.getMyAdapter(node).getReportDisplayName(null);
            } catch (CJException | NoSuchAspectException e) {
                throw new SystemRuntimeException("Failed to get trend name for " + dataSeriesNode(), e);
            }
        }
        return name;
    }

    @Override
    public String getBinaryActiveText() {
        String text = dataSeriesNode().getExpectedChild("binary_active_text").getValueString();
        if (text == null || text.length() <= 0) {
            try {
                TrendSource dataSource = getDataSource();
                // Only digital sources carry a name set, and getName(true) gives the active text;
                // a non-digital source or a missing aspect yields "".
                text = dataSource instanceof DigitalTrendSource
                        ? ((DigitalTrendSource) dataSource).getNameSet().getName(true)
                        : "";
            } catch (NoSuchAspectException e) {
                text = "";
            }
        }
        return text;
    }

    @Override
    public String getBinaryInactiveText() {
        String text = dataSeriesNode().getExpectedChild("binary_inactive_text").getValueString();
        if (text == null || text.length() <= 0) {
            try {
                TrendSource dataSource = getDataSource();
                // Mirrors getBinaryActiveText, using getName(false) for the inactive text.
                text = dataSource instanceof DigitalTrendSource
                        ? ((DigitalTrendSource) dataSource).getNameSet().getName(false)
                        : "";
            } catch (NoSuchAspectException e) {
                text = "";
            }
        }
        return text;
    }
}
