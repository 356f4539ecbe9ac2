/*
 * Implements the exportevents command, which uses CoreXml.writeEventXml to write events to an XML
 * file in the system directory. It prints Done! and returns 0 on success; on any exception it
 * prints the localized message and returns 2.
 */
package com.callazo.green.core.process.executable;

import com.callazo.green.core.main.Core;
import com.callazo.green.core.process.CoreBuiltinBase;
import com.callazo.green.core.process.CoreProcInfo;
import com.callazo.green.core.xml.CoreXml;

import java.io.File;

public class Exportevents extends CoreBuiltinBase {
    public static final CoreProcInfo info = new CoreProcInfo();

    static {
        info.userType = CoreProcInfo.USERTYPE_DEVELOPER;
        info.helpType = CoreProcInfo.HELPTYPE_DEVELOPER;
        info.description = "Export from database to xml.";
        info.usage = "exportevents [<filename>]    (filename defaults to events.xml)";
    }

    public static final CoreProcInfo getProcInfo() {
        return info;
    }

    public int builtinMain() {
        String event_filename = "events.xml";
        // An optional first argument replaces the default, so 'exportevents site.xml' writes to
        // site.xml under the system directory.
        event_filename = nextStringArg(event_filename);

        try {
            File file = new File(Core.getSystemDirectory(), event_filename);
            // Runs before writing, with the system directory and the .xml extension. Any exception
            // it throws skips the write and ends in the catch below with exit code 2.
            assertDescendencyAndExtension(Core.getSystemDirectory(), ".xml", file);
            CoreXml.writeEventXml(file);
        } catch (Exception e) {
            stdout.println("Error exporting XML:" + e.getLocalizedMessage());
            return 2;
        }
        stdout.println("Done!");
        return 0;
    }
}
