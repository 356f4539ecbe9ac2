/*
 * Binds UI associations to single cells of a CCN table wrapper. Every operation first resolves the
 * association to a CcnTableCell through CcnTableCell.getCell, passing the wrapper and a "database"
 * property resource built for the operator's locale, and then reads or writes that cell or its
 * row. Each write adds an audit line naming the row, the table path after its driver, the column,
 * and the old and new values. Reads are skipped once the wrapper reports a make-fresh error, and
 * read failures are traced and shown to the user. The row also supplies the number limits,
 * precision, size and an optional set definition path, and the device's equipment decides whether
 * a change reason is needed.
 */
package com.callazo.green.web.coreaccess.valuebinders;

import com.callazo.green.ccn.tables.CcnColumn;
import com.callazo.green.ccn.tables.CcnRow;
import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJPrimitiveRegistrationException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.CcnException;
import com.callazo.green.common.PropertyResource;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.web.ccn.tables.CcnTableCell;
import com.callazo.green.web.coreaccess.Association;
import com.callazo.green.web.coreaccess.CcnUITable;
import com.callazo.green.web.coreaccess.ControlDataAccessHelper;
import com.callazo.green.web.coreaccess.SingleValuedAssociation;

import java.util.Iterator;
import java.util.List;

/**
 * Value binder to retrieve a table cell's associated field/column value
 */
