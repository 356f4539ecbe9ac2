/*
 * Holds one validation finding: its message, its severity, the microblocks, labels and wires it
 * concerns, and the logic that contains them. Message and severity are fixed at construction. The
 * package-private add and set methods let ErrorConverter and ErrorSourceCollector fill in the rest
 * afterward.
 */
package com.callazo.addonsupport.logicbuilder.impl.controlprogram.errors;

import com.callazo.addonsupport.logicbuilder.controlprogram.ErrorSeverity;
import com.callazo.addonsupport.logicbuilder.controlprogram.logic.Logic;
import com.callazo.addonsupport.logicbuilder.controlprogram.logic.connectors.Label;
import com.callazo.addonsupport.logicbuilder.controlprogram.logic.connectors.Wire;
import com.callazo.addonsupport.logicbuilder.controlprogram.logic.microblock.Microblock;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;
import org.jetbrains.annotations.NotNull;

/**
 * Our implementation of the Error interface.
 */
public class ErrorImpl implements com.callazo.addonsupport.logicbuilder.controlprogram.Error
{
    private String                 message;
    private ErrorSeverity          severity;
    /**
     * The source lists start empty, so an error whose sources match no known type reports empty
     * lists rather than null.
     */
    private List<Microblock>       microblocks = new ArrayList<>();
    private List<Label>            labels      = new ArrayList<>();
    private List<Wire>             wires       = new ArrayList<>();
    private Logic                  logic;

    public ErrorImpl(String message, ErrorSeverity severity)
    {
        this.message = message;
        this.severity = severity;
    }

    @NotNull
    public String getMessage()
    {
        return message;
    }

    @NotNull
    public ErrorSeverity getSeverity()
    {
        return severity;
    }

    @NotNull
    public List<Microblock> getMicroblocks()
    {
        // Returns the same list that addMicroblock appends to, not a copy; getLabels and getWires
        // behave the same way.
        return microblocks;
    }

    @NotNull
    public List<Label> getLabels()
    {
        return labels;
    }

    @NotNull
    public List<Wire> getWires()
    {
        return wires;
    }

    @NotNull
    public Logic getLogic()
    {
        // Filled in by ErrorConverter.populateSources after the sources have been collected.
        return logic;
    }

    void addMicroblock(Microblock microblock)
    {
        microblocks.add(microblock);
    }

    void addWire(Wire wire)
    {
        wires.add(wire);
    }

    void addLabel(Label label)
    {
        labels.add(label);
    }

    void setLogic(Logic logic)
    {
        this.logic = logic;
    }

    @Override
    public boolean equals(Object that)
    {
        // Reflection compares every field, including the three lists and logic, so two errors are
        // equal only when message, severity, all sources and logic match.
        return EqualsBuilder.reflectionEquals(this, that);
    }

    @Override
    public int hashCode()
    {
        // Computed from the same fields as equals, so the hash changes as sources are added or
        // logic is set.
        return HashCodeBuilder.reflectionHashCode(this);
    }

    @Override
    public String toString()
    {
        return ToStringBuilder.reflectionToString(this, ToStringStyle.SIMPLE_STYLE);
    }
}
