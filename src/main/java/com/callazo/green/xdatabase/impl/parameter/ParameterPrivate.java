package com.callazo.green.xdatabase.impl.parameter;

/**
 * This interface is used to provide access to controlled internal methods in Parameter
 * classes that aren't exposed in the public interface.
 */
public interface ParameterPrivate {

    public void setIndex(int i);
    
    public int getIndex();

}
