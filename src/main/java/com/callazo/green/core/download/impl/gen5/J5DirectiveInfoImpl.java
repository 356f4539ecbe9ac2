package com.callazo.green.core.download.impl.gen5;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

/**
 * A single download directive for a gen5 controller: its name and its arguments (written as one
 * "arguments" object), as opposed to a {@link J5DirectiveInfoGroupImpl group} whose arguments are
 * a list of sub-directives.
 */
public class J5DirectiveInfoImpl implements J5DirectiveInfo, J5DirectiveArguments
{
    public final String name;
    public final Map<String, String> arguments;

    public J5DirectiveInfoImpl(String name)
    {
        this.name = name;
        // Arguments keep their insertion order in the JSON.
        this.arguments = new LinkedHashMap<>();
    }

    @Override
    public String getName()
    {
        return name;
    }

    @Override
    public void addArgument(String key, String value)
    {
        // A repeated key replaces its value but keeps its first position in the order.
        arguments.put(key, value);
    }

    @Override
    public Map<String, String> getArguments()
    {
        // The live map is returned, so changes made through it change this directive.
        return arguments;
    }

    @Override
    public String toString()
    {
        return "J5DirectiveInfo{name=" + name + ", arguments=" + arguments + '}';
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o) return true;
        // Only the exact same class can be equal, not a subclass.
        if (o == null || getClass() != o.getClass()) return false;
        J5DirectiveInfoImpl that = (J5DirectiveInfoImpl) o;
        // Map equality ignores order, so two directives that differ only in argument order are
        // equal.
        return name.equals(that.name) && arguments.equals(that.arguments);
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(name, arguments);
    }
}
