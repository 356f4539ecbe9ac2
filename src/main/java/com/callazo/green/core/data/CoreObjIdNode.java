package com.callazo.green.core.data;

import com.callazo.green.commbase.CommUtility;
import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.CJDataValueFormatException;
import com.callazo.green.common.CJRuntimeException;

/**
 * BACnet object identifier node within the Core Database. The value is the packed object id (type
 * in the upper 10 bits, instance in the lower 22), kept as "type:instance" (see
 * CommUtility.intToString).
 */
public class CoreObjIdNode extends WeakNode
{
    public CoreObjIdNode(CoreDataSession session, DbNodeData data)
    {
        super(session, data);
    }

    /**
     * Stores a packed object id; it is checked as its "type:instance" form is.
     */
    public final void setValue(int objid) throws CJDataValueException
    {
        // Goes through the "type:instance" text, so a packed id passes the same parse as text
        // input does.
        setValue(CommUtility.intToString(objid));
    }

    /**
     * @param objidStr "type:instance", or a packed object id as a decimal number
     */
    public final void setValue(String objidStr) throws CJDataValueException
    {
        // A null clears the value instead of being parsed.
        if (objidStr == null)
        {
            super.setValueString(null);
            return;
        }
        // The value is always stored as "type:instance", whatever form was given. With type 8 in
        // the upper 10 bits and instance 5, the input "33554437" (8 << 22 | 5) and the input " 8 :
        // 5 " are both stored as "8:5".
        super.setValueString(CommUtility.intToString(parseValue(objidStr)));
    }

    public final void setTransientValue(int objid)
    {
        super.setTransientValueString(CommUtility.intToString(objid));
    }

    /**
     * @return the packed object id
     * @throws CJDataValueException when there is no value or it cannot be read
     */
    public final int getValue() throws CJDataValueException
    {
        checkValueNotNull();
        return parseValue(getValueString());
    }

    public final int getValue(int defaultVal)
    {
        try
        {
            String s = getValueString();
            return (s == null) ? defaultVal : parseValue(s);
        }
        catch (CJDataValueException e)
        {
            // The default covers only a missing value; an unreadable value still fails, as an
            // unchecked exception.
            throw new CJRuntimeException(e.getMessage());
        }
    }

    /**
     * @return the object type of the value, or -1 when there is no valid value
     */
    public final int getType()
    {
        String s = getValueString();
        if (s == null)
            return -1;
        try
        {
            return CommUtility.getObjidType(parseValue(s));
        }
        catch (CJDataValueException e)
        {
            // An unreadable value reports -1, the same as no value.
            return -1;
        }
    }

    /**
     * @return the instance of the value (-1 for the wildcard instance or when there is no valid
     *         value)
     */
    public final int getInstance()
    {
        String s = getValueString();
        if (s == null)
            return -1;
        try
        {
            return CommUtility.getObjidInstance(parseValue(s));
        }
        catch (CJDataValueException e)
        {
            // An unreadable value reports -1, the same as no value or the wildcard instance.
            return -1;
        }
    }

    /**
     * Keeps the object type and changes the instance.
     *
     * @throws CJDataValueException when the node has no valid object type
     */
    public final void setInstance(int instance) throws CJDataValueException
    {
        int type = getType();
        // getType returns -1 both for no value and for an unreadable one, so either case refuses
        // the new instance.
        if (type < 0)
            throw new CJDataValueException("No object type to set instance " + instance + " for in " + this);
        setValue(CommUtility.makeObjid(type, instance));
    }

    @Override
    public final void validate(NodeAttribute attr, String s) throws CJDataValueException
    {
        super.validate(attr, s);
        // Only checks that the text parses; the parsed id is discarded.
        if (attr == VALUE && s != null)
            parseValue(s);
    }

    @Override
    public final String getCanonicalValueString() throws CJDataValueException
    {
        // The canonical form is the reformatted packed id, so " 8 : 5 " and "8:5" compare equal.
        return CommUtility.intToString(getValue());
    }

    @Override
    public final String getDbCanonicalValueString() throws CJDataValueException
    {
        checkDbValueNotNull();
        return CommUtility.intToString(parseValue(getDbValueString()));
    }

    static int parseValue(String s) throws CJDataValueException
    {
        String text = s.trim();
        try
        {
            int colon = text.indexOf(':');
            // Without a colon, the text is taken as an already packed id, and its type is not
            // range-checked.
            if (colon < 0)
                return Integer.parseInt(text);
            int type = Integer.parseInt(text.substring(0, colon).trim());
            int instance = Integer.parseInt(text.substring(colon + 1).trim());
            // The type must fit the upper 10 bits, 0 to 1023; the instance is not checked here.
            if (type < 0 || type > 0x3ff)
                throw new CJDataValueFormatException("Object type out of range in \"" + s + "\"");
            return CommUtility.makeObjid(type, instance);
        }
        catch (NumberFormatException e)
        {
            // Non-numeric parts, or numbers beyond the int range, become a format exception that
            // quotes the whole input.
            throw new CJDataValueFormatException("Invalid object identifier \"" + s + "\"");
        }
    }
}
