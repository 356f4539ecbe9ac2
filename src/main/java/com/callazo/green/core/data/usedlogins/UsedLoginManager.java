/*
 * Records a login name as used, first in the in-memory UsedLoginNamesList cache and then as a new
 * child value under the usedlogins config node. The method is synchronized on the class.
 */
package com.callazo.green.core.data.usedlogins;

import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJTrace;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;

public class UsedLoginManager {
    static private final CJTrace trace = new CJTrace(UsedLoginManager.class);
    static public synchronized void addUsedLoginName(String loginName) {
        //do not add "autopilot"
        if ("autopilot".equalsIgnoreCase(loginName)){
            return;
        }
        if (!UsedLoginNamesList.getInstance().getList().contains(loginName)) {
            // The cache is updated before the store write, so if the write fails the name still
            // counts as used for this process and is not written again.
            UsedLoginNamesList.getInstance().addUsedNameToCache(loginName);

            try (CoreDataSession session = CoreDataSession.open(5)){
                final CoreNode coreNode = session.getRoot().evalToNode("/trees/config/operators/usedlogins");
                // A CoreNotFoundException here is logged and the session is still committed; any
                // other failure is logged, not thrown.
                try {
                    coreNode.createNewChild().setValueString(loginName);
                } catch (CoreNotFoundException e) {
                    CJProduct.logFault(e.getMessage(), e);
                }
                session.commit();
            } catch (Exception ex){
                CJProduct.logFault(ex.getMessage(), ex);
            }
        }
    }
}
