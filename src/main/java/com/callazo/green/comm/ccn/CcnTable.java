package com.callazo.green.comm.ccn;

import com.callazo.green.commbase.Buffer.Endian;
import com.callazo.green.commbase.api.CommException;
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
 * The points are read from two blocks, whose layout is chosen (see {@link CcnClientHelper} for
 * the block header): the definition block (1) holds for each point its name (8), description
 * (24), data type, format, units code, flags (1 forcible, 2 value editable, 4 description
 * editable, 8 metric), variable number (2), low and high limit (floats), the position of the
 * point it depends on (0xFF none) and its number of decimals; the value block (2) holds for each
 * point its value (float), status and force level; the text block (3) holds the texts of discrete
 * values, for each its point's position, the value and the text (16). Saving writes the first two
 * blocks back. An alarm table
 * holds its alarms in block 1: device name (8), flags (1 return to normal), alarm type, level,
 * source, time (8), date (8), variable name (8), table name (8), value and limit (floats) and units
 * code.
 */
public class CcnTable
{
    /**
     * These table type codes are compared against the type in the table header. A table without a
     * header has type 0 and matches none of them.
     */
    public static final int TYPE_TIME = 33;
    public static final int TYPE_ALARM = 0x40;
    public static final int TYPE_ALARM_HISTORY = 0x43;
    public static final int TYPE_LANGUAGE_TEXT = 145;
    public static final int TYPE_MENU = 153;
    public static final int TYPE_TIME_SCHEDULES = 0x614;

    /**
     * This is not final, because replaceService swaps it when the connection is restarted.
     */
    protected CcnClientRequestProcessor service;
    protected final CcnHeader header;
    protected final int bus;
    protected final int element;
    protected final int instance;

    /** Block holding the point definitions. */
    public static final int DEFINITION_BLOCK = 1;
    /** Block holding the point values. */
    public static final int VALUE_BLOCK = 2;
    /** Block holding the texts of discrete values. */
    public static final int TEXT_BLOCK = 3;
    /** Bytes of a point definition. */
    public static final int DEFINITION_LENGTH = 48;
    /** Bytes of a point value. */
    public static final int VALUE_LENGTH = 6;
    private static final int DESCRIPTION_LENGTH = 24;

