package com.callazo.green.ccn.tables;

import com.callazo.green.common.CcnException;

import java.util.List;

/**
 * Class used when committing changes to a CCN table.  This exception
 * holds a list of all causing exceptions.
 */
public class CcnCommitException extends CcnException{
    /**
     * Holds the list exactly as passed in; it may be null, and callers see that same list.
     */
    private List causes;
    public CcnCommitException(String msg,  List causes){
        super(msg);
        this.causes = causes;
    }

    public List getExceptionList(){
        return causes;
    }
}
