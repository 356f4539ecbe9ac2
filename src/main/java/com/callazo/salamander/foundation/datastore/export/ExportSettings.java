package com.callazo.salamander.foundation.datastore.export;

import com.callazo.salamander.foundation.datastore.xdatabase.tables.SALCrossDatabase;
import com.callazo.salamander.foundation.types.Sal;

/**
 * Settings used while exporting a SAL: the database of the SAL being exported,
 * the text appended to the SAL name and the product version.
 */
public class ExportSettings {
    private SALCrossDatabase salCrossDatabase;
    private String appendedSalNameText;
    private String productVersion;

    public ExportSettings(SALCrossDatabase salCrossDatabase, String appendedSalNameText, String productVersion) {
        this.salCrossDatabase = salCrossDatabase;
        this.appendedSalNameText = appendedSalNameText;
        this.productVersion = productVersion;
    }

    public SALCrossDatabase getSalCrossDatabase() {
        return salCrossDatabase;
    }

    /**
     * Delegates to the cross database on each call, so a null database given to the constructor
     * fails here rather than at construction.
     */
    public Sal getSal() {
        return salCrossDatabase.getSal();
    }

    public String getAppendedSalNameText() {
        return appendedSalNameText;
    }

    public String getProductVersion() {
        return productVersion;
    }
}
