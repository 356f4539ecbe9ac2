/*
 * Builds and reads signed license blobs made of the four ASCII bytes ALLF, a big-endian short
 * version, a big-endian short profile id, and then a body. The body is written and read by the
 * processor for that version, using the profile's encoder or decoder. Decoding rejects any blob
 * whose header does not match the expected version and profile. The Authority-based decode methods
 * take the public key from the matching CertificateAuthority's certificate and return the decoded
 * body as an in-memory stream.
 */
package com.callazo.green.security.license.impl;

import com.callazo.green.security.Authority;
import com.callazo.green.security.authentication.Profile;
import com.callazo.green.security.authentication.Profiles;
import com.callazo.green.security.impl.CertificateAuthority;
import com.callazo.green.security.license.LicenseProcessor;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.PublicKey;

public class LicenseProcessorImpl extends LicenseProcessor {
    /**
     * The array is indexed by version minus one; with one entry, only version 1 is handled.
     */
    private static VersionedLicenseProcessor[] processorsByVersion = {
        new V1LicenseProcessor()
    };

    private VersionedLicenseProcessor getByVersion(int version){
        // Version 1 maps to index 0; any other value, including 0 or a negative short, throws
        // ArrayIndexOutOfBoundsException, and in encode this happens before the try block, so it
        // is not wrapped.
        return processorsByVersion[version-1];  // we have consecutive version numbers starting at 1
    }

    public byte[] encode(byte[] inputData, short version, short profileId, PrivateKey privateKey) throws GeneralSecurityException {
        VersionedLicenseProcessor versionedLicenseProcessor = getByVersion(version);
        Profile profile = Profiles.getProfile(profileId);

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream outputStream = new DataOutputStream(baos);


        try {
            // writeBytes keeps only the low byte of each char, giving exactly the four bytes that
            // decode checks for.
            outputStream.writeBytes("ALLF");
            outputStream.writeShort(version);
            outputStream.writeShort(profileId);
            versionedLicenseProcessor.encode(outputStream, inputData, profile.getEncoder(privateKey));
            outputStream.flush();
            return baos.toByteArray();
        } catch(GeneralSecurityException e){
            throw e;
        }
        catch (Exception e) {
            throw new GeneralSecurityException(e);
        }
    }

    public byte[] decode(byte[] inputData, int supportedVersion, int supportedProfileId, PublicKey publicKey) throws GeneralSecurityException {
        ByteArrayInputStream bais = new ByteArrayInputStream(inputData);
        DataInputStream inputStream = new DataInputStream(bais);

        try {

            // Input shorter than the header makes readByte or readShort throw EOFException, which
            // the final catch wraps.
            if (    (inputStream.readByte() != 'A') ||
                    (inputStream.readByte() != 'L') ||
                    (inputStream.readByte() != 'L') ||
                    (inputStream.readByte() != 'F'))
                throw new GeneralSecurityException("Not a valid license file");

            short version = inputStream.readShort();
            if(version != supportedVersion)
                throw new GeneralSecurityException("License file version not supported");

            short profileId = inputStream.readShort();
            if(profileId != supportedProfileId)
                throw new GeneralSecurityException("License file profile not supported");

            // This is reached only when version equals supportedVersion; with one processor, a
            // supportedVersion of 2 would overrun the array here, and the final catch would wrap
            // the error.
            VersionedLicenseProcessor versionedLicenseProcessor = processorsByVersion[version - 1];  // we have consecutive version numbers starting at 1
            Profile profile = Profiles.getProfile(profileId);
            return versionedLicenseProcessor.decode(inputStream, profile.getDecoder(publicKey));
        } catch(GeneralSecurityException e){
            throw e;
        }
        catch (Exception e) {
            throw new GeneralSecurityException(e);
        }
    }

    public InputStream decode(File licenseFile, int supportedVersion, int supportedProfileId, Authority authority) throws IOException, GeneralSecurityException {
        // No item directory is passed, so a user-signed authority yields a null certificate and
        // this method throws.
        CertificateAuthority certificateAuthority = CertificateAuthority.get(authority, null);
        // getCertificate loads once and caches the result, so the later call returns the same
        // certificate.
        if (certificateAuthority.getCertificate() == null) {
            throw new GeneralSecurityException("Error reading certificate");
        }

        byte[] licenseBytes;
        try (InputStream is = Files.newInputStream(licenseFile.toPath())) {
            // The whole file is read into memory before decoding, and the try block closes the
            // file stream.
            licenseBytes = drainInputStream(is);
        }
        byte[] decodedBytes = decode(licenseBytes, supportedVersion, supportedProfileId, certificateAuthority.getCertificate().getPublicKey());
        return new ByteArrayInputStream(decodedBytes);
    }

    public InputStream decode(byte[] licenseBytes, int supportedVersion, int supportedProfileId, Authority authority) throws IOException, GeneralSecurityException {
        CertificateAuthority certificateAuthority = CertificateAuthority.get(authority, null);
        if (certificateAuthority.getCertificate() == null) {
            throw new GeneralSecurityException("Error reading certificate");
        }

        byte[] decodedBytes = decode(licenseBytes, supportedVersion, supportedProfileId, certificateAuthority.getCertificate().getPublicKey());
        return new ByteArrayInputStream(decodedBytes);
    }



    /**
     * Copies in 4 KB chunks until end of stream and closes neither stream.
     */
    public static void copy(InputStream input, OutputStream output) throws IOException {
        byte[] buffer = new byte[4096];
        int n;
        while ((n = input.read(buffer)) != -1) {
            output.write(buffer, 0, n);
        }
    }

    public static byte[] drainInputStream(InputStream input) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        copy(input, output);
        return output.toByteArray();
    }

}
