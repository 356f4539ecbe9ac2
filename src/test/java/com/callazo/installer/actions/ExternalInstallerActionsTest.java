package com.callazo.installer.actions;

import com.callazo.installer.InstallerHost;
import com.install4j.api.Util;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;

import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The network diagnostics and USB link driver actions run only where the installer runtime finds
 * Windows. This test's JVM has the runtime take the platform as Windows (it reads the platform
 * once), then gives the JVM its own OS name back; a small script stands for each external
 * installer, fails, and the action reports it.
 */
class ExternalInstallerActionsTest
{
    @TempDir
    Path dir;
    InstallerHost host;
    Path ranMarker;

    @BeforeAll
    static void installerRuntimeOnWindows()
    {
        // The runtime reads the platform only once, so a Windows name set before its first check
        // stays in force for this JVM.
        String osName = System.getProperty("os.name");
        System.setProperty("os.name", "Windows 10");
        // This first call is what fixes the platform, and it must come before the real name is
        // restored.
        assertTrue(Util.isWindows());
        System.setProperty("os.name", osName);
    }

    @BeforeEach
    void layOut() throws IOException
    {
        host = new InstallerHost(Files.createDirectories(dir.resolve("install")).toFile());
        // The actions look for their external installers under external/ in this folder.
        host.variables.put("sys.installerDir", dir.toString());
        ranMarker = dir.resolve("ran");
        for (String name : new String[] {"network-diagnostics-setup", "usb-link-setup"})
        {
            Path script = Files.createDirectories(dir.resolve("external")).resolve(name);
            // Each script appends its name to the marker file and exits with 3. The marker proves
            // it ran, and the nonzero status makes the action take the install as failed.
            Files.write(script, ("#!/bin/sh\necho " + name + " >> " + ranMarker + "\nexit 3\n").getBytes(StandardCharsets.ISO_8859_1));
            // Needs a POSIX file system: elsewhere setting permissions throws
            // UnsupportedOperationException.
            Files.setPosixFilePermissions(script, PosixFilePermissions.fromString("rwxr-xr-x"));
        }
    }

    @Test
    void networkDiagnosticsInstallerRunsAndItsFailureIsReported() throws Exception
    {
        InstallNetworkDiagnosticsAction.setShouldInstall(host.context(), true);

        // The action still answers true. The failed install shows only in the messages.
        assertTrue(new InstallNetworkDiagnosticsAction().install(host.context()));

        assertTrue(new String(Files.readAllBytes(ranMarker), StandardCharsets.ISO_8859_1).contains("network-diagnostics-setup"));
        assertTrue(host.statusMessages.contains("Installing Network Diagnostics"));
        assertTrue(host.messages().contains("Network Diagnostics was not installed. You may install it manually from "
                + dir.resolve("external")), host.messages());
    }

    @Test
    void usbLinkDriverInstallerRunsAndItsFailureIsReported() throws Exception
    {
        assertTrue(new InstallUSBLinkDriverAction().install(host.context()));

        assertTrue(new String(Files.readAllBytes(ranMarker), StandardCharsets.ISO_8859_1).contains("usb-link-setup"));
        assertTrue(host.messages().contains("It appears that the USB Link driver did not install correctly."), host.messages());
    }
}
