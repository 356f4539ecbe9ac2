/*
 * Verifies the signature of a properties file named by the first argument and found under
 * resources/properties, using the signature property base name from the second argument, and
 * prints whether it is good.
 */
package com.callazo.green.core.process.executable;

import com.callazo.green.common.CJProduct;
import com.callazo.green.core.process.CoreBuiltinBase;
import com.callazo.green.core.process.CoreProcInfo;

import java.io.File;

public class Checkfilesig extends CoreBuiltinBase {
    public static final CoreProcInfo info = new CoreProcInfo();

    static {
        info.userType = CoreProcInfo.USERTYPE_DEVELOPER;
        info.helpType = CoreProcInfo.HELPTYPE_DEVELOPER;
        info.description = "Checks the signature of an signed properties file.";
        info.usage =
                "checkfilesig < file> <sigbase>    \r\n" +
                        "sigbase is the base name of the signature property (usualy the same\r\n" +
                        "as the base name of the file, e.g. license for license.properties)";
    }

    public static final CoreProcInfo getProcInfo() {
        return info;
    }

    @Override
    public int builtinMain() {
        // A missing argument becomes the placeholder text "<not specified!>", which is passed on
        // as the file name or base name.
        String file = nextStringArg("<not specified!>");
        final String sigBase = nextStringArg("<not specified!>");

        if (CJProduct.verifySecuredPropertiesFile(new File("resources/properties", file), sigBase)) {
            stdout.println("signature on " + file + " is good");
        } else {
            stdout.println("signature on " + file + " is bad or the signature property basename of " + sigBase + " is not correct for this file");
        }
        // Returns 0 whether the signature is good or bad.
        return 0;
    }
}
