package com.callazo.green.comm.bacnet;

import org.junit.jupiter.api.Assumptions;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Tests only: a serial line made of a pair of pseudo terminals (socat, its links "near" and "far"
 * in the given folder) with a module answering on the far end. The near end's device path is the
 * port to open; it is named to gnu.io in gnu.io.rxtx.SerialPorts, so make the pair before gnu.io
 * first lists its ports. A test without socat is skipped.
 */
public class PseudoTerminalPair implements AutoCloseable
{
    /** The device path of the near end. */
    public final String port;
    private final Process socat;

    public PseudoTerminalPair(File dir, EapiModuleStandIn module) throws Exception
    {
        File near = new File(dir, "near");
        File far = new File(dir, "far");
        try
        {
            socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + near, "pty,raw,echo=0,link=" + far)
                .redirectErrorStream(true).redirectOutput(new File(dir, "socat.log")).start();
        }
        catch (IOException e)
        {
            // Assumptions.abort throws by itself and turns a missing socat into a skipped test;
            // the throw only tells the compiler that socat is always assigned.
            throw Assumptions.<RuntimeException>abort("socat is missing: " + e.getMessage());
        }
        // socat may return before its links exist, so poll up to 50 × 100 ms, about 5 s, for both
        // to appear.
        for (int i = 0; i < 50 && !(near.exists() && far.exists()); i++)
            Thread.sleep(100);
        if (!far.exists())
        {
            // Stop socat before throwing, because close() is never reached when the constructor
            // fails.
            socat.destroy();
            throw new IOException("socat made no pseudo terminal pair");
        }
        // The canonical path resolves the "near" link to the pseudo terminal device behind it.
        port = near.getCanonicalPath();
        System.setProperty("gnu.io.rxtx.SerialPorts", port);
        // Both streams are on the far device: one reads what is written to the near end, the other
        // sends the module's answers back.
        FileInputStream in = new FileInputStream(far);
        FileOutputStream out = new FileOutputStream(far);
        Thread serving = new Thread(() -> module.serve(in, out), "module on " + far);
        // As a daemon, a serving thread blocked on a read does not keep the JVM alive after the
        // tests.
        serving.setDaemon(true);
        serving.start();
    }

    public void close()
    {
        socat.destroy();
    }
}
