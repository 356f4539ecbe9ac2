/*
 * Clears the stored source property on trend log metadata in the trend database, except where the
 * trend log node has node type 252. For each metadata record, it finds the equipment node by
 * database id and evaluates the record's relative path from that node to reach the trend log. It
 * then writes the updated record back. Records whose node or path cannot be resolved are skipped.
 * All updates are committed together on the trend database after the loop, and the temporary core
 * session is closed on every path.
 */
package com.callazo.green.core.upgrade.sr8.step;

import com.callazo.green.common.CJException;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseServer;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.database.TrendDB;
import com.callazo.green.core.trend.MetaDataObject;
import com.callazo.green.core.upgrade.Step;
import com.callazo.green.core.upgrade.UpgradeFailedException;
import com.callazo.green.core.upgrade.UpgradeUtility;

import java.util.Iterator;
import java.util.List;

public class UpgradeTrendDbStep implements Step
{
    @Override
    public void execute()
    {
        UpgradeUtility.getUpgradeContext().getReporter().reportMessage("Upgrading trend log source property");

        CoreDataSession tmpSession = null;
        try
        {
            // This session is used only to look up nodes and is never committed.
            tmpSession = CoreDataSession.open();
            TrendDB trendDB = CoreDatabaseServer.getTrendDB();

            List allMetaData = trendDB.getDbActionFactory().createTrendDatasourcesRetriever().findAllMetaData();
            Iterator it = allMetaData.iterator();
            while (it.hasNext())
            {
                MetaDataObject metaDataObject = (MetaDataObject) it.next();
                long eqDbid = metaDataObject.getEquipmentDbid();
                String relativePath = metaDataObject.getRelativePath();
                try
                {
                    // new Long(eqDbid).longValue() yields the same value as eqDbid.
                    CoreNode eqNode = tmpSession.getNode(new Long(eqDbid).longValue());
                    CoreNode trendLog = eqNode.evalToNode(relativePath);
                    // clear the source property unless the trend log node is of type 252
                    if (trendLog.getNodeType() != 252)
                    {
                        // The empty string is the cleared value. Each changed record is written
                        // through its own updater, built on the bridge connector.
                        metaDataObject.setSourceProperty("");
                        trendDB.getDbActionFactory()
                            .createTrendDatasourcesUpdater(trendDB.getBridge().getBridgeConnector())
                            .updateMetaData(metaDataObject);
                    }
                }
                catch (CoreNotFoundException e)
                {
                    // A missing equipment node or an unresolvable path skips only this record, so
                    // its source property is kept.
                    continue;
                }
                catch (CoreExpressionException e)
                {
                    continue;
                }

            }
            // One commit after all records. A CJException thrown earlier, for example by an
            // update, skips it.
            trendDB.commit();
        }
        catch (CJException e)
        {
            throw new UpgradeFailedException("Cannot upgrade trend database: " + e.getMessage(), e);
        }
        finally
        {
            if (tmpSession != null) tmpSession.close();
        }
    }

}
