/*
 * Pairs an authentication factor with an enumerated disable value, exposing both through getters
 * and using both for equality, hashing and text.
 */
package com.callazo.green.addonsupport.bacnet.data;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;

public class BACnetCredentialAuthenticationFactor implements BACnetAny {

    @NotNull
    private final BACnetEnumerated disable;

    @NotNull
    private final BACnetAuthenticationFactor authenticationFactor;

    public BACnetCredentialAuthenticationFactor(@NotNull BACnetEnumerated disable, @NotNull BACnetAuthenticationFactor authenticationFactor) {
        this.disable = disable;
        this.authenticationFactor = authenticationFactor;
    }

    @NotNull
    public BACnetEnumerated getDisable() {
        return disable;
    }

    @NotNull
    public BACnetAuthenticationFactor getAuthenticationFactor() {
        return authenticationFactor;
    }

    @Override
    public String toString() {
        return "BACnetCredentialAuthenticationFactor{" +
                "disable=" + disable +
                ", authenticationFactor=" + authenticationFactor +
                '}';
    }

    /**
     * Uses instanceof rather than an exact class check, so an instance of a subclass can compare
     * equal to this one when both fields match.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof BACnetCredentialAuthenticationFactor)) return false;
        BACnetCredentialAuthenticationFactor that = (BACnetCredentialAuthenticationFactor) o;
        return Objects.equals(disable, that.disable) && Objects.equals(authenticationFactor, that.authenticationFactor);
    }

    /**
     * Hashes the same two fields that equals compares, so equal objects give equal hashes.
     */
    @Override
    public int hashCode() {
        return Objects.hash(disable, authenticationFactor);
    }
}
