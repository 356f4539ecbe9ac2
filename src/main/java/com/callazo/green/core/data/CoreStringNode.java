package com.callazo.green.core.data;

import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.CJDataValueLengthException;
import com.callazo.green.core.event.EventServices;
import com.callazo.green.core.main.CoreApp;

/**
 * String node within the Core Database.
 * Internal data representation is a 'String'.
 *
 */
public class CoreStringNode extends WeakNode
{
    @Override
    final public void validate(NodeAttribute attribute, String val) throws CJDataValueException
    {
        super.validate(attribute, val);
        // The null check after the equality test has no effect, since VALUE is compared first;
        // only VALUE writes are checked here.
        if (attribute == VALUE && attribute != null)
        {
            // The command-line guard runs before the length check, so a locked edit is refused
            // even when the length would also fail.
            if ("command_line".equals(getReferenceName()))
                checkForRunProgramCommandLine();
            // Node types with a fixed length ignore any MAXLENGTH attribute; without either, the
            // limit is Integer.MAX_VALUE.
            int len = getMaxLength();
            // A null value is allowed and skips the length check.
            if (val != null && val.length() > len)
            {
                throw new CJDataValueLengthException("String of length " + val.length() + " exceeds limit of " + len,len);
            }
        }
    }


    /**
     * Relies on this node having a grandparent; a node without one will fail here with a
     * NullPointerException.
     */
    private void checkForRunProgramCommandLine() throws CJDataValueException
    {
        // command lines under a node of type 56 may not be edited while event services are running
        if (getParent().getParent().getNodeType() == 56
                && CoreApp.getSubsystemManager().isSubsystemRunning(EventServices.class))
        {
            throw new CJDataValueException("Edit disallowed");
        }
    }

    /**
     * Sets the string node value. Nulls allowed.
     *
     * @param val value to write (String)
     */
    public final void setValue(String val)
    {
        super.setValueString(val);
    }

    /**
     * Sets the string node value with changes not persisted to the database.
     *
     * @param val value to write
     */
    final public void setTransientValue(String val)
    {
        super.setTransientValueString(val);
    }

    /**
     * Gets the string node value.
     *
     * @return String node value
     * @throws com.callazo.green.common.CJDataValueException
     *          if internal value is null
     */
    public final String getValue() throws CJDataValueException
    {
        // Any failure from the null check is rethrown with a fixed message, and the original cause
        // is dropped.
        try
        {
            checkValueNotNull();
            return getValueString();
        }
        catch (CJDataValueException e)
        {
            throw new CJDataValueException("Value is null.");
        }
    }

    final String getDbValue() throws CJDataValueException
    {
        try
        {
            checkDbValueNotNull();
            return getDbValueString();
        }
        catch (CJDataValueException e)
        {
            throw new CJDataValueException("Value is null.");
        }
    }

    /**
     * Gets a string representation of the value. The string value is always the same as getValue().
     *
     * @return String value of string node
     * @throws CJDataValueException If value is null
     * @see #getValue
     */
    @Override
    final public String getCanonicalValueString() throws CJDataValueException
    {
        return getValue();
    }

    @Override
    final public String getDbCanonicalValueString() throws CJDataValueException
    {
        return getDbValue();
    }


    /**
     * Wraps the stored node data for the given session; all state lives in the superclass.
     */
    public CoreStringNode(CoreDataSession session, DbNodeData dbNodeData)
    {
        super(session, dbNodeData);
    }


    /**
     * Fixed node types override MAXLENGTH, for example type 335 always returns 48 even if
     * MAXLENGTH says 100.
     */
    public final int getMaxLength()
    {
        int res = getIntAttribute(MAXLENGTH, Integer.MAX_VALUE);
        switch(getNodeType())
        {
            case 315:
                res = 1;
                break;
            case 332:
                res = 8;
                break;
            case 333:
                res = 16;
                break;
            case 335:
                res = 48;
                break;
            case 337:
                res = 512;
                break;
            case 338:
                res = 1024;
                break;
            case 339:
                res = 2048;
        }
        return res;
    }

    /**
     * Must list the same node types as getMaxLength so that both methods agree on which nodes
     * carry a limit.
     */
    public final boolean hasMaxLength()
    {
        if (hasAttribute(MAXLENGTH))
            return true;

        switch (getNodeType())
        {
            case 315:
            case 332:
            case 333:
            case 335:
            case 337:
            case 338:
            case 339:
                return true;
        }

        return false;
    }

    final public void setMaxLength(int maxlength) throws CJDataValueException
    {
        // Zero is accepted, which means only empty or null strings pass validation.
        if (maxlength < 0) throw new CJDataValueException("max length " + maxlength + " must be >= 0");
        setAttribute(MAXLENGTH,Integer.toString(maxlength));
    }

    final public String getCharSet()
    {
        return getAttribute(CHARSET);
    }

    final public boolean hasCharSet()
    {
        return hasAttribute(CHARSET);
    }

    final public void setCharSet(String charset) throws CJDataValueException
    {
        setAttribute(CHARSET, charset);
    }

}
