/*
 * Adapts one CcnSchedulePoint to a table row, reading and writing cells through the schedule
 * variants of the point column accessors. Schedule rows have no dependencies, are not forcible,
 * report every column as editable and cannot be released. The format is chosen from the point's
 * data type among three format objects each row builds for itself.
 */
package com.callazo.green.ccn.tables;

import com.callazo.green.ccn.tables.formats.CcnFormat;
import com.callazo.green.ccn.tables.formats.CcnScheduleFormat;
import com.callazo.green.comm.ccn.CcnSchedulePoint;
import com.callazo.green.common.CcnException;

import java.util.Collections;
import java.util.List;

public class CcnScheduleRow implements CcnRow
{
	CcnSchedulePoint point;
	private String id;
	/**
	 * One format per data type recognised by getFormat; each row creates its own three instances.
	 */
	private CcnScheduleFormat OVRD_FORMAT = new CcnScheduleFormat((byte) 81);
	private CcnScheduleFormat DOW_FORMAT = new CcnScheduleFormat((byte) 80);
	private CcnScheduleFormat TIME_FORMAT = new CcnScheduleFormat((byte) 87);

	CcnScheduleRow(CcnSchedulePoint point, String id)
	{
		this.point = point;
		this.id = id;
	}

	public String get(CcnColumn col) throws CcnException
	{
		try
		{
			return getPointColumn(col).getScheduleData(point);
		}
		catch (Exception e)
		{
			throw new CcnException("Error finding value for column " + col + ". Reason: " + e.getMessage(), e);
		}
	}

	public String getLowLimit() throws CcnException
	{
		return point.getLowLimit();
	}

	public String getHighLimit() throws CcnException
	{
		return point.getHighLimit();
	}

	public CcnFormat getFormat()
	{
		byte dataType = point.getDataType();
		// A data type of 81 or 80 selects the matching format; any other value, not only 87, falls
		// back to TIME_FORMAT.
		if (dataType == 81)
			return OVRD_FORMAT;

		if (dataType == 80)
			return DOW_FORMAT;

		return TIME_FORMAT;
	}

	public boolean isEditable(CcnColumn col)
	{
		return true;
	}

	public boolean isForcible()
	{
		return false;
	}

	public boolean hasDependencies()
	{
		return false;
	}

	public List getDependencies()
	{
		return Collections.emptyList();
	}

	public String getId()
	{
		return id;
	}

	public void set(CcnColumn col, String value) throws CcnException, NumberFormatException
	{
		try
		{
			// A column that is not a PointColumn throws IllegalArgumentException in
			// getPointColumn; it and any setter failure are wrapped in CcnException naming the
			// column and value.
			getPointColumn(col).setScheduleData(point, value);
		}
		catch (Exception e)
		{
			throw new CcnException("Error setting column " + col + " to " + value + ".  Reason: " + e.getMessage(), e);
		}
	}

	public void release()
	{
		// Release always throws for schedule rows, in line with isForcible returning false.
		throw new UnsupportedOperationException("Cannot modify schedule tables");
	}

	private CcnColumn.PointColumn getPointColumn(CcnColumn col)
	{
		if (col instanceof CcnColumn.PointColumn)
			return (CcnColumn.PointColumn) col;
		else
			throw new IllegalArgumentException(col + " is not a valid column for a standard (schedule) table.");
	}
}
