/*
 * Adapts one CcnPoint to a table row, reading and writing cells through point columns and
 * reporting edits back to the owning CcnTableContainer. A VALUE edit on a forcible point is not
 * applied to the point but queued on the container as a forced write, and release queues an auto
 * request; the container sends both on commit. Rows can be linked so that changing one row's VALUE
 * resets each dependent row to its low limit. Edits on decision points set the container's changed
 * flag.
 */
package com.callazo.green.ccn.tables;

import com.callazo.green.ccn.tables.formats.CcnFormat;
import com.callazo.green.ccn.tables.formats.CcnPointFormat;
import com.callazo.green.comm.ccn.CcnPoint;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJRuntimeException;
import com.callazo.green.common.CcnException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class CcnPointRow implements CcnRow
{
	private CcnPoint point;
	private CcnTableContainer table;
	/**
	 * Rows whose point depends on this one, added by the container once all rows exist and walked
	 * by set after each VALUE change.
	 */
	private List dependencies = new ArrayList(0);
	/**
	 * Fixed at construction; when true, every successful set marks the owning table as having a
	 * changed decision point.
	 */
	private boolean isDecisionPoint;
	private String id;

	public CcnPointRow(CcnPoint point, CcnTableContainer table, boolean isDecisionPoint, String id)
	{
		this.point = point;
		this.table = table;
		this.isDecisionPoint = isDecisionPoint;
		this.id = id;
	}

	public String get(CcnColumn col) throws CcnException
	{
		try
		{
			// A column that is not a PointColumn makes getPointColumn throw
			// IllegalArgumentException, which the catch below turns into a CcnException like any
			// other failure.
			return getPointColumn(col).getData(point);
		}
		catch (Exception e)
		{
			throw new CcnException("Error finding value for column " + col + ". Reason: " + e.getMessage(), e);
		}
	}

	public String getLowLimit() throws CcnException
	{
		try
		{
			return point.getLowLimit();
		}
		catch (CJException e)
		{
			throw new CcnException("Error finding low limit of the point. Reason: " + e.getMessage(), e);
		}
	}

	public String getHighLimit() throws CcnException
	{
		try
		{
			return point.getHighLimit();
		}
		catch (CJException e)
		{
			throw new CcnException("Error finding high limit of the point. Reason: " + e.getMessage(), e);
		}
	}

	public CcnFormat getFormat()
	{
		return new CcnPointFormat(this);
	}

	public CcnPoint getPoint()
	{
		return point;
	}

	void addDependency(CcnPointRow row)
	{
		dependencies.add(row);
	}

	/**
	 * Called when the row this one depends on changes its VALUE. It resets this row's VALUE to its
	 * low limit through set, which in turn notifies this row's own dependents and queues a forced
	 * write if the point is forcible. A failure is only logged, so the caller's set still
	 * completes, and the point's text map is cleared either way.
	 */
	void dependencyChanged()
	{
		try
		{
			set(CcnColumn.VALUE, getLowLimit());
		}
		catch (CcnException e)
		{
			CJProduct.logFault("Error getting low limit of row " + point, e);
		}
		point.clearTextMap();
	}

	public boolean hasDependencies()
	{
		return !dependencies.isEmpty();
	}

	public List getDependencies()
	{
		return Collections.unmodifiableList(dependencies);
	}

	public String getId()
	{
		return id;
	}

	public boolean getIsDecisionPoint()
	{
		return isDecisionPoint;
	}

	public Map getTextMapHelper()
	{
		// Uses the container's current service helper, which is replaced when the connection is
		// reestablished.
		return point.refreshTextMap(table.getServiceHelper());
	}

	public boolean isEditable(CcnColumn col)
	{
		try
		{
			// Only DESCRIPTION and VALUE can be editable, each as the point itself reports; any
			// other column is read-only. A comm-layer CcnException is rethrown unchecked because
			// this method declares none.
			if (col == CcnColumn.DESCRIPTION)
				return point.isDescriptionEditable();
			else
				if (col == CcnColumn.VALUE)
					return point.isValueEditable();
				else
					return false;
		}
		catch (com.callazo.green.comm.ccn.CcnException e)
		{
			throw new CJRuntimeException("Unexpected error. Reason: " + e.getMessage(), e);
		}
	}

	public boolean isForcible()
	{
		try
		{
			return point.isForcible();
		}
		catch (CJException e)
		{
			throw new CJRuntimeException("Error determining whether point is forcible. Reason: " + e.getMessage(), e);
		}
	}

	public void set(CcnColumn col, String value) throws CcnException, NumberFormatException
	{
		try
		{
			// For a forcible point, a VALUE edit is converted to its write form and queued on the
			// container as a float at the standard force level, to be sent on commit; e.g.
			// converted text "72.5" queues 72.5f. Text that Float.parseFloat rejects ends up
			// wrapped in CcnException by the catch below.
			if (point.isForcible() && CcnColumn.VALUE == col)
			{
				value = point.convertValueForWrite(value);
				table.addForcedPoint(point.getVarNumber(), Float.parseFloat(value));
			}
			else
				getPointColumn(col).setData(point, value);

			// Dependents are notified only after the VALUE write or queueing succeeds, so a failed
			// write leaves them untouched.
			if (CcnColumn.VALUE == col)
			{
				for (Object dependency : dependencies)
				{
					CcnPointRow depRow = (CcnPointRow) dependency;
					depRow.dependencyChanged();
				}
			}

			if (isDecisionPoint)
				table.setDecisionPointChanged();
		}
		catch (Exception e)
		{
			// The message shows value after any conversion above, since value is reassigned for
			// forcible points.
			throw new CcnException("Error setting column " + col + " to " + value + ".  Reason: " + e.getMessage(), e);
		}
	}

	public void release()
	{
		try
		{
			// Queues an auto request at the point's current force level; on the container it
			// replaces any pending force for the same variable and is sent on commit.
			table.addAutoPoint(point.getVarNumber(), point.getForceLevel());
		}
		catch (com.callazo.green.comm.ccn.CcnException e)
		{
			throw new CJRuntimeException("Error autoing VALUE.  Reason: " + e.getMessage(), e);
		}
	}

	private CcnColumn.PointColumn getPointColumn(CcnColumn col)
	{
		if (col instanceof CcnColumn.PointColumn)
			return (CcnColumn.PointColumn) col;
		else
			throw new IllegalArgumentException(col + " is not a valid column for a standard (point) table.");
	}
}
