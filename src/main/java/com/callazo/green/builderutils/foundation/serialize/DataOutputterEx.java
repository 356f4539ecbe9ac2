package com.callazo.green.builderutils.foundation.serialize;

/**
 * An outputter that can also store entries in protected form. Outputters without protection store
 * them as plain entries (see UnsecureDataOutputter).
 */
public interface DataOutputterEx extends DataOutputter
{
    /**
     * Names of the bookkeeping properties an outputter may store beside the entry hashes in the
     * signatures of a signed archive; they are not entries and are skipped when hashes are checked.
     */
    enum Properties
    {
        /**
         * toString() of this constant is the property key that SecureSignedZipStreamDataInputter
         * looks up. Renaming it changes what existing archives are read as.
         */
        EncryptedEntries,
    }

    /**
     * Implementations may refuse; SecureSignedZipStreamDataOutputter always throws.
     */
    void cipherEntry(String name, byte[] buffer) throws Exception;
}
