package com.callazo.green.comm.ccn;

import com.callazo.green.commbase.api.CommException;
import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.CJException;

import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

/**
 * A point (variable) of a CCN table: its parameter definition (name, data type, units, whether it
 * may be forced), its variable number in the device, its description, its value as text with
 * status and force level, its limits, and for discrete points the text of each discrete value.
 * <p>
 * A point is filled with {@link #define} by its table, which reads definitions and values from
 * the device (see {@link CcnTable}). Setting a value keeps it and marks the table changed.
 */
public class CcnPoint implements CcnTableRow
{
    /** Force level of a value that is not forced. */
    public static final int NOT_FORCED = 0;

    protected final CcnTable table;

    private CcnParameterDefs.ParameterDef pardef;
    /**
     * The value is -1 until define sets a variable number.
     */
    private int varNumber = -1;
    private String description;
    private String value;
    private int status;
    private int forceLevel = NOT_FORCED;
    private String lowLimit;
    private String highLimit;
    private boolean valueEditable;
    private boolean descriptionEditable;
    private boolean systemMetric;
    private String url;
    private int dependency = -1;
    /**
     * Keys are discrete value numbers as text, such as "2". setTextMap always stores a TreeMap or
     * null.
     */
    private Map textMap;
    /**
     * This is true only for points made with the protected constructor and asked to load.
     */
    private final boolean load;

    /**
     * @param load true to read the point's definition from the device when it is first needed
     */
    protected CcnPoint(CcnTable table, boolean load)
    {
        this.table = table;
        this.load = load;
    }

    /**
     * Makes a point from its known definition.
     */
    public CcnPoint(CcnTable table, CcnParameterDefs.ParameterDef pardef, int varNumber, String description)
    {
        this.table = table;
        this.load = false;
        // Defining here makes the point usable without reading the device.
        define(pardef, varNumber, description);
    }

    /**
     * Sets the definition, variable number and description of the point.
     */
    public void define(CcnParameterDefs.ParameterDef pardef, int varNumber, String description)
    {
        this.pardef = pardef;
        this.varNumber = varNumber;
        this.description = description;
    }

    /**
     * Returns the parameter definition, which the table sets when it loads the point.
     */
    protected CcnParameterDefs.ParameterDef getParDef() throws CommException, CcnException
    {
        if (pardef == null)
            throw new CcnException("Point must be fully loaded first.", 0);
        return pardef;
    }

    private CcnParameterDefs.ParameterDef loadedParDef() throws CcnException
    {
        // getParDef is protected, so a subclass can supply the definition here. Its checked
        // exceptions reach callers only as CcnException.
        if (pardef == null && load)
        {
            try
            {
                return getParDef();
            }
            catch (CcnException e)
            {
                // A CcnException is passed on as it is; only other CommExceptions are wrapped.
                throw e;
            }
            catch (CommException e)
            {
                throw new CcnException(e.getMessage(), e);
            }
        }
        if (pardef == null)
            throw new CcnException("Point must be fully loaded first.", 0);
        return pardef;
    }

    public CcnTable getTable()
    {
        return table;
    }

    public String getName() throws CcnException
    {
        return loadedParDef().getName();
    }

    public int getVarNumber() throws CcnException
    {
        // This makes an undefined point fail instead of returning the initial -1.
        loadedParDef();
        return varNumber;
    }

    public String getDescription() throws CcnException
    {
        if (description == null)
            throw new CcnException("Point must be fully loaded first.", 0);
        return description;
    }

    public void setDescription(String description) throws CcnException, CommException
    {
        // Editability is false until setEditable is called, so a new point refuses changes.
        if (!isDescriptionEditable())
            throw new CcnException("The description of point " + getName() + " cannot be changed");
        this.description = description;
        // Without a table, the description is kept but no change is marked.
        if (table != null)
            table.setTableChanged();
    }

    /**
     * Returns the CCN data type code of the point, or -1 if its definition is not loaded.
     */
    public int getType()
    {
        // Unlike getDataType, this never throws; an undefined point gives -1.
        return pardef != null && pardef.getDataType() != null ? pardef.getDataType().getType() : -1;
    }

    public CcnDataType getDataType() throws CcnException
    {
        return loadedParDef().getDataType();
    }

    public int getUnits() throws CcnException
    {
        return loadedParDef().getUnits();
    }

    public boolean isForcible() throws CcnException
    {
        return loadedParDef().isForcible();
    }

    /** Returns true for a discrete point whose values have a text each. */
    public boolean isDiscreteText() throws CcnException
    {
        byte type = getDataType().getType();
        // Types 80, 81 and 82 count only when they also have at least one text.
        return (type == 80 || type == 81 || type == 82) && textMap != null && !textMap.isEmpty();
    }

    /** Returns the current value as a discrete number. */
    public int getDiscrete() throws CcnException
    {
        try
        {
            // The value is parsed as a float and truncated toward zero: "2.7" gives 2, "-1.5"
            // gives -1. A null or non-numeric value throws a RuntimeException, reported as not
            // discrete.
            return (int) Float.parseFloat(value);
        }
        catch (RuntimeException e)
        {
            throw new CcnException("Point value " + value + " is not discrete", e);
        }
    }

    public String getValue() throws CJException
    {
        if (value == null)
            throw new CcnException("The value of the point has not been read", 0);
        return value;
    }

