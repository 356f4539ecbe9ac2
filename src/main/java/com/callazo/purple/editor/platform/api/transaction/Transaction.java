package com.callazo.purple.editor.platform.api.transaction;

import com.callazo.purple.editor.platform.api.EditorPlatformException;
import com.callazo.purple.editor.platform.api.validation.PlatformValueAssessor;

/**
 * A driver editor transaction represents the root of the transaction of all driver editor state.
 * The transaction provides APIs for reading and writing itself.
 */
public interface Transaction extends AutoCloseable {

    /**
     * Add a transaction group to the Transaction.
     *
     * @param request A request that may contain nested collections and fields under a shared path.
     * @return the group of values for the request
     */

    TransactionGroup addFields(TransactionGroupRequest request) throws EditorPlatformException;

    /**
     * Add a transaction collection to the Transaction.
     *
     * @param request the request describing the collection
     * @return the collection for the request
     */

    TransactionCollection addCollection(TransactionGroupRequest request) throws EditorPlatformException;

    /**
     * Read the state of the driver into this transaction.
     */
    void read();

    /**
     * Write the editor content of this transaction to the driver.
     */
    void write();

    /**
     * Overridden without a throws clause, so try with resources on a Transaction needs no checked
     * exception handling.
     */
    @Override
    void close();

    /**
     * Install an Editor Field Listener for all field changes.
     *
     * @param editorFieldChangeListener the listener notified of field changes in this Transaction.
     */
    void setEditorFieldChangeListener(EditorFieldChangeListener editorFieldChangeListener);

    /**
     * Returns the assessor (value and validation state) of the field the request names.
     *
     * @param request the path of the field
     * @return the assessor of the field
     */
    PlatformValueAssessor<?> getValueAssessor(TransactionValueRequest request);
}
