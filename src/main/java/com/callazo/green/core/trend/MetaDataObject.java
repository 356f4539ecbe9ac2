/*
 * Finds the trend log node that this trend metadata points to. It first evaluates the relative
 * path from the node with the stored equipment dbid. If that lookup fails with not-found, it
 * evaluates the trend log source path from the root. When that gives a trend node whose equipment
 * has no metadata under the same relative path, it re-points this metadata at that equipment,
 * saves and commits it, and returns the node.
 */
package com.callazo.green.core.trend;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseServer;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.database.TrendDB;

public class MetaDataObject extends TrendMetaDataObject {

    private static final CJTrace trace = new CJTrace(MetaDataObject.class);

    @SuppressWarnings({"EmptyCatchBlock"})
    public CoreNode getTrendLogObject(CoreDataSession session) throws CoreExpressionException {
        //first, look at relative path

        try {
            CoreNode node = session.getNode(equipmentDbid).evalToNode(relativePath);

            // A node that is found but is not a trend node is reported as an error here instead of
            // being returned.
            if (TrendAdapter.isTrendNode(node)) {
                return node;
            } else {
                throw new CoreExpressionException("\"" + node + "\" is not a trend log object.");
            }

        } catch (CoreNotFoundException ex) {
            // fall back to the source path and re-link the metadata to the equipment found there
            try {
                CoreNode node = session.getRoot().evalToNode(trendLogSourcePath);

                TrendDB trendDb = CoreDatabaseServer.getTrendDB();

                if (TrendAdapter.isTrendNode(node)) {
                    CoreNode eqNode = node.findMyEquipment();

                    MetaDataObjectBean tmpMDO = trendDb.getDbActionFactory().createTrendDatasourcesRetriever().findMetaDataByDbidAndRelativePath(eqNode.getDbid(), relativePath);
                    // Relinking happens only when the found equipment has no metadata with this
                    // relative path yet, so two metadata records never end up sharing one
                    // equipment and path.
                    if (tmpMDO == null) {
                        setEquipmentDbid(eqNode.getDbid());
                        trendDb.getDbActionFactory().createTrendDatasourcesUpdater(trendDb.getBridge().getBridgeConnector()).updateMetaData(this);
                        trendDb.commit();

                        return node;
                    }
                }
            } catch (CJException e) {}

            // Every fallback that does not return, including one stopped by a CJException
            // swallowed above, ends by wrapping the original not-found error.
            throw new CoreExpressionException(ex.getMessage(), ex);
        }
    }

}
