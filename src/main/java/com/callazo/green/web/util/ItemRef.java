package com.callazo.green.web.util;

/*
 * This class keeps track of objects in a bag class.
 */

public class ItemRef {
    /**
     * Equality and hashing use only this number, so equal refs can serve as map keys.
     */
    private long ref;

    public ItemRef( long ref ){
        this.ref = ref;
    }

    @Override
    public boolean equals(Object obj) {
        return (obj instanceof ItemRef) && this.ref == ((ItemRef)obj).ref;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(ref);
    }

    // parses the base-36 form produced by toString()
    public ItemRef( String value ){
        this.ref = Long.parseLong(value,36);
    }

    public long get(){
        return ref;
    }

    public String toString(){
        return Long.toString(ref,36);
    }

    public Long toLong(){ return ref; }

}
