/*
 * Implements the developer-only import command. It resolves the given file name inside the
 * product's XML files directory, checks that path, and reads it with CoreXml.readXML, leaving the
 * changes pending until a separate commit. A missing name, or any exception from the check or the
 * read, prints a message and returns 2.
 */
package com.callazo.green.core.process.executable;

import com.callazo.green.common.CJProductDirectories;
import com.callazo.green.core.process.CoreBuiltinBase;
import com.callazo.green.core.process.CoreProcInfo;
import com.callazo.green.core.xml.CoreXml;

import java.io.File;

public class Import extends CoreBuiltinBase {
    public static final CoreProcInfo info;


    static {
        info = new CoreProcInfo();
        info.userType = CoreProcInfo.USERTYPE_DEVELOPER;
        info.helpType = CoreProcInfo.HELPTYPE_DEVELOPER;
        info.description = "Import xml into database.";
        info.usage = "import <filename>";
    }

    public static final CoreProcInfo getProcInfo() {
        return info;
    }

    @Override
    public int builtinMain() {
        String fileName = nextStringArg("");
        // An absent argument defaults to "" and is rejected here before any path is built.
        if (fileName.equals("")) {
            stdout.println("you need to specify a file name");
            return 2;
        }
        try {
            File xmlfile = new File(CJProductDirectories.getXmlfilesDir(), fileName);

            // need to verify exactly what the filename is they're trying to import.
            assertDescendencyAndExtension(CJProductDirectories.getXmlfilesDir(),".xml",xmlfile);

            CoreXml.readXML(xmlfile, null);

            stdout.println("Changes pending.    Use \"commit\" to save to the database.");
            return 0;

        } catch (Exception e) {
            stdout.println("Error importing XML:" + e.getLocalizedMessage());
            return 2;
        }
    }
}
