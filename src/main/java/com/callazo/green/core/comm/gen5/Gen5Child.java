package com.callazo.green.core.comm.gen5;

/**
 * An entry of the child list of a Gen5 property group: its index or id, its reference name, and
 * optionally the definition it is made from.
 */
public class Gen5Child
{
    private final int id;
    private final String name;
    private final String definition;

    public Gen5Child(int id, String name, String definition)
    {
        this.id = id;
        this.name = name;
        this.definition = definition;
    }

    public int getId()
    {
        return id;
    }

    public String getName()
    {
        return name;
    }

    /** Null when the child is not sent with a definition. */
    public String getDefinition()
    {
        return definition;
    }

    @Override
    public String toString()
    {
        // The definition is printed only when present, so a child without one prints as
        // Gen5Child{id, name}.
        return "Gen5Child{" + id + ", " + name + (definition != null ? ", " + definition : "") + "}";
    }
}
