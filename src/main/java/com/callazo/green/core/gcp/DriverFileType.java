/*
 * Lists driver file kinds, each carrying the node name string given to its constructor.
 */
package com.callazo.green.core.gcp;

public enum DriverFileType
{
    BOOTFILE("boot_image"),
    MAINFILE("main_image"),
    MAINEXE("main_executable");

    String nodeName;
    DriverFileType(String nodeName)
    {
        this.nodeName = nodeName;
    }
}
