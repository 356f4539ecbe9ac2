/*
 * Gathers the conflicts and problems an import reports through the ProxyConflict callbacks,
 * storing each as an ImportConflict. Each user message comes from the "core" resource for the
 * chosen locale. Once the import has run, convertNodesToSession can rebind every recorded node to
 * its counterpart in another data session. resetConflicts starts a new list, and a caller still
 * holding the old list from getConflicts keeps its entries.
 */
package com.callazo.green.controller.proxy;

import com.callazo.green.common.CJTrace;
import com.callazo.green.common.PropertyResource;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.proxy.ProxyConflict;
import com.callazo.green.core.proxy.ProxyConflictConstant;

import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

public class ImportConflictListener implements ProxyConflict {
    private static final CJTrace trace = new CJTrace(ImportConflictListener.class);

    private List conflicts;
    private PropertyResource properties = null;
    private Locale currentLocale = null;

    /**
     * Creates new listener.
     */
    public ImportConflictListener(Locale currentLocale) {
        this.currentLocale = currentLocale;
        setupResourceProperties();
        resetConflicts();
    }

    public void resetConflicts() {
        conflicts = new Vector();
    }

    public List getConflicts() {
        return conflicts;
    }

    public void conflictFound(final ProxyConflictConstant code,final CoreNode node,final String oldValue,final String newValue) {
        ImportConflict conflict = new ImportConflict(code,node,oldValue,newValue,properties);
        conflicts.add(conflict);
    }

    public void problemFound(final ProxyConflictConstant code, final CoreNode node, final String message) {
        ImportConflict conflict = new ImportConflict(code,node,message,properties);
        conflicts.add(conflict);
    }

    /**
     * Returns null if the session has no corresponding node, so callers never see
     * CoreNotFoundException; the failure is logged only when general tracing is on.
     */
    private CoreNode getCorrespondingCoreNode(CoreNode oldNode, CoreDataSession session){
        try {
            return session.getCorrespondingCoreNode(oldNode);
        }
        catch (CoreNotFoundException cnfe) {
            if (trace.general)
                trace.error("Couldn't find node " + oldNode + " in alternate session: "+cnfe.toString());
        }
        return null;
    }

    /**
     * @param session The data session that will be used to convert nodes contained in the conflict list
     */
    public void convertNodesToSession(CoreDataSession session){
        // The cast holds because both callbacks add only ImportConflict objects to this list.
        Iterator iterator = conflicts.iterator();
        while(iterator.hasNext()){
            ImportConflict conflict = (ImportConflict)iterator.next();
            // Conflicts without a node are skipped; a conflict whose node has no counterpart in
            // the session ends up with a null node.
            if(conflict.getCoreNode() != null)
                conflict.setCoreNode(getCorrespondingCoreNode(conflict.getCoreNode(), session));
        }
    }

    private void setupResourceProperties(){
        if(this.currentLocale == null){
            currentLocale = Locale.ENGLISH;
        }
        properties = new PropertyResource(currentLocale, "core");
    }

  
}
