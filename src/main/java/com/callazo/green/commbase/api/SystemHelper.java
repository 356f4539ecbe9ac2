/*
 * Reports the operating system family, the CPU architecture and local host names. The OS name and
 * short host name are resolved once when the class loads. The canonical host name is resolved
 * lazily on first request. Failed host lookups fall back to "localhost".
 */
package com.callazo.green.commbase.api;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class SystemHelper {

    private static final String hostname = determineHostName();
    private static String fullhostname;
    /**
     * Initialized by getOSInternal, which still sees osName as null at this point, computes the
     * value and also assigns it.
     */
    private static String osName = getOSInternal();

    public static String getOS() {
        return osName;
    }

    public static String getArchitectureType() {
        return System.getProperty("os.arch");
    }


    public static boolean isOS64bit() {
        String architectureType = getArchitectureType();
        // A substring test on os.arch: for example, "amd64" and "aarch64" count as 64-bit, while
        // "x86" does not.
        return (architectureType.indexOf("64") != -1);
    }

    public static boolean isOsWindows() {
        return getOS().equals("Windows");
    }

    public static boolean isOsSolaris() {
        return getOS().equals("Solaris");
    }

    public static boolean isOsLinux() {
        return getOS().equals("Linux");
    }

    public static boolean isOsMacOSX() {
        return getOS().equals("Mac OS X");
    }

    /**
     * Returns false for "Unknown" and for Windows.
     */
    public static boolean isOsUnixBased() {
        return isOsLinux() || isOsSolaris() || isOsMacOSX();
    }

    /**
     * Uses InetAddress.getHostName to obtain the host name
     * @return the host name
     */

    public static String getHostName() {
        return hostname;
    }

    /**
     * The local host's full (canonical) name, determined on first use
     * @return the full host name
     */
    public static synchronized String getFullHostName() {
        // Synchronization ensures concurrent first callers perform the lookup only once.
        if(fullhostname == null)
            fullhostname = determineFullHostName();
        return fullhostname;
    }

    private static String determineFullHostName() {
        try {
            return InetAddress.getLocalHost().getCanonicalHostName();
        } catch (UnknownHostException e) {
            return "localhost";
        }
    }

    private static String determineHostName() {
        try {
            return InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException e) {
            return "localhost";
        }
    }

    private static String getOSInternal() {
        if (osName == null) {
            String osn = System.getProperty("os.name");
            // Partial matches such as "indows" and "inux" accept any os.name containing them, so
            // "Windows 10" maps to "Windows"; anything unrecognized becomes "Unknown".
            if (osn.contains("indows")) {
                osName = "Windows";
            } else if (osn.contains("SunOS")) {
                osName = "Solaris";
            } else if (osn.contains("inux")) {
                osName = "Linux";
            } else if (osn.contains("Mac OS X")) {
                osName = "Mac OS X";
            } else {
                osName = "Unknown";
            }
        }
        return osName;
    }
}
