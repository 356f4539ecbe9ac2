package com.callazo.green.apikey;

import com.callazo.green.common.CJProduct;
import com.callazo.green.core.data.CoreNode;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Optional;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * One API key as stored below KeyManager.DBPATH: the key node's reference name is the key's id
 * (refName), its display name the key's display name, and its value a JSON object holding the salt,
 * the salted SHA-256 hash of the secret, the admin flag, the expiration and the endpoints the key
 * may call. The secret itself is never stored; it is readable only once, right after creation, as
 * "CJAPIKEY:1:&lt;secret&gt;".
 */
@SuppressWarnings("WeakerAccess")
public class ApiKey {

    /** Prefix and version of the key text handed to clients. */
    public static final String KEY_PREFIX = "CJAPIKEY:1:";
    /**
     * Gives a 43-character secret: 32 bytes are 256 bits, and 256 / 6 rounds up to 43 characters
     * of unpadded base64url.
     */
    private static final int SECRET_BYTES = 32;
    /**
     * Gives 24 stored characters: 16 bytes make 6 base64 groups of 4, with padding.
     */
    private static final int SALT_BYTES = 16;
    /**
     * Shared by all keys; SecureRandom may be used from several threads.
     */
    private static final SecureRandom random = new SecureRandom();
    private static final ObjectMapper mapper = new ObjectMapper();

    private String refName;
    private String displayName;
    private boolean admin;
    private LocalDateTime expiration;
    private List<EndpointProtectionRecord> endpoints = new ArrayList<>();
    private String salt;        // base64
    private String hashedKey;   // base64
    /**
     * Set only by createFromRecord and never saved, so a key loaded from a node cannot show its
     * secret again.
     */
    private String firstTimeVisibleKey;

    private ApiKey() {
    }

    /**
     * Makes a new key with a fresh random secret and salt from the record's settings.
     */
    public static ApiKey createFromRecord(@NotNull final ApiKeyRecord rec) {
        final ApiKey apiKey = new ApiKey();
        // updateFromRecord leaves salt and hash untouched, so they are filled in below.
        apiKey.updateFromRecord(rec);

        final byte[] secretBytes = new byte[SECRET_BYTES];
        random.nextBytes(secretBytes);
        // URL-safe and unpadded, so the secret holds no '+', '/' or '=' and goes into the key text
        // unchanged.
        final String secret = Base64.getUrlEncoder().withoutPadding().encodeToString(secretBytes);
        final byte[] saltBytes = new byte[SALT_BYTES];
        random.nextBytes(saltBytes);

        // Uses standard base64 with padding, unlike the secret. getSaltBytes decodes with the
        // matching standard decoder, so both must change together.
        apiKey.salt = Base64.getEncoder().encodeToString(saltBytes);
        // Hashes the raw salt bytes, then the secret without KEY_PREFIX. A check must strip the
        // prefix and hash in the same order.
        apiKey.hashedKey = hashToBase64(saltBytes, secret);
        apiKey.firstTimeVisibleKey = KEY_PREFIX + secret;
        return apiKey;
    }

    /**
     * Reads a stored key. A key whose stored data cannot be read is logged and kept without a hash,
     * so it can never authenticate.
     */
    public static ApiKey fromNode(@NotNull final CoreNode node) {
        final ApiKey apiKey = new ApiKey();
        apiKey.refName = node.getReferenceName();
        apiKey.displayName = node.getDisplayName();
        // These defaults remain when the node has no value.
        apiKey.salt = "";
        apiKey.hashedKey = "";
        final String value = node.getValueString();
        if (value != null && !value.isEmpty()) {
            try {
                // readJson may set some fields before it throws; only the hash is reset below.
                apiKey.readJson(mapper.readTree(value));
            } catch (JsonProcessingException | RuntimeException e) {
                CJProduct.logFault("Unreadable API key '" + apiKey.refName + "'", e);
                apiKey.hashedKey = "";
            }
        }
        return apiKey;
    }

    private void readJson(final JsonNode json) {
        // Missing fields fall back to these defaults: not admin, no expiration, empty salt and
        // hash, no endpoints.
        admin = json.path("admin").asBoolean(false);
        final String exp = json.path("expiration").asText("");
        // Expects ISO-8601 local date-time text, as LocalDateTime.toString writes in saveToNode.
        // Empty text means no expiration.
        expiration = exp.isEmpty() ? null : LocalDateTime.parse(exp);
        salt = json.path("salt").asText("");
        hashedKey = json.path("hash").asText("");
        endpoints = new ArrayList<>();
        // An absent "endpoints" field is a missing node, which iterates as empty.
        for (final JsonNode e : json.path("endpoints")) {
            final EndpointProtectionRecord rec = new EndpointProtectionRecord();
            rec.endpointPattern = e.path("endpointPattern").asText("");
            rec.allowGet = e.path("allowGet").asBoolean(false);
            rec.allowPut = e.path("allowPut").asBoolean(false);
            rec.allowPost = e.path("allowPost").asBoolean(false);
            rec.allowDelete = e.path("allowDelete").asBoolean(false);
            endpoints.add(rec);
        }
    }

