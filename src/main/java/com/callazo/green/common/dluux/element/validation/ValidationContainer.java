/*
 * Keeps one field's validators in insertion order, skipping nulls and allowing duplicates;
 * getValidators returns a fresh array, so later adds or removes do not change it.
 */
package com.callazo.green.common.dluux.element.validation;

import java.util.ArrayList;
import java.util.List;

/**
 * The validators of one field, in the order they are checked.
 */
public class ValidationContainer
{
    private final List<Validate> validators = new ArrayList<Validate>();

    public void addValidation(Validate validate)
    {
        if (validate != null)
        {
            validators.add(validate);
        }
    }

    public void removeValidation(Validate validate)
    {
        // Drops only the first equal entry.
        validators.remove(validate);
    }

    public int size()
    {
        return validators.size();
    }

    public Validate[] getValidators()
    {
        return validators.toArray(new Validate[validators.size()]);
    }
}
