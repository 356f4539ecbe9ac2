package com.callazo.green.core.main;

import com.callazo.green.common.CJProduct;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.CoreDatabaseServer;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

/**
 * One-time challenge and response that lets support or a developer raise their rights on a
 * running server (shell commands sudev and susupport, the support login). The server shows a
 * random challenge; the response is the vendor's signature over "&lt;purpose&gt;:&lt;challenge&gt;",
 * checked with the public key the signed product properties carry ({@value #PUBLIC_KEY_PROPERTY},
 * Base64 X.509). Without that key no response is accepted. A challenge answered correctly is used
 * up and replaced.
 */
public class CoreOTP
{
    /** Secured product property holding the vendor's public key. */
    public static final String PUBLIC_KEY_PROPERTY = "product.otp.publickey";

    private static final String SIGNATURE_ALGORITHM = "SHA256withECDSA";
    /**
     * 32 characters without I, O, 0 and 1; ten of them give 32^10, about 1.1 × 10^15, possible
     * challenges.
     */
    private static final String CHALLENGE_CHARS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
    private static final int CHALLENGE_LENGTH = 10;

    /** Current challenge per purpose, for the open system. */
    private static final Map<String, String> challenges = new HashMap<String, String>();

    private CoreOTP()
    {
    }

    /**
     * Whether the response is the vendor's signature over the text. False when no key is present,
     * or the response is not a valid signature.
     */
    static boolean verify(String text, String response)
    {
        String keyText = CJProduct.getSecuredProperty(PUBLIC_KEY_PROPERTY, null);
        // A missing or blank key or response fails before any decoding.
        if (keyText == null || keyText.trim().isEmpty() || response == null || response.trim().isEmpty())
            return false;
        try
        {
            byte[] keyBytes = Base64.getDecoder().decode(keyText.trim());
            PublicKey key = KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(keyBytes));
            Signature signature = Signature.getInstance(SIGNATURE_ALGORITHM);
            signature.initVerify(key);
            signature.update(text.getBytes(StandardCharsets.UTF_8));
            // The signed text must be the exact UTF-8 bytes of purpose, colon and challenge, for
            // example "sudev:" followed by the ten characters.
            return signature.verify(Base64.getDecoder().decode(response.trim()));
        }
        catch (IllegalArgumentException | GeneralSecurityException e)
        {
            // Bad Base64 (IllegalArgumentException), a bad key or a bad signature all count as a
            // wrong response.
            return false;
        }
    }

    /**
     * The challenge of one purpose ("sudev" by default, "susupport") while a system is open.
     */
    public static class DatabaseHelper
    {
        private final String purpose;
        private final SecureRandom random;

        public DatabaseHelper() throws CoreDatabaseException, NoSuchAlgorithmException
        {
            this("sudev");
        }

        public DatabaseHelper(String purpose) throws CoreDatabaseException, NoSuchAlgorithmException
        {
            // A helper cannot be made while no system database is open.
            if (!CoreDatabaseServer.isDatabaseAvailable())
                throw new CoreDatabaseException("No system database is open.");
            this.purpose = purpose;
            this.random = SecureRandom.getInstance("SHA1PRNG");
        }

        /** The current challenge, made when there is none. */
        public String getChallenge()
        {
            synchronized (challenges)
            {
                String challenge = challenges.get(purpose);
                if (challenge == null)
                {
                    challenge = newChallenge();
                    challenges.put(purpose, challenge);
                }
                return challenge;
            }
        }

        /**
         * Checks the response against the current challenge; a valid response uses the challenge
         * up.
         */
        public boolean validateResponse(String response)
        {
            synchronized (challenges)
            {
                // The lock is reentrant, so getChallenge can be called here; when no challenge
                // exists yet, one is made and the response is checked against it.
                String challenge = getChallenge();
                // A wrong response keeps the challenge, so the same challenge can be answered
                // again.
                if (!verify(purpose + ":" + challenge, response))
                    return false;
                // Removed only on success; the next getChallenge makes a fresh one, so a response
                // works only once.
                challenges.remove(purpose);
                return true;
            }
        }

        public void close()
        {
        }

        private String newChallenge()
        {
            StringBuilder sb = new StringBuilder(CHALLENGE_LENGTH);
            for (int i = 0; i < CHALLENGE_LENGTH; i++)
                sb.append(CHALLENGE_CHARS.charAt(random.nextInt(CHALLENGE_CHARS.length())));
            return sb.toString();
        }
    }
}
