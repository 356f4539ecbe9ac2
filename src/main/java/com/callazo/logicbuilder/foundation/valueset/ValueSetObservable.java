/*
 * Declares how ValueSetObserver instances register and unregister, and how a change of current
 * value set is broadcast with its registry and source.
 */
package com.callazo.logicbuilder.foundation.valueset;

import com.callazo.logicbuilder.foundation.interfaces.ValueSetObserver;

public interface ValueSetObservable {
    
    public void addValueSetObserver( ValueSetObserver observer, boolean notifyStartsWithCurrent );
    
    public void removeValueSetObserver( ValueSetObserver observer );
    
    public void notifyCurrentValueSetChange( 
            ValueSetIdentifierLord valueSetIdentifierLord, ValueSetIdentifier currentValueSetIdentifier, Object source );

}
