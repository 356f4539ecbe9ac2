/*
 * Holds a location's present value as a replaceable Value, together with optional units and a
 * from-field flag. Each constructor stores the location and then calls the matching updateValue
 * overload, which wraps strings, ints, floats and booleans in the simple value types. Any later
 * updateValue call replaces the held value. getDisplayValue turns the value into text and returns
 * null when there is no value or it cannot be rendered.
 */
package com.callazo.green.addonsupport.access.aspect.util;

import com.callazo.green.addonsupport.access.Location;
import com.callazo.green.addonsupport.access.aspect.PresentValue;
import com.callazo.green.addonsupport.access.aspect.helper.Units;
import com.callazo.green.addonsupport.access.value.InvalidValueException;
import com.callazo.green.addonsupport.access.value.Value;
import com.callazo.green.addonsupport.access.value.simple.SimpleBoolValue;
import com.callazo.green.addonsupport.access.value.simple.SimpleFloatValue;
import com.callazo.green.addonsupport.access.value.simple.SimpleIntValue;
import com.callazo.green.addonsupport.access.value.simple.SimpleStringValue;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SimplePresentValue implements PresentValue {
    @NotNull
    private Location location;
   
    @Nullable
    private Value value;

    @Nullable
    private Units units;

    /**
     * Stays false until setFromField is called.
     */
    private boolean isFromField;

    public SimplePresentValue(@NotNull Location location, @Nullable Value v)
    {
        this.location = location;
        // Constructors delegate to updateValue so that values set at creation and later are
        // wrapped the same way; a null v leaves the value null.
        updateValue(v);
    }

    public void updateValue(Value v) { this.value = v; }

    public SimplePresentValue(@NotNull Location location, @Nullable String s)
    {
        this.location = location;
        updateValue(s);
    }

    /**
     * A null s still produces a new SimpleStringValue, so the value itself is never null after
     * this call.
     */
    public void updateValue(String s) { this.value = new SimpleStringValue(s); }

    public SimplePresentValue(@NotNull Location location, int i)
    {
        this.location = location;
        updateValue(i);
    }

    public void updateValue(int i) { this.value = new SimpleIntValue(i); }

    public SimplePresentValue(@NotNull Location location, float f)
    {
        this.location = location;
        updateValue(f);
    }

    public void updateValue(float f) { this.value = new SimpleFloatValue(f); }

    public SimplePresentValue(@NotNull Location location, boolean b)
    {
        this.location = location;
        updateValue(b);
    }

    public void updateValue(boolean b) { this.value = new SimpleBoolValue(b); }

    @Override
    @Nullable
    public String getDisplayValue()
    {
        // An absent value gives null text instead of a NullPointerException.
        if(value == null)
            return null;

        try
        {
            return value.getValueAsString();

        }
        catch (InvalidValueException e)
        {
            // A conversion failure is swallowed and reported as null, the same as an absent value,
            // so callers cannot tell the two cases apart.
            return null;
        }
    }

    @Override
    @Nullable
    public Value getValue() { return value; }

    @Override
    public Units getUnits() { return units; }

    /**
     * No constructor sets units, so getUnits returns null until this is called.
     */
    public void setUnits(Units units) { this.units = units; }

    @Override
    @NotNull
    public Location getLocation()
    {
        return location;
    }

    public void setFromField(boolean b) { isFromField = b; }

    @Override
    public boolean isFromField() {
        return isFromField;
    }
}
