/*
 * Encrypts a small byte stream under one passphrase and checks the result. The clear text must not
 * show in it, it must decrypt back exactly, and another passphrase must be refused.
 */
package com.callazo.salamander.common;

import org.junit.jupiter.api.Test;

import javax.crypto.AEADBadTagException;
import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Password-based stream encryption: the same passphrase gives the data back, another one is refused.
 */
class CryptUtilityTest
{
    @Test
    void roundTripAndWrongPassphrase() throws Exception
    {
        byte[] clear = "user=alpha\npassword=s3cret\n".getBytes(StandardCharsets.UTF_8);
        byte[] encrypted = CryptUtility.encryptStream(new ByteArrayInputStream(clear), "first phrase").readAllBytes();

        // ISO-8859-1 maps each byte to one char, so the search runs over the raw encrypted bytes.
        assertFalse(new String(encrypted, StandardCharsets.ISO_8859_1).contains("s3cret"));
        assertArrayEquals(clear, CryptUtility.decryptStream(new ByteArrayInputStream(encrypted), "first phrase").readAllBytes());
        // The lambda reads nothing, so decryptStream must throw on the wrong passphrase before any
        // byte is read.
        assertThrows(AEADBadTagException.class, () -> CryptUtility.decryptStream(new ByteArrayInputStream(encrypted), "second phrase"));
    }
}
