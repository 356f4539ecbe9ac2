package com.callazo.cprunner;

/**
 * A read-only link between an output field and another microblock input field, whose value will be updated each
 * execution cycle.
 */
public interface Link
{
    /**
     * Gets the link's value.
     *
     * @return the link's value
     */
    float getValue();

    /**
     * Sets the link's value.
     *
     * @param value the link's value
     */
    void setValue(float value);

    /**
     * Gets a text representation of the link's value.
     *
     * @return a text representation of the link's value
     */
    String getDisplayValue();

    /**
     * Returns a two-part reference for this link.
     * This reference matches the DescriptorReference From and To fields.
     * It is of the form "reference_name.field_name".
     *
     * @return reference for this link
     */
    public String getName();
}
