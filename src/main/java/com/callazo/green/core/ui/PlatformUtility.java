package com.callazo.green.core.ui;

import com.callazo.green.common.CJFileUtils;
import com.callazo.green.common.CJProductDirectories;
import com.callazo.green.core.main.Core;

import java.io.File;
import java.util.Collections;
import java.util.List;

public class PlatformUtility {
    private static final String LVL5 = "lvl5";
    private static List<String> possibleUiNames = Collections.singletonList("lvl5");
    
    public static List getPossibleUINames() {
        return possibleUiNames;
    }

    /**
     * Tests if the UI type is supported.
     * <br>
     * Only lvl5 is recognized as a supported UI type.
     */
    public static boolean isUISupported(String uiType) {
        return LVL5.equalsIgnoreCase(uiType);
    }

    private PlatformUtility() {
    }

    /**
     * Returns "" for null or for a file under neither the system directory nor webroot. System
     * paths come back relative with no leading slash, webroot paths keep their leading separator,
     * and backslashes become '/'.
     */
    public static String makePortablePath(File file) {
        if (file == null)
            return "";
        String portablePth = "";
        file = file.getAbsoluteFile();

        // need to test for a solid relationship between the file
        // and the system/webroot directory... otherwise the path could
        // end up being unusable.
        if (CJFileUtils.isDescendantOfFile(Core.getSystemDirectory(), file)) {
            // The +1 drops the separator after the system directory, so the result has no leading
            // slash, which is how getFileFromPortablePath tells it apart from webroot paths.
            int lengthOfPthHierarchy = Core.getSystemDirectory().getAbsolutePath().length() + 1;// account for single file separator
            portablePth += file.getPath().substring(lengthOfPthHierarchy);
        }
        if (CJFileUtils.isDescendantOfFile(CJProductDirectories.getWebrootDir(), file)) {
            // No +1 here, so the leading separator is kept. For example, webroot/a/b.jsp becomes
            // "/a/b.jsp".
            int lengthOfPthHierarchy = CJProductDirectories.getWebrootDir().getAbsolutePath().length();
            portablePth += file.getPath().substring(lengthOfPthHierarchy);
        }

        // no relationship between the file and an out of box location... return an empty string to force feedback....
        return portablePth.replace('\\', '/');
    }

    /**
     * A path starting with "/<system dir name>/" or having no leading slash resolves under the
     * system directory. Any other path starting with "/" resolves under webroot.
     */
    public static File getFileFromPortablePath(String portablePathName) {
        String realSystemPrefix = "/" + Core.getSystemDirectory().getName() + "/";
        if (portablePathName.startsWith(realSystemPrefix)) {
            // return a system based file
            return new File(Core.getSystemDirectory(), portablePathName.substring(realSystemPrefix.length()));
        }

        // This check must come after the system-prefix check, because a system-prefixed path also
        // starts with "/".
        if (portablePathName.startsWith("/")) {
            // no system prefix so path is relative to webroot
            return new File(CJProductDirectories.getWebrootDir(), portablePathName.substring(1));
        }

        // the last possibility is that it is a system name (should we verify).
        return new File(Core.getSystemDirectory(), portablePathName);
    }

    public static String getUrlFromPortablePath(String portablePathName) {
        if (portablePathName.startsWith("/"))
            return portablePathName;
        // A path with no leading slash is treated as system-relative, so the system directory name
        // is put in front of it.
        return "/" + Core.getSystemDirectory().getName() + "/" + portablePathName;
    }

}
