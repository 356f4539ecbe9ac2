/*
 * Stores attribute values by key. extractAttrValue returns the empty string for a missing key, a
 * null value or a NullValue instance, and otherwise returns the stored object.
 */
package com.callazo.green.web.ajax.foundation;

import java.util.HashMap;

public class BaseMessageAttrMapper {

    public static class NullValue {

        public NullValue(){

        }
    }

    /**
     * Keys map to any object, and putting an existing key replaces its value.
     */
    HashMap nodulesAttrMap = new HashMap();

    static final public String NullValue = "";
    public static final String AbsentValue = "";

    protected Object extractAttrValue(String key){

        Object value = nodulesAttrMap.get(key);
        Object retVal = null;

        if(value==null){
            retVal = "";
        } else if (value instanceof NullValue){
            retVal = "";
        } else {
            retVal = value;
        }
        return retVal;
    }

    public void putAttrValue(String key, Object value){
        nodulesAttrMap.put(key, value);

    }



}
