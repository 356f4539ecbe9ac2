/*
 * Whitelist check built from two functions. When the enabled supplier returns false every address
 * passes; otherwise the range predicate decides.
 */
package com.callazo.green.comm.bacnet;

import java.net.InetAddress;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

public class BACnetWhitelistSettingsImpl implements BACnetWhitelistSettings {
    private BooleanSupplier isEnabledSupplier;
    private Predicate<InetAddress> isInRangeFunction;

    /**
     * Defaults to disabled, so every address passes.
     */
    public BACnetWhitelistSettingsImpl() {
        isEnabledSupplier = () -> false;
        isInRangeFunction = address -> true;
    }

    public BACnetWhitelistSettingsImpl(BooleanSupplier isEnabledSupplier, Predicate<InetAddress> isInRangeFunction) {
        this.isEnabledSupplier = isEnabledSupplier;
        this.isInRangeFunction = isInRangeFunction;
    }

    @Override
    public boolean checkWhitelist(InetAddress address) {
        // The enabled flag is read on every call, so changes made through the supplier take effect
        // without rebuilding this object.
        if (isEnabled()) {
            return isInRange(address);
        }

        return true;
    }

    //============================================================================================
    // private methods
    //============================================================================================

    private boolean isEnabled() {
        return isEnabledSupplier.getAsBoolean();
    }
    private boolean isInRange(InetAddress address) {
        return isInRangeFunction.test(address);
    }
}
