package com.callazo.green.addonsupport.access.pmt;

import com.callazo.green.common.foundation.pmt.snvt.SnvtType;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import org.jetbrains.annotations.NotNull;

/**
 * The standard network variable type (SNVT) of a LonWorks protocol mapping.
 */
public final class SnvtTypeField {
    /**
     * ConcurrentHashMap.computeIfAbsent is atomic per key, so concurrent first calls yield a
     * single instance per value. Fields can be compared with ==.
     */
    private static final Map<SnvtType, SnvtTypeField> FIELDS = new ConcurrentHashMap<>();

    @NotNull
    private final SnvtType value;

    private SnvtTypeField(@NotNull SnvtType value) {
        this.value = value;
    }

    /**
     * @param value a value of the protocol mapping data
     * @return the field for that value (one instance per value)
     */
    @NotNull
    public static SnvtTypeField getSnvtField(@NotNull SnvtType value) {
        return FIELDS.computeIfAbsent(value, SnvtTypeField::new);
    }

    /**
     * @return the value of the protocol mapping data
     */
    @NotNull
    public SnvtType getSnvtType() {
        return value;
    }

    /**
     * @return the name of the value
     */
    @NotNull
    public String name() {
        // Uses the SnvtType's own toString.
        return String.valueOf(value);
    }

    @Override
    public String toString() {
        return name();
    }
}
