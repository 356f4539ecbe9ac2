/*
 * Implements a developer command that reloads the data under a mount point, given as a path
 * relative to the current location and defaulting to the current location itself.
 */
package com.callazo.green.core.process.executable;

import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.RootNode;
import com.callazo.green.core.process.CoreBuiltinBase;
import com.callazo.green.core.process.CoreProcInfo;

public class Remount extends CoreBuiltinBase {
    static public final CoreProcInfo info = new CoreProcInfo();

    static {
        info.userType = CoreProcInfo.USERTYPE_DEVELOPER;
        info.helpType = CoreProcInfo.HELPTYPE_DEVELOPER;
        info.description = "Reloads the data for a given mount point.";
    }

    public static final CoreProcInfo getProcInfo() {
        return (info);
    }

    @Override
    public int builtinMain() {
        try {
            String path = nextStringArg(".");

            CoreNode reloadNode = currentNode.evalToNode(path);

            // The node is mapped into the root session and cast to RootNode. A path that resolves
            // to any other kind of node fails the cast and, like a bad path, is reported by
            // showException with exit code 2.
            RootNode rootReloadNode = (RootNode) CoreDataSession.getRootSession().getCorrespondingCoreNode(reloadNode);

            // The node is remounted from its own MOUNT attribute, so the same mount source is
            // reloaded.
            rootReloadNode.temporarilyReMount(rootReloadNode.getAttribute(CoreNode.MOUNT));

            return 0;
        } catch (Exception ex) {
            showException(ex);
            return 2;
        }
    }
}
