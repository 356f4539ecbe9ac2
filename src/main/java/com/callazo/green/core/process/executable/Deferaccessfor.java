/*
 * Shell builtin that switches the current node's field data session into deferred access mode and
 * confirms this on stdout.
 */
package com.callazo.green.core.process.executable;

import com.callazo.green.core.process.CoreBuiltinBase;
import com.callazo.green.core.process.CoreProcInfo;

public class Deferaccessfor extends CoreBuiltinBase {
    public static final CoreProcInfo info = new CoreProcInfo();

    static {
        info.userType     = CoreProcInfo.USERTYPE_DEVELOPER;
        info.helpType     = CoreProcInfo.HELPTYPE_DEVELOPER;
        info.description = "Sets us into deferred access mode.";
        info.usage =
                "deferaccessfor ..................... Sets us into deferred access mode.\r\n";
    }

    public static final CoreProcInfo getProcInfo() {
        return info;
    }

    @Override
    public int builtinMain() {
        // Acts on the session reached through the current node, so the mode applies to that
        // existing session rather than a new one. The command always returns 0.
        getCurrentNode().getSession().getFieldDataSession().deferAccess();
        stdout.println("Deferred Access enabled");
        return 0;
    }
}
