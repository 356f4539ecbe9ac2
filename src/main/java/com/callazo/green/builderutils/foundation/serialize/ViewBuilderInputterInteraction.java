package com.callazo.green.builderutils.foundation.serialize;

/**
 * Unsigned archives are accepted, and only recorded signature failures make the result invalid.
 */
public class ViewBuilderInputterInteraction extends BasicSignedZipStreamInputterInteraction
{
    /**
     * If a file is missing a signature it is considered valid and will be handled as non-signed
     */
    @Override
    public void noSignaturesFound() {}

    /**
     * Any file with an invalid signature will keep the valid flag from ever being true.
     * So if any 1 file has any problem it will be invalid.
     */
    @Override
    public boolean isValid()
    {
        return failedSignatures.isEmpty();
    }
}
