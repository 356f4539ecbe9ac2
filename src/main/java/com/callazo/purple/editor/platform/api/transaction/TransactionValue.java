package com.callazo.purple.editor.platform.api.transaction;

/**
 * A Transaction Value represents a field value. Values may be hidden, disabled or read only.
 *
 * @param <T> The underlying type of the value to be edited.
 */
public interface TransactionValue<T> {

    /**
     * Set the field value
     *
     * @param answer the new value
     */
    void setValue(T answer);

    /**
     * Get the underlying value from this transaction.
     *
     * @return the value of this transaction.
     */
    T getValue();


    /**
     * @return true if this field is read-only
     */
    boolean isReadOnly();

    /**
     * @return true if this transaction value is disabled
     */
    boolean isDisabled();

    /**
     * @return true if this transaction value is hidden
     */
    boolean isHidden();

    /**
     * @return the error of the field
     */
    String getError();

    /**
     * @return error string args
     */
    String[] getErrorArgs();

    /**
     * @return the note text
     */
    String getNote();

    /**
     * @return note string args
     */
    String[] getNoteArgs();
}
