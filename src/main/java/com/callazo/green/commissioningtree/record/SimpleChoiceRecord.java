/*
 * Pairs a key with a display name for a choice list. The no-argument constructor leaves both
 * fields null.
 */
package com.callazo.green.commissioningtree.record;

public class SimpleChoiceRecord {

    public SimpleChoiceRecord() {
    }

    public SimpleChoiceRecord(String key, String displayName) {
        this.key = key;
        this.displayName = displayName;
    }

    public String key;
    public String displayName;
}
