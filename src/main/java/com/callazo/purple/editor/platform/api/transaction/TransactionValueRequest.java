package com.callazo.purple.editor.platform.api.transaction;

/**
 * A transaction value request holds the data required to build a field value for a transaction.
 */
public interface TransactionValueRequest {

    /**
     * Get the full path of the field value
     *
     * @return the path of the field value
     */
    String getPath();

    /**
     * Get the short name of the field value
     *
     * @return the shortname that is the api name for this field
     */
    String getField();
}
