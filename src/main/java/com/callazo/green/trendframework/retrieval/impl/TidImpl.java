/*
 * Holds a trend identifier built either from a numeric tid or from a source path; each constructor
 * sets one field, and the other keeps its default of 0 or an empty string. Equality and hashing
 * use both fields together.
 */
package com.callazo.green.trendframework.retrieval.impl;

import com.callazo.green.trendframework.retrieval.api.Tid;

public class TidImpl implements Tid {

    /**
     * A path-built instance therefore reports tid 0, both as an Integer and as the string "0".
     */
    Integer tid =0;
    String trendSourcePath="";
    public TidImpl(Integer integer){
        tid = integer;
    }
    public TidImpl(String s){
        trendSourcePath = s;
    }
    @Override
    public String getTid() {
        return tid.toString();
    }

    @Override
    public Integer getIntTid() {
        return tid;
    }

    @Override
    public String getTrendSourcePath() {
        return trendSourcePath;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        TidImpl tid1 = (TidImpl) o;

        if (tid != null ? !tid.equals(tid1.tid) : tid1.tid != null) return false;
        if (trendSourcePath != null ? !trendSourcePath.equals(tid1.trendSourcePath) : tid1.trendSourcePath != null)
            return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = tid != null ? tid.hashCode() : 0;
        result = 31 * result + (trendSourcePath != null ? trendSourcePath.hashCode() : 0);
        return result;
    }
}
