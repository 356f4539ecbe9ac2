/*
 * Gathers the property references to read from one object; a null list becomes an empty one, and
 * references compare by property and index only.
 */
package com.callazo.green.comm.bacnet.service;

import java.util.ArrayList;
import java.util.List;

/**
 * The properties of one object to read with ReadPropertyMultiple; the buffer receives the
 * ReadPropertyMultiple-ACK.
 */
public class BACnetMultiplePropertyContainer extends BACnetContainer
{
    /**
     * One property reference: property id, array index (-1 for none) and the datatype expected
     * (-1 when not known).
     */
    public static class PropertyData
    {
        public int propid;
        public int index;
        public int datatype;

        public PropertyData(int propid, int index, int datatype)
        {
            this.propid = propid;
            this.index = index;
            this.datatype = datatype;
        }

        /**
         * Datatype is left out of equality, so two references to the same property and index are
         * equal even when they expect different datatypes.
         */
        public boolean equals(Object o)
        {
            if (!(o instanceof PropertyData)) return false;
            PropertyData that = (PropertyData) o;
            return propid == that.propid && index == that.index;
        }

        public int hashCode()
        {
            // Uses the same two fields as equals; e.g. propid 85 with index -1 gives 31*85-1 =
            // 2634.
            return 31 * propid + index;
        }

        public String toString()
        {
            // Prints as "85" without an index and as "87[3]" with one.
            return propid + (index != -1 ? "[" + index + "]" : "");
        }
    }

    private final List<PropertyData> properties;

    public BACnetMultiplePropertyContainer(String sdevid, String sobjid, List<PropertyData> properties)
    {
        super(sdevid, sobjid);
        // The caller's list itself is stored, so later changes the caller makes to it show up
        // here.
        this.properties = properties == null ? new ArrayList<PropertyData>() : properties;
    }

    public List<PropertyData> getPropertyReferences()
    {
        return properties;
    }

    public String toString()
    {
        return whoIs() + " " + properties;
    }
}
