/*
 * Core data source for the airflow block of an air terminal unit. Its rows are the peers that
 * TestAndBalance finds for the base node. A row update writes the mode primitive through
 * SetAirflowBalanceMode and writes other writable cells through their own primitive associations.
 * All writes run in one session opened from the row's mapped Core node; the row is then refreshed
 * and the session committed, and a session that was opened is closed in the finally block.
 */
package com.callazo.green.web.cjx;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.utility.sourcetree.TestAndBalance;
import com.callazo.green.web.cjx.data.AbstractDataSourceCallbackException;
import com.callazo.green.web.cjx.data.HierarchicalDatasetRow;
import com.callazo.green.web.cjx.data.LinearHdsMapEntry;
import com.callazo.green.web.cjx.transaction.OperationUpdate;
import com.callazo.green.web.cjx.transaction.XmlChangeValue;
import com.callazo.green.web.cjx.xml.XmlTemplate;
import com.callazo.green.web.coreaccess.PrimitiveAssociation;
import com.callazo.green.web.coreaccess.PrimitiveAssociator;
import com.callazo.green.web.servlets.lvl5.commands.SetAirflowBalanceMode;

import java.util.ArrayList;
import java.util.List;

/**
 * A specialized CoreDatasource which handles inserting logic to handle the Air Terminal Unit airflow microblock
 * mode setting.
 */
public class AirflowDatasource extends CoreDatasource {
	private static final CJTrace trace  = new CJTrace(AirflowDatasource.class);

	public AirflowDatasource(XmlTemplate dataDefinitionTemplate, PrimitiveAssociator primBinder) {
		super(dataDefinitionTemplate, primBinder);
	}

    @Override
    public List getNodeList(CoreNode baseNode) {
        // If the peer lookup throws, the error is logged and this empty list is returned, so the
        // data source shows no rows instead of failing.
        List nodes = new ArrayList();
        try {
            return new TestAndBalance(baseNode).findMyPeers();
        }
        catch (CJException e) {
            trace.error("Could not find Airflow source",e);
        }
        return nodes;
    }

    @Override
    public boolean updateRowCallback(OperationUpdate updateTransaction, HierarchicalDatasetRow currentRow)
			throws AbstractDataSourceCallbackException {
		CoreDataSession session = null;

        try {
            SetAirflowBalanceMode modeSetter = new SetAirflowBalanceMode();
            // The row's mapping must be a CoreLinearHdsMapEntry, since the session and the node to
            // write both come from it.
            CoreLinearHdsMapEntry coreHdsMapEntry = (CoreLinearHdsMapEntry) currentRow.getDataSourceMapping();
            // The session is opened for the same user session as the mapped node, so the writes
            // and the commit run under that user.
            session = CoreDataSession.open(coreHdsMapEntry.getMappedCoreNode().getSession().getUserSession(), 13);
            XmlChangeValue[] updatedCells = updateTransaction.getLinearValueList();
            StringBuffer errorEvents = new StringBuffer();
            for(int i = 0; i < updatedCells.length; i++){
                // Cells that have no map entry in this row are skipped.
                LinearHdsMapEntry mapEntry = currentRow.getLinearMapEntryByIdOfChild(updatedCells[i].getPrimitiveId());
                if (mapEntry == null){
                    continue;
                }
                PrimitiveAssociation primAssoc = ((CoreLinearHdsMapEntry)mapEntry).getCjxValueToCoreAssociation();
                // the mode is written through the balance mode command, other values directly
                if (primAssoc.isWritable() && updatedCells[i].getPrimitiveId().equals("modePrim")){
                    // The mode goes to the node as seen through the new session, found by
                    // getCorrespondingCoreNode, so it is part of that session's commit.
                    modeSetter.setValue(session.getCorrespondingCoreNode(coreHdsMapEntry.getMappedCoreNode()),updatedCells[i].getPrimitiveValue());
                }
                else if (primAssoc.isWritable()){
                    // Cells that are not writable fall through both branches and are ignored.
                    primAssoc.setValue(updatedCells[i].getPrimitiveValue());
                }
            }
            // The row is re-read inside the open session, before commit.
            refreshRow(currentRow);
            session.commit();

        }
        catch (CJException ex) {
            if(trace.on){
                trace.error("Failed to find airflow microblock ", ex);
            }
            // Any CJException, including one from opening the session, becomes a callback
            // exception. It is logged only when tracing is on but is thrown either way.
            throw new AbstractDataSourceCallbackException("Could not update the airflow row", ex);
        }
        finally{
            // The session stays null if opening failed, so close is skipped.
            if(session != null){
                session.close();
            }
        }
        // Reports success here; a CJException is passed on above as a callback failure, so callers
        // can see a failed write.
        return true;

	}
}
