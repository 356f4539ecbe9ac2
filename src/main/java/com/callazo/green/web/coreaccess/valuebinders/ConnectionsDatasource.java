/*
 * Backs a hierarchical dataset of connection nodes and keeps its state columns current by
 * observing each runtime connection's state. At construction and on each added child, it
 * subscribes to the matching connection's state observable, with duplicates removed through
 * observingList. Each notification refreshes the stateTypePrimitive and stateTextPrimitive cells
 * of every row and reports the datasource id to the binder if any cell changed. Adding a row
 * stores the node's path as its KEY. Deleting a row first stops and removes the runtime
 * connection, then deletes the keystore for bacnetsc definitions, and only then lets the
 * superclass delete the row.
 */
package com.callazo.green.web.coreaccess.valuebinders;

import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.CJObservableValue;
import com.callazo.green.common.CJObserver;
import com.callazo.green.common.CJTrace;
import com.callazo.green.core.comm.connection.BACnetSCConnectionKeystore;
import com.callazo.green.core.comm.connection.Connection;
import com.callazo.green.core.comm.connection.ConnectionException;
import com.callazo.green.core.comm.connection.ConnectionManager;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.web.cjx.CellNotFoundException;
import com.callazo.green.web.cjx.CoreDatasource;
import com.callazo.green.web.cjx.CoreLinearHdsMapEntry;
import com.callazo.green.web.cjx.data.AbstractDataSourceCallbackException;
import com.callazo.green.web.cjx.data.HierarchicalDatasetRow;
import com.callazo.green.web.cjx.data.HierarchicalDatasetTable;
import com.callazo.green.web.cjx.transaction.OperationAdd;
import com.callazo.green.web.cjx.transaction.OperationDelete;
import com.callazo.green.web.cjx.xml.XmlTemplate;
import com.callazo.green.web.coreaccess.PrimitiveAssociator;
import com.callazo.green.web.coreaccess.PrimitiveBinder;
import com.callazo.green.web.coreaccess.nodefilters.NodeFilter;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ConnectionsDatasource extends CoreDatasource implements CJObserver {
    private final static CJTrace trace = new CJTrace(ConnectionsDatasource.class);
    /**
     * Set on the template in the constructor, so it decides which nodes become rows. For example,
     * a type 4 node that has children but whose definition contains "ccn" is left out.
     */
    NodeFilter filter= new NodeFilter(){
        @Override
        public boolean allowNode(CoreNode node) {
        	boolean isCcnIP = node.getAttribute(CoreNode.DEFINITION).indexOf("ccn") >= 0;
            // node type 4 is a connection node
            return node.getNodeType()== 4
                    && node.hasChildren()
                    && !isCcnIP;
        }
    };
    /**
     * Holds every observable this datasource has subscribed to; close walks it to unsubscribe.
     */
    ArrayList observingList = new ArrayList();
    public ConnectionsDatasource(XmlTemplate dataDefinitionTemplate, PrimitiveAssociator primBinder) {
        super(dataDefinitionTemplate, primBinder);
        dataDefinitionTemplate.setFilter(filter);
        try {
            // Failures are ignored per connection. If getConnection returns null, the call to
            // getStateObservable throws, the error is caught and that node is skipped. If the
            // connections path cannot be evaluated, no observers are registered.
            CoreNode connectionsNode=primBinder.getNode().evalToNode("/trees/config/connections");
            List allConnections=connectionsNode.getChildren();
            Iterator iter = allConnections.iterator();
            while(iter.hasNext())
            {
               try {
                    CoreNode node = (CoreNode)iter.next();
                    Connection connection= ConnectionManager.getConnection(node.getReferenceName());
                    registerObservable(connection.getStateObservable());
                } catch (Throwable e) {
                }
            }
        } catch (CoreExpressionException e) {
        }
    }

    /**
     * The notified object is not used, so any connection's state change refreshes both state cells
     * of every row in the current table.
     */
    public void cjObservableValueChanged(CJObservableValue object) {
        HierarchicalDatasetTable table=getDatasourceHds().getCurrentTable();
        boolean changed=false;
        int rowCount=table.rowCount();
        for(int i=0;i<rowCount;i++) {
            try {
                // A row that lacks the first cell skips both refreshes through
                // CellNotFoundException. A true result from refreshCell marks that something
                // changed.
                if (refreshCell(table.findHdsRowByPosition(i).getCell("stateTypePrimitive"), true)) { //$NON-NLS-1$
                    changed=true;
                }
                if (refreshCell(table.findHdsRowByPosition(i).getCell("stateTextPrimitive"), true)) { //$NON-NLS-1$
                    changed=true;
                }
            }
            catch (CellNotFoundException e) {
            }
        }
        // The binder is told only once per notification, with this datasource's id as the single
        // changed id.
        if (changed) {
            if (trace.verbose) {
                trace.info("Observable value changed in "+getDatasourceId()+ " for "+ this.getAssociator().getCoreDataSession().getUserSession().getId()); //$NON-NLS-1$
            }
            List changes=new ArrayList();
            changes.add(getDatasourceId());
            ((PrimitiveBinder)this.getAssociator()).changedPrimIds(changes);
        }
    }


    public void registerObservable(CJObservableValue observable)
    {
        // The check uses equals, so the same observable is subscribed at most once even when both
        // the constructor and childAdd reach it.
        if(!observingList.contains(observable))
        {
            observingList.add(observable);
            observable.addObserver(this);
            if (trace.detail) {
                trace.info("registered "+observable);
            }
        }
    }


    @Override
    public void close()
    {
        Iterator iter=observingList.iterator();
        while(iter.hasNext())
        {
            CJObservableValue obs=(CJObservableValue)iter.next();
            obs.removeObserver(this);
            if (trace.detail) {
                trace.info("removed "+obs);
            }
        }
    }


    @Override
    public void childAdd(Object parentKey, Long parentDbid, Long childDbid)
    {
        // The superclass handles the child first. The new node is then looked up by database id
        // and its connection observed, and any failure is ignored.
        super.childAdd(parentKey, parentDbid, childDbid);

        try
        {
            CoreNode node=this.getAssociator().getNode().getSession().getNode(childDbid);
            Connection connection= ConnectionManager.getConnection(node.getReferenceName());
            registerObservable(connection.getStateObservable());
        }
        catch(Throwable e)
        {
        }
    }



    @Override
    public HierarchicalDatasetRow addRowCallback(final OperationAdd atomicAddTransaction,
                                                 HierarchicalDatasetTable parentTable) throws AbstractDataSourceCallbackException {
        // let the super class add the row first
        HierarchicalDatasetRow newRow = super.addRowCallback(atomicAddTransaction, parentTable);

        try {
            // The mapped core node gets its own path as KEY. A failure to set it is rethrown as a
            // callback exception, so the add fails instead of leaving the key unset.
            CoreNode rowNode=((CoreLinearHdsMapEntry)newRow.getDataSourceMapping()).getMappedCoreNode();

            //update path key
            rowNode.setAttribute(CoreNode.KEY, rowNode.getPath());
            return newRow;
        } catch (CJDataValueException e) {
            throw new AbstractDataSourceCallbackException("Failed to update the key value for a new connection", e);
        }
    }



    @Override
    public boolean deleteRowCallback(final OperationDelete atomicDeleteTransaction,
                                     final HierarchicalDatasetRow currentRow) throws
                                                                              AbstractDataSourceCallbackException {
        // stop and remove the running connection before the row is deleted
        if (currentRow != null) {
            // The connection is stopped with argument 0 and then removed, but only when the
            // manager is initialized and a connection exists. A ConnectionException is traced and
            // the delete goes on.
            final CoreNode rowNode = ((CoreLinearHdsMapEntry) currentRow.getDataSourceMapping()).getMappedCoreNode();

            try {
                if (ConnectionManager.isInitialized()) {
                    final Connection connection =
                            ConnectionManager.getConnection(rowNode.getReferenceName());
                    if (connection != null) {
                        connection.stop(0);
                        ConnectionManager.removeConnection(rowNode.getReferenceName(), rowNode.getSession());
                        if (trace.detail) {
                            trace.info("Removing connection " + rowNode.getReferenceName());
                        }
                    }
                }
            } catch (ConnectionException e) {
                trace.error("Trying to remove connection " + rowNode.getReferenceName(), e); //$NON-NLS-1$
            }
            // Runs even when stopping or removing the connection failed.
            handleConnectionPostDelete(rowNode);
        }
        // let the super class finish processing, including performing the actual delete operation.
        return super.deleteRowCallback(atomicDeleteTransaction, currentRow);
    }

    //handle the post-delete tasks for a connection
    private void handleConnectionPostDelete(final CoreNode connNode) {
        // Only for definitions ending in "bacnetsc" is a keystore, built from the connection's
        // reference name, deleted without an audit record.
        if (connNode.getAttribute(CoreNode.DEFINITION).endsWith("bacnetsc")) {
            new BACnetSCConnectionKeystore(connNode.getReferenceName()).
                    deleteNoAudit();
        }

    }
}
