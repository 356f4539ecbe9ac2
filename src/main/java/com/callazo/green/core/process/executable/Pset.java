/*
 * Builtin that sets the par-needs-writing flag on the current node from its single argument, which
 * defaults to true.
 */
package com.callazo.green.core.process.executable;

import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.process.CoreBuiltinBase;
import com.callazo.green.core.process.CoreProcInfo;

public class Pset extends CoreBuiltinBase {
    public static final CoreProcInfo info = new CoreProcInfo();

    static {
        info.userType = CoreProcInfo.USERTYPE_DEVELOPER;
        info.helpType = CoreProcInfo.HELPTYPE_DEVELOPER;
        info.description = "Sets p on node manually";
        info.usage = "pset [true/false] Sets p on node manually - default is 'true'";
    }

    public static final CoreProcInfo getProcInfo() {
        return info;
    }

    public int builtinMain() {
        String option = nextStringArg("true");
        // parseBoolean gives true only for "true" in any letter case; any other word, such as
        // "yes", clears the flag.
        boolean value = Boolean.parseBoolean(option);
        CoreNode node = getCurrentNode();
        node.setParNeedsWriting(value);
        return 0;
    }
    
}
