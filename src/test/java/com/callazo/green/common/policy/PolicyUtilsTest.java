/*
 * Tests PolicyUtils password digests and secret encryption. The digest tests check the scheme, a
 * new salt on each call, matching, and the upgrade from the SHA-1 scheme. The encryption test
 * points the key folder at a temporary directory, which reset clears after each test because that
 * setting is static.
 */
package com.callazo.green.common.policy;

import com.callazo.green.common.CJDataValueException;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class PolicyUtilsTest {
    @TempDir
    Path keys;

    @AfterEach
    void reset() {
        PolicyUtils.setKeyDirectory(null);
    }

    @Test
    void passwordDigestsAreSaltedAndUpgradedFromSha1() {
        String digest = PolicyUtils.encrypt("secret", false);
        assertEquals(PolicyUtils.Scheme.SSHA512, PolicyUtils.Scheme.getScheme(digest));
        // Two digests of the same password differ because each carries its own salt, yet both must
        // match.
        assertNotEquals(digest, PolicyUtils.encrypt("secret", false));
        assertTrue(PolicyUtils.matches(digest, "secret", false));
        assertFalse(PolicyUtils.matches(digest, "Secret", false));
        // the client proves the password with the stored salt
        assertEquals(digest, PolicyUtils.recrypt("secret", PolicyUtils.extractSalt(digest)));

        String old = PolicyUtils.encrypt("secret", true);
        assertEquals(PolicyUtils.Scheme.SSHA, PolicyUtils.Scheme.getScheme(old));
        String upgraded = PolicyUtils.sha1ToSha512(old, "secret");
        assertTrue(PolicyUtils.matches(upgraded, "secret", false));
        // An empty result means there was nothing to upgrade, because the digest is already
        // SSHA512.
        assertEquals("", PolicyUtils.sha1ToSha512(upgraded, "secret"));

        // With the last argument false, a stored plain password does not match itself; with it
        // true, it does.
        assertFalse(PolicyUtils.matches("secret", "secret", false));
        assertTrue(PolicyUtils.matches("secret", "secret", true));
    }

    @Test
    void noPasswordIsStoredEmptyAndADigestWrittenAgainIsKept() {
        // An empty password is stored as an empty string rather than a digest, and a non-empty
        // input does not match it.
        assertEquals("", PolicyUtils.encrypt("", false));
        assertTrue(PolicyUtils.matches("", "", false));
        assertFalse(PolicyUtils.matches("", "secret", false));
        String digest = PolicyUtils.encrypt("secret", false);
        // A value that is already a digest comes back as it is, so storing a digest again does not
        // hash it a second time.
        assertEquals(digest, PolicyUtils.encrypt(digest, false));
    }

    @Test
    void secretsDecryptOnlyWithTheirOwnKey() throws Exception {
        PolicyUtils.setKeyDirectory(keys.toFile());
        String encrypted = PolicyUtils.AESencrypt("db-password", PolicyUtils.KeyType.DBPROPERTIES);
        assertEquals("db-password", PolicyUtils.AESdecrypt(encrypted, PolicyUtils.KeyType.DBPROPERTIES));
        // Decrypting with another key type must fail with CJDataValueException rather than return
        // wrong text.
        assertThrows(CJDataValueException.class, () -> PolicyUtils.AESdecrypt(encrypted, PolicyUtils.KeyType.RA));
        // a typed-in password is not an encrypted value
        assertThrows(CJDataValueException.class, () -> PolicyUtils.AESdecrypt("svweb", PolicyUtils.KeyType.DBPROPERTIES));
        // decode returns a value that was never encrypted unchanged.
        assertEquals("svweb", PolicyUtils.decode("svweb"));

        // Converting AES128 to PBE and back must still give a value the AES key decrypts to the
        // original text.
        String pbe = PolicyUtils.passwordConvert(encrypted, PolicyUtils.EncryptionType.AES128, PolicyUtils.EncryptionType.PBE, PolicyUtils.KeyType.DBPROPERTIES);
        String back = PolicyUtils.passwordConvert(pbe, PolicyUtils.EncryptionType.PBE, PolicyUtils.EncryptionType.AES128, PolicyUtils.KeyType.DBPROPERTIES);
        assertEquals("db-password", PolicyUtils.AESdecrypt(back, PolicyUtils.KeyType.DBPROPERTIES));

        // the key survives in its file
        PolicyUtils.setKeyDirectory(keys.toFile());
        assertEquals("db-password", PolicyUtils.AESdecrypt(encrypted, PolicyUtils.KeyType.DBPROPERTIES));
    }
}
