package com.callazo.logicbuilder.foundation.microblock;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The signature check of OCL text, as the ZN validation runs it on an OCL block's text.
 */
class OclSignatureTest
{
    @Test
    void tagWithWordsForItsNumberIsNotValidlySigned()
    {
        // A tag line with words where the signature number belongs fails the check; text from
        // signOCL passes it.
        assertFalse(OclSignature.isValidlySignedOCL("// OCL Tag = to be signed\n\nout = in;\n"));
        assertTrue(OclSignature.isValidlySignedOCL(OclSignature.signOCL("out = in;\n")));
    }
}
