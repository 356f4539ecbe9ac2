/*
 * Holds one ReadRange request's selection together with its response. Calling one of
 * setByPosition, setByTime, setTimeRange, setBySequence or setByTimeNew picks the method and fills
 * the fields that method uses, and the getters then expose them. The result flags and item count
 * are set separately through their setters. equals compares only the fields that matter for the
 * chosen method.
 */
package com.callazo.green.comm.bacnet.service;

import com.callazo.green.common.CJTimeStamp;

/**
 * Holds the parameters of a ReadRange request (range method, reference
 * index or date/time, requested count) together with the result flags
 * and item count of the response.
 */
@SuppressWarnings({"ClassNamingConvention"})
public class BACnetReadRangeContainer extends BACnetContainer {

    // Method codes run from 0 to 4; method stays -1 until one of the setters below is called.
    static final public int BY_POSITION = 0;
    static final public int BY_TIME = 1;   // Deprecated Service
    static final public int TIME_RANGE = 2;  // Deprecated Service
    static final public int BY_SEQUENCE = 3;
    static final public int BY_TIME_NEW = 4;

    // Single-bit masks tested against resultFlags. They can be combined: for example, flags 0x05
    // mean first item and more items, but not last item.
    static final public byte FIRST_ITEM = (byte)0x01;
    static final public byte LAST_ITEM = (byte)0x02;
    static final public byte MORE_ITEMS = (byte)0x04;


    int method=-1;
    int propid=-1;
    // Nothing in this class assigns index, so getIndex returns -1 unless another class sets the
    // field.
    int index=-1;
    int referenceIndex;
    int count;  // Number requested when sent to server or is set by server before sending back
    // setNewTrendsSupported sets this flag together with count, so it overwrites any count given
    // earlier to a method setter.
    boolean newTrendSupported = false;

    CJTimeStamp referenceDateTime=null; //  Used by ReferenceByTime
    CJTimeStamp beginningDateTime=null; //  Used by TimeRange
    CJTimeStamp endingDateTime=null;    //  Used by TimeRange

    // Result flags, see the FIRST_ITEM / LAST_ITEM / MORE_ITEMS helpers below.
    int resultFlags=0;

    int itemCount=0;


    // Leaves propid and method at -1.
    public BACnetReadRangeContainer() {
    }

    public BACnetReadRangeContainer(String sdevid, String sobjid, int propid) {
        super(sdevid, sobjid);

        this.propid = propid;
    }


    public void setBeginningDate(CJTimeStamp date){
        this.beginningDateTime = date;
    }

    public void setEndingDate(CJTimeStamp date){
        this.endingDateTime = date;
    }

    // The position and sequence methods share referenceIndex and count, and equals compares
    // exactly those two for both.
    public void setByPosition(int referenceIndex, int count){
        this.method = BY_POSITION;
        this.referenceIndex = referenceIndex;
        this.count = count;
    }

    @SuppressWarnings({"deprecation"})
    @Deprecated
    public void setByTime(CJTimeStamp ts, int count){
        this.method = BY_TIME;
        this.referenceDateTime = ts;
        this.count = count;
    }

    @SuppressWarnings({"deprecation"})
    @Deprecated
    public void setTimeRange(CJTimeStamp beginning, CJTimeStamp ending){
        this.method = TIME_RANGE;
        this.beginningDateTime = beginning;
        this.endingDateTime = ending;
    }

    public void setBySequence(int refIndex, int count){
        this.method = BY_SEQUENCE;
        this.referenceIndex = refIndex;
        this.count = count;
    }

    // Stores the same timestamp as both the beginning and the reference, so getBeginningDateTime
    // and getReferenceDateTime agree for this method; equals compares the reference value.
    public void setByTimeNew(CJTimeStamp ts, int count){
        this.method = BY_TIME_NEW;
        this.beginningDateTime = ts;
        this.referenceDateTime = ts;
        this.count = count;
    }

    public void setNewTrendsSupported(boolean value, int count){
        this.newTrendSupported = value;
        this.count = count;
    }

    public int getMethod(){
        return this.method;
    }

    public int getPropertyId(){
        return this.propid;
    }

    public int getIndex(){
        return this.index;
    }

    public int getReferenceIndex(){
        return this.referenceIndex;
    }

    public int getCount(){
        return this.count;
    }

    public boolean newTrendSupported(){
        return this.newTrendSupported;
    }

    public CJTimeStamp getReferenceDateTime(){
        return this.referenceDateTime;
    }

    public CJTimeStamp getBeginningDateTime(){
        return this.beginningDateTime;
    }

    public CJTimeStamp getEndingDateTime(){
        return this.endingDateTime;
    }

    public int getResultFlags(){
        return this.resultFlags;
    }

    public boolean isFirstItem(){
         // With resultFlags 0x05, 0x05 & 0x01 = 0x01, so this is true, while 0x05 & 0x02 = 0 makes
         // isLastItem false.
         return((this.resultFlags & (int)FIRST_ITEM)==(int)FIRST_ITEM);
    }

    public boolean isLastItem(){
         return((this.resultFlags & (int)LAST_ITEM)==(int)LAST_ITEM);
    }

    public boolean isMoreItem(){
         return((this.resultFlags & (int)MORE_ITEMS)==(int)MORE_ITEMS);
    }

    public int getItemCount(){
        return this.itemCount;
    }


    public void setResultFlags(int flags){
        this.resultFlags = flags;
    }

    public void setItemCount(int count){
        this.itemCount=count;
    }

    public boolean equals(Object thatObject){
        BACnetReadRangeContainer that = (BACnetReadRangeContainer)thatObject;

        // The base identity and the property id must match before the method-specific fields are
        // compared. Result flags and item count never affect equality.
        if(!super.equals(that)){
            return false;
        }
        if(this.propid != that.propid){
            return false;
        }
        if(this.method != that.method){
            return false;
        }

        switch(this.method){
            case BY_POSITION:
                return (
                    this.referenceIndex == that.referenceIndex &&
                    this.count == that.count
                );

            // Both time-based methods compare only the reference timestamp and the count. Two null
            // timestamps count as equal; one null and one set do not.
            case BY_TIME:
            case BY_TIME_NEW:
                boolean ref = false;
                if(this.referenceDateTime == null && that.referenceDateTime == null){
                    ref=true;
                } else if (this.referenceDateTime != null && that.referenceDateTime != null) {
                    ref=this.referenceDateTime.equals(that.referenceDateTime);
                } else {
                    ref=false;
                }
                
                return (
                    ref &&
                    this.count == that.count
                );

            // Compares only the two bounds, with the same null handling; count is ignored for this
            // method.
            case TIME_RANGE:
                boolean begin = false;
                boolean end = false;

                if(this.beginningDateTime == null && that.beginningDateTime == null){
                    begin = true;
                } else if (this.beginningDateTime != null && that.beginningDateTime != null) {
                    begin = this.beginningDateTime.equals(that.beginningDateTime);
                } else {
                    begin = false;
                }

                if(this.endingDateTime == null && that.endingDateTime == null){
                    end = true;
                } else if (this.endingDateTime != null && that.endingDateTime != null) {
                    end = this.endingDateTime.equals(that.endingDateTime);
                } else {
                    end = false;
                }

                return (begin && end);

            case BY_SEQUENCE:
                if(this.referenceIndex == that.referenceIndex &&
                this.count == that.count){
                    return true;
                }else{
                    return false;
                }
        }

        // Any method value outside the five codes, including the initial -1, compares unequal.
        return false;
    }
}