    /**
     * This is null until loaded. Once loaded, it holds CcnPoint and CcnSchedulePoint objects in
     * table order, and the position in this list is the point position the text block and
     * dependencies refer to.
     */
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
        // Any type code above one byte counts, e.g. 0x1FF is true and 0xFF is false.
        return type > 0xFF;
    }

    public CcnHeader getHeader()
    {
        return header;
    }

    public int getType()
    {
        // A table without a header reports type 0, an empty name and block 0.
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
        // The list is copied, so the caller's later changes to its own list do not reach the
        // table.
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
        // Points are read from the device once. With reload true they are read again, which
        // replaces unsaved values and clears the changed flag.
        if (points == null || reload)
            points = loadPoints(directorBytes, langText, useMetric);
        // The caller gets a read-only view of the current list. A later reload assigns a new list,
        // so an older view keeps showing the old points.
        return Collections.unmodifiableList(points);
    }

    public List getPointList(Object[] directorBytes, Object[] langText, boolean useMetric) throws CJException
    {
        return getPointList(false, directorBytes, langText, useMetric);
    }

    /** Returns the number of the block holding the point definitions. */
    protected int getDefinitionBlock()
    {
        return DEFINITION_BLOCK;
    }

    /** Returns the number of the block holding the point values. */
    protected int getValueBlock()
    {
        return VALUE_BLOCK;
    }

    /**
     * Reads a block of this table; the returned buffer is positioned at the block's first entry
     * and the entry count is given in count[0].
     */
    protected CcnBuffer readBlock(int block, int[] count) throws CJException
    {
        // A reply holds the reply status, then the block header whose first byte is the entry
        // count, then the entries. A reply too short for this becomes a CcnException naming the
        // block.
        CcnBuffer buffer = service.getClientHelper().readTableBlock(bus, element, getType(), block, instance, null);
        try
        {
            buffer.readBytes(CcnClientHelper.REPLY_STATUS_LENGTH);
            count[0] = buffer.decodeByte();
            buffer.readBytes(CcnClientHelper.BLOCK_HEADER_LENGTH - 1);
        }
        catch (CommException e)
        {
            throw new CcnException("Block " + block + " of table " + getName() + " is too short", e);
        }
        return buffer;
    }

    /**
     * Reads the points from the device: their definitions, then their values. A schedule table
     * gives CcnSchedulePoints, any other table CcnPoints.
     */
    protected List loadPoints(Object[] directorBytes, Object[] langText, boolean useMetric) throws CJException
    {
        int[] count = new int[1];
        CcnBuffer definitions = readBlock(getDefinitionBlock(), count);
        List loaded = new ArrayList(count[0]);
        try
        {
            for (int i = 0; i < count[0]; i++)
            {
                // Fields are read in block order, and saveTableChanges writes them in the same
                // order. One definition is 8 + 24 + 1 + 1 + 1 + 1 + 2 + 4 + 4 + 1 + 1 = 48 bytes,
                // which is DEFINITION_LENGTH.
                String name = CcnClientHelper.decodeText(definitions, CcnClientHelper.NAME_LENGTH);
                String description = CcnClientHelper.decodeText(definitions, DESCRIPTION_LENGTH);
                byte type = (byte) definitions.decodeByte();
                byte format = (byte) definitions.decodeByte();
                int units = definitions.decodeByte();
                int flags = definitions.decodeByte();
                int varNumber = definitions.decodeShort();
                // A float is carried as its 32-bit IEEE pattern in four big-endian bytes.
                float low = Float.intBitsToFloat((int) definitions.readUnsBytesIntoLong(4, Endian.Big));
                float high = Float.intBitsToFloat((int) definitions.readUnsBytesIntoLong(4, Endian.Big));
                int dependency = definitions.decodeByte();
                int precision = definitions.decodeByte();
                CcnDataType dataType = new CcnDataType(type, format, 4, 0, precision);
                // A schedule point needs its value to be constructed, so an array stands in for it
                // until readValues replaces it. The array order (name, type, description, units,
                // low, high, metric) is what readValues indexes.
                if (isScheduleTable())
                {
                    // made once its value is read
                    loaded.add(new Object[] { name, dataType, description, units, CcnPoint.formatValue(dataType, low),
                            CcnPoint.formatValue(dataType, high), (flags & 8) != 0 });
                }
                else
                {
                    // Flag bits: 1 means forcible, 2 value editable, 4 description editable, 8
                    // metric.
                    CcnPoint point = new CcnPoint(this, new CcnParameterDefs.ParameterDef(name, dataType, units, (flags & 1) != 0), varNumber, description);
                    point.setEditable((flags & 2) != 0, (flags & 4) != 0);
                    point.setSystemMetric((flags & 8) != 0);
                    point.setLimits(CcnPoint.formatValue(dataType, low), CcnPoint.formatValue(dataType, high));
                    // The byte 0xFF means there is no dependency and is kept as -1. Saving turns
                    // -1 back into 0xFF.
                    point.setDependency(dependency == 0xFF ? -1 : dependency);
                    loaded.add(point);
                }
            }
        }
        catch (CommException e)
        {
            throw new CcnException("Malformed definitions of table " + getName() + ": " + e.getMessage(), e);
        }
        // Values must be read after the definitions, since they pair with the points by position.
        // A fresh load has no unsaved changes.
        readValues(loaded);
        changed = false;
        return loaded;
    }

    /**
     * Reads the value block into the points in table order. A schedule point still to be made is
     * an array of its definition (name, data type, description, units, limits, metric) and is
     * replaced by the point.
     */
    private void readValues(List loaded) throws CJException
    {
        int[] count = new int[1];
        CcnBuffer values = readBlock(getValueBlock(), count);
        try
        {
            // Both bounds apply. If the value block has fewer entries, the remaining points keep
            // no value; extra value entries are skipped.
            for (int i = 0; i < count[0] && i < loaded.size(); i++)
            {
                float value = Float.intBitsToFloat((int) values.readUnsBytesIntoLong(4, Endian.Big));
                int status = values.decodeByte();
                int forceLevel = values.decodeByte();
                Object o = loaded.get(i);
                // An array appears only during loadPoints and is replaced in the list. This is why
                // the list given here must be modifiable.
                if (o instanceof Object[])
                {
                    Object[] d = (Object[]) o;
                    CcnDataType dataType = (CcnDataType) d[1];
                    CcnSchedulePoint point = new CcnSchedulePoint(this, (String) d[0], dataType.getType(), (String) d[2],
                            CcnPoint.formatValue(dataType, value));
                    point.setUnits((Integer) d[3]);
                    point.setLimits((String) d[4], (String) d[5]);
                    point.setSystemMetric((Boolean) d[6]);
                    point.setStatus(status, forceLevel);
                    loaded.set(i, point);
                }
                else if (o instanceof CcnSchedulePoint)
                {
                    CcnSchedulePoint point = (CcnSchedulePoint) o;
                    // An already built schedule point formats its value with its type code and
                    // format 0.
                    point.setValue(CcnPoint.formatValue(new CcnDataType(point.getDataType(), (byte) 0), value));
                    point.setStatus(status, forceLevel);
                }
                else
                {
                    CcnPoint point = (CcnPoint) o;
                    point.setReadValue(CcnPoint.formatValue(point.getDataType(), value), status, forceLevel);
                }
            }
        }
        catch (CommException e)
        {
            throw new CcnException("Malformed values of table " + getName() + ": " + e.getMessage(), e);
        }
    }

    /**
     * Reads the texts of the discrete values of the loaded points from the text block.
     */
    synchronized void loadTexts() throws CJException
    {
        // This does nothing until the points have been loaded.
        if (points == null)
            return;
        int[] count = new int[1];
        CcnBuffer buffer = readBlock(TEXT_BLOCK, count);
        java.util.Map<Integer, java.util.Map<String, String>> texts = new java.util.HashMap<Integer, java.util.Map<String, String>>();
        try
        {
            for (int i = 0; i < count[0]; i++)
            {
                // Each text entry is 18 bytes: the point position (1), the value (1) and the text
                // (16).
                int position = buffer.decodeByte();
                int value = buffer.decodeByte();
                // Values are keyed as decimal strings in a TreeMap, so they sort as text, e.g.
                // "10" before "2".
                texts.computeIfAbsent(position, k -> new java.util.TreeMap<String, String>())
                        .put(Integer.toString(value), CcnClientHelper.decodeText(buffer, 16));
            }
        }
        catch (CommException e)
        {
            throw new CcnException("Malformed texts of table " + getName() + ": " + e.getMessage(), e);
        }
        // Only CcnPoints take texts. A point with no entries gets an empty map, which replaces any
        // earlier texts.
        for (int i = 0; i < points.size(); i++)
            if (points.get(i) instanceof CcnPoint)
                ((CcnPoint) points.get(i)).setTextMap(texts.getOrDefault(i, java.util.Collections.<String, String>emptyMap()));
    }

    /**
     * Reads the values of the loaded points from the device again.
     */
    public synchronized void refreshValues() throws CJException
    {
        // If nothing is loaded yet, a full load is done instead, without director bytes, language
        // text or metric units.
        if (points == null)
        {
            getPointList(false, null, null, false);
            return;
        }
        // readValues works on a copy of the list. The point objects are shared, so their values
        // are updated in place while the list itself is left alone.
        List current = new ArrayList(points);
        readValues(current);
        // Values read from the device replace any set but unsaved ones, so the changed flag is
        // cleared.
        changed = false;
    }

    /**
     * Returns the alarms of an alarm history table.
     */
    public synchronized List getAlarmList() throws CJException
    {
        if (!isAlarmTable())
            throw new CcnException("Table " + getName() + " is not an alarm table");
        // Alarms are read once. After that, only setAlarms replaces them.
        if (alarms == null)
            alarms = loadAlarms();
        return Collections.unmodifiableList(alarms);
    }

    /**
     * Returns the loaded point with the given name (case ignored), or null.
     */
    public synchronized CcnPoint getCcnPoint(String name) throws CcnException
    {
        // This does not load the points. getExpectedPoint loads them first instead. Schedule
        // points are never returned.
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
        // An implicit load uses no director bytes, no language text and US units.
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
     * Reads the alarms of an alarm table from its block 1.
     */
    private List loadAlarms() throws CJException
    {
        int[] count = new int[1];
        // Alarms are in block 1. Each entry is 8 + 1 + 1 + 1 + 1 + 8 + 8 + 8 + 8 + 4 + 4 + 1 = 53
        // bytes with 8-byte names.
        CcnBuffer buffer = readBlock(DEFINITION_BLOCK, count);
        List loaded = new ArrayList(count[0]);
        try
        {
            for (int i = 0; i < count[0]; i++)
            {
                CcnAlarm alarm = new CcnAlarm();
                alarm.setDeviceName(CcnClientHelper.decodeText(buffer, CcnClientHelper.NAME_LENGTH));
                alarm.setReturn((buffer.decodeByte() & 1) != 0);
                alarm.setAlarmType(buffer.decodeByte());
                alarm.setAlarmLevel(buffer.decodeByte());
                alarm.setAlarmSource(buffer.decodeByte());
                alarm.setTime(CcnClientHelper.decodeText(buffer, 8));
                alarm.setDate(CcnClientHelper.decodeText(buffer, 8));
                alarm.setVariableName(CcnClientHelper.decodeText(buffer, CcnClientHelper.NAME_LENGTH));
                alarm.setTableName(CcnClientHelper.decodeText(buffer, CcnClientHelper.NAME_LENGTH));
                alarm.setValue(Float.intBitsToFloat((int) buffer.readUnsBytesIntoLong(4, Endian.Big)));
                alarm.setExceededLimit(Float.intBitsToFloat((int) buffer.readUnsBytesIntoLong(4, Endian.Big)));
                alarm.setUnits(buffer.decodeByte());
                alarm.setCustomText("");
                loaded.add(alarm);
            }
        }
        catch (CommException e)
        {
            throw new CcnException("Malformed alarms of table " + getName() + ": " + e.getMessage(), e);
        }
        return loaded;
    }

    /**
     * Writes the changed table back to the device: the definition block (for the descriptions)
     * and the value block.
     */
    public synchronized void saveTableChanges() throws CJException
    {
        // Nothing is written unless a value was set since the last load or save, and only if the
        // points are loaded.
        if (!changed || points == null)
            return;
        try
        {
            // Both blocks are built in full before anything is written. If encoding fails or a
            // value is not a number, the device is left untouched.
            CcnBuffer definitions = blockHeader(getDefinitionBlock());
            CcnBuffer values = blockHeader(getValueBlock());
            for (Object o : points)
            {
                if (o instanceof CcnPoint)
                {
                    CcnPoint point = (CcnPoint) o;
                    CcnDataType dataType = point.getDataType();
                    definitions.encodeBytes(CcnClientHelper.encodeName(point.getName()));
                    definitions.encodeBytes(encodeText(point.getDescription(), DESCRIPTION_LENGTH));
                    definitions.encodeByte(dataType.getType());
                    definitions.encodeByte(dataType.getFormat());
                    definitions.encodeByte((byte) point.getUnits());
                    // The flag byte is rebuilt from the point with the same bits loadPoints reads.
                    definitions.encodeByte((byte) ((point.isForcible() ? 1 : 0) | (point.isValueEditable() ? 2 : 0)
                            | (point.isDescriptionEditable() ? 4 : 0) | (point.isSystemMetric() ? 8 : 0)));
                    definitions.encodeShort(point.getVarNumber());
                    encodeFloat(definitions, parseValue(point.getLowLimit()));
                    encodeFloat(definitions, parseValue(point.getHighLimit()));
                    definitions.encodeByte((byte) (point.getDependency() < 0 ? 0xFF : point.getDependency()));
                    definitions.encodeByte((byte) dataType.getPrecision());
                    // The value must parse as a float after conversion for writing. Otherwise the
                    // NumberFormatException is reported below as a CcnException.
                    encodeFloat(values, Float.parseFloat(point.convertValueForWrite(point.getValue())));
                    // The status byte is always written as 0.
                    values.encodeByte((byte) 0);
                    values.encodeByte((byte) point.getForceLevel());
                }
                else
                {
                    // Every entry that is not a CcnPoint is taken to be a CcnSchedulePoint.
                    CcnSchedulePoint point = (CcnSchedulePoint) o;
                    definitions.encodeBytes(CcnClientHelper.encodeName(point.getName()));
                    definitions.encodeBytes(encodeText(point.getDescription(), DESCRIPTION_LENGTH));
                    definitions.encodeByte(point.getDataType());
                    definitions.encodeByte((byte) 0);
                    definitions.encodeByte((byte) point.getUnits());
                    // A schedule point is written as value and description editable and never
                    // forcible, with variable number 0, no dependency (0xFF) and precision 0.
                    definitions.encodeByte((byte) (2 | 4 | (point.isSystemMetric() ? 8 : 0)));
                    definitions.encodeShort(0);
                    encodeFloat(definitions, parseValue(point.getLowLimit()));
                    encodeFloat(definitions, parseValue(point.getHighLimit()));
                    definitions.encodeByte((byte) 0xFF);
                    definitions.encodeByte((byte) 0);
                    encodeFloat(values, Float.parseFloat(point.getValue()));
                    values.encodeByte((byte) 0);
                    values.encodeByte((byte) point.getForceLevel());
                }
            }
            byte[] data = definitions.getData();
            // The count placeholder at byte 0 is patched with the number of points. It is a single
            // byte, so 256 points would be written as 0.
            data[0] = (byte) points.size();
            byte[] valueData = values.getData();
            valueData[0] = (byte) points.size();
            CcnClientHelper helper = service.getClientHelper();
            // The definition block is written before the value block. If the second write fails,
            // the first has already been written and the table stays marked as changed.
            helper.writeTableBlock(bus, element, getType(), getDefinitionBlock(), instance, new CcnBlock(new CcnBuffer(data)));
            helper.writeTableBlock(bus, element, getType(), getValueBlock(), instance, new CcnBlock(new CcnBuffer(valueData)));
        }
        catch (CommException e)
        {
            throw new CcnException("Cannot encode table " + getName() + ": " + e.getMessage(), e);
        }
        catch (NumberFormatException e)
        {
            throw new CcnException("Table " + getName() + " has a value that is not a number: " + e.getMessage(), e);
        }
        // This is reached only after both writes succeed.
        changed = false;
    }

    /**
     * Returns a buffer holding the header of a block of this table (the count is set later).
     */
    private CcnBuffer blockHeader(int block) throws CommException
    {
        // Byte 0 is the entry count, left 0 here and patched by saveTableChanges. It is followed
        // by the block number, the table type as a short and the encoded table name.
        CcnBuffer buffer = new CcnBuffer();
        buffer.encodeByte((byte) 0);
        buffer.encodeByte((byte) block);
        buffer.encodeShort(getType());
        buffer.encodeBytes(CcnClientHelper.encodeName(getName()));
        return buffer;
    }

    private static byte[] encodeText(String text, int length)
    {
        // The text is padded with spaces to the fixed length and cut if longer. For example, "Fan"
        // in 24 bytes becomes "Fan" plus 21 spaces; null is written as all spaces. Characters
        // outside ISO-8859-1 become '?'.
        byte[] bytes = new byte[length];
        java.util.Arrays.fill(bytes, (byte) ' ');
        byte[] value = (text != null ? text : "").getBytes(java.nio.charset.StandardCharsets.ISO_8859_1);
        System.arraycopy(value, 0, bytes, 0, Math.min(value.length, length));
        return bytes;
    }

    private static void encodeFloat(CcnBuffer buffer, float value) throws CommException
    {
        // The mask keeps the 32-bit pattern unsigned in the long. Without it, a negative float
        // such as -1.0f (0xBF800000) would be sign-extended.
        buffer.writeBytesFromLong(Float.floatToIntBits(value) & 0xFFFFFFFFL, 4, Endian.Big);
    }

    private static float parseValue(String text)
    {
        // A missing or empty limit is written as 0.
        return text == null || text.isEmpty() ? 0f : Float.parseFloat(text);
    }

    @Override
    public String toString()
    {
        return getName() + " (" + bus + "," + element + " type " + getType() + " instance " + instance + ")";
    }
}