    /**
     * Writes the key into its node: names and the JSON value (salt, hash, settings).
     */
    public void saveToNode(@NotNull final CoreNode node) throws JsonProcessingException {
        if (!refName.equals(node.getReferenceName())) {
            // The reference name is written only when it differs.
            node.setReferenceName(refName);
        }
        node.setDisplayName(displayName);

        final ObjectNode json = mapper.createObjectNode();
        json.put("admin", admin);
        // No expiration is written as an empty string, which readJson reads back as null.
        json.put("expiration", expiration == null ? "" : expiration.toString());
        json.put("salt", salt);
        json.put("hash", hashedKey);
        final ArrayNode array = json.putArray("endpoints");
        for (final EndpointProtectionRecord rec : endpoints) {
            final ObjectNode e = array.addObject();
            e.put("endpointPattern", rec.endpointPattern);
            e.put("allowGet", rec.allowGet);
            e.put("allowPut", rec.allowPut);
            e.put("allowPost", rec.allowPost);
            e.put("allowDelete", rec.allowDelete);
        }
        // These field names must match the ones readJson reads.
        node.setValueString(mapper.writeValueAsString(json));
    }

    /**
     * Takes the settings of the record; the secret (salt and hash) stays as it is.
     * A record without a display name keeps the reference name as display name.
     */
    public void updateFromRecord(@NotNull final ApiKeyRecord rec) {
        refName = rec.refName;
        // Example: refName "k1" with a null or empty displayName gives the display name "k1".
        displayName = (rec.displayName == null || rec.displayName.isEmpty()) ? rec.refName : rec.displayName;
        admin = rec.isAdmin;
        expiration = rec.expiration;
        // Copies each endpoint record, so later changes to the record do not reach this key. Null
        // endpoints give an empty list.
        endpoints = new ArrayList<>();
        if (rec.endpoints != null) {
            for (final EndpointProtectionRecord e : rec.endpoints) {
                endpoints.add(copy(e));
            }
        }
    }

    /**
     * @return the settings of this key (never the secret)
     */
    public ApiKeyRecord asRecord() {
        final ApiKeyRecord rec = new ApiKeyRecord();
        rec.refName = refName;
        rec.displayName = displayName;
        rec.isAdmin = admin;
        rec.expiration = expiration;
        // Copies the records, so a caller editing the returned record does not change this key.
        rec.endpoints = new ArrayList<>();
        for (final EndpointProtectionRecord e : endpoints) {
            rec.endpoints.add(copy(e));
        }
        return rec;
    }

    /**
     * Copies field by field. A new field in EndpointProtectionRecord must be added here, in
     * readJson and in saveToNode.
     */
    private static EndpointProtectionRecord copy(final EndpointProtectionRecord e) {
        final EndpointProtectionRecord c = new EndpointProtectionRecord();
        c.endpointPattern = e.endpointPattern;
        c.allowGet = e.allowGet;
        c.allowPut = e.allowPut;
        c.allowPost = e.allowPost;
        c.allowDelete = e.allowDelete;
        return c;
    }

    /**
     * Salted SHA-256 of the secret text, in base64.
     */
    public static String hashToBase64(final byte[] salt, final String value) {
        try {
            final MessageDigest digest = MessageDigest.getInstance("SHA-256");
            // Salt first, then the UTF-8 bytes of the value; changing the order invalidates every
            // stored hash.
            digest.update(salt);
            digest.update(value.getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().encodeToString(digest.digest());
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-256, so this path is not expected.
            throw new IllegalStateException("SHA-256 not available", e);
        }
    }

    public byte[] getSaltBytes() {
        // Throws IllegalArgumentException if the stored salt is not valid standard base64.
        return Base64.getDecoder().decode(salt);
    }

    public String getHashedKey() {
        return hashedKey;
    }

    public String getRefName() {
        return refName;
    }

    public String getDisplayName() {
        return displayName;
    }

    public boolean isAdmin() {
        return admin;
    }

    @Nullable
    public LocalDateTime getExpiration() {
        return expiration;
    }

    /**
     * @return true once the expiration time has passed; a key without expiration never expires
     */
    public boolean expired() {
        // Uses the local clock. At exactly the expiration time the key is not yet expired, because
        // isAfter is strict.
        return expiration != null && LocalDateTime.now().isAfter(expiration);
    }

    /**
     * @return whether the key may call the endpoint with the HTTP method
     */
    public boolean validEndpoint(final String httpMethod, final String endpoint) {
        return EndpointProtection.validateEndpoint(httpMethod, endpoint, endpoints);
    }

    /**
     * @return the full key text, present only on a key just created
     */
    public Optional<String> getFirstTimeVisibleKey() {
        // Always empty for keys read with fromNode.
        return Optional.ofNullable(firstTimeVisibleKey);
    }
}
