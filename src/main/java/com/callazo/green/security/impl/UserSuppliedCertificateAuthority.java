/*
 * Certificate authority that accepts the X.509 .cer files found directly in a given directory.
 * loadCertificate returns no single certificate; instead this class overrides
 * isAuthorizedInternal. It loads the directory's certificates on first use and keeps them for
 * later checks.
 */
package com.callazo.green.security.impl;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.List;

public class UserSuppliedCertificateAuthority extends CertificateAuthority {
    private List<Certificate> certificateList = null;
    private Path itemDir;

    UserSuppliedCertificateAuthority(Path itemDir) {
        this.itemDir = itemDir;
    }

    @Override
    public Certificate loadCertificate() throws IOException, CertificateException {
        return null;
    }

    @Override
    boolean isAuthorizedInternal(Certificate certToCheck) {
        // The list is loaded only once; a null or unreadable directory leaves it empty, so every
        // check then fails.
        if(certificateList == null)
            loadCertificates();

        for(Certificate authorizedCert : certificateList){
            if(certToCheck.equals(authorizedCert))
                return true;
        }
        // Exact matches are tried against every loaded certificate before any signature check;
        // this second pass accepts a certificate signed by any loaded one.
        for(Certificate authorizedCert : certificateList){
            try {
                certToCheck.verify(authorizedCert.getPublicKey());
                return true;
            } catch (Exception e) {
                // eat the exception, certificate is not valid for some reason.
            }
        }

        return false;
    }

    private void loadCertificates() {
        certificateList = new ArrayList<>();

        if(itemDir == null)
            return;

        // The filter tests the file name suffix case-sensitively, so a file named x.CER is
        // skipped.
        try(DirectoryStream<Path> directoryStream = Files.newDirectoryStream(itemDir, path -> path.toString().endsWith(".cer"))) {
            directoryStream.forEach(this::addCertToList);
        } catch (Exception e) {
            System.err.println("Cannot search for .cer files: " + e.getMessage());
        }
    }

    private void addCertToList(Path certFilePath) {
        // A file that fails to parse is logged and skipped, and the other certificates stay in
        // use.
        try(InputStream inStream = new BufferedInputStream(new FileInputStream(certFilePath.toFile()))) {
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            Certificate certificate = cf.generateCertificate(inStream);
            certificateList.add(certificate);
        }
        catch (Exception e) {
            System.err.println("Cannot generate cert from '" + certFilePath + "': " + e.getMessage());
        }
    }
}
