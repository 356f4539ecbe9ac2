package com.callazo.green.web.coreaccess.valuebinders;

import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.CJProduct;
import com.callazo.green.core.comm.connection.Connection;
import com.callazo.green.core.comm.connection.ConnectionType;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.web.coreaccess.SetDefinitionAssociation;

import java.util.ArrayList;
import java.util.List;

/**
 * Narrows the inherited list of connection definitions offered as choices. A definition is dropped
 * when its reference name contains "ccn", when it contains "cmnet" and the product lacks CMnet, or
 * when its connection type is not enabled. getChildren is final, so subclasses cannot change this
 * filtering.
 */
public class ProductConnectionSetDefValueBinder  extends SetDefValueBinder
{

    @Override
    protected final List getChildren( SetDefinitionAssociation assoc )
    {
        List<CoreNode> children = super.getChildren(assoc);

        // The filter works on a copy, so the list returned by the parent class is not modified.
        List<CoreNode> newChildren = new ArrayList<>(children);
        filterChildren( children, newChildren);

        return newChildren;
    }

    private void filterChildren(List<CoreNode> list, List<CoreNode> newList) {

        // The index tracks the position in the copy as items are removed. For A, B, C with only B
        // filtered: A is kept (index 1), B is removed at 1, and C then sits at 1 and is kept,
        // giving A, C.
        int removeAtIndex = 0;
        for( int i = 0; i < list.size(); i++ )
        {
            CoreNode connectionDef = list.get(i);

            if ( doFilterOnNode(connectionDef) ) {
                newList.remove(removeAtIndex);
            } else {
                removeAtIndex++;
            }
        }

    }

    private boolean doFilterOnNode(CoreNode connectionDef) {
        return originalFilter(connectionDef.getReferenceName())
                || filterIfNotEnabled(connectionDef);
    }

    private boolean originalFilter( String refname )
    {
        // These are case-sensitive substring tests on the reference name.
        return ((refname.indexOf("ccn") >= 0) ||
            (!CJProduct.doesCMnetProtocol() && (refname.indexOf("cmnet") >= 0)));
    }

    private boolean filterIfNotEnabled( CoreNode def )
    {
        try {
            ConnectionType thisType = Connection.getConnectionType(def);
            return !thisType.isEnabled();
        } catch (CJDataValueException e) {
            // If the connection type cannot be determined, the definition is kept.
            ; // something wrong ... but don't filter if we aren't sure
        }
        return false;
    }
}
