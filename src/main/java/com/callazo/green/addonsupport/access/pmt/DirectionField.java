package com.callazo.green.addonsupport.access.pmt;

import com.callazo.green.common.foundation.pmt.Direction;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import org.jetbrains.annotations.NotNull;

/**
 * The direction (input or output) of a LonWorks protocol mapping.
 */
public final class DirectionField {
    /**
     * ConcurrentHashMap.computeIfAbsent is atomic per key, so even concurrent first calls yield
     * one instance per value. Fields can then be compared with ==.
     */
    private static final Map<Direction, DirectionField> FIELDS = new ConcurrentHashMap<>();

    @NotNull
    private final Direction value;

    private DirectionField(@NotNull Direction value) {
        this.value = value;
    }

    /**
     * @param value a value of the protocol mapping data
     * @return the field for that value (one instance per value)
     */
    @NotNull
    public static DirectionField getDirectionField(@NotNull Direction value) {
        return FIELDS.computeIfAbsent(value, DirectionField::new);
    }

    /**
     * @return the value of the protocol mapping data
     */
    @NotNull
    public Direction getDirection() {
        return value;
    }

    /**
     * @return the name of the value
     */
    @NotNull
    public String name() {
        // Uses the Direction's own toString. A null value would give "null", but the constructor
        // takes only @NotNull.
        return String.valueOf(value);
    }

    @Override
    public String toString() {
        return name();
    }
}
