package com.callazo.green.semantics.serialization;

import java.util.List;
import java.util.zip.CRC32;

/*
 * A Signature is a long value used to identify the
 * content of an archive file, so it can be validated
 * against other archives.
 *
 * The value is the CRC32 checksum computed on all the entries
 * of the archive except the signature entry itself.
 *
 * The Signature built from an archive contains the value
 * computed from the current content of that archive.
 */
public class Signature implements Archivable {

    private long value = 0;

    public static final String SIGNATURE_FILE_NAME = "signature.json";

    //Computes the value from the given archive
    public Signature(SemanticsArchive archive) {
        // The default constructor leaves value at 0 before it is computed.
        this();
        computeValue(archive);
    }

    //Used for deserialization and as the fallback when no signature is archived
    public Signature() { }

    //-----------------
    //Signature methods
    //-----------------

    private void computeValue(SemanticsArchive archive) {
        CRC32 crc32  = new CRC32();
        List<String> sortedKeys = archive.getSortedKeys();

        //Leave the 'signature.json' entry out of the computation
        //because its value is being computed.
        //The archive keeps it, so its value
        //can be overwritten by the new one.
        sortedKeys.remove(SIGNATURE_FILE_NAME);
        sortedKeys.forEach( k -> {
            // getBytes uses the platform default charset, while entries are stored as UTF-8, so
            // non-ASCII text can give different values on different platforms.
            crc32.update(archive.getValue(k).getBytes());
        });
        value = crc32.getValue();
    }

    //---------------------
    //Archivable interface
    //---------------------

    @Override
    public boolean isEmpty() {
        // Never empty, so archive always stores the signature entry.
        return false;
    }

    @Override
    public String getArchiveName() {
        return SIGNATURE_FILE_NAME;
    }

    //---------------------
    //Getters and Setters
    //---------------------

    public long getValue() {
        return value;
    }

    public void setValue(long value) {
        this.value = value;
    }

    public boolean matches(Signature signature) {
        // Only the CRC values are compared; two archives with different content can still share
        // one.
        return this.value == signature.value;
    }
}
