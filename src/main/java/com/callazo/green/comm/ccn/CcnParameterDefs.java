package com.callazo.green.comm.ccn;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The parameter definitions of a CCN table: for each point its name, data type, units code and
 * whether it can be forced, in table order.
 */
public class CcnParameterDefs
{
    /**
     * The definition of one point of a table.
     */
    public static class ParameterDef
    {
        private final String name;
        private final CcnDataType dataType;
        private final int units;
        private final boolean forcible;

        public ParameterDef(String name, CcnDataType dataType, int units, boolean forcible)
        {
            this.name = name;
            this.dataType = dataType;
            this.units = units;
            this.forcible = forcible;
        }

        public String getName()
        {
            return name;
        }

        public CcnDataType getDataType()
        {
            return dataType;
        }

        public int getUnits()
        {
            return units;
        }

        public boolean isForcible()
        {
            return forcible;
        }
    }

    /**
     * Definitions are kept in the order added, which is table order, so a position from get
     * matches the point's place in the table.
     */
    private final List<ParameterDef> defs = new ArrayList<ParameterDef>();

    public void add(ParameterDef def)
    {
        defs.add(def);
    }

    /**
     * A position outside 0 to size() - 1 throws IndexOutOfBoundsException.
     */
    public ParameterDef get(int position)
    {
        return defs.get(position);
    }

    public int size()
    {
        return defs.size();
    }

    public List<ParameterDef> getDefs()
    {
        // The view is read-only, but later calls to add still show through it.
        return Collections.unmodifiableList(defs);
    }
}
