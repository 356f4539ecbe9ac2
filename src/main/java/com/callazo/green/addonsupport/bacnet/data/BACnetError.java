package com.callazo.green.addonsupport.bacnet.data;

import com.callazo.green.addonsupport.bacnet.ErrorClasses;
import com.callazo.green.addonsupport.bacnet.ErrorCodes;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;

/**
 * Contains the class and code of a BACnet error.
 */
public class BACnetError implements BACnetAny {
    private final int eclass;
    private final int ecode;

    public BACnetError(@NotNull ErrorClasses errorClass, @NotNull ErrorCodes errorCode) {
        // The enum ids are stored as raw ints, so the int constructor can also carry numbers that
        // have no matching enum constant.
        this.eclass = errorClass.getId();
        this.ecode = errorCode.getId();
    }
    public BACnetError(int eclass, int ecode) {
        this.eclass = eclass;
        this.ecode = ecode;
    }

    /**
     * Returns the BACnet error class as an ErrorClasses value
     */
    public ErrorClasses getErrorClass() {
        // The raw number is resolved on every call. What happens when no constant matches depends
        // on ErrorClasses.get.
        return ErrorClasses.get(eclass);
    }

    /**
     * Return the BACnet error code as an ErrorCodes value
     */
    public ErrorCodes getErrorCode() {
        return ErrorCodes.get(ecode);
    }

    /**
     * Returns the BACnet error class number.
     */
    public int getErrorClassAsInt() {
        return eclass;
    }

    /**
     * Returns the BACnet error code number.
     */
    public int getErrorCodeAsInt() {
        return ecode;
    }

    public String toString() {
        return "BACnetError {class=" + eclass + ", code=" + ecode + "}";
    }

    public boolean equals(Object o) {
        if (this == o) return true;
        if ((o == null) || (getClass() != o.getClass())) return false;

        BACnetError that = (BACnetError) o;

        if (eclass != that.eclass) return false;
        // Equality compares only the raw numbers, so instances built through either constructor
        // compare equal when the ids match.
        return ecode == that.ecode;
    }

    public int hashCode() {
        return Objects.hash(eclass, ecode);
    }
}
