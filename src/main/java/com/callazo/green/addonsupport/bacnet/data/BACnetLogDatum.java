/*
 * Wraps exactly one log value together with a Choice tag saying which alternative it is. Each
 * constructor sets the tag and the stored object together, and neither changes afterwards, so an
 * accessor can check the tag and then cast the stored object with no further tests. Callers read
 * getChoice first and then call the matching accessor; any other tag-checking accessor throws
 * UnsupportedOperationException. Equality and hashing combine the tag with the stored object, so
 * equal values held under different tags are unequal.
 */
package com.callazo.green.addonsupport.bacnet.data;

import com.callazo.green.addonsupport.bacnet.ErrorClasses;
import com.callazo.green.addonsupport.bacnet.ErrorCodes;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;

/**
 * Represents the BACnetLogDatum choice-based production.  Achieved by using a tagged union
 * data type, which allows you to pick only one of the available choices:
 * <ul>
 * <li>{@link BACnetLogStatus}</li>
 * <li>{@link BACnetBoolean}</li>
 * <li>{@link BACnetReal}, </li>
 * <li>{@link BACnetEnumerated}, </li>
 * <li>{@link BACnetUnsigned}, </li>
 * <li>{@link BACnetInteger} </li>
 * <li>{@link BACnetBitString}</li>
 * <li>{@link BACnetNull}, in the event of a null value</li>
 * <li>{@link BACnetError}, in the event of a failure to collect the value</li>
 * <li>{@link BACnetReal}, in the event of an explicit time change</li>
 * <li>{@link BACnetAny}</li>
 * </ul>
 * <p>
 *
 * <p><strong>NOTE</strong>: attempting to get any of the other options using getX will result in an
 * {@link UnsupportedOperationException}</p>
 */
public class BACnetLogDatum implements BACnetAny {

    /**
     * The tag for each alternative. Both timeChange and realValue hold a BACnetReal, so only the
     * tag tells a time change from an ordinary real reading.
     */
    public enum Choice {
        logStatus, booleanValue, realValue, enumeratedValue, unsignedValue,
        integerValue, bitstringValue, nullValue, failure, timeChange, anyValue;
    }

    @NotNull
    private final Choice choice;
    /**
     * Declared as Object so one field can serve every alternative. This is why each accessor
     * checks choice before it casts.
     */
    @NotNull
    private final Object data;


    public BACnetLogDatum(@NotNull BACnetLogStatus status) {
        this.choice = Choice.logStatus;
        this.data = status;
    }

    public BACnetLogDatum(@NotNull BACnetReal value) {
        this.choice = Choice.realValue;
        this.data = value;
    }

    public BACnetLogDatum(@NotNull BACnetEnumerated value) {
        this.choice = Choice.enumeratedValue;
        this.data = value;
    }

    public BACnetLogDatum(@NotNull BACnetUnsigned value) {
        this.choice = Choice.unsignedValue;
        this.data = value;
    }

    public BACnetLogDatum(@NotNull BACnetInteger value) {
        this.choice = Choice.integerValue;
        this.data = value;
    }

    public BACnetLogDatum(@NotNull BACnetBitString value) {
        this.choice = Choice.bitstringValue;
        this.data = value;
    }

    public BACnetLogDatum(@NotNull BACnetBoolean value) {
        this.choice = Choice.booleanValue;
        this.data = value;
    }

    /**
     * Takes no argument. The null alternative always stores the shared BACnetNull.instance, so
     * equals on two null datums compares that one object with itself.
     */
    public BACnetLogDatum() {
        this.choice = Choice.nullValue;
        this.data = BACnetNull.instance;
    }

    /**
     * Builds the BACnetError here from the class and code, giving the same stored form as the
     * constructor that takes a BACnetError directly.
     */
    public BACnetLogDatum(@NotNull ErrorClasses errorClass, @NotNull ErrorCodes errorCode) {
        this.choice = Choice.failure;
        this.data = new BACnetError(errorClass, errorCode);
    }

    /**
     * Lets a caller choose the tag for a real. With false, the result equals one made by the plain
     * BACnetReal constructor.
     */
    public BACnetLogDatum(@NotNull BACnetReal value, boolean isTimeChange) {
        if (isTimeChange) this.choice = Choice.timeChange;
        else this.choice = Choice.realValue;

        this.data = value;
    }

