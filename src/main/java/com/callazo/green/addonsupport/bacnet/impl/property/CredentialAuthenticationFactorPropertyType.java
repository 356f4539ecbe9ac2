/*
 * Converts a BACnetCredentialAuthenticationFactor to and from two context-tagged fields. An
 * enumerated disable value sits under tag 0, and an authentication factor handled by
 * AuthenticationFactorPropertyType sits under tag 1. It implements PropertyType directly and calls
 * forContext on the plain Decoder and Encoder interfaces, so it needs no DecodingContext cast or
 * CommException wrapping.
 */
package com.callazo.green.addonsupport.bacnet.impl.property;

import com.callazo.green.addonsupport.bacnet.data.BACnetAuthenticationFactor;
import com.callazo.green.addonsupport.bacnet.data.BACnetCredentialAuthenticationFactor;
import com.callazo.green.addonsupport.bacnet.data.BACnetEnumerated;
import com.callazo.green.addonsupport.bacnet.property.BACnetPropertyTypes;
import com.callazo.green.addonsupport.bacnet.property.Decoder;
import com.callazo.green.addonsupport.bacnet.property.EncodeDecodeException;
import com.callazo.green.addonsupport.bacnet.property.Encoder;
import com.callazo.green.addonsupport.bacnet.property.PropertyType;

import org.jetbrains.annotations.NotNull;

public class CredentialAuthenticationFactorPropertyType implements PropertyType<BACnetCredentialAuthenticationFactor> {

    public static final CredentialAuthenticationFactorPropertyType instance = new CredentialAuthenticationFactorPropertyType();

    private CredentialAuthenticationFactorPropertyType() {
    }

    @Override
    @NotNull
    public BACnetCredentialAuthenticationFactor decode(@NotNull Decoder decoder) throws EncodeDecodeException {

        // Both fields are mandatory and are read in tag order, 0 before 1.
        final BACnetEnumerated disable = decoder.forContext(0).decode(BACnetPropertyTypes.enumerated);
        final BACnetAuthenticationFactor authenticationFactor = decoder.forContext(1).decode(AuthenticationFactorPropertyType.instance);
        return new BACnetCredentialAuthenticationFactor(disable, authenticationFactor);
    }

    @Override
    public void encode(@NotNull Encoder encoder, @NotNull BACnetCredentialAuthenticationFactor bacnetCredentialAuthenticationFactor) throws EncodeDecodeException {
        // The write order matches decode, so the disable value must precede the authentication
        // factor.
        encoder.forContext(0).encode(BACnetPropertyTypes.enumerated, bacnetCredentialAuthenticationFactor.getDisable());
        encoder.forContext(1).encode(AuthenticationFactorPropertyType.instance, bacnetCredentialAuthenticationFactor.getAuthenticationFactor());
    }
}
