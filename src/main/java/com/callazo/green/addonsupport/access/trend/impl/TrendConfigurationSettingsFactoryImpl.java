package com.callazo.green.addonsupport.access.trend.impl;

import com.callazo.green.addonsupport.access.SystemAccess;
import com.callazo.green.addonsupport.access.aspect.impl.TrendConfigurationImpl;
import com.callazo.green.addonsupport.access.impl.Context;
import com.callazo.green.addonsupport.access.impl.SystemAccessImpl;
import com.callazo.green.common.RefName;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.directaccess.trend.TrendConfigurationSettings;
import com.callazo.green.directaccess.trend.TrendConfigurationSettingsFactory;

/**
 * Builds trend configuration settings from a GQL path evaluated against the session root.
 */
public class TrendConfigurationSettingsFactoryImpl implements TrendConfigurationSettingsFactory.ITrendConfigurationSettingsFactory {

    /**
     * Gets a TrendConfigurationSettings object using a GQL expression.
     *
     * @param access the SystemAccess to use
     * @param path the path to the TrendConfigurationSettings node
     * @return the TrendConfigurationSettings
     * @throws IllegalArgumentException when the path can't be evaluated
     */
    public TrendConfigurationSettings getFromGQLPath(SystemAccess access, String path)
            throws IllegalArgumentException {
        // Assumes the SystemAccess is a SystemAccessImpl; any other type throws
        // ClassCastException.
        Context context = ((SystemAccessImpl) access).getContext();
        CoreDataSession session = context.getSession();
        try {
            CoreNode node = session.getRoot().evalToNode(path);
            return TrendConfigurationImpl.getSettingsForNode(context, node);
        } catch (CoreExpressionException e) {
            // Evaluation errors come back as IllegalArgumentException, with the path in the
            // message.
            throw new IllegalArgumentException("Error evaluating path '" + path + "'", e);
        }
    }

    // Get the location that is the containing node of the given settings node,
    // skipping an intermediate trends node if present.
    private CoreNode getLocationNode(CoreNode settingsNode) {
        // The settings node is taken to sit two levels below its location, or three when a trends
        // node lies in between.
        CoreNode locNode = settingsNode.getParent().getParent();
        if (locNode.getReferenceName().equals(RefName.DB_TRENDS.toString())) {
            locNode = locNode.getParent();
        }
        return locNode;
    }

    /**
     * Check the func priv of the node required for the tree it is in.
     *
     * @param node the node to test
     * @return true when the node has the func priv required for its tree, false otherwise
     */
    private boolean isVisible(CoreNode node) {
        // Tree 1 is checked first, so a node in both trees is judged by privilege 1; a node in
        // neither tree is never visible.
        if (node.isInTree(1)) {
            return node.hasFuncPriv(1);
        } else if (node.isInTree(2)) {
            return node.hasFuncPriv(2);
        } else {
            return false;
        }
    }

}
