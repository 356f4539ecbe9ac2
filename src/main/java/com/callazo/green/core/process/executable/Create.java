/*
 * Implements the developer command that builds a new subtree under the current node from an XML
 * file, passing the first argument along as the name for the subtree's root. The path in the
 * second argument is resolved against the current directory when it is relative. It is then
 * checked against the product base directory and the .xml extension, and handed to CoreXml
 * together with the current node's session and the current node.
 */
package com.callazo.green.core.process.executable;

import com.callazo.green.common.CJProductDirectories;
import com.callazo.green.core.process.CoreBuiltinBase;
import com.callazo.green.core.process.CoreProcInfo;
import com.callazo.green.core.xml.CoreXml;

import java.io.File;
import java.util.HashMap;

public class Create extends CoreBuiltinBase {
    public static final CoreProcInfo info = new CoreProcInfo();

    static {
        info.userType = CoreProcInfo.USERTYPE_DEVELOPER;
        info.helpType = CoreProcInfo.HELPTYPE_DEVELOPER;
        info.description = "Create a new subtree starting at the current location using the " + "\r\n" +
                           "specified name and source xml." + "\r\n" +
                           "Note that the source xml must have a root node of MOUNTDATA.";
        info.usage = "create refname xmlpath" + "\r\n";
    }

    public static final CoreProcInfo getProcInfo() {
        return info;
    }

    @Override
    public int builtinMain() {
        // Only args[1] and args[2] are read, so fewer than three entries means one of them is
        // missing, and status 2 reports the syntax error.
        if (args.length < 3) {
            stderr.println("Error - not enough arguments.  Syntax is \"create refname xmlfile\"");
            return 2;
        }

        File sourceFile = new File(args[2]);
        // A relative path such as data/tree.xml becomes that path under the current directory,
        // while an absolute path is kept as given.
        if (!sourceFile.isAbsolute()) {
            sourceFile = new File(getCurrentDirectory(), args[2]);
        }
        assertDescendencyAndExtension(CJProductDirectories.getBaseDir(), ".xml", sourceFile);
        try {
            HashMap<String,Object> options = new HashMap<String,Object>(); // alternate root name (this could be moved onto the command line)
            // The refname reaches readXMLAlternateRoot under the ROOT_NAME key.
            options.put("ROOT_NAME", args[1]);
            CoreXml.readXMLAlternateRoot( sourceFile, getCurrentNode().getSession(), getCurrentNode(), options);
        } catch (Exception ex) {
            // The nested try keeps a failure while printing the error from escaping builtinMain.
            try {
                stderr.println("Error running create:" + ex );
            } catch (Exception ignored) {
            }
        }
        return 0;
    }
}