public class CcnTableValueBinder extends ValueBinder
		implements NoCoreNodeValueBinder, NoCoreNodeNumberRestriction, SetDefinitionNodeSupplier {
	private static final CJTrace trace = new CJTrace(CcnTableValueBinder.class);

	PropertyResource propertyResource = null;
	CcnUITable tableWrapper;

	public CcnTableValueBinder(CcnUITable tableWrapper) {
		super();
		this.tableWrapper = tableWrapper;

		// Built once in the constructor, and the same instance is handed to every
		// CcnTableCell.getCell call in this binder.
		propertyResource = new PropertyResource(
				tableWrapper.getNode().getSession().getUserSession().getOperator().getUserLocale(), "database");
	}

	public PropertyResource getPropertyResource() {
		return propertyResource;
	}

	public CcnUITable getTableWrapper() {
		return tableWrapper;
	}

	@Override
	public void setValue(Association assoc, String value) throws CJException {
		// try to get the cell from the association
		CcnTableCell cell = CcnTableCell.getCell(assoc, tableWrapper, propertyResource);

		// get the last value so we can provide it to audit message
		String lastVal = cell.get();

		// set the new value
		cell.set(value);

		// set the audit info using StringBuffer
		StringBuffer buf = new StringBuffer();
		// The audit text reads "For row <name> in table <path>, changed <column> column from <old>
		// to <new>". The old value is read before cell.set, so it holds the value being replaced.
		buf.append("For row ");
		buf.append(getPointName(cell));
		buf.append(" in table ");
		buf.append(getTableNamePath(tableWrapper.getNode()));
		buf.append(", changed ");
		buf.append(cell.getColumnName());
		buf.append(" column from ");
		buf.append(lastVal);
		buf.append(" to ");
		buf.append(value);

		// finally add audit message
		tableWrapper.addAuditDetailItem(buf.toString());
	}

	private String getPointName(CcnTableCell cell) {
		try {
			// A failure reading the NAME column gives an empty row name instead of aborting the
			// audit, because the new value has already been written at this point.
			return cell.getRow().get(CcnColumn.NAME);
		} catch (CcnException e) {
			return "";
		}
	}

	/**
	 * Returns the node's display path with the driver's display path removed from the front. The
	 * text kept starts three characters after the end of the driver path. If no driver is found,
	 * the driver path is treated as empty. If the driver path does not occur in the node path, the
	 * whole node path is returned.
	 */
	private String getTableNamePath(CoreNode node) {
		String driverDisplayPath = null;
		try {
			driverDisplayPath = node.findMyDriver().getDisplayPath();
		} catch (CoreNotFoundException e) {
			driverDisplayPath = "";
		}

		String nodeDisplayPath = node.getDisplayPath();
		int start = nodeDisplayPath.indexOf(driverDisplayPath);
		if (start > -1) {
			// For example, a driver path of length 10 found at index 0 gives a result that starts
			// at index 13.
			return nodeDisplayPath.substring(start + driverDisplayPath.length() + 3);
		}

		return nodeDisplayPath;
	}

	@Override
	public String getValue(Association assoc) throws CoreExpressionException {
		// try to get the cell from the association
		CcnTableCell cell = CcnTableCell.getCell(assoc, tableWrapper, propertyResource);

		String retVal = null;

		// After the wrapper has reported a make-fresh error, no read is attempted and null is
		// returned, which hasChanged counts as a change.
		if (!tableWrapper.isMakeFreshErrorReported()) {
			try {
				retVal = cell.get();
			} catch (CcnException e) {
				String errorMsg = "Error in getting value for expression "
						+ ((SingleValuedAssociation) assoc).getExpression();
				trace.error(errorMsg, e);
				// A read failure is traced and also sent to the user with code 3000, and the
				// method then returns null instead of throwing.
				tableWrapper.getNode().getSession().getUserSession().notifyUserOfError(3000, errorMsg);
			}
		}

		return retVal;
	}

	@Override
	public boolean hasChanged(Association assoc, boolean pollForUpdates) {
		// Only polled checks read the cell. A null value from a skipped or failed read always
		// counts as changed, while a CoreExpressionException counts as unchanged.
		if (pollForUpdates) {
			try {
				String value = getValue(assoc);
				return value == null ? true : (!value.equals(((SingleValuedAssociation) assoc).getLastValue()));
			} catch (CoreExpressionException e) {
				return false;
			}
		}

		return false;
	}

	@Override
	public void setupAssociation(Association assoc) {
		// The cell sets up the association first, and the association is then marked writable in
		// every case.
		CcnTableCell.getCell(assoc, tableWrapper, propertyResource).setupAssociation((SingleValuedAssociation) assoc);
		assoc.setWritable();
	}

	@Override
	public CoreNode getSetDefinitionNode(SingleValuedAssociation assoc, CoreNode location)
			throws CJPrimitiveRegistrationException {
		// try to get the cell from the association
		CcnTableCell cell = CcnTableCell.getCell(assoc, tableWrapper, propertyResource);

		try {
			// A row without a set definition path gives null. Otherwise the path is evaluated from
			// the given location, and both evaluation errors and data errors are rethrown as
			// registration error 3022 carrying the association's expression.
			String setDefPath = cell.getRow().getFormat().getSetDefPath();
			if (setDefPath == null) {
				return null;
			}
			return location.evalToNode(setDefPath);
		} catch (CoreExpressionException e) {
			throw new CJPrimitiveRegistrationException(3022, new String[] { assoc.getExpression() });
		} catch (CJDataValueException e) {
			throw new CJPrimitiveRegistrationException(3022, new String[] { assoc.getExpression() });
		}
	}

	public String getSize(SingleValuedAssociation assoc) {
		// try to get the cell from the association
		return CcnTableCell.getCell(assoc, tableWrapper, propertyResource).getSize();
	}

	@Override
	public ControlDataAccessHelper.NumberRestrictions getRestrictions(SingleValuedAssociation assoc) {
		// try to get the cell from the association
		CcnRow row = CcnTableCell.getCell(assoc, tableWrapper, propertyResource).getRow();

		String highLimit = null;
		String lowLimit = null;
		String precision = null;

		// A failure reading a limit is traced and leaves that limit null, so the other limit and
		// the precision are still returned. The precision read is not guarded this way.
		try {
			highLimit = row.getHighLimit();
		} catch (CcnException e) {
			trace.error("Error retrieving high limit for expression " + assoc.getExpression(), e);
			highLimit = null;
		}

		try {
			lowLimit = row.getLowLimit();
		} catch (CcnException e) {
			trace.error("Error retrieving low limit for expression " + assoc.getExpression(), e);
			lowLimit = null;
		}

		precision = Integer.toString(row.getFormat().getPrecision());

		// Only the high limit, the low limit and the precision are filled; the three null
		// arguments are left unset.
		return new ControlDataAccessHelper.NumberRestrictions(highLimit, lowLimit, null, null, null, precision);
	}

	/**
	 * Method to see if we need to add a change reason to the audit details
	 * 
	 * @return boolean indicating the need for change reason
	 */
	public boolean requiresChangeReason() {
		// Looks at the children of the table node's device that have node type 71 and follows each
		// one's TARGET attribute, stopping at the first target that requires a change reason. If
		// the device cannot be found, the failure is traced and false is returned.
		boolean reasonRequired = false;
		try {
			CoreNode device = tableWrapper.getNode().findMyDevice();
			List equipments = device.getChildrenByType((short) 71);
			Iterator iterator = equipments.iterator();

			while (iterator.hasNext()) {
				CoreNode equipment = ((CoreNode) iterator.next()).getCoreNodeAttribute(CoreNode.TARGET);

				if (equipment.getRequiresChangeReason()) {
					reasonRequired = true;
					break;
				}
			}
		} catch (CoreNotFoundException e) {
			trace.error("Cannot determine if change reason is required." + "  Error finding driver");
		}
		return reasonRequired;
	}
}
