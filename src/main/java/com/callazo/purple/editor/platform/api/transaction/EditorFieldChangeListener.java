package com.callazo.purple.editor.platform.api.transaction;

/**
 * Notified when a field value changes.
 */
public interface EditorFieldChangeListener {
    /**
     * A field has been changed.
     *
     * @param transactionValue the value that has been updated.
     */
    void fieldChanged(TransactionValue transactionValue);
}
