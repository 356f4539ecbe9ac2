/*
 * Implements the fdconfig command for foreign device registration. With -force, or whenever the
 * product reports auto FD registration, it runs FDSetup's automatic configuration; with -off it
 * calls setLocalFD. Only the first argument is read, so -force and -off cannot be combined, and
 * every path returns 0.
 */
package com.callazo.green.core.process.executable;

import com.callazo.green.common.CJProduct;
import com.callazo.green.core.comm.FDSetup;
import com.callazo.green.core.process.CoreBuiltinBase;
import com.callazo.green.core.process.CoreProcInfo;

public class Fdconfig extends CoreBuiltinBase {
    public static final CoreProcInfo info = new CoreProcInfo();

    static {
        info.userType = CoreProcInfo.USERTYPE_NORMAL;
        info.helpType = CoreProcInfo.HELPTYPE_UNCOMMON;
        info.userPriv = 251;
        info.description = "Execute auto configuration of Foreign device registration.";
        info.usage = "fdconfig [-force]\r\n   -force will attempt force FD reconfig\r\n   -off   will turn off use of FD\r\n";
    }

    public static CoreProcInfo getProcInfo() {
        return info;
    }

    public int builtinMain() {
        String arg = nextStringArg("");
        boolean force = "-force".equals(arg);
        // On a product that does auto registration, -off also runs the automatic configuration
        // first, and setLocalFD is applied after it.
        if (force || CJProduct.doesAutoFDRegistration()) {
            FDSetup fdSetup = new FDSetup();
            fdSetup.autoConfigFdForPlus();
            stdout.println("Foreign device registration updated");
        }

        if ("-off".equals(arg)) {
            FDSetup fdSetup = new FDSetup();
            fdSetup.setLocalFD();
            stdout.println("Foreign Device usage has been turned off.");
        } else {
            stdout.println("This product does not support 'fdconfig'");
        }
        return 0;
    }
}
