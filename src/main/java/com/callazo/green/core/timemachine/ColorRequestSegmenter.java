package com.callazo.green.core.timemachine;

import com.callazo.green.commbase.Buffer;

import java.util.List;

/**
 * Segments an APDU Buffer into chunks according to the maximum APDU size
 */
public interface ColorRequestSegmenter  {

    /**
     * Splits the flat entry list into encoded buffers so that each fits within maxApduSize.
     */
    List<Buffer> getAsnBufferList(List<ColorPrimeProgEntry> flatProgDescList, int maxApduSize);

    /**
     * Splits the same way but returns the entry groups themselves, so each group can line up with
     * its buffer.
     */
    List<List<ColorPrimeProgEntry>> getColorPrimeProgEntryListList(List<ColorPrimeProgEntry> flatProgDescList, int maxApduSize);
}
