/*
 * Aborts the field data session attached to the current node's data session, then returns 0;
 * nothing else is touched.
 */
package com.callazo.green.core.process.executable;

import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.process.CoreBuiltinBase;
import com.callazo.green.core.process.CoreProcInfo;

public class Closefds
extends CoreBuiltinBase
{
    public static final CoreProcInfo info = new CoreProcInfo();

    static
    {
        info.userType    = info.USERTYPE_DEVELOPER;
        info.helpType    = info.HELPTYPE_DEVELOPER;
        info.description = "Closes and removes the FieldDataSession";
    }

    public static final CoreProcInfo getProcInfo()
    {
        return info;
    }

    public int builtinMain()
    {
        CoreNode coreNode = getCurrentNode();

        coreNode.getSession().abortFieldDataSession();

        return 0;
    }
}
