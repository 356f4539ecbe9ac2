/*
 * Splits a flat list of program entries into chunks that fit a maximum APDU size, delegating to
 * helpers in CacheAccessRequestSudDivider. One method returns encoded buffers and the other
 * returns the matching entry sublists; a new helper is built on each call.
 */
package com.callazo.green.core.timemachine;

import com.callazo.green.commbase.Buffer;
import com.callazo.green.core.field.CacheAccessRequestSudDivider;

import java.util.List;

public class ColorRequestSegmenterImpl implements ColorRequestSegmenter {
    public List<Buffer> getAsnBufferList(List<ColorPrimeProgEntry> flatProgDescList, int maxApduSize){
        CacheAccessRequestSudDivider.AsnBufferSubdivider asnListBuilder = new CacheAccessRequestSudDivider.AsnBufferSubdivider();
        List<Buffer> flatEquEntryList = asnListBuilder.makeSubCollections(flatProgDescList, maxApduSize);
        return flatEquEntryList;
    }
    public List<List<ColorPrimeProgEntry>> getColorPrimeProgEntryListList(List<ColorPrimeProgEntry> flatProgDescList, int maxApduSize){
        CacheAccessRequestSudDivider.AccesssListSubdivider accessListBuilder = new CacheAccessRequestSudDivider.AccesssListSubdivider();
        // The helper's raw List is returned unchecked as a list of entry lists, so its element
        // type rests on the helper.
        List flatEquEntryList = accessListBuilder.makeSubCollections(flatProgDescList, maxApduSize);
        return flatEquEntryList;
    }

    @Override
    public String toString() {
        return this.getClass().getSimpleName()+": ASN segmenter by APDU chunk sizes.";
    }
}
