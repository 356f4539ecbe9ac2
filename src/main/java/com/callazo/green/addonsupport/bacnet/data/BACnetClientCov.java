/*
 * Represents a client COV increment that is either an explicit real increment or the default
 * choice. The default form exists only as the shared DEFAULT instance built by the private
 * constructor. The AsBACnet methods wrap the choice and the increment in BACnet types.
 */
package com.callazo.green.addonsupport.bacnet.data;

import java.util.Objects;

public class BACnetClientCov implements BACnetAny {

    /**
     * This is the only defaultIncrement instance, since its constructor is private, and its
     * increment is DEFAULT_VALUE.
     */
    public static final BACnetClientCov DEFAULT = new BACnetClientCov();
    public static final float DEFAULT_VALUE = 0.1f;

    public enum Choice {realIncrement, defaultIncrement}

    private final float realIncrement;
    private final BACnetClientCov.Choice choice;

    private BACnetClientCov() {
        this.realIncrement = DEFAULT_VALUE;
        this.choice = Choice.defaultIncrement;
    }

    public BACnetClientCov(float realIncrement) {
        this.realIncrement = realIncrement;
        this.choice = Choice.realIncrement;
    }

    public Choice getChoice() {
        return choice;
    }

    public float getRealIncrement() {
        return realIncrement;
    }

    /**
     * Encodes the choice by enum ordinal, so realIncrement is 0 and defaultIncrement is 1.
     * Reordering the enum changes the encoded value.
     */
    public BACnetEnumerated getChoiceAsBACnet() {
        return new BACnetEnumerated(choice.ordinal());
    }

    public BACnetReal getRealIncrementAsBACnet() {
        return new BACnetReal(realIncrement);
    }

    @Override
    public String toString() {
        String response = "BACnetClientCOV{";
        response += "choice=" + choice.ordinal();

        if (Choice.realIncrement.equals(choice)) {
            response += ",realIncrement=" + realIncrement;
        }

        response += "}";

        return response;
    }

    /**
     * The increment is compared only for the realIncrement choice. For the default choice the tag
     * alone decides.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        BACnetClientCov that = (BACnetClientCov) o;

        if (!Objects.equals(choice, that.choice)) return false;

        if (choice == Choice.realIncrement) {
            return realIncrement == that.realIncrement;
        }

        return true;
    }

    @Override
    public int hashCode() {
        return Objects.hash(choice, realIncrement);
    }
}
