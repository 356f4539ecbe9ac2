package com.callazo.green.web.cjx;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.web.cjx.data.AbstractDataSourceCallbackException;
import com.callazo.green.web.cjx.data.HierarchicalDataset;
import com.callazo.green.web.cjx.data.HierarchicalDatasetRow;
import com.callazo.green.web.cjx.data.HierarchicalDatasetTable;
import com.callazo.green.web.cjx.data.LinearHdsMap;
import com.callazo.green.web.cjx.data.QueryParameters;
import com.callazo.green.web.cjx.transaction.OperationAdd;
import com.callazo.green.web.cjx.transaction.OperationDelete;
import com.callazo.green.web.cjx.transaction.OperationUpdate;
import com.callazo.green.web.cjx.transaction.XmlChange;
import com.callazo.green.web.cjx.transaction.XmlChangeSet;
import com.callazo.green.web.cjx.xml.XmlTemplate;
import com.callazo.green.web.coreaccess.Association;
import com.callazo.green.web.coreaccess.PrimitiveAssociator;
import com.callazo.green.web.coreaccess.ValidationDetails;
import com.callazo.green.web.coreaccess.valuebinders.ValueBinder;

import java.lang.reflect.Constructor;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The abstract data source is the class which does the
 * mapping between the Core data structure
 * and CJX Data containers.
 */
public abstract class AbstractDataSource extends ValueBinder implements DataSetListener  {
	private static final CJTrace trace = new CJTrace(AbstractDataSource.class);

	/**
	 * master DataSet for the datasource.
	 */
	private HierarchicalDataset datasourceHds = null;

	/**
	 * for any datasource, there needs to be a method for finding the primitives
	 * which will be mapped.
	 */
	private PrimitiveAssociator associator = null;
	/**
	 * List of microblocks referenced in this DS.  This is for knowledge mostly...
	 */
	private LinearHdsMap valuesToKeyMap = null;
	/**
	 * default name for the servlet.
	 */
	private String xmlUrl = null;
	/**
	 * Where we should start looking in the datasource
	 */
	private XmlTemplate valueDefinition = null;
	/**
	 * Unique ID for this datasource
	 */
	private String datasourceId = null;

	/**
	 * Last operation's status
	 */
	protected boolean lastOperationStatus = false;
	/**
	 * Maximum # of rows for an associator (or datasource's) linear dataset
	 */
	private int maxRows = -1;


	/**
	 * Pre and Post Handler (a class that runs methods prior and post changes)
	 */
	private AbstractDatasourcePrePostHandler prePostHandler = null;

	/**
	 * Datasource status is its own special dataset.  It is strictly read
	 * only.   Query value 'datasourceStatus' returns the current status.
	 * <p/>
	 * the datasourceStatus dataset looks like this in XML:
	 * <p/>
	 * &nbsp;&nbsp;&nbsp;&lt;status/&gt;<br/>
	 * &nbsp;&nbsp;&nbsp;&lt;statusId&gt;<br/>
	 * &nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&lt;valueId/&gt;<br/>
	 * &nbsp;&nbsp;&nbsp;&lt;/statusId&gt;<br/>
	 */
	private static class StatusSource {
		protected String statusId;
		protected String valueId;
		protected Collection statusValueStrings;

		protected StatusSource(String statusId, String valueId, Collection statusValueStrings) {
			this.statusId = statusId;
			this.valueId = valueId;
			this.statusValueStrings = statusValueStrings;
		}
	}

	/**
	 * Keyed by statusId, so registering the same statusId again replaces the earlier source;
	 * HashMap gives no order, so status rows may come out in any order.
	 */
	private Map statusSourcesMap = new HashMap();
	private String globalStatusId = "datasourceStatus";
	/**
	 * Result of the last setValue call; validate() returns this, so validation reports the outcome
	 * of the previous change, not the value passed in.
	 */
	ValidationDetails changeFailed = ValidationDetails.VALID;

	/**
	 * Register a method for inclusion in the Datasource status.
	 *
	 * @param statusId           id for the method. This will be the name of the top tag in the xml
	 * @param valueId            id for the value.  This is the name of the value in the statusId element.
	 * @param statusValueStrings strings representing the current values of the method
	 */
	protected void registerStatusSource(String statusId, String valueId, Collection statusValueStrings) {
		// The collection is kept, not copied, so getStatus reads whatever it holds at query time.
		statusSourcesMap.put(statusId, new StatusSource(statusId, valueId, statusValueStrings));
	}

