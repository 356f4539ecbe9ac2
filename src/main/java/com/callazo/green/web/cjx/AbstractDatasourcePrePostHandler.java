package com.callazo.green.web.cjx;

import com.callazo.green.common.CJTrace;
import com.callazo.green.web.cjx.transaction.XmlChangeSet;
import com.callazo.green.web.coreaccess.PrimitiveAssociator;

/**
 * A class designed to handle any work required to be done prior to or after the changes have been
 * made to a data source
 */
public abstract class AbstractDatasourcePrePostHandler {
	/**
	 * trace object for logging
	 */
	private static final CJTrace trace = new CJTrace(AbstractDatasourcePrePostHandler.class);

	/**
	 * for any datasource, there needs to be a method for finding the primitives
	 * which will be mapped.
	 */
	protected PrimitiveAssociator associator = null;

	public AbstractDatasourcePrePostHandler(PrimitiveAssociator primBinder) {
		associator = primBinder;
		if (trace.general){
			trace.info("Creating pre/post handler");
		}
	}


	/**
	 * Called before the changes are applied to the data source.
	 * @param changeSet
	 * @throws com.callazo.green.web.cjx.AbstractDatasourcePrePostHandlerException if any processing, for whatever reason, goes wrong in here
	 */
	public abstract void handlePreChanges(XmlChangeSet changeSet) throws AbstractDatasourcePrePostHandlerException;


	/**
	 * Called after the changes have been applied to the data source.
	 *
	 * @param changeSet
	 * @throws com.callazo.green.web.cjx.AbstractDatasourcePrePostHandlerException if any processing, for whatever reason, goes wrong in here
	 */
	public abstract void handlePostChanges(XmlChangeSet changeSet) throws AbstractDatasourcePrePostHandlerException;
}
