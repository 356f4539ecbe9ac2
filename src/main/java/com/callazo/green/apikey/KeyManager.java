/*
 * Keeps every stored API key in memory, keyed by reference name, mirroring the children of one
 * database node. Creates, updates and deletes are applied to both the database and that map. It
 * also checks submitted key text against a key's stored salted hash and caches recent hash
 * results. Every public method but getInstance is synchronized on the singleton, and getInstance
 * locks that same object, so both maps are guarded by one monitor. The first getInstance call
 * builds the maps and loads them.
 */
package com.callazo.green.apikey;

import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.CJProduct;
import com.callazo.green.core.data.AuditLog;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.CoreIntegrityException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.Operator;
import com.callazo.green.core.ui.InternalUserSession;
import com.fasterxml.jackson.core.JsonProcessingException;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The Key Manager manages the created API keys.  This is a mix of synchronized and unsynchronized methods since it
 * needs to act as a lock for both the database items as well as the in memory cache.
 */
@SuppressWarnings("WeakerAccess")
public class KeyManager {

    /**
     * Database node whose children are the stored keys, one child per key.
     */
    static final String DBPATH = "/trees/config/apikeys/systemkeys";

    private Map<String, ApiKey> refToKeyMap = null;

    /**
     * Maps "storedHash:submittedText" to the hash computed for that text, so a repeated check of
     * the same key skips rehashing.
     */
    private Map<String, String> hashCacheMap = null;
    private static final int CACHE_LIMIT = 10;

    private static final KeyManager instance = new KeyManager();

    private KeyManager() {
    }

    public static KeyManager getInstance() {
        synchronized (instance) {
            // A null map marks the first call. Because the check and the setup both run under the
            // instance lock, only one thread builds and loads the maps.
            if (instance.refToKeyMap == null) {

                // create storage
                instance.refToKeyMap = new HashMap<>();
                // Insertion-ordered map that drops its oldest entry once an eleventh is added,
                // capping the cache at CACHE_LIMIT. Lookups do not refresh an entry's position.
                instance.hashCacheMap = new LinkedHashMap<String,String>() {
                    @Override
                    protected boolean removeEldestEntry(final Map.Entry<String, String> eldest) {
                        return size() > CACHE_LIMIT;
                    }
                };

                // load existing entries
                instance.reload();
            }
        }
        return instance;
    }

    public synchronized void reload() {
        try (CoreDataSession session = CoreDataSession.open()) {

            // Both maps are cleared first, so keys no longer in the database disappear and no hash
            // cached for an earlier key survives.
            refToKeyMap.clear();
            hashCacheMap.clear();

            final List<CoreNode> keyNodes = session.getExpectedNode(DBPATH).getChildren();
            for (final CoreNode keyNode : keyNodes) {
                final ApiKey apiKey = ApiKey.fromNode(keyNode);
                refToKeyMap.put(apiKey.getRefName(), apiKey);
            }
        }
        catch (CoreIntegrityException e) {
            CJProduct.logFault(DBPATH+" not found");
        }
        catch (CoreDatabaseException e) {
            CJProduct.logFault("Cannot open session");
        }
    }

    public synchronized Optional<ApiKey> findApiKey(@NotNull final String ref) {
        return Optional.ofNullable(refToKeyMap.get(ref));
    }

