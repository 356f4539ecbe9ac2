package com.callazo.green.builderutils.foundation.serialize;

/**
 * Signature checks for logic builder files: a file without signatures, or with any entry whose
 * signature does not match, is not valid.
 */
public class LogicBuilderInputterInteraction extends BasicSignedZipStreamInputterInteraction
{
    @Override
    public boolean isValid()
    {
        // Stricter than the flag alone: a single failed entry makes the whole file invalid.
        return isValid && failedSignatures.isEmpty();
    }
}
