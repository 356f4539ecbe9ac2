package com.callazo.green.builder.addonsupport.view;

import com.callazo.green.builderutils.foundation.serialize.BasicSignedZipStreamInputterInteraction;

/**
 * Records the signature checks made while an add-on reads a view file: a file without signatures,
 * or with an entry whose signature does not match, is not valid.
 */
public class ViewFileReaderInteraction extends BasicSignedZipStreamInputterInteraction {

    @Override
    public boolean isValid() {
        // One entry with a failed signature makes the whole file invalid, even when the base
        // checks pass.
        return super.isValid() && getFailedSignatures().isEmpty();
    }
}
