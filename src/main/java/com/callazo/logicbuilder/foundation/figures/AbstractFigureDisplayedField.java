package com.callazo.logicbuilder.foundation.figures;

import com.callazo.logicbuilder.foundation.displayedfields.DisplayedField;

/**
 * This AbstractFigureDisplayedField implements the value set related methods of DisplayedField
 * that are not really used/needed for figures.
 */
public abstract class AbstractFigureDisplayedField implements DisplayedField
{

    /**
     * Returns true.  Figures do not use value sets.
     *
     * @return true
     */
    public boolean isDefaultValueSetValue()
    {
        // Reporting the default value as in use keeps callers from treating a figure field as
        // customized.
        return true;
    }

    /**
     * Returns false.  Figures do not use value sets.
     *
     * @return false
     */
    public boolean isDefaultValueSetOverridden()
    {
        // Figures never override a value set, so this matches the default answer above.
        return false;
    }

    /**
     * Returns false.  Figures do not use value sets.
     *
     * @return false
     */
    public boolean isValueSetOverridable()
    {
        return false;
    }

}
