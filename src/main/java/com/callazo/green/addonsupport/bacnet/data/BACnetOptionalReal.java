/*
 * Holds either a real number or nothing, with a Choice tag recording which. The empty form comes
 * only from the private constructor and is shared as DEFAULT, while both public constructors
 * produce the real form. getReal throws for the empty form. In the empty case, equals and hashCode
 * use only the tag, because the data is null.
 */
package com.callazo.green.addonsupport.bacnet.data;

import org.jetbrains.annotations.NotNull;

/**
 * Represents the BACnetOptionalReal choice-based production. Achieved by using a tagged union
 * data type, which allows you to pick only one of the available choices, eg.
 * <ul>
 * <li>{@link BACnetReal}, or</li>
 * <li>null</li>
 * </ul>
 */
public class BACnetOptionalReal implements BACnetAny {

    /**
     * The only null_value instance reachable from outside this class; callers who need an empty
     * value use it.
     */
    public static final BACnetOptionalReal DEFAULT = new BACnetOptionalReal();

    public enum Choice {
        null_value, real
    }

    @NotNull
    private final Choice choice;
    private final Object data;

    private BACnetOptionalReal() {
        this.choice = Choice.null_value;
        this.data = null;
    }

    public BACnetOptionalReal(float value) {
        this.choice = Choice.real;
        // A float is wrapped in a new BACnetReal, so getReal returns a BACnetReal whichever public
        // constructor was used.
        this.data = new BACnetReal(value);
    }

    public BACnetOptionalReal(@NotNull BACnetReal value) {
        this.choice = Choice.real;
        this.data = value;
    }

    @NotNull
    public Choice getChoice() {
        return choice;
    }

    @NotNull
    public BACnetReal getReal() throws UnsupportedOperationException {
        // The check also tests data against null, so getReal never returns null.
        if (choice != Choice.real || data == null)
            throw new UnsupportedOperationException("Choice is not of type real, cannot call getReal");

        return (BACnetReal) data;
    }

    @Override
    public String toString() {
        return "BACnetOptionalReal {" +
                "choice=" + choice +
                ", data=" + (choice == Choice.null_value ? "null" : data) +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        BACnetOptionalReal that = (BACnetOptionalReal) o;
        if (choice != that.choice) return false;
        // Two empty values are equal without looking at data, which is null in both.
        if (choice == Choice.null_value) return true;
        if (data != null && that.data != null && !data.equals(that.data)) return false;
        return data != null && that.data != null;
    }

    @Override
    public int hashCode() {
        int result = choice.hashCode();
        // Empty values hash to the tag alone, consistent with equals treating them all as one
        // value.
        if (data == null) return result;
        result = 31 * result + data.hashCode();
        return result;
    }
}
