package com.callazo.green.comm.ccn;

import com.callazo.green.common.CJException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A table of a CCN device (station bus,element): its header (type, instance, name, block) and,
 * once loaded, its points or alarms. Values set on the points are kept until
 * {@link #saveTableChanges} writes the changed table back.
 * <p>
 * Table types as the tree uses them: 0x40 and 0x43 alarms, 0x614 time schedules, 33 the date and
 * time table, 145 language text, 153 menus; types above 0xFF are data tables of a POC definition
 * (low byte: the definition's type).
 * <p>
 * Decoding the parameter definitions and values of a table block is not in the source tree, so
 * loading the points from the device is refused; points given with {@link #setPoints} (e.g. from
 * a backup file) work fully.
 */
public class CcnTable
{
    public static final int TYPE_TIME = 33;
    public static final int TYPE_ALARM = 0x40;
    public static final int TYPE_ALARM_HISTORY = 0x43;
    public static final int TYPE_LANGUAGE_TEXT = 145;
    public static final int TYPE_MENU = 153;
    public static final int TYPE_TIME_SCHEDULES = 0x614;

    protected CcnClientRequestProcessor service;
    protected final CcnHeader header;
    protected final int bus;
    protected final int element;
    protected final int instance;

    private List points;
    private List alarms;
    private boolean changed;

    protected CcnTable(CcnClientRequestProcessor service, CcnHeader header, int bus, int element, int instance)
    {
        this.service = service;
        this.header = header;
        this.bus = bus;
        this.element = element;
        this.instance = instance;
    }

    /**
     * Returns true if the table type is that of a data table of a POC definition.
     */
    public static boolean isPOCInstanceType(int type)
    {
        return type > 0xFF;
    }

    public CcnHeader getHeader()
    {
        return header;
    }

    public int getType()
    {
        return header != null ? header.getType() : 0;
    }

    public String getName()
    {
        return header != null ? header.getName() : "";
    }

    public int getInstance()
    {
        return instance;
    }

    /** Returns the number of the block holding the table's data. */
    public int getNumber()
    {
        return header != null ? header.getBlockNumber() : 0;
    }

    public int getBus()
    {
        return bus;
    }

    public int getElement()
    {
        return element;
    }

    public CcnAddress getAddress()
    {
        return new CcnAddress(bus, element);
    }

    public CcnClientRequestProcessor getService()
    {
        return service;
    }

    /** Uses another client service (e.g. after the connection was restarted). */
    public void replaceService(CcnClientRequestProcessor service)
    {
        this.service = service;
    }

    /** Returns true for a POC definition table, whose data is in its data tables. */
    public boolean isPOCType()
    {
        return false;
    }

    public boolean isAlarmTable()
    {
        return getType() == TYPE_ALARM_HISTORY || getType() == TYPE_ALARM;
    }

    public boolean isScheduleTable()
    {
        return getType() == TYPE_TIME_SCHEDULES;
    }

    /** Gives the table its points (CcnPoint or CcnSchedulePoint), e.g. read from a backup. */
    public synchronized void setPoints(List points)
    {
        this.points = new ArrayList(points);
    }

    /** Gives the alarm history table its alarms. */
    public synchronized void setAlarms(List alarms)
    {
        this.alarms = new ArrayList(alarms);
    }

    /**
     * Returns the points of the table, loading them first if needed.
     * @param reload true to read them from the device again
     * @param directorBytes the table's director bytes (which points are shown), or null
     * @param langText the device's language text, or null
     * @param useMetric true to give values in metric units
     */
    public synchronized List getPointList(boolean reload, Object[] directorBytes, Object[] langText, boolean useMetric) throws CJException
    {
        if (points == null || reload)
            points = loadPoints(directorBytes, langText, useMetric);
        return Collections.unmodifiableList(points);
    }

    public List getPointList(Object[] directorBytes, Object[] langText, boolean useMetric) throws CJException
    {
        return getPointList(false, directorBytes, langText, useMetric);
    }

    /**
     * Reads the points from the device. Refused: the table block format is not known.
     */
    protected List loadPoints(Object[] directorBytes, Object[] langText, boolean useMetric) throws CJException
    {
        throw CcnClientHelper.unknownFormat("table " + getName() + " point decoding");
    }

    /**
     * Returns the alarms of an alarm history table.
     */
    public synchronized List getAlarmList() throws CJException
    {
        if (!isAlarmTable())
            throw new CcnException("Table " + getName() + " is not an alarm table");
        if (alarms == null)
            throw CcnClientHelper.unknownFormat("alarm history decoding");
        return Collections.unmodifiableList(alarms);
    }

    /**
     * Returns the loaded point with the given name (case ignored), or null.
     */
    public synchronized CcnPoint getCcnPoint(String name) throws CcnException
    {
        if (points == null)
            throw new CcnException("The points of table " + getName() + " have not been loaded");
        for (Object o : points)
        {
            if (o instanceof CcnPoint && name.equalsIgnoreCase(((CcnPoint) o).getName()))
                return (CcnPoint) o;
        }
        return null;
    }

    private CcnPoint getExpectedPoint(String name) throws CJException
    {
        if (points == null)
            getPointList(false, null, null, false);
        CcnPoint point = getCcnPoint(name);
        if (point == null)
            throw new CcnException("Table " + getName() + " has no point " + name);
        return point;
    }

    /** Returns the value of the named point as text. */
    public String getPointValue(String name) throws CJException
    {
        return getExpectedPoint(name).getValue();
    }

    /** Returns the value of the named point as its discrete text (e.g. "Enable"). */
    public String getPointValueAsDiscrete(String name) throws CJException
    {
        CcnPoint point = getExpectedPoint(name);
        return point.getValueAsDiscrete(point.getValue());
    }

    /** Marks the table as changed; points call this when a value is set. */
    public synchronized void setTableChanged()
    {
        changed = true;
    }

    public synchronized boolean hasTableChanged()
    {
        return changed;
    }

    /**
     * Writes the changed table back to the device. Refused: the table block format is not known.
     */
    public synchronized void saveTableChanges() throws CJException
    {
        if (!changed)
            return;
        throw CcnClientHelper.unknownFormat("table " + getName() + " encoding");
    }

    @Override
    public String toString()
    {
        return getName() + " (" + bus + "," + element + " type " + getType() + " instance " + instance + ")";
    }
}
