package com.callazo.green.core.access;

import com.callazo.green.common.CJTrace;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.DataType;

import java.util.StringTokenizer;

/**
 * Access type for "prop,<property>,<index>,<priority>" specifiers; property, index and priority
 * stay -1, -1 and "?" until fromString succeeds.
 */
public class PropAccessType extends NullAccessTypeImpl
{
    private static final CJTrace trace = new CJTrace(PropAccessType.class);

    private CoreNode owner = null;
    private int property = -1;
    private int index = -1;
    private String priority = "?";
    private int propSize = -1;

    /**
     * The property size is computed once here; with a null node it stays -1, and so does any later
     * use that dereferences owner.
     */
    public PropAccessType(CoreNode node)
    {
        super(AccessType.ACCESS_TYPE_PROP);
        owner = node;
        if (node != null)
            propSize = computePropSize();
    }

    public int getProperty()
    {
        return property;
    }

    public int getIndex()
    {
        return index;
    }

    public int getContext()
    {
        return -1;
    }

    public int getOptional()
    {
        return -1;
    }

    public void setIndex(int index)
    {
        this.index = index;
    }

    /**
   *
   * @return -1 if the object does not support priority, else the configured value.
   */
    public int getPriority()
    {
        // The value "?" means the priority is read from the ~access_priority child on every call
        // and is never cached.
        if (priority.equals("?"))
        {
            //read the priority from the database.
            try
            {
                // A non-numeric child value, including an empty one, lands in the
                // NumberFormatException branch and yields -1.
                int priority = Integer.parseInt(owner.getChild("~access_priority").getValueString());
                if (trace.verbose)
                    trace.info("found priority " + priority + " for " + owner.getFullPath());
                return priority;
            }
            catch (NumberFormatException e)
            {
                //the microblock does not support priority setting....
                //...so don't log this as an error but only detail, a slap on the wrist if you will,
                //so we can discover it it ever causes a problem.
                if (trace.detail)
                    trace.info(owner.getFullPath() + "/~access_priority has bad number format.  This is probably " +
                            "caused because this microblock is not configured to be commandable. " + e);
                return -1;
            }
            catch (CoreNotFoundException e)
            {
                //the priority child is missing although the access specifier asks for it.
                if (trace.general)
                    trace.error(owner.getFullPath() + " has priority of \"?\" but no " +
                                                       "~access_priority child.  If the access_priority " +
                                                       "child does not exist, the priority in the access specifier should be set to -1 " +
                                                       "to avoid this error.");
                return -1;
            }
        }
        //we have the priority cached, so just read the cached priority.
        try
        {
            // The value from the specifier is parsed on every call; any text that is not an
            // integer gives -1.
            return Integer.parseInt(priority);
        }
        catch (NumberFormatException e)
        {
            //the cached priority from the access specifier is not a number.
            if (trace.general)
                trace.error(owner.getFullPath() + " priority has bad number format.  Check the xml access specifier " +
                                                   "for this node to ensure it is a value between 1 and 16, -1 or ?. " + e);
            return -1;
        }
    }


    public int getPropSize()
    {
        return propSize;
    }

    /**
     * Maps the owner's node type to a property size in bytes; node type 505 is special-cased
     * before the base data type lookup, and unknown types give -1.
     */
    private int computePropSize()
    {
        short nodeType = owner.getNodeType();

        if (nodeType == (short)505)
            return 6;


        // Now look at the base object type
        short type = DataType.getDataType(nodeType);

        switch (type)
        {
            case 1:
                return 4;
            case 3:
            case 4:
            case 5:
            case 6:
                return 6;
            case 8:
                return 50;
            case 9:
            case 10:
            case 11:
            case 12:
                return 6;
        }

        return -1;                                  // Unknown base type
    }

    public void fromString(StringTokenizer st) throws InvalidAccessSpecifierException
    {
        try
        {
            property = Integer.parseInt(st.nextToken());
            String indexstr = st.nextToken();
            // An index of "?" is derived from the owner's sort position, so sort 0 gives index 1.
            if (indexstr.equals("?"))
                index = owner.getSort() + 1;
            else
                index = Integer.parseInt(indexstr);
            priority = st.nextToken();
        }
        catch (Throwable t)
        {
            property = -1;
            index = -1;
            priority = "?";
            throw new InvalidAccessSpecifierException("Invalid format for property type. " +
                    "Should be 'prop,<property>,<index>,<priority>'. Was " + st.toString());
        }
    }

    /**
     * Emits the same comma order that fromString reads, after the type name.
     */
    public String toString()
    {
        StringBuffer result = new StringBuffer();
        result.append(getType());
        result.append(",");
        result.append(property);
        result.append(",");
        result.append(index);
        result.append(",");
        result.append(priority);
        return result.toString();

    }

}
