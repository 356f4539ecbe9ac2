/*
 * From version 6 on, walks the definition tree and lowercases the value of each event template,
 * event category and schedule category node. Walker failures are not rethrown: the cause is traced
 * and logged to the definition's session, and any values already lowercased before the failure
 * stay changed.
 */
package com.callazo.green.core.data.fixup;

import com.callazo.green.common.CJTrace;
import com.callazo.green.common.RefName;
import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.TreeWalker;
import com.callazo.green.core.data.TreeWalkerException;

public class CategoriesAndTemplates implements EquipmentDefinitionFixup {
    private static final CJTrace trace = new CJTrace(CategoriesAndTemplates.class);

    public boolean isValid(final int versionNumber) {
        return (versionNumber>=6);
    }

    public void fixupDefinition(CoreEquipmentNode eqDef, Context context) throws Exception {
        try {
            TreeWalker eqDefWalker = new CategoriesAndTemplatesFixer();
            eqDefWalker.start(eqDef);
        } catch (TreeWalkerException ex) {
            // The wrapped cause is preferred so the log shows the underlying error. Its message is
            // appended directly after the text, with no separator.
            Throwable cause = ex.getCause() != null ? ex.getCause() : ex;
            String msg = "Cannot convert event template/event category for node \"" + eqDef.getFullPath() + "\" to lower case";
            if (trace.on) trace.error(msg, cause);
            eqDef.getSession().logError(0, msg + cause.getMessage());
        }
    }

    static private class CategoriesAndTemplatesFixer extends TreeWalker {

        private CategoriesAndTemplatesFixer() { super(true); }

        protected void process(CoreNode node) throws Exception {
            String refName = node.getReferenceName();
            // Only reference names beginning with "~" are compared against the three constants. A
            // matching node has its value lowercased and its children are not walked. Any other
            // node has its children walked in turn.
            if (refName.length() > 0 && refName.startsWith("~") && (refName.equals(RefName.EQ_EVENT_TEMPLATE) ||
                                                                    refName.equals(RefName.EQ_EVENT_CATEGORY) ||
                                                                    refName.equals(RefName.SCHEDULE_CATEGORY))) {
                String val = node.getValueString();
                if (val != null) node.setValueString(val.toLowerCase());
            } else
                walkChildrenList(node.getChildren());
        }
    }
}
