/*
 * Collects the conflicts and problems reported during an export through the ProxyConflict
 * callbacks, wrapping each in an ExportConflict. Each user message is looked up in the "core"
 * resource for the listener's locale. The constructor builds that resource before creating the
 * list. resetConflicts replaces the list with a new one, so a list taken earlier from getConflicts
 * keeps its old entries.
 */
package com.callazo.green.controller.proxy;

import com.callazo.green.common.PropertyResource;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.proxy.ProxyConflict;
import com.callazo.green.core.proxy.ProxyConflictConstant;

import java.util.List;
import java.util.Locale;
import java.util.Vector;

public class ExportConflictListener implements ProxyConflict {

    private List conflicts;
    private PropertyResource properties = null;
    private Locale currentLocale = null;

    /**
     * Creates new listener.
     */
    public ExportConflictListener(Locale currentLocale) {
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
        ExportConflict conflict = new ExportConflict(code,node,oldValue,newValue,properties);
        conflicts.add(conflict);
    }

    public void problemFound(final ProxyConflictConstant code, final CoreNode node, final String message) {
        ExportConflict conflict = new ExportConflict(code,node,message,properties);
        conflicts.add(conflict);
    }

    private void setupResourceProperties(){
        // A null locale falls back to English, so the lookup resource is always built.
        if(this.currentLocale == null){
            currentLocale = Locale.ENGLISH;
        }
        properties = new PropertyResource(currentLocale, "core");
    }

  
}
