/*
 * Opens a field connection for one table node, reads the table from its device and exposes it as
 * rows, each also found by a generated id. The static getTable factory runs init and disconnects
 * the session if init fails. Afterwards rows take edits: forcible point writes and auto requests
 * are queued in forcedPoints, and commit sends that queue and then saves any direct table changes.
 * commit and makeFresh both reconnect first if the session has dropped, replacing the service
 * helper and the table's service; close ends the session.
 */
package com.callazo.green.ccn.tables;

import com.callazo.green.ccn.tables.scan.TableScanManager;
import com.callazo.green.comm.ccn.CcnAlarm;
import com.callazo.green.comm.ccn.CcnClientRequestProcessor;
import com.callazo.green.comm.ccn.CcnPocDataTable;
import com.callazo.green.comm.ccn.CcnPoint;
import com.callazo.green.comm.ccn.CcnSchedulePoint;
import com.callazo.green.comm.ccn.CcnServiceHelper;
import com.callazo.green.comm.ccn.CcnTable;
import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJIO;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.CcnException;
import com.callazo.green.common.LanguageManager;
import com.callazo.green.core.comm.connection.ConnectionException;
import com.callazo.green.core.comm.connection.ConnectionManager;
import com.callazo.green.core.comm.connection.ConnectionSession;
import com.callazo.green.core.data.CoreCcnHWDevice;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.CoreOctetStringNode;
import com.callazo.green.core.data.NodeType;
import com.callazo.green.core.main.CoreProduct;
import com.callazo.salamander.api.equipmentbuilder.CcnPicProperties;
import com.callazo.salamander.api.equipmentbuilder.CcnPicPropertiesConnection;
import com.callazo.salamander.api.equipmentbuilder.CcnPicPropertiesConnectionFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class CcnTableContainer
{
	private static final CJTrace trace = new CJTrace(CcnTableContainer.class);

	private CcnTable commTable;
	/**
	 * Unmodifiable list of rows in the device's order; the row at index i has id name_row_i, and a
	 * point's dependency index refers to this position.
	 */
	private List rows;
	/**
	 * Pending ForcedPointInfo entries, at most one per variable number because each add first
	 * removes an equal entry; emptied at every commit.
	 */
	private List forcedPoints = new ArrayList();
	private ConnectionSession connSession;
	/**
	 * Replaced together with connSession on reconnect, so rows fetch it through getServiceHelper
	 * each time.
	 */
	private CcnServiceHelper serviceHelper;
	private int bus;
	private int address;
	/**
	 * Set during init when any point row declares a dependency on a row index that exists.
	 */
	private boolean hasDependencies;
	private List<CcnPicProperties> props;
	/**
	 * Set by decision-point rows on each edit; nothing in this class resets it.
	 */
	private boolean decisionPointChanged;
	private HashMap<String, CcnRow> rowMap;

	private static final int STANDARD_FORCE_LEVEL = 4;

	/**
	 * If init throws, the finally block disconnects any session already opened before the
	 * exception propagates, so a failed build does not leave a connection open.
	 */
	public static CcnTableContainer getTable(CoreNode tableNode) throws CcnException
	{
		CcnTableContainer table = new CcnTableContainer();
		boolean initialized = false;
		try
		{
			table.init(tableNode);
			initialized = true;
		}
		finally
		{
			if (!initialized && table.connSession != null)
				table.connSession.disconnect();
		}

		return table;
	}

	private void init(CoreNode tableNode) throws CcnException
	{
		// 618: table reference node, 604: table node
		if (tableNode.getNodeType() == 618)
			tableNode = getRealTableNode(tableNode);
		// After resolution the node must be a table node; any other node type is rejected here.
		if (tableNode.getNodeType() != 604)
			throw new CcnException(tableNode + " must be a CRTABLE node type, but is a " + NodeType.toString(tableNode.getNodeType()) + ".");

		try
		{
			connSession = ConnectionManager.connectTo(tableNode);
		}
		catch (ConnectionException e)
		{
			throw new CcnException("Error getting table for " + tableNode + ". Reason: " + e.getMessage(), e);
		}

		rowMap = new HashMap<String, CcnRow>();

		// The connection's request processor is cast to CcnClientRequestProcessor; the helper
		// wrapping it carries all reads and writes for this table.
		CcnClientRequestProcessor service = (CcnClientRequestProcessor) connSession.getConnection().getClientService().getRequestProcessor();
		serviceHelper = new CcnServiceHelper(service);

		CoreCcnHWDevice device;
		try
		{
			device = (CoreCcnHWDevice) tableNode.findMyDevice();
		}
		catch (CoreNotFoundException e)
		{
			throw new CcnException("Cannot find device for " + tableNode + ". Reason: " + e.getMessage(), e);
		}

		// Bus and element numbers address the device for every table read and forced write.
		bus = device.getBusNumber();
		address = device.getElementNumber();

		int type = tableNode.getIntAttribute(CoreNode.TABLE_TYPE);
		int instance = tableNode.getIntAttribute(CoreNode.INSTANCE_NUMBER);

		// obtain list of point presentation objects that contains decision point information
		try
		{
			// Decision-point properties for the device model. On any failure the user is notified
			// only when an options dialog is available, and props is left empty so no row becomes
			// a decision point.
			CcnPicPropertiesConnection query = new CcnPicPropertiesConnectionFactory().create();
			props = query.getCcnProperties(device.getModelNumber(), LanguageManager.getSystemLocale());
			query.closeConnection();
		}
		catch (Exception e)
		{
			if (CoreProduct.doesOptionsDialog())
			{
				tableNode.getSession().getUserSession().notifyUserOfError(1000, "Error determining decision points for this table. " + e.getMessage());
			}
			props = Collections.emptyList();
		}

		// Director bytes come from the table node and language text from its grandparent; either
		// is null when that node has no matching children.
		Object[] directorBytes = getArrayOfDirectorBytes(tableNode);
		Object[] langText = getArrayOfLangText(tableNode.getParent().getParent());

		CoreNode useMetricNode = tableNode.getSession().getExpectedNode("/trees/config/system/ccn_settings/use_metric");
		boolean useMetric = useMetricNode.getBooleanAttribute(CoreNode.VALUE);
		
		try
		{
			CoreNode parent = tableNode.getParent();
			// A POC data table is read with the parent's type and instance plus the node's block
			// number, but only when the parent has a table type and this type is a POC instance
			// type; otherwise the plain bus, address, type and instance read is used.
			if (parent.hasAttribute(CoreNode.TABLE_TYPE) && CcnTable.isPOCInstanceType(type))
			{
				int pocType = parent.getIntAttribute(CoreNode.TABLE_TYPE);
				int pocInstance = parent.getIntAttribute(CoreNode.INSTANCE_NUMBER);
				int blocknum = tableNode.getIntAttribute(CoreNode.BLOCK_NUMBER);
				commTable = serviceHelper.getPOCInstanceTable(bus, address, pocType, pocInstance, type, instance, blocknum);
			}
			else
			{
				commTable = serviceHelper.getTable(bus, address, type, instance);
			}

			// Get point list to determine decision points
			List ourRows = new ArrayList();
			// Alarm, schedule and point tables each build their own row class; ids come from the
			// running row count, so they start at 0 and have no gaps.
			if (commTable.isAlarmTable())
			{
				List alarmsList = commTable.getAlarmList();
				for (Object anAlarmsList : alarmsList)
				{
					CcnAlarm alarm = (CcnAlarm)anAlarmsList;
					String rowId = makeRowId(ourRows.size());
					CcnRow newRow = new CcnAlarmRow(alarm, this, rowId);
					ourRows.add(newRow);
					rowMap.put(rowId, newRow);
				}
			}
			else if (commTable.isScheduleTable())
			{
				// Schedule points are read without director bytes or language text.
				List pointsList = commTable.getPointList(false, null, null, false);
				for (Object aPointsList : pointsList)
				{
					CcnSchedulePoint point = (CcnSchedulePoint) aPointsList;
					String rowId = makeRowId(ourRows.size());
					CcnRow newRow = new CcnScheduleRow(point, rowId);
					ourRows.add(newRow);
					rowMap.put(rowId, newRow);
				}
			}
			else
			{
				List pointsList = commTable.getPointList(directorBytes, langText, useMetric);
				for (Object aPointsList : pointsList)
				{
					CcnPoint point = (CcnPoint) aPointsList;
					String rowId = makeRowId(ourRows.size());
					CcnRow newRow = new CcnPointRow(point, this, isDecisionPoint(point), rowId);
					ourRows.add(newRow);
					rowMap.put(rowId, newRow);
				}

				//now that we have all the point rows built, we can build the dependencies
				for (Object ourRow : ourRows)
				{
					CcnPointRow row = (CcnPointRow) ourRow;
					// This pass runs after every point row exists, so a dependency on a later row
					// resolves. A dependency is a row index, -1 meaning none; e.g. a point at row
					// 5 with dependency 2 is added to row 2's list, so editing row 2's VALUE
					// resets row 5. An index outside the row list is reported to the user and
					// skipped.
					int depIndex = row.getPoint().getDependency();
					if (depIndex != -1)
					{
						try
						{
							CcnPointRow depRow = (CcnPointRow) ourRows.get(depIndex);
							depRow.addDependency(row);
							hasDependencies = true;
						}
						catch (IndexOutOfBoundsException e)
						{
							tableNode.getSession().getUserSession().notifyUserOfError(4000, "Encountered dependency on an unknown row: number " + depIndex);
						}
					}
				}
			}

			// Rows are published only once complete; a CJException anywhere above leaves rows
			// unset and fails init.
			rows = Collections.unmodifiableList(ourRows);
		}
		catch (CJException e)
		{
			throw new CcnException("Error communicating to field. Reason: " + e.getMessage(), e);
		}
	}

	private String makeRowId(int rowNumber)
	{
		// E.g. a table named T gives ids T_row_0, T_row_1 and so on.
		return getName() + "_row_" + rowNumber;
	}

	public CcnRow getRow(String rowId)
	{
		// Returns null for an id this table did not generate.
		return rowMap.get(rowId);
	}

	private boolean isDecisionPoint(CcnPoint point) throws CcnException
	{
		try
		{
			// Table and point names are trimmed on both sides before comparing; a point is a
			// decision point when any property matches both names.
			String pointName = point.getName().trim();

			String tableName = getName().trim();

			for (CcnPicProperties myProperty : props)
			{
				if (myProperty.getTableName().trim().equals(tableName) && myProperty.getPointName().trim().equals(pointName))
					return true;
			}
		}
		catch (com.callazo.green.comm.ccn.CcnException e)
		{
			throw new CcnException("Error getting point name. Reason: " + e.getMessage(), e);
		}

		return false;
	}

	public void setDecisionPointChanged()
	{
		decisionPointChanged = true;
	}

	public boolean hasDecisionPointChanged()
	{
		return decisionPointChanged;
	}

	CcnServiceHelper getServiceHelper()
	{
		return serviceHelper;
	}

	public boolean hasDependencies()
	{
		return hasDependencies;
	}

	private CoreNode getRealTableNode(CoreNode tableRefNode) throws CcnException
	{
		if (tableRefNode.getNodeType() != 618)
			throw new CcnException(tableRefNode + " must be a CRTABLE_REF node type, but is a " + NodeType.toString(tableRefNode.getNodeType()) + ".");

		// A reference is resolved by table type, instance and POC instance under the device's
		// driver child, which holds one tabletype_ node per category id. The first table node with
		// the same instance number is returned.
		int tableType = tableRefNode.getIntAttribute(CoreNode.TABLE_TYPE);
		int tableInstance = tableRefNode.getIntAttribute(CoreNode.INSTANCE_NUMBER);
		int tablePocInstance = tableRefNode.getIntAttribute(CoreNode.POC_INSTANCE);

		CoreNode driver = null;
		try
		{
			driver = tableRefNode.findMyDevice().getChild("driver");
		}
		catch (CoreNotFoundException e)
		{
			throw new CcnException("Could not locate driver node of " + tableRefNode, e);
		}

		int catid = TableScanManager.TableScanStep.getTypeId(tableType);
		CoreNode catNode = null;
		// If the driver has no child for this category, the reference cannot be resolved and the
		// error suggests discovering tables again.
		if (driver.hasChild("tabletype_" + catid))
		{
			catNode = driver.getExpectedChild("tabletype_" + catid);

			List tableList = new ArrayList();
			// When no group matches the POC instance, tableList stays empty and the lookup throws
			// below.
			if (tablePocInstance != 0)
			{
				// POC tables live in a table group (617) matching the POC instance
				List groups = catNode.getChildrenByType((short) 617);
				for (Object group : groups)
				{
					CoreNode groupNode = (CoreNode) group;
					if (groupNode.getIntAttribute(CoreNode.INSTANCE_NUMBER) == tablePocInstance)
					{
						tableList = groupNode.getChildrenByType((short) 604);
						break;
					}
				}
			}
			else
			{
				tableList = catNode.getChildrenByType((short) 604);
			}

			for (Object aTableList : tableList)
			{
				CoreNode table = (CoreNode) aTableList;
				if (table.getIntAttribute(CoreNode.INSTANCE_NUMBER) == tableInstance)
					return table;
			}

			throw new CcnException("Could not location reference node <" + tableRefNode + "> source.");
		}

		throw new CcnException("Category group of type " + tableType + " could not be found.  Try discovering tables again.");
	}

	/**
	 * Builds one String array per child of type 503 of the given node, in child order; within
	 * each, a string child's KEY attribute is its index, e.g. string children with keys 0 and 1
	 * fill a two-element array. Keys must be distinct and below the child count, since the array
	 * is sized by that count. Returns null when there are no such children.
	 */
	private Object[] getArrayOfLangText(CoreNode driver)
	{
		Object[] langText = null;
		if (driver.hasChildrenOfType((short) 503))
		{
			List children = driver.getChildrenByType((short) 503);
			langText = new Object[children.size()];
			int j = 0;
			for (Object aChildren : children)
			{
				CoreNode listNode = (CoreNode) aChildren;
				List strChildren = listNode.getChildrenByType((short) 407);
				String[] langTextInstance = new String[strChildren.size()];

				int i = 0;
				for (Object aStrChildren : strChildren)
				{
					CoreNode os = (CoreNode) aStrChildren;
					i = os.getIntAttribute(CoreNode.KEY);
					langTextInstance[i] = os.getValueString();
				}
				langText[j++] = langTextInstance;
			}
		}
		return langText;
	}

	/**
	 * Places each type 406 child's bytes into a 60-slot array at the index given by its KEY
	 * attribute; slots with no child, or whose value cannot be read, stay null. Returns null when
	 * the table node has no such children.
	 */
	private Object[] getArrayOfDirectorBytes(CoreNode tableNode)
	{
		Object[] directorBytes = null;

		if (tableNode.hasChildrenOfType((short) 406))
		{
			List children = tableNode.getChildrenByType((short) 406);
			directorBytes = new Object[60];
			int i = 0;
			for (Object aChildren : children)
			{
				CoreOctetStringNode os = (CoreOctetStringNode) aChildren;
				i = os.getIntAttribute(CoreNode.KEY);
				try
				{
					byte[] dbs = os.getValue();
					directorBytes[i] = dbs;
				}
				catch (CJDataValueException e)
				{
					if (trace.on)
						trace.error("Director Bytes value is invalid.  Can not create array of director bytes for table to use on points. " + os + " key=" + i);
				}
			}
		}

		return directorBytes;
	}

	public void close()
	{
		connSession.disconnect();
	}

	public void makeFresh() throws CcnException
	{
		// Reconnects first if needed, then resets the session before rereading the point list
		// without director bytes or language text. For alarm tables the
		// UnsupportedOperationException is not wrapped.
		reestablishConnectionIfNecessary();
		connSession.reset();
		try
		{
			if (commTable.isAlarmTable())
				throw new UnsupportedOperationException("Cannot make fresh on an alarm table");
			else
				commTable.getPointList(null, null, false);
		}
		catch (CJException e)
		{
			throw new CcnException("Error communicating to field. Reason: " + e.getMessage(), e);
		}
	}

	/**
	 * Indicates that our exit popup should indicate a make fresh if needed.
	 *
	 * @return true indicates we need to prompt the user about a make fresh
	 */
	public boolean needsMakeFresh()
	{
		int type;
		// For a POC instance table the type comes from its definition table; schedule and plain
		// tables use their own type. A make fresh is suggested only for status display and
		// maintenance tables.
		if (commTable.isScheduleTable())
			type = commTable.getType();
		else
			if (CcnTable.isPOCInstanceType(commTable.getType()))
				type = ((CcnPocDataTable) commTable).getDefinitionTable().getType();
			else
				type = commTable.getType();

		try
		{
			CcnTableType tableType = CcnTableType.findTableType(type);
			return tableType == CcnTableType.STATUS_DISPLAY || tableType == CcnTableType.MAINTENANCE;
		}
		catch (CJDataValueException e)
		{
			return false;   // unknown table type indicates a make fresh doesn't make sense
		}
	}

	public String getName()
	{
		return commTable.getName();
	}

	public String getType()
	{
		return CJIO.toHex(commTable.getType(), 3);
	}

	public String getInstance()
	{
		return Integer.toString(commTable.getInstance());
	}

	public String getNumber()
	{
		return Integer.toString(commTable.getNumber());
	}

	public boolean isAlarmTable()
	{
		return commTable.isAlarmTable();
	}

	public boolean isScheduleTable()
	{
		return commTable.isScheduleTable();
	}

	public boolean hasColumn(CcnColumn col)
	{
		// Only STATUS and FORCE_LEVEL can be absent: they are dropped for POC instance tables and
		// for user or service config tables, and kept when the table type is unknown.
		if (col == CcnColumn.STATUS || col == CcnColumn.FORCE_LEVEL)
			return hasStatusAndForceColumns();
		else
			return true;
	}

	private boolean hasStatusAndForceColumns()
	{
		if (CcnTable.isPOCInstanceType(commTable.getType()))
			return false;
		try
		{
			CcnTableType type = CcnTableType.findTableType(commTable.getType());
			return type != CcnTableType.USER_CONFIG && type != CcnTableType.SERVICE_CONFIG;
		}
		catch (CJDataValueException e)
		{
			// unknown table type, include the columns
			return true;
		}
	}

	public List getRows()
	{
		return rows;
	}

	public void addForcedPoint(int varNum, float value)
	{
		// remove matches on varNum alone, so a new force replaces any pending entry for that
		// variable and goes to the end; e.g. forcing variable 12 twice leaves one entry holding
		// the latest value.
		ForcedPointInfo pointInfo = new ForcedPointInfo(varNum, value, false, STANDARD_FORCE_LEVEL);
		forcedPoints.remove(pointInfo);
		forcedPoints.add(pointInfo);
	}

	public void addAutoPoint(int varNum, int forceLevel)
	{
		// The value 0 is not used for auto entries; an auto request likewise replaces a pending
		// force for the same variable.
		ForcedPointInfo pointInfo = new ForcedPointInfo(varNum, 0, true, forceLevel);
		forcedPoints.remove(pointInfo);
		forcedPoints.add(pointInfo);
	}

	public void commit() throws CcnException
	{
		reestablishConnectionIfNecessary();

		List exceptions = new ArrayList();
		// Each pending entry is sent on its own so one failure does not stop the rest; errors are
		// collected and the queue is cleared even when some entries failed, so they are not sent
		// again.
		for (Object forcedPoint : forcedPoints)
		{
			try
			{
				ForcedPointInfo pointInfo = (ForcedPointInfo) forcedPoint;
				if (pointInfo.isAuto)
					serviceHelper.autoVariableByNumber(bus, address, pointInfo.varNum, pointInfo.forceLevel);
				else
					serviceHelper.writeVariableByNumber(bus, address, pointInfo.varNum, pointInfo.value, pointInfo.forceLevel);
			}
			catch (Exception e)
			{
				exceptions.add(e);
			}
		}
		forcedPoints.clear();

		try
		{
			// Direct table edits are saved after the forced points, and only when the table
			// reports changes.
			if (commTable.hasTableChanged())
				commTable.saveTableChanges();
		}
		catch (Exception e)
		{
			exceptions.add(e);
		}

		// All collected failures are reported together in one CcnCommitException.
		if (!exceptions.isEmpty())
			throw new CcnCommitException("Error during commit.", exceptions);
	}

	public CcnTable getCommTable()
	{
		return commTable;
	}

	private void reestablishConnectionIfNecessary() throws CcnException
	{
		if (!connSession.isActive())
		{
			try
			{
				// The new session gets a new helper and the comm table is switched to the new
				// service, so existing rows keep working through getServiceHelper.
				connSession = connSession.reestablishConnection();
				CcnClientRequestProcessor service = (CcnClientRequestProcessor) connSession.getConnection().getClientService().getRequestProcessor();
				serviceHelper = new CcnServiceHelper(service);
				commTable.replaceService(service);
			}
			catch (ConnectionException e)
			{
				throw new CcnException("Error reestablishing field communications. Reason: " + e.getMessage(), e);
			}
		}
	}

	/**
	 * Queued write or auto request for one variable number; equality, hash and ordering all use
	 * varNum only.
	 */
	private static final class ForcedPointInfo implements Comparable
	{
		private int varNum;
		private float value;
		private boolean isAuto;
		private int forceLevel;

		public ForcedPointInfo(int varNum, float value, boolean auto, int forceLevel)
		{
			this.varNum = varNum;
			this.value = value;
			isAuto = auto;
			this.forceLevel = forceLevel;
		}

		public int compareTo(Object o)
		{
			// Orders by ascending variable number, e.g. 3 against 10 gives -7.
			return varNum - ((ForcedPointInfo) o).varNum;
		}

		// entries for the same variable replace each other in the pending list
		public boolean equals(Object o)
		{
			return o instanceof ForcedPointInfo && varNum == ((ForcedPointInfo) o).varNum;
		}

		public int hashCode()
		{
			return varNum;
		}
	}
}