    public BACnetLogDatum(@NotNull BACnetError value) {
        this.choice = Choice.failure;
        this.data = value;
    }

    /**
     * A binary present value is stored as an enumerated of its number. The datum therefore reports
     * enumeratedValue and can be read back through either asEnumerated or asBinaryPV.
     */
    public BACnetLogDatum(@NotNull BACnetBinaryPV value) {
        data = new BACnetEnumerated(value.getValueNumber());
        choice = Choice.enumeratedValue;
    }

    @NotNull
    public Choice getChoice() {
        return choice;
    }

    public BACnetLogStatus getLogStatus() throws UnsupportedOperationException {
        if (this.choice != Choice.logStatus)
            throw new UnsupportedOperationException("Choice is not of type logStatus");

        return (BACnetLogStatus) data;
    }

    public BACnetBoolean asBoolean() throws UnsupportedOperationException {
        if (this.choice != Choice.booleanValue)
            throw new UnsupportedOperationException("Choice is not of type booleanValue");

        return (BACnetBoolean) data;
    }

    public BACnetInteger asInteger() throws UnsupportedOperationException {
        if (this.choice != Choice.integerValue)
            throw new UnsupportedOperationException("Choice is not of type integerValue");

        return (BACnetInteger) data;
    }

    public BACnetUnsigned asUnsigned() throws UnsupportedOperationException {
        if (this.choice != Choice.unsignedValue)
            throw new UnsupportedOperationException("Choice is not of type unsignedValue");

        return (BACnetUnsigned) data;
    }

    public BACnetEnumerated asEnumerated() throws UnsupportedOperationException {
        if (this.choice != Choice.enumeratedValue)
            throw new UnsupportedOperationException("Choice is not of type enumeratedValue");

        return (BACnetEnumerated) data;
    }

    /**
     * Accepts any enumeratedValue datum, not only one built from a BACnetBinaryPV, and builds a
     * new BACnetBinaryPV from the enumerated's int on every call. For example, a datum made from
     * an enumerated of 1 yields a BACnetBinaryPV of 1.
     */
    public BACnetBinaryPV asBinaryPV() throws UnsupportedOperationException {
        if (this.choice != Choice.enumeratedValue)
            throw new UnsupportedOperationException("Choice is not of type enumeratedValue");

        BACnetEnumerated tmp = (BACnetEnumerated) data;

        return new BACnetBinaryPV(tmp.asInt());
    }

    public BACnetError asError() throws UnsupportedOperationException {
        if (this.choice != Choice.failure)
            throw new UnsupportedOperationException("Choice is not of type failure");

        return (BACnetError) data;
    }

    public BACnetNull asNull() throws UnsupportedOperationException {
        if (this.choice != Choice.nullValue)
            throw new UnsupportedOperationException("Choice is not of type nullValue");

        return (BACnetNull) data;
    }

    public BACnetReal asReal() throws UnsupportedOperationException {
        if (this.choice != Choice.realValue)
            throw new UnsupportedOperationException("Choice is not of type realValue");

        return (BACnetReal) data;
    }

    public BACnetReal asTimeChange() throws UnsupportedOperationException {
        if (this.choice != Choice.timeChange)
            throw new UnsupportedOperationException("Choice is not of type timeChange");

        return (BACnetReal) data;
    }

    public BACnetBitString asBitString() throws UnsupportedOperationException {
        if (this.choice != Choice.bitstringValue)
            throw new UnsupportedOperationException("Choice is not of type bitstringValue");

        return (BACnetBitString) data;
    }

    /**
     * Unlike the other accessors, this one checks no tag: it casts the stored object to BACnetAny
     * whatever the choice is.
     */
    public BACnetAny asAny() {
        return (BACnetAny) data;
    }

    @Override
    public String toString() {
        return "BACnetLogDatum {" +
                "choice=" + choice +
                ", data=" + data +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        BACnetLogDatum that = (BACnetLogDatum) o;
        // The tag is compared before the data, so a realValue and a timeChange holding the same
        // real are unequal.
        if (choice != that.choice) return false;
        return data.equals(that.data);
    }

    @Override
    public int hashCode() {
        // Hashes the tag together with the stored object, matching equals, which compares both.
        return Objects.hash(choice, data);
    }
}
