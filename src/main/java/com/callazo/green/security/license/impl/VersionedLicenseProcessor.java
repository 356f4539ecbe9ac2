package com.callazo.green.security.license.impl;

import com.callazo.green.security.authentication.Profile;

import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * Body format of one version of the "ALLF" licence file (the header, magic + version + profile
 * id, is written by LicenseProcessorImpl).
 */
interface VersionedLicenseProcessor
{
    /**
     * Writes only the body, after the header; decode of the same version must read back exactly
     * what this writes.
     */
    void encode(DataOutputStream out, byte[] inputData, Profile.Encoder encoder) throws Exception;

    /**
     * @return the verified content
     * @throws java.security.GeneralSecurityException when the signature does not verify
     */
    byte[] decode(DataInputStream in, Profile.Decoder decoder) throws Exception;
}
