package com.callazo.green.web.coreaccess.valuebinders;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJObservableValue;
import com.callazo.green.common.CJObserver;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.web.coreaccess.Association;
import com.callazo.green.web.coreaccess.SingleValuedAssociation;

/**
 * A ValueBinder that binds to a CJObservableValue and reports a change as soon as
 * the value changes.
 * <p/>
 * Doesn't bind to a core node.
 * <p/>
 * register() must be called once to tell the VB about the CJObservableValue it is monitoring.
 */

public class CJObservableValueBinder extends ValueBinder implements NoCoreNodeValueBinder, CJObserver {

    private CJObservableValue observable;
    private boolean changed = false;

    public void register(CJObservableValue observable) {
        observable.addObserver(this);
        this.observable = observable;
    }


    public void setValue(Association assoc, String value) throws CJException {

        throw new UnsupportedOperationException("Can't set the value of an Observable");

    }


    public void setupAssociation(Association assoc) {
        ((SingleValuedAssociation) assoc).setValueType((short) 8);
    }

    /**
     * Reading clears the flag, so hasChanged reports true only once per change until the value is
     * read.
     */
    public String getValue(Association assoc) throws CoreExpressionException {
        changed = false;
        return observable.toString();

    }


    public boolean hasChanged(Association assoc, boolean pollForUpdates) {
        return changed;
    }


    public void cjObservableValueChanged(CJObservableValue object) {
        changed = true;
    }


    /**
     * Removing the observer stops further change callbacks to a closed binder.
     */
    public void close() {
        if (observable != null) {
            observable.removeObserver(this);
        }
        super.close();
    }
}