	/**
	 * Construct a AbstractDataSource.
	 *
	 * @param dataDefinitionTemplate XML-like template describing the shape of this datasource
	 * @param primBinder             assocator to map between primitives and the template
	 */
	public AbstractDataSource(XmlTemplate dataDefinitionTemplate, PrimitiveAssociator primBinder) {
		// The maps and dataset are built before the template is read, so subclass constructors
		// calling super can rely on them being non-null.
		valuesToKeyMap = new LinearHdsMap();
		datasourceHds = new HierarchicalDataset(this);
		associator = primBinder;
		xmlUrl = DEFAULT_URL; // default url
		valueDefinition = dataDefinitionTemplate;
		// A null template is accepted here, but setValue later calls
		// getValueDefinition().getPrimId() and would then fail.
		if (valueDefinition != null) {
			datasourceHds.getCurrentTable().setIndexedColumn(valueDefinition.getIndexedColumn());
		}
	}


	/**
	 * Meant to be called when a source data event happens; not supported yet.
	 */
	public XmlChange onSourceDataEvent() {
		throw new AbstractDatasourceMethodNotImplemented("onSourceDataEvent: Framework API, this method is designed in, but not yet supported - will be shortly.");
	}

	/**
	 * This method will add a row to the data set.
	 * The row that is being updated is a CJX row that was just created from an Add transaction
	 *
	 * @param atomicAddTransaction Atomic Add Transaction
	 * @param table                table where we will add the row
	 * @return the added row
	 */
	@Override
	public HierarchicalDatasetRow addRowCallback(OperationAdd atomicAddTransaction, HierarchicalDatasetTable table)
	      throws AbstractDataSourceCallbackException {
		throw new AbstractDatasourceMethodNotImplemented("addRowCallback: If you see this exception, you need to implement this method");
	}

	/**
	 * This method is called when a row is attempting to be deleted from the data set.
	 * A row will not be deleted from the CJX data set until this is called.
	 *
	 * @param atomicDeleteTransaction Term to help with atomicity
	 * @param currentRow              The row that is in the datasource
	 * @return true if the row was successfully deleted from the core - false otherwise.
	 */
	@Override
	public boolean deleteRowCallback(OperationDelete atomicDeleteTransaction, HierarchicalDatasetRow currentRow)
	      throws AbstractDataSourceCallbackException {
		throw new AbstractDatasourceMethodNotImplemented("deleteRowCallback: If you see this exception, you need to implement this method");
	}

	/**
	 * This method is called to update a row in the data source when
	 * the row has certain changable values.
	 *
	 * @param atomicUpdateTransaction Term to help with atomicity.
	 * @param currentRow              The current row that we are updating
	 * @return true if the row was successfully updated - false otherwise
	 */
	@Override
	public boolean updateRowCallback(OperationUpdate atomicUpdateTransaction, HierarchicalDatasetRow currentRow)
	      throws AbstractDataSourceCallbackException {
		throw new AbstractDatasourceMethodNotImplemented("updateRowCallback: If you see this exception, you need to implement this method");
	}

	/**
	 * Called once on completion of a TransactionSet.
	 *
	 * @param changesApplied
	 */
	@Override
	public void changesCompleteCallback(XmlChangeSet changesApplied, HierarchicalDatasetTable tableWhereChangesManifested){
	}

	protected PrimitiveAssociator getAssociator() {
		return associator;
	}


	public HierarchicalDataset getDatasourceHds() {
		return datasourceHds;
	}


	public LinearHdsMap getValuesToKeyMap() {
		return valuesToKeyMap;
	}

	/**
	 * Uses the dataset's toString as the compact XML form; asPrettyXml gives the indented one.
	 */
	public String toXml() {
		return datasourceHds.toString();
	}

	public String asPrettyXml() {
		return datasourceHds.asPrettyXml();
	}

	public static String DEFAULT_URL = "/_common/servlet/cjxmlservlet";

	public String getXmlUrl() {
		return xmlUrl;
	}

	/**
	 * Null falls back to DEFAULT_URL, so getXmlUrl never returns null.
	 */
	public void setXmlUrl(String xmlUrl) {
		if (xmlUrl == null) xmlUrl = DEFAULT_URL;
		this.xmlUrl = xmlUrl;
	}

	public abstract String getValue(Association assoc, QueryParameters qparms) throws CoreExpressionException;

