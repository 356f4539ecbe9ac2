/*
 * Turns on the CCN use setting in the server settings, but only when the SuperSet feature is
 * supported; otherwise the command does nothing.
 */
package com.callazo.green.core.process.executable;

import com.callazo.green.common.CJException;
import com.callazo.green.common.Feature;
import com.callazo.green.core.bacnet.ServerSettings;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.process.CoreBuiltinBase;
import com.callazo.green.core.process.CoreProcInfo;

public class Ccnon extends CoreBuiltinBase {

    public static final CoreProcInfo info = new CoreProcInfo();

    static {
        info.userType = CoreProcInfo.USERTYPE_NORMAL;
        info.helpType = CoreProcInfo.HELPTYPE_HIDDEN;
        info.description = "";
        info.usage = "ccnon";
    }

    public static final CoreProcInfo getProcInfo() {
        return info;
    }

    @Override
    public int builtinMain() {
        if (Feature.SuperSet.isSupported()) {
            try (CoreDataSession session = CoreDataSession.open(1)) {
                ServerSettings.setUseCcn(session, true);
                session.commit();
            } catch (CJException e) {
                // A CJException from opening the session, writing the setting or committing is
                // printed as one line instead of being thrown.
                stdout.println("Error running command ccnon: " + e.getMessage());
            }
        }
        
        // Returns 0 whether the setting was written, failed, or was skipped because the feature is
        // unsupported.
        return 0;
    }
}
