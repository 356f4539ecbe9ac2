package com.callazo.purple.editor.platform.api;

import com.callazo.purple.editor.platform.api.definition.PlatformDefinitionProvider;
import com.callazo.purple.editor.platform.api.transaction.CommandRequest;
import com.callazo.purple.editor.platform.api.transaction.FileTransaction;
import com.callazo.purple.editor.platform.api.transaction.FileTransactionRequest;
import com.callazo.purple.editor.platform.api.transaction.Transaction;

import java.util.Optional;

/**
 * The {@link PlatformFactory} creates {@link Transaction}s which model the state of drivers displayed in an editor.
 * It also handles {@link CommandRequest}s and {@link FileTransactionRequest}s.
 */
public interface PlatformFactory {

    /**
     * Create a Transaction.
     *
     * @param name the name of the transaction being created.
     *
     * @param userContext the platform user context.
     *
     * @param platformDefinitionProvider the platform definition provides validation and formatting capabilities.
     *                                   Transactions are responsible for binding value definitions to fields and
     *                                   group definitions to field collections.
     *
     * @return A transaction configured for this {@link UserContext}
     *
     * @throws EditorPlatformException when the transaction can not be created; the subclass may be localized.
     */
    Transaction create(String name, UserContext userContext, PlatformDefinitionProvider platformDefinitionProvider)
            throws EditorPlatformException;

    /**
     * Provides capability to interact with a file asset. The transaction request comes from a requesting user
     * that can be represented with the provided {@link UserContext}.
     *
     * @param request the file transaction
     * @param userContext user requesting access to this transaction
     * @return a file transaction for the defined request, or empty; empty by default
     */
    default Optional<FileTransaction> file(FileTransactionRequest request, UserContext userContext) {
        // Empty means this factory does not handle file requests; callers must handle the absent
        // case rather than expect a transaction.
        return Optional.empty();
    }

    /**
     * Executes an arbitrary command. The command request comes from a requesting user that can be represented
     * with the provided {@link UserContext}.
     *
     * @param command the command being executed
     * @param userContext user requesting execution of this command transaction
     *
     * @return String the message to display to the user once the command is executed; empty by default
     *
     * @throws EditorPlatformException an error occurred while processing the command.
     */
    default String command(CommandRequest command, UserContext userContext) throws EditorPlatformException {
        // The default command does nothing, throws nothing and gives an empty message, so a caller
        // cannot tell an unsupported command from one that succeeded silently.
        return "";
    }
}