	/**
	 * Get the status of this datasource as a tiny XML subdocument
	 *
	 * @return status XML string
	 */
	public String getStatus(Association assoc, QueryParameters qparms) throws CoreExpressionException {
		// A fresh dataset on every call, so status rows never leak into the main datasource
		// dataset.
		HierarchicalDataset statusDataset = new HierarchicalDataset(this);
		HierarchicalDatasetRow statusRow = statusDataset.createRow("status");
		// The first row always reports lastOperationStatus under the name "datasourceStatus",
		// before any registered sources.
		statusRow.append(statusDataset.createCell(globalStatusId).setValue(Boolean.toString(lastOperationStatus))).setDelayed(false);
		statusDataset.append(statusRow);

		Iterator statusSourcesIter = statusSourcesMap.values().iterator();
		while (statusSourcesIter.hasNext()) {
			StatusSource currSource = (StatusSource) statusSourcesIter.next();
			HierarchicalDatasetRow currStatusRow = statusDataset.createRow(currSource.statusId);
			Iterator currSourceIter = currSource.statusValueStrings.iterator();
			while (currSourceIter.hasNext()) {
				// One cell per string, all with the same valueId; an empty collection yields an
				// empty row for that statusId.
				currStatusRow.append(statusDataset.createCell(currSource.valueId).setValue((String) currSourceIter.next())).setDelayed(false);
			}
			statusDataset.append(currStatusRow);
		}
		return statusDataset.asPrettyXml();
	}

	/**
	 * Answers a query with the delayed values, the datasource status or the regular value.
	 *
	 * @param assoc
	 * @param qparms
	 * @return
	 * @throws com.callazo.green.core.data.CoreExpressionException
	 *          - if the status or value lookup throws this exception
	 */
	public final String processQuery(Association assoc, QueryParameters qparms) throws CoreExpressionException {
		String xmlData = null;
		// Delayed requests take priority, so a delayed query named "datasourceStatus" goes to
		// getDelayedValues, not getStatus.
		if (qparms.anyDelayed()) {
			xmlData = getDelayedValues(assoc, qparms);
		} else if (qparms.getQueryName().equalsIgnoreCase(globalStatusId)) {
			xmlData = getStatus(assoc, qparms);
		} else {
			xmlData = getValue(assoc, qparms);
		}
		return xmlData;
	}

	/**
	 * Not supported here; subclasses that need it must override this method.
	 *
	 * @param assoc source association for the datasource
	 */
	@Override
	public String getValue(Association assoc) throws CoreExpressionException {
		throw new AbstractDatasourceMethodNotImplemented("getValue: If you see this exception, you need to implement this method");
	}


	/**
	 * Send a new value into the datasource
	 *
	 * @param assoc Association this abstract datasource is mapped to
	 * @param value string read from the panel
	 */
	@Override
	public final void setValue(Association assoc, String value) throws CJException {
		// Parse the client's changes and apply them, running the pre/post handler around them
		XmlChangeSet changeSetFromClient = new XmlChangeSet(value, this.getValueDefinition().getPrimId());
		// Reset first so a failure from an earlier call does not stick once a later change
		// succeeds.
		changeFailed = ValidationDetails.VALID;
		try {
			if (prePostHandler != null) {
				// The post handler runs only if both the pre handler and setValueImpl return
				// normally; a throw from either skips it.
				prePostHandler.handlePreChanges(changeSetFromClient);
			}
			setValueImpl(assoc, changeSetFromClient);
			if (prePostHandler != null) {
				prePostHandler.handlePostChanges(changeSetFromClient);
			}
		} catch (AbstractDataSourceCallbackException e) {
			// Records the failure for validate() before rethrowing; the ValidationDetails carries
			// the association id and the exception message.
			changeFailed = new ValidationDetails(assoc.getId(), "", e.getMessage());
			trace.error("could not set a value on the Datasource", e);
			// rethrow
			throw e;
		} catch (RuntimeException e) {
			changeFailed = new ValidationDetails(assoc.getId(), "", e.getMessage());
			trace.error("could not set a value on the Datasource", e);
			throw e;
		}
	}


	protected abstract void setValueImpl(Association assoc, XmlChangeSet changeSet) throws AbstractDataSourceException;

	/**
	 * Validates a new data value for the XML write associated with this ValueBinder.
	 * <p/>
	 *
	 * @param assoc association execution engine is associating a value binder with
	 * @param value is the new value we want to set for this node.
	 * @return the details of the last failed change, or VALID if the last change succeeded
	 */
	@Override
	public ValidationDetails validate(Association assoc, String value) {
		return changeFailed;
	}


