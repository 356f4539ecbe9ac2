/*
 * Holds the extra fields of a special trend sample: buffer purge state, time-sync adjustment,
 * failure class and code, and a reported data type and value.
 */
package com.callazo.green.directaccess.trend;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface TrendSpecialSampleData {
    enum DataType {
        analog, digital, other;
    }

    boolean isBufferPurged();
    float getAdjustmentInSeconds();
    int getFailureClass();
    int getFailureCode();
    /**
     * The data type is annotated never null, while the value may be null.
     */
    @NotNull TrendSpecialSampleData.DataType getDataType();
    @Nullable String getValue();
}
