/*
 * Commits or refreshes a primitive associator's data, and records whether a refresh error has been
 * reported, along with its text.
 */
package com.callazo.green.web.coreaccess;

import com.callazo.green.common.CJException;

public interface DataSession {

    public void commit(PrimitiveAssociator primitiveAssociator) throws CJException;

    void makeFresh(PrimitiveAssociator primitiveAssociator);

    boolean isMakeFreshErrorReported();

    void setMakeFreshErrorReported(boolean in);

    public String getMakeFreshErrorText();

}
