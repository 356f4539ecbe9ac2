/*
 * Loads a key store file of the platform's default type with a password and answers alias and
 * certificate chain lookups against it.
 */
package com.callazo.green.securityreview;

import java.io.File;
import java.io.FileInputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.Certificate;
import java.util.Enumeration;

class SecurityReviewKeyStoreWrapper
{
    private KeyStore keyStore;


    /**
     * Leaves keyStore unset; only the File and password constructor loads a store.
     */
    SecurityReviewKeyStoreWrapper()
    {

    }

    public SecurityReviewKeyStoreWrapper(File keyFile, String password) throws KeyStoreException
    {
        initialize(keyFile, password);
    }

    private void initialize(File keyFile, String password) throws KeyStoreException
    {
        try (FileInputStream fis = new FileInputStream(keyFile))
        {
            // Uses the platform's default key store type, so the file must be in that format.
            keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            keyStore.load(fis, password.toCharArray());
        }
        catch (Exception e)
        {
            // Any failure, such as a missing file, wrong password or unreadable format, becomes a
            // KeyStoreException naming the file, with the original error as its cause.
            throw new KeyStoreException("Cannot load key store " + keyFile, e);
        }
    }

    public boolean containsAlias(String alias) throws KeyStoreException
    {
        return keyStore.containsAlias(alias);
    }

    /**
     * Returns the first alias in the store's own enumeration order, and throws when the store
     * holds no entries.
     */
    public String getFirstAlias() throws KeyStoreException
    {
        Enumeration<String> aliases = keyStore.aliases();
        if (aliases.hasMoreElements())
        {
            return aliases.nextElement();
        }
        throw new KeyStoreException("no aliases/certificates found");
    }

    /**
     * Per the KeyStore API, this returns null when the alias is unknown or is not a key entry.
     */
    public Certificate[] getCertificateChain(String alias) throws KeyStoreException
    {
        return keyStore.getCertificateChain(alias);
    }
}
