/*
 * Callbacks through which row adds, deletes and updates in a hierarchical dataset reach the
 * backing data. AbstractDataSource implements this interface and passes itself to each
 * HierarchicalDataset it creates.
 */
package com.callazo.green.web.cjx;

import com.callazo.green.web.cjx.data.AbstractDataSourceCallbackException;
import com.callazo.green.web.cjx.data.HierarchicalDatasetRow;
import com.callazo.green.web.cjx.data.HierarchicalDatasetTable;
import com.callazo.green.web.cjx.transaction.OperationAdd;
import com.callazo.green.web.cjx.transaction.OperationDelete;
import com.callazo.green.web.cjx.transaction.OperationUpdate;
import com.callazo.green.web.cjx.transaction.XmlChangeSet;

public interface DataSetListener {
	/**
	 * Returns the row made for the add; the AbstractDataSource default throws
	 * AbstractDatasourceMethodNotImplemented.
	 */
	public HierarchicalDatasetRow addRowCallback(OperationAdd atomicAddTransaction, HierarchicalDatasetTable tableRow) throws AbstractDataSourceCallbackException;

	boolean deleteRowCallback(OperationDelete atomicDeleteTransaction, HierarchicalDatasetRow row) throws AbstractDataSourceCallbackException;

	/**
	 * AirflowDatasource returns true here and reports a failed write by throwing instead of
	 * returning false.
	 */
	boolean updateRowCallback(OperationUpdate atomicUpdateTransaction, HierarchicalDatasetRow row) throws AbstractDataSourceCallbackException;

	/**
	 * Called once on completion of a TransactionSet.
	 *
	 * @param changesApplied
	 * @throws AbstractDataSourceCallbackException
	 *
	 */
	public void changesCompleteCallback(XmlChangeSet changesApplied, HierarchicalDatasetTable tableWhereChangesManifested) throws AbstractDataSourceCallbackException;
}
