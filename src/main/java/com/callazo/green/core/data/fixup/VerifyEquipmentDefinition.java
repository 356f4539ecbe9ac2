/*
 * Walks an equipment definition tree and checks that each node's string value passes that node's
 * own validation, reporting failures to the trace and the session error log. The anonymous
 * TreeWalker's process validates one node and then walks that node's children. A failing node's
 * children are still checked, except below a failing "wkeyinputtype" node. The check runs only for
 * server revision 6 or later.
 */
package com.callazo.green.core.data.fixup;

import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.TreeWalker;

/**
 * Verify the contents of an equipment definition. This fix up will not correct problems.
 */
public class VerifyEquipmentDefinition implements EquipmentDefinitionFixup {
    private static final CJTrace trace = new CJTrace(VerifyEquipmentDefinition.class);

    @Override
    public boolean isValid(int serverRevision) {
        // Revisions below 6 are skipped, so older servers never get this check.
        return serverRevision >= 6;
    }

    @Override
    public void fixupDefinition(final CoreEquipmentNode eqDef, final Context context) throws Exception {

        TreeWalker myWalker = new TreeWalker() {
            protected void process(CoreNode node) throws Exception {
                try {
                    String value = node.getValueString();

                    if (value != null) { // will throw if it won't convert
                        node.validate(CoreNode.VALUE, value);
                    }
                } catch (CJDataValueException ex) {
                    // The early return also skips walkChildrenList below, so children of a failing
                    // wkeyinputtype node are not checked.
                    if (node.getReferenceName().equals("wkeyinputtype")) {
                        // wkeyinputtype values are not reported even if they fail validation
                        return;
                    }
                    // The path is given relative to eqDef, so the message points to a node inside
                    // the named control program.
                    final String msg = "Control program " + context.equipmentName
                            + " has bad default value at " + node.getRelativePath(eqDef);
                    if (trace.on) {
                        trace.error(msg, ex);
                    }
                    // This is logged under error code 1003 whether or not tracing is on.
                    // Processing then goes on with the children.
                    node.getSession().logError(1003, msg, ex);
                }
                walkChildrenList(node.getChildren());
            }
        };
        // The walk starts at the definition root, so the root's own value is validated too.
        myWalker.start(eqDef);
    }
}
