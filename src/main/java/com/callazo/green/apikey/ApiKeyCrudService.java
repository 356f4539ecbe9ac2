/*
 * Exposes create, read, update, delete and list operations on API keys as REST-style results. Each
 * call is handed to the KeyManager singleton, which holds the in-memory key map and writes to the
 * database. Writes take a SystemConnection only to pull out its core Operator, which KeyManager
 * uses for the database session and for audit entries. Reads and listing use the in-memory map
 * alone. Most checked failures come back as generic error responses rather than being thrown.
 */
package com.callazo.green.apikey;

import com.callazo.green.addonsupport.access.SystemConnection;
import com.callazo.green.addonsupport.access.impl.SystemConnectionImpl;
import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.CJException;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.Operator;
import com.callazo.green.directaccess.BaseRestService;
import com.callazo.green.restfoundation.responses.DomainResponse;
import com.fasterxml.jackson.core.JsonProcessingException;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.jetbrains.annotations.NotNull;

@SuppressWarnings("unused")
public class ApiKeyCrudService extends BaseRestService {

    public DomainResponse<String> create(@NotNull final SystemConnection connection, @NotNull final ApiKeyRecord record) {
        // The connection must be a SystemConnectionImpl; any other implementation fails this cast
        // with a ClassCastException.
        final Operator coreOperator = ((SystemConnectionImpl)connection).getCoreOperator();
        final KeyManager keyManager = KeyManager.getInstance();
        try {
            final ApiKey newKey = keyManager.createApiKey(coreOperator, record);
            // The plain key text is handed back only here, in the create response; read and list
            // return records built by asRecord.
            final Optional<String> firstTimeVisibleKey = newKey.getFirstTimeVisibleKey();
            if (firstTimeVisibleKey.isPresent()) {
                String firstTimeKeyValue = firstTimeVisibleKey.get();
                return new DomainResponse<>(firstTimeKeyValue);
            }
            // Reached when the new key carries no visible key text, even though createApiKey has
            // already stored and committed it.
            return returnGenericError("Internal failure", "first time visible key not created");
        }
        catch (JsonProcessingException | CJDataValueException | CoreDatabaseException ex) {
            return returnGenericError("Database error", ex.getMessage());
        }
    }

    public DomainResponse<ApiKeyRecord> read(@NotNull final String keyRef) {
        final KeyManager keyManager = KeyManager.getInstance();
        // Looks only in the in-memory map, so a key written to the database elsewhere is not found
        // until KeyManager reloads.
        final Optional<ApiKey> apiKeyOptional = keyManager.findApiKey(keyRef);
        if (apiKeyOptional.isPresent()) {
            final ApiKeyRecord apiKeyRecord = apiKeyOptional.get().asRecord();
            return new DomainResponse<>(apiKeyRecord);
        }
        return returnGenericError("Invalid key reference", "Invalid API key '"+keyRef+"'");
    }

    public DomainResponse<Void> update(@NotNull final SystemConnection connection, @NotNull final String keyRef, @NotNull final ApiKeyRecord record) {
        final Operator coreOperator = ((SystemConnectionImpl)connection).getCoreOperator();
        final KeyManager keyManager = KeyManager.getInstance();
        try {
            keyManager.updateApiKey(coreOperator, keyRef, record);
            return new DomainResponse<>();
        } catch (CJDataValueException | CoreDatabaseException ex) {
            return returnGenericError("Database error", ex.getMessage());
        } catch (JsonProcessingException ex) {
            throw new RuntimeException(ex);
        }
    }

    public DomainResponse<Void> delete(@NotNull final SystemConnection connection, @NotNull final String keyRef) {
        final Operator coreOperator = ((SystemConnectionImpl)connection).getCoreOperator();
        final KeyManager keyManager = KeyManager.getInstance();
        try {
            keyManager.deleteApiKey(coreOperator, keyRef);
            return new DomainResponse<>();
        } catch (CoreDatabaseException ex) {
            return returnGenericError("Database error", ex.getMessage());
        }
    }

    public DomainResponse<List<ApiKeyRecord>> list() {
        final KeyManager keyManager = KeyManager.getInstance();
        final List<ApiKeyRecord> recs = new ArrayList<>();
        // Each key is copied into a record while KeyManager holds its lock. The result is a new
        // list whose order follows a HashMap and is unspecified.
        keyManager.foreach(apiKey -> recs.add(apiKey.asRecord()));
        return new DomainResponse<>(recs);
    }
}
