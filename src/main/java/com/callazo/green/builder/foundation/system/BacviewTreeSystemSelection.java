/*
 * Gives a microblock adapter's object name as the selection; the adapter is fixed at construction
 * and read on every call.
 */
package com.callazo.green.builder.foundation.system;

import com.callazo.green.core.data.MicroblockAdapter;

public class BacviewTreeSystemSelection extends SystemSelection {

    private MicroblockAdapter microblockAdapter;
    @Override
    public String getSelection() {
        return microblockAdapter.getObjectName();
    }

    public BacviewTreeSystemSelection(MicroblockAdapter microblockAdapter) {
        this.microblockAdapter = microblockAdapter;
    }
}
