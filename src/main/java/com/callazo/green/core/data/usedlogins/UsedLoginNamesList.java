/*
 * Lazily created singleton cache of used login names, filled once from the children of the
 * usedlogins config node when first requested. Later additions go only to memory; UsedLoginManager
 * persists them.
 */
package com.callazo.green.core.data.usedlogins;

import com.callazo.green.common.CJProduct;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreNode;

import java.util.HashSet;
import java.util.Iterator;

public class UsedLoginNamesList {

    private static UsedLoginNamesList usedLoginNamesList = null;
    private final HashSet<String> usedNameList = new HashSet<>();

    private UsedLoginNamesList() {
        loadLoginNames();
    }

    /**
     * Has no lock of its own; the shown caller reaches it from inside the synchronized
     * UsedLoginManager.addUsedLoginName.
     */
    public static UsedLoginNamesList getInstance() {
        if (usedLoginNamesList == null) {
            usedLoginNamesList = new UsedLoginNamesList();
        }
        return usedLoginNamesList;
    }

    /**
     * Returns a copy, so callers cannot change the cache through it.
     */
    public HashSet<String> getList() {
        return new HashSet<>(usedNameList);
    }

    /**
     * Runs only from the constructor. On failure the error is logged and the set keeps whatever
     * was read so far, with no later reload.
     */
    private void loadLoginNames() {
        try (CoreDataSession session = CoreDataSession.open(5)){
            CoreNode coreNode = session.getRoot().evalToNode("/trees/config/operators/usedlogins");

            final Iterator<CoreNode> coreNodeIterator = coreNode.getChildren().iterator();
            while (coreNodeIterator.hasNext()) {
                CoreNode childNode = coreNodeIterator.next();
                // Duplicate values in the store collapse into one entry.
                usedNameList.add(childNode.getValueString());
            }
        } catch (Exception ex){
            CJProduct.logFault(ex.getMessage(), ex);
        }
    }

    public void addUsedNameToCache(String usedName) {
        usedNameList.add(usedName);
    }
}