	public String getDelayedValues(Association assoc, QueryParameters qparms) {
		// Any subclass receiving delayed queries must override this, or processQuery throws for
		// them.
		throw new AbstractDatasourceMethodNotImplemented("getValue: If you see this exception, you need to implement this method");
	}


	public XmlChangeSet getChanges() {
		return getDatasourceHds().getChanges();
	}

	public void clearChanges() {
		getDatasourceHds().clearChanges();
	}

	/**
	 * Creates something that extends the abstract data source and returns the created
	 * thingie.
	 *
	 * @param className                    fully qualified name of the class to instantiate
	 * @param opaqueDataDefinitionTemplate template handed to the datasource constructor, not cast here
	 * @return class created
	 * @throws Exception
	 */
	public static AbstractDataSource createAbstractDataSource(String className, Object opaqueDataDefinitionTemplate,
	                                                          PrimitiveAssociator primAssoc)
	      throws Exception {
		AbstractDataSource realAbs = null;
		try {
			// The class named must be public with a public (XmlTemplate, PrimitiveAssociator)
			// constructor; the template object is passed as given, so a wrong type fails at
			// newInstance.
			Class[] argsClass = new Class[]{XmlTemplate.class, PrimitiveAssociator.class};
			Object[] initArgs = new Object[]{opaqueDataDefinitionTemplate, primAssoc};

			Class datasourceClass = Class.forName(className);
			Constructor adsConstructor = datasourceClass.getConstructor(argsClass);
			// A class that is not an AbstractDataSource fails this cast with ClassCastException,
			// which is also logged and rethrown.
			realAbs = (AbstractDataSource) adsConstructor.newInstance(initArgs);
			// ok if that failed, and threw an exception, we won't get to here

		} catch (Exception e) {
			trace.error("Could not create the datasource instance", e);
			throw e;
		}

		return realAbs;
	}


	/**
	 * Creates something that extends the abstract data source pre and post handler and returns the created
	 * thingie.
	 *
	 * @param className    fully qualified name of the class to instantiate
	 * @param primAssoc
	 * @return class created
	 * @throws Exception
	 */
	public static AbstractDatasourcePrePostHandler createAbstractPrePostHandler(String className,
	                                                          PrimitiveAssociator primAssoc)
	      throws Exception {
		AbstractDatasourcePrePostHandler thingCreatedHere = null;
		try {
			// The handler class needs a public constructor taking only a PrimitiveAssociator.
			Class[] argsClass = new Class[]{PrimitiveAssociator.class};
			Object[] initArgs = new Object[]{primAssoc};

			Class prePostClass = Class.forName(className);
			Constructor adsConstructor = prePostClass.getConstructor(argsClass);
			thingCreatedHere = (AbstractDatasourcePrePostHandler) adsConstructor.newInstance(initArgs);
			// ok if that failed, and threw an exception, we won't get to here

		} catch (Exception e) {
			trace.error("Could not create the datasource prepost handler instance", e);
			throw e;
		}

		return thingCreatedHere;
	}

	/**
	 * Get the value definition
	 *
	 * @return value definition {@link com.callazo.green.web.cjx.xml.XmlTemplate XmlTemplate}
	 */
	public XmlTemplate getValueDefinition() {
		return valueDefinition;
	}

	/**
	 * Get the ID of this datasource
	 *
	 * @return datasource id
	 */
	public String getDatasourceId() {
		return datasourceId;
	}

	/**
	 * set the Datasource ID
	 *
	 * @param datasourceId id to set
	 */
	public void setDatasourceId(String datasourceId) {
		this.datasourceId = datasourceId;
		// Keeps the id on the master dataset the same as the datasource id.
		getDatasourceHds().setId(datasourceId);
	}

	/**
	 * Has a max number of rows allowed per dataset?
	 *
	 * @return true  row limit is > 0
	 */
	public boolean hasMaxRows() {
		// Zero or negative, including the default -1, means no row limit.
		return maxRows > 0;
	}

	/**
	 * Get the maximum number of rows allowed for this relation
	 *
	 * @return
	 */
	public int getMaxRows() {
		return maxRows;
	}

	/**
	 * Set the maximum number of rows allowed for this relation
	 *
	 * @param maxRows
	 */
	public void setMaxRows(int maxRows) {
		this.maxRows = maxRows;
	}


	/**
	 * Sets up a pre and post handler
	 *
	 * @param prePostHandler
	 */
	public void setPrePostHandler(AbstractDatasourcePrePostHandler prePostHandler) {
		// Null removes the handler; setValue then runs setValueImpl alone.
		this.prePostHandler = prePostHandler;
	}
}
