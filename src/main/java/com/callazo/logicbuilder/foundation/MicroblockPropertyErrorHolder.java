package com.callazo.logicbuilder.foundation;

import com.callazo.logicbuilder.foundation.interfaces.Path;
import com.callazo.logicbuilder.foundation.microblock.Microblock;

import java.util.ArrayList;
import java.util.List;

/**
 * ErrorHolder that keeps track of which properties have been given errors.
 * There is one list that tracks all properties which should be flagged.
 */
public class MicroblockPropertyErrorHolder extends ErrorHolder
{
    private List<PropertyInfo> properties;

    public MicroblockPropertyErrorHolder(String errorString, ErrorLevel level, ErrorType errorType)
    {
        super(errorString, level, errorType);
        properties = new ArrayList<PropertyInfo>();
    }

    public MicroblockPropertyErrorHolder(ErrorLevel level)
    {
        super(level);
        properties = new ArrayList<PropertyInfo>();
    }

    public void addProperty(Microblock microblock, Path propertyPath)
    {
        PropertyInfo propertyInfo = new PropertyInfo(microblock, propertyPath);
        properties.add(propertyInfo);
    }

    /**
     * One flagged microblock and property path. Matching uses equals on both fields, and a stored
     * null microblock or path throws on comparison.
     */
    private class PropertyInfo
    {
        private Microblock microblock;
        private Path propertyPath;

        public PropertyInfo(Microblock microblock, Path propertyPath)
        {
            this.microblock = microblock;
            this.propertyPath = propertyPath;
        }

        /**
         * This is an overload, not an override of Object.equals, so collections do not use it.
         */
        public boolean equals(Microblock microblock, Path propertyPath)
        {
            return this.microblock.equals(microblock) &&
                    this.propertyPath.equals(propertyPath);
        }
    }

    /**
     * Checks whether the given microblock/property path pair has been added.
     * @param microblock to search
     * @param propertyPath to search for
     * @return true if microblock/propertypath is contained, false otherwise
     */
    public boolean contains(Microblock microblock, Path propertyPath)
    {
        // Linear scan; duplicate additions are kept and only affect speed.
        for (PropertyInfo propertyInfo : properties)
        {
            if (propertyInfo.equals(microblock, propertyPath))
                return true;
        }

        return false;
    }
}