    public synchronized boolean authenticateApiKey(@NotNull final ApiKey apiKey, @NotNull final String key) {

        // Text longer than 100 characters is rejected before any hashing.
        if (key.length() > 100) {
            return false;
        }

        // The length check keeps the substring below in range, though the remainder may be empty.
        // For "CJAPIKEY:1:abc" the hashed part is "abc".
        if (key.startsWith("CJAPIKEY:") && key.length() >= "CJAPIKEY:1:".length()) {

            final String valueToHash = key.substring("CJAPIKEY:1:".length());
            // The cache key pairs the key (its stored hash) with the submitted text, so a hit
            // always holds a hash made with this key's salt.
            final String hashedData = hashCacheMap.computeIfAbsent(apiKey.getHashedKey() + ":" + valueToHash, s ->
                    ApiKey.hashToBase64(apiKey.getSaltBytes(), valueToHash)
            );
            // Text without the prefix, or whose hash differs from the stored one, ends in false.
            if (apiKey.getHashedKey().equals(hashedData)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Not synchronized itself; it is called only from the synchronized create and update methods,
     * which guard the map it reads.
     */
    private void validateRefUnique(@NotNull final String ref, @Nullable final String ignoreRef) throws CJDataValueException {

        // Refs beginning with "#" are refused. The comparison below ignores case, so "Orders"
        // clashes with an existing "orders".
        if (ref.startsWith("#")) {
            throw new CJDataValueException("'" + ref + "' must start with a letter");
        }

        for (final String entryRef : refToKeyMap.keySet()) {
            if (ref.equalsIgnoreCase(ignoreRef)) {
                continue; // this one is OK
            }
            if (ref.equalsIgnoreCase(entryRef)) {
                throw new CJDataValueException("'"+ref+"' is not unique");
            }
        }
    }

    public synchronized ApiKey createApiKey(@NotNull final Operator operator, @NotNull final ApiKeyRecord rec) throws CoreDatabaseException, JsonProcessingException, CJDataValueException {

        validateRefUnique(rec.refName, null);

        final InternalUserSession userSession = new InternalUserSession(operator);
        // The key is written, cached, audited and committed in one session, and the audit entry is
        // recorded through that session before the commit.
        try (CoreDataSession session = CoreDataSession.open(userSession, 5)) {
            final CoreNode keyBase = session.getExpectedNode(DBPATH);
            final CoreNode newChild = keyBase.createNewChild();
            final ApiKey apiKey = ApiKey.createFromRecord(rec);
            apiKey.saveToNode(newChild);
            refToKeyMap.put(apiKey.getRefName(), apiKey);
            AuditLog.logCommentWithDetails(session.getOperator(), keyBase, "Create Api Key " + getKeyAuditInfo(apiKey), getKeyAuditDetails(apiKey), "");
            session.commit();
            return apiKey;
        }
    }

    public synchronized void updateApiKey(@NotNull final Operator operator, @NotNull final String refName, @NotNull final ApiKeyRecord rec) throws CoreDatabaseException, JsonProcessingException, CJDataValueException {

        // The current ref is passed as the name to ignore, so keeping the same name does not count
        // as a clash with itself.
        validateRefUnique(rec.refName, refName);

        final InternalUserSession userSession = new InternalUserSession(operator);
        try (CoreDataSession session = CoreDataSession.open(userSession, 5)) {
            final CoreNode keyBase = session.getExpectedNode(DBPATH);
            final CoreNode keyNode = keyBase.getChild(refName);
            // Captured before the update so a rename's audit message can show the old display
            // name.
            final String saveDisplayName = keyNode.getDisplayName();
            final ApiKey apiKey = ApiKey.fromNode(keyNode);
            apiKey.updateFromRecord(rec);
            apiKey.saveToNode(keyNode);
            // The key is stored under its possibly new ref first. The old entry is removed only on
            // a rename, because removing it otherwise would drop the entry just put.
            refToKeyMap.put(apiKey.getRefName(), apiKey);
            if (!refName.equals(apiKey.getRefName())) {
                refToKeyMap.remove(refName);
                AuditLog.logCommentWithDetails(session.getOperator(), keyBase, "Modified and renamed Api Key from \"" + saveDisplayName + "\" (" + refName + ") to " + getKeyAuditInfo(apiKey), getKeyAuditDetails(apiKey), "");
            }
            else {
                AuditLog.logCommentWithDetails(session.getOperator(), keyBase, "Modified Api Key " + getKeyAuditInfo(apiKey), getKeyAuditDetails(apiKey), "");
            }
            hashCacheMap.clear(); // in case the salt value changed
            session.commit();
        }
    }

    private String getKeyAuditInfo(final ApiKey apiKey) {
        return "\""+apiKey.getDisplayName()+"\" ("+apiKey.getRefName()+")";
    }

    private List<String> getKeyAuditDetails(final ApiKey apiKey) {
        return apiKey.asRecord().endpoints.stream().map(rec -> {
            final StringBuilder b = new StringBuilder();
            b.append(rec.endpointPattern);
            if (rec.allowGet)
                b.append(" GET");
            if (rec.allowPut)
                b.append(" PUT");
            if (rec.allowPost)
                b.append(" POST");
            if (rec.allowDelete)
                b.append(" DELETE");
            return b.toString();
        }).collect(Collectors.toList());
    }

    public synchronized void deleteApiKey(@NotNull final Operator operator, @NotNull final String refName) throws CoreDatabaseException {
        final InternalUserSession userSession = new InternalUserSession(operator);
        try (CoreDataSession session = CoreDataSession.open(userSession, 5)) {
            final CoreNode keyBase = session.getExpectedNode(DBPATH);
            final CoreNode keyNode = keyBase.getChild(refName);
            // Read before deletion so the audit entry can still name the key.
            final String saveDisplayName = keyNode.getDisplayName();
            // The map entry is removed by the node's own reference name rather than by the
            // argument.
            refToKeyMap.remove(keyNode.getReferenceName());
            hashCacheMap.clear(); // drop cached hashes that may belong to the removed key
            keyNode.delete();
            AuditLog.logComment(session.getOperator(), keyBase, "Deleted Api Key \"" + saveDisplayName + "\" (" + refName + ")", "");
            session.commit();
        }
    }

    public synchronized void foreach(final Consumer<ApiKey> consumer) {
        // The consumer runs while this lock is held, so other threads calling KeyManager wait
        // until it returns.
        refToKeyMap.values().forEach(consumer);
    }
}
