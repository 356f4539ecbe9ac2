package com.callazo.green.builder.userinterface.graphical.association.ui.variables;

import java.util.Objects;

/**
 * A named value the user defines for an association view (name and value are plain text). Written
 * to and read from JSON by VariablesSerializer.
 */
public class Variable
{
    /**
     * Both start empty and become null only if null is passed in.
     */
    private String name = "";
    private String value = "";

    public Variable()
    {
    }

    public Variable(String name, String value)
    {
        this.name = name;
        this.value = value;
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public String getValue()
    {
        return value;
    }

    public void setValue(String value)
    {
        this.value = value;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (!(obj instanceof Variable))
            return false;
        Variable other = (Variable) obj;
        // Null-safe. Two variables with the same name but different values are not equal.
        return Objects.equals(name, other.name) && Objects.equals(value, other.value);
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(name, value);
    }

    @Override
    public String toString()
    {
        return name + "=" + value;
    }
}