    /**
     * Returns the value as text.
     * @param fresh true to read the values of the point's table from the device first
     */
    public String getValue(boolean fresh) throws CJException
    {
        // This refreshes the whole table, not just this point.
        if (fresh && table != null)
            table.refreshValues();
        return getValue();
    }

    /**
     * Returns a value as text: a discrete data type (80, 81, 82) as a whole number, any other with
     * the data type's number of decimals.
     */
    public static String formatValue(CcnDataType dataType, float value)
    {
        byte type = dataType.getType();
        // Math.round rounds half up: 2.5 gives "3", -2.5 gives "-2".
        if (type == 80 || type == 81 || type == 82)
            return Integer.toString(Math.round(value));
        // Locale.US keeps a dot as decimal separator whatever the default locale. A negative
        // precision gives no decimals. With precision 1, 7.25 gives "7.3".
        return String.format(java.util.Locale.US, "%." + Math.max(0, dataType.getPrecision()) + "f", value);
    }

    /** Sets the value read from the device, with its status and force level. */
    public void setReadValue(String value, int status, int forceLevel)
    {
        // This marks no change, since a value read from the device is not pending a write.
        this.value = value;
        this.status = status;
        this.forceLevel = forceLevel;
    }

    /**
     * Sets a new value (text); it is written with the table's next save.
     */
    public void setValue(String value) throws CcnException, CommException
    {
        if (!isValueEditable())
            throw new CcnException("The value of point " + getName() + " cannot be changed");
        // The text is stored as given; only editability is checked.
        this.value = value;
        if (table != null)
            table.setTableChanged();
    }

    /**
     * Returns the text of the given discrete value from the point's text map, or the value itself
     * if it has no text.
     */
    public String getValueAsDiscrete(String val) throws CJDataValueException
    {
        if (textMap == null || val == null)
            return val;
        // The key is normalized to a whole number, so " 2.0 " and "2.9" both look up "2".
        String key = val.trim();
        try
        {
            key = Integer.toString((int) Float.parseFloat(key));
        }
        catch (NumberFormatException e)
        {
            // Text that is not a number is returned unchanged, untrimmed.
            return val;
        }
        Object text = textMap.get(key);
        return text != null ? text.toString() : val;
    }

    /**
     * Converts a value given by a user into the form written to the device: the number a discrete
     * text stands for, or the value itself.
     */
    public String convertValueForWrite(String val) throws CJDataValueException
    {
        if (textMap != null && val != null)
        {
            // This matches the exact, case-sensitive text. If two numbers share a text, the
            // smallest key in string order wins ("10" before "2").
            for (Object o : textMap.entrySet())
            {
                Map.Entry entry = (Map.Entry) o;
                if (val.equals(entry.getValue()))
                    return entry.getKey().toString();
            }
        }
        // A value with no matching text, such as a number already, is returned unchanged.
        return val;
    }

    public String getStatus()
    {
        return CcnStatus.Status.getStatusText(status);
    }

    public int getForceLevel()
    {
        return forceLevel;
    }

    public String getLowLimit() throws CommException
    {
        return lowLimit;
    }

    public String getHighLimit() throws CommException
    {
        return highLimit;
    }

    public void setLimits(String lowLimit, String highLimit)
    {
        this.lowLimit = lowLimit;
        this.highLimit = highLimit;
    }

    public boolean isValueEditable() throws CcnException
    {
        return valueEditable;
    }

    public boolean isDescriptionEditable() throws CcnException
    {
        return descriptionEditable;
    }

    public void setEditable(boolean valueEditable, boolean descriptionEditable)
    {
        this.valueEditable = valueEditable;
        this.descriptionEditable = descriptionEditable;
    }

    /** Returns true if the device gives the value in metric (system) units. */
    public boolean isSystemMetric()
    {
        return systemMetric;
    }

    public void setSystemMetric(boolean systemMetric)
    {
        this.systemMetric = systemMetric;
    }

    /** Returns true if the units are US units. */
    public boolean isUSType() throws CcnException
    {
        // This is always the opposite of isSystemMetric.
        return !systemMetric;
    }

    public String getUrl()
    {
        return url;
    }

    public void setUrl(String url)
    {
        this.url = url;
    }

    /** Returns the position of the point this one depends on, or -1. */
    public int getDependency()
    {
        return dependency;
    }

    public void setDependency(int index)
    {
        dependency = index;
    }

    /**
     * Sets the text of each discrete value (value number as text to its text).
     */
    public void setTextMap(Map textMap)
    {
        // The map is copied, so the caller's later changes do not reach the point; keys are held
        // in string order.
        this.textMap = textMap != null ? new TreeMap(textMap) : null;
    }

    /**
     * Returns the text of each discrete value, which the table reads from the device when the
     * point has none yet; a point the device gives no texts for has none.
     */
    public Map refreshTextMap(CcnServiceHelper shelper)
    {
        // An empty map set earlier counts as present and is not reloaded.
        if (textMap == null && table != null)
        {
            try
            {
                // A CJException leaves the map null, so the next call asks the table again.
                table.loadTexts();
            }
            catch (CJException e)
            {
                // the device has no texts for the table
            }
        }
        // The result is read-only, and empty, not null, when there are no texts.
        return textMap != null ? Collections.unmodifiableMap(textMap) : Collections.emptyMap();
    }

    public void clearTextMap()
    {
        textMap = null;
    }

    @Override
    public String toString()
    {
        // This uses pardef directly, so toString never throws for an undefined point.
        String name = pardef != null ? pardef.getName() : "?";
        return name + (table != null ? " of " + table.getName() : "");
    }
}
