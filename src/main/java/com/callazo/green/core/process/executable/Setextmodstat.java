package com.callazo.green.core.process.executable;

import com.callazo.green.common.CJException;
import com.callazo.green.core.data.AuditLog;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreHWDevice;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.process.CoreBuiltinBase;
import com.callazo.green.core.process.CoreProcInfo;
import com.callazo.green.core.ui.UserSession;

public class Setextmodstat extends CoreBuiltinBase
{

/* CoreProcInfo Block Start { */

    /*
     * UserType:
     *   Differentiates "normal" user commands (USERTYPE_NORMAL) from commands
     *   that a developer might use (USERTYPE_DEVELOPER).
     *   Most commands are USERTYPE_NORMAL.
     */
    /*
     * HelpType:
     *   Used to group similar types of help.  Valid categories are:
     *    HELPTYPE_COMMON, HELPTYPE_UNCOMMON, HELPTYPE_DEVELOPER, HELPTYPE_HIDDEN
     *   These category values can be found in CoreProcInfo.
     *   The developer category would be used for commands that developers would
     *   find useful.  Hidden would be used only when odd circumstances require a command
     *   to be hidden.
     */
    /*
     * Description:
     *   One-line description of what this command does.  This does not appear in the online help.
     */
    /*
     * Usage:
     *   This is the online help text for this command.  If it makes sense to use getHelp()
     *   here to avoid duplication, that is fine.
     */

    public static final CoreProcInfo info = new CoreProcInfo();

    static {
        info.userType = CoreProcInfo.USERTYPE_NORMAL;
        info.helpType = CoreProcInfo.HELPTYPE_HIDDEN;
        info.userPriv = 251;

        info.description = "Sets the number of lines for the extended modstat.";
        info.usage = "setextmodstat [<num_lines>]\r\n" +
                "  num_lines is from 0 to 5000. Default is to show current value.";
    }

    /*
     *  This method needs to be here, exactly as listed, so commands can be accessed for help.
     */
    public static final CoreProcInfo getProcInfo() {
        return info;
    }

/* CoreProcInfo Block End } */

    @Override
    public int builtinMain()
    {
        // -1 is the marker for "no argument" and means only show the value; any other value must
        // be from 0 to 5000.
        int newSize = nextIntArg(-1);
        if (newSize < -1 || newSize > 5000) {
            stderr.println("number of lines invalid: 0 to 5000" );
            return 2;
        }

        try {
            CoreNode deviceNode = getCurrentNode().findMyDevice();
            UserSession user = getCurrentNode().getSession().getUserSession();
            // The change is made in a new session, closed by try-with-resources, and the device is
            // found again inside that session.
            try (CoreDataSession newSession = CoreDataSession.open(user, 9)) {
                CoreHWDevice devNode = (CoreHWDevice)newSession.getCorrespondingCoreNode(deviceNode);
                CoreEquipmentNode driver = devNode.getDriver();

                CoreNode extModstatSize = findDriverNode(driver);

                if (newSize < 0) {
                    stdout.println("Current size is "+extModstatSize.getValueString());
                } else {
                    // The audit transaction is set before the write so the change is recorded
                    // against the operator and the driver.
                    newSession.setAuditLog(AuditLog.beginTransaction(user.getOperator(),
                                                                     driver,
                                                                     "setextmodstat " + newSize));
                    extModstatSize.asUnsigned().setValue(newSize);
                    newSession.commit();
                }
            }
        }
        catch (CoreNotFoundException e) {
            stderr.println("Must be run at/below a device/equipment");
            return 2;
        }
        catch (CJException e) {
            stderr.println("setextmodstat failed: " + e.getMessage());
            return 2;
        }

        return 0;
    }

    /**
     * The first path is tried, and if its expression fails the second path is used; an error on
     * the second path is passed to the caller.
     */
    private CoreNode findDriverNode(CoreEquipmentNode driver) throws CoreExpressionException {
        try {
            // @xform
            return driver.evalToNode("syspars_tail/usexterrorlogsize");
        }
        catch (CoreExpressionException ignored)
        {
            // @xform
            return driver.evalToNode("syspars/mpx_pars/usexterrorlogsize");
        }
    }
}
