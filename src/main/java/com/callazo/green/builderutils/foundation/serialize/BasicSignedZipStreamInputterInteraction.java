/*
 * Gathers signature-check callbacks: a missing-signatures call marks the result invalid, while
 * each mismatched entry name is recorded without changing isValid.
 */
package com.callazo.green.builderutils.foundation.serialize;

import java.util.ArrayList;
import java.util.List;

public class BasicSignedZipStreamInputterInteraction implements SignedZipStreamInputterInteraction {

    /**
     * Starts true; only noSignaturesFound clears it.
     */
    protected boolean isValid = true;
    /**
     * Kept in callback order, duplicates included.
     */
    protected List<String> failedSignatures = new ArrayList<String>();

    @Override
    public void noSignaturesFound() {
        isValid = false;
    }

    @Override
    public void signatureMismatch(String entryName) {
        failedSignatures.add(entryName);
    }

    @Override
    public boolean isValid() {
        return isValid;
    }

    @Override
    public List<String> getFailedSignatures() {
        return failedSignatures;
    }
}
