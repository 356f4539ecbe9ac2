package com.callazo.green.addonsupport.access.pmt;

import com.callazo.green.common.foundation.pmt.N2PointType;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import org.jetbrains.annotations.NotNull;

/**
 * The point type of an N2 protocol mapping.
 */
public final class N2PointTypeField {
    /**
     * ConcurrentHashMap.computeIfAbsent is atomic per key, so concurrent first calls yield a
     * single instance per value. Fields can be compared with ==.
     */
    private static final Map<N2PointType, N2PointTypeField> FIELDS = new ConcurrentHashMap<>();

    @NotNull
    private final N2PointType value;

    private N2PointTypeField(@NotNull N2PointType value) {
        this.value = value;
    }

    /**
     * @param value a value of the protocol mapping data
     * @return the field for that value (one instance per value)
     */
    @NotNull
    public static N2PointTypeField getN2PointTypeField(@NotNull N2PointType value) {
        return FIELDS.computeIfAbsent(value, N2PointTypeField::new);
    }

    /**
     * @return the value of the protocol mapping data
     */
    @NotNull
    public N2PointType getN2PointType() {
        return value;
    }

    /**
     * @return the name of the value
     */
    @NotNull
    public String name() {
        // Uses the N2PointType's own toString.
        return String.valueOf(value);
    }

    @Override
    public String toString() {
        return name();
    }
}
