/*
 * Prints a device module status report. The command passes its one optional argument and the
 * current node to ModstatRequest, which interprets the argument and returns the text that gets
 * printed. On failure it writes the current node, the argument and the exception message to
 * stderr. It returns 0 either way.
 */
package com.callazo.green.core.process.executable;

import com.callazo.green.core.comm.ModstatRequest;
import com.callazo.green.core.process.CoreBuiltinBase;
import com.callazo.green.core.process.CoreProcInfo;

public class Modstat extends CoreBuiltinBase {
    public static final CoreProcInfo info = new CoreProcInfo();
    static {
        info.userType = CoreProcInfo.USERTYPE_NORMAL;
        info.helpType = CoreProcInfo.HELPTYPE_COMMON;
        info.description = "Module Status";
        info.usage =
              "modstat .................................... displays modstat for current device\r\n"
            + "modstat [<gqlpath>] ........... displays modstat for device at or above gql path\r\n"
            + "modstat [<devid>] ............................... displays modstat for device Id\r\n"
            + "modstat [<instance>] ...................... displays modstat for device instance\r\n"
            + "modstat [mac:<network>,<media type>:<address>] .. displays modstat for given mac\r\n"
            + "Examples: \r\n"
            + "          modstat mac:0,b:172.16.101.119\r\n"
            + "          modstat mac:48161,a:2\r\n"
            + "          modstat 8:481601\r\n"
            + "          modstat 481601\r\n";
    }

    public static final CoreProcInfo getProcInfo() {
        return info;
    }

    public int builtinMain() {
        // This will be either blank, a gql path, a device id, an instance or a mac address
        String parameter = nextStringArg("");

        try {
            String result = new ModstatRequest().handleModstatCommand(parameter, currentNode);
            stdout.println(result);
        } catch (Exception e) {
            // Failures go to stderr, not stdout. If the exception has no message, the second line
            // reads "Reason: null".
            stderr.println("Failed to get Module Status at " + currentNode + " " + parameter);
            stderr.println("Reason: " + e.getMessage());
        }
        return 0;
    }
}
