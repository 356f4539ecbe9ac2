/*
 * Callbacks through which a signed-archive reader reports a missing signature set or each
 * mismatched entry.
 */
package com.callazo.green.builderutils.foundation.serialize;

import java.util.List;

public interface SignedZipStreamInputterInteraction
{
    void noSignaturesFound();

    void signatureMismatch(String entryName);

    boolean isValid();

    List<String> getFailedSignatures();

}
