package com.callazo.green.commissioningtree.utility;

import com.callazo.green.common.CJException;
import com.callazo.green.common.Feature;
import com.callazo.green.common.StaticTextLookup;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.download.impl.NetworkStatus;

import java.util.Locale;

public class DeleteHelper {
    /**
     * Discovered nodes are deleted directly whatever their type. Others are routed by node type,
     * and any type not listed throws.
     */
    public void delete(CoreNode nodeToDelete) throws CJException {
        if (nodeToDelete.isDiscovered()) {
            // discovered nodes are deleted directly
            nodeToDelete.delete();
            return;
        }
        switch (nodeToDelete.getNodeType()) {
            case 2:
                // delete the node referenced by this node's target
                nodeToDelete = nodeToDelete.getCoreNodeAttribute(CoreNode.TARGET);        // set copy to the value of target
                doNetworkDelete(nodeToDelete);
                break;

            case 9:
                // when supported, delete child nodes of the same type and
                // children in category 8192 before deleting the node itself
                if (Feature.OpenDiscovery.isSupported() || Feature.CcnProtocol.isSupported()) {
                    // Recursion goes through delete(), so discovered children are removed directly
                    // and others follow the same type rules.
                    for (CoreNode child : nodeToDelete.getChildrenByType((short) 9)) {
                        // recursive delete
                        delete(child);
                    }

                    for (CoreNode child : nodeToDelete.getChildrenByCategory(8192)) {
                        delete(child);
                    }
                }
                // Reached whether or not the children were removed first.
                nodeToDelete.delete();
                break;
            case 105:
                nodeToDelete.delete();
                break;

            case 202:
            case 204:
            case 207:
            case 233:
            case 300:
            case 301:
            case 302:
            case 305:
                doNetworkDelete(nodeToDelete);
                break;
            default:
                throw new CJException("Node "+ nodeToDelete.getPath()+" is not deletable");
        }
    }

    /**
     * Delete the network node. Check for busy descended nodes first
     *
     * @param nodeToDelete node to delete
     */
    private void doNetworkDelete(CoreNode nodeToDelete) throws CJException {
        // Check for download in progress
        NetworkStatus ns = new NetworkStatus();

        if (ns.isDescendantBusy(nodeToDelete)) {
            final Locale locale = nodeToDelete.getSession().getOperator().getUserLocale();
            throw new CJException(StaticTextLookup.lookup(locale, "Node_has_busy_descendents_cant_delete",
                    new Object[]{nodeToDelete.getPath()}));
        }

        new DeleteNetworkNode().delete(nodeToDelete);
    }
}
