package com.callazo.green.builderutils.foundation.serialize;

import com.callazo.green.builderutils.foundation.serialize.entries.DataEntry;

import java.util.Map;

/**
 * A DataInputter over the archive formats, which can also give all its entries at once.
 */
public interface ExtendedDataInputter extends DataInputter
{
    /**
     * @return entry name to entry
     */
    Map<String, DataEntry> getDataEntries();
}
